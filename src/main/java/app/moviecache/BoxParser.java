package app.moviecache;

import buffer.StreamBuffer;
import resource.MovieResource;

/**
 * The state of the box header walk that DataLoadedAction runs over the stream buffer, kept between
 * chunks. parseBox puts the parsed movie box into target as its one child.
 */
public final class BoxParser {
    public final StreamBuffer buffer;
    public final MovieResource resource;
    public BoxState state = BoxState.BeforeBox;
    public long size;
    public long headerLength;
    public final byte[] type = new byte[4];
    public final byte[] extendedType = new byte[16];
    public final BoxType.Box target = new BoxType.Box(null, new byte[0]);

    public BoxParser(StreamBuffer buffer, MovieResource resource) {
        this.buffer = buffer;
        this.resource = resource;
    }
}
