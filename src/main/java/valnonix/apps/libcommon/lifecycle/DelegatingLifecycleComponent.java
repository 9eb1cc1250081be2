/*
 * Forwards every Lifecycle call to a delegate that attach() builds once through createDelegate(),
 * so a subclass only chooses which component does the work. Until attach runs, the delegate is
 * null: void calls do nothing, createView and getView return null, boolean handlers return false,
 * and only isInitial reports true. After attach, all state checks and transitions belong to the
 * delegate.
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
 * Base class for activity lifecycle component that simply delegates all calls to another component.
 */
public abstract class DelegatingLifecycleComponent implements Lifecycle {

    protected Lifecycle delegate;

    /**
     * Called only from attach() while no delegate exists, and attach calls the result at once, so
     * it must return a non-null component.
     */
    protected abstract Lifecycle createDelegate();

    @Override
    public final void attach(Context context) {
        // create delegate
        if (!hasDelegate()) delegate = createDelegate();

        // call delegate
        delegate.attach(context);
    }

    @Override
    public final View createView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return hasDelegate() ? delegate.createView(inflater, container, savedInstanceState) : null;
    }

    @Override
    public final void create() {
        if (hasDelegate()) delegate.create();
    }

    @Override
    public final void start() {
        if (hasDelegate()) delegate.start();
    }

    @Override
    public final void resume() {
        if (hasDelegate()) delegate.resume();
    }

    @Override
    public final void pause() {
        if (hasDelegate()) delegate.pause();
    }

    @Override
    public final void stop() {
        if (hasDelegate()) delegate.stop();
    }

    @Override
    public final void destroy() {
        if (hasDelegate()) delegate.destroy();
    }

    @Override
    public final void destroyView() {
        if (hasDelegate()) delegate.destroyView();
    }

    @Override
    public final boolean createOptionsMenu(Menu menu, MenuInflater inflater) {
        // Short-circuiting means an unattached component reports no menu without touching the
        // arguments; the two handlers below use the same pattern to report the event as unhandled.
        return hasDelegate() && delegate.createOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        return hasDelegate() && delegate.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onBackPressed() {
        return hasDelegate() && delegate.onBackPressed();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        if (hasDelegate()) {
            delegate.onConfigurationChanged(newConfig);
        }
    }


    /**
     * Base lifecycle functions
     */

    @Override
    public final boolean isInitial() {
        // Negated here because a component with no delegate has never been attached, so it counts
        // as initial while every other state query returns false.
        return !hasDelegate() || delegate.isInitial();
    }

    @Override
    public final boolean isAttached() {
        return hasDelegate() && delegate.isAttached();
    }

    @Override
    public final boolean isCreated() {
        return hasDelegate() && delegate.isCreated();
    }

    @Override
    public final boolean isStarted() {
        return hasDelegate() && delegate.isStarted();
    }

    @Override
    public final boolean isResumed() {
        return hasDelegate() && delegate.isResumed();
    }

    @Override
    public final boolean isDestroyed() {
        return hasDelegate() && delegate.isDestroyed();
    }

    @Override
    public final View getView() {
        return hasDelegate() ? delegate.getView() : null;
    }

    /**
     * Helper functions
     */

    protected final boolean hasDelegate() {
        return delegate != null;
    }
}
