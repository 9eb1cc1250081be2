/*
 * Deletes the rows whose single named column equals a value, which is bound as a ? argument rather
 * than joined into the SQL.
 */
package valnonix.apps.vd.download.dbwrite.ops;

import android.database.sqlite.SQLiteDatabase;

import valnonix.apps.vd.download.dbwrite.DbWriteQueue.DbOperation;

public final class DeleteWhereOperation implements DbOperation {

	private String table;
	private String column;
	private String value;
	
	public DeleteWhereOperation(String table, String column, String value) {
		this.table = table;
		this.column = column;
		this.value = value; 
	}
	
	/**
	 * The long is bound as its decimal string; SQLite's column affinity turns "7" back into 7 when
	 * it compares against an INTEGER column.
	 */
	public DeleteWhereOperation(String table, String column, long value) {
		this(table, column, Long.toString(value));
	}

	@Override
	public final void apply(SQLiteDatabase db) {
		db.delete(table, column + "=?", new String[] {value});
		
	}

}
