package app.moviecache;

/**
 * Entry type of the session queues, as returned by pollVideoBuffer and pollAudioBuffer.
 */
public abstract class CacheBuffer {
    public byte[] data;
    public long timestamp;
    public boolean keyFrame;
    public int size;
    public int flags;
    public int offset;

    public CacheBuffer() {
    }
}
