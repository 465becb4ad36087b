/*
 * Receives the WeChat SDK callback and turns it into a stored authorization code, a toast and, on
 * the handled paths, a closed activity. onCreate builds an API object and hands it the launching
 * intent, and the SDK then calls onResp on this handler. onResp first clears WxLoginUtil's
 * pending-login mark, then branches on errCode and, for successful login responses, on response
 * type.
 */
package com.midato.dictionary.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Compared with resp.getType(); a value of 1 selects the branch that reads SendAuth.Resp.code.
     */
    private static final int RETURN_MSG_TYPE_LOGIN = 1; //登录
    private static final int RETURN_MSG_TYPE_SHARE = 2; //分享
    /**
     * Null until the first successful login response; each later successful login overwrites it.
     */
    public static String code;//可为外部类所访问
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",true);
        // handleIntent parses the intent that started this activity and calls onReq or onResp on
        // this handler.
        api.handleIntent(getIntent(), this);

    }


    @Override
    public void onReq(BaseReq baseReq) {
        // 微信发送请求到第三方应用时，会回调到该方法
    }


    @Override
    public void onResp(BaseResp resp) {
        String result = "";
        // Runs before errCode is checked, so success, cancel, denial and failure all end the 30 s
        // pending window and loginWx can send again at once.
        WxLoginUtil.clearPending();
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = "登录成功";
                switch (resp.getType()) {
                    case RETURN_MSG_TYPE_LOGIN:
                        //保存微信返回的授权码
                        code = ((SendAuth.Resp) resp).code;
                        finish();
                        break;

                    case RETURN_MSG_TYPE_SHARE:
                        finish();
                        break;
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "用户取消";
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "用户拒绝授权";
                finish();
                break;
            default:
                result = "失败";
                finish();
                break;
        }
        // Shown for every errCode; on ERR_OK the text reads as login success even for a share
        // response.
        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
    }
}
