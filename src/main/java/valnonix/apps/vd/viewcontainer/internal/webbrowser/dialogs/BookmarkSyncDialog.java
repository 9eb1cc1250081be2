/*
 * Builds the rows and the click handling for a two-entry bookmark sync list: import from a file
 * and export to a file. ItemAdapter shows each entry of the shared ITEMS list as a TextView with a
 * tinted icon. BookmarkSyncClickListener maps a clicked position back into the same list, calls
 * the matching BookmarkSyncListener method and then dismisses. Both classes index ITEMS directly,
 * so an adapter position and a click's which value refer to the same entry.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import valnonix.apps.libcommon.tint.DrawableTints;
import valnonix.apps.vd.R;

public final class BookmarkSyncDialog {
    /**
     * The order of this list sets the row order. A new entry needs a matching case in
     * BookmarkSyncClickListener, or clicking it will only dismiss the dialog.
     */
    private static final List<SyncItem> ITEMS = Arrays.asList(
            new SyncItem(R.drawable.ic_menu_bookmarks_import_from_file,
                    R.string.browserViewContainerBookmarkSyncDialogImportFromFile),
            new SyncItem(R.drawable.ic_menu_bookmarks_export_to_file,
                    R.string.browserViewContainerBookmarkSyncDialogExportToFile));
    public Context context;
    public BookmarkSyncListener listener;

    public BookmarkSyncDialog(Context context, BookmarkSyncListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public interface BookmarkSyncListener {
        void importFromFile();

        void exportToFile();
    }

    static final class SyncItem {
        int iconRes;
        int titleRes;

        public SyncItem(int iconRes, int titleRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }
    }

    public static final class ItemAdapter extends BaseAdapter {
        private Context context;

        public ItemAdapter(Context context) {
            this.context = context;
        }

        @Override
        public final int getCount() {
            return ITEMS.size();
        }

        @Override
        public final Object getItem(int position) {
            return item(position);
        }

        @Override
        public final long getItemId(int position) {
            // The position doubles as the ID because ITEMS keeps a fixed size and order in this
            // code.
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused as it is. Its text and icon are reset below, so content
            // from another position does not carry over.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.browser_vc_bookmarks_sync_dialog_row, null);
            }

            SyncItem item = item(position);
            // The root of the row layout must be a TextView, or this cast throws
            // ClassCastException.
            TextView tv = (TextView) view;
            tv.setText(item.titleRes);
            // The icon is tinted with bookmarkSyncDialogIconColor on every bind and set as the
            // left compound drawable. The other three sides are cleared.
            tv.setCompoundDrawablesWithIntrinsicBounds(
                    DrawableTints.getTintedDrawable(context, item.iconRes,
                            ContextCompat.getColor(context, R.color.bookmarkSyncDialogIconColor)), null, null, null);

            return view;
        }

        private static SyncItem item(int position) {
            return ITEMS.get(position);
        }
    }

    public static final class BookmarkSyncClickListener implements DialogInterface.OnClickListener {
        private BookmarkSyncListener listener;

        public BookmarkSyncClickListener(BookmarkSyncListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Dispatch keys on the entry's title resource rather than its position, so reordering
            // ITEMS needs no change here. A which value outside 0..1 throws
            // IndexOutOfBoundsException from get.
            switch (ITEMS.get(which).titleRes) {
                case R.string.browserViewContainerBookmarkSyncDialogImportFromFile:
                    listener.importFromFile();
                    break;
                case R.string.browserViewContainerBookmarkSyncDialogExportToFile:
                    listener.exportToFile();
                    break;
            }

            // The dialog is dismissed after the listener returns, and also when no case matched.
            dialog.dismiss();
        }
    }
}
