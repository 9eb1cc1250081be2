/*
 * Static getters and setters for the app's preferences, backed by a SettingsStore over the shared
 * preferences. Class loading does the setup in source order: the first static block builds the
 * store, the default fields read resources, and the second static block saves the download root if
 * it is missing. Enum settings are read back by constant name and fall back to a fixed choice when
 * the stored value is missing or invalid. Flags for dismissed messages can be set but never
 * cleared.
 */
package valnonix.apps.vd.common;

import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.libcommon.settings.SettingsStore;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.util.AlbumFolder;

public final class AppSettings
{
	private static final SettingsStore store;

	/**
	 * Java runs static initializers in source order, so the store exists before the defaults below
	 * and before the later static block that uses it. The class must first be loaded after
	 * AppGlobals.application and its preferences are set.
	 */
	static
	{
		// fails early when the application instance is not created yet
		MyApplication.getInstance();
		store = new SettingsStore(MyApplication.getPreferences());
	}

	/**
	 * Defaults come from resources once, at class load. The numeric defaults are kept as strings
	 * and passed to store.getInt as they are.
	 */
	private static final String defaultStartPage = AppGlobals.application.getString(R.string.browserStartPageDialogDefaultValue);
	private static final String defaultHistorySize = AppGlobals.application.getString(R.string.browserHistorySizeDefaultValue);
	private static final String defaultUserAgent = AppGlobals.application.getString(R.string.browserUserAgentDefaultValue);
	private static final String desktopUserAgent = AppGlobals.application.getString(R.string.browserUserAgentDesktopValue);
	private static final boolean defaultShowDownloadDialog = AppGlobals.getBooleanResource(R.bool.browserShowDownloadDialogDefaultValue);
	private static final boolean defaultSaveTabs = AppGlobals.getBooleanResource(R.bool.browserSaveTabsDefaultValue);
	private static final boolean defaultClearDataOnExit = AppGlobals.getBooleanResource(R.bool.browserClearDataOnExitDefaultValue);

	private static final boolean defaultShowUndoDelete = AppGlobals.getBooleanResource(R.bool.fileShowUndoDeleteDefaultValue);
	private static final boolean defaultShowCurrentFilePath = AppGlobals.getBooleanResource(R.bool.fileShowCurrentFilePathDefaultValue);
	private static final boolean defaultShowHiddenFiles = AppGlobals.getBooleanResource(R.bool.fileShowHiddenFilesDefaultValue);
	private static final boolean defaultUpdateGallery = AppGlobals.getBooleanResource(R.bool.fileUpdateGalleryDefaultValue);

	private static final String defaultMaxActiveDownloads = AppGlobals.application.getString(R.string.downloadMaxActiveDownloadsValue);
	private static final String defaultMaxConnections = AppGlobals.application.getString(R.string.downloadMaxConnectionsDefaultValue);
	private static final String defaultBatteryThreshold = AppGlobals.application.getString(R.string.downloadBatteryThresholdDefaultValue);
	private static final boolean defaultShowProgressNotification = AppGlobals.getBooleanResource(R.bool.downloadShowProgressNotificationDefaultValue);
	private static final boolean defaultShowFinishNotification = AppGlobals.getBooleanResource(R.bool.downloadShowFinishNotificationDefaultValue);
	private static final boolean defaultVibrateOnFinish = AppGlobals.getBooleanResource(R.bool.downloadVibrateOnFinishDefaultValue);
	private static final boolean defaultShowErrorNotification = AppGlobals.getBooleanResource(R.bool.downloadShowErrorNotificationDefaultValue);
	private static final boolean defaultVibrateOnError = AppGlobals.getBooleanResource(R.bool.downloadVibrateOnErrorDefaultValue);
	private static final boolean defaultPersonalizeAds = AppGlobals.getBooleanResource(R.bool.userConsentSettingsPersonalizeAdsDefaultValue);

	public static enum GeolocationHandling
	{
		ALLOW, ASK, DENY
	}

	public static enum PopupHandling
	{
		OPEN_IN_NEW_TAB, ASK, BLOCK_AND_SHOW_MSG, BLOCK
	}

	public static enum DownloadInterface
	{
		ONLY_WIFI, ANY
	}

