package app.provider;

import events.Event;

import java.util.Map;

/** Hands one entry of the listeners map to {@link EventBus#dispatchEntry}. */
public final class EntryDispatchTask implements Runnable {

  /**
   * The subscriber-to-executor entry whose subscriber this task invokes.
   */
  public final Map.Entry entry;
  private final Event event;

  public EntryDispatchTask(Map.Entry entry, Event event) {
    this.entry = entry;
    this.event = event;
  }

  @Override
  public final void run() {
    EventBus.dispatchEntry(entry, event);
  }
}
