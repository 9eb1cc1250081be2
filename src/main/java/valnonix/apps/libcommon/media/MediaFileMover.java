/*
 * Moves the entries listed under a source path into a destination directory, then updates the
 * MediaStore to match. moveFile runs the file move first, then scans the destination if asked, and
 * finally removes the source's MediaStore rows. The copying is handed to a BatchProcessor built
 * with the shared Context.
 */
package valnonix.apps.libcommon.media;

import android.content.Context;

import java.io.File;

import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.fileops.messages.ResourceMessages;
import valnonix.apps.libcommon.fileops.batch.Batch;
import valnonix.apps.libcommon.fileops.batch.BatchProcessor;

public final class MediaFileMover {
    private Context context;
    private MediaStoreHelper mediaStore;
    
    public MediaFileMover(Context context, MediaStoreHelper mediaStore) {
        this.context = context;
        this.mediaStore = mediaStore;
    }
    
    public final void moveFile(String srcPath, String dstDir, boolean scanNewLocation) {
        moveFileTo(srcPath, dstDir);
        updateMediaStore(srcPath, dstDir, scanNewLocation);
    }
    
    private void updateMediaStore(String oldPath, String newDir, boolean scanNewLocation) {
        if (scanNewLocation) {
            mediaStore.scanPath(newDir);
        }
        
        mediaStore.removeFromMediaStore(oldPath);
    }
    
    private void moveFileTo(String srcPath, String dstDir) {
        // If the two paths are equal, nothing is moved and nothing is deleted.
        if (srcPath.equals(dstDir)) {
            return;
        }

        Batch batch = new BatchProcessor(new ResourceMessages(context));
        // Creates the destination and any missing parent folders before the batch moves files into
        // it.
        new File(dstDir).mkdirs();
        batch.queueMove(FilePaths.listFiles(srcPath));
        batch.move(new File(dstDir));
        // This runs after the batch. File.delete removes a folder only when it is empty, and it
        // reports failure by returning false, not by throwing.
        deleteFile(srcPath);
    }
    
    private static void deleteFile(String path) {
        new File(path).delete();
    }
}
