// Stand-in for the ad SDK's one-argument callback (no registry serves it).
package callback;

public interface Callback {
    void call(Object object);
}
