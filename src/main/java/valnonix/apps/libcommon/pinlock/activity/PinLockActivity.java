/*
 * Drives a four-digit PIN screen whose behaviour depends on the mode in type. It collects digits
 * from the keyboard view and, once four are entered, submits them after a short delay to create,
 * confirm, change, disable or check the PIN through PinLockManager.current. Each intent, whether
 * at creation or re-delivered, resets the entry, reads the mode from the "type" extra and binds
 * the views. A create step keeps the first entry and moves to confirm, and a change step that
 * passes moves to create. Wrong entries count attempts and shake the keyboard, and subclasses
 * decide what a forgotten PIN or a missing manager leads to.
 */
package valnonix.apps.libcommon.pinlock.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.pinlock.PinLockManager;
import valnonix.apps.libcommon.pinlock.internal.enums.KeyboardButton;
import valnonix.apps.libcommon.pinlock.internal.listeners.KeyboardButtonClickedListener;
import valnonix.apps.libcommon.pinlock.internal.views.KeyboardView;
import valnonix.apps.libcommon.pinlock.internal.views.PinCodeRoundView;

public abstract class PinLockActivity extends Activity implements View.OnClickListener, KeyboardButtonClickedListener {
    public static final String TAG = "a";
    protected PinLockManager lockManager;
    protected TextView stepText;
    protected PinCodeRoundView pinView;
    protected KeyboardView keyboardView;
    protected View forgotView;
    protected String savedPin;
    protected String pin;
    // 0 = create, 1 = disable, 2 = change, 3 = confirm new pin, 4 = unlock
    protected int type = 4;
    /**
     * Counts tries from 1: each wrong PIN adds one and each success sets it back to 1, so after
     * two wrong tries it holds 3.
     */
    protected int attempts = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_lock_activity);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Without any extras the mode from before is kept (4 on first creation); with extras but no
     * "type" key it becomes 4.
     */
    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            type = extras.getInt("type", 4);
        }

        lockManager = PinLockManager.getInstance();

        // Clearing both here drops any half-typed entry or unconfirmed first entry when a new
        // intent arrives, so confirm has nothing stale to compare against.
        pin = "";
        savedPin = "";

        initLock();

        // Both flags are reset on every open; onBackPressed sets the cancelled flag again when an
        // unlock is abandoned.
        PinLockManager.current.setPinChallengeCancelled(false);
        PinLockManager.current.setVerifyPinOnStart(false);

        stepText = findViewById(R.id.pin_code_step_textview);

        pinView = findViewById(R.id.pin_code_round_view);
        // Must match the 4 hard-coded in onButtonClicked, or the dots and the submit point would
        // disagree.
        pinView.setPinLength(4);

        forgotView = findViewById(R.id.pin_code_forgot_textview);
        forgotView.setOnClickListener(this);
        keyboardView = findViewById(R.id.pin_code_keyboard_view);
        keyboardView.setKeyboardButtonClickedListener(this);
        int logoId = PinLockManager.current.getLogoId();
        ImageView logoImageView = findViewById(R.id.pin_code_logo_imageview);

        // A logo id of -1 means none is set; the image then keeps whatever visibility the layout
        // gives it.
        if (logoId != -1) {
            logoImageView.setVisibility(View.VISIBLE);
            logoImageView.setImageResource(logoId);
        }

        updateForgotVisibility();
        updateStepText();
    }

    /**
     * Gives the subclass a chance to react when PinLockManager.current is null; an exception from
     * that hook is logged and not rethrown.
     */
    private void initLock() {
        try {
            if (PinLockManager.current == null) {
                onLockMissing();
            }
        } catch (Exception e) {
            Logger.error(TAG);
        }
    }

    private void updateStepText() {
        stepText.setText(getStepText(type));
    }

    /**
     * An unknown mode falls to default and gives an empty string, so the step text goes blank.
     */
    private String getStepText(int type) {
        String res = "";

        switch (type) {
            case 0: {
                res = getString(R.string.pinLockPinCodeCreate);
                break;
            }
            case 1: {
                res = getString(R.string.pinLockPinCodeDisable);
                break;
            }
            case 2: {
                res = getString(R.string.pinLockPinCodeChange);
                break;
            }
            case 3: {
                res = getString(R.string.pinLockPinCodeEnableConfirm);
                break;
            }
            case 4: {
                res = getString(R.string.pinLockPinCodeUnlock);
                break;
            }
            default:
                break;
        }

        return res;
    }

    private void updateForgotVisibility() {
        // INVISIBLE rather than GONE, so the layout keeps the view's space when it is hidden.
        forgotView.setVisibility(PinLockManager.current.shouldShowForgot(type) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public final void onButtonClicked(KeyboardButton button) {
        // With four digits held, every key press, clear included, is ignored until submitPin or
        // showWrongPin empties the entry or the screen finishes.
        if (pin.length() < 4) {
            int value = button.value;
            if (value == KeyboardButton.BUTTON_CLEAR.value) {
                if (!pin.isEmpty()) {
                    // Clear drops the last digit, e.g. "127" becomes "12"; on an empty entry it
                    // only redraws.
                    setPin(pin.substring(0, pin.length() - 1));
                } else {
                    setPin("");
                }
            } else {
                // Any other button appends its value as text, e.g. value 7 after "12" gives "127".
                setPin(pin + value);
            }
            // Only the key that enters the fourth digit submits; later keys wait for that submit.
            if (pin.length() == 4) {
                // submitPin runs 100 ms later on this thread's looper, after the fourth dot has
                // been drawn.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        submitPin();
                    }
                }, 100L);
            }
        }
    }

    protected final void submitPin() {
        switch (type) {
            // Create: keep the first entry and ask for it again in confirm mode; nothing is stored
            // yet.
            case 0:
                savedPin = pin;
                setPin("");
                type = 3;
                updateStepText();
                updateForgotVisibility();
                break;
            case 1:
                // Disable: a correct PIN removes the stored passcode and returns RESULT_OK to the
                // caller.
                if (PinLockManager.current.checkPasscode(pin)) {
                    setResult(Activity.RESULT_OK);
                    PinLockManager.current.setPasscode(null);
                    attempts = 1;
                    finish();
                    break;
                }
                showWrongPin();
                break;
            case 2:
                // Change: a correct current PIN switches to create mode, so the new PIN then goes
                // through create and confirm.
                if (PinLockManager.current.checkPasscode(pin)) {
                    type = 0;
                    updateStepText();
                    updateForgotVisibility();

                    setPin("");
                    attempts = 1;
                    break;
                }
                showWrongPin();
                break;
            case 3:
                // Confirm: a match stores the PIN and finishes; a mismatch, e.g. 1234 then 1243,
                // drops the first entry and restarts at create.
                if (pin.equals(savedPin)) {
                    setResult(Activity.RESULT_OK);
                    PinLockManager.current.setPasscode(pin);
                    attempts = 1;
                    finish();
                    break;
                }

                savedPin = "";
                setPin("");
                type = 0;
                updateStepText();
                updateForgotVisibility();

                showWrongPin();
                break;
            case 4:
                // Unlock: a correct PIN finishes with RESULT_OK and touches no other state here.
                if (PinLockManager.current.checkPasscode(pin)) {
                    setResult(Activity.RESULT_OK);
                    attempts = 1;
                    finish();
                    break;
                }
                showWrongPin();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In unlock mode back marks the challenge cancelled and closes every activity of the
        // task's affinity; in change or disable mode it closes only this screen; in create or
        // confirm mode it does nothing.
        boolean isFinishAffinity = 4 == type;
        if (isFinishAffinity) {
            if (4 == type) {
                PinLockManager.current.setPinChallengeCancelled(true);
            }
            finishAffinity();
        }
        boolean callNative = 2 == type ||
                1 == type;
        if (callNative) {
            super.onBackPressed();
        }
    }

    private void showWrongPin() {
        // Leaves type as the caller set it, so the user retries the current step.
        attempts++;
        runOnUiThread(new Thread() {
            @Override
            public final void run() {
                pin = "";
                pinView.refresh(pin.length());
                Animation anim = AnimationUtils.loadAnimation(PinLockActivity.this, R.anim.shake);

                keyboardView.startAnimation(anim);
            }
        });
    }

    private void setPin(String pin) {
        // Keeps the dot view in step with the entry's length.
        this.pin = pin;
        pinView.refresh(this.pin.length());
    }

    /**
     * Read by AppLockManager.onStarted to know whether an unlock screen is on display.
     */
    public final int getType() {
        return type;
    }

    public abstract void onForgotPin();

    @Override
    public void onClick(View v) {
        onForgotPin();
    }

    /**
     * Called from initLock when PinLockManager.current is null.
     */
    protected abstract void onLockMissing();
}
