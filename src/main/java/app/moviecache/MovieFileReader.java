/*
 * Feeds the movie file to the loader while it is still downloading. startLoading opens a file-read
 * task at readOffset, scheduleLoad asks that task for the next chunk of at most 8192 bytes and no
 * further than the downloaded length, and onDataReceived advances readOffset, posts the chunk as a
 * DataLoadedAction and schedules the next read. When reads catch up with an unfinished download,
 * shouldLoad turns false and onDownloadProgress later resumes them. Mutable fields are guarded by
 * lock, and errors are posted to the front of the loader's queue as FailureReport after the lock
 * is released.
 */
package app.moviecache;

import buffer.Result;
import download.DownloadHandle;
import download.DownloadListener;
import download.DownloadScheduler;
import error.ErrorCode;
import error.ErrorReport;
import fileio.CloseTask;
import fileio.FileReadTask;
import fileio.ReadListener;
import fileio.ReadNextTask;
import model.AdModel;
import storage.MovieStorage;

public final class MovieFileReader implements DataSource, DownloadListener, ReadListener {
    public final LoaderHost loader;
    public final MovieStorage storage;
    public final AdModel adModel;
    public final Object lock = new Object();
    /**
     * Open read task, or null while none is open; onDataReceived ignores results from any other
     * task and onDownloadProgress uses null to decide whether to reopen.
     */
    public FileReadTask receiver;
    public boolean loading;
    public boolean finished;
    /**
     * Next file offset to read; each received length is added to it.
     */
    public int readOffset;
    public int downloadedLength;
    /**
     * False while reads wait for the download to grow past readOffset.
     */
    public boolean shouldLoad;
    /**
     * Set once the finished file has been read to its end; scheduleLoad and startLoading then do
     * nothing.
     */
    public boolean stopped;
    public boolean downloadPaused;
    public DownloadHandle downloadHandle;

    public MovieFileReader(MovieStorage movieStorage, AdModel adModel, PartialCacheLoader partialCacheLoader, DownloadScheduler downloadScheduler) {
        this.storage = movieStorage;
        this.adModel = adModel;
        this.loader = partialCacheLoader;
        this.receiver = null;
        this.loading = false;
        this.finished = false;
        this.readOffset = 0;
        this.downloadedLength = 0;
        this.shouldLoad = true;
        this.stopped = false;
        this.downloadPaused = false;
        this.downloadHandle = null;
        downloadScheduler.addListener(this);
    }

    /**
     * With 20000 bytes downloaded and readOffset 15000 this gives 5000; with readOffset 0 it is
     * capped at 8192.
     */
    public final int availableBytes() {
        synchronized (this.lock) {
            return Math.min(this.downloadedLength - this.readOffset, 8192);
        }
    }

    /**
     * Wakes a reader that waits on the download: it reads on, or opens the file if it waited
     * before opening it.
     */
    @Override
    public final void onDownloadProgress(DownloadHandle handle, int length, boolean done) {
        boolean waiting;
        boolean opened;
        synchronized (this.lock) {
            this.downloadHandle = handle;
            this.downloadedLength = length;
            this.finished = done;
            // Only a reader that is loading but paused for lack of downloaded bytes is woken.
            waiting = this.loading && !this.shouldLoad;
            opened = this.receiver != null;
        }
        if (!waiting) return;
        // With a task open, reading just continues; without one, the reader is reopened at
        // readOffset through stopLoading and startLoading.
        if (opened) {
            this.scheduleLoad();
        } else {
            this.stopLoading();
            this.startLoading();
        }
    }

    /**
     * The download waits; startLoading resumes it.
     */
    @Override
    public final void onDownloadPaused(DownloadHandle handle) {
        synchronized (this.lock) {
            this.downloadHandle = handle;
            this.downloadPaused = true;
        }
    }

    public final void scheduleLoad() {
        ErrorReport errorReport;
        loadCheck: {
            synchronized (this.lock) {
                // After the end of the file has been read, no further reads are scheduled.
                if (this.stopped) {
                    return;
                }
                if (!this.loading) return;
                // Caught up with an unfinished download: reads pause until onDownloadProgress;
                // reading past the downloaded length is an error instead.
                if (!this.finished && this.readOffset >= this.downloadedLength) {
                    if (this.readOffset == this.downloadedLength) {
                        this.shouldLoad = false;
                        return;
                    }
                    String message = String.format("CcId: %s, Current offset: %d, Downloaded file size: %d", this.adModel.content.creative.getId(), this.readOffset, this.downloadedLength);
                    errorReport = new ErrorReport(ErrorCode.MOVIE_FILE_IO_MEDIATOR_SHOULD_LOAD_FROM_DISK_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH, message, null, null);
                    break loadCheck;
                }
                this.shouldLoad = true;
                FileReadTask receiver = this.receiver;
                // availableBytes takes lock again, which works because Java monitors are
                // reentrant.
                receiver.handler.post(new ReadNextTask(receiver, this.availableBytes()));
                return;
            }
        }
        // The failure is posted outside the synchronized block.
        PartialCacheLoader partialCacheLoader = (PartialCacheLoader) this.loader;
        partialCacheLoader.postToFront(new FailureReport(partialCacheLoader, errorReport));
    }

