package valnonix.apps.libcommon.ads.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Helper function to make sure a viewgroup container holds no more than one child
 */
public final class SingleChildHelper {

    /**
     * Replace any possibly existing child with the given view
     *
     * @param container container to change
     * @param child     child to add
     */
    public static void replaceChild(ViewGroup container, View child) {
        // check if container has a different child
        if (container.getChildCount() == 0 || container.getChildAt(0) != child) {
            // remove any visible ad from container
            container.removeAllViews();
            // add ad to view
            container.addView(child);
        }
    }
}
