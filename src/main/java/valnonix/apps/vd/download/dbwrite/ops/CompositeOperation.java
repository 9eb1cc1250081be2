/*
 * Groups several operations so that applying the group runs them in order inside one transaction.
 */
package valnonix.apps.vd.download.dbwrite.ops;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.download.dbwrite.DbWriteQueue.DbOperation;

public class CompositeOperation implements DbOperation {
	private static final String LOG_TAG = "a";

	private List<DbOperation> operations = new ArrayList<DbOperation>();

	public final void add(DbOperation dbOp) {
		operations.add(dbOp);
	}

	/**
	 * An exception from a child is logged and not rethrown, so the caller carries on. The
	 * transaction then ends without being marked successful, and the children's writes are not
	 * committed.
	 */
	@Override
	public final void apply(SQLiteDatabase db) {
		try {
			db.beginTransaction();
			for (DbOperation op : operations)
				op.apply(db);
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Logger.error(LOG_TAG);
		} finally {
			try {
				db.endTransaction();
			} catch (IllegalStateException e) {
				Logger.error(LOG_TAG);
			}
		}
	}
}
