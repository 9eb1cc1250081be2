/*
 * Base class for storing named byte blobs as app-private files, where each name gets the subclass
 * suffix through toFileName. I/O failures are logged under the subclass tag and swallowed. A
 * failed save reports nothing to the caller, and a failed or missing load yields an empty array,
 * which loadText turns into an empty string.
 */
package valnonix.apps.libcommon.adblock.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

import valnonix.apps.libcommon.io.StreamUtils;
import valnonix.apps.libcommon.log.Logger;

public abstract class FileStorage {

	protected Context context;
	private String suffix;
	private int maxSize;
	private String tag;

	public FileStorage(Context context, String suffix, int maxSize, String tag) {
		this.context = context;
		this.suffix = suffix;
		this.maxSize = maxSize;
		this.tag = tag;
	}

	protected final void saveText(String name, String data) {
		// getBytes here and new String in loadText both use the platform default charset, so the
		// two stay matched.
		saveBytes(name, data.getBytes());
	}

	protected final void saveBytes(String name, byte[] data) {
		FileOutputStream outStream = null;
		try {
			// MODE_PRIVATE without MODE_APPEND replaces any earlier file with the same name.
			outStream = context.openFileOutput(toFileName(name), Context.MODE_PRIVATE);
			StreamUtils.writeBytes(outStream, data);
		} catch (Exception e) {
			"Can't save data to filename: ".concat(String.valueOf(name));
			Logger.info(tag);
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	protected final String loadText(String name) {
		return new String(loadBytes(name));
	}

	protected final byte[] loadBytes(String name) {
		FileInputStream inStream = null;
		try {
			inStream = context.openFileInput(toFileName(name));
			// The subclass's maxSize is passed here as the read limit.
			return StreamUtils.readBytes(inStream, maxSize);
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			"Can't load data from filename: ".concat(String.valueOf(name));
			Logger.info(tag);
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {
				}
			}
		}
		// A missing file falls through here silently, with no log line.
		return new byte[0];
	}

	protected final boolean exists(String name) {
		String[] files = context.fileList();
		return (files != null && files.length > 0 && Arrays.asList(files).contains(toFileName(name)));
	}

	/**
	 * File.lastModified returns 0 when the file does not exist.
	 */
	protected final long getLastModified(String name) {
		return new File(context.getFilesDir(), toFileName(name)).lastModified();
	}

	protected final void delete(String name) {
		context.deleteFile(toFileName(name));
	}

	protected final String toFileName(String name) {
		return name + suffix;
	}
}
