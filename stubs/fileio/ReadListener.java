// Stand-in for the ad SDK's disk-read listener (no registry serves it).
package fileio;

public interface ReadListener {
    void onDataReceived(FileReadTask task, byte[] data, int length);
}
