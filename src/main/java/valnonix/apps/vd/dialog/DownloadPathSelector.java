/*
 * Bridges `SdCardSelectDialog` to the app's download-folder setting. It reports the saved root as
 * the current path, and it turns a picked root into root plus album folder, which it saves to
 * `AppSettings`. A permission request is forwarded to the supplied `PermissionRequester` while the
 * dialog's callback is held. Subclasses supply the `Context` and learn of each saved path through
 * `onPathSaved`.
 */
package valnonix.apps.vd.dialog;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;
import java.util.List;

import valnonix.apps.libcommon.dialog.SdCardSelectDialog;
import valnonix.apps.libcommon.device.permission.PermissionRequester;
import valnonix.apps.libcommon.device.permission.StoragePermissionChecker;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.util.AlbumFolder;

public abstract class DownloadPathSelector implements SdCardSelectDialog.SdCardDialogCallbacks {
    private String defaultFolder;
    private String targetPath;
    private PermissionRequester downloadSource;
    private SdCardSelectDialog.PermissionCallback pendingCallback;

    public DownloadPathSelector(PermissionRequester downloadSource) {
        this.downloadSource = downloadSource;
        // Read once at construction, so `getCurrentPath` keeps returning this value even after
        // `onPathSelected` saves a new root.
        defaultFolder = AppSettings.getDownloadDirectoryRoot();
    }

    @Override
    public final String getCurrentPath() {
        return defaultFolder;
    }

    @Override
    public final void onPathSelected(String rootDir) {
        // For example, root "/storage/card" with album name "Videos" gives "/storage/card/Videos".
        // That full path is then stored as the new download root.
        targetPath = new File(rootDir, AlbumFolder.getAlbumName()).getAbsolutePath();
        AppSettings.setDownloadDirectoryRoot(targetPath);

        onPathSaved(targetPath);
    }

    @Override
    public final void requestPermission(SdCardSelectDialog.PermissionCallback callback) {
        // Without storage permission the callback is held until the request completes
        if (!new StoragePermissionChecker(getContext()).hasStoragePermission()) {
            // Only one callback is held, so a second request before completion replaces the first.
            pendingCallback = callback;
            downloadSource.requestStoragePermission();
        } else {
            callback.onGranted();
        }
    }

    @Override
    public final void onCancel() {
        // Copied to a local and cleared after use, so the held callback fires at most once.
        SdCardSelectDialog.PermissionCallback _pendingCallback = this.pendingCallback;
        if (_pendingCallback != null) {
            _pendingCallback.onGranted();
            this.pendingCallback = null;
        }
    }

    @Override
    public final List<SdCardSelectDialog.SdCardEntry> getSdCards() {
        // `targetPath` stays null until `onPathSelected` has run on this instance.
        return Collections.singletonList(new SdCardSelectDialog.SdCardEntry(defaultFolder, targetPath, AppSettings.isUpdateGallery()));
    }

    @Override
    public final void onError(Exception e) {
        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    protected abstract void onPathSaved(String path);

    protected abstract Context getContext();
}
