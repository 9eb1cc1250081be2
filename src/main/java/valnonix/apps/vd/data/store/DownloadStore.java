/*
 * Holds every download record in the downloads map, loaded from the download table when the store
 * is built, and persists changes through the shared DbWriteQueue. Setters change the map first and
 * then enqueue an update, while the getters hand out copies of DownloadItem. New downloads get ids
 * from a counter that starts one above the largest loaded id. Public instance methods hold
 * Lock.LOCK, shared with DownloadFilesStore, whose records isReady reads and the queued delete
 * clears.
 */
package valnonix.apps.vd.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.database.DbHelper;
import valnonix.apps.vd.download.dbwrite.DbWriteQueue;
import valnonix.apps.vd.download.dbwrite.ops.DeleteWhereOperation;
import valnonix.apps.vd.download.dbwrite.ops.InsertOperation;
import valnonix.apps.vd.download.dbwrite.ops.UpdateOperation;
import valnonix.apps.vd.data.lock.Lock;
import valnonix.apps.vd.dm.download.DownloadItem;
import valnonix.apps.vd.dm.download.DownloadKey;

public class DownloadStore {
   private static final String TAG = "f";
   /**
    * Static, so every instance shares it; the constructor overwrites it and addDownload advances
    * it.
    */
   private static long nextId;
   /**
    * Keyed by download id; this map, not the table, answers every query.
    */
   public Map<Long, DownloadItem> downloads = new HashMap();
   public DbWriteQueue writeQueue = DbWriteQueue.getInstance();

   private DownloadStore() {
      this.loadDownloads();
      Set keySet = this.downloads.keySet();
      // With loaded ids {3, 7} the counter starts at 8, and with none it starts at 0. Once the row
      // of the highest id is gone, a restart hands that id out again.
      this.nextId = keySet.isEmpty()?0L:((Long)Collections.max(keySet)).longValue() + 1L;
   }

   /**
    * The duplicate check uses the id the caller set, before it is replaced. With stored ids 0 and
    * 1 and the counter at 2, an item carrying id 1 is rejected, while one carrying id 9 is stored
    * as id 2. The caller's object keeps the new id, but the map holds a copy.
    */
   public final void addDownload(DownloadItem download) {
      synchronized(Lock.LOCK) {
         if(!this.downloads.containsKey(Long.valueOf(download.id))) {
            download.id = nextId++;
            DownloadItem d = download.copy();
            this.downloads.put(Long.valueOf(download.id), d);
            ContentValues values = new ContentValues();
            values.put("id", Long.valueOf(d.id));
            values.put("path", d.filePath);
            // The downloaded column holds the downloaded byte count.
            // loadDownloads reads them back by position in the same order.
            values.put("url", d.url);
            values.put("downloaded", Long.valueOf(d.downloaded));
            values.put("size", Long.valueOf(d.totalBytes));
            values.put("status", Integer.valueOf(d.state));
            values.put("errorCode", Integer.valueOf(d.errorCode));
            this.writeQueue.enqueue(new InsertOperation("download", values));
         } else {
            new StringBuilder("Download id already exists: ").append(download.id).append(". Insert failed.");
            Logger.warn(TAG);
         }
      }

   }

   /**
    * Status 16 records error code 1000; any other status records 0.
    */
   public final void setStatus(long id, int status) {
      synchronized(Lock.LOCK) {
         this.setStatusAndError(id, status, status == 16?1000:0);
      }
   }

   /**
    * An id not in the map is ignored and queues no write.
    */
   public final void setStatusAndError(long id, int status, int errorCode) {
      synchronized(Lock.LOCK) {
         DownloadItem download = this.downloads.get(Long.valueOf(id));
         if(download != null) {
            download.setState(status, errorCode);
            this.writeQueue.enqueue(new DownloadStore.UpdateStatusOperation(id, status, errorCode));
         }

      }
   }

   /**
    * Same rule as setStatusAndError: unknown ids change nothing.
    */
   public final void setDownloaded(long id, long downloaded) {
      synchronized(Lock.LOCK) {
         DownloadItem download = this.downloads.get(Long.valueOf(id));
         if(download != null) {
            download.downloaded = downloaded;
            this.writeQueue.enqueue(new DownloadStore.UpdateDownloadedOperation(id, downloaded));
         }

      }
   }

   /**
    * Memory only: no write is queued and the table has no speed column, so the value is lost when
    * the store is rebuilt.
    */
   public final void setSpeed(long id, long speed) {
      synchronized(Lock.LOCK) {
         DownloadItem download = this.downloads.get(Long.valueOf(id));
         if(download != null) {
            download.speed = speed;
         }

      }
   }

