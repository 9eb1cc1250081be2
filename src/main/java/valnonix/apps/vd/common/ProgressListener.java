package valnonix.apps.vd.common;

/**
 * Follows a background job that handles items one by one: start, each item, then finish.
 */
public interface ProgressListener<T> {
	void start();

	/**
	 * Called once for each item, after start and before finish.
	 */
	void progress(T item);

	void finish();
}
