/*
 * Screen that turns entered verse text and an optional inscription into a preview built from
 * server-supplied character images, then lets the user save or share it. Pressing generate
 * normalises the text, stores both inputs, records character counts in fields and posts the text
 * with the chosen font keys to a remote page. The HTML reply is parsed on the network thread into
 * ordered image lists and handed to a Handler. The Handler reads those same count fields to size a
 * weighted inscription column and one weighted column per list inside layImg. Save and share only
 * act after a generate click has set isGen, and newBitmap snapshots whatever layImg currently
 * shows.
 */
package com.midato.dictionary;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.bumptech.glide.Glide;
import com.midato.dictionary.utils.ChineseInputFilter;
import com.midato.dictionary.utils.HttpHelper;
import com.midato.dictionary.utils.LayoutBitmapEntity;
import com.midato.dictionary.utils.SpinnerPair;
import com.midato.dictionary.view.base.BaseJiziActivity;
import com.midato.dictionary.view.frags.DashangFragment;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ShiciActivity extends BaseJiziActivity {

    EditText txtNeirong,txtLuokuan;
    Spinner spFontLuokuan,spFontNeirong,spBeijing;
    View btnGen,btnGenImage,btnShare;
    LinearLayout layImg;
    LinearLayout layJiaocheng;
    ImageView imgJiaocheng;
    SharedPreferences sp;
    /**
     * Counts are filled by the generate click, before the request is sent: luokuanZishu is the
     * inscription length, neirongZishu is the normalised text length and changzishu is the longest
     * line. The Handler later fills kuang, l_kuang, luokuantop and neirongColumnCount from them.
     */
    int luokuanZishu=0,neirongZishu=0,changzishu=0,kuang=0,l_kuang=0,luokuantop=0,neirongColumnCount=0;
    int color;
    /**
     * Keys of the selected font spinner entries, sent as "sort" and "sort_l" and stamped on every
     * parsed image entity.
     */
    String sort="",l_sort="";

    /**
     * Time of the last accepted click on each button, used to drop repeat clicks that come within
     * three seconds.
     */
    Date btnGenClickTime = null;
    Date btnGenImageClickTime = null;
    /**
     * Set before the request is sent and cleared again on network failure; save and share return
     * early while it is false.
     */
    boolean isGen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shici);
        setContext(ShiciActivity.this);
        initBaseControls(savedInstanceState);
        txtNeirong = findViewById(R.id.txtNeirong);
        txtLuokuan = findViewById(R.id.txtLuokuan);
        spFontNeirong = findViewById(R.id.spFontNeirong);
        spBeijing = findViewById(R.id.spBeijing);
        btnGen = findViewById(R.id.btnGen);
        btnGenImage = findViewById(R.id.btnGenImage);
        btnShare = findViewById(R.id.btnShare);
        layImg = findViewById(R.id.layImg);
        spFontLuokuan = findViewById(R.id.spFontLuokuan);
        imgJiaocheng = findViewById(R.id.imgJiaocheng);
        layJiaocheng = findViewById(R.id.layJiaocheng);
        // Restores the text last stored by the generate click, so the inputs survive leaving the
        // screen.
        sp = getSharedPreferences("shici", MODE_PRIVATE);
        String neirong = sp.getString("neirong",null);
        String luokuan = sp.getString("luokuan",null);
        txtNeirong.setText(neirong);
        txtLuokuan.setText(luokuan);
        initSpinnerFont(spFontNeirong);
        initSpinnerFont(spFontLuokuan);
        initSpinnerBeijing(spBeijing);
        Glide.with(ShiciActivity.this).load(R.mipmap.jizi_jiaocheng).into(imgJiaocheng);
        // The filters run in array order, so ChineseInputFilter sees the input before the length
        // cap of 500 characters for the text and 32 for the inscription is applied.
        txtNeirong.setFilters(new InputFilter[]
                {new ChineseInputFilter(),new InputFilter.LengthFilter(500)});//输入文字长度限制
        txtLuokuan.setFilters(new InputFilter[]
                {new ChineseInputFilter(),new InputFilter.LengthFilter(32)});
        // Returning false below lets the EditText still handle the touch. Only the parent's
        // interception is switched off while the field has room to scroll, and it is switched back
        // on when the finger lifts.
        txtNeirong.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent m) {
                    if (v.getId() == R.id.txtNeirong) {
                        //检查你自己的editText是否需要滚动，如果是的话则让本事件
                        //只能被EditText处理，从而不受ScrollView影响
                        if (canVerticalScroll(txtNeirong)) {
                            //阻止事件传递
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            //处理EdiText的滚动事件
                            int action = m.getAction();
                            if (action == MotionEvent.ACTION_UP) {
                                //如果EdiText的滚动事件结束，则将事件传递继续传递下去
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                        }
                    }
                    return false;
                }
        });
        spBeijing.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected pair's key is mapped to a background resource and applied to layImg
                // each time the selection changes.
                SpinnerPair pair = (SpinnerPair)spBeijing.getSelectedItem();
                String colorStr = pair.getKey();
                int resourceId = getBeijingResource(colorStr);//获取图片资源id
                setBackgroundImage(layImg,resourceId);//设置背景图片
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        btnShare.setOnClickListener(btnShareOnClickListener);
        btnGen.setOnClickListener(btnGenOnClickListener);
        btnGenImage.setOnClickListener(btnGenImageOnClickListener);
    }

    //加载图片的 layout
    public LinearLayout addLinearLayout(int weight){
        // The weight is the column's share of layImg's width, because the width is 0; the Handler
        // passes kuang here, so every text column gets the same share.
        LinearLayout ll = new LinearLayout(ShiciActivity.this);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,weight);
        ll.setLayoutParams(llp);
        layImg.addView(ll);
        return ll;
    }

    //加载图片到指定的 layout 中
    private void addImageToLayout(final LinearLayout ll, final LayoutBitmapEntity entity) {
        ImageView imageView = new ImageView(ShiciActivity.this);
        LinearLayout.LayoutParams ll_p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(ll_p);
        imageView.setAdjustViewBounds(true);
        // Only images that carry a wd value become tappable; entries parsed without a quoted
        // onclick argument are shown but ignore taps.
        if(StringUtils.isNotEmpty(entity.getWd())){
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped view is stored in changeImageView before showChangeDialog runs,
                    // and both inputs lose focus first.
                    changeImageView = (ImageView)v;
                    txtNeirong.clearFocus();
                    txtLuokuan.clearFocus();
                    showChangeDialog(entity.getWd(),entity.getSort());
                }
            });
        }
        setImageUrl(imageView,entity.getUrl());
        ll.addView(imageView);
    }

    /**
     * The OkHttp callback runs off the main thread, so the parsed result is posted here to rebuild
     * layImg on the thread that owns the views. Without a column besides "luokuan" layImg stays
     * empty, because the widths below divide by the column count.
     */
    private Handler handle=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            layImg.removeAllViews();//先移除之前的
            Map<String,List<LayoutBitmapEntity>> data = (Map<String,List<LayoutBitmapEntity>>)msg.obj;
            // The map's key count gives the number of text columns, with the one "luokuan" key
            // left out.
            neirongColumnCount = data.containsKey("luokuan")?data.size()-1:data.size();
            if(neirongColumnCount == 0){
                return;
            }
            //配置空间参数,这里要计算好尺寸
            kuang = 780/neirongColumnCount - 10;
            l_kuang = 0;
            luokuantop = 0;
            if(luokuanZishu > 0){
                l_kuang = 780/neirongColumnCount/3;
                if(l_kuang>180){
                    l_kuang = 180;
                }
                kuang = (780 - l_kuang)/neirongColumnCount - 10;
            }
            int neirongTotalHeight = changzishu * kuang;
            // The inscription must fit in the text height. Example: 1 column, a longest line of 2
            // and 10 inscription characters give l_kuang 180 and kuang 590, so the height is 1180.
            // Since 1800 exceeds 1180, l_kuang becomes 8*1180/10/10 = 94, which is 80% of the
            // height.
            if(l_kuang*luokuanZishu > neirongTotalHeight){
                l_kuang = 8 * neirongTotalHeight /luokuanZishu/10;//缩小一点
            }
            // Centres the inscription vertically. In the first example (1547-430)/2 = 558. The
            // shrink above keeps this value from going negative.
            luokuantop = (changzishu*kuang-l_kuang*luokuanZishu)/2;

            if(data.containsKey("luokuan")){
                List<LayoutBitmapEntity> items =  data.get("luokuan");
                LinearLayout luokuanTopLayout = new LinearLayout(getContext());
                luokuanTopLayout.setOrientation(LinearLayout.VERTICAL);
                luokuanTopLayout.setId(R.id.luokuanTopLayout);
                // Zero sizes inside the ConstraintLayout let the constraints and the vertical
                // weights below decide each block's height.
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0,0);
                luokuanTopLayout.setLayoutParams(llp);
                LinearLayout luokuanLayout = new LinearLayout(getContext());
                luokuanLayout.setId(R.id.luokuanLayout);
                luokuanLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(0,0);
                luokuanLayout.setLayoutParams(llp2);
                ConstraintLayout cl = new ConstraintLayout(getContext());
                // l_kuang is this column's width weight, compared with kuang for each text column;
                // the 20-pixel left margin comes on top of it.
                LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,l_kuang);
                llp3.setMargins(20,0,0,0);//左边 diff 20
                cl.setLayoutParams(llp3);

                // The inscription column is added first, so it sits ahead of every text column in
                // layImg.
                layImg.addView(cl);

                cl.addView(luokuanTopLayout);
                cl.addView(luokuanLayout);

                ConstraintSet set = new ConstraintSet();
                set.clone(cl);
                set.connect(R.id.luokuanTopLayout, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);//顶部
                set.connect(R.id.luokuanTopLayout, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);//左边
                set.connect(R.id.luokuanTopLayout, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);//右边
                set.connect(R.id.luokuanTopLayout, ConstraintSet.BOTTOM, R.id.luokuanLayout, ConstraintSet.TOP);//底部连接到落款布局的顶部
                // The two blocks form a vertical chain, so their heights split in the ratio
                // luokuantop to (changzishu*kuang - luokuantop). The top block is an empty spacer
                // that pushes the inscription images down.
                set.setVerticalWeight(R.id.luokuanTopLayout,luokuantop);//顶部比例

                set.connect(R.id.luokuanLayout, ConstraintSet.TOP, R.id.luokuanTopLayout, ConstraintSet.BOTTOM);//顶部连接到上方布局的底部
                set.connect(R.id.luokuanLayout, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);//底部决定高度
                set.connect(R.id.luokuanLayout, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);//左边
                set.connect(R.id.luokuanLayout, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);//右边
                set.setVerticalWeight(R.id.luokuanLayout,changzishu*kuang-luokuantop);//落款区域比例

                set.applyTo(cl);
                //添加落款图片
                for (LayoutBitmapEntity entity:items){
                    addImageToLayout(luokuanLayout,entity);
                }
            }

            // LinkedHashMap keeps insertion order, so columns are added as neirong0, neirong1 and
            // so on, which is the server's "shang" elements in reverse.
            for (Map.Entry<String,List<LayoutBitmapEntity>> item: data.entrySet()){
                if(item.getKey().equals("luokuan")){
                    continue;
                }
                LinearLayout neirongLayout = addLinearLayout(kuang);
                for (LayoutBitmapEntity entity:item.getValue()){
                    addImageToLayout(neirongLayout,entity);
                }
            }
        }
    };

    @Override
    public Bitmap newBitmap() {
        // layImg must already be laid out with a non-zero size, because createBitmap rejects zero
        // dimensions. The white fill keeps areas that nothing draws from staying transparent.
        Bitmap bitmap = Bitmap.createBitmap(layImg.getWidth(),layImg.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        layImg.draw(canvas);
        return bitmap;
    }

    //判断 EditText 的内容是否可以垂直滚动
    private boolean canVerticalScroll(EditText editText) {
        int scrollY = editText.getScrollY();
        // Difference between the laid-out text height and the visible area inside the compound
        // padding. Example: text 600, view 300 with padding 20+20 gives 600-260 = 340.
        int scrollDifference = editText.getLayout().getHeight()
                - (editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom());
        // A difference of 0 means the text fits exactly. A negative one means it is shorter than
        // the view, and the check below then also yields false, because scrollY is 0.
        if (scrollDifference == 0) {
            return false;
        }
        // True while the view can still move up (scrollY > 0) or down, that is before the last
        // pixel. In the example, scrollY 0 is below 339.
        return scrollY > 0 || scrollY < scrollDifference - 1;
    }

    /**
     * Adds a fresh DashangFragment into fragment_content on each click.
     */
    View.OnClickListener btnDashangOnClickListener = (View v) -> {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragment_content,DashangFragment.getInstance());
        ft.commit();
    };

    /**
     * 生成基础图片
     */
    View.OnClickListener btnGenOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            //双击处理
            if(null==btnGenClickTime){
                // The first click always passes. Later clicks pass only if more than 3000 ms have
                // passed since the last accepted one, and the timestamp is updated even when the
                // text then turns out empty.
                btnGenClickTime = new Date();
            }else{
                long mss = System.currentTimeMillis() - btnGenClickTime.getTime();
                if(mss<=3000){
                    return;
                }else{
                    btnGenClickTime = new Date();//从新刷新时间
                }
            }
            // Empty text after trimming hides the preview and sends no request, so counts and
            // isGen keep their previous values.
            layJiaocheng.setVisibility(View.GONE);
            String valNeirong = txtNeirong.getText().toString().trim();
            if(valNeirong.isEmpty()){
                layImg.setVisibility(View.GONE);
                return;
            }
            layImg.setVisibility(View.VISIBLE);
            btnGenImage.setBackgroundResource(R.mipmap.icon_btn_save);
            btnShare.setBackgroundResource(R.mipmap.icon_btn_share_small);
            isGen = true;
            hideInput();
            // The raw untrimmed inputs are stored, which are what onCreate restores.
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("neirong",txtNeirong.getText().toString());
            editor.putString("luokuan",txtLuokuan.getText().toString());
            editor.commit();
            luokuanZishu = 0;
            neirongZishu = 0;
            changzishu = 0;
            //去掉空格，逗号和换行统一为分隔符
            String neirongStr = StringUtils.replace(valNeirong, " ", "");
            neirongStr = StringUtils.replace(neirongStr, "，", "丨");
            neirongStr = StringUtils.replace(neirongStr, ",", "丨");
            neirongStr = StringUtils.replace(neirongStr, System.lineSeparator(), "丨");
            // StringUtils.split drops empty tokens, so repeated separators or a trailing newline
            // add no zero-length line.
            String[] neirongArr = StringUtils.split(neirongStr, "丨");
            //最长一句的字数
            for (String neirong:neirongArr){
                if(neirong.length()>changzishu){
                    changzishu = neirong.length();
                }
            }
            String luokuanText = txtLuokuan.getText().toString();
            neirongZishu = neirongStr.length();//自数（汉字的总个数）
            luokuanZishu = luokuanText.length();
            SpinnerPair pairNeirong = (SpinnerPair) spFontNeirong.getSelectedItem();
            SpinnerPair pairLuokuan = (SpinnerPair) spFontLuokuan.getSelectedItem();
            sort = pairNeirong.getKey();
            l_sort = pairLuokuan.getKey();
            // The normalised text is sent with its separator characters, while the inscription is
            // sent exactly as typed.
            FormBody requestBody = new FormBody.Builder()
                    .add("shang",neirongStr)
                    .add("luokuan", luokuanText)
                    .add("sort", sort)
                    .add("sort_l", l_sort)
                    .add("tianxiewancheng", "填写完成")
                    .build();
            Request request = new Request.Builder().url("https://app.brush-lookup.example/AppShici.php").post(requestBody).build();
            // enqueue runs the callbacks on an OkHttp worker thread, so no view is touched here;
            // results go through handle instead.
            HttpHelper.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Leaves the old preview in place but blocks save and share until a later
                    // generate succeeds.
                    isGen = false;
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Document document = Jsoup.parse(response.body().string());
                    Elements nodesNeirong = document.body().getElementsByClass("shang");
                    Elements nodesLuokuan = document.body().getElementsByClass("luokuan");
                    Map<String,List<LayoutBitmapEntity>> arrays = new LinkedHashMap<>();
                    // Only the first "luokuan" element is read, and its images are taken to be the
                    // children of its first child. The entry is inserted before any text column,
                    // which the Handler's ordering relies on.
                    if(nodesLuokuan.size()>0){
                        List<LayoutBitmapEntity> itemLuokuans = new ArrayList<>();
                        arrays.put("luokuan", itemLuokuans);
                        Elements temps = nodesLuokuan.get(0).child(0).children();
                        for (Element item : temps){
                            LayoutBitmapEntity entity = new LayoutBitmapEntity();
                            entity.setUrl(item.attr("src"));
                            // The wd value is the text between the first pair of single quotes.
                            // For an onclick of x('A') the split gives "x(", "A" and ")", so wd is
                            // "A".
                            String[] ps = StringUtils.split(item.attr("onclick"),"'");
                            if(ps.length>1){
                                entity.setWd(ps[1]);
                            }
                            entity.setSort(l_sort);
                            itemLuokuans.add(entity);
                        }
                    }
                    for (int i=0;i<nodesNeirong.size();i++){
                        // The index is reversed, so the last "shang" element in the page becomes
                        // neirong0 and is laid out first.
                        Elements temps = nodesNeirong.get(nodesNeirong.size()-1-i).child(0).children();
                        List<LayoutBitmapEntity> entityList = new ArrayList<>();
                        arrays.put("neirong"+i, entityList);
                        for (Element item : temps){
                            LayoutBitmapEntity entity = new LayoutBitmapEntity();
                            String[] ps = StringUtils.split(item.attr("onclick"),"'");
                            if(ps.length>1){
                                entity.setWd(ps[1]);
                            }
                            entity.setUrl(item.attr("src"));
                            entity.setSort(sort);
                            entityList.add(entity);
                        }
                    }
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = arrays;
                    handle.sendMessage(msg);
                }
            });
        }
    };

    /**
     * 生成图片
     */
    View.OnClickListener btnGenImageOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Save needs a generate click since the last network failure.
            if(!isGen){//必须要生成了才可以保存图片
                return;
            }
            //双击处理
            if(null==btnGenImageClickTime){
                btnGenImageClickTime = new Date();
            }else{
                // Same three-second guard as the generate button, with its own timestamp.
                long mss = System.currentTimeMillis() - btnGenImageClickTime.getTime();
                if(mss<=3000){
                    return;
                }else{
                    btnGenImageClickTime = new Date();//从新刷新时间
                }
            }
            // neirongZishu stays 0 until a non-empty generate, so merge is not called for an empty
            // run.
            if(neirongZishu<=0){
                return;
            }
            hideInput();//强制隐藏键盘
            merge();//合成图片
        }
    };

    /**
     * 分享
     */
    View.OnClickListener btnShareOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            if(!isGen){//必须要生成了才可以分享图片
                return;
            }
            // A single text column shares with a factor of 0.25, and two or more columns use 0.5.
            if(neirongColumnCount<2){
                //分享短图
                shareJizi(BigDecimal.valueOf(0.25));
            }else{
                //分享长图
                shareJizi(BigDecimal.valueOf(0.5));
            }
        }
    };

}
