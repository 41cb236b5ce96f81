/*
 * Holds a Provider that may be supplied after creation, with NULL_PROVIDER marking that none has
 * arrived yet and get() returning null until then. whenReady calls the callback at once when a
 * provider is present; otherwise it chains the callback onto the stored listener under the lock.
 * provide() may succeed once: it swaps in the provider and fires the chained listener.
 */
package app.provider;

import inject.Deferred;
import inject.Provider;

/**
 * {@link Provider} whose delegate is supplied later through provide(); listeners registered
 * before that are notified once it is available.
 */

class DeferredProvider implements Provider, Deferred {

  private static final Deferred.Listener NOOP_LISTENER = provider -> {};
  private static final Provider NULL_PROVIDER = () -> null;

  private Deferred.Listener listener;
  private volatile Provider provider;

  private DeferredProvider(Deferred.Listener listener, Provider provider) {
    this.listener = listener;
    this.provider = provider;
  }

  static DeferredProvider create() {
    return new DeferredProvider(NOOP_LISTENER, NULL_PROVIDER);
  }

  static DeferredProvider ofInstance(Provider provider) {
    // The null listener is never used: the provider is already set, so whenReady takes the fast
    // path and provide() throws.
    return new DeferredProvider(null, provider);
  }

  @Override
  public void whenReady(Deferred.Listener callback) {
    Provider provided = provider;
    if (provided != NULL_PROVIDER) {
      callback.accept(provided);
      return;
    }

    Provider delegate = null;
    synchronized (this) {
      // Re-read under the lock, because provide() may have run after the unlocked check.
      provided = provider;
      if (provided != NULL_PROVIDER) {
        delegate = provided;
      } else {
        final Deferred.Listener prevListener = this.listener;

        // Each new listener calls the earlier chain first, so callbacks run in registration order.
        this.listener =
                (provider) -> {
                  prevListener.accept(provider);
                  callback.accept(provider);
                };

      }
    }
    if (delegate != null) {
      callback.accept(delegate);
    }
  }

  @Override
  public Object get() {
    return provider.get();
  }

  void provide(Provider provider) {
    if (this.provider != NULL_PROVIDER) {
      throw new IllegalStateException("provide() can be called only once.");
    }

    Deferred.Listener listener;
    synchronized (this) {
      listener = this.listener;
      this.listener = null;
      this.provider = provider;
    }
    // Runs outside the lock, so the callbacks do not hold this object's monitor while they
    // execute.
    listener.accept(provider);
  }
}
