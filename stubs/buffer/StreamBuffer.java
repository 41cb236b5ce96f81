// Stand-in for the ad SDK's stream buffer (no registry serves it): the movie file's bytes held from
// offset 0, read and written in file-offset coordinates.
package buffer;

import java.util.Arrays;

import error.ErrorCode;
import error.ErrorReport;

public final class StreamBuffer {
    /** File offset of the next byte read. */
    public int position;
    /** File offset just past the last byte written. */
    public int limit;
    private byte[] bytes = new byte[8192];

    /** Appends length bytes of data from offset; the chunk must start where the buffer ends. */
    public Result write(byte[] data, int offset, int length, int fileOffset) {
        if (fileOffset != this.limit) {
            return Result.failure(new ErrorReport(ErrorCode.STREAM_BUFFER_WRITE_NOT_CONTIGUOUS, "write at " + fileOffset + ", buffer ends at " + this.limit, null, null));
        }
        if (this.limit + length > this.bytes.length) this.bytes = Arrays.copyOf(this.bytes, Math.max(this.bytes.length * 2, this.limit + length));
        System.arraycopy(data, offset, this.bytes, this.limit, length);
        this.limit += length;
        return Result.success(null);
    }

    public void read(byte[] target) {
        System.arraycopy(this.bytes, this.position, target, 0, target.length);
        this.position += target.length;
    }

    public int readInt() {
        int value = (this.bytes[this.position] & 0xff) << 24 | (this.bytes[this.position + 1] & 0xff) << 16 | (this.bytes[this.position + 2] & 0xff) << 8 | this.bytes[this.position + 3] & 0xff;
        this.position += 4;
        return value;
    }

    public long readLong() {
        return (long) readInt() << 32 | readInt() & 0xffffffffL;
    }

    public void seek(int position) {
        this.position = position;
    }
}
