/*
 * Drives a TimeDriver under Robolectric's paused frame clock and checks the positions it hands to
 * a MoviePlayer. There is one at start, then one per frame advanced by the elapsed time, and none
 * once stopped.
 */
package app.moviecache;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import jp.belrovan.simpleweight.AppTestState;
import player.MoviePlayer;

@RunWith(RobolectricTestRunner.class)
public class TimeDriverTest {
    @Before
    public void setUp() throws Exception {
        AppTestState.reset();
    }

    @Test
    public void postsThePositionOnEachFrameUntilStopped() {
        // Frames come only as the clock is advanced: one at once, then one a step.
        ShadowChoreographer.setPaused(true);
        MoviePlayer player = new MoviePlayer(Looper.getMainLooper());
        TimeDriver driver = new TimeDriver(player);
        driver.start(5000000L);
        // Each 20 ms of clock adds 20000 to the position, giving three entries: 5000000 at start,
        // then 5020000 and 5040000.
        for (int frame = 0; frame < 2; frame++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(Arrays.asList(5000000L, 5020000L, 5040000L), player.positions);
        driver.stop();
        int frames = player.positions.size();
        // A further 100 ms would have added about five frames, so the count must stay unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(frames, player.positions.size());
    }
}
