/*
 * Vibrates the device once for 500 milliseconds when it has a vibrator, using the one-shot effect
 * API on Android O and later.
 */
package valnonix.apps.libcommon.device;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public final class VibratorHelper {
    private Vibrator vibrator;

    public VibratorHelper(final Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public final void vibrate() {
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));

            } else {
                // Older releases only offer the plain millisecond overload.
                vibrator.vibrate(500);
            }
        }
    }
}
