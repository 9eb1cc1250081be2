package valnonix.apps.libcommon.pinlock.internal.listeners;

import valnonix.apps.libcommon.pinlock.internal.enums.KeyboardButton;

/**
 * Told of every key pressed on the PIN keyboard.
 */
public interface KeyboardButtonClickedListener {
    /**
     * Gets every key with a listener, including BUTTON_CLEAR; never null, since the empty cell has
     * no click listener.
     */
    void onButtonClicked(KeyboardButton button);
}
