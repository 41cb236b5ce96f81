/*
 * Holds a source and its sink factory; the callback, sink, position and active fields are left at
 * their defaults by the constructor.
 */
package app.moviecache;

import input.Source;
import input.SourceCallback;
import output.Sink;
import output.SinkFactory;

public final class SourceState {
    public final Source source;
    public final SinkFactory sinkFactory;
    public SourceCallback callback;
    public Sink sink;
    public long position;
    public boolean active;

    public SourceState(Source source, SinkFactory sinkFactory) {
        this.source = source;
        this.sinkFactory = sinkFactory;
    }
}
