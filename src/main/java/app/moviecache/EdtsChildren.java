/*
 * Child set for EdtsBox in ChildTypeMap, holding only ElstBox.
 */
package app.moviecache;

import java.util.HashSet;

public final class EdtsChildren extends HashSet {
    public EdtsChildren(ChildTypeMap map) {
        this.add(ElstBox.class);
    }
}
