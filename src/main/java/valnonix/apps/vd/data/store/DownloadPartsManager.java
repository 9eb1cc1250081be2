/*
 * Keeps an in-memory cache of download part records that mirrors the download_parts table.
 * Construction loads every row into the cache, then removes parts whose id matches no download in
 * the download store. Reads go through the cache under the shared Lock.LOCK monitor. A removal
 * updates the cache at once and queues the matching row delete on the DbWriteQueue background
 * writer, so the table catches up later. Static createTable and upgradeTable define the table, and
 * PartUpdate is a queued write of one part's progress columns.
 */
package valnonix.apps.vd.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.database.DbHelper;
import valnonix.apps.vd.data.cache.SummaryCache;
import valnonix.apps.vd.download.dbwrite.DbWriteQueue;
import valnonix.apps.vd.download.dbwrite.ops.DeleteWhereOperation;
import valnonix.apps.vd.download.dbwrite.ops.UpdateOperation;
import valnonix.apps.vd.data.lock.Lock;
import valnonix.apps.vd.dm.download.DownloadItem;
import valnonix.apps.vd.dm.download.PageRecord;

public class DownloadPartsManager {

	private DownloadStore downloadStore = DaoFactory.getDownloadStore();

	public SummaryCache parts = new SummaryCache();

	public DbWriteQueue writer = DbWriteQueue.getInstance();

	private DownloadPartsManager() {
		// Loading must come first, because the orphan check below reads parts from the cache that
		// loadParts fills.
		loadParts();
		removeOrphanParts();
	}

	public final boolean isOverloaded() {
		synchronized (Lock.LOCK) {
			// Returns true once more than 50 operations are waiting for the background writer
			// thread.
			return writer.queue.size() > 50;
		}
	}

	public final boolean hasParts(long downloadId) {
		synchronized (Lock.LOCK) {
			return parts.containsKey(downloadId);
		}
	}

	private List<PageRecord> getAllParts() {
		synchronized (Lock.LOCK) {
			return parts.getAll();
		}
	}

	public final List<PageRecord> getPartsFor(long id) {
		synchronized (Lock.LOCK) {
			return parts.getAllById(id);
		}
	}

	/**
	 * The cache entry goes first, so readers stop seeing the parts at once, while the row delete
	 * runs later on the writer thread. The delete matches every row with this id, which covers all
	 * parts of the download.
	 */
	public final void removeParts(long downloadId) {
		synchronized (Lock.LOCK) {
			parts.removeById(downloadId);
			writer.enqueue(new DeleteWhereOperation("download_parts", "id",
					downloadId));
		}
	}

	/**
	 * Reads columns by position in table order (id, partId, chunkStart, chunkPos, chunkSize,
	 * nextChunkOff, downloaded) into the PageRecord constructor. On an empty table moveToFirst
	 * fails, isAfterLast is true and the loop is skipped. Rows are collected and the cursor is
	 * closed before the cache is touched.
	 */
	private void loadParts() {
		Cursor c = DbHelper.getInstance().getReadableDatabase().query(
				"download_parts", null, null, null, null, null, null);
		List<PageRecord> allParts = new ArrayList<PageRecord>(c.getCount());
		c.moveToFirst();
		while (!c.isAfterLast()) {
			long id = c.getLong(0);
			long partId = c.getLong(1);
			long offset = c.getLong(2);
			long length = c.getLong(3);
			long pageNumber = c.getLong(4);
			long pageCount = c.getLong(5);
			long flags = c.getLong(6);
			PageRecord record = new PageRecord(id, partId, offset, length,
					pageNumber, pageCount, flags);
			allParts.add(record);
			c.moveToNext();
		}
		c.close();
		for (PageRecord r : allParts) {
			parts.add(r);
		}
	}

	// Drops stored parts whose download no longer exists.
	private void removeOrphanParts() {
		List<PageRecord> allParts = getAllParts();
		List<DownloadItem> allDownloads = downloadStore.getAllDownloads();
		// The set collapses duplicates, so a download with three orphan parts, say id 7, leads to
		// a single removeParts(7) call. The match is a linear scan for each part, so cost grows
		// with parts times downloads.
		Set<Long> orphansIds = new HashSet<Long>(allParts.size());
		for (PageRecord partRec : allParts) {
			DownloadItem match = findMatch(allDownloads, partRec);
			if (match == null)
				orphansIds.add(partRec.id);
		}
		for (Long toRemove : orphansIds)
			removeParts(toRemove);
	}

	/**
	 * Returns the first download whose id equals the part's id, or null when none does.
	 */
	private static DownloadItem findMatch(List<DownloadItem> allDownloads,
			PageRecord partRec) {
		for (DownloadItem d : allDownloads)
			if (d.id == partRec.id)
				return d;
		return null;
	}

	/**
	 * The composite primary key (id, partId) allows each part number once per download; PartUpdate
	 * targets exactly that pair.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + "download_parts" + " ("
				+ "id INTEGER NOT NULL," + "partId INTEGER NOT NULL,"
				+ "chunkStart INTEGER NOT NULL,"
				+ "chunkPos INTEGER NOT NULL,"
				+ "chunkSize INTEGER NOT NULL,"
				+ "nextChunkOff INTEGER NOT NULL,"
				+ "downloaded INTEGER NOT NULL," + "PRIMARY KEY (id, partId)"
				+ ");");
	}

	public static void upgradeTable(SQLiteDatabase db, int oldVersion) {
		// Databases older than version 2 lose their stored parts: the table is dropped and
		// recreated with the same schema as createTable. Version 2 or later is left unchanged.
		if (2 > oldVersion) {
			db.execSQL("DROP TABLE IF EXISTS download_parts");
			db.execSQL("CREATE TABLE download_parts (id INTEGER NOT NULL,partId INTEGER NOT NULL,chunkStart INTEGER NOT NULL,chunkPos INTEGER NOT NULL,chunkSize INTEGER NOT NULL,nextChunkOff INTEGER NOT NULL,downloaded INTEGER NOT NULL,PRIMARY KEY (id, partId));");
		}
	}

	/**
	 * A queued update of one part row, chosen by id and partId. It writes only chunkStart,
	 * chunkPos and downloaded; the other columns keep their values.
	 */
	public static class PartUpdate extends UpdateOperation {
		private static final String LOG_TAG = "h$a";

		public PartUpdate(PageRecord partToFill) {
			super(LOG_TAG, "download_parts", "id=? AND partId=?",
					new long[] { partToFill.id, partToFill.partId },
					contentValues(partToFill));
		}

		private static ContentValues contentValues(PageRecord filledPart) {
			ContentValues values = new ContentValues(2);
			values.put("chunkStart", filledPart.chunkStart);
			values.put("chunkPos", filledPart.chunkPos);
			values.put("downloaded", filledPart.downloaded);
			return values;
		}
	}

}
