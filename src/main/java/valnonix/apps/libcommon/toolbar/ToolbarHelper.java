/*
 * Makes an action bar show the up arrow and no logo, and the title only when showTitle is true.
 */
package valnonix.apps.libcommon.toolbar;

import android.support.v7.app.ActionBar;

public final class ToolbarHelper {

    public static void configureActionBar(ActionBar bar, boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
        bar.setDisplayUseLogoEnabled(false);
        bar.setDisplayHomeAsUpEnabled(true);
    }
}
