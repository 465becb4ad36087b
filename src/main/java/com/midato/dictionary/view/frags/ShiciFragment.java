/*
 * Builds a calligraphy preview from one image per character. The user types body text in
 * txtNeirong and optional text in txtLuokuan, then picks fonts, spacing, background and preferred
 * calligraphers. A generate tap posts these to the server. dataToLayImg turns the returned arrays
 * into listLuokuan and listColumn entities and starts one Glide download per character. finishOne
 * counts completions until previewHandler calls genPreview, which lays out image views inside
 * layImg. newBitmap redraws the same entities onto one canvas for saving, and upImg with
 * saveRecord uploads a thumbnail and stores the layout as a history record under recordId. Login
 * and VIP state from checkLogin decides which buttons and history are shown, and gates saving
 * beyond two images a day.
 */
package com.midato.dictionary.view.frags;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseViewHolder;
import com.midato.dictionary.MainActivity;
import com.midato.dictionary.R;
import com.midato.dictionary.model.entity.RecordItem;
import com.midato.dictionary.util.LoadingUtil;
import com.midato.dictionary.util.LogUtil;
import com.midato.dictionary.util.ShufajiaMultiSelectDialog;
import com.midato.dictionary.util.ToastUtil;
import com.midato.dictionary.util.Util;
import com.midato.dictionary.util.YouxianShujiaManager;
import com.midato.dictionary.utils.ChineseInputFilter;
import com.midato.dictionary.utils.CollUtil;
import com.midato.dictionary.utils.DateUtil;
import com.midato.dictionary.utils.GalleryFileSaver;
import com.midato.dictionary.utils.HttpCallback;
import com.midato.dictionary.utils.HttpHelper;
import com.midato.dictionary.utils.LayoutBitmapEntity;
import com.midato.dictionary.utils.QudiseUrlUtil;
import com.midato.dictionary.utils.ShiciMsgEntity;
import com.midato.dictionary.utils.SpinnerPair;
import com.midato.dictionary.utils.SpinnerUtils;
import com.midato.dictionary.utils.StrUtil;
import com.midato.dictionary.utils.V2Api;
import com.midato.dictionary.utils.ZoomView;
import com.midato.dictionary.utils.ZoomViewMoveCallback;
import com.midato.dictionary.view.base.BaseJiziFragment;
import com.midato.dictionary.view.base.NewBaseRecyclerAdapter;
import com.midato.dictionary.view.sp.SPUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements ZoomViewMoveCallback so that zoomView, which gets this fragment through
 * setCallbackFragment, can call noMoveCallback after a character was touched. That opens
 * ChangeZiFragment for the touched entity, and the picked replacement comes back through
 * changeFontSeleted.
 */
public class ShiciFragment extends BaseJiziFragment implements ZoomViewMoveCallback {

    View btnGen;
    LinearLayout layBtns, layBtns2, layJiaocheng, layZoomBtns;
    ScrollView scroll;
    private View layBtnLogin, btnVip;
    private View layBtnZoomSave, btnSaveZoom, btnZoomReset;
    EditText txtJiaocheng, txtNeirong, txtLuokuan;
    TextView txtNotice;
    private View btnLogin;
    View txtTitle;
    ZoomView zoomView;
    TextView txtZoomTip;
    /**
     * Null means the layout is a new record. The edit click sets it to the record's id and each
     * successful saveRecord response overwrites it with the id the server returns. upImg and
     * saveRecord send it when present, and backListNew clears it.
     */
    Integer recordId;
    /**
     * Read from the stored user JSON in checkLogin and set to null when no valid login is found.
     * An empty value makes generation open the login form, and it makes getRecordList, upImg and
     * saveRecord return without sending anything.
     */
    String userId;

    private int originalNeirongHeight;
    /**
     * -1 marks "not measured yet". The focus listener captures the real height on the first focus,
     * and restoreInputHeight puts -1 back so the next focus measures again.
     */
    private int initialNeirongHeight = -1;
    private String originalNeirongText = "";
    private boolean neirongModified = false;
    private boolean neirongExpanded = false;

    SharedPreferences sp;
    Spinner spSplitNum, spFontNeirong, spFontLuokuan, spPaddingRight, spPaddingBottom;
    TextView spShufajia;
    Spinner spBeijing;
    /**
     * Holds the preferred calligraphers chosen for the current body font. It is rebuilt from the
     * per-font saved selection whenever refreshSfjOptions runs, and it is joined with commas into
     * the shufajia form field.
     */
    List<String> sfjSelected = new ArrayList<>();
    List<String> sfjOptions = new ArrayList<>();
    /**
     * Raised only while setQudiseCheckedSilently changes the checkbox, so the checkbox listener
     * does not start reloadImagesForQudise for a change made by code.
     */
    private boolean suppressQudiseReload = false;
    /**
     * Raised only while setSqCheckedSilently changes the checkbox, so a programmatic change
     * neither marks the preview stale nor flashes the generate button.
     */
    private boolean suppressSqChange = false;
    CheckBox cbQudise, cbSq;

    View btnGenImage, btnNewJizi, btnZoomBack, btnBackNew;
    LinearLayout layBtnZoom, layBtnGenImage;
    ConstraintLayout layForm;
    int todaySaveImageCount = 0;
    /**
     * Width in bitmap pixels that every downloaded character is scaled to by compressBitmap.
     * Columns in newBitmap advance by this width plus paddingRight.
     */
    int columWidth = 120;
    int luokuanWidth = 0;
    int defaultLuokuanWidth = columWidth / 3;
    /**
     * Margin added on both sides in calculateTotalWidth and calculateTotalHeight. newBitmap also
     * uses it as the starting x and y for drawing.
     */
    int liubai = 10;
    /**
     * Set by genPreview and read by newBitmap as the canvas width and the upper limit of the crop.
     * It is also read by addImageToLayout to scale the bottom padding.
     */
    int totalWidth = 0;
    int totalHeight = 0;
    int luokuantop = 0;
    int neirongColumnCount = 0;
    int paddingRight = 0;
    int paddingBottom = 0;
    int luokuanPaddingRight = 2;
    String sort = "";
    String l_sort = "";

    RecyclerView rclRecordList;
    NewBaseRecyclerAdapter<RecordItem> recyclerAdapter;
    LinearLayout layImg, laylishi;

    View view;

    /**
     * Timestamp of the last accepted generate tap. Taps within 3000 ms of it are dropped without
     * moving it.
     */
    Date btnGenClickTime = null;

    Date btnGenImageClickTime = null;

    /**
     * True once a generation has started or a history record has been loaded into the preview.
     * changeIsGenFalse resets it on text, font, square-option and calligrapher changes. Reads of
     * this flag enable the save button, show the zoom tip, allow the qudise reload and let padding
     * and configuration changes redraw.
     */
    boolean isGen = false;

    int isVip = 0;

    /**
     * True from the edit tap until the record is redrawn or loading fails. While true, genPreview
     * leaves the loader up and previewHandler skips the automatic thumbnail upload, so opening an
     * old record does not re-upload it.
     */
    private boolean isEditLoading = false;

    private boolean isInitialized = false;

    /**
     * Pending timeout callbacks posted on previewHandler. They are kept so the network callbacks
     * and previewHandler can remove them.
     */
    private Runnable editTimeoutRunnable = null;

    private Runnable genTimeoutRunnable = null;

    private TextWatcher neirongTextWatcher = null;

    private TextWatcher luokuanTextWatcher = null;

    /**
     * Entities for txtLuokuan, in server order, drawn as one narrow column at the left. It starts
     * as the shared immutable empty list until dataToLayImg assigns a new ArrayList.
     */
    List<LayoutBitmapEntity> listLuokuan = Collections.EMPTY_LIST;

    /**
     * Body columns in the order they are laid out left to right. dataToLayImg fills it from the
     * reversed server array, and saveRecord reverses it back before upload.
     */
    List<List<LayoutBitmapEntity>> listColumn = Collections.EMPTY_LIST;

    /**
     * Remembers a chosen image URL per character occurrence under the key "text_fontKey_index".
     * For example, the second 月 in font 8 across listLuokuan and then listColumn is stored as
     * "月_8_1". dataToLayImg looks keys up here so a regenerated layout keeps earlier replacements.
     */
    private Map<String, String> userReplacementMap = new HashMap<>();

    /**
     * When true, dataToLayImg ignores userReplacementMap without clearing it. btnGenClick sets it
     * whenever the square option is active.
     */
    private boolean ignoreReplacementCache = false;

    /**
     * Counts finished character loads for the current generation. finishOne compares it with
     * totalImage to send the single preview message.
     */
    AtomicInteger loadedImageCount = new AtomicInteger(0);

    int totalImage = 0;

