/*
 * Tints an ImageView's image through ImageViewCompat, using a ColorStateList that gives the same
 * color for every view state.
 */
package valnonix.apps.libcommon.tint;

import android.content.res.ColorStateList;
import android.support.annotation.ColorInt;
import android.support.v4.widget.ImageViewCompat;
import android.widget.ImageView;

public final class ImageViewTints {
    public static void setTint(ImageView imageView, @ColorInt int tintColor) {
        ColorStateList colorStates = ColorStateList.valueOf(tintColor);
        ImageViewCompat.setImageTintList(imageView, colorStates);
    }
}
