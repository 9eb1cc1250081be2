/*
 * Wires the tutorial banner found in a root view. Tapping the banner opens the tutorial and marks
 * it shown, while its close button only hides it. Both paths hide the banner with a slide-down
 * animation and record the dismissal in the tutorial preferences.
 */
package valnonix.apps.vd.util;

import android.view.View;
import android.view.animation.AnimationUtils;

import valnonix.apps.vd.R;

public final class TutorialButton {

	public View tutorialButton;

	public TutorialButton(View root) {
		tutorialButton = root.findViewById(R.id.tutorialButton);
		tutorialButton.setOnClickListener(new TutorialClickListener());
		tutorialButton.findViewById(R.id.closeButton).setOnClickListener(new CloseClickListener());
	}

	final class TutorialClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// WAS_TUTORIAL_SHOWN_KEY is read before markTutorialShown runs, so it holds the value
			// from before this tap.
			Navigator.openTutorial(tutorialButton.getContext(),
					TutorialPrefs.getPrefs().getBoolean("WAS_TUTORIAL_SHOWN_KEY", false));

			TutorialPrefs.markTutorialShown();
			disappearTutorialButton();
		}
	}

	final class CloseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			disappearTutorialButton();
		}
	}

	private void disappearTutorialButton() {
		tutorialButton.setVisibility(View.GONE);
		tutorialButton.startAnimation(
				AnimationUtils.loadAnimation(tutorialButton.getContext(), R.anim.anim_tutorial_button_to_bottom_disappear));
		TutorialPrefs.getPrefs().edit().putBoolean("WAS_TUTORIAL_BUTTON_DISMISSED_KEY", true).apply();
	}

}
