/*
 * Application class that sets up process-wide state at start-up and reacts when the app moves
 * between foreground and background. The constructor stores the singleton returned by getInstance.
 * onCreate fills the global preferences and activity tracking, starts ads, sets up ad-block
 * storage, and starts filter and miner list updates when each is enabled. It then enforces the pin
 * lock and sends a start action to DownloadService. The foreground and background callbacks resume
 * or pause WebView timers and update the foreground flag. Entering the foreground also notifies
 * DownloadService.
 */
package valnonix.apps.vd.application;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;

import valnonix.apps.libcommon.adblock.MinerBlockManager;
import valnonix.apps.libcommon.adblock.AdBlockManager;
import valnonix.apps.libcommon.adblock.filter.FilterListUpdater;
import valnonix.apps.libcommon.adblock.filter.MinerListUpdater;
import valnonix.apps.libcommon.ads.AdMobConfig;
import valnonix.apps.libcommon.app.ActivityStateProvider;
import valnonix.apps.libcommon.app.ActivityTracker;
import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.libcommon.app.BackgroundExecutors;
import valnonix.apps.libcommon.app.callbacks.ForegroundListener;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.media.MediaStoreHelper;
import valnonix.apps.libcommon.webview.WebViewTimers;
import valnonix.apps.vd.adblock.AdBlockSubscriptionStore;
import valnonix.apps.vd.adblock.AdBlockWhitelistStore;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.download.DownloadActions;
import valnonix.apps.vd.download.DownloadController;
import valnonix.apps.vd.download.DownloadService;
import valnonix.apps.vd.pinlock.PinLockController;

public class MyApplication extends Application implements ForegroundListener, ActivityStateProvider
{

	private static final String TAG = "MyApplication";

	/**
	 * Set in the constructor, so getInstance works even before onCreate has run.
	 */
	private static MyApplication instance;

	public ActivityTracker activityTracker;

	private boolean foreground = true;
	/**
	 * Public and reset to false in onCreate.
	 */
	public boolean quitting = false;

	private MediaStoreHelper mediaStoreHelper;

	public MyApplication()
	{
		instance = this;
	}

	public static MyApplication getInstance()
	{
		// Fails fast if called before the framework has constructed the application object.
		if (instance == null)
			throw new RuntimeException("Application instance is null");

		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// disable HTTP keep-alive for URL connections
		System.setProperty("http.keepAlive", "false");

		Logger.setTagPrefix("VD_");

		// These globals are set only when still empty, so values that are already set are never
		// overwritten.
		if (AppGlobals.application == null)
		{
			AppGlobals.application = this;
			AppGlobals.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		}

		// A single lifecycle callback registry is created and registered once per process.
		if (ActivityTracker.registry == null)
		{
			ActivityTracker.registry = new ActivityTracker.ActivityCallbackRegistry();
			registerActivityLifecycleCallbacks(ActivityTracker.registry);
		}

		activityTracker = new ActivityTracker();
		// Passes this object, which is both the ForegroundListener and the ActivityStateProvider.
		ActivityTracker.register(this);

		foreground = true;
		quitting = false;

		AdMobConfig.getInstance();
		MobileAds.initialize(this, AdMobConfig.getApplicationId());

		AdBlockManager.builder();
		// The executor and both stores are assigned before any AdBlockManager or list updater is
		// created below.
		valnonix.apps.libcommon.adblock.config.AdBlockConfig.executor = BackgroundExecutors.asyncTaskExecutor;
		valnonix.apps.libcommon.adblock.config.AdBlockConfig.subscriptionStorage = new AdBlockSubscriptionStore();
		valnonix.apps.libcommon.adblock.config.AdBlockConfig.whitelistStorage = new AdBlockWhitelistStore();

		if (new AdBlockManager().policy.isEnabled())
		{
			Logger.logEnabled(AdBlockManager.TAG);

			new FilterListUpdater(); // creates instance
			FilterListUpdater.startFullUpdate();
		}

		if (new MinerBlockManager().minerPolicy.isEnabled())
		{
			Logger.logEnabled(MinerBlockManager.TAG);

			new MinerListUpdater(); // creates instance
			MinerListUpdater.refreshMinerList();
		}

		PinLockController.enforcePinLock();

		DownloadController downloadController = new DownloadController();
		// The intent carries the start action with no data URI and names DownloadService
		// explicitly.
		downloadController.startService(new Intent(DownloadActions.ACTION_DOWNLOAD_ON_APPLICATION_START, null, downloadController.context, DownloadService.class));
	}

	@Override
	public final void onForeground()
	{
		Logger.logCall(TAG);

		WebViewTimers.resumeTimers(this);

		// Each time the app enters the foreground, DownloadService gets its own action, so it can
		// react to the switch.
		DownloadController downloadController = new DownloadController();
		downloadController.startService(new Intent(DownloadActions.ACTION_DOWNLOAD_ON_APPLICATION_ENTER_FOREGROUND, null, downloadController.context, DownloadService.class));

		foreground = true;
	}

	@Override
	public final void onBackground()
	{
		Logger.logCall(TAG);

		WebViewTimers.pauseTimers(this);

		foreground = false;
	}

	@Override
	public final boolean isInForeground()
	{
		return foreground;
	}

	@Override
	public final boolean isVisible()
	{
		return quitting;
	}

	public final MediaStoreHelper getMediaStoreHelper()
	{
		// Built on the first call and reused after that.
		if (mediaStoreHelper == null)
			mediaStoreHelper = new MediaStoreHelper(this, new GalleryScanGate());
		return mediaStoreHelper;
	}

	public static SharedPreferences getPreferences()
	{
		return AppGlobals.sharedPreferences;
	}

	/**
	 * Checked on every call, so changes to the gallery or pin lock setting take effect without
	 * rebuilding the helper. Scanning is allowed only when gallery updates are on and the pin lock
	 * is off.
	 */
	private static final class GalleryScanGate implements MediaStoreHelper.MediaScanGate
	{
		@Override
		public final boolean isEnabled()
		{
			return AppSettings.isUpdateGallery() && !PinLockController.isPinLockEnabled();
		}
	}
}
