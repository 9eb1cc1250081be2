package valnonix.apps.libcommon.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import valnonix.apps.libcommon.ads.handler.AdHandler;
import valnonix.apps.libcommon.ads.handler.DefaultAdHandler;
import valnonix.apps.libcommon.ads.slot.AdSlot;
import valnonix.apps.libcommon.ads.slot.DefaultAdSlot;

/**
 * Base class for activity lifecycle components. Provides default implementations so that you don't
 * have to implement everything in the interface.
 */
public abstract class BaseLifecycleComponent implements Lifecycle {

    // lifecycle state
    private int state = 0;

    // context for this component
    public Context context;

    private AdSlot adSlot = new DefaultAdSlot();

    private AdHandler adHandler = new DefaultAdHandler();


    /**
     * States run 0 initial, 1 attached, 2 created, 3 started, 4 resumed, 5 destroyed; each
     * transition checks the state it must come from.
     */
    @CallSuper
    @Override
    public final void attach(Context context) {
        // can only attach from initial state
        if (!isInitial())
            throw new IllegalStateException("onAttach() called in wrong state: "+state);

        // update lifecycle
        state = 1;

        // save context
        this.context = context;
    }

    /**
     * Only legal in the created state, so a subclass calling super after start or resume will
     * throw.
     */
    @Override
    public View createView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // check that onCreate has been called
        if (!isCreated())
            throw new IllegalStateException("onCreateView() called in wrong state: "+state);

        return null;
    }

    @CallSuper
    @Override
    public void destroyView() {}

    @CallSuper
    @Override
    public void create() {
        // check that onAttach has been called
        if (!isAttached())
            throw new IllegalStateException("onCreate() called in wrong state: "+state);

        // update lifecycle
        state = 2;
    }

    @CallSuper
    @Override
    public void start() {
        // check that onCreate has been called
        if (!isCreated())
            throw new IllegalStateException("onStart() called in wrong state: "+state);

        // update lifecycle
        state = 3;
    }

    @CallSuper
    @Override
    public void resume() {
        // check that start has been called
        if (!isStarted()) {
            // Resume is reached only from started, which covers both the first resume and a resume
            // after pause.
            throw new IllegalStateException("onResume() called in wrong state: "+state);
        }

        // update lifecycle
        state = 4;
    }

    /**
     * Final, so subclasses cannot hook pause; it moves resumed back to started.
     */
    @CallSuper
    @Override
    public final void pause() {
        // check that resume has been called
        if (!isResumed())
            throw new IllegalStateException("onPause() called in wrong state: "+state);

        // update lifecycle
        state = 3;
    }

    /**
     * Stop is only legal from started, so a resumed component must be paused before it is stopped.
     */
    @CallSuper
    @Override
    public void stop() {
        // check that start has been called
        if (!isStarted())
            throw new IllegalStateException("onStop() called in wrong state: "+state);

        // update lifecycle
        state = 2;
    }

    /**
     * Destroy is allowed from any state except destroyed, including initial, so a second call
     * throws.
     */
    @CallSuper
    @Override
    public void destroy() {
        // can't destroy finished components
        if (isDestroyed())
            throw new IllegalStateException("onDestroy() called in wrong state: "+state);

        // update lifecycle
        state = 5;
    }

    @Override
    public boolean createOptionsMenu(Menu menu, MenuInflater inflater) {
        return false;
    }

    /**
     * Returns false by default, leaving every menu item to the activity and other components.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // nothing to do
    }


    /**
     * Base lifecycle functions
     */

    @Override
    public final boolean isInitial() {
        return state == 0;
    }

    @Override
    public final boolean isAttached() {
        return state == 1;
    }

    @Override
    public final boolean isCreated() {
        return state == 2;
    }

    @Override
    public final boolean isStarted() {
        return state == 3;
    }

    @Override
    public final boolean isResumed() {
        return state == 4;
    }

    @Override
    public final boolean isDestroyed() {
        return state == 5;
    }

    /**
     * Helper functions
     */

    /**
     * Get parent activity
     *
     * @return activity if context is an activity, null if not
     */
    public final Activity getActivity() {
        // Null when attached with a non-activity context, or before attach when context is still
        // null.
        return (context instanceof Activity) ? (Activity) context : null;
    }
}
