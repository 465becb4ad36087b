/*
 * Drives the home search screen, which collects a query of up to nine Han characters, one script
 * style from an eleven-entry grid, optional preferred names for that style and a column count,
 * then hands them to SearchListActiivty as intent extras. The search history lives in the shared
 * list, stored as a JSON array under "search_records" and shown as wrapping chips. Login state
 * comes from SPUser and V2Api: checkLogin and refreshLoginUser call each other through async
 * callbacks, and a private broadcast can trigger the same refresh. A version check runs on OkHttp
 * threads and hands its parsed result to a main-thread Handler, which may show an update dialog
 * and start a download. In onCreate, font and positionSet must be resolved before the name
 * selector is built.
 */
package com.midato.dictionary;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.hjq.shape.layout.ShapeLinearLayout;
import com.midato.dictionary.model.ShareInfo;
import com.midato.dictionary.model.VersionUpdateResult;
import com.midato.dictionary.service.DownloadService;
import com.midato.dictionary.util.DpUtil;
import com.midato.dictionary.util.ShufajiaMultiSelectDialog;
import com.midato.dictionary.util.SpUtil;
import com.midato.dictionary.util.ToastUtil;
import com.midato.dictionary.util.Util;
import com.midato.dictionary.util.YouxianShujiaManager;
import com.midato.dictionary.utils.ChineseInputFilter;
import com.midato.dictionary.utils.HttpHelper;
import com.midato.dictionary.utils.LoginFragmentCallback;
import com.midato.dictionary.utils.MyClickSpan;
import com.midato.dictionary.utils.NetworkUtils;
import com.midato.dictionary.utils.TabFragmentInft;
import com.midato.dictionary.utils.V2Api;
import com.midato.dictionary.utils.VipFragmentCallback;
import com.midato.dictionary.view.SearchListActiivty;
import com.midato.dictionary.view.SettingActivity;
import com.midato.dictionary.view.UserCenterActivity;
import com.midato.dictionary.view.WebViewActivity;
import com.midato.dictionary.view.adapter.SearchHistoryAdapter;
import com.midato.dictionary.view.base.BaseMenuActivity;
import com.midato.dictionary.view.base.WBaseRecyclerAdapter;
import com.midato.dictionary.view.dialog.ShareDialog;
import com.midato.dictionary.view.dialog.UpdateDialog;
import com.midato.dictionary.view.frags.LoginFragment;
import com.midato.dictionary.view.sp.SPUser;
import com.midato.dictionary.wxapi.WXEntryActivity;
import com.midato.dictionary.wxapi.WxLoginUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the login-fragment, VIP-fragment and EasyPermissions callback interfaces. Their
 * results are routed back into refreshLoginUser, the Wx login and requestPermission, so every
 * permission and login outcome ends up on the same few paths.
 */
