package valnonix.apps.adblock;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayDeque;

import valnonix.apps.libcommon.adblock.config.AdBlockConfig;
import valnonix.apps.vd.application.MyApplication;

/**
 * The manifest's MyApplication, whose ad-block tasks wait in a queue until the test runs them: the
 * start-up refresh would otherwise fetch the default EasyList row from its real address before the
 * test has pointed the row at the local server. Later ad-block tasks go through the same queue by
 * the code's own executor setting (AdBlockConfig.executor).
 */
public class AdblockTestApp extends MyApplication {
	private static final ArrayDeque<Runnable> held = new ArrayDeque<>();

	@Override
	public void onCreate() {
		// The queue is static, so tasks an earlier test's application left behind are dropped
		// before this application starts.
		held.clear();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		super.onCreate();
		// Only AsyncTasks started during start-up are held; later ones run the way Robolectric
		// normally runs them.
		ShadowPausedAsyncTask.overrideExecutor(null);
		AdBlockConfig.executor = held::add;
	}

	/** Runs the queued ad-block tasks, and those they queue, on this thread; then the main looper. */
	static void runTasks() {
		for (Runnable task; (task = held.poll()) != null; ) {
			task.run();
		}
		ShadowLooper.idleMainLooper();
	}
}
