package app.moviecache;

import java.util.ArrayDeque;

import buffer.StreamBuffer;

/**
 * State 1 is header parsing, 2 means the formats are ready and samples flow, and 3 means failed.
 * videoQueue is guarded by videoLock and audioQueue by audioLock.
 */
public final class CacheSession {
    public int state;
    public final Object videoLock;
    public final ArrayDeque videoQueue;
    public final Object audioLock;
    public final ArrayDeque audioQueue;
    public boolean audioReady;
    public StreamBuffer streamBuffer;
    public MovieFileReader reader;
    public TrackExtractor extractor;

    public CacheSession() {
        this.videoLock = new Object();
        this.videoQueue = new ArrayDeque();
        this.audioLock = new Object();
        this.audioQueue = new ArrayDeque();
        this.state = 1;
    }
}
