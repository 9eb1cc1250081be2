/*
 * Shared setup for AppCompat activities. setupContentView installs the layout, makes its toolbar
 * view the support action bar, and passes that bar to ToolbarHelper. setSettingsFragment builds on
 * this and places a preference fragment in the settings container. handleHomeOption turns the up
 * button into a back press.
 */
package valnonix.apps.libcommon.activity;

import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.toolbar.ToolbarHelper;

public final class ActivityHelper
{
  public static void setSettingsFragment(AppCompatActivity activity,@LayoutRes int activityContentViewLayoutId,PreferenceFragmentCompat fragment)
  {
    setupContentView(activity,activityContentViewLayoutId);
    // The layout must contain settingsContentFrame; replace removes any fragment already there,
    // and commit schedules the change rather than running it at once.
    activity.getSupportFragmentManager().beginTransaction().replace(R.id.settingsContentFrame,fragment).commit();
  }

  /**
   * Checks menu item id, and if HOME option pressed - calls onBackPressed().
   * @return boolean indicating that HOME option was pressed.
   */
  public static boolean handleHomeOption(AppCompatActivity activity,MenuItem item)
  {
    if (item.getItemId()==android.R.id.home)
    {
      activity.onBackPressed();
      return true;
    }

    return false;
  }

  public static void setupContentView(AppCompatActivity activity,@LayoutRes int activityContentViewLayoutId)
  {
    activity.setContentView(activityContentViewLayoutId);

    // Order matters, because getSupportActionBar reflects the toolbar only after
    // setSupportActionBar has run inside setupToolbar.
    setupToolbar(activity);
    ToolbarHelper.configureActionBar(activity.getSupportActionBar(),true);
  }

  private static void setupToolbar(AppCompatActivity activity)
  {
    Toolbar toolbar=activity.findViewById(R.id.toolbar);
    activity.setSupportActionBar(toolbar);
  }
}
