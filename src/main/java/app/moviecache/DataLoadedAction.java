/*
 * Applies one chunk read from the movie file to a cache session. A failed session or a chunk from
 * a replaced reader is ignored; otherwise the chunk goes into the session's stream buffer. In
 * header state, a resumable box parser kept on the extractor walks box headers and skips each box
 * until the whole movie box is buffered and parsed. The session then moves to state 2 and the
 * video and audio formats are posted to the player. In state 2, each chunk ends with the newly
 * buffered samples being queued.
 */
package app.moviecache;

import android.media.MediaFormat;

import java.util.Arrays;

import buffer.Result;
import buffer.StreamBuffer;
import callback.Callback;
import com.five_corp.ad.internal.movie.partialcache.BoxParseException;
import error.ErrorCode;
import error.ErrorReport;
import player.FormatsReady;
import player.MoviePlayer;
import player.PlayerRunnable;

public final class DataLoadedAction implements Callback {
    /**
     * Offset of the chunk within the movie file; MovieFileReader passes the offset where the read
     * started.
     */
    public final int fileOffset;
    public final byte[] bytes;
    public final DataSource reader;
    public final int size;
    public final PartialCacheLoader loader;
    /**
     * Start of the chunk inside bytes; MovieFileReader always passes 0.
     */
    public final int position;

    /**
     * The reader is kept only for the identity check in call, which discards chunks from a reader
     * that is no longer the session's.
     */
    public DataLoadedAction(PartialCacheLoader partialCacheLoader, MovieFileReader reader, int size, int position, int fileOffset, byte[] data) {
        this.loader = partialCacheLoader;
        this.reader = reader;
        this.size = size;
        this.position = position;
        this.fileOffset = fileOffset;
        this.bytes = data;
    }

