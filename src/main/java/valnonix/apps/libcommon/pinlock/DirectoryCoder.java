/*
 * Hides or reveals the entries of a directory by renaming each with or without the .plc_ prefix,
 * running the walk on a background AsyncTask. EncodeVisitor and DecodeVisitor are ActionPolicy
 * implementations handed to a TreeWalker rooted at the directory. Each file they receive is moved
 * to its encoded or decoded name, and the media store is told to drop the old path or scan the new
 * one. CoderTask runs the walk off the main thread, catches any exception and shows its message in
 * a toast if the Context is still alive. start uses EncodeVisitor, with recursive as the public
 * field holds it when start is called.
 */
package valnonix.apps.libcommon.pinlock;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

import valnonix.apps.libcommon.app.BackgroundExecutors;
import valnonix.apps.libcommon.fileops.FileMover;
import valnonix.apps.libcommon.fileops.TreeWalker;
import valnonix.apps.libcommon.fileops.policy.ActionPolicy;
import valnonix.apps.libcommon.fileops.policy.DefaultActionPolicy;
import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.media.MediaStoreHelper;

public class DirectoryCoder {
    /**
     * Renames each file it visits to its hidden name and removes the original path from the media
     * store.
     */
    static final class EncodeVisitor extends DefaultActionPolicy {
        private MediaStoreHelper storage;
        private boolean isRecursive;
        private File directory;

        @Override
        public final int onFile(File target) {
            encodeFile(target);
            return ActionPolicy.Action.PROCEED;
        }

        @Override
        public final int onDirectory(File dir) {
            // Directories are renamed only in recursive mode, and the walk's root directory never
            // is, so the folder being processed keeps its name; the walk continues either way.
            if (this.isRecursive && !dir.equals(this.directory)) {
                encodeFile(dir);
            }
            return Action.PROCEED;
        }

        private void encodeFile(File targetFile) {
            String originName = targetFile.getName();
            // Names that already carry the prefix are skipped, so encoding twice changes nothing.
            if (!originName.startsWith(".plc_")) {
                // The new file stays in the same parent; /x/y/F.pic becomes /x/y/.plc_F.pic.
                File newFile = new File(FilePaths.getParentPath(targetFile), HiddenFileNames.encodeName(originName));
                new FileMover(targetFile, newFile).execute();
                // Runs after the move so the store drops the path that no longer holds the file.
                storage.removeFile(targetFile);
            }
        }

        public EncodeVisitor(MediaStoreHelper storage, String path, boolean recursive) {
            this.storage = storage;
            this.directory = new File(path);
            this.isRecursive = recursive;
        }
    }

    /**
     * Restores names starting with .plc_ and asks the media store to scan each restored file, the
     * reverse of EncodeVisitor.
     */
    public static final class DecodeVisitor extends DefaultActionPolicy {
        private MediaStoreHelper storage;
        private boolean isRecursive;
        private File directory;

        @Override
        public final int onFile(File target) {
            decodeFile(target);
            return ActionPolicy.Action.PROCEED;
        }

        @Override
        public final int onDirectory(File dir) {
            if (this.isRecursive && !dir.equals(this.directory)) {
                decodeFile(dir);
            }
            return Action.PROCEED;
        }

        private void decodeFile(File targetFile) {
            String originName = targetFile.getName();
            // Names without the prefix are left alone; .plc_F.pic becomes F.pic, while F.pic is
            // skipped.
            if (originName.startsWith(".plc_")) {
                File newFile = new File(FilePaths.getParentPath(targetFile), HiddenFileNames.decodeName(originName));
                new FileMover(targetFile, newFile).execute();
                // Scans the new path so the restored file appears in the media store again.
                storage.scanFile(newFile);
            }
        }

        public DecodeVisitor(MediaStoreHelper storage, String path, boolean recursive) {
            this.storage = storage;
            this.directory = new File(path);
            this.isRecursive = recursive;
        }
    }

    public interface CoderListener {
    }

    public static final class DefaultListener implements CoderListener {
    }

    /** Allows to asynchronously hide/unhide files in the directory. */
    public static final class CoderTask extends AsyncTask<Void, Void, Exception> {
        private ActionPolicy coder;
        private CoderListener listener;
        private WeakReference<Context> contextRef;
        private String directoryPath;

        @Override
        protected Exception doInBackground(Void... params) {
            return runCoder();
        }

        /**
         * Any exception from building or running the walk is caught and returned rather than
         * thrown, so it reaches onPostExecute on the main thread.
         */
        private Exception runCoder() {
            Exception exception = null;
            try {
                TreeWalker treeWalker = new TreeWalker(new File(this.directoryPath), this.coder);
                treeWalker.execute();
            } catch (Exception e) {
                exception = e;
            }
            return exception;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            // The Context is held weakly so a pending task does not keep it alive; the toast is
            // skipped once the Context has been collected.
            if (exception != null && this.contextRef.get() != null) {
                Toast.makeText(this.contextRef.get(), exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
            if (null != exception) {
                StringBuilder sb = new StringBuilder();
                sb.append("Exception in download directory coder: ");
                sb.append(exception.getMessage());
                Logger.error(TAG);
            }
            if (exception == null) {
                Context context = this.contextRef.get();
            }
        }

        public CoderTask(Context context, String directory, ActionPolicy coder, CoderListener listener) {
            this.contextRef = new WeakReference<>(context);
            this.directoryPath = directory;
            this.coder = coder;
            this.listener = listener;
        }
    }

    private static final String TAG = "d";
    public Context context;
    public String directoryPath;
    public boolean recursive;
    public CoderListener listener;
    public MediaStoreHelper storage;

    /**
     * recursive starts false, so directories are not renamed unless the field is set to true
     * before start.
     */
    public DirectoryCoder(Context context, MediaStoreHelper storage, String directory, CoderListener listener) {
        this.context = context;
        this.directoryPath = directory;
        this.storage = storage;
        this.recursive = false;
        this.listener = listener;
    }

    public final void start() {
        EncodeVisitor visitor = new EncodeVisitor(this.storage, this.directoryPath, this.recursive);
        // Each call builds a fresh visitor and task and runs them on the shared
        // BackgroundExecutors.asyncTaskExecutor.
        new CoderTask(this.context, this.directoryPath, visitor, this.listener).executeOnExecutor(BackgroundExecutors.asyncTaskExecutor);
    }
}
