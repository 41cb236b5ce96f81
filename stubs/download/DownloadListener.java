// Stand-in for the ad SDK's download listener (no registry serves it).
package download;

public interface DownloadListener {
    /** downloadedLength bytes of the file are on disk; finished once the whole file is. */
    void onDownloadProgress(DownloadHandle handle, int downloadedLength, boolean finished);

    /** The download waits until its task is resumed. */
    void onDownloadPaused(DownloadHandle handle);
}
