/*
 * Implements MessageSource by returning an empty string from each of its eight getters, so code
 * that reports file errors gets blank text and needs no Android resources or Context.
 */
package valnonix.apps.libcommon.fileops.messages;

/**
 * Serves as Messages placeholder for when messages are not needed at all.
 */
public final class EmptyMessages implements MessageSource {
    /**
     * The same empty result comes back for every message, so a caller cannot tell the error kinds
     * apart by their text.
     */
    @Override
    public final String getGenerateUniqueFileErrorMsg() {
        return "";
    }

    @Override
    public final String getSourceFileDoesNotExistMsg() {
        return "";
    }

    @Override
    public final String getDestinationFileExistsMsg() {
        return "";
    }

    @Override
    public final String getSourceFolderReadOnlyMsg() {
        return "";
    }

    @Override
    public final String getDestinationFolderReadOnlyMsg() {
        return "";
    }

    @Override
    public final String getUnknownFileErrorMsg() {
        return "";
    }

    @Override
    public final String getAppendSourceFilesContainsDestinationFileErrorMsg() {
        return "";
    }

    @Override
    public final String getAppendUnknownErrorMsg() {
        return "";
    }
}
