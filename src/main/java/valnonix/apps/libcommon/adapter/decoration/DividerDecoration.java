/*
 * Draws a divider drawable between the items of a RecyclerView laid out by a LinearLayoutManager.
 * getItemOffsets reserves a gap before every item except the adapter's first one. The gap is on
 * the left in horizontal lists and on top in vertical lists, sized by the drawable's intrinsic
 * width or height. onDraw then paints the drawable just after each child's trailing edge and
 * margin, across the parent's padded height or width. showLastDivider decides, through
 * getDecoratedChildCount, whether the last attached child also gets one.
 */
package valnonix.apps.libcommon.adapter.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

@SuppressWarnings("WeakerAccess")
public final class DividerDecoration extends RecyclerView.ItemDecoration {
    private boolean showLastDivider;
    private Drawable divider;

    /**
     * divider is a drawable resource id; with this constructor the last child gets no divider.
     */
    public DividerDecoration(Context context, int divider) {
        this(context, divider, false);
    }


    public DividerDecoration(Context context, int divider, boolean isLastItemDividerVisible) {
        this(AppCompatResources.getDrawable(context, divider), isLastItemDividerVisible);
    }

    private DividerDecoration(Drawable divider, boolean showLastDivider) {
        this.divider = divider;
        this.showLastDivider = showLastDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (parent.getChildAdapterPosition(view) == 0) {
            return;
        }

        // Both methods need a LinearLayoutManager; with any other layout manager this cast throws
        // ClassCastException.
        int orientation = ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            outRect.left = divider.getIntrinsicWidth();
        }
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.top = divider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int orientation = ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = getDecoratedChildCount(parent);
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Starts after the child's right margin and spans the drawable's intrinsic width,
                // the same width getItemOffsets left before the next child.
                int left = child.getRight() + params.rightMargin;
                int right = left + divider.getIntrinsicWidth();
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = getDecoratedChildCount(parent);
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }

    private int getDecoratedChildCount(RecyclerView parent) {
        // Counts attached child views. For example, 5 children draw 4 dividers when
        // showLastDivider is false, and 0 children give -1, so the draw loop never runs.
        return parent.getChildCount() - (showLastDivider ? 0 : 1);
    }
}
