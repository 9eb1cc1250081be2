/*
 * Shows PIN progress as a row of dots. setPinLength creates one empty child view per digit, and
 * refresh paints each child's background filled or hollow. The filled count is kept, so after a
 * change of length the new dots are painted with the same progress.
 */
package valnonix.apps.libcommon.pinlock.internal.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of round dots, one per PIN digit; the first refresh(count) dots are filled.
 */
public class PinCodeRoundView extends LinearLayout {
    private int filledCount;

    public PinCodeRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setPinLength(int pinLength) {
        removeAllViews();
        int size = dp(14);
        int margin = dp(8);
        for (int i = 0; i < pinLength; i++) {
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            addView(new View(getContext()), params);
        }
        // Reapplies the last count, so dots rebuilt after typing still show the digits already
        // entered.
        refresh(filledCount);
    }

    public void refresh(int filledCount) {
        this.filledCount = filledCount;
        int color = dotColor();
        // Each dot gets a new oval outlined 1dp in the theme color. With a count of 2 and four
        // dots, dots 0 and 1 are filled and 2 and 3 are transparent. A count above the number of
        // dots fills them all, and zero or less fills none.
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setStroke(dp(1), color);
            dot.setColor(i < filledCount ? color : Color.TRANSPARENT);
            getChildAt(i).setBackground(dot);
        }
    }

    private int dotColor() {
        TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // The finally block recycles the array even if getColor throws. Dark gray is used when the
        // theme lacks the attribute.
        try {
            return a.getColor(0, Color.DKGRAY);
        } finally {
            a.recycle();
        }
    }

    private int dp(int value) {
        // The cast truncates: 14dp at density 2.625 gives 36.75, so 36 pixels.
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
