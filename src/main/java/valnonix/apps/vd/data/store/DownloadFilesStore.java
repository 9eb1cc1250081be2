/*
 * Keeps the file records of downloads, in the download_files table, in an in-memory DownloadCache
 * and mirrors each change to SQLite through the shared DbWriteQueue. The constructor loads every
 * row into the cache, then deletes records whose download id DownloadStore no longer holds. After
 * that, queries read only the cache. addFile, removeFile and deleteFiles change the cache at once
 * and enqueue the matching database write. Public instance methods hold Lock.LOCK, the same
 * monitor DownloadStore uses.
 */
package valnonix.apps.vd.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.database.DbHelper;
import valnonix.apps.vd.data.cache.DownloadCache;
import valnonix.apps.vd.download.dbwrite.DbWriteQueue;
import valnonix.apps.vd.download.dbwrite.ops.DeleteWhereOperation;
import valnonix.apps.vd.download.dbwrite.ops.InsertOperation;
import valnonix.apps.vd.download.dbwrite.ops.UpdateOperation;
import valnonix.apps.vd.data.lock.Lock;
import valnonix.apps.vd.dm.download.DownloadItem;
import valnonix.apps.vd.dm.download.DownloadKey;

public class DownloadFilesStore {
   public DbWriteQueue writeQueue;
   /**
    * All queries read this cache, so it can run ahead of the table until queued writes are
    * applied.
    */
   public DownloadCache fileCache;
   /**
    * Only removeOrphanFiles consults it, to learn which download ids still exist.
    */
   private DownloadStore downloadStore;

   /**
    * loadFiles must come first, since removeOrphanFiles reads the cache it fills.
    */
   private DownloadFilesStore() {
      this.fileCache = new DownloadCache();
      this.writeQueue = DbWriteQueue.getInstance();
      this.downloadStore = DaoFactory.getDownloadStore();
      this.loadFiles();
      this.removeOrphanFiles();
   }

   public final boolean isOverloaded() {
      synchronized(Lock.LOCK) {
         // Reports overloaded when more than 50 operations are still waiting in the write queue.
         return this.writeQueue.queue.size() > 50;
      }
   }

   /**
    * A key already in the cache is ignored, so a repeated add queues no second insert. Otherwise
    * containsFile and getFilesFor see the file before the insert reaches the table.
    */
   public final void addFile(DownloadKey file) {
      synchronized(Lock.LOCK) {
         if(!this.fileCache.contains(file)) {
            this.fileCache.add(file);
            ContentValues values = new ContentValues();
            values.put("id", Long.valueOf(file.id));
            values.put("fileId", Long.valueOf(file.fileId));
            values.put("url", file.url);
            values.put("path", file.filePath);
            // Field names map onto columns of the same name, except finished, stored as
            // isDownloadFinished.
            values.put("downloaded", Long.valueOf(file.downloaded));
            values.put("size", Long.valueOf(file.size));
            // Booleans are bound to SQLite as 1 or 0, and loadFiles reads any nonzero value back
            // as true.
            values.put("resumeAllowed", Boolean.valueOf(file.resumeAllowed));
            values.put("isDownloadFinished", Boolean.valueOf(file.finished));
            this.writeQueue.enqueue(new InsertOperation("download_files", values));
         }
      }

   }

   /**
    * The row is not deleted: the queued update only rewrites its isDownloadFinished column from
    * file.finished, matched on id and fileId.
    */
   public final void removeFile(DownloadKey file) {
      synchronized(Lock.LOCK) {
         if(this.fileCache.contains(file)) {
            this.fileCache.remove(file);
            this.writeQueue.enqueue(new UpdateFilesFinishedOperation(file));
         }

      }
   }

   /**
    * DownloadStore.isReady uses this to require at least one file record before it walks them.
    */
   public final boolean containsFile(long id) {
      synchronized(Lock.LOCK) {
         return this.fileCache.containsKey(id);
      }
   }

   /**
    * Returns {complete, total}, where complete counts finished files. For example, 3 files with 1
    * finished give {1, 3}.
    */
   public final long[] countFiles(long id) {
      synchronized(Lock.LOCK) {
         long complete = 0L;
         long total = 0L;

         DownloadKey file;
         // total grows in the update clause, once per file after the finished check, so an empty
         // list yields {0, 0}.
         for(Iterator iterator = this.getFilesFor(id).iterator(); iterator.hasNext(); ++total) {
            file = (DownloadKey)iterator.next();
            if(file.finished) {
               ++complete;
            }
         }

         return new long[]{complete, total};
      }
   }

   private List<DownloadKey> getFiles() {
      synchronized(Lock.LOCK) {
         return this.fileCache.getAll();
      }
   }

   public final List<DownloadKey> getFilesFor(long id) {
      synchronized(Lock.LOCK) {
         return this.fileCache.getAllById(id);
      }
   }

   /**
    * The queued delete matches the id column alone, so every row of the download goes, whatever
    * its fileId.
    */
   public final void deleteFiles(long id) {
      synchronized(Lock.LOCK) {
         this.fileCache.removeById(id);
         this.writeQueue.enqueue(new DeleteWhereOperation("download_files", "id", id));
      }
   }