    /**
     * Rechecks login with forceVipRefresh set, so the cached user info is fetched again when it is
     * older than 60 seconds.
     */
    private BroadcastReceiver vipRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.midato.dictionary.ACTION_REFRESH_VIP".equals(intent.getAction())) {
                Log.i("ShiciFragment", "收到VIP状态刷新广播");
                // 强制刷新登录状态，触发 VIP 接口拉取最新状态
                checkLogin(true);
            }
        }
    };

    // 处理历史记录列表的响应
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the raw body from getRecordList, which only sends a message after the
            // code has been checked to be 0. The parse runs here on the main thread, so the
            // adapter is updated on the thread that owns the views.
            JSONObject json = JSON.parseObject(msg.obj.toString());
            if (json == null) {
                Log.e("ShiciFragment", "handler: 响应不是 JSON");
                return;
            }
            JSONObject data = json.getJSONObject("data");
            JSONArray array = data == null ? null : data.getJSONArray("list");
            if (array == null) {
                Log.e("ShiciFragment", "handler: data.list 为空（code=" + json.getIntValue("code")
                        + " msg=" + json.getString("msg") + "）");
                return;
            }
            List<RecordItem> list = array.toJavaList(RecordItem.class);
            Log.i("listSize--", "" + list.size());
            // After new data is set, the recycled pool is cleared and the range is rebound, so old
            // holders cannot show a previous record's thumbnail. The list section is hidden when
            // the list is empty.
            recyclerAdapter.setNewData(list);
            rclRecordList.getRecycledViewPool().clear();
            recyclerAdapter.notifyItemRangeChanged(0, list.size());
            laylishi.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
            setRecyclerViewFullHeight();
        }
    };

    // 所有图片下载完成后生成预览
    private Handler previewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Receives the one message finishOne sends when all character images of a generation
            // are in. Both timeouts are cancelled here because the work has finished. The preview
            // is drawn, and a thumbnail is uploaded only for a fresh generation: isGen is true and
            // no history record is being loaded.
            if (editTimeoutRunnable != null) {
                previewHandler.removeCallbacks(editTimeoutRunnable);
                editTimeoutRunnable = null;
            }
            if (genTimeoutRunnable != null) {
                previewHandler.removeCallbacks(genTimeoutRunnable);
                genTimeoutRunnable = null;
            }
            LoadingUtil.hide();
            genPreview();
            if (isGen && !isEditLoading) {
                generateAndSavePreview();
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls. Reusing it needs it detached from
        // its previous parent first, because a View with a parent cannot be added to a new
        // container.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_shici, container, false);
            initView(view);
        }

        // 注册VIP状态刷新广播接收器
        if (getActivity() != null) {
            IntentFilter filter = new IntentFilter("com.midato.dictionary.ACTION_REFRESH_VIP");
            // Registered on every onCreateView and unregistered in onDestroyView, so the two stay
            // paired. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
            getActivity().registerReceiver(vipRefreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }

        onShow();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.e("是否是平板11-", "" + isPad(mContext));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            onShow();
        } else {
            // 当Fragment被隐藏时，关闭可能存在的ChangeZiFragment
            closeChangeZiFragment();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 移除广播接收器
        if (vipRefreshReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(vipRefreshReceiver);
        }

        // 清理时关闭ChangeZiFragment
        closeChangeZiFragment();
    }

    /**
     * isInitialized becomes true after the first login check. Focus-loss handlers test it so focus
     * changes during setup do not flash the generate button.
     */
    private void onShow() {
        checkLogin();
        isInitialized = true;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);

        txtNeirong = view.findViewById(R.id.txtNeirong);
        txtLuokuan = view.findViewById(R.id.txtLuokuan);
        txtJiaocheng = view.findViewById(R.id.txtJiaocheng);

        txtNotice = view.findViewById(R.id.txtNotice);
        spSplitNum = view.findViewById(R.id.spSplitNum);
        spFontNeirong = view.findViewById(R.id.spFontNeirong);
        spBeijing = view.findViewById(R.id.spBeijing);
        btnGen = view.findViewById(R.id.btnGen);
        btnGenImage = view.findViewById(R.id.btnGenImage);
        zoomView = view.findViewById(R.id.zoomView);
        zoomView.setCallbackFragment(this);
        rclRecordList = view.findViewById(R.id.rclRecordList);
        txtTitle = view.findViewById(R.id.txtTitle);

        layBtnLogin = view.findViewById(R.id.layBtnLogin);
        layBtnZoomSave = view.findViewById(R.id.layBtnZoomSave);
        layBtns = view.findViewById(R.id.layBtns);
        layBtns2 = view.findViewById(R.id.layBtns2);
        btnLogin = view.findViewById(R.id.btnLogin);
        btnVip = view.findViewById(R.id.btnVip);
        btnSaveZoom = view.findViewById(R.id.btnSaveZoom);
        btnZoomReset = view.findViewById(R.id.btnZoomReset);
        cbQudise = view.findViewById(R.id.cbQudise);
        cbSq = view.findViewById(R.id.cbSq);
        layBtnZoom = view.findViewById(R.id.layBtnZoom);
        layBtnGenImage = view.findViewById(R.id.layBtnGenImage);
        layForm = view.findViewById(R.id.layForm);
        layZoomBtns = view.findViewById(R.id.layZoomBtns);
        btnZoomBack = view.findViewById(R.id.btnZoomBack);
        btnNewJizi = view.findViewById(R.id.btnNewJizi);
        btnBackNew = view.findViewById(R.id.btnBackNew);
        scroll = view.findViewById(R.id.scroll);
        zoomView.setScrollContainer(scroll);

        layImg = view.findViewById(R.id.layImg);
        txtZoomTip = view.findViewById(R.id.txtZoomTip);
        spFontLuokuan = view.findViewById(R.id.spFontLuokuan);
        spShufajia = view.findViewById(R.id.spShufajia);
        spPaddingRight = view.findViewById(R.id.spPaddingRight);
        spPaddingBottom = view.findViewById(R.id.spPaddingBottom);
        layJiaocheng = view.findViewById(R.id.layJiaocheng);
        laylishi = view.findViewById(R.id.laylishi);

        txtJiaocheng.setText(
                "1、请在左上的框格中填写内容。" + System.lineSeparator()
                        + System.lineSeparator() +
                        "2、“优先书家”选项可以不选，如果有选就先列出该书家的字，如果没有该书家的字系统补充别的字体。"
                        + System.lineSeparator()
                        + System.lineSeparator() +
                        "3、当修改内容或选项后如果“保存图片”按钮为灰色，请先点击“填写完成”按钮，再保存图片。"
                        + System.lineSeparator()
                        + System.lineSeparator() +
                        "4、集字历史记录最多可保存99条，保存期1年。"
                        + System.lineSeparator()
                        + "--------------------" + System.lineSeparator() +
                        "如果不明白的方地请添加小编微信：demo_wx01");
        // The "shici" preferences hold the last body text, the txtLuokuan text and the daily
        // saved-image counter.
        sp = getActivity().getSharedPreferences("shici", Context.MODE_PRIVATE);
        String cacheNeirong = sp.getString("neirong", null);
        String cacheLuokuan = sp.getString("luokuan", null);

        // Cached text is restored before the text watchers are attached below. Otherwise restoring
        // would write the preferences again and mark the preview stale.
        txtNeirong.setText(cacheNeirong);
        txtLuokuan.setText(cacheLuokuan);
        updateCharCount(cacheNeirong == null ? "" : cacheNeirong);

        // checkLogin runs before getRecordList so userId is already set. getRecordList returns at
        // once when userId is empty.
        checkLogin();
        initSplitNum(spSplitNum);
        initShufajiaMultiSelect(spShufajia);
        initSpPaddingRight(spPaddingRight);
        initSpPaddingBottom(spPaddingBottom);
        initSpinnerFontZw(spFontNeirong);
        // 正文字体的初始字体键就是 "8"(行书)，需要同步初始化单字正方形勾选框的显示（onItemSelected不一定在初始化时触发）
        updateSqVisibility(currentFontKey());
        initSpinnerFontLk(spFontLuokuan);
        initSpinnerBeijing(spBeijing);

        // The number of grid columns is the screen width divided by 110 dp, with a minimum of 1.
        // For example, a 1080 px screen at density 3 gives 1080 / 330 = 3 columns.
        int screenWidth = Util.getScreenWidth(getActivity());
        int itemWidth = Util.dipToPixels(getActivity(), 110);
        int spanCount = Math.max(1, screenWidth / itemWidth);
        rclRecordList.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        rclRecordList.setHasFixedSize(false);
        rclRecordList.setItemViewCacheSize(100);
        rclRecordList.setNestedScrollingEnabled(false);

        initAdapter();
        rclRecordList.setAdapter(recyclerAdapter);


        getRecordList();

        // When the text box has more text than fits, the parent ScrollView is told not to steal
        // the gesture, so the text scrolls inside the box. The block is lifted on ACTION_UP.
        // Returning false lets the EditText handle the event as usual.
        txtNeirong.setOnTouchListener((v, event) -> {
            if (v.getId() == R.id.txtNeirong) {
                if (canVerticalScroll(txtNeirong)) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
            }
            return false;
        });
        // The body accepts text matching the given CJK pattern plus both comma forms and newlines,
        // up to 500 characters. txtLuokuan below allows the same CJK ranges without separators, up
        // to 50 characters.
        txtNeirong.setFilters(new InputFilter[]{
                new ChineseInputFilter("[\\u4E00-\\u9FFF\\u3400-\\u4DBF，,\n]+"),
                new InputFilter.LengthFilter(500)
        });

        txtLuokuan.setFilters(new InputFilter[]{
                new ChineseInputFilter("[\\u4E00-\\u9FFF\\u3400-\\u4DBF]+"),
                new InputFilter.LengthFilter(50)
        });

        // The watchers are kept in fields so the split-number listener and the record loader can
        // remove them around setText. Without that, a programmatic change would rewrite the
        // preferences and reset isGen.
        neirongTextWatcher = textSetIsGenFalseListener(txtNeirong, "neirong");
        luokuanTextWatcher = textSetIsGenFalseListener(txtLuokuan, "luokuan");
        txtNeirong.addTextChangedListener(neirongTextWatcher);
        txtLuokuan.addTextChangedListener(luokuanTextWatcher);

        setupInputHeightListener(txtNeirong);
        setupLuokuanFocusListener();

        setupSpinnerListener(spFontNeirong);
        setupSpinnerListener(spFontLuokuan);

        spSplitNum.setOnItemSelectedListener(setSplitNumSelectedListener());
        spPaddingRight.setOnItemSelectedListener(setPaddingSelectedListener());
        spPaddingBottom.setOnItemSelectedListener(setPaddingSelectedListener());
        spBeijing.setOnItemSelectedListener(setBeijingSelectedListener());

        btnGen.setOnClickListener(btnGenOnClickListener);
        btnGenImage.setOnClickListener(btnGenImageOnClickListener);

        btnLogin.setOnClickListener(btnLoginClickListener);
        btnVip.setOnClickListener(btnVipClickListener);
        btnSaveZoom.setOnClickListener(btnZoomSaveClickListener);
        btnNewJizi.setOnClickListener(btnNewClickListener);
        btnBackNew.setOnClickListener(btnNewClickListener);
        btnZoomReset.setOnClickListener(v -> {
            zoomView.reset();
            btnZoomReset.setVisibility(View.GONE);
            updateZoomTipVisibility(false);
        });
        zoomView.setOnScaleChangedListener((scaled) -> {
            btnZoomReset.setVisibility(scaled && isGen ? View.VISIBLE : View.GONE);
            updateZoomTipVisibility(scaled);
        });

        cbSq.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // 程序化同步不视为用户操作，避免触发按钮闪动
            if (suppressSqChange) return;
            // 用户手动改正方形后需重新填写完成才能生成图片
            changeIsGenFalse();
            flashGenButton();
            Log.i("ShiciFragment", "[sq] 单字正方形 = " + (isChecked ? 1 : 0));
        });

        // The reload runs only when a preview exists and the change came from the user.
        // setQudiseCheckedSilently raises suppressQudiseReload for programmatic changes.
        cbQudise.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isGen && !suppressQudiseReload) {
                reloadImagesForQudise();
            }
        });
    }

    private void setupInputHeightListener(EditText editText) {
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // The height is captured on the first focus since the last restore, and the box is
                // doubled. A box first measured at 200 px grows to 400 px, and each later focus
                // reuses the 200 px value.
                if (initialNeirongHeight == -1) {
                    initialNeirongHeight = editText.getHeight();
                }
                originalNeirongHeight = initialNeirongHeight;
                originalNeirongText = editText.getText().toString();
                neirongExpanded = true;
                neirongModified = false;

                ViewGroup.LayoutParams params = editText.getLayoutParams();
                params.height = initialNeirongHeight * 2;
                editText.setLayoutParams(params);
            } else {
                // On focus loss an unchanged box shrinks back. A changed box stays expanded and
                // the generate button flashes, once setup has finished, to prompt a new
                // generation.
                if (neirongExpanded && !neirongModified) {
                    ViewGroup.LayoutParams params = editText.getLayoutParams();
                    params.height = originalNeirongHeight;
                    editText.setLayoutParams(params);
                    neirongExpanded = false;
                }
                if (neirongExpanded && neirongModified && isInitialized) {
                    flashGenButton();
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                // Runs of two or more commas, in either width, collapse into one full-width comma.
                // For example "春，，,风" (5 chars) becomes "春，风" (3 chars), so a cursor at 4 moves to
                // 2. setText calls this watcher again with the clean text, which then passes the
                // equality check; the early return stops the first call from counting again.
                String normalized = input.replaceAll("[，,]{2,}", "，");

                if (!normalized.equals(input)) {
                    int cursorPos = editText.getSelectionEnd();
                    int removedCount = input.length() - normalized.length();
                    editText.setText(normalized);
                    int newPos = Math.max(0, cursorPos - removedCount);
                    editText.setSelection(Math.min(newPos, normalized.length()));
                    return;
                }

                // neirongModified compares against the text captured at focus time, so typing and
                // then undoing back to the same text counts as unchanged.
                if (!input.equals(originalNeirongText)) {
                    neirongModified = true;
                }
                updateCharCount(input);
            }
        });
    }

    private void restoreInputHeight() {
        // Shrinks the body box only if it is expanded and taller than the measured height, and
        // clears the modified flag. The height is then marked unmeasured so the next focus
        // measures it again.
        if (neirongExpanded && txtNeirong.getHeight() > initialNeirongHeight) {
            ViewGroup.LayoutParams params = txtNeirong.getLayoutParams();
            params.height = initialNeirongHeight;
            txtNeirong.setLayoutParams(params);
            neirongExpanded = false;
            neirongModified = false;
        }
        initialNeirongHeight = -1;
    }

    private void updateCharCount(String content) {
        // Only characters in the two CJK ranges are counted, so commas and newlines do not add to
        // the count. For example "春风，明月" reports 4.
        String realContent = content.replaceAll("[^\\u4E00-\\u9FFF\\u3400-\\u4DBF]", "");
        int characterCount = realContent.length();

        if (txtNotice != null) {
            String hintText = "换行用逗号隔开或选择列数";
            if (characterCount > 0) {
                hintText = "已输入" + characterCount + "字，换行用逗号隔开或选择列数";
            }
            txtNotice.setText(hintText);
        }
    }

    private void setupSpinnerListener(Spinner sp) {
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the body font spinner updates sort, the preferred-calligrapher options and
                // the square checkbox. Both spinners then mark the preview stale after 100 ms and
                // flash the generate button.
                if (sp == spFontNeirong && spFontNeirong.getSelectedItem() != null) {
                    SpinnerPair sp = (SpinnerPair) spFontNeirong.getSelectedItem();
                    sort = sp.getKey();
                    refreshSfjOptions(sort);
                    updateSqVisibility(sort);
                }
                sp.postDelayed(() -> {
                    changeIsGenFalse();
                    flashGenButton();
                }, 100);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void flashGenButton() {
        if (btnGen != null && getActivity() != null) {
            // Alpha goes 1 → 0.3 → 1 over 300 ms. A repeat count of 3 means the pulse plays four
            // times, about 1.2 s in total.
            ObjectAnimator animator = ObjectAnimator.ofFloat(
                    btnGen, "alpha", 1.0f, 0.3f, 1.0f);
            animator.setDuration(300);
            animator.setRepeatCount(3);
            animator.start();
        }
    }

    private void setupLuokuanFocusListener() {
        txtLuokuan.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && isInitialized) {
                flashGenButton();
            }
        });
    }

    /**
     * Called after a configuration change because the span count depends on the current screen
     * width. The grid height is then recomputed for the new rows.
     */
    private void updateRecyclerViewSpanCount() {
        int screenWidth = Util.getScreenWidth(getActivity());
        int itemWidth = Util.dipToPixels(getActivity(), 110);
        int spanCount = Math.max(1, screenWidth / itemWidth);
        GridLayoutManager layoutManager = (GridLayoutManager) rclRecordList.getLayoutManager();
        layoutManager.setSpanCount(spanCount);
        setRecyclerViewFullHeight();
    }

    /**
     * Scrolling is disabled on the RecyclerView inside the ScrollView, so the list gets an
     * explicit height covering every row. The height is measured after the next layout pass by a
     * listener that removes itself after one call.
     */
    private void setRecyclerViewFullHeight() {
        if (recyclerAdapter == null || recyclerAdapter.getData() == null || recyclerAdapter.getData().isEmpty()) {
            return;
        }

        rclRecordList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rclRecordList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (!isAdded() || getActivity() == null) return;

                try {
                    int itemCount = recyclerAdapter.getData().size();
                    int spanCount =
                            ((GridLayoutManager) rclRecordList.getLayoutManager()).getSpanCount();
                    // Rows are rounded up. For example, 7 records on 3 columns give 3 rows, and
                    // with 300 px items and 10 px margins the list height is 3 × 310 plus top and
                    // bottom padding.
                    int rowCount = (int) Math.ceil((double) itemCount / spanCount);

                    // 每个Item真实高度 + 上下间距
                    int itemHeight = 0;
                    int itemVerticalMargin = 0;
                    View firstItem = rclRecordList.getChildAt(0);
                    if (firstItem != null) {
                        itemHeight = firstItem.getHeight();
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) firstItem.getLayoutParams();
                        itemVerticalMargin = mlp.topMargin + mlp.bottomMargin;
                    } else {
                        // 兜底：渲染前没子 View 时，自己量一个
                        View tmp = LayoutInflater.from(getContext()).inflate(R.layout.item_record, rclRecordList, false);
                        // With no child laid out yet, a throwaway item_record is measured at an
                        // exact width of one span. If the list has no width yet, that width comes
                        // from the screen width minus 16 dp. The vertical margin in this case is
                        // taken as 5 dp.
                        int span = ((GridLayoutManager) rclRecordList.getLayoutManager()).getSpanCount();
                        int w = rclRecordList.getWidth() / span;
                        if (w <= 0) w = (Util.getScreenWidth(getActivity()) - Util.dipToPixels(getContext(), 16)) / span;
                        tmp.measure(
                                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        itemHeight = tmp.getMeasuredHeight();
                        itemVerticalMargin = Util.dipToPixels(getContext(), 5);
                    }
                    if (itemHeight <= 0) return;   // 绝对不能给 0 高度，否则数据看不见
                    Log.i("setRecyclerViewFullHeight", "itemCount=" + itemCount + " spanCount=" + spanCount + " rowCount=" + rowCount + " itemHeight=" + itemHeight + " itemVerticalMargin=" + itemVerticalMargin);

                    // 总高度 = 行数 × (itemHeight + 上下间距)
                    int totalHeight = rowCount * (itemHeight + itemVerticalMargin)
                            + rclRecordList.getPaddingTop()
                            + rclRecordList.getPaddingBottom();

                    ViewGroup.LayoutParams lp = rclRecordList.getLayoutParams();
                    lp.height = totalHeight;
                    rclRecordList.setLayoutParams(lp);

                } catch (Exception e) {
                    Log.e("setRecyclerViewFullHeight", "计算RecyclerView高度失败", e);
                }
            }
        });
    }

    private AdapterView.OnItemSelectedListener setSplitNumSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // The first spinner entry is the label with key "0". Choosing it gives 0 columns,
                // and both blocks below are skipped.
                int selectedColumns = Integer.parseInt(((SpinnerPair) spSplitNum.getSelectedItem()).getKey());

                if (selectedColumns > 0) {
                    String currentText = txtNeirong.getText().toString().trim();
                    String pureText = currentText.replaceAll("[^\\u4e00-\\u9fa5]", "");
                    int totalChars = pureText.length();
                    int cols = Math.min(selectedColumns, totalChars);
                    if (cols < 1) cols = 1;

                    int baseChars = totalChars / cols;
                    int remainder = totalChars % cols;

                    StringBuilder formattedText = new StringBuilder();
                    int start = 0;
                    for (int i = 0; i < cols; i++) {
                        int charsInThisColumn = baseChars + (i < remainder ? 1 : 0);
                        for (int j = 0; j < charsInThisColumn && start < totalChars; j++) {
                            formattedText.append(pureText.charAt(start++));
                        }
                        if (i < cols - 1) {
                            formattedText.append("，");
                        }
                    }

                    // The stored watcher is detached for this setText, so the preferences are not
                    // rewritten and isGen is not reset. The preview is rearranged directly below
                    // instead.
                    txtNeirong.removeTextChangedListener(neirongTextWatcher);
                    txtNeirong.setText(formattedText.toString());
                    txtNeirong.addTextChangedListener(neirongTextWatcher);
                }

                // When images are already loaded, the existing entities are regrouped without a
                // new request. listColumn holds columns in reversed order, so reading it from last
                // to first restores the text order before splitting.
                if (selectedColumns > 0 && listColumn.size() > 0) {
                    List<LayoutBitmapEntity> allBitmapEntities = new ArrayList<>();
                    for (int i = listColumn.size() - 1; i >= 0; i--) {
                        allBitmapEntities.addAll(listColumn.get(i));
                    }
                    listColumn.clear();

                    // At most 501 entities are kept. Anything past that is dropped, with a toast.
                    if (allBitmapEntities.size() > 501) {
                        Toast.makeText(getContext(), "图片数量过多，已限制为501张", Toast.LENGTH_SHORT)
                                .show();
                        allBitmapEntities = new ArrayList<>(allBitmapEntities.subList(0, 501));
                    }

                    int columnCount = Math.min(selectedColumns, allBitmapEntities.size());
                    if (columnCount < 1) columnCount = 1;

                    int baseItems = allBitmapEntities.size() / columnCount;
                    int remainder = allBitmapEntities.size() % columnCount;

                    List<List<LayoutBitmapEntity>> newListColumn = new ArrayList<>();
                    for (int i = 0; i < columnCount; i++) {
                        newListColumn.add(new ArrayList<>());
                    }

                    int currentIndex = 0;
                    for (int i = 0; i < columnCount; i++) {
                        int itemsInColumn = baseItems + (i < remainder ? 1 : 0);
                        for (int j = 0; j < itemsInColumn && currentIndex < allBitmapEntities.size(); j++) {
                            newListColumn.get(i).add(allBitmapEntities.get(currentIndex++));
                        }
                    }

                    // After filling columns in text order, the list is reversed again to match the
                    // order dataToLayImg produces. For example, 7 entities in 3 columns are split
                    // 3, 2, 2. The preview is redrawn only if the normalized body text is not
                    // empty.
                    Collections.reverse(newListColumn);
                    listColumn.addAll(newListColumn);

                    if (!processNeirong(txtNeirong.getText().toString().trim()).isEmpty()) {
                        isGen = true;
                        genPreview();
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    private AdapterView.OnItemSelectedListener setPaddingSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spacing comes from the spinners inside genPreview, so a change is applied by
                // redrawing. When no preview exists there is nothing to redraw.
                if (isGen) {
                    genPreview();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    private AdapterView.OnItemSelectedListener setBeijingSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The background is applied to layImg right away, whether or not a preview exists.
                // The key is passed to the base class's getBeijingResource.
                SpinnerPair sp = (SpinnerPair) spBeijing.getSelectedItem();
                setBackgroundImage(layImg, getBeijingResource(sp.getKey()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    /**
     * 优先书家下拉初始化：点击弹出 ShufajiaMultiSelectDialog，
     * 选择状态按字体独立保存。
     */
    private void initShufajiaMultiSelect(TextView tv) {
        if (getActivity() != null) {
            // Manager data is loaded before refreshSfjOptions asks the same manager for the
            // options of the current font.
            YouxianShujiaManager.loadData(getActivity());
        }
        // 依赖当前正文字体（sort）刷新书家选项列表
        refreshSfjOptions(sort);
        tv.setOnClickListener(v -> showSfjMultiSelect());
    }

    /**
     * 根据字体刷新书家候选列表，并绑定该字体记忆的已选书家（按当前字体独立存储）
     */
    private void refreshSfjOptions(String zitiCode) {
        // Codes "2" and "3" map to the same font name, so they share one option list and one saved
        // selection. The options are assigned even without an activity. Only the saved selection
        // needs the activity and is skipped then.
        String fontName = getFontNameByZiti(zitiCode);
        sfjOptions = YouxianShujiaManager.getOptionsForFont(fontName);
        if (getActivity() == null) return;
        List<String> saved = ShufajiaMultiSelectDialog.loadSelected(getActivity(), fontName);
        // 只保留当前候选列表中仍存在的（同时去重，避免显示两个相同书家）
        List<String> valid = new ArrayList<>();
        for (String s : saved) {
            if (sfjOptions.contains(s) && !valid.contains(s)) {
                valid.add(s);
            }
        }
        sfjSelected = valid;
        updateSfjTextView();
    }

    /**
     * The font name is taken when the dialog opens. The result is saved under that font even if
     * the body font changes before the callback runs.
     */
    private void showSfjMultiSelect() {
        if (getActivity() == null) return;
        final String fontName = getFontNameByZiti(sort);
        ShufajiaMultiSelectDialog.show(getActivity(), sfjOptions, sfjSelected, result -> {
            sfjSelected = result;
            if (getActivity() != null) {
                ShufajiaMultiSelectDialog.saveSelected(getActivity(), fontName, result);
            }
            updateSfjTextView();
            // 优先书家的取舍变了，已替换图片失效，需要重新生成预览
            userReplacementMap.clear();
            spShufajia.postDelayed(() -> {
                changeIsGenFalse();
                flashGenButton();
            }, 100);
        });
    }

    private void updateSfjTextView() {
        if (spShufajia == null) return;
        if (sfjSelected.isEmpty()) {
            spShufajia.setText("优先书家");
        } else {
            spShufajia.setText("已选 " + sfjSelected.size() + " 位书家");
        }
    }

    // 字体编码 → 字体名
    private String getFontNameByZiti(String zitiCode) {
        // A null or unknown code gives an empty name. Options and selections are then looked up
        // under that empty name.
        if (zitiCode == null) return "";
        switch (zitiCode) {
            case "8": return "行书";
            case "9": return "楷书";
            case "7": return "草书";
            case "1": return "章草";
            case "6": return "隶书";
            case "4": return "简牍";
            case "12": return "篆刻单字";
            // 2＝大篆 / 3＝小篆，共用 篆书
            case "3":
            case "2": return "篆书";
            case "5": return "魏碑";
            default: return "";
        }
    }

    /**
     * Default 5 with min 0 selects index 6, because index 0 is the label. backListNew uses the
     * same index to restore the default.
     */
    protected void initSpPaddingRight(Spinner spPadding) {
        initNumberSpinner(spPadding, "列距", 5, 0, 30);
    }

    /**
     * Default 3 with min 0 selects index 4, matching the reset in backListNew.
     */
    protected void initSpPaddingBottom(Spinner spPadding) {
        initNumberSpinner(spPadding, "字距", 3, 0, 30);
    }

    private void initNumberSpinner(Spinner spinner, String label, int defaultValue, int min,
                                   int max) {
        initNumberSpinner(spinner, label, defaultValue, min, max, false);
    }

    private void initNumberSpinner(Spinner spinner, String label, int defaultValue, int min,
                                   int max, boolean showColumnUnit) {
        // Index 0 is a label whose key is "0", so selecting it means value 0 (or no column split
        // for the column spinner). Values min..max follow from index 1, which makes a value's
        // index value - min + 1. A negative default leaves the label selected.
        List<SpinnerPair> list = new ArrayList<>();
        list.add(new SpinnerPair("0", label));
        for (int i = min; i <= max; i++) {
            list.add(new SpinnerPair(String.valueOf(i), String.valueOf(i)));
        }

        // Only the closed view is customized: the label row shows the label with a marker, and
        // other rows show "label(value)" or "N列". Dropdown rows use the adapter's default text for
        // each SpinnerPair.
        ArrayAdapter<SpinnerPair> adapter = new ArrayAdapter<SpinnerPair>(getActivity(),
                android.R.layout.simple_spinner_item, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view instanceof TextView) {
                    SpinnerPair item = getItem(position);
                    if (position == 0) {
                        ((TextView) view).setText(label + "◢");
                    } else if (item != null) {
                        ((TextView) view).setText(showColumnUnit ? item.getKey() + "列" : label + "(" + item.getKey() + ")");
                    }
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (defaultValue >= 0) {
            spinner.setSelection(defaultValue - min + 1);
        }
    }

    @Override
    protected boolean saveBitmap(Bitmap bitmap) {
        try {
            boolean saveSuccess = GalleryFileSaver.saveBitmapToAlbum(getActivity(), bitmap);

            if (saveSuccess) {
                getActivity().runOnUiThread(() -> {
                    Toast.makeText(getActivity(), "图片保存成功", Toast.LENGTH_SHORT).show();
                });

                new Thread(() -> {
                    try {
                        // The thumbnail fits a 100×150 box while keeping the aspect ratio. For
                        // example, 1000×600 becomes 100×60, and 600×1200 becomes 75×150. An
                        // 800×800 image goes through the height branch as 150×150, and
                        // bitmapToByteArray shrinks it further before upload.
                        int targetWidth = 100;
                        int targetHeight = 150;
                        if (bitmap.getWidth() < targetWidth && bitmap.getHeight() < targetHeight) {
                            targetWidth = bitmap.getWidth();
                            targetHeight = bitmap.getHeight();
                        } else {
                            if (bitmap.getWidth() > bitmap.getHeight()) {
                                // 横长图片，按宽度等比计算高度
                                targetHeight = BigDecimal.valueOf(targetWidth)
                                        .multiply(BigDecimal.valueOf(bitmap.getHeight()))
                                        .divide(BigDecimal.valueOf(bitmap.getWidth()), 0,
                                                RoundingMode.HALF_UP)
                                        .intValue();
                            } else {
                                // 竖长图片或方形图片，按高度等比计算宽度
                                targetWidth = BigDecimal.valueOf(targetHeight)
                                        .multiply(BigDecimal.valueOf(bitmap.getWidth()))
                                        .divide(BigDecimal.valueOf(bitmap.getHeight()), 0,
                                                RoundingMode.HALF_UP)
                                        .intValue();
                            }
                        }

                        upImg(resizeBitmap(bitmap, targetWidth, targetHeight));
                    } catch (Exception e) {
                        Log.e("ShiciFragment", "图片上传失败: " + e.getMessage());
                        e.printStackTrace();
                    }
                }).start();

                todaySaveImageCount++;

                SharedPreferences.Editor editor = sp.edit();
                editor.putString("todaySaveImageCount",
                        DateUtil.format(new Date(), "yyyyMMdd" + todaySaveImageCount));
                editor.commit();

                return true;
            } else {
                getActivity().runOnUiThread(() -> {
                    Toast.makeText(getActivity(), "图片保存失败，请检查权限", Toast.LENGTH_SHORT).show();
                });
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    Toast.makeText(getActivity(), "保存图片时发生错误", Toast.LENGTH_SHORT).show();
                });
            }
            return false;
        }
    }

    public byte[] bitmapToByteArray(Bitmap bitmap) {
        try {
            // Use try-with-resources to ensure the ByteArrayOutputStream is closed automatically
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                // 检查图片尺寸，如果过大则进行压缩
                int maxWidth = 100;  // 限制最大宽度100像素
                int maxHeight = 150; // 限制最大高度150像素
                Bitmap processedBitmap = bitmap;

                if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
                    // 计算等比例缩放
                    float scaleX = (float) maxWidth / bitmap.getWidth();
                    float scaleY = (float) maxHeight / bitmap.getHeight();
                    float scale = Math.min(scaleX, scaleY);

                    int newWidth = (int) (bitmap.getWidth() * scale);
                    int newHeight = (int) (bitmap.getHeight() * scale);

                    processedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                }

                // 计算图片像素数
                int totalPixels = processedBitmap.getWidth() * processedBitmap.getHeight();
                int compressQuality = 60;

                Log.i("ShiciFragment", "图片压缩: 尺寸=" + processedBitmap.getWidth() + "x" +
                        processedBitmap.getHeight() + ", 像素=" + totalPixels + ", 压缩质量=" + compressQuality);

                processedBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality,
                        byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();

                Log.i("ShiciFragment", "压缩后文件大小: " + byteArray.length / 1024 + " KB");

                return byteArray;
            } // byteArrayOutputStream is closed automatically here
        } catch (IOException e) {
            Log.e("ShiciFragment", "压缩图片异常: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    protected void initSplitNum(Spinner sp) {
        // Offers 1 to 39 columns. The default of -1 skips setSelection, so the label (no split)
        // stays selected.
        initNumberSpinner(sp, "列数", -1, 1, 39, true);
    }

    @Override
    protected void initSpinnerBeijing(Spinner sp) {
        // The label entry shares key "1" with the first paper. While the label is shown, the first
        // background is still applied.
        List<SpinnerPair> list = new ArrayList<>();
        list.add(new SpinnerPair("1", "背景图"));
        list.add(new SpinnerPair("1", "麻纸"));
        list.add(new SpinnerPair("2", "粗纸"));
        list.add(new SpinnerPair("3", "仿古"));
        list.add(new SpinnerPair("4", "云龙纸"));
        list.add(new SpinnerPair("5", "粗纹洒金"));
        list.add(new SpinnerPair("6", "米色洒金"));
        list.add(new SpinnerPair("7", "红金宣纸"));
        list.add(new SpinnerPair("8", "浅灰斑点"));

        ArrayAdapter spinnerAdapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_spinner_item, list);
        sp.setAdapter(spinnerAdapter);
    }

    protected void initSpinnerFontZw(Spinner sp) {
        // The label entry reuses key "8", so an untouched spinner still yields font 8 for
        // generation and for the square-option check.
        List<SpinnerPair> list = new ArrayList<>();
        list.add(new SpinnerPair("8", "正文字体"));
        list.add(new SpinnerPair("8", "行书"));
        list.add(new SpinnerPair("9", "楷书"));
        list.add(new SpinnerPair("7", "草书"));
        list.add(new SpinnerPair("1", "章草"));
        list.add(new SpinnerPair("6", "隶书"));
        list.add(new SpinnerPair("4", "简牍"));
        list.add(new SpinnerPair("5", "魏碑"));
        list.add(new SpinnerPair("3", "小篆"));
        list.add(new SpinnerPair("2", "大篆"));
        list.add(new SpinnerPair("12", "篆刻单字"));

        ArrayAdapter spinnerAdapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_spinner_item, list);
        sp.setAdapter(spinnerAdapter);
    }

    protected void initSpinnerFontLk(Spinner sp) {
        // Same key layout as the body font spinner: the label entry carries key "8".
        List<SpinnerPair> list = new ArrayList<>();
        list.add(new SpinnerPair("8", "落款字体"));
        list.add(new SpinnerPair("8", "行书"));
        list.add(new SpinnerPair("9", "楷书"));
        list.add(new SpinnerPair("7", "草书"));
        list.add(new SpinnerPair("1", "章草"));
        list.add(new SpinnerPair("6", "隶书"));
        list.add(new SpinnerPair("4", "简牍"));
        list.add(new SpinnerPair("5", "魏碑"));
        list.add(new SpinnerPair("3", "小篆"));
        list.add(new SpinnerPair("2", "大篆"));
        list.add(new SpinnerPair("12", "篆刻单字"));

        ArrayAdapter spinnerAdapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_spinner_item, list);
        sp.setAdapter(spinnerAdapter);
    }

    View.OnClickListener btnGenOnClickListener = v -> {
        // Generation needs a login. Without userId the login form is added and nothing is sent.
        if (StrUtil.isEmpty(userId)) {
            callLoginForm();
            return;
        }

        // Debounce: a tap within 3000 ms of the last accepted tap is ignored, and the stored time
        // is not refreshed by ignored taps.
        if (btnGenClickTime == null) {
            btnGenClickTime = new Date();
        } else {
            if (System.currentTimeMillis() - btnGenClickTime.getTime() > 3000) {
                btnGenClickTime = new Date();
            } else {
                return;
            }
        }

        // The box is shrunk before its text is replaced, because restoreInputHeight relies on the
        // expanded state set by the focus listener.
        restoreInputHeight();

        String neirong = txtNeirong.getText().toString().trim();
        neirong = processNeirong(neirong);
        // Writing back the normalized text fires the watchers, which save it and reset isGen.
        // btnGenClick then sets isGen again.
        txtNeirong.setText(neirong);

        if (neirong.isEmpty()) {
            ToastUtil.longToast(getActivity(), "请输入内容");
            return;
        }

        btnGenClick();
    };

    private static String processNeirong(String neirong) {
        // Normalizes the body text. Spaces are removed, half-width commas and line separators
        // become full-width commas, and everything outside U+4E00–U+9FFF, commas and newlines is
        // dropped. Leading and trailing commas are then trimmed. For example, "，春 风,明月，" becomes
        // "春风，明月", and input without such characters becomes empty.
        neirong = StringUtils.replace(neirong, " ", "");
        neirong = StringUtils.replace(neirong, ",", "，");
        neirong = StringUtils.replace(neirong, System.lineSeparator(), "，");
        neirong = neirong.replaceAll("[^\\u4E00-\\u9FFF，,\n]", "");
        neirong = neirong.replaceAll("^[，,]+|[，,]+$", "");
        return neirong;
    }

    private void changeIsGenFalse() {
        // Greys out and disables the save-image button along with clearing isGen. On the main
        // thread, runOnUiThread runs the change at once.
        isGen = false;
        if (btnGenImage != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                btnGenImage.setBackgroundResource(R.mipmap.icon_btn_save_off);
                btnGenImage.setClickable(false);
            });
        }
    }

    // 单字正方形仅 行书(8)/隶书(6)/草书(7)/楷书(9) 可用
    private boolean isSqFont(String font) {
        return "8".equals(font) || "6".equals(font) || "7".equals(font) || "9".equals(font);
    }

    private String currentFontKey() {
        // The spinner's current item is preferred because sort only changes in the spinner
        // listener and at generation. The fallback is sort, or "8" when sort is null.
        if (spFontNeirong != null && spFontNeirong.getSelectedItem() instanceof SpinnerPair) {
            return ((SpinnerPair) spFontNeirong.getSelectedItem()).getKey();
        }
        return sort == null ? "8" : sort;
    }

    // sq 值：字体支持且勾选才为 1，其余一律 0
    private int sqValue() {
        if (cbSq == null || !cbSq.isChecked()) return 0;
        return isSqFont(currentFontKey()) ? 1 : 0;
    }

    /**
     * 根据字体决定 sq 复选框显隐：
     *  - 仅在字体支持时才显示复选框，其他字体直接隐藏且静默取消勾选。
     */
    private void updateSqVisibility(String font) {
        if (cbSq == null) return;
        boolean supported = isSqFont(font);
        cbSq.setVisibility(supported ? View.VISIBLE : View.GONE);
        if (!supported) {
            setSqCheckedSilently(false);
        }
    }

    /**
     * 用代码回写 sq 勾选框的状态，但使用 suppressSqChange 屏蔽 OnCheckedChange 回调，
     * 避免在“重新编辑”时的回写行为触发生成按钮高亮。
     */
    private void setSqCheckedSilently(boolean checked) {
        if (cbSq == null) return;
        // Returning early when the state already matches avoids a redundant callback. The flag can
        // be cleared right after setChecked because the checkbox calls its listener synchronously
        // inside setChecked.
        if (cbSq.isChecked() == checked) return;
        suppressSqChange = true;
        cbSq.setChecked(checked);
        suppressSqChange = false;
    }

    public boolean getIsGen() {
        return isGen;
    }

    /**
     * Starts a generation. It shows the loader, enables the save button, sets isGen, saves both
     * texts and posts a 5 s timeout. It then sends the texts, font keys, preferred calligraphers
     * and square flag. A well-formed response goes to dataToLayImg on the main thread, and the
     * preview appears once previewHandler gets the last image.
     */
    private void btnGenClick() {
        LoadingUtil.show(getActivity());

        // Clearing isEditLoading lets previewHandler upload a thumbnail for this fresh generation,
        // even if a history record was loaded before.
        if (isEditLoading) {
            isEditLoading = false;
        }

        btnGenImage.setBackgroundResource(R.mipmap.icon_btn_save);
        btnGenImage.setClickable(true);
        isGen = true;

        hideInput();

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("neirong", txtNeirong.getText().toString());
        editor.putString("luokuan", txtLuokuan.getText().toString());
        editor.commit();

        String shang = txtNeirong.getText().toString().trim();

        // The timeout is posted on previewHandler; both network callbacks and the preview handler remove
        // it.
        genTimeoutRunnable = () -> {
            if (isAdded() && getActivity() != null) {
                LoadingUtil.hide();
                ToastUtil.shortToast(getActivity(), "请求超时，请检查网络后重试");
            }
        };
        // The timeout only hides the loader and shows a toast; it does not cancel the request.
        // Both network callbacks remove it, so it fires only if no response arrives within 5000
        // ms. Image downloads after a response are not covered by it.
        previewHandler.postDelayed(genTimeoutRunnable, 5000);

        // Non-CJK characters are stripped from txtLuokuan before sending.
        String heng = txtLuokuan.getText().toString().replaceAll("[^\\u4E00-\\u9FA5]", "");

        SpinnerPair pairNeirong = (SpinnerPair) spFontNeirong.getSelectedItem();
        SpinnerPair pairLuokuan = (SpinnerPair) spFontLuokuan.getSelectedItem();
        // The font keys are fixed here. dataToLayImg uses them as replacement keys and saveRecord
        // sends them as shuti and shuti_lk.
        sort = pairNeirong.getKey();
        l_sort = pairLuokuan.getKey();

        // 勾选单字正方形时，不沿用之前替换过的字
        String shufajia = TextUtils.join(",", sfjSelected);
        // Set before the request so dataToLayImg, running later on the response, sees the choice
        // made for this generation.
        ignoreReplacementCache = (sqValue() == 1);
        Log.i("ShiciFragment", "[sq] 本次填写完成 ignoreReplacementCache=" + ignoreReplacementCache);
        FormBody body = new FormBody.Builder()
                .add("shang", shang)
                .add("heng", heng)
                .add("sort", sort)
                .add("sort_lk", l_sort)
                .add("shufajia", shufajia)
                .add("sq", String.valueOf(sqValue()))
                .build();

        Request request = new Request.Builder()
                .url("https://andapp.app-host.example/AppShici31_a.php")
                .post(body)
                .build();

        HttpHelper.getClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                previewHandler.removeCallbacks(genTimeoutRunnable);
                genTimeoutRunnable = null;

                if (isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        LoadingUtil.hide();
                        ToastUtil.shortToast(getActivity(), "网络连接失败，请检查网络设置");
                    });
                }
                Log.e("btnGenClick", "网络请求失败", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                previewHandler.removeCallbacks(genTimeoutRunnable);
                genTimeoutRunnable = null;

                try {
                    if (!response.isSuccessful()) {
                        if (isAdded() && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                LoadingUtil.hide();
                                ToastUtil.shortToast(getActivity(), "服务器错误，状态码: " + response.code());
                            });
                        }
                        Log.e("btnGenClick", "响应失败，状态码: " + response.code());
                        response.close();
                        return;
                    }

                    String result = response.body().string();
                    Log.i("数据", result);

                    // Bodies that are empty or do not start with "{" are rejected before parsing,
                    // so an HTML error page only produces a toast.
                    if (StrUtil.isEmpty(result) || !result.trim().startsWith("{")) {
                        if (isAdded() && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                LoadingUtil.hide();
                                ToastUtil.shortToast(getActivity(), "服务器返回数据格式错误");
                            });
                        }
                        Log.e("btnGenClick", "响应内容不是有效的JSON: " + result);
                        return;
                    }

                    JSONObject msg_json = JSON.parseObject(result);
                    JSONArray hengArr = msg_json.getJSONArray("hengArr");
                    JSONArray shangArr = msg_json.getJSONArray("shangArr");

                    if (hengArr == null || shangArr == null) {
                        getActivity().runOnUiThread(() -> {
                            LoadingUtil.hide();
                            ToastUtil.shortToast(getActivity(), "服务器返回数据格式错误");
                        });
                        return;
                    }

                    if (isAdded() && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // dataToLayImg starts Glide loads, and Glide's into() must be called
                            // on the main thread. It also replaces the lists the UI thread reads.
                            dataToLayImg(hengArr, shangArr);
                        });
                    }
                } catch (Exception e) {
                    if (isAdded() && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            LoadingUtil.hide();
                            ToastUtil.shortToast(getActivity(), "数据处理失败: " + e.getMessage());
                        });
                    }
                    Log.e("btnGenClick", "数据处理失败", e);
                }
            }
        });
    }

    View.OnClickListener btnLoginClickListener = v -> callLoginForm();
    View.OnClickListener btnVipClickListener = v -> callVipForm();

    /**
     * Redraws a saved record without a server request. The stored arrays are turned back into
     * JSONArrays and passed to dataToLayImg. isEditLoading stays true here, so the loader stays up
     * and previewHandler skips the thumbnail upload.
     */
    private void recordEditToLayImg(List<RecordItem.Shang> shang, List<RecordItem.Hengpi> heng) {
        btnGenImage.setBackgroundResource(R.mipmap.icon_btn_save);
        btnGenImage.setClickable(true);
        isGen = true;
        hideInput();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("neirong", txtNeirong.getText().toString());
        editor.putString("luokuan", txtLuokuan.getText().toString());
        editor.commit();
        SpinnerPair pairNeirong = (SpinnerPair) spFontNeirong.getSelectedItem();
        SpinnerPair pairLuokuan = (SpinnerPair) spFontLuokuan.getSelectedItem();
        sort = pairNeirong.getKey();
        l_sort = pairLuokuan.getKey();
        dataToLayImg(JSON.parseArray(JSON.toJSONString(heng)), JSON.parseArray(JSON.toJSONString(shang)));
    }

    private void updateZoomTipVisibility(boolean scaled) {
        if (txtZoomTip == null) {
            return;
        }
        if (!isGen) {
            txtZoomTip.setVisibility(View.GONE);
            return;
        }
        // INVISIBLE rather than GONE keeps the tip's space while zoomed, so the layout does not
        // jump when it comes back.
        txtZoomTip.setVisibility(scaled ? View.INVISIBLE : View.VISIBLE);
    }

    private void dataToLayImg(JSONArray hengArr, JSONArray shangArr) {
        String currentHengShuti = l_sort;
        String currentShangShuti = sort;

        if (shangArr != null) {
            // Reversed in place, so the server's first column is added last. In newBitmap that
            // column ends up at the right, with the listLuokuan column at the far left.
            Collections.reverse(shangArr);
        }

        // The counter and totalImage are set before any download starts. Glide may deliver a
        // memory-cached bitmap inside into(), and a partial total could then match early. For
        // example, 4 txtLuokuan characters and columns of 5 and 5 give totalImage 14.
        loadedImageCount = new AtomicInteger(0);
        totalImage = hengArr == null ? 0 : hengArr.size();
        if (shangArr != null) {
            for (int i = 0; i < shangArr.size(); i++) {
                JSONObject layout = shangArr.getJSONObject(i);
                JSONArray sc = layout.getJSONArray("sc");
                if (sc != null) {
                    totalImage += sc.size();
                }
            }
        }

        ShiciMsgEntity shiciMsgEntity = new ShiciMsgEntity();
        listLuokuan = new ArrayList<>();
        Map<String, Integer> occurrenceMap = new HashMap<>();

        if (hengArr != null && hengArr.size() > 0) {
            shiciMsgEntity.setListLuokuan(listLuokuan);

            for (int i = 0; i < hengArr.size(); i++) {
                JSONObject layout = hengArr.getJSONObject(i);
                LayoutBitmapEntity entity = new LayoutBitmapEntity();
                String wd = layout.getString("text");
                String originalSrc = layout.getString("src");
                // Occurrence counting runs over listLuokuan first and then the columns, sharing
                // one map. When both use the same font, a character's index continues across them,
                // matching countWordOccurrencesBefore.
                String occurrenceKey = wd + "_" + currentHengShuti;

                int occurrenceCount = occurrenceMap.getOrDefault(occurrenceKey, 0);
                occurrenceMap.put(occurrenceKey, occurrenceCount + 1);

                String replacementKey = occurrenceKey + "_" + occurrenceCount;
                // A remembered replacement overrides the server URL for the same occurrence,
                // unless the square option asked to ignore the map.
                String finalSrc = ignoreReplacementCache ? null : userReplacementMap.get(replacementKey);

                if (finalSrc != null) {
                    entity.setUrl(finalSrc);
                } else {
                    entity.setUrl(originalSrc);
                }
                entity.setWd(wd);
                entity.setGd(layout.getInteger("gd"));
                entity.setSort(currentHengShuti);

                listLuokuan.add(entity);

                downloadImage(entity);
            }
        }

        // A new list is built each time, so entities from a previous generation are no longer
        // drawn or saved.
        listColumn = new ArrayList<>();

        if (shangArr != null) {
            for (int i = 0; i < shangArr.size(); i++) {
                JSONObject layout = shangArr.getJSONObject(i);
                JSONArray sc = layout.getJSONArray("sc");

                if (sc != null) {
                    List<LayoutBitmapEntity> entitys = new ArrayList<>();

                    for (int j = 0; j < sc.size(); j++) {
                        JSONObject scLayout = sc.getJSONObject(j);
                        LayoutBitmapEntity entity = new LayoutBitmapEntity();
                        String wd = scLayout.getString("text");
                        String originalSrc = scLayout.getString("src");
                        String occurrenceKey = wd + "_" + currentShangShuti;

                        int occurrenceCount = occurrenceMap.getOrDefault(occurrenceKey, 0);
                        occurrenceMap.put(occurrenceKey, occurrenceCount + 1);

                        String replacementKey = occurrenceKey + "_" + occurrenceCount;
                        String finalSrc = ignoreReplacementCache ? null : userReplacementMap.get(replacementKey);

                        String src = originalSrc;
                        if (finalSrc != null) {
                            src = finalSrc;
                        }
                        entity.setUrl(src);
                        entity.setWd(wd);
                        entity.setGd(scLayout.getInteger("gd"));
                        entity.setSort(currentShangShuti);

                        entitys.add(entity);

                        downloadImage(entity);
                    }

                    listColumn.add(entitys);
                }
            }
        }
    }

    private void getRecordList() {
        if (StrUtil.isEmpty(userId)) {
            return;
        }

        // Fetches the history list for userId. A code of 0 hands the raw body to handler for
        // parsing on the main thread. Other codes show the server message, falling back to a
        // default text.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", userId);
        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url("https://wxapp-a.app-host.example/storm.php/record_list_ios")
                .post(body)
                .build();

        V2Api.callCompatReq(getActivity(), "record_list", request, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("getRecordList", "网络请求失败", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        Log.e("getRecordList", "响应失败，状态码: " + response.code());
                        response.close();
                        return;
                    }

                    String result = response.body().string();

                    if (StrUtil.isEmpty(result)) {
                        Log.e("getRecordList", "响应数据为空");
                        return;
                    }

                    if (!result.trim().startsWith("{")) {
                        Log.e("getRecordList", "响应内容不是有效的JSON: " + result);
                        return;
                    }

                    int respCode = V2Api.codeOf(result);
                    if (respCode != 0) {
                        String respMsg = V2Api.msgOf(result);
                        Log.e("getRecordList", "record_list 失败 code=" + respCode + " msg=" + respMsg);
                        handler.post(() -> {
                            if (isAdded() && getActivity() != null) {
                                String msg = respMsg.isEmpty() ? "获取历史集字失败" : respMsg;
                                // 401（未登录）：仅在确实未登录时提示并刷新登录状态
                                if (respCode == 401) {
                                    // A 401 toasts and rechecks login only when V2Api says there
                                    // is no login. If a token is still present, the error is
                                    // logged without a prompt.
                                    if (!V2Api.isLogin(getActivity())) {
                                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                        checkLogin();
                                    }
                                } else {
                                    // 其他错误：直接提示后端 msg
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        return;
                    }

                    Message message = handler.obtainMessage();
                    message.obj = result;
                    message.sendToTarget();
                } catch (Exception e) {
                    Log.e("getRecordList", "数据处理失败", e);
                }
            }
        });
    }

    private void upImg(Bitmap bitmap) {
        if (StrUtil.isEmpty(userId)) {
            return;
        }

        // Runs on a worker thread started by the callers. The compressed JPEG goes up as the
        // "file" part, named by the current milliseconds, and the record id is added when known.
        byte[] byteArray = bitmapToByteArray(bitmap);
        Log.i("upImg", "准备上传图片，文件大小: " + byteArray.length / 1024 + " KB");

        MultipartBody.Builder builder =
                new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file",
                        System.currentTimeMillis() + ".jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), byteArray));

        if (Objects.nonNull(recordId)) {
            builder.addFormDataPart("id", String.valueOf(recordId));
        }

        Request request =
                new Request.Builder().url("https://ios.app-host.example/AppUp_img_a.php").post(builder.build()).build();

        HttpHelper.getClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("upImg", "网络请求失败: " + e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        String errorBody = "";
                        try {
                            if (response.body() != null) {
                                errorBody = response.body().string();
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                        Log.e("upImg", "上传失败，状态码: " + response.code() + ", 响应内容: " + errorBody);

                        if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            Log.e("upImg", "错误500: 服务器内部错误，可能是文件过大或处理超时");
                        }
                        return;
                    }

                    String result = response.body().string();

                    if (StrUtil.isEmpty(result) || !result.trim().startsWith("{")) {
                        Log.e("upImg", "响应内容不是有效的JSON: " + result);
                        return;
                    }

                    JSONObject json = JSON.parseObject(result);
                    String imgsrc = json.getString("imgsrc");
                    if (StrUtil.isNotEmpty(imgsrc)) {
                        Log.i("upImg", "上传成功，图片URL: " + imgsrc);
                        // saveRecord reads the form and the layout lists, which the UI thread changes.
                        if (isAdded() && getActivity() != null) {
                            // A successful upload saves the record again with the returned image
                            // URL as its thumbnail, with toasts off.
                            getActivity().runOnUiThread(() -> saveRecord(imgsrc, false));
                        }
                    }
                } catch (Exception e) {
                    Log.e("upImg", "解析响应失败: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Saves the current layout as a history record. The record id is sent when known, and the id
     * returned in data is kept in recordId so later saves carry it. Toasts appear only when isToast is
     * true; the thumbnail path passes false.
     */
    private void saveRecord(String imgsrc, boolean isToast) {
        // Sends the whole layout: normalized texts, background key, calligraphers, fonts, spacing,
        // the qudise flag and an optional thumbnail. Each character goes in as src, text and gd,
        // grouped as hengpiArray and shangArray.
        if (StrUtil.isEmpty(userId)) {
            return;
        }

        String shangwd = processNeirong(txtNeirong.getText().toString().trim());
        String hengwd = txtLuokuan.getText().toString().trim();
        SpinnerPair beijing = (SpinnerPair) spBeijing.getSelectedItem();
        String shufajia = TextUtils.join(",", sfjSelected);
        JSONArray hengArray = new JSONArray();
        for (LayoutBitmapEntity entity : listLuokuan) {
            JSONObject postEntity = new JSONObject();
            postEntity.put("src", entity.getUrl());
            postEntity.put("text", entity.getWd());
            postEntity.put("gd", entity.getGd());
            hengArray.add(postEntity);
        }

        // Columns are gathered in listColumn order and the array is then reversed. That undoes the
        // reversal in dataToLayImg, so the stored order matches the server's order. Loading the
        // record reverses it once more and gets the same layout back.
        JSONArray shangArray = new JSONArray();
        for (List<LayoutBitmapEntity> listBitmap : listColumn) {
            JSONObject sc = new JSONObject();
            shangArray.add(sc);

            JSONArray scArray = new JSONArray();
            sc.put("sc", scArray);

            for (LayoutBitmapEntity entity : listBitmap) {
                JSONObject postEntity = new JSONObject();
                postEntity.put("src", entity.getUrl());
                postEntity.put("text", entity.getWd());
                postEntity.put("gd", entity.getGd());
                scArray.add(postEntity);
            }
        }

        // 列顺序反转后提交
        Collections.reverse(shangArray);

        FormBody.Builder builder = new FormBody.Builder();
        if (Objects.nonNull(recordId)) {
            builder.add("id", String.valueOf(recordId));
        }
        builder.add("user_id", userId);
        builder.add("shangwd", shangwd);
        builder.add("hengwd", hengwd);
        builder.add("beijingIndex", beijing.getKey());
        builder.add("shufajiaIndex", shufajia);
        builder.add("shuti", sort);
        builder.add("shuti_lk", l_sort);
        builder.add("lieju", String.valueOf(paddingRight));
        builder.add("hangju", String.valueOf(paddingBottom));
        builder.add("matrix", "[1,0,0,1,0,0]");

        // dise records the qudise checkbox so the record loader can restore it.
        builder.add("dise", isQudiseChecked() ? "1" : "0");
        if (StrUtil.isNotEmpty(imgsrc)) {
            builder.add("thumbnail", imgsrc);
        }
        builder.add("hengpiArray", hengArray.toJSONString());
        builder.add("shangArray", shangArray.toJSONString());

        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url("https://wxapp-a.app-host.example/storm.php/save_record")
                .post(body)
                .build();

        V2Api.callCompatReq(getActivity(), "record_save", request, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (isToast) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        Log.e("saveRecord", "保存失败，状态码: " + response.code());
                        if (isToast) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
                            });
                        }
                        response.close();
                        return;
                    }

                    String result = response.body().string();

                    if (StrUtil.isEmpty(result) || !result.trim().startsWith("{")) {
                        Log.e("saveRecord", "响应内容不是有效的JSON: " + result);
                        if (isToast) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
                            });
                        }
                        return;
                    }

                    JSONObject respObj = JSON.parseObject(result);
                    if (respObj.containsKey("data") && respObj.getJSONObject("data") != null) {
                        JSONObject data = respObj.getJSONObject("data");
                        // The id from the response replaces recordId, so the next save carries
                        // this record's id.
                        recordId = data.getInteger("id");

                        if (isToast) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                } catch (Exception e) {
                    Log.e("saveRecord", "解析响应失败", e);
                    if (isToast) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            }
        });
    }

    private void initAdapter() {
        recyclerAdapter =
                new NewBaseRecyclerAdapter<RecordItem>(new ArrayList<>(), R.layout.item_record) {
                    @Override
                    protected void convert(BaseViewHolder helper, RecordItem item) {
                        // The placeholder resource is set before the Glide load so a recycled
                        // holder does not briefly show another record's thumbnail. The load starts
                        // only while the fragment is attached and its activity is not finishing.
                        super.convert(helper, item);
                        String thumbnail = item.getThumbnail();
                        helper.addOnClickListener(R.id.btnEdit);
                        helper.addOnClickListener(R.id.btnDelete);
                        ImageView iv_pic = helper.getView(R.id.iv_pic);
                        iv_pic.setImageResource(R.drawable.icon_dropdown);

                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                            Glide.with(ShiciFragment.this).load(thumbnail).placeholder(R.mipmap.null_img_holder).error(R.mipmap.null_img_holder).into(iv_pic);
                        }
                    }
                };

        recyclerAdapter.setOnItemChildClickListener((adapter, view1, position) -> {
            RecordItem record = recyclerAdapter.getItem(position);
            if (Objects.equals(view1.getId(), R.id.btnEdit)) {
                // The edit path loads the full record, fills the form with listeners detached and
                // redraws through recordEditToLayImg. isEditLoading stays true until that redraw,
                // and failures clear it.
                isEditLoading = true;
                LoadingUtil.show(getContext());

                // recordId is set before loading, so later saves from this screen send this record's
                // id.
                recordId = record.getId();
                FormBody body = new FormBody.Builder()
                        .add("id", String.valueOf(recordId))
                        .build();

                Request request = new Request.Builder()
                        .url("https://wxapp-a.app-host.example/storm.php/record_info")
                        .post(body)
                        .build();

                V2Api.callCompatReq(getActivity(), "record_info", request, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("ShiciFragment", "record_info请求失败", e);
                        if (isAdded() && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                isEditLoading = false;
                                LoadingUtil.hide();
                                Toast.makeText(getContext(), "加载失败，请检查网络", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String json = response.body().string();
                            if (!response.isSuccessful() || StrUtil.isEmpty(json)) {
                                onUIFailure("服务器响应异常");
                                return;
                            }
                            JSONObject data_json = JSON.parseObject(json).getJSONObject("data");
                            JSONObject recordJson = data_json.getJSONObject("record");
                            if (recordJson == null) {
                                onUIFailure("记录数据为空");
                                return;
                            }

                            String shangwd = recordJson.getString("shangwd");
                            String hengwd = recordJson.getString("hengwd");
                            // Empty fields fall back to font "8", background "0" and spacing "0".
                            String shuti = StrUtil.isEmpty(recordJson.getString("shuti")) ? "8" : recordJson.getString("shuti");
                            String shutiLk = StrUtil.isEmpty(recordJson.getString("shuti_lk")) ? "8" : recordJson.getString("shuti_lk");

                            String bjIndex = StrUtil.isEmpty(recordJson.getString("beijingIndex")) ? "0" : recordJson.getString("beijingIndex");
                            String paddingRightValue = StrUtil.isEmpty(recordJson.getString("lieju")) ? "0" : recordJson.getString("lieju");
                            String paddingBottomValue = StrUtil.isEmpty(recordJson.getString("hangju")) ? "0" : recordJson.getString("hangju");

                            int dise = recordJson.getIntValue("dise");
                            String shufajiaIndex = recordJson.containsKey("shufajiaIndex") && recordJson.getString("shufajiaIndex") != null ? recordJson.getString("shufajiaIndex") : "";

                            JSONArray shangArr = recordJson.getJSONArray("shangArray");
                            List<RecordItem.Shang> shang = shangArr == null ? new ArrayList<>() : shangArr.toJavaList(RecordItem.Shang.class);
                            JSONArray hengArr = recordJson.getJSONArray("hengpiArray");
                            List<RecordItem.Hengpi> heng = hengArr == null ? new ArrayList<>() : hengArr.toJavaList(RecordItem.Hengpi.class);

                            // The replacement map is rebuilt from the record so dataToLayImg
                            // reproduces each stored image. Occurrence indexes are counted over
                            // hengpiArray first and then the columns.
                            userReplacementMap.clear();
                            ignoreReplacementCache = false;
                            Map<String, Integer> occurrenceMap = new HashMap<>();

                            if (heng != null) {
                                for (RecordItem.Hengpi h : heng) {
                                    String key = h.getText() + "_" + shutiLk;
                                    int occurrenceCount = occurrenceMap.getOrDefault(key, 0);
                                    occurrenceMap.put(key, occurrenceCount + 1);
                                    userReplacementMap.put(key + "_" + occurrenceCount, h.getSrc());
                                }
                            }

                            if (shang != null) {
                                // Columns are read from last to first because dataToLayImg
                                // reverses the array before counting. That keeps the indexes here
                                // equal to the ones assigned at redraw.
                                for (int i = shang.size() - 1; i >= 0; i--) {
                                    RecordItem.Shang sc = shang.get(i);
                                    if (sc.getSc() != null) {
                                        for (RecordItem.Shang.Sc item : sc.getSc()) {
                                            String key = item.getText() + "_" + shuti;
                                            int occurrenceCount = occurrenceMap.getOrDefault(key, 0);
                                            occurrenceMap.put(key, occurrenceCount + 1);
                                            userReplacementMap.put(key + "_" + occurrenceCount, item.getSrc());
                                        }
                                    }
                                }
                            }


                            if (isAdded() && getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    try {
                                        // 暂时禁用TextWatcher和Spinner监听器，设置数据时不触发监听
                                        txtNeirong.removeTextChangedListener(neirongTextWatcher);
                                        txtLuokuan.removeTextChangedListener(luokuanTextWatcher);
                                        spFontNeirong.setOnItemSelectedListener(null);
                                        spFontLuokuan.setOnItemSelectedListener(null);
                                        spBeijing.setOnItemSelectedListener(null);
                                        spPaddingRight.setOnItemSelectedListener(null);
                                        spPaddingBottom.setOnItemSelectedListener(null);

                                        // 设置数据
                                        txtNeirong.setText(shangwd == null ? "" : shangwd);
                                        txtLuokuan.setText(hengwd == null ? "" : hengwd);
                                        restoreInputHeight();
                                        // The spinner's listener is detached, so sort is not
                                        // updated here. recordEditToLayImg reads the selected item
                                        // directly.
                                        SpinnerUtils.setSpinnerSelectionByKey(spFontNeirong, shuti);
                                        // 同步单字正方形勾选框，不触发“重新编辑”高亮
                                        setSqCheckedSilently(false);
                                        // The checkbox is cleared without a callback, then shown
                                        // or hidden for the record's font.
                                        updateSqVisibility(shuti);

                                        // 恢复历史记录中的优先书家
                                        if (shufajiaIndex != null && !shufajiaIndex.isEmpty()) {
                                            List<String> restoredList = new ArrayList<>();
                                            for (String s : shufajiaIndex.split(",")) {
                                                if (s != null && !s.trim().isEmpty()
                                                        && !restoredList.contains(s.trim())) {
                                                    restoredList.add(s.trim());
                                                }
                                            }
                                            // 保存到对应字体的选择记录中（按目标字体独立存储）
                                            String targetFont = getFontNameByZiti(shuti);
                                            ShufajiaMultiSelectDialog.saveSelected(getActivity(),
                                                    targetFont, restoredList);
                                        }
                                        // If the record carried calligraphers, they were just
                                        // saved for its font, and this reloads them into
                                        // sfjSelected. An empty field leaves that font's earlier
                                        // selection in place.
                                        refreshSfjOptions(shuti);

                                        SpinnerUtils.setSpinnerSelectionByKey(spFontLuokuan, shutiLk);
                                        SpinnerUtils.setSpinnerSelectionByKey(spBeijing, bjIndex);
                                        SpinnerUtils.setSpinnerSelectionByKey(spPaddingRight,
                                                paddingRightValue);
                                        SpinnerUtils.setSpinnerSelectionByKey(spPaddingBottom,
                                                paddingBottomValue);
                                        // Restored without a reload, because recordEditToLayImg
                                        // below downloads every image with the restored setting
                                        // anyway.
                                        setQudiseCheckedSilently(dise == 1);
                                        recordEditToLayImg(shang, heng);

                                        // 重新添加TextWatcher
                                        txtNeirong.addTextChangedListener(neirongTextWatcher);
                                        // Text watchers come back at once, but spinner listeners
                                        // come back only after 500 ms. Selection callbacks still
                                        // pending from the setSelection calls above are then not
                                        // delivered to them.
                                        txtLuokuan.addTextChangedListener(luokuanTextWatcher);

                                        // 延迟恢复监听器，防止编辑时被误触
                                        new Handler().postDelayed(() -> {
                                            if (isAdded() && getActivity() != null) {
                                                getActivity().runOnUiThread(() -> {
                                                    // 恢复所有组件的监听
                                                    setupSpinnerListener(spFontNeirong);
                                                    setupSpinnerListener(spFontLuokuan);
                                                    spBeijing.setOnItemSelectedListener(setBeijingSelectedListener());
                                                    spPaddingRight.setOnItemSelectedListener(setPaddingSelectedListener());
                                                    spPaddingBottom.setOnItemSelectedListener(setPaddingSelectedListener());

                                                    isInitialized = true;
                                                });
                                            }
                                        }, 500);
                                    } catch (Exception e) {
                                        Log.e("ShiciFragment", "编辑UI异常: " + e.getMessage(), e);
                                        isEditLoading = false;
                                        LoadingUtil.hide();
                                        Toast.makeText(getContext(), "加载失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e("ShiciFragment", "编辑数据解析异常: " + e.getMessage(), e);
                            onUIFailure("数据解析失败");
                        }
                    }

                    private void onUIFailure(String msg) {
                        if (isAdded() && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                isEditLoading = false;
                                LoadingUtil.hide();
                                Toast.makeText(getContext(), "加载失败", Toast.LENGTH_SHORT).show();
                            });
                        }
                        Log.e("ShiciFragment", "编辑加载失败: " + msg);
                    }
                });
            } else if (Objects.equals(view1.getId(), R.id.btnDelete)) {
                new AlertDialog.Builder(getContext())
                        .setMessage("确定要删除吗？")
                        .setNegativeButton("否", null)
                        .setPositiveButton("是", (dialog, which) -> {
                            JSONObject params = new JSONObject();
                            params.put("id", String.valueOf(record.getId()));

                            V2Api.postFormCompat(getActivity(), "record_delete", params, new HttpCallback() {
                                @Override
                                public void onResponse(Call call, Response response) {
                                    String json = "";
                                    try {
                                        if (response != null && response.body() != null) {
                                            json = response.body().string();
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    JSONObject jsonObject = null;
                                    try {
                                        jsonObject = JSON.parseObject(json);
                                    } catch (Exception ignored) {
                                    }
                                    final JSONObject fJsonObject = jsonObject;

                                    getActivity().runOnUiThread(() -> {
                                        // An unreadable body counts as code -1. The list is
                                        // reloaded after either outcome.
                                        int respCode = fJsonObject != null ? fJsonObject.getIntValue("code") : -1;
                                        if (respCode != 0) {
                                            String msg = "删除失败，请稍后重试";
                                            if (fJsonObject != null && fJsonObject.getString("msg") != null
                                                    && fJsonObject.getString("msg").length() > 0) {
                                                msg = fJsonObject.getString("msg");
                                            }
                                            Toast.makeText(getContext(), msg,
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getContext(), "删除成功",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        getRecordList();
                                    });
                                }
                            });
                        })
                        .show();
            }
        });
    }

    private void downloadImage(LayoutBitmapEntity entity) {
        // Tries the qudise form of the URL when the checkbox is on, then the plain URL, then a
        // placeholder image. The null onDone counts the result toward totalImage.
        loadBitmap(entity, imageUrl(entity.getUrl()), entity.getUrl(), null);
    }

    private String imageUrl(String src) {
        return isQudiseChecked() ? QudiseUrlUtil.toQudise(src) : src;
    }

    private boolean isQudiseChecked() {
        return cbQudise != null && cbQudise.isChecked();
    }

    private void setQudiseCheckedSilently(boolean checked) {
        if (cbQudise == null || cbQudise.isChecked() == checked) {
            return;
        }
        suppressQudiseReload = true;
        cbQudise.setChecked(checked);
        suppressQudiseReload = false;
    }

    private void loadBitmap(LayoutBitmapEntity entity, String url, String fallbackUrl,
                            Runnable onDone) {
        // When the fragment is detached, the load is counted as finished anyway, so the totals
        // still match.
        if (!isAdded() || getActivity() == null) {
            finishOne(onDone);
            return;
        }
        // The disk cache is skipped. The result is scaled to columWidth before it is stored on the
        // entity.
        Glide.with(this)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource,
                                                @Nullable Transition<? super Bitmap> transition) {
                        entity.setBitmap(compressBitmap(resource, columWidth));
                        finishOne(onDone);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        super.onLoadCleared(placeholder);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // A failed load retries once with the fallback URL, passing null as the
                        // next fallback, so at most two URLs are tried before the placeholder.
                        // When qudise is off, url and fallback are equal and a failure goes
                        // straight to the placeholder.
                        if (fallbackUrl != null && !fallbackUrl.equals(url)) {
                            loadBitmap(entity, fallbackUrl, null, onDone);
                        } else {
                            loadNullImage(entity, onDone);
                        }
                    }
                });
    }

    private void loadNullImage(LayoutBitmapEntity entity, Runnable onDone) {
        // Loads a fixed placeholder image for a character that could not be fetched. A failure
        // here is still counted, so the preview message is not held back.
        if (!isAdded() || getActivity() == null) {
            finishOne(onDone);
            return;
        }
        Glide.with(this)
                .asBitmap()
                .load("https://andapp.app-host.example/image/null.jpg")
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource,
                                                @Nullable Transition<? super Bitmap> transition) {
                        entity.setBitmap(compressBitmap(resource, columWidth));
                        finishOne(onDone);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        finishOne(onDone);
                    }
                });
    }

    /**
     * Every load path calls this exactly once per character: on success, after the fallback fails,
     * or when the fragment is detached. That is what lets the count reach totalImage. A non-null
     * onDone belongs to a qudise reload, which keeps its own count and must not advance
     * loadedImageCount. The preview message goes out only when the count equals totalImage exactly,
     * so it is sent once per generation.
     */
    private void finishOne(Runnable onDone) {
        if (onDone != null) {
            onDone.run();
            return;
        }
        // The message carries no data; previewHandler only needs the signal.
        if (Objects.equals(loadedImageCount.addAndGet(1), totalImage)) {
            Message message = new Message();
            message.what = 0;
            previewHandler.sendMessage(message);
        }
    }

    /**
     * Reloads every loaded character with the current qudise setting and redraws once all have
     * reported back. It counts through onDone, leaving loadedImageCount and totalImage untouched. It
     * only runs after a generation, because the checkbox listener checks isGen.
     */
    private void reloadImagesForQudise() {
        List<LayoutBitmapEntity> entities = new ArrayList<>();
        if (listLuokuan != null) {
            entities.addAll(listLuokuan);
        }
        if (listColumn != null) {
            for (List<LayoutBitmapEntity> column : listColumn) {
                if (column != null) {
                    entities.addAll(column);
                }
            }
        }
        if (entities.isEmpty()) {
            return;
        }

        if (isAdded() && getActivity() != null) {
            LoadingUtil.show(getActivity());
        }
        final int total = entities.size();
        AtomicInteger loaded = new AtomicInteger(0);
        // onImageDone may run on any thread that finishes a load. Only the call that brings the
        // count to total posts the redraw to the main thread.
        Runnable onImageDone = () -> {
            if (loaded.addAndGet(1) < total) {
                return;
            }
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    LoadingUtil.hide();
                    genPreview();
                });
            }
        };
        for (LayoutBitmapEntity entity : entities) {
            // entity.getUrl() is the plain address, possibly replaced, and imageUrl adds the
            // qudise form when the box is checked, so turning the box off returns to plain images.
            loadBitmap(entity, imageUrl(entity.getUrl()), entity.getUrl(), onImageDone);
        }
    }

    private void generateAndSavePreview() {
        if (!isAdded() || getActivity() == null) return;
        // Renders the bitmap on the main thread because newBitmap reads shared layout state. Only
        // the upload runs on a new thread.
        getActivity().runOnUiThread(() -> {
            try {
                Bitmap bitmap = newBitmap();
                if (bitmap == null || bitmap.isRecycled()) return;
                new Thread(() -> upImg(bitmap)).start();
            } catch (Exception e) {
                Log.e("generateAndSavePreview", "生成并保存预览失败", e);
            }
        });
    }

    private void genPreview() {
        // Switches the screen from form and history to preview mode and removes the old character
        // views. Zoom is reset and enabled.
        rclRecordList.setVisibility(View.GONE);
        laylishi.setVisibility(View.GONE);
        layJiaocheng.setVisibility(View.GONE);
        layBtns2.setVisibility(View.VISIBLE);
        layBtnZoom.setVisibility(View.VISIBLE);
        layBtnGenImage.setVisibility(View.VISIBLE);
        layImg.setVisibility(View.VISIBLE);
        layImg.removeAllViews();
        updateZoomTipVisibility(false);
        zoomView.reset();
        zoomView.setZoomable(true);

        // layBtnLogin is moved into the preview button row. A View can have only one parent, so it
        // is removed from its current one first, and backListNew moves it back.
        if (layBtnLogin.getParent() != null) {
            ((ViewGroup) layBtnLogin.getParent()).removeView(layBtnLogin);
        }
        layBtns2.addView(layBtnLogin, 0);

        // The label rows have key "0", so an untouched spacing spinner gives 0.
        paddingRight = Integer.parseInt(((SpinnerPair) spPaddingRight.getSelectedItem()).getKey());
        paddingBottom = Integer.parseInt(((SpinnerPair) spPaddingBottom.getSelectedItem()).getKey());

        SpinnerPair beijing = (SpinnerPair) spBeijing.getSelectedItem();
        setBackgroundImage(layImg, getBeijingResource(beijing.getKey()));

        neirongColumnCount = listColumn.size();

        luokuantop = 0;
        // Heights are in bitmap units, because every character bitmap was scaled to columWidth.
        // They include the top and bottom margins.
        totalHeight = calculateTotalHeight(listColumn, paddingBottom);

        // Two width systems are computed. The on-screen one uses 120 dp columns, and the bitmap
        // one uses the 120 px columWidth. At density 3 the on-screen column is 360 px and the
        // listLuokuan column is 120 px.
        int actualColumWidth = Util.dipToPixels(getActivity(), 120);
        int actualLuokuanWidth = actualColumWidth / 3;

        if (CollUtil.isNotEmpty(listLuokuan)) {
            // The listLuokuan column starts at a third of a column. If its stacked height exceeds
            // the body height, the width shrinks by that ratio. For example, a height of 900 at
            // width 40 against 600 gives a ratio of 0.667, so the width becomes 26 and the height
            // is recomputed.
            luokuanWidth = columWidth / 3;
            int luokuanHeight = calculateLuokuanHeight(listLuokuan, luokuanWidth);
            if (luokuanHeight > totalHeight) {
                float reductionRatio = (float) totalHeight / luokuanHeight;
                luokuanWidth = (int) (luokuanWidth * reductionRatio);
                luokuanHeight = calculateLuokuanHeight(listLuokuan, luokuanWidth);
            }
            // Centres the listLuokuan column vertically. A 580-high column in a 600-high layout
            // starts 10 units down.
            luokuantop = (totalHeight - luokuanHeight) / 2;

            // The same shrink is repeated with dp widths for the on-screen fit test.
            actualLuokuanWidth = Util.dipToPixels(getActivity(), 120) / 3;
            int actualLuokuanHeight =
                    calculateLuokuanHeight(listLuokuan, actualLuokuanWidth);
            if (actualLuokuanHeight > totalHeight) {
                float reductionRatio = (float) totalHeight / actualLuokuanHeight;
                actualLuokuanWidth = (int) (actualLuokuanWidth * reductionRatio);
            }
        } else {
            luokuanWidth = 0;
            actualLuokuanWidth = 0;
        }

        // When the dp-based width fits the screen minus 10 dp on each side, columns get fixed dp
        // widths. Otherwise the bitmap-unit widths are used, and addLinearLayout turns them into
        // layout weights.
        int calculatedWidth = calculateTotalWidth(neirongColumnCount, actualColumWidth,
                actualLuokuanWidth, paddingRight);
        int spacing = 10;
        int availWidth = Util.getScreenWidth(getActivity()) - Util.dipToPixels(getActivity(), spacing) * 2;
        boolean fitsScreen = calculatedWidth <= availWidth;

        int finalColumWidth;
        int finalTotalWidth;
        if (fitsScreen) {
            finalColumWidth = actualColumWidth;
            finalTotalWidth = calculatedWidth;
        } else {
            finalColumWidth = columWidth;
            finalTotalWidth = calculateTotalWidth(neirongColumnCount, finalColumWidth,
                    luokuanWidth, paddingRight);
        }
        totalWidth = finalTotalWidth;

        // Vertical padding scales liubai by the ratio of available width to layout width. For
        // example, 1020 / 1000 × 10 gives 10.
        int paddingV = (int) ((float) availWidth / finalTotalWidth * liubai);
        if (fitsScreen) {
            // Horizontal padding centres the content. For example, an available 1020 against a 760
            // layout gives (1020 − 740) / 2 = 140 on each side. If the result is not positive, the
            // vertical value is used on all sides.
            int paddingH = (availWidth - (finalTotalWidth - liubai * 2)) / 2;
            if (paddingH > 0) {
                layImg.setPadding(paddingH, paddingV, paddingH, paddingV);
            } else {
                layImg.setPadding(paddingV, paddingV, paddingV, paddingV);
            }
        } else {
            layImg.setPadding(paddingV, paddingV, paddingV, paddingV);
        }

        if (CollUtil.isNotEmpty(listLuokuan)) {
            // The listLuokuan column is a ConstraintLayout holding a spacer above a vertical list.
            // The two are chained with vertical weights luokuantop and totalHeight − luokuantop,
            // so on screen the spacer takes the same share of the height as in the bitmap, for
            // example 10 : 590.
            LinearLayout topLayout = new LinearLayout(getContext());
            topLayout.setOrientation(LinearLayout.VERTICAL);
            topLayout.setId(R.id.luokuanTopLayout);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            topLayout.setLayoutParams(params);

            LinearLayout bottomLayout = new LinearLayout(getContext());
            bottomLayout.setId(R.id.luokuanLayout);
            bottomLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, 0);
            bottomLayout.setLayoutParams(params2);

            ConstraintLayout constraintLayout = new ConstraintLayout(getContext());
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, luokuanWidth);
            params3.setMargins(0, 0, 0, 0);
            constraintLayout.setLayoutParams(params3);
            layImg.addView(constraintLayout);

            constraintLayout.addView(topLayout);
            constraintLayout.addView(bottomLayout);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);

            constraintSet.connect(R.id.luokuanTopLayout, ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.connect(R.id.luokuanTopLayout, ConstraintSet.LEFT,
                    ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
            constraintSet.connect(R.id.luokuanTopLayout, ConstraintSet.RIGHT,
                    ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
            constraintSet.connect(R.id.luokuanTopLayout, ConstraintSet.BOTTOM,
                    R.id.luokuanLayout, ConstraintSet.TOP);
            constraintSet.setVerticalWeight(R.id.luokuanTopLayout, luokuantop);
            constraintSet.connect(R.id.luokuanLayout, ConstraintSet.TOP, R.id.luokuanTopLayout,
                    ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.luokuanLayout, ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.luokuanLayout, ConstraintSet.LEFT, ConstraintSet.PARENT_ID,
                    ConstraintSet.LEFT);
            constraintSet.connect(R.id.luokuanLayout, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID
                    , ConstraintSet.RIGHT);
            constraintSet.setVerticalWeight(R.id.luokuanLayout, totalHeight - luokuantop);
            constraintSet.applyTo(constraintLayout);

            for (LayoutBitmapEntity entity : listLuokuan) {
                // These views get no bottom padding, so the characters in this column stack
                // without gaps.
                addImageToLayout(bottomLayout, entity, 0, totalWidth);
            }

            // The gap after the column is paddingRight, or luokuanPaddingRight when that is 0.
            // calculateTotalWidth and newBitmap use the same rule.
            int luokuanPadding = paddingRight > 0 ? paddingRight : luokuanPaddingRight;
            addLinearLayout(luokuanPadding);

        }

        for (List<LayoutBitmapEntity> listBitmap : listColumn) {
            // Each column gets its own vertical LinearLayout. A paddingRight spacer is added
            // between columns but not after the last.
            LinearLayout linearLayout = addLinearLayout(finalColumWidth);

            for (LayoutBitmapEntity entity : listBitmap) {
                addImageToLayout(linearLayout, entity, paddingBottom, totalWidth);
            }

            if (listColumn.indexOf(listBitmap) != listColumn.size() - 1) {
                addLinearLayout(paddingRight);
            }
        }

        // During a record load the loader stays up, and previewHandler hides it.
        if (!isEditLoading) {
            LoadingUtil.hide();
        }
    }

    private int calculateTotalWidth(int columnCount, int columWidth, int luokuanWidth,
                                    int paddingRight) {
        // Adds the body columns, the gaps between them, the listLuokuan column with its gap, and
        // both margins. For example, 4 columns of 120 with padding 5 and a 40-wide column give 480
        // + 15 + 40 + 5 + 20 = 560.
        int neirongWidth = columnCount * columWidth + (columnCount - 1) * paddingRight;
        int luokuanSpacing = luokuanWidth > 0 ? (paddingRight > 0 ? paddingRight : luokuanPaddingRight) : 0;
        return neirongWidth + luokuanWidth + luokuanSpacing + liubai * 2;
    }

    private int calculateTotalHeight(List<List<LayoutBitmapEntity>> listColumn,
                                     int paddingBottom) {
        // Uses the tallest column. Each bitmap adds its height plus paddingBottom, and one
        // trailing padding is taken off. For example, heights 120, 130 and 110 with padding 3 give
        // 366, plus 20 for margins = 386. Entities without a bitmap add nothing.
        int maxHeight = 0;
        for (List<LayoutBitmapEntity> listBitmap : listColumn) {
            int height = 0;
            for (LayoutBitmapEntity entity : listBitmap) {
                if (Objects.nonNull(entity.getBitmap())) {
                    height += entity.getBitmap().getHeight() + paddingBottom;
                }
            }
            height -= paddingBottom;
            if (height > maxHeight) maxHeight = height;
        }
        return maxHeight + liubai * 2;
    }

    private int calculateLuokuanHeight(List<LayoutBitmapEntity> listLuokuan, int width) {
        int height = 0;
        for (LayoutBitmapEntity entity : listLuokuan) {
            Bitmap bitmap = entity.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                // Each character's height is scaled to the target width, with integer division per
                // character. For example, a 120×150 bitmap at width 40 counts as 50.
                height += bitmap.getHeight() * width / bitmap.getWidth();
            }
        }
        return height;
    }

    View.OnClickListener btnNewClickListener = v -> backListNew();

    public void backListNew() {
        // Returns to an empty new-record form. It clears recordId, replacements, both checkboxes
        // and the preview, then restores the default spinner indexes (6 for 5 column spacing, 4
        // for 3 character spacing) and reloads the history. Clearing the texts fires the watchers,
        // which also empty the cached texts in the preferences.
        recordId = null;
        userReplacementMap.clear();
        ignoreReplacementCache = false;
        changeIsGenFalse();
        rclRecordList.setVisibility(View.VISIBLE);
        laylishi.setVisibility(recyclerAdapter != null && recyclerAdapter.getData() != null && !recyclerAdapter.getData().isEmpty() ? View.VISIBLE : View.GONE);
        layJiaocheng.setVisibility(View.VISIBLE);
        layBtns2.setVisibility(View.GONE);
        layBtnZoom.setVisibility(View.GONE);
        layBtnGenImage.setVisibility(View.GONE);
        layImg.setVisibility(View.GONE);
        layImg.removeAllViews();
        if (txtZoomTip != null) txtZoomTip.setVisibility(View.GONE);
        zoomView.setZoomable(false);
        zoomView.reset();
        btnZoomReset.setVisibility(View.GONE);
        setQudiseCheckedSilently(false);
        setSqCheckedSilently(false);
        updateSqVisibility(currentFontKey());

        // layBtnLogin goes back to the form's button row after being moved into the preview row by
        // genPreview.
        if (layBtnLogin.getParent() != null) {
            ((ViewGroup) layBtnLogin.getParent()).removeView(layBtnLogin);
        }
        layBtns.addView(layBtnLogin);

        listColumn.clear();
        listLuokuan.clear();
        txtNeirong.setText("");
        txtLuokuan.setText("");
        spSplitNum.setSelection(0);
        // Only the in-memory selection is cleared. The per-font saved selection stays and is
        // reloaded the next time refreshSfjOptions runs.
        sfjSelected.clear();
        updateSfjTextView();
        spBeijing.setSelection(0);
        spPaddingRight.setSelection(6);
        spPaddingBottom.setSelection(4);
        spFontNeirong.setSelection(0);
        spFontLuokuan.setSelection(0);

        getRecordList();
    }

    public void showBackAlert() {
        new AlertDialog.Builder(getContext())
                .setTitle("确认要退出编辑吗？")
                .setMessage("请先保存编辑，是否要返回？")
                .setNegativeButton("否", null)
                .setPositiveButton("是", (dialog, which) -> backListNew())
                .show();
    }

    // 保存编辑
    View.OnClickListener btnZoomSaveClickListener = v -> {
        // Saves the edited layout. The bitmap is drawn here on the main thread and uploaded on a
        // worker thread. Meanwhile saveRecord runs at once without a thumbnail and with toasts.
        // The upload later triggers a second, silent save carrying the thumbnail URL.
        Toast.makeText(getActivity(), "正在保存中...", Toast.LENGTH_SHORT).show();
        if (isEditLoading) {
            isEditLoading = false;
        }

        // 在主线程中生成Bitmap，避免跨线程操作View
        if (isAdded() && getActivity() != null) {
            try {
                Bitmap newBitmap = newBitmap();
                if (newBitmap != null && !newBitmap.isRecycled()) {
                    new Thread(() -> upImg(newBitmap)).start();
                }
            } catch (Exception e) {
                Log.e("ShiciFragment", "保存编辑时生成缩略图失败", e);
            }
        }
        saveRecord(null, true);
    };

    // 保存集图片
    View.OnClickListener btnGenImageOnClickListener = v -> {
        // The save button only acts while the preview matches the form. A second tap within 1000
        // ms is ignored.
        if (!isGen) return;

        if (isEditLoading) {
            isEditLoading = false;
        }

        long currentTime = System.currentTimeMillis();
        if (btnGenImageClickTime != null && (currentTime - btnGenImageClickTime.getTime()) < 1000) {
            return;
        }
        btnGenImageClickTime = new Date(currentTime);

        hideInput();

        // The counter is stored as today's yyyyMMdd text followed by the count. A value starting
        // with another day restarts at 0, so yesterday's saves do not count today.
        String now = DateUtil.format(new Date(), "yyyyMMdd");
        String saved = sp.getString("todaySaveImageCount", "");
        int todaySaveImageCount = 0;
        if (StrUtil.startWith(saved, now)) {
            String count = StrUtil.removeStart(saved, now);
            if (StrUtil.isNotEmpty(count)) {
                todaySaveImageCount = Integer.parseInt(count);
            }
        }
        todaySaveImageCount++;

        // The third save of a day and later ones need a login. A non-VIP user also needs
        // checkActualVipStatus to confirm a current VIP from the stored user, otherwise the VIP
        // form opens.
        if (todaySaveImageCount > 2) {
            if (StrUtil.isEmpty(userId)) {
                callLoginForm();
                return;
            }
            if (isVip == 0) {
                if (!checkActualVipStatus()) {
                    callVipForm();
                    return;
                } else {
                    isVip = 1;
                }
            }
        }

        // merge comes from the base class. The new count is written after it returns.
        merge();

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("todaySaveImageCount", now + todaySaveImageCount);
        editor.apply();
    };

    View.OnClickListener btnShareOnClickListener = v -> ((MainActivity) getActivity()).doShare();

    private boolean canVerticalScroll(EditText editText) {
        // The scroll range is the text layout height minus the visible content height. A range of
        // 0 means the text fits, and the box is then treated as not scrollable.
        int scrollY = editText.getScrollY();
        int scrollRange = editText.getLayout().getHeight() -
                (editText.getHeight() - editText.getCompoundPaddingTop() -
                        editText.getCompoundPaddingBottom());
        return scrollRange != 0 && (scrollY > 0 || scrollY < scrollRange - 1);
    }

    private TextWatcher textSetIsGenFalseListener(EditText editText, String name) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change is saved under the given key with a synchronous commit, and the
                // preview is marked stale.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(name, s.toString());
                editor.commit();
                changeIsGenFalse();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen width feeds both the grid span and genPreview's fit test, so both are recomputed
        // after a configuration change.
        updateRecyclerViewSpanCount();
        if (isGen) {
            genPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void addImageToLayout(LinearLayout linearLayout, LayoutBitmapEntity entity,
                                  int paddingBottom, int totalWidth) {
        ImageView image = new ImageView(getActivity());
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        image.setLayoutParams(params);

        // Bottom padding is scaled from layout units to screen pixels. For example, a 1080 px
        // screen and a 560 total give a ratio of about 1.93, so padding 3 becomes 5.
        float scaleRatio = (float) Util.getScreenWidth(mContext) / totalWidth;
        image.setPadding(0, 0, 0, (int) (paddingBottom * scaleRatio));
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (StringUtils.isNotEmpty(entity.getWd())) {
            // Pressing a character records the ImageView and its entity and asks zoomView for a
            // callback. Returning false leaves the gesture to zoomView, which can then call
            // noMoveCallback. Entities with empty text get no listener and cannot be replaced.
            image.setOnTouchListener((View v, MotionEvent event) -> {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    zoomView.setNeedCallback(true);
                    changeImageView = (ImageView) v;
                    changeLayoutBitmapEntity = entity;
                    txtNeirong.clearFocus();
                    txtLuokuan.clearFocus();
                }
                return false;
            });
        }
        setImageBitmap(image, entity.getBitmap());
        linearLayout.addView(image);
    }

    public LinearLayout addLinearLayout(int width) {
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // The same fit test as in genPreview is recomputed here. When it fits, width is a pixel
        // width; otherwise it becomes a layout weight with zero width. Views are appended to
        // layImg, so the call order sets the left-to-right order.
        int actualWidth = Util.dipToPixels(getActivity(), 120);
        int actualLuokuanWidth = luokuanWidth;
        if (CollUtil.isNotEmpty(listLuokuan)) {
            actualLuokuanWidth = Util.dipToPixels(getActivity(), 120) / 3;
            int luokuanHeight = calculateLuokuanHeight(listLuokuan, actualLuokuanWidth);
            int toHeight = calculateTotalHeight(listColumn, paddingBottom);
            if (luokuanHeight > toHeight) {
                float reductionRatio = (float) toHeight / luokuanHeight;
                actualLuokuanWidth = (int) (actualLuokuanWidth * reductionRatio);
            }
        }

        int spacing = 10;
        int maxActualWidth = Util.getScreenWidth(getActivity()) - Util.dipToPixels(getActivity(), spacing) * 2;
        int calculatedWidth = calculateTotalWidth(neirongColumnCount, actualWidth, actualLuokuanWidth, paddingRight);

        LinearLayout.LayoutParams params;
        if (calculatedWidth <= maxActualWidth) {
            params = new LinearLayout.LayoutParams(width,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            params =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                            width);
        }
        linearLayout.setLayoutParams(params);
        layImg.addView(linearLayout);

        return linearLayout;
    }

    private void showChangeZi() {
        // Opens the replacement picker over fragment_content for the last touched character. It
        // passes the same font, calligraphers, qudise flag and square value used for the current
        // preview, so the candidates match what is shown.
        LayoutBitmapEntity entity = changeLayoutBitmapEntity;
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        ChangeZiFragment changeZiFragment = new ChangeZiFragment();
        changeZiFragment.setWd(entity.getWd());
        changeZiFragment.setSort(entity.getSort());
        // 改当前集字指定的字：传“优先书家”已选书家，供补充字体优先选这几位
        changeZiFragment.setShufajia(TextUtils.join(",", sfjSelected));
        // 与当前渲染一致的去底色开关
        changeZiFragment.setQudise(isQudiseChecked());
        // 与当前集字渲染一致的单字正方形开关
        changeZiFragment.setSq(sqValue());
        transaction.add(R.id.fragment_content, changeZiFragment);
        transaction.commit();
    }

    private void closeChangeZiFragment() {
        if (getActivity() == null) {
            return;
        }
        try {
            // Only the first ChangeZiFragment found is removed. Any exception is logged instead of
            // thrown.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();

            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof ChangeZiFragment) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.remove(fragment);
                        transaction.commit();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ShiciFragment", "关闭ChangeZiFragment时发生异常: " + e.getMessage());
        }
    }

    @Override
    public Bitmap newBitmap() {
        // totalHeight is recomputed from the current bitmaps. totalWidth comes from the last
        // genPreview, which may be the wider dp-based value.
        totalHeight = calculateTotalHeight(listColumn, paddingBottom);
        Bitmap longBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(longBitmap);
        Paint paint = new Paint();
        float x = liubai, y = liubai;

        if (CollUtil.isNotEmpty(listLuokuan)) {
            x += luokuanWidth + (paddingRight > 0 ? paddingRight : luokuanPaddingRight);
        }

        float luokuanX = liubai, luokuanY = liubai + luokuantop;

        // bitmapBackground is tiled from the top-left corner in steps of its own size until the
        // canvas is covered.
        for (int i = 0; i < longBitmap.getWidth(); i += bitmapBackground.getWidth()) {
            for (int j = 0; j < longBitmap.getHeight(); j += bitmapBackground.getHeight()) {
                canvas.drawBitmap(bitmapBackground, i, j, paint);
            }
        }

        // listLuokuan characters are drawn at the left margin, shifted down by luokuantop and
        // stacked without gaps. Each is rescaled to luokuanWidth.
        for (LayoutBitmapEntity entity : listLuokuan) {
            Bitmap bitmap = entity.getBitmap();
            bitmap = compressBitmap(bitmap, luokuanWidth);
            canvas.drawBitmap(bitmap, luokuanX, luokuanY, paint);
            luokuanY += bitmap.getHeight();
        }

        // Columns start after the listLuokuan column and its gap. Each character adds
        // paddingBottom below it, and each column moves x by columWidth + paddingRight.
        for (List<LayoutBitmapEntity> listBitmap : listColumn) {
            for (LayoutBitmapEntity entity : listBitmap) {
                canvas.drawBitmap(entity.getBitmap(), x, y, paint);
                y += entity.getBitmap().getHeight() + paddingBottom;
            }
            x += columWidth + paddingRight;
            y = liubai;
        }

        // The canvas is cropped to the drawn width, capped at totalWidth. For example, 4 columns
        // with a 40-wide column and padding 5 end at x = 555, so the width would be 565. A
        // bitmap-unit totalWidth of 560 then caps it at 560.
        int finalWidth = (int) x + liubai;
        if (finalWidth <= 0) {
            finalWidth = totalWidth;
        }
        if (finalWidth > totalWidth) {
            finalWidth = totalWidth;
        }

        Bitmap finalBitmap = Bitmap.createBitmap(longBitmap, 0, 0, finalWidth, totalHeight);
        // The full-size canvas is recycled once the cropped copy exists, and only the copy is
        // returned.
        longBitmap.recycle();

        return finalBitmap;
    }

    @Override
    public void changeFontSeleted(Bitmap bitmap, String src, String wd, Integer gd) {
        // Applies the picked replacement to the touched entity and its view. The choice is also
        // stored in userReplacementMap under the entity's occurrence index, so a later generation
        // of the same text keeps it.
        Bitmap scaledBitmap = compressBitmap(bitmap, columWidth);
        changeLayoutBitmapEntity.setBitmap(scaledBitmap);
        changeLayoutBitmapEntity.setGd(gd);
        changeLayoutBitmapEntity.setWd(wd);
        changeLayoutBitmapEntity.setUrl(src);
        super.setImageBitmap(changeImageView, scaledBitmap);

        // 记录当前指定字的替换选择
        int occurrenceIndex = countWordOccurrencesBefore(changeLayoutBitmapEntity);
        // For example, replacing the third 山 in font 9 stores the source under "山_9_2".
        String replacementKey =
                wd + "_" + changeLayoutBitmapEntity.getSort() + "_" + occurrenceIndex;
        userReplacementMap.put(replacementKey, src);
    }

    private int countWordOccurrencesBefore(LayoutBitmapEntity targetEntity) {
        // Walks listLuokuan and then the columns in listColumn order, the same order dataToLayImg
        // uses, counting entries with the same text and font. The target is found by identity. If
        // it is absent, the total count is returned.
        String targetWd = targetEntity.getWd();
        String targetSort = targetEntity.getSort();
        int occurrenceIndex = 0;

        // 统计落款 - 找到目标条目之前的出现次数
        for (LayoutBitmapEntity entity : listLuokuan) {
            if (targetWd.equals(entity.getWd()) && targetSort.equals(entity.getSort())) {
                if (entity == targetEntity) {
                    return occurrenceIndex;
                }
                occurrenceIndex++;
            }
        }

        // 统计正文 - 找到目标条目之前的出现次数
        for (List<LayoutBitmapEntity> column : listColumn) {
            for (LayoutBitmapEntity entity : column) {
                if (targetWd.equals(entity.getWd()) && targetSort.equals(entity.getSort())) {
                    if (entity == targetEntity) {
                        return occurrenceIndex;
                    }
                    occurrenceIndex++;
                }
            }
        }

        return occurrenceIndex;
    }

    private void callLoginForm() {
        // The login form is added on top of fragment_content rather than replacing this fragment,
        // so this screen's state survives underneath.
        FragmentTransaction transaction =
                getActivity().getSupportFragmentManager().beginTransaction();
        LoginFragment loginFragment = LoginFragment.getInstance();
        transaction.add(R.id.fragment_content, loginFragment);
        transaction.commit();
    }

    private void callVipForm() {
        FragmentTransaction transaction =
                getActivity().getSupportFragmentManager().beginTransaction();
        VipFragment vipFragment = VipFragment.getInstance();
        transaction.add(R.id.fragment_content, vipFragment);
        transaction.commit();
    }

    private void refreshLoginUser(String userId) {
        if (getActivity() == null) return;

        // Fetches user_info, stores the returned user and the refresh time, then runs checkLogin
        // again on the main thread to apply the new VIP state.
        V2Api.postFormCompat(getActivity(), "user_info", null, new HttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // 检查Activity是否还存在
                    if (getActivity() == null) return;

                    byte[] bytes = response.body().bytes();
                    String json = new String(bytes, "utf-8");
                    JSONObject reply = JSON.parseObject(json);
                    JSONObject data = reply.getJSONObject("data");
                    JSONObject userJson = data.getJSONObject("user");

                    // 保存用户信息
                    SPUser.setLoginUser(getActivity(),
                            userJson.toJSONString());
                    SPUser.setVipRefreshTime(getActivity());

                    // 在主线程中更新UI
                    getActivity().runOnUiThread(() -> {
                        try {
                            // 重新检查登录状态
                            checkLogin();
                        } catch (Exception e) {
                            Log.e("ShiciFragment", "刷新登录状态异常: " + e.getMessage());
                        }
                    });

                } catch (Exception e) {
                    Log.e("ShiciFragment", "刷新用户信息异常: " + e.getMessage());
                }
            }
        });
    }

    private boolean checkActualVipStatus() {
        try {
            String loginUser = SPUser.getLoginUser(getActivity());
            if (StringUtils.isNotEmpty(loginUser)) {
                JSONObject userJson = JSON.parseObject(loginUser);
                if (userJson != null) {
                    Integer vip = userJson.getInteger("vip");
                    String vipAt = userJson.getString("vip_at");

                    // VIP counts only when vip is above 0 and vip_at is "9999" or a yyyy-MM-dd
                    // HH:mm:ss time still in the future. A parse error returns false.
                    if (vip != null && vip > 0) {
                        if ("9999".equals(vipAt)) {
                            return true;
                        } else if (StringUtils.isNotEmpty(vipAt)) {
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat(
                                        "yyyy-MM-dd HH:mm:ss");
                                Date endTime = sdf.parse(vipAt);
                                Date currentTime = new Date();
                                return endTime.after(currentTime);
                            } catch (ParseException e) {
                                Log.e("ShiciFragment",
                                        "解析会员到期时间异常: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ShiciFragment", "验证会员状态异常: " + e.getMessage());
        }
        return false;
    }

    @Override
    public void checkLogin() {
        checkLogin(false);
    }

    /**
     * @param forceVipRefresh true = 广播触发，VIP 缓存超过 60 秒即刷新；false = 常规进入，缓存过期才刷新
     */
    private void checkLogin(boolean forceVipRefresh) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Local user JSON without a v2 token is cleared, and the user is treated as logged out.
        String loginUser = SPUser.getLoginUser(activity);
        // 本地有用户 JSON 但无 v2 token → 视同未登录
        if (StringUtils.isNotEmpty(loginUser) && !V2Api.isLogin(activity)) {
            Log.w("ShiciFragment", "本地有登录记录但没有 v2 令牌 → 视为未登录（需重新登录一次）");
            SPUser.clearLoginUser(activity);
            loginUser = "";
        }
        try {
            if (StringUtils.isNotEmpty(loginUser)) {
                JSONObject userJson = JSON.parseObject(loginUser);
                if (userJson != null) {
                    userId = userJson.getString("id");

                    // 需要刷新 VIP 状态时先拉取用户信息，拉取完成后会重新检查登录
                    boolean needRefresh = forceVipRefresh
                            ? SPUser.isVipCacheOlderThan(activity, 60_000L)
                            : SPUser.isVipCacheStale(activity);
                    // When a refresh is needed, this pass stops here. refreshLoginUser calls
                    // checkLogin again after storing fresh data.
                    if (needRefresh && StringUtils.isNotEmpty(userId)) {
                        Log.i("ShiciFragment", "刷新VIP（" + (forceVipRefresh ? "广播强制" : "缓存过期") + "）");
                        refreshLoginUser(userId);
                        return;
                    }

                    Integer vip = userJson.getInteger("vip");
                    String vipAt = userJson.getString("vip_at");
                    // Only a current VIP sees the save-edit button and the history list. History
                    // is loaded only when no record is open and no preview exists, since the list
                    // handler would otherwise make the history section visible over the preview.
                    if (vip != null && vip > 0 && !isVipExpired(vipAt)) {
                        isVip = 1;
                        layBtnLogin.setVisibility(View.GONE);
                        layBtnZoomSave.setVisibility(View.VISIBLE);

                        if (Objects.isNull(recordId) && !isGen) {
                            rclRecordList.setVisibility(View.VISIBLE);
                            getRecordList();
                        }
                    } else {
                        // Logged in but not a current VIP: the login button is hidden, the VIP
                        // button is shown and history is hidden.
                        isVip = 0;
                        btnLogin.setVisibility(View.GONE);
                        btnVip.setVisibility(View.VISIBLE);
                        layBtnLogin.setVisibility(View.VISIBLE);
                        layBtnZoomSave.setVisibility(View.GONE);
                        rclRecordList.setVisibility(View.GONE);
                        laylishi.setVisibility(View.GONE);
                    }
                } else {
                    userId = null;
                    isVip = 0;
                }
            } else {
                userId = null;
                isVip = 0;
                btnLogin.setVisibility(View.VISIBLE);
                btnVip.setVisibility(View.GONE);
                layBtnLogin.setVisibility(View.VISIBLE);
                layBtnZoomSave.setVisibility(View.GONE);
                rclRecordList.setVisibility(View.GONE);
                laylishi.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("ShiciFragment", "解析用户信息异常: " + e.getMessage());
            userId = null;
            isVip = 0;
            btnLogin.setVisibility(View.VISIBLE);
            btnVip.setVisibility(View.GONE);
            layBtnLogin.setVisibility(View.VISIBLE);
            layBtnZoomSave.setVisibility(View.GONE);
            rclRecordList.setVisibility(View.GONE);
            laylishi.setVisibility(View.GONE);
        }
    }

    private boolean isVipExpired(String vipAt) {
        try {
            // An empty value counts as expired, "9999" never expires, and a parse error counts as
            // expired.
            if (StringUtils.isEmpty(vipAt)) {
                return true;
            }
            if ("9999".equals(vipAt)) {
                return false;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date endTime = sdf.parse(vipAt);
            Date currentTime = new Date();
            return endTime.before(currentTime);
        } catch (Exception e) {
            Log.e("ShiciFragment", "检查会员到期时间异常: " + e.getMessage());
            return true;
        }
    }

    @Override
    public void noMoveCallback() {
        // Called through the callback registered with zoomView. It opens the replacement picker
        // for the character recorded by the touch listener in addImageToLayout.
        showChangeZi();
    }

    /**
     * A screen counts as large either from its configuration size class (LARGE or bigger) or from
     * a physical diagonal of at least 7 inches. The diagonal is computed from pixels and dpi.
     */
    public static boolean isPad(Context context) {
        // 方法1：检查屏幕尺寸
        boolean isLargeScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isLargeScreen) {
            return true;
        }

        // 方法2：通过屏幕对角线大小判断
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // For example, 1200×1920 px at 240 dpi gives 5 and 8 inches, a diagonal of about 9.43.
        double x = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
        double y = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
        double screenDiagonal = Math.sqrt(x + y);

        // 通常平板尺寸大于等于 7 英寸
        return screenDiagonal >= 7.0;

    }
}
