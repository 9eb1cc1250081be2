/*
 * Inserts one row into a table when applied, replacing any existing row that conflicts on a unique
 * or primary key.
 */
package valnonix.apps.vd.download.dbwrite.ops;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.download.dbwrite.DbWriteQueue.DbOperation;

public class InsertOperation implements DbOperation {
	private static final String LOG_TAG = "d";

	private String table;
	private ContentValues values;

	public InsertOperation(String table, ContentValues values) {
		this.table = table;
		this.values = values;
	}

	@Override
	public final void apply(SQLiteDatabase db) {
		// With CONFLICT_REPLACE the old row is deleted and the new one inserted, so columns
		// missing from values do not keep their old contents. A failure returns -1 instead of
		// throwing, so a failed insert does not abort the surrounding batch.
		long rowId = db.insertWithOnConflict(table, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		if (rowId == -1) {
			new StringBuilder("Insert failed for contentValues == { ")
					.append(values).append(" }");
			Logger.warn(LOG_TAG);
		}
	}
}
