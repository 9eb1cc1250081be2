/*
 * URL helpers for downloads. resolveFileName builds a name from a data URI's MIME type or from the
 * last path segment of the decoded URL. getExtension reads the extension of the decoded path, and
 * the is*Url checks classify that extension through FileTypes. The parsing helpers catch
 * exceptions, log them under the tag and return a fallback: the URL, an empty string or false.
 */
package valnonix.apps.vd.util;

import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.files.FileTypes;
import valnonix.apps.libcommon.links.DataUrl;
import valnonix.apps.libcommon.links.UrlCodec;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.text.TextScanner;
import valnonix.apps.vd.common.AppSettings;

public class UrlUtils {

	private static final String TAG = "g";

	protected UrlUtils() {
		super();
	}

	public static String resolveFileName(String url) {
		try {
			if (url.startsWith("data:")) {
				return getDataUriFileName(url);
			} else {
				String name = FilePaths.getFileName(valnonix.apps.libcommon.links.UrlUtils.getPath(UrlCodec.decode(url))).trim();
				// Drops the prefix that TextScanner.skipLeading reports from index 0. If nothing
				// remains, the name is generated from the encoded URL instead.
				String fileName = name.substring(TextScanner.skipLeading(name.trim(), 0));
				if (fileName.length() > 0) {
					return fileName;
				} else {
					// Dots become %2E, so the generated name carries no dot-separated extension.
					return FilePaths.truncateName(UrlCodec.encode(url).replace(".", "%2E"));
				}
			}
		} catch (Exception exception) {
			exception.getMessage();
			Logger.warn(TAG);
		}
		// Reached only when parsing throws; the raw URL then serves as the file name.
		return url;
	}

	public static String getExtension(String url) {
		try {
			return FilePaths.getExtension(valnonix.apps.libcommon.links.UrlUtils.getPath(UrlCodec.decode(url)));
		} catch (Exception exception) {
			exception.getMessage();
			Logger.warn(TAG);
		}
		return "";
	}

	public static boolean isVideoUrl(String url) {
		try {
			// getExtension returns an empty string on its own failures, so the classification
			// receives an empty string rather than an exception.
			String extension = getExtension(url);
			return FileTypes.isVideo(extension);
		} catch (Exception exception) {
			exception.getMessage();
			Logger.warn(TAG);
		}
		return false;
	}

	public static boolean isAudioUrl(String url) {
		try {
			String extension = getExtension(url);
			return FileTypes.isAudio(extension);
		} catch (Exception exception) {
			exception.getMessage();
			Logger.warn(TAG);
		}
		return false;
	}

	public static boolean isM3u8Url(String url) {
		try {
			String extension = getExtension(url);
			return FileTypes.isM3u8(extension);
		} catch (Exception exception) {
			exception.getMessage();
			Logger.warn(TAG);
		}
		return false;
	}

	public static boolean isMediaUrl(String url) {
		try {
			String extension = getExtension(url);
			return FileTypes.isMedia(extension);
		} catch (Exception exception) {
			exception.getMessage();
			Logger.warn(TAG);
		}
		return false;
	}

	public static boolean isSegmentUrl(String url) {
		try {
			String extension = getExtension(url);
			return FileTypes.isTs(extension) || FileTypes.isM4s(extension);
		} catch (Exception exception) {
			exception.getMessage();
			Logger.warn(TAG);
		}
		return false;
	}

	private static String getDataUriFileName(String dataUri) {
		// A null extension gives the bare name "file". Otherwise image is checked first, then
		// video, then audio; for example, mp4 counted as video gives video.mp4.
		String extension = DataUrl.getMimeExtension(dataUri);
		String fileName;
		if (extension == null) {
			fileName = "file";
		} else if (FileTypes.isImage(extension)) {
			fileName = "image" + "." + extension;
		} else if (FileTypes.isVideo(extension)) {
			fileName = "video" + "." + extension;
		} else if (FileTypes.isAudio(extension)) {
			fileName = "audio" + "." + extension;
		} else {
			fileName = "file" + "." + extension;
		}
		try {
			// Makes the name unique within the download root. If that step throws, the generated
			// name is kept as it is.
			fileName = FilePaths.uniqueFile(AppSettings.getDownloadDirectoryRoot(), fileName).getName();
		} catch (Exception exception) {
			exception.getMessage();
			Logger.warn(TAG);
		}
		return fileName;
	}

	public static boolean isDataUri(String url) {
		return url.startsWith("data:");
	}

	public static boolean isBlobUrl(String url) {
		return url.startsWith("blob:");
	}

}
