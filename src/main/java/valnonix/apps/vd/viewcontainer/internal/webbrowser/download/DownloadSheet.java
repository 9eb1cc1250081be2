/*
 * Holds the bottom sheet of download entries, which is built lazily. The dialog and adapter stay
 * null until DownloadButtonController builds them on the first click, and isBuilt gates refresh on
 * that. SheetHider lets the list adapter hide the dialog without holding it.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.download;

import android.support.design.widget.BottomSheetDialog;

import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.adapter.DownloadListAdapter;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

/**
 * Shows list with downloads
 */
public final class DownloadSheet {
    MasterActivity activity;
    TabManager tabManager;
    BottomSheetDialog sheet;
    DownloadListAdapter adapter;

    public DownloadSheet(MasterActivity activity, TabManager tabManager) {
        this.activity = activity;
        this.tabManager = tabManager;
    }

    public void refresh() {
        if (isBuilt()) {
            adapter.refresh();
        }
    }

    final boolean isBuilt() {
        return sheet != null;
    }

    /**
     * Reads the sheet field when dismiss runs, not when the hider is created, so it may be made
     * before the dialog is assigned.
     */
    final class SheetHider implements Dismissible {
        @Override
        public void dismiss() {
            sheet.hide();
        }
    }

    public interface Dismissible {
        void dismiss();
    }
}
