/*
 * Updates the rows that match a where clause with bound arguments, and logs a warning under the
 * caller's tag when no row changes. The public constructors take one long, one String or a long
 * array. All of them funnel into the private String-array constructor, with each long turned into
 * its decimal string.
 */
package valnonix.apps.vd.download.dbwrite.ops;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.download.dbwrite.DbWriteQueue.DbOperation;

public class UpdateOperation implements DbOperation {
	private String logTag;

	private String table;
	private String whereClause;
	private String[] whereArgs;
	private ContentValues values;

	/**
	 * The single id becomes a one-element argument array, so the where clause must hold exactly
	 * one ? placeholder.
	 */
	public UpdateOperation(String logTag, String table, String whereClause,
			long idToUpdate, ContentValues values) {
		this(logTag, table, whereClause, new long[] { idToUpdate }, values);
	}

	public UpdateOperation(String logTag, String table, String whereClause,
			String idToUpdate, ContentValues values) {
		this(logTag, table, whereClause, new String[] { idToUpdate }, values);
	}

	public UpdateOperation(String logTag, String table, String whereClause,
			long[] idsToUpdate, ContentValues values) {
		// Ids bind to the ? placeholders in order; PartUpdate passes {7, 2} for "id=? AND
		// partId=?".
		this(logTag, table, whereClause, toStringArray(idsToUpdate), values);
	}

	private UpdateOperation(String logTag, String table, String whereClause,
			String[] idsToUpdate, ContentValues values) {
		this.logTag = logTag;
		this.table = table;
		this.whereClause = whereClause;
		this.whereArgs = idsToUpdate;
		this.values = values;
	}

	@Override
	public final void apply(SQLiteDatabase db) {
		// update returns the number of rows changed. A result of 0 means nothing matched, which is
		// logged and not thrown, so the batch goes on.
		int updated = db.update(table, values, whereClause, whereArgs);
		if (updated == 0) {
			new StringBuilder("Update failed for Id == ")
					.append(Arrays.toString(whereArgs));
			Logger.warn(logTag);
		}
	}

	/**
	 * Converts each id to its decimal text, so {7, 2} becomes {"7", "2"} and an empty array gives
	 * no arguments.
	 */
	private static String[] toStringArray(long[] a) {
		String[] result = new String[a.length];
		for (int i = 0; i < a.length; i++)
			result[i] = Long.toString(a[i]);
		return result;
	}
}
