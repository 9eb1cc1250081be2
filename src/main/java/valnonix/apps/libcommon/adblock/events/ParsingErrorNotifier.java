/*
 * Reports a filter list that failed to parse by broadcasting an intent whose extras carry the
 * list's name and URL. Receivers must register for this action and read these two extra keys.
 */
package valnonix.apps.libcommon.adblock.events;

import android.content.Intent;

import valnonix.apps.libcommon.app.AppGlobals;

public final class ParsingErrorNotifier {
  public static void broadcastParsingError(final String filterName, final String filterUrl) {
    final Intent intent = new Intent("ADBLOCK_PARSING_ERROR_MSG");
    intent.putExtra("ADBLOCK_PARSING_ERROR_MSG_FILTER_NAME_PARAM", filterName);
    intent.putExtra("ADBLOCK_PARSING_ERROR_MSG_FILTER_URL_PARAM", filterUrl);
    AppGlobals.application.sendBroadcast(intent);
  }
}
