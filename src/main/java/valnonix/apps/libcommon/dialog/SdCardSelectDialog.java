/*
 * Builds an alert dialog that lists up to four storage roots as tappable cards and preselects the
 * one holding the callback's current path. Card taps update a shared SdCardSelection, which the
 * positive-button listener reads. If the choice changed, the listener may first ask for storage
 * permission, then reports the new path and starts a background task that moves each entry
 * returned by getSdCards. While the moves run, the task shows a progress container from the
 * activity and reports any failure through onError.
 */
package valnonix.apps.libcommon.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.activity.ActivityUtils;
import valnonix.apps.libcommon.app.BackgroundExecutors;
import valnonix.apps.libcommon.media.MediaFileMover;
import valnonix.apps.libcommon.media.MediaStoreHelper;
import valnonix.apps.libcommon.device.permission.StoragePermissionChecker;
import valnonix.apps.libcommon.storage.StorageManager;
import valnonix.apps.libcommon.tint.ImageViewTints;
import valnonix.apps.libcommon.files.FilePaths;

public final class SdCardSelectDialog {

  private SdCardDialogCallbacks callback;
  private Activity activity;
  private MediaStoreHelper storage;
  /**
   * When true, the dialog lists writable paths and shows a public or private info row on each
   * card; when false, it lists all paths without info rows. The flag also picks the dialog title.
   */
  private boolean bothStorageTypes;

  public SdCardSelectDialog(Activity activity, MediaStoreHelper storage, SdCardDialogCallbacks callback) {
    this.activity = activity;
    this.storage = storage;
    this.callback = callback;
    this.bothStorageTypes = true;
  }

  public final void show() {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    List<String> cardNames = loadCardNames();

    StorageManager storageManager = new StorageManager(activity);
    String currentRoot = storageManager.getWritableRootFor(callback.getCurrentPath());
    int index = loadCardNames().indexOf(currentRoot);

    // When the current path's writable root is not in the list, indexOf gives -1 and the first
    // card starts selected. Confirming that first card unchanged then does nothing.
    if (index == -1) {
      index = 0;
    }
    SdCardSelection sdCardSelection = new SdCardSelection(cardNames, index);
    int title;
    if (bothStorageTypes) {
      title = R.string.selectSdCardDialogBothTitle;
    } else {
      title = R.string.selectSdCardDialogPublicOnlyTitle;
    }
    builder.setTitle(title);

    List<String> sdCardNames = this.loadCardNames();
    int count = sdCardNames.size();
    List<View> cardViews = new ArrayList<>(count);
    View dialogView = LayoutInflater.from(this.activity).inflate(R.layout.select_sdcard_dialog, null);

    // Rows are bound in order 0 to 3, and only rows that have a name are added to cardViews. So a
    // view's position in cardViews equals its name's index. With two names, rows three and four
    // are hidden, and names past the fourth get no row.
    bindCardRow(dialogView.findViewById(R.id.first_sdcard), sdCardNames, 0, sdCardSelection.selectedIndex, cardViews);
    bindCardRow(dialogView.findViewById(R.id.second_sdcard), sdCardNames, 1, sdCardSelection.selectedIndex, cardViews);
    bindCardRow(dialogView.findViewById(R.id.third_sdcard), sdCardNames, 2, sdCardSelection.selectedIndex, cardViews);
    bindCardRow(dialogView.findViewById(R.id.fourth_sdcard), sdCardNames, 3, sdCardSelection.selectedIndex, cardViews);

    // One listener serves every visible card, and the positive button reads the same
    // SdCardSelection object. That shared object is how a tap reaches the confirm step.
    CardClickListener cardClickListener = new CardClickListener(cardViews, sdCardSelection);

    for (View cardView : cardViews) {
      cardView.setOnClickListener(cardClickListener);
    }
    builder.setView(dialogView);

    builder.setPositiveButton(R.string.selectSdCardDialogPositiveButton, new SelectionConfirmListener(this.activity, this.storage, this.callback, sdCardSelection));
    builder.setNegativeButton(R.string.selectSdCardDialogNegativeButton, new Dialogs.NoOpClickListener());
    builder.show();
  }

