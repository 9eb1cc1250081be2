/*
 * Both methods build a short-lived WebView from the given context only to reach its timer
 * controls, logging each call under the same tag.
 */
package valnonix.apps.libcommon.webview;

import android.content.Context;
import android.webkit.WebView;

import valnonix.apps.libcommon.log.Logger;

/**
 * Pauses and resumes the process-wide WebView timers
 */
public class WebViewTimers {
	private static final String tag = "a";

	protected WebViewTimers() {}

	public static void pauseTimers(Context context) {
		Logger.d(tag);
		new WebView(context).pauseTimers();
	}

	public static void resumeTimers(Context context) {
		Logger.d(tag);
		new WebView(context).resumeTimers();
	}

}
