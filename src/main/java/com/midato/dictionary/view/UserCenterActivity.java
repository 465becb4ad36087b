/*
 * Runs the member-center screen: a profile header, the membership state with plan purchase or
 * renewal, and a paged grid of saved fonts. checkLogin reads the stored login record. It either
 * renders from that record or, when forced, hides both membership layouts and calls
 * refreshLoginUser, which stores the server's fresh record and renders again without forcing. A
 * purchase goes from the button listener through the agreement checkbox, a 500 ms delayed SDK
 * warm-up, server order creation and JPay's toWxPay; success fetches the record again. The saved
 * list arrives from queryCollect on a callback thread, passes through the handler into allFavList,
 * and loadMoreData copies it into the adapter page by page as the scroll view nears its end.
 */
package com.midato.dictionary.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jpay.wxpay.JPay;
import com.midato.dictionary.R;
import com.midato.dictionary.model.entity.DataItemList;
import com.midato.dictionary.util.LoadingUtil;
import com.midato.dictionary.utils.HttpCallback;
import com.midato.dictionary.utils.MyClickSpan;
import com.midato.dictionary.utils.V2Api;
import com.midato.dictionary.view.base.NewBaseRecyclerAdapter;
import com.midato.dictionary.view.sp.SPUser;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * @desc：用户中心页面
 */
public class UserCenterActivity extends AppCompatActivity {
    /** 本页 onResume 会自己发出 VIP 刷新广播；在这个时间窗内收到的广播视为自己发的，直接丢弃，
     *  避免重复走一遍 checkLogin。 */
    private static final long SELF_BROADCAST_WINDOW = 2000;
    /**
     * Set just before this page sends its own refresh broadcast. It starts at 0, so the difference
     * checked in the receiver is huge and no delivery is skipped before this page has broadcast
     * once.
     */
    private long selfBroadcastAt = 0;

