/*
 * Builds an MP4 byte image by nesting boxes: box writes a 32-bit big-endian length that includes
 * its 8-byte header, full adds a zero version-and-flags word, and cat joins the parts. file puts
 * moov before mdat, so movie is built twice: first with offset 0 to measure its length, then with
 * the real payload start, so the stco chunk offsets point at the samples.
 */
package app.moviecache;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Builds the small MP4 file the tests play: an H.264 track of 3 samples and an AAC track of 2. */
final class Mp4Fixture {
    static final byte[] SPS = {0x67, 0x42, 0, 0x1e};
    static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    static final byte[] ASC = {0x12, 0x10};
    /**
     * Each sample is filled with its own byte value, so a test can tell samples apart by their
     * content.
     */
    static final byte[][] VIDEO = {fill(5, 1), fill(6, 2), fill(7, 3)};
    static final byte[][] AUDIO = {fill(4, 4), fill(4, 5)};
    /** Length of the mdat payload: video 0-1, audio 0-1, then video 2. */
    static final int SAMPLES = 26;

    /** ftyp, the extra boxes, moov, then mdat. */
    static byte[] file(byte[]... extra) {
        byte[] head = cat(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0x200)), cat(extra));
        // The offset value changes no lengths, so movie(0) has the same length as the real moov;
        // adding mdat's 8-byte header gives the file offset of the first sample.
        int mdat = head.length + movie(0).length + 8;
        // The payload is 5+6+4+4+7 = 26 bytes, which matches SAMPLES.
        return cat(head, movie(mdat), box("mdat", VIDEO[0], VIDEO[1], AUDIO[0], AUDIO[1], VIDEO[2]));
    }

    private static byte[] movie(int mdat) {
        // The sample entry body is 78 bytes, with width 320 and height 240 at offsets 24 and 26;
        // the loader test reads both back.
        byte[] avc1 = ByteBuffer.allocate(78).putShort(24, (short) 320).putShort(26, (short) 240).array();
        byte[] avcC = cat(new byte[] {1, 0x42, 0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, 4}, SPS, new byte[] {1, 0, 4}, PPS);
        // Channel count 2 is at offset 16 and sample size 16 at offset 18; the sample rate sits at
        // 24 as 16.16 fixed point.
        byte[] mp4a = ByteBuffer.allocate(28).putShort(16, (short) 2).putShort(18, (short) 16).putInt(24, 44100 << 16).array();
        byte[] esds = cat(ints(0), new byte[] {3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 2}, ASC, new byte[] {6, 1, 2});
        // Video chunk 1 holds samples 0-1 (11 bytes) at mdat, and the audio chunk's two 4-byte
        // samples start at mdat+11. That puts video chunk 2, holding sample 2, at mdat+19.
        return box("moov", box("mvhd", new byte[100]),
                track(30000, box("avc1", avc1, box("avcC", avcC)), full("stts", 1, 3, 1000), full("ctts", 1, 3, 2000),
                        full("stss", 1, 1), full("stsc", 2, 1, 2, 1, 2, 1, 1), full("stsz", 0, 3, 5, 6, 7), full("stco", 2, mdat, mdat + 19)),
                track(44100, box("mp4a", mp4a, box("esds", esds)), full("stts", 1, 2, 1024),
                        full("stsc", 1, 1, 2, 1), full("stsz", 4, 2), full("stco", 1, mdat + 11)));
    }

    private static byte[] track(int timescale, byte[] entry, byte[]... tables) {
        // The stsd body is a zero version-and-flags word and an entry count of 1, followed by the
        // one sample entry.
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), entry), cat(tables));
        // For mdhd version 0 the fields are creation time, modification time, timescale and
        // duration, so only the timescale is set.
        return box("trak", box("mdia", full("mdhd", 0, 0, timescale, 0), box("minf", box("dinf", full("dref", 0)), stbl)));
    }

    static byte[] box(String type, byte[]... parts) {
        byte[] body = cat(parts);
        return cat(ints(body.length + 8), type.getBytes(StandardCharsets.US_ASCII), body);
    }

    /** A box of version 0, no flags, then the given 32-bit fields. */
    private static byte[] full(String type, int... fields) {
        return box(type, ints(0), ints(fields));
    }

    static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        // ByteBuffer writes big-endian by default, which matches the byte order of box fields.
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static byte[] fill(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }
}
