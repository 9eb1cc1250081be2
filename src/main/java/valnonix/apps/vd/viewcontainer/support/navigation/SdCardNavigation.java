/*
 * Toolbar navigation that lets the user switch between writable storage roots through a spinner
 * backed by PathAdapter. The starting index comes from indexOfPath, which picks the storage root
 * that contains the given path. setPath moves both the adapter and the spinner to the root of a
 * new path. SelectionListener keeps selectedIndex in sync and, when the user picks a different
 * root, passes its full path to the PathChangeListener.
 */
package valnonix.apps.vd.viewcontainer.support.navigation;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.List;

import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.storage.StorageManager;
import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

public final class SdCardNavigation extends NavigationBase {

    /**
     * Shared with SelectionListener: it holds the last index this class applied, which is used to
     * tell user picks apart from the class's own setSelection calls.
     */
    int selectedIndex;
    PathChangeListener listener;

    private Spinner spinner;

    public SdCardNavigation(ActionBar actionBar, ToolbarController owner,
            String path, PathChangeListener listener) {

        super(actionBar, owner);

        this.listener = listener;
        selectedIndex = indexOfPath(path);

        Context context = this.owner.toolbar.getContext();

        spinner = (Spinner) LayoutInflater.from(context)
                .inflate(R.layout.sdcard_list, null);

        spinner.setAdapter(new PathAdapter(context, selectedIndex));
        spinner.setOnItemSelectedListener(new SelectionListener());
        // This setSelection may trigger onItemSelected at selectedIndex, which the listener
        // ignores, so creating the navigation reports no path change.
        spinner.setSelection(selectedIndex);
    }

    @Override
    public final void setPath(String path) {
        final int index = indexOfPath(path);
        if (index != -1) {
            selectedIndex = index;
            // The listener skips the index set here, so the adapter is told directly.
            getNavAdapter().setSelectedIndex(selectedIndex);
            spinner.setSelection(selectedIndex);
        }
    }

    @Override
    protected final Spinner getSpinner() {
        return spinner;
    }

    private static int indexOfPath(String path) {
        final List<String> paths = new StorageManager(MyApplication
                .getInstance()).getWritablePaths();

        String longestPrefix = "";
        final String normalizedPath = FilePaths.withTrailingSeparator(path);

        // Keeps the longest root whose separator-terminated form begins the separator-terminated
        // path. For roots /mnt and /mnt/sd, the path /mnt/sd/a matches /mnt/sd, while /mnt/sdx
        // matches only /mnt, because the trailing separator stops a bare name prefix from
        // matching.
        for (String candidate : paths) {
            final String prefix = FilePaths.withTrailingSeparator(candidate);

            if (normalizedPath.startsWith(prefix)) {
                if (prefix.length() > longestPrefix.length()) {
                    longestPrefix = candidate;
                }
            }

        }

        final int result = paths.indexOf(longestPrefix);
        // When no root contains the path, the first writable path is selected.
        return result != -1 ? result : 0;
    }

    public interface PathChangeListener {

        void onPathChanged(String newPath);
    }

    final class SelectionListener implements AdapterView.OnItemSelectedListener {

        @Override
        public final void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {

            // Positions equal to selectedIndex come from this class's own setSelection calls or
            // from a repeated pick, so the listener hears only of real changes.
            if (position != selectedIndex) {
                selectedIndex = position;
                getNavAdapter().setSelectedIndex(position);
                // The adapter's index is updated first, so getSelectedPath returns the newly
                // picked full path.
                listener.onPathChanged(getNavAdapter().getSelectedPath());
            }

        }

        @Override
        public final void onNothingSelected(AdapterView<?> parent) {
        }

    }

}
