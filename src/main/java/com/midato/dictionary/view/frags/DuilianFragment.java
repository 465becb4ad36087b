/*
 * Lets the user enter or pick an upper line, lower line and horizontal banner of a couplet. It
 * posts them with a chosen font code to a server and shows the returned per-character images as
 * columns and a banner row. The three texts, the font position and the background position are
 * restored from and saved to the "duilian" SharedPreferences. A generate runs the HTTP call on
 * OkHttp's thread, parses the HTML with Jsoup into a map of LayoutBitmapEntity lists, and passes
 * that map to a Handler that builds ImageViews. The isGen flag gates saving and sharing, and
 * tapping a rendered character opens ChangeZiDuilianFragment to swap it.
 */
package com.midato.dictionary.view.frags;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.midato.dictionary.R;
import com.midato.dictionary.util.DuilianLibraryDialog;
import com.midato.dictionary.utils.HttpHelper;
import com.midato.dictionary.utils.LayoutBitmapEntity;
import com.midato.dictionary.utils.SpinnerPair;
import com.midato.dictionary.view.base.BaseJiziFragment;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Couplet page built on BaseJiziFragment, which supplies hideInput, setImageUrl, shareJizi, merge,
 * the background helpers and changeImageView.
 */
public class DuilianFragment extends BaseJiziFragment {

    /**
     * Labels for the library trigger; setLibButtonOpen switches between them as the dialog opens
     * and is dismissed.
     */
    private static final String LIB_BTN_TEXT_CLOSED = "对联库 ▼";
    private static final String LIB_BTN_TEXT_OPEN   = "对联库 ▲";

    /**
     * layImg receives the character columns, layHeng the banner images, and layDuilian encloses
     * the area that newBitmap captures.
     */
    LinearLayout layImg;
    LinearLayout layDuilian;
    LinearLayout layHeng;
    EditText txtShang;
    EditText txtXia;
    EditText txtHeng;
    Spinner spBeijing;
    View view;
    View btnGen;
    View btnGenImage;
    View btnShare;
    View btnClear;

    Spinner spFont;

    SharedPreferences sp;

    /**
     * Length of the longer of the trimmed upper and lower lines, recomputed on each generate.
     */
    int changzishu = 0;
    /**
     * Key of the selected font pair; it is sent as the "sort" form field and stored on each parsed
     * entity so a character swap uses the same font.
     */
    String sort = "";

    /**
     * Time of the last accepted tap on each button; a tap within 3000 ms of it is ignored.
     */
    Date btnGenClickTime = null;
    Date btnGenImageClickTime = null;

    /** 防止 onHiddenChanged(false) 和 onResume 双重触发弹对联库。 */
    boolean libDialogShown = false;
    /**
     * Set to true when a generate starts and cleared by a request failure, any text edit, a font
     * change or clear; share and save return at once while it is false.
     */
    boolean isGen = false;
    /** true 期间 spFont 的 onItemSelected 不重置 isGen（初始化恢复保存字体时避免误判为用户切换）。 */
    boolean isInitializingFont = false;

