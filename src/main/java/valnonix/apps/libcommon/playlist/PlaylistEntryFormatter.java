package valnonix.apps.libcommon.playlist;

import android.content.Context;

import valnonix.apps.libcommon.format.StringResolver;

/**
 * Builds the labels of the variant list shown for a master playlist.
 */
public final class PlaylistEntryFormatter {

    /**
     * Unit names for the labels.
     */
    public final StringResolver strings;

    public PlaylistEntryFormatter(Context context) {
        this.strings = new StringResolver(context);
    }

    /**
     * Adds one part to a label, after a comma when the label already has text, e.g. "720p" and
     * "2.38 Mbps" give "720p, 2.38 Mbps".
     */
    public static void appendPart(StringBuilder entry, String part) {
        // A part added to an empty builder gets no leading comma.
        if (entry.length() > 0) {
            entry.append(", ");
        }
        entry.append(part);
    }

    /**
     * One row of the list: its label and the variant URL it stands for.
     */
    public static final class Entry {
        /**
         * Text shown in the list; url is the variant that the row stands for.
         */
        public final String label;
        public final String url;

        public Entry(String label, String url) {
            this.label = label;
            this.url = url;
        }
    }
}
