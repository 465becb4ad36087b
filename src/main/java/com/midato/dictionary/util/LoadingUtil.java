package com.midato.dictionary.util;

import android.app.Dialog;
import android.content.Context;

import com.midato.dictionary.R;

/**
 * One modal loading indicator for the whole app.
 */
public class LoadingUtil {
    private static Dialog dialog;

    /**
     * Shows the indicator over context, replacing one that is still showing.
     */
    public static void show(Context context) {
        hide();
        dialog = new Dialog(context, R.style.common_progress_dialog);
        dialog.setContentView(R.layout.common_progress);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Dismisses the indicator; does nothing when none shows.
     */
    public static void hide() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
