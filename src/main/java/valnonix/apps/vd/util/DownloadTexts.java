/*
 * Turns a DownloadItem into the strings and color resource that the download list shows: progress,
 * speed, time left, status and failure detail. Each method reads only the item's fields, plus the
 * stored per-file counts for progress. Status strings are looked up once and reused.
 */
package valnonix.apps.vd.util;

import java.util.Locale;

import valnonix.apps.libcommon.format.SizeFormatter;
import valnonix.apps.libcommon.format.ByteUnit;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.data.store.DownloadFilesStore;
import valnonix.apps.vd.dm.download.DownloadItem;

public final class DownloadTexts {
	// Values of DownloadItem.state
	private static final int STATE_PENDING = 1;
	private static final int STATE_RUNNING = 2;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_SUCCESSFUL = 8;
	private static final int STATE_FAILED = 16;

	/**
	 * These strings are fetched once, when the class is first used. They keep the language in
	 * effect at that moment and need the application instance to exist by then.
	 */
	private static final String PENDING_TEXT
		= MyApplication.getInstance().getString(R.string.downloadPending);
	private static final String RUNNING_TEXT
			= MyApplication.getInstance().getString(R.string.downloadRunning);
	private static final String PAUSED_TEXT
			= MyApplication.getInstance().getString(R.string.downloadPaused);
	private static final String FAILED_TEXT
			= MyApplication.getInstance().getString(R.string.downloadFailed);
	private static final String SUCCESSFUL_TEXT
			= MyApplication.getInstance().getString(R.string.downloadSuccessful);

	public static String getProgressText(DownloadItem download) {
		DownloadFilesStore dao = DaoFactory.getDownloadFilesStore();
		// Downloads with per-file records report file counts instead of bytes. countFiles gives
		// done files at index 0 and all files at index 1, for example "3/10" followed by the files
		// label.
		if (dao.containsFile(download.id)) {
			long[] filesStats = dao.countFiles(download.id);
			long doneFiles = filesStats[0];
			long allFiles = filesStats[1];
			return String.format(Locale.getDefault(), "%d/%d %s", doneFiles, allFiles,
				MyApplication.getInstance().getString(R.string.filesTxt));
		}

		if (!download.hasTotalBytes()) {
			long downloaded = download.downloaded;
			return String.format("%s%s", SizeFormatter.formatSize(downloaded, true), SizeFormatter.bestUnit(downloaded).label);
		}

		long downloaded = download.downloaded;
		long total = download.totalBytes;
		// The unit is chosen from the total and used for both numbers, so the downloaded amount
		// and the total read in the same unit while the download is still small.
		ByteUnit bestUnit = SizeFormatter.bestUnit(total);
		return String.format("%s / %s%s",
				SizeFormatter.formatSizeIn(downloaded, bestUnit, true),
				SizeFormatter.formatSizeIn(total, bestUnit, true),
				bestUnit.label);
	}

	public static String getSpeedText(DownloadItem download) {
		if (download.isDownloading()) {
			long speed = download.speed;
			String secondSiUnit = MyApplication.getInstance().getString(R.string.secondSiUnit);
			// Integer division is non-zero only from one megabyte per second upward. Below that,
			// the speed is shown as whole kilobytes, truncated. A download that is not downloading
			// gets an empty string.
			if (speed / ByteUnit.MEGA_BYTE.bytes > 0) {
				return String.format("%.1f %s/%s", speed / (double) ByteUnit.MEGA_BYTE.bytes, ByteUnit.MEGA_BYTE.label, secondSiUnit);
			} else {
				return String.format("%d %s/%s", speed / ByteUnit.KILO_BYTE.bytes, ByteUnit.KILO_BYTE.label, secondSiUnit);
			}
		}
		return "";
	}

	/**
	 * Shows "∞" unless the download is active, has a total and has a positive speed.
	 */
	public static String getEtaText(DownloadItem download) {
		if (download.isDownloading() && download.speed > 0 && download.hasTotalBytes()) {
			long downloaded = download.downloaded;
			long total = download.totalBytes;
			long speed = download.speed;
			// Example: total 1,000,000, downloaded 400,000 and speed 200 bytes per second give
			// 3000 s, shown as "00:50:00". Hours are not wrapped, so 100 hours print as
			// "100:00:00".
			long etaSeconds = speed > 0 ? (total - downloaded) / speed : 0;
			return String.format("%02d:%02d:%02d", (etaSeconds / 3600), ((etaSeconds % 3600) / 60), (etaSeconds % 60));
		} else {
			return "∞";
		}
	}

	public static String getStatusText(DownloadItem download) {
		// Any state other than the four matched ones, including 16, yields the failed text.
		switch (download.state) {
			case STATE_PENDING:
				return PENDING_TEXT;
			case STATE_RUNNING:
				return RUNNING_TEXT;
			case STATE_PAUSED:
				return PAUSED_TEXT;
			case STATE_SUCCESSFUL:
				return SUCCESSFUL_TEXT;
			default:
				return FAILED_TEXT;
		}
	}

	public static String getDetailText(DownloadItem download) {
		// The checks run in this order, so a lost connection wins over low battery and a
		// permission error. Anything else shows the failed text followed by the message for
		// errorCode.
		if (download.isConnectionLost()) {
			return DownloadErrorMessages.getWaitingForConnectionMessage();
		} else if (download.isBatteryLow()) {
			return DownloadErrorMessages.getBatteryLowMessage();
		} else if (download.isPermissionError()) {
			return DownloadErrorMessages.getNoStorageAccessMessage();
		} else {
			return String.format("%s - %s", FAILED_TEXT, DownloadErrorMessages.getErrorMessage(download.errorCode));
		}
	}

	public static int getStatusColor(DownloadItem download) {
		// Pending and paused share a color. A value outside the five constants gets the default
		// color.
		switch (download.state) {
			case STATE_PENDING:
			case STATE_PAUSED:
				return R.color.downloadPausedColor;
			case STATE_RUNNING:
				return R.color.downloadRunningColor;
			case STATE_SUCCESSFUL:
				return R.color.downloadFinishedColor;
			case STATE_FAILED:
				return R.color.downloadErrorColor;
			default:
				return R.color.downloadDefaultColor;
		}
	}

}
