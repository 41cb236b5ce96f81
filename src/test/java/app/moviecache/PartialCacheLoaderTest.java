/*
 * Drives PartialCacheLoader and MovieFileReader over an MP4 image written to a temporary file.
 * Download progress is fed by hand through the scheduler's first listener, and Robolectric runs
 * the main looper. Each test calls start to build a fresh set of objects, which wires the reader,
 * the extractor and a stream buffer into a CacheSession held by the loader. The tests expect
 * session.state to be 1 after the first chunk, 2 once both formats are set and 3 after a failure.
 */
package app.moviecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import buffer.StreamBuffer;
import download.DownloadHandle;
import download.DownloadScheduler;
import error.ErrorCode;
import jp.belrovan.simpleweight.AppTestState;
import model.AdModel;
import player.MoviePlayer;
import resource.MovieResource;
import storage.MovieStorage;

@RunWith(RobolectricTestRunner.class)
public class PartialCacheLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final DownloadHandle download = new DownloadHandle();
    private DownloadScheduler scheduler;
    private MoviePlayer player;
    private PartialCacheLoader loader;
    private CacheSession session;
    private MovieFileReader reader;

    @Before
    public void setUp() throws Exception {
        AppTestState.reset();
    }

    /** The whole file is on disk; the reader sees only what the download reports. */
    private void start(byte[] file) throws Exception {
        File path = folder.newFile();
        Files.write(path.toPath(), file);
        MovieResource resource = new MovieResource();
        MovieStorage storage = new MovieStorage(path, Looper.getMainLooper());
        AdModel ad = new AdModel("creative");
        scheduler = new DownloadScheduler();
        player = new MoviePlayer(Looper.getMainLooper());
        // Loader, player and storage all share the main looper, so a single idle call runs
        // everything they post.
        loader = new PartialCacheLoader(resource, storage, ad, scheduler, player, Looper.getMainLooper());
        session = new CacheSession();
        session.streamBuffer = new StreamBuffer();
        session.extractor = new TrackExtractor(resource);
        // The reader is also kept in a field, so tests can check its read offset and loading flag.
        session.reader = reader = new MovieFileReader(storage, ad, loader, scheduler);
        loader.session = session;
    }

    private void downloaded(int length, boolean finished) {
        // Reports progress the way the download would, then runs every task that the report
        // posted.
        scheduler.listeners.get(0).onDownloadProgress(download, length, finished);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parsesTheHeaderAsTheDownloadGoes() throws Exception {
        // A 12000-byte free box pushes moov beyond the first 2000 bytes, so the header can't be
        // parsed from the first chunk.
        byte[] file = Mp4Fixture.file(Mp4Fixture.box("free", new byte[12000]));
        start(file);
        reader.startLoading();
        downloaded(2000, false);
        assertEquals(2000, reader.readOffset);
        assertEquals(1, session.state);
        scheduler.listeners.get(0).onDownloadProgress(download, file.length, true);
        // Running a single task shows the reader advancing one 8192-byte step before the rest is
        // processed.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(2000 + 8192, reader.readOffset);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, session.state);
        MediaFormat video = player.videoFormat;
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, video.getString(MediaFormat.KEY_MIME));
        assertEquals(320, video.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(240, video.getInteger(MediaFormat.KEY_HEIGHT));
        // Each parameter set is preceded by the 4-byte start code 00 00 00 01.
        assertEquals(ByteBuffer.wrap(Mp4Fixture.cat(Mp4Fixture.ints(1), Mp4Fixture.SPS)), video.getByteBuffer("csd-0"));
        assertEquals(ByteBuffer.wrap(Mp4Fixture.cat(Mp4Fixture.ints(1), Mp4Fixture.PPS)), video.getByteBuffer("csd-1"));
        MediaFormat audio = player.audioFormat;
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, audio.getString(MediaFormat.KEY_MIME));
        assertEquals(44100, audio.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, audio.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertEquals(ByteBuffer.wrap(Mp4Fixture.ASC), audio.getByteBuffer("csd-0"));
    }

    @Test
    public void queuesTheBufferedSamplesInOrder() throws Exception {
        byte[] file = Mp4Fixture.file();
        start(file);
        reader.startLoading();
        // Video 0-1 and audio 0 are downloaded, the rest is not.
        downloaded(file.length - Mp4Fixture.SAMPLES + 15, false);
        // The composition offset of 2000 over timescale 30000 gives 66666 µs, and stss marks
        // sample 1 as the only key frame.
        assertSample(loader.pollVideoBuffer(), Mp4Fixture.VIDEO[0], 66666L, true);
        // With fewer than 3 buffers left, polling restarts a stopped reader.
        reader.stopLoading();
        // Decode time 1000 plus offset 2000 is 3000/30000 s, which gives 100000 µs.
        assertSample(loader.pollVideoBuffer(), Mp4Fixture.VIDEO[1], 100000L, false);
        assertTrue(reader.loading);
        // Video sample 2 lies beyond the downloaded length, so nothing is queued yet.
        assertNull(loader.pollVideoBuffer());
        assertSample(loader.pollAudioBuffer(), Mp4Fixture.AUDIO[0], 0L, true);
        assertNull(loader.pollAudioBuffer());
        downloaded(file.length, true);
        assertSample(loader.pollVideoBuffer(), Mp4Fixture.VIDEO[2], 133333L, false);
        // The second audio sample starts at 1024/44100 s, which is 23219 µs; the AAC samples are
        // expected to be key frames.
        assertSample(loader.pollAudioBuffer(), Mp4Fixture.AUDIO[1], 23219L, true);
    }

    /**
     * Besides data, time and key-frame flag, checks that size equals the data length, that flags
     * follow keyFrame and that offset is 0.
     */
    private static void assertSample(CacheBuffer buffer, byte[] data, long timestamp, boolean keyFrame) {
        assertArrayEquals(data, buffer.data);
        assertEquals(timestamp, buffer.timestamp);
        assertEquals(keyFrame, buffer.keyFrame);
        assertEquals(data.length, buffer.size);
        assertEquals(keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, buffer.flags);
        assertEquals(0, buffer.offset);
    }

    @Test
    public void reportsOneFailureAndDropsLaterChunks() throws Exception {
        byte[] file = Mp4Fixture.file();
        start(file);
        // The zero-size chunk fails first; the two chunks after it must then be dropped, which is
        // why there is one error and the buffer limit stays 0.
        loader.postToHandler(new DataLoadedAction(loader, reader, 0, 0, 0, new byte[0]));
        loader.postToHandler(new DataLoadedAction(loader, reader, file.length, 0, 0, file));
        loader.postToHandler(new DataLoadedAction(loader, reader, -1, 0, 0, file));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, session.state);
        assertEquals(1, player.errors.size());
        assertEquals(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_DATA_MANAGER_RECEIVED_DATA_NON_POSITIVE_SIZE, player.errors.get(0).code);
        assertEquals(0, session.streamBuffer.limit);
        // A chunk that does not start where the buffer ends fails the write.
        start(file);
        loader.postToHandler(new DataLoadedAction(loader, reader, 10, 0, 100, file));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, session.state);
        assertEquals(ErrorCode.STREAM_BUFFER_WRITE_NOT_CONTIGUOUS, player.errors.get(0).code);
        // A movie box whose payload does not parse fails the session.
        byte[] broken = Mp4Fixture.box("moov", Mp4Fixture.ints(100, 0));
        start(broken);
        loader.postToHandler(new DataLoadedAction(loader, reader, broken.length, 0, 0, broken));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, session.state);
        assertEquals(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_DATA_MANAGER_BOX_PARSE_FAILED, player.errors.get(0).code);
    }

    @Test
    public void failsWhenTheReaderIsPastTheDownload() throws Exception {
        start(Mp4Fixture.file());
        reader.startLoading();
        // This leaves the reader at offset 100.
        downloaded(100, false);
        // The download starts over behind the reader.
        downloaded(50, false);
        assertEquals(3, session.state);
        assertEquals(1, player.errors.size());
        assertEquals(ErrorCode.MOVIE_FILE_IO_MEDIATOR_SHOULD_LOAD_FROM_DISK_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH, player.errors.get(0).code);
    }

    @Test
    public void cleanupStopsAndRestartLoadingActionRestarts() throws Exception {
        byte[] file = Mp4Fixture.file();
        start(file);
        reader.startLoading();
        downloaded(100, false);
        // The paused download and stopped reader are what RestartLoadingAction is expected to
        // resume.
        scheduler.listeners.get(0).onDownloadPaused(download);
        reader.stopLoading();
        loader.postToHandler(new RestartLoadingAction());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.loading);
        assertTrue(download.task.resumed);
        loader.postToHandler(new CleanupAction(loader));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(loader.handler);
        assertNull(loader.session);
        assertFalse(reader.loading);
        // After cleanup, later progress and restarts must have no effect: the offset stays at 100
        // and no format reaches the player.
        downloaded(file.length, true);
        loader.postToHandler(new RestartLoadingAction());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, reader.readOffset);
        assertFalse(reader.loading);
        assertNull(player.videoFormat);
    }

    @Test
    public void walksHeadersSplitAcrossChunksWithLargesizeAndUuidBoxes() throws Exception {
        // A largesize box: size field 1, then a 64-bit size of 24 after the type, covering the
        // 16-byte header and 8 payload bytes.
        byte[] largesize = Mp4Fixture.cat(Mp4Fixture.ints(1), "free".getBytes(), Mp4Fixture.ints(0, 24), new byte[8]);
        // A uuid box carrying a 16-byte extended type before its 4 payload bytes.
        byte[] uuid = Mp4Fixture.box("uuid", new byte[16], new byte[4]);
        byte[] file = Mp4Fixture.file(largesize, uuid);
        start(file);
        reader.startLoading();
        // Reporting 3 bytes at a time splits box headers, including the 64-bit size and the uuid,
        // across chunks.
        for (int length = 3; length < file.length; length += 3) downloaded(length, false);
        downloaded(file.length, true);
        assertEquals(2, session.state);
        assertEquals(320, player.videoFormat.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(44100, player.audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        // All three video samples and both audio samples end up queued once the download finishes.
        assertEquals(3, session.videoQueue.size());
        assertEquals(2, session.audioQueue.size());
    }
}
