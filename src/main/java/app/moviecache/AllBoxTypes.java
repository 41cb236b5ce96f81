package app.moviecache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Union of the top-level types, every ChildTypeMap key and every member of that key's collection; duplicates
 * collapse.
 */
public final class AllBoxTypes extends HashSet {
    public AllBoxTypes() {
        this.addAll(BoxTypeRegistry.topLevelTypes());
        for (Map.Entry entry : (Set<Map.Entry>) BoxTypeRegistry.childTypes().entrySet()) {
            this.add(entry.getKey());
            this.addAll((Collection) entry.getValue());
        }
    }
}
