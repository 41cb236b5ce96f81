// Stand-in for the ad SDK's movie cache storage (no registry serves it): the cached file of one movie,
// read on the given looper.
package storage;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import buffer.Result;
import error.ErrorCode;
import error.ErrorReport;
import fileio.FileReadTask;
import fileio.ReadListener;

public final class MovieStorage {
    private final File file;
    private final Looper looper;

    public MovieStorage(File file, Looper looper) {
        this.file = file;
        this.looper = looper;
    }

    /** Opens the file at offset; the value is the FileReadTask. */
    public Result openReader(int offset, ReadListener listener) {
        try {
            RandomAccessFile input = new RandomAccessFile(this.file, "r");
            input.seek(offset);
            return Result.success(new FileReadTask(input, listener, this.looper));
        } catch (IOException e) {
            return Result.failure(new ErrorReport(ErrorCode.MOVIE_STORAGE_OPEN_READER_FAILED, e.getMessage(), e, null));
        }
    }
}
