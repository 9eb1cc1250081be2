package valnonix.apps.libcommon.playlist.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An HLS master playlist: the variant streams of one presentation, in playlist order.
 */
public final class MasterPlaylist {
    /**
     * The parser returns a master playlist only when this list is not empty.
     */
    public final List<VariantStream> variants = new ArrayList<>();
}
