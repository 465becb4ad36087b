// Stand-in for the Auth SDK's WeChat part (no registry serves it; WeChat itself cannot be had
// here). A share builder: build() keeps what it was handed as the last share request, readable
// through getLastShare(), and reports the outcome through the callback on the main thread:
// success when WeChat (package com.tencent.mm) is installed, failure otherwise.
package tech.ralmerix.auth;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public class AuthBuildForWX {

    /** The channel number getWith() reports for WeChat. */
    static final int WITH_WX = 141;

    private static volatile ShareRequest sLastShare;

    private final Context mContext;
    private int mAction = -1;
    private boolean mToTimeline;
    private String mTitle;
    private String mDescription;
    private String mUrl;
    private Bitmap mBitmap;

    AuthBuildForWX(Context context) {
        mContext = context;
    }

    /** What Auth.init() registers for WeChat. */
    public static class Factory {
        Factory() {
        }
    }

    public static Factory getFactory() {
        return new Factory();
    }

    /** The last share request handed to WeChat, or null. */
    public static ShareRequest getLastShare() {
        return sLastShare;
    }

    public AuthBuildForWX setAction(int action) {
        mAction = action;
        return this;
    }

    public AuthBuildForWX shareToSession() {
        mToTimeline = false;
        return this;
    }

    public AuthBuildForWX shareToTimeline() {
        mToTimeline = true;
        return this;
    }

    public AuthBuildForWX shareLinkTitle(String title) {
        mTitle = title;
        return this;
    }

    public AuthBuildForWX shareLinkDescription(String description) {
        mDescription = description;
        return this;
    }

    public AuthBuildForWX shareLinkImage(Bitmap bitmap) {
        mBitmap = bitmap;
        return this;
    }

    public AuthBuildForWX shareLinkUrl(String url) {
        mUrl = url;
        return this;
    }

    public AuthBuildForWX shareImage(Bitmap bitmap) {
        mBitmap = bitmap;
        return this;
    }

    public void build(final AuthCallback callback) {
        callback.setAction(mAction);
        callback.setWith(WITH_WX);
        sLastShare = new ShareRequest(mAction, mToTimeline, mTitle, mDescription, mUrl, mBitmap);
        final boolean installed = isWXInstalled();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (installed) {
                    callback.onSuccessForShare();
                } else {
                    callback.onFailed("未安装微信");
                }
            }
        });
    }

    private boolean isWXInstalled() {
        try {
            mContext.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
