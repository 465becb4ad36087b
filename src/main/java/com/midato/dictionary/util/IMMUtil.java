/*
 * Hides an activity's soft keyboard via the input method service.
 */
package com.midato.dictionary.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class IMMUtil {

    /**
     * Hides the soft keyboard of the activity's window.
     */
    public static void hide(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getWindow().peekDecorView();
        // Without a decor view yet, peekDecorView gives null and there is no window token to hide
        // from.
        if (null != v) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
