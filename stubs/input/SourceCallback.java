// Stand-in for the ad SDK's input SourceCallback (no registry serves it): only a type here; SourceState names it.
package input;

public interface SourceCallback {
}
