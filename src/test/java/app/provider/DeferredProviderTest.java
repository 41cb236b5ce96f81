/*
 * Checks DeferredProvider, a holder that stays empty until a Provider is supplied once. get()
 * returns null before that and the provider's value after. Listeners registered with whenReady run
 * in registration order when the provider arrives, or at once if it already has. A second provide
 * throws IllegalStateException and leaves the first in place.
 */
package app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import inject.Provider;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class DeferredProviderTest {

    @Test
    public void getIsNullUntilProvidedAndWaitingListenersRun() {
        DeferredProvider deferred = DeferredProvider.create();
        List<Object> seen = new ArrayList<>();
        // The listener receives the provider itself, so it calls get() to record the value.
        deferred.whenReady(p -> seen.add(p.get()));

        assertNull(deferred.get());
        assertTrue(seen.isEmpty());

        deferred.provide(() -> "value");
        assertEquals("value", deferred.get());
        assertEquals(List.of("value"), seen);
    }

    @Test
    public void listenersRunInOrderLateOnesAtOnceAndSecondProvideThrows() {
        DeferredProvider deferred = DeferredProvider.create();
        List<String> order = new ArrayList<>();
        deferred.whenReady(p -> order.add("first"));
        deferred.whenReady(p -> order.add("second"));
        Provider provider = () -> "value";
        deferred.provide(provider);
        assertEquals(List.of("first", "second"), order);

        List<Provider> late = new ArrayList<>();
        // Registered after provide, this listener runs during whenReady and receives the same
        // provider instance.
        deferred.whenReady(late::add);
        assertEquals(List.of(provider), late);

        try {
            deferred.provide(() -> "other");
            fail("a second provide should throw");
        } catch (IllegalStateException expected) {
        }
        assertEquals("value", deferred.get());
    }

    @Test
    public void ofInstanceIsProvidedFromTheStart() {
        Provider provider = () -> "value";
        // ofInstance starts in the provided state, so a later provide is refused like a second
        // one.
        DeferredProvider deferred = DeferredProvider.ofInstance(provider);
        assertEquals("value", deferred.get());

        List<Provider> seen = new ArrayList<>();
        deferred.whenReady(seen::add);
        assertSame(provider, seen.get(0));
        try {
            deferred.provide(() -> "other");
            fail("provide after ofInstance should throw");
        } catch (IllegalStateException expected) {
        }
    }
}
