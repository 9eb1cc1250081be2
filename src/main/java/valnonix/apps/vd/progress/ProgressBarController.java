/*
 * Shows the bar only while progress is strictly between 0 and max, and only when the show state is
 * set. hide makes the bar invisible and keeps it that way through later updates until show is
 * called.
 */
package valnonix.apps.vd.progress;

import android.view.View;
import android.widget.ProgressBar;

public final class ProgressBarController implements ProgressIndicator {

	private ProgressBar progressBar;

	private boolean visible;

	public ProgressBarController(ProgressBar progressBar) {
		super();
		this.progressBar = progressBar;
		this.visible = true;
	}

	@Override
	public void show() {
		// Leaves the view as it is; the bar reappears on the next updateProgress whose value is in
		// range.
		visible = true;
	}

	@Override
	public void hide() {
		visible = false;
		makeInvisible();
	}

	private void makeInvisible() {
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void updateProgress(int progress) {
		progressBar.setProgress(progress);
		// With max 100, a progress of 0 or 100 hides the bar, while 50 shows it if the show state
		// is set.
		boolean visible = progressBar.getProgress() > 0 && progressBar.getProgress() < progressBar.getMax();
		if (visible) {
			if (this.visible) {
				progressBar.setVisibility(View.VISIBLE);
			}
		} else {
			makeInvisible();
		}
	}

}
