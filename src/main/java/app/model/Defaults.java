package app.model;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.config.Configurator;

/** Configuration of the encoder {@link Snapshot#DEFAULT}: a snapshot is written as its five values. */
final class Defaults {

    static final Configurator CONFIG = config -> config.registerEncoder(SnapshotImpl.class,
            (ObjectEncoder<Snapshot>) (snapshot, context) -> context
                    .add("title", snapshot.getTitle())
                    .add("subtitle", snapshot.getSubtitle())
                    .add("summary", snapshot.getSummary())
                    .add("timestamp", snapshot.getTimestamp())
                    .add("detail", snapshot.getDetail()));

    private Defaults() {
    }
}
