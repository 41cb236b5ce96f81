// Stand-in for the ad SDK's next-read task (no registry serves it): one read on the reader's handler.
package fileio;

public final class ReadNextTask implements Runnable {
    private final FileReadTask task;
    private final int length;

    public ReadNextTask(FileReadTask task, int length) {
        this.task = task;
        this.length = length;
    }

    @Override
    public void run() {
        this.task.readNext(this.length);
    }
}
