package valnonix.apps.libcommon.playlist.model;

/**
 * Attributes of a variant stream (#EXT-X-STREAM-INF).
 */
public final class StreamInfo {
    /**
     * Peak bit rate in bits per second.
     */
    public final int bandwidth;
    /**
     * Video size, or null when the playlist gives none.
     */
    public final Resolution resolution;

    public StreamInfo(int bandwidth, Resolution resolution) {
        // The parser gives 0 when the tag has no BANDWIDTH.
        this.bandwidth = bandwidth;
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public static final class Resolution {
        public final int width;
        public final int height;

        /**
         * In pixels, e.g. 1280 and 720 from RESOLUTION=1280x720.
         */
        public Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
