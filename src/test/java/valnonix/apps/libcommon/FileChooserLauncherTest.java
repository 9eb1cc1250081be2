/*
 * Robolectric tests call each FileChooserLauncher helper and read back the intent it started from
 * the shadow's queue of started activities, checking action, data, type, flags and extras.
 * Chooser-wrapped intents are unwrapped by inner. The second test runs the web file-chooser path
 * on a MasterActivity, feeds a picked result back through the shadow and checks the callback. It
 * then checks that a starter throwing ActivityNotFoundException still gives the page a cancelled
 * answer. The queue is consumed in call order, so each block of assertions must follow its own
 * launcher call.
 */
package valnonix.apps.libcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import valnonix.apps.libcommon.intents.FileChooserLauncher;
import valnonix.apps.vd.activity.MasterActivity;

/** Each FileChooserLauncher method sends the intent its name says. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserLauncherTest {

	/**
	 * Fails unless the outer intent is a chooser, then returns the intent wrapped under
	 * EXTRA_INTENT; the callers assert on that inner intent.
	 */
	private static Intent inner(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void intents() throws Exception {
		// Setup moves the activity to the resumed state, and its shadow records every
		// startActivity call in a queue that getNextStartedActivity pops in order.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);

		// The file need not exist; only the content URI and the type derived from its path are
		// checked.
		File clip = new File(activity.getFilesDir(), "Videos/clip.mp4");
		FileChooserLauncher.launch(activity, clip);
		Intent view = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", view.getData().getScheme());
		assertEquals("valnonix.apps.vd.fileprovider", view.getData().getAuthority());
		// Only the path suffix is asserted, so the provider's own root segment before
		// "/Videos/clip.mp4" may be anything.
		assertTrue(view.getData().getPath(), view.getData().getPath().endsWith("/Videos/clip.mp4"));
		assertEquals("video/mp4", view.getType());
		// Without this read grant, the receiving app could not open the content URI.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		FileChooserLauncher.openUrl(activity, "https://a.com/new.apk");
		Intent url = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, url.getAction());
		assertEquals(Uri.parse("https://a.com/new.apk"), url.getData());
		// Launched from an activity, the intent must not carry NEW_TASK; the application-context
		// case below must.
		assertEquals(0, url.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		// From a non-activity context (an ad view's context) it needs a new task.
		Application app = RuntimeEnvironment.getApplication();
		FileChooserLauncher.open(app, "market://details?id=x");
		// The application has its own shadow and queue, separate from the activity's.
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=x"), market.getData());
		assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		FileChooserLauncher.openStream(activity, "http://a.com/live/index.m3u8?token=1");
		Intent stream = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, stream.getAction());
		// The type comes from the ".m3u8" path even with a query string after it, and the data
		// string keeps that query unchanged.
		assertEquals("video/m3u8", stream.getType());
		assertEquals("http://a.com/live/index.m3u8?token=1", stream.getDataString());

		FileChooserLauncher.openWith(activity, "http://a.com/x.mp4");
		// openWith wraps the view intent in a chooser, unlike openUrl above, which starts it
		// directly.
		Intent with = inner(shadow.getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, with.getAction());
		assertEquals("http://a.com/x.mp4", with.getDataString());

		FileChooserLauncher.shareLink(activity, "http://a.com/p");
		Intent link = inner(shadow.getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, link.getAction());
		assertEquals("text/plain", link.getType());
		assertEquals("http://a.com/p", link.getStringExtra(Intent.EXTRA_TEXT));

		FileChooserLauncher.shareText(activity, "Share app", "Try it", "https://play/app");
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals("Share app", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent text = inner(chooser);
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertEquals("Share app", text.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Try it\nhttps://play/app", text.getStringExtra(Intent.EXTRA_TEXT));

		FileChooserLauncher.dial(activity, "tel:+1 23");
		Intent dial = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+1 23", dial.getDataString());

		FileChooserLauncher.sendSms(activity, "tel:+1 23");
		Intent sms = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The "tel:" scheme is swapped for "smsto:" and the number is kept as given, space
		// included.
		assertEquals("smsto:+1 23", sms.getDataString());

		FileChooserLauncher.sendEmail(activity, "mailto:a@b.com?subject=Hi");
		Intent mail = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// A mailto URI passes through whole, query included, as the SENDTO data.
		assertEquals("mailto:a@b.com?subject=Hi", mail.getDataString());

		// With a null email, only the PHONE extra is set, and the "tel:" prefix is stripped:
		// "tel:123" becomes "123".
		FileChooserLauncher.addContact(activity, "tel:123", null);
		Intent phone = shadow.getNextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, phone.getAction());
		assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, phone.getType());
		assertEquals("123", phone.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertFalse(phone.hasExtra(ContactsContract.Intents.Insert.EMAIL));
		FileChooserLauncher.addContact(activity, null, "mailto:a@b.com?subject=Hi");
		Intent email = shadow.getNextStartedActivity();
		// Only the address is kept: the "?subject=Hi" query of the mailto URI is dropped.
		assertEquals("a@b.com", email.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		assertFalse(email.hasExtra(ContactsContract.Intents.Insert.PHONE));
		// An empty queue shows that no call above started a second, unchecked activity.
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void webFileChooserAnswersThroughTheHost() {
		// This is the intent the page's params create; the launcher is expected to wrap it in a
		// chooser titled from getTitle.
		final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			@Override public int getMode() { return MODE_OPEN; }
			@Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
			@Override public boolean isCaptureEnabled() { return false; }
			@Override public CharSequence getTitle() { return "Pick"; }
			@Override public String getFilenameHint() { return null; }
			@Override public Intent createIntent() { return pick; }
		};
		// One-element arrays let the result lambda store values that the test reads after launch
		// returns.
		final int[] code = {0};
		final Intent[] data = {null};
		MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
		// The activity is passed both as the context and as the starter that sends the intent for
		// a result.
		FileChooserLauncher.launch(master, master, params, (resultCode, result) -> { code[0] = resultCode; data[0] = result; });
		ShadowActivity.IntentForResult sent = shadowOf(master).getNextStartedActivityForResult();
		assertEquals("Pick", sent.intent.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals(Intent.ACTION_GET_CONTENT, inner(sent.intent).getAction());
		Intent picked = new Intent().setData(Uri.parse("content://x/1"));
		// receiveResult delivers the result as if the picker had finished, and the launcher
		// forwards it to the callback.
		shadowOf(master).receiveResult(sent.intent, Activity.RESULT_OK, picked);
		assertEquals(Activity.RESULT_OK, code[0]);
		// assertSame shows the picked Intent object reaches the callback as is.
		assertSame(picked, data[0]);

		// With no app to pick files the page still gets an answer: cancelled.
		code[0] = 0;
		// The callback sets 1 only for the pair (RESULT_CANCELED, null), so 1 proves the cancel
		// was delivered by the time launch returned.
		FileChooserLauncher.launch(master, (intent, callback) -> { throw new ActivityNotFoundException(); }, params,
				(resultCode, result) -> code[0] = resultCode == Activity.RESULT_CANCELED && result == null ? 1 : 2);
		assertEquals(1, code[0]);
	}
}
