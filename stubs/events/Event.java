// Stand-in for the components runtime's event that the app bundled (no registry serves it):
// subscribers register for this type and are handed its instances.
package events;

public class Event {
}
