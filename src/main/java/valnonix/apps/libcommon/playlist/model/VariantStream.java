package valnonix.apps.libcommon.playlist.model;

/**
 * One variant of a master playlist: the URL of its media playlist and its attributes.
 */
public final class VariantStream {
    /**
     * Media playlist URL, resolved against the master playlist URL.
     */
    public final String uri;
    /**
     * Never null in variants built by the parser.
     */
    public final StreamInfo streamInfo;

    public VariantStream(String uri, StreamInfo streamInfo) {
        this.uri = uri;
        this.streamInfo = streamInfo;
    }
}
