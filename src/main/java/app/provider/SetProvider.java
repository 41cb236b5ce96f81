package app.provider;

import inject.Provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class SetProvider implements Provider {

  /**
   * Null until the first get(); after that it holds the results of all providers.
   */
  private volatile Set resolved = null;
  private volatile Set pending = Collections.newSetFromMap(
          new ConcurrentHashMap());

  SetProvider(Collection dependencies) {
    pending.addAll(dependencies);
  }

  static SetProvider of(Collection dependencies) {
    // The cast requires a Set; any other collection throws ClassCastException.
    return new SetProvider((Set) dependencies);
  }

  /**
   * Callers hold the lock and have just created resolved.
   */
  private synchronized void resolvePending() {
    Iterator ite = pending.iterator();
    while (ite.hasNext()) {
      Provider dep = (Provider) ite.next();
      resolved.add(dep.get());
    }
    pending = null;
  }

  /**
   * Before the first get(), providers are kept for later; afterwards they are resolved at once.
   */
  synchronized void addProvider(Provider provider) {
    if (resolved == null) {
      pending.add(provider);
    } else {
      resolved.add(provider.get());
    }
  }

  @Override
  public Set get() {
    // The providers are resolved on the first call; pending is cleared only once resolved is
    // full, so a concurrent caller waits for the lock until then.
    if (pending != null) {
      synchronized (this) {
        if (resolved == null) {
          resolved = Collections.newSetFromMap(new ConcurrentHashMap());
          resolvePending();
        }
      }
    }
    // A read-only view; results added later by addProvider() still show through it.
    return Collections.unmodifiableSet(resolved);
  }
}
