package valnonix.apps.vd.viewcontainer.internal.webbrowser.download;

import java.io.File;

import valnonix.apps.libcommon.app.BackgroundExecutors;
import valnonix.apps.libcommon.dialog.fragment.filepicker.FileSelectListener;

final class ReadPickListener implements FileSelectListener {
    final FileHandler handler;

    ReadPickListener(FileHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onFileSelected(File selectedFile) {
        // Reading runs on the file executor, off the UI thread.
        new ReadTask(handler.tracker.activity, handler.tracker, 
                selectedFile).executeOnExecutor(BackgroundExecutors.fileExecutor);
    }
}
