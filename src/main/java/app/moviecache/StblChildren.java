package app.moviecache;

import java.util.HashSet;

/**
 * Value for StblBox and the largest set. StsdBox in it is also a key, mapped to
 * StsdChildren, so the chain continues below.
 */
public final class StblChildren extends HashSet {
    public StblChildren(ChildTypeMap map) {
        this.add(StsdBox.class);
        this.add(SttsBox.class);
        this.add(StszBox.class);
        this.add(Stz2Box.class);
        this.add(StcoBox.class);
        this.add(Co64Box.class);
        this.add(SdtpBox.class);
        this.add(SbgpBox.class);
        this.add(CttsBox.class);
        this.add(SgpdBox.class);
        this.add(StssBox.class);
        this.add(SubsBox.class);
        this.add(StscBox.class);
        this.add(SaizBox.class);
        this.add(SaioBox.class);
        this.add(CslgBox.class);
    }
}
