package app.moviecache;

import java.util.HashSet;

public final class EventSetE extends HashSet {
    public EventSetE(ActionTypeMap map) {
        this.add(ElstBox.class);
    }
}
