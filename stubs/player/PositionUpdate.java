// Stand-in for the ad SDK's position-update player task (no registry serves it): hands a position
// in microseconds to the player.
package player;

public final class PositionUpdate implements Runnable {
    private final MoviePlayer player;
    private final long position;

    public PositionUpdate(MoviePlayer player, long position) {
        this.player = player;
        this.position = position;
    }

    @Override
    public void run() {
        this.player.positions.add(this.position);
    }
}
