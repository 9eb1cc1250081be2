/*
 * Reads "! Key: value" comment lines into FilterList fields; any other comment line changes
 * nothing. Title, Checksum and Version take the trimmed text after the prefix, while Homepage and
 * Redirect also pass through extractValue. A value that fails to parse is logged and leaves the
 * field as it was.
 */
package valnonix.apps.libcommon.adblock.parser;

import java.util.StringTokenizer;

import valnonix.apps.libcommon.adblock.filter.FilterList;
import valnonix.apps.libcommon.links.UrlCodec;
import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.libcommon.log.Logger;

public class MetadataParser {

	private static final String TAG = "d";

	public static boolean isComment(String line) {
		return line.startsWith("!");
	}
	
	public static void parseMetadata(String line, FilterList filterList) {
		line = line.trim();
		// Each substring offset equals its prefix length, such as 8 for "! Title:".
		if (line.startsWith("! Title:")) {
			filterList.title = line.substring(8).trim();
		} else if (line.startsWith("! Homepage:")) {
			filterList.homepage = extractValue(line, "! Homepage:");
		} else if (line.startsWith("! Expires:")) {
			// Only the first two space-separated tokens count: "! Expires: 4 days (update
			// frequency)" gives 4 * 86400 = 345600 seconds, and a unit not starting with hour or
			// day sets nothing.
			StringTokenizer st = new StringTokenizer(line.substring(10).trim(), " ");
			String timestampString = st.hasMoreTokens() ? st.nextToken() : null;
			String timestampType = st.hasMoreTokens() ? st.nextToken() : null;
			if (timestampString != null && timestampType != null) {
				if (timestampType.startsWith("hour") || timestampType.startsWith("day")) {
					try {
						long multiple = timestampType.startsWith("hour") ? 3600L : 86400L;
						filterList.expireTime = Long.valueOf(timestampString) * multiple;
					} catch (Exception e) {
						"Can't parse expires value in line: ".concat(String.valueOf(line));
						Logger.warn(TAG);
					}
				}
			}
		} else if (line.startsWith("! Redirect:")) {
			filterList.redirectUrl = extractValue(line, "! Redirect:");
		} else if (line.startsWith("! Checksum:")) {
			filterList.checksum = line.substring(11).trim();
		} else if (line.startsWith("! Version:")) {
			try {
				filterList.version = Long.valueOf(line.substring(10).trim());
			} catch (Exception e) {
				"Can't parse version in line: ".concat(String.valueOf(line));
				Logger.warn(TAG);
			}
		}
	}

	/**
	 * Passes the text after the prefix through UrlCodec.decodeSafely, then strips trailing
	 * slashes.
	 */
	private static String extractValue(String line, String keyPrefix) {
		return UrlUtils.stripTrailingSlashes(
				UrlCodec.decodeSafely(
						line.substring(keyPrefix.length()).trim()));
	}
}
