/*
 * Tints the icons of items inside each submenu with the popup icon tint color. Top-level item
 * icons and more deeply nested submenus are left alone.
 */
package valnonix.apps.libcommon.popup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;

import valnonix.apps.libcommon.tint.DrawableTints;
import valnonix.apps.vd.R;

public final class MenuIconTinter {
    public static void tintSubmenuIcons(Context context, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).hasSubMenu()) {
                Menu subMenu = menu.getItem(i).getSubMenu();
                tintSubmenuIcon(
                        context, subMenu, ContextCompat.getColor(context, R.color.popupIconColorTint));
            }
        }
    }

    /**
     * Items without an icon are skipped; each remaining icon is replaced by the result of
     * DrawableTints.tintDrawable.
     */
    private static void tintSubmenuIcon(Context context, Menu subMenu, int color) {
        MenuItem item;
        Drawable icon;
        for (int i = 0; i < subMenu.size(); i++) {
            item = subMenu.getItem(i);
            icon = item.getIcon();
            if (icon != null) {
                item.setIcon(DrawableTints.tintDrawable(icon, color));
            }
        }
    }
}
