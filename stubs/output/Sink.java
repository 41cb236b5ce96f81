// Stand-in for the ad SDK's output Sink (no registry serves it): only a type here; SourceState names it.
package output;

public interface Sink {
}
