// Stand-in for the ad SDK's download scheduler (no registry serves it): keeps the listeners it is
// handed; whoever downloads the file reports to them.
package download;

import java.util.ArrayList;
import java.util.List;

public final class DownloadScheduler {
    public final List<DownloadListener> listeners = new ArrayList<>();

    public void addListener(DownloadListener listener) {
        this.listeners.add(listener);
    }
}