  private void bindCardRow(View sdCard, List<String> sdCardNames, int index, int selectIndex, List<View> cardViews) {
    if (index < sdCardNames.size()) {
      boolean selected = false;
      if (selectIndex == index) {
        selected = true;
      }

      SdCardViews.applySelectionStyle(sdCard, selected);
      SdCardViews.setCardName(sdCard, sdCardNames.get(index));
      if (bothStorageTypes) {
        SdCardViews.bindCardInfo(sdCard, sdCardNames.get(index));
      }
      cardViews.add(sdCard);
    }

    // Visibility is set for all four layout rows, including those past the end of the list. Those
    // rows are hidden, so only named cards appear.
    sdCard.setVisibility(index >= sdCardNames.size() ? View.GONE : View.VISIBLE);
  }

  /**
   * A new StorageManager is built on each call, so every call reads the path list again. The flag
   * chooses between writable paths and all paths.
   */
  private List<String> loadCardNames() {
    StorageManager storageManager = new StorageManager(activity);
    if (bothStorageTypes) {
      return storageManager.getWritablePaths();
    } else {
      return storageManager.getAllPaths();
    }
  }

  /**
   * One folder to move: its path, the folder it moves into, and whether the new location is
   * scanned into the media store.
   */
  public static final class SdCardEntry {
    public String sourcePath;
    public String targetPath;
    public boolean scanNewLocation;

    public SdCardEntry(String sourcePath, String targetPath, boolean scanNewLocation) {
      this.sourcePath = sourcePath;
      this.targetPath = targetPath;
      this.scanNewLocation = scanNewLocation;
    }
  }

  /**
   * The dialog uses getCurrentPath for preselection, onPathSelected after confirmation and
   * requestPermission when permission is missing. The move task uses getSdCards on a background
   * thread and onError to report a failed move.
   */
  public interface SdCardDialogCallbacks {
    String getCurrentPath();

    void onError(Exception exception);

    void onPathSelected(String sdCardPath);

    void requestPermission(PermissionCallback callback);

    void onCancel();

    List<SdCardEntry> getSdCards();
  }

  public interface PermissionCallback {
    void onGranted();
  }

  static final class CardClickListener implements View.OnClickListener {
    private List<View> cardViews;
    private SdCardSelection selection;

    public CardClickListener(List<View> cardViews, SdCardSelection selection) {
      this.cardViews = cardViews;
      this.selection = selection;
    }

    @Override
    public final void onClick(View view) {
      // Every card is restyled on each click, so only the clicked one shows the selected color.
      // selectedIndex takes the card's position in cardViews, which matches its name index.
      for (int index = 0; index < cardViews.size(); index++) {
        View cardView = cardViews.get(index);
        boolean isClicked = view == cardView;
        SdCardViews.applySelectionStyle(cardView, isClicked);
        if (isClicked) {
          selection.selectedIndex = index;
        }
      }
    }
  }

  /**
   * The activity, progress container and callback are held weakly, so a running move does not keep
   * a destroyed activity alive. Each UI step checks the activity before touching views.
   */
  static final class SaveSdCardsTask extends AsyncTask {
    private WeakReference<Activity> activityRef;
    private WeakReference<View> containerRef;
    private WeakReference<SdCardDialogCallbacks> callbackRef;
    private MediaStoreHelper storage;

    @Override
    protected final Object doInBackground(Object[] params) {
      return saveAllCards();
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The result is null on success, or the exception that stopped the moves. The container is
      // hidden in both cases, but only while the activity is still alive.
      Exception exception = (Exception) result;
      if (isActivityValid()) {
        if (isActivityValid() && isContainerValid()) {
          containerRef.get().setVisibility(View.GONE);
        }
        if (exception == null) {
          callbackRef.get();
          return;
        }
        callbackRef.get().onError(exception);
      }
    }

