/*
 * Copies the first column of every cursor row into a list, in cursor order, then closes the
 * cursor, so the caller must not use the cursor afterwards.
 */
package valnonix.apps.vd.download.dbwrite;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class WhitelistMapper {

	public static List<String> fromCursor(Cursor cursor) {
		List<String> result = new ArrayList<String>(cursor.getCount());
		// Column 0 is the hostname, the only column of adblock_whitelist.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			result.add(cursor.getString(0));
		}
		cursor.close();
		return result;
	}

}
