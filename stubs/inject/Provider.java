// Stand-in for the components runtime's Provider that the app bundled (no registry serves it): get gives the value.
package inject;

public interface Provider {
    Object get();
}
