package app.moviecache;

import java.util.HashSet;

/**
 * Value for DrefBox. Neither UrlBox nor UrnBox is a key in ActionTypeMap, so the chain
 * ends here.
 */
public final class EventSetQ extends HashSet {
    public EventSetQ(ActionTypeMap map) {
        this.add(UrlBox.class);
        this.add(UrnBox.class);
    }
}