    @Override
    public final void call(Object object) {
        CacheSession cacheSession = (CacheSession)object;
        // Once failed, a session takes no more data, so a late chunk cannot restart parsing or
        // queue samples.
        if (cacheSession.state == 3) return;
        if (cacheSession.reader != this.reader) return;
        // A non-positive size fails the session instead of being written.
        if (this.size <= 0) {
            String message = String.format("onLoadNewData: offsetFromStartByteInclusive: %d, size: %d, offsetFromResourceFileHead: %d", this.position, this.size, this.fileOffset);
            this.loader.reportFailure(cacheSession, new ErrorReport(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_DATA_MANAGER_RECEIVED_DATA_NON_POSITIVE_SIZE, message, null, null));
            return;
        }
        // A failed write fails the session with the error from the buffer, and nothing is parsed.
        Result result = cacheSession.streamBuffer.write(this.bytes, this.position, this.size, this.fileOffset);
        if (!result.success) {
            this.loader.reportFailure(cacheSession, result.error);
            return;
        }
        // Breaking out of this label leaves the session in state 1, so no formats are posted and
        // the state 2 check below is skipped until a later chunk completes the header.
        headerParse:
        if (cacheSession.state == 1) {
            TrackExtractor extractor = cacheSession.extractor;
            StreamBuffer stream = cacheSession.streamBuffer;
            if (!extractor.headerParsed) {
                // The parser is created once and kept on the extractor, so its state and partial
                // header survive from one chunk to the next.
                if (extractor.parser == null) {
                    extractor.parser = new BoxParser(stream, extractor.resource);
                }
                BoxParser parser = extractor.parser;
                // Walks the box headers until more bytes are needed or the movie box has been handed over.
                while (true) {
                    switch (parser.state) {
                        case BeforeBox: {
                            // headerLength counts the header bytes of the current box: 4 for size,
                            // 4 for type, 8 for a 64-bit size and 16 for an extended type, so at
                            // most 32.
                            parser.headerLength = 0L;
                            StreamBuffer input = parser.buffer;
                            // Each state checks that enough bytes are buffered before reading; if
                            // not, it breaks out with its state unchanged and the next chunk
                            // resumes at the same step.
                            if (input.limit < input.position + 4) {
                                break;
                            }
                            int rawSize = input.readInt();
                            // The 32-bit size field is unsigned.
                            long boxSize = rawSize;
                            // A raw value of -16 becomes 4294967280, the size as an unsigned
                            // 32-bit number.
                            if (rawSize < 0) {
                                boxSize += 4294967296L;
                            }
                            parser.size = boxSize;
                            parser.state = BoxState.AfterSize;
                            parser.headerLength += 4L;
                            continue;
                        }
                        case AfterSize: {
                            StreamBuffer input = parser.buffer;
                            if (input.limit < input.position + 4) {
                                break;
                            }
                            input.read(parser.type);
                            parser.state = BoxState.AfterType;
                            parser.headerLength += 4L;
                            continue;
                        }
                        case AfterType: {
                            long boxSize = parser.size;
                            // A size of 0 advances the state but ends this round of parsing; the
                            // next chunk continues from the extended-type step.
                            if (boxSize == 0L) {
                                parser.state = BoxState.AfterExtendedSze;
                                break;
                            }
                            // A size of 1 means a 64-bit size follows the type, and it replaces
                            // the 32-bit value.
                            if (boxSize == 1L) {
                                StreamBuffer input = parser.buffer;
                                if (input.limit < input.position + 8) {
                                    break;
                                }
                                parser.size = input.readLong();
                                parser.state = BoxState.AfterExtendedSze;
                                parser.headerLength += 8L;
                                continue;
                            }
                            parser.state = BoxState.AfterExtendedSze;
                            continue;
                        }
                        case AfterExtendedSze:
                            // Only a box whose type equals BoxType.EXTENDED_TYPE carries the extra
                            // type bytes, read into extendedType.
                            if (Arrays.equals(parser.type, BoxType.EXTENDED_TYPE)) {
                                StreamBuffer input = parser.buffer;
                                byte[] extendedType = parser.extendedType;
                                if (input.limit < input.position + extendedType.length) {
                                    break;
                                }
                                input.read(extendedType);
                                parser.state = BoxState.InBox;
                                parser.headerLength += 16L;
                                continue;
                            }
                            parser.state = BoxState.InBox;
                            continue;
                        case InBox: {
                            // For a box whose 8-byte header was read from offset 100 with size
                            // 100, position is 108 and boxEnd is 108 + 100 - 8 = 200, the first
                            // byte after the box.
                            int boxEnd = (int) (parser.buffer.position + parser.size - parser.headerLength);
                            byte[] type = parser.type;
                            // The movie box is handed to parseBox only once all of its bytes are
                            // buffered, and parsing stops afterwards; a parse error fails the
                            // session. Every other box is skipped.
                            if (Arrays.equals(type, BoxTypeRegistry.typeCodes.get(MoovBox.class))) {
                                StreamBuffer input = parser.buffer;
                                // The whole movie box must be buffered before parseBox is called,
                                // so parsing never runs on a partial box.
                                if (input.limit < boxEnd) {
                                    break;
                                }
                                try {
                                    BoxTypeRegistry.parseBox(input, parser.size, parser.type, parser.extendedType, (int) parser.headerLength, parser.target);
                                    extractor.readTracks();
                                    break;
                                } catch (BoxParseException e) {
                                    this.loader.reportFailure(cacheSession, new ErrorReport(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_DATA_MANAGER_BOX_PARSE_FAILED, e.getMessage(), e, null));
                                    return;
                                }
                            }
                            StreamBuffer input = parser.buffer;
                            // A skipped box must also be fully buffered, because seek moves past
                            // its end.
                            if (input.limit < boxEnd) {
                                break;
                            }
                            // Skips the payload of a box that is not the movie box, then reads the
                            // next header.
                            input.seek(boxEnd);
                            parser.state = BoxState.BeforeBox;
                            continue;
                        }
                        default:
                            continue;
                    }
                    // Once the movie box has been handed over, the header is done; otherwise more
                    // bytes are needed.
                    if (!extractor.headerParsed) break headerParse;
                    break;
                }
            }
            // Reached once headerParsed is set, either now or on an earlier call; the session
            // switches to state 2 before formats are posted.
            cacheSession.state = 2;
            MediaFormat videoFormat = extractor.getVideoFormat();
            MediaFormat audioFormat = cacheSession.extractor.getAudioFormat();
            // audioReady is true only when the extractor found an audio format.
            cacheSession.audioReady = audioFormat != null;
            MoviePlayer player = this.loader.player;
            FormatsReady formatsReady = new FormatsReady(player, videoFormat, audioFormat);
            // The formats are posted to the player's handler rather than delivered on this thread.
            player.handler.post(new PlayerRunnable(player, formatsReady));
        }
        if (cacheSession.state == 2) {
            // Runs in the same call that finished the header as well as every later one, queueing
            // the samples now covered by buffered bytes.
            PartialCacheLoader.deliverSamples(this.loader, cacheSession);
        }
    }
}
