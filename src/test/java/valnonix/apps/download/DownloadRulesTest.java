/*
 * Exercises the download rules end to end under Robolectric: each test starts downloads through a
 * DownloadController against the local server, then polls the download store, the files in the
 * temp folder and the intents delivered to the service until the expected end state appears.
 * start, awaitError and awaitFinished wrap the base class's polling await, which keeps handing
 * start intents to DownloadService and running the main looper, so a test only states the
 * condition it waits for. Network, battery, alarm, job and notification state come from
 * Robolectric shadows that the tests set before each step. The last three tests call the
 * comparator, the database writer and the list adapter directly, without a download.
 */
package valnonix.apps.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.dm.download.sort.DownloadedComparator;
import valnonix.apps.vd.dm.download.DownloadItem;
import valnonix.apps.vd.dm.job.OnConnectionAvailableJob;
import valnonix.apps.vd.download.DownloadActions;
import valnonix.apps.vd.download.DownloadController;
import valnonix.apps.vd.download.dbwrite.DbWriteQueue;
import valnonix.apps.vd.viewcontainer.internal.adapters.DownloadAdapter;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest extends DownloadTestBase {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own controller.
	 */
	private final DownloadController controller = new DownloadController();

	/**
	 * Returns the full server URL, because the base class's item() finds the stored download by
	 * matching its url field exactly.
	 */
	private String start(String name, String path) {
		controller.startDownload(name, server.url(path));
		return server.url(path);
	}

	private void awaitError(String url, int code) throws InterruptedException {
		// Waits for the stored row to be in state 16 with this error code; await fails the test
		// after 40 seconds and lists the stored downloads.
		await(url + " failing with " + code, () -> item(url) != null && item(url).state == 16 && item(url).errorCode == code);
	}

	private void awaitFinished(String url, String name, int size) throws InterruptedException {
		// A finished download is expected to leave the store, so both conditions are needed: no
		// row for the URL and a file of exactly the expected length.
		await(name + " finished", () -> item(url) == null && new File(dir, name).length() == size);
	}

	/** One stream without ranges or up to 1 MiB; a data: URL is decoded; a name without extension gets one from the MIME type. */
	@Test
	public void streamsDataUrlAndExtension() throws Exception {
		// With ranges off and a 2 MiB body, the download has to arrive in one stream.
		server.ranges = false;
		server.put("/plain.bin", "application/octet-stream", bytes(2 * 1048576, 8));
		awaitFinished(start("plain.bin", "/plain.bin"), "plain.bin", 2 * 1048576);
		// Only the single bytes=0-0 request is expected, so no ranged part requests follow it.
		assertEquals("only the range probe", Collections.singletonList("bytes=0-0"), server.rangesAsked);

		server.ranges = true;
		server.rangesAsked.clear();
		server.put("/small.bin", "application/octet-stream", bytes(1048576, 9));
		awaitFinished(start("small.bin", "/small.bin"), "small.bin", 1048576);
		// A body of exactly 1048576 bytes sits at the threshold, so no Range header is sent at
		// all, not even the probe.
		assertEquals("no probe at the threshold", Collections.emptyList(), server.rangesAsked);

		controller.startDownload("hello.txt", "data:text/plain;base64,SGVsbG8sIHdvcmxkIQ==");
		// A data URL leaves no row behind, so the wait is for an empty store together with a
		// 13-byte file.
		await("data url saved", () -> store().getAllDownloads().isEmpty() && new File(dir, "hello.txt").length() == 13);
		assertEquals("Hello, world!", new String(Files.readAllBytes(new File(dir, "hello.txt").toPath()), StandardCharsets.UTF_8));

		server.put("/clip", "video/mp4", bytes(4000, 10));
		// The name has no extension, so the file is expected as clip.mp4, taken from the video/mp4
		// type.
		awaitFinished(start("clip", "/clip"), "clip.mp4", 4000);
		assertTrue("the extension-less placeholder was renamed", !new File(dir, "clip").exists());
	}

	/** 404, remote file changed, local file removed, and too little free space end with their error codes. */
	@Test
	public void httpErrorCodes() throws Exception {
		// Both bodies are a few bytes over 2 MiB, so they go past the threshold; put returns the
		// server, which lets the calls chain.
		server.put("/c.bin", "application/octet-stream", bytes(2 * 1048576 + 1, 11)).put("/d.bin", "application/octet-stream", bytes(2 * 1048576 + 2, 12));
		server.holdAfter = 128 * 1024;
		String c = start("c.bin", "/c.bin"), d = start("d.bin", "/d.bin");
		// 3 * 120 * 1024 is 368,640 bytes, so both downloads must have made progress before they
		// are paused.
		await("both under way", () -> item(c) != null && item(d) != null && item(c).downloaded >= 3 * 120 * 1024 && item(d).downloaded >= 3 * 120 * 1024);
		request(DownloadActions.ACTION_DOWNLOAD_PAUSE_REQ, item(c).id);
		request(DownloadActions.ACTION_DOWNLOAD_PAUSE_REQ, item(d).id);
		// Each stopped worker sends one internal finished indication, so two of them mean both
		// workers have ended.
		await("both stopped", () -> Collections.frequency(delivered, DownloadActions.ACTION_DOWNLOAD_INTERNAL_FINISHED_IND) == 2);
		server.holdAfter = -1;
		// A body of a different length replaces c.bin, and d's partial file is removed, so each
		// resume meets a different error.
		server.put("/c.bin", "application/octet-stream", bytes(2 * 1048576 + 999, 13));
		assertTrue(new File(dir, "d.bin").delete());
		request(DownloadActions.ACTION_DOWNLOAD_RESUME_REQ, item(c).id);
		request(DownloadActions.ACTION_DOWNLOAD_RESUME_REQ, item(d).id);
		// The changed remote file is expected to end with 2003 and the removed local file with
		// 2001.
		awaitError(c, 2003);
		awaitError(d, 2001);

		// The path was never put on the server; its error 2002 is the same one the missing
		// playlist gets in hlsErrors.
		awaitError(start("none.bin", "/none.bin"), 2002);

		// Replaces the 1000000-block stats registered in set-up with far smaller ones for the
		// download folder, so the next download is expected to fail with 1006.
		ShadowStatFs.registerStats(dir, 100, 100, 10);
		server.put("/e.bin", "application/octet-stream", bytes(2 * 1048576, 14));
		awaitError(start("e.bin", "/e.bin"), 1006);
	}

	/** HLS: non-TS segments, a master playlist handed to the service, an empty segment, a missing playlist; a corrupt one in the dialog. */
	@Test
	public void hlsErrors() throws Exception {
		String mpegurl = "application/vnd.apple.mpegurl";
		server.put("/h/mp4.m3u8", mpegurl, "#EXTM3U\n#EXTINF:4,\nclip1.mp4\n").put("/h/clip1.mp4", "video/mp4", bytes(100, 1));
		server.put("/h/master.m3u8", mpegurl, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=900\nmp4.m3u8\n");
		server.put("/h/empty.m3u8", mpegurl, "#EXTM3U\n#EXTINF:4,\ne1.ts\n").put("/h/e1.ts", "video/mp2t", new byte[0]);
		server.put("/h/bad.m3u8", mpegurl, "<html>not a playlist</html>");
		server.ranges = false;
		// The playlist's only segment is an MP4 file, not TS, and the expected code is 2008; a
		// master playlist gives 2007, an empty TS segment 2011, and a missing playlist 2002.
		awaitError(start("mp4.m3u8", "/h/mp4.m3u8"), 2008);
		awaitError(start("master.m3u8", "/h/master.m3u8"), 2007);
		awaitError(start("empty.m3u8", "/h/empty.m3u8"), 2011);
		awaitError(start("none.m3u8", "/h/none.m3u8"), 2002);

		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("u", server.url("/h/bad.m3u8")));
		// The add button reads the URL from the clipboard; idling the looper lets its dialog show
		// before its positive button is clicked.
		downloadsScreen().findViewById(R.id.downloadAddButton).performClick();
		ShadowLooper.idleMainLooper();
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String corrupt = app.getString(valnonix.apps.libcommon.R.string.m3u8FileCorrupted);
		// The corrupt playlist is reported only by a toast with the library's string, so the test
		// polls for that text.
		await("corrupt playlist toast", () -> corrupt.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Sets Wi-Fi and mobile separately, and gives each the same CONNECTED or DISCONNECTED value in
	 * both its detailed and plain state.
	 */
	private void network(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(mobile ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Network lost: the download stops with 2004, a connection job and a retry alarm are set; the job resumes it when the network is back. */
	@Test
	public void networkLossAndReturn() throws Exception {
		// Only mobile is connected; set-up set downloadInterface to ANY, so the download may still
		// run.
		network(false, true);
		byte[] body = bytes(2 * 1048576 + 5, 15);
		server.put("/w.bin", "application/octet-stream", body);
		server.holdAfter = 128 * 1024;
		String url = start("w.bin", "/w.bin");
		await("under way", () -> item(url) != null && item(url).downloaded >= 3 * 120 * 1024);

		network(false, false);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		awaitError(url, 2004);
		await("worker stopped", () -> delivered.contains(DownloadActions.ACTION_DOWNLOAD_INTERNAL_FINISHED_IND));
		assertTrue("the manifest receiver told the service too", delivered.contains(DownloadActions.ACTION_DOWNLOAD_CONNECTIVITY_CHANGE_IND));
		// Job id 0 is the connection job; it must accept any network type.
		JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0);
		assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
		ShadowAlarmManager.ScheduledAlarm retry = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// Fires the retry alarm's PendingIntent by hand; deliver() then hands the resulting start
		// intent to the service.
		retry.operation.send();
		deliver();
		assertEquals("the retry alarm finds no network yet", DownloadActions.ACTION_DOWNLOAD_RESTORE_CONNECTION_LOST_DOWNLOADS_IND, delivered.get(delivered.size() - 1));
		assertEquals(16, item(url).state);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The error notification's id is the download id plus 2000.
		Notification error = shadowOf(nm).getNotification((int) item(url).id + 2000);
		assertEquals("Download failed: " + app.getString(R.string.notificationDownloadErrorConnectionDown), shadowOf(error).getContentText().toString());

		network(false, true);
		server.holdAfter = -1;
		OnConnectionAvailableJob jobService = Robolectric.buildService(OnConnectionAvailableJob.class).create().get();
		// jobParameters(0) matches the pending job id 0 read above.
		jobService.onStartJob(jobParameters(0));
		awaitFinished(url, "w.bin", body.length);
		assertArrayEquals(body, Files.readAllBytes(new File(dir, "w.bin").toPath()));
		// Idle, the service stops itself; destroyed, it tells the job that it is done
		assertTrue(shadowOf(service).isStoppedBySelf());
		// onDestroy is called by hand after stopSelf; tearDown then catches the
		// IllegalArgumentException from the second destroy.
		service.onDestroy();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(jobService).getIsJobFinished());
	}

	/**
	 * With EXTRA_SCALE at 100, level is a percentage; plugged 0 means no charger.
	 */
	private Intent battery(int level, int plugged) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
	}

	/** Battery below the threshold while unplugged: the download stops with 2005 and waits for a charging job; plugged in, it resumes. */
	@Test
	public void batteryLowAndCharging() throws Exception {
		byte[] body = bytes(2 * 1048576 + 6, 16);
		server.put("/p.bin", "application/octet-stream", body);
		server.holdAfter = 128 * 1024;
		String url = start("p.bin", "/p.bin");
		await("under way", () -> item(url) != null && item(url).downloaded >= 3 * 120 * 1024);

		app.sendStickyBroadcast(battery(20, 0));
		// The looper is run once so the receivers see the sticky 20% before the state is checked.
		ShadowLooper.idleMainLooper();
		assertEquals("20% is above the 15% threshold", 2, item(url).state);
		app.sendStickyBroadcast(battery(10, 0));
		awaitError(url, 2005);
		// Job id 1 is the charging job, and it must require charging.
		assertTrue(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1).isRequireCharging());

		server.holdAfter = -1;
		app.sendStickyBroadcast(battery(10, BatteryManager.BATTERY_PLUGGED_AC));
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		awaitFinished(url, "p.bin", body.length);
		assertArrayEquals(body, Files.readAllBytes(new File(dir, "p.bin").toPath()));
		assertTrue("the manifest receiver told the service too", delivered.contains(DownloadActions.ACTION_DOWNLOAD_BATTERY_CHARGER_STATE_CHANGE_IND));
	}

	/** With the notification settings off, neither progress, finished nor error notifications are posted. */
	@Test
	public void notificationSettingsOff() throws Exception {
		// commit() writes at once, so the service reads the new values when the downloads below
		// start.
		prefs().edit().putBoolean("downloadShowProgressNotification", false).putBoolean("downloadShowFinishNotification", false)
				.putBoolean("downloadShowErrorNotification", false).commit();
		server.put("/q.bin", "application/octet-stream", bytes(3000, 17));
		String ok = start("q.bin", "/q.bin"), missing = start("missing.bin", "/missing.bin");
		// One download finishes and one ends in state 16, so both finished and error notifications
		// would have been due.
		await("both done", () -> item(ok) == null && item(missing) != null && item(missing).state == 16);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Any notification left must be on the foreground service channel.
		for (Notification n : shadowOf(nm).getAllNotifications())
			assertEquals("only the service's own", "SERVICE_FOREGROUND_CHANNEL_ID", n.getChannelId());
	}

	/** Restarting a running download starts it over; the stopped run's clean-up leaves the new run's file alone. */
	@Test
	public void restartWhileRunning() throws Exception {
		byte[] body = bytes(2 * 1048576 + 9, 18);
		server.put("/r.bin", "application/octet-stream", body);
		server.holdAfter = 128 * 1024;
		String url = start("r.bin", "/r.bin");
		await("under way", () -> item(url) != null && item(url).downloaded >= 3 * 120 * 1024);
		// The id is kept so the new run can be told apart: a restart must give the row a new id.
		long first = item(url).id;
		request(DownloadActions.ACTION_DOWNLOAD_RESTART_REQ, first);
		await("new run under way", () -> item(url) != null && item(url).id != first && item(url).downloaded >= 3 * 120 * 1024);
		// Polls all live threads until none of class DownloadStopWaiter is left, so the old run's
		// clean-up has ended before the file is checked.
		await("old run stopped", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("DownloadStopWaiter")));
		server.holdAfter = -1;
		awaitFinished(url, "r.bin", body.length);
		assertArrayEquals(body, Files.readAllBytes(new File(dir, "r.bin").toPath()));
	}

	/** Queued downloads start with the most loaded first, also when they differ by more than 2 GiB. */
	@Test
	public void queueOrderOfLargeDownloads() {
		// 3L << 30 is 3,221,225,472 bytes downloaded against 0, a gap above Integer.MAX_VALUE
		// (2,147,483,647); big must still compare as less, meaning it comes first.
		DownloadItem big = new DownloadItem(1, 1, 0, new File(dir, "big.bin").getPath(), "http://h/big", 3L << 30, 4L << 30);
		DownloadItem fresh = new DownloadItem(2, 1, 0, new File(dir, "new.bin").getPath(), "http://h/new", 0, 4L << 30);
		assertTrue(new DownloadedComparator().compare(big, fresh) < 0);
	}

	/** A write that fails in its batch and again on its own is skipped; the writer goes on with later writes. */
	@Test
	public void writerOutlivesFailingWrite() throws Exception {
		CountDownLatch applied = new CountDownLatch(1);
		// This statement fails because the table does not exist; the second write must still run,
		// and the latch waits up to 10 seconds for it.
		DbWriteQueue.getInstance().enqueue(db -> db.execSQL("INSERT INTO no_such_table VALUES (1)"));
		DbWriteQueue.getInstance().enqueue(db -> applied.countDown());
		assertTrue(applied.await(10, TimeUnit.SECONDS));
	}

	/** A list row reused for a download of unknown size shows no progress left from its last download. */
	@Test
	public void reusedRowOfUnknownSize() {
		MasterActivity activity = downloadsScreen();
		DownloadAdapter adapter = new DownloadAdapter(activity);
		// The holder is built against the real list view so it has its progress bar, then bound
		// twice to act as a reused row.
		DownloadAdapter.DownloadHolder row = (DownloadAdapter.DownloadHolder) adapter.onCreateViewHolder((RecyclerView) activity.findViewById(R.id.downloadList), 0);
		adapter.bindDownload(new DownloadItem(1, 2, 0, new File(dir, "a.bin").getPath(), "http://h/a", 500, 1000), row);
		// 500 and 1000 give the asserted progress of 50.
		assertEquals(50f, row.progressBar.getProgress(), 0f);
		// A total of -1 stands for an unknown size; the bar must drop back to 0 and not keep the
		// 50 from before.
		adapter.bindDownload(new DownloadItem(2, 2, 0, new File(dir, "b.bin").getPath(), "http://h/b", 300, -1), row);
		assertEquals(0f, row.progressBar.getProgress(), 0f);
	}
}
