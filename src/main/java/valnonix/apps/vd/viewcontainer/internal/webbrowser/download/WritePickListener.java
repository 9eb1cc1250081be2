package valnonix.apps.vd.viewcontainer.internal.webbrowser.download;

import java.io.File;

import valnonix.apps.libcommon.app.BackgroundExecutors;
import valnonix.apps.libcommon.dialog.fragment.filepicker.FileSelectListener;

final class WritePickListener implements FileSelectListener {
    final FileHandler handler;

    WritePickListener(FileHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onFileSelected(File selectedFile) {
        // Writing runs on the file executor, off the UI thread.
        new WriteTask(handler.tracker.activity, handler.tracker, 
                selectedFile).executeOnExecutor(BackgroundExecutors.fileExecutor);
    }
}
