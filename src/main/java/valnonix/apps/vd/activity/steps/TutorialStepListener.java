package valnonix.apps.vd.activity.steps;

/**
 * Callbacks a tutorial host uses to gate and drive page changes.
 */
public interface TutorialStepListener
{

	/**
	 * Reports whether the given page may be left.
	 */
	boolean canAdvance(int currentPage);

	void onSkip();

	void onNext();
}
