/*
 * Turns TimeAnimator frame callbacks into position updates posted to the player's handler. The
 * first frame after start reports the start time itself, and later frames add the summed frame
 * deltas to it. start creates a fresh animator and resets the sum; stop ends it.
 */
package app.moviecache;

import android.animation.TimeAnimator;

import player.MoviePlayer;
import player.PlayerRunnable;
import player.PositionUpdate;

public final class TimeDriver implements TimeAnimator.TimeListener {
    public boolean first = true;
    public boolean running = false;
    public TimeAnimator animator = null;
    public long elapsed = 0L;
    public long startTime = 0L;
    public final DriverListener listener;

    public TimeDriver(DriverListener driverListener) {
        this.listener = driverListener;
    }

    public final void start(long startTime) {
        this.startTime = startTime;
        this.elapsed = 0L;
        this.first = true;
        this.animator = new TimeAnimator();
        this.animator.setTimeListener(this);
        this.animator.start();
    }

    public final void stop() {
        TimeAnimator timeAnimator = this.animator;
        if (timeAnimator == null) return;
        timeAnimator.end();
        this.animator = null;
    }

    @Override
    public final void onTimeUpdate(TimeAnimator timeAnimator, long totalTime, long deltaTime) {
        // While running is true, frames are ignored and elapsed does not grow.
        if (this.running) return;
        if (this.first) {
            // The first frame's delta is not added, so the first update is exactly startTime.
            this.first = false;
            MoviePlayer player = (MoviePlayer) this.listener;
            PositionUpdate update = new PositionUpdate(player, this.startTime);
            player.handler.post(new PlayerRunnable(player, update));
        } else {
            // Frame deltas arrive in milliseconds; the position is kept in microseconds.
            long elapsed = this.elapsed = deltaTime * 1000L + this.elapsed;
            MoviePlayer player = (MoviePlayer) this.listener;
            // With startTime 2000000 and deltas of 16 and 17 ms, elapsed becomes 33000 and the
            // position 2033000.
            PositionUpdate update = new PositionUpdate(player, this.startTime + elapsed);
            player.handler.post(new PlayerRunnable(player, update));
        }
    }
}
