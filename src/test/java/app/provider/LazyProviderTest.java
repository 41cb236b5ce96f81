/*
 * Checks LazyProvider. The first get() asks the delegate, and every later call returns the cached
 * result, null included. A delegate that throws has nothing cached, so the next get() asks it
 * again.
 */
package app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class LazyProviderTest {

    @Test
    public void getAsksTheDelegateOnceAndCachesTheResult() {
        AtomicInteger calls = new AtomicInteger();
        LazyProvider lazy = new LazyProvider(() -> "value" + calls.incrementAndGet());

        assertEquals("value1", lazy.get());
        assertEquals("value1", lazy.get());
        assertEquals(1, calls.get());
    }

    @Test
    public void nullIsCachedAndAThrowingDelegateIsAskedAgain() {
        AtomicInteger calls = new AtomicInteger();
        LazyProvider nullLazy = new LazyProvider(() -> {
            calls.incrementAndGet();
            return null;
        });
        // The second get() returns the cached null without calling the delegate again.
        assertNull(nullLazy.get());
        assertNull(nullLazy.get());
        assertEquals(1, calls.get());

        AtomicInteger tries = new AtomicInteger();
        LazyProvider flaky = new LazyProvider(() -> {
            if (tries.incrementAndGet() == 1) {
                throw new IllegalStateException("not yet");
            }
            return "ready";
        });
        try {
            flaky.get();
            fail("the first call should throw");
        } catch (IllegalStateException expected) {
        }
        assertEquals("ready", flaky.get());
        assertEquals("ready", flaky.get());
        // There was one failing try and one successful one; the third get() is served from the
        // cache.
        assertEquals(2, tries.get());
    }
}
