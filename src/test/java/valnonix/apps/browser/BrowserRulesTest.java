/*
 * Robolectric tests that drive the browser screen through the base class's helpers, which act for
 * the user (menus, URL bar, tab strip) and for the page engine (page starts, titles, resource
 * requests), then read results back from shadow WebViews, view trees and LocalServer hit counts.
 * Each activity test calls start() first; the bookmark test needs no activity and only round-trips
 * a snapshot list through StreamUtils and BookmarkSnapshotReader.
 */
package valnonix.apps.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.*;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import org.junit.Test;

import java.io.*;
import java.util.*;

import valnonix.apps.libcommon.serial.StreamUtils;
import valnonix.apps.testutil.LocalServer;
import valnonix.apps.vd.R;
import valnonix.apps.vd.model.VideoItem;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.adapter.HistoryAdapter;
import valnonix.apps.vd.viewcontainer.internal.bookmarks.BookmarkSnapshotReader;
import valnonix.apps.vd.viewcontainer.internal.bookmarks.BookmarkSnapshot;

/** The rules the browser jobs rest on: tab closing, the back key, suggestions, media checks, the bookmark file. */
public class BrowserRulesTest extends BrowserTestBase {

	@Test
	public void closingATabShowsItsNeighbourAndOneTabAlwaysStays() throws Exception {
		start();
		visit("https://a.example/", "A");
		popup(R.id.addIncognitoTab);
		visit("https://b.example/", "B");
		popup(R.id.addTab);
		visit("https://c.example/", "C");
		// An incognito page drops its data whenever it leaves the screen
		assertTrue(shadowOf(tabs.tabs.get(1).getWebView()).wasClearCacheCalled());
		// Tabs are now A, incognito B and C at indexes 0 to 2; showing B first makes each close
		// hit the shown tab. Closing B shows C, which moves to index 1; closing C shows A; closing
		// A, the last tab, leaves one tab on the start page.
		tabs.tabStrip.getChildAt(1).performClick();
		close(tabs.tabs.get(1));
		assertEquals("https://c.example/", loaded());
		close(tabs.tabs.get(1));
		assertEquals("https://a.example/", loaded());
		close(tabs.tabs.get(0));
		assertEquals(1, tabs.getTabCount());
		assertEquals("https://www.google.com", loaded());
	}

	@Test
	public void backKeyClosesFindBarTabStripAndSuggestionsBeforeGoingBack() throws Exception {
		start();
		visit("https://a.example/", "Alpha");
		// Gives the page history so the last back press has somewhere to go and is counted by
		// getGoBackInvocations.
		shadowOf(web()).setCanGoBack(true);
		popup(R.id.search);
		shadowOf(activity).clickMenuItem(R.id.tabs);
		urlEdit().setText("alp");
		View history = activity.findViewById(R.id.historyViewContainer);
		await("suggestions", () -> history.getVisibility() == View.VISIBLE);
		List<String> steps = new ArrayList<>();
		// Each entry records tab strip, suggestions, toolbar overlay and goBack count after one
		// press; the expected list shows one layer closed per press, outermost first, and only the
		// fourth press going back.
		for (int i = 0; i < 4; i++) {
			activity.onBackPressed();
			steps.add(tabs.isTabsVisible() + " " + (history.getVisibility() == View.VISIBLE) + " "
					+ (activity.findViewById(R.id.toolbarOverlay).getVisibility() == View.VISIBLE) + " " + shadowOf(web()).getGoBackInvocations());
		}
		assertEquals("[false true true 0, false false true 0, false false false 0, false false false 1]", steps.toString());
	}

