/*
 * Title bar that inflates custom_title into itself, giving a left image, a title text, and a right
 * function area with an image and a button. The styled attributes leftImg, rightImg and titleText
 * set the initial content. Clicks on the left image go to the left listener, while the right image
 * and the button both go to the same function listener. Each click reads its listener field at
 * click time, so listeners may be set after construction.
 */
package com.midato.dictionary.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midato.dictionary.R;

/**
 * 标题栏
 */
public class TitleView extends LinearLayout {
    View mRootView;
    ImageView ivBack;
    TextView tvTitleName;
    FrameLayout flFunction;
    ImageView ivFunction;
    Button btnFunction;
    private Drawable mLeftDrawable;
    private Drawable mRightDrawable;
    private String mTitle;

    private OnTitleLeftClickListener mOnTitleLeftClickListener;
    private OnFunctionClickListener mOnFunctionClickListener;

    public interface OnTitleLeftClickListener {
        void onTitleLeftClick();
    }

    public interface OnFunctionClickListener {
        void onFunctionClick();
    }

    public void setOnFunctionClickListener(
            OnFunctionClickListener mOnFunctionClickListener) {
        this.mOnFunctionClickListener = mOnFunctionClickListener;
    }

    public void setOnTitleLeftClickListener(
            OnTitleLeftClickListener mOnTitleLeftClickListener) {
        this.mOnTitleLeftClickListener = mOnTitleLeftClickListener;
    }

    /**
     * Inflates nothing and leaves the child view fields unset; only the attribute constructor,
     * which XML inflation uses, builds the bar.
     */
    public TitleView(Context context) {
        super(context);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Passing this as root attaches the layout's views as children of this LinearLayout, so
        // the lookups below search this view.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_title,
                this);
        ivBack = view.findViewById(R.id.iv_back);
        tvTitleName = view.findViewById(R.id.tv_title_name);
        flFunction = view.findViewById(R.id.fl_function);
        ivFunction = view.findViewById(R.id.iv_function);
        btnFunction = view.findViewById(R.id.btn_function);

        TypedArray arr = context.obtainStyledAttributes(attrs,
                R.styleable.titleView);
        mLeftDrawable = arr.getDrawable(R.styleable.titleView_leftImg);
        mRightDrawable = arr.getDrawable(R.styleable.titleView_rightImg);
        mTitle = arr.getString(R.styleable.titleView_titleText);

        if (mLeftDrawable != null) {
            ivBack.setImageDrawable(mLeftDrawable);
        }
        // Without a right drawable the icon is INVISIBLE, which keeps its layout space, unlike
        // GONE.
        if (mRightDrawable != null) {
            ivFunction.setImageDrawable(mRightDrawable);
            ivFunction.setVisibility(VISIBLE);
        } else {
            ivFunction.setVisibility(INVISIBLE);
        }
        // A missing or empty titleText becomes an empty title.
        if (TextUtils.isEmpty(mTitle)) {
            mTitle = "";
        }
        tvTitleName.setText(mTitle);
        ivBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click with no listener set is ignored.
                if (mOnTitleLeftClickListener != null) {
                    mOnTitleLeftClickListener.onTitleLeftClick();
                }
            }
        });
        ivFunction.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnFunctionClickListener != null) {
                    mOnFunctionClickListener.onFunctionClick();
                }
            }
        });
        btnFunction.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnFunctionClickListener != null) {
                    mOnFunctionClickListener.onFunctionClick();
                }
            }
        });
        // Recycling returns the TypedArray for reuse, so it must come after the last attribute
        // read.
        arr.recycle();
    }

    public void setTitle(String name) {
        tvTitleName.setText(name);
    }

    public void setTitle(int resid) {
        tvTitleName.setText(resid);
    }

    public void setmLeftImage(int resid) {
        ivBack.setImageResource(resid);
    }

    /**
     * Changes only the image; the visibility chosen in the constructor is left as it was.
     */
    public void setmRightImage(int resid) {
        ivFunction.setImageResource(resid);
    }

    /**
     * Shows the button whenever text is set; nothing here hides it again.
     */
    public void setFunctionText(String text) {
        btnFunction.setVisibility(View.VISIBLE);
        btnFunction.setText(text);
    }

    public void setFunctionText(int resid) {
        btnFunction.setVisibility(View.VISIBLE);
        btnFunction.setText(resid);
    }

    public String getFunctionText() {
        return btnFunction.getText().toString();
    }

    public ImageView getFunctionImg() {
        return ivFunction;
    }
}
