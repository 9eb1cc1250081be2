package valnonix.apps.libcommon.playlist.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An HLS media playlist: its segments in play order.
 */
public final class MediaPlaylist {
    /**
     * May be empty when the parser finds no segments.
     */
    public final List<Segment> segments = new ArrayList<>();
}
