/*
 * Zooms and pans this layout with one- and two-finger gestures, applied through its own scale and
 * translation properties around a top-left pivot. Touch points are converted to parent coordinates
 * (translation plus scale times local position), so moving the view does not feed back into the
 * measured motion. Two fingers start a pinch that scales around their midpoint, and one finger
 * drags only while the view is scaled. applyTransform clamps the result to the view or to the
 * visible part of an optional ScrollView. A release that neither passed the touch slop nor pinched
 * calls the ZoomViewMoveCallback, and crossing the scaled threshold notifies the
 * OnScaleChangedListener.
 */
package com.midato.dictionary.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class ZoomView extends RelativeLayout {
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 6.0f;

    private float scale = 1.0f;
    private float translateX = 0.0f;
    private float translateY = 0.0f;

    private boolean zoomable = false;         // 是否允许缩放/平移
    private boolean pinching = false;
    private float lastSpacing = 1f;
    private float pinchStartSpacing = 1f;       // pinch gesture start distance
    private float pinchStartScale = 1.0f;       // pinch gesture start scale

    /**
     * True while one finger pans a scaled view; set at down or when a pinch drops to one remaining
     * finger.
     */
    private boolean dragging = false;
    // 未移动抬起时的接口回调
    private ZoomViewMoveCallback callbackFragment;
    private boolean needCallback = false;  // 是否在未移动抬起时回调
    /**
     * Set once the first finger passes touchSlop from the down point, or on cancel; it blocks the
     * no-move callback.
     */
    private boolean fingerMoved = false;
    /**
     * Down point in parent coordinates, used for the slop test.
     */
    private float downFocusX, downFocusY;
    private final int touchSlop;
    /**
     * Pinch midpoint from the previous event, in parent coordinates.
     */
    private float lastFocusX, lastFocusY;
    private float lastDragX, lastDragY;
    private ScrollView scrollContainer;

    /** scrollContainer 可见视口及本视图原点在滚动内容坐标系中的位置（左上角为内容原点） */
    private float bandLeft;
    private float bandTop;
    private float bandRight;
    private float bandBottom;
    private float contentOffsetX;
    private float contentOffsetY;

    /**
     * Last scaled state seen, so the listener hears only changes.
     */
    private boolean lastScaledReported = false;
    private OnScaleChangedListener scaleChangedListener;

    public interface OnScaleChangedListener {
        void onScaleChanged(boolean scaled);
    }

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        // A pivot at the origin is what makes parentX/parentY equal translation plus scale times
        // the local position.
        setPivotX(0f);
        setPivotY(0f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!zoomable) {
            return super.onInterceptTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        // Once a pinch runs, every event is taken from the children so they never see the second
        // finger.
        if (pinching || action == MotionEvent.ACTION_POINTER_DOWN) {
            // An intercepted pointer-down never reaches onTouchEvent itself, so the pinch starts here.
            if (!pinching) {
                onTouchEvent(ev);
            }
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                fingerMoved = false;
                pinching = false;
                dragging = false;
                downFocusX = parentX(e, 0);
                downFocusY = parentY(e, 0);
                lastFocusX = downFocusX;
                lastFocusY = downFocusY;
                lastDragX = downFocusX;
                lastDragY = downFocusY;
                // Dragging starts only on an already scaled view, and the parent is told not to
                // intercept so a ScrollView cannot steal the drag.
                if (zoomable && isScaled()) {
                    dragging = true;
                    requestParentDisallowIntercept(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!zoomable) {
                    break;
                }
                if (e.getPointerCount() >= 2) {
                    requestParentDisallowIntercept(true);
                    if (!pinching) {
                        startPinch(e, -1);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (!pinching) {
                    break;
                }
                // With three fingers, lifting one restarts the pinch on the other two from the
                // current scale, skipping the lifting index, so the zoom does not jump.
                int remaining = e.getPointerCount() - 1;
                if (remaining >= 2) {
                    startPinch(e, e.getActionIndex());
                } else {
                    pinching = false;
                    // With two pointers, the survivor is index 1 if index 0 lifted, otherwise 0;
                    // lastDrag is reset to it so the next move does not jump.
                    int remainingIdx = e.getActionIndex() == 0 ? 1 : 0;
                    if (remainingIdx < e.getPointerCount() && zoomable && isScaled()) {
                        dragging = true;
                        lastDragX = parentX(e, remainingIdx);
                        lastDragY = parentY(e, remainingIdx);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching) {
                    handlePinchMove(e);
                } else {
                    handleSingleMove(e);
                }
                break;
            case MotionEvent.ACTION_UP:
                boolean wasPinching = pinching;
                pinching = false;
                dragging = false;
                requestParentDisallowIntercept(false);
                // startPinch already cleared needCallback, so a gesture that pinched at any point
                // never calls back.
                if (!wasPinching && !fingerMoved && needCallback && callbackFragment != null) {
                    callbackFragment.noMoveCallback();
                }
                needCallback = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                pinching = false;
                dragging = false;
                needCallback = false;
                // Marking the finger as moved keeps a cancelled gesture from counting as a tap.
                fingerMoved = true;
                requestParentDisallowIntercept(false);
                break;
            default:
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private void handleSingleMove(MotionEvent e) {
        float focusX = parentX(e, 0);
        float focusY = parentY(e, 0);
        // Deltas use parent coordinates: if the view shifts by 10 under a still finger, local x
        // drops by 10/scale and parentX stays the same.
        float moveX = focusX - lastDragX;
        float moveY = focusY - lastDragY;
        lastDragX = focusX;
        lastDragY = focusY;
        if (dragging) {
            panBy(moveX, moveY);
        }
        if (!fingerMoved) {
            float dx = focusX - downFocusX;
            float dy = focusY - downFocusY;
            // Squared distances avoid a square root; a slop of 8 compares against 64.
            if (dx * dx + dy * dy > touchSlop * touchSlop) {
                fingerMoved = true;
                needCallback = false;
            }
        }
    }

    private void panBy(float dx, float dy) {
        float prevTy = translateY;
        translateX += dx;
        translateY += dy;
        applyTransform();
        if (Math.abs(dy) < 0.01f || scrollContainer == null) {
            return;
        }
        // Leftover is the part of dy the clamp rejected: dy 30 with translateY moving only 10
        // leaves 20, so the container scrolls by -20 and the content follows the finger.
        float leftover = dy - (translateY - prevTy);
        if (Math.abs(leftover) >= 0.5f) {
            int scrollY = scrollContainer.getScrollY();
            // The int cast truncates toward zero, which is why leftovers under 0.5 are skipped.
            scrollContainer.scrollBy(0, -(int) leftover);
            // The scroll moves a still finger in parent coordinates by as much, so the next move
            // is measured from there.
            lastDragY += scrollContainer.getScrollY() - scrollY;
            // Scrolling moves the visible band, so the clamp is redone against it.
            applyTransform();
        }
    }


    private void startPinch(MotionEvent e, int exclude) {
        int used = 0;
        float ax = 0f;
        float ay = 0f;
        float bx = 0f;
        float by = 0f;

        int count = e.getPointerCount();
        for (int i = 0; i < count; i++) {
            // exclude is the index of a lifting pointer; -1 skips none, so the first two pointers
            // are used.
            if (i == exclude) {
                continue;
            }
            if (used == 0) {
                ax = parentX(e, i);
                ay = parentY(e, i);
            } else if (used == 1) {
                bx = parentX(e, i);
                by = parentY(e, i);
            }
            used++;
            if (used == 2) {
                break;
            }
        }

        if (used < 2) {
            pinching = false;
            return;
        }

        pinching = true;
        dragging = false;
        needCallback = false;
        float dist = distance(ax, ay, bx, by);
        lastSpacing = dist;
        // Flooring at 1 keeps the later ratio from dividing by a near-zero spacing.
        pinchStartSpacing = dist > 1f ? dist : 1f;
        // Scale is later derived from these start values, not step by step, so rounding does not
        // build up across moves.
        pinchStartScale = scale;

        lastFocusX = (ax + bx) / 2f;
        lastFocusY = (ay + by) / 2f;
    }


    private void handlePinchMove(MotionEvent e) {
        if (e.getPointerCount() < 2) {
            pinching = false;
            return;
        }

        float x0 = parentX(e, 0);
        float y0 = parentY(e, 0);
        float x1 = parentX(e, 1);
        float y1 = parentY(e, 1);
        float focusX = (x0 + x1) / 2f;
        float focusY = (y0 + y1) / 2f;
        float spacing = distance(x0, y0, x1, y1);

        // 双指缩放（ ACTION_MOVE ）会触发
        translateX += focusX - lastFocusX;
        translateY += focusY - lastFocusY;
        if (pinchStartSpacing > 1f && spacing > 1f) {
            // Start spacing 100 at scale 2 and current spacing 150 give 2 × 1.5 = 3, then clamped
            // to 1–6.
            float newScale = pinchStartScale * (spacing / pinchStartSpacing);
            if (newScale < MIN_SCALE) {
                newScale = MIN_SCALE;
            } else if (newScale > MAX_SCALE) {
                newScale = MAX_SCALE;
            }
            float zoomRatio = newScale / scale;
            if (Math.abs(zoomRatio - 1f) > 0.0001f) {
                // Keeps the content under the focus fixed: focus 200, translate 0, ratio 2 gives
                // translate -200, and local point 200 at scale 2 lands at 400 - 200 = 200.
                translateX = focusX - zoomRatio * (focusX - translateX);
                translateY = focusY - zoomRatio * (focusY - translateY);
                scale = newScale;
            }
        }
        applyTransform();

        lastSpacing = spacing;
        lastFocusX = focusX;
        lastFocusY = focusY;
    }

    private void applyTransform() {
        // Scales within 0.01 of 1 snap to the identity transform, with no offset.
        if (scale <= MIN_SCALE + RESET_SCALE_EPS) {
            scale = MIN_SCALE;
            translateX = 0f;
            translateY = 0f;
        } else {
            float viewW = getWidth();
            float viewH = getHeight();

            float highX = 0f;
            float highY = 0f;

            // 以滚动容器的可见范围 作为 缩放+移动时 的显示边界
            boolean hasBand = updateVisibleBand();
            if (hasBand) {
                // With a band, translation may not exceed the visible top-left, and the scaled
                // right and bottom edges must reach the visible right and bottom.
                highX = Math.max(0f, bandLeft);
                highY = Math.max(0f, bandTop);
                viewW = Math.min(getWidth(), bandRight);
                viewH = Math.min(getHeight(), bandBottom);
            }
            // If the band lies beyond the view, the lower bound is raised to the upper one.
            if (viewW < highX) {
                viewW = highX;
            }
            if (viewH < highY) {
                viewH = highY;
            }
            float scaledW = getWidth() * scale;
            float scaledH = getHeight() * scale;
            // Without a band, width 100 at scale 2 gives lowX = 100 - 200 = -100 and highX = 0, so
            // the content always covers the view.
            float lowX = viewW - scaledW;
            float lowY = viewH - scaledH;
            translateX = clampRange(translateX, lowX, highX);
            translateY = clampRange(translateY, lowY, highY);
        }
        setScaleX(scale);
        setScaleY(scale);
        setTranslationX(translateX);
        setTranslationY(translateY);
        notifyScaleChanged();
    }

    private void notifyScaleChanged() {
        boolean scaled = isScaled();
        // The stored state updates even without a listener, so one set later hears only later
        // flips.
        if (scaled == lastScaledReported || scaleChangedListener == null) {
            lastScaledReported = scaled;
            return;
        }
        lastScaledReported = scaled;
        scaleChangedListener.onScaleChanged(scaled);
    }

    public void setOnScaleChangedListener(OnScaleChangedListener listener) {
        this.scaleChangedListener = listener;
    }

    /** 当 scale>1.0+0.01f 时 视为已缩放；否则 复位到原始比例与位置 */
    private static final float RESET_SCALE_EPS = 0.01f;

    private float clampRange(float value, float lo, float hi) {
        // When the bounds are inverted, as when the band is larger than the scaled content, the
        // value is centred between them.
        if (lo > hi) {
            return (lo + hi) / 2f;
        }
        return Math.max(lo, Math.min(hi, value));
    }

    /** 根据滚动容器计算本视图坐标系中的可见区域边界 */
    private boolean updateVisibleBand() {
        // With no container or an unmeasured view, there is no band and the view's own bounds are
        // used.
        if (scrollContainer == null || getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        int vw = scrollContainer.getWidth();
        int vh = scrollContainer.getHeight();
        if (vw <= 0 || vh <= 0) {
            return false;
        }
        if (!measureOffsetInScrollContent()) {
            return false;
        }
        // 根据滚动位置 计算在实际显示里 的偏移边界
        int scrollX = scrollContainer.getScrollX();
        int scrollY = scrollContainer.getScrollY();
        // Band in this view's unscaled coordinates: scrollY 500 with the view 300 into the content
        // gives bandTop 200 and bandBottom 200 + vh.
        bandLeft = scrollX - contentOffsetX;
        bandTop = scrollY - contentOffsetY;
        bandRight = bandLeft + vw;
        bandBottom = bandTop + vh;
        return true;
    }

    private boolean measureOffsetInScrollContent() {
        float left = 0f;
        float top = 0f;
        View cur = this;
        // Sums layout offsets up to, but not including, the container.
        while (cur != null && cur != scrollContainer) {
            left += cur.getLeft();
            top += cur.getTop();
            ViewParent parent = cur.getParent();
            cur = parent instanceof View ? (View) parent : null;
        }
        // The walk ended without reaching the container, so this view is not inside it.
        if (cur != scrollContainer) {
            return false;
        }
        contentOffsetX = left;
        contentOffsetY = top;
        return true;
    }

    private float parentX(MotionEvent e, int pointerIndex) {
        return translateX + scale * e.getX(pointerIndex);
    }

    private float parentY(MotionEvent e, int pointerIndex) {
        return translateY + scale * e.getY(pointerIndex);
    }

    private float distance(float ax, float ay, float bx, float by) {
        float dx = ax - bx;
        float dy = ay - by;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private boolean isScaled() {
        // Scaled means above 1.01; the same threshold drives the snap in applyTransform.
        return scale > MIN_SCALE + RESET_SCALE_EPS;
    }

    private void requestParentDisallowIntercept(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Writes the identity transform directly, without clamping, then notifies so a listener hears
     * the unscaled state.
     */
    public void reset() {
        scale = MIN_SCALE;
        translateX = 0f;
        translateY = 0f;
        pinching = false;
        dragging = false;
        needCallback = false;
        fingerMoved = false;
        lastSpacing = 1f;
        pinchStartSpacing = 1f;
        pinchStartScale = 1f;
        setScaleX(1f);
        setScaleY(1f);
        setTranslationX(0f);
        setTranslationY(0f);
        notifyScaleChanged();
    }

    /** 设置手指未移动即抬起时的回调 */
    public void setCallbackFragment(ZoomViewMoveCallback callbackFragment) {
        this.callbackFragment = callbackFragment;
    }

    /** 设置包含本视图的 ScrollView，用于计算可见边界 */
    public void setScrollContainer(ScrollView scrollContainer) {
        this.scrollContainer = scrollContainer;
    }

    public void setNeedCallback(boolean needCallback) {
        this.needCallback = needCallback;
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        // Turning zoom off mid-gesture stops the pan or pinch; interception then falls back to the
        // default.
        if (!zoomable) {
            pinching = false;
            dragging = false;
        }
    }
}
