/*
 * Resolves a file or folder to the first image or video met while walking its tree, as the source
 * for a thumbnail. A fresh matcher records the hit and stops the walk; the result is null when no
 * media file is found.
 */
package valnonix.apps.libcommon.thumbnail;

import java.io.File;

import valnonix.apps.libcommon.fileops.TreeWalker;
import valnonix.apps.libcommon.fileops.policy.ActionPolicy;
import valnonix.apps.libcommon.fileops.policy.DefaultActionPolicy;
import valnonix.apps.libcommon.files.FileResolver;
import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.files.FileTypes;

public final class MediaFileResolver implements FileResolver {
    @Override
    public final File resolve(final File file) {
        final FileMatcher matcher = new FileMatcher();
        new TreeWalker(file, matcher).execute();
        return matcher.matchedFile;
    }

    static final class FileMatcher extends DefaultActionPolicy {
        File matchedFile;

        private FileMatcher() {
            super();
        }

        @Override
        public final int onFile(final File file) {
            final String ext = FilePaths.getExtension(file.getName());
            if (FileTypes.isVideo(ext) || FileTypes.isImage(ext)) {
                // Stopping at once keeps the first match rather than the last one the walk would
                // reach.
                this.matchedFile = file;
                return ActionPolicy.Action.STOP;
            }

            return ActionPolicy.Action.PROCEED;
        }
    }
}