	/**
	 * Pins the download root on first load. If the key is missing, the album path is resolved and
	 * written, so later changes to the album path no longer move the root.
	 */
	static
	{
		if (!store.contains("downloadDirectoryRoot"))
			setDownloadDirectoryRoot(getDownloadDirectoryRoot());
	}

	public static boolean isFirstLaunch()
	{
		return !store.getBoolean("wasApplicationLaunched", false);
	}

	public static void markLaunched()
	{
		store.putBoolean("wasApplicationLaunched", true);
	}

	/**
	 * Trace: a stored "Example.COM" becomes "example.com", which has no scheme, so withHttpScheme
	 * adds one. On Android P and later, a stored http URL first has its scheme stripped and then
	 * goes through the same add-scheme step. The whole string is lowercased, path included.
	 */
	public static String getBrowserStartPage()
	{
		String startPage = store.getString("browserStartPage", defaultStartPage);
		startPage = startPage.toLowerCase();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			if (UrlUtils.isHttpUrl(startPage))
				startPage = UrlUtils.stripScheme(startPage);

		if (UrlUtils.hasScheme(startPage))
			return startPage;
		else
			return UrlUtils.withHttpScheme(startPage);
	}

	/**
	 * A history size of zero or less turns history off.
	 */
	public static boolean hasHistory()
	{
		return getHistorySize() > 0;
	}

	public static int getHistorySize()
	{
		return store.getInt("browserHistorySize", defaultHistorySize);
	}

	public static PopupHandling getPopupHandling()
	{
		// The stored text must match a constant name exactly. An empty default, an unknown name or
		// any other exception falls back to ASK.
		try
		{
			return PopupHandling.valueOf(store.getString("browserPopupHandling", ""));
		}
		catch (Exception ex)
		{
			return PopupHandling.ASK;
		}
	}

	public static GeolocationHandling getGeolocationHandling()
	{
		try
		{
			return GeolocationHandling.valueOf(store.getString("browserGeolocationRequestHandling", ""));
		}
		catch (Exception ex)
		{
			return GeolocationHandling.ASK;
		}
	}

	public static String getUserAgent()
	{
		return store.getString("browserUserAgent", defaultUserAgent);
	}

	/**
	 * Compares the stored agent with the resource values exactly, so a custom agent is neither the
	 * default nor the desktop one.
	 */
	public static boolean isDefaultUserAgent()
	{
		return getUserAgent().equals(defaultUserAgent);
	}

	public static boolean isDesktopUserAgent()
	{
		return getUserAgent().equals(desktopUserAgent);
	}

	private static void setUserAgent(String userAgent)
	{
		store.putString("browserUserAgent", userAgent);
	}

	/**
	 * Any agent that is not the desktop one, a custom one included, switches to desktop. Desktop
	 * switches back to the default.
	 */
	public static void toggleUserAgent()
	{
		if (isDesktopUserAgent())
			setUserAgent(defaultUserAgent);
		else
			setUserAgent(desktopUserAgent);
	}

	public static boolean isSaveTabs()
	{
		return store.getBoolean("browserSaveTabs", defaultSaveTabs);
	}

	public static boolean isShowDownloadDialog()
	{
		return store.getBoolean("browserShowDownloadDialog", defaultShowDownloadDialog);
	}

	public static boolean isClearDataOnExit()
	{
		return store.getBoolean("browserClearDataOnExit", defaultClearDataOnExit);
	}

	public static boolean isShowUndoDelete()
	{
		return store.getBoolean("fileShowUndoDelete", defaultShowUndoDelete);
	}

	public static boolean isShowCurrentFilePath()
	{
		return store.getBoolean("fileShowCurrentFilePath", defaultShowCurrentFilePath);
	}

	public static boolean isShowHiddenFiles()
	{
		return store.getBoolean("fileShowHiddenFiles", defaultShowHiddenFiles);
	}

	public static boolean isUpdateGallery()
	{
		return store.getBoolean("fileUpdateGallery", defaultUpdateGallery);
	}

	public static int getMaxActiveDownloads()
	{
		return store.getInt("downloadMaxActiveDownloads", defaultMaxActiveDownloads);
	}

	public static void setMaxActiveDownloads(int max)
	{
		store.putInt("downloadMaxActiveDownloads", max);
	}

	public static int getMaxConnections()
	{
		return store.getInt("downloadMaxConnections", defaultMaxConnections);
	}

	public static void setMaxConnections(int maxConnections)
	{
		store.putInt("downloadMaxConnections", maxConnections);
	}

