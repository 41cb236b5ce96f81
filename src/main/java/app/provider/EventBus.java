package app.provider;

import events.Poster;
import events.Event;
import events.Registrar;
import events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Events posted before flushPending() are queued, not dispatched.
 */
class EventBus implements Registrar, Poster {

  private final Executor executor;
  /**
   * Maps each event type to a ConcurrentHashMap of subscriber to executor; writes are guarded by
   * this.
   */
  private final Map listeners =
      new HashMap();
  /**
   * Non-null until flushPending(); while non-null, post() queues events instead of dispatching
   * them.
   */
  private Queue pendingEvents = new ArrayDeque();

  EventBus(Executor executor) {
    this.executor = executor;
  }

  @Override
  public void register(Class eventType, Subscriber subscriber) {
    registerWithExecutor(eventType, executor, subscriber);
  }

  @Override
  public synchronized void registerWithExecutor(
      Class eventType, Executor executor, Subscriber subscriber) {
    Preconditions.checkNotNull(eventType);
    Preconditions.checkNotNull(subscriber);
    Preconditions.checkNotNull(executor);

    // The per-type map is created on the first registration; registering a subscriber again
    // replaces its executor.
    if (!listeners.containsKey(eventType)) {
      listeners.put(
          eventType, new ConcurrentHashMap());
    }
    ((ConcurrentHashMap) listeners.get(eventType))
        .put(subscriber, executor);
  }


  /**
   * Stops queueing posted events and processes the ones queued so far.
   */
  void flushPending() {
    // Get and clear the pending events.
    Collection pending;
    // The queue is swapped out under the lock so later posts dispatch directly; a second flush
    // finds null and does nothing.
    synchronized (this) {
      pending = pendingEvents;
      if (pending != null) {
        pendingEvents = null;
      }
    }

    if (pending != null) {
      for (Object event : pending) {
        post((Event) event);
      }
    }
  }

  public void post(Event event) {
    // Null events are rejected before they can be queued.
    Preconditions.checkNotNull(event);

    // Events are queued until flushPending() has been called.
    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    // Get the event subscribers using synchronization, then dispatch outside.
    Set subscribers =
        getSubscribers(event);

    // Each subscriber runs on the executor it registered with, not necessarily this bus's default.
    for (Map.Entry entry : (Set<Map.Entry>) subscribers) {
      ((Executor) entry.getValue()).execute(
          new EntryDispatchTask( entry,event));
    }
  }

  private synchronized Set getSubscribers(Event event) {
    Map handlers = (Map) listeners.get(event.getClass());
    return handlers == null ? Set.of() : handlers.entrySet();
  }


  /**
   * Hands an event to the subscriber of an entry in the event listeners map.
   *
   * @param entry the {@link Map.Entry} of subscriber and executor
   * @param event the event being dispatched
   */
  public static void dispatchEntry(
      Map.Entry entry, Event event) {
    invokeEntry(entry, event);
  }

  /**
   * The entry key is the subscriber; the executor value is not used here.
   */
  private static void invokeEntry(Map.Entry entry, Event event) {
    Subscriber subscriber = (Subscriber) entry.getKey();
    subscriber.handle(event);
  }
}
