/*
 * End-to-end Robolectric tests of the download feature against the local test server: each test
 * starts downloads through the add dialog, outside intents, the browser or DownloadController,
 * then polls with await until files, stored items, list rows or notifications reach the expected
 * state. Tests steer the server through holdAfter, ranges and rangesAsked to stall transfers,
 * refuse ranges or record which byte ranges were asked for, and read progress through item(url)
 * and inState. Broadcasts caught by listen() collect in one list per test instance.
 */
package valnonix.apps.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.ExternalDownloadActivity;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.data.lock.Lock;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.dm.download.task.DownloadThread;
import valnonix.apps.vd.dm.download.task.MultiPartDownloader;
import valnonix.apps.vd.download.DownloadService;
import valnonix.apps.vd.dm.download.PageRecord;
import valnonix.apps.vd.download.DownloadActions;
import valnonix.apps.vd.download.DownloadController;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest extends DownloadTestBase {

	/**
	 * Filled by the receivers from listen(); JUnit makes a fresh instance per test, so it starts
	 * empty in each test.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	private void listen(String... actions) {
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		};
		// One receiver serves every action, so all matches land in broadcasts in arrival order.
		for (String a : actions) app.registerReceiver(r, new IntentFilter(a));
	}

	/** The list's add button (clipboard URL; an empty URL refused), a share or view intent from another app, and a browser download all reach the service. */
	@Test
	public void addFromClipboardShareAndView() throws Exception {
		byte[] body = bytes(5000, 1);
		server.put("/clip.mp4", "video/mp4", body).put("/shared.mp4", "video/mp4", body).put("/viewed.mp4", "video/mp4", body);
		listen(DownloadActions.ACTION_DOWNLOAD_START_RESP);
		String url = server.url("/clip.mp4");
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("u", url));

		MasterActivity activity = downloadsScreen();
		// The add button fills the dialog from the clipboard: the URL as is and the file name from
		// its last path segment.
		activity.findViewById(R.id.downloadAddButton).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = latestDialog();
		EditText urlText = dialog.findViewById(R.id.url);
		assertEquals(url, urlText.getText().toString());
		assertEquals("clip.mp4", ((EditText) dialog.findViewById(R.id.filename)).getText().toString());

		// An empty URL is refused in place: an error on the input layout, and the dialog stays
		// open.
		urlText.setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Enter an address", String.valueOf(((TextInputLayout) dialog.findViewById(R.id.urlInputLayout)).getError()));
		assertTrue(dialog.isShowing());

		urlText.setText(url);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The wait also needs item(url) to turn null, marking the download gone from the active
		// list, not just the bytes on disk.
		await("clip.mp4 downloaded", () -> new File(dir, "clip.mp4").length() == body.length && item(url) == null);
		assertArrayEquals(body, Files.readAllBytes(new File(dir, "clip.mp4").toPath()));
		assertEquals("OK", broadcasts.get(0).getStringExtra("RESPONSE_STATUS_PARAM"));

		// Another app shares the URL as text, or opens it
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, server.url("/shared.mp4"));
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/viewed.mp4")));
		// Both the shared text and the viewed URI must prefill the dialog; the URL is read back
		// from it to name the file to wait for, and the activity must finish once the dialog is
		// confirmed.
		for (Intent external : new Intent[]{send, view}) {
			ExternalDownloadActivity ext = Robolectric.buildActivity(ExternalDownloadActivity.class, external).setup().get();
			ShadowLooper.idleMainLooper();
			AlertDialog extDialog = latestDialog();
			String extUrl = ((EditText) extDialog.findViewById(R.id.url)).getText().toString();
			extDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue("activity closes with its dialog", ext.isFinishing());
			String name = Uri.parse(extUrl).getLastPathSegment();
			await(name + " downloaded", () -> new File(dir, name).length() == body.length);
		}

		// A page's download in the browser (the app's start screen) opens the dialog with the name it sent
		server.put("/get", "application/octet-stream", body);
		// Built without an intent, MasterActivity opens on the browser; its WebView's download
		// listener stands for a page download, and the file name must come from the
		// Content-Disposition header.
		MasterActivity browser = Robolectric.buildActivity(MasterActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		WebView web = find(browser.findViewById(R.id.contentFrame), WebView.class);
		shadowOf(web).getDownloadListener().onDownloadStart(server.url("/get"), "UA", "attachment; filename=\"page.mp4\"", "video/mp4", body.length);
		ShadowLooper.idleMainLooper();
		AlertDialog pageDialog = latestDialog();
		assertEquals("page.mp4", ((EditText) pageDialog.findViewById(R.id.filename)).getText().toString());
		pageDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("page.mp4 downloaded", () -> new File(dir, "page.mp4").length() == body.length);
		// One start response per download: clipboard, share, view and page.
		assertEquals(4, broadcasts.size());
	}

	/**
	 * Depth-first search returning the first view of this type, the root included.
	 */
	private static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	/** A file over 1 MiB from a server that answers 206 comes in parts; paused, its parts are kept and resumed. */
	@Test
	public void multiPartPauseResume() throws Exception {
		// 3 MiB plus 1234 bytes is over the 1 MiB mark, so the file comes in parts; stalling
		// responses after 128 KiB keeps them running, and the wait for 480 KiB (4 × 120 KiB) in
		// total is sized for four parts each near that stall.
		byte[] body = bytes(3 * 1048576 + 1234, 2);
		server.put("/big.bin", "application/octet-stream", body);
		server.holdAfter = 128 * 1024;
		String url = server.url("/big.bin");
		new DownloadController().startDownload("big.bin", url);
		await("four parts under way", () -> item(url) != null && item(url).downloaded >= 4 * 120 * 1024);
		long id = item(url).id;

		// The pause is over once the worker reports INTERNAL_FINISHED; only then are the stored
		// state and parts read, each part holding data and a position past its start.
		request(DownloadActions.ACTION_DOWNLOAD_PAUSE_REQ, id);
		await("worker stopped", () -> delivered.contains(DownloadActions.ACTION_DOWNLOAD_INTERNAL_FINISHED_IND));
		assertEquals(4, item(url).state);
		List<PageRecord> parts = DaoFactory.getDownloadPartsManager().getPartsFor(id);
		assertEquals(4, parts.size());
		for (PageRecord p : parts) assertTrue("part " + p.partId + " has data", p.downloaded > 0 && p.chunkPos > p.chunkStart);

		// Lifts the stall and forgets earlier ranges, so only the resume's requests are checked.
		server.holdAfter = -1;
		server.rangesAsked.clear();
		request(DownloadActions.ACTION_DOWNLOAD_RESUME_REQ, id);
		await("big.bin finished", () -> item(url) == null);
		assertArrayEquals(body, Files.readAllBytes(new File(dir, "big.bin").toPath()));
		// Each part asked again from where it stopped
		for (PageRecord p : parts) {
			// A part with chunkStart 1048576 and chunkSize 1048576 that stopped at chunkPos
			// 1179648 must be asked for bytes=1179648-2097151, from its stop to its last byte.
			String range = "bytes=" + p.chunkPos + "-" + (p.chunkStart + p.chunkSize - 1);
			assertTrue(range + " in " + server.rangesAsked, server.rangesAsked.contains(range));
		}
	}

	/** The segment pool of the running playlist download, or null. */
	private static ExecutorService segmentPool() {
		// Scans every live thread for a MultiPartDownloader and reads its private executor field;
		// the first one found is returned.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof MultiPartDownloader) try {
				java.lang.reflect.Field f = MultiPartDownloader.class.getDeclaredField("executor");
				f.setAccessible(true);
				return (ExecutorService) f.get(t);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		return null;
	}

	/** A master playlist typed into the add dialog offers its variants; the picked one's segments are merged into one .ts and their pool's threads end. */
	@Test
	public void hlsVariantPickAndMerge() throws Exception {
		// Variant labels come from height and bandwidth: 640x360 gives 360p, 500000 / 1024 ≈ 488
		// kbps, and 2500000 / 1024 / 1024 ≈ 2.38 Mbps.
		server.put("/tv/master.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n"
				+ "#EXT-X-STREAM-INF:BANDWIDTH=500000,RESOLUTION=640x360,CODECS=\"avc1.4d401f,mp4a.40.2\"\nlow/index.m3u8\n"
				+ "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\nhi/index.m3u8\n");
		server.put("/tv/low/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:4,\na.ts\n");
		// The chosen playlist lists seg1 and seg2 relative to its folder and seg3 by absolute
		// path; all three resolve to served files.
		server.put("/tv/hi/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
				+ "#EXTINF:4,\nseg1.ts\n#EXTINF:4,\nseg2.ts\n#EXTINF:4,\n/tv/hi/seg3.ts\n#EXT-X-ENDLIST\n");
		// The segments in playlist order, which the merged file must equal byte for byte.
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (int i = 1; i <= 3; i++) {
			byte[] seg = bytes(20000 + i * 1000, i);
			server.put("/tv/hi/seg" + i + ".ts", "video/mp2t", seg);
			all.write(seg);
		}
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("u", server.url("/tv/master.m3u8")));
		downloadsScreen().findViewById(R.id.downloadAddButton).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog add = latestDialog();
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The variant list is a new dialog, so the wait needs a showing dialog other than the add
		// dialog.
		await("variant list", () -> ShadowDialog.getLatestDialog() != add && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog pick = latestDialog();
		ListView list = pick.getListView();
		assertEquals(2, list.getCount());
		assertEquals("360p, 488 kbps", String.valueOf(list.getItemAtPosition(0)));
		assertEquals("720p, 2.38 Mbps", String.valueOf(list.getItemAtPosition(1)));
		// Picks row 1, the 720p variant.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// Stalls segment responses so the segment pool can be caught while it runs, then releases
		// them to finish.
		server.holdAfter = 10000;
		pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("segments under way", () -> segmentPool() != null);
		ExecutorService pool = segmentPool();
		server.holdAfter = -1;

		File merged = new File(dir, "index.ts");
		// The merged file is named after the variant playlist, index.ts, and the download item is
		// keyed by the variant URL, not the master.
		await("segments merged", () -> merged.length() == all.size() && item(server.url("/tv/hi/index.m3u8")) == null);
		assertArrayEquals(all.toByteArray(), Files.readAllBytes(merged.toPath()));
		assertTrue("segment folder removed", !new File(dir, "index.m3u8").exists());
		// The unpicked variant's playlist is never fetched.
		assertEquals(0, server.hits("/tv/low/index.m3u8"));
		await("segment pool ended", pool::isTerminated);
	}

	/** The row of the download list whose title is name, or null. */
	private static View row(MasterActivity activity, String name) {
		// Lays the list out at screen size so its rows exist before they are searched.
		RecyclerView list = activity.findViewById(R.id.downloadList);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			TextView title = child.findViewById(R.id.name);
			if (title != null && name.equals(title.getText().toString())) return child;
		}
		return null;
	}

	private static String text(View row, int id) {
		View v = row.findViewById(id);
		// Hidden views read as empty, so a wait on text only passes once the view is shown.
		return v.isShown() ? ((TextView) v).getText().toString() : "";
	}

	/** Opens the row's more-actions popup and returns its content. */
	private View popup(View row) {
		row.findViewById(R.id.moreActionsButton).performClick();
		PopupWindow window = shadowOf(app).getLatestPopupWindow();
		return window.getContentView();
	}

	/** The list shows progress, speed, ETA, state and error text; pause, resume, restart and remove go through the service. */
	@Test
	public void listScreenActions() throws Exception {
		// gone.bin is not served yet, so it fails with the remote-not-found error while run.bin
		// keeps running under the 128 KiB stall.
		server.put("/run.bin", "application/octet-stream", bytes(2 * 1048576, 3));
		server.holdAfter = 128 * 1024;
		DownloadController controller = new DownloadController();
		controller.startDownload("run.bin", server.url("/run.bin"));
		controller.startDownload("gone.bin", server.url("/gone.bin"));
		MasterActivity activity = downloadsScreen();
		await("running row and failed row", () -> row(activity, "run.bin") != null && text(row(activity, "run.bin"), R.id.state).equals(app.getString(R.string.downloadRunning))
				&& item(server.url("/run.bin")).downloaded > 0 && row(activity, "gone.bin") != null && inState(server.url("/gone.bin"), 16));
		// A higher stall lets more data flow so speed and time left get values; speed must be a
		// KB/s figure not starting with 0 or an MB/s figure, time left hh:mm:ss.
		server.holdAfter = 512 * 1024;
		await("speed and time left", () -> text(row(activity, "run.bin"), R.id.speed).matches("[1-9][0-9]* KB/s|[0-9.]+ MB/s")
				&& text(row(activity, "run.bin"), R.id.eta).matches("\\d\\d:\\d\\d:\\d\\d"));
		// The total, 2 × 1048576 bytes, reads 2.00MB.
		assertTrue(text(row(activity, "run.bin"), R.id.downloaded), text(row(activity, "run.bin"), R.id.downloaded).endsWith(" / 2.00MB"));
		assertEquals(app.getString(R.string.downloadFailed) + " - " + app.getString(R.string.downloadRemoteFileNotFoundErrorMsg), text(row(activity, "gone.bin"), R.id.error));

		View actions = popup(row(activity, "run.bin"));
		// A running row's menu hides resume; once paused it hides pause; remove deletes both the
		// row and the partial file.
		assertEquals(View.GONE, actions.findViewById(R.id.resumeButton).getVisibility());
		actions.findViewById(R.id.pauseButton).performClick();
		await("paused row", () -> text(row(activity, "run.bin"), R.id.state).equals(app.getString(R.string.downloadPaused)));
		actions = popup(row(activity, "run.bin"));
		assertEquals(View.GONE, actions.findViewById(R.id.pauseButton).getVisibility());
		actions.findViewById(R.id.removeButton).performClick();
		await("removed row", () -> row(activity, "run.bin") == null && !new File(dir, "run.bin").exists());

		// Serving gone.bin now lets a restart of the failed row finish with its 1000 bytes; the
		// failed row offers resume too.
		server.put("/gone.bin", "application/octet-stream", bytes(1000, 4));
		actions = popup(row(activity, "gone.bin"));
		assertEquals(View.VISIBLE, actions.findViewById(R.id.resumeButton).getVisibility());
		actions.findViewById(R.id.restartButton).performClick();
		await("restarted and finished", () -> row(activity, "gone.bin") == null && new File(dir, "gone.bin").length() == 1000);

		// One plain stream (no ranges) cannot be paused; resuming what runs is refused: both answer with a toast
		server.ranges = false;
		server.holdAfter = 64 * 1024;
		// The same URL with ranges off gives a single stream; the stall keeps it running for the
		// pause and resume requests.
		controller.startDownload("one.bin", server.url("/run.bin"));
		await("single stream running", () -> row(activity, "one.bin") != null && inState(server.url("/run.bin"), 2));
		popup(row(activity, "one.bin")).findViewById(R.id.pauseButton).performClick();
		await("pause refused", () -> "This download cannot be paused".equals(ShadowToast.getTextOfLatestToast()));
		request(DownloadActions.ACTION_DOWNLOAD_RESUME_REQ, item(server.url("/run.bin")).id);
		await("resume refused", () -> "Cannot resume the download".equals(ShadowToast.getTextOfLatestToast()));
		server.holdAfter = -1;
		await("single stream finished", () -> row(activity, "one.bin") == null);
	}

	/** One active download at a time; after the process dies mid-download, the app's start resumes it from its parts, then the queued one. */
	@Test
	public void queueLimitAndRestoreAfterKill() throws Exception {
		// Stored as a string; with one active download, b waits in state 1 while a runs.
		prefs().edit().putString("downloadMaxActiveDownloads", "1").commit();
		byte[] a = bytes(2 * 1048576 + 77, 5), b = bytes(3000, 6);
		server.put("/a.bin", "application/octet-stream", a).put("/b.bin", "application/octet-stream", b);
		server.holdAfter = 128 * 1024;
		String urlA = server.url("/a.bin"), urlB = server.url("/b.bin");
		DownloadController controller = new DownloadController();
		controller.startDownload("a.bin", urlA);
		controller.startDownload("b.bin", urlB);
		await("a under way, b queued", () -> item(urlA).downloaded >= 3 * 120 * 1024 && inState(urlB, 1));

		// The process dies: what it held in memory is gone, its download threads stop; the database keeps what was written
		synchronized (Lock.LOCK) {
			// Only the in-memory list is emptied; the database rows and stored parts stay for the
			// restart to find.
			store().downloads.clear();
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof DownloadThread) t.interrupt();
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 seconds for every worker thread, matched by class name, to end, so none
		// still writes during the restart.
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().contains("AbstractDownload$WorkerThread"))) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		while (shadowOf(app).getNextStartedService() != null) ;
		restartProcess();
		// After the restart, a is read back from the database in state 2 with three stored parts,
		// which the resume must continue.
		assertEquals(2, store().getDownload(item(urlA).id).state);
		List<PageRecord> parts = DaoFactory.getDownloadPartsManager().getPartsFor(item(urlA).id);
		assertEquals(3, parts.size());

		server.holdAfter = -1;
		server.rangesAsked.clear();
		// The app-start action resumes a from its parts and then runs the queued b.
		new DownloadController().startService(new Intent(DownloadActions.ACTION_DOWNLOAD_ON_APPLICATION_START, null, app, DownloadService.class));
		await("both finished", () -> store().getAllDownloads().isEmpty() && new File(dir, "b.bin").length() == b.length);
		assertArrayEquals(a, Files.readAllBytes(new File(dir, "a.bin").toPath()));
		for (PageRecord p : parts) assertTrue(server.rangesAsked.toString(), server.rangesAsked.contains("bytes=" + p.chunkPos + "-" + (p.chunkStart + p.chunkSize - 1)));
	}

	/** Progress while running, then a finished notification that opens the file screen, and an error notification. */
	@Test
	public void notifications() throws Exception {
		// Notification ids are offset from the download id: progress at id + 1000, finished or
		// error at id + 2000, the service's foreground notice fixed at 500; a download with id 3
		// gets 1003, then 2003.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		server.put("/n.bin", "application/octet-stream", bytes(2 * 1048576, 7));
		server.holdAfter = 256 * 1024;
		String url = server.url("/n.bin");
		new DownloadController().startDownload("n.bin", url);
		await("progress shown", () -> item(url) != null && item(url).downloaded > 0 && shadowOf(nm).getNotification((int) item(url).id + 1000) != null
				&& shadowOf(shadowOf(nm).getNotification((int) item(url).id + 1000)).getContentText().toString().startsWith("Downloading ("));
		long id = item(url).id;
		Notification progress = shadowOf(nm).getNotification((int) id + 1000);
		assertEquals("DOWNLOAD_PROGRESS_CHANNEL_ID", progress.getChannelId());
		assertEquals("n.bin", shadowOf(progress).getContentTitle().toString());
		assertEquals(500, shadowOf(service).getLastForegroundNotificationId());

		server.holdAfter = -1;
		await("finished notification", () -> shadowOf(nm).getNotification((int) id + 2000) != null);
		// Finishing removes the progress notice.
		assertEquals(null, shadowOf(nm).getNotification((int) id + 1000));
		Notification done = shadowOf(nm).getNotification((int) id + 2000);
		assertEquals("DOWNLOAD_FINISH_CHANNEL_ID", done.getChannelId());
		assertEquals("Download finished", shadowOf(done).getContentText().toString());
		// The finished notice's intent, launched, opens MasterActivity on the file screen, checked
		// through its title.
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		MasterActivity screen = Robolectric.buildActivity(MasterActivity.class, open).setup().get();
		assertEquals(app.getString(R.string.fileViewContainerTitle), screen.getTitle().toString());

		// lost.bin is never served, so its error notice carries the not-found message.
		new DownloadController().startDownload("lost.bin", server.url("/lost.bin"));
		await("error notification", () -> item(server.url("/lost.bin")) != null
				&& shadowOf(nm).getNotification((int) item(server.url("/lost.bin")).id + 2000) != null);
		Notification error = shadowOf(nm).getNotification((int) item(server.url("/lost.bin")).id + 2000);
		assertEquals("DOWNLOAD_ERROR_CHANNEL_ID", error.getChannelId());
		assertEquals("Download failed: " + app.getString(R.string.downloadRemoteFileNotFoundErrorMsg), shadowOf(error).getContentText().toString());
	}
}
