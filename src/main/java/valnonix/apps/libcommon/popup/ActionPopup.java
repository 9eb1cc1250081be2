/*
 * Subclasses supply a layout and an item table. On its first call, show() builds the PopupWindow,
 * gives each listed view its icon and the one shared click handler, then drops the window down
 * over the anchor. The window is kept after dismissal, so later calls reuse the same views and
 * only rerun onPopupCreated and the positioning. A click sends the item's id to the select
 * listener (or to onItemSelected when there is none), then to any per-id listener added with
 * setItemListener, and then closes the window.
 */
package valnonix.apps.libcommon.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/** Popup window containing custom actions. */
public abstract class ActionPopup {
    ItemSelectListener selectListener;
    Map<Integer, View.OnClickListener> itemListeners = new HashMap<Integer, View.OnClickListener>();
    PopupWindow window;
    private View anchorView;
    private ItemClickHandler clickHandler = new ItemClickHandler();
    
    public ActionPopup(View anchorView, ItemSelectListener selectListener) {
        this.anchorView = anchorView;
        this.selectListener = selectListener;
    }
    
    public ActionPopup(View anchorView) {
        this(anchorView, null);
    }
    
    public final void show() {
        // isShowing is true once the window exists, even after it has been dismissed, so inflation
        // and item setup happen once per instance.
        if (!isShowing()) {
            View view = inflateLayout();
            createActionPopup(view);
            setupItems(view);
        }
        onPopupCreated(window.getContentView());
        // A negative y offset equal to the anchor's height lifts the popup up to the anchor's top
        // edge. For example, a 56-pixel anchor gives showAsDropDown(anchor, 0, -56). A Toolbar
        // anchor also shifts the popup right by the Toolbar's width.
        int yOffset = anchorView.getMeasuredHeight();
        int xOffset = anchorView instanceof Toolbar ? anchorView.getMeasuredWidth() : 0;
        window.showAsDropDown(anchorView, xOffset, -yOffset);
    }
    
    private View inflateLayout() {
        LayoutInflater inflater = getContextLayoutInflater();
        // With no parent, the root's layout_* attributes are not applied; the window's
        // WRAP_CONTENT size governs instead.
        return inflater.inflate(getLayoutResId(), null);
    }
    
    private LayoutInflater getContextLayoutInflater() {
        Context context = anchorView.getContext();
        if (anchorView instanceof Toolbar) {
            // Inflate with the Toolbar's popup theme.
            context = new ContextThemeWrapper(context, ((Toolbar) anchorView).getPopupTheme());
        }
        return LayoutInflater.from(context);
    }

    public final void refresh() {
        if (isShowing()) {
            View view = window.getContentView();
        }
    }

    protected final void setItemListener(int id, View.OnClickListener listener) {
    	itemListeners.put(id, listener);
    }
    
    private boolean isShowing() {
        return window != null;
    }
    
    private void createActionPopup(View view) {
        window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable lets a tap elsewhere close the popup. The transparent
        // drawable gives the window a background without drawing anything.
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    
    /**
     * Each row is {viewId, iconResId}, where -1 means keep the view's existing drawables. Every id
     * must exist in the layout, since a missing view fails at setOnClickListener.
     */
    private void setupItems(View view) {
        int[][] itemIconMap = getItemIconMap();
        for (int[] mapItem : itemIconMap) {
            int id = mapItem[0];
            int iconResId = mapItem[1];
            View itemView = view.findViewById(id);
            
            if (iconResId != -1 && itemView instanceof TextView) {
                TextView text = (TextView) itemView;
                Context context = text.getContext();
                
                Drawable[] drawables = text.getCompoundDrawables();
                // Only the left drawable is replaced; the top, right and bottom drawables are
                // passed back unchanged.
                drawables[0] = AppCompatResources.getDrawable(context, iconResId);
                text.setCompoundDrawablesWithIntrinsicBounds(
                        drawables[0], drawables[1], drawables[2], drawables[3]);
            }

            itemView.setOnClickListener(clickHandler);
        }
    }
    
    final class ItemClickHandler implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // When a select listener is set, it takes the place of onItemSelected. Both boolean
            // results are ignored.
            if (selectListener != null) {
                selectListener.onSelect(view.getId());
            } else {
                onItemSelected(view.getId());
            }
            View.OnClickListener listener = itemListeners.get(view.getId());
            if (listener != null) {
                listener.onClick(view);
            }
            window.dismiss();
        }
    }
    
    protected abstract int getLayoutResId();
    protected abstract int[][] getItemIconMap();
    protected void onPopupCreated(View view) {}
    
    protected boolean onItemSelected(int itemId) {
        return false;
    }
    
    public interface ItemSelectListener {
        boolean onSelect(int actionId);
    }
}
