package app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import inject.Provider;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class SetProviderTest {

    @Test
    public void getResolvesEveryProviderOnceIntoAReadOnlySet() {
        AtomicInteger calls = new AtomicInteger();
        Provider a = () -> "a" + calls.incrementAndGet();
        Provider b = () -> "b";
        SetProvider set = SetProvider.of(Set.of(a, b));

        Set first = set.get();
        assertEquals(Set.of("a1", "b"), first);
        assertEquals(Set.of("a1", "b"), set.get());
        assertEquals(1, calls.get());
        try {
            first.add("c");
            fail("the set should be read-only");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void addProviderIsKeptBeforeGetAndResolvedAtOnceAfter() {
        AtomicInteger calls = new AtomicInteger();
        SetProvider set = SetProvider.of(Set.of());
        set.addProvider(() -> "early" + calls.incrementAndGet());
        assertEquals(0, calls.get());

        Set view = set.get();
        assertEquals(Set.of("early1"), view);

        set.addProvider(() -> "late" + calls.incrementAndGet());
        assertEquals(2, calls.get());
        assertEquals(Set.of("early1", "late2"), view);
    }
}
