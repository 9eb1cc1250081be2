/*
 * Receives the file the user picked. The builder hands it to the picker through its parameters.
 */
package valnonix.apps.libcommon.dialog.fragment.filepicker;

import java.io.File;

public interface FileSelectListener {
  void onFileSelected(File selectedPath);
}
