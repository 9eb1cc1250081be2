/*
 * Watches activity lifecycle callbacks to decide when to show the PIN screen, and keeps the lock
 * settings and the salted PIN hash in the default shared preferences. onStarted and onStopped
 * track whether a PinLockActivity is showing and which other activity started last. onForeground
 * then launches the PIN screen in unlock mode when a cancel or verify flag is set, or when a
 * passcode exists, the last activity is not exempt, no unlock screen shows and the timeout has
 * passed; otherwise it and onBackground record the current time. Setting a passcode registers this
 * object for callbacks and clearing it unregisters it.
 */
package valnonix.apps.libcommon.pinlock.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import valnonix.apps.libcommon.app.ActivityTracker;
import valnonix.apps.libcommon.app.callbacks.ActivityLifecycleListener;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.pinlock.AppLock;
import valnonix.apps.libcommon.pinlock.activity.PinLockActivity;
import valnonix.apps.vd.R;

public final class AppLockManager implements ActivityLifecycleListener, AppLock {
    public static AppLockManager instance;
    private static final String LOGO_ID_PREFERENCE_KEY = "LOGO_ID_PREFERENCE_KEY";
    private static final String PASSCODE_PREFERENCE_KEY = "PASSCODE";
    private static final String LAST_ACTIVE_MILLIS_PREFERENCE_KEY = "LAST_ACTIVE_MILLIS";
    private static final String TIMEOUT_MILLIS_PREFERENCE_KEY = "TIMEOUT_MILLIS_PREFERENCE_KEY";
    private static final String SHOW_FORGOT_PREFERENCE_KEY = "SHOW_FORGOT_PREFERENCE_KEY";

    private static final String PIN_CHALLENGE_CANCELLED_PREFERENCE_KEY =
        "PIN_CHALLENGE_CANCELLED_PREFERENCE_KEY";

    private static final String PIN_VERIFY_PIN_ON_START_PREFERENCE_KEY =
        "PIN_VERIFY_PIN_ON_START_PREFERENCE_KEY";

    private Application application;
    private Class pinActivityClass;
    private SharedPreferences prefs;
    private ActivityTracker activityTracker;
    /**
     * Names of activity classes exempt from the lock, held only in memory, so additions are lost
     * with the process.
     */
    private Set<String> unlockedClasses;
    /**
     * Whether a PinLockActivity is started, and its mode; resetState puts them back to false and
     * 4.
     */
    private boolean pinActivityShown = false;
    private int pinActivityType;
    /**
     * Last non-PIN activity started; null until one starts, which isUnlocked treats as not exempt.
     */
    private Class<?> lastActivityClass;

    public AppLockManager(Application application, Class pinActivityClass,
                          ActivityTracker activityTracker) {
        this.application = application;
        this.pinActivityClass = pinActivityClass;
        this.unlockedClasses = new HashSet<>();
        this.activityTracker = activityTracker;
        prefs = PreferenceManager.getDefaultSharedPreferences(application);

        resetState();
    }

    @Override
    public final void setTimeout(long millis) {
        prefs.edit().putLong(TIMEOUT_MILLIS_PREFERENCE_KEY, millis).apply();
    }

    @Override
    public final void setLogoId() {
        // Stores one fixed drawable id; getLogoId returns -1 until this has been called.
        prefs.edit().putInt(LOGO_ID_PREFERENCE_KEY, R.drawable.ic_launcher_vd).apply();
    }

    @Override
    public final int getLogoId() {
        return prefs.getInt(LOGO_ID_PREFERENCE_KEY, -1);
    }

    @Override
    public final void enableForgot() {
        prefs.edit().putBoolean(SHOW_FORGOT_PREFERENCE_KEY, true).apply();
    }

    @Override
    public final void setPinChallengeCancelled(boolean isCancel) {
        prefs.edit().putBoolean(PIN_CHALLENGE_CANCELLED_PREFERENCE_KEY, isCancel).apply();
    }

    @Override
    public final void setVerifyPinOnStart(boolean flag) {
        prefs.edit().putBoolean(PIN_VERIFY_PIN_ON_START_PREFERENCE_KEY, flag).apply();
    }

    @Override
    public final boolean shouldShowForgot(int type) {
        // Shown by default when nothing is stored, but never in create (0) or confirm (3) mode.
        return prefs.getBoolean(SHOW_FORGOT_PREFERENCE_KEY, true)
            && type != 0
            && type != 3;
    }

    @Override
    public final void forceVerifyPinOnStart() {
        setVerifyPinOnStart(true);
    }

    @Override
    public final void addUnlockedActivity(Class<?> clazz) {
        unlockedClasses.add(clazz.getName());
    }

    private boolean isUnlocked(Class<?> clazz) {
        return clazz != null && unlockedClasses.contains(clazz.getName());
    }

    @Override
    public final boolean checkPasscode(String passcode) {
        String p = prefs.getString(PASSCODE_PREFERENCE_KEY, "");
        boolean matches = matches(p, passcode);
        // A PIN kept in plain text by an earlier version is stored hashed once it is entered.
        if (matches && !p.isEmpty() && !isHashed(p)) {
            setPasscode(passcode);
        }
        return matches;
    }

