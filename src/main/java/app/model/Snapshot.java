/*
 * A record with a title, subtitle, summary, timestamp and detail. Instances are created through
 * the abstract Builder that newBuilder returns from SnapshotImpl, and DEFAULT is a shared JSON
 * encoder configured from Defaults.CONFIG.
 */
package app.model;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

public abstract class Snapshot {
    /**
     * Built once when the class loads and then shared by every caller, so the encoder is
     * configured only a single time.
     */
    public static final DataEncoder DEFAULT = new JsonDataEncoderBuilder().configureWith(Defaults.CONFIG)
                                                            .build();

    public static Builder newBuilder() {
        return new SnapshotImpl.BuilderImpl();
    }

    public abstract String getTitle();
    public abstract String getSubtitle();
    public abstract String getSummary();

    public abstract long getTimestamp();
    public abstract String getDetail();

    public static abstract class Builder {
        public abstract Snapshot build();

        public abstract Builder setTitle(String value);
        public abstract Builder setSubtitle(String value);
        public abstract Builder setSummary(String value);
        public abstract Builder setTimestamp(long value);
        public abstract Builder setDetail(String value);
    }

}
