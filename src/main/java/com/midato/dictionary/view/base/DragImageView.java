package com.midato.dictionary.view.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image of a fixed size that follows the finger. Rotation and alpha are the view's own.
 */
public class DragImageView extends ImageView {
    private int mWidth;
    private int mHeight;
    // Raw screen position of the last touch point.
    private float lastX;
    private float lastY;

    public DragImageView(Context context, int w, int h) {
        super(context);
        mWidth = w;
        mHeight = h;
        setScaleType(ScaleType.FIT_XY);
    }

    public void setmDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * Moves the view by the finger's travel. Raw coordinates are used because the view's own
     * coordinates shift while it moves and turn with its rotation.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                setTranslationX(getTranslationX() + event.getRawX() - lastX);
                setTranslationY(getTranslationY() + event.getRawY() - lastY);
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
        }
        return true;
    }
}
