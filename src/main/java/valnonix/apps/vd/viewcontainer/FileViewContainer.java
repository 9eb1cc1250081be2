/*
 * Shows the file system as a stack of RecyclerView lists in one FrameLayout, one list per opened
 * folder. Opening a folder pushes a new list and hides the previous one. Back pops the top list or
 * moves to the parent path. The lifecycle drives the rest: createView inflates the layout and
 * picks a Navigation (a loading placeholder until a background storage scan ends), start activates
 * it, registers the download receiver and pushes the root list, and resume runs queued navigation
 * actions and reloads the top list. Every FileListAdapter shares this container's thumbnail cache,
 * batch file operations and listeners, and a MessageController shows at most one storage notice
 * for the current path.
 */
package valnonix.apps.vd.viewcontainer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.adapter.decoration.DividerDecoration;
import valnonix.apps.libcommon.app.BackgroundExecutors;
import valnonix.apps.libcommon.cache.MemoryCache;
import valnonix.apps.libcommon.device.DeviceInfo;
import valnonix.apps.libcommon.device.permission.StoragePermissionChecker;
import valnonix.apps.libcommon.fileops.batch.Batch;
import valnonix.apps.libcommon.fileops.batch.BatchProcessor;
import valnonix.apps.libcommon.fileops.messages.ResourceMessages;
import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.lifecycle.BaseLifecycleComponent;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.popup.ActionPopup;
import valnonix.apps.libcommon.popup.MenuIconTinter;
import valnonix.apps.libcommon.storage.StorageManager;
import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.common.ProgressListener;
import valnonix.apps.vd.download.DownloadActions;
import valnonix.apps.vd.viewcontainer.support.pending.PendingActions;
import valnonix.apps.vd.viewcontainer.support.navigation.LoadingNavigation;
import valnonix.apps.vd.viewcontainer.support.navigation.Navigation;
import valnonix.apps.vd.viewcontainer.support.navigation.NullNavigation;
import valnonix.apps.vd.viewcontainer.support.navigation.SdCardNavigation;
import valnonix.apps.vd.viewcontainer.internal.MessageContainer;
import valnonix.apps.vd.viewcontainer.internal.StorageMessages;
import valnonix.apps.vd.viewcontainer.internal.filelist.FileListAdapter;
import valnonix.apps.vd.viewcontainer.internal.actionmenu.PhoneMoreActionsMenu;
import valnonix.apps.vd.viewcontainer.internal.actionmenu.TabletMoreActionsMenu;

/**
 * Container that shows the file system, with one list view for each opened directory.
 *
 * The list of the current directory is shown on top, the lists of the parent directories stay hidden below it.
 */
