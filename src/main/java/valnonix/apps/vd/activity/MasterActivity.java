/*
 * Runs the app's single main screen: a toolbar, a left navigation drawer and a right drawer that
 * host one of three content screens (browser, files, downloads), with only one shown at a time.
 * Intents and menu taps go through setCurrentView, which pauses and stops the old screen, drives
 * the new one up to resumed, and swaps its view into the content frame. Activity lifecycle calls
 * are forwarded to whichever screen is current. The activity also runs the new-version check and
 * its one-time dialog, builds the drawer menu from optional entries, lets screens move the
 * toolbar, and shows adblock parse errors while the app is in the foreground.
 */
package valnonix.apps.vd.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnonix.apps.libcommon.result.ActivityResultListener;
import valnonix.apps.libcommon.adblock.CancelDismissListener;
import valnonix.apps.libcommon.adblock.ConfirmClickListener;
import valnonix.apps.libcommon.adblock.util.IntentExtras;
import valnonix.apps.libcommon.adblock.util.ReceiverRegistration;
import valnonix.apps.libcommon.app.ActivityTracker;
import valnonix.apps.libcommon.app.BackgroundExecutors;
import valnonix.apps.libcommon.app.callbacks.ActivityLifecycleListener;
import valnonix.apps.libcommon.app.callbacks.ForegroundListener;
import valnonix.apps.libcommon.device.DeviceInfo;
import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.intents.FileChooserLauncher;
import valnonix.apps.libcommon.lifecycle.Lifecycle;
import valnonix.apps.libcommon.newapp.DialogUtils;
import valnonix.apps.libcommon.newapp.NewAppNotifier;
import valnonix.apps.libcommon.pinlock.PinLockManager;
import valnonix.apps.libcommon.links.AppLinks;
import valnonix.apps.libcommon.rating.RateUsPrefs;
import valnonix.apps.libcommon.tint.ImageViewTints;
import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.libcommon.toolbar.ToolbarHelper;
import valnonix.apps.libcommon.toolbar.ToolbarOffsetAnimator;
import valnonix.apps.vd.R;
import valnonix.apps.vd.ads.InterstitialAds;
import valnonix.apps.vd.activity.steps.TutorialStepListener;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.database.DbHelper;
import valnonix.apps.vd.util.Navigator;
import valnonix.apps.vd.util.TutorialPrefs;
import valnonix.apps.vd.notification.NewVersionNotifier;
import valnonix.apps.vd.progress.ProgressBarController;
import valnonix.apps.vd.progress.ProgressIndicator;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.viewcontainer.provider.BrowserContainerProvider;
import valnonix.apps.vd.viewcontainer.provider.DownloadContainerProvider;
import valnonix.apps.vd.viewcontainer.provider.PathContainerProvider;

/**
 * Implements the listener interfaces so screens can call back into it to show, hide or scroll the
 * toolbar, start activities for a result and react to tutorial steps; preference changes reach the
 * screens through onSharedPreferenceChanged.
 */
