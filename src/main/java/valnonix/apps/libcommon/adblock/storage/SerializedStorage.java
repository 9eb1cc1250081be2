/*
 * Caches parsed filter data in three app-private files with the ".adb_ser" suffix: a version
 * marker, the filter bytes and the Java-serialized list of filter URLs. Each file has its own
 * save, load, exists and delete methods. A missing or unreadable file gives -1, an empty array or
 * an empty list.
 */
package valnonix.apps.libcommon.adblock.storage;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.libcommon.log.Logger;

public class SerializedStorage extends FileStorage {

	private static final String logTag = "c";

	// size of a long in bytes
	private static final int LONG_BYTES = 8;

	public SerializedStorage() {
		super(AppGlobals.application, ".adb_ser", 6 * 1024 * 1024, logTag);
	}

	public final void saveVersion() {
		ByteBuffer buffer = ByteBuffer.allocate(LONG_BYTES);
		// The version marker is the long 1 written as 8 big-endian bytes, which is ByteBuffer's
		// default order.
		buffer.putLong(1);
		saveBytes("serialized_version", buffer.array());
	}

	public final long loadVersion() {
		ByteBuffer buffer = ByteBuffer.allocate(LONG_BYTES);
		byte[] data = loadBytes("serialized_version");
		// loadBytes returns a missing file as an empty array, so this length check is what maps
		// that case to -1.
		if (data == null || data.length < LONG_BYTES) {
			return -1;
		}
		buffer.put(data);
		((Buffer) buffer).flip();
		// The flip above resets the position to 0, so getLong reads back the 8 bytes just put.
		return buffer.getLong();
	}
	
	public final boolean hasVersion() {
		return super.exists("serialized_version");
	}
	
	public final void deleteVersion() {
		super.delete("serialized_version");
	}

	public final void saveFilters(byte[] data) {
		saveBytes("serialized_filters", data);
	}
	
	public final byte[] loadFilters() {
		return loadBytes("serialized_filters");
	}
	
	public final boolean hasFilters() {
		return super.exists("serialized_filters");
	}
	
	public final void deleteFilters() {
		super.delete("serialized_filters");
	}

	public final void saveFilterUrls(List<String> filterUrls) {
		FileOutputStream outStream = null;
		try {
			outStream 	= 	context.openFileOutput(
					toFileName("serialized_filters_urls"), Context.MODE_PRIVATE);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(outStream);
			// Standard Java serialization is used, so the list passed in must be Serializable, or
			// the write fails and is only logged.
			objectOutputStream.writeObject(filterUrls);
			objectOutputStream.flush();
		} catch (Exception e) {
			Logger.info(logTag);
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public final List<String> loadFilterUrls() {
		FileInputStream inStream = null;
		try {
			inStream = context.openFileInput(
					toFileName("serialized_filters_urls"));
			ObjectInputStream objectInStream = new ObjectInputStream(inStream);
			// The cast is unchecked; a missing file or a failed read falls through to the empty
			// ArrayList below.
			return (List<String>)objectInStream.readObject();
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			Logger.info(logTag);
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {
				}
			}
		}
		return new ArrayList<String>();
	}

	public final void deleteFilterUrls() {
		super.delete("serialized_filters_urls");
	}
}
