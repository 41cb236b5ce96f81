/*
 * Checks EventBus. Events posted before the first flushPending are held, then delivered in posting
 * order, and later posts are delivered straight away. Each subscriber runs on the executor it
 * registered with, or on the bus's default one.
 */
package app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import events.Event;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class EventBusTest {

    static class OtherEvent extends Event {
    }

    @Test
    public void postQueuesUntilFlushThenDispatchesAtOnce() {
        // Runnable::run executes each delivery on the calling thread, so effects are visible right
        // after post or flush.
        EventBus bus = new EventBus(Runnable::run);
        List<Event> seen = new ArrayList<>();
        bus.register(Event.class, seen::add);
        Event first = new Event();
        Event second = new Event();
        bus.post(first);
        bus.post(second);
        assertTrue(seen.isEmpty());

        bus.flushPending();
        assertEquals(List.of(first, second), seen);

        Event third = new Event();
        bus.post(third);
        assertEquals(List.of(first, second, third), seen);
        bus.flushPending();
        // Nothing was still queued, so the second flush delivers nothing more.
        assertEquals(3, seen.size());
    }

    @Test
    public void eachSubscriberOfTheTypeRunsOnItsOwnExecutor() {
        List<Runnable> defaultTasks = new ArrayList<>();
        List<Runnable> ownTasks = new ArrayList<>();
        EventBus bus = new EventBus(defaultTasks::add);
        List<String> seen = new ArrayList<>();
        bus.register(Event.class, e -> seen.add("default"));
        bus.registerWithExecutor(Event.class, ownTasks::add, e -> seen.add("own"));
        bus.register(OtherEvent.class, e -> seen.add("other"));
        // Flushing first makes the following post deliver immediately instead of queuing.
        bus.flushPending();

        // One Event reaches both Event subscribers, each as a task on its own executor, and the
        // OtherEvent subscriber gets nothing. The tasks run only when the test runs them.
        bus.post(new Event());
        assertTrue(seen.isEmpty());
        assertEquals(1, defaultTasks.size());
        assertEquals(1, ownTasks.size());
        ownTasks.get(0).run();
        assertEquals(List.of("own"), seen);
        defaultTasks.get(0).run();
        assertEquals(List.of("own", "default"), seen);

        EventBus empty = new EventBus(Runnable::run);
        empty.flushPending();
        // A post to a bus with no subscribers, after a flush, must simply complete.
        empty.post(new Event());
    }

    @Test
    public void nullEventsAreRefused() {
        EventBus bus = new EventBus(Runnable::run);
        try {
            bus.post(null);
            fail("a null event should be refused");
        } catch (NullPointerException expected) {
        }
    }
}
