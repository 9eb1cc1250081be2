/*
 * Converts file names between the form shown in the picker and the form used for storage.
 */
package valnonix.apps.libcommon.dialog.fragment.filepicker;

public interface FileNameMapper {
  String toDisplayName(String displayName);

  String chooseName(String displayName, String storageName);

  String toStorageName(String displayName);
}
