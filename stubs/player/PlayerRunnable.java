// Stand-in for the ad SDK's player task wrapper (no registry serves it): runs a player task.
package player;

public final class PlayerRunnable implements Runnable {
    private final Runnable task;

    public PlayerRunnable(MoviePlayer player, Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.run();
    }
}
