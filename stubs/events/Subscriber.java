// Stand-in for the components runtime's event subscriber that the app bundled (no registry serves it).
package events;

public interface Subscriber {
    void handle(Event event);
}
