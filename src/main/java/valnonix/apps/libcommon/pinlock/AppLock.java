package valnonix.apps.libcommon.pinlock;

/**
 * The app-wide PIN lock: its settings, the stored passcode, and switching the lock on and off.
 */
public interface AppLock {
    /**
     * The timeout is given in milliseconds.
     */
    void setTimeout(long millis);

    void setLogoId();

    int getLogoId();

    void enableForgot();

    void setPinChallengeCancelled(boolean isCancel);

    void setVerifyPinOnStart(boolean flag);

    boolean shouldShowForgot(int type);

    /** Asks for the PIN on the next start, whatever the timeout. */
    void forceVerifyPinOnStart();

    /** Activities of this class are let through without the PIN. */
    void addUnlockedActivity(Class<?> clazz);

    boolean checkPasscode(String passcode);

    /** A null passcode removes it and disables the lock; any other value stores it and enables the lock. */
    boolean setPasscode(String passcode);

    /**
     * Goes back to false after setPasscode(null), which removes the stored passcode.
     */
    boolean isPasscodeSet();

    /**
     * setPasscode also switches the lock on or off, so these calls are not the only way its state
     * changes.
     */
    void enable();

    void disable();
}
