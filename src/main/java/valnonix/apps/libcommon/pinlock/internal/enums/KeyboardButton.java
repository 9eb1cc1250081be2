package valnonix.apps.libcommon.pinlock.internal.enums;

/**
 * The keys of the PIN keyboard; value is the digit typed, or -1 for the clear key.
 */
public enum KeyboardButton {
    BUTTON_0(0),
    BUTTON_1(1),
    BUTTON_2(2),
    BUTTON_3(3),
    BUTTON_4(4),
    BUTTON_5(5),
    BUTTON_6(6),
    BUTTON_7(7),
    BUTTON_8(8),
    BUTTON_9(9),
    /**
     * The clear key uses -1, a value no digit key can have.
     */
    BUTTON_CLEAR(-1);

    /**
     * The digit shown on the key, or -1 for clear.
     */
    public final int value;

    KeyboardButton(int value) {
        this.value = value;
    }
}
