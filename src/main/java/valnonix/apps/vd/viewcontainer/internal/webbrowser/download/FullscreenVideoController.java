/*
 * Tracks a fullscreen custom video view laid over the browser content, and isFullscreen is true
 * while videoView is non-null. videoView and viewCallback must both be set when fullscreen starts,
 * because exitFullscreen uses both. exitFullscreen removes the view from its container and
 * notifies the WebChromeClient callback, then brings back the content layout and the toolbar.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.download;

import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.vd.R;

public final class FullscreenVideoController {
    public View videoView;
    public WebChromeClient.CustomViewCallback viewCallback;
    public RelativeLayout contentLayout;
    public FrameLayout videoContainer;
    public ToolbarController toolbarController;

    public FullscreenVideoController(View rootView,  
            ToolbarController toolbarController) {
        this.contentLayout = rootView.findViewById(R.id.contentView);
        this.videoContainer = rootView.findViewById(R.id.videoPlayerView);
        this.toolbarController = toolbarController;
    }

    public void exitFullscreen() {
        if (!isFullscreen()) {
            return;
        }
        // Hide fullscreen video
        videoView.setVisibility(View.GONE);
        videoContainer.removeView(videoView);
        // Clearing videoView is what makes isFullscreen false, so a second exitFullscreen call
        // returns at once.
        videoView = null;
        videoContainer.setVisibility(View.GONE);
        // Tells the WebView that the host has dismissed its custom view.
        viewCallback.onCustomViewHidden();

        // Bring parent content layout visible
        contentLayout.setVisibility(View.VISIBLE);
        contentLayout.bringToFront();

        toolbarController.showToolbar();
    }

    public boolean isFullscreen() {
        return videoView != null;
    }
}
