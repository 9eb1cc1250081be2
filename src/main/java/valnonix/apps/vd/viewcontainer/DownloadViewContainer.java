/*
 * Runs the downloads screen: it builds the download list and shows banners about storage, network,
 * battery and power saving. start launches a refresh loop that rebinds the shown rows every
 * refreshDelay ms. It also registers one receiver, and every download response it receives reloads
 * the whole list; stop undoes both. The adapter's downloads list and holder collections are the
 * state shared by reload, refresh, destroy and the receiver. The add button opens the add-download
 * dialog, prefilled when the clipboard holds a web link.
 */
package valnonix.apps.vd.viewcontainer;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import valnonix.apps.libcommon.adapter.decoration.DividerDecoration;
import valnonix.apps.libcommon.device.DeviceInfo;
import valnonix.apps.libcommon.lifecycle.BaseLifecycleComponent;
import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.dialog.AddDownloadDialog;
import valnonix.apps.vd.download.DownloadActions;
import valnonix.apps.vd.download.DownloadController;
import valnonix.apps.vd.dm.download.DownloadItem;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.util.Navigator;
import valnonix.apps.vd.util.NetworkChecker;
import valnonix.apps.vd.viewcontainer.internal.EmptySpaceView;
import valnonix.apps.vd.viewcontainer.internal.MessageContainer;
import valnonix.apps.vd.viewcontainer.internal.StorageMessages;
import valnonix.apps.vd.viewcontainer.internal.adapters.DownloadAdapter;

public class DownloadViewContainer extends BaseLifecycleComponent {
	public static final String TAG = "a";

	private PowerSavingMessage powerSavingMessage;
	private ConnectionMessage connectionMessage;
	private EmptySpaceView internalView;
	private View rootView;
	private View emptyView;
	/**
	 * Holds the downloads list, the holdersById map walked by refreshDownloads, and the adHolders
	 * list that is cleared on reload and reset on destroy.
	 */
	private DownloadAdapter adapter;
	private Animation fabAnimation;
	private FloatingActionButton addButton;


	//Receiver to receive broadcast message when state of the item changes
	private BroadcastReceiver downloadReceiver = new DownloadReceiver();
	private RecyclerView downloadList;


	private IntentFilter startRespFilter = new IntentFilter(DownloadActions.ACTION_DOWNLOAD_START_RESP);
	private IntentFilter restartRespFilter = new IntentFilter(DownloadActions.ACTION_DOWNLOAD_RESTART_RESP);
	private IntentFilter removeRespFilter = new IntentFilter(DownloadActions.ACTION_DOWNLOAD_REMOVE_RESP);
	private IntentFilter pauseRespFilter = new IntentFilter(DownloadActions.ACTION_DOWNLOAD_PAUSE_RESP);
	private IntentFilter resumeRespFilter = new IntentFilter(DownloadActions.ACTION_DOWNLOAD_RESUME_RESP);
	private IntentFilter finishedFilter = new IntentFilter(DownloadActions.ACTION_DOWNLOAD_FINISHED_IND);

	/**
	 * Bound to the looper of the thread that builds this container. The refresh loop and its
	 * removal in stop both go through it.
	 */
	private Handler handler = new Handler();
	private Runnable refreshTask = new RefreshTask();
	// Low-end devices refresh the download progress less often
	private final long refreshDelay = new DeviceInfo(MyApplication.getInstance()).isLowMemory() ? 1000L : 100L;
	

	@Override
	public final View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = LayoutInflater.from(context).inflate(R.layout.download_vc, null);

		adapter = new DownloadAdapter(context);
		// The observer overrides only onChanged, which notifyDataSetChanged in reloadDownloads
		// triggers, so list and empty-view visibility change on full reloads.
		adapter.registerAdapterDataObserver(new AdapterObserver());

		downloadList = rootView.findViewById(R.id.downloadList);
		downloadList.setLayoutManager(new LinearLayoutManager(context));
		downloadList.addItemDecoration(new DividerDecoration(context, R.drawable.divider_download_list, true));
		downloadList.setAdapter(adapter);
		
		emptyView = rootView.findViewById(R.id.downloadEmptyView);



		powerSavingMessage = new PowerSavingMessage(rootView.findViewById(R.id.messageContainer));
		connectionMessage = new ConnectionMessage(rootView.findViewById(R.id.errorMessageContainer));

		internalView = new EmptySpaceView(context, rootView);

		addButton = rootView.findViewById(R.id.downloadAddButton);
		addButton.setOnClickListener(new AddClipboardListener());

		fabAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_fab_from_bottom_appear);

		return rootView;
	}


	@Override
	public final void start() {
		super.start();

		// Starts the refresh loop. RefreshTask reposts itself, so it runs until stop removes it.
		handler.post(refreshTask);

		// One receiver is registered with six filters. The single unregisterReceiver in stop drops
		// all six registrations.
		context.registerReceiver(downloadReceiver, startRespFilter);
		context.registerReceiver(downloadReceiver, restartRespFilter);
		context.registerReceiver(downloadReceiver, removeRespFilter);
		context.registerReceiver(downloadReceiver, pauseRespFilter);
		context.registerReceiver(downloadReceiver, resumeRespFilter);
		context.registerReceiver(downloadReceiver, finishedFilter);

		// Even with a zero delay, the first full reload is queued behind the work already on this
		// thread's looper instead of running inside start.
		new Handler().postDelayed(new Runnable() {
			@Override
			public final void run() {
				reloadDownloads();
			}
		}, 0);

		getActivity().setTitle(R.string.downloadViewContainerTitle);
	}

	@Override
	public final void resume() {
		super.resume();

		// Re-evaluates the power-saving banner and replays the add button's entrance animation on
		// every resume.
		internalView.refresh();
		powerSavingMessage.onReset();
		addButton.startAnimation(fabAnimation);
	}

	@Override
	public final void stop() {
		super.stop();

		// Without this, the self-reposting RefreshTask would keep running after the screen stops.
		handler.removeCallbacks(refreshTask);

		context.unregisterReceiver(downloadReceiver);
	}

	@Override
	public final void destroy() {
		super.destroy();

		// Each ad view held by the adapter is reset with this screen.
		for (DownloadAdapter.AdHolder holder : adapter.adHolders) {
			holder.adView.reset();
		}
	}

	@Override
	public final View getView() {
		return rootView;
	}

	// Reloads the whole download list from storage
	private void reloadDownloads() {
		adapter.downloads = DownloadAdapter.loadDownloads();
		// Both holder collections are emptied before the full rebind, so refreshDownloads and
		// destroy do not act on holders from the previous list.
		adapter.holdersById.clear();
		adapter.adHolders.clear();
		adapter.notifyDataSetChanged();
		connectionMessage.onReset();
		internalView.refresh();
	}

	// Updates the shown downloads with their current stored state
	private void refreshDownloads() {
		// Only rows with a holder in holdersById are updated. An id no longer in the store is
		// skipped, and its row keeps its last values until the next full reload.
		for (Map.Entry<Long, DownloadAdapter.DownloadHolder> entry : adapter.holdersById.entrySet()) {
			if (DaoFactory.getDownloadStore().containsDownload(entry.getKey())) {
				adapter.bindDownload(DaoFactory.getDownloadStore().getDownload(entry.getKey()), entry.getValue());
			}
		}
		connectionMessage.onReset();
		internalView.refresh();
	}

	final class RefreshTask implements Runnable {

		@Override
		public final void run() {
			// Reposting before the work keeps the period at refreshDelay: 1000 ms on low-memory
			// devices, 100 ms otherwise.
			handler.postDelayed(refreshTask, refreshDelay);
			refreshDownloads();
		}

	}

	/**
	 * Shows at most one banner, chosen by priority from the current downloads, with a button
	 * leading to the system or app settings.
	 */
	static final class ConnectionMessage extends MessageContainer {
		Context context;
		private DownloadController downloadManager;

		public ConnectionMessage(FrameLayout container) {
			super(container);
			downloadManager = new DownloadController();
			context = container.getContext();
		}

		@Override
		public final void onReset() {
			List<DownloadItem> downloads = DownloadController.getDownloads();

			// Priority runs storage first, then no network at all, then a network not allowed for
			// downloading, then low battery. Example: offline, with one connection-lost download
			// and one battery-low download, only the no-connection banner shows.
			if (StorageMessages.isStorageUnavailable()) {
				StorageMessages.showStorageNotMounted(this);
			} else if (!NetworkChecker.isAnyConnected() && hasConnectionRequired(downloads)) {
				// With no network, the button opens the system settings. In the next case a
				// network exists, so the button opens this app's settings instead.
				showWithSettings(R.string.noConnectionMsg, systemSettingsListener);
			} else if (!NetworkChecker.canDownload() && hasConnectionRequired(downloads)) {
				showWithSettings(R.string.noDownloadConnectionMsg, settingsListener);
			} else if (hasBatteryLow(downloads)) {
				showWithSettings(R.string.batteryLowMsg, settingsListener);
			} else {
				clear();
			}
		}

		private View.OnClickListener systemSettingsListener = new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				context.startActivity(new Intent(Settings.ACTION_SETTINGS));
			}
		};

		private View.OnClickListener settingsListener = new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Navigator.openSettings(context);
			}
		};

		/**
		 * Reports whether any download stopped for a lost connection (isConnectionLost, code 2004).
		 */
		private static boolean hasConnectionRequired(List<DownloadItem> downloads) {
			// An empty list gives false, so no network banner appears when there are no downloads.
			for (DownloadItem download : downloads) {
				if (download.isConnectionLost()) {
					return true;
				}
			}
			return false;
		}

		private static boolean hasBatteryLow(List<DownloadItem> downloads) {
			for (DownloadItem download : downloads) {
				if (download.isBatteryLow()) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * Suggests exempting the app from battery optimization. The banner's cancel action turns the
	 * suggestion off.
	 */
	static final class PowerSavingMessage extends MessageContainer {
		private Context context;

		public PowerSavingMessage(FrameLayout container) {
			super(container);
			context = container.getContext();
		}

		@Override
		public final void onReset() {
			// The SDK check comes first because isIgnoringBatteryOptimizations exists only from
			// API 23 (M). Older devices always clear the banner.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					AppSettings.isShowPowerSavingOnMsg() &&
					!((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getPackageName())) {
				showWithCancel(R.string.powerSavingOnMsg, batteryListener);
			} else {
				clear();
			}
		}

		private View.OnClickListener batteryListener = new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The setting is turned off before reset, so the setting check in onReset now
				// fails and the banner is cleared.
				AppSettings.disableShowPowerSavingOnMsg();
				PowerSavingMessage.this.reset();
			}
		};

	}

	final class AdapterObserver extends RecyclerView.AdapterDataObserver {
		@Override
		public final void onChanged() {
			// Example: with no downloads and no ads, the list hides and the empty view shows. With
			// only ads, the list and the empty view are both visible.
			downloadList.setVisibility(adapter.getItemCount() <= 0 && !adapter.hasOnlyAds() ? View.GONE : View.VISIBLE);
			emptyView.setVisibility(adapter.getItemCount() == 0 || adapter.hasOnlyAds() ? View.VISIBLE : View.GONE);
		}
	}

	final class AddClipboardListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			String url = null;
			// Only the first item of the primary clip is read. Non-text clips, and text that is
			// not an http or https link, lead to the empty dialog.
			if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() != 0) {
				CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
				if (text != null) {
					String clipText = text.toString();
					if (UrlUtils.isHttpOrHttps(clipText)) {
						url = clipText;
					}
				}
			}

			if (url != null) {
				AddDownloadDialog.createDialog(getActivity(), url).show();
			} else {
				AddDownloadDialog.createEmptyDialog(getActivity()).show();
			}
		}
	}

	class DownloadReceiver extends BroadcastReceiver {
		private final String tag = DownloadReceiver.class.getSimpleName();

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Short-circuit evaluation reads the extras only when the action matches, so other
				// responses need no RESPONSE_STATUS_PARAM.
				if (DownloadActions.actionFromName(intent.getAction()) == DownloadActions.DownloadAction.DOWNLOAD_PAUSE_RESP &&
						DownloadActions.resultFromName(intent.getExtras().getString("RESPONSE_STATUS_PARAM")) == DownloadActions.ResultCode.PAUSE_NOT_SUPPORTED) {
					Toast.makeText(context, context.getString(R.string.downloadPauseNotSupported), Toast.LENGTH_SHORT).show();
				} else if (DownloadActions.actionFromName(intent.getAction()) == DownloadActions.DownloadAction.DOWNLOAD_RESUME_RESP &&
						DownloadActions.resultFromName(intent.getExtras().getString("RESPONSE_STATUS_PARAM")) == DownloadActions.ResultCode.NOK) {
					Toast.makeText(context, context.getString(R.string.downloadResumeFailed), Toast.LENGTH_SHORT).show();
				}
				// Every broadcast that gets this far, with or without a toast, reloads the whole
				// list and re-evaluates the connection banner.
				reloadDownloads();
			} catch (Exception e) {
				// Reached when any step throws, for example on a pause or resume response without
				// extras. The reload for that broadcast is then skipped.
				new StringBuilder("Exception while handling msgType: ").append(intent.getAction());
				Logger.i(tag);
			}
		}

	}
}
