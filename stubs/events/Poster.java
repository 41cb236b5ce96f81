// Stand-in for the components runtime's event publisher that the app bundled (no registry serves it).
package events;

public interface Poster {
    void post(Event event);
}
