/*
 * Draws a WebView's visible area into a reduced bitmap, sized from whichever container is
 * currently visible, and can also build a blank placeholder with a centred icon.
 * computeThumbnailSize sets the bitmap size and scale from the orientation and gives null when any
 * dimension is zero, so no bitmap is made before layout.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.script.ScriptListener;

public class ThumbnailRenderer {
    private static final String logTag = ThumbnailRenderer.class.getSimpleName();
    private ScriptListener viewPolicy;
    private ViewGroup primaryContainer;
    private ViewGroup fallbackContainer;

    /**
     * PaintFlagsDrawFilter takes the bits to clear and then the bits to set, so anti-aliasing is
     * turned off and bitmap filtering is turned on while scaling.
     */
    private DrawFilter drawFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.FILTER_BITMAP_FLAG);

    public ThumbnailRenderer(ViewGroup browserContainer, ViewGroup emptyContainer, ScriptListener viewPolicy) {
        this.primaryContainer = browserContainer;
        this.fallbackContainer = emptyContainer;
        this.viewPolicy = viewPolicy;
    }

    /**
     * Scrollbars are hidden only while drawing and are turned back on in finally, even if drawing
     * fails. The result is null when no valid size exists.
     */
    public final Bitmap captureThumbnail(WebView webView) {
        Bitmap result = null;
        try {
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            ThumbnailSize size = this.computeThumbnailSize();
            if (size != null) {
                Bitmap captured = Bitmap.createBitmap(size.thumbWidth, size.thumbHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(captured);
                canvas.setDrawFilter(this.drawFilter);
                // The translation scales the scroll offset, so the visible area lands at the
                // bitmap's origin: with scrollY 800 and scale 0.25 the canvas moves up by 200.
                canvas.translate(-webView.getScrollX() * size.scale, -webView.getScrollY() * size.scale);
                canvas.scale(size.scale, size.scale);
                webView.draw(canvas);
                result = captured;
            }
        } finally {
            restoreScrollBars(webView);
        }
        return result;
    }

    /**
     * The icon is a square whose side is the bitmap's larger dimension, so the shorter axis gets a
     * negative margin and the icon is centred and cropped. For 270x480 the side is 480, marginLeft
     * is -105 and marginTop is 0.
     */
    static Bitmap createBlankThumbnail(ThumbnailSize size) {
        Bitmap blank = Bitmap.createBitmap(size.thumbWidth, size.thumbHeight, Bitmap.Config.ARGB_8888);
        final int thumbnailSize = Math.max(size.thumbWidth, size.thumbHeight);

        int marginLeft = (size.thumbWidth - thumbnailSize) / 2;
        int marginTop = (size.thumbHeight - thumbnailSize) / 2;
        Drawable blankIcon = AppCompatResources.getDrawable(MyApplication.getInstance(), R.drawable.ic_browser_tab_blank_icon);
        blankIcon.setBounds(marginLeft, marginTop, thumbnailSize + marginLeft, thumbnailSize + marginTop);

        Canvas canvas = new Canvas(blank);
        canvas.drawColor(ContextCompat.getColor(MyApplication.getInstance(), R.color.tabBlankBackGroundColor));
        blankIcon.draw(canvas);
        return blank;
    }

    /**
     * Portrait gives a quarter-size bitmap: 1080x1920 becomes 270x480. Landscape gives a square
     * reference area the width of the container, with a square bitmap whose side is min(width,
     * height * 0.5): 1920x1000 becomes 500x500 at scale 0.5.
     */
    final ThumbnailSize computeThumbnailSize() {
        final ThumbnailSize size;
        final ViewGroup lastUsedContainer = this.getVisibleContainer();
        Resources r = lastUsedContainer.getResources();
        if (r.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int width = lastUsedContainer.getWidth();
            int height = lastUsedContainer.getHeight();
            size = new ThumbnailSize(width, height, (int) (width * 0.25f), (int) (height * 0.25f), 0.25f);
        } else {
            int width = lastUsedContainer.getWidth();
            int height = (int) (Math.min(width, lastUsedContainer.getHeight() * 0.5f));
            size = new ThumbnailSize(width, width, height, height, 0.5f);
        }
        if (size.viewWidth != 0 && size.viewHeight != 0 && size.thumbWidth != 0 && size.thumbHeight != 0) {
            return size;
        }
        Logger.warn(logTag);
        return null;
    }

    private static void restoreScrollBars(WebView webView) {
        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
    }

    /**
     * Falls back to the primary container when neither container is visible.
     */
    private ViewGroup getVisibleContainer() {
        if (this.primaryContainer.getVisibility() == View.VISIBLE) {
            return this.primaryContainer;
        }
        if (this.fallbackContainer.getVisibility() == View.VISIBLE) {
            return this.fallbackContainer;
        }
        return this.primaryContainer;
    }
    /**
     * The view dimensions describe the reference area and the thumb dimensions the bitmap. In
     * landscape the bitmap side is not always viewWidth * scale, because of the min in
     * computeThumbnailSize.
     */
    static final class ThumbnailSize {
        public float scale;
        public int viewWidth;
        public int viewHeight;
        public int thumbWidth;
        public int thumbHeight;
        public ThumbnailSize(int viewWidth, int viewHeight, int thumbWidth, int thumbHeight, float scale) {
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.thumbWidth = thumbWidth;
            this.thumbHeight = thumbHeight;
            this.scale = scale;
        }
    }
}
