package app.moviecache;

import java.util.ArrayDeque;

import buffer.StreamBuffer;

/**
 * State 1 is header parsing, 2 means the formats are ready and samples flow, and 3 means failed.
 * queueA is guarded by lockA and queueB by lockB.
 */
public final class CacheSession {
    public int state;
    public final Object lockA;
    public final ArrayDeque queueA;
    public final Object lockB;
    public final ArrayDeque queueB;
    public boolean audioReady;
    public StreamBuffer inputStream;
    public MovieFileReader reader;
    public TrackExtractor extractor;

    public CacheSession() {
        this.lockA = new Object();
        this.queueA = new ArrayDeque();
        this.lockB = new Object();
        this.queueB = new ArrayDeque();
        this.state = 1;
    }
}
