// Stand-in for the flexbox library's FlexboxLayoutManager (the served 3.x is AndroidX-only, so
// its layout manager cannot be set on a support RecyclerView). A support RecyclerView
// LayoutManager that lays all items left to right and wraps to a new row when the next item
// does not fit; rows are packed to the start. It does not scroll: the RecyclerView it serves
// wraps its content and holds a short list.
package com.google.android.flexbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class FlexboxLayoutManager extends RecyclerView.LayoutManager {

    private int mFlexDirection = FlexDirection.ROW;
    private int mFlexWrap = FlexWrap.WRAP;
    private int mJustifyContent = JustifyContent.FLEX_START;

    public FlexboxLayoutManager(Context context) {
    }

    /** Only {@link FlexDirection#ROW} is laid out. */
    public void setFlexDirection(int flexDirection) {
        mFlexDirection = flexDirection;
    }

    /** Only {@link FlexWrap#WRAP} is laid out. */
    public void setFlexWrap(int flexWrap) {
        mFlexWrap = flexWrap;
    }

    /** Only {@link JustifyContent#FLEX_START} is laid out. */
    public void setJustifyContent(int justifyContent) {
        mJustifyContent = justifyContent;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        boolean canWrap = getWidthMode() != View.MeasureSpec.UNSPECIFIED;
        int maxRight = getWidth() - getPaddingRight();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            int w = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
            int h = getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;
            if (canWrap && left > getPaddingLeft() && left + w > maxRight) {
                left = getPaddingLeft();
                top += rowHeight;
                rowHeight = 0;
            }
            layoutDecoratedWithMargins(view, left, top, left + w, top + h);
            left += w;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
