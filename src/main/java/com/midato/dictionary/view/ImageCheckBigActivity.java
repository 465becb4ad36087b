/*
 * Shows one large picture named by intent extras, fetches a strip of neighbouring thumbnails from
 * a server, and lets the user lay a grid image or a grayscale photo of their own writing over the
 * picture. The user JSON kept by SPUser decides isVip through checkLogin, which runs on create, on
 * resume, on the VIP refresh broadcast and after refreshLoginUser; save, share, favourite, zoom
 * and the copybook button act only when isVip is 1. Tapping a thumbnail rewrites picUrl and the
 * zitie fields, then calls initMainView to reload the big picture. A photo travels from
 * selectPhoto through the camera or a picker, then onActivityResult, showChooseImage and
 * processPhoto, into a DragImageView that the two seek bars and the rotate buttons adjust. Network
 * callbacks assign fields directly and hand view changes to runOnUiThread.
 */
package com.midato.dictionary.view;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;
import com.midato.dictionary.R;
import com.midato.dictionary.model.ShareInfo;
import com.midato.dictionary.model.entity.DataItemList;
import com.midato.dictionary.util.Util;
import com.midato.dictionary.utils.GalleryFileSaver;
import com.midato.dictionary.utils.HttpCallback;
import com.midato.dictionary.utils.HttpHelper;
import com.midato.dictionary.utils.LoginFragmentCallback;
import com.midato.dictionary.utils.V2Api;
import com.midato.dictionary.utils.VipFragmentCallback;
import com.midato.dictionary.view.base.DragImageView;
import com.midato.dictionary.view.dialog.ShareDialog;
import com.midato.dictionary.view.frags.GeziFragment;
import com.midato.dictionary.view.frags.LoginFragment;
import com.midato.dictionary.view.frags.PaizhaoFragment;
import com.midato.dictionary.view.frags.VipFragment;
import com.midato.dictionary.view.sp.SPUser;
import com.midato.dictionary.wxapi.WXEntryActivity;
import com.midato.dictionary.wxapi.WxLoginUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ImageCheckBigActivity extends AppCompatActivity implements LoginFragmentCallback, 
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks, VipFragmentCallback {
    /**
     * Shared by both SelectPicAdapter instances, so only the first current thumbnail to finish
     * loading triggers centring. getSelectPicList resets it to false whenever it installs a new
     * list.
     */
    private boolean selectThumbCentered = false;
    /**
     * The number of delayed retries centerSelectThumb makes when the target thumbnail has not been
     * measured yet, so each call makes at most five attempts, spaced 60 ms apart.
     */
    private static final int MAX_CENTER_RETRY = 4;

    TextView tvName, tvSave, tvShare, tvZi, txtLoading;
    TextView txtJiaodu;
    SeekBar skTouming, skXuanzhuan;
    LinearLayout layPhoto, layOutPhoto, layTouming, layPerNotice;
    ConstraintLayout layXuanzhuan, llMain;
    ImageView ivBack, adImageView, ivBigPic;
    View btn_xz_left, btn_xz_right, btnClose, btnClosePhoto, btnFav, btnLogin, btnVip, btnFanzhuan;
    RecyclerView laySelect, laySelectLandscape;
    ViewGroup laySelectOut, laySelectOutLandscape;
    /**
     * Written by callCamera before the capture intent starts and read back in onActivityResult,
     * because the camera writes to this URI and returns no data URI of its own.
     */
    private Uri imageUri;
    View btnGezi, btnPhoto, layZhezhao;
    View btnYuantie;
    LinearLayout layGezi;
    String userId;
    String adOpen;
    String adImgURL;
    String adLinkURL;
    String picUrl;
    String zi, fontName;
    /**
     * Request codes: TAKE_PHOTO and CHOOSE_PHOTO come back through onActivityResult, CAMERA_OK
     * through onRequestPermissionsResult.
     */
    public static final int TAKE_PHOTO = 1;
    public static final int CHOOSE_PHOTO = 2;
    public static final int CAMERA_OK = 10;
    /**
     * Set in onCreate to today's date as an eight-digit int, year then month then day.
     */
    int vivodate = 0;

    /**
     * 1 only after checkLogin has found a user whose vip value is above zero and whose vip_at has
     * not passed; every click handler gated on VIP tests this value.
     */
    int isVip = 0;
    String shufajia;
    String zuopin;
    int h;
    LinearLayout buttonLayout;
    /**
     * Copybook location. zitieKey comes only from the getSelectPicList response, while page and
     * rectangle are also overwritten per thumbnail on tap; btnYuantie appends the rectangle to its
     * URL only when both width and height are positive.
     */
    String zitieKey = "";
    int zitiePage = 1;
    int zitieX = 0;
    int zitieY = 0;
    int zitieW = 0;
    int zitieH = 0;
    TextView txtPerContent, txtPerTitle;

    DragImageView photoView;
    /**
     * The menu fragment most recently added to R.id.fragment_menu. closeSelectDialog removes it
     * but keeps the reference, so the next toggle finds it not visible and adds a fresh instance.
     */
    Fragment currentSelectFragment;
    String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_big_image);

        // vivodate is the date as a number; for a date in March of some year it reads like
        // yyyy0315, which Integer.parseInt accepts because the pattern yields digits only.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String date = sdf.format(new Date(System.currentTimeMillis()));
        vivodate = Integer.parseInt(date);

        ivBack = findViewById(R.id.iv_back);
        tvSave = findViewById(R.id.tv_save);
        tvShare = findViewById(R.id.tv_share);
        llMain = findViewById(R.id.ll_main);

        //布局
        btnGezi = findViewById(R.id.btnGezi);
        btnPhoto = findViewById(R.id.btnPhoto);
        layPhoto = findViewById(R.id.layPhoto);
        layOutPhoto = findViewById(R.id.layOutPhoto);
        layGezi = findViewById(R.id.layGezi);
        skTouming = findViewById(R.id.skTouming);
        skXuanzhuan = findViewById(R.id.skXuanzhuan);
        layTouming = findViewById(R.id.layTouming);
        layXuanzhuan = findViewById(R.id.layXuanzhuan);
        btn_xz_left = findViewById(R.id.btn_xz_left);
        btn_xz_right = findViewById(R.id.btn_xz_right);
        btnClose = findViewById(R.id.btnClose);
        btnClosePhoto = findViewById(R.id.btnClosePhoto);
        txtJiaodu = findViewById(R.id.txtJiaodu);
        btnYuantie = findViewById(R.id.btnYuantie);
        btnFav = findViewById(R.id.btnFav);
        btnLogin = findViewById(R.id.btnLogin);
        btnVip = findViewById(R.id.btnVip);
        layZhezhao = findViewById(R.id.layZhezhao);
        laySelect = findViewById(R.id.laySelect);
        laySelectOut = findViewById(R.id.laySelectOut);
        laySelectOutLandscape = findViewById(R.id.laySelectOutLandscape);
        laySelectLandscape = findViewById(R.id.laySelectLandscape);
        adImageView = findViewById(R.id.ad_img);
        ivBigPic = findViewById(R.id.iv_pic_big);
        tvName = findViewById(R.id.tv_name);
        tvZi = findViewById(R.id.tv_zi);
        layPerNotice = findViewById(R.id.layPerNotice);
        buttonLayout = findViewById(R.id.buttonLayout);
        txtPerContent = findViewById(R.id.txtPerContent);
        txtPerTitle = findViewById(R.id.txtPerTitle);
        btnFanzhuan = findViewById(R.id.btnFanzhuan);
        txtLoading = findViewById(R.id.txtLoading);

        // 注册VIP状态刷新广播
        IntentFilter filter = new IntentFilter("com.midato.dictionary.ACTION_REFRESH_VIP");
        // The receiver can only get broadcasts sent from within this app because of
        // RECEIVER_NOT_EXPORTED. It must be registered before onDestroy, which unregisters it
        // unconditionally.
        registerReceiver(vipRefreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // Posted to the decor view so it runs after the first layout pass. No adapter is set yet,
        // so both thumbnail bars start out INVISIBLE until getSelectPicList installs data.
        getWindow().getDecorView().post(() -> adjustSelectOutLayout());

        checkLogin();

        //获取图片
        DataItemList picBannerList = new DataItemList();
        // pic_imgb either holds the large-image URL itself, or the flag "1" meaning "derive it
        // from pic_img", or is empty, meaning the same URL serves both sizes.
        String imgUrl = getIntent().getStringExtra("pic_img");
        String imgUrlB = getIntent().getStringExtra("pic_imgb");
        if(!StringUtils.isEmpty(imgUrlB)) {

            // With the flag, the last "/1/" segment is cut out of the small URL: "a/b/1/c.png"
            // gives baseIdx 3, and the result is "a/b" + "/" + "c.png" = "a/b/c.png". Without a
            // "/1/" the small URL is used unchanged.
            if("1".equals(imgUrlB)) {
                // 去掉路径中最后一段 /1/ 得到大图地址
                int baseIdx = imgUrl.lastIndexOf("/1/");
                if(baseIdx >= 0) {
                    imgUrlB = imgUrl.substring(0, baseIdx) + "/" + imgUrl.substring(baseIdx + 3);
                } else {
                    imgUrlB = imgUrl;
                }
            }
        } else {
            imgUrlB = imgUrl;
        }
        picBannerList.setImg(imgUrl);
        picBannerList.setImgb(imgUrlB);
        picBannerList.setName(getIntent().getStringExtra("pic_name"));
        picBannerList.setKey(getIntent().getStringExtra("pic_key"));
        picBannerList.setFont(getIntent().getStringExtra("pic_font"));
        picBannerList.setH(getIntent().getIntExtra("pic_h", 0));
        picBannerList.setFavId(getIntent().getStringExtra("pic_favId"));
        
        // 检查图片数据是否有效
        if(picBannerList.getImgb() == null) {
            // getImgb is null only when pic_imgb was empty and pic_img was also absent, since
            // every other branch copies a non-null string into it; the activity then closes before
            // any view is bound.
            android.widget.Toast.makeText(this, "数据加载失败", android.widget.Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        key = picBannerList.getKey();
        picUrl = picBannerList.getImgb();
        name = picBannerList.getName();
        // The extra is read with default 0, and the null check keeps an unboxing exception away if
        // the entity returns null.
        h = picBannerList.getH()!=null?picBannerList.getH():0;

        zi = getIntent().getStringExtra("hanzi");
        if(zi == null) {
            zi = "";
        }

        initMainView();//初始化主视图

        //其他一些参数
        fontName = getIntent().getStringExtra("name");
        adImgURL = getIntent().getStringExtra("adImgURL");
        adLinkURL = getIntent().getStringExtra("adLinkURL");
        adOpen = getIntent().getStringExtra("adOpen");

        // The flip button starts hidden in the layout and is shown only when the font extra is
        // empty or equals one of the two named styles.
        if(StringUtils.isEmpty(picBannerList.getFont()) || Objects.equals(picBannerList.getFont(), "篆书") || Objects.equals(picBannerList.getFont(), "篆刻")) {
            btnFanzhuan.setVisibility(View.VISIBLE);
        }


        btnClose.setOnClickListener(view -> {
            closeGezi();
        });

        btnClosePhoto.setOnClickListener(view -> {
            closePhoto();
        });

        // Toggle: while any menu fragment is visible, a tap on either menu button just closes it,
        // so switching from the photo menu to the grid menu takes two taps.
        btnPhoto.setOnClickListener(view -> {
            if (currentSelectFragment != null && currentSelectFragment.isVisible()) {
                closeSelectDialog();
            } else {
                FragmentManager mFM = getSupportFragmentManager();
                FragmentTransaction mFT = mFM.beginTransaction();
                currentSelectFragment = PaizhaoFragment.getInstance();
                mFT.add(R.id.fragment_menu, currentSelectFragment);
                mFT.commit();
            }
        });

        btnGezi.setOnClickListener(view -> {
            if (currentSelectFragment != null && currentSelectFragment.isVisible()) {
                closeSelectDialog();
            } else {
                FragmentManager mFM = getSupportFragmentManager();
                FragmentTransaction mFT = mFM.beginTransaction();
                currentSelectFragment = GeziFragment.getInstance();
                mFT.add(R.id.fragment_menu, currentSelectFragment);
                mFT.commit();
            }
        });

        // The URL always carries zitieKey and zitiePage. The x, y, w and h parameters are added
        // only for a real rectangle, so with w=0 the page opens without a highlighted area.
        btnYuantie.setOnClickListener(view -> {
            if(isVip == 1) {
                Intent intent = new Intent(this, YuantieWebViewActivity.class);
                String url = "https://copybook.calligraphy-app.example/view.php?key=" + zitieKey + "&page=" + zitiePage;
                if(zitieW > 0 && zitieH > 0) {
                    url = url + "&x=" + zitieX + "&y=" + zitieY + "&w=" + zitieW + "&h=" + zitieH;
                }
                intent.putExtra("urlId", url);
                startActivity(intent);
            }
        });

        btnLogin.setOnClickListener(view -> {
            callLoginForm();
        });

        btnVip.setOnClickListener(view -> {
            callVipForm();
        });

        // The buttons add or take away 90 degrees in leftRightRotate, then re-apply the slider
        // angle, so the final rotation is quarter turns plus the slider offset. Both need
        // photoView, which exists only after a photo is chosen.
        btn_xz_left.setOnClickListener(view -> {
            leftRightRotate = leftRightRotate - 90;
            xuanzhuan(skXuanzhuan.getProgress() - 45);
        });
        btn_xz_right.setOnClickListener(view -> {
            leftRightRotate = leftRightRotate + 90;
            xuanzhuan(skXuanzhuan.getProgress() - 45);
        });

        skTouming.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress value goes straight to DragImageView.setAlpha; showChooseImage
                // starts it at 179.
                photoView.setAlpha(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        skXuanzhuan.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is shifted by 45 so that the midpoint 45 means 0 degrees: progress 30
                // gives -15 degrees, progress 60 gives +15.
                int deg = progress - 45;
                txtJiaodu.setText(deg + "度");
                xuanzhuan(deg);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //广告
        Glide.with(ImageCheckBigActivity.this).asBitmap().load(adImgURL).into(new ImageViewTarget<android.graphics.Bitmap>(adImageView) {

            @Override
            public void getSize(@NonNull SizeReadyCallback cb) {
                //需要重写该方法在该方法中手动调用调用回调并传入Override_width和Override_height
                super.getSize(cb);
                // SIZE_ORIGINAL asks Glide for the bitmap at its source size, with no downsampling
                // to the view's dimensions.
                cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
            }

            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                super.onLoadStarted(placeholder);
                //表示开始加载图片数据，可以在该方法中处理加载进度条
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                //表示加载失败，可以在该方法中隐藏进度条，或者设置默认错误的图片
            }

            @Override
            protected void setResource(@Nullable Bitmap resource) {
                //可以在该方法中隐藏进度条并显示加载好的图片
            }


            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                super.onResourceReady(resource, transition);

                int width = resource.getWidth();
                int height = resource.getHeight();
                Log.e("width",""+width);
                Log.e("height",""+height);

                // setResource is overridden to do nothing, so this explicit call is what actually
                // puts the advert bitmap into adImageView.
                adImageView.setImageBitmap(resource);
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save, share, favourite, zoom and the copybook button silently do nothing for
                // non-VIP users; checkLogin only swaps their backgrounds to the off icons.
                if(isVip == 1) {
                    requestSaveImage();
                }
            }
        });

        ivBigPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isVip == 1) {
                    List<String> strings = new ArrayList<>();
                    strings.add(picUrl);
                    // The pager gets a one-element list holding the current picUrl, plus the
                    // tapped view's measured size.
                    ImagePagerActivity.startImagePagerActivity(ImageCheckBigActivity.this, strings, 0, new ImagePagerActivity.ImageSize(v.getMeasuredWidth(), v.getMeasuredHeight()));
                }
            }
        });

        adImageView.setOnClickListener(new View.OnClickListener() {//点击广告进入
            @Override
            public void onClick(View v) {
                // An empty adLinkURL disables the advert tap. adOpen "1" opens the link in the
                // in-app WebViewActivity; any other value hands it to the system through
                // ACTION_VIEW.
                if (!adLinkURL.equals("")) {
                    if (adOpen.equals("1")) {
                        Intent intent2 = new Intent(ImageCheckBigActivity.this, WebViewActivity.class);
                        intent2.putExtra("urlId", adLinkURL);
                        startActivity(intent2);
                    } else {
                        Uri uri = Uri.parse(adLinkURL);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            }
        });

        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isVip == 1) {
                    // The share text embeds name and fontName, and the share image is the current
                    // picUrl, which changes when another thumbnail is picked.
                    String content ="您的好友向您推荐“"+name+"”的“"+fontName+"”字";
                    ShareInfo shareInfo = new ShareInfo(content,picUrl);
                    new ShareDialog(ImageCheckBigActivity.this).showDialog(llMain, shareInfo);
                }
            }
        });

        btnFav.setOnClickListener(view -> {
            if(isVip == 1) {
                // h is sent as a string, and hanzi is never null because null zi becomes "".
                JSONObject json = new JSONObject();
                json.put("imgpath", picUrl);
                json.put("name", name);
                json.put("h", String.valueOf(h));
                json.put("hanzi", zi == null ? "" : zi);

                // The server's msg is shown as a toast, whatever the result. Reading or parsing
                // the body throwing anything is treated as a broken session: the stored user is
                // cleared and the activity closes.
                V2Api.postFormCompat(this, "collect_toggle", json, new HttpCallback() {
                    @Override
                    public void onResponse(okhttp3.Call call, Response response) {
                        try {
                            String responseStr = new String(response.body().bytes(), "utf-8");
                            JSONObject jsonObject = JSON.parseObject(responseStr);
                            String msg = jsonObject.getString("msg");
                            runOnUiThread(() -> android.widget.Toast.makeText(ImageCheckBigActivity.this, msg, android.widget.Toast.LENGTH_SHORT).show());
                        } catch (Exception e) {
                            runOnUiThread(() -> {
                                SPUser.clearLoginUser(ImageCheckBigActivity.this);
                                finish();
                            });
                        }
                    }
                });
            }
        });

        btnFanzhuan.setOnClickListener(view -> {
            // The cast holds for images placed by setImageBitmap, which wraps them in a
            // BitmapDrawable.
            BitmapDrawable drawable = (BitmapDrawable) ivBigPic.getDrawable();
            // Nothing to mirror before the picture has arrived.
            if (drawable == null) {
                return;
            }
            Bitmap bitmap = drawable.getBitmap();
            // Flips the bitmap on screen, so a second tap mirrors it back. saveImage reads the
            // same drawable, so a flipped picture is saved flipped.
            ivBigPic.setImageBitmap(flip(bitmap, 2));
        });

        // Called after name and picUrl are set, because both go into the thumbnail request URL and
        // picUrl's last path segment is used to find the current item.
        getSelectPicList();

        //pad模式桌面背景颜色
        View contentView = findViewById(R.id.ll_main).getRootView();
        // adjustMainLayout sizes the big picture for the current orientation. The grey backdrop is
        // applied only on landscape tablets and is not re-evaluated in onConfigurationChanged.
        adjustMainLayout();
        if(isLandscapeTablet(this)) {
            contentView.setBackgroundColor(Color.parseColor("#F7F7F8"));
        }
    }

    /**
     * Reacts only to the refresh-VIP action; checkLogin(true) refreshes from the server when the
     * cached user is older than 60 seconds.
     */
    private BroadcastReceiver vipRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.midato.dictionary.ACTION_REFRESH_VIP".equals(intent.getAction())) {
                Log.i("ImageCheckBigActivity", "收到VIP状态刷新广播");
                checkLogin(true);
            }
        }
    };

    // 判断是否是横屏的平板设备：屏幕物理尺寸判断（不小于 7.5 英寸）且横屏
    private boolean isLandscapeTablet(Context context) {
        // A landscape phone returns false, so only large screens get the tablet treatment.
        boolean isLandscape = context.getResources().getConfiguration().orientation  == Configuration.ORIENTATION_LANDSCAPE;
        return isLandscape && isTablet(context);
    }

    /**
     *  判断是否是平板设备：屏幕物理尺寸判断（不小于 7.5 英寸）
     *    使用物理尺寸判断，更准确真实
     *
     * @param context 上下文
     * @return true:平板,false:手机
     */
    private boolean isTablet(Context context) {
        // 获取屏幕物理尺寸（以英寸为单位）
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Pixels divided by dots per inch give physical inches. A 1600x2560 screen at 320 dpi on
        // both axes is 5 by 8 inches, about a 9.43-inch diagonal, so it counts as a tablet.
        float widthInchesPhysical = (displayMetrics.widthPixels / displayMetrics.xdpi);
        float heightInchesPhysical = (displayMetrics.heightPixels / displayMetrics.ydpi);
        double diagonalInchesPhysical = Math.sqrt(widthInchesPhysical * widthInchesPhysical + heightInchesPhysical * heightInchesPhysical);
        // 如果对角线不小于 7.5 英寸，则认为是平板设备
        return diagonalInchesPhysical >= 7.5;
    }

    /**
     * type 1 mirrors top to bottom and type 2 mirrors left to right; any other type returns null
     * instead of a bitmap. The source bitmap is left untouched and a new one is returned.
     */
    private Bitmap flip(Bitmap src, int type) {
        // 创建操作图片用的 matrix 对象
        Matrix matrix = new Matrix();
        if (type == 1) {// 垂直翻转
            matrix.preScale(1, -1);
        }else if (type == 2) {// 水平翻转
            matrix.preScale(-1, 1);
        } else {
            return null;
        }
        // 创建新的图片
        Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        return dst;
    }

    /**
     * Runs once from onCreate and again on every thumbnail tap; it rebinds the texts and reloads
     * picUrl into ivBigPic.
     */
    private void initMainView() {
        tvName.setText(name);
        tvZi.setText(zi);

        // Left alignment is used only when a zi text is displayed next to the name.
        if(StringUtils.isNotEmpty(zi)) {
            tvName.setGravity(Gravity.LEFT);
        }

        // In onCreate zitieKey is still "", so the copybook button starts hidden and only the
        // getSelectPicList response can show it.
        if(StringUtils.isEmpty(zitieKey)) {
            btnYuantie.setVisibility(View.GONE);
        } else {
            btnYuantie.setVisibility(View.VISIBLE);
        }

        // 显示加载提示
        if(txtLoading != null) {
            // The loading label is hidden again in onLoadFailed or onResourceReady, whichever ends
            // the request.
            txtLoading.setVisibility(View.VISIBLE);
        }

        // Disk caching is off and the memory cache stays on, so returning to a thumbnail seen
        // earlier in the session can be served from memory; setResource is a no-op and
        // onResourceReady sets the bitmap itself.
        Glide.with(ImageCheckBigActivity.this).asBitmap().load(picUrl).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false).into(new ImageViewTarget<android.graphics.Bitmap>(ivBigPic) {
            
            @Override
            public void getSize(@NonNull SizeReadyCallback cb) {
                super.getSize(cb);
                int orientation = ImageCheckBigActivity.this.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT && isTablet(ImageCheckBigActivity.this)) {
                    cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
                } else {
                    cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
                }
            }

            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                super.onLoadStarted(placeholder);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                if(txtLoading != null) {
                    txtLoading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                super.onResourceReady(resource, transition);
                Log.e("BigPic", "图片尺寸: "+resource.getWidth() + "x" + resource.getHeight());
                // FIT_CENTER with adjustViewBounds keeps the whole picture visible at its aspect
                // ratio inside the height adjustMainLayout gave the view.
                ivBigPic.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivBigPic.setAdjustViewBounds(true);
                ivBigPic.setImageBitmap(resource);
                if(txtLoading != null) {
                    txtLoading.setVisibility(View.GONE);
                }
            }

            @Override
            protected void setResource(@Nullable Bitmap resource) {

            }
        });
    }

    /**
     * The VIP fragment sits in R.id.fragment_content, a different container from the menu
     * fragments, so closeSelectDialog does not remove it.
     */
    private void callVipForm() {
        FragmentManager mFM = getSupportFragmentManager();
        FragmentTransaction mFT = mFM.beginTransaction();
        VipFragment vipFragment = VipFragment.getInstance();
        mFT.add(R.id.fragment_content, vipFragment);
        mFT.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both picker paths report through CHOOSE_PHOTO with the picked URI in data; the camera
        // path uses imageUri instead, since the photo was written there.
        switch(requestCode){
            case CHOOSE_PHOTO:
                if(resultCode == RESULT_OK){
                    if(data != null && data.getData() != null) {
                        Uri resultUri = data.getData();
                        showChooseImage(resultUri);
                    }
                }
                break;
            case TAKE_PHOTO:
                if(resultCode == RESULT_OK){
                    showChooseImage(imageUri);

                }
                break;
        }
    }

    /**
     * Quarter-turn part of the overlay's rotation, changed by the rotate buttons in steps of 90
     * and reset to 0 for each new photo.
     */
    int leftRightRotate = 0;

    //显示所选图片，转为灰度后叠加在大图上
    private void showChooseImage(Uri uri) {
        try {
            // Must run before the sizes below are read; on a wide picture it asks for a height
            // equal to the width.
            setIvBigPicSize();//统一图片大小

            layOutPhoto.setVisibility(View.VISIBLE);
            int phoneHeight = 0;
            // Takes the larger side of ivBigPic. setLayoutParams only takes effect at the next
            // layout pass, so right after setIvBigPicSize the width is still the larger value and
            // the overlay is a square of that size.
            if(ivBigPic.getHeight() > ivBigPic.getWidth()) {
                phoneHeight = ivBigPic.getHeight();
            } else {
                phoneHeight = ivBigPic.getWidth();
            }

            ViewGroup.LayoutParams layoutParams = layOutPhoto.getLayoutParams();
            layoutParams.height = phoneHeight;
            layOutPhoto.setLayoutParams(layoutParams);

            // layPhoto is 400 px larger than the frame and pulled out by 200 px on each side, so
            // it stays centred and leaves room for the rotated photo's corners. A frame of 1000
            // gives a 1400 square that reaches from -200 to 1200.
            int layPhotoHeight = phoneHeight + 400;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(layPhotoHeight, layPhotoHeight);
            params.setMargins(-200,-200,-200,-200);
            layPhoto.setLayoutParams(params);

            Bitmap bitmap;
            // try-with-resources closes the content stream even when decoding throws; the catch
            // below then logs it and no overlay is shown.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            // The grayscale pass works on a copy 480 px wide with the same aspect ratio: a
            // 3000x4000 photo gives 4000*480/3000 = 640 px high.
            int newHeight = bitmap.getHeight() * 480 / bitmap.getWidth();
            Log.i("newWidth", "480");
            Log.i("newHeight", "" + newHeight);

            // The view gets width phoneHeight and a height scaled by the photo's aspect:
            // phoneHeight 1000 with a 3000x4000 photo gives 1000*4000/3000 = 1333.
            photoView = new DragImageView(this, phoneHeight, phoneHeight * bitmap.getHeight() / bitmap.getWidth());
            photoView.setClickable(true);
            // 將Bitmap轉換 Drawable 物件
            android.graphics.drawable.BitmapDrawable mDrawable = new BitmapDrawable(getResources(), processPhoto(resizeBitmap(bitmap, 480, newHeight)));

            photoView.setmDrawable(mDrawable);
            layPhoto.removeAllViews();
            layPhoto.addView(photoView);

            // Each new photo resets the quarter turns and sets the rotation slider to 45, which
            // the listener turns into 0 degrees.
            leftRightRotate = 0;
            // These setProgress calls can fire the seek bar listeners, which is why photoView has
            // to be assigned before this point.
            skTouming.setProgress(179);
            skXuanzhuan.setProgress(45);
            layTouming.setVisibility(View.VISIBLE);
            layXuanzhuan.setVisibility(View.VISIBLE);
            btnClosePhoto.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setIvBigPicSize() {
        // Only wide pictures are changed: the height is set to the current width so grid and photo
        // overlays can be square. Tall pictures keep their height.
        if(ivBigPic.getWidth() > ivBigPic.getHeight()) {//如果图片是宽图，需要修改显示图片大小
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) ivBigPic.getLayoutParams();
            layoutParams.height = ivBigPic.getWidth();
            ivBigPic.setLayoutParams(layoutParams);
        }
    }

    /**
     * The rotation applied is always leftRightRotate plus deg, so the slider and the rotate
     * buttons add up instead of overriding each other.
     */
    private void xuanzhuan(int deg) {
        // This is only valid after a photo has been chosen, because photoView is created in
        // showChooseImage.
        photoView.setRotation(leftRightRotate+deg);
    }

    /**
     * Closes the menu fragment first, then recreates an empty output file in the external cache so
     * a capture from an earlier run is never shown by mistake.
     */
    private void callCamera() {
        closeSelectDialog();

        File outputImage = new File(ImageCheckBigActivity.this.getExternalCacheDir(),"output_image.jpg");
        try {
            if(outputImage.exists()){
                outputImage.delete();
            }
            outputImage.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // FileProvider.getUriForFile throws unless this authority belongs to a provider whose
        // paths cover the external cache directory.
        imageUri = FileProvider.getUriForFile(ImageCheckBigActivity.this, "com.midato.dictionary.fileprovider", outputImage);
        Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(takePhoto, TAKE_PHOTO);

    }

    /**
     * On API 33 and above the system photo picker is tried first. If no activity handles
     * ACTION_PICK_IMAGES, the catch falls through to the ACTION_GET_CONTENT chooser.
     */
    private void choosePhoto() {
        closeSelectDialog();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                Intent pickIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                pickIntent.setType("image/*");
                startActivityForResult(pickIntent, CHOOSE_PHOTO);
                return;
            } catch (ActivityNotFoundException e) {
                Log.w("ImageCheckBigActivity", "系统 Photo Picker 不可用，回退到文档选择器", e);
            }
        }
        Intent choosePhoto = new Intent(Intent.ACTION_GET_CONTENT);
        choosePhoto.setType("image/*");
        choosePhoto.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(choosePhoto, "选择图片"), CHOOSE_PHOTO);
    }

    /**
     * Scales independently on each axis, so a mismatched ratio distorts the image; showChooseImage
     * passes a height that keeps the aspect ratio. The filter flag gives bilinear scaling.
     */
    public static Bitmap resizeBitmap(Bitmap originalBitmap, int newWidth, int newHeight) {
        // 计算宽度和高度的缩放比例
        float widthRatio = (float) newWidth / originalBitmap.getWidth();
        float heightRatio = (float) newHeight / originalBitmap.getHeight();

        // 创建一个缩放矩阵
        Matrix matrix = new Matrix();
        matrix.postScale(widthRatio, heightRatio);

        // 使用矩阵进行位图缩放
        return Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
    }

    /**
     * Builds an overlay from a photo: dark pixels become opaque gray and light pixels are left
     * transparent. The input bitmap is recycled, so callers must not use it afterwards.
     */
    public Bitmap processPhoto(Bitmap img) {
        int width = img.getWidth();
        int height = img.getHeight();
        // ARGB_4444 keeps four bits per channel, enough for the flat gray strokes and half the
        // memory of ARGB_8888.
        Bitmap resultImg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        for(int x=0; x<width; x++) {
            for(int y=0; y<height; y++) {
                int color = img.getPixel(x, y);
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                // Weighted luminance: r=g=b=50 gives 50 and stays gray, while r=200, g=180, b=160
                // gives 60+106.2+17.6 = 183, which is then forced to 255.
                int gray = (int)(0.3*r+0.59*g+0.11*b);
                // 100 is the cut-off: anything brighter is pushed to pure white so the check below
                // can drop it.
                if(gray > 100) {
                    gray = 255;
                }
                int newColor = Color.argb(255, gray, gray, gray);
                // Color.argb(255, 255, 255, 255) is Color.WHITE. So only the
                // pixels turned white are skipped. They keep the new bitmap's initial transparent
                // value, and the photo's paper drops out while the darker strokes are drawn over
                // the big picture.
                if(newColor != Color.WHITE) {//保存非白色点
                    resultImg.setPixel(x, y, newColor);
                }
            }
        }
        // The scaled copy from resizeBitmap is recycled here because only the new result bitmap is
        // kept.
        img.recycle();
        return resultImg;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // EasyPermissions routes results here from onRequestPermissionsResult's default branch;
        // saveImage itself performs no permission check.
        requestSaveImage();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // When some permission was denied with "don't ask again", only the settings dialog is
        // shown; otherwise the save is attempted anyway.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {

            StringBuffer showPermissions = new StringBuffer();
            for (String p:perms
            ) {
                showPermissions.append(p).append("\n");
            }

            showPermissions.replace(showPermissions.length() - 2, showPermissions.length(), "");

            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
                new AppSettingsDialog.Builder(this)
                        .setTitle("权限申请")
                        .setRationale("此功能需要读写权限，否则无法正常使用，请到设置中开启")
                        .setPositiveButton("去设置")
                        .setNegativeButton("取消")
                        .build()
                        .show();
        } else {
            requestSaveImage();
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        // Accepting the rationale goes straight to the save, while rejecting it does nothing.
        requestSaveImage();
    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission notice is hidden after every permission result, camera or not.
        runOnUiThread(() -> {
            layPerNotice.setVisibility(View.GONE);
        });
        // The camera request is handled here with plain ActivityCompat; every other request code
        // is passed on to EasyPermissions.
        switch(requestCode){
            //判断是否是相机请求返回
            case CAMERA_OK:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    callCamera();
                } else
                    Toast.makeText(ImageCheckBigActivity.this, "需要相机权限才能拍摄你写的字,请手动前往设置打开权限", Toast.LENGTH_LONG).show();
                break;
            default:
                EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        }
    }

    
    /**
     * 直接保存图片到相册
     */
    private void saveImage() {
        try {
            // Saves whatever ivBigPic currently shows, including a flip. Grid and photo overlays
            // live in other views and are not part of the saved image.
            android.graphics.drawable.BitmapDrawable drawable = (android.graphics.drawable.BitmapDrawable) ivBigPic.getDrawable();
            if (drawable == null || drawable.getBitmap() == null) {
                Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // GalleryFileSaver reports success as a boolean; both outcomes end in a toast.
            boolean result = GalleryFileSaver.saveBitmapToAlbum(this, drawable.getBitmap());
            Toast.makeText(this, result ? "图片保存成功！" : "图片保存失败", Toast.LENGTH_SHORT).show();
            
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Public entry point for saving, used by the VIP-gated save button and the permission
     * callbacks.
     */
    public void requestSaveImage() {
        saveImage();
    }

    /**
     * i selects one of five grid images; any other value still shows layGezi and the close button,
     * just with an empty image view.
     */
    public void setGezi(int i) {
        layGezi.setVisibility(View.VISIBLE);
        layGezi.removeAllViews();
        setIvBigPicSize();//统一图片大小

        ImageView imageView = new ImageView(this);
        if(i == 1) {
            imageView.setImageResource(R.mipmap.gezi1);
        } else if(i == 2) {
            imageView.setImageResource(R.mipmap.gezi2);
        } else if(i == 3) {
            imageView.setImageResource(R.mipmap.gezi3);
        } else if(i == 4) {
            imageView.setImageResource(R.mipmap.gezi4);
        } else if(i == 5) {
            imageView.setImageResource(R.mipmap.gezi5);
        }

        // The grid is a square on the larger side of ivBigPic, matching the frame showChooseImage
        // builds for photos.
        int phoneHeight = 0;
        if(ivBigPic.getHeight() > ivBigPic.getWidth()) {
            phoneHeight = ivBigPic.getHeight();
        } else {
            phoneHeight = ivBigPic.getWidth();
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(phoneHeight, phoneHeight);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(params);
        layGezi.addView(imageView);
        btnClose.setVisibility(View.VISIBLE);

        // Closing the menu here assumes the call comes while the grid menu fragment is open, as
        // currentSelectFragment must refer to an added fragment.
        closeSelectDialog();
    }
    /**
     * Removes whichever menu fragment was last added; the reference is kept, so later toggles test
     * its visibility.
     */
    private void closeSelectDialog() {
        FragmentManager mFM = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = mFM.beginTransaction();
        fragmentTransaction.remove(currentSelectFragment);
        fragmentTransaction.commit();
    }

    /**
     * 1 means camera, with the CAMERA permission asked first when missing; every other value opens
     * the gallery picker, which needs no permission here.
     */
    public void selectPhoto(int i) {
        if(i == 1) {
            //检查权限
            if (ContextCompat.checkSelfPermission(ImageCheckBigActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult under CAMERA_OK, which starts
                // the camera only when the first result is granted.
                ActivityCompat.requestPermissions(ImageCheckBigActivity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_OK);
            } else {
                callCamera();
            }
        } else {
            choosePhoto();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-empty code left in WXEntryActivity.code is used once for login and then cleared,
        // so later resumes do not log in again.
        if (StringUtils.isNotEmpty(WXEntryActivity.code)) {
            getAccess_token(WXEntryActivity.code);
            WXEntryActivity.code = null;
        }
        checkLogin();
    }
    /**
     * Set from the pic_name extra and sent with favourites, shares and the thumbnail request;
     * thumbnail taps leave it unchanged.
     */
    String name;


    /**
     * 用微信授权码登录，成功后刷新用户信息
     */
    private void getAccess_token(String code) {
        // The auth code goes to V2Api.login. On success the uid goes to refreshLoginUser with
        // isCallVip 1, so a new user without VIP is shown the VIP form.
        V2Api.login(this, "app", code, "", new V2Api.V2Callback() {
            @Override
            public void onOk(JSONObject json) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    // A missing data object yields an empty uid instead of an exception;
                    // refreshLoginUser asks the server for the current user either way.
                    String uid = data == null ? "" : data.getString("uid");
                    refreshLoginUser(uid, 1);
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        SPUser.clearLoginUser(ImageCheckBigActivity.this);
                        finish();
                    });
                }
            }

            @Override
            public void onFail(JSONObject json, String msg) {
                // V2微信登录失败处理
                Log.e("ImageCheckBig", "微信登录失败: " + msg);
                // A failed login clears the stored user and closes the activity on the UI thread.
                runOnUiThread(() -> {
                    SPUser.clearLoginUser(ImageCheckBigActivity.this);
                    finish();
                });
            }
        });
    }

    /**
     * Fetches the current user, stores it with a fresh refresh time, then re-runs checkLogin on
     * the UI thread. With isCallVip 1 it also opens the VIP form for a user without a live VIP.
     */
    private void refreshLoginUser(String uid, int isCallVip) {
        // 使用V2 API获取用户信息
        V2Api.postFormCompat(this, "user_info", null, new HttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseStr = new String(response.body().bytes(), "utf-8");
                    JSONObject jsonObject = JSON.parseObject(responseStr);
                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    // The response must contain data.user; a missing level throws, and the catch
                    // below logs the user out and closes the activity.
                    JSONObject userRes = dataJson.getJSONObject("user");

                    // Both values are written before checkLogin runs, so checkLogin reads the
                    // fresh user and refresh time.
                    SPUser.setLoginUser(ImageCheckBigActivity.this, userRes.toJSONString());
                    SPUser.setVipRefreshTime(ImageCheckBigActivity.this);

                    runOnUiThread(() -> {
                        if(isCallVip == 1) {
                            String vip = userRes.getString("vip");
                            String vipAt = userRes.getString("vip_at");
                            
                            // vip "0" or a past or unreadable vip_at counts as no VIP. vip_at is
                            // parsed by isVipExpired, so an empty value also opens the form.
                            if ("0".equals(vip) || isVipExpired(vipAt)) {
                                callVipForm();
                            }
                        }
                        checkLogin();
                    });
                } catch (Exception e) {
                    // 刷新失败，清除登录信息并关闭页面
                    runOnUiThread(() -> {
                        SPUser.clearLoginUser(ImageCheckBigActivity.this);
                        finish();
                    });
                }
            }
        });
    }
    /**
     * Loads the neighbour list for the current picture, stores the copybook location, and binds
     * the same slice of items to both the horizontal and the vertical thumbnail bars.
     */
    private void getSelectPicList() {

        String url = "https://api.calligraphy-app.example/AppDanZi100_new_a.php?name="+name+"&picUrl="+picUrl;
        // The last path segment of picUrl is matched against each item's "tu" field to find the
        // current picture.
        String pic = StringUtils.substringAfterLast(picUrl, "/");
        HttpHelper.get(url, new HttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = JSON.parseObject(new String(response.body().bytes(), "utf-8"));
                    JSONArray views = jsonObject.getJSONArray("views");
                    // An empty list returns before the copybook fields or bars are touched, so
                    // both bars stay hidden.
                    if(views.size() == 0) {
                        return;
                    }

                    //原帖定位信息
                    zitieKey = jsonObject.getString("zitie_key") == null? "" : jsonObject.getString("zitie_key");
                    // Missing numbers come back as 0 from getIntValue; the page is then raised to
                    // 1, while zero width or height keeps the rectangle out of the copybook URL.
                    zitiePage = jsonObject.getIntValue("page");
                    zitieX = jsonObject.getIntValue("x");
                    zitieY = jsonObject.getIntValue("y");
                    zitieW = jsonObject.getIntValue("w");
                    zitieH = jsonObject.getIntValue("h");
                    if(zitiePage <= 0) {
                        zitiePage = 1;
                    }
                    // Only view visibility goes through runOnUiThread; the fields above were
                    // assigned on the callback thread.
                    runOnUiThread(() -> {
                        if(StringUtils.isEmpty(zitieKey)) {//如果没有原帖就隐藏按钮
                            btnYuantie.setVisibility(View.GONE);
                        } else {
                            btnYuantie.setVisibility(View.VISIBLE);
                        }

                    });

                    List<JSONObject> jsonObjects = new ArrayList<>();
                    JSONObject defaultSelect = null;
                    // Without a match the window stays at 0..1, so just the first two items are
                    // shown and nothing is centred.
                    int s = 0;
                    int e = 1;
                    for(int i=0; i<views.size(); i++) {
                        JSONObject item = views.getJSONObject(i);
                        // The loop does not stop at a match, so when several items share the same
                        // "tu" the last one sets the window and the selection.
                        if(Objects.equals(item.getString("tu"), pic)) {
                            // Up to 50 items on each side of the match, clamped to the list: a
                            // match at 30 in a list of 200 gives 0..80, which is 81 items with the
                            // current one at index 30.
                            s = i - 50;
                            e = i + 50;
                            if(s < 0) {
                                s = 0;
                            }
                            if(e > views.size()-1) {
                                e = views.size()-1;
                            }
                            defaultSelect = item;
                        }
                    }


                    // The i < size test also covers the 0..1 default when the list holds a single
                    // item.
                    for(int i=s; i<=e && i<views.size(); i++) {
                        jsonObjects.add(views.getJSONObject(i));
                    }

                    
                    // indexOf yields -1 when defaultSelect stayed null and no entry is null;
                    // centerSelectThumb returns at once for negative positions.
                    int position = jsonObjects.indexOf(defaultSelect);
                    
                    runOnUiThread(() -> {
                        // 竖屏RecyclerView
                        laySelect.setLayoutManager(new LinearLayoutManager(ImageCheckBigActivity.this, LinearLayoutManager.HORIZONTAL, false));
                        // Both bars share one list and one selected position; the flag stops
                        // whichever adapter loads its current thumbnail second from centring
                        // again.
                        laySelect.setAdapter(new SelectPicAdapter(jsonObjects, false, position));
                        // 横屏RecyclerView
                        laySelectLandscape.setLayoutManager(new LinearLayoutManager(ImageCheckBigActivity.this, LinearLayoutManager.VERTICAL, false));
                        laySelectLandscape.setAdapter(new SelectPicAdapter(jsonObjects, true, position));
                        
                        // 重置标志，允许重新定位
                        selectThumbCentered = false;

                        // Now that adapters exist, the bar for the current orientation can be
                        // shown, provided it has items.
                        adjustSelectOutLayout();
                        // These direct calls centre the bars even if the bound thumbnails never
                        // finish loading; the load callback in onBindViewHolder centres once more
                        // with the real item size.
                        centerSelectThumb(false, position);
                        centerSelectThumb(true, position);
                    });
                } catch (Exception e) {

                }
            }
        });
    }
    /**
     * 将当前选中缩略图定位到可视区域正中心。
     *
     * 原理：先把 item 滚动到起始位置，再根据滚动方向，用 RV 可视区域尺寸与 item 尺寸之差除以 2，得到让 item 居中所需的偏移量，
     * 再调用 scrollBy 向负方向平移。offset <= 0 说明 item 不小于可视区域，无需操作。
     * 重试机制：若条目尚未测量完成（view == null 或 size <= 0），延迟 60ms 后重试，最多 MAX_CENTER_RETRY 次。
     */
    private void centerSelectThumb(boolean landscape, int position) {
        centerSelectThumb(landscape, position, 0);
    }

    /**
     * retryCount starts at 0 and rises by one per delayed retry until MAX_CENTER_RETRY.
     */
    private void centerSelectThumb(boolean landscape, int position, int retryCount) {
        RecyclerView target = landscape ? laySelectLandscape : laySelect;
        // Negative positions, such as -1 when the current picture is not in the list, end the call
        // quietly.
        if (target == null || position < 0) return;
        RecyclerView.LayoutManager lm = target.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) return;
        LinearLayoutManager llm = (LinearLayoutManager) lm;
        target.post(() -> {
            // Checked after the post because a newer getSelectPicList may have replaced the
            // adapter or layout manager; a stale position is dropped.
            if (target.getLayoutManager() != llm || target.getAdapter() == null || position >= target.getAdapter().getItemCount()) return;
            
            // The item is first aligned to the leading edge so that its offset before the centring
            // shift is known to be zero.
            llm.scrollToPositionWithOffset(position, 0);
            // The second post waits for the layout pass that the scroll schedules, since before it
            // findViewByPosition may return null or an unmeasured view.
            target.post(() -> {
                View first = llm.findViewByPosition(position);
                int viewSize = 0, containerSize = 0;
                if (first != null) {
                    viewSize = landscape ? first.getHeight() : first.getWidth();
                    // Padding is taken off so the item is centred in the visible content area, not
                    // in the whole bar.
                    containerSize = landscape
                            ? target.getHeight() - target.getPaddingTop() - target.getPaddingBottom()
                            : target.getWidth() - target.getPaddingLeft() - target.getPaddingRight();
                }
                if (first == null || viewSize <= 0 || containerSize <= 0) {
                    if (retryCount < MAX_CENTER_RETRY) {
                        // Retries wait 60 ms each; after the last one the bar keeps the
                        // leading-edge alignment.
                        target.postDelayed(() -> centerSelectThumb(landscape, position, retryCount + 1), 60L);
                    }
                    return;
                }
                
                // With a 1000 px bar and a 200 px item, offset is 400, and scrolling by -400 moves
                // the item from 0..200 to 400..600, the middle.
                int offset = (containerSize - viewSize) / 2;
                if (offset <= 0) return;
                // Scrolling backwards moves the item away from the leading edge. Near the start of
                // the list the bar cannot scroll back that far, so the item stays closer to the
                // edge.
                if (landscape) target.scrollBy(0, -offset); else target.scrollBy(-offset, 0);
            });
        });
    }

    /**
     * Loads a thumbnail sized to its view and runs onLoaded after the bitmap is set, when the
     * item's wrap-content size reflects the picture.
     */
    protected void setImageUrl(ImageView imageView, String imgUrl, Runnable onLoaded) {
        Glide.with(ImageCheckBigActivity.this).asBitmap().load(imgUrl).centerInside().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false).into(new ImageViewTarget<android.graphics.Bitmap>(imageView) {

            @Override
            public void getSize(@NonNull SizeReadyCallback cb) {
                // super.getSize waits for the view to be measured, so centerInside scales the
                // thumbnail to fit the item view.
                super.getSize(cb);
            }

            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                super.onLoadStarted(placeholder);
                //表示开始加载图片数据，可以在该方法中处理加载进度条
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                //表示加载失败，可以在该方法中隐藏进度条，或者设置默认错误的图片
            }

            @Override
            protected void setResource(@Nullable Bitmap resource) {
                //可以在该方法中隐藏进度条并显示加载好的图片
            }



            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                super.onResourceReady(resource, transition);
                imageView.setImageBitmap(resource);
                // onLoaded is optional; SelectPicAdapter passes one that centres the current
                // thumbnail.
                if (onLoaded != null) onLoaded.run();
            }
        });
    }

    /**
     * Binds a list of server items to plain ImageViews, one adapter per orientation, and turns a
     * tap into a change of the displayed picture.
     */
    private  class SelectPicAdapter extends  RecyclerView.Adapter<SelectPicAdapter.ViewHolder> {

        private final List<JSONObject> data;
        private final boolean landscape;
        /**
         * The item that centerSelectThumb targets once its image has loaded; -1 means no item is
         * current.
         */
        private final int currentPosition;

        SelectPicAdapter(List<JSONObject> data, boolean landscape, int currentPosition) {
            this.data = data;
            this.landscape = landscape;
            this.currentPosition = currentPosition;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(ImageCheckBigActivity.this);
            RecyclerView.LayoutParams layoutParams;
            // Landscape items fill the bar's width and wrap their height for the vertical bar;
            // portrait items fill the height and wrap their width for the horizontal bar.
            if(landscape) {
                layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            // The 6 dp gap goes only on the scrolling axis, between neighbours.
            int margin = Util.dipToPixels(ImageCheckBigActivity.this, 6);
           if(landscape) {
               layoutParams.setMargins(0, margin, 0, margin);
           } else {
               layoutParams.setMargins(margin, 0, margin, 0);
           }
            imageView.setLayoutParams(layoutParams);
            // With adjustViewBounds the wrap-content side follows the bitmap's aspect ratio, which
            // is why centring waits for the image.
            imageView.setAdjustViewBounds(true);
            return new SelectPicAdapter.ViewHolder(imageView);

        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            JSONObject item = data.get(position);
            setImageUrl(holder.imageView, item.getString("img"), () -> {
                // Only the bound current item, and only once per list, triggers centring; later
                // rebinds after scrolling do not pull the bar back.
                if (position == currentPosition && !selectThumbCentered) {
                    selectThumbCentered = true;
                    centerSelectThumb(landscape, currentPosition);
                }
            });
            // A tap repeats the large-URL derivation from onCreate using the item's img and imgb,
            // then swaps the displayed picture.
            holder.imageView.setOnClickListener(v -> {
                key = item.getString("key");
                String imgb = item.getString("imgb");
                String img = item.getString("img");
                if(!StringUtils.isEmpty(imgb)) {
                    if("1".equals(imgb)) {
                        // 去掉路径中最后一段 /1/ 得到大图地址
                        int baseIdx = img.lastIndexOf("/1/");
                        if(baseIdx >= 0) {
                            imgb = img.substring(0, baseIdx) + "/" + img.substring(baseIdx + 3);
                        } else {
                            imgb = img;
                        }
                    }
                } else {
                    imgb = img;
                }
                // The copybook page and rectangle come from the item's zp, zx, zy, zw and zh
                // fields; zitieKey stays the one from the list response.
                picUrl =  imgb;
                zi = item.getString("zi");
                h = item.getIntValue("h");
                zitiePage = item.getIntValue("zp");
                zitieX = item.getIntValue("zx");
                zitieY = item.getIntValue("zy");
                zitieW = item.getIntValue("zw");
                zitieH = item.getIntValue("zh");
                if(zitiePage <= 0) {
                    zitiePage = 1;
                }
                // Reloads ivBigPic from the new picUrl. Grid and photo overlays are not closed, so
                // they stay over the new picture.
                initMainView();
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            ViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView)itemView;
            }
        }
    }

    /**
     * 检查登录状态
     */
    private void checkLogin() {
        checkLogin(false);
    }

    // forceRefresh=true：收到VIP广播时，缓存超过60秒即重新获取用户信息
    private void checkLogin(boolean forceRefresh) {
        // When the refresh is due and a user id exists, this returns early; refreshLoginUser calls
        // checkLogin again after storing the new user, and the buttons are updated on that pass.
        try {
            String userStr = SPUser.getLoginUser(this);
            if (StringUtils.isNotEmpty(userStr)) {
                JSONObject json = JSON.parseObject(userStr);
                if (json != null) {
                    userId = json.getString("id");
                    // A broadcast uses a fixed 60-second threshold; otherwise SPUser decides
                    // staleness.
                    boolean needRefresh = forceRefresh ? SPUser.isVipCacheOlderThan(this, 60_000L) : SPUser.isVipCacheStale(this);
                    if (needRefresh && StringUtils.isNotEmpty(userId)) {
                        Log.i("ImageCheckBigActivity", "刷新VIP（" + (forceRefresh ? "广播强制" : "缓存过期") + "）");
                        refreshLoginUser(userId, 0);
                        return;
                    }
                    Integer vipValue = json.getInteger("vip");
                    String vipAt = json.getString("vip_at");
                    // A user counts as VIP only when vip is above zero and vip_at is still in the
                    // future or the "9999" literal.
                    if (vipValue != null && vipValue > 0 && !isVipExpired(vipAt)) {
                        // VIP用户：隐藏登录，显示功能按钮
                        layZhezhao.setVisibility(View.GONE);
                        // The VIP branch hides the overlay layZhezhao, which no other shown branch
                        // makes visible again.
                        btnYuantie.setBackgroundResource(R.mipmap.icon_btn_yuantie);
                        btnFav.setBackgroundResource(R.mipmap.icon_btn_fav_on);
                        tvSave.setBackgroundResource(R.mipmap.icon_btn_save_short_on);
                        tvShare.setBackgroundResource(R.mipmap.icon_btn_share_small);
                        isVip = 1;
                        btnLogin.setVisibility(View.GONE);
                        btnVip.setVisibility(View.GONE);
                    } else {
                        // 非VIP用户
                        btnLogin.setVisibility(View.GONE);
                        // A logged-in user without VIP sees the VIP button instead of the login
                        // button.
                        btnVip.setVisibility(View.VISIBLE);
                        btnYuantie.setBackgroundResource(R.mipmap.icon_btn_yuantie_off);
                        btnFav.setBackgroundResource(R.mipmap.icon_btn_fav_off);
                        tvSave.setBackgroundResource(R.mipmap.icon_btn_save_short_off);
                        tvShare.setBackgroundResource(R.mipmap.icon_btn_share_small_off);
                        isVip = 0;
                    }
                } else {
                    showNotLoggedInState();
                }
            } else {
                showNotLoggedInState();
            }
        } catch (Exception e) {
            Log.e("ImageCheckBigActivity", "检查登录状态异常: " + e.getMessage());
            e.printStackTrace();
            // Any failure, such as stored text that is not JSON, falls back to the logged-out look
            // with isVip 0.
            showNotLoggedInState();
        }
    }
    
    /**
     * 检查VIP是否过期
     */
    private boolean isVipExpired(String vipAt) {
        // Empty or unparsable values count as expired, so a bad date never grants VIP.
        try {
            if (StringUtils.isEmpty(vipAt)) {
                return true;
            }
            
            // The literal "9999" short-circuits to not expired without date parsing.
            if ("9999".equals(vipAt)) {
                return false;
            }
            
            // vip_at must match "yyyy-MM-dd HH:mm:ss" in the device's time zone; the date is
            // expired when it lies before now.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date vipEndDate = sdf.parse(vipAt);
            Date currentDate = new Date();
            
            return vipEndDate.before(currentDate);
        } catch (Exception e) {
            Log.e("ImageCheckBigActivity", "检查会员到期时间异常: " + e.getMessage());
            return true;
        }
    }
    
    /**
     * 显示未登录状态
     */
    private void showNotLoggedInState() {
        // Logged-out users see only the login button; isVip 0 blocks every gated action.
        btnLogin.setVisibility(View.VISIBLE);
        btnVip.setVisibility(View.GONE);
        btnYuantie.setBackgroundResource(R.mipmap.icon_btn_yuantie_off);
        btnFav.setBackgroundResource(R.mipmap.icon_btn_fav_off);
        tvSave.setBackgroundResource(R.mipmap.icon_btn_save_short_off);
        tvShare.setBackgroundResource(R.mipmap.icon_btn_share_small_off);
        isVip = 0;
    }

    @Override
    public void fragmentClose(int state) {
        // Only state 1 triggers a refresh. The stored user must parse and contain an id, because
        // the JSON result is used without a null check.
        if(state == 1) {
            String user = SPUser.getLoginUser(this);
            JSONObject json = JSON.parseObject(user);

            // 使用V2 API获取用户信息
            refreshLoginUser(json.getString("id"), 0);
        }
    }

    private void callLoginForm() {
        FragmentManager mFM = getSupportFragmentManager();
        FragmentTransaction mFT = mFM.beginTransaction();
        LoginFragment loginFragment = LoginFragment.getInstance();
        mFT.add(R.id.fragment_content, loginFragment);
        mFT.commit();
    }

    /**
     * Closing the login form starts WxLoginUtil.loginWx; onResume is where a code left in
     * WXEntryActivity.code is then consumed.
     */
    @Override
    public void loginFragmentClose(int state) {
        WxLoginUtil.loginWx();
    }

    /**
     * Clears the grid overlay and its close button.
     */
    private void closeGezi() {
        layGezi.removeAllViews();
        btnClose.setVisibility(View.GONE);
        layGezi.setVisibility(View.GONE);
    }

    /**
     * Removes the photo overlay and hides its opacity and rotation controls. photoView keeps
     * pointing to the removed view.
     */
    private void closePhoto() {
        layPhoto.removeAllViews();
        layOutPhoto.setVisibility(View.GONE);
        layTouming.setVisibility(View.GONE);
        layXuanzhuan.setVisibility(View.GONE);
        btnClosePhoto.setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The picture height and the active thumbnail bar depend on orientation, so both are
        // recomputed here.
        adjustMainLayout();
        adjustSelectOutLayout();
        // Both overlays were sized from the old ivBigPic dimensions, so they are dropped instead
        // of being left misaligned.
        closeGezi();
        closePhoto();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        if (vipRefreshReceiver != null) {
            unregisterReceiver(vipRefreshReceiver);
        }
    }

    /**
     * INVISIBLE, not GONE, so the hidden bar keeps its space in the layout.
     */
    private void adjustSelectOutLayout() {//让谁显示，谁隐藏
        int orientation = getResources().getConfiguration().orientation;
        // The null check guards against views missing from the current layout.
        if (laySelectOut == null || laySelectOutLandscape == null) return;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            laySelectOut.setVisibility(View.INVISIBLE);
            laySelectOutLandscape.setVisibility(View.VISIBLE);
        } else {
            laySelectOutLandscape.setVisibility(View.INVISIBLE);
            laySelectOut.setVisibility(View.VISIBLE);
        }

        // A bar with no adapter or no items stays hidden whatever the orientation.
        if(laySelect.getAdapter() == null || laySelect.getAdapter().getItemCount() == 0) {
            laySelectOut.setVisibility(View.INVISIBLE);
        }
        if(laySelectLandscape.getAdapter() == null || laySelectLandscape.getAdapter().getItemCount() == 0) {
            laySelectOutLandscape.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Gives ivBigPic whatever height remains after reserving space for the other controls.
     */
    private void adjustMainLayout() {
        // 1. 获取当前屏幕方向
        int orientation = getResources().getConfiguration().orientation;
        // 2. 判断是否为横屏
        boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // 3. 获取屏幕高度
         int screenHeight = metrics.heightPixels;

        // 320 dp is reserved in landscape and 400 dp in portrait.
        int barHeight = isLandscape? dpToPx(320): dpToPx(400);

        // Screen height 2400 px at density 3 in portrait reserves 1200 px, leaving 1200 px for the
        // picture. A reserve larger than the screen would give a negative height.
        int ivHeight = screenHeight - barHeight;

        // 4. 找到你的 ImageView
        ImageView ivPicBig = findViewById(R.id.iv_pic_big);

        // 5. 创建布局参数并设置高度
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) ivPicBig.getLayoutParams();
        layoutParams.height = ivHeight;

        // 6. 应用布局参数
        ivPicBig.setLayoutParams(layoutParams);
    }

    private int dpToPx(final int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 6 dp at density 2.625 is
        // 15.75, so 16.
        return (int) (dp * density + 0.5f);
    }

    // 保存状态用的键
    private static final String KEY_PIC_URL = "pic_url";
    /**
     * Bundle keys for the fields kept across recreation; save and restore must use the same key
     * for each field.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_ZI = "zi";
    private static final String KEY_KEY = "key";
    private static final String KEY_ZITIE_KEY = "zitie_key";
    private static final String KEY_ZITIE_PAGE = "zitie_page";
    private static final String KEY_ZITIE_X = "zitie_x";
    private static final String KEY_ZITIE_Y = "zitie_y";
    private static final String KEY_ZITIE_W = "zitie_w";
    private static final String KEY_ZITIE_H = "zitie_h";
    private static final String KEY_FONT_NAME = "fontName";
    private static final String KEY_LEFT_RIGHT_ROTATE = "left_right_rotate";
    private static final String KEY_IS_VIP = "is_vip";
    private static final String KEY_AD_IMG_URL = "ad_img_url";
    private static final String KEY_AD_LINK_URL = "ad_link_url";
    private static final String KEY_AD_OPEN = "ad_open";
    private static final String KEY_USER_ID = "user_id";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only plain fields are stored. Bitmaps, the flip and any overlays are not kept.
        super.onSaveInstanceState(outState);
        // 保存关键状态
        outState.putString(KEY_PIC_URL, picUrl);
        outState.putString(KEY_NAME, name);
        outState.putString(KEY_ZI, zi);
        outState.putString(KEY_KEY, key);
        outState.putString(KEY_ZITIE_KEY, zitieKey);
        outState.putInt(KEY_ZITIE_PAGE, zitiePage);
        outState.putInt(KEY_ZITIE_X, zitieX);
        outState.putInt(KEY_ZITIE_Y, zitieY);
        outState.putInt(KEY_ZITIE_W, zitieW);
        outState.putInt(KEY_ZITIE_H, zitieH);
        outState.putString(KEY_FONT_NAME, fontName);
        outState.putInt(KEY_LEFT_RIGHT_ROTATE, leftRightRotate);
        outState.putInt(KEY_IS_VIP, isVip);
        outState.putString(KEY_AD_IMG_URL, adImgURL);
        outState.putString(KEY_AD_LINK_URL, adLinkURL);
        outState.putString(KEY_AD_OPEN, adOpen);
        outState.putString(KEY_USER_ID, userId);
        
        // 注意：不保存图片本身
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so the restored values replace what onCreate read from the
        // intent and are used by later actions such as save, share, favourite and the copybook
        // button.
        super.onRestoreInstanceState(savedInstanceState);
        // 恢复关键状态
        picUrl = savedInstanceState.getString(KEY_PIC_URL);
        name = savedInstanceState.getString(KEY_NAME);
        zi = savedInstanceState.getString(KEY_ZI);
        key = savedInstanceState.getString(KEY_KEY);
        // Defaults match the field initialisers: empty key, page 1 and an empty rectangle.
        zitieKey = savedInstanceState.getString(KEY_ZITIE_KEY, "");
        zitiePage = savedInstanceState.getInt(KEY_ZITIE_PAGE, 1);
        zitieX = savedInstanceState.getInt(KEY_ZITIE_X, 0);
        zitieY = savedInstanceState.getInt(KEY_ZITIE_Y, 0);
        zitieW = savedInstanceState.getInt(KEY_ZITIE_W, 0);
        zitieH = savedInstanceState.getInt(KEY_ZITIE_H, 0);
        fontName = savedInstanceState.getString(KEY_FONT_NAME);
        leftRightRotate = savedInstanceState.getInt(KEY_LEFT_RIGHT_ROTATE, 0);
        isVip = savedInstanceState.getInt(KEY_IS_VIP, 0);
        adImgURL = savedInstanceState.getString(KEY_AD_IMG_URL);
        adLinkURL = savedInstanceState.getString(KEY_AD_LINK_URL);
        adOpen = savedInstanceState.getString(KEY_AD_OPEN);
        userId = savedInstanceState.getString(KEY_USER_ID);
        
        // 重新调整主布局
        adjustMainLayout();
    }
}
