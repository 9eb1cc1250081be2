package valnonix.apps.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import valnonix.apps.libcommon.ads.admob.AdRequestBuilder;
import valnonix.apps.libcommon.ads.core.AdGate;
import valnonix.apps.libcommon.ads.displayer.Displayer;
import valnonix.apps.libcommon.ads.displayer.GatedDisplayer;
import valnonix.apps.libcommon.ads.displayer.TimeGuardedDisplayer;
import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.libcommon.app.BackgroundExecutors;
import valnonix.apps.libcommon.newapp.NewAppNotifier;
import valnonix.apps.testutil.LocalServer;
import valnonix.apps.vd.ads.AdProviders;
import valnonix.apps.vd.application.MyApplication;

/** The rules the shell jobs rest on: the new-version reply, the interstitial gates, consent in the ad request. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {

	/** The reply is "deadbeef &lt;link&gt;"; only an http(s) or market link is kept, and a failed check keeps the last one. */
	@Test
	public void newVersionReply() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("NewAppNotification", Context.MODE_PRIVATE);
		try (LocalServer server = new LocalServer()) {
			// Only the first word after the token is kept. The rest of the line and the second
			// line are dropped, as the expected value shows.
			server.put("/ok", "text/plain", "deadbeef http://127.0.0.1/new extra words\nsecond line")
					.put("/market", "text/plain", "deadbeef market://details?id=valnonix.apps.vd2")
					.put("/token", "text/plain", "cafebabe http://127.0.0.1/other")
					.put("/scheme", "text/plain", "deadbeef ftp://127.0.0.1/other")
					.put("/short", "text/plain", "deadbeef")
					.put("/empty", "text/plain", "");
			assertEquals("http://127.0.0.1/new", check(prefs, server.url("/ok")));
			assertEquals("market://details?id=valnonix.apps.vd2", check(prefs, server.url("/market")));
			// Each reply here is refused: wrong token, ftp scheme, no link, empty body, 404. So
			// the market link stored just above must stay, and the path is the failure message.
			for (String path : new String[]{"/token", "/scheme", "/short", "/empty", "/missing"}) {
				assertEquals(path, "market://details?id=valnonix.apps.vd2", check(prefs, server.url(path)));
			}
			// The 404 is fetched exactly once, so a failed check is not retried.
			assertEquals(1, server.hits("/missing"));
		}
	}

	/**
	 * Waits up to 10 s for the background fetch, then idles the main looper so anything the task
	 * posts back to the main thread runs before the stored link is read.
	 */
	private static String check(SharedPreferences prefs, String url) throws Exception {
		new NewAppNotifier.FetchNewAppUrlTask(prefs, url).executeOnExecutor(BackgroundExecutors.asyncTaskExecutor)
				.get(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		return prefs.getString("NEW_APP_URL_KEY", null);
	}

	/**
	 * The interstitial wrappers of InterstitialAds around a loaded ad: the gate passes only while the app is in the
	 * foreground and not quitting, the time guard one show per 300 s. Then the consent setting in each ad request.
	 */
	@Test
	@Config(instrumentedPackages = "shell.rules.ads")
	public void adGatesAndConsent() {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		int[] shown = {0};
		Displayer loaded = new Displayer() {
			public void show() {}
			public boolean canShow() { shown[0]++; return true; } // the AdMob layer shows a loaded ad in canShow
			public void reset() {}
		};
		Displayer ads = new GatedDisplayer(app, new TimeGuardedDisplayer(app, loaded));
		SharedPreferences guard = app.getSharedPreferences("PrefsTimeGuardedInterstitialDisplayer", Context.MODE_PRIVATE);

		// The gate refuses in the background before the wrapped displayers are asked.
		app.onBackground();
		assertFalse(ads.canShow());
		app.onForeground();
		assertTrue(ads.canShow());
		assertFalse(ads.canShow()); // within 300 s of the last show
		// Only the passing call reached the loaded ad; refused calls never call its canShow.
		assertEquals(1, shown[0]);
		// Backdating the last show by exactly 300 s lets the time guard pass again, so the next
		// false can only come from the quit flag.
		guard.edit().putLong("LAST_AD_SHOW_TIME_KEY", System.currentTimeMillis() / 1000 - 300).commit();
		app.quitting = true; // Quit
		assertFalse(ads.canShow());
		app.quitting = false;
		assertTrue(ads.canShow());
		assertEquals(2, shown[0]);

		// "Personalized ads" (the Privacy screen): on asks for personalized ads, unset or off adds npa=1
		List<AdGate> configs = List.of(AdProviders.interstitialLayer1(), AdProviders.interstitialFill(),
				AdProviders.fileBannerLayer1(), AdProviders.fileBannerFill(),
				AdProviders.downloadBannerLayer1(), AdProviders.downloadBannerFill());
		// null removes the key, so "unset" is tested apart from false.
		for (Boolean personalize : new Boolean[]{null, true, false}) {
			SharedPreferences.Editor edit = AppGlobals.sharedPreferences.edit();
			(personalize == null ? edit.remove("userConsentSettingsPersonalizeAds")
					: edit.putBoolean("userConsentSettingsPersonalizeAds", personalize)).commit();
			for (AdGate config : configs) {
				Bundle extras = new AdRequestBuilder("test", config).build().getNetworkExtrasBundle(AdMobAdapter.class);
				// With personalization on, no AdMob extras bundle is added at all, so the result
				// is null rather than a bundle without npa.
				if (!Boolean.TRUE.equals(personalize)) {
					assertEquals("1", extras.getString("npa"));
				} else {
					assertNull(extras);
				}
			}
		}
	}
}
