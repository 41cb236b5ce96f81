package app.moviecache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Union of the base types, every handler key and every member of that key's collection; duplicates
 * collapse.
 */
public final class AllEventTypes extends HashSet {
    public AllEventTypes() {
        this.addAll(EventTypeRegistry.baseTypes());
        for (Map.Entry entry : (Set<Map.Entry>) EventTypeRegistry.handlerTypes().entrySet()) {
            this.add((Class) entry.getKey());
            this.addAll((Collection) entry.getValue());
        }
    }
}
