/*
 * Starts the main activity as the launcher would, then prints the visible view trees of the drawer
 * list and the content frame. The drawer must show "Browser", "Files" and "Downloads" in that
 * order, and the content frame must hold a WebView.
 */
package valnonix.apps.vd;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.application.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startsMainScreen() {
		// The cast fails unless the test application is a MyApplication.
		assertNotNull((MyApplication) RuntimeEnvironment.getApplication());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MasterActivity.class.getName());
		MasterActivity activity = Robolectric.buildActivity(MasterActivity.class, launcher).setup().get();
		// Runs work posted to the main looper during setup, so views filled in later appear in the
		// dump.
		ShadowLooper.idleMainLooper();
		System.out.println("title: " + activity.getTitle());
		StringBuilder drawer = new StringBuilder(), screen = new StringBuilder();
		dump(activity.findViewById(R.id.leftDrawerList), "", drawer);
		dump(activity.findViewById(R.id.contentFrame), "", screen);
		System.out.print("drawer:\n" + drawer + "content frame:\n" + screen);
		// (?s) lets .* span the newlines of the dump.
		assertTrue(drawer.toString(), drawer.toString().matches("(?s).*\"Browser\".*\"Files\".*\"Downloads\".*"));
		assertTrue(screen.toString(), screen.toString().contains("WebView"));
	}

	private static void dump(View v, String indent, StringBuilder out) {
		// Views that are invisible or gone are skipped together with their children, so only what
		// shows is checked.
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		out.append(indent).append(v.getClass().getSimpleName());
		if (v instanceof TextView) out.append(" \"").append(((TextView) v).getText()).append('"');
		out.append('\n');
		if (v instanceof ViewGroup) {
			// Each level of children is indented two more spaces.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ", out);
		}
	}
}