    /** VIP 状态刷新广播：收到后重新检查登录/会员状态 */
    private BroadcastReceiver vipRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action delivered here is ignored. The receiver is registered in onCreate
            // and unregistered in onDestroy, so it also reacts while another page is in front.
            if ("com.midato.dictionary.ACTION_REFRESH_VIP".equals(intent.getAction())) {
                android.util.Log.i("UserCenterActivity", "收到VIP状态刷新广播");
                // 本页自己在 2 秒内刚发的广播 → 跳过
                if (System.currentTimeMillis() - selfBroadcastAt < SELF_BROADCAST_WINDOW) {
                    android.util.Log.i("UserCenterActivity", "（本页自己发的广播 —— 跳过，查询已在进行中 ✓）");
                    return;
                }
                // A broadcast from elsewhere takes the forced path, checkLogin(true), so both
                // membership layouts stay hidden until the server answers. Example: this page
                // sends at t=10000; a delivery at t=10050 gives 50 < 2000 and is dropped, while
                // one at t=12500 gives 2500 and triggers a re-check.
                checkLogin();
            }
        }
    };

    /**
     * Widgets come in two parallel sets: the plain-named ones and the ones ending in 2. checkLogin
     * configures the suffixed radio buttons together with layAddVip when the stored user is
     * already a member.
     */
    CheckBox ckbAgreeVip,ckbAgreeVip2;
    ImageView iv_head,iv_head2;
    TextView tv_name,tv_name2;
    TextView tvPaymentRecord;
    TextView tvPaymentRecord2;
    TextView txtVipXieyi,txtVipXieyi2;

    /**
     * Holds the expiry line written by checkLogin from vip_at.
     */
    TextView txtTime;

    /**
     * Read on an item tap to choose the single character sent to the detail page as "name", with
     * selectedNoCache as the index into it. Both are also kept across instance-state save and
     * restore.
     */
    String cacheContent="";
    int selectedNoCache = 0;//相同的名字第几个
    /**
     * The adapter holds only the first displayedCount entries of allFavList, which holds the full
     * result of the last collect_list query.
     */
    RecyclerView rclList;
    NewBaseRecyclerAdapter<DataItemList> dataItemAdapter;
    private ArrayList<DataItemList> allFavList = new ArrayList<>();

    // 懒加载相关变量
    private int displayedCount = 0;
    /**
     * Upper bound on how many items one loadMoreData step moves from allFavList into the adapter.
     */
    private static final int PAGE_SIZE = 18;

    /**
     * The three buttons in each group map by position to vip_type 1, 2 and 3 in startVipPayment.
     */
    RadioButton vip1,vip2,vip3,vip1_2,vip2_2,vip3_2;
    RadioGroup vipGroup,vipGroup2;

    /**
     * checkLogin shows exactly one of layVip and layNoVip, except during a forced refresh, when
     * both are hidden until refreshLoginUser renders again.
     */
    View layVip,layNoVip,layAddVip,btnVip;
    /**
     * Filled by checkLogin or lazily by queryCollect from the stored login record, and restored
     * from saved state.
     */
    String userId;
    View btnLogout;
    ImageView ivBack;

    /**
     * Ad extras from the launching intent, passed unchanged to the detail page. They become null
     * when the intent lacks them, but "" after a restore without saved values.
     */
    String adImgURL = "";
    String adLinkURL = "";
    String adOpen = "";
    View btnVip2;

    /**
     * Every return to the page queries the server for membership again and tells other receivers
     * to refresh.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 重新检查登录状态，并广播 VIP 刷新
        checkVipThenBroadcast();
    }
    /** 检查登录后广播 VIP 刷新 */
    private void checkVipThenBroadcast() {
        // checkLogin runs first, so this page's own server query is already under way when the
        // broadcast goes out; that is why the echo of it can be skipped.
        checkLogin();
        try {
            // The time is stored before sending, so this page's own delivery, which arrives later
            // on the main thread, falls inside the two-second window.
            selfBroadcastAt = System.currentTimeMillis();   // 记录：本页即将发一个广播，回来就是自己
            sendBroadcast(new Intent("com.midato.dictionary.ACTION_REFRESH_VIP"));
            android.util.Log.i("UserCenterActivity", "已广播 VIP 状态刷新（本次访问）");
        } catch (Exception e) {
            android.util.Log.e("UserCenterActivity", "广播 VIP 刷新失败: " + e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById below; the receiver is registered
        // right after so that refreshes sent after a login are not missed.
        setContentView(R.layout.activity_user_center);
        // 预热微信支付 SDK
        com.midato.dictionary.util.PayHelper.warmUp(this);
        // 启动时立即注册VIP刷新广播，确保登录完成后能收到更新
        IntentFilter filter = new IntentFilter("com.midato.dictionary.ACTION_REFRESH_VIP");
        // 内部广播，不导出
        registerReceiver(vipRefreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // 获取传递过来的广告信息
        adImgURL = getIntent().getStringExtra("adImgURL");
        // getStringExtra returns null for an absent extra, and these values are forwarded as they
        // are when an item is tapped.
        adLinkURL = getIntent().getStringExtra("adLinkURL");
        adOpen = getIntent().getStringExtra("adOpen");

        iv_head = findViewById(R.id.iv_head);
        tv_name = findViewById(R.id.tv_name);
        tvPaymentRecord = findViewById(R.id.tv_payment_record);
        iv_head2 = findViewById(R.id.iv_head2);
        tv_name2 = findViewById(R.id.tv_name2);
        tvPaymentRecord2 = findViewById(R.id.tv_payment_record2);
        btnVip = findViewById(R.id.btnVip);
        btnVip2 = findViewById(R.id.btnVip2);
        vip1 = findViewById(R.id.vip1);
        vip2 = findViewById(R.id.vip2);
        vip3 = findViewById(R.id.vip3);
        vip1_2 = findViewById(R.id.vip1_2);
        vip2_2 = findViewById(R.id.vip2_2);
        vip3_2 = findViewById(R.id.vip3_2);

        // Both radio groups show the same three prices, taken from SPUser's static values.
        vip1.setText(SPUser.vip_a+"元 一年会员");
        vip2.setText(SPUser.vip_b+"元 三年会员");
        vip3.setText(SPUser.vip_c+"元 永久会员");

        vip1_2.setText(SPUser.vip_a+"元 一年会员");
        vip2_2.setText(SPUser.vip_b+"元 三年会员");
        vip3_2.setText(SPUser.vip_c+"元 永久会员");


        layVip = findViewById(R.id.layVip);
        layNoVip = findViewById(R.id.layNoVip);
        layAddVip = findViewById(R.id.layAddVip);

        vipGroup = findViewById(R.id.vipGroup);
        vipGroup2 = findViewById(R.id.vipGroup2);

        txtTime = findViewById(R.id.txtTime);
        btnLogout = findViewById(R.id.btnLogout);
        ivBack = findViewById(R.id.iv_back);


        txtVipXieyi = findViewById(R.id.txtVipXieyi);
        ckbAgreeVip = findViewById(R.id.ckbAgreeVip);
        txtVipXieyi2 = findViewById(R.id.txtVipXieyi2);
        ckbAgreeVip2 = findViewById(R.id.ckbAgreeVip2);

        // The back arrow only closes the page; no state is saved beyond what the activity
        // lifecycle does.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        // Both purchase buttons share one listener, which tells them apart by view id to pick the
        // matching checkbox and radio group.
        btnVip.setOnClickListener(btnVipOnClickListener);
        btnVip2.setOnClickListener(btnVipOnClickListener);
        btnLogout.setOnClickListener(btnLogoutListener);
        // Both payment-record links are made visible, underlined and routed to the same
        // login-checked click listener.
        bindPayRecordLink(tvPaymentRecord);
        bindPayRecordLink(tvPaymentRecord2);


        // Only the bracketed title inside this sentence becomes clickable; the rest stays plain
        // text.
        String userxieyi = "我已阅读并同意《会员服务协议》";
        setTextHighLightWithClick(txtVipXieyi, userxieyi, new String[]{"会员服务协议"},new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener compares the clicked view's tag with the keyword. If they differ,
                // WebViewActivity still opens, but without a urlId extra.
                String sTag=v.getTag().toString();
                Intent i = new Intent(UserCenterActivity.this, WebViewActivity.class);
                if(sTag.equals("会员服务协议")){
                    i.putExtra("urlId","https://docs.example/AppAbout_fuwu.html");
                }
                startActivity(i);

            }
        });
        // Same clickable agreement text for the second purchase form, with an identical handler.
        setTextHighLightWithClick(txtVipXieyi2, userxieyi, new String[]{"会员服务协议"},new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sTag=v.getTag().toString();
                Intent i = new Intent(UserCenterActivity.this, WebViewActivity.class);
                if(sTag.equals("会员服务协议")){
                    i.putExtra("urlId","https://docs.example/AppAbout_fuwu.html");
                }
                startActivity(i);

            }
        });

        // When fastjson yields null for the stored record, an empty object stands in, so the id
        // and nickname read as null and print as "null" in the labels.
        JSONObject user= JSON.parseObject(SPUser.getLoginUser(UserCenterActivity.this));
        if(user==null){
            user=new JSONObject();
        }
        String nickname=user.getString("nickname");
        String uid=user.getString("id");
        tv_name.setText("("+uid+")"+nickname);
        tv_name2.setText("("+uid+")"+nickname);
        // The avatar loads into both headers only when headimg is non-empty. Disk caching is off,
        // so an image changed at the same URL is fetched again; the memory cache stays in use.
        if(StringUtils.isNotEmpty(user.getString("headimg"))){
            Glide .with(UserCenterActivity.this ).asBitmap()
                    .load(user.getString("headimg"))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .into( iv_head );
            Glide .with(UserCenterActivity.this ).asBitmap()
                    .load(user.getString("headimg"))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .into( iv_head2 );

        }

        // initAdapter must run before setAdapter below, because it creates dataItemAdapter.
        rclList = findViewById(R.id.rcl_list);
        initAdapter();
        // The starting column count is 3, or 5 on tablets. Moving items between spans lets the
        // grid rebalance as images of different heights finish loading.
        StaggeredGridLayoutManager layoutManager=new StaggeredGridLayoutManager(getSpanCount(),
                StaggeredGridLayoutManager.VERTICAL);
        layoutManager . setGapStrategy (StaggeredGridLayoutManager . GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS );

        rclList.setLayoutManager(layoutManager);
        rclList.setHasFixedSize(false);
        // Keeps up to 200 off-screen item views bound, so scrolling back does not rebind and
        // reload their images.
        rclList.setItemViewCacheSize(200);// 每个Item缓存数量
        // The outer NestedScrollView does the scrolling, so paging is driven by its scroll
        // listener below rather than by the RecyclerView.
        rclList.setNestedScrollingEnabled(false);
        rclList.setAdapter(dataItemAdapter);

        NestedScrollView scview = findViewById(R.id.scview);
        // 滚动监听，实现懒加载
        scview.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // 检查是否到达底部
                View child = v.getChildAt(0);
                if (child == null) return;

                // diff is the number of pixels left below the viewport. Example: content 5000,
                // scrollY 3800, viewport 1000 gives 200, which is under 300, so the next page
                // loads if items remain.
                int diff = child.getHeight() - scrollY - v.getHeight();
                if (diff < 300 && displayedCount < allFavList.size()) {
                    loadMoreData();
                }
            }
        });
        // Only this call requests the list; later pages come from allFavList in memory.
        queryCollect();


    }
    /** 延迟 500ms 预热支付 SDK 后再发起支付：先创建订单拿参数，再 warmUpSync，最后调 toWxPay。 */
    private void startVipPaymentWithWarmUp(View btn) {
        // Runs on the main looper after 500 ms: the SDK warm-up starts, then the order request.
        // The button is passed along so the right plan group is read.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            com.midato.dictionary.util.PayHelper.warmUp(UserCenterActivity.this);
            startVipPayment(btn);
        }, 500);
    }

    /**
     * Used when the agreement box is unticked; the payment path runs only from the dialog's
     * callback.
     */
    private void showVipAgreementDialog(CheckBox ckbAgree, final View btn) {
        com.midato.dictionary.util.AgreementDialog.showVip(this, ckbAgree,
                () -> startVipPaymentWithWarmUp(btn));
    }

    private void startVipPayment(View btn) {
        // A pending permission problem stops the purchase before any order is created. The flag is
        // cleared, so the next tap checks again.
        if (com.midato.dictionary.util.PayHelper.hasPermissionIssue()) {
            Toast.makeText(UserCenterActivity.this,
                    "需要授权读取应用列表才能使用微信支付，请在系统设置中授权", Toast.LENGTH_LONG).show();
            com.midato.dictionary.util.PayHelper.clearPermissionError();
            return;
        }

        String vipType;
        // The plan is read from the group matching the pressed button. Anything other than the
        // first two buttons, including nothing checked (-1), becomes "3". Example: vip2 checked
        // with btnVip pressed gives "2".
        if (Objects.equals(btn.getId(), R.id.btnVip)) {
            if (Objects.equals(R.id.vip1, vipGroup.getCheckedRadioButtonId())) {
                vipType = "1";
            } else if (Objects.equals(R.id.vip2, vipGroup.getCheckedRadioButtonId())) {
                vipType = "2";
            } else {
                vipType = "3";
            }
        } else {
            if (Objects.equals(R.id.vip1_2, vipGroup2.getCheckedRadioButtonId())) {
                vipType = "1";
            } else if (Objects.equals(R.id.vip2_2, vipGroup2.getCheckedRadioButtonId())) {
                vipType = "2";
            } else {
                vipType = "3";
            }
        }
        // The id is read again from the stored login record for the post-payment refresh. A
        // logged-out user has none; the server then refuses the order below.
        JSONObject loginUser = JSON.parseObject(SPUser.getLoginUser(UserCenterActivity.this));
        // Captured as final so onPaySuccess can pass it to refreshLoginUser after the payment.
        final String userId = loginUser == null ? null : loginUser.getString("id");

        // The order request carries only the channel and the plan number as an integer.
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("channel",  "app");
        jsonObject.put("vip_type",  Integer.parseInt(vipType));

        V2Api.postFormCompat(UserCenterActivity.this, "pay_create", jsonObject, new HttpCallback(){
            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try{
                    // The body is parsed on the callback thread. The SDK call and every UI change
                    // go through runOnUiThread.
                    JSONObject payInfo = JSON.parseObject(response.body().string());
                    runOnUiThread(() -> {
                        // 在主线程同步完成 SDK 预热，再调起微信支付
                        com.midato.dictionary.util.PayHelper.warmUpSync(UserCenterActivity.this);
                        if (com.midato.dictionary.util.PayHelper.hasPermissionIssue()) {
                            Toast.makeText(UserCenterActivity.this,
                                    "需要授权读取应用列表才能使用微信支付，请在系统设置中授权",
                                    Toast.LENGTH_LONG).show();
                            com.midato.dictionary.util.PayHelper.clearPermissionError();
                            return;
                        }
                        // A successful reply carries the six signed fields for toWxPay under data.
                        JSONObject data = payInfo == null ? null : payInfo.getJSONObject("data");
                        if (data == null) {
                            // An error reply carries no order: its message, or a generic one, is shown.
                            String msg = payInfo == null ? null : payInfo.getString("msg");
                            if (msg == null || msg.length() <= 0) msg = "下单失败，请稍后重试";
                            Toast.makeText(UserCenterActivity.this, msg, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        JPay.getIntance(UserCenterActivity.this).toWxPay(
                                data.getString("appid"), data.getString("partnerid"),
                                data.getString("prepayid"), data.getString("noncestr"),
                                data.getString("timestamp"), data.getString("sign"),
                                new JPay.WxPayListener() {
                                    @Override
                                    public void onPaySuccess() {
                                        Toast.makeText(UserCenterActivity.this, "支付成功，感谢您的支持！", Toast.LENGTH_SHORT).show();
                                        // Re-fetches the record after payment, so the member
                                        // layout and expiry show the new state once the server
                                        // answers.
                                        refreshLoginUser(userId);
                                    }

                                    @Override
                                    public void onPayError(int error_code, String message) {
                                        // getInstalledPackages is called as a probe. If it throws,
                                        // or error_code is 1, the permission message is shown;
                                        // otherwise the code and message are shown, such as
                                        // "支付失败>-2 msg" for code -2.
                                        boolean hasPermission = false; try { getPackageManager().getInstalledPackages(0); hasPermission = true; } catch (Exception ignored) {}
                                        if (hasPermission && (error_code != 1)) {
                                            Toast.makeText(UserCenterActivity.this, "支付失败>" + error_code+" "+message, Toast.LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(UserCenterActivity.this, "需要授权读取应用列表才能使用微信支付，请在系统设置中授权", Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onPayCancel() {
                                    }
                                });
                    });
                } catch (Exception e) {
                    // 响应无法解析：清除本地登录态并关闭页面，让用户重新登录
                    runOnUiThread(() -> {
                        // Any exception here, including a missing body or a reply that fails to
                        // parse, clears the stored login and closes the page.
                        SPUser.clearLoginUser(UserCenterActivity.this);
                        finish();
                    });
                }
            }
        });
    }


    View.OnClickListener btnVipOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The checkbox is chosen by the clicked button's id: btnVip pairs with ckbAgreeVip,
            // and every other button with ckbAgreeVip2.
            CheckBox ckb = Objects.equals(v.getId(),R.id.btnVip) ? ckbAgreeVip : ckbAgreeVip2;

            // Unticked agreement goes through the dialog; a ticked one goes straight to the
            // delayed payment.
            if (!ckb.isChecked()) {
                showVipAgreementDialog(ckb, v);
                return;
            }

            // 创建订单拿支付参数，回调里 warmUpSync 后再 toWxPay
            startVipPaymentWithWarmUp(v);
        }
    };

    private void initAdapter(){

        // The adapter starts empty and is filled only by loadMoreData or a state restore.
        dataItemAdapter = new NewBaseRecyclerAdapter<DataItemList>(new ArrayList(),R.layout.fav_list) {

            @Override
            protected void convert(BaseViewHolder helper, final DataItemList item) {
                super. convert (helper,item);
                // Registers the close button, so its taps reach the item-child listener below
                // instead of the row listener.
                helper.addOnClickListener( R.id.btnClose );
                String pic_img= item.getImg();
                String pic_name= item.getName();

                ImageView iv_pic = helper.getView( R.id.iv_pic );
                TextView tv_name = helper.getView( R.id.tv_name );

                tv_name.setText(pic_name);

                    // Caches the image on disk. The custom target re-lays out the row once the
                    // drawable is set, so the staggered grid can take the new height.
                    Glide.with(UserCenterActivity.this).load(pic_img)
                            .diskCacheStrategy( DiskCacheStrategy.ALL)
                            .into(new DrawableImageViewTarget(iv_pic) {
                                @Override
                                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                    super.onResourceReady(resource, transition);
                                    // 图片加载完成后，强制 Item 重新布局
                                    helper.itemView.requestLayout();
                                }
                            });
            }
        };

        dataItemAdapter . setOnItemChildClickListener ( new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
                // The item is fetched at tap time and captured, because its position may change
                // before the dialog is confirmed.
                final DataItemList dataItemList = (DataItemList) adapter.getItem(position);


                switch ( view.getId ()){
                    case  R.id.btnClose:
                        // Only the positive button sends collect_delete with the item's favorite
                        // id; the negative button just closes the dialog.
                        new AlertDialog.Builder(UserCenterActivity.this)
                                .setMessage("确定要删除吗？")
                                .setNegativeButton("否",null)
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        JSONObject jsonObject=new JSONObject();
                                        jsonObject.put("id",  dataItemList.getFavId());
                                        V2Api.postFormCompat(UserCenterActivity.this, "collect_delete", jsonObject, new HttpCallback(){
                                            @Override
                                            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                                                // 响应为空或不是 JSON 时按删除失败处理
                                                String body = "";
                                                // The body is read on the callback thread. A failed
                                                // read leaves the empty body, which ends in the
                                                // failure branch.
                                                if (response != null && response.body() != null) {
                                                    try { body = response.body().string(); } catch (Exception ignored) {}
                                                }
                                                JSONObject rj;
                                                try { rj = JSON.parseObject(body); }
                                                catch (Exception parseErr) { rj = null; }
                                                final JSONObject finalRj = rj;
                                                runOnUiThread(() -> {
                                                    // A reply that is missing or fails to parse counts
                                                    // as code -1; any non-zero code shows the server
                                                    // message or a generic one.
                                                    int code = (finalRj != null) ? finalRj.getIntValue("code") : -1;
                                                    if (code != 0) {
                                                        String msg = (finalRj == null) ? null : finalRj.getString("msg");
                                                        if (msg == null || msg.length() <= 0) msg = "删除失败，请稍后重试";
                                                        Toast.makeText(UserCenterActivity.this, msg, Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }
                                                    // Only code 0 removes the row, wherever that
                                                    // item stands now; earlier deletions may have
                                                    // moved it since the close button was tapped.
                                                    int at = dataItemAdapter.getData().indexOf(dataItemList);
                                                    // indexOf locates the item by equality in the
                                                    // adapter's current data; when it is no longer
                                                    // there, nothing is removed.
                                                    if (at >= 0) dataItemAdapter.remove(at);
                                                    Toast.makeText(UserCenterActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                                });
                                            }
                                        });
                                    }
                                }).show();
                        break;
                }
            }
        });



        // A row tap opens the detail page with the item's fields plus the ad extras.
        dataItemAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                DataItemList dataItem = (DataItemList) adapter.getItem(position);

                // 打开新页面
                Intent intent = new Intent(UserCenterActivity.this, ImageCheckBigActivity.class);

                intent.putExtra("pic_img", dataItem.getImg());
                intent.putExtra("pic_imgb", dataItem.getImgb());
                intent.putExtra("pic_name", dataItem.getName());
                intent.putExtra("pic_font", dataItem.getFont());
                intent.putExtra("pic_h",dataItem.getH());
                intent.putExtra("pic_favId",dataItem.getFavId());
                intent.putExtra("hanzi",dataItem.getHanzi());
                String cNamecontent ="";
                // A one-character cacheContent is sent whole; otherwise the character at
                // selectedNoCache is sent when in range, else "". Example: "永字" with index 1 sends
                // "字".
                if(cacheContent.length()==1){
                    cNamecontent = cacheContent;
                }else{
                    if(cacheContent.length()>selectedNoCache){
                        cNamecontent =String.valueOf(cacheContent.charAt(selectedNoCache));
                    }
                }


                intent.putExtra( "name",cNamecontent);
                intent.putExtra("adImgURL", adImgURL);
                intent.putExtra("adLinkURL", adLinkURL);
                intent.putExtra("adOpen", adOpen);



                startActivity(intent);
            }
        });

    }


    /**
     * Built during field setup on the main thread, so it handles messages on the main looper;
     * queryCollect hands its parsed list here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 在主线程更新UI
            try {
                // Messages not carrying a list only hide the loading indicator.
                if (msg.obj instanceof ArrayList) {
                    ArrayList<DataItemList> favList = (ArrayList<DataItemList>) msg.obj;

                    // 更新全部数据
                    allFavList.clear();
                    allFavList.addAll(favList);
                    // Resetting to 0 makes loadMoreData replace the adapter data with the first
                    // page instead of appending.
                    displayedCount = 0;

                    // 加载第一页数据到适配器
                    loadMoreData();
                }
                // 手动关闭Loading
                LoadingUtil.hide();
            } catch (Exception e) {
                Log.e("UserCenterActivity", "Handler处理消息异常: " + e.getMessage());
                e.printStackTrace();
                // 确保Loading被关闭
                LoadingUtil.hide();
                Toast.makeText(UserCenterActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
            }
        }
    };



    android.view.View.OnClickListener  openPayRecordClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {
            // 必须有效登录才进入订单页
            if (!V2Api.isLogin(UserCenterActivity.this)) {
                // An invalid login re-renders from the local record without a request.
                // checkLogin(false) also clears a stored record that has no token; the record link
                // stays visible.
                Toast.makeText(UserCenterActivity.this, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show();
                checkLogin(false);
                ensurePayRecordVisible();
                return;
            }
            Intent i = new Intent(UserCenterActivity.this, OrderListActivity.class);
            startActivity(i);
        }
    };

    View.OnClickListener btnLogoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The V2Api session is ended first; then the stored user is cleared and the page
            // closes.
            V2Api.logout(UserCenterActivity.this);

            SPUser.setLoginUser(UserCenterActivity.this, null);
            UserCenterActivity.this.finish();
        }
    };


    /**
     * 查询用户所有的收藏字体列表
     */
    private void queryCollect() {
        // 添加异常处理，防止整个方法执行异常
        try {
            //获取用户id
            if (userId == null || userId.isEmpty()) {
                // userId may still be empty if checkLogin has not set it, so it is read lazily
                // from the stored record.
                try {
                    JSONObject user = JSON.parseObject(SPUser.getLoginUser(UserCenterActivity.this));
                    if (user != null) {
                        userId = user.getString("id");
                    }
                } catch (Exception e) {
                    Log.w("UserCenterActivity", "读本地登录信息失败: " + e.getMessage());
                }
            }

            // Without an id no request is sent.
            if (userId == null || userId.isEmpty()) {
                Log.e("UserCenterActivity", "用户ID为空，无法查询收藏");
                return;
            }

            //发起网络请求
            V2Api.postFormCompat(UserCenterActivity.this, "collect_list", null, new HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("UserCenterActivity", "网络请求失败: " + e.getMessage());
                    runOnUiThread(() -> {
                        Toast.makeText(UserCenterActivity.this, "网络连接失败，请检查网络", Toast.LENGTH_SHORT).show();
                        LoadingUtil.hide();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A missing response or body becomes an IOException, so the catch below
                        // shows the failure toast.
                        if (response == null || response.body() == null) throw new IOException("网络响应为空");
                        String res = new String(response.body().bytes(), "utf-8");
                        JSONObject result = JSON.parseObject(res);
                        if (result == null) throw new JSONException("JSON解析失败");

                        int code = result.getIntValue("code");
                        // For non-zero codes, 401 is shown and triggers a forced re-check only
                        // when the local login is also invalid; any other code is shown directly.
                        if (code != 0) {
                            String msg = result.getString("msg");
                            if (msg == null || msg.length() == 0) msg = "获取收藏列表失败";
                            Log.e("UserCenterActivity", "collect_list 失败 code=" + code + " msg=" + msg);
                            final String finalMsg = msg;
                            // code=401 且本地确已未登录时才提示并刷新登录态
                            runOnUiThread(() -> {
                                if (code == 401) {
                                    if (!V2Api.isLogin(UserCenterActivity.this)) {
                                        Toast.makeText(UserCenterActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                                        checkLogin();
                                    }
                                } else {
                                    Toast.makeText(UserCenterActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                                }
                                LoadingUtil.hide();
                            });
                            return;
                        }

                        // 成功：从data.list取数据
                        JSONObject data = result.getJSONObject("data");
                        // A missing data object or list yields an empty list, which still goes to
                        // the handler and clears the grid.
                        JSONArray dataList = (data == null) ? null : data.getJSONArray("list");

                    ArrayList<DataItemList> favList = new ArrayList<>();

                    if (dataList != null) {
                        // 处理数据
                        for (int i = 0; i < dataList.size(); i++) {
                            JSONObject item = dataList.getJSONObject(i);
                            if (item != null) {
                                DataItemList dataItem = new DataItemList();

                                // h 可能为空或非数字
                                String h = item.getString("h");
                                // isDigits accepts only non-empty strings of digits: "12" gives
                                // 12, while null, "", "-3" or "1.5" give 0. A digit string past
                                // the int range makes parseInt throw, and the whole list fails.
                                if(NumberUtils.isDigits(h)){
                                    dataItem.setH(Integer.parseInt(h));
                                }else{
                                    dataItem.setH(0);
                                }

                                // img and imgb both come from imgpath.
                                String imgpath = item.getString("imgpath");
                                dataItem.setImg(imgpath);

                                dataItem.setImgb(item.getString("imgpath"));
                                dataItem.setName(item.getString("name"));
                                dataItem.setHanzi(item.getString("hanzi"));
                                dataItem.setFavId(item.getString("id"));
                                dataItem.setKey(item.getString("key"));

                                favList.add(dataItem);
                            }
                        }
                    }

                    // 使用Message传递数据，在主线程更新UI
                    Message msgObj = handler.obtainMessage();
                    // The list goes to the main-thread handler, which also hides the loading
                    // indicator.
                    msgObj.obj = favList;
                    msgObj.sendToTarget();

                } catch (Exception e) {
                    // Any exception from reading or parsing shows a toast and hides the loading
                    // indicator on the main thread.
                    Log.e("UserCenterActivity", "查询收藏异常: " + e.getMessage());
                    e.printStackTrace();
                    // 确保在主线程关闭Loading
                    runOnUiThread(() -> {
                        Toast.makeText(UserCenterActivity.this, "获取收藏列表失败", Toast.LENGTH_SHORT).show();
                        LoadingUtil.hide();
                    });
                }
                }
            });
        } catch (Exception e) {
            // Catches failures that happen before the request is handed to V2Api.
            Log.e("UserCenterActivity", "查询收藏初始化异常: " + e.getMessage());
            e.printStackTrace();
            runOnUiThread(() -> {
                Toast.makeText(UserCenterActivity.this, "查询失败，请重试", Toast.LENGTH_SHORT).show();
                LoadingUtil.hide();
            });
        }
    }

    /**
     * 懒加载更多数据
     */
    private void loadMoreData() {
        // Nothing happens once every item is shown, so repeated scroll events near the bottom are
        // harmless.
        if (displayedCount >= allFavList.size()) {
            return;
        }

        // 计算要加载的数据范围
        int startIndex = displayedCount;
        // Example: 40 items with 36 shown gives end = min(54, 40) = 40, so a 4-item page.
        int endIndex = Math.min(displayedCount + PAGE_SIZE, allFavList.size());

        // 从全部数据中获取当前页数据
        ArrayList<DataItemList> pageData = new ArrayList<>(allFavList.subList(startIndex, endIndex));

        // 如果是首次加载，设置数据；否则追加数据
        if (displayedCount == 0) {
            // displayedCount 0 replaces the data; any other value appends. The copied page is not
            // a subList view, so later changes to allFavList do not reach the adapter.
            dataItemAdapter.setNewData(pageData);
        } else {
            dataItemAdapter.addData(pageData);
        }

        // 更新已显示的数量
        displayedCount = endIndex;

        // 检查内容高度，如果内容高度小于屏幕高度自动加载更多
        rclList.post(() -> {
            // Runs after the next layout pass, so heights include the new items. The check repeats
            // until the content overflows the viewport or the list runs out.
            checkAndAutoLoadMore();
        });
    }

    /**
     * 检查内容高度并自动加载更多数据
     * 如果内容高度小于屏幕高度，继续加载数据直到填满屏幕
     */
    private void checkAndAutoLoadMore() {
        // Compares the scroll view's child against the scroll view itself; a missing view or child
        // stops the check.
        NestedScrollView scrollView = findViewById(R.id.scview);
        if (scrollView == null) {
            return;
        }

        View content = scrollView.getChildAt(0);
        if (content == null) {
            return;
        }

        int contentHeight = content.getHeight();
        int scrollViewHeight = scrollView.getHeight();

        // 如果内容高度小于屏幕高度，且还有更多数据，继续加载
        if (contentHeight <= scrollViewHeight && displayedCount < allFavList.size()) {
            loadMoreData();
        }
    }

    private void bindPayRecordLink(TextView payRecordView) {
        // A null view is skipped; the underline flag is added to the existing paint flags.
        if (payRecordView == null) return;
        payRecordView.setVisibility(android.view.View.VISIBLE);
        payRecordView.setPaintFlags(payRecordView.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        payRecordView.setOnClickListener(openPayRecordClickListener);
    }

    private void ensurePayRecordVisible() {
        // Keeps both record links visible in every membership state.
        if (tvPaymentRecord != null) {
            tvPaymentRecord.setVisibility(android.view.View.VISIBLE);
        }
        if (tvPaymentRecord2 != null) {
            tvPaymentRecord2.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * 向服务器强制加载用户VIP信息
     * @param userId 用户ID
     */
    private void refreshLoginUser(String userId) {
        V2Api.postFormCompat(UserCenterActivity.this, "user_info", null, new HttpCallback(){
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A missing body, failed parse, or missing data or user object all end in the
                    // catch, which keeps the old stored record.
                    JSONObject json = JSON.parseObject(new String(response.body().bytes(), "utf-8"));
                    JSONObject user = json.getJSONObject("data").getJSONObject("user");

                    // 成功：更新缓存 + 刷新时间戳 + 主线程刷新UI
                    SPUser.setLoginUser(UserCenterActivity.this, user.toJSONString());
                    // Stores the refresh time together with the fresh record.
                    SPUser.setVipRefreshTime(UserCenterActivity.this);
                    // Renders without forcing, so this does not loop back into another server
                    // request.
                    runOnUiThread(() -> checkLogin(false));

                } catch (Exception e) {
                    // 失败：不清空缓存，用本地缓存的会员信息重渲染UI
                    runOnUiThread(() -> {
                        android.util.Log.w("UserCenterActivity",
                                "强查会员失败 → 退回本地缓存显示: " + e.getMessage());
                        // Falls back to the stored record; a second failure is only logged.
                        try { checkLogin(false); }
                        catch (Exception ex) { android.util.Log.e("UserCenterActivity", "退回本地缓存渲染也失败: " + ex.getMessage()); }
                    });
                }
            }

            // On network failure the stored record is shown again, bringing back the layouts
            // hidden by the forced refresh.
            @Override
            public void onFailure(Call call, IOException e) {
                // 网络失败同样退回本地缓存显示，让强查时隐藏的布局重新出现
                runOnUiThread(() -> checkLogin(false));
            }
        });
    }


    /**
     * 检查用户登录状态并更新会员信息UI（向服务器强取最新VIP信息）
     */
    private void checkLogin() {
        // The no-argument form always forces a server query.
        checkLogin(true);
    }

    /**
     * @param forceRefresh true=向服务器强取最新VIP/到期；
     *                     false=只用本地会员信息渲染，不发请求
     */
    private void checkLogin(boolean forceRefresh) {
        try {
            // The stored record is a JSON string; null or empty means logged out.
            String user = SPUser.getLoginUser(UserCenterActivity.this);

            // 本地有登录记录 但 没有 v2 令牌 → 视为未登录
            if (user != null && !user.isEmpty() && !V2Api.isLogin(UserCenterActivity.this)) {
                // A stored record without a V2Api token is cleared and treated as logged out.
                android.util.Log.w("UserCenterActivity", "本地有登录记录但没有 v2 令牌 → 视为未登录");
                SPUser.clearLoginUser(UserCenterActivity.this);
                user = "";
            }

            // When logged out, only the purchase layout shows.
            if (user == null || user.isEmpty()) {
                // 未登录时显示"开通会员"界面
                layNoVip.setVisibility(View.VISIBLE);
                layVip.setVisibility(View.GONE);
                // 未登录也显示支付流水入口
                ensurePayRecordVisible();
                return;
            }

            // 解析用户信息
            JSONObject jsonObject = JSON.parseObject(user);
            // A record that parses to null is cleared, and the page shows the logged-out layout.
            if (jsonObject == null) {
                // 解析失败：清掉坏掉的本地缓存 → 纠正为未登录态
                SPUser.clearLoginUser(UserCenterActivity.this);
                layNoVip.setVisibility(View.VISIBLE);
                layVip.setVisibility(View.GONE);
                ensurePayRecordVisible();
                return;
            }

            userId = jsonObject.getString("id");
            // A record without an id is also cleared and treated as logged out.
            if (userId == null || userId.isEmpty()) {
                // 本地有登录痕迹但 id 异常：清掉坏缓存 → 纠正为未登录态
                SPUser.clearLoginUser(UserCenterActivity.this);
                layNoVip.setVisibility(View.VISIBLE);
                layVip.setVisibility(View.GONE);
                ensurePayRecordVisible();
                return;
            }

            // Both layouts stay hidden until refreshLoginUser renders again with forceRefresh
            // false.
            if (forceRefresh) {
                // 两组都隐藏：强取真实会员信息期间不显示旧数据
                layVip.setVisibility(View.GONE);
                layNoVip.setVisibility(View.GONE);
                android.util.Log.i("UserCenterActivity", "查询会员信息（本页不缓存，每次访问都查）");
                refreshLoginUser(userId);
            } else {
                // A vip value above 0 means member; null, 0 or negative shows the purchase layout.
                Integer vip = jsonObject.getInteger("vip");
                if (vip != null && vip > 0) {
                    layNoVip.setVisibility(View.GONE);
                    layVip.setVisibility(View.VISIBLE);
                    ensurePayRecordVisible();

                    String vipAt = jsonObject.getString("vip_at");
                    // The string "9999" marks a membership with no end, which hides the renewal
                    // block.
                    if (Objects.equals(vipAt, "9999")) {
                        txtTime.setText("到期时间：不限时间");
                        layAddVip.setVisibility(View.GONE);
                    } else {
                        // StrToDate expects "yyyy-MM-dd HH:mm:ss". A null result shows an unknown
                        // expiry and leaves the renewal block as it was.
                        Date date = StrToDate(vipAt);
                        if (date != null) {
                            // 会员到期剩余天数
                            long days = (date.getTime() - System.currentTimeMillis()) / (1000L * 60 * 60 * 24);
                            txtTime.setText("到期时间：" + DateToStr(date));
                            if (days < 90) {
                                // 剩余 < 90 天，默认选一年
                                vip1_2.setVisibility(View.VISIBLE); vip1_2.setChecked(true);
                                layAddVip.setVisibility(View.VISIBLE);
                            } else if (days < 365) {
                                // 剩余 90–365 天，默认选三年
                                vip1_2.setVisibility(View.GONE); vip2_2.setChecked(true);
                                layAddVip.setVisibility(View.VISIBLE);
                            } else {
                                // 剩余 ≥ 365 天，无需续费
                                layAddVip.setVisibility(View.GONE);
                            }
                        } else {
                            txtTime.setText("到期时间：未知");
                        }
                    }
                } else {
                    // 本地显示非 VIP → "开通会员"界面
                    layNoVip.setVisibility(View.VISIBLE);
                    layVip.setVisibility(View.GONE);
                    ensurePayRecordVisible();
                }
            }

        } catch (Exception e) {
            // Any exception shows the logged-out layout and clears the stored record.
            Log.e("UserCenterActivity", "检查登录状态异常: " + e.getMessage());
            e.printStackTrace();
            // 异常情况下默认显示未登录界面，并清除可能损坏的登录数据
            layNoVip.setVisibility(View.VISIBLE);
            layVip.setVisibility(View.GONE);
            SPUser.clearLoginUser(UserCenterActivity.this);
            ensurePayRecordVisible();
        }
    }

    /**
     * 日期转字符串
     * @param date
     * @return
     */
    public String DateToStr(Date date) {

        // Formats the date only, without time, in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(date);
    }

    /**
     * 字符串转日期
     * @param str
     * @return
     */
    public Date StrToDate(String str) {

        // A new formatter per call. Only ParseException is caught and turned into null; other
        // exceptions reach the caller.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = simpleDateFormat.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * @param tv
     *            要处理的TextView。
     * @param preStr
     *            完整文字
     * @param keyWords
     *            关键字（不区分次序，需要使颜色改变的文字）
     * @param listener
     *            点击事件
     */
    public static void setTextHighLightWithClick(TextView tv, String preStr,
                                                 String[] keyWords, View.OnClickListener listener) {

        // The transparent highlight removes the press tint, and LinkMovementMethod is what
        // delivers taps to the span.
        tv.setClickable(true);
        tv.setHighlightColor(Color.TRANSPARENT);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString ss = new SpannableString(preStr);
        for (String keyWd : keyWords) {
            // 设置高亮规则
            Pattern pattern = Pattern.compile(keyWd);
            Matcher matcher = pattern.matcher(ss);
            // 设置高亮文本
            if (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                // 文本可点击，多处也得传递关键字做区分
                ss.setSpan(new MyClickSpan(listener, keyWd), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }
        // The spans take effect only once the text is set.
        tv.setText(ss);

    }

    /**
     * 屏幕旋转时根据新的屏幕方向重新设置RecyclerView布局管理器的列数：
     * 横屏在基础列数上加一列，竖屏使用基础列数。
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Adds one column in landscape (4 on phones, 6 on tablets); any other orientation value
        // leaves the count unchanged.
        super.onConfigurationChanged(newConfig);
        if (rclList != null && rclList.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) rclList.getLayoutManager();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 横屏增加一列
                layoutManager.setSpanCount(getSpanCount() + 1);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 竖屏使用基础列数
                layoutManager.setSpanCount(getSpanCount());
            }
            if (rclList.getAdapter() != null) {
                // Rebinds every row so item widths follow the new column count.
                rclList.getAdapter().notifyDataSetChanged();
            }
        }
        Log.d("Orientation", "UserCenterActivity onConfigurationChanged called, orientation: " + newConfig.orientation);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the ad extras, name-picking state, userId, the full list and the paging position,
        // so a recreated page can show the same rows.
        super.onSaveInstanceState(outState);
        // 保存重要状态
        outState.putString("ad_img_url", adImgURL);
        outState.putString("ad_link_url", adLinkURL);
        outState.putString("ad_open", adOpen);
        outState.putString("cache_content", cacheContent);
        outState.putInt("selected_no_cache", selectedNoCache);
        outState.putString("user_id", userId);
        // 保存已加载的收藏数据
        outState.putSerializable("fav_list", new ArrayList<>(allFavList));
        outState.putInt("displayed_count", displayedCount);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // 恢复状态
        adImgURL = savedInstanceState.getString("ad_img_url", "");
        adLinkURL = savedInstanceState.getString("ad_link_url", "");
        adOpen = savedInstanceState.getString("ad_open", "");
        cacheContent = savedInstanceState.getString("cache_content", "");
        selectedNoCache = savedInstanceState.getInt("selected_no_cache", 0);
        userId = savedInstanceState.getString("user_id", "");

        // 恢复收藏数据
        ArrayList<DataItemList> favList = (ArrayList<DataItemList>) savedInstanceState.getSerializable("fav_list");
        // displayedCount is saved together with the list, so the prefix below stays within its
        // size.
        if (favList != null) {
            allFavList.clear();
            allFavList.addAll(favList);
            displayedCount = savedInstanceState.getInt("displayed_count", 0);

            // 重新设置适配器数据
            if (dataItemAdapter != null && displayedCount > 0) {
                // Restores exactly the rows that were shown, as a copy rather than a subList view.
                ArrayList<DataItemList> pageData = new ArrayList<>(allFavList.subList(0, displayedCount));
                dataItemAdapter.setNewData(pageData);
                dataItemAdapter.notifyDataSetChanged();
            }
        }

        // 重新调整布局
        adjustLayoutForOrientation();
    }

    /**
     * 根据当前屏幕方向调整布局
     */
    private void adjustLayoutForOrientation() {
        // Applies the same column rule as onConfigurationChanged to the current orientation after
        // a restore.
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (isLandscape) {
            // 横屏模式，增加一列
            if (rclList != null && rclList.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager layoutManager =
                    (StaggeredGridLayoutManager) rclList.getLayoutManager();
                layoutManager.setSpanCount(getSpanCount() + 1);
            }
        } else {
            // 竖屏模式，恢复默认列数
            if (rclList != null && rclList.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager layoutManager =
                    (StaggeredGridLayoutManager) rclList.getLayoutManager();
                layoutManager.setSpanCount(getSpanCount());
            }
        }
    }

    /**
     * 根据设备类型获取基础列数配置
     * @return 平板返回5列，手机返回3列
     */
    private int getSpanCount() {
        // The isTablet boolean resource selects 5 or 3 base columns.
        return getResources().getBoolean(R.bool.isTablet) ? 5 : 3;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vipRefreshReceiver != null) {
            // Pairs with the registration in onCreate; broadcasts are no longer received after
            // this.
            unregisterReceiver(vipRefreshReceiver);
        }
    }
}
