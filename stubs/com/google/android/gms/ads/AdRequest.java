// Stand-in for the Google Mobile Ads SDK's AdRequest (no registry serves it): a request carrying nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
