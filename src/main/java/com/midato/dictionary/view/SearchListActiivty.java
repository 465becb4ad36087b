/*
 * Shows calligraphy images of one character from a search phrase in a chosen script style, fetched
 * from a web endpoint. onCreate reads the phrase, style, ad data, preferred calligrapher names and
 * column setting from the launching Intent. It then builds the style picker, the result grid and
 * the search-history panel, and calls searchGlyphs. searchGlyphs sends an asynchronous GET, parses
 * the JSON into the searchResult field and posts a map to handler. On the UI thread, handler fills
 * the pinyin and explanation header, may rebuild the character thumbnail strip through
 * setThumbnail, and replaces the grid data. The current style (font), the selected character index
 * (selectedNoCache) and the last phrase (cacheContent) are shared by every click handler that
 * starts a new search.
 */
package com.midato.dictionary.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hjq.shape.layout.ShapeLinearLayout;
import com.midato.dictionary.R;
import com.midato.dictionary.model.DataListResult;
import com.midato.dictionary.model.entity.DataItemList;
import com.midato.dictionary.model.entity.ThumbnailItem;
import com.midato.dictionary.util.DpUtil;
import com.midato.dictionary.util.FontForNumUtil;
import com.midato.dictionary.util.IMMUtil;
import com.midato.dictionary.util.LoadingUtil;
import com.midato.dictionary.util.LogUtil;
import com.midato.dictionary.util.ShufajiaMultiSelectDialog;
import com.midato.dictionary.util.SpUtil;
import com.midato.dictionary.util.ToastUtil;
import com.midato.dictionary.util.YouxianShujiaManager;
import com.midato.dictionary.utils.ChineseInputFilter;
import com.midato.dictionary.utils.HttpHelper;
import com.midato.dictionary.view.adapter.SearchHistoryAdapter;
import com.midato.dictionary.view.base.NewBaseRecyclerAdapter;
import com.midato.dictionary.view.base.WBaseRecyclerAdapter;
import com.midato.dictionary.view.sp.SPUser;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Lifecycle hooks keep the screen in step: onResume reloads the history from preferences, onPause
 * drops focus, and onSaveInstanceState with onRestoreInstanceState carries the phrase, style and
 * character index across recreation.
 */
public class SearchListActiivty extends AppCompatActivity {
    RecyclerView rclList;
    ImageView ivBack;
    RecyclerView rclData;
    TextView tvCheck;
    EditText etnContent;
    ImageView adImageView;
    TableLayout layWd;
    NewBaseRecyclerAdapter<DataItemList> dataItemListWBaseRecyclerAdapter;
    WBaseRecyclerAdapter<String> stringWBaseRecyclerAdapter;//所有书法字体

    List<String> sfjSelected = new ArrayList<>();          // Selected shufajia names from SP
    List<String> sfjOptions = new ArrayList<>();           // Current options for this font

    /**
     * Holds at most one index into the style list built in onCreate. The picker ticks the row
     * whose position is in this list, so it must be cleared before a new index is added.
     */
    ArrayList<Integer> positionSet = new ArrayList<>(); //字体全局索引
    String adImgURL = "";
    String adLinkURL = "";
    String adOpen = "";
    /**
     * Comma-separated calligrapher names from the Intent; onCreate splits them into sfjSelected.
     */
    String shufajia = "";
    /**
     * Besides the auto value, a numeric string is accepted; getLieshuNumber turns it into a span
     * count.
     */
    String lieshu = "默认"; // 列数设置，默认为自动模式

    String font;//字体
    Gson gson;
    /**
     * Written on the OkHttp callback thread and read by handler on the UI thread. It is always the
     * last response that parsed successfully.
     */
    DataListResult searchResult;
    StaggeredGridLayoutManager staggeredGridLayoutManager;
    int selectedNoCache = 0;//最后图片选中记录
    String cacheContent = "";//最后检索内容
    int selectedColor = Color.parseColor("#C3D6DC"); //选中颜色
    int unSelectedColor = Color.WHITE; //未选中颜色

