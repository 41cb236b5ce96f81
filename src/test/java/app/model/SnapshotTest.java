/*
 * Checks that Snapshot.Builder carries each set value into the built Snapshot, and that
 * Snapshot.DEFAULT encodes it as JSON.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SnapshotTest {

    @Test
    public void builderGivesASnapshotWithTheValuesSet() {
        Snapshot.Builder builder = Snapshot.newBuilder();
        Snapshot.Builder other = Snapshot.newBuilder();
        // Each newBuilder call gives a separate builder, so values set on one don't appear in the
        // other; the null title below shows this.
        assertNotSame(builder, other);

        Snapshot snapshot = builder.setTitle("Weight").setSubtitle("kg").setSummary("60.0")
                .setTimestamp(1700000000000L).setDetail("morning").build();
        assertEquals("Weight", snapshot.getTitle());
        assertEquals("kg", snapshot.getSubtitle());
        assertEquals("60.0", snapshot.getSummary());
        assertEquals(1700000000000L, snapshot.getTimestamp());
        assertEquals("morning", snapshot.getDetail());
        assertNull(other.build().getTitle());
        // The encoding lists title, subtitle, summary, timestamp and detail in that order, with
        // the timestamp as a bare number.
        assertEquals("{\"title\":\"Weight\",\"subtitle\":\"kg\",\"summary\":\"60.0\",\"timestamp\":1700000000000,"
                + "\"detail\":\"morning\"}", Snapshot.DEFAULT.encode(snapshot));
    }
}
