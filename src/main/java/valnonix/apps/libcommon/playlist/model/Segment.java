package valnonix.apps.libcommon.playlist.model;

/**
 * One media segment of a media playlist.
 */
public final class Segment {
    /**
     * Segment URL, resolved against the playlist URL.
     */
    public final String uri;
    /**
     * URL of further data the segment needs to be played (its decryption key or its
     * initialization section), or null for a plain segment.
     */
    public final String downloadUrl;

    /**
     * The parser passes the key URL when both a key and a map apply.
     */
    public Segment(String uri, String downloadUrl) {
        this.uri = uri;
        this.downloadUrl = downloadUrl;
    }
}