    public SaveSdCardsTask(Activity activity, SdCardDialogCallbacks callback, MediaStoreHelper storage) {
      activityRef = new WeakReference<>(activity);
      // The progress container is looked up once, here, in the activity's own layout rather than
      // the dialog's.
      containerRef = new WeakReference<>(activity.findViewById(R.id.progressContainer));
      callbackRef = new WeakReference<>(callback);
      this.storage = storage;
      // Before Lollipop, the indeterminate drawable is recolored with SRC_IN so its shape takes
      // the configured progress color.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && isContainerValid()) {
        ProgressBar progressBar = containerRef.get().findViewById(R.id.progressBar);
        if (progressBar != null) {
          int progressBarColor = ContextCompat.getColor(progressBar.getContext(), R.color.selectSdCardDialogProgressBarColor);

          progressBar.getIndeterminateDrawable().setColorFilter(progressBarColor, PorterDuff.Mode.SRC_IN);
        }
      }
    }

    @Override
    protected final void onPreExecute() {
      if (isActivityValid() && isActivityValid() && isContainerValid()) {
        containerRef.get().setVisibility(View.VISIBLE);
      }
    }

    /**
     * Moves run in the order getSdCards returns them. The first exception ends the loop, so later
     * entries are not moved. The exception is returned rather than thrown, so onPostExecute can
     * report it on the main thread.
     */
    private Exception saveAllCards() {
      try {
        MediaFileMover fileMover = new MediaFileMover(this.activityRef.get(), this.storage);
        for (SdCardEntry entry : this.callbackRef.get().getSdCards()) {
          fileMover.moveFile(entry.sourcePath, entry.targetPath, entry.scanNewLocation);
        }
        return null;
      } catch (Exception error) {
        return error;
      }
    }

    private boolean isActivityValid() {
      return ActivityUtils.isActivityAlive(this.activityRef.get());
    }

