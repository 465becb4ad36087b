/*
 * Lets the user enter the two vertical lines and the horizontal banner of a couplet, posts them to
 * a remote calligraphy service, and lays out the character images it returns as columns and a
 * banner row. The generate button saves the inputs to preferences and sends a form request on
 * OkHttp's background thread. The HTML reply is parsed with Jsoup into a map of image lists keyed
 * "heng", "xia" and "shang", which a Handler turns into ImageViews. The isGen flag gates saving
 * and sharing, and generate and save both ignore repeat taps within three seconds.
 */
package com.midato.dictionary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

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
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DuilianActivity extends BaseJiziActivity {
    EditText txtShang;
    EditText txtXia;
    EditText txtHeng;
    Spinner spFont;
    Spinner spBeijing;
    LinearLayout layHeng;
    LinearLayout layImg;
    View btnGen;
    LinearLayout layDuilian;
    SharedPreferences sp;
    View btnGenImage;
    View btnShare;
    /**
     * Set at each generation to the length of the longer vertical line; for example, a 7-character
     * upper line and a 5-character lower line give 7.
     */
    int changzishu = 0;
    /**
     * Key of the font spinner's selected item at generation time, copied into every image entity
     * so a later swap dialog uses the same font.
     */
    String sort = "";
    /**
     * Becomes true when generation starts and false only when the request fails; share and save
     * return early while it is false.
     */
    boolean isGen = false;
    /**
     * Uses add rather than replace, so any fragment already in fragment_content stays underneath
     * the new one.
     */
    View.OnClickListener btnDashangOnClickListener = v -> {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_content, DashangFragment.getInstance());
        transaction.commit();
    };
    View.OnClickListener btnShareOnClickListener = v -> {
        if (!isGen) {
            return;
        }
        // Sharing goes through the inherited shareJizi, passing a fixed 0.5.
        shareJizi(BigDecimal.valueOf(0.5));
    };
    Date btnGenClickTime = null;
    View.OnClickListener btnGenOnClickListener = v -> {
        // Throttle: a tap is accepted if it is the first one or comes more than 3000 ms after the
        // last accepted tap. Only accepted taps update the timestamp, so taps at 0, 2000 and 3500
        // ms run, are dropped, and run again.
        if (btnGenClickTime == null) {
            btnGenClickTime = new Date();

        } else {
            if (System.currentTimeMillis() - btnGenClickTime.getTime() > 3000) {
                btnGenClickTime = new Date();
            } else {
                return;
            }
        }

        hideInput();
        // Set before the empty-input check below and before any reply arrives, so save and share
        // are enabled even when no request is sent.
        isGen = true;
        layDuilian.setVisibility(View.VISIBLE);
        btnGenImage.setBackgroundResource(R.mipmap.icon_btn_save);
        btnShare.setBackgroundResource(R.mipmap.icon_btn_share_small);

        // The raw, untrimmed text is stored so onCreate can restore exactly what was typed; commit
        // writes synchronously.
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("shang", txtShang.getText().toString());
        ed.putString("xia", txtXia.getText().toString());
        ed.putString("heng", txtHeng.getText().toString());
        ed.commit();
        final String shang = txtShang.getText().toString().trim();
        final String xia = txtXia.getText().toString().trim();
        // The banner is trimmed and then reversed before it is sent, so a banner typed as abcd
        // goes out as dcba.
        final String heng = StringUtils.reverse(txtHeng.getText().toString().trim());

        this.changzishu = xia.length()>shang.length()? xia.length():shang.length();
        this.sort = ((SpinnerPair) spFont.getSelectedItem()).getKey();

        // With all three fields empty no request is made, but the preferences, visibility and
        // button images above have already been updated.
        if (StringUtils.isEmpty(shang) && StringUtils.isEmpty(xia) && StringUtils.isEmpty(heng)) {
            return;
        }

        FormBody formbody = new FormBody.Builder()
                .add("shang", shang)
                .add("xia", xia)
                .add("heng", heng)
                .add("sort", this.sort)
                .add("dao", "1")
                .build();
        Request request = new Request.Builder()
                .url("https://app.calligraphy.example/AppDuilian.php")
                .post(formbody)
                .build();

        Call call = HttpHelper.getClient().newCall(request);
        // enqueue returns at once and runs the callbacks on an OkHttp worker thread, so all view
        // building is handed to handle.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isGen = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is read here into a string before parsing.
                String html = response.body().string();
                final Document docs = Jsoup.parse(html);
                // Insertion order is heng, xia, shang, although the handler looks each list up by
                // key.
                Map<String, List<LayoutBitmapEntity>> map = new LinkedHashMap<>();
                Elements elShang = docs.body().getElementsByClass("shang");
                Elements elXia = docs.body().getElementsByClass("xia");
                Elements elHeng = docs.body().getElementsByClass("heng");

                // The list is built only when at least one element has the class and the first
                // such element has a child. The children of that first child each become one
                // character image.
                if (elHeng != null && elHeng.size() > 0 && elHeng.get(0).children().size() > 0) {
                    List<LayoutBitmapEntity> hengImageUrl = new ArrayList<>();
                    map.put("heng", hengImageUrl);
                    Element elHengImg = elHeng.get(0).child(0);
                    for (Element el : elHengImg.children()) {
                        LayoutBitmapEntity layoutImageUrl = new LayoutBitmapEntity();
                        // The onclick value is split on single quotes, and the second piece is
                        // kept as wd. For example, f('X') splits into f(, X and ), giving wd X.
                        // Without a quote the array has one piece, wd stays unset, and the handler
                        // gives that image no click listener.
                        String[] items = StringUtils.split(el.attr("onclick"), "'");
                        if (items.length > 1) {
                            layoutImageUrl.setWd(items[1]);
                        }
                        layoutImageUrl.setUrl(el.attr("src"));
                        layoutImageUrl.setLinearLayout(layHeng);
                        layoutImageUrl.setSort(sort);

                        hengImageUrl.add(layoutImageUrl);
                    }
                }

                // addLinearLayout creates the column now and posts it into layImg. The lower
                // line's column is requested before the upper line's, so it is posted first.
                LinearLayout xia = addLinearLayout(50);
                if (elXia != null && elXia.size() > 0 && elXia.get(0).children().size() > 0) {
                    List<LayoutBitmapEntity> xiaImageUrl = new ArrayList<>();
                    map.put("xia", xiaImageUrl);
                    Element elXiaImg = elXia.get(0).child(0);
                    for (Element el : elXiaImg.children()) {
                        LayoutBitmapEntity layoutImageUrl = new LayoutBitmapEntity();
                        String[] items = StringUtils.split(el.attr("onclick"), "'");
                        if (items.length > 1) {
                            layoutImageUrl.setWd(items[1]);
                        }
                        layoutImageUrl.setUrl(el.attr("src"));
                        layoutImageUrl.setLinearLayout(xia);
                        layoutImageUrl.setSort(sort);

                        xiaImageUrl.add(layoutImageUrl);
                    }
                }
                LinearLayout shang = addLinearLayout(50);
                if (elShang != null && elShang.size() > 0 && elShang.get(0).children().size() > 0) {
                    List<LayoutBitmapEntity> shangImageUrl = new ArrayList<>();
                    map.put("shang", shangImageUrl);
                    Element elShangImg = elShang.get(0).child(0);
                    for (Element el : elShangImg.children()) {
                        LayoutBitmapEntity layoutImageUrl = new LayoutBitmapEntity();
                        String[] items = StringUtils.split(el.attr("onclick"), "'");
                        if (items.length > 1) {
                            layoutImageUrl.setWd(items[1]);
                        }
                        layoutImageUrl.setUrl(el.attr("src"));
                        layoutImageUrl.setLinearLayout(shang);
                        layoutImageUrl.setSort(sort);
                        shangImageUrl.add(layoutImageUrl);
                    }
                }

                // The handler ignores what and reads only obj.
                Message msg = new Message();
                msg.what = 0;
                msg.obj = map;
                handle.sendMessage(msg);
            }
        });
    };


    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * handleMessage runs on the main thread, where views may be changed.
     */
    private Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Clears the previous result before rebuilding, so repeated generations do not stack
            // images.
            layImg.removeAllViews();
            layHeng.removeAllViews();
            Map<String, List<LayoutBitmapEntity>> map = (Map<String, List<LayoutBitmapEntity>>) msg.obj;

            if (map.containsKey("heng")) {

                List<LayoutBitmapEntity> layoutImageUrlEntities = map.get("heng");
                WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                float density = metrics.density;
                // The width in dp is divided by four and converted back to pixels. For example,
                // 1080 px at density 3 gives 360 dp, then 90 dp, so the banner is 270 px tall.
                int width= (int)(screenWidth/density);
                int height = (int) (width / 4.0F * density);
                ViewGroup.LayoutParams layoutParams = layHeng.getLayoutParams();
                layoutParams.height = height;
                layHeng.setLayoutParams(layoutParams);
                for (final LayoutBitmapEntity layoutBitmapEntity : layoutImageUrlEntities) {
                    ImageView imageView = new ImageView(DuilianActivity.this);
                    // Weight 1 on every banner image makes them share layHeng's space equally
                    // along its orientation.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    params.gravity = Gravity.CENTER_VERTICAL;
                    imageView.setLayoutParams(params);
                    imageView.setAdjustViewBounds(true);
                    setImageUrl(imageView, layoutBitmapEntity.getUrl());
                    // Only images that carry a wd from the onclick attribute can be tapped to
                    // swap.
                    if (StringUtils.isNotEmpty(layoutBitmapEntity.getWd())) {
                        imageView.setOnClickListener(view -> {
                            changeImageEvent(layoutBitmapEntity, (ImageView)view);
                        });
                    }
                    // The entity's layout was set to layHeng during parsing, so the banner images
                    // land there.
                    layoutBitmapEntity.getLinearLayout().addView(imageView);
                }
            } else {
                // With no banner in the reply, the banner row is collapsed to zero height instead
                // of keeping its previous size.
                ViewGroup.LayoutParams layoutParams = layHeng.getLayoutParams();
                layoutParams.height = 0;
                layHeng.setLayoutParams(layoutParams);
            }
            if (map.containsKey("xia")) {
                // A fresh column is made here for the lower line's images, carrying the current
                // background.
                LinearLayout linearLayout = addLinearLayout(50);
                List<LayoutBitmapEntity> layoutImageUrlEntities = map.get("xia");

                for (final LayoutBitmapEntity layoutBitmapEntity : layoutImageUrlEntities) {
                    ImageView imageView = new ImageView(DuilianActivity.this);
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    imageView.setAdjustViewBounds(true);
                    setImageUrl(imageView, layoutBitmapEntity.getUrl());
                    if (StringUtils.isNotEmpty(layoutBitmapEntity.getWd())) {
                        imageView.setOnClickListener(view -> {
                            changeImageEvent(layoutBitmapEntity, (ImageView)view);
                        });
                    }

                    linearLayout.addView(imageView);
                }
            }
            if (map.containsKey("shang")) {
                LinearLayout shang = addLinearLayout(50);
                List<LayoutBitmapEntity> layoutImageUrlEntities = map.get("shang");

                for (final LayoutBitmapEntity layoutImageUrlEntity : layoutImageUrlEntities) {
                    ImageView imageView = new ImageView(DuilianActivity.this);
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    imageView.setAdjustViewBounds(true);
                    setImageUrl(imageView, layoutImageUrlEntity.getUrl());
                    if (StringUtils.isNotEmpty(layoutImageUrlEntity.getWd())) {
                        imageView.setOnClickListener(view -> {
                            changeImageEvent(layoutImageUrlEntity, (ImageView)view);
                        });
                    }
                    shang.addView(imageView);
                }
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the findViewById calls below, or they would find
        // nothing.
        setContentView(R.layout.activity_duilian);
        setContext(this);
        initBaseControls(savedInstanceState);

        txtShang = findViewById(R.id.txtShang);
        txtXia = findViewById(R.id.txtXia);
        txtHeng = findViewById(R.id.txtHeng);

        spFont = findViewById(R.id.spFont);

        btnGen = findViewById(R.id.btnGen);
        btnGenImage = findViewById(R.id.btnGenImage);
        btnShare = findViewById(R.id.btnShare);

        spBeijing = findViewById(R.id.spBeijing);
        layImg = findViewById(R.id.layImg);
        layHeng = findViewById(R.id.layHeng);
        layDuilian = findViewById(R.id.layDuilian);

        // A missing key yields null, and setText(null) leaves the field empty.
        sp = getSharedPreferences("duilian", Context.MODE_PRIVATE);
        String shang = sp.getString("shang", null);
        String xia = sp.getString("xia", null);
        String heng = sp.getString("heng", null);

        txtShang.setText(shang);
        txtXia.setText(xia);
        txtHeng.setText(heng);

        initSpinnerFont(spFont);

        // Each field gets a character-class filter plus a length cap: 30 for each vertical line
        // and 8 for the banner.
        txtShang.setFilters(new InputFilter[]{new ChineseInputFilter("[\\u4e00-\\u9fa5]+"),new InputFilter.LengthFilter(30)});
        txtXia.setFilters(new InputFilter[]{new ChineseInputFilter("[\\u4e00-\\u9fa5]+"),new InputFilter.LengthFilter(30)});
        txtHeng.setFilters(new InputFilter[]{new ChineseInputFilter("[\\u4e00-\\u9fa5]+"),new InputFilter.LengthFilter(8)});

        initSpinnerBeijing(spBeijing);
        // Background option index 6 is chosen before the listener is attached.
        spBeijing.setSelection(6);
        spBeijing.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Re-applies the chosen background to the banner and to every column currently in
                // layImg, so existing results change without regenerating.
                SpinnerPair pair = (SpinnerPair) spBeijing.getSelectedItem();
                setBackgroundImage(layHeng, getBeijingResource(pair.getKey()));
                int count = layImg.getChildCount();
                for (int index = 0; index < count; index++) {
                    setBackgroundImage(layImg.getChildAt(index), getBeijingResource(pair.getKey()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        btnGen.setOnClickListener(btnGenOnClickListener);
        btnShare.setOnClickListener(btnShareOnClickListener);
        btnGenImage.setOnClickListener(btnGenImageOnClickListener);
    }

    Date btnGenImageClickTime = null;
    /**
     * Saving requires a prior generation and uses the same 3000 ms throttle as generate, with its
     * own timestamp; merge comes from the base class.
     */
    View.OnClickListener btnGenImageOnClickListener = v -> {

        if (!isGen) {
            return;
        }

        if(btnGenImageClickTime == null){
            btnGenImageClickTime = new Date();

        }else{
            if(System.currentTimeMillis() - btnGenImageClickTime.getTime() >3000){
                btnGenImageClickTime = new Date();
            }else {
                return;
            }
        }

        hideInput();
        merge();
    };


    /**
     * Builds one vertical column with the selected background. The width is 0 and the weight is
     * given, so the column's share of layImg comes from its weight; the margins are 10 px. The
     * addView is posted to layImg's queue, so the column attaches on the main thread later even
     * when this runs on the network thread, and it is returned before it is attached.
     */
    public LinearLayout addLinearLayout(int weight) {
        LinearLayout column = new LinearLayout(DuilianActivity.this);
        column.setOrientation(LinearLayout.VERTICAL);

        SpinnerPair pair = (SpinnerPair) spBeijing.getSelectedItem();
        setBackgroundImage(column, getBeijingResource(pair.getKey()));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
        layoutParams.setMargins(10, 10, 10, 10);
        column.setLayoutParams(layoutParams);
        layImg.post(() -> layImg.addView(column));
        return column;
    }


    /**
     * Clears focus from all three inputs and stores the tapped view in changeImageView, which the
     * inherited showChangeDialog uses with the character and font.
     */
    private void changeImageEvent(LayoutBitmapEntity layoutBitmapEntity, ImageView view) {
        txtXia.clearFocus();
        txtShang.clearFocus();
        txtHeng.clearFocus();

        this.changeImageView = view;
        showChangeDialog(layoutBitmapEntity.getWd(), layoutBitmapEntity.getSort());
    }

    @Override
    public Bitmap newBitmap() {

        Bitmap bmp = Bitmap.createBitmap(layDuilian.getWidth(), layDuilian.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        layDuilian.draw(canvas);
        return bmp;
    }

}
