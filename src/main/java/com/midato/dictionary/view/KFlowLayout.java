/*
 * Lays out child views left to right in rows, starting a new row when the next child would pass
 * the layout's measured width. The constructor reads the horizontal and vertical gaps from XML
 * attributes. onMeasure lets FrameLayout measure the children, then writes each child's position
 * into its left and top margins, which FrameLayout's layout pass uses to place it.
 */
package com.midato.dictionary.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.midato.dictionary.R;

public class KFlowLayout extends FrameLayout {
    private final int gapLeft;
    private final int gapTop;

    public KFlowLayout(Context context) {
        this(context, null);
    }

    public KFlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.KFlowLayout);
        // Both gaps are 0 px when the attribute is not set.
        gapLeft = array.getDimensionPixelSize(R.styleable.KFlowLayout_left, 0);
        gapTop = array.getDimensionPixelSize(R.styleable.KFlowLayout_top, 0);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children must be measured first, because the loop reads their measured sizes. The height
        // measured here is replaced at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int count = getChildCount();
        int childTop = 0, childLeft = 0, lineHeight = 0;
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            if (view.getVisibility() == GONE) {
                continue;
            }
            // For example, with width 300, gapLeft 10 and three children 120 wide: the lefts are 0
            // and 130, then 260+120=380 exceeds 300, so the third child starts a new row at left
            // 0.
            final int childRight = view.getMeasuredWidth() + childLeft;
            if (childRight > getMeasuredWidth()) {
                //换行
                childLeft = 0;
                childTop += lineHeight + gapTop;
                lineHeight = 0;
            }
            //确定子View的位置
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            layoutParams.leftMargin = childLeft;
            layoutParams.topMargin = childTop;
            view.setLayoutParams(layoutParams);
            childLeft += view.getMeasuredWidth() + gapLeft;
            lineHeight = Math.max(lineHeight, view.getMeasuredHeight());
        }
        // Closes the last row, so the total height includes one trailing gapTop.
        childTop += lineHeight + gapTop;
        //设置子View的总宽高
        setMeasuredDimension(getMeasuredWidth(), childTop);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params wrap their content instead of taking FrameLayout's default
        // of filling the parent.
        return new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }
}
