/*
 * Placeholder adapter that holds one item, the initializing text, and ignores selection.
 */
package valnonix.apps.vd.viewcontainer.support.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import valnonix.apps.vd.R;

public final class LoadingAdapter extends BaseNavAdapter {

    public LoadingAdapter(Context context) {
        super(context);

        // Arrays.asList gives a fixed-size one-element list, so getCount is always 1.
        items = Arrays
                .asList(this.context
                        .getString(R.string.fileViewContainerSdCardNavListInitializing));
    }

    @Override
    public final View getDropDownView(int position, View view,
            ViewGroup parent) {

        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.sdcard_list_dropdown_loading_item, parent, false);
        }

        TextView title = view.findViewById(R.id.title);
        title.setText(getPathAt(position));

        return view;
    }

    @Override
    public final String getSelectedPath() {
        // No real path exists here, so the selection is reported as an empty string.
        return "";
    }

    @Override
    public final void setSelectedIndex(int index) {
    }

}
