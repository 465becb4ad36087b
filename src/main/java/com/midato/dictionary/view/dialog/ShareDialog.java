/*
 * Shows a bottom-anchored share sheet as wide as the screen, with a session target, a timeline
 * target and two cancel controls. The caller passes a ShareInfo through showDialog, which stores
 * it before the base class inflates the layout and calls showView to wire the click handlers.
 * Depending on the news type, a click either shares at once through Auth.withWX or sets the type
 * field and starts a Glide bitmap load, whose target then builds a link share. Every share request
 * reports back through mCallback, which only shows toasts.
 */
package com.midato.dictionary.view.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.midato.dictionary.R;
import com.midato.dictionary.model.ShareInfo;
import com.midato.dictionary.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tech.ralmerix.auth.Auth;
import tech.ralmerix.auth.AuthCallback;
import tech.ralmerix.auth.UserInfoForThird;

public class ShareDialog extends BaseDialog {

    RelativeLayout rlCancel;
    LinearLayout ll_wx_friend, ll_wx_circle, llCancel;
    ShareInfo shareInfo;
    /**
     * Records which button started an asynchronous image load, "1" for session and "2" for
     * timeline, because the Glide target reads it later to pick the share destination.
     */
    String type = "1";

    public ShareDialog(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_share; // 加载自定义布局
    }

