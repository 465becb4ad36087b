/*
 * Shows the membership purchase screen: three plan options priced from SPUser, an agreement
 * checkbox and a pay button. Tapping pay requires the agreement, or else opens AgreementDialog
 * with payAfterWarmUp as the next step. After a 500 ms delay it warms up PayHelper, posts a
 * pay_create order through V2Api and passes the returned fields to JPay's WeChat payment. On
 * success it refreshes the stored login user, broadcasts a VIP refresh, notifies the host activity
 * through VipFragmentCallback and removes itself. The close button, the backdrop and a cancelled
 * payment also remove it.
 */
package com.midato.dictionary.view.frags;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jpay.wxpay.JPay;
import com.midato.dictionary.R;
import com.midato.dictionary.util.AgreementDialog;
import com.midato.dictionary.util.PayHelper;
import com.midato.dictionary.utils.HttpCallback;
import com.midato.dictionary.utils.MyClickSpan;
import com.midato.dictionary.utils.V2Api;
import com.midato.dictionary.utils.VipFragmentCallback;
import com.midato.dictionary.view.WebViewActivity;
import com.midato.dictionary.view.sp.SPUser;

import java.io.IOException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Response;

public class VipFragment extends Fragment {

    /**
     * Shared by getInstance, so the same fragment object is reused and its view fields are
     * reassigned on each onCreateView.
     */
    private static VipFragment instance;
   TextView btnClose;
   TextView txtVipXieyi;
    RadioGroup vipGroup;
    RadioButton vip1;
    RadioButton vip2;
    RadioButton vip3;
    View btnVip;

    CheckBox ckbAgreeVip;
    ConstraintLayout layback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so layout params on the root element of fragment_vip are not
        // resolved against a container.
        View view = inflater.inflate(R.layout.fragment_vip, null);
        btnClose = view.findViewById(R.id.btnClose);
        layback = view.findViewById(R.id.layback);
        btnVip = view.findViewById(R.id.btnVip);
        vipGroup = view.findViewById(R.id.vipGroup);
        vip1 = view.findViewById(R.id.vip1);
        vip2 = view.findViewById(R.id.vip2);
        vip3 = view.findViewById(R.id.vip3);

        vip1.setText(SPUser.vip_a+"元 一年会员");
        vip2.setText(SPUser.vip_b+"元 三年会员");
        vip3.setText(SPUser.vip_c+"元 永久会员");

        txtVipXieyi = view.findViewById(R.id.txtVipXieyi);
        ckbAgreeVip = view.findViewById(R.id.ckbAgreeVip);
        btnVip.setOnClickListener(btnVipOnClickListener);
        btnClose.setOnClickListener(onBackClickListener);
        layback.setOnClickListener(onBackClickListener);

