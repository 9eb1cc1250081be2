/*
 * Tutorial slide that shows the current destination directory and opens an SdCardSelectDialog when
 * its image is tapped. Subclasses supply the directory text, the data source, the dialog callbacks
 * and the finishing step, and the intro activity calls onNextPressedHook after storage permission
 * is granted.
 */
package valnonix.apps.libcommon.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.dialog.SdCardSelectDialog;
import valnonix.apps.libcommon.media.MediaStoreHelper;

public abstract class DirectoryTutorialFragment extends TutorialSlideFragment {

    private TextView directoryView;
    /**
     * Stays null until the image is first tapped; once set, it sends onNextPressedHook down the
     * dialog path.
     */
    private SdCardSelectDialog.SdCardDialogCallbacks dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        directoryView = view.findViewById(R.id.currentDestinationDirectory);
        // Runs on each view creation; setDirectoryText must not be called before this, while
        // directoryView is still null.
        setDirectoryText(getDirectoryText());
        view.findViewById(R.id.image).setOnClickListener(new DirectoryClickListener());

        return view;
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.tutorial_sdcard_select_slide_fragment;
    }

    @Override
    protected final void onNextPressedHook() {
        // Runs once storage permission is granted. Once the picker has been opened, its selection
        // that waited for the permission goes on; otherwise the subclass finishes with the current
        // directory.
        if (dialog != null) {
            dialog.onCancel();
        } else {
            onDirectoryDone();
        }
    }

    protected abstract MediaStoreHelper createDataSource();

    protected abstract SdCardSelectDialog.SdCardDialogCallbacks createDialog();

    protected abstract String getDirectoryText();

    public final void setDirectoryText(String directoryText) {
        directoryView.setText(directoryText);
    }

    protected abstract void onDirectoryDone();

    /**
     * Each tap builds new callbacks and a new dialog, replacing the stored callbacks with the
     * latest ones.
     */
    final class DirectoryClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            dialog = createDialog();
            SdCardSelectDialog sdCardDialog = new SdCardSelectDialog(getActivity(), createDataSource(), dialog);
            sdCardDialog.show();
        }
    }
}
