/*
 * Lays out a four-row, three-column PIN keypad in code and forwards each key press to a single
 * listener as a KeyboardButton. The constructor builds every key from LAYOUT. Each key carries its
 * KeyboardButton as its view tag, and onClick reads that tag back, so one click handler serves all
 * the keys.
 */
package valnonix.apps.libcommon.pinlock.internal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import valnonix.apps.libcommon.pinlock.internal.enums.KeyboardButton;
import valnonix.apps.libcommon.pinlock.internal.listeners.KeyboardButtonClickedListener;

/**
 * PIN keyboard built in code: rows 1-3, 4-6, 7-9, then an empty cell, 0 and the clear key.
 */
public class KeyboardView extends LinearLayout implements View.OnClickListener {
    /**
     * Read left to right in rows of three; the null entry is a blank cell.
     */
    private static final KeyboardButton[] LAYOUT = {
        KeyboardButton.BUTTON_1, KeyboardButton.BUTTON_2, KeyboardButton.BUTTON_3,
        KeyboardButton.BUTTON_4, KeyboardButton.BUTTON_5, KeyboardButton.BUTTON_6,
        KeyboardButton.BUTTON_7, KeyboardButton.BUTTON_8, KeyboardButton.BUTTON_9,
        null, KeyboardButton.BUTTON_0, KeyboardButton.BUTTON_CLEAR
    };

    private KeyboardButtonClickedListener listener;

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        buildKeys();
    }

    private void buildKeys() {
        LinearLayout row = null;
        for (int i = 0; i < LAYOUT.length; i++) {
            // Every third entry starts a new row. Because i starts at 0, row is set before its
            // first use. Zero height with weight 1 splits the view's height equally among the four
            // rows.
            if (i % 3 == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            }
            // Zero width with weight 1 gives the three keys of a row equal width.
            row.addView(createKey(LAYOUT[i]), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    private View createKey(KeyboardButton button) {
        View key;
        // The blank cell gets no tag and no listener, so it never reaches onClick.
        if (button == null) {
            return new View(getContext());
        } else if (button == KeyboardButton.BUTTON_CLEAR) {
            ImageButton clear = new ImageButton(getContext());
            clear.setImageResource(android.R.drawable.ic_input_delete);
            key = clear;
        } else {
            Button digit = new Button(getContext());
            digit.setText(String.valueOf(button.value));
            digit.setGravity(Gravity.CENTER);
            key = digit;
        }
        key.setTag(button);
        key.setOnClickListener(this);
        return key;
    }

    /**
     * Only one listener is kept; setting another replaces it.
     */
    public void setKeyboardButtonClickedListener(KeyboardButtonClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Presses made before a listener is set are dropped.
        if (listener != null) {
            listener.onButtonClicked((KeyboardButton) v.getTag());
        }
    }
}
