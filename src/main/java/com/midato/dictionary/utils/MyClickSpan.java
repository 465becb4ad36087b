/*
 * A clickable text span that paints its text in one colour, blue by default and without underline
 * by default. On a click it stores its keyword as the view's tag before calling the listener, so
 * the listener can read the keyword from view.getTag().
 */
package com.midato.dictionary.utils;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class MyClickSpan extends ClickableSpan {
    private int mHighLightColor = Color.BLUE;
    private boolean mUnderLine = false;
    private String keyword;
    private View.OnClickListener mClickListener;

    public MyClickSpan(View.OnClickListener clickListener, String keyword) {
        this.keyword = keyword;
        mClickListener = clickListener;
    }

    /**
     * This constructor leaves keyword null, so a click sets the view's tag to null.
     */
    public MyClickSpan(int mHighLightColor, boolean mUnderLine, View.OnClickListener mClickListener) {
        this.mHighLightColor = mHighLightColor;
        this.mUnderLine = mUnderLine;
        this.mClickListener = mClickListener;
    }

    @Override
    public void onClick(View view) {
        view.setTag(keyword);
        if (mClickListener != null) {
            mClickListener.onClick(view);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mHighLightColor);
        ds.setUnderlineText(mUnderLine);
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }


}
