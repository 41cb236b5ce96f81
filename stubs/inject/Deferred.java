// Stand-in for the components runtime's Deferred that the app bundled (no registry serves it):
// whenReady hands the provider to the listener once it is available.
package inject;

public interface Deferred {
    void whenReady(Listener listener);

    interface Listener {
        void accept(Provider provider);
    }
}
