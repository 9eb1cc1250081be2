/*
 * Writes and reads icon bitmaps as PNG files in the app's private storage, naming each file by
 * appending .png to the given name, so "abc" maps to "abc.png". Failures are logged and swallowed:
 * saveIcon returns silently and loadIcon returns null.
 */
package valnonix.apps.vd.data.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.application.MyApplication;

/** Saves and loads icons from FS files. */
public class IconStore {
	private static final String TAG = "f";
	// PNG is lossless
	private final static Bitmap.CompressFormat FORMAT = Bitmap.CompressFormat.PNG;
	
	public static void saveIcon(String filename, Bitmap icon) {
		FileOutputStream fos = null;
		try {
			// Mode 0 is Context.MODE_PRIVATE, which replaces any existing file of that name.
			fos = MyApplication.getInstance().openFileOutput(iconFileName(filename),
					/*mode = */0);
			icon.compress(FORMAT, 100, fos);
			fos.flush();
		} catch (Exception e) {
			"Can't save icon to filename: ".concat(String.valueOf(filename));
			Logger.i(TAG);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					fos = null;
				}
			}
		}
	}
	
	public static Bitmap loadIcon(String filename) {
		Bitmap result = null;
		FileInputStream fis = null;
		try {
			fis = MyApplication.getInstance().openFileInput(iconFileName(filename));
			// decodeStream returns null when the bytes can't be decoded, so result can be null
			// even when the file exists.
			result = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			// No icon file: result stays null
		} catch (Exception e) {
			"Can't load icon from filename: ".concat(String.valueOf(filename));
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

	public static void deleteIcon(String filename) {
		// deleteFile returns false when the file is absent or can't be removed; either case only
		// logs a warning.
		if (!MyApplication.getInstance().deleteFile(iconFileName(filename))) {
			new StringBuilder("Icon filename: ").append(filename).append(" can't be deleted");
			Logger.warn(TAG);
		}
	}

	private static String iconFileName(String filename) {
		return filename + ".png";
	}
}
