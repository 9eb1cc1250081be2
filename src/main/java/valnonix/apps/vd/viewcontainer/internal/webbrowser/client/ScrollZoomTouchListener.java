/*
 * Keeps a baseline Y and a running sum of accepted scroll steps for each gesture, driven by the
 * first pointer's down, move, up and cancel events, while a ScaleGestureDetector sees every event
 * to track pinch state. When the gesture ends, the sign of the sum decides whether the toolbar is
 * shown or hidden, and the start of a pinch applies it early.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import valnonix.apps.libcommon.display.DisplayUtils;
import valnonix.apps.vd.activity.steps.TutorialStepListener;

/**
 * Turns vertical drags on a view into scroll steps, ignoring movement during pinch zoom.
 */
public final class ScrollZoomTouchListener implements View.OnTouchListener {
	/**
	 * Dead zone in pixels: movement within 10dp of the baseline produces no scroll, and larger
	 * movement is reduced by this amount.
	 */
	private static final int				SCROLL_THRESHOLD	= DisplayUtils.dpToPx(10);

	private ScaleGestureDetector			scaleDetector;
	private TutorialStepListener	scrollHandler;

	private int								startY;
	private int								accumulatedScroll;
	private boolean							scaling;
	private boolean							ignoreScroll;

	public ScrollZoomTouchListener(Context context, TutorialStepListener scrollHandler) {
		this.scrollHandler = scrollHandler;

		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		reset();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (!view.hasFocus()) {
			view.requestFocus();
		}

		scaleDetector.onTouchEvent(event);

		if (event.getActionIndex() == 0) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				startTouch(event);
				resetFlags();
			}
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				// During a pinch, and on the first move after one, the baseline is reset so that
				// the jump in finger position is not read as a scroll.
				if (scaling || ignoreScroll) {
					startTouch(event);
					ignoreScroll = false;
				} else {
					int currentY = (int) event.getY(0);
					int deltaY = currentY - startY;

					int scroll = 0;
					// Example at 3x density, where the threshold is 30px: startY 100 and currentY
					// 160 give deltaY 60 and scroll 30, while currentY 50 gives deltaY -50 and
					// scroll -20.
					if (Math.abs(deltaY) > SCROLL_THRESHOLD) {
						if (deltaY >= 0) {
							scroll = deltaY - SCROLL_THRESHOLD;
						} else {
							scroll = deltaY + SCROLL_THRESHOLD;
						}
					}
					if (scroll != 0) {
						// If the handler refuses the scroll, the baseline moves to the current
						// position and the running sum is cleared.
						if (scrollHandler.scrollToolbarBy(scroll)) {
							accumulatedScroll += scroll;
						} else {
							startTouch(event);
						}
					}
				}
			}
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				endGesture();
			}
			if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				endGesture();
			}
		}
		// Returning false leaves the event unconsumed, so the view still handles it.
		return false;
	}

	private void endGesture() {
		flushScroll();
		reset();
	}

	private void flushScroll() {
		if (accumulatedScroll > 0) {
			scrollHandler.showToolbar();
		}
		if (accumulatedScroll < 0) {
			scrollHandler.hideToolbar();
		}
	}

	private void reset() {
		startY = 0;
		accumulatedScroll = 0;
		resetFlags();
	}

	private void startTouch(MotionEvent event) {
		startY = (int) event.getY(0);
		accumulatedScroll = 0;
	}

	private void resetFlags() {
		scaling = false;
		ignoreScroll = false;
	}

	private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Scroll gathered before the pinch is applied first, and moves are then ignored until
			// onScaleEnd.
			flushScroll();
			scaling = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			scaling = false;
			ignoreScroll = true;
		}
	}
}
