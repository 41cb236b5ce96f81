package app.moviecache;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import buffer.StreamBuffer;
import com.five_corp.ad.internal.movie.partialcache.BoxParseException;

/**
 * The box types: their four-character codes, the top-level ones, and the child types of each
 * container (ChildTypeMap). parseBox turns a buffered movie box into a tree of BoxType.Box.
 */
public final class BoxTypeRegistry {
    public static final Map<Class, byte[]> typeCodes = new HashMap<>();
    private static final Set TOP_LEVEL_TYPES = new HashSet(Arrays.asList(FtypBox.class, MoovBox.class, MdatBox.class, FreeBox.class));
    private static final ChildTypeMap CHILD_TYPES = new ChildTypeMap();

    static {
        code(FtypBox.class, "ftyp"); code(MoovBox.class, "moov"); code(MdatBox.class, "mdat"); code(FreeBox.class, "free");
        code(MvhdBox.class, "mvhd"); code(TrakBox.class, "trak"); code(MvexBox.class, "mvex"); code(UdtaBox.class, "udta");
        code(MehdBox.class, "mehd"); code(TrexBox.class, "trex"); code(MetaBox.class, "meta");
        code(TkhdBox.class, "tkhd"); code(MdiaBox.class, "mdia"); code(EdtsBox.class, "edts"); code(ElstBox.class, "elst");
        code(MdhdBox.class, "mdhd"); code(HdlrBox.class, "hdlr"); code(MinfBox.class, "minf");
        code(VmhdBox.class, "vmhd"); code(NmhdBox.class, "nmhd"); code(SmhdBox.class, "smhd"); code(HmhdBox.class, "hmhd");
        code(DinfBox.class, "dinf"); code(DrefBox.class, "dref"); code(UrlBox.class, "url "); code(UrnBox.class, "urn ");
        code(StblBox.class, "stbl"); code(StsdBox.class, "stsd"); code(SttsBox.class, "stts"); code(CttsBox.class, "ctts");
        code(CslgBox.class, "cslg"); code(StscBox.class, "stsc"); code(StszBox.class, "stsz"); code(Stz2Box.class, "stz2");
        code(StcoBox.class, "stco"); code(Co64Box.class, "co64"); code(StssBox.class, "stss"); code(SdtpBox.class, "sdtp");
        code(SbgpBox.class, "sbgp"); code(SgpdBox.class, "sgpd"); code(SubsBox.class, "subs"); code(SaizBox.class, "saiz");
        code(SaioBox.class, "saio");
        code(Avc1Box.class, "avc1"); code(Mp4aBox.class, "mp4a");
        code(AvcCBox.class, "avcC"); code(PaspBox.class, "pasp"); code(BtrtBox.class, "btrt"); code(EsdsBox.class, "esds");
    }

    private BoxTypeRegistry() {
    }

    private static void code(Class kind, String code) {
        typeCodes.put(kind, code.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The top-level box types: ftyp, moov, mdat and free. */
    public static Set topLevelTypes() {
        return TOP_LEVEL_TYPES;
    }

    /** Each container type and the set of its child types. */
    public static ChildTypeMap childTypes() {
        return CHILD_TYPES;
    }

    /**
     * Reads the payload of the box whose header has just been read (the buffer position is past it)
     * and adds the parsed box, with its tree of known child boxes, to target.
     */
    public static void parseBox(StreamBuffer input, long size, byte[] type, byte[] extendedType, int headerLength, BoxType.Box target) throws BoxParseException {
        if (size < headerLength) throw new BoxParseException("Box size " + size + " is smaller than its header, " + headerLength);
        byte[] payload = new byte[(int) (size - headerLength)];
        input.read(payload);
        target.children.add(parse(kindOf(type), payload));
    }

    private static BoxType.Box parse(Class kind, byte[] data) throws BoxParseException {
        BoxType.Box box = new BoxType.Box(kind, data);
        Set children = (Set) CHILD_TYPES.get(kind);
        if (children == null) return box;
        // dref and stsd carry version, flags and an entry count before their entries; a sample
        // entry carries its fixed fields (78 bytes for video, 28 for audio) before its boxes.
        int at = kind == DrefBox.class || kind == StsdBox.class ? 8 : kind == Avc1Box.class ? 78 : kind == Mp4aBox.class ? 28 : 0;
        ByteBuffer bytes = ByteBuffer.wrap(data);
        while (at < data.length) {
            if (data.length - at < 8) throw new BoxParseException("Truncated box header at " + at);
            long size = bytes.getInt(at) & 0xffffffffL;
            int header = 8;
            if (size == 1L) {
                if (data.length - at < 16) throw new BoxParseException("Truncated box header at " + at);
                size = bytes.getLong(at + 8);
                header = 16;
            } else if (size == 0L) {
                size = data.length - at;
            }
            if (size < header || size > data.length - at) throw new BoxParseException("Box size " + size + " does not fit at " + at);
            Class child = kindOf(Arrays.copyOfRange(data, at + 4, at + 8));
            if (children.contains(child)) box.children.add(parse(child, Arrays.copyOfRange(data, at + header, at + (int) size)));
            at += (int) size;
        }
        return box;
    }

    private static Class kindOf(byte[] type) {
        for (Map.Entry<Class, byte[]> entry : typeCodes.entrySet()) {
            if (Arrays.equals(entry.getValue(), type)) return entry.getKey();
        }
        return null;
    }
}
