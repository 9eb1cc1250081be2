/*
 * Spinner adapter listing the writable storage paths. The constructor keeps the full paths and
 * builds a parallel list of display names, so one position indexes both. getPathAt gives the name,
 * and getSelectedPath gives the full path at the selected index. Drop-down rows get a phone or SD
 * card icon, tinted with the accent color for the selected row.
 */
package valnonix.apps.vd.viewcontainer.support.navigation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.storage.StorageManager;
import valnonix.apps.libcommon.tint.DrawableTints;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

public final class PathAdapter extends BaseNavAdapter {

    /**
     * Full paths, in the same order as the display names in items.
     */
    private List<String> paths;
    private int selectedIndex;

    public PathAdapter(Context context, int selectedIndex) {
        super(context);

        this.selectedIndex = selectedIndex;
        paths = new StorageManager(MyApplication.getInstance())
                .getWritablePaths();

        items = new ArrayList<>(paths.size());

        for (String path : paths) {
            String item = FilePaths.getDirName(path);
            // A path whose directory name is empty is shown as the separator instead, so its row
            // is never blank.
            if (item.length() == 0) {
                item = FilePaths.SEPARATOR;
            }

            items.add(item);
        }
    }

    @Override
    public final View getDropDownView(int position, View view,
            ViewGroup parent) {

        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.sdcard_list_dropdown_item, parent, false);
        }

        final TextView title = view.findViewById(R.id.title);

        title.setText(getPathAt(position));

        // tint drawable
        int iconResId = new StorageManager(MyApplication.getInstance())
                .isSecondaryPath(paths.get(position)) ? R.drawable.ic_spinner_sd_card
                : R.drawable.ic_spinner_phone;

        Drawable icon = DrawableTints.getTintedDrawable(context, iconResId,
                ContextCompat.getColor(context, position == selectedIndex ?
                        R.color.accentColor : R.color.popupIconColorTint));

        title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        return view;
    }

    @Override
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public final String getSelectedPath() {
        // Relies on selectedIndex being a valid position in paths; an out-of-range index makes the
        // list lookup throw.
        return paths.get(selectedIndex);
    }

}