public class MasterActivity
    extends AppCompatActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener, ActivityResultListener, ForegroundListener,
               TutorialStepListener
{
    //Menus list
    ListView drawerList;

    /**
     * Holds the view of the current screen; displayView clears it before adding the new screen's
     * view, so it has at most one child added here.
     */
    private FrameLayout contentFrame;

    //Content views

    private BrowserContainerProvider browserView;
    /**
     * The three screen providers are built once in onCreate and reused on every switch, so each
     * keeps its state while another screen is shown.
     */
    private PathContainerProvider fileView;
    private DownloadContainerProvider downloadView;
    /**
     * Null until the first handleIntent call in onCreate; the lifecycle methods test for null
     * before forwarding.
     */
    private Lifecycle currentScreen;

    private ToolbarController toolbarController;

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private NavigationView leftDrawer;
    public NavigationView rightDrawer;

    private ProgressIndicator toolbarProgress;
    private ToolbarOffsetAnimator toolbarScroller;

    /**
     * Maps request codes to callbacks; startActivityForResult always uses code 1000, so a second
     * request replaces the first one's callback.
     */
    private Map<Integer, ResultCallback> pendingResults = new HashMap<Integer, ResultCallback>();

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setCurrentView does nothing when the intent asks for the screen already shown.
        handleIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_activity);
        MyApplication.getInstance().quitting = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The database is opened on its own thread so onCreate does not wait for it.
                DbHelper.getInstance().getWritableDatabase();
            }
        }).start();

        versionChecker = new NewVersionNotifier(this);
        // Start a background check for a new app version when one is due
        NewAppNotifier notifier = versionChecker;
        // The check runs only when the network is up, no new-app URL is stored yet and the
        // throttle has expired; recording the throttle before the task starts means onCreate calls
        // inside the window skip it.
        if (notifier.networkChecker.isConnected() && !notifier.hasNewAppUrl() && notifier.throttle.isExpired()) {
            notifier.throttle.record();
            new NewAppNotifier.FetchNewAppUrlTask(notifier.prefs, notifier.checkUrl)
                    .executeOnExecutor(BackgroundExecutors.asyncTaskExecutor, new Void[0]);
        }

        {
            ViewGroup c = findViewById(R.id.toolbarContainer);

            toolbarController = new ToolbarController(c);
            toolbarScroller = new ToolbarOffsetAnimator(c);

            setSupportActionBar(toolbarController.toolbar);

            toolbarProgress = new ProgressBarController((ProgressBar)findViewById(R.id.toolbarProgressBar));
        }

        // Must run after setSupportActionBar, since it configures the action bar that call
        // installs.
        ToolbarHelper.configureActionBar(getSupportActionBar(), true);

        drawerLayout = findViewById(R.id.menuDrawer);
        //---------------
        contentFrame = drawerLayout.findViewById(R.id.contentFrame);


        // The toggle is wired to the toolbar so it draws the drawer indicator; syncState in
        // onPostCreate sets its initial state.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbarController.toolbar,
                R.string.menuDrawerOpen,
                R.string.menuDrawerClose);

        drawerLayout.addDrawerListener(drawerToggle);

        //Toolbar
        toolbarController.toolbar.setNavigationOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleLeftDrawer(); } });

        {
            //Menu drawers
            this.leftDrawer = drawerLayout.findViewById(R.id.leftMenuDrawer);
            this.rightDrawer = drawerLayout.findViewById(R.id.rightMenuDrawer);

            // Needs versionChecker, which is set above, because buildMenuEntries asks it whether a
            // new-app entry belongs in the list.
            menuEntries = buildMenuEntries();

            drawerList = this.leftDrawer.findViewById(R.id.leftDrawerList);
            drawerList.setAdapter(new MenuAdapter(menuEntries, LayoutInflater.from(this)));
            drawerList.setOnItemClickListener(new MenuItemClickListener());
            this.leftDrawer.findViewById(R.id.leftDrawerShareFooterItem).setOnClickListener(new ShareAction());
            this.leftDrawer.findViewById(R.id.leftDrawerTutorialFooterItem).setOnClickListener(new TutorialAction());
            this.leftDrawer.findViewById(R.id.leftDrawerSettingsFooterItem).setOnClickListener(new SettingsAction());
            this.leftDrawer.findViewById(R.id.leftDrawerQuitFooterItem).setOnClickListener(new QuitAction());
        }
        // The providers must exist before handleIntent, since it picks one of them as the first
        // screen.
        browserView = new BrowserContainerProvider(toolbarController, toolbarProgress);
        fileView = new PathContainerProvider(toolbarController);
        downloadView = new DownloadContainerProvider();

        handleIntent(getIntent());

        // On first launch only, the left drawer is opened and download limits are set from memory:
        // a low-memory device gets 1 active download and 8 connections, others get 2 and 12.
        if (AppSettings.isFirstLaunch()) {
            AppSettings.markLaunched();

            drawerLayout.openDrawer(this.leftDrawer);

            DeviceInfo deviceInfo = new DeviceInfo(this);
            if (deviceInfo.isLowMemory()) {
                AppSettings.setMaxActiveDownloads(1);
                AppSettings.setMaxConnections(8);
            } else {
                AppSettings.setMaxActiveDownloads(2);
                AppSettings.setMaxConnections(12);
            }
        }

        // Creates the download root, and any missing parent folders, before any screen reads it.
        File root = new File(AppSettings.getDownloadDirectoryRoot());
        root.mkdirs();

        InterstitialAds.resetDelay();

        ActivityTracker.register(this);

        // Paired with the unregister call in onDestroy.
        MyApplication.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPostCreate(Bundle state) {
        super.onPostCreate(state);
        // Syncs the toggle after the activity's state is restored, so the indicator matches
        // whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onStart() {
        super.onStart();

        InterstitialAds.show();
        MyApplication.getInstance().quitting = false;

        DialogUtils.DialogClickListener dialogClickListener =
                new DialogUtils.DialogClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button opens the stored new-app URL.
                        FileChooserLauncher.openUrl(MasterActivity.this, versionChecker.getNewAppUrl());
                    }

                    public void onConfirm() {
                        // Rebuilds the menu list and sets a new adapter, because entries are only
                        // decided when buildMenuEntries runs.
                        menuEntries = buildMenuEntries();
                        drawerList.setAdapter(new MenuAdapter(menuEntries, LayoutInflater.from(MasterActivity.this)));
                    }
                };

        //New app dialog
        NewAppNotifier updater = versionChecker;
        if (updater.hasNewAppUrl()) {
            SharedPreferences prefs = updater.prefs;

            // The flag is saved in the notifier's preferences right after the dialog is shown, so
            // the dialog appears once per stored URL state and not on each onStart.
            if (!prefs.getBoolean("NEW_APP_DIALOG_SHOWN_KEY", false)) {
                Dialog dialog = Dialogs.createYesNoDialog(this,
                        valnonix.apps.libcommon.R.string.newAppVersionDialogTitle,
                        valnonix.apps.libcommon.R.string.newAppVersionDialogSummary,
                        valnonix.apps.libcommon.R.string.newAppVersionDialogPositiveButton,
                        valnonix.apps.libcommon.R.string.newAppVersionDialogNegativeButton,
                        dialogClickListener);

                dialog.show();

                //mark shown
                prefs.edit().putBoolean("NEW_APP_DIALOG_SHOWN_KEY", true).apply();
                // Called directly after showing the dialog, so the drawer menu is rebuilt at once
                // and now includes the new-version entry.
                dialogClickListener.onConfirm();
            }
        }

        Lifecycle c = this.currentScreen;
        if (c != null) {
            // Each forwarded call is made only from the matching state, so a screen that was never
            // created, or is already in the target state, is not driven twice.
            if (c.isCreated()) {
                c.start();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Lifecycle c = this.currentScreen;
        if (c != null) {
            if (c.isStarted()) {
                c.resume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Lifecycle c = this.currentScreen;
        if (c != null) {
            if (c.isResumed()) {
                c.pause();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Lifecycle c = this.currentScreen;
        if (c != null) {
            if (c.isStarted()) {
                c.stop();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        InterstitialAds.destroy();

        // Views
        {
            // Each provider is destroyed only if it is not destroyed already, including providers
            // that were never shown.
            if (!browserView.isDestroyed()) {
                browserView.destroy();
            }

            if (!fileView.isDestroyed()) {
                fileView.destroy();
            }

            if (!downloadView.isDestroyed()) {
                downloadView.destroy();
            }
        }

        ActivityTracker.ActivityCallbackRegistry registry = ActivityTracker.registry;
        // Looks up the callback the tracker's registry holds for this activity and removes it, so
        // the registry keeps no reference to a destroyed activity.
        ActivityLifecycleListener listener = registry.findCallback(this);
        if (listener != null) {
            registry.callbacks.remove(listener);
        }

        MyApplication.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onForeground()
    {
        // The registration is created lazily on the first foreground call and then reused; each
        // foreground call registers the receiver again for the parse-error action.
        if (adblockErrorRegistration == null) {
            adblockErrorRegistration = new ReceiverRegistration(this, adblockErrorReceiver);
        }
        ReceiverRegistration registration = adblockErrorRegistration;
        registration.context.registerReceiver(registration.receiver, new IntentFilter("ADBLOCK_PARSING_ERROR_MSG"));
    }

    @Override
    public final void onBackground()
    {
        // Unregisters the receiver so no error dialog is raised while the app is in the
        // background, then asks the current screen to destroy its view.
        if (adblockErrorRegistration != null)
            adblockErrorRegistration.unregister();

        Lifecycle c = this.currentScreen;
        if (c != null) {
            c.destroyView();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Lets the drawer toggle update its indicator for the new configuration before the screen
        // reacts.
        drawerToggle.onConfigurationChanged(config);

        Lifecycle c = this.currentScreen;
        if(c != null) {
            c.onConfigurationChanged(config);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        //Menu key toggles the left drawer
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleLeftDrawer();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu comes from the current screen; refreshToolbar invalidates it on each screen
        // switch, so it is rebuilt for the new screen.
        return currentScreen.createOptionsMenu(menu, getMenuInflater());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the left drawer directly, so that case never reaches the drawer
        // toggle.
        if (item.getItemId() == android.R.id.home) {
            toggleLeftDrawer();
            return true;
        }

        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Anything that neither the toggle nor the home case handles is left to the current
        // screen.
        return currentScreen.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the left drawer; if it is closed and the screen does not consume back,
        // the drawer opens instead. super is never called here, so back alone does not finish the
        // activity; QuitAction does that.
        if (isLeftDrawerOpen()) {
            drawerLayout.closeDrawer(this.leftDrawer);
        } else if (!currentScreen.onBackPressed()) {
            drawerLayout.openDrawer(this.leftDrawer);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    /**
     * Starts an activity for result.
     * @param callback Called once the activity finishes. Only one pending request at a time is supported.
     */
    @Override
    public final void startActivityForResult(Intent intent, ResultCallback callback)
    {
        final int code = 1000;

        // The callback is stored before the launch, so it is already in the map when the result
        // arrives.
        pendingResults.put(code, callback);
        startActivityForResult(intent, code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only codes stored by startActivityForResult are delivered; other results are ignored.
        if(pendingResults.containsKey(requestCode)) {
            final ResultCallback c = pendingResults.get(requestCode);
            // The entry is removed before the callback runs, so the callback can start a new
            // request under the same code without it being removed.
            pendingResults.remove(requestCode);
            c.onActivityResult(resultCode, data);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Each known key is routed to the screen it affects; both the download-root key and the
        // file-path-display key reset the file screen to the download root.
        if(key.equals("browserUserAgent")) {
            browserView.reload();
        } else if(key.equals("browserSaveTabs")) {
            browserView.saveTabsIfEnabled();
        } else if(key.equals("downloadDirectoryRoot")) {
            fileView.setPath(AppSettings.getDownloadDirectoryRoot());
        } else if(key.equals("fileShowCurrentFilePath")) {
            fileView.setPath(AppSettings.getDownloadDirectoryRoot());
        }
    }

    @Override
    public final void showToolbar() {
        // Showing slides the top margin to 0, the fully shown position.
        toolbarScroller.animateTopMargin(0, new LinearOutSlowInInterpolator());
    }

    @Override
    public final void hideToolbar() {
        // Hiding slides the top margin to minus the toolbar's measured height, which moves it
        // fully above the screen.
        toolbarScroller.animateTopMargin(-toolbarScroller.measureHeight(), new FastOutLinearInInterpolator());
    }

    @Override
    public final boolean scrollToolbarBy(int v) {
        ToolbarOffsetAnimator scroller = toolbarScroller;

        // Shifts the toolbar by v, clamped between its hidden and fully shown positions
        if(v != 0) {
            // Worked example with a height of 56: margin -20 and v = -50 give -70, clamped to -56,
            // which differs from -20, so it returns true; margin 0 and v = 10 give 10, clamped to
            // 0, equal to the current margin, so it returns false.
            int curr = scroller.getTopMargin();
            int next = curr + v;

            if(next < -scroller.measureHeight()) {
                next = -scroller.measureHeight();
            }
            if(next >= 0) {
                next = 0;
            }

            // Returns true only when the margin really moved, so a caller can tell whether the
            // scroll was consumed by the toolbar.
            if(next != curr) {
                scroller.setTopMargin(next);
                return true;
            }
        }
        return false;
    }

    //------
    public final void lockDrawers() {
        // Locks both drawers closed, which areDrawersLocked reports as locked and so also disables
        // toggleLeftDrawer.
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public final void unlockDrawers() {
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
    //------

    private boolean areDrawersLocked() {
        // True only when neither drawer is unlocked; when setCurrentView locks only the right
        // drawer, this stays false and the left drawer still toggles.
        return this.drawerLayout.getDrawerLockMode(this.leftDrawer) != DrawerLayout.LOCK_MODE_UNLOCKED
                && this.drawerLayout.getDrawerLockMode(this.rightDrawer) != DrawerLayout.LOCK_MODE_UNLOCKED ? true : false;
    }

    //Right drawer
    public final void openRightDrawer() {
        this.drawerLayout.openDrawer(this.rightDrawer);
    }
    public final void closeRightDrawer() {
        this.drawerLayout.closeDrawer(this.rightDrawer);
    }

    public final boolean isRightDrawerView(View v) {
        return v == this.rightDrawer ? true : false;
    }

    private boolean isLeftDrawerOpen() {
        // Uses visibility, not the fully-open state, so a drawer that is partly open also counts
        // as open.
        return this.drawerLayout.isDrawerVisible(this.leftDrawer);
    }

    public final boolean isRightDrawerOpen() { return this.drawerLayout.isDrawerVisible(this.rightDrawer); }

    private void lockRightDrawer() {
        // Called on each screen switch, so the right drawer starts locked closed; a screen that
        // needs it calls unlockRightDrawer.
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, this.rightDrawer);
    }

    public final void unlockRightDrawer() {
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, this.rightDrawer);
    }

    //Drawer views
    public void setLeftDrawerView(View v) { this.leftDrawer.addView(v); }
    public void setRightDrawerView(View v) {
        // Adds the view rather than replacing the contents, so repeated calls stack views inside
        // the drawer.
        this.rightDrawer.addView(v);
    }

    //Drawer listeners
    public final void addDrawerListener(DrawerLayout.DrawerListener l) {this.drawerLayout.addDrawerListener(l);}
    public final void removeDrawerListener(DrawerLayout.DrawerListener l) {this.drawerLayout.removeDrawerListener(l);}

    //Menu adapter
    List<MenuEntry> menuEntries;

    /**
     * One drawer item: icon, title and action, plus a color tint, where -1 means no tint, and
     * whether to show the ad tag.
     */
    static final class MenuEntry {
        int iconRes;
        int titleRes;
        MenuAction action;
        int tintRes;
        boolean adVisible;

        public MenuEntry(int iconRes, int titleRes, MenuAction action) {
            // The short form is used for the in-house ad entries: no tint, ad tag shown.
            this(iconRes, titleRes, -1, true, action);
        }

        public MenuEntry(int iconRes, int titleRes, int tintRes, boolean adVisible, MenuAction action) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.tintRes = tintRes;
            this.adVisible = adVisible;
            this.action = action;
        }
    }

    static final class MenuAdapter extends BaseAdapter {
        /**
         * All item views are inflated once in the constructor, so the adapter returns the same
         * view objects and ignores convertView.
         */
        private List<View> itemViews = new ArrayList<View>();

        public int getCount() {
            return itemViews.size();
        }

        public Object getItem(int position) {
            return getItemView(position);
        }

        public long getItemId(int position) {
            // The id is just the position, which MenuItemClickListener uses to index menuEntries.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position);
        }

        private View getItemView(int position) {
            return itemViews.get(position);
        }

        public MenuAdapter(List<MenuEntry> entries, LayoutInflater inflater) {
            for (MenuEntry e : entries) {
                // Inflated with no parent; the list view attaches each item when it is displayed.
                final View v = inflater.inflate(R.layout.master_activity_main_menu_item, null);
                ImageView icon = v.findViewById(R.id.icon);
                icon.setImageResource(e.iconRes);
                // Only entries with a real color resource get a tint; the -1 from the short
                // constructor leaves the icon as drawn.
                boolean hasTint = e.tintRes != -1 ? true : false;
                if (hasTint) {
                    ImageViewTints.setTint(icon, ContextCompat.getColor(icon.getContext(), e.tintRes));
                }
                ((TextView) v.findViewById(R.id.text)).setText(e.titleRes);

                TextView adTag = v.findViewById(R.id.ad);
                // GONE rather than INVISIBLE, so entries without the tag take no space for it.
                adTag.setVisibility(e.adVisible ? View.VISIBLE : View.GONE);

                itemViews.add(v);
            }
        }
    }

    /**
     * Serves both as a click listener for the drawer footer items and as the action behind list
     * entries; either way the action runs first and the left drawer closes after.
     */
    abstract class MenuAction
            implements View.OnClickListener
    {
        public void onClick(View v) {
            executeAndClose();
        }

        public final void executeAndClose() {
            execute();
            MasterActivity.this.drawerLayout.closeDrawer(MasterActivity.this.leftDrawer);
        }

        protected abstract void execute();
    }

    final class MenuItemClickListener implements AdapterView.OnItemClickListener {
        public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The adapter is built from the same list, so positions match; onStart replaces both
            // the list and the adapter together to keep them aligned.
            menuEntries.get(position).action.executeAndClose();
        }
    }

    final class BrowserAction extends MenuAction {
        protected void execute() {
            // Each screen action lets the interstitial ad show again before switching screens.
            InterstitialAds.canShow();
            setCurrentView(browserView);
        }
    }

    final class FilesAction extends MenuAction {
        protected void execute() {
            InterstitialAds.canShow();
            setCurrentView(fileView);
        }
    }

    final class DownloadsAction extends MenuAction {
        protected void execute() {
            InterstitialAds.canShow();
            setCurrentView(downloadView);
        }
    }

    final class NewAppVersionAction extends MenuAction {
        protected void execute() {
            FileChooserLauncher.openUrl(MasterActivity.this, versionChecker.getNewAppUrl());
        }
    }

    final class RateUsAction extends MenuAction {
        protected void execute() {
            // Opens the store page for this package, then saves that a rating was given;
            // shouldShowRating can then leave the entry out when the menu is next built.
            FileChooserLauncher.openUrl(MasterActivity.this, "market://details?id=" + getPackageName());

            new RateUsPrefs().prefs.edit().putBoolean("WAS_RATING_GIVEN_KEY", true).apply();
        }
    }

    final class IvdAdAction extends MenuAction {
        protected void execute() {
            FileChooserLauncher.openUrl(MasterActivity.this, AppLinks.getInstaVdUrl());
        }
    }

    final class TorrentAdAction extends MenuAction {
        protected void execute() {
            FileChooserLauncher.openUrl(MasterActivity.this, AppLinks.getTorrentUrl());
        }
    }

    final class SettingsAction extends MenuAction {
        protected void execute() {
            Navigator.openSettings(MasterActivity.this);
        }
    }

    final class ShareAction extends MenuAction {
        @Override
        protected final void execute() {
            Context c = MasterActivity.this;

            String title = c.getString(R.string.initEntryAppShare);
            String text = c.getString(R.string.applicationShareText);
            // The share link is the new app's URL when one is stored, otherwise the store page
            // built from this package name.
            String link = null;

            //Generate app link.
            NewVersionNotifier v = new NewVersionNotifier(c);
            if (v.hasNewAppUrl()) {
                //Share the new app's link
                link = v.getNewAppUrl();
            } else {
                //Share current app link
                link = "https://play.google.com/store/apps/details?id=" + c.getPackageName();
            }

            FileChooserLauncher.shareText(c, title, text, link);
        }
    }

    final class TutorialAction extends MenuAction {
        @Override
        protected final void execute() {
            // Passes whether this is the first launch to the tutorial, then saves that it has been
            // shown.
            Navigator.openTutorial(MasterActivity.this, AppSettings.isFirstLaunch());
            TutorialPrefs.markTutorialShown();
        }
    }

    final class QuitAction extends MenuAction {
        @Override
        protected final void execute() {
            // The quitting flag tells other code the user chose to quit; onCreate and onStart
            // reset it to false.
            MyApplication.getInstance().quitting = true;
            PinLockManager.getInstance();
            // Forces a PIN check on the next start only when the PIN lock has been set up.
            if (PinLockManager.isInitialized()) {
                PinLockManager.current.forceVerifyPinOnStart();
            }
            MasterActivity.this.finish();
        }
    }

    //Entries
    final List<MenuEntry> buildMenuEntries() {
        // The three screen entries always come first in this order, then the optional ones: for
        // example, a stored new-app URL, a due rating and both advertised apps installed give five
        // entries: browser, files, downloads, new version, rate us.
        List<MenuEntry> list = new ArrayList<MenuEntry>(8);

        //Base entries
        list.add(new MenuEntry(R.drawable.ic_menu_browser, R.string.initEntryBrowser, R.color.popupIconColorTint, false, new BrowserAction()));
        list.add(new MenuEntry(R.drawable.ic_menu_files, R.string.initEntryFiles, R.color.popupIconColorTint, false, new FilesAction()));
        list.add(new MenuEntry(R.drawable.ic_menu_downloads, R.string.initEntryDownloads, R.color.popupIconColorTint, false, new DownloadsAction()));

        //Optional entries
        if(versionChecker.hasNewAppUrl()) {
            list.add(new MenuEntry(R.drawable.ic_menu_new_app_version, R.string.initEntryNewAppVersion, R.color.redColor, false, new NewAppVersionAction()));
        }
        if(new RateUsPrefs().shouldShowRating()) {
            list.add(new MenuEntry(R.drawable.ic_menu_rate_us, R.string.initEntryRateUsVersion, R.color.popupIconColorTint, false, new RateUsAction()));
        }

        //In-house ads entries
        if(AppLinks.isInstaVdNotInstalled()) {
            list.add(new MenuEntry(R.drawable.in_house_menu_popup_ivd, R.string.inHouseAdIvdPopupHeadline, new IvdAdAction()));
        }
        if(AppLinks.isTorrentNotInstalled()) {
            list.add(new MenuEntry(R.drawable.in_house_menu_popup_torrent, R.string.inHouseAdTorrentPopupHeadline, new TorrentAdAction()));
        }

        return list;
    }

    //content view displaying
    private void handleIntent(Intent intent) {
        // Any missing, unknown or absent start-view value falls back to the browser screen.
        if (hasStartView(intent, "SHOW_BROWSER_VIEW_PARAM")) {
            setCurrentView(browserView);
        } else if (hasStartView(intent, "SHOW_FILE_VIEW_PARAM")) {
            setCurrentView(fileView);
        } else if (hasStartView(intent, "SHOW_DOWNLOAD_VIEW_PARAM")) {
            setCurrentView(downloadView);
        } else {
            setCurrentView(browserView);
        }
    }

    private void setCurrentView(Lifecycle v) {
        // Choosing the screen already shown does nothing, so its view and state are left alone.
        if (v != this.currentScreen) {
            detachCurrentView();
            // The old screen is paused and stopped but not destroyed, so switching back resumes it
            // with its view intact.
            lockRightDrawer();

            this.currentScreen = v;

            attachCurrentView();
            displayView(this.currentScreen);
        }
    }

    private void attachCurrentView() {
        Lifecycle c = this.currentScreen;

        if(c == null) return;

        // Clears toolbar views the previous screen added and rebuilds the options menu for the new
        // one, then makes sure the toolbar is visible.
        this.refreshToolbar();

        showToolbar();

        //Initiate current screen.
        if (c.isInitial()) {
            c.attach(this);
        }
        if (c.isAttached()) {
            c.create();
            // The view is created with the content frame as parent but no saved state.
            c.createView(LayoutInflater.from(this), this.contentFrame, null);
        }
        if (c.isCreated()) {
            c.start();
        }
        if (c.isStarted()) {
            c.resume();
        }
    }

    private void detachCurrentView() {
        Lifecycle c = this.currentScreen;

        if (c == null) return;

        // Pauses before stopping, the reverse order of attachCurrentView.
        if (c.isResumed()) {
            c.pause();
        }

        if (c.isStarted()) {
            c.stop();
        }
    }

    private void displayView(Lifecycle v) {
        // Removing all children first keeps the frame to one screen view.
        this.contentFrame.removeAllViews();
        this.contentFrame.addView(v.getView());
    }

    private void refreshToolbar() {
        this.toolbarController.clearCustomViews();
        supportInvalidateOptionsMenu();
    }

    //Drawers
    final void toggleLeftDrawer() {
        // Does nothing while both drawers are locked; otherwise an open right drawer is closed
        // first, then an open left drawer, and only when both are closed does the left drawer
        // open.
        if (!areDrawersLocked()) {
            if(isRightDrawerOpen()) {
                this.drawerLayout.closeDrawer(this.rightDrawer);
            } else if(isLeftDrawerOpen()) {
                this.drawerLayout.closeDrawer(this.leftDrawer);
            } else {
                this.drawerLayout.openDrawer(this.leftDrawer);
            }
        }
    }

    //Utility
    private static boolean hasStartView(Intent intent, String expectedValue) {
        // Returns false when the intent has no extras or no start-view string, so handleIntent
        // picks its default.
        String value = null;
        if (intent.getExtras() != null) {
            value = intent.getExtras().getString("APP_START_VIEW");
        }
        return value != null && value.equals(expectedValue);
    }

    //new version updater
    NewVersionNotifier versionChecker;

    //adblock error registration
    private ReceiverRegistration adblockErrorRegistration;

    // Shows an error dialog when an adblock filter fails to parse
    private BroadcastReceiver adblockErrorReceiver = new AdblockErrorReceiver();

    final class AdblockErrorReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The action is checked again because onReceive can be called for any intent sent to
            // this receiver.
            if (action != null && action.equals("ADBLOCK_PARSING_ERROR_MSG")) {
                final String filterName = IntentExtras.getExtraString(intent, "ADBLOCK_PARSING_ERROR_MSG_FILTER_NAME_PARAM");
                Dialogs.DefaultDialogCallbacks handle = new Dialogs.DefaultDialogCallbacks();
                // The dialog needs the activity (its AppCompat theme); the context handed to
                // onReceive is not the activity on every host.
                AlertDialog.Builder builder = new AlertDialog.Builder(MasterActivity.this);
                builder.setTitle(valnonix.apps.libcommon.R.string.adBlockSubscribeErrorDialogTitle);
                // The filter name from the intent is put into the summary text of the error
                // dialog.
                builder.setMessage(context.getString(valnonix.apps.libcommon.R.string.adBlockSubscribeErrorDialogSummary, filterName));
                builder.setPositiveButton(valnonix.apps.libcommon.R.string.okButton, new ConfirmClickListener(handle));
                // The confirm and dismiss listeners share one callbacks object, so both closing
                // paths report to the same handler.
                builder.setOnDismissListener(new CancelDismissListener(handle));
                builder.create().show();
            }
        }
    }
}
