package app.moviecache;

import java.util.HashSet;

/**
 * Value for UdtaBox in ActionTypeMap; it holds only MetaBox.
 */
public final class ReadyEventSet extends HashSet {
    public ReadyEventSet(ActionTypeMap map) {
        this.add(MetaBox.class);
    }
}