   public final boolean hasDownloads() {
      synchronized(Lock.LOCK) {
         return this.countDownloads() > 0;
      }
   }

   private int countDownloads() {
      synchronized(Lock.LOCK) {
         return this.downloads.size();
      }
   }

   public final boolean containsDownload(long id) {
      synchronized(Lock.LOCK) {
         return this.downloads.containsKey(Long.valueOf(id));
      }
   }

   /**
    * Performs a linear scan comparing each item's url with url. A download with a null url
    * would throw here.
    */
   public final boolean containsUrl(String url) {
      synchronized(Lock.LOCK) {
         Iterator iterator = this.downloads.values().iterator();

         while(iterator.hasNext()) {
            DownloadItem d = (DownloadItem)iterator.next();
            if(d.url.equals(url)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Throws the unchecked DownloadNotFoundException for an unknown id instead of returning null.
    */
   public final DownloadItem getDownload(long id) {
      synchronized(Lock.LOCK) {
         if(this.downloads.containsKey(Long.valueOf(id))) {
            return this.downloads.get(Long.valueOf(id)).copy();
         } else {
            throw new DownloadNotFoundException();
         }
      }
   }

   /**
    * Iteration follows HashMap order, so if two downloads share a url, which copy comes back is
    * not fixed.
    */
   public final DownloadItem getDownloadByUrl(String url) {
      synchronized(Lock.LOCK) {
         Iterator iterator = this.downloads.values().iterator();

         while(iterator.hasNext()) {
            DownloadItem d = (DownloadItem)iterator.next();
            if(d.url.equals(url)) {
               return d.copy();
            }
         }

         throw new DownloadNotFoundException();
      }
   }

   /**
    * Only downloads whose state is 1 are included, as copies.
    */
   public final List<DownloadItem> getCompletedDownloads() {
      synchronized(Lock.LOCK) {
         Collection downloads = this.downloads.values();
         ArrayList res = new ArrayList(downloads.size());
         Iterator iterator = downloads.iterator();

         while(iterator.hasNext()) {
            DownloadItem download = (DownloadItem)iterator.next();
            if(download.state == 1) {
               res.add(download.copy());
            }
         }

         return res;
      }
   }

   /**
    * Copies come in HashMap order, not sorted by id; each element is added in the loop's update
    * clause.
    */
   public final List<DownloadItem> getAllDownloads() {
      synchronized(Lock.LOCK) {
         Collection downloads = this.downloads.values();
         ArrayList res = new ArrayList(downloads.size());

         DownloadItem d;
         for(Iterator iterator = downloads.iterator(); iterator.hasNext(); res.add(d.copy())) {
            d = (DownloadItem)iterator.next();
         }

         return res;
      }
   }

   /**
    * Returns true when downloaded is 0, or when the session DAO already holds the id. Otherwise it
    * needs file records, and it returns false as soon as any file has a positive downloaded count while
    * being neither resumable nor finished. No files at all also gives false.
    */
   public static boolean isReady(DownloadItem item) {
      // The nested calls into DownloadFilesStore take the same Lock.LOCK, which Java monitors let
      // a thread re-enter.
      synchronized(Lock.LOCK) {
         if(item.downloaded == 0L) {
            return true;
         } else if(DaoFactory.getDownloadPartsManager().hasParts(item.id)) {
            return true;
         } else if(!DaoFactory.getDownloadFilesStore().containsFile(item.id)) {
            return false;
         } else {
            Iterator iterator = DaoFactory.getDownloadFilesStore().getFilesFor(item.id).iterator();

            DownloadKey e;
            // For example, files with downloaded 0 and with 200 plus resumeAllowed give true;
            // adding one with 50 bytes, not resumable and not finished, gives false.
            do {
               if(!iterator.hasNext()) {
                  return true;
               }

               e = (DownloadKey)iterator.next();
            } while(e.downloaded <= 0L || e.resumeAllowed || e.finished);

            return false;
         }
      }
   }

   /**
    * There is no existence check, so an unknown id still queues a delete. Parts and file records
    * are cleaned up only when the queue applies the operation.
    */
   public final void removeDownload(long id) {
      synchronized(Lock.LOCK) {
         this.downloads.remove(Long.valueOf(id));
         this.writeQueue.enqueue(new DownloadStore.DeleteDownloadOperation(id));
      }
   }

   public final void removeDownload(DownloadItem d) {
      synchronized(Lock.LOCK) {
         this.removeDownload(d.id);
      }
   }

   /**
    * Runs without Lock.LOCK; only the constructor calls it.
    */
   private void loadDownloads() {
      SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
      Cursor cursor = db.query("download", null, null, null, null, null, null);
      ArrayList downloads = new ArrayList(cursor.getCount());
      cursor.moveToFirst();

      while(!cursor.isAfterLast()) {
         // Columns come by position in createTable's order (id, path, url, downloaded, size,
         // status, errorCode), while the DownloadItem constructor takes status and errorCode right
         // after the id; e holds path.
         long i = cursor.getLong(0);
         String e = cursor.getString(1);
         String url = cursor.getString(2);
         long downloaded = cursor.getLong(3);
         long size = cursor.getLong(4);
         int status = cursor.getInt(5);
         int errorCode = cursor.getInt(6);
         downloads.add(new DownloadItem(i, status, errorCode, e, url, downloaded, size));
         cursor.moveToNext();
      }

      cursor.close();
      Iterator iterator = downloads.iterator();

      while(iterator.hasNext()) {
         DownloadItem download = (DownloadItem)iterator.next();
         this.downloads.put(Long.valueOf(download.id), download);
      }

   }

   public static void createTable(SQLiteDatabase db) {
      // id INTEGER PRIMARY KEY makes id the SQLite rowid, so two rows can never share an id.
      db.execSQL("CREATE TABLE download (" + "id INTEGER PRIMARY KEY," + "path TEXT NOT NULL," + "url TEXT NOT NULL," + "downloaded INTEGER NOT NULL," + "size INTEGER NOT NULL," + "status INTEGER NOT NULL," + "errorCode INTEGER NOT NULL" + ");");
   }

   public static void upgradeTable(SQLiteDatabase db, int oldVersion) {
      // Only an oldVersion of 0 or below drops and recreates the table, and that loses all
      // downloads.
      if(0 >= oldVersion) {
         db.execSQL("DROP TABLE IF EXISTS download");
         createTable(db);
      }

   }

   /**
    * Unchecked and without a message; getDownload and getDownloadByUrl throw it.
    */
   public static final class DownloadNotFoundException extends RuntimeException {
   }

   public static class UpdateSizeOperation extends UpdateOperation {
      public UpdateSizeOperation(long id, long size) {
         // Each update here is tagged with its simple class name and matches one download row by
         // id.
         super(UpdateSizeOperation.class.getSimpleName(), "download", "id=?", id, createValues(size));
      }

      private static ContentValues createValues(long size) {
         ContentValues values = new ContentValues(1);
         values.put("size", Long.valueOf(size));
         return values;
      }
   }

   public static class UpdatePathOperation extends UpdateOperation {
      public UpdatePathOperation(long id, String location) {
         super(UpdatePathOperation.class.getSimpleName(), "download", "id=?", id, createValues(location));
      }

      private static ContentValues createValues(String location) {
         ContentValues values = new ContentValues(1);
         values.put("path", location);
         return values;
      }
   }

   static class UpdateDownloadedOperation extends UpdateOperation {
      public UpdateDownloadedOperation(long id, long downloaded) {
         super(UpdateDownloadedOperation.class.getSimpleName(), "download", "id=?", id, createValues(downloaded));
      }

      private static ContentValues createValues(long downloaded) {
         ContentValues values = new ContentValues(1);
         values.put("downloaded", Long.valueOf(downloaded));
         return values;
      }
   }

   static class UpdateStatusOperation extends UpdateOperation {
      public UpdateStatusOperation(long id, int status, int errorCode) {
         // Status and error code are written together, mirroring setStatusAndError.
         super(UpdateStatusOperation.class.getSimpleName(), "download", "id=?", id, createValues(status, errorCode));
      }

      private static ContentValues createValues(int status, int errorCode) {
         ContentValues values = new ContentValues(2);
         values.put("status", Integer.valueOf(status));
         values.put("errorCode", Integer.valueOf(errorCode));
         return values;
      }
   }

   /**
    * Queued by removeDownload; its work happens only when the queue applies it.
    */
   static final class DeleteDownloadOperation implements DbWriteQueue.DbOperation {
      private long id;

      public DeleteDownloadOperation(long id) {
         this.id = id;
      }

      @Override
      public final void apply(SQLiteDatabase db) {
         (new DeleteWhereOperation("download", "id", this.id)).apply(db);
         // Parts are removed next. deleteFiles then drops the cached file records and enqueues its
         // own delete of their rows instead of using db.
         DaoFactory.getDownloadPartsManager().removeParts(this.id);
         DaoFactory.getDownloadFilesStore().deleteFiles(this.id);
      }
   }
}
