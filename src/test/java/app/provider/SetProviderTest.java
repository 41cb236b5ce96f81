/*
 * Checks SetProvider. The first get() resolves each provider once into a read-only set, which
 * later calls return. A caller arriving during that first resolve waits for it to finish.
 * Providers added afterwards are resolved at once and appear in the set already handed out.
 */
package app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import inject.Provider;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class SetProviderTest {

    @Test
    public void getResolvesEveryProviderOnceIntoAReadOnlySet() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        Provider a = () -> "a" + calls.incrementAndGet();
        Provider b = () -> "b";
        SetProvider set = SetProvider.of(Set.of(a, b));

        Set first = set.get();
        assertEquals(Set.of("a1", "b"), first);
        assertEquals(Set.of("a1", "b"), set.get());
        // There were two get() calls, but the counting provider ran once.
        assertEquals(1, calls.get());

        // A second caller during the first get() waits for the whole set.
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        SetProvider slow = SetProvider.of(Set.of((Provider) () -> {
            entered.countDown();
            await(release);
            return "slow";
        }));
        new Thread(slow::get).start();
        await(entered);
        AtomicInteger seen = new AtomicInteger(-1);
        Thread second = new Thread(() -> seen.set(slow.get().size()));
        second.start();
        // Waits up to 300 ms while the first get() is held inside the provider. seen ends as 1, so
        // the second caller got the finished one-element set rather than a partial one.
        second.join(300);
        release.countDown();
        second.join();
        assertEquals(1, seen.get());
        try {
            first.add("c");
            fail("the set should be read-only");
        } catch (UnsupportedOperationException expected) {
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void addProviderIsKeptBeforeGetAndResolvedAtOnceAfter() {
        AtomicInteger calls = new AtomicInteger();
        SetProvider set = SetProvider.of(Set.of());
        set.addProvider(() -> "early" + calls.incrementAndGet());
        // Before the first get(), an added provider is held without being called.
        assertEquals(0, calls.get());

        Set view = set.get();
        assertEquals(Set.of("early1"), view);

        set.addProvider(() -> "late" + calls.incrementAndGet());
        assertEquals(2, calls.get());
        // The earlier view shows the late entry, so the returned set is live while being
        // read-only.
        assertEquals(Set.of("early1", "late2"), view);
    }
}
