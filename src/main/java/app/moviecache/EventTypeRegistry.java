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
 * container (ActionTypeMap). parseBox turns a buffered movie box into a tree of CacheBase.Box.
 */
public final class EventTypeRegistry {
    public static final Map<Class, byte[]> typeCodes = new HashMap<>();
    private static final Set BASE_TYPES = new HashSet(Arrays.asList(CacheEventFType.class, DataBox.class, CacheBaseM.class, CacheBaseX.class));
    private static final ActionTypeMap HANDLER_TYPES = new ActionTypeMap();

    static {
        code(CacheEventFType.class, "ftyp"); code(DataBox.class, "moov"); code(CacheBaseM.class, "mdat"); code(CacheBaseX.class, "free");
        code(CacheEventO.class, "mvhd"); code(CacheTypeC0.class, "trak"); code(CacheBaseE.class, "mvex"); code(CacheErrorBase.class, "udta");
        code(CacheEventF.class, "mehd"); code(CacheEventG.class, "trex"); code(CacheTypeP.class, "meta");
        code(CacheEventZ.class, "tkhd"); code(CacheTypeF0.class, "mdia"); code(CacheTypeZ.class, "edts"); code(CacheEventB.class, "elst");
        code(CacheTypeK0.class, "mdhd"); code(CacheEventT.class, "hdlr"); code(CacheTypeN0.class, "minf");
        code(CacheEventA0.class, "vmhd"); code(CacheTypeY.class, "nmhd"); code(CacheEventW.class, "smhd"); code(CacheEventR.class, "hmhd");
        code(CacheTypeU.class, "dinf"); code(CacheTypeV.class, "dref"); code(CacheTypeR.class, "url "); code(CacheTypeT.class, "urn ");
        code(CacheTypeM.class, "stbl"); code(CacheTypeE.class, "stsd"); code(CacheEventD.class, "stts"); code(CacheEventC.class, "ctts");
        code(CacheEventA.class, "cslg"); code(CacheTypeC.class, "stsc"); code(CacheTypeN.class, "stsz"); code(CacheTypeO.class, "stz2");
        code(CacheTypeK.class, "stco"); code(CacheTypeL.class, "co64"); code(CacheEventU.class, "stss"); code(CacheTypeJ.class, "sdtp");
        code(CacheTypeH.class, "sbgp"); code(CacheTypeW.class, "sgpd"); code(CacheTypeX.class, "subs"); code(CacheTypeS.class, "saiz");
        code(CacheTypeI.class, "saio");
        code(CacheEventAlpha.class, "avc1"); code(CacheBaseC.class, "mp4a");
        code(CacheBaseH.class, "avcC"); code(CacheBaseI.class, "pasp"); code(CacheBaseK.class, "btrt"); code(CacheEventI.class, "esds");
    }

    private EventTypeRegistry() {
    }

    private static void code(Class kind, String code) {
        typeCodes.put(kind, code.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The top-level box types: ftyp, moov, mdat and free. */
    public static Set baseTypes() {
        return BASE_TYPES;
    }

    /** Each container type and the set of its child types. */
    public static ActionTypeMap handlerTypes() {
        return HANDLER_TYPES;
    }

    /**
     * Reads the payload of the box whose header has just been read (the buffer position is past it)
     * and adds the parsed box, with its tree of known child boxes, to target.
     */
    public static void parseBox(StreamBuffer input, long size, byte[] type, byte[] extendedType, int headerLength, CacheBase.Box target) throws BoxParseException {
        if (size < headerLength) throw new BoxParseException("Box size " + size + " is smaller than its header, " + headerLength);
        byte[] payload = new byte[(int) (size - headerLength)];
        input.read(payload);
        target.children.add(parse(kindOf(type), payload));
    }

    private static CacheBase.Box parse(Class kind, byte[] data) throws BoxParseException {
        CacheBase.Box box = new CacheBase.Box(kind, data);
        Set children = (Set) HANDLER_TYPES.get(kind);
        if (children == null) return box;
        // dref and stsd carry version, flags and an entry count before their entries; a sample
        // entry carries its fixed fields (78 bytes for video, 28 for audio) before its boxes.
        int at = kind == CacheTypeV.class || kind == CacheTypeE.class ? 8 : kind == CacheEventAlpha.class ? 78 : kind == CacheBaseC.class ? 28 : 0;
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
