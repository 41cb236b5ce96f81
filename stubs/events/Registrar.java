// Stand-in for the components runtime's subscriber registrar that the app bundled (no registry serves it).
package events;

import java.util.concurrent.Executor;

public interface Registrar {
    void register(Class eventType, Subscriber subscriber);

    void registerWithExecutor(Class eventType, Executor executor, Subscriber subscriber);
}
