/*
 * Builds a vertical layout with an action row above a RecyclerView, and keeps the current Level,
 * the adapter's mode and the look of the edit and delete buttons in agreement. Level changes start
 * from button taps or from setLevel and come back from the adapter through onModeChanged, which
 * also accepts mode changes the adapter makes on its own.
 */
package valnonix.apps.vd.viewcontainer.internal.bookmarks.view;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.model.VideoItem;
import valnonix.apps.vd.viewcontainer.internal.adapters.BookmarkAdapter;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.BookmarkSyncDialog;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

/**
 * The bookmark list shown in the right drawer: a row of actions (edit mode, delete mode, import and
 * export) above the list. Edit and delete are sub-levels below ROOT, where a tap opens a bookmark.
 */
public final class BookmarkListView extends LinearLayout implements BookmarkAdapter.BookmarkListener {

    /**
     * Each level carries the adapter mode it switches to; onModeChanged maps a mode back to its
     * level by comparing these values.
     */
    public enum Level {
        ROOT(BookmarkAdapter.BookmarkMode.MODE_OPEN),
        EDIT(BookmarkAdapter.BookmarkMode.MODE_EDIT),
        DELETE(BookmarkAdapter.BookmarkMode.MODE_DELETE);

        final int mode;

        Level(int mode) {
            this.mode = mode;
        }
    }

    public Level level = Level.ROOT;
    public BookmarkAdapter adapter;
    private ImageView editButton;
    private ImageView deleteButton;

    public BookmarkListView(final MasterActivity activity, TabManager tabs,
                            final BookmarkSyncDialog.BookmarkSyncListener syncListener) {
        super(activity);
        setOrientation(VERTICAL);
        adapter = new BookmarkAdapter(activity, tabs, this);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(HORIZONTAL);
        actions.setGravity(Gravity.END);
        addView(actions, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        editButton = addAction(actions, R.drawable.ic_menu_edit, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit button toggles: from EDIT it returns to ROOT, from ROOT or DELETE it
                // enters EDIT.
                setLevel(level == Level.EDIT ? Level.ROOT : Level.EDIT);
            }
        });
        deleteButton = addAction(actions, R.drawable.ic_menu_delete, new OnClickListener() {
            @Override
            public void onClick(View v) {
                setLevel(level == Level.DELETE ? Level.ROOT : Level.DELETE);
            }
        });
        addAction(actions, R.drawable.ic_menu_bookmarks_import_from_file, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The import/export icon opens a choice dialog whose item clicks go to the sync
                // listener given to the constructor.
                new AlertDialog.Builder(activity)
                        .setAdapter(new BookmarkSyncDialog.ItemAdapter(activity),
                                    new BookmarkSyncDialog.BookmarkSyncClickListener(syncListener))
                        .show();
            }
        });

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // Zero height with weight 1 lets the list fill all the height left below the action row.
        addView(list, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // Runs last because it reads both buttons, which exist only after the addAction calls
        // above.
        updateActions();
    }

    /**
     * Switches the list to the level's mode; the adapter reports back through onModeChanged.
     */
    public void setLevel(Level level) {
        // The field is set before setMode, so any onModeChanged callback from the adapter
        // overwrites it with the level of the mode actually applied.
        this.level = level;
        adapter.setMode(level.mode);
        updateActions();
    }

    @Override
    public void onModeChanged(int mode) {
        // A mode that matches no level leaves the level unchanged; the buttons are still
        // refreshed.
        for (Level l : Level.values()) {
            if (l.mode == mode) {
                level = l;
            }
        }
        updateActions();
    }

    /** One edit is one visit to the edit level. */
    @Override
    public void onBookmarkEdited(VideoItem bookmark) {
        setLevel(Level.ROOT);
    }

    /** Delete mode ends once nothing is left to delete. */
    @Override
    public void onBookmarkDeleted(VideoItem bookmark) {
        // Asks the store, not the adapter, whether any bookmark remains; while one does, the list
        // stays in delete mode.
        if (DaoFactory.getBookmarkDao().getAll().isEmpty()) {
            setLevel(Level.ROOT);
        }
    }

    /**
     * Buttons are appended in call order, and the row's END gravity pushes the group to the end
     * side.
     */
    private ImageView addAction(LinearLayout actions, int icon, OnClickListener listener) {
        int size = getResources().getDimensionPixelSize(R.dimen.toolbarIconSize);
        int padding = getResources().getDimensionPixelSize(R.dimen.toolbarIconPadding);
        ImageView button = new ImageView(getContext());
        button.setImageResource(icon);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(listener);
        // Each button is the icon plus padding on both sides, e.g. a 24 px icon with 8 px padding
        // gives a 40 px square.
        actions.addView(button, new LayoutParams(size + 2 * padding, size + 2 * padding));
        return button;
    }

    // The active sub-level's button stays opaque; in ROOT all are.
    private void updateActions() {
        // E.g. in EDIT the delete button drops to 0.4 alpha while the edit button stays at 1.
        editButton.setAlpha(level == Level.DELETE ? 0.4f : 1f);
        deleteButton.setAlpha(level == Level.EDIT ? 0.4f : 1f);
    }
}
