package app.provider;

import inject.Provider;

/**
 * {@link Provider} that asks its delegate once and caches the result.
 */
public class LazyProvider implements Provider {

  /**
   * A private sentinel no delegate can return, so a null result is cached too.
   */
  private static final Object UNINITIALIZED = new Object();

  // value holds the delegate's result unless value == UNINITIALIZED.
  private volatile Provider delegate;
  private volatile Object value = UNINITIALIZED;

  public LazyProvider(Provider delegate) {
    this.delegate = delegate;
  }

  @Override
  public Object get() {
    // Double-checked locking; the volatile field makes the unlocked read see a fully published
    // result.
    Object result = value;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = value;
        if (result == UNINITIALIZED) {
          // If delegate.get() throws, value stays UNINITIALIZED and the next call tries again.
          value = result = delegate.get();
          // Release the delegate; it is not needed any more.
          this.delegate = null;
        }
      }
    }
    return result;
  }
}
