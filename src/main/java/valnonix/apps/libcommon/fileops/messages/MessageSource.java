/*
 * Declares eight getters, one per error text, so callers can take either EmptyMessages or
 * ResourceMessages and switch between blank and localized messages.
 */
package valnonix.apps.libcommon.fileops.messages;

public interface MessageSource {
    String getGenerateUniqueFileErrorMsg();

    String getSourceFileDoesNotExistMsg();

    String getDestinationFileExistsMsg();

    String getSourceFolderReadOnlyMsg();

    String getDestinationFolderReadOnlyMsg();

    String getUnknownFileErrorMsg();

    String getAppendSourceFilesContainsDestinationFileErrorMsg();

    String getAppendUnknownErrorMsg();
}
