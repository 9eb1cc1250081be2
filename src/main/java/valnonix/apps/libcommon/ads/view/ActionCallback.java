package valnonix.apps.libcommon.ads.view;

/**
 * Generic callback
 */
public interface ActionCallback {
	/**
	 * Run action
	 */
	void run();
}
