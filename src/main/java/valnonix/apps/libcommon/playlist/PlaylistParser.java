package valnonix.apps.libcommon.playlist;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.libcommon.playlist.model.MasterPlaylist;
import valnonix.apps.libcommon.playlist.model.MediaPlaylist;
import valnonix.apps.libcommon.playlist.model.Segment;
import valnonix.apps.libcommon.playlist.model.StreamInfo;
import valnonix.apps.libcommon.playlist.model.VariantStream;

/**
 * Reads the text of an m3u8 playlist. Only what the download code uses is kept: the variant
 * streams of a master playlist with their bandwidth and resolution, and the segments of a media
 * playlist with the key or initialization section each one depends on. Other tags are skipped.
 */
final class PlaylistParser {

    private PlaylistParser() {
    }

    /**
     * @param text    playlist text
     * @param baseUrl URL the playlist was read from; relative URIs are resolved against it
     * @return a {@link MasterPlaylist} when the text lists variant streams, otherwise a
     * {@link MediaPlaylist}
     * @throws ParseException when the text is not an m3u8 playlist or a tag is malformed
     */
    static Object parse(String text, String baseUrl) throws ParseException {
        // The regex tries \r\n first, so a CRLF pair is one line break and not an empty line
        // between.
        String[] lines = text.split("\r\n|\r|\n");
        MasterPlaylist master = new MasterPlaylist();
        MediaPlaylist media = new MediaPlaylist();
        boolean headerSeen = false;
        StreamInfo pendingStream = null;
        String keyUrl = null;
        String mapUrl = null;

        for (int lineNo = 0; lineNo < lines.length; lineNo++) {
            String line = lines[lineNo].trim();
            // trim() leaves U+FEFF in place, so a byte order mark before the header is removed
            // here, and only on the first line.
            if (lineNo == 0 && line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            // Blank lines are skipped everywhere, including before the header.
            if (line.isEmpty()) {
                continue;
            }
            // The first line that is not blank must be the #EXTM3U header
            if (!headerSeen) {
                if (!line.startsWith("#EXTM3U")) {
                    throw new ParseException("Missing #EXTM3U header", lineNo);
                }
                headerSeen = true;
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                // A second stream info before any URI line replaces the first.
                pendingStream = parseStreamInfo(parseAttributes(line, lineNo), lineNo);
            } else if (line.startsWith("#EXT-X-KEY:")) {
                // A key applies to every following segment until the next key tag
                Map<String, String> attributes = parseAttributes(line, lineNo);
                // METHOD=NONE ends encryption, so later segments get no key URL. Any other method
                // must come with a URI.
                keyUrl = "NONE".equals(attributes.get("METHOD")) ? null : resolveUri(baseUrl, attributes, lineNo);
            } else if (line.startsWith("#EXT-X-MAP:")) {
                // Like the key, the map stays in force for all later segments, because mapUrl is
                // never cleared.
                mapUrl = resolveUri(baseUrl, parseAttributes(line, lineNo), lineNo);
            } else if (!line.startsWith("#")) {
                // A URI line belongs to the stream info before it, or else is a segment
                String uri = UrlUtils.resolve(baseUrl, line);
                if (pendingStream != null) {
                    master.variants.add(new VariantStream(uri, pendingStream));
                    pendingStream = null;
                } else {
                    // When both a key and a map apply, the segment keeps only the key URL.
                    media.segments.add(new Segment(uri, keyUrl != null ? keyUrl : mapUrl));
                }
            }
        }

        // Reached when the text holds only blank lines.
        if (!headerSeen) {
            throw new ParseException("Empty playlist", 0);
        }
        if (pendingStream != null) {
            // A stream info on the last tag line with no URI line after it.
            throw new ParseException("Stream info without URI", lines.length);
        }
        if (!master.variants.isEmpty()) {
            // A playlist is either a master or a media playlist, never both
            if (!media.segments.isEmpty()) {
                throw new ParseException("Playlist mixes variant streams and segments", lines.length);
            }
            return master;
        }
        // Also returned when there are neither variants nor segments, so an empty media playlist
        // is valid.
        return media;
    }

    private static StreamInfo parseStreamInfo(Map<String, String> attributes, int lineNo) throws ParseException {
        try {
            // Attribute names are case-sensitive; a missing BANDWIDTH gives 0.
            String bandwidth = attributes.get("BANDWIDTH");
            String resolution = attributes.get("RESOLUTION");
            StreamInfo.Resolution size = null;
            if (resolution != null) {
                // WIDTHxHEIGHT, e.g. 1280x720
                int separator = resolution.toLowerCase().indexOf('x');
                // Lower-casing also accepts an upper-case X; without a separator the tag is
                // rejected.
                if (separator == -1) {
                    throw new ParseException("Bad RESOLUTION: " + resolution, lineNo);
                }
                size = new StreamInfo.Resolution(Integer.parseInt(resolution.substring(0, separator).trim()),
                        Integer.parseInt(resolution.substring(separator + 1).trim()));
            }
            return new StreamInfo(bandwidth != null ? Integer.parseInt(bandwidth) : 0, size);
        } catch (NumberFormatException e) {
            throw new ParseException("Bad number in stream info: " + e.getMessage(), lineNo);
        }
    }

    private static String resolveUri(String baseUrl, Map<String, String> attributes, int lineNo) throws ParseException {
        String uri = attributes.get("URI");
        // Both the key and the map tag need a URI; the playlist is rejected without one.
        if (uri == null) {
            throw new ParseException("Missing URI attribute", lineNo);
        }
        return UrlUtils.resolve(baseUrl, uri);
    }

    /**
     * Reads the attribute list after the tag's colon: NAME=value pairs separated by commas,
     * where a quoted value may itself hold commas, e.g. CODECS="avc1.4d401f,mp4a.40.2".
     */
    static Map<String, String> parseAttributes(String line, int lineNo) throws ParseException {
        Map<String, String> attributes = new HashMap<>();
        // Everything after the first colon. e.g. BANDWIDTH=1280000,CODECS="a,b" gives
        // BANDWIDTH=1280000 and CODECS=a,b.
        String list = line.substring(line.indexOf(':') + 1);
        int start = 0;
        while (start < list.length()) {
            int equals = list.indexOf('=', start);
            // Trailing text without an '=' is ignored.
            if (equals == -1) {
                break;
            }
            String name = list.substring(start, equals).trim();
            String value;
            int next;
            // A quoted value keeps its spaces and commas exactly; only the quotes are dropped.
            if (equals + 1 < list.length() && list.charAt(equals + 1) == '"') {
                int closingQuote = list.indexOf('"', equals + 2);
                if (closingQuote == -1) {
                    throw new ParseException("Unterminated quoted attribute " + name, lineNo);
                }
                value = list.substring(equals + 2, closingQuote);
                // The search starts at the closing quote, so any text between the quote and the
                // next comma is dropped.
                next = list.indexOf(',', closingQuote);
            } else {
                next = list.indexOf(',', equals + 1);
                // An unquoted value is trimmed; the last one runs to the end of the list.
                value = (next == -1 ? list.substring(equals + 1) : list.substring(equals + 1, next)).trim();
            }
            // A repeated name keeps its last value.
            attributes.put(name, value);
            if (next == -1) {
                break;
            }
            start = next + 1;
        }
        return attributes;
    }
}
