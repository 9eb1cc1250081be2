package valnonix.apps.vd.activity.steps;

/**
 * Callbacks a scroll gesture uses to move, show and hide the toolbar.
 */
public interface TutorialStepListener
{

	/**
	 * Moves the toolbar by the given distance and reports whether it moved.
	 */
	boolean scrollToolbarBy(int distance);

	void hideToolbar();

	void showToolbar();
}