    private boolean isContainerValid() {
      return (this.containerRef != null) && this.containerRef.get() != null;
    }
  }

  /**
   * Shared between the card listener, which writes selectedIndex, and the confirm listener, which
   * compares it with initialIndex to detect a change.
   */
  static final class SdCardSelection {
    private List<String> names;
    int initialIndex;
    int selectedIndex;

    public SdCardSelection(List<String> sdCardNames, int initialSelectedCard) {
      this.names = sdCardNames;
      this.initialIndex = initialSelectedCard;
      this.selectedIndex = initialSelectedCard;
    }

    public final String selectedName() {
      return this.names.get(this.selectedIndex);
    }
  }

  static final class SelectionConfirmListener implements DialogInterface.OnClickListener {
    private Activity activity;
    private MediaStoreHelper storage;
    SdCardDialogCallbacks callback;
    private SdCardSelection selection;

    public SelectionConfirmListener(Activity activity, MediaStoreHelper storage, SdCardDialogCallbacks callback, SdCardSelection selection) {
      this.activity = activity;
      this.storage = storage;
      this.callback = callback;
      this.selection = selection;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
      // An unchanged choice ends here, with no callback and no move.
      if (selection.selectedIndex == selection.initialIndex) {
        return;
      }
      StorageManager storageManager = new StorageManager(this.activity);
      // Permission is needed only when the chosen path is internal and storage permission is not
      // yet held. External choices go straight to confirmSelection.
      boolean needsPermission = (storageManager.isInternalPath(this.selection.selectedName())) && (!new StoragePermissionChecker(this.activity).hasStoragePermission());
      if (needsPermission) {
        // The yes/no dialog gets StoragePermissionDismissListener. That listener asks the callback
        // for permission with a PermissionGrantedCallback, so confirmSelection runs only from
        // onGranted.
        StoragePermissionDialogParams dialogParams = new StoragePermissionDialogParams(activity, new StoragePermissionDismissListener());
        Dialogs.createYesNoDialog(dialogParams.context, R.string.storagePermissionNeededDialogTitle, dialogParams.messageRes, R.string.storagePermissionNeededDialogPositiveButton, R.string.storagePermissionNeededDialogNegativeButton, dialogParams.listener).show();
      } else {
        confirmSelection();
      }
    }

    private void confirmSelection() {
      // The callback learns the new path before the task starts. So getSdCards, read later on the
      // background thread, is called after onPathSelected.
      callback.onPathSelected(selection.selectedName());
      new SaveSdCardsTask(activity, callback, storage).executeOnExecutor(BackgroundExecutors.asyncTaskExecutor);
    }

    private final class StoragePermissionDismissListener implements DialogInterface.OnClickListener {

      @Override
      public final void onClick(DialogInterface dialog, int which) {
        callback.requestPermission(new PermissionGrantedCallback());
      }
    }

    final class PermissionGrantedCallback implements PermissionCallback {

      @Override
      public final void onGranted() {
        confirmSelection();
      }
    }
  }

  /**
   * Static helpers used by show and the click listener. The two info listeners can be static and
   * shared because they use only the clicked view's context.
   */
  static final class SdCardViews {
    private static View.OnClickListener publicInfoListener = new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        Dialogs.createMessageDialog(view.getContext(), R.string.selectSdCardDialogPublicCardInfoSummary).show();
      }
    };
    private static View.OnClickListener privateInfoListener = new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        Dialogs.createMessageDialog(view.getContext(), R.string.selectSdCardDialogPrivateCardInfoSummary).show();
      }
    };

    public static void applySelectionStyle(View cardView, boolean isSelected) {
      int tint;
      if (isSelected) {
        tint = R.color.selectSdCardDialogSelectedColor;
      } else {
        tint = R.color.selectSdCardDialogUnselectedColor;
      }
      // The color resource id is resolved to a color value in the same variable. That value then
      // tints both texts and both icons.
      tint = ContextCompat.getColor(cardView.getContext(), tint);

      ((TextView) cardView.findViewById(R.id.sdCardNameText)).setTextColor(tint);
      ((TextView) cardView.findViewById(R.id.sdCardInfoText)).setTextColor(tint);
      ImageViewTints.setTint((ImageView) cardView.findViewById(R.id.sdCardIcon), tint);
      ImageViewTints.setTint((ImageView) cardView.findViewById(R.id.sdCardInfoIcon), tint);
    }

    public static void setCardName(View cardView, String cardName) {
      Context context = cardView.getContext();
      StorageManager sm = new StorageManager(context);
      boolean isExtStorage = sm.isExternalPath(cardName);

      // For an external path, the label is based on the storage strategy's root rather than the
      // path itself. Either way, getDirName reduces the result to the displayed name.
      if (isExtStorage) {
        cardName = sm.strategy.getRootFor(cardName);
      }

      cardName = FilePaths.getDirName(cardName);
      ((TextView) cardView.findViewById(R.id.sdCardNameText)).setText(cardName);
    }

    public static void bindCardInfo(View cardView, String cardName) {
      Context context = cardView.getContext();
      StorageManager sm = new StorageManager(context);
      boolean isExtStorage = sm.isExternalPath(cardName);
      View iconView = cardView.findViewById(R.id.sdCardInfo);

      // External paths get the private info text and listener; all other paths get the public
      // ones. The info row is made visible only here, so when bothStorageTypes is false it keeps
      // the layout's own visibility.
      View.OnClickListener iconListener = publicInfoListener;
      if (isExtStorage) {
        iconListener = privateInfoListener;
      }

      iconView.setOnClickListener(iconListener);
      iconView.setVisibility(View.VISIBLE);

      int strRes = R.string.selectSdCardDialogPublicCardInfo;
      if (isExtStorage) {
        strRes = R.string.selectSdCardDialogPrivateCardInfo;
      }

      TextView infoText = iconView.findViewById(R.id.sdCardInfoText);
      infoText.setText(strRes);
    }
  }
}
