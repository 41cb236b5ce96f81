// Stand-in for the ad SDK's handle of one movie download (no registry serves it): its task only
// records a resume.
package download;

public final class DownloadHandle {
    public final Task task = new Task();

    public static final class Task {
        public boolean resumed;

        public void resume() {
            this.resumed = true;
        }
    }
}
