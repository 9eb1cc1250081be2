/*
 * Keeps tab records (RecordItem) in a map keyed by id, loaded from the tabs table at construction,
 * and persists additions and clearing through the shared DbWriteQueue. A queued save inserts the
 * row and, when given a thumbnail, writes it as a screenshot file for the chosen orientation. A
 * queued clear deletes all rows and the screenshot directory. Unlike the download stores, the map
 * is guarded by this object's own monitor rather than Lock.LOCK.
 */
package valnonix.apps.vd.data.store;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnonix.apps.libcommon.fileops.FileDeleter;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.model.RecordItem;
import valnonix.apps.vd.database.DbHelper;
import valnonix.apps.vd.data.cache.ScreenshotStore;
import valnonix.apps.vd.download.dbwrite.DbWriteQueue;
import valnonix.apps.vd.download.dbwrite.ops.DeleteAllOperation;
import valnonix.apps.vd.download.dbwrite.ops.InsertOperation;

public class TabStore {
   static final class SaveTabOperation implements DbWriteQueue.DbOperation {
      private RecordItem tab;
      private Bitmap thumbnail;
      private int orientation;

      /**
       * thumbnail may be null, and in that case orientation is not used.
       */
      public SaveTabOperation(final RecordItem tab, final Bitmap thumbnail, int orientation) {
         this.tab = tab;
         this.thumbnail = thumbnail;
         this.orientation = orientation;
      }

      @Override
      public final void apply(final SQLiteDatabase db) {
            final RecordItem tab = this.tab;
            final ContentValues values = new ContentValues();
            values.put("id", Integer.valueOf(tab.id));
            values.put("title", tab.title);
            values.put("url", tab.url);
            values.put("isSelected", Boolean.valueOf(tab.selected));
            values.put("isIncognito", Boolean.valueOf(tab.incognito));
            // The row insert comes first and screenshot errors are caught below, so a failed
            // screenshot does not stop the insert.
            new InsertOperation("tabs", values).apply(db);
            if (this.thumbnail != null) {
               new ScreenshotStore();
               final int tabId = this.tab.id;
               FileOutputStream stream = null;
               try {
                  ScreenshotStore.getDirectory().mkdirs();
                  // Drop both stored variants before writing the requested one
                  ScreenshotStore.screenshotFile(tabId, Configuration.ORIENTATION_PORTRAIT).delete();
                  ScreenshotStore.screenshotFile(tabId, Configuration.ORIENTATION_LANDSCAPE).delete();
                  final File file = ScreenshotStore.screenshotFile(tabId, this.orientation);
                  stream = new FileOutputStream(file);
                  // Compresses at quality 75 in ScreenshotStore.FORMAT; flush runs before the
                  // finally block closes the stream.
                  this.thumbnail.compress(ScreenshotStore.FORMAT, 75, stream);
                  stream.flush();
               } catch (Exception e) {
                  "Can't save screenshot for: ".concat(String.valueOf(tabId));
                  // Any failure, from creating the directory to flushing, is logged and swallowed,
                  // so apply returns normally.
                  Logger.error(ScreenshotStore.TAG);
               } finally {
                  // stream stays null if opening failed, and errors on close are ignored.
                  if (stream != null) {
                     try {
                        stream.close();
                     } catch (Exception e) {
                     }
                  }
               }
            }
      }
   }

   static final class ClearTabsOperation implements DbWriteQueue.DbOperation {
      private ClearTabsOperation() {
      }

      @Override
      public final void apply(final SQLiteDatabase db) {
            (new DeleteAllOperation("tabs")).apply(db);

            // Screenshots go together with the rows, via FileDeleter on the directory.
            new ScreenshotStore();
            new FileDeleter(ScreenshotStore.getDirectory()).execute();
      }
   }

   private static final Comparator<RecordItem> ORDER_BY_ID = new Comparator<RecordItem>() {
      @Override
      public int compare(final RecordItem c1, final RecordItem c2) {
         // Sorts ascending by id: ids 4 and 9 give -5, so 4 comes first.
         return c1.id - c2.id;
      }
   };

   /**
    * Guarded by this object's monitor in every public method.
    */
   private Map<Integer, RecordItem> tabsById = new HashMap();

   private DbWriteQueue writeQueue;

   /**
    * loadTabs runs unlocked here, before the instance is handed out.
    */
   private TabStore() {
      this.writeQueue = DbWriteQueue.getInstance();
      this.loadTabs();
   }

   public final synchronized void addTab(final RecordItem tab) {
      // Delegates with no thumbnail, so the portrait orientation passed along has no effect.
      this.addTab(tab, null, Configuration.ORIENTATION_PORTRAIT);
   }

   public final synchronized void addTab(RecordItem tab, final Bitmap thumbnail, final int orientation) {
      // A tab whose id is already stored is ignored along with its thumbnail. The stored copy is
      // also what the save reads, so the caller's later changes to its own object reach neither
      // the map nor the table.
      if(!this.tabsById.containsKey(tab.id)) {
         tab = tab.copy();
         this.tabsById.put(tab.id, tab);
         this.writeQueue.enqueue(new SaveTabOperation(tab, thumbnail, orientation));
      }

   }

   public final boolean hasTabs() {
      synchronized(this) {
         return this.tabsById.size() > 0;
      }
   }

   public final List<RecordItem> getTabs() {
      synchronized(this) {
         final Collection<RecordItem> tabs = this.tabsById.values();
         final List<RecordItem> res = new ArrayList(tabs.size());

         for (RecordItem normalTab : tabs) {
            res.add(normalTab.copy());
         }
         // The copies come out in HashMap order, so the sort is what gives callers ascending ids.
         Collections.sort(res, ORDER_BY_ID);
         return res;
      }
   }

   public final synchronized void clearTabs() {
      // The map empties at once, but rows and screenshot files disappear only when the queue
      // applies the clear.
      this.tabsById.clear();
      this.writeQueue.enqueue(new TabStore.ClearTabsOperation());
   }

   private void loadTabs() {
      final SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
      final Cursor cursor = db.query("tabs", null, null, null, null, null, null);
      final List<RecordItem> tabs = new ArrayList(cursor.getCount());

      cursor.moveToFirst();

      // Columns are read by position in createTable's order, and nonzero integers become true.
      while(!cursor.isAfterLast()) {
         final int id = cursor.getInt(0);
         final String title = cursor.getString(1);
         final String url = cursor.getString(2);
         final boolean isSelected = cursor.getInt(3) != 0;
         final boolean isIncognito = cursor.getInt(4) != 0;
         tabs.add(new RecordItem(id, title, url, isSelected, isIncognito));
         cursor.moveToNext();
      }

      cursor.close();

      for (final RecordItem tab : tabs) {
         this.tabsById.put(tab.id, tab);
      }
   }

   public static void createTable(final SQLiteDatabase db) {
      db.execSQL("CREATE TABLE tabs " + "(id INTEGER PRIMARY KEY," + "title TEXT NOT NULL," + "url TEXT NOT NULL," + "isSelected INTEGER NOT NULL," + "isIncognito INTEGER NOT NULL" + ");");
   }

   public static void upgradeTable(final SQLiteDatabase db, final int oldVersion) {
      // Versions below 5 drop and recreate the table: an oldVersion of 4 loses all saved tabs,
      // while 5 keeps them.
      if(5 > oldVersion) {
         db.execSQL("DROP TABLE IF EXISTS tabs");
         createTable(db);
      }

   }
}