   /**
    * Runs without Lock.LOCK; only the constructor calls it, before the instance is handed out.
    */
   private void loadFiles() {
      SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
      Cursor cursor = db.query("download_files", null, null, null, null, null, null);
      ArrayList files = new ArrayList();
      // On an empty result moveToFirst fails and isAfterLast is already true, so the loop body
      // never runs.
      cursor.moveToFirst();

      while(!cursor.isAfterLast()) {
         // Columns are read by position in createTable's order, so range, offset, startOffset and
         // endOffset hold url, path, downloaded and size.
         long id = cursor.getLong(0);
         long fileId = cursor.getLong(1);
         String range = cursor.getString(2);
         String offset = cursor.getString(3);
         long startOffset = cursor.getLong(4);
         long endOffset = cursor.getLong(5);
         boolean isResumeAllowed = cursor.getLong(6) != 0L;
         boolean isDownloadFinished = cursor.getLong(7) != 0L;
         files.add(new DownloadKey(id, fileId, range, offset, startOffset, endOffset, isResumeAllowed, isDownloadFinished));
         cursor.moveToNext();
      }

      cursor.close();
      Iterator iterator = files.iterator();

      while(iterator.hasNext()) {
         DownloadKey file = (DownloadKey)iterator.next();
         this.fileCache.add(file);
      }

   }

   // Deletes file records whose download no longer exists
   private void removeOrphanFiles() {
      List files = this.getFiles();
      List downloads = this.downloadStore.getAllDownloads();
      // The set keeps each orphan id once: a download missing from DownloadStore with fileIds 0, 1
      // and 2 yields one deleteFiles call, not three.
      HashSet ids = new HashSet(files.size());
      Iterator iterator = files.iterator();

      long id;
      while(iterator.hasNext()) {
         id = ((DownloadKey)iterator.next()).id;
         if(findDownload(downloads, id) == null) {
            ids.add(Long.valueOf(id));
         }
      }

      // Deleting in a second pass keeps deleteFiles, which changes the cache, from running while
      // the file list is walked.
      iterator = ids.iterator();

      while(iterator.hasNext()) {
         id = ((Long)iterator.next()).longValue();
         this.deleteFiles(id);
      }

   }

   /**
    * Returns the first download with the id, or null for an empty list or no match.
    */
   private static DownloadItem findDownload(List<DownloadItem> downloads, long id) {
      Iterator iterator = downloads.iterator();

      DownloadItem download;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         download = (DownloadItem)iterator.next();
      } while(download.id != id);

      return download;
   }

   public static void createTable(SQLiteDatabase db) {
      // The composite key lets one download own many file rows, each fileId at most once.
      db.execSQL("CREATE TABLE download_files (" + "id INTEGER NOT NULL," + "fileId INTEGER NOT NULL," + "url TEXT NOT NULL," + "path TEXT NOT NULL," + "downloaded INTEGER NOT NULL," + "size INTEGER NOT NULL," + "resumeAllowed INTEGER NOT NULL," + "isDownloadFinished INTEGER NOT NULL," + "PRIMARY KEY (id, fileId)" + ");");
   }

   public static void upgradeTable(SQLiteDatabase db, int oldVersion) {
      // Only an oldVersion of 0 or below drops and recreates the table, and that loses its rows.
      if(0 >= oldVersion) {
         db.execSQL("DROP TABLE IF EXISTS download_files");
         createTable(db);
      }

   }

   /**
    * Queued by removeFile. Like the classes below, it copies one value from the key at
    * construction, so later changes to the key miss the queued write.
    */
   static class UpdateFilesFinishedOperation extends UpdateOperation {
      private static final String TAG = "g$b";

      public UpdateFilesFinishedOperation(DownloadKey key) {
         // Selection values follow the placeholders: id, then fileId.
         super(TAG, "download_files", "id=? AND fileId=?", new long[]{key.id, key.fileId}, createValues(key.finished));
      }

      private static ContentValues createValues(boolean downloadFinished) {
         ContentValues values = new ContentValues(1);
         values.put("isDownloadFinished", Boolean.valueOf(downloadFinished));
         return values;
      }
   }

   public static class UpdateFilesResumeAllowedOperation extends UpdateOperation {
      private static final String TAG = "g$c";

      public UpdateFilesResumeAllowedOperation(DownloadKey key) {
         super(TAG, "download_files", "id=? AND fileId=?", new long[]{key.id, key.fileId}, createValues(key.resumeAllowed));
      }

      private static ContentValues createValues(boolean resumeAllowed) {
         ContentValues values = new ContentValues(1);
         values.put("resumeAllowed", Boolean.valueOf(resumeAllowed));
         return values;
      }
   }

   public static class UpdateFilesSizeOperation extends UpdateOperation {
      private static final String TAG = "g$d";

      public UpdateFilesSizeOperation(DownloadKey key) {
         super(TAG, "download_files", "id=? AND fileId=?", new long[]{key.id, key.fileId}, createValues(key.size));
      }

      private static ContentValues createValues(long size) {
         ContentValues values = new ContentValues(1);
         values.put("size", Long.valueOf(size));
         return values;
      }
   }

   /**
    * Rewrites only the downloaded count of one file row.
    */
   public static class UpdateFilesDownloadedOperation extends UpdateOperation {
      private static final String TAG = "g$a";

      public UpdateFilesDownloadedOperation(DownloadKey key) {
         super(TAG, "download_files", "id=? AND fileId=?", new long[]{key.id, key.fileId}, createValues(key.downloaded));
      }

      private static ContentValues createValues(long downloaded) {
         ContentValues values = new ContentValues(1);
         values.put("downloaded", Long.valueOf(downloaded));
         return values;
      }
   }
}