    /** Whether a stored value is a "salt:hash" pair from {@link #hash}. */
    public static boolean isHashed(String stored) {
        // Exactly 32 lowercase hex digits for the 16-byte salt, a colon, then 64 for the 32-byte
        // digest; anything else is treated as plain text.
        return stored.matches("[0-9a-f]{32}:[0-9a-f]{64}");
    }

    /** The value stored for a secret: a random salt and the SHA-256 hash of salt and secret, in hex. */
    public static String hash(String secret) {
        byte[] salt = new byte[16];
        // A new salt on each call, so the same secret gives a different stored value each time.
        new SecureRandom().nextBytes(salt);
        // %032x zero-pads, so a salt whose leading bytes are zero still gives 32 digits, the width
        // isHashed and matches rely on.
        return hash(String.format("%032x", new BigInteger(1, salt)), secret);
    }

    private static String hash(String salt, String secret) {
        try {
            // Hashes the salt's hex text followed by the secret, as UTF-8 bytes, not the raw salt
            // bytes.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + secret).getBytes(StandardCharsets.UTF_8));
            return salt + ':' + String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /** Whether secret matches a stored value, hashed or (from an earlier version) plain. */
    public static boolean matches(String stored, String secret) {
        // The salt is the first 32 characters of the stored value; hashing the secret with it
        // again and comparing the whole strings checks salt and digest together.
        return isHashed(stored) ? stored.equals(hash(stored.substring(0, 32), secret)) : stored.equals(secret);
    }

    @Override
    public final boolean setPasscode(String passcode) {
        // Null removes the passcode and stops lifecycle tracking; any other value is stored with a
        // fresh salt and tracking starts. The result is true in both cases.
        if (null == passcode) {
            prefs.edit().remove(PASSCODE_PREFERENCE_KEY).apply();
            disable();
        } else {
            prefs.edit().putString(PASSCODE_PREFERENCE_KEY, hash(passcode)).apply();
            enable();
        }
        return true;
    }

    @Override
    public final boolean isPasscodeSet() {
        // Presence of the key decides, whatever value it holds.
        return prefs.contains(PASSCODE_PREFERENCE_KEY);
    }

    @Override
    public final void onStarted(Activity activity) {
        // PIN screens are never recorded as lastActivityClass, so exemption checks refer to the
        // app screen underneath.
        if (activity instanceof PinLockActivity) {
            pinActivityShown = true;
            pinActivityType = ((PinLockActivity) activity).getType();
        } else {
            resetState();

            lastActivityClass = activity.getClass();
        }
    }

    @Override
    public final void onStopped(Activity activity) {
        // Stopping a PIN screen clears the shown flag, so the next foreground check may lock
        // again.
        if (activity instanceof PinLockActivity) {
            resetState();
        }
    }

    @Override
    public final void onForeground() {
        // Either flag forces the lock regardless of timeout or exemptions; otherwise all four
        // conditions must hold. With the default 10000 ms timeout, returning 15 s after the last
        // record locks and returning after 5 s does not.
        if (prefs.getBoolean(PIN_CHALLENGE_CANCELLED_PREFERENCE_KEY, false)
                || prefs.getBoolean(PIN_VERIFY_PIN_ON_START_PREFERENCE_KEY, false)
                || ((!pinActivityShown || pinActivityType != 4)
                    && !isUnlocked(lastActivityClass)
                    && isPasscodeSet()
                    && checkTimeout())) {
            Intent intent = new Intent(application, pinActivityClass);
            intent.putExtra("type", 4);
            // NEW_TASK is required when starting an activity from an Application context rather
            // than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        } else {
            if (!pinActivityShown && !isUnlocked(lastActivityClass)) {
                // Recording here restarts the timeout each time an app screen comes to the
                // foreground without a lock.
                recordActivity();
            }
        }
    }

    @Override
    public final void onBackground() {
        if (!pinActivityShown && !isUnlocked(lastActivityClass)) {
            recordActivity();
        }
    }

    private void resetState() {
        pinActivityShown = false;
        pinActivityType = 4;
    }

    private boolean checkTimeout() {
        // A last time of 0 means never recorded and counts as expired; the test is strict, so a
        // gap of exactly the timeout does not lock.
        long last = prefs.getLong(LAST_ACTIVE_MILLIS_PREFERENCE_KEY, 0);
        long now = System.currentTimeMillis();
        long diff = now - last;
        long timeout = prefs.getLong(TIMEOUT_MILLIS_PREFERENCE_KEY, 10000); // 10*1000 default;
        if (last > 0) {
            if (diff > timeout) {
                return true;
            } else {
                new StringBuilder("no enough timeout ").append(diff).append(" for ").append(
                    timeout);
                Logger.debug("AppLockImpl");
                return false;
            }
        }

        return true;
    }

    private void recordActivity() {
        prefs.edit().putLong(LAST_ACTIVE_MILLIS_PREFERENCE_KEY, System.currentTimeMillis()).apply();
    }

    @Override
    public final void enable() {
        ActivityTracker.ActivityCallbackRegistry tracker = ActivityTracker.registry;
        // The contains check keeps this object registered at most once even when setPasscode runs
        // repeatedly.
        if (!tracker.callbacks.contains(this)) {
            tracker.callbacks.add(this);
        }
    }

    @Override
    public final void disable() {
        // Undoes enable; setPasscode calls it when the passcode is cleared.
        ActivityTracker.registry.callbacks.remove(this);
    }
}
