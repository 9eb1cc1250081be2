/*
 * Shows the stored bookmarks in a RecyclerView and lets the same list work in three modes: open,
 * edit or delete. onCreateViewHolder builds the rows. onBindViewHolder fills them and puts each
 * bookmark into the tags of its row and action button, so the shared click listeners can read it
 * back. A row click loads the bookmark's URL through the TabManager, but only in open mode. The
 * action button opens an edit dialog or deletes, depending on the mode. Mode and data changes go
 * through setMode or reload, which clear the holder map and rebind every row, and the
 * BookmarkListener is told of each mode change, edit and delete.
 */
package valnonix.apps.vd.viewcontainer.internal.adapters;

import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnonix.apps.libcommon.dialog.ActivityAlertBuilder;
import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.text.ErrorClearingWatcher;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.model.VideoItem;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.BookmarkEditShowListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.CancelDismissListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.NoOpClickListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

public final class BookmarkAdapter extends RecyclerView.Adapter {

    public TabManager navigator;
    /**
     * Maps a bookmark rowId to the holder last bound for it. It is emptied on every reload and
     * mode change, so it only holds rows bound since the last reset.
     */
    public Map<Long, BookmarkHolder> holdersById = new HashMap<>();
    private MasterActivity activity;
    private List<VideoItem> bookmarks;
    BookmarkListener listener;
    /**
     * Starts in open mode. Change it through setMode so the listener is told and the rows are
     * rebound. A direct write changes neither.
     */
    public int mode = BookmarkMode.MODE_OPEN;

    /**
     * The bookmark list is read from the DAO once here and stays as it is until reload replaces
     * it.
     */
    public BookmarkAdapter(MasterActivity activity, TabManager navigator, BookmarkListener listener) {
        this.activity = activity;
        this.navigator = navigator;
        this.listener = listener;
        this.bookmarks = DaoFactory.getBookmarkDao().getAll();
    }

