package valnonix.apps.libcommon.screen;

import android.view.View;

/**
 * Runs {@link ScreenCapture#capture(View)} later, e.g. posted to a Handler.
 */
public final class ScreenCaptureTask implements Runnable {
    private final ScreenCapture capture;
    /**
     * Held until the task runs, so the task keeps this view alive while it waits.
     */
    private final View view;

    public ScreenCaptureTask(ScreenCapture capture, View view) {
        this.capture = capture;
        this.view = view;
    }

    @Override
    public final void run() {
        capture.capture(view);
    }
}
