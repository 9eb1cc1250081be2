package valnonix.apps.libcommon.display;

import android.content.res.Resources;

public final class DisplayUtils {

    /**
     * Uses the system display metrics, so it needs no Context and works in static initializers.
     */
    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel; e.g. 10 dp at density 1.5 gives 15 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
