package valnonix.apps.libcommon.ads.core;

import android.content.Context;

/**
 * Native ad configuration object, contains the settings required
 * to set up an ad and its layout.
 */
public abstract class NativeAdConfig extends AdGate {

    public NativeAdConfig(Context context) {
        super(context);
    }

    public abstract String getAdUnitId();

    /**
     * Resource id for ad layout.
     *
     * @return resource id.
     */
    public abstract int getLayoutId();

    /**
     * Rewrites ad text before display, such as the call-to-action label.
     */
    public static interface TextFormatter {
        public String format(String source);
    }

    /**
     * Returns the text unchanged, including null.
     */
    public static final class PassThroughFormatter implements TextFormatter {
        @Override
        public final String format(final String source) {
            return source;
        }
    }

    /**
     * Integer constants for icon placement; the private constructor blocks outside instances.
     */
    public static final class ImageMode {
        public static final int ICON_START = 1;
        public static final int ICON_END = 2;

        private static final int[] allModes = new int[]{
                ICON_START,
                ICON_END
        };

        public static int[] values() {
            // Returns a copy so callers cannot change the shared array.
            return allModes.clone();
        }

        protected ImageMode() {}
    }

    /**
     * Get the display mode for ad icon
     * @return one of supported image modes
     * @see ImageMode
     */
    public int getIconMode() {
        // Anything other than ICON_END loads the icon without extra image options.
        return ImageMode.ICON_START;
    }

    /**
     * @return true if the icon view shall be hidden when the ad
     * provides no icon, false to leave the icon view as it is.
     */
    public boolean shouldHideEmptyIcon() {
        return true;
    }
}