    @Override
    protected void showView(View view) {
        rlCancel = view.findViewById(R.id.rl_cancel);
        ll_wx_friend = view.findViewById(R.id.ll_wx_friend);
        ll_wx_circle = view.findViewById(R.id.ll_wx_circle);
        llCancel = view.findViewById(R.id.ll_cancel);
        // News type "0" shares a link to shareInfo's image value, with the bundled launcher icon
        // as thumbnail. Type "2" shares the prebuilt bitmap directly. Any other type, including
        // null, falls through to the Glide load, so the link is built once the image arrives. Each
        // direct share closes the dialog right after building the request.
        ll_wx_friend.setOnClickListener(view1 -> {
            type = "1";
            if (shareInfo.getNewsType() != null && shareInfo.getNewsType().equals("0")) {
                Auth.withWX(mContext).setAction(133).shareToSession()
                        .shareLinkTitle("书法字典")
                        .shareLinkDescription(shareInfo.getTitle())
                        .shareLinkImage(getBitmap())
                        .shareLinkUrl(shareInfo.getImage())
                        .build(mCallback);
                cancel();
            } else if (shareInfo.getNewsType() != null && shareInfo.getNewsType().equals("2")) {
                Auth.withWX(mContext).setAction(132).shareToSession()
                        .shareImage(shareInfo.getBitmap())
                        .build(mCallback);
                cancel();
            } else loadImageSimpleTarget();
        });

        // Works like the session handler, except there is no direct-image branch here. A type "2"
        // item therefore goes through the Glide load and is shared as a link.
        ll_wx_circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = "2";
                if (shareInfo.getNewsType() != null && shareInfo.getNewsType().equals("0")) {
                    Auth.withWX(mContext).setAction(133).shareToTimeline()
                            .shareLinkTitle("书法字典")
                            .shareLinkDescription(shareInfo.getTitle())
                            .shareLinkImage(getBitmap())
                            .shareLinkUrl(shareInfo.getImage())
                            .build(mCallback);
                    cancel();
                } else loadImageSimpleTarget();
            }
        });
        rlCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
    }

    /**
     * shareInfo must be set before the base showDialog runs, because the click handlers
     * dereference it without a null check.
     */
    public void showDialog(ViewGroup mViewGroup, ShareInfo shareInfo) {
        this.shareInfo = shareInfo;
        super.showDialog(mViewGroup);
    }

    @Override
    protected int getWidth() {
        return Util.getScreenWidth(mContext);
    }

    /**
     * Decodes the launcher icon from assets. If the asset cannot be opened or read, it returns
     * null, and that null is passed to shareLinkImage as is.
     */
    private Bitmap getBitmap() {
        try (InputStream in = mContext.getResources().getAssets().open("ic_launcher.png")) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected int getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public boolean isOutSideTouch() {
        return false;
    }

    @Override
    public boolean isDisableBack() {
        return true;
    }

    /**
     * One callback instance is shared by every share request in this dialog. It only toasts the
     * outcome, and onCancel does nothing.
     */
    private AuthCallback mCallback = new AuthCallback() {
        public void onSuccessForLogin(UserInfoForThird userInfoForThird) {
            Toast.makeText(mContext, "登录成功: " + userInfoForThird.userInfo, Toast.LENGTH_SHORT).show();
        }

        public void onSuccessForPay(String data) {
            Toast.makeText(mContext, "支付成功: " + data, Toast.LENGTH_SHORT).show();
        }

        public void onSuccessForRouse(String data) {
            Toast.makeText(mContext, "唤起签约成功: " + data, Toast.LENGTH_SHORT).show();
        }

        public void onSuccessForShare() {
            Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();
        }

        public void onFailed(String errorMsg) {
            String methodName = "";
            // The failure toast is built from the request's action and channel codes. Action -1
            // means no action was set, and 100, 111 and 121 have their own labels. Any other code
            // falls to the share label, including 132 and 133, the only actions this dialog sets.
            int action = getAction();
            switch (action) {
                case -1:
                    methodName = "未设置Action ";
                    break;
                case 100:
                    methodName = "支付";
                    break;
                case 111:
                    methodName = "唤起";
                    break;
                case 121:
                    methodName = "登录";
                    break;
                default:
                    methodName = "分享";
            }

            String channelName = "";
            // Channel codes other than 141, 144 and 145 leave the channel name empty, so the toast
            // begins directly with the action label.
            int with = getWith();
            switch (with) {
                case 141:
                    channelName = "微信";
                    break;
                case 144:
                    channelName = "支付宝";
                    break;
                case 145:
                    channelName = "银联";
                    break;
            }
            Toast.makeText(mContext, channelName + methodName + "失败: " + errorMsg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * Glide requests the bitmap at 250 by 250. When it arrives, the link URL is built by appending
     * the raw image value and title as query parameters, and type chooses session ("1") or
     * timeline (anything else). If the load fails, this callback never runs and the dialog stays
     * open.
     */
    public SimpleTarget target =
            new SimpleTarget<Bitmap>(250, 250) {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    String url = "https://share.example/AppShareImgBig.php?src=" + shareInfo.getImage() + "&name=" + shareInfo.getTitle();
                    if (type.equals("1")) {
                        Auth.withWX(mContext).setAction(133).shareToSession()
                                .shareLinkTitle("书法字典")
                                .shareLinkDescription(shareInfo.getTitle())
                                .shareLinkImage(bitmap)
                                .shareLinkUrl(url)
                                .build(mCallback);
                        cancel();
                    } else if (!type.equals("1")) {
                        Auth.withWX(mContext).setAction(133).shareToTimeline()
                                .shareLinkTitle("书法字典")
                                .shareLinkDescription(shareInfo.getTitle())
                                .shareLinkImage(bitmap)
                                .shareLinkUrl(url)
                                .build(mCallback);
                        cancel();
                    }
                }
            };

    /**
     * Loads shareInfo's image as a bitmap into the target field. The result arrives
     * asynchronously, so the dialog is closed inside the target rather than here.
     */
    private void loadImageSimpleTarget(){
        Glide.with(mContext)
                .asBitmap()
                .load(shareInfo.getImage())
                .into(target);
    }

    /**
     * Fetches path with a GET and a 2-second read timeout, buffers the whole body in 8 KB chunks
     * and decodes it. A non-200 response or any exception yields null, and both streams are closed
     * in finally whichever way the method exits.
     */
    public Bitmap getBitmap(String path) {
        URL url = null;
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        ByteArrayOutputStream outStream = null;
        try {
            url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(2 * 1000);
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
                outStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                byte[] data = outStream.toByteArray();
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
