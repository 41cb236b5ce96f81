// Stand-in for the ad SDK's BoxParseException (no registry serves it): a malformed MP4 box.
package com.five_corp.ad.internal.movie.partialcache;

public final class BoxParseException extends Exception {
    public BoxParseException(String message) {
        super(message);
    }
}
