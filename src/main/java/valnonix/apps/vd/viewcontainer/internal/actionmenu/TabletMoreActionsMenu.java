/*
 * Defines the tablet variant of the toolbar overflow popup for ActionPopup, with its own layout
 * and a shorter icon map that leaves out create folder, rename and delete, which the phone menu
 * includes.
 */
package valnonix.apps.vd.viewcontainer.internal.actionmenu;

import android.support.v7.widget.Toolbar;

import valnonix.apps.libcommon.popup.ActionPopup;
import valnonix.apps.libcommon.popup.ActionPopup.ItemSelectListener;
import valnonix.apps.vd.R;

public final class TabletMoreActionsMenu extends ActionPopup {

    public TabletMoreActionsMenu(Toolbar toolbar, ItemSelectListener listener) {
        super(toolbar, listener);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.file_vc_more_actions_menu_tablet;
    }

    /**
     * Rows are {item id, drawable} pairs for the items in the tablet layout.
     */
    @Override
    public int[][] getItemIconMap() {
        return new int[][]{
                {R.id.sort, R.drawable.ic_menu_popup_sort},
                {R.id.copy, R.drawable.ic_menu_popup_copy},
                {R.id.cut, R.drawable.ic_menu_popup_cut},
                {R.id.paste, R.drawable.ic_menu_popup_paste},
                {R.id.checkAll, R.drawable.ic_menu_popup_checkbox_checked},
                {R.id.unCheckAll, R.drawable.ic_menu_popup_checkbox}
        };
    }
}
