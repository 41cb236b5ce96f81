package app.moviecache;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import buffer.StreamBuffer;
import resource.MovieResource;

/**
 * Reads the tracks of the parsed movie box: the video (avc1) and audio (mp4a) MediaFormats from the
 * sample descriptions, and each track's sample table, from which deliverSamples takes the samples
 * whose bytes are buffered.
 */
public final class TrackExtractor {
    public final MovieResource resource;
    public BoxParser parser;
    public boolean headerParsed;
    public int trackCount;
    public Track video;
    public Track audio;

    public TrackExtractor(MovieResource movieResource) {
        this.resource = movieResource;
    }

    /**
     * Reads the tracks of the movie box that parseBox left in parser.target; the header is parsed
     * then.
     */
    public final void readTracks() {
        for (BoxType.Box trak : this.parser.target.child(MoovBox.class).children) {
            if (trak.kind != TrakBox.class) continue;
            this.trackCount++;
            BoxType.Box mdia = trak.child(MdiaBox.class);
            BoxType.Box stbl = mdia.child(MinfBox.class).child(StblBox.class);
            // The timescale follows version, flags and the creation and modification times, of 32
            // bits each in version 0 and 64 bits in version 1.
            ByteBuffer mdhd = mdia.child(MdhdBox.class).buffer();
            long timescale = mdhd.getInt(mdhd.get(0) == 1 ? 20 : 12) & 0xffffffffL;
            BoxType.Box stsd = stbl.child(StsdBox.class);
            if (stsd.child(Avc1Box.class) != null) {
                this.video = new Track(videoFormat(stsd.child(Avc1Box.class)), timescale, stbl);
            } else if (stsd.child(Mp4aBox.class) != null) {
                this.audio = new Track(audioFormat(stsd.child(Mp4aBox.class)), timescale, stbl);
            }
        }
        this.headerParsed = true;
    }

    public final MediaFormat getVideoFormat() {
        return this.video == null ? null : this.video.format;
    }

    public final MediaFormat getAudioFormat() {
        return this.audio == null ? null : this.audio.format;
    }