    public final int getItemCount() {
        return this.bookmarks.size();
    }

    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup holderView = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.browser_vc_bookmarks_list_item, parent, false);
        return new BookmarkHolder(holderView);
    }

    /**
     * Every bind refreshes the icon, title, action button and tags, because a recycled holder
     * still carries whatever the previous bookmark left on it.
     */
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BookmarkHolder bookmarkHolder = (BookmarkHolder) holder;

        final VideoItem bookmark = this.bookmarks.get(position);
        bookmarkHolder.bookmark = bookmark;
        bookmarkHolder.icon.setImageBitmap(bookmark.thumbnail);
        bookmarkHolder.title.setText(bookmark.name);

        // Show the action button for edit and delete modes, hide it otherwise
        if (this.mode == BookmarkMode.MODE_EDIT) {
            bookmarkHolder.setActionIcon(R.drawable.ic_menu_edit);
        } else if (this.mode == BookmarkMode.MODE_DELETE) {
            bookmarkHolder.setActionIcon(R.drawable.ic_menu_delete);
        } else {
            // In open mode the button is hidden and its image is cleared, so a holder recycled
            // from edit or delete mode keeps no old icon.
            bookmarkHolder.actionButton.setVisibility(View.GONE);
            ((ImageView) bookmarkHolder.actionButton.getChildAt(0)).setImageDrawable(null);
        }

        // Both click listeners find their bookmark through these tags rather than through the
        // position, so they always act on the item bound last.
        bookmarkHolder.container.setTag(bookmark);
        bookmarkHolder.actionButton.setTag(bookmark);
        // A second bind of the same rowId overwrites the entry, so each bookmark maps to at most
        // one holder.
        this.holdersById.put(bookmark.rowId, bookmarkHolder);
    }

    public final void reload() {
        this.bookmarks = DaoFactory.getBookmarkDao().getAll();

        resetHolders();
    }

    /**
     * Setting the current mode again does nothing. Otherwise the listener hears of the new mode
     * before the rows are rebound with the matching action icons.
     */
    public final void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            this.listener.onModeChanged(mode);

            resetHolders();
        }
    }

    /**
     * The map is cleared before notifyDataSetChanged, so the rebinds that follow refill it with
     * only the holders now in use.
     */
    private void resetHolders() {
        this.holdersById.clear();
        notifyDataSetChanged();
    }

    /**
     * One instance is made per holder. In edit and delete mode a row click is ignored and only the
     * action button acts.
     */
    final class BookmarkRowClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            if (BookmarkAdapter.this.mode == BookmarkMode.MODE_OPEN) {
                VideoItem bookmark = (VideoItem) v.getTag();
                BookmarkAdapter.this.navigator.loadUrl(bookmark.url);
                BookmarkAdapter.this.activity.closeRightDrawer();
            }
        }
    }

    final class BookmarkActionListener implements View.OnClickListener {
        public final void onClick(View v) {
            final VideoItem bookmark = (VideoItem) v.getTag();

            // The copy is taken before the dialog opens, and it is the copy that is passed to
            // onBookmarkEdited.
            if (BookmarkAdapter.this.mode == BookmarkMode.MODE_EDIT) {
                final VideoItem setBookmark = bookmark.copy();

                Dialogs.DefaultDialogCallbacks callbacks = new Dialogs.DefaultDialogCallbacks() {
                    public final void onConfirm() {
                        // Runs from the show listener once the edit is validated and stored; the
                        // dismiss and negative-button listeners leave the list as it is.
                        BookmarkAdapter.this.reload();
                        BookmarkAdapter.this.listener.onBookmarkEdited(setBookmark);
                    }
                };

                MasterActivity activity = BookmarkAdapter.this.activity;
                ActivityAlertBuilder builder = new ActivityAlertBuilder(activity);
                View dialogView = LayoutInflater.from(activity).inflate(R.layout.browser_vc_dialog_bookmark_edit, null);
                TextInputLayout nameLayout = dialogView.findViewById(R.id.nameInputLayout);
                EditText nameText = nameLayout.findViewById(R.id.name);
                TextInputLayout urlLayout = dialogView.findViewById(R.id.urlInputLayout);
                EditText urlText = urlLayout.findViewById(R.id.url);
                nameText.setText(bookmark.name);
                nameText.addTextChangedListener(new ErrorClearingWatcher(nameLayout));
                urlText.setText(bookmark.url);
                urlText.addTextChangedListener(new ErrorClearingWatcher(urlLayout));
                builder.setTitle(R.string.browserViewContainerBookmarkEditDialogTitle);
                builder.hideKeyboardOnDismiss = true;
                builder.setView(dialogView);
                // A dismiss or a negative-button press goes through these listeners with the same
                // callbacks; only the show listener leads to onConfirm.
                builder.setOnDismissListener(new CancelDismissListener(callbacks));
                builder.setPositiveButton(R.string.browserViewContainerBookmarkEditDialogPositiveButton,
                        new Dialogs.NoOpClickListener());
                builder.setNegativeButton(R.string.browserViewContainerBookmarkEditDialogNegativeButton,
                        new NoOpClickListener(callbacks));
                AlertDialog dialog = builder.create();
                // The show listener validates the input before the dialog is confirmed
                dialog.setOnShowListener(new BookmarkEditShowListener(dialog, activity, nameText, nameLayout, urlText, urlLayout, bookmark, callbacks));
                dialog.show();
            } else if (BookmarkAdapter.this.mode == BookmarkMode.MODE_DELETE) {
                DaoFactory.getBookmarkDao().replace(bookmark);
                BookmarkAdapter.this.listener.onBookmarkDeleted(bookmark);
                BookmarkAdapter.this.reload();
            }
        }
    }

    /**
     * Each holder gets its own click listeners, created once. Its bookmark field and tags change
     * on every bind.
     */
    public final class BookmarkHolder extends RecyclerView.ViewHolder {
        public VideoItem bookmark;
        public ImageView icon;
        public ViewGroup container;
        public ViewGroup actionButton;
        public TextView title;

        public BookmarkHolder(ViewGroup holderView) {
            super(holderView);

            this.container = holderView;
            this.container.setOnClickListener(new BookmarkRowClickListener());
            this.icon = holderView.findViewById(R.id.bookmarkIcon);
            this.title = holderView.findViewById(R.id.bookmarkText);
            this.actionButton = holderView.findViewById(R.id.bookmarkActionButton);
            this.actionButton.setOnClickListener(new BookmarkActionListener());
        }

        /**
         * The action button's first child must be an ImageView, or the cast fails. The button is
         * made visible here because open mode hides it.
         */
        public final void setActionIcon(int icon) {
            this.actionButton.setVisibility(View.VISIBLE);
            ((ImageView) this.actionButton.getChildAt(0)).setImageResource(icon);
        }
    }

    // Int-backed modes of the bookmark list
    public static final class BookmarkMode {
        /**
         * These are assigned in the static block rather than in their declarations, so they are
         * not compile-time constants and cannot be used as switch case labels. The adapter
         * compares them with if and else instead.
         */
        public static final int MODE_OPEN;
        public static final int MODE_EDIT;
        public static final int MODE_DELETE;
        private static final int[] modes;

        protected BookmarkMode() {
        }

        static {
            MODE_OPEN = 1;
            MODE_EDIT = 2;
            MODE_DELETE = 3;
            modes = new int[] { MODE_OPEN, MODE_EDIT, MODE_DELETE };
        }

        /**
         * Returns a copy, so callers cannot change the shared array. The values come in the order
         * open, edit, delete.
         */
        public static int[] values() {
            return modes.clone();
        }
    }

    /**
     * The adapter calls onModeChanged from setMode, onBookmarkEdited after a confirmed edit, and
     * onBookmarkDeleted before the list reloads.
     */
    public interface BookmarkListener {
        void onBookmarkDeleted(VideoItem bookmark);

        void onBookmarkEdited(VideoItem bookmark);

        void onModeChanged(int mode);
    }
}
