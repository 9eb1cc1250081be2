package valnonix.apps.libcommon.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;

import valnonix.apps.libcommon.screen.ScreenCapture;
import valnonix.apps.libcommon.screen.ScreenCaptureTask;

/**
 * {@link AlertDialog.Builder} that knows about the activity. When enabled, runs a {@link ScreenCapture}
 * on the activity's decor view shortly after the built dialog is dismissed.
 */
public final class ActivityAlertBuilder extends AlertDialog.Builder {
    private Activity activity;
    private DialogInterface.OnDismissListener dismissListener;

    public boolean hideKeyboardOnDismiss = false;

    public ActivityAlertBuilder(Activity activity) {
        super(activity);
        this.activity = activity;

        // The builder keeps its own dismiss handler registered; caller listeners are held
        // separately and run from that handler.
        super.setOnDismissListener(new DismissHandler());
    }

    @Override
    public final AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // Keeps the caller's listener instead of passing it to the builder, so the capture logic
        // always runs first; a later call replaces an earlier one.
        dismissListener = listener;
        return this;
    }

    final class DismissHandler implements DialogInterface.OnDismissListener {
        @Override
        public final void onDismiss(DialogInterface dialog) {
            if (hideKeyboardOnDismiss) {
                // Run the capture on the decor view after a short delay
                ScreenCapture capture = new ScreenCapture(activity);
                View decor = activity.getWindow().getDecorView();
                // The Handler is bound to the calling thread's looper, so this must run on a
                // thread with a looper, as dismiss callbacks do on the main thread.
                new Handler().postDelayed(new ScreenCaptureTask(capture, decor), 100L);
            }

            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        }
    }
}
