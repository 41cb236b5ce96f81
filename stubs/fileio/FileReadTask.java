// Stand-in for the ad SDK's disk reader (no registry serves it): reads an open file on its own
// handler and reports each read to its listener.
package fileio;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileReadTask {
    public final Handler handler;
    private final RandomAccessFile file;
    private final ReadListener listener;

    public FileReadTask(RandomAccessFile file, ReadListener listener, Looper looper) {
        this.handler = new Handler(looper);
        this.file = file;
        this.listener = listener;
    }

    /** Reads up to length bytes at the file's position; -1 at the end of the file or on an error. */
    void readNext(int length) {
        byte[] data = new byte[Math.max(length, 0)];
        int read;
        try {
            read = this.file.read(data, 0, data.length);
        } catch (IOException e) {
            read = -1;
        }
        this.listener.onDataReceived(this, data, read);
    }

    void close() {
        try {
            this.file.close();
        } catch (IOException ignored) {
            // Nothing more is read from a file that failed to close.
        }
    }
}