    public final void onDataReceived(FileReadTask task, byte[] data, int length) {
        readDone: {
            int previousOffset;
            ErrorReport errorReport;
            synchronized (this.lock) {
                // Results from a closed or replaced task are dropped, but scheduleLoad still runs
                // below.
                if (this.receiver != task) break readDone;
                previousOffset = this.readOffset;
                errorReport = null;
                if (length < 0) {
                    String message = String.format("CcId: %s, Current offset: %d, Downloaded file size: %d, length: %d", this.adModel.content.creative.getId(), this.readOffset, this.downloadedLength, length);
                    errorReport = new ErrorReport(ErrorCode.MOVIE_FILE_IO_MEDIATOR_RECEIVE_DATA_FROM_DISK_NEGATIVE_SIZE, message, null, null);
                } else {
                    this.readOffset = previousOffset + length;
                    // A finished download with the read starting at its end means the whole file
                    // has been read.
                    if (this.finished && previousOffset == this.downloadedLength) {
                        this.stopped = true;
                    } else if (previousOffset > this.downloadedLength) {
                        String message = String.format("CcId: %s, Current offset: %d, Downloaded file size: %d", this.adModel.content.creative.getId(), this.readOffset, this.downloadedLength);
                        errorReport = new ErrorReport(ErrorCode.MOVIE_FILE_IO_MEDIATOR_RECEIVE_DATA_FROM_DISK_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH, message, null, null);
                    }
                }
            }
            PartialCacheLoader partialCacheLoader = (PartialCacheLoader) this.loader;
            if (errorReport != null) {
                partialCacheLoader.postToFront(new FailureReport(partialCacheLoader, errorReport));
            } else if (length > 0) {
                partialCacheLoader.postToHandler(new DataLoadedAction(partialCacheLoader, this, length, 0, previousOffset, data));
            }
        }
        // Each result, used or not, leads to the next read, which keeps the read chain going.
        this.scheduleLoad();
    }

    public final void startLoading() {
        boolean restart = true;
        ErrorReport errorReport;
        boolean shouldLoad;
        synchronized (this.lock) {
            // Repeated calls do nothing while loading, so the queue polls can call this freely.
            if (this.loading || this.stopped) return;
            this.loading = true;
            errorReport = null;
            openCheck: {
                // When waiting on the download, no task is opened and receiver stays null, which
                // makes onDownloadProgress reopen the reader later.
                if (!this.finished && this.readOffset >= this.downloadedLength) {
                    if (this.readOffset == this.downloadedLength) {
                        this.shouldLoad = false;
                        break openCheck;
                    }
                    String message = String.format("CcId: %s, Current offset: %d, Downloaded file size: %d", this.adModel.content.creative.getId(), this.readOffset, this.downloadedLength);
                    errorReport = new ErrorReport(ErrorCode.MOVIE_FILE_IO_MEDIATOR_START_LOADING_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH, message, null, null);
                    break openCheck;
                }
                this.shouldLoad = true;
                // The reader is opened at readOffset, so a restart resumes where reading stopped.
                Result result = this.storage.openReader(this.readOffset, this);
                if (result.success) {
                    this.receiver = (FileReadTask) result.value;
                } else {
                    errorReport = result.error;
                }
            }
            shouldLoad = this.shouldLoad;
            // loading was set above, so only downloadPaused decides whether the download task is resumed.
            if (!this.downloadPaused || !this.loading) {
                restart = false;
            }
            if (restart) {
                this.downloadPaused = false;
            }
        }
        if (errorReport != null) {
            PartialCacheLoader partialCacheLoader = (PartialCacheLoader) this.loader;
            partialCacheLoader.postToFront(new FailureReport(partialCacheLoader, errorReport));
            return;
        }
        if (restart) {
            // The paused download is resumed outside the lock.
            this.downloadHandle.task.resume();
        }
        if (!shouldLoad) return;
        this.scheduleLoad();
    }

    public final void stopLoading() {
        synchronized (this.lock) {
            // Clearing receiver makes onDataReceived ignore anything the closed task still
            // delivers, and the close runs on the task's own handler.
            this.loading = false;
            if (this.receiver != null) {
                this.receiver.handler.post(new CloseTask(this.receiver));
                this.receiver = null;
            }
            return;
        }
    }
}
