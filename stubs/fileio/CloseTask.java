// Stand-in for the ad SDK's close task (no registry serves it): closes the reader's file.
package fileio;

public final class CloseTask implements Runnable {
    private final FileReadTask task;

    public CloseTask(FileReadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.close();
    }
}
