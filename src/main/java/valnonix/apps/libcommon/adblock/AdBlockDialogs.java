/*
 * Builds the dialog for adding a filter list subscription, with name and address fields. The
 * default handling of the positive button is replaced once the dialog is shown, so the dialog
 * closes only when both fields hold text. On success, the required list is subscribed first when
 * one is given, and then the chosen list.
 */
package valnonix.apps.libcommon.adblock;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.dialog.ActivityAlertBuilder;
import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.text.ErrorClearingWatcher;
import valnonix.apps.libcommon.text.FormValidator;

public final class AdBlockDialogs
{
  /**
   * @return dialog that lets the user subscribe to a filter list
   */
  public static AlertDialog createSubscribeDialog(final Activity activity,
                                                String initialName,
                                                String initialUrl,
                                                final String requiredName,
                                                final String requiredUrl)
  {
    // hideKeyboardOnDismiss is set so the keyboard is hidden after the dialog closes.
    final ActivityAlertBuilder builder=new ActivityAlertBuilder(activity);

    final LayoutInflater inflater=LayoutInflater.from(activity);
    // The view is inflated with no parent because the dialog builder attaches it.
    final View dialogView = inflater.inflate(R.layout.adblock_dialog_subscribe, null);

    final TextInputLayout nameLayout=(TextInputLayout)dialogView.findViewById(R.id.nameInputLayout);
    final TextInputLayout urlLayout=(TextInputLayout)dialogView.findViewById(R.id.urlInputLayout);

    final EditText nameField=(EditText)nameLayout.findViewById(R.id.name);
    final EditText urlField=(EditText)urlLayout.findViewById(R.id.url);

    nameField.setText(initialName);
    nameField.addTextChangedListener(new ErrorClearingWatcher(nameLayout));
    urlField.setText(initialUrl);
    urlField.addTextChangedListener(new ErrorClearingWatcher(urlLayout));

    builder.setTitle(R.string.adBlockSubscribeDialogTitle);
    builder.hideKeyboardOnDismiss=true;
    builder.setView(dialogView);
    // Placeholder listeners make the buttons appear; the positive one is overridden in onShow, and
    // the negative one just lets the dialog close.
    builder.setPositiveButton(R.string.adBlockSubscribeDialogPositiveButton,new Dialogs.NoOpClickListener());
    builder.setNegativeButton(R.string.adBlockSubscribeDialogNegativeButton,new Dialogs.NoOpClickListener());

    final AlertDialog dialog = builder.create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener()
    {
      @Override
      public void onShow(final DialogInterface di)
      {
        // getButton returns a button only once the dialog is shown. Setting a click listener
        // directly on that button bypasses AlertDialog's automatic dismiss, so a failed check
        // leaves the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            // Both fields are checked before the null test below, so a missing name does not skip
            // the address check.
            String name=FormValidator.requireText(activity,nameField,nameLayout,R.string.adBlockSubscribeDialogNoNameMsg);
            String url=FormValidator.requireText(activity,urlField,urlLayout,R.string.adBlockSubscribeDialogNoAddressMsg);

            if ((name==null) || (url==null))
            {
              return;
            }

            // requiredName and requiredUrl must be non-null. Empty strings mean no other list is required.
            if (!requiredName.isEmpty() && !requiredUrl.isEmpty()) {
              // The required list is subscribed before the list the user chose.
              AdBlockManager.addSubscription(requiredName, requiredUrl);
            }

            AdBlockManager.addSubscription(name,url);

            // This is reached only when both checks passed, and it is the only place the dialog is
            // closed on a confirm.
            di.dismiss();
          }
        });
      }
    });

    return dialog;
  }
}
