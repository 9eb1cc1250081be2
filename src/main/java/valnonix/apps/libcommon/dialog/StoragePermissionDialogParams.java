/*
 * Bundles the context, message resource and click listener used to build the storage-permission
 * yes/no dialog. The public constructor always uses the standard permission summary message.
 */
package valnonix.apps.libcommon.dialog;

import android.content.Context;
import android.content.DialogInterface;

import valnonix.apps.libcommon.R;

public final class StoragePermissionDialogParams {

  DialogInterface.OnClickListener listener;
  int messageRes;
  Context context;

  public StoragePermissionDialogParams(Context context, DialogInterface.OnClickListener listener) {
    this(context, R.string.storagePermissionNeededDialogSummary, listener);
  }

  private StoragePermissionDialogParams(Context context, int messageRes, DialogInterface.OnClickListener listener) {
    this.context = context;
    this.messageRes = messageRes;
    this.listener = listener;
  }
}
