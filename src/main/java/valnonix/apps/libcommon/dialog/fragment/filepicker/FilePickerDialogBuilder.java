/*
 * Collects file-picker options, fills unset ones with defaults, and shows the picker dialog
 * fragment. show() copies the options into an activity-scoped FilePickerDialogParam ViewModel
 * rather than into the fragment. It then commits a transaction that removes any fragment already
 * shown under the dialog's tag and adds the new dialog to the back stack. The listener is the only
 * required option.
 */
package valnonix.apps.libcommon.dialog.fragment.filepicker;

import android.arch.lifecycle.ViewModelProviders;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.io.File;
import java.io.FilenameFilter;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.libcommon.dialog.fragment.filepicker.internal.FilePickerDialog;
import valnonix.apps.libcommon.dialog.fragment.filepicker.internal.FilePickerDialogParam;

public final class FilePickerDialogBuilder {

  public FileNameMapper nameMapper;
  public FileSelectListener listener;

  public FilenameFilter filenameFilter;

  public String initialFileName;

  public String directory;
  public String title;

  public boolean showHeader;
  public boolean showAllFiles;

  public boolean allowCreateFile;

  private FragmentActivity activity;

  public FilePickerDialogBuilder(FragmentActivity activity) {
    this.showHeader = true;
    this.showAllFiles = false;
    this.allowCreateFile = false;
    this.activity = activity;
  }

  public final void show() {
    // A missing listener fails immediately, before any default is applied or any fragment is
    // shown.
    if (listener == null) {
      throw new RuntimeException("File select listener not set");
    } else {
      // Defaults are written back into the builder's fields, so a second show() reuses them.
      if ((title == null) || title.isEmpty()) {
        title = AppGlobals.application.getString(R.string.filePickerDialogTitle);
      }

      if ((directory == null) || directory.isEmpty()) {
        // The default directory is the app's external files directory, taken from the activity.
        directory = this.activity.getExternalFilesDir(null).getAbsolutePath();
      }

      if (filenameFilter == null) {
        filenameFilter = new AcceptAllFilter();
      }

      if (nameMapper == null) {
        nameMapper = new IdentityFileNameMapper();
      }

      FilePickerDialog dialog = FilePickerDialog.newInstance();
      String tag = FilePickerDialog.getDialogTag();

      // The ViewModel is scoped to the activity, so its values outlive configuration changes. Any
      // lookup with this activity and class returns the same instance.
      FilePickerDialogParam param = ViewModelProviders.of(FilePickerDialogBuilder.this.activity).get(FilePickerDialogParam.class);
      param.title = title;
      param.initialPath = directory;
      param.initialFileName = initialFileName;
      param.fileFilter = filenameFilter;
      param.nameMapper = nameMapper;
      param.listener = listener;
      param.showHeader = showHeader;
      param.showAllFiles = showAllFiles;
      param.allowCreateFile = allowCreateFile;

      FragmentTransaction t = this.activity.getSupportFragmentManager().beginTransaction();
      Fragment prev = this.activity.getSupportFragmentManager().findFragmentByTag(tag);

      // An earlier fragment with the same tag is removed in the same transaction, so the new
      // picker replaces it. addToBackStack lets the back button undo the transaction.
      if (prev != null) {
        t.remove(prev);
      }
      t.addToBackStack(null);

      dialog.show(t, tag);
    }
  }

  /**
   * Default mapper: both conversions return their input unchanged, and chooseName keeps the
   * storage name.
   */
  static final class IdentityFileNameMapper implements FileNameMapper {
    @Override
    public final String toDisplayName(String displayName) {
      return displayName;
    }

    @Override
    public final String chooseName(String displayName, String storageName) {
      return storageName;
    }

    @Override
    public final String toStorageName(String displayName) {
      return displayName;
    }
  }

  /**
   * Default filter that accepts every file name.
   */
  static final class AcceptAllFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String filename) {
      return true;
    }
  }
}