	public static int getBatteryThreshold()
	{
		return store.getInt("downloadBatteryThreshold", defaultBatteryThreshold);
	}

	public static void setDownloadDirectoryRoot(String path)
	{
		store.putString("downloadDirectoryRoot", path);
	}

	public static boolean isShowProgressNotification()
	{
		return store.getBoolean("downloadShowProgressNotification", defaultShowProgressNotification);
	}

	public static boolean isShowFinishNotification()
	{
		return store.getBoolean("downloadShowFinishNotification", defaultShowFinishNotification);
	}

	public static boolean isVibrateOnFinish()
	{
		return store.getBoolean("downloadVibrateOnFinish", defaultVibrateOnFinish);
	}

	public static boolean isShowErrorNotification()
	{
		return store.getBoolean("downloadShowErrorNotification", defaultShowErrorNotification);
	}

	public static boolean isVibrateOnError()
	{
		return store.getBoolean("downloadVibrateOnError", defaultVibrateOnError);
	}

	public static boolean isPersonalizeAds()
	{
		return store.getBoolean("userConsentSettingsPersonalizeAds", defaultPersonalizeAds);
	}

	public static String getDownloadDirectoryRoot()
	{
		// A null default means a missing key falls through to the album path on every call.
		String downloadDirectoryRoot = store.getString("downloadDirectoryRoot", (String) null);

		if (downloadDirectoryRoot != null)
			return downloadDirectoryRoot;
		else
			return AlbumFolder.getAlbumPath();
	}

	public static DownloadInterface getDownloadInterface()
	{
		try
		{
			// An empty or unrecognized stored value gives ONLY_WIFI.
			return DownloadInterface.valueOf(store.getString("downloadInterface", ""));
		}
		catch (Exception ex)
		{
			return DownloadInterface.ONLY_WIFI;
		}
	}

	/**
	 * Shown by default until disableShowPowerSavingOnMsg is called.
	 */
	public static boolean isShowPowerSavingOnMsg()
	{
		return store.getBoolean("showPowerSavingOnMsg", true);
	}

	public static void disableShowPowerSavingOnMsg()
	{
		store.putBoolean("showPowerSavingOnMsg", false);
	}

	public static boolean isCancelledStorageNotMountedMsg()
	{
		return store.getBoolean("cancelledStorageNotMountedMsg", false);
	}

	public static void setCancelledStorageNotMountedMsg()
	{
		store.putBoolean("cancelledStorageNotMountedMsg", true);
	}

	public static boolean isCancelledSdCardNeedsRootMsg()
	{
		return store.getBoolean("cancelledSdCardNeedsRootMsg", false);
	}

	public static void setCancelledSdCardNeedsRootMsg()
	{
		store.putBoolean("cancelledSdCardNeedsRootMsg", true);
	}

	public static boolean isCancelledStoragePermissionMsg()
	{
		return store.getBoolean("cancelledStoragePermissionMsg", false);
	}

	public static void setCancelledStoragePermissionMsg()
	{
		store.putBoolean("cancelledStoragePermissionMsg", true);
	}

	/**
	 * True if the path equals, or lies under, any stored location. For example, "/sd/Movies/a.mp4"
	 * with "/sd/Movies" stored is true. An empty set gives false.
	 */
	public static boolean isUnderCancelledDeleteLocation(String filePath)
	{
		File file = new File(filePath);
		for (String cancelledLocation : getCancelledDeleteLocations())
		{
			if (FilePaths.isSameOrSubPath(file, new File(cancelledLocation)))
				return true;
		}
		return false;
	}

	public static void addCancelledDeleteLocation(String dir)
	{
		// A directory that is already in the set is not added twice. The set is written back
		// through the raw preferences editor, and apply() saves it without waiting for the write.
		Set<String> locations = getCancelledDeleteLocations();
		locations.add(dir);

		SharedPreferences.Editor editor = store.prefs.edit();
		editor.putStringSet("cancelledDeleteFilesMsgLocations", locations);
		editor.apply();
	}

	private static Set<String> getCancelledDeleteLocations()
	{
		// A new empty set is the default on each call, so an absent key gives an empty set.
		HashSet<String> defaults = new HashSet<>();
		return store.getStringSet("cancelledDeleteFilesMsgLocations", defaults);
	}
}
