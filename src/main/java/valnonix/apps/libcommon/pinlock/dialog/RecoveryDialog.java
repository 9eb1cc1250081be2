package valnonix.apps.libcommon.pinlock.dialog;

/**
 * Holds only the callback used by the recovery dialogs.
 */
public final class RecoveryDialog {
    /**
     * Callback for a successful password recovery.
     */
    public interface OnRecoveredListener {
        /**
         * Called when the entered recovery answer matched the stored one.
         */
        void onRecovered();
    }
}