    /** "对联库 ▼"触发按钮，在 addDuilianLibButton 中赋值。 */
    TextView btnDlLib;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so on reuse it is first detached from
        // its old parent, since adding a view that already has a parent throws; initView runs only
        // on the first inflation.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_duilian, container, false);
            initView(view);
        }
        return view;
    }


    @Override
    protected void initView(View view) {
        super.initView(view);
        txtShang = view.findViewById(R.id.txtShang);
        txtXia = view.findViewById(R.id.txtXia);
        txtHeng = view.findViewById(R.id.txtHeng);
        spFont = view.findViewById(R.id.spFont);
        btnGen = view.findViewById(R.id.btnGen);
        btnGenImage = view.findViewById(R.id.btnGenImage);
        btnShare = view.findViewById(R.id.btnShare);
        btnClear = view.findViewById(R.id.btnClear);
        spBeijing = view.findViewById(R.id.spBeijing);
        layImg = view.findViewById(R.id.layImg);
        layHeng = view.findViewById(R.id.layHeng);
        layDuilian = view.findViewById(R.id.layDuilian);

        // On first run the three strings are null, and setText(null) shows an empty field.
        sp = getActivity().getSharedPreferences("duilian", Context.MODE_PRIVATE);
        String shang = sp.getString("shang", null);
        String xia = sp.getString("xia", null);
        String heng = sp.getString("heng", null);

        txtShang.setText(shang);
        txtXia.setText(xia);
        txtHeng.setText(heng);

        // The library button is inserted before the spinners are set up, so btnDlLib exists before
        // autoShowLibrary can anchor the dialog under it.
        addDuilianLibButton(view);

        initSpinnerFont(spFont);

        // With no saved value, font position 0 is selected.
        int font_index = sp.getInt("font_index", 0);
        spFont.setSelection(font_index);

        // 设置输入框最多字数：上下联30字，横批8字
        txtShang.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        txtXia.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        txtHeng.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});

        // 字体选择改变时：设置 isGen=false，避免切换字体后已生成状态残留
        isInitializingFont = true;
        // isInitializingFont is true only while this listener is being registered, and it is reset
        // to false just after.
        spFont.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 初始化恢复保存字体时跳过，避免误清空
                if (isInitializingFont) return;
                // The chosen font position is stored at once, so it survives even if the user
                // never presses generate.
                sp.edit().putInt("font_index", position).apply();
                // 字体改变后，已生成状态失效，用户需要重新点生成
                if (isGen) {
                    isGen = false;
                    btnGenImage.setBackgroundResource(R.mipmap.icon_btn_save_off);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        isInitializingFont = false;

        initSpinnerBeijing(spBeijing);

        // With no saved value, background position 6 is selected.
        int bg_index = sp.getInt("bg_index", 6);
        spBeijing.setSelection(bg_index);

        spBeijing.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Applies the new background to the banner and to every column already in layImg,
                // so a rendered couplet changes without a new request.
                sp.edit().putInt("bg_index", position).apply();
                SpinnerPair pair = (SpinnerPair) spBeijing.getSelectedItem();
                int resId = getBeijingResource(pair.getKey());
                setBackgroundImage(layHeng, resId);
                int count = layImg.getChildCount();
                for (int i = 0; i < count; i++) {
                    int imgId = getBeijingResource(pair.getKey());
                    setBackgroundImage(layImg.getChildAt(i), imgId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 为所有输入框添加文本监听器，当文本改变时重置isGen状态
        TextWatcher textWatcher = new TextWatcher() {
            // One watcher instance is shared by all three fields, so it finds the edited field
            // through focus.
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (isGen) {
                    isGen = false;
                    btnGenImage.setBackgroundResource(R.mipmap.icon_btn_save_off);
                }
                // 无论 isGen 如何都过滤非中文字符，清理粘贴内容 / IME 候选词中的英文、数字、符号
                String text = s.toString();
                // Keeps only characters in the range U+4E00 to U+9FA5; for example "春A1风" becomes
                // "春风".
                String filteredText = text.replaceAll("[^\\u4e00-\\u9fa5]", "");
                if (!text.equals(filteredText)) {
                    // Reads the caret from the focused field before the text is replaced, falling
                    // back to the upper line when none has focus.
                    EditText edited = txtXia.hasFocus() ? txtXia : txtHeng.hasFocus() ? txtHeng : txtShang;
                    int selection = edited.getSelectionStart();
                    // Replacing the Editable fires this watcher again, but the second pass finds
                    // nothing to strip, so it stops there.
                    s.replace(0, s.length(), filteredText);
                    try {
                        // Clamps the old caret to the new length; with the caret at 4 after
                        // "春A1风", the result has length 2, so the caret moves to 2.
                        int newPosition = Math.min(selection, filteredText.length());
                        if (txtShang.hasFocus()) {
                            txtShang.setSelection(newPosition);
                        } else if (txtXia.hasFocus()) {
                            txtXia.setSelection(newPosition);
                        } else if (txtHeng.hasFocus()) {
                            txtHeng.setSelection(newPosition);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        };

        txtShang.addTextChangedListener(textWatcher);
        txtXia.addTextChangedListener(textWatcher);
        txtHeng.addTextChangedListener(textWatcher);

        // All four buttons use the listener fields declared further down, which are already set
        // when this runs because field initializers run before any method.
        btnGen.setOnClickListener(btnGenOnClickListener);
        btnShare.setOnClickListener(btnShareOnClickListener);
        btnGenImage.setOnClickListener(btnGenImageOnClickListener);
        btnClear.setOnClickListener(btnClearOnClickListener);
    }

    // ================================================================
    //  对联库按钮：动态添加到 layBtns 首位，权重 250
    // ================================================================

    private void addDuilianLibButton(View rootView) {
        // Returns quietly if the fragment is detached or the layout has no layBtns; btnDlLib then
        // stays null, which setLibButtonOpen and showDuilianLibrary both allow.
        if (getActivity() == null) return;
        LinearLayout layBtns = rootView.findViewById(R.id.layBtns);
        if (layBtns == null) return;

        TextView btn = new TextView(getActivity());
        btn.setText(LIB_BTN_TEXT_CLOSED);
        btn.setTextSize(13);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setTextColor(Color.parseColor("#5F8B9E"));
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(11), dp(9), dp(11), dp(9));
        btn.setBackground(buildLibButtonBg());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        btn.setLayoutParams(lp);
        btn.setOnClickListener(libOnClickListener);

        // wrapper 水平居中，使按钮在所占宽度内居中显示
        LinearLayout wrapper = new LinearLayout(getActivity());
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        wrapper.setGravity(Gravity.CENTER_HORIZONTAL);
        wrapper.addView(btn);

        // A zero width with weight 250 gives the wrapper a share of layBtns in proportion to 250
        // against the other children's weights, and index 0 puts it first.
        LinearLayout.LayoutParams wLp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 250f);
        layBtns.addView(wrapper, 0, wLp);

        btnDlLib = btn;
    }

    private Drawable buildLibButtonBg() {
        // Builds a double border: an outer rounded rectangle with a solid stroke, and a white
        // inner one with a dashed stroke (3dp dash, 2dp gap), inset 3dp on every side.
        GradientDrawable outer = new GradientDrawable();
        outer.setShape(GradientDrawable.RECTANGLE);
        outer.setColor(Color.TRANSPARENT);
        outer.setCornerRadius(dp(12));
        outer.setStroke(dp(1), Color.parseColor("#A9C6D3"));

        GradientDrawable inner = new GradientDrawable();
        inner.setShape(GradientDrawable.RECTANGLE);
        inner.setCornerRadius(dp(9));
        inner.setColor(Color.WHITE);
        inner.setStroke(dp(1), Color.parseColor("#A9C6D3"), dp(3), dp(2));

        LayerDrawable layers = new LayerDrawable(new Drawable[]{outer, inner});
        int inset = dp(3);
        layers.setLayerInset(1, inset, inset, inset, inset);
        return layers;
    }

    private int dp(float dp) {
        // Converts dp to pixels rounded to the nearest integer; at density 2.75, dp(11) is 30.25 +
        // 0.5, which truncates to 30.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    View.OnClickListener libOnClickListener = v -> showDuilianLibrary();

    /**
     * 以 btnDlLib 下方 2dp 为锚点打开对联库弹窗。
     * 锚点若小于 60dp 则传 -1，由弹窗自行定位。
     */
    private void showDuilianLibrary() {
        // Does nothing when detached; the keyboard is hidden first so it does not sit over the
        // dialog.
        if (getActivity() == null) return;
        hideInput();

        // Stays -1 when the button is missing or not yet measured (height 0), and the dialog then
        // positions itself.
        int anchorBottomY = -1;
        if (btnDlLib != null && btnDlLib.getHeight() > 0) {
            int[] loc = new int[2];
            btnDlLib.getLocationOnScreen(loc);
            // At density 3, with the button top at 400 px and height 90 px, this gives 400 + 90 +
            // 6 = 496; any result below dp(60), here 180, falls back to -1.
            int candidate = loc[1] + btnDlLib.getHeight() + dp(2);
            anchorBottomY = candidate < dp(60) ? -1 : candidate;
        }

        DuilianLibraryDialog duilianLibraryDialog = new DuilianLibraryDialog(
                getActivity(), anchorBottomY, bottomLimitYPx(),
                new DuilianLibraryDialog.OnPickListener() {
            @Override
            public void onPick(String shang, String xia, String heng) {
                // A pick fills the fields and generates directly, skipping the generate button's
                // 3000 ms throttle; a null banner becomes an empty field.
                if (getActivity() == null) return;
                txtShang.setText(shang);
                txtXia.setText(xia);
                txtHeng.setText(heng != null ? heng : "");
                btnGenClick();
            }
        });
        // The listener is set before show, so the label returns to ▼ however the dialog is closed.
        duilianLibraryDialog.setOnDismissListener(d -> setLibButtonOpen(false));
        setLibButtonOpen(true);
        duilianLibraryDialog.show();
        // The dialog is aligned under the anchor again after show, but only when a usable anchor
        // was found.
        if (anchorBottomY > 0) {
            duilianLibraryDialog.alignBelowY(anchorBottomY);
        }
    }

    /** 底部栏顶部物理屏幕 Y，透传给对联库弹窗防遮挡（-1=未就绪）。 */
    private int bottomLimitYPx() {
        // Uses the top of layMenu on screen when it is laid out and below the top edge; otherwise
        // it estimates the top as the decor view's bottom minus 50dp.
        Activity activity = getActivity();
        if (activity == null) return -1;
        android.view.View menu = activity.findViewById(R.id.layMenu);
        if (menu != null && menu.getHeight() > 0) {
            int[] loc = new int[2];
            menu.getLocationOnScreen(loc);
            if (loc[1] > 0) return loc[1];
        }
        android.view.View decor = activity.getWindow().getDecorView();
        if (decor == null || decor.getHeight() <= 0) return -1;
        int[] dLoc = new int[2];
        decor.getLocationOnScreen(dLoc);
        // With the decor at y 0, height 2400 px and density 3, this returns 2400 - 150 = 2250.
        return dLoc[1] + decor.getHeight() - dp(50);
    }

    /** 根据弹窗状态更新 "对联库 ▼/▲"。 */
    private void setLibButtonOpen(boolean open) {
        if (btnDlLib != null) {
            btnDlLib.setText(open ? LIB_BTN_TEXT_OPEN : LIB_BTN_TEXT_CLOSED);
        }
    }

    /**
     * The flag, the visible layout and the active icons are set before anything is checked, and
     * the untrimmed text is saved synchronously with commit.
     */
    private void btnGenClick(){
        // 点击"生成"按钮时，标记为已生成
        isGen = true;

        // 显示对联布局
        layDuilian.setVisibility(View.VISIBLE);

        // 更新保存按钮图标，从 off 变为激活状态
        btnGenImage.setBackgroundResource(R.mipmap.icon_btn_save);
        btnShare.setBackgroundResource(R.mipmap.icon_btn_share_small);

        // 保存当前输入内容到 SharedPreferences，方便下次打开自动恢复
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("shang", txtShang.getText().toString());
        editor.putString("xia", txtXia.getText().toString());
        editor.putString("heng", txtHeng.getText().toString());
        editor.commit();

        // 获取输入框内容并做基本处理（去空格、截取）
        String shang = txtShang.getText().toString().trim();
        String xia = txtXia.getText().toString().trim();

        String heng = txtHeng.getText().toString().trim();
        // The banner is capped at 4 characters although its field accepts 8, then reversed;
        // "五谷丰登吉祥" becomes "五谷丰登" and then "登丰谷五".
        if (heng.length() > 4){
            heng = heng.substring(0, 4);
        }
        heng = StringUtils.reverse(heng);// 横批反转（右到左排版）

        // 取上下联中较长一方的字数
        changzishu = xia.length() > shang.length() ? xia.length() : shang.length();
        SpinnerPair pair = (SpinnerPair) spFont.getSelectedItem(); // 获取当前选中的字体
        sort = pair.getKey(); // 字体代码，传给服务端

        // 上下联和横批都为空时不发起请求
        if (StringUtils.isEmpty(shang) && StringUtils.isEmpty(xia) && StringUtils.isEmpty(heng)) return;

        // 构建表单 POST 请求
        FormBody formBody = new FormBody.Builder()
                .add("shang", shang)
                .add("xia", xia)
                .add("heng", heng)
                .add("sort", sort)
                .add("dao", "1")
                .build();
        // Everything above runs even when all three lines are empty; only the request is skipped.
        // The "dao" field is always "1".
        Request request = new Request.Builder()
                .url("https://app.example/AppDuilian_a.php")
                .post(formBody)
                .build();
        // enqueue returns at once and the callbacks run on an OkHttp worker thread, so views are
        // touched only through post or the handler.
        HttpHelper.getClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure only the flag is cleared; the views and button icons are left as they
                // were.
                isGen = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // HTML 响应结构：<div class="shang"><div><img .../><img .../>...</div></div>
                //               <div class="xia">...</div>
                //               <div class="heng">...</div>
                // 每个 img 的 onclick 里包含字的 WD 编码（用于换字）
                Document document = Jsoup.parse(response.body().string());
                // LinkedHashMap keeps the insertion order heng, xia, shang, and a key is present
                // only when its section has at least one child element.
                Map<String, List<LayoutBitmapEntity>> map = new LinkedHashMap<>();
                Elements shangs = document.body().getElementsByClass("shang");
                Elements xias = document.body().getElementsByClass("xia");
                Elements hengs = document.body().getElementsByClass("heng");
                // Reads only the first element with the class and that element's first child,
                // whose children are taken to be the character images.
                if (hengs != null && hengs.size() > 0 && hengs.get(0).children().size() > 0) {
                    // onclick 中 WD 编码由单引号包裹，用 ' 分割取出 WD
                    List<LayoutBitmapEntity> hengList = new ArrayList<>();
                    map.put("heng", hengList);
                    for (Element img : hengs.get(0).child(0).children()) {
                        LayoutBitmapEntity layoutBitmapEntity = new LayoutBitmapEntity();
                        // Splitting onclick on single quotes turns "f('X')" into "f(", "X" and
                        // ")", so index 1 holds the code; with no quoted part, wd stays unset and
                        // the image is not clickable.
                        String[] arys = StringUtils.split(img.attr("onclick"), "'");
                        if (arys.length > 1){
                            layoutBitmapEntity.setWd(arys[1]);
                        }
                        layoutBitmapEntity.setUrl(img.attr("src"));
                        // Banner entities point at layHeng itself, while column entities point at
                        // layouts made by addLinearLayout.
                        layoutBitmapEntity.setLinearLayout(layHeng);
                        layoutBitmapEntity.setSort(sort);
                        hengList.add(layoutBitmapEntity);
                    }
                }

                // 解析下联字
                LinearLayout xiaLayout = addLinearLayout(50);
                // addLinearLayout is called here on the worker thread; it builds the layout there
                // and only posts the addView to layImg.
                if (xias != null && xias.size() > 0 && xias.get(0).children().size() > 0) {
                    List<LayoutBitmapEntity> xiaList = new ArrayList<>();
                    map.put("xia", xiaList);
                    for (Element img : xias.get(0).child(0).children()) {
                        LayoutBitmapEntity layoutBitmapEntity = new LayoutBitmapEntity();
                        String[] arys = StringUtils.split(img.attr("onclick"), "'");
                        if (arys.length > 1){
                            layoutBitmapEntity.setWd(arys[1]);
                        }
                        layoutBitmapEntity.setUrl(img.attr("src"));
                        layoutBitmapEntity.setLinearLayout(xiaLayout);
                        layoutBitmapEntity.setSort(sort);
                        xiaList.add(layoutBitmapEntity);
                    }
                }

                // 解析上联字
                LinearLayout shangLayout = addLinearLayout(50);
                // Parsed the same way as the lower line, into its own column layout.
                if (shangs != null && shangs.size() > 0 && shangs.get(0).children().size() > 0) {
                    List<LayoutBitmapEntity> shangList = new ArrayList<>();
                    map.put("shang", shangList);
                    for (Element img : shangs.get(0).child(0).children()) {
                        LayoutBitmapEntity layoutBitmapEntity = new LayoutBitmapEntity();
                        String[] arys = StringUtils.split(img.attr("onclick"), "'");
                        if (arys.length > 1){
                            layoutBitmapEntity.setWd(arys[1]);
                        }
                        layoutBitmapEntity.setUrl(img.attr("src"));
                        layoutBitmapEntity.setLinearLayout(shangLayout);
                        layoutBitmapEntity.setSort(sort);
                        shangList.add(layoutBitmapEntity);
                    }
                }

                // 通过 Handler 切换到 UI 线程更新界面（OkHttp 回调在子线程）
                Message msg = new Message();
                // The handler does not check what; it always reads obj as the section map.
                msg.what = 0;
                msg.obj = map;
                handle.sendMessage(msg);
            }
        });
    }

    /**
     * 动态向 layImg 追加一个纵向 LinearLayout（上联或下联一列），背景取当前所选背景。
     * 使用 layImg.post() 在 UI 线程添加。
     */
    public LinearLayout addLinearLayout(int weight){
        // The column takes the background of the background spinner's current item.
        LinearLayout linear = new LinearLayout(getActivity());
        linear.setOrientation(LinearLayout.VERTICAL);
        int id= getBeijingResource(((SpinnerPair) spBeijing.getSelectedItem()).getKey());
        setBackgroundImage(linear, id);
        // Width 0 with a weight, so the columns split the parent width in proportion to
        // weight.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        // These margins are raw pixels, not dp.
        layoutParams.setMargins(10, 10, 10, 10);
        linear.setLayoutParams(layoutParams);
        // The addView is posted to the UI thread, so this method may be called from the OkHttp
        // thread, and callers get the layout back before it is attached.
        layImg.post(() -> layImg.addView(linear));
        return linear;
    }

    View.OnClickListener btnShareOnClickListener = v -> {
        // Sharing works only after a generate; the 0.5 is handed to shareJizi unchanged.
        if (!isGen) {
            return;
        }
        shareJizi(BigDecimal.valueOf(0.5));
    };

    View.OnClickListener btnClearOnClickListener = v -> {
        // Setting the text fires the watcher, which also clears isGen; the banner row is collapsed
        // to height 0 and empty strings are saved.
        txtShang.setText("");
        txtXia.setText("");
        txtHeng.setText("");
        layImg.removeAllViews();
        layHeng.removeAllViews();
        ViewGroup.LayoutParams layoutParams = layHeng.getLayoutParams();
        layoutParams.height = 0;
        layHeng.setLayoutParams(layoutParams);

        btnGenImage.setBackgroundResource(R.mipmap.icon_btn_save_off);
        btnShare.setBackgroundResource(R.mipmap.icon_btn_share_small_off);

        isGen = false;

        hideInput();

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("shang", "");
        editor.putString("xia", "");
        editor.putString("heng", "");
        editor.commit();
    };

    View.OnClickListener btnGenOnClickListener = v -> {
        // Throttle: if a tap is accepted at t = 0, a tap at 2500 ms is ignored and one at 3100 ms
        // is accepted and restarts the window; the window starts even if the request later fails.
        if (btnGenClickTime != null){
            if ((System.currentTimeMillis() - btnGenClickTime.getTime()) > 3000){
                btnGenClickTime = new Date();
            } else {
                return;
            }
        } else {
            btnGenClickTime = new Date();
        }

        hideInput();
        btnGenClick();
    };

    View.OnClickListener btnGenImageOnClickListener = v -> {
        // Saving needs a current generate and has its own 3000 ms window before merge builds the
        // image.
        if (!isGen) {
            return;
        }
        if (btnGenImageClickTime != null){
            if ((System.currentTimeMillis() - btnGenImageClickTime.getTime()) > 3000){
                btnGenImageClickTime = new Date();
            } else {
                return;
            }
        } else {
            btnGenImageClickTime = new Date();
        }

        hideInput();
        merge();
    };

    /**
     * A Handler made with no Looper uses the Looper of the thread that creates the fragment, which
     * is where handleMessage runs.
     */
    private Handler handle = new Handler(){
        @Override
        public void handleMessage(final Message msg) {
            // An answer that arrives after the screen has gone is dropped.
            if (getActivity() == null) {
                return;
            }
            // Both containers are emptied before rebuilding, so repeated generates do not stack
            // images.
            layImg.removeAllViews();
            layHeng.removeAllViews();
            Map<String, List<LayoutBitmapEntity>> map = (Map<String, List<LayoutBitmapEntity>>) msg.obj;

            if (map.containsKey("heng")){

                List<LayoutBitmapEntity> hengList = map.get("heng");
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                float density = dm.density;

                // Sets the banner height to a quarter of the screen width through whole dp; for
                // 1080 px at density 2.75 that is 392 dp, then 98, then 269.5, which truncates to
                // 269 px.
                int hengHeight = (int) ((int) (width / density) / (float)4 * density);
                ViewGroup.LayoutParams layoutParams = layHeng.getLayoutParams();
                layoutParams.height = hengHeight;
                layHeng.setLayoutParams(layoutParams);

                for (LayoutBitmapEntity layoutBitmapEntity : hengList){
                    ImageView iv = new ImageView(getActivity());
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    layoutParams1.gravity = Gravity.CENTER_VERTICAL;
                    iv.setLayoutParams(layoutParams1);
                    iv.setAdjustViewBounds(true);
                    setImageUrl(iv, layoutBitmapEntity.getUrl());
                    // Only images with a character code get a tap handler for swapping.
                    if (StringUtils.isNotEmpty(layoutBitmapEntity.getWd())){
                        iv.setOnClickListener(v -> {
                            changeImageEvent(layoutBitmapEntity, (ImageView) v);
                        });
                    }
                    layoutBitmapEntity.getLinearLayout().addView(iv);
                }
            } else {
                // With no banner section, height 0 collapses the banner row.
                ViewGroup.LayoutParams layoutParams = layHeng.getLayoutParams();
                layoutParams.height = 0;
                layHeng.setLayoutParams(layoutParams);
            }

            // 先添加下联布局
            if (map.containsKey("xia")) {
                // The lower-line column is added before the upper-line column, so it comes first
                // among layImg's children.
                LinearLayout xiaLayout = addLinearLayout(50);
                List<LayoutBitmapEntity> xiaList = map.get("xia");
                for (LayoutBitmapEntity layoutBitmapEntity : xiaList){
                    ImageView iv = new ImageView(getActivity());
                    iv.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    iv.setAdjustViewBounds(true);
                    setImageUrl(iv, layoutBitmapEntity.getUrl());
                    if (StringUtils.isNotEmpty(layoutBitmapEntity.getWd())){
                        iv.setOnClickListener(v -> changeImageEvent(layoutBitmapEntity, (ImageView) v));
                    }
                    xiaLayout.addView(iv);
                }
            }

            // 后添加上联布局（排在下联之后）
            if (map.containsKey("shang")) {
                LinearLayout shangLayout = addLinearLayout(50);
                List<LayoutBitmapEntity> shangList = map.get("shang");
                for (LayoutBitmapEntity layoutBitmapEntity : shangList){
                    ImageView iv = new ImageView(getActivity());
                    iv.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    iv.setAdjustViewBounds(true);
                    setImageUrl(iv, layoutBitmapEntity.getUrl());
                    if (StringUtils.isNotEmpty(layoutBitmapEntity.getWd())){
                        iv.setOnClickListener(v -> changeImageEvent(layoutBitmapEntity, (ImageView) v));
                    }
                    shangLayout.addView(iv);
                }
            }
        }
    };


    private void changeImageEvent(LayoutBitmapEntity layoutBitmapEntity, android.widget.ImageView v) {
        // Focus is cleared from all inputs, and the tapped view is recorded in changeImageView
        // before the picker opens.
        txtXia.clearFocus();
        txtShang.clearFocus();
        txtHeng.clearFocus();
        changeImageView = v;
        showChangeZi(layoutBitmapEntity);
    }

    private void showChangeZi(LayoutBitmapEntity layoutBitmapEntity) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ChangeZiDuilianFragment changeZiDuilianFragment = new ChangeZiDuilianFragment();
        changeZiDuilianFragment.setWd(layoutBitmapEntity.getWd());
        changeZiDuilianFragment.setSort(layoutBitmapEntity.getSort());
        // The picker is added over fragment_content rather than replacing it, so this fragment
        // stays; closeChangeZiFragment removes the picker.
        fragmentTransaction.add(R.id.fragment_content, changeZiDuilianFragment);
        fragmentTransaction.commit();
    }

    @Override
    public Bitmap newBitmap() {
        // 保存图片时隐藏底部提示文字，保存完再恢复
        View txt = layDuilian.findViewById(R.id.txtCoupletTip);
        // The tip is made INVISIBLE rather than GONE so the layout size does not change, and its
        // earlier visibility is restored after drawing.
        int oldVis = (txt != null) ? txt.getVisibility() : View.GONE;
        if (txt != null) txt.setVisibility(View.INVISIBLE);

        // layDuilian must already be laid out; Bitmap.createBitmap rejects a width or height of 0.
        final Bitmap bitmap = Bitmap.createBitmap(layDuilian.getWidth(), layDuilian.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // White is painted first so areas the views leave transparent come out white.
        canvas.drawColor(Color.WHITE);
        layDuilian.draw(canvas);

        if (txt != null) txt.setVisibility(oldVis);
        return bitmap;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing the fragment again may open the library; hiding it resets libDialogShown and
        // removes any open character picker.
        if (!hidden) {
            autoShowLibrary();
        } else {
            // 切走 fragment 时重置，下次 show 能重新弹出
            libDialogShown = false;
            // 切换 Tab 时关闭 ChangeZiDuilianFragment，避免残留弹窗继续存在
            closeChangeZiFragment();
        }
    }

    @Override
    public void onResume() {
        // onResume and onHiddenChanged can both fire for one appearance; libDialogShown lets only
        // the first open the dialog.
        super.onResume();
        autoShowLibrary();
    }

    private void autoShowLibrary() {
        // Needs the flag unset, the fragment visible and an activity; the flag is set before the
        // dialog opens, so later calls are ignored until the fragment is hidden.
        if (!libDialogShown && !isHidden() && getActivity() != null) {
            libDialogShown = true;
            // 有根视图时延迟 150ms 再弹出
            if (view != null) {
                // The delay gives btnDlLib time to be measured, so showDuilianLibrary can anchor
                // under it instead of falling back to -1.
                view.postDelayed(this::showDuilianLibrary, 150);
            } else {
                showDuilianLibrary();
            }
        }
    }

    @Override
    public void checkLogin() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the character picker when this view goes away, since the picker was added to the
        // activity's manager.
        closeChangeZiFragment();
    }

    /**
     * 移除已添加的 ChangeZiDuilianFragment，出现异常时仅记录日志。
     */
    private void closeChangeZiFragment() {
        // Removes only the first ChangeZiDuilianFragment it finds, then stops.
        if (getActivity() == null) return;
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            List<Fragment> fragments = fm.getFragments();
            if (fragments != null) {
                for (Fragment f : fragments) {
                    if (f instanceof ChangeZiDuilianFragment) {
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(f);
                        ft.commit();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while removing is logged and not rethrown.
            Log.e("DuilianFragment", "关闭ChangeZiFragment时发生异常: " + e.getMessage());
        }
    }
}
