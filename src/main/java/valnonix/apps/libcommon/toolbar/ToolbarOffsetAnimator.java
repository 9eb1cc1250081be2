/*
 * Offsets the container vertically, either at once with setTopMargin or over 250 ms with
 * animateTopMargin, whose frames call setTopMargin. measureHeight supplies the distance to offset
 * by. The container's layout params must be MarginLayoutParams, or the casts throw.
 */
package valnonix.apps.libcommon.toolbar;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

/**
 * Animates the top margin of the given view group.
 */
public final class ToolbarOffsetAnimator {

    private ViewGroup container;

    public ToolbarOffsetAnimator(ViewGroup container) {
        this.container = container;
    }

    /**
     * Each frame sets the start margin plus the interpolated share of the change, so going from 0
     * to -120 gives -60 at a fraction of 0.5. No animation starts when the margin already matches.
     */
    public final void animateTopMargin(final int topMargin, Interpolator interpolator) {
        final int startMargin = getTopMargin();
        final int delta = topMargin - startMargin;
        if (delta == 0)
            return;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                setTopMargin(startMargin + (int)(interpolatedTime * delta));
            }
        };
        a.setDuration(250);
        a.setInterpolator(interpolator);
        container.startAnimation(a);
    }

    public final void setTopMargin(int topMargin) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)container.getLayoutParams();
        p.setMargins(p.leftMargin, topMargin, p.rightMargin, p.bottomMargin);
        container.setLayoutParams(p);
    }

    public final int getTopMargin() {
        return ((ViewGroup.MarginLayoutParams)container.getLayoutParams()).topMargin;
    }

    /**
     * Before the first layout the measured height is 0, so the view is measured with zero specs,
     * which mean UNSPECIFIED, to get its natural height.
     */
    public final int measureHeight() {
        int height = container.getMeasuredHeight();
        if (height == 0) {
            container.measure(0, 0);
            height = container.getMeasuredHeight();
        }
        return height;
    }
}
