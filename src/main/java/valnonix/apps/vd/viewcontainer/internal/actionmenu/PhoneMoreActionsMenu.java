/*
 * Defines the phone variant of the toolbar overflow popup, giving ActionPopup a phone-specific
 * layout and an icon for each item. Besides the actions it shares with the tablet menu, it also
 * lists create folder, rename and delete.
 */
package valnonix.apps.vd.viewcontainer.internal.actionmenu;

import android.support.v7.widget.Toolbar;

import valnonix.apps.libcommon.popup.ActionPopup;
import valnonix.apps.libcommon.popup.ActionPopup.ItemSelectListener;
import valnonix.apps.vd.R;

public final class PhoneMoreActionsMenu extends ActionPopup {

    public PhoneMoreActionsMenu(Toolbar toolbar, ItemSelectListener listener) {
        super(toolbar, listener);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.file_vc_more_actions_menu_phone;
    }

    /**
     * Each row is an {item id, drawable} pair, so the ids here should stay in step with the items
     * in the phone layout.
     */
    @Override
    public int[][] getItemIconMap() {
        return new int[][]{
                {R.id.createFolder, R.drawable.ic_menu_popup_create_folder},
                {R.id.sort, R.drawable.ic_menu_popup_sort},
                {R.id.copy, R.drawable.ic_menu_popup_copy},
                {R.id.cut, R.drawable.ic_menu_popup_cut},
                {R.id.paste, R.drawable.ic_menu_popup_paste},
                {R.id.rename, R.drawable.ic_menu_popup_rename},
                {R.id.delete, R.drawable.ic_menu_popup_delete},
                {R.id.checkAll, R.drawable.ic_menu_popup_checkbox_checked},
                {R.id.unCheckAll, R.drawable.ic_menu_popup_checkbox}
        };
    }
}
