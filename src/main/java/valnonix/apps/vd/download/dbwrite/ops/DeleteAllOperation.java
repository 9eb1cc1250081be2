/*
 * Deletes every row of one named table when applied.
 */
package valnonix.apps.vd.download.dbwrite.ops;

import android.database.sqlite.SQLiteDatabase;

import valnonix.apps.vd.download.dbwrite.DbWriteQueue.DbOperation;

public final class DeleteAllOperation implements DbOperation {

	private String table;
	
	public DeleteAllOperation(String table) {
		this.table = table;
	}

	@Override
	public final void apply(SQLiteDatabase db) {
		db.delete(table, null, null);
	}

}