    private static MediaFormat videoFormat(BoxType.Box avc1) {
        ByteBuffer entry = avc1.buffer();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, entry.getShort(24) & 0xffff, entry.getShort(26) & 0xffff);
        // avcC: version, profile, compatibility, level and NAL length size, then the SPS and the
        // PPS lists, each behind its count.
        ByteBuffer avcC = avc1.child(AvcCBox.class).buffer();
        avcC.position(5);
        format.setByteBuffer("csd-0", parameterSets(avcC, avcC.get() & 0x1f));
        format.setByteBuffer("csd-1", parameterSets(avcC, avcC.get() & 0xff));
        return format;
    }

    /**
     * The next count length-prefixed parameter sets, each behind a start code.
     */
    private static ByteBuffer parameterSets(ByteBuffer avcC, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] set = new byte[avcC.getShort() & 0xffff];
            avcC.get(set);
            out.write(new byte[] {0, 0, 0, 1}, 0, 4);
            out.write(set, 0, set.length);
        }
        return ByteBuffer.wrap(out.toByteArray());
    }

    private static MediaFormat audioFormat(BoxType.Box mp4a) {
        ByteBuffer entry = mp4a.buffer();
        // The channel count is at 16 and the sample rate, 16.16 fixed point, at 24.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, entry.getShort(24) & 0xffff, entry.getShort(16) & 0xffff);
        // esds: after version and flags, descriptors of a tag and a 7-bits-a-byte length: ES (3)
        // holds the decoder config (4), which holds the decoder specific info (5), csd-0.
        ByteBuffer esds = mp4a.child(EsdsBox.class).buffer();
        esds.position(4);
        while (esds.hasRemaining()) {
            int tag = esds.get();
            int length = 0;
            int next;
            do {
                next = esds.get();
                length = length << 7 | next & 0x7f;
            } while ((next & 0x80) != 0);
            if (tag == 3) {
                // ES_ID, then flags for a dependency id, a URL and an OCR id that may follow.
                int flags = esds.get(esds.position() + 2);
                int at = esds.position() + 3 + ((flags & 0x80) != 0 ? 2 : 0);
                if ((flags & 0x40) != 0) at += 1 + (esds.get(at) & 0xff);
                esds.position(at + ((flags & 0x20) != 0 ? 2 : 0));
            } else if (tag == 4) {
                // Object type, stream type, buffer size and bit rates come before the nested ones.
                esds.position(esds.position() + 13);
            } else {
                byte[] data = new byte[length];
                esds.get(data);
                if (tag == 5) {
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(data));
                    break;
                }
            }
        }
        return format;
    }

    /**
     * One track's format and sample table; next is the first sample not yet delivered.
     */
    public static final class Track {
        public final MediaFormat format;
        final long[] offsets;
        final int[] sizes;
        final long[] times;
        final boolean[] keyFrames;
        int next;

        Track(MediaFormat format, long timescale, BoxType.Box stbl) {
            this.format = format;
            // stsz: one size for all samples, or 0 and a size per sample.
            ByteBuffer stsz = stbl.child(StszBox.class).buffer();
            int count = stsz.getInt(8);
            this.sizes = new int[count];
            for (int i = 0; i < count; i++) this.sizes[i] = stsz.getInt(4) != 0 ? stsz.getInt(4) : stsz.getInt(12 + 4 * i);
            // Chunk offsets, 32-bit (stco) or 64-bit (co64).
            BoxType.Box stco = stbl.child(StcoBox.class);
            ByteBuffer chunkTable = (stco != null ? stco : stbl.child(Co64Box.class)).buffer();
            long[] chunks = new long[chunkTable.getInt(4)];
            for (int i = 0; i < chunks.length; i++) chunks[i] = stco != null ? chunkTable.getInt(8 + 4 * i) & 0xffffffffL : chunkTable.getLong(8 + 8 * i);
            // stsc: runs of chunks, from a 1-based first chunk, holding the same number of samples,
            // which lie back to back in each chunk.
            ByteBuffer stsc = stbl.child(StscBox.class).buffer();
            int runs = stsc.getInt(4);
            this.offsets = new long[count];
            int sample = 0;
            for (int run = 0; run < runs; run++) {
                int end = run + 1 < runs ? stsc.getInt(8 + 12 * (run + 1)) - 1 : chunks.length;
                for (int chunk = stsc.getInt(8 + 12 * run) - 1; chunk < end; chunk++) {
                    long at = chunks[chunk];
                    for (int i = 0; i < stsc.getInt(12 + 12 * run) && sample < count; i++) {
                        this.offsets[sample] = at;
                        at += this.sizes[sample++];
                    }
                }
            }
            // Decode times from stts, plus the composition offsets of ctts when present, in
            // microseconds.
            this.times = new long[count];
            addRuns(this.times, stbl.child(SttsBox.class), true);
            addRuns(this.times, stbl.child(CttsBox.class), false);
            for (int i = 0; i < count; i++) this.times[i] = this.times[i] * 1000000L / timescale;
            // Without stss every sample is a sync sample; stss lists them 1-based.
            this.keyFrames = new boolean[count];
            BoxType.Box stss = stbl.child(StssBox.class);
            if (stss == null) Arrays.fill(this.keyFrames, true);
            else for (int i = 0; i < stss.buffer().getInt(4); i++) this.keyFrames[stss.buffer().getInt(8 + 4 * i) - 1] = true;
        }

        /**
         * Runs of (sample count, value): stts values are durations, so each sample gets the running
         * sum (accumulate); ctts values are offsets added as they are.
         */
        private static void addRuns(long[] times, BoxType.Box box, boolean accumulate) {
            if (box == null) return;
            ByteBuffer table = box.buffer();
            long time = 0L;
            int sample = 0;
            for (int run = 0; run < table.getInt(4); run++) {
                int value = table.getInt(12 + 8 * run);
                for (int i = 0; i < table.getInt(8 + 8 * run) && sample < times.length; i++) {
                    times[sample++] += accumulate ? time : value;
                    time += value;
                }
            }
        }

        /**
         * Moves the samples whose bytes are all in the stream buffer into buffers, in order.
         */
        void take(StreamBuffer stream, ArrayList buffers) {
            while (this.next < this.sizes.length && this.offsets[this.next] + this.sizes[this.next] <= stream.limit) {
                CacheBuffer buffer = new CacheBuffer() {
                };
                buffer.data = new byte[this.sizes[this.next]];
                stream.seek((int) this.offsets[this.next]);
                stream.read(buffer.data);
                buffer.timestamp = this.times[this.next];
                buffer.keyFrame = this.keyFrames[this.next];
                buffer.size = buffer.data.length;
                buffer.flags = buffer.keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                buffers.add(buffer);
                this.next++;
            }
        }
    }
}
