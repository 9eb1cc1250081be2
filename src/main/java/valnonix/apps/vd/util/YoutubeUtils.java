/*
 * Recognizes links whose host belongs to YouTube and shows a message dialog saying such links are
 * not supported.
 */
package valnonix.apps.vd.util;

import android.content.Context;

import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.vd.R;

public final class YoutubeUtils {
	
	private final static String[] YOUTUBE_DOMAINS = {"youtube.com", "youtu.be"};

	public static boolean isYoutubeUrl(String url) {
		String host = UrlUtils.getHost(url);
		for (String domain : YOUTUBE_DOMAINS) {
			if (host.endsWith(domain)) {
				return true;
			}
		}
		return false;
	}

	public static void showYoutubeNotSupportedDialog(Context context) {
		Dialogs.createMessageDialog(context,
				R.string.youtubeNotSupportedDialogSummary).show();
	}

}