public class FileViewContainer extends BaseLifecycleComponent
        implements SharedPreferences.OnSharedPreferenceChangeListener, ActionPopup.ItemSelectListener {
    public static final String TAG = "b";

    /**
     * Path of the first list pushed in start, and the target of goHome and of a pin lock
     * preference change.
     */
    public String rootPath;

    /** Cache for loaded thumbnails. */
    private final MemoryCache<File, Drawable> thumbnailCache = new MemoryCache<>();

    /** Opens a clicked folder as a new list. */
    private final ItemOpenListener pathListener = new ItemOpenListener();

    /** Passed to the list adapters for their file operations. */
    private final Batch fileOperations = new BatchProcessor(new ResourceMessages(MyApplication.getInstance()));

    /** Shows the progress view while files are processed. */
    private ProgressListener<File> fileLoadListener = new FileLoadListener();

    /**
     * Created on the first createOptionsMenu call, in a phone or tablet variant; later calls only
     * refresh it.
     */
    private ActionPopup actionMenu;

    /** Queues navigation actions until the container is resumed. */
    private final PendingActions pendingActions = new PendingActions(new ResumedCheck());

    /**
     * Passed on to every Navigation and to the more-actions popup, which anchors on its toolbar.
     */
    private ToolbarController toolbarController;

    /**
     * Root view built in createView; getView returns it and every adapter receives it.
     */
    private View contentView;

    /**
     * Replaced by SdCardCheckTask.onPostExecute; start and stop activate and deactivate whichever
     * instance is set at that moment.
     */
    private Navigation navigation;

    /**
     * Parent of every pushed list; only the last pushed list is left visible.
     */
    private FrameLayout listContainer;

    private View emptyView;

    /**
     * Shows the current folder title above the empty message when AppSettings allows it.
     */
    private TextView emptyMsgHeader;

    /**
     * Loaded once on first use and then handed to every adapter.
     */
    private Drawable imageIcon, videoIcon;

    /**
     * Stack of lists in push order; the last element is the current folder, and currentList and
     * currentAdapter need it to be non-empty.
     */
    private final List<RecyclerView> recyclerViews = new ArrayList<>();
    private View progressContainer;
    /**
     * Shows the name of the file being processed while the progress view is up.
     */
    private TextView processedFileText;

    /** Action bar display options, saved on start and restored on stop. */
    private int savedDisplayOptions;

    /**
     * Registered in start and unregistered in stop, so downloads only trigger reloads while the
     * container is started.
     */
    private final BroadcastReceiver downloadReceiver = new DownloadReceiver();
    private final IntentFilter downloadFilter = new IntentFilter(DownloadActions.ACTION_DOWNLOAD_FINISHED_IND);


    /**
     * Created in createView and reset on each push, pop, resume and navigateTo.
     */
    private MessageController messageView;

    /**
     * Only stores the arguments; views and lists exist once createView and start have run.
     */
    public FileViewContainer(ToolbarController toolbarController, String rootPath) {
        this.toolbarController = toolbarController;
        this.rootPath = rootPath;
    }

    @Override
    public final void create() {
        super.create();
        // Paired with the unregister call in destroy.
        MyApplication.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        // Inflated with the context field and no parent, not with the inflater passed in.
        this.contentView = LayoutInflater.from(context).inflate(R.layout.file_vc, null);

        FrameLayout messageContainer = contentView.findViewById(R.id.messageContainer);
        // Must run before any list is pushed, since pushListView and updateVisibility use
        // listContainer and the empty views.
        initListViewAndItsEmptyMsg(contentView);

        String defaultPath = this.rootPath;

        // With no known volumes the scan runs off the main thread, and SdCardCheckTask later swaps
        // this loading navigation for the real one.
        if (!new StorageManager(MyApplication.getInstance()).hasVolumes()) {
            new SdCardCheckTask(toolbarController, defaultPath)
                .executeOnExecutor(BackgroundExecutors.asyncTaskExecutor);

            // Show a loading navigation until the storage check has finished.
            this.navigation = new LoadingNavigation(((AppCompatActivity) getActivity()).getSupportActionBar(), toolbarController);
        } else {
            // Volumes are already known, so the navigation is chosen right away.
            this.navigation = createNavigation(toolbarController, defaultPath);
        }

        // Must exist before start pushes the root list, because pushListView calls its onReset.
        this.messageView = new MessageController(new CurrentPathSource(), messageContainer);
        return this.contentView;
    }

    @Override
    public final void start() {
        super.start();

        getActivity().setTitle(R.string.fileViewContainerTitle);

        // Saved before navigation.activate so stop can put the action bar display options back.
        this.savedDisplayOptions = ((AppCompatActivity) getActivity()).getSupportActionBar().getDisplayOptions();
        navigation.activate();

        context.registerReceiver(downloadReceiver, downloadFilter);
        // Push the root folder list only if no list is shown yet.
        if (recyclerViews.isEmpty()) {
            // After stop and a new start the stack is kept, so the user stays in the same folder
            // instead of returning to the root.
            pushPathList(rootPath);
        }
    }

    @Override
    public final void resume() {
        super.resume();

        // NavigateAction objects queued by navigateTo wait until ResumedCheck reports resumed, so
        // the path set while not resumed reaches the navigation here.
        pendingActions.flush(); // Run the actions queued while not resumed.
        messageView.onReset();

        // Reload the current list after resuming.
        new android.os.Handler().postDelayed(new Runnable() {
            public void run() {
                // Posted with zero delay so the reload runs on a later main-loop pass, after
                // resume has returned; the size check avoids reading an empty stack.
                if (recyclerViews.size() > 0) currentAdapter().reload();
            }
        }, 0);
    }

    @Override
    public final void stop() {
        super.stop();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayOptions(savedDisplayOptions);
        navigation.deactivate();
        context.unregisterReceiver(downloadReceiver);
    }

    @Override
    public final void destroy() {
        super.destroy();
        // Recycles each adapter's ad views and empties the stack; the views stay inside
        // listContainer.
        clearListViews();
        MyApplication.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final View getView() {
        return contentView;
    }

    @Override
    public final boolean onBackPressed() {
        // Current folder is the top directory when its path is a bare separator.
        boolean isTopDir = FilePaths.isSeparator(currentAdapter().folderPath);
        // With two or more lists the top one is popped; with one list away from the separator path
        // the container moves to the parent folder; one list at the separator path leaves back to
        // super.
        boolean shouldNavigate = (recyclerViews.size() >= 2 || !isTopDir);

        if (shouldNavigate) {
            // Back is pressed and it is time for us to navigate <-
            if (recyclerViews.size() >= 2) {
                if (recyclerViews.size() > 0) {
                    // Pop order: drop from the stack, recycle the adapter's ad views, then remove
                    // the view from the container.
                    RecyclerView lastView = currentList(); // Pop last view.
                    recyclerViews.remove(lastView);
                    ((FileListAdapter) lastView.getAdapter()).recycleAdViews();
                    listContainer.removeView(lastView);
                }
                if (recyclerViews.size() > 0) {
                    // Lists below the top were set to GONE when a newer list was pushed, so the
                    // new top has to be made visible again.
                    currentList().setVisibility(View.VISIBLE); // Restore visibility of previous view.
                    updateVisibility(); // Refresh visibility of the list and the empty view.
                    setEmptyHeader(currentAdapter().folderTitle); // The shown folder's title.
                }
                messageView.onReset();
            } else if (!FilePaths.isSeparator(currentAdapter().folderPath)) {
                // Rebuilds the stack as a single list for the parent path, so back at the parent
                // does not return to the child.
                navigateTo(FilePaths.getParentPath(currentAdapter().folderPath));
            }
        }
        // True once this container handled back, so super is only asked at the separator path with
        // a single list.
        return (shouldNavigate || super.onBackPressed());
    }

    @Override
    public final boolean createOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.file_vc_actions, menu);

        if (actionMenu == null) {
            // A boolean resource decides between the phone and tablet popup menus.
            boolean isPhone = new DeviceInfo(context).resources.getBoolean(valnonix.apps.libcommon.R.bool.isPhone);
            actionMenu = isPhone ? new PhoneMoreActionsMenu(toolbarController.toolbar, this)
                    : new TabletMoreActionsMenu(toolbarController.toolbar, this);
        } else {
            actionMenu.refresh();
        }

        // Tints the icons of the submenus in the inflated menu.
        MenuIconTinter.tintSubmenuIcons(context, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled ids fall through to super.
        return (onSelect(item.getItemId()) || super.onOptionsItemSelected(item));
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onSelect(int menuItemId) {
        // Now, handle our view-specific actions.
        switch (menuItemId) {
            // Home drops the whole stack and reopens rootPath.
            case R.id.home:
                goHome();
                return true;

            case R.id.moreActionsMenu:
                actionMenu.show();
                return true;
        }

        // Every other id goes to the current folder's adapter, and its result tells the caller
        // whether the item was handled.
        FileListAdapter adapter = currentAdapter();
        return adapter.handleMenuAction(menuItemId);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        switch (key) {
            // Go back to the root folder whenever the pin lock setting changes.
            case "pinLockEnable":
                // Any change of this key resets the view to the root folder.
                navigateTo(rootPath);
                break;
        }
    }

    private void goHome() {
        navigateTo(rootPath);
    }

    public final void navigateTo(String path) {
        // Clearing first makes the new path the only list, so pushListView has no previous list to
        // hide.
        clearListViews();
        listContainer.removeAllViews();
        // Queued rather than applied at once; it runs right away only if ResumedCheck is ready,
        // otherwise on the next resume.
        pendingActions.add(new NavigateAction(path));
        pushPathList(path);
    }

    private RecyclerView currentList() {
        // Throws IndexOutOfBoundsException on an empty stack, so callers must push a list first.
        return recyclerViews.get(recyclerViews.size() - 1);
    }

    private FileListAdapter currentAdapter() {
        return (FileListAdapter) currentList().getAdapter();
    }

    //-------------------------------------------------------------------------------------------------
    // View creation methods, adapter creation & callbacks.
    //-------------------------------------------------------------------------------------------------

    private void pushPathList(String newPath) {
        FileListAdapter adapter = createAdapter(newPath);
        // Each adapter gets its own observer, but onChanged refreshes the empty views from
        // whichever adapter is current.
        adapter.registerAdapterDataObserver(new AdapterChangeObserver());

        RecyclerView listView = (RecyclerView) LayoutInflater.from(context)
                .inflate(R.layout.file_vc_list, null);
        // Header is set for the new folder before the list is pushed.
        setEmptyHeader(adapter.folderTitle);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.addItemDecoration(new DividerDecoration(context, R.drawable.divider_file_list, true));
        // The list is added above the others and becomes current.
        pushListView(listView);
    }

    private FileListAdapter createAdapter(String currentPath) {
        // Icons load on first use and the thumbnail cache, batch processor and listeners are
        // shared, so all lists use the same instances.
        return new FileListAdapter(getActivity(), contentView, currentPath,
                loadImageIcon(), loadVideoIcon(), thumbnailCache, fileOperations, pathListener, fileLoadListener);
    }

    private Drawable loadImageIcon() {
        if (imageIcon == null) {
            imageIcon = AppCompatResources.getDrawable(context, R.drawable.ic_filetype_image_with_bg);
        }
        return imageIcon;
    }

    private Drawable loadVideoIcon() {
        if (videoIcon == null) {
            videoIcon = AppCompatResources.getDrawable(context, R.drawable.ic_filetype_video_with_bg);
        }
        return videoIcon;
    }

    private void setEmptyHeader(String folderTitle) {
        // When the setting is off the header is hidden and its text is left unchanged.
        if (AppSettings.isShowCurrentFilePath()) {
            emptyMsgHeader.setVisibility(View.VISIBLE);
            emptyMsgHeader.setText(folderTitle);
        } else {
            emptyMsgHeader.setVisibility(View.GONE);
        }
    }

    //-------------------------------------------------------------------------------------------------
    // List view adding, removing and controller methods.
    //-------------------------------------------------------------------------------------------------

    private void pushListView(RecyclerView listView) {
        // Hides the previous top so only the new list can be seen.
        if (recyclerViews.size() > 0) currentList().setVisibility(View.GONE);
        recyclerViews.add(listView);
        listContainer.addView(listView);
        // Must follow the add, because updateVisibility reads the adapter of the new top list.
        updateVisibility();
        // Messages depend on the current path, which has just changed.
        messageView.onReset();
    }

    private void clearListViews() {
        for (RecyclerView list : recyclerViews) {
            FileListAdapter adapter = (FileListAdapter) list.getAdapter();
            // Each adapter releases its ad views before the list is dropped.
            adapter.recycleAdViews();
        }
        recyclerViews.clear();
    }

    private void initListViewAndItsEmptyMsg(View contentView) {
        listContainer = contentView.findViewById(R.id.fileListContainer);
        emptyView = contentView.findViewById(R.id.fileEmptyMsg);
        emptyMsgHeader = contentView.findViewById(R.id.fileEmptyMsgHeader);

        progressContainer = contentView.findViewById(R.id.fileProgressContainer);
        // Looked up inside the progress container rather than the whole content view.
        processedFileText = progressContainer.findViewById(R.id.fileProcessedFileText);
    }

    private void updateVisibility() {
        FileListAdapter adapter = currentAdapter();

        /* Hide list view, show empty view according to emptiness resolved from adapter. */
        listContainer.setVisibility(adapter.getItemCount() <= 0 && !adapter.isEmptyFolder() ? View.GONE : View.VISIBLE);
        // Example: zero items with isEmptyFolder false hides the list and shows the empty view;
        // zero items with isEmptyFolder true shows both; items present with isEmptyFolder false
        // shows only the list.
        emptyView.setVisibility(adapter.getItemCount() == 0 || adapter.isEmptyFolder() ? View.VISIBLE : View.GONE);
    }

    /** @return SdCardNavigation if there are multiple volumes, otherwise a NullNavigation instance. */
    private Navigation createNavigation(ToolbarController toolbarController, String currentPath) {
        // Multiple volumes get a navigation that lets the user pick a storage root; otherwise a
        // NullNavigation is used.
        return new StorageManager(MyApplication.getInstance()).hasMultipleVolumes()
                ? new SdCardNavigation(((AppCompatActivity) getActivity()).getSupportActionBar(), toolbarController, currentPath,
                        navigationListener)
                : new NullNavigation();
    }

    //-------------------------------------------------------------------------------------------------
    // File-view listeners to define strategies on various callbacks.
    //-------------------------------------------------------------------------------------------------

    /** Listener for single-clicks on directories to open them. */
    private final class ItemOpenListener implements FileListAdapter.FolderOpenListener {
        @Override
        public void openFolder(String path) {
            // A clicked folder is pushed on top, so back returns to the folder it was opened from.
            pushPathList(path);
        }
    }

    /**
     * Initialized at construction, so it exists before createView passes it to createNavigation.
     */
    private final PathChangeListener navigationListener = new PathChangeListener();

    /** Listener for path selections on the SdCardNavigation to navigate to them. */
    private final class PathChangeListener implements SdCardNavigation.PathChangeListener {
        @Override
        public void onPathChanged(String newPath) {
            // A storage root picked in the navigation replaces the whole stack.
            navigateTo(newPath);
        }
    }

    /** Passes current path to message views for decision making if we should show message. */
    private final class CurrentPathSource {
        public String getCurrentPath() {
            // Reads the top adapter, so it needs at least one pushed list.
            return currentAdapter().folderPath;
        }
    }

    /**
     * Adapters report file processing here: start swaps the list for the progress view, progress
     * shows each file name, finish swaps back.
     */
    private final class FileLoadListener implements ProgressListener<File> {
        @Override
        public void start() {
            // The name from a previous run is cleared before the progress view shows.
            processedFileText.setText("");
            listContainer.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void progress(File loadedFile) {
            processedFileText.setText(loadedFile.getName());
        }

        @Override
        public void finish() {
            processedFileText.setText("");
            progressContainer.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
        }
    }

    private final class AdapterChangeObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            // Refreshes list and empty view visibility from the current adapter's new item count.
            updateVisibility();
            emptyMsgHeader.setText(currentAdapter().folderTitle);
        }
    }

    //-------------------------------------------------------------------------------------------------
    // Pending navigation actions.
    //-------------------------------------------------------------------------------------------------

    final class NavigateAction implements PendingActions.Action {
        /**
         * Path for the navigation, fixed when navigateTo queues the action.
         */
        private final String path;

        public NavigateAction(final String path) {
            this.path = path;
        }

        @Override
        public void execute() {
            // Runs only when PendingActions finds ResumedCheck ready, so the navigation is updated
            // while the container is resumed.
            navigation.setPath(path);
        }
    }

    /** Pending actions are run only while this container is resumed. */
    private final class ResumedCheck implements PendingActions.Condition {
        @Override
        public boolean isReady() {
            // The only condition that gates queued navigation actions.
            return isResumed();
        }
    }

    //-------------------------------------------------------------------------------------------------
    // Storage strategy determination task.
    //-------------------------------------------------------------------------------------------------

    final class SdCardCheckTask extends AsyncTask {
        /**
         * Kept for the createNavigation call in onPostExecute.
         */
        private ToolbarController toolbarController; // Only used for navigation creation.
        /**
         * Fallback path for the new navigation when no list has been pushed by the time the scan
         * ends.
         */
        private String path;

        public SdCardCheckTask(final ToolbarController toolbarController, final String defaultPath) {
            this.toolbarController = toolbarController;
            this.path = defaultPath;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            StorageManager storage = new StorageManager(MyApplication.getInstance());

            // Rechecked on the background thread; the strategy is refreshed only if there are
            // still no volumes.
            if (!storage.hasVolumes()) {
                // Runs on the background executor because the volumes are scanned off the
                // main thread.
                storage.strategy.refresh();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object not_used) {
            // Keep the path that is shown now, or use the default path if no list is shown yet.
            String currentPath = (recyclerViews.size() > 0) ? currentAdapter().folderPath : this.path;

            // A resumed container has already been started, so its current navigation is active
            // and must be deactivated before it is replaced; otherwise the swap happens without
            // activate or deactivate calls.
            if (isResumed()) {
                // Replace the navigation that is currently applied.
                navigation.deactivate();
                // Built for the folder shown now, so the new navigation matches the visible list.
                navigation = createNavigation(toolbarController, currentPath);
                navigation.activate();
            } else {
                // Not activated here; start activates whichever navigation is set.
                navigation = createNavigation(toolbarController, currentPath); // Activated on the next start.
            }
        }
    }

    //-------------------------------------------------------------------------------------------------
    // Storage related messages, each with an action to dismiss it.
    //-------------------------------------------------------------------------------------------------

    static final class MessageController extends MessageContainer {
        /** Provides the current path to decide which message is shown. */
        CurrentPathSource pathSource;
        /**
         * Decides whether the permission notice and the root warning apply.
         */
        private StoragePermissionChecker storagePermission;
        /**
         * Classifies the current path as external, internal or secondary storage.
         */
        private StorageManager storageChecker;

        public MessageController(CurrentPathSource pathSource, FrameLayout containerView) {
            super(containerView);

            this.pathSource = pathSource;
            this.storagePermission = new StoragePermissionChecker(MyApplication.getInstance());
            this.storageChecker = new StorageManager(MyApplication.getInstance());
        }

        @Override
        public final void onReset() {
            // Notices are checked in a fixed order and only the first match shows: storage not
            // mounted, files deleted on uninstall, permission needed, SD card needs root; with
            // none, the container is cleared.
            if (StorageMessages.isStorageUnavailable()) {
                StorageMessages.showStorageNotMounted(this);
                return;
            }

            // Shown for external paths unless the user dismissed it for a location that contains
            // this path.
            boolean showDeletedMsg = (!AppSettings.isUnderCancelledDeleteLocation(pathSource.getCurrentPath())
                    && storageChecker.isExternalPath(pathSource.getCurrentPath()));
            if (showDeletedMsg) {
                showWithCancel(R.string.filesDeletedOnAppUninstallMsg, deletedClickListener);
                return;
            }

            // Runtime storage permission exists only from Android M, so older versions never see
            // this notice.
            boolean showPermMsg = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !storagePermission.hasStoragePermission()
                    && !AppSettings.isCancelledStoragePermissionMsg()
                    && storageChecker.isInternalPath(pathSource.getCurrentPath()));
            if (showPermMsg) {
                showWithCancel(R.string.storagePermissionNeededMsg, permissionClickListener);
                return;
            }

            // Show the root warning only for a secondary storage path that isn't writable.
            boolean showRootWarning = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && !AppSettings.isCancelledSdCardNeedsRootMsg()
                    && storagePermission.hasStoragePermission()
                    && !new File(pathSource.getCurrentPath()).canWrite()
                    && storageChecker.isSecondaryPath(pathSource.getCurrentPath()));
            // Only a path that is not writable despite granted permission triggers the root
            // warning, and only on KitKat or later.
            if (showRootWarning) {
                showWithCancel(R.string.sdCardNeedsRoot, rootClickListener);
                return;
            }

            this.clear();
        }

        private View.OnClickListener deletedClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The writable root is stored rather than the folder, so one dismissal covers
                // every path under that root.
                String root = new StorageManager(MyApplication.getInstance()).getWritableRootFor(pathSource.getCurrentPath());
                AppSettings.addCancelledDeleteLocation(root);
                reset();
            }
        };

        private View.OnClickListener rootClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored in AppSettings, so later onReset calls skip this check.
                AppSettings.setCancelledSdCardNeedsRootMsg();
                reset();
            }
        };

        private View.OnClickListener permissionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored in AppSettings, so later onReset calls skip this check.
                AppSettings.setCancelledStoragePermissionMsg();
                reset();
            }
        };
    }

    //-------------------------------------------------------------------------------------------------
    // Download receiver, accounting for download actions.
    //-------------------------------------------------------------------------------------------------

    private class DownloadReceiver extends BroadcastReceiver {
        private final String tag = DownloadReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception while handling the broadcast is caught here, so it never leaves
            // onReceive.
            try {
                String actionName = intent.getAction();
                boolean isDownloadIntent = DownloadActions.actionFromName(actionName)
                        == DownloadActions.DownloadAction.DOWNLOAD_FINISHED_IND;
                if (isDownloadIntent) {
                    // Check if we are in downloads folder, reload view.
                    String currentPath = currentAdapter().folderPath;
                    // Exact string match: only the download root itself reloads, not its
                    // subfolders.
                    boolean downloadsVisible = currentPath.equals(AppSettings.getDownloadDirectoryRoot());

                    if (downloadsVisible) {
                        if (recyclerViews.size() > 0) {
                            currentAdapter().reload();
                        }
                    }
                }
            } catch (Exception e) {
                new StringBuilder("Exception while handling msgType: ").append(intent.getAction());
                Logger.i(tag);
            }
        }
    }
}