    private RecyclerView rvHistory;
    SearchHistoryAdapter historyAdapter;
    /**
     * Search history, newest first, held to at most 9 entries. SearchHistoryAdapter receives this
     * same reference, so it is changed in place (add, remove, clear) and never reassigned. Inside
     * onCreate a local named list shadows it, which is why this.list is used there.
     */
    private ArrayList<String> list = new ArrayList<>();
    TextView tvPinyin,tvInfo,spShufajia;
    ShapeLinearLayout slHistory;

    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);
        mContext = this;
        String content = getIntent().getStringExtra("content");
        font = getIntent().getStringExtra("font");
        // Normalised so that it equals an entry in the style list below and that row gets ticked.
        if("砖瓦陶".equals(font)) {
            font = "砖瓦";
        }
        adImgURL=getIntent().getStringExtra("adImgURL");
        adLinkURL=getIntent().getStringExtra("adLinkURL");
        adOpen=getIntent().getStringExtra("adOpen");
        shufajia=getIntent().getStringExtra("shufajia");
        //接收列数参数，优先使用从Intent传递的值，如果没有则从SharedPreferences读取
        String intentLieshu = getIntent().getStringExtra("lieshu");
        if(StringUtils.isNotEmpty(intentLieshu)) {
            lieshu = intentLieshu;
        } else {
            String savedLieshu = SpUtil.getInstance().getStringValue("lieshu");
            if(StringUtils.isNotEmpty(savedLieshu)) {
                lieshu = savedLieshu;
            }
        }
        // Splits the Intent names, skipping empty pieces and repeats; for example "A,,B,A" becomes
        // [A, B].
        sfjSelected.clear();
        if(StringUtils.isNotEmpty(shufajia)) {
            String[] names = shufajia.split(",");
            for(String n : names) {
                if(StringUtils.isNotEmpty(n) && !sfjSelected.contains(n)) sfjSelected.add(n);
            }
        }
        Log.e("adImgURL",adImgURL+"-");
        rclList = findViewById(R.id.rcl_list);
        ivBack = findViewById(R.id.iv_back);
        rclData = findViewById(R.id.rcl_data);
        tvCheck = findViewById(R.id.tv_check_result);
        etnContent = findViewById(R.id.etn_content);
        slHistory = findViewById(R.id.sl_history);
        rvHistory = findViewById(R.id.rv_history);
        layWd  = findViewById(R.id.layWd);
        spShufajia = findViewById(R.id.spShufajia);

        etnContent.setText(content);
        // Set after the initial setText, so the Intent's content is not passed through these
        // filters. Later input is limited to characters matching the CJK ideograph pattern and to
        // at most 9 characters.
        etnContent.setFilters(new InputFilter[]{
                new ChineseInputFilter("[\\u4e00-\\u9fa5]+"),
                new InputFilter.LengthFilter(9)
        });

        // Must run before the header, footer and adapter are attached below, because those calls
        // use the adapter fields it creates.
        initAdapter();

        // Header and footer are inflated with the list's parent only as a source of layout params,
        // without attaching. The header holds the pinyin and explanation texts, and the footer
        // holds the ad image.
        View headerView = getLayoutInflater().inflate(R.layout.community_header, (ViewGroup) rclList.getParent(), false);
        View footerView = getLayoutInflater().inflate(R.layout.footer_view, (ViewGroup) rclList.getParent(), false);
        tvPinyin = headerView.findViewById(R.id.tv_pinyin);
        tvInfo = headerView.findViewById(R.id.tv_info);
        adImageView = footerView.findViewById(R.id.ad_img);
        setADImage(adImageView,adImgURL);
        // Runs after font has been normalised and spShufajia found, because it reads both.
        initShufajiaMultiSelect(spShufajia);

        updateLayoutManager();

        // 根据列数设置和设备类型确定列数
        LogUtil.e("是否是平板-",isPad(mContext)+"");
        // A custom count of at least 2 wins. Otherwise the start count is 5 on a tablet and 3 on a
        // phone, whatever the orientation; onConfigurationChanged adjusts it later. For example,
        // lieshu "4" gives 4 spans, while "1" gives -1 and falls back to auto.
        int customLieshu = getLieshuNumber();
        if (customLieshu > 0) {
            staggeredGridLayoutManager = new StaggeredGridLayoutManager(customLieshu, StaggeredGridLayoutManager.VERTICAL);
        } else {
            if (isPad(mContext)) {
                staggeredGridLayoutManager = new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL);
            } else {
                staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
            }
        }

        rclList.setLayoutManager(staggeredGridLayoutManager);

        rclList.setHasFixedSize(true);
        // Keeps up to 200 off-screen item views bound, so scrolling back does not rebind them and
        // restart their image loads.
        rclList.setItemViewCacheSize(200);
        rclList.setNestedScrollingEnabled(false);
        dataItemListWBaseRecyclerAdapter.setHeaderView(headerView);
        dataItemListWBaseRecyclerAdapter.setFooterView(footerView);
        rclList.setAdapter(dataItemListWBaseRecyclerAdapter);

        ivBack.setOnClickListener(view->{
            finish();
        });

        // The index of each name here is what positionSet records. The Intent's style, if it
        // matches, is ticked on first display.
        String[] titles = {"行书","楷书","草书","章草","隶书","魏碑","简牍","篆书","篆刻","砖瓦","硬笔"};
        ArrayList<String> list = new ArrayList<>();
        for(int i=0;i<titles.length;i++){
            list.add(titles[i]);
            if(titles[i].equals(font)){
                positionSet.add(i);
            }
        }

        // Eleven spans put all eleven styles on one row.
        rclData.setLayoutManager(new GridLayoutManager(mContext,11));
        rclData.setAdapter(stringWBaseRecyclerAdapter);
        stringWBaseRecyclerAdapter.setList(list);
        stringWBaseRecyclerAdapter.notifyDataSetChanged();

        //获取数据
        searchGlyphs(content,font,true, 0);

        // Validates the input, records it in history, saves the style and phrase, then searches
        // again from the first character.
        tvCheck.setOnClickListener((view) -> {
            if(etnContent.getText().toString().trim().equals("")){
                ToastUtil.shortToast(SearchListActiivty.this,"请输入汉字");
                return;
            }
            if(font.equals("")){
                ToastUtil.shortToast(SearchListActiivty.this,"请选择字体");
                return;
            }
            String searchText = etnContent.getText().toString().trim();
            // A new term goes to the front, and if the list then holds 10 entries the oldest
            // (last) one is dropped. A term that is already present keeps its position.
            if (!this.list.contains(searchText)) {
                this.list.add(0, searchText);  // 放到开头
                if(this.list.size() > 9) {  // 如果超过 9 个
                    this.list.remove(this.list.size() - 1); // 移除最后一个
                }
                historyAdapter.notifyDataSetChanged();
            }
            //添加搜索历史
            SpUtil.getInstance().setStringValue("search_records",new Gson().toJson(this.list));
            slHistory.setVisibility(View.GONE);
            SPUser.setUserFont(mContext,font);
            SPUser.setUserContent(mContext,etnContent.getText().toString().trim());

            //隐藏键盘
            IMMUtil.hide(this);
            // 修改数据重置列表
            if (dataItemListWBaseRecyclerAdapter != null) {
                // 清空现有数据
                dataItemListWBaseRecyclerAdapter.setNewData(new ArrayList<>());
                // 滚动到顶部
                rclList.smoothScrollToPosition(0);
            }
            //获取数据
            searchGlyphs(etnContent.getText().toString().trim(),font,true, 0);
        });

        // With a non-empty link, adOpen "1" opens the in-app WebViewActivity; any other value
        // hands the URL to the system with ACTION_VIEW.
        adImageView.setOnClickListener((view)->{
            if(!adLinkURL.equals("")){
                if(adOpen.equals("1")){
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra("urlId",adLinkURL);
                    startActivity(intent);
                }else{
                    Uri uri = Uri.parse(adLinkURL);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            }

        });
        //注意输入框监听
        etnContent.addTextChangedListener(textChangeListener());


        //初始化历史记录
        FlexboxLayoutManager manager = new FlexboxLayoutManager(mContext);//布局管理类
        // Wraps the history chips left to right across as many rows as needed.
        manager.setFlexDirection(FlexDirection.ROW);//flex_direction
        manager.setFlexWrap(FlexWrap.WRAP);//flex_wrap:wrap
        manager.setJustifyContent(JustifyContent.FLEX_START);//justify_content
        rvHistory.setLayoutManager(manager);

        historyAdapter = new SearchHistoryAdapter(mContext,this.list);
        rvHistory.setAdapter(historyAdapter);
        //历史数据点击和删除
        historyAdapter.setOnItemClickListener(new SearchHistoryAdapter.OnItemClickLitener(){
            // Choosing a history entry only fills the field and hides the panel; the search starts
            // when the check button is tapped.
            @Override
            public void onItemClick(int position) {
                etnContent.setText(SearchListActiivty.this.list.get(position));
                slHistory.setVisibility(View.GONE);
                //隐藏键盘
                IMMUtil.hide(SearchListActiivty.this);
            }
            @Override
            public void onItemDelete(int position) {
                // Removal is saved to preferences at once, so the next loadInputHistory no longer
                // sees it.
                SearchListActiivty.this.list.remove(position);
                SpUtil.getInstance().setStringValue("search_records",new Gson().toJson(SearchListActiivty.this.list));
                historyAdapter.notifyDataSetChanged();
            }
        });
        // A confirm dialog guards clearing. Clearing writes an empty string, which
        // loadInputHistory treats as no history.
        findViewById(R.id.tv_delete_history).setOnClickListener((view)->{
            Dialog dialog = new Dialog(mContext, R.style.MyDialogStyle);
            dialog.show();
            dialog.setContentView(R.layout.dialog_del_all_search);
            dialog.findViewById(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.clear_tv).setOnClickListener((view2)->{
                dialog.dismiss();
                this.list.clear();
                historyAdapter.notifyDataSetChanged();
                SpUtil.getInstance().setStringValue("search_records","");
                slHistory.setVisibility(View.GONE);
            });
        });

        // With focus, the panel appears only when history exists and the field is empty. Losing
        // focus always hides it.
        etnContent.setOnFocusChangeListener((view, hasFocus) -> {
            if(hasFocus){
                if(this.list.size()>0 && etnContent.getText().toString().trim().length()==0)
                    slHistory.setVisibility(View.VISIBLE);
            }else{
                slHistory.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this instead of recreating the activity only for configuration changes the
        // manifest marks as handled.
        super.onConfigurationChanged(newConfig);
        // 设备方向和屏幕尺寸变化时调整列数
        int customLieshu = getLieshuNumber();
        // A custom column count is applied again unchanged. Orientation only matters in auto mode.
        if (customLieshu > 0) {
            if (staggeredGridLayoutManager != null) {
                staggeredGridLayoutManager.setSpanCount(customLieshu);
            }
        } else {
            // 如果不是自定义模式，则使用自适应模式
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (isPad(this)) {
                    staggeredGridLayoutManager.setSpanCount(8); // 平板横屏
                } else {
                    staggeredGridLayoutManager.setSpanCount(5); // 手机横屏
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (isPad(this)) {
                    staggeredGridLayoutManager.setSpanCount(5); // 平板竖屏
                } else {
                    staggeredGridLayoutManager.setSpanCount(3); // 手机竖屏
                }
            }
        }

        // Rebinds all items so that they are laid out for the new span count.
        if (rclList != null && rclList.getAdapter() != null) {
            rclList.getAdapter().notifyDataSetChanged();
        }

        Log.d("Orientation", "SearchListActivity onConfigurationChanged called, orientation: " + newConfig.orientation);
    }

    /**
     * 获取设置的列数，如果是默认模式则返回-1
     * @return 列数或-1表示自适应
     */
    private int getLieshuNumber() {
        // Trims and parses the stored setting. "3 " gives 3, "1" gives -1 because fewer than 2
        // columns counts as auto, and "abc" throws and gives -1.
        try {
            if (StringUtils.isEmpty(lieshu) || "默认".equals(lieshu)) {
                return -1;
            }
            // 尝试将列数设置转换为数字
            int colCount = Integer.parseInt(lieshu.trim());
            // 列数至少为2
            return colCount < 2 ? -1 : colCount;
        } catch (Exception e) {
            // 如果无法解析为数字，则使用默认模式
            return -1;
        }
    }

    private void updateLayoutManager() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so history written while the activity was in the background
        // shows up.
        loadInputHistory();
    }

    /**
     * 初始化优先书家多选控件
     */
    private void initShufajiaMultiSelect(TextView tv) {
        // The data is loaded before refreshSfjOptions reads the options for the current style.
        YouxianShujiaManager.loadData(mContext);
        refreshSfjOptions(font);
        tv.setOnClickListener(v -> showSfjMultiSelect());
    }

    /**
     * 刷新指定字体的优先书家选项
     */
    private void refreshSfjOptions(String fontName) {
        // Options are replaced for the given style, while the selection is merged rather than
        // replaced.
        sfjOptions = YouxianShujiaManager.getOptionsForFont(fontName);
        // 从SP加载该字体的已选书家，合并到sfjSelected
        List<String> fromSp = ShufajiaMultiSelectDialog.loadSelected(mContext, fontName);
        // 保留首页传入的选中 + SP中的选中（去重）
        List<String> merged = new ArrayList<>();
        // 先保留首页传入的
        List<String> combined = new ArrayList<>();
        // Names already selected come first, then the saved names for this style that are missing.
        // For example, selected [A, B] and saved [B, C] give [A, B, C]. Names are kept even if
        // they are not among sfjOptions.
        combined.addAll(sfjSelected);
        // 再补上SP中有的
        for(String s : fromSp) {
            if(!combined.contains(s)) combined.add(s);
        }
        // 去重
        for(String s : combined) {
            if(!merged.contains(s)) merged.add(s);
        }
        sfjSelected = merged;
        updateSfjTextView();
    }

    private void showSfjMultiSelect() {
        // On confirm, the chosen names replace the selection, are saved under the current style
        // and relabel the button. The search then runs again at the same character index, so the
        // strip and grid update at once.
        ShufajiaMultiSelectDialog.show(mContext, sfjOptions, sfjSelected, names -> {
            sfjSelected = names;
            // 保存到SP
            ShufajiaMultiSelectDialog.saveSelected(mContext, font, names);
            updateSfjTextView();
            // 立即刷新数据
            String searchContent = etnContent.getText().toString().trim();
            if(!searchContent.equals("") && !font.equals("")) {
                searchGlyphs(searchContent, font, true, selectedNoCache);
            }
        });
    }

    private void updateSfjTextView() {
        if(spShufajia == null) return;
        // With two names chosen, for example, the label reads "已选 2 位书家".
        if (sfjSelected.isEmpty()) {
            spShufajia.setText("优先书家");
        } else {
            spShufajia.setText("已选 " + sfjSelected.size() + " 位书家");
        }
    }

    private void initAdapter() {
        // Grid items show a name and an image whose height is recorded on the item for the detail
        // screen.
        dataItemListWBaseRecyclerAdapter = new NewBaseRecyclerAdapter<DataItemList>(new ArrayList<>(), R.layout.item_search_list) {
            @Override
            protected void convert(BaseViewHolder holder, DataItemList item) {
                super.convert(holder, item);
                String img = item.getImg();
                String name= item.getName();
                ImageView ivPic = holder.getView(R.id.iv_pic);
                ((TextView)holder.getView(R.id.tv_name)).setText(name);
                int currentPosition = holder.getAdapterPosition();
                // Clears any earlier request and image on this recycled holder, so an old bitmap
                // never shows under the new name.
                Glide.with(SearchListActiivty.this).clear(ivPic);
                ivPic.setImageDrawable(null);
                ivPic.setBackgroundColor(Color.TRANSPARENT);

                Glide.with(SearchListActiivty.this)
                     .asBitmap()
                     .load(img)
                     .placeholder(android.R.color.transparent)
                     .error(android.R.color.transparent)
                     .into(new SimpleTarget<Bitmap>() {
                         @Override
                         public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                             // The position is captured at bind time. A bitmap that arrives after
                             // the holder was rebound to another position or item is dropped.
                             if (holder.getAdapterPosition() == currentPosition && getData().contains(item)) {
                                 // Height and style are stored on the item only once its bitmap
                                 // arrives, so a click before loading passes the item's previous
                                 // values.
                                 item.setH(resource.getHeight());
                                 item.setFont(font);
                                 ivPic.setImageBitmap(resource);
                             }
                         }
                     });
            }
        };
        // Opens the detail screen with the item's images, name, style, height and favourite id,
        // plus the ad data.
        dataItemListWBaseRecyclerAdapter.setOnItemClickListener((adapter, view, position) -> {
            DataItemList item = dataItemListWBaseRecyclerAdapter.getItem(position);
            Intent intent = new Intent(mContext, ImageCheckBigActivity.class);
            intent.putExtra("pic_img",item.getImg());
            intent.putExtra("pic_imgb",item.getImgb());
            intent.putExtra("pic_name",item.getName());
            intent.putExtra("pic_font",item.getFont());
            intent.putExtra("pic_h",item.getH());
            intent.putExtra("pic_favId",item.getFavId());
            String name = "";
            // Picks the character the grid belongs to. A one-character phrase is used whole.
            // Otherwise it is the character at selectedNoCache: "永和" with index 1 gives "和", and
            // an index past the end gives an empty name.
            if(cacheContent.length() ==1){
                name = cacheContent;
            }else{
                //定位到当前点击条目所代表的词语
                if(cacheContent.length()>selectedNoCache) {
                    name = String.valueOf(cacheContent.charAt(selectedNoCache));
                }else{//异常情况
                    name = "";
                }
            }
            intent.putExtra("name",name);
            intent.putExtra("hanzi",name);
            intent.putExtra("adImgURL",adImgURL);
            intent.putExtra("adLinkURL",adLinkURL);
            intent.putExtra("adOpen",adOpen);
            startActivity(intent);
        });

        // The style picker, one tick-box row per style name.
        stringWBaseRecyclerAdapter = new WBaseRecyclerAdapter<String>(mContext, new ArrayList<>(), R.layout.item_font_data_vertical) {
            @Override
            public void convert(ViewHolder holder, ArrayList<String> list, int position) {
                super.convert(holder, list, position);
                String name = list.get(position);
                LinearLayout llClick = holder.getView(R.id.ll_click);
                ((TextView)holder.getView(R.id.tv_name)).setText(name);
                ImageView ivCheck = holder.getView(R.id.iv_check);
                if(positionSet.contains(position)){
                    ivCheck.setImageResource(R.mipmap.check_pay_way_s);
                }else{
                    ivCheck.setImageResource(R.mipmap.check_pay_way_n);
                }

                // Tapping a style needs non-empty input. It makes the style current, ticks only
                // this row and saves it, then searches again at the current character index.
                llClick.setOnClickListener((view)->{
                    if(etnContent.getText().toString().trim().equals("")){
                        ToastUtil.shortToast(mContext,"请输入汉字");
                        return;
                    }
                    slHistory.setVisibility(View.GONE);
                    font = name;
                    positionSet.clear();
                    positionSet.add(position);
                    stringWBaseRecyclerAdapter.notifyDataSetChanged();
                    SPUser.setUserFont(mContext,font);
                    SPUser.setUserContent(mContext,etnContent.getText().toString().trim());
                    // 切换字体时重置已选书家
                    sfjSelected.clear();
                    refreshSfjOptions(font);
                    searchGlyphs(etnContent.getText().toString().trim(), font, true, selectedNoCache);
                });

            }
        };
    }

    /**
     * wd 检索内容
     * selected 选中的第几个
     */
    private void searchGlyphs(String wd, String font, boolean reloadThumbnai, int selected) {

        // Converts the style name into the numeric index the endpoint expects.
        int fontIndex = FontForNumUtil.getInteger(font);
        // 滚动到顶部
        rclList.smoothScrollToPosition(0);
        // The loading indicator is hidden by handler, by any error path or by the timeout
        // runnable.
        LoadingUtil.show(mContext);

        // 确保wd和selected的有效性
        cacheContent = wd; // 保存最后检索内容
        String query = "";

        // Chooses the queried character. A single character is used as is; an index in range picks
        // that character; an index past the end falls back to the first character and resets the
        // index. For example, "永和九" with index 5 queries "永" with index 0.
        if(wd.length() == 1) {
            query = cacheContent; // 只有一个字符时直接使用
        } else if(wd.length() > selected) {
            query = String.valueOf(wd.charAt(selected));
        } else {
            query = String.valueOf(wd.charAt(0));
            selected = 0; // 重置索引避免后续问题
        }

        // 参数为ziti、wd、shufajia、txt
        // ziti: 字体索引
        // wd: 当前字符
        // shufajia: 已选书家
        // txt: 原始检索词
        // 构建GET请求URL
        String shufajiaParam = TextUtils.join(",", sfjSelected); // Get selected shufajia or empty
        String getUrl = null;
        try {
            // All four parameters are UTF-8 URL-encoded: the style index, the single character,
            // the comma-joined names and the full phrase.
            getUrl = "https://api.calligraphy-app.example/AppImagesMore2_a.php" +
                    "?ziti=" + URLEncoder.encode(String.valueOf(fontIndex), "UTF-8") +
                    "&wd=" + URLEncoder.encode(query != null ? query : "", "UTF-8") + // 确保wd不为null
                    "&shufajia=" + URLEncoder.encode(shufajiaParam != null ? shufajiaParam : "", "UTF-8") +
                    "&txt=" + URLEncoder.encode(wd != null ? wd : "", "UTF-8"); // 确保txt不为null
        } catch (Exception e) {
            e.printStackTrace();
            // 如果URL编码失败，使用基本URL
            getUrl = "https://api.calligraphy-app.example/AppImagesMore2_a.php";
        }
        //初始化请求对象
        Request.Builder request =
                new Request.Builder()
                            .url(getUrl);

        //初始化请求对象
        Call call = HttpHelper.getClient().newCall(request.build());
        
        // 添加超时检测
        final long startTime = System.currentTimeMillis();
        // After 5 seconds without a callback, it hides the loading indicator and shows a toast.
        // The call itself keeps running, and a later response still reaches handler and renders.
        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    LoadingUtil.hide();
                    ToastUtil.shortToast(SearchListActiivty.this, "请求超时，请检查网络后重试");
                }
            }
        };
        handler.postDelayed(timeoutRunnable, 5000); // 5秒超时
        
        // A final copy is needed because the index may have been reset above and is read inside
        // the callback.
        int finalSelected = selected; // 保持变量为最终变量，避免lambda表达式中修改
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 取消超时处理
                handler.removeCallbacks(timeoutRunnable);
                Log.i("testResult", "onFailure");
                e.printStackTrace();
                if (!isFinishing()) {
                    runOnUiThread(() -> {
                        LoadingUtil.hide();
                        ToastUtil.shortToast(SearchListActiivty.this, "网络连接失败，请检查网络设置");
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 取消超时处理
                handler.removeCallbacks(timeoutRunnable);
                try {
                    // 检查响应是否成功
                    if (!response.isSuccessful()) {
                        Log.e("getUserInfo", "响应失败，状态码: " + response.code());
                        if (!isFinishing()) {
                            runOnUiThread(() -> {
                                LoadingUtil.hide();
                                ToastUtil.shortToast(SearchListActiivty.this, "服务器错误，状态码: " + response.code());
                            });
                        }
                        // The response is closed only on this path; the other paths read or leave
                        // the body as they are.
                        response.close();
                        return;
                    }

                    String result = "";
                    // 获取响应体 - 正常处理
                    result = new String(response.body().bytes(), "utf-8");
                    // 检查结果是否为空
                    if (result.trim().isEmpty()) {
                        Log.e("getUserInfo", "响应数据为空");
                        if (!isFinishing()) {
                            runOnUiThread(() -> {
                                LoadingUtil.hide();
                                ToastUtil.shortToast(SearchListActiivty.this, "服务器返回数据为空");
                            });
                        }
                        return;
                    }

                    // 解析JSON数据
                    if(gson == null) gson = new Gson();
                    searchResult = gson.fromJson(result, DataListResult.class);

                    // 验证解析结果
                    if (searchResult == null) {
                        Log.e("getUserInfo", "解析数据失败");
                        if (!isFinishing()) {
                            runOnUiThread(() -> {
                                LoadingUtil.hide();
                                ToastUtil.shortToast(SearchListActiivty.this, "数据解析失败");
                            });
                        }
                        return;
                    }

                    // Both values travel as strings: the reload flag as "1" or "0" and the
                    // selected index as a number string, which handleMessage parses back.
                    Map<String,String> map = new HashMap<>();
                    //重新加载缩略图还是仅更新缩略图
                    if(reloadThumbnai) {
                        map.put("reloadThumbnai","1");
                    }else {
                        map.put("reloadThumbnai","0");
                    }
        
                    // 更新当前选中项
                    selectedNoCache = finalSelected;
        
                    map.put("select", String.valueOf(finalSelected));
                    //回调到UI线程进行加载
                    Message msg = handler.obtainMessage();
                    msg.obj = map;
                    // Queues the message on the main looper, so rendering happens on the UI thread
                    // after this callback returns.
                    msg.sendToTarget();

                } catch (Exception e) {
                    Log.e("getUserInfo", "数据处理异常: " + e.getMessage());
                    e.printStackTrace();
                    if (!isFinishing()) {
                        runOnUiThread(() -> {
                            LoadingUtil.hide();
                            ToastUtil.shortToast(SearchListActiivty.this, "数据处理失败: " + e.getMessage());
                        });
                    }
                }
            }

        });

    }

    /**
     * Created while the activity is being constructed on the main thread, so the no-argument
     * constructor binds it to the main looper and handleMessage runs on the UI thread. It renders
     * from the searchResult field, not from the message, so it always shows whichever response was
     * parsed last.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {

            Map<String,String> map = (Map<String,String>) msg.obj;
            tvPinyin.setText(searchResult.getPinyin()+"");
            tvInfo.setText(searchResult.getShuowen()+"");

            ArrayList<DataItemList> views = searchResult.getViews();
            // The index travels back as a string and is parsed here.
            int select = Integer.parseInt(map.get("select"));

            //重新加载缩略图还是仅更新缩略图
            String reloadThumbnai = map.get("reloadThumbnai");
            // A "1" rebuilds the thumbnail strip from the response. A "0" comes from a thumbnail
            // tap and leaves the existing strip and its highlight in place.
            if(reloadThumbnai.equals("1")){
                setThumbnail(searchResult.getThumbnail(),select);
            }
            //图片列表
            dataItemListWBaseRecyclerAdapter.setNewData(views);
            LoadingUtil.hide();
        }
    };

    private void setThumbnail(ArrayList<ThumbnailItem> thumbnail, int selected) {
        // The strip is always emptied first, so a response with no thumbnails or only one leaves
        // it blank.
        layWd.removeAllViews();

        if(thumbnail == null || thumbnail.size() == 0){
            return;
        }

        if(thumbnail.size() == 1){
            return;
        }

        //设置列数拉伸，使得列等分，填满父容器
        layWd.setStretchAllColumns(true);
        //初始化行
        TableRow tableRow = new TableRow(getApplicationContext());
        // A tablet gets 12 cells and a phone 9. Positions beyond the response list become blank
        // cells so the columns stay equal, and thumbnails beyond the cell count are not shown.
        if(isPad(this)){
            for (int i=0;i<12;i++){
                if(thumbnail.size() > i){
                    ThumbnailItem item = thumbnail.get(i);
                    if(i == selected){
                        addThumbnailtem(tableRow,item.getImg(),item.getWd(),true);
                    }else{
                        addThumbnailtem(tableRow,item.getImg(),item.getWd(),false);
                    }
                }else{
                    addThumbnailtem(tableRow,null,null,false);
                }
            }
        }else{
            for (int i=0;i<9;i++){
                if(thumbnail.size() > i){
                    ThumbnailItem item = thumbnail.get(i);
                    if(i == selected){
                        addThumbnailtem(tableRow,item.getImg(),item.getWd(),true);
                    }else{
                        addThumbnailtem(tableRow,item.getImg(),item.getWd(),false);
                    }
                }else{
                    addThumbnailtem(tableRow,null,null,false);
                }
            }
        }
        //将表格添加至父容器
        layWd.addView(tableRow);
    }

    //添加缩略图条目
    private void addThumbnailtem(TableRow tr,String url,String wd,boolean selected){
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Cells are square, at one ninth of the screen width less 16dp. For example, a 1080px
        // screen at 3x density gives (1080 - 48) / 9 = 114px, and on a tablet the size is capped
        // at 70dp.
        int width = outMetrics.widthPixels - DpUtil.dp2px(16);
        //由于是9宫格，所以宽度与高度都是窗口的 1/9
        int tvwidth = width/9;
        // 平板适当缩小缩略图，避免撑满
        if(isPad(this)){
            tvwidth = Math.min(tvwidth, DpUtil.dp2px(70));
        }
        //设置按钮的宽高参数
        TableRow.LayoutParams params = new TableRow.LayoutParams(tvwidth,tvwidth);
        //设置边距，上下左右都是 1 像素
        params.setMargins(1,1,1,1);

        // A cell with an image URL is clickable. Without one it is a blank view of the same size
        // and colour.
        if(StringUtils.isNotEmpty(url)){
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(params);
            int pad = DpUtil.dp2px(isPad(this) ? 4 : 2);
            imageView.setPadding(pad, pad, pad, pad);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setBackgroundColor(selected ? selectedColor : unSelectedColor);
            //点击不重新加载缩略图
            imageView.setOnClickListener(view->{
                // Resets every cell and highlights the tapped one, so exactly one cell is marked.
                for (int i=0;i<tr.getChildCount();i++){
                    tr.getChildAt(i).setBackgroundColor(unSelectedColor);
                }
                view.setBackgroundColor(selectedColor);
                // The index is the cell's position in the row. The search then uses this
                // thumbnail's own wd as the phrase, and searchGlyphs picks the character from it
                // by that index.
                int i = tr.indexOfChild(view);
                selectedNoCache = i;
                //仅更新图片
                searchGlyphs(wd,font,false,i);
            });
            setImageUrl(imageView,url );
            tr.addView(imageView);

        }else{
            View blankCell = new View(this);
            blankCell.setLayoutParams(params);
            blankCell.setBackgroundColor(unSelectedColor);
            tr.addView(blankCell);
        }
    }
    

    protected void setImageUrl(ImageView imageView, String url) {
        // Loads without disk caching. setResource is left empty, so the bitmap reaches the view
        // only through the explicit setImageBitmap in onResourceReady.
        Glide.with(this)
             .asBitmap()
             .load(url)
             .centerInside()
             .diskCacheStrategy(DiskCacheStrategy.NONE) // 不使用磁盘缓存
             .skipMemoryCache(false) // 允许内存缓存
             .into(new ImageViewTarget<Bitmap>(imageView) {

                 @Override
                 public void getSize(@NonNull SizeReadyCallback cb) {
                     super.getSize(cb);

                 }

                 @Override
                 public void onLoadStarted(@Nullable Drawable placeholder) {
                     super.onLoadStarted(placeholder);
                 }

                 @Override
                 public void onLoadFailed(@Nullable Drawable errorDrawable) {
                     super.onLoadFailed(errorDrawable);
                 }

                 @Override
                 public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                     super.onResourceReady(resource, transition);

                     imageView.setImageBitmap(resource);

                 }

                 @Override
                 protected void setResource(@Nullable Bitmap resource) {

                 }
             });

    }

    private void setADImage(ImageView imageView, String url) {
        Glide.with(this)
                .asBitmap()
                .load(url)
                .centerInside()
                .diskCacheStrategy(DiskCacheStrategy.NONE) // 不使用磁盘缓存
                .skipMemoryCache(false) // 允许内存缓存
                .into(new ImageViewTarget<Bitmap>(imageView) {

                    @Override
                    public void getSize(@NonNull SizeReadyCallback cb) {
                        super.getSize(cb);
                        // Asks Glide for the original bitmap size instead of the view's measured
                        // size.
                        cb.onSizeReady(SIZE_ORIGINAL,SIZE_ORIGINAL);
                    }

                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        super.onResourceReady(resource, transition);
                        int sw =resource.getWidth();
                        int sh =resource.getHeight();
                        Log.e("width",""+sw);
                        Log.e("height",""+sh);
                        imageView.setImageBitmap(resource);
                    }

                    @Override
                    protected void setResource(@Nullable Bitmap resource) {

                    }
                });
    }

    /**
     * Shows the history panel only while the trimmed text is empty and history exists. Every
     * change, untrimmed, is also saved as the user's content.
     */
    private TextWatcher textChangeListener(){
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(list.size()>0 && s.toString().trim().length()==0)
                    slHistory.setVisibility(View.VISIBLE);
                else
                    slHistory.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                SPUser.setUserContent(SearchListActiivty.this,s.toString());
            }
        };
    }

    /** 获取屏幕宽度（像素） */
    private int getScreenWidth() {
        DisplayMetrics m = new DisplayMetrics();
        // Real metrics cover the whole display, including system bar areas.
        getWindowManager().getDefaultDisplay().getRealMetrics(m);
        return m.widthPixels;
    }

    private void loadInputHistory() {
        // Refills the shared list in place so that the adapter holding it sees the change.
        list.clear();
        String json = SpUtil.getInstance().getStringValue("search_records");
        if(!json.isEmpty()) {
            Type type = new TypeToken<List<String>>(){}.getType();
            List<String> history = new Gson().fromJson(json, type);
            // 加载字符

            if(!history.isEmpty()){
                // 限制历史记录显示数量
                int count = Math.min(9, history.size()); // 最多显示9个历史记录
                // Keeps at most the last 9 stored entries; for example, 12 stored entries give
                // startIndex 3, so entries 3 to 11 are loaded.
                int startIndex = Math.max(0, history.size() - count); // 取最后的记录

                int hSpacePx = DpUtil.dp2px(4);
                int sidePaddingPx = DpUtil.dp2px(18);

                for(int i = startIndex; i < history.size(); i++) {
                    String s = history.get(i);
                    list.add(s);
                    TextView tv = new TextView(mContext);
                    tv.setText(s);
                    tv.setTextColor(Color.parseColor("#999999"));
                    tv.setTextSize(14);
                }
                historyAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onPause() {
        // Clearing focus also runs the focus listener, which hides the history panel.
        super.onPause();
        // 清除焦点，触发字符的存储
        etnContent.clearFocus();
    }

    /**
     * 判断当前设备是否为平板
     * @return true表示平板，false表示手机
     */
    public static boolean isPad(Context context) {
        // 通过屏幕布局大小判断
        boolean isTablet;
        // The mask keeps only the size bits, and both LARGE and XLARGE pass the check.
        int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        isTablet = (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (isTablet) {
            return true;
        }
        
        // 通过屏幕尺寸判断
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        
        // 计算屏幕尺寸（英寸）
        double x = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
        double y = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        
        // 如果屏幕尺寸大于等于7英寸，认为是平板
        return screenInches >= 7.0;
    }

    /**
     * 处理触摸事件，实现点击空白区域关闭键盘并清除光标
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only touch-down events are checked, and every event is still passed on to super so it
        // reaches its target.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获取历史记录视图
            View historyView = findViewById(R.id.sl_history);
            
            // 如果点击的是历史记录区域，不处理键盘关闭
            if (historyView != null && isTouchInsideView(ev, historyView)) {
                // Touches inside the history panel keep focus and the keyboard, so a chip can be
                // tapped without the panel closing first.
                return super.dispatchTouchEvent(ev);
            }
            
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                // Converts the raw screen point into coordinates relative to the focused field;
                // any point outside its bounds clears focus and hides the keyboard.
                int x = (int) ev.getRawX() - location[0];
                int y = (int) ev.getRawY() - location[1];
                if (x < 0 || x > view.getWidth() || y < 0 || y > view.getHeight()) {
                    view.clearFocus();
                    // 关闭键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (null != imm) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * 判断触摸事件是否在指定的视图内
     */
    private boolean isTouchInsideView(MotionEvent event, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        // Edges count as inside.
        return rawX >= location[0] && rawX <= location[0] + view.getWidth() &&
               rawY >= location[1] && rawY <= location[1] + view.getHeight();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the phrase, style and character index are saved; results are rebuilt by searching
        // again on restore.
        super.onSaveInstanceState(outState);
        // 保存当前的关键状态
        if (etnContent != null) {
            outState.putString("search_keyword", etnContent.getText().toString());
        }
        if (font != null) {
            outState.putString("font_name", font);
        }
        outState.putInt("selected_no", selectedNoCache);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onCreate, which has already started a search with the Intent
        // values. The search started here is the later one, and handler renders whichever response
        // parses last.
        super.onRestoreInstanceState(savedInstanceState);
        // 恢复状态
        String restoredKeyword = savedInstanceState.getString("search_keyword");
        if (restoredKeyword != null && etnContent != null) {
            etnContent.setText(restoredKeyword);
        }
        
        String restoredFont = savedInstanceState.getString("font_name");
        if (restoredFont != null) {
            font = restoredFont;
            // 更新UI表示当前字体
            if (stringWBaseRecyclerAdapter != null) {
                positionSet.clear();
                ArrayList<String> fontList = stringWBaseRecyclerAdapter.getList();
                // Ticks the restored style again, stopping at the first name that matches.
                for (int i = 0; i < fontList.size(); i++) {
                    if (fontList.get(i).equals(font)) {
                        positionSet.add(i);
                        break;
                    }
                }
                stringWBaseRecyclerAdapter.notifyDataSetChanged();
            }
        }
        
        int restoredSelected = savedInstanceState.getInt("selected_no", 0);
        selectedNoCache = restoredSelected;
        
        // 如果有有效的搜索内容和字体，自动重新搜索
        if (restoredKeyword != null && font != null && !restoredKeyword.isEmpty() && !font.isEmpty()) {
            cacheContent = restoredKeyword;
            searchGlyphs(restoredKeyword, font, true, restoredSelected);
        }
    }
}