public class MainActivity extends BaseMenuActivity implements LoginFragmentCallback,
        VipFragmentCallback, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    TextView tvVersion;
    RecyclerView rlData;
    ViewPager viewPager;
    TextView tvCheck;
    EditText etnContent;
    ShapeLinearLayout slHistory;
    TextView tv_share;

    ConstraintLayout llMain;
    TextView tvTips;
    TextView tvAboutInfo;
    TextView tvPermissionSetting;

    TextView txtYingsi;

    TextView txtAgree;

    TextView txtDisagree;

    TextView spShufajia;

    FlexboxLayout laySfjSelected;

    ConstraintLayout layYinsi;

    View btnLogin;

    View btnGeren;

    Spinner spLieshu;

    /**
     * Spinner entries built by initLieshuSelect. A spinner position is used directly as an index
     * into this list.
     */
    List<String> lieshuOptions = new ArrayList<>();

    /**
     * Column choice sent as the "lieshu" extra. It starts as the first spinner entry and is
     * replaced by a saved value or the user's pick.
     */
    String lieshu = "默认";

    /**
     * Names chosen for the current font, reloaded whenever font changes. They are joined with
     * commas into the "shufajia" extra.
     */
    List<String> sfjSelected = new ArrayList<>();
    /**
     * Names offered for the current font. It can be empty until YouxianShujiaManager has loaded
     * its data.
     */
    List<String> sfjOptions = new ArrayList<>();

    ConstraintLayout layUpdateToast;

    WBaseRecyclerAdapter<String> stringWBaseRecyclerAdapter;
    /**
     * Read by the grid adapter's convert to choose each item's check icon. Its first element is
     * written to the instance state bundle.
     */
    Set<Integer> positionSet = new HashSet<>();

    protected Context mContext;
    SearchHistoryAdapter historyAdapter;

    /**
     * Style name sent with a search and saved through SPUser.setUserFont. It also selects which
     * name options and saved selections apply.
     */
    String font = "行书";

    /**
     * This field and the four after it are filled from the version-check response. A field is only
     * overwritten when the response has a non-null value. The three ad values are forwarded to
     * SearchListActiivty and UserCenterActivity.
     */
    String aboutUsInfo = "";
    String titleInfo = "";

    String adImgURL = "";
    String adLinkURL = "";
    String adOpen = "";
    int vivodate = 0;

    /**
     * Assigned on an OkHttp thread and read in handleMessage. The message is sent only after a
     * successful, non-null parse, so the handler always sees a parsed result.
     */
    VersionUpdateResult versionUpdateResult;
    Gson gson;
    String url;
    Boolean updatePromptPending = true;

    private RecyclerView rvHistory;
    /**
     * History queries. The same object is given to historyAdapter, so every change to it must be
     * followed by notifyDataSetChanged. The search path keeps it newest-first and at most nine
     * long.
     */
    private ArrayList<String> list = new ArrayList<>();


    /**
     * VIP状态刷新广播接收器
     */
    private BroadcastReceiver vipRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked even though the receiver is registered for this action only.
            // The user id is read from the stored login JSON rather than from the intent.
            if ("com.midato.dictionary.ACTION_REFRESH_VIP".equals(intent.getAction())) {
                Log.i("MainActivity", "收到VIP状态刷新广播");
                String userLoginJson = SPUser.getLoginUser(MainActivity.this);
                if (StringUtils.isNotEmpty(userLoginJson)) {
                    try {
                        JSONObject newObj = JSON.parseObject(userLoginJson);
                        if (newObj != null && newObj.containsKey("id")) {
                            String userID = newObj.getString("id");
                            // refreshLoginUser fetches the current user from the server and, on
                            // success, re-runs checkLogin. VIP changes therefore reach the buttons
                            // without restarting the screen.
                            refreshLoginUser(userID);
                        }
                    } catch (Exception e) {
                        Log.e("MainActivity", "VIP刷新异常: " + e.getMessage());
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mContext = this;
        setContext(this);

        initBaseControls(savedInstanceState);

        if (!NetworkUtils.isNetWorkAvailable(this)) {
            ToastUtil.longToast(this, "无法连接网络，请检查");
        }

        // Stores the current day as a yyyyMMdd integer, so that later days compare as larger
        // numbers.
        vivodate = Integer.parseInt((new SimpleDateFormat("yyyyMMdd")).format(new Date(System.currentTimeMillis())));
        tvVersion = findViewById(R.id.tv_Version);
        // getVersion returns the version name with a leading space, or an empty string on failure,
        // so the label reads cleanly either way.
        tvVersion.setText("www.inkapp.example" + this.getVersion());
        rlData = findViewById(R.id.rlv_data);
        
        // 注册VIP状态刷新广播接收器
        registerReceiver(vipRefreshReceiver, new IntentFilter("com.midato.dictionary.ACTION_REFRESH_VIP"), Context.RECEIVER_NOT_EXPORTED);
        tvCheck = findViewById(R.id.tv_check_result);
        etnContent = findViewById(R.id.etn_content);
        slHistory = findViewById(R.id.sl_history);
        rvHistory = findViewById(R.id.rv_history);
        tv_share = findViewById(R.id.tv_share);
        llMain = findViewById(R.id.ll_main);
        tvTips = findViewById(R.id.tv_tips);
        tvAboutInfo = findViewById(R.id.tv_about_info);
        tvPermissionSetting = findViewById(R.id.tv_permission_setting);
        txtYingsi = findViewById(R.id.txtYingsi);
        txtAgree = findViewById(R.id.txtAgree);
        txtDisagree = findViewById(R.id.txtDisagree);
        spShufajia = findViewById(R.id.spShufajia);
        laySfjSelected = findViewById(R.id.laySfjSelected);

        layYinsi = findViewById(R.id.layYinsi);

        btnLogin = findViewById(R.id.btnLogin);
        btnGeren = findViewById(R.id.btnGeren);


        layUpdateToast = findViewById(R.id.layUpdateToast);



        if (SPUser.getUserContent(mContext).equals("")) {
            etnContent.setHint("请输入汉字(9个以内)");
        } else {
            etnContent.setText(SPUser.getUserContent(this));
        }


        // A stored login is refreshed from the server, and that path ends in checkLogin. With no
        // stored login, checkLogin runs directly to show the login button. onResume calls
        // checkLogin again later.
        String userLoginJson = SPUser.getLoginUser(this);
        if (StringUtils.isNotEmpty(userLoginJson)) {
            JSONObject obj = JSON.parseObject(userLoginJson);
            String userID = obj.getString("id");
            refreshLoginUser(userID);
        } else {
            checkLogin();
        }

        // ChineseInputFilter receives a pattern covering the CJK Unified Ideographs block and
        // Extension A. LengthFilter then caps the field at 9 chars, so a tenth pasted character is
        // cut off.
        etnContent.setFilters(new InputFilter[]{new ChineseInputFilter("[\\u4E00-\\u9FFF\\u3400-\\u4DBF]+"), new InputFilter.LengthFilter(9)});
        etnContent.addTextChangedListener(textChangeListener());

        // Consent is stored as the string "true" in the "app" preferences. Until it is stored, the
        // overlay stays visible and the privacy-sensitive SDKs are not initialised.
        SharedPreferences sharedPreferences = getSharedPreferences("app", Context.MODE_PRIVATE);
        String isAgree = sharedPreferences.getString("isAgree", null);
        if (!"true".equals(isAgree)) {
            layYinsi.setVisibility(View.VISIBLE);
        } else {
            DictionaryApplication.initPrivacySensitiveSDKs();
        }

        // Creates stringWBaseRecyclerAdapter. It must come before setAdapter and setList below,
        // which both use it.
        initAdapter();
        String[] fontType = new String[]{"行书", "楷书", "草书", "章草", "隶书", "魏碑", "简牍", "篆书", "篆刻", "硬笔", "砖瓦"};
        ArrayList<String> fontData = new ArrayList<>();
        Collections.addAll(fontData, fontType);

        // positionSet holds the single selected grid index, which is an index into fontType; index
        // 0 is "行书". If the saved font is not in fontType, the set stays empty and font keeps
        // "行书".
        if (SPUser.getUserFont(mContext).equals("")) {
            positionSet.add(0);
            font = "行书";
        } else {
            // The bound 11 equals fontType.length. Each saved name matches at most one entry
            // because the entries are distinct.
            for (int i = 0; i < 11; i++) {
                if (fontType[i].equals(SPUser.getUserFont(mContext))) {
                    font = SPUser.getUserFont(mContext);
                    positionSet.add(i);
                }
            }
        }


        // Must run after font is resolved above, because the calligrapher options and saved
        // selections are per font.
        initShufajiaMultiSelect(spShufajia);
        initLieshuSelect();

        // Three columns is the portrait default. adjustLayoutForOrientation below may switch this
        // to 5 or 6 in landscape.
        rlData.setLayoutManager(new GridLayoutManager(mContext, 3));
        rlData.setAdapter(stringWBaseRecyclerAdapter);

        // Stops the grid from nested scrolling, so it scrolls with its parent instead of on its
        // own.
        rlData.setNestedScrollingEnabled(false);

        // 初始化时设置正确的布局参数
        adjustLayoutForOrientation();

        btnLogin.setOnClickListener(btnLoginOnClickListener);


        // commit writes synchronously, so the flag is on disk before the SDKs start. Next launch
        // goes straight to initPrivacySensitiveSDKs.
        txtAgree.setOnClickListener(v -> {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("isAgree", "true");
            editor.commit();
            layYinsi.setVisibility(View.GONE);
            DictionaryApplication.initPrivacySensitiveSDKs();
        });
        // Declining consent closes the screen. The SDKs stay uninitialised and the flag stays
        // unset, so the overlay shows again on the next launch.
        txtDisagree.setOnClickListener(v -> {
            slHistory.setVisibility(View.GONE);
            finish();
        });


        // Fills the grid with the 11 styles. positionSet was set earlier, so the right check icon
        // appears on the first bind.
        stringWBaseRecyclerAdapter.setList(fontData);
        stringWBaseRecyclerAdapter.notifyDataSetChanged();

        // Makes the two phrases inside the consent text clickable. A click whose tag equals the
        // first phrase opens the service page, and any other tag opens the privacy page.
        this.setTextHighLightWithClick(this.txtYingsi, "欢迎您使用书法字典！我们对每一位用户的隐私权采取高度尊重且保护的态度。\n\n" +
                        "1、为了更好的提供查询书法字体等服务，本APP会对您个人设备用户信息的收集和使用的说明。申请必要的用户信息，如拍照对比、选择图片、保存图片、应用列表相关权限。\n\n" +
                        "2、您可以通过阅读服务使用协议和隐私政策，了解我们申请使用相关权限的情况，以及对您个人隐私的保护措施。\n\n" +
                        "如果您点击同意则视为您同意服务使用协议和隐私政策的全部内容。\n\n",
                new String[]{"服务使用协议", "隐私政策"}, v -> {
                    String tag = v.getTag().toString();
                    Intent intent1 = new Intent(MainActivity.this, WebViewActivity.class);

                    if (tag.equals("服务使用协议")) {
                        intent1.putExtra("urlId", "https://mobile.inkapp.example/AppAbout_fuwu.html");
                    } else {
                        intent1.putExtra("urlId", "https://mobile.inkapp.example/AppAbout_yinsi.html");
                    }

                    startActivity(intent1);
                });
        tvCheck.setOnClickListener(v -> {
            etnContent.setText(etnContent.getText().toString().replaceAll("[^\\u4E00-\\u9FA5]", ""));
            if (etnContent.getText().toString().trim().equals("")) {
                ToastUtil.shortToast(this, "请输入汉字");
                return;
            }
            // A search needs a non-empty font. The grid click and the saved font normally supply
            // one.
            if (font.equals("")) {
                ToastUtil.shortToast(mContext, "请选择字体");
                return;
            }

            String item = etnContent.getText().toString().trim();
            // A new query goes to the front, and a repeated query keeps its old place. With nine
            // entries, adding a tenth drops the last (oldest) one, so the list stays at nine.
            if (!list.contains(item)) {
                list.add(0, item);

                if (list.size() > 9) {
                    list.remove(list.size() - 1);
                }
            }

            // Stored as a JSON array. loadInputHistory parses it back into the same list on every
            // resume.
            SpUtil.getInstance().setStringValue("search_records", new Gson().toJson(list));

            // Font and query are saved so the next launch restores them in onCreate.
            SPUser.setUserFont(this, font);
            SPUser.setUserContent(this, etnContent.getText().toString().trim());
            slHistory.setVisibility(View.GONE);
            try {
                Intent intent = new Intent(mContext, SearchListActiivty.class);
                intent.putExtra("content", etnContent.getText().toString().trim());
                intent.putExtra("font", font);
                intent.putExtra("adImgURL", adImgURL);
                intent.putExtra("adLinkURL", adLinkURL);
                intent.putExtra("adOpen", adOpen);
                // TextUtils.join gives an empty string when no names are selected.
                intent.putExtra("shufajia", TextUtils.join(",", sfjSelected));
                intent.putExtra("lieshu", lieshu);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });


        tvTips.setOnClickListener(v -> {
            slHistory.setVisibility(View.GONE);
            Intent intent1 = new Intent(MainActivity.this, WebViewActivity.class);
            intent1.putExtra("urlId", "https://mobile.inkapp.example/apptips.html");
            startActivity(intent1);

        });
        tvPermissionSetting.setOnClickListener(v -> {
            slHistory.setVisibility(View.GONE);
            startActivity(new Intent(mContext, SettingActivity.class));
        });


        tvAboutInfo.setOnClickListener(v -> {
            slHistory.setVisibility(View.GONE);
            Intent intent1 = new Intent(MainActivity.this, WebViewActivity.class);
            intent1.putExtra("urlId", "https://mobile.inkapp.example/appabout.html");
            startActivity(intent1);
        });

        tv_share.setOnClickListener(v -> {
            slHistory.setVisibility(View.GONE);
            doShare();
        });


        btnGeren.setOnClickListener(v -> {
            slHistory.setVisibility(View.GONE);
            Intent intent1 = new Intent(MainActivity.this, UserCenterActivity.class);
            intent1.putExtra("adImgURL", adImgURL);
            intent1.putExtra("adLinkURL", adLinkURL);
            intent1.putExtra("adOpen", adOpen);
            startActivity(intent1);
        });


        // The current version name is sent with the query, so the server can answer for that
        // version.
        String strURL = "https://mobile.inkapp.example/appversion.php?os=android&version=" + Util.getVersionName(this);


        this.checkUpdate(strURL);


        // Rows wrap and start from the left, so history chips flow like words across several
        // lines.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(mContext);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        rvHistory.setLayoutManager(flexboxLayoutManager);

        // The adapter receives the same list that the search and delete paths change.
        historyAdapter = new SearchHistoryAdapter(mContext, list);
        rvHistory.setAdapter(historyAdapter);

        historyAdapter.setOnItemClickListener(new SearchHistoryAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(int position) {
                // Filling the field makes the text non-empty, so the text watcher hides the
                // history panel.
                etnContent.setText(list.get(position));
            }

            @Override
            public void onItemDelete(int position) {
                // 删除卡片
                list.remove(position);
                // 将更新后的列表转换为 JSON
                Gson gson = new Gson();
                String listJson = gson.toJson(list);
                // 保存到 SharedPreferences
                SpUtil.getInstance().setStringValue("search_records", listJson);

                // 通知适配器更新
                historyAdapter.notifyDataSetChanged();
            }
        });


        // The clear-all action asks for confirmation in a dialog. Only clear_tv wipes the list,
        // the stored JSON and the panel.
        findViewById(R.id.tv_delete_history).setOnClickListener(v -> {
            Dialog dialog = new Dialog(mContext, R.style.MyDialogStyle);
            dialog.show();
            dialog.setContentView(R.layout.dialog_del_all_search);
            dialog.findViewById(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.clear_tv).setOnClickListener(v1 -> {
                dialog.dismiss();
                list.clear();
                historyAdapter.notifyDataSetChanged();
                // An empty string is what loadInputHistory treats as "no records", so nothing
                // reloads on the next resume.
                SpUtil.getInstance().setStringValue("search_records", "");

                slHistory.setVisibility(View.GONE);
            });
        });


        // On focus, the panel shows only when there is history and the field is empty. Losing
        // focus, including the clearFocus in onPause and dispatchTouchEvent, hides it.
        etnContent.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus) {
                if(list.size()>0) {
                    if(etnContent.getText().toString().trim().length()==0) {
                        slHistory.setVisibility(View.VISIBLE);
                    }
                 };
            } else {
                slHistory.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Runs on every onResume. Clearing first stops repeated resumes from duplicating entries. At
     * most the last nine stored records are kept: with 12 records, startIndex is 3 and indices 3
     * to 11 are loaded.
     */
    private void loadInputHistory() {
        list.clear();
        // 加载保存的历史数据
        String recordsJson = SpUtil.getInstance().getStringValue("search_records");
        // An empty value, as written by clear-all, skips parsing and leaves the list empty.
        if (!recordsJson.isEmpty()) {
            Gson gson = new Gson();
            List<String> records = gson.fromJson(recordsJson, new TypeToken<List<String>>() {
            }.getType());
            if (!records.isEmpty()) {
                int horizontalMargin = DpUtil.dp2px(4);
                int padding = DpUtil.dp2px(18);
                int maxHistoryCount = 9;
                int startIndex = Math.max(0, records.size() - maxHistoryCount);
                for (int i = startIndex; i < records.size(); i++) {
                    String record = records.get(i);
                    list.add(record);
                    TextView chip = new TextView(mContext);
                    chip.setText(record);
                    chip.setTextColor(Color.parseColor("#999999"));
                    chip.setTextSize(14);
                }
                historyAdapter.notifyDataSetChanged();

            }
        }
    }


    /**
     * The share payload is a fixed message, download page and type "0". The dialog is anchored at
     * the root layout llMain.
     */
    public void doShare() {
        ShareInfo item1 = new ShareInfo("您的好友向您分享了他最喜欢的书法字典。",
                "https://mobile.inkapp.example/AppShareDown.html", "0");

        new ShareDialog(this).showDialog(llMain, item1);

    }


    /**
     * The names are refreshed twice: at once with whatever the manager already holds, and again on
     * the UI thread once loadData finishes. The second refresh reads font when it runs, so a style
     * change made in between is respected.
     */
    private void initShufajiaMultiSelect(TextView tvShufajia) {
        YouxianShujiaManager.loadData(mContext, () -> {
            runOnUiThread(() -> {
                // 刷新书家选项列表
                refreshSfjOptions(font);
            });
        });
        refreshSfjOptions(font);

        tvShufajia.setOnClickListener(v -> {
            showSfjMultiSelect();
        });
    }


    /**
     * Phones get the default entry plus 2 to 4 columns (4 entries), and tablets the default plus 3
     * to 8 (7 entries). A saved value is restored only if it is among the entries. For example, a
     * saved "6" on a phone falls back to index 0, and lieshu keeps its initial value.
     */
    private void initLieshuSelect() {
        spLieshu = findViewById(R.id.spLieshu);
        if (spLieshu == null) return;

        lieshuOptions.clear();
        if (isTablet(mContext)) {
            lieshuOptions.add("默认");
            for (int i = 3; i <= 8; i++) {
                lieshuOptions.add(String.valueOf(i));
            }
        } else {
            lieshuOptions.add("默认");
            for (int i = 2; i <= 4; i++) {
                lieshuOptions.add(String.valueOf(i));
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, lieshuOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLieshu.setAdapter(adapter);

        String savedLieshu = SpUtil.getInstance().getStringValue("lieshu");
        int selectedIndex = 0;
        if (StringUtils.isNotEmpty(savedLieshu) && lieshuOptions.contains(savedLieshu)) {
            selectedIndex = lieshuOptions.indexOf(savedLieshu);
            lieshu = savedLieshu;
        }
        spLieshu.setSelection(selectedIndex);

        spLieshu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each pick is saved at once, so initLieshuSelect can restore it on the next
                // launch.
                lieshu = lieshuOptions.get(position);
                SpUtil.getInstance().setStringValue("lieshu", lieshu);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    /**
     * 根据当前书体刷新优先书家选项列表
     */
    private void refreshSfjOptions(String fontType) {
        // 重新获取选项列表
        sfjOptions = YouxianShujiaManager.getOptionsForFont(fontType);

        // 重新加载对应书体的已选书家
        sfjSelected = ShufajiaMultiSelectDialog.loadSelected(mContext, fontType);

        // 如果新选项列表不为空，过滤掉不在新列表中的旧选择
        if (!sfjOptions.isEmpty()) {
            // Keeps only saved names still offered for this style. With saved [A, B] and options
            // [B, C], the result is [B]. When the options are empty, for instance before loading
            // finishes, the saved names are kept unfiltered instead of being dropped.
            List<String> validSelected = new ArrayList<>();
            for (String selected : sfjSelected) {
                if (sfjOptions.contains(selected)) {
                    validSelected.add(selected);
                }
            }
            sfjSelected = validSelected;
        }

        // 更新显示
        updateSfjTextView();
    }

    /**
     * Selections are saved under the value of font at the time the dialog returns. When no
     * options are loaded, the data is fetched first and the dialog opens from that callback on the
     * UI thread.
     */
    private void showSfjMultiSelect() {
        // 如果当前书体的选项列表为空，先刷新数据
        if (sfjOptions == null || sfjOptions.isEmpty()) {
            // After loading, the dialog opens with whatever options refreshSfjOptions found, which
            // may still be empty.
            YouxianShujiaManager.loadData(mContext, () -> {
                runOnUiThread(() -> {
                    refreshSfjOptions(font);

                    ShufajiaMultiSelectDialog.show(mContext, sfjOptions, sfjSelected, result -> {
                        sfjSelected = result;
                        ShufajiaMultiSelectDialog.saveSelected(mContext, font, sfjSelected);
                        updateSfjTextView();
                    });
                });
            });
            return;
        }

        ShufajiaMultiSelectDialog.show(mContext, sfjOptions, sfjSelected, result -> {
            sfjSelected = result;
            ShufajiaMultiSelectDialog.saveSelected(mContext, font, sfjSelected);
            updateSfjTextView();
        });
    }

    /**
     * Rebuilds the label and the chip row from scratch on each call. The chip margins are raw
     * pixel values, not dp.
     */
    private void updateSfjTextView() {
        if (spShufajia == null) return;
        if (sfjSelected.isEmpty()) {
            spShufajia.setText("优先书家");
        } else {
            spShufajia.setText("已选 " + sfjSelected.size() + " 位书家");
        }

        if (laySfjSelected != null) {
            laySfjSelected.removeAllViews();
            for (String name : sfjSelected) {
                TextView tv = new TextView(mContext);
                tv.setText(name);
                tv.setTextSize(13);
                tv.setTextColor(Color.WHITE);
                tv.setBackgroundResource(R.drawable.bg_sfj_chip);
                FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(
                        FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 4, 8, 4);
                tv.setLayoutParams(lp);
                laySfjSelected.addView(tv);
            }
        }
    }

    /**
     * The watcher mirrors the focus listener: the panel is visible only while history exists and
     * the text is blank.
     */
    private TextWatcher textChangeListener() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(list.size()>0) {
                    if(charSequence.toString().trim().length()==0) {
                        slHistory.setVisibility(View.VISIBLE);
                    } else {
                        slHistory.setVisibility(View.GONE);
                    }
                } else {
                    slHistory.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit is saved, so the last text is restored on the next launch even
                // without a search.
                SPUser.setUserContent(MainActivity.this, editable.toString());
            }
        };
    }

    /**
     * Hides the history panel and adds the login fragment over the screen.
     */
    View.OnClickListener btnLoginOnClickListener = v -> {
        slHistory.setVisibility(View.GONE);
        callLoginForm();
    };

    /**
     * 检查用户登录状态
     */
    private void checkLogin() {
        try {
            String userLoginJson = SPUser.getLoginUser(this);
            
            // 检查本地登录记录的v2令牌是否存在
            if (StringUtils.isNotEmpty(userLoginJson)) {
                // Without a v2 token, the stored user record is removed and this run continues as
                // logged out.
                if (!V2Api.isLogin(this)) {
                    // 本地有登录记录但没有v2令牌，需要重新登录
                    Log.w("MainActivity", "本地有登录记录但没有 v2 令牌 → 视为未登录，需要重新登录一次");
                    SPUser.clearLoginUser(this);
                    userLoginJson = "";
                }
            }
            
            if (StringUtils.isNotEmpty(userLoginJson)) {
                try {
                    JSONObject obj = JSON.parseObject(userLoginJson);
                    // A record that fails to parse, or has no usable id, is removed, and the login
                    // button is shown.
                    if (obj == null || !obj.containsKey("id") || StringUtils.isEmpty(obj.getString("id"))) {
                        // 用户信息中没有ID或ID为空，清除无效的登录状态
                        SPUser.clearLoginUser(this);
                        btnLogin.setVisibility(View.VISIBLE);
                        btnGeren.setVisibility(View.GONE);
                    } else {
                        // 检查VIP缓存是否过期
                        if (SPUser.isVipCacheStale(this)) {
                            // VIP缓存过期，自动刷新VIP状态
                            Log.i("MainActivity", "VIP缓存已过期，从服务器刷新");
                            // Returns early: refreshLoginUser ends by calling checkLogin again on
                            // the UI thread, and that second run updates the buttons and the
                            // fragment.
                            String userID = obj.getString("id");
                            refreshLoginUser(userID);
                            return;
                        } else {
                            // 有效的用户数据，显示个人中心
                            btnLogin.setVisibility(View.GONE);
                            btnGeren.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception parseException) {
                    // JSON解析失败，清除本地数据
                    Log.e("MainActivity", "登录数据解析异常: " + parseException.getMessage());
                    SPUser.clearLoginUser(this);
                    btnLogin.setVisibility(View.VISIBLE);
                    btnGeren.setVisibility(View.GONE);
                }
            } else {
                // 没有登录信息，显示登录按钮
                btnLogin.setVisibility(View.VISIBLE);
                btnGeren.setVisibility(View.GONE);
            }
            
            // 更新当前Fragment的登录状态
            TabFragmentInft mCurrentFragment = (TabFragmentInft) getCurrentFragment();
            if (Objects.nonNull(mCurrentFragment)) {
                try {
                    mCurrentFragment.checkLogin();
                } catch (Exception fragmentException) {
                    Log.e("MainActivity", "Fragment登录检查异常: " + fragmentException.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "检查登录状态异常: " + e.getMessage());
            e.printStackTrace();
            // 发生异常时，默认显示登录按钮
            btnLogin.setVisibility(View.VISIBLE);
            btnGeren.setVisibility(View.GONE);
        }
    }

    private void initAdapter() {
        // Each grid cell shows a style name with a check icon taken from positionSet. A tap makes
        // that style the current font and reloads its name options.
        stringWBaseRecyclerAdapter = new WBaseRecyclerAdapter<String>(this, new ArrayList<>(), R.layout.item_font_data) {
            @Override
            public void convert(ViewHolder holder, ArrayList<String> list, int position) {
                super.convert(holder, list, position);
                String item = list.get(position);
                LinearLayout llClick = holder.getView(R.id.ll_click);

                TextView tvName = holder.getView(R.id.tv_name);
                tvName.setText(item);

                ImageView ivCheck = holder.getView(R.id.iv_check);
                if (positionSet.contains(position)) {
                    ivCheck.setImageResource(R.mipmap.check_pay_way_s);
                } else {
                    ivCheck.setImageResource(R.mipmap.check_pay_way_n);
                }

                llClick.setOnClickListener((View v) -> {
                    slHistory.setVisibility(View.GONE);
                    font = item;
                    // Tapping a new style clears the old one and then adds the new one, so
                    // selected {0} becomes {3} after tapping index 3. Tapping the selected style
                    // again keeps it selected.
                    if (!positionSet.contains(position)) {
                        positionSet.clear();
                    }
                    addOrRemove(position);
                    // 切换书体后刷新优先书家选项
                    refreshSfjOptions(font);
                });
            }
        };
    }

    /**
     * Only adds. The full notifyDataSetChanged redraws every cell, which is how the old style
     * loses its check icon.
     */
    private void addOrRemove(int position) {
        if (!positionSet.contains(position)) {
            positionSet.add(position);
        }
        stringWBaseRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Without a network the check is skipped, so ads, tips and VIP values keep their defaults.
     */
    private void checkUpdate(String url) {
        if (!NetworkUtils.isNetWorkAvailable(this)) {
            Log.e("MainActivity", "网络不可用，跳过版本检查");
            return;
        }
        
        final Request.Builder builder = new Request.Builder().url(url);
        this.execute(builder);
    }

    /**
     * enqueue runs the request on OkHttp's own threads. The result arrives in callback, off the
     * main thread.
     */
    private void execute(Request.Builder builder) {
        try {
            Call call = HttpHelper.getClient().newCall(builder.build());
            call.enqueue(callback);
        } catch (Exception e) {
            Log.e("MainActivity", "创建网络请求异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e("MainActivity", "版本检查失败: " + e.getMessage());
            e.printStackTrace();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Runs on a background thread, so no views are touched here. The body is decoded as
            // UTF-8.
            String result = new String(response.body().bytes(), "utf-8");
            Log.i("MainActivity", "onResponse:" + result);

            if (gson == null) {
                gson = new Gson();
            }
            try {
                versionUpdateResult = gson.fromJson(result, VersionUpdateResult.class);
            } catch (JsonParseException e) {
                // An error page is no version answer: the check is skipped, as when it fails.
                return;
            }
            if (versionUpdateResult == null) {
                return;
            }

            String tip = versionUpdateResult.getTips();
            String about = versionUpdateResult.getAbout();
            String ad_imgURL = versionUpdateResult.getAd_imgURL();
            String ad_linkURL = versionUpdateResult.getAd_linkURL();
            String ad_open = versionUpdateResult.getAd_open();

            if (tip != null) {
                titleInfo = tip;
            }
            if (about != null) {
                aboutUsInfo = about;
            }
            if (ad_imgURL != null) {
                adImgURL = ad_imgURL;
            }
            if (ad_linkURL != null) {
                adLinkURL = ad_linkURL;
            }
            if (ad_open != null) {
                adOpen = ad_open;
            }
            // 更新服务器返回的VIP信息
            SPUser.vip_a = versionUpdateResult.getVip_a();
            SPUser.vip_b = versionUpdateResult.getVip_b();
            SPUser.vip_c = versionUpdateResult.getVip_c();

            // The Handler was created on the main thread with the activity, so handleMessage runs
            // there. The payload is unused, and the handler reads versionUpdateResult instead.
            final Message msg = handler.obtainMessage();
            msg.obj = result;
            msg.sendToTarget();
        }
    };

    // 在主线程处理版本检查结果
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String forceUpdate = versionUpdateResult.getStatus();
            url = versionUpdateResult.getUrl();

            // updatePromptPending makes the forced-update branch run at most once per activity instance, even if
            // checkUpdate is called again. The tips text below is updated whatever the status.
            if (forceUpdate != null && forceUpdate.equals("1") && updatePromptPending) {
                updatePromptPending = false;

                // With status "1", DownloadService is started before it is decided whether the
                // dialog shows.
                Intent intent = new Intent(MainActivity.this, DownloadService.class);
                startService(intent);

                // 检查是否显示更新提示
                boolean isUpdate = true;
                // An ignore flag set for the same version suppresses the dialog. When the server
                // reports a different version, the flag is reset and the dialog may show.
                if (SPUser.getUpdateIgnore(MainActivity.this)) {
                    String lastUpdateVersion = SPUser.getUpdateVersion(MainActivity.this);
                    String currentVersion = versionUpdateResult.getVersion();
                    if (lastUpdateVersion != null && lastUpdateVersion.equals(currentVersion)) {
                        isUpdate = false;
                    } else {
                        SPUser.setUpdateIgnore(MainActivity.this, false);
                    }
                }

                if (isUpdate) {
                    // A stored time in milliseconds suppresses the dialog for 7 days, which is
                    // 604,800,000 ms and fits in an int. A time stored 3 days earlier gives
                    // 259,200,000, which is less, so no dialog.
                    String systemtime = SPUser.getSystemtime(MainActivity.this);
                    if (systemtime != null && !systemtime.isEmpty()) {
                        try {
                            long lastUpdateTime = Long.parseLong(systemtime);
                            if (System.currentTimeMillis() - lastUpdateTime < (1000 * 60 * 60 * 24 * 7)) {
                                isUpdate = false;
                            }
                        } catch (Exception e) {
                            Log.e("MainActivity", "解析上次更新时间异常: " + e.getMessage());
                        }
                    }
                }

                if (isUpdate) {
                    UpdateDialog updateDialog = new UpdateDialog(MainActivity.this);
                    // Confirming goes straight to requestPermission(102), which shows the progress
                    // overlay and downloads from url.
                    updateDialog.setOnUpdateListener(() -> {
                        requestPermission(102);
                    });
                    updateDialog.showDialog(llMain, versionUpdateResult);
                }
            }

            // Shows the server's tip text, or the previous value if the response had none.
            tvTips.setText(titleInfo);
        }
    };

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        requestPermission(requestCode);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            StringBuffer sb = new StringBuffer();
            for (String str : perms) {
                sb.append(str);
                sb.append("\n");
            }
            sb.replace(sb.length() - 2, sb.length(), "");

            if (EasyPermissions.somePermissionPermanentlyDenied(MainActivity.this, perms)) {
                new AppSettingsDialog.Builder(MainActivity.this)
                        .setTitle("权限申请")
                        .setRationale("此功能需要读写权限，否则无法正常使用，请到设置中开启")
                        .setPositiveButton("去设置")
                        .setNegativeButton("取消")
                        .build().show();
            }
        } else {
            requestPermission(requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 90 is handled here: a denial closes the screen. Every other code goes to
        // EasyPermissions, which calls back into onPermissionsGranted or onPermissionsDenied.
        if (requestCode == 90) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
                return;
            }
            return;
        }
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Code 102 shows the download overlay and fetches url, which handleMessage set from the
     * version response. Code 1 is forwarded to the current tab fragment. Other codes do nothing,
     * and any exception is only printed.
     */
    public void requestPermission(int requestCode) {
        try {
            if (Objects.equals(requestCode, 102)) {
                layUpdateToast.setVisibility(View.VISIBLE);
                DownloadService.downNewFile(url, 111, "书法字典", this);
            } else if (Objects.equals(requestCode, 1)) {
                TabFragmentInft mCurFrag = (TabFragmentInft) getCurrentFragment();
                if (mCurFrag != null) {
                    mCurFrag.onRequestPermissionsSuccess(requestCode, new String[]{});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public so that code outside this class can hide the download overlay.
     */
    public void closeUpdateToast() {
        layUpdateToast.setVisibility(View.GONE);
    }

    /**
     * Each word is compiled as a regular expression and only its first match gets a click span.
     * LinkMovementMethod is what lets the spans receive taps. The transparent highlight removes
     * the tap flash.
     */
    public static void setTextHighLightWithClick(TextView textView, String content, String[] clickWord, View.OnClickListener onClickListener) {
        textView.setClickable(true);
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString spannableString = new SpannableString(content);
        for(String vTxt:clickWord) {
            Pattern pattern = Pattern.compile(vTxt);
            Matcher matcher = pattern.matcher(spannableString);
            if (matcher.find()){
                int start = matcher.start();
                int end  = matcher.end();
                spannableString.setSpan(new MyClickSpan(onClickListener,vTxt),start,end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(spannableString);
    }

    /**
     * Used for the footer label. The leading space separates the version from the text before it.
     */
    public String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return " " + info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        requestPermission(102);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (StringUtils.isNotEmpty(WXEntryActivity.code)) {
            getAccess_token(WXEntryActivity.code);
            WXEntryActivity.code = null;
        } else {
            checkLogin();
        }
        
        // 加载输入历史，显示用户输入框的记录
        loadInputHistory();
    }

    /**
     * 微信登录获取token流程
     */
    private void getAccess_token(String code) {
        // Exchanges the code through V2Api.login. The user id comes from data.uid, and
        // refreshLoginUser loads the full user. Toasts go through runOnUiThread so they work on
        // whichever thread runs the callback.
        try {
            if (StringUtils.isEmpty(code)) {
                Log.e("MainActivity", "微信授权码为空");
                Toast.makeText(this, "登录授权失败，请重试", Toast.LENGTH_SHORT).show();
                return;
            }
            
            V2Api.login(this, "app", code, "", new V2Api.V2Callback() {
                @Override
                public void onOk(JSONObject resp) {
                    try {
                        JSONObject data = resp.getJSONObject("data");
                        // A missing data object or uid is turned into an exception, so it reaches
                        // the same failure toast as a parse error.
                        String id = (data == null) ? "" : data.getString("uid");
                        if (StringUtils.isEmpty(id)) {
                            throw new JSONException("用户ID为空");
                        }
                        refreshLoginUser(id);
                    } catch (Exception e) {
                        Log.e("MainActivity", "微信登录回调异常: " + e.getMessage());
                        e.printStackTrace();
                        // 在主线程显示错误提示
                        runOnUiThread(() -> {
                            Toast.makeText(MainActivity.this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
                        });
                    }
                }

                @Override
                public void onFail(JSONObject errObj, String msg) {
                    Log.e("MainActivity", "微信登录失败: " + msg);
                    // 在主线程显示错误提示
                    runOnUiThread(() -> {
                        Toast.makeText(MainActivity.this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } catch (Exception e) {
            Log.e("MainActivity", "微信登录初始化异常: " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshLoginUser(String id) {
        // Calls V2Api.me. The id is checked for emptiness but is not sent with this call. On
        // success, data.user is stored as the login record, the refresh time is saved, and
        // checkLogin re-runs on the UI thread.
        try {
            if (StringUtils.isEmpty(id)) {
                Log.e("MainActivity", "刷新用户信息失败，用户ID为空");
                return;
            }
            
            V2Api.me(this, new V2Api.V2Callback() {
                @Override
                public void onOk(JSONObject resp) {
                    try {
                        JSONObject data = resp.getJSONObject("data");
                        if (data == null) {
                            throw new JSONException("数据对象为空");
                        }
                        JSONObject mV2User = data.getJSONObject("user");
                        if (mV2User == null) {
                            throw new JSONException("会员对象为空");
                        }
                        SPUser.setLoginUser(MainActivity.this, mV2User.toJSONString());
                        // 记录刷新时间
                        SPUser.setVipRefreshTime(MainActivity.this);
                        runOnUiThread(() -> {
                            try {
                                checkLogin();
                            } catch (Exception e) {
                                Log.e("MainActivity", "刷新登录状态异常: " + e.getMessage());
                                e.printStackTrace();
                            }
                        });
                    } catch (Exception e) {
                        Log.e("MainActivity", "刷新用户信息异常: " + e.getMessage());
                        e.printStackTrace();
                        // 在主线程显示错误提示
                        runOnUiThread(() -> {
                            Toast.makeText(MainActivity.this, "获取用户信息失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                }

                @Override
                public void onFail(JSONObject errObj, String msg) {
                    Log.e("MainActivity", "刷新用户信息失败: " + msg);
                    // A failure updates the UI only when the token is gone. While a token exists,
                    // the current buttons are left as they are.
                    runOnUiThread(() -> {
                        // token不存在，说明登录已失效，更新界面
                        if (!V2Api.isLogin(MainActivity.this)) {
                            checkLogin();
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e("MainActivity", "刷新用户信息初始化异常: " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(this, "刷新失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 调用登录对话框
     */
    private void callLoginForm() {
        // The fragment is added without a back-stack entry, so Back does not remove it through the
        // fragment stack.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragment_content, LoginFragment.getInstance());
        transaction.commit();
    }

    @Override
    public void loginFragmentClose(int result) {
        WxLoginUtil.loginWx();
    }

    @Override
    public void fragmentClose(int result) {
        if (result == 1) {
            JSONObject mV2User = JSON.parseObject(SPUser.getLoginUser(getActivity()));
            refreshLoginUser(mV2User.getString("id"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 清除 EditText 焦点
        etnContent.clearFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 注销VIP状态刷新广播接收器
        if (vipRefreshReceiver != null) {
            unregisterReceiver(vipRefreshReceiver);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获取历史记录视图
            View historyView = findViewById(R.id.sl_history);
            
            // 如果点击事件在 sl_history 内，则不处理
            if (historyView != null && isTouchInsideView(ev, historyView)) {
                return super.dispatchTouchEvent(ev);
            }
            
            // 获取当前焦点视图
            View focusedView = getCurrentFocus();
            
            if (focusedView instanceof EditText) {
                // 获取当前焦点视图在屏幕上的位置
                int[] location = new int[2];
                focusedView.getLocationOnScreen(location);

                // 判断点击事件是否超出焦点视图的边界
                int x = (int) ev.getRawX() - location[0];
                int y = (int) ev.getRawY() - location[1];
                if (x < 0 || x > focusedView.getWidth() || y < 0 || y > focusedView.getHeight()) {
                    // 点击事件超出焦点视图的边界，清除焦点并隐藏键盘
                    focusedView.clearFocus();
                    
                    // 隐藏键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * 判断触摸点是否在指定视图内部
     */
    private boolean isTouchInsideView(MotionEvent event, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        return x >= location[0] && x <= location[0] + view.getWidth() &&
               y >= location[1] && y <= location[1] + view.getHeight();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        Log.d("Orientation", "MainActivity onConfigurationChanged called, orientation: " + newConfig.orientation);
        
        // 调整布局
        adjustLayoutForOrientation();
        
        // 刷新 RecyclerView 布局
        if (rlData != null) {
            rlData.requestLayout();
        }
    }
    
    /**
     * 判断设备是否为平板
     * @param context 上下文
     * @return 是否为平板
     */
    private boolean isTablet(Context context) {
        // 根据屏幕尺寸判断
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float yInches = metrics.heightPixels / metrics.ydpi;
        float xInches = metrics.widthPixels / metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
        
        // 屏幕对角线大于等于7.5英寸判定为平板
        return diagonalInches >= 7.5;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 保存当前状态
        if (etnContent != null) {
            outState.putString("input_content", etnContent.getText().toString());
        }
        outState.putString("content", font);
        if (!positionSet.isEmpty()) {
            outState.putInt("selected_position", positionSet.iterator().next());
        }
        if (slHistory != null) {
            outState.putBoolean("history_visible", slHistory.getVisibility() == View.VISIBLE);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // 恢复之前的状态
        String savedContent = savedInstanceState.getString("input_content");
        if (savedContent != null && etnContent != null) {
            etnContent.setText(savedContent);
        }
        font = savedInstanceState.getString("content");
        int selectedPos = savedInstanceState.getInt("selected_position", -1);
        if (selectedPos != -1) {
            positionSet.clear();
            positionSet.add(selectedPos);
        }
        boolean historyVisible = savedInstanceState.getBoolean("history_visible", false);
        if (slHistory != null) {
            slHistory.setVisibility(historyVisible ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * 根据屏幕方向调整布局
     */
    private void adjustLayoutForOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏模式：增加字体列数
            if (rlData != null && rlData.getLayoutManager() instanceof GridLayoutManager) {
                GridLayoutManager layoutManager = (GridLayoutManager) rlData.getLayoutManager();
                // 根据设备类型调整列数
                if (isTablet(mContext)) {
                    layoutManager.setSpanCount(6); // 平板横屏：6列
                } else {
                    layoutManager.setSpanCount(5); // 手机横屏：5列
                }
            }
        } else {
            // 竖屏模式：恢复默认列数
            if (rlData != null && rlData.getLayoutManager() instanceof GridLayoutManager) {
                GridLayoutManager layoutManager = (GridLayoutManager) rlData.getLayoutManager();
                layoutManager.setSpanCount(3); // 竖屏：默认3列
            }
        }
    }
}
