package app.model;

/** Configuration of the encoder {@link Snapshot#DEFAULT}: the type it encodes. */
final class Defaults {

    static final Class<Snapshot> CONFIG = Snapshot.class;

    private Defaults() {
    }
}