        // A clickable span covers the agreement title. The span carries the key as its tag, and
        // the listener compares that tag to choose which page WebViewActivity opens through the
        // urlId extra.
        setTextHighLightWithClick(txtVipXieyi, "我已阅读并同意《会员服务协议》", new String[]{"会员服务协议"}, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = v.getTag().toString();
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                if(tag.equals("会员服务协议")){
                    intent.putExtra("urlId", "https://app.vendor.example/AppAbout_fuwu.html");
                }
                startActivity(intent);
            }
        });
        // 预热支付SDK
        preWarmWeChatCheck();
        return view;
    }

    /**
     * Creates the fragment on the first call and returns that same object on every later call.
     */
    public static VipFragment getInstance(){
        if(instance == null){
            instance = new VipFragment();
        }
        return instance;
    }

    View.OnClickListener btnVipOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        // With the box unchecked, AgreementDialog receives the checkbox and payAfterWarmUp so that
        // payment can continue from the dialog.
        if(!ckbAgreeVip.isChecked()) {
            AgreementDialog.showVip(getActivity(), ckbAgreeVip, VipFragment.this::payAfterWarmUp);
            return;
        }
        payAfterWarmUp();
        }
    };

    /**
     * 延迟 500ms 后预热支付SDK并启动支付
     */
    private void payAfterWarmUp() {
        // Posted on the main looper. If the fragment detaches within those 500 ms, getActivity is
        // null and nothing is paid.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (getActivity() == null) return;
            PayHelper.warmUp(getActivity());
            startVipPayment();
        }, 500);
    }

    private void startVipPayment(){
        // 检查是否有权限问题
        if (PayHelper.hasPermissionIssue()) {
            Toast.makeText(getActivity(), "需要授权读取应用列表才能使用微信支付，请在系统设置中授权", Toast.LENGTH_LONG).show();
            PayHelper.clearPermissionError();
            return;
        }
        // Defaults to plan 3, and only vip1 or vip2 being checked picks 1 or 2, so no selection
        // behaves like vip3. Example: with vip2 checked the body sends vip_type 2.
        String vip_type = "3";
        if(Objects.equals(R.id.vip1, vipGroup.getCheckedRadioButtonId())){
            vip_type = "1";
        }else if(Objects.equals(R.id.vip2, vipGroup.getCheckedRadioButtonId())){
            vip_type = "2";
        }
        JSON.parseObject(SPUser.getLoginUser(getActivity()));
        JSONObject body = new JSONObject();
        body.put("channel", "app");
        body.put("vip_type", Integer.parseInt(vip_type));
        // The response is read on the HTTP callback thread, and all UI work is posted back with
        // runOnUiThread.
        V2Api.postFormCompat(getActivity(), "pay_create", body, new HttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject res = JSON.parseObject(response.body().string());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("VipFragment", "开始支付流程，调用warmUpSync");
                        // 同步预热检测
                        PayHelper.warmUpSync(getActivity());
                        Log.i("VipFragment", "warmUpSync完成，hasPermissionIssue=" + PayHelper.hasPermissionIssue());
                        // 检查是否有权限问题
                        if (PayHelper.hasPermissionIssue()) {
                            Log.i("VipFragment", "检测到权限问题，提示用户授权");
                            Toast.makeText(getActivity(), "需要授权读取应用列表才能使用微信支付，请在系统设置中授权", Toast.LENGTH_LONG).show();
                            PayHelper.clearPermissionError();
                            return;
                        }
                    JSONObject data = res == null ? null : res.getJSONObject("data");
                    if (data == null) {
                        // An error reply carries no order: its message, or a generic one, is shown.
                        String msg = res == null ? null : res.getString("msg");
                        if (msg == null || msg.length() <= 0) msg = "下单失败，请稍后重试";
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The six fields go unchanged to toWxPay in this order, and a missing key
                    // passes null for that argument.
                    String appid = data.getString("appid");
                    String partnerid = data.getString("partnerid");
                    String prepayid = data.getString("prepayid");
                    String noncestr = data.getString("noncestr");
                    String timestamp = data.getString("timestamp");
                    String sign = data.getString("sign");
                    JPay.getIntance(getActivity()).toWxPay(appid, partnerid, prepayid, noncestr, timestamp, sign, new JPay.WxPayListener() {
                            @Override
                            public void onPaySuccess() {
                                Log.i("VipFragment", "支付成功回调触发");
                                // 支付成功后刷新用户信息
                                final JSONObject user = JSON.parseObject(SPUser.getLoginUser(getActivity()));
                                if (user != null && user.containsKey("id")) {
                                    refreshLoginUser(user.getString("id"));
                                }
                                // 通知宿主Activity支付成功
                                VipFragmentCallback callback = (VipFragmentCallback) getActivity();
                                if (callback != null) {
                                    callback.fragmentClose(1);
                                }
                                // 关闭会员Fragment
                                closeThisDialog();
                                Toast.makeText(getActivity(),"支付成功，感谢您的支持！", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onPayError(int error_code, String message) {
                                Log.e("VipFragment", "支付失败: " + error_code + " " + message);
                                // 检查是否是权限问题导致的支付失败
                                boolean hasPermission = true;
                                try {
                                    getActivity().getPackageManager().getInstalledPackages(0);
                                } catch (Exception e) {
                                    hasPermission = false;
                                }
                                if (!hasPermission || error_code == 1) {
                                    // 可能是权限问题，提示用户授权
                                    Toast.makeText(getActivity(), "需要授权读取应用列表才能使用微信支付，请在系统设置中授权", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity(),"支付失败>" + error_code + " " + message, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onPayCancel() {
                                Log.i("VipFragment", "支付取消");
                                // A cancelled payment simply closes the screen, with no toast or
                                // callback to the host.
                                closeThisDialog();
                            }
                    });
                    }
                });
            }
        });
    }

    /**
     * Fragment加入时预热微信支付
     */
    private void preWarmWeChatCheck() {
        if (getActivity() == null) return;
        PayHelper.warmUp(getActivity());
    }

    View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeThisDialog();
        }
    };
    private void refreshLoginUser(String userId){
        // Posts user_info with no body. On success the stored login user is replaced with
        // data.user, and a broadcast on ACTION_REFRESH_VIP tells receivers to reload the VIP
        // state. Any parse or missing-field failure is caught and only logged.
        V2Api.postFormCompat(getActivity(), "user_info", null, new HttpCallback(){
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject res = JSON.parseObject(new String(response.body().bytes(), "utf-8"));
                    JSONObject user = res.getJSONObject("data").getJSONObject("user");
                    // 保存最新的用户信息
                    SPUser.setLoginUser(getActivity(), user.toJSONString());
                    // 发送广播通知更新VIP状态
                    if (getActivity() != null) {
                        Intent intent = new Intent("com.midato.dictionary.ACTION_REFRESH_VIP");
                        getActivity().sendBroadcast(intent);
                        Log.i("VipFragment", "VIP刷新广播已发送");
                    }
                } catch (Exception e) {
                    Log.e("VipFragment", "刷新用户信息异常: " + e.getMessage());
                }
            }
        });
    }



    /**
     * commitAllowingStateLoss lets the removal go through even after the activity has saved its
     * state. getActivity must be non-null when this runs.
     */
    private void closeThisDialog(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(this);
        ft.commitAllowingStateLoss();
    }

    /**
     * TextView 部分文字点击事件
     */
    public static void setTextHighLightWithClick(TextView tv, String content, String[] keys, View.OnClickListener listener) {
        //必须要设置才能能点击
        tv.setClickable(true);
        tv.setHighlightColor(Color.TRANSPARENT); //设置点击后的颜色为透明，否则会一直出现高亮
        // LinkMovementMethod routes touches to the clickable spans in the text, and without it
        // taps on the key would do nothing.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString spannableString = new SpannableString(content);
        // Each key is compiled as a regular expression, and only its first match gets a span.
        // Example: 会员服务协议 inside 我已阅读并同意《会员服务协议》 matches from index 8 to 14, so the book-title
        // brackets stay outside the span.
        for (String key : keys) {
            Pattern pattern = Pattern.compile(key);
            Matcher matcher = pattern.matcher(spannableString);
            if (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                spannableString.setSpan(new MyClickSpan(listener, key), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        tv.setText(spannableString);
    }
}
