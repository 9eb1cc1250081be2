/*
 * Activity-scoped ViewModel that carries the picker's options, name mapper, file filter and result
 * listener from the caller to FilePickerDialog, which reads it on attach and on demand.
 */
package valnonix.apps.libcommon.dialog.fragment.filepicker.internal;

import android.arch.lifecycle.ViewModel;

import java.io.FilenameFilter;

import valnonix.apps.libcommon.dialog.fragment.filepicker.FileNameMapper;
import valnonix.apps.libcommon.dialog.fragment.filepicker.FileSelectListener;

public class FilePickerDialogParam extends ViewModel {

    public String title;
    public String initialPath;
    public boolean showHeader;
    public boolean showAllFiles;

    public String initialFileName;
    public boolean allowCreateFile;

    public FileNameMapper nameMapper;
    public FilenameFilter fileFilter;
    public FileSelectListener listener;

    public final boolean hasInitialFileName() {
        // Null and empty both count as no initial name, so the field starts blank.
        return initialFileName != null && !initialFileName.isEmpty();
    }
}
