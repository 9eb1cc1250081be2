package valnonix.apps.vd.progress;

/**
 * Page-load progress shown in the toolbar. hide() keeps it hidden through later updates until
 * show() is called again.
 */
public interface ProgressIndicator {

	void show();

	void hide();

	void updateProgress(int progress);
}
