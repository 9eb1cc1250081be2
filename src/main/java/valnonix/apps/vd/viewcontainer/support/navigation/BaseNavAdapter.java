/*
 * Base spinner adapter for the toolbar navigation. Subclasses fill items with display strings in
 * their constructors. The shared methods count, return and render those strings, reusing a
 * recycled row view or inflating sdcard_list_item.
 */
package valnonix.apps.vd.viewcontainer.support.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

import valnonix.apps.vd.R;

public abstract class BaseNavAdapter extends BaseAdapter implements
        SpinnerAdapter, SelectionAdapter {

    protected Context context;
    protected List<String> items;

    public BaseNavAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.sdcard_list_item, parent, false);
        }

        ((TextView) view.findViewById(R.id.title)).setText(getPathAt(position));

        return view;
    }

    @Override
    public int getCount() {
        // items must be set by the subclass before the spinner asks for its count.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getPathAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since rows are identified only by their place in the
        // list.
        return position;
    }

    public final String getPathAt(int position) {
        return items.get(position);
    }

}
