/*
 * Owns the current cache session and a handler on the given looper through which the reader's
 * callbacks are posted. The player polls the video and audio queues only in state 2, and each poll
 * that leaves fewer than 3 entries asks the reader to load more. postToFront places failure
 * reports ahead of queued data, and both post methods drop tasks once the handler has been
 * cleared.
 */
package app.moviecache;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;

import callback.Callback;
import download.DownloadScheduler;
import error.ErrorReport;
import model.AdModel;
import player.MoviePlayer;
import resource.MovieResource;
import storage.MovieStorage;

public final class PartialCacheLoader implements LoaderHost {
    public CacheSession session;
    public final MoviePlayer player;
    public final Looper looper;
    public final AdModel adModel;
    public final MovieStorage storage;
    public final MovieResource resource;
    public final DownloadScheduler downloadScheduler;
    /**
     * Set to null by CleanupAction; posting then does nothing.
     */
    public Handler handler;

    public PartialCacheLoader(MovieResource movieResource, MovieStorage movieStorage, AdModel adModel, DownloadScheduler scheduler, MoviePlayer moviePlayer, Looper looper) {
        this.resource = movieResource;
        this.storage = movieStorage;
        this.adModel = adModel;
        this.downloadScheduler = scheduler;
        this.player = moviePlayer;
        this.looper = looper;
        this.handler = new Handler(looper);
    }

    /**
     * Queues the samples whose bytes are buffered, video on videoQueue and audio on audioQueue. The buffers
     * are made before the queue locks are taken.
     */
    public static void deliverSamples(PartialCacheLoader partialCacheLoader, CacheSession cacheSession) {
        ArrayList videoBuffers = new ArrayList<>();
        ArrayList audioBuffers = new ArrayList<>();
        TrackExtractor extractor = cacheSession.extractor;
        // A missing track is skipped, leaving its list empty.
        if (extractor.video != null) extractor.video.take(cacheSession.streamBuffer, videoBuffers);
        if (extractor.audio != null) extractor.audio.take(cacheSession.streamBuffer, audioBuffers);
        synchronized (cacheSession.videoLock) {
            cacheSession.videoQueue.addAll(videoBuffers);
        }
        synchronized (cacheSession.audioLock) {
            cacheSession.audioQueue.addAll(audioBuffers);
        }
    }

    public final void reportFailure(CacheSession cacheSession, ErrorReport errorReport) {
        // The first failure sets state 3 and reaches the player; any later one is ignored, and
        // DataLoadedAction also stops at state 3.
        if (cacheSession.state == 3) return;
        cacheSession.state = 3;
        this.player.onError(errorReport);
    }

    public final CacheBuffer pollVideoBuffer() {
        CacheSession cacheSession = this.session;
        // Null before the formats are ready or after a failure.
        if (cacheSession.state != 2) {
            return null;
        }
        CacheBuffer cacheBuffer = null;
        boolean refill;
        synchronized (cacheSession.videoLock) {
            ArrayDeque queue = cacheSession.videoQueue;
            if (!queue.isEmpty()) {
                cacheBuffer = (CacheBuffer) queue.pollFirst();
            }
            // Three queued buffers polled down to two trigger a refill; startLoading returns at
            // once if the reader is already loading.
            refill = queue.size() < 3;
        }
        // Called outside videoLock so that the reader's own lock is never taken while the queue lock
        // is held.
        if (refill) {
            cacheSession.reader.startLoading();
        }
        return cacheBuffer;
    }

    /**
     * Same rules as pollVideoBuffer, but for audioQueue under audioLock.
     */
    public final CacheBuffer pollAudioBuffer() {
        CacheSession cacheSession = this.session;
        if (cacheSession.state != 2) {
            return null;
        }
        CacheBuffer cacheBuffer = null;
        boolean refill;
        synchronized (cacheSession.audioLock) {
            ArrayDeque queue = cacheSession.audioQueue;
            if (!queue.isEmpty()) {
                cacheBuffer = (CacheBuffer) queue.pollFirst();
            }
            refill = queue.size() < 3;
        }
        if (refill) {
            cacheSession.reader.startLoading();
        }
        return cacheBuffer;
    }

    public final void postToFront(Callback task) {
        Handler handler = this.handler;
        // With no handler the task is dropped silently.
        if (handler == null) {
            return;
        }
        try {
            handler.postAtFrontOfQueue(new FrontCallbackRunnable(this, task));
            return;
        }
        catch (IllegalStateException illegalStateException) {
            return;
        }
    }

    public final void postToHandler(Callback task) {
        Handler handler = this.handler;
        // Same rules as postToFront, but the task joins the end of the queue.
        if (handler == null) {
            return;
        }
        try {
            handler.post(new HandlerCallbackRunnable(this, task));
            return;
        }
        catch (IllegalStateException illegalStateException) {
            return;
        }
    }
}
