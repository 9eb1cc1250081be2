/*
 * Backs a RecyclerView that lists one folder's files, optionally under a title header, with ad
 * rows mixed in by an AdSequence that reads the current file list through an IndexedSource. The
 * list is built by listing the folder, filtering hidden names, dropping files awaiting deletion
 * and sorting, and reload rebuilds it and rebinds every row. Row checkboxes fill a selection set
 * that the menu actions in handleMenuAction work on: rename, delete with an optional undo
 * snackbar, and copy or cut queued into a Batch that a later paste runs. Pastes and deletes run as
 * AsyncTasks whose results come back on the UI thread and end in a reload or a toast.
 */
package valnonix.apps.vd.viewcontainer.internal.filelist;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.support.v4.os.ConfigurationCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import valnonix.apps.libcommon.adapter.interleave.AdSequence;
import valnonix.apps.libcommon.adapter.interleave.IndexedSource;
import valnonix.apps.libcommon.adapter.interleave.InterleaveFactory;
import valnonix.apps.libcommon.thumbnail.ThumbnailLoader;
import valnonix.apps.libcommon.thumbnail.ThumbnailTask;
import valnonix.apps.libcommon.ads.chain.Step;
import valnonix.apps.libcommon.app.BackgroundExecutors;
import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.cache.MemoryCache;
import valnonix.apps.libcommon.fileops.FileDeleter;
import valnonix.apps.libcommon.fileops.batch.Batch;
import valnonix.apps.libcommon.fileops.transfer.NoOpTransferListener;
import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.files.FileTypes;
import valnonix.apps.libcommon.media.MediaStoreHelper;
import valnonix.apps.libcommon.pinlock.HiddenFileNames;
import valnonix.apps.libcommon.intents.FileChooserLauncher;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.R;
import valnonix.apps.vd.ads.FileNativeBannerAds;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.common.ProgressListener;
import valnonix.apps.vd.fileops.FileNameException;
import valnonix.apps.vd.pinlock.PinLockUtils;
import valnonix.apps.vd.viewcontainer.internal.filedialogs.FileDialogs;
import valnonix.apps.vd.viewcontainer.internal.sorting.FileSorter;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private static final String TAG = "a";

  public interface FolderOpenListener {

    void openFolder(String folderPath);
  }

  private Activity activity;
  private View rootView;
  /**
   * Raw path of the listed folder; rename targets and paste destinations are built from it.
   */
  public String folderPath;
  /**
   * Display form of folderPath after HiddenFileNames decoding, shown in the header row.
   */
  public String folderTitle;
  private Drawable imageIcon;
  private Drawable videoIcon;
  private MemoryCache<File,Drawable> thumbnailCache;
  private ThumbnailLoader thumbnailLoader;
  private Batch fileOperations;
  private FolderOpenListener folderListener;
  private ProgressListener<File> progressListener;

  private List<File> files;
  private MediaStoreHelper mediaStoreHelper;
  private UndoBar undoBar = new UndoBar();
  // Synchronized, because a paste clears it on its background thread while rows tick it on the UI
  // thread.
  private Set<File> selectedFiles = Collections.synchronizedSet(new HashSet<File>());
  /**
   * Files hidden from the listing because they are waiting to be deleted, either behind the undo
   * snackbar or in a running DeleteTask. It is set up at its declaration, so it already exists
   * when the constructor calls loadFiles.
   */
  private Set<File> pendingDeleteFiles = new HashSet<>();
  /**
   * Ad holders bound since the last full refresh; recycleAdViews resets only these, and
   * clearAndRefresh empties the set before rebinding fills it again.
   */
  private Set<AdViewHolder> adViewHolders = new HashSet<>(4);
  /**
   * The source reads the files field on every call, so when reload assigns a new list the sequence
   * sees it without being rebuilt.
   */
  private AdSequence itemList = InterleaveFactory.create(8, 10, 14,
          new IndexedSource() {
    @Override
    public Object get(int index) {
      return files.get(index);
    }

    @Override
    public int size() {
      return files.size();
    }
  });

  public FileListAdapter(
          Activity activity, View rootView, String directory, Drawable imageIcon,
          Drawable videoIcon, MemoryCache<File, Drawable> thumbnailCache,
          Batch fileOperations, FolderOpenListener openListener,
          ProgressListener<File> progressListener) {
    this.activity = activity;
    this.rootView = rootView;
    this.folderPath = directory;
    this.folderTitle = HiddenFileNames.decodePath(directory);
    this.imageIcon = imageIcon;
    this.videoIcon = videoIcon;
    this.thumbnailCache = thumbnailCache;
    thumbnailLoader = new ThumbnailLoader(activity, thumbnailCache);
    this.fileOperations = fileOperations;
    this.folderListener = openListener;
    this.progressListener = progressListener;
    files = loadFiles();
    mediaStoreHelper = MyApplication.getInstance().getMediaStoreHelper();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view;
    // View types are 2 for an ad, 0 for the title header and 1 for a file row, matching
    // getItemViewType.
    if (viewType == 2) {
      view = LayoutInflater.from(activity).inflate(R.layout.file_vc_list_item_ad,
              parent, false);
      return new AdViewHolder(view);
    } else if (viewType == 0) {
      view = LayoutInflater.from(activity).inflate(R.layout.file_vc_list_header,
              parent, false);
      return new HeaderViewHolder(view);
    } else {
      view = LayoutInflater.from(activity).inflate(R.layout.file_vc_list_item,
              parent,false);
      return new FileViewHolder(view, thumbnailLoader);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    if (viewHolder.getItemViewType() == 1) {
      FileViewHolder fileHolder = (FileViewHolder) viewHolder;
      // Adapter positions count the header, so it is subtracted to get an index into the
      // interleaved sequence; with the header shown, position 3 maps to index 2.
      fileHolder.file = (File) itemList.getItem(position - getHeaderCount());
      File child = fileHolder.file;
      String fileExtension = FilePaths.getExtension(child.getName());

      if (child.isDirectory()) {
        setIconResource(fileHolder, R.drawable.ic_filetype_folder_with_bg);
      } else {
        switch (FileTypes.categoryOf(fileExtension)) {
          case IMAGE:
            loadThumbnail(fileHolder, child, imageIcon);
            break;
          case VIDEO:
            loadThumbnail(fileHolder, child, videoIcon);
            break;
          case AUDIO:
            setIconResource(fileHolder, R.drawable.ic_filetype_audio_with_bg);
            break;
          default:
            setIconResource(fileHolder, R.drawable.ic_filetype_text_with_bg);
            break;
        }
      }

      // Names on disk may be encoded, so the decoded form is shown while the File keeps the real
      // name.
      fileHolder.nameView.setText(HiddenFileNames.decodeName(fileHolder.file.getName()));
      fileHolder.dateView.setText(dateFormatter().format(fileHolder.file.lastModified()));
      // The tag must be set before setChecked, because setChecked can fire CheckedChangeListener,
      // which reads the tag to decide which file to add or remove.
      fileHolder.checkBox.setTag(fileHolder.file);
      fileHolder.checkBox.setChecked(selectedFiles.contains(fileHolder.file));
      // ItemClickListener reads this tag to know which file was tapped.
      fileHolder.itemView.setTag(fileHolder.file);
    } else if (viewHolder.getItemViewType() == 0) {
      HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
      headerViewHolder.titleView.setText(folderTitle);
    } else {
      // Kept so recycleAdViews can later reset this holder's ads.
      adViewHolders.add((AdViewHolder) viewHolder);
    }
  }

  @Override
  public void onViewRecycled(RecyclerView.ViewHolder holder) {
    // A recycled file row stops its thumbnail task, so a task for the old file is not left running
    // once the row shows another file.
    if (holder.getItemViewType() == 1) {
      ((FileViewHolder) holder).cancelLoad();
    }
  }

  @Override
  public int getItemViewType(int position) {
    // The ad check runs before the header check and uses the index with the header count removed.
    if (itemList.isAdAt(position - getHeaderCount())) {
      return 2;
    } else if (position == 0 && AppSettings.isShowCurrentFilePath()) {
      return 0;  // title header
    } else {
      return 1;
    }
  }

  @Override
  public int getItemCount() {
    // The total includes both file and ad entries from the sequence, plus one when the header is
    // shown.
    return itemList.size() + getHeaderCount();
  }

  private static int getHeaderCount() {
    return AppSettings.isShowCurrentFilePath() ? 1 : 0;
  }

  public boolean handleMenuAction(int actionId) {
    switch (actionId) {
      case R.id.checkAll:
        selectAll();
        return true;
      case R.id.unCheckAll:
        clearSelection();
        return true;
      case R.id.rename:
        renameSelected();
        return true;
      case R.id.delete:
        deleteSelected();
        return true;
      case R.id.sort:
        showSortDialog();
        return true;
      case R.id.createFolder:
        showCreateFolderDialog();
        return true;
      case R.id.copy:
        copySelected();
        return true;
      case R.id.cut:
        cutSelected();
        return true;
      case R.id.paste:
        pasteFiles();
        return true;
      default:
        return false;
    }
  }

  public boolean isEmptyFolder() {
    // True only when no files are listed while the interleaved sequence still reports at least one
    // entry.
    return files.isEmpty() && itemList.size() > 0;
  }

  /**
   * Rebuilds the file list from disk and rebinds every row; most actions finish through here so
   * the checkboxes and the listing match the selection and pending sets.
   */
  public void reload() {
    files = loadFiles();
    clearAndRefresh();
  }

  private List<File> getSelectedFiles() {
    // A copy, so later changes to the selection do not affect a list already handed to a batch or
    // task.
    return new ArrayList<>(selectedFiles);
  }

  private void showCreateFolderDialog() {
    FileDialogs.createNewFolderDialog(activity, folderPath,
            new Dialogs.DefaultDialogCallbacks() {
      @Override
      public void onConfirm() {
        reload();
      }
    }).show();
  }

  private void showSortDialog() {
    FileDialogs.Callback callback = new FileDialogs.Callback() {
      @Override
      public void onFinished() {
        reload();
      }
    };
    FileDialogs.createSortDialog(activity, callback).show();
  }

  private void copySelected() {
    if (selectedFiles.isEmpty()) {
      Toast.makeText(activity, R.string.noFilesSelectedErrorMsg, Toast.LENGTH_SHORT).show();
    } else {
      // Copy and cut only queue the files into the batch; nothing moves until pasteFiles runs the
      // batch into the current folder.
      fileOperations.queueCopy(getSelectedFiles());
    }
  }

  private void cutSelected() {
    if (selectedFiles.isEmpty()) {
      Toast.makeText(activity, R.string.noFilesSelectedErrorMsg, Toast.LENGTH_SHORT).show();
    } else {
      fileOperations.queueMove(getSelectedFiles());
    }
  }

  private void pasteFiles() {
    // A paste needs something queued by copy or cut; with an empty batch only a toast is shown.
    if (fileOperations.isEmpty()) {
      Toast.makeText(activity, R.string.noFilesSelectedErrorMsg,
              Toast.LENGTH_SHORT).show();
    } else {
      PasteTask task = new PasteTask();
      task.executeOnExecutor(BackgroundExecutors.asyncTaskExecutor);
    }
  }

  private void renameSelected() {
    if (selectedFiles.isEmpty()) {
      Toast.makeText(activity, R.string.noFilesSelectedErrorMsg,
              Toast.LENGTH_SHORT).show();
    } else if (selectedFiles.size() > 1) {
      Toast.makeText(activity, R.string.toManyFilesSelectedErrorMsg,
              Toast.LENGTH_SHORT).show();
    } else {
      // Exactly one file is selected here, so the iterator's first element is that file.
      showRenameDialog(selectedFiles.iterator().next());
    }
  }

  private void showRenameDialog(File file) {
    FileDialogs.RenameAction action = new FileDialogs.RenameAction() {
      @Override
      public void rename(String newFileName, File fileToRename)
              throws FileNameException, IOException {
        // In the vault the typed name is encoded before building the target and validating, so
        // checks compare against names as they are stored on disk.
        if (PinLockUtils.isFileInVault(fileToRename.getParent())) {
          newFileName = HiddenFileNames.encodeName(newFileName);
        }
        // The target is built from the listed folder, not from the renamed file's parent.
        File target = targetFile(newFileName);
        String oldFileName = fileToRename.getName();
        validateFile(oldFileName, newFileName);
        performRename(fileToRename, target);
      }
    };
    FileDialogs.createRenameDialog(activity, file, action).show();
  }

  private File targetFile(String newFileName) {
    // "." and ".." resolve to the folder itself and its parent, so the existence check in
    // validateFile is made against those paths.
    if (newFileName.equals(".")) {
      return new File(folderPath);
    } else if (newFileName.equals("..")) {
      return new File(FilePaths.getParentPath(folderPath));
    } else {
      return new File(folderPath, newFileName);
    }
  }

  /**
   * Each failed check throws with a message from string resources for the rename dialog to show:
   * an empty name, the same name as before, or a target that already exists.
   */
  private void validateFile(String oldFileName, String newFileName)
          throws FileNameException {

    if (newFileName.length() == 0) {
      throw new FileNameException(
              activity.getString(R.string.renameNoNameError));
    }
    if (newFileName.equals(oldFileName)) {
      throw new FileNameException(
              activity.getString(R.string.renameSameNameError));
    }
    if (targetFile(newFileName).exists()) {
      throw new FileNameException(
              activity.getString(R.string.renameAlreadyExistsError));
    }
  }

  /**
   * After the move the media store learns the new path and forgets the old one, then the selection
   * is cleared because it still holds the old File.
   */
  private void performRename(File file, File target) throws IOException {
    FilePaths.move(file, target);
    String sourcePath = file.getAbsolutePath();
    String targetPath = target.getAbsolutePath();
    mediaStoreHelper.scanPath(targetPath);
    mediaStoreHelper.removeFromMediaStore(sourcePath);
    selectedFiles.clear();
    reload();
  }

  private void deleteSelected() {
    if (selectedFiles.isEmpty()) {
      Toast.makeText(activity, R.string.noFilesSelectedErrorMsg,
              Toast.LENGTH_SHORT).show();
    } else {
      performDelete();
    }
  }

  private void performDelete() {
    // The selection is copied before it is cleared, and reload runs after staging, so the deleted
    // files drop out of the listing at once even before the disk work is done.
    List<File> files = getSelectedFiles();
    selectedFiles.clear();
    deleteFiles(files);
    reload();
  }

  private void deleteFiles(List<File> files) {
    // With undo on, files wait behind the snackbar and deletion starts only when it is dismissed
    // without its action; otherwise a DeleteTask starts right away.
    if (AppSettings.isShowUndoDelete()) {
      undoBar.addPending(files);
    } else {
      stageForDeletion(files);
    }
  }

  private void stageForDeletion(List<File> files) {
    pendingDeleteFiles.addAll(files);
    startDeleteTask();
  }

  private void startDeleteTask() {
    // The task gets every file now pending, including earlier batches that are still waiting.
    List<File> files = new ArrayList<>(pendingDeleteFiles);
    DeleteTask task = new DeleteTask(files);
    task.executeOnExecutor(BackgroundExecutors.asyncTaskExecutor);
  }

  private void selectAll() {
    // The selection is replaced by every file now listed, and reload rebinds the rows so their
    // checkboxes show as ticked.
    selectedFiles.clear();
    selectedFiles.addAll(files);
    reload();
  }

  private void clearSelection() {
    // Reloads only when something was selected, which avoids a needless disk listing when opening
    // a folder with nothing ticked.
    if (selectedFiles.size() > 0) {
      selectedFiles.clear();
      reload();
    }
  }

  private void loadThumbnail(FileViewHolder fileHolder, File child,
                             Drawable defaultIcon) {
    // A cached thumbnail is shown at once; otherwise the default icon is shown and a background
    // task is started that also gets the default icon.
    Drawable thumbnail = thumbnailCache.get(child);
    if (thumbnail == null) {
      fileHolder.loadThumbnailFor(child, defaultIcon);
    } else {
      defaultIcon = thumbnail;
    }
    fileHolder.icon.setImageDrawable(defaultIcon);
  }

  private static void setIconResource(FileViewHolder fileHolder, int iconId) {
    fileHolder.icon.setImageResource(iconId);
  }

  private java.text.DateFormat dateFormatter() {
    // Uses the first locale of the current configuration, and a new formatter is built for each
    // bound row.
    Locale locale = ConfigurationCompat.getLocales(
            activity.getResources().getConfiguration()).get(0);
    return new SimpleDateFormat("dd MMM yyyy", locale);
  }

  private List<File> loadFiles() {
    List<File> loaded = FilePaths.listFiles(folderPath);
    loaded = filterHidden(loaded);
    loaded = excludePending(loaded);
    FileSorter.sort(loaded);
    return loaded;
  }

  private static List<File> filterHidden(List<File> files) {
    // Hidden status is checked on the decoded name, so an encoded file counts as hidden or not by
    // its real name.
    if (AppSettings.isShowHiddenFiles()) {
      return files;
    } else {
      List<File> result = new ArrayList<>(files.size());
      for (File file: files) {
        String name = HiddenFileNames.decodeName(file.getName());
        if (! FilePaths.isHidden(name)) {
          result.add(file);
        }
      }
      return result;
    }
  }

  private List<File> excludePending(List<File> files) {
    List<File> result = new ArrayList<>(files.size());
    for (File file: files) {
      if (! pendingDeleteFiles.contains(file)) {
        result.add(file);
      }
    }
    return result;
  }

  private void clearAndRefresh() {
    adViewHolders.clear();
    notifyDataSetChanged();
  }

  public void recycleAdViews() {
    for (AdViewHolder holder: adViewHolders) {
      holder.refreshAd();
    }
  }

  /* inner classes */

  static class BaseViewHolder extends RecyclerView.ViewHolder {

    /**
     * Holds the same view that the superclass receives.
     */
    public View itemView;

    public BaseViewHolder(View itemView) {
      super(itemView);
      this.itemView = itemView;
    }
  }

  final class FileViewHolder extends BaseViewHolder {

    public TextView nameView;
    public TextView dateView;
    public ImageView icon;
    public CheckBox checkBox;
    public File file;
    private ThumbnailLoader loader;
    private ThumbnailTask loadTask;

    public FileViewHolder(View view, ThumbnailLoader loader) {
      super(view);
      this.loader = loader;
      icon = view.findViewById(R.id.fileTypeImage);
      nameView = view.findViewById(R.id.fileName);
      dateView = view.findViewById(R.id.fileDate);
      checkBox = view.findViewById(R.id.fileMarkCheckBox);
      itemView.setOnClickListener(new ItemClickListener());
      checkBox.setOnCheckedChangeListener(new CheckedChangeListener());
    }

    public void loadThumbnailFor(File file, Drawable defaultIcon) {
      // A row can be bound again while its previous load is still running; that task is cancelled
      // first so two loads do not target the same icon view.
      if (isLoading()) {
        Logger.warn(TAG);
        cancelLoad();
      }
      loadTask = new ThumbnailTask(file, icon, loader, defaultIcon);
      loadTask.executeOnExecutor(BackgroundExecutors.lowPrioExecutor);
    }

    final void cancelLoad() {
      ThumbnailTask task = loadTask;
      if (task != null) {
        task.cancel(true);
        loadTask = null;
      }
    }

    private boolean isLoading() {
      // Reads the field once so the null check and isDone use the same task.
      ThumbnailTask task = loadTask;
      return task != null && ! task.isDone();
    }
  }

  static final class AdViewHolder extends BaseViewHolder {

    private Step ads;

    public AdViewHolder(View itemView) {
      super(itemView);
      // Each ad row starts its own ad chain when created; refreshAd resets it.
      ads = new FileNativeBannerAds((ViewGroup) itemView);
      ads.start();
    }

    public void refreshAd() {
      ads.reset();
    }
  }

  static final class HeaderViewHolder extends BaseViewHolder {
    public HeaderViewHolder(View itemView) {
      super(itemView);
      // The header layout's root view is cast to a TextView, so that layout's root must be a
      // TextView.
      titleView = (TextView) itemView;
    }

    public TextView titleView;
  }

  final class PasteTask extends AsyncTask<Object, File, Exception> {

    @Override
    protected Exception doInBackground(Object[] params) {
      return pasteInBackground();
    }

    private Exception pasteInBackground() {
      try {
        PasteCallback callback = new PasteCallback();
        // Runs every queued copy and move into the current folder. The callback gathers sources
        // and targets, and publishProgress sends each source to the UI thread.
        fileOperations.move(new File(folderPath), callback);
        // Cleared on this background thread, which is why the selection set is synchronized.
        selectedFiles.clear();
        List<File> pasteFiles = callback.destFiles;
        List<File> cutFiles = callback.sourceFiles;
        // Only moved sources leave the media store, while every destination, copied or moved, is
        // scanned.
        mediaStoreHelper.removeFiles(cutFiles);
        mediaStoreHelper.scanFiles(pasteFiles);
        return null;
      } catch (Exception e) {
        // Any failure is returned rather than thrown, so onPostExecute can still reload, finish
        // progress and show the message.
        return e;
      }
    }

    final class PasteCallback extends NoOpTransferListener {
      List<File> destFiles = new ArrayList<>();
      List<File> sourceFiles = new ArrayList<>();

      @Override
      public void copy(File source, File target) {
        // Copies add only their target, since the source stays in place.
        publishProgress(source);
        destFiles.add(target);
      }

      @Override
      public void move(File source, File target) {
        publishProgress(source);
        destFiles.add(target);
        sourceFiles.add(source);
      }
    }

    @Override
    protected void onPreExecute() {
      progressListener.start();
    }

    @Override
    protected void onProgressUpdate(File[] values) {
      progressListener.progress(values[0]);
    }

    @Override
    protected void onPostExecute(Exception result) {
      // Reload comes first so the pasted files are listed even when the result holds an error.
      reload();
      progressListener.finish();
      if (result != null) {
        Toast.makeText(activity, result.getMessage(),
                Toast.LENGTH_SHORT).show();
      }
    }
  }

  final class DeleteTask extends AsyncTask<Object, Object, Exception> {

    /**
     * A snapshot of the pending set taken when the task was created; onPostExecute removes just
     * these files from that set.
     */
    private List<File> files;

    public DeleteTask(List<File> files) {
      this.files = files;
    }

    @Override
    protected Exception doInBackground(Object[] params) {
      return deleteFilesInBackground();
    }

    private Exception deleteFilesInBackground() {
      Exception failure = null;
      for (File file: files) {
        // Files are deleted in order. A failure is kept for onPostExecute and the loop goes on, so
        // the other files and the media store update are not skipped.
        try {
          new FileDeleter(file).execute();
        } catch (Exception e) {
          failure = e;
        }
      }
      mediaStoreHelper.removeFiles(files);
      return failure;
    }

    @Override
    protected void onPostExecute(Exception result) {
      // This runs even after a failure, so files that were not deleted show up again on the next
      // reload. A failure's message is shown, as for a paste.
      pendingDeleteFiles.removeAll(files);
      if (result != null) {
        Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
      }
    }
  }

  final class ItemClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      File child = (File) view.getTag();
      // Opening a folder clears the selection first, so ticks do not carry over into the new
      // listing; a file is handed to FileChooserLauncher instead.
      if (child.isDirectory()) {
        clearSelection();
        folderListener.openFolder(child.getAbsolutePath());
      } else {
        FileChooserLauncher.launch(activity, child);
      }
    }
  }

  final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // The tag holds the file last bound to this row, so ticks follow the file rather than the
      // recycled row.
      File file = (File) buttonView.getTag();
      if (isChecked) {
        selectedFiles.add(file);
      } else {
        selectedFiles.remove(file);
      }
    }
  }

  final class UndoBar {

    /**
     * Made once on first use and shown again for later deletes.
     */
    private Snackbar snackbar;

    public void addPending(List<File> files) {
      pendingDeleteFiles.addAll(files);
      showUndoBar();
    }

    private void showUndoBar() {
      if (snackbar == null) {
        createUndoBar();
      }
      snackbar.show();
    }

    private void createUndoBar() {
      snackbar = Snackbar.make(rootView, R.string.snackBarDeletedMsg,
              Snackbar.LENGTH_LONG);
      snackbar.setAction(R.string.undoButton, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Undo clears the whole pending set, so every file awaiting deletion comes back on the
          // reload.
          pendingDeleteFiles.clear();
          reload();
        }
      });
      snackbar.addCallback(new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar snackbar, int event) {
          // Any dismissal other than pressing Undo, such as the timeout, starts the delete task
          // for all pending files.
          if (event != DISMISS_EVENT_ACTION) {
            startDeleteTask();
          }
        }
      });
    }
  }
}
