/*
 * Declares the calls an activity makes on a screen component: attaching to a Context, building and
 * dropping its view, each lifecycle step, and the menu, back-key and configuration events it
 * forwards.
 */
package valnonix.apps.libcommon.lifecycle;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * A screen component driven by its activity: attach, create, start, resume, pause, stop, destroy.
 */
public interface Lifecycle {

    void attach(Context context);

    View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    void destroyView();

    void create();

    void start();

    void resume();

    void pause();

    void stop();

    void destroy();

    boolean createOptionsMenu(Menu menu, MenuInflater inflater);

    boolean onOptionsItemSelected(MenuItem item);

    boolean onBackPressed();

    void onConfigurationChanged(Configuration newConfig);

    /**
     * One query per lifecycle stage lets a caller check where the component stands before making
     * the next call.
     */
    boolean isInitial();

    boolean isAttached();

    boolean isCreated();

    boolean isStarted();

    boolean isResumed();

    boolean isDestroyed();

    View getView();
}
