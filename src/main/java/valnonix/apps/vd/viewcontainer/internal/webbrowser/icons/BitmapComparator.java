package valnonix.apps.vd.viewcontainer.internal.webbrowser.icons;

import android.graphics.Bitmap;

public final class BitmapComparator {
    /**
     * Returns true if newBitmap is better suited than oldBitmap to represent an icon.
     */
    public static boolean shouldReplace(Bitmap oldBitmap, Bitmap newBitmap) {
        if (oldBitmap == null) {
            return true;
        }

        if (newBitmap == null) {
            return false;
        }

        // A wider new bitmap always wins; heights are never compared.
        if (oldBitmap.getWidth() < newBitmap.getWidth()) {
            return true;
        }

        // At equal width, replace only when the contents differ, so an identical icon doesn't
        // trigger an update. A narrower bitmap never replaces.
        return oldBitmap.getWidth() == newBitmap.getWidth() && !oldBitmap.sameAs(newBitmap);
    }

    /**
     * Returns true if the two bitmaps differ in size, configuration or pixels; a null counts as
     * different from any bitmap.
     */
    public static boolean isDifferent(Bitmap a, Bitmap b) {
        if (a == null || b == null) {
            return a != b;
        }
        return !a.sameAs(b);
    }
}
