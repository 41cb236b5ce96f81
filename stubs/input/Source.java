// Stand-in for the ad SDK's input Source (no registry serves it): only a type here; SourceState names it.
package input;

public interface Source {
}
