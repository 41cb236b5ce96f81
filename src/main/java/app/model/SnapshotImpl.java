/*
 * Immutable value that holds the five snapshot fields. BuilderImpl collects the values through
 * chained setters, each of which returns the same builder. build then copies the values it holds
 * at that moment into a new SnapshotImpl.
 */
package app.model;

/** The only Snapshot; made by its BuilderImpl from the values set on it. */
final class SnapshotImpl extends Snapshot {

    private final String title;
    private final String subtitle;
    private final String summary;
    private final long timestamp;
    private final String detail;

    /**
     * The constructor is private, so instances come only from BuilderImpl.build.
     */
    private SnapshotImpl(String title, String subtitle, String summary, long timestamp, String detail) {
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.timestamp = timestamp;
        this.detail = detail;
    }

    /**
     * Each getter returns the stored field as it is, with no copy and no null check.
     */
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getDetail() {
        return detail;
    }

    /**
     * The builder is mutable and can be reused: build may be called more than once, and a setter
     * called after a build affects only later builds. build checks nothing, so a field that was
     * never set stays null, or 0 for the timestamp.
     */
    static final class BuilderImpl extends Snapshot.Builder {
        private String title;
        private String subtitle;
        private String summary;
        private long timestamp;
        private String detail;

        @Override
        public Snapshot build() {
            return new SnapshotImpl(title, subtitle, summary, timestamp, detail);
        }

        @Override
        public Snapshot.Builder setTitle(String value) {
            title = value;
            return this;
        }

        @Override
        public Snapshot.Builder setSubtitle(String value) {
            subtitle = value;
            return this;
        }

        @Override
        public Snapshot.Builder setSummary(String value) {
            summary = value;
            return this;
        }

        @Override
        public Snapshot.Builder setTimestamp(long value) {
            timestamp = value;
            return this;
        }

        @Override
        public Snapshot.Builder setDetail(String value) {
            detail = value;
            return this;
        }
    }
}
