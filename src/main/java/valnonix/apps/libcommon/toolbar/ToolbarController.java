/*
 * Wraps a toolbar root view, whose Toolbar and overlay FrameLayout are looked up by id. It tracks
 * the custom views added to the toolbar so they can be removed together, and clearCustomViews
 * affects only views added through addCustomView. The public fields let callers reach the views
 * directly.
 */
package valnonix.apps.libcommon.toolbar;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.R;

public final class ToolbarController {

    public View rootView;
    public View customView;
    public FrameLayout overlay;
    public Toolbar toolbar;
    private List<View> customViews = new ArrayList<>();

    public ToolbarController(View rootView) {
        this.rootView = rootView;
        this.toolbar = rootView.findViewById(R.id.toolbar);
        this.overlay = rootView.findViewById(R.id.toolbarOverlay);
    }

    /**
     * Changes only the root's visibility; the overlay and toolbar keep their own.
     */
    public final void showToolbar() {
        rootView.setVisibility(View.VISIBLE);
    }

    public final void hideOverlay() {
        overlay.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Removing first keeps the view from having two parents or appearing twice in the list. A zero
     * side margin counts as unset and is replaced by the dimension resource.
     */
    public final void addCustomView(View view, Toolbar.LayoutParams params) {
        removeCustomView(view);
        if (params.leftMargin == 0) {
            params.leftMargin = (int) view.getResources().getDimension(R.dimen.toolbarCustomViewLeftMargin);
        }
        if (params.rightMargin == 0) {
            params.rightMargin = (int) view.getResources().getDimension(R.dimen.toolbarCustomViewRightMargin);
        }
        toolbar.addView(view, params);
        customViews.add(view);
    }

    /**
     * A view that was never added is ignored by both removals.
     */
    public final void removeCustomView(View view) {
        toolbar.removeView(view);
        customViews.remove(view);
    }

    public final void clearCustomViews() {
        for (View view : customViews) {
            toolbar.removeView(view);
        }
        customViews.clear();
    }

    /**
     * Empties the overlay but leaves its visibility as is; hideOverlay is what hides it.
     */
    public final void clearOverlay() {
        overlay.removeAllViews();
        this.customView = null;
    }
}
