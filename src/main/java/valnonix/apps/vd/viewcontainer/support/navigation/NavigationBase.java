/*
 * Common part of spinner-based toolbar navigation. activate configures the action bar through
 * ToolbarHelper and adds the subclass's spinner to the owner's custom views at wrap-content size,
 * and deactivate removes all custom views again. getNavAdapter returns the spinner's adapter as a
 * SelectionAdapter, so subclasses must give their spinner such an adapter.
 */
package valnonix.apps.vd.viewcontainer.support.navigation;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.Spinner;

import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.libcommon.toolbar.ToolbarHelper;

public abstract class NavigationBase implements Navigation {

    protected ActionBar actionBar;
    protected ToolbarController owner;

    public NavigationBase(ActionBar actionBar, ToolbarController owner) {
        this.actionBar = actionBar;
        this.owner = owner;
    }

    @Override
    public final void activate() {
        ToolbarHelper.configureActionBar(actionBar, false);

        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);

        owner.addCustomView(getSpinner(), params);
    }

    @Override
    public final void deactivate() {
        owner.clearCustomViews();
    }

    protected abstract Spinner getSpinner();

    protected final SelectionAdapter getNavAdapter() {
        // A ClassCastException follows if the spinner holds any other adapter type.
        return (SelectionAdapter) getSpinner().getAdapter();
    }

}
