/*
 * Runs one background thread that applies queued database writes in batches. Any thread can call
 * enqueue; run blocks until an operation arrives, drains whatever else is waiting and applies the
 * batch in one transaction on the writable database. If that transaction throws, the same batch is
 * replayed one operation at a time without a transaction. The single instance is created and
 * started on the first getInstance call.
 */
package valnonix.apps.vd.download.dbwrite;

import android.database.sqlite.SQLiteDatabase;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.database.DbHelper;

public class DbWriteQueue extends Thread {
	private static final String LOG_TAG = "d";

	public interface DbOperation {
		void apply(SQLiteDatabase db);
	}

	public LinkedBlockingQueue<DbOperation> queue = new LinkedBlockingQueue<DbOperation>();

	private static DbWriteQueue instance = null;

	private DbWriteQueue() {
		start();
	}

	/**
	 * Synchronized so that concurrent first calls create and start only one writer thread.
	 */
	synchronized public static DbWriteQueue getInstance() {
		if (instance == null)
			instance = new DbWriteQueue();
		return instance;
	};

	/**
	 * The queue is unbounded, so put does not wait for space. If the calling thread is
	 * interrupted, the operation is logged and dropped.
	 */
	public final void enqueue(DbOperation op) {
		try {
			queue.put(op);
		} catch (InterruptedException e) {
			Logger.warn(LOG_TAG);
		}
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		try {
			do {
				List<DbOperation> operations = new ArrayList<DbOperation>(queue
						.size());
				// take blocks until at least one operation exists, then drainTo moves the rest
				// without waiting. With 4 operations queued, the batch holds the first plus the 3
				// drained ones, in FIFO order.
				DbOperation firstOp = queue.take();
				queue.drainTo(operations);

				List<DbOperation> operationsToApply = new ArrayList<DbOperation>(
						operations.size() + 1);
				operationsToApply.add(firstOp);
				operationsToApply.addAll(operations);

				SQLiteDatabase db = DbHelper.getInstance()
						.getWritableDatabase();
				boolean transactionFailed = false;
				try {
					if (operationsToApply.size() >= 50) {
						new StringBuilder("Possible db operations overload. Pending operations: ")
								.append(operationsToApply.size());
						Logger.info(LOG_TAG);
					}
					db.beginTransaction();
					applyAll(db, operationsToApply);
					db.setTransactionSuccessful();
				} catch (Exception ex) {
					Logger.error(LOG_TAG);
					transactionFailed = true;
				} finally {
					try {
						db.endTransaction();
					} catch (IllegalStateException e) {
						Logger.error(LOG_TAG);
					}
				}
				// retry the batch outside of a transaction
				if (transactionFailed) {
					db = DbHelper.getInstance().getWritableDatabase();
					// On failure every operation runs again one by one; one that fails again is
					// logged and skipped, so the thread goes on with the rest.
					for (DbOperation op : operationsToApply) {
						try {
							op.apply(db);
						} catch (RuntimeException ex) {
							Logger.error(LOG_TAG);
						}
					}
				}
			} while (true);
		} catch (InterruptedException e) {
			Logger.warn(LOG_TAG);
		}
	}

	private static void applyAll(SQLiteDatabase db,
			List<DbOperation> operationsToApply) {
		for (DbOperation op : operationsToApply)
			op.apply(db);
	}

}
