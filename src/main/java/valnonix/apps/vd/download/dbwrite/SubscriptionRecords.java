/*
 * Maps AdblockEntry objects to and from rows with columns id, name, attribution, url,
 * lastUpdateTime and expireTime.
 */
package valnonix.apps.vd.download.dbwrite;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.adblock.storage.AdblockEntry;

public final class SubscriptionRecords {
	
	/**
	 * Field names differ from column names: label goes to attribution, source to url, addedAt to
	 * lastUpdateTime and ttlSeconds to expireTime.
	 */
	public static ContentValues toContentValues(AdblockEntry attributedUrl) {
		ContentValues record = new ContentValues();
		record.put("id", attributedUrl.rowId);
		record.put("name", attributedUrl.name);
		record.put("attribution", attributedUrl.label);
		record.put("url", attributedUrl.source);
		record.put("lastUpdateTime", attributedUrl.addedAt);
		record.put("expireTime", attributedUrl.ttlSeconds);
		return record;
	}

	/**
	 * Reads by position in the column order above and closes the cursor. An empty cursor yields an
	 * empty list.
	 */
	public static List<AdblockEntry> fromCursor(Cursor cursor) {
		List<AdblockEntry> result = new ArrayList<AdblockEntry>(cursor.getCount());
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			long id = cursor.getLong(0);
			String name = cursor.getString(1);
			String attribution = cursor.getString(2);
			String url = cursor.getString(3);
			long lastUpdateTime = cursor.getLong(4);
			long expireTime = cursor.getLong(5);
			AdblockEntry attr = new AdblockEntry(id, name, attribution, url, lastUpdateTime, expireTime);
			result.add(attr);
		}
		cursor.close();
		return result;
	}

}
