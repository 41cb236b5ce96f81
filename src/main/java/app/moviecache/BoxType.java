package app.moviecache;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Root of the box types: each subclass stands for one MP4 box type (its four-character code is in
 * BoxTypeRegistry.typeCodes) or for a group of them. A parsed box is a Box.
 */
public abstract class BoxType {
    /** The type field of a box whose header carries a 16-byte extended type. */
    public static final byte[] EXTENDED_TYPE = {'u', 'u', 'i', 'd'};

    /**
     * One parsed box: its type class, its payload (the bytes after the header) and, for a
     * container type, the child boxes of known types.
     */
    public static final class Box {
        public final Class kind;
        public final byte[] data;
        public final ArrayList<Box> children = new ArrayList<>();

        public Box(Class kind, byte[] data) {
            this.kind = kind;
            this.data = data;
        }

        /** The first child of the given type, or null. */
        public Box child(Class kind) {
            for (Box box : this.children) {
                if (box.kind == kind) return box;
            }
            return null;
        }

        public ByteBuffer buffer() {
            return ByteBuffer.wrap(this.data);
        }
    }
}
