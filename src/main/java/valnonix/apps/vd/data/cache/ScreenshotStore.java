package valnonix.apps.vd.data.cache;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.application.MyApplication;

/** Locates and loads tab screenshots from FS files.*/
public final class ScreenshotStore {
	/**
	 * Shares the tag derived from IconStore's class name.
	 */
	public static final String TAG = IconStore.class.getSimpleName();
	// PNG is lossless
	public final static Bitmap.CompressFormat FORMAT = Bitmap.CompressFormat.PNG;
	
	/** @return either {@link Configuration#ORIENTATION_PORTRAIT} or {@link Configuration#ORIENTATION_LANDSCAPE} */
	public static int orientationFor(int tabId) {
		// Portrait wins when both orientation files exist.
		if (screenshotFile(tabId, Configuration.ORIENTATION_PORTRAIT).exists()) {
			return Configuration.ORIENTATION_PORTRAIT;
		}
		// Falls back to landscape when no portrait screenshot exists
		return Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/** @return decoded screenshot or null */
	public static Bitmap loadScreenshot(int tabId) {
		Bitmap result = null;
		FileInputStream fis = null;
		try {
			// If neither file exists this opens the landscape path and fails with
			// FileNotFoundException, giving null.
			fis = new FileInputStream(screenshotFile(tabId, orientationFor(tabId)));
			result = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			// No screenshot file for this tab: result stays null
		} catch (Exception e) {
			"Can't load screenshot for: ".concat(String.valueOf(tabId));
			Logger.i(TAG);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					fis = null;
				}
			}
		}
		return result;
	}

	public static File getDirectory() {
		// getExternalFilesDir can return null when external storage is unavailable; File then
		// resolves the name relative to the working directory.
		return new File(MyApplication.getInstance().getExternalFilesDir(null), ".tab_screen_shots");
	}
	
	public static File screenshotFile(int tabId, int orientation) {
		// Any value other than portrait maps to the landscape suffix, e.g. tab 3 gives
		// "3_landscape.png".
		String orientationSuffix = (orientation == Configuration.ORIENTATION_PORTRAIT)
			? "_portrait" : "_landscape";
		return new File(getDirectory(), tabId + orientationSuffix + ".png");
	}
}
