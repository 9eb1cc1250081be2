/*
 * Keeps raw filter list text in files named after the list plus ".filter", passing 3 * 1024 * 1024
 * = 3145728 bytes as the read limit; each method forwards to FileStorage.
 */
package valnonix.apps.libcommon.adblock.storage;

import valnonix.apps.libcommon.app.AppGlobals;

public class FilterStorage extends FileStorage {

	public FilterStorage() {
		super(AppGlobals.application, ".filter", 3 * 1024 * 1024,	FilterStorage.class.getSimpleName());
	}

	public final boolean hasFilter(String filename) {
		return exists(filename);
	}

	public final long getFilterLastModified(String filename) {
		return getLastModified(filename);
	}

	public final void saveFilter(String filename, String data) {
		saveText(filename, data);
	}

	public final String loadFilter(String filename) {
		return loadText(filename);
	}

	public final void deleteFilter(String filename) {
		delete(filename);
	}
}
