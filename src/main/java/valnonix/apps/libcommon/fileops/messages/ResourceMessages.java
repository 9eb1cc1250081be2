/*
 * Implements MessageSource by reading each message from the app's string resources through the
 * Resources object taken from a Context at construction. Each getter looks its string up again on
 * every call.
 */
package valnonix.apps.libcommon.fileops.messages;

import android.content.Context;
import android.content.res.Resources;

import valnonix.apps.libcommon.R;

public final class ResourceMessages implements MessageSource {
    /**
     * Taken once from the context in the constructor, so only the Resources object is kept, not
     * the Context itself.
     */
    private Resources resources;

    /**
     * The context must be non-null, since getResources is called on it here.
     */
    public ResourceMessages(Context context) {
        this.resources = context.getResources();
    }

    @Override
    public final String getGenerateUniqueFileErrorMsg() {
        // Each string is returned as stored, with no format arguments applied, so any formatting
        // of these texts is left to the caller.
        return resources.getString(R.string.generateUniqueFileErrorMsgFormat);
    }

    @Override
    public final String getSourceFileDoesNotExistMsg() {
        return resources.getString(R.string.sourceFileDoesNotExistMsgFormat);
    }

    @Override
    public final String getDestinationFileExistsMsg() {
        return resources.getString(R.string.destinationFileExistsMsgFormat);
    }

    @Override
    public final String getSourceFolderReadOnlyMsg() {
        return resources.getString(R.string.sourceFolderReadOnlyMsgFormat);
    }

    @Override
    public final String getDestinationFolderReadOnlyMsg() {
        return resources.getString(R.string.destinationFolderReadOnlyMsgFormat);
    }

    @Override
    public final String getUnknownFileErrorMsg() {
        return resources.getString(R.string.unknownFileErrorMsg);
    }

    @Override
    public final String getAppendSourceFilesContainsDestinationFileErrorMsg() {
        return resources.getString(R.string.appendSourceFilesContainsDestinationFileErrorMsg);
    }

    @Override
    public final String getAppendUnknownErrorMsg() {
        return resources.getString(R.string.appendUnknownErrorMsg);
    }
}
