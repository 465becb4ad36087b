package com.midato.dictionary.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.midato.dictionary.R;
import com.midato.dictionary.util.Util;

/**
 * A dialog on KDialogTheme built from getLayoutId. Subclasses bind the views in showView and may
 * change the width, gravity, outside-touch and back-key behaviour.
 */
public abstract class BaseDialog extends Dialog {

    protected Context mContext;

    public BaseDialog(Context context) {
        super(context, R.style.KDialogTheme);
        mContext = context;
    }

    protected abstract int getLayoutId();

    protected abstract void showView(View view);

    /**
     * Window width in px; four fifths of the screen unless overridden.
     */
    protected int getWidth() {
        return Util.getScreenWidth(mContext) * 4 / 5;
    }

    protected int getGravity() {
        return Gravity.CENTER;
    }

    /**
     * Whether a touch outside the window cancels the dialog.
     */
    public boolean isOutSideTouch() {
        return true;
    }

    /**
     * Whether the back key is ignored while the dialog shows.
     */
    public boolean isDisableBack() {
        return false;
    }

    /**
     * Inflates the layout (parent, which may be null, only supplies layout parameters), lets the
     * subclass bind it, applies gravity, width and the cancel behaviour, and shows the dialog.
     */
    public void showDialog(ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(getLayoutId(), parent, false);
        setContentView(view);
        showView(view);
        Window window = getWindow();
        window.setGravity(getGravity());
        window.setLayout(getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(isOutSideTouch());
        setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK && isDisableBack());
        show();
    }
}
