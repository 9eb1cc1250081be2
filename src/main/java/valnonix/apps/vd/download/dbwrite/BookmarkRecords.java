/*
 * Converts between VideoItem objects and rows with columns id, name, url and icon. toContentValues
 * builds a row to write, and fromCursor reads every cursor row back into a list.
 */
package valnonix.apps.vd.download.dbwrite;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.model.VideoItem;

public final class BookmarkRecords {
	
	public static ContentValues toContentValues(VideoItem icon) {
		ContentValues record = new ContentValues();
		record.put("id", icon.rowId);
		record.put("name", icon.name);
		record.put("url", icon.url);
		record.put("icon", icon.hash);
		return record;
	}
	
	/**
	 * Columns are read by position, so the query must select id, name, url and icon in that order.
	 * The cursor is closed here, and an empty cursor gives an empty list.
	 */
	public static List<VideoItem> fromCursor(Cursor cursor) {
		List<VideoItem> result = new ArrayList<VideoItem>(cursor.getCount());
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			long rowId = cursor.getLong(0);
			String name = cursor.getString(1);
			String url = cursor.getString(2);
			String iconData = cursor.getString(3);
			VideoItem icon = new VideoItem(rowId, name, url, iconData);
			result.add(icon);
		}
		cursor.close();
		return result;
	}

}
