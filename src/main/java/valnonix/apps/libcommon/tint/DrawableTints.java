/*
 * Loads drawables through AppCompatResources and tints them with one color in SRC_IN mode, which
 * keeps each drawable's alpha shape and replaces its colors.
 */
package valnonix.apps.libcommon.tint;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;

public final class DrawableTints {
    public static Drawable getTintedDrawable(Context context, @DrawableRes int id, @ColorInt int tintColor) {
        Drawable drawable = AppCompatResources.getDrawable(context, id);
        return tintDrawable(drawable, tintColor);
    }

    public static Drawable tintDrawable(Drawable src, @ColorInt int tintColor) {
        // Wrapping and then mutating gives a drawable with its own state, so the tint does not
        // spread to other drawables loaded from the same resource; the returned object may differ
        // from src.
        src = DrawableCompat.wrap(src).mutate();
        DrawableCompat.setTint(src, tintColor);
        DrawableCompat.setTintMode(src, PorterDuff.Mode.SRC_IN);
        return src;
    }
}
