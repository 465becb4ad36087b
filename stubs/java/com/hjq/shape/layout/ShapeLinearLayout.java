// Stand-in for the ShapeView library's ShapeLinearLayout (no registry serves it): a plain
// LinearLayout. It reads none of the library's shape attributes; give it a background instead.
package com.hjq.shape.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ShapeLinearLayout extends LinearLayout {

    public ShapeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