	@Test
	public void suggestionsListABookmarkedPageOnceFirstAndNarrowAsTyped() throws Exception {
		start();
		visit("https://news.example/", "News");
		popup(R.id.addRemoveBookmark);
		visit("https://newsletter.example/", "Letter");
		visit("https://other.example/", "Other");
		// The bookmarked page is also in history yet listed once, right after the search row;
		// other.example does not match "new".
		assertEquals("[search new, https://news.example/, https://newsletter.example/]", suggest("new").toString());
		assertEquals("[search newsl, https://newsletter.example/]", suggest("newsl").toString());
		RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.historyViewContainer)).getChildAt(0);
		// Row 0 is the search row; clicking it searches the typed text.
		list.getChildAt(0).performClick();
		assertEquals("https://www.google.com/search?q=newsl", loaded());
	}

	@Test
	public void mediaChecksSkipSegmentsPagesAndDeadLinksAndKeepRecommended() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.put("/a.mp4", "video/mp4", new byte[10]).put("/page.mp4", "text/html", "<html>").put("/seg.ts", "video/mp2t", new byte[10]);
			start();
			for (String path : new String[]{"/seg.ts", "/gone.mp4", "/page.mp4", "/a.mp4"}) {
				client().shouldInterceptRequest(web(), request(server.url(path), true));
			}
			client().shouldInterceptRequest(web(), request(server.url("/a.mp4"), false));
			// The .ts segment is never fetched; the other three paths are probed, and the wait
			// needs four hits in total over them.
			await("checks", () -> server.hits("/gone.mp4") + server.hits("/page.mp4") + server.hits("/a.mp4") == 4);
			Thread.sleep(300);
			// Only the playable mp4 is kept, as one recommended entry although it was requested
			// twice; the missing file and the HTML answer leave nothing.
			await("list", () -> tabs.getDownloadEntries().size() == 1 && tabs.getDownloadEntries().get(0).recommended);
			assertEquals(server.url("/a.mp4"), tabs.getDownloadEntries().get(0).url);
			assertEquals(0, server.hits("/seg.ts"));
			// Once the shown tab's list is opened, media found in a background tab does not mark it new again
			activity.findViewById(R.id.downloadButton).performClick();
			assertTrue(tabs.areDownloadsSeen());
			popup(R.id.addTab);
			// addTab shows the new tab, so web() is its WebView; clicking strip entry 0 then makes
			// it the background tab.
			WebView background = web();
			tabs.tabStrip.getChildAt(0).performClick();
			shadowOf(background).getWebViewClient().shouldInterceptRequest(background, request(server.url("/a.mp4"), true));
			await("background list", () -> tabs.tabs.get(1).getDownloadEntryCount() == 1);
			assertTrue(tabs.areDownloadsSeen());
		}
	}

	@Test
	public void suggestionsResetByANullOrEmptyQueryListEveryEntryWithoutTheSearchRow() throws Exception {
		start();
		visit("https://a.example/", "Alpha");
		visit("https://b.example/", "Beta");
		suggest("alp");
		RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.historyViewContainer)).getChildAt(0);
		HistoryAdapter adapter = (HistoryAdapter) list.getAdapter();
		for (String reset : new String[]{null, ""}) {
			// The array slot lets the lambda set the flag that the await polls.
			boolean[] done = {false};
			adapter.filter.filter(reset, count -> done[0] = true);
			await("reset", () -> done[0]);
			List<String> rows = new ArrayList<>();
			// Only URL and search-query text views are collected, so a search row would add its
			// query to the list.
			for (View row : all(layout(list))) if (row.getId() == R.id.url || row.getId() == R.id.searchQuery) rows.add(((TextView) row).getText().toString());
			assertEquals("[https://a.example/, https://b.example/]", rows.toString());
		}
	}

	@Test
	public void exportedBookmarksReadBackFromAStreamThatHandsOutFewBytesAtATime() throws Exception {
		Bitmap icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		Random random = new Random(1);
		// Seeded random pixels with alpha forced to 0xff give an opaque icon that must compare
		// exactly with sameAs after the round trip.
		for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) icon.setPixel(x, y, random.nextInt() | 0xff000000);
		VideoItem blank = new VideoItem("Blank", "https://blank.example/", null);
		blank.thumbnail = null; // no icon loaded
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtils.writeList(new DataOutputStream(out), Arrays.asList(new BookmarkSnapshot(new VideoItem("News", "https://news.example/", icon)), new BookmarkSnapshot(blank)));
		// A stream that hands out at most 100 bytes a read, as a pipe or socket may
		InputStream in = new FilterInputStream(new ByteArrayInputStream(out.toByteArray())) {
			// Caps each read at 100 bytes, so the reader must keep reading until each field, icon
			// bytes included, is complete.
			@Override public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 100)); }
		};
		List<BookmarkSnapshot> back = BookmarkSnapshotReader.readItems(new DataInputStream(in));
		assertTrue(icon.sameAs((Bitmap) get(back.get(0), BookmarkSnapshot.class, "thumbnail")));
		assertEquals("Blank https://blank.example/", get(back.get(1), BookmarkSnapshot.class, "name") + " " + get(back.get(1), BookmarkSnapshot.class, "url"));
	}

	/** Types into the URL bar; returns the suggestion rows shown. */
	private List<String> suggest(String text) throws InterruptedException {
		urlEdit().setText(text);
		RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.historyViewContainer)).getChildAt(0);
		// Waits until row 0's search query equals this text, so rows left from the previous query
		// are never read.
		await("suggestions", () -> list.getAdapter().getItemCount() > 0 && text.equals(((TextView) layout(list).getChildAt(0).findViewById(R.id.searchQuery)).getText().toString()));
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView url = list.getChildAt(i).findViewById(R.id.url);
			// A row without a URL view is the search row, reported as "search <text>".
			rows.add(url == null ? "search " + text : url.getText().toString());
		}
		return rows;
	}
}
