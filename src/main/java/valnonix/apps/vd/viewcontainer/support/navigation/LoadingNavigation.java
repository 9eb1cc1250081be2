/*
 * Toolbar navigation whose constructor inflates the sdcard_list spinner with a LoadingAdapter,
 * which NavigationBase.activate then places in the toolbar; setPath has no effect.
 */
package valnonix.apps.vd.viewcontainer.support.navigation;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.widget.Spinner;

import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.vd.R;

public final class LoadingNavigation extends NavigationBase {

    private Spinner spinner;

    public LoadingNavigation(ActionBar actionBar, ToolbarController owner) {
        super(actionBar, owner);

        Context context = this.owner.toolbar.getContext();

        // The null parent leaves the spinner detached until activate adds it to the toolbar.
        this.spinner = (Spinner) LayoutInflater.from(context)
                .inflate(R.layout.sdcard_list, null);

        spinner.setAdapter(new LoadingAdapter(context));
    }

    @Override
    public final void setPath(String path) {
    }

    @Override
    protected final Spinner getSpinner() {
        return spinner;
    }

}
