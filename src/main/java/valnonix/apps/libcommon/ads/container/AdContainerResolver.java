package valnonix.apps.libcommon.ads.container;

import android.view.View;
import android.view.ViewGroup;

import valnonix.apps.libcommon.R;

public final class AdContainerResolver {

    /** Returns the dedicated ad frame inside the parent, or the parent itself. */
    public static ViewGroup resolveAdContainer(ViewGroup parent) {
        // Uses the dedicated ad frame when the layout has one, so the ad replaces only that frame
        // and not the whole parent.
        View child = parent.findViewById(R.id.adContainerAdFrame);
        // The cast fails when the frame exists but is not a ViewGroup.
        return (ViewGroup)(child != null ? child : parent);
    }
}
