// Stand-in for the ad SDK's ad model (no registry serves it): only the creative's id.
package model;

public final class AdModel {
    public final Content content;

    public AdModel(String creativeId) {
        this.content = new Content(new Creative(creativeId));
    }

    public static final class Content {
        public final Creative creative;

        Content(Creative creative) {
            this.creative = creative;
        }
    }

    public static final class Creative {
        private final String id;

        Creative(String id) {
            this.id = id;
        }

        public String getId() {
            return this.id;
        }
    }
}
