/*
 * Keeps Android's MediaStore in step with the files on disk. A scan expands each given path into
 * the files a TreeWalker reports, gathered by one FileCollector, and passes them to
 * MediaScannerConnection with a shared listener that only logs. Scans run only while the
 * MediaScanGate is enabled. Removal has no gate: it deletes the row whose data column equals the
 * path, then every row under that path as a folder, using the selections built once in
 * MediaColumns.
 */
package valnonix.apps.libcommon.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.fileops.TreeWalker;
import valnonix.apps.libcommon.fileops.policy.ActionPolicy;
import valnonix.apps.libcommon.fileops.policy.DefaultActionPolicy;
import valnonix.apps.libcommon.log.Logger;

public class MediaStoreHelper {
    private static final String logTag = "b";
    
    private Context context;
    private MediaScanGate scanGate;
    
    /** Content URI and selections on the MediaStore data column: exact path match and path prefix match. */
    private static MediaColumns columns =
            new MediaColumns(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA);
        
    /**
     * One static listener serves every scan, because it keeps no per-call state.
     */
    private static MediaScannerConnection.OnScanCompletedListener scanListener = new ScanCompletedListener();
    
    public MediaStoreHelper(Context context, MediaScanGate scanGate) {
        this.context = context;
        this.scanGate = scanGate;
    }

    public final void scanPath(String path) {
        scanPaths(new String[] { path });
    }
    
    private void scanPaths(String[] paths) {
        if (scanGate.isEnabled()) {
            String[] expanded = expandToFiles(paths);
            // Passing a null MIME type array lets the scanner infer each file's type itself.
            MediaScannerConnection.scanFile(context, expanded, null, scanListener);
        }
    }

    public final void scanFile(File file) {
        scanPath(file.getAbsolutePath());
    }
    
    public final void scanFiles(List<File> files) {
        scanPaths(toPathArray(files));
    }
    
    public final void removeFile(File file) {
        removeFromMediaStore(file.getAbsolutePath());
    }
    
    public final void removeFiles(List<File> files) {
        for (File file : files) {
            removeFile(file);
        }
    }
    
    /** If path is a folder, removes sub-files and folders from MediaStore. */
    public final void removeFromMediaStore(String path) {
        try {
            // Root is rejected because withSuffix leaves it as "/", and the prefix pattern "/%"
            // would match every absolute path.
            if (path == null || path.isEmpty() || path.equals(FilePaths.SEPARATOR)) {
                Logger.warning(logTag);
                return;
            }
            // The exact match removes the path's own row, and the prefix match then removes its
            // descendants. A plain file still runs the prefix delete, which matches only rows that
            // would sit under it as a folder.
            deleteByPath(path);
            deleteByPrefix(path);
            Logger.debug(logTag);
        } catch (Exception ex) {
            Logger.error(logTag);
        }
    }
    
    private void deleteByPath(final String path) {
        context.getContentResolver().delete(columns.uri, columns.pathSelection, new String[] { path });
    }

    private void deleteByPrefix(final String path) {
        // The trailing separator is added so that "/a/b" matches "/a/b/x" but not a sibling such
        // as "/a/bc". LIKE wildcards in the path are escaped so they match only themselves.
        String dir = withSuffix(path).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        // Example: "/sd/a_b" becomes "/sd/a\_b/%". That matches "/sd/a_b/x.jpg" but neither
        // "/sd/axb/x.jpg" nor "/sd/a_bc".
        context.getContentResolver().delete(columns.uri, columns.likeSelection, new String[] { dir + "%" });
    }
    
    private static String withSuffix(String dir) {
        if (dir.endsWith(FilePaths.SEPARATOR)) {
            return dir;
        }
        return dir + FilePaths.SEPARATOR;
    }

    /**
     * One collector is shared across all paths, so the result is a single flat list in walk order,
     * path by path.
     */
    private static String[] expandToFiles(String[] paths) {
        FileCollector collector = new FileCollector();
        for (String path : paths) {
            new TreeWalker(new File(path), collector).execute();
        }
        return toPathArray(collector.collected);
    }
    
    private static String[] toPathArray(List<File> files) {
        String[] paths = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            paths[i] = files.get(i).getAbsolutePath();
        }
        return paths;
    }
    
    /**
     * Records every file the walker reports and tells it to proceed; the other callbacks keep
     * DefaultActionPolicy's behavior.
     */
    static final class FileCollector extends DefaultActionPolicy {
        List<File> collected = new ArrayList<>();
        
        @Override
        public final int onFile(File file) {
            collected.add(file);
            return ActionPolicy.Action.PROCEED;
        }
    }
    
    /**
     * The gate is asked on each scan call, so scanning can be switched on or off without
     * recreating the helper.
     */
    public interface MediaScanGate {
        boolean isEnabled();
    }
    
    static final class MediaColumns {
        Uri uri;
        String pathSelection;
        String likeSelection;
        
        public MediaColumns(Uri uri, String dataColumn) {
            this.uri = uri;
            pathSelection =
                    dataColumn + "=?";
            // The Java literal yields ESCAPE '\' in SQL, the same escape character that
            // deleteByPrefix puts before backslash, % and _.
            likeSelection =
                    dataColumn + " LIKE ? ESCAPE '\\'";
        }
    }
    
    static final class ScanCompletedListener implements
            MediaScannerConnection.OnScanCompletedListener {
        @Override
        public final void onScanCompleted(String path, Uri uri) {
            // The scanner passes a null Uri when a file could not be indexed, so success is logged
            // at debug and failure at info.
            if (uri != null) {
                Logger.debug(logTag);
            } else {
                Logger.info(logTag);
            }
        }
    }
}
