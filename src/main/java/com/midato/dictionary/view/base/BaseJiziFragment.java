/*
 * Builds a picker grid of single calligraphy character images, passes the chosen one to an image
 * slot, and saves or shares the finished work that a subclass draws. A Message whose obj is a list
 * of LayoutBitmapEntity reaches changeHandle, which lays the entries out in rows inside layChange.
 * Each cell loads its image through setImageUrl. A tap on a loaded cell hands its bitmap to
 * changeFontSeleted and hides layChangeDialog. initView must run before the handler, merge or the
 * permission callbacks, because they use the views it looks up. newBitmap returns null here, so
 * merge, the permission path and shareJizi each rely on a subclass overriding it to render the
 * work.
 */
package com.midato.dictionary.view.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;
import com.midato.dictionary.R;
import com.midato.dictionary.model.ShareInfo;
import com.midato.dictionary.utils.GalleryFileSaver;
import com.midato.dictionary.utils.HttpHelper;
import com.midato.dictionary.utils.ImageUtil;
import com.midato.dictionary.utils.LayoutBitmapEntity;
import com.midato.dictionary.utils.SpinnerPair;
import com.midato.dictionary.utils.TabFragmentInft;
import com.midato.dictionary.view.dialog.ShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implements TabFragmentInft with an empty checkLogin and with permission callbacks whose request
 * code 1 means "generate and save the image".
 */
public class BaseJiziFragment extends Fragment implements TabFragmentInft {
    /**
     * Set in onAttach and used by setImageBitmap for Glide, so it is null until the fragment is
     * attached.
     */
    protected Context mContext;

    /**
     * Overlay that holds the character picker; the cancel button and a tap on any loaded cell both
     * hide it.
     */
    ConstraintLayout layChangeDialog;
    /**
     * Receives one horizontal row per line of cells. It is only appended to, so each new list adds
     * rows below any earlier ones.
     */
    LinearLayout layChange;

    /**
     * Replaced on each setBackgroundImage call with the bitmap just decoded for the tiled
     * background.
     */
    protected Bitmap bitmapBackground;

    /**
     * Permission prompt area; merge and both permission callbacks hide it.
     */
    LinearLayout layPerNotice;  //权限申请提示
    TextView txtPerTitle;
    TextView txtPerContent;

    protected LayoutBitmapEntity changeLayoutBitmapEntity;
    /**
     * Target that both changeFontSeleted overloads draw into; a subclass must assign it before
     * either is called.
     */
    protected ImageView changeImageView;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
     * handleMessage runs there and may touch views. msg.obj must be a List<LayoutBitmapEntity>,
     * otherwise the cast fails.
     */
    protected Handler changeHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            //屏幕宽度(dp)
            int dpi = (int) (dm.widthPixels /dm.density);
            // Reserves 60 dp of margin and about 110 dp per cell; 360 dp gives (360 - 60) / 110 =
            // 2 cells per row.
            int picPerLine = (dpi - 60) / 110;  //每行显示的单字数
            // Position of the next cell within the current row; a value of 0 means a new row must
            // be started first.
            int pidPerLineCur = 0;  //当前行的位置

            List<LayoutBitmapEntity> list = (List<LayoutBitmapEntity>) msg.obj;
            for (int i = 0; i < list.size(); i++) {
                // Starts a new full-width horizontal row, which becomes the last child of
                // layChange and so the row the cell below is added to.
                if (pidPerLineCur == 0) {
                    LinearLayout linearLayout = new LinearLayout(getActivity());
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linearLayout.setLayoutParams(layoutParams);
                    layChange.addView(linearLayout);
                }
                // Wraps the position counter. With 3 cells per row, positions run 0, 1, 2, 0…, so
                // items 0, 3, 6… each open a new row.
                if (pidPerLineCur == picPerLine - 1) {
                    pidPerLineCur = 0;
                } else {
                    pidPerLineCur++;
                }

                final LayoutBitmapEntity bean = list.get(i);
                LinearLayout layAbstract = getSinglePicLinearLayout();
                // The last child is always the row that the current item belongs to, because rows
                // are only ever appended.
                LinearLayout lay = (LinearLayout) layChange.getChildAt(layChange.getChildCount() - 1);
                lay.addView(layAbstract);
                layAbstract.measure(0, 0);
                layAbstract.getMeasuredWidth();

                // The image fills the cell's width, and adjustViewBounds lets its height follow
                // the bitmap's aspect ratio after loading.
                ImageView imageView = new ImageView(getActivity());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(layoutParams);
                imageView.setAdjustViewBounds(true);
                setImageUrl(imageView, bean.getUrl());

                // The listener sits on the whole cell, so tapping the label under the image
                // selects the character too.
                layAbstract.setOnClickListener(v -> {
                    // The cast holds once the image has loaded, because setImageUrl places it with
                    // setImageBitmap, which wraps it in a BitmapDrawable. Before that, or after a
                    // failed load, the tap does nothing.
                    if (imageView.getDrawable() == null) {
                        return;
                    }
                    Bitmap bitmapCatch = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    // Passes the bitmap that is already shown, together with the entry's url, wd
                    // and gd, so the pick needs no new download.
                    changeFontSeleted(bitmapCatch, bean.getUrl(), bean.getWd(), bean.getGd());
                    layChangeDialog.setVisibility(View.GONE);
                });
                layAbstract.addView(imageView);

                // Centred black label under the image, showing the entry's wd.
                final TextView textView = new TextView(getActivity());
                textView.setText(bean.getWd());
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(layoutParams1);
                layAbstract.addView(textView);

            }
            // 用空白占位补齐最后一行
            if (list.size() % picPerLine > 0) {
                for (int i = 0; i < picPerLine - list.size() % picPerLine; i++) {
                    LinearLayout layAbstract = getSinglePicLinearLayout();
                    LinearLayout lay = (LinearLayout) layChange.getChildAt(layChange.getChildCount() - 1);
                    lay.addView(layAbstract);
                }
            }

        }
    };

    /**
     * Must be called with a root view that contains every one of these ids, before any method
     * below uses the fields.
     */
    protected void initView(View view) {
        layChangeDialog = view.findViewById(R.id.layChangeDialog);  //字体选择的弹窗区域
        layChange = view.findViewById(R.id.layChange);  //单字结果的滚动布局

        layPerNotice = view.findViewById(R.id.layPerNotice);    //权限申请提示
        txtPerContent = view.findViewById(R.id.txtPerContent);
        txtPerTitle = view.findViewById(R.id.txtPerTitle);

        View txtCancel = view.findViewById(R.id.txtCancel);
        // Cancel only hides the picker; any rows already in layChange stay.
        txtCancel.setOnClickListener(v -> {
            layChangeDialog.setVisibility(View.GONE);
        });
    }

    /**
     * 选择单字
     */
    public void changeFontSeleted(String url) {
        // Loads the URL straight into changeImageView through Glide, for when no bitmap of the
        // character is in hand.
        setImageUrl(changeImageView, url);
    }

    public void changeFontSeleted(Bitmap bitmap, String url, String wd, Integer gd) {
        // Shows the bitmap already decoded from the picker cell; the url, wd and gd arguments go
        // unused here and remain available to overrides.
        setImageBitmap(changeImageView, bitmap);
    }

    @Override
    public void checkLogin() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the attaching context for the Glide calls that run before getActivity() is used.
        mContext = context;
    }

    /**
     * Blocks on OkHttp's execute(), so Android forbids calling it on the main thread. Returns null
     * on any exception, and BitmapFactory also yields null for data it cannot decode.
     */
    public Bitmap getURLimage(String url) {
        Bitmap bmp = null;
        try {
            Request request = new Request.Builder().url(url).build();
            // Try-with-resources closes the response stream after decoding, whether or not
            // decoding succeeds.
            try (InputStream is = HttpHelper.getClient().newCall(request).execute().body().byteStream()) {//获得图片的数据流
                bmp = BitmapFactory.decodeStream(is);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * 通过glide加载Bitmap图片
     */
    protected void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        // Sends an in-memory bitmap through Glide so that fitCenter scaling applies to the target
        // view, skipping the disk cache.
        Glide.with(mContext)
                .asBitmap()
                .load(bitmap) // 图片地址、资源文件、Uri、二进制、Bitmap、Drawable
                .fitCenter() // 按比例缩放，使图片完整显示在目标区域内
                .diskCacheStrategy(DiskCacheStrategy.NONE)// 缓存策略。NONE不缓存，automatic智能缓存，ALL全缓存，DATA和RESOURCE分别缓存图片数据和资源
                .skipMemoryCache(false)  // 跳过内存缓存 true,跳过。false不跳过。
                .into(new ImageViewTarget<Bitmap>(imageView) {
                    @Override
                    public void getSize(SizeReadyCallback cb) {
                        super.getSize(cb);
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        super.onResourceReady(resource, transition);
                        // Because setResource below is empty, this is the only place the view gets
                        // the image. setImageBitmap wraps it in a BitmapDrawable, which the
                        // picker's click handler casts back.
                        imageView.setImageBitmap(resource);
                    }

                    //留空，图片在onResourceReady中设置
                    @Override
                    protected void setResource(Bitmap resource) {
                    }
                });
    }

    /**
     * 通过glide加载网络图片
     */
    protected void setImageUrl(ImageView imageView, String url) {
        // Same pipeline for a URL, but it is bound to getActivity(), so the fragment must be
        // attached. With the disk cache off, a URL not in the memory cache is fetched again each
        // time.
        Glide.with(getActivity())
                .asBitmap()
                .load(url) // 图片地址、资源文件、Uri、二进制、Bitmap、Drawable
                .fitCenter() // 按比例缩放，使图片完整显示在目标区域内
                .diskCacheStrategy(DiskCacheStrategy.NONE)// 缓存策略。NONE不缓存，automatic智能缓存，ALL全缓存，DATA和RESOURCE分别缓存图片数据和资源
                .skipMemoryCache(false)// 跳过内存缓存 true,跳过。false不跳过。
                .into(new ImageViewTarget<Bitmap>(imageView) {
                    @Override
                    public void getSize(SizeReadyCallback cb) {
                        super.getSize(cb);
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        super.onResourceReady(resource, transition);
                        imageView.setImageBitmap(resource);
                    }

                    //留空，图片在onResourceReady中设置
                    @Override
                    protected void setResource(Bitmap resource) {
                    }
                });
    }

    private LinearLayout getSinglePicLinearLayout() {
        // A width of 0 with weight 1 makes the cells in a row share its width equally; this serves
        // for both real cells and blank fillers.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        linearLayout.setLayoutParams(layoutParams);
        return linearLayout;
    }

    public Bitmap newBitmap() {
        // Callers treat null, or a recycled bitmap, as a failure to generate the work.
        return null;
    }

    /**
     * 隐藏输入键盘
     */
    protected void hideInput(){
        // peekDecorView returns null while the window has no decor view yet, and in that case
        // nothing is hidden.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getActivity().getWindow().peekDecorView();
        if (null != v) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    protected void merge() {
        try {

            // Returns early when detached, since the prompt, the toasts and the gallery save all
            // need the activity.
            if (getActivity() == null) {
                return;
            }
            layPerNotice.setVisibility(View.GONE);
            //生成图片并存储
            Bitmap mergeBitmap = newBitmap();
            // A recycled bitmap cannot be compressed or saved, so it is rejected the same way as
            // null.
            if(mergeBitmap == null || mergeBitmap.isRecycled()) {
                getActivity().runOnUiThread(() -> {
                    Toast.makeText(getActivity(), "生成图片失败，请重新尝试", Toast.LENGTH_SHORT).show();
                });
                return;
            }
            // saveBitmap shows its own success or failure toast, so merge adds none.
            saveBitmap(mergeBitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //设置原始图片,把图片缩放到指定的大小
    public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        //获得图片的宽,高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        //计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        //取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        //得到新的图片
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                matrix, true);
        return bitmap;
    }

    /**
     * 将Bitmap转化为Base64
     * @param bitmap    要转化的图片
     * @param quality   JPEG压缩质量
     * @return  Base64格式的JPEG图片
     */
    public String imageToBase64(Bitmap bitmap, int quality) {
        // Stays empty if compression throws, so callers get "" rather than null.
        String str = "";
        try (ByteArrayOutputStream bao = new ByteArrayOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bao);
            byte[] ba = bao.toByteArray();
            // Base64.DEFAULT inserts line breaks into the output and adds padding.
            str = Base64.encodeToString(ba, android.util.Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * 保存图片到相册
     * @param bitmap    要保存的图片
     * @return  返回保存结果
     */
    protected boolean saveBitmap(Bitmap bitmap) {
        try {
            if(bitmap == null || bitmap.isRecycled()) {
                getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "图片数据异常，保存失败", Toast.LENGTH_SHORT).show());
                return false;
            }

            if (getActivity() == null) {
                return false;
            }
            // The toast shown below depends only on this boolean; the boolean is also returned to
            // the caller.
            boolean bitmapSaveResult = GalleryFileSaver.saveBitmapToAlbum(getActivity(), bitmap);

            if (bitmapSaveResult) {
                // The toasts go through runOnUiThread because this method may run off the main
                // thread.
                getActivity().runOnUiThread(() -> {
                    Toast.makeText(getActivity(), "图片保存成功", Toast.LENGTH_SHORT).show();
                });
            } else {
                getActivity().runOnUiThread(() -> {
                    Toast.makeText(getActivity(), "图片保存失败，请检查权限", Toast.LENGTH_SHORT).show();
                });
            }
            return bitmapSaveResult;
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

    /**
     * 集字分享功能
     * @param imgWidth  导出的尺寸比例
     */
    protected void shareJizi(BigDecimal imgWidth) {
        // Runs the whole export: render, optionally scale down, encode as JPEG, upload, then offer
        // a share dialog built from the name the server returns.
        getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "正在导出...", Toast.LENGTH_SHORT).show());
        Bitmap bitmap = newBitmap();
        // Example: a ratio of 0.5 on a 1000×1400 bitmap gives 500×700, and intValue truncates, so
        // 0.75 × 1001 gives 750. A ratio of 1 or more leaves the size unchanged.
        if (imgWidth.compareTo(BigDecimal.valueOf(1)) < 0) {    // 如果导出的尺寸比 < 1，那么需要根据比例缩小
            int newWidth = BigDecimal.valueOf(bitmap.getWidth()).multiply(imgWidth).intValue();
            int newHeight = BigDecimal.valueOf(bitmap.getHeight()).multiply(imgWidth).intValue();
            bitmap = resizeBitmap(bitmap, newWidth, newHeight);
        }
        // Quality 80 trades some JPEG detail for a smaller upload.
        String bitmapStr = imageToBase64(bitmap, 80);

        // The Base64 text is sent as the form field "img", which FormBody URL-encodes.
        FormBody requestBody = new FormBody.Builder()
                .add("img", bitmapStr)
                .build();

        Request request = new Request.Builder()
                .url("https://api.example/AppJiziUpload.php")
                .post(requestBody)
                .build();

        // enqueue runs the request asynchronously and calls back on an OkHttp worker thread, hence
        // the runOnUiThread calls inside.
        HttpHelper.getClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "导出失败，请重新尝试", Toast.LENGTH_SHORT).show());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the whole body as a string; the body can be consumed only once, so result
                // is the only copy.
                String result = response.body().string();
                // An error page or a reply without a file name shares nothing; the user is told.
                com.alibaba.fastjson.JSONObject jsonObject = response.isSuccessful() && result.trim().startsWith("{")
                        ? JSON.parseObject(result) : null;
                String filename = jsonObject == null ? null : jsonObject.getString("filename");
                // If the fragment detached while the upload was in flight, the result is dropped
                // without any UI.
                if (getActivity() == null) {
                    return;
                }
                if (filename == null || filename.isEmpty()) {
                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "导出失败，请重新尝试", Toast.LENGTH_SHORT).show());
                    return;
                }

                getActivity().runOnUiThread(() -> {
                    // The share link is the returned file name appended under the server's temp
                    // path.
                    String url = "https://api.example/temp/" + filename;
                    ShareInfo shareInfo = new ShareInfo("您的好友向您分享了他的集字作品", url);
                    new ShareDialog(getActivity()).showDialog(null, shareInfo);
                });

            }
        });
    }

    /**
     * 初始化作品设计选择的背景图
     */
    protected void initSpinnerBeijing(Spinner spinner) {
        // The ids "1" to "8" match the branches of getBeijingResource, so a selected pair's id can
        // be passed straight to it.
        List<SpinnerPair> spinnerArray = new ArrayList<>();
        spinnerArray.add(new SpinnerPair("1", "麻纸"));
        spinnerArray.add(new SpinnerPair("2", "粗纸"));
        spinnerArray.add(new SpinnerPair("3", "仿古"));
        spinnerArray.add(new SpinnerPair("4", "云龙纸"));
        spinnerArray.add(new SpinnerPair("5", "粗纹洒金"));
        spinnerArray.add(new SpinnerPair("6", "米色洒金"));
        spinnerArray.add(new SpinnerPair("7", "红金宣纸"));
        spinnerArray.add(new SpinnerPair("8", "浅灰斑点"));


        // The adapter holds the pairs in the order added, so the selected position maps to the
        // entry at that index.
        ArrayAdapter<SpinnerPair> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
        spinner.setAdapter(spinnerArrayAdapter);
    }



    /**
     * 初始化作品设计的字体
     */
    protected void initSpinnerFont(Spinner spinner) {
        // The font ids are not in list order (8, 9, 7, 6, 3), so a selected position cannot stand
        // in for its id; read the id from the SpinnerPair.
        List<SpinnerPair> spinnerArray = new ArrayList<>();
        spinnerArray.add(new SpinnerPair("8", "行书"));
        spinnerArray.add(new SpinnerPair("9", "楷书"));
        spinnerArray.add(new SpinnerPair("7", "草书"));
        spinnerArray.add(new SpinnerPair("6", "隶书"));
        spinnerArray.add(new SpinnerPair("3", "篆书"));

        ArrayAdapter<SpinnerPair> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
        spinner.setAdapter(spinnerArrayAdapter);
    }


    /**
     * 获取对应背景的图片
     * @param bgId  背景编号
     * @return  背景图资源id，未知编号返回0
     */
    protected int getBeijingResource(String bgId) {
        // bgId must not be null, because equals is called on it.
        if (bgId.equals("1")) {
            return R.mipmap.beijing1;
        } else if (bgId.equals("2")) {
            return R.mipmap.beijing2;
        } else if (bgId.equals("3")) {
            return R.mipmap.beijing3;
        } else if (bgId.equals("4")) {
            return R.mipmap.beijing4;
        } else if (bgId.equals("5")) {
            return R.mipmap.beijing5;
        } else if (bgId.equals("6")) {
            return R.mipmap.beijing6;
        } else if (bgId.equals("7")) {
            return R.mipmap.beijing7;
        } else if (bgId.equals("8")) {
            return R.mipmap.beijing8;
        } else {
            // 0 is never a valid Android resource id, so a caller can test for it before passing
            // the value to setBackgroundImage.
            return 0;
        }
    }

    protected void setBackgroundImage(View view, int imageResource) {
        // The decoded bitmap is kept in bitmapBackground as well as being used for the background.
        bitmapBackground = BitmapFactory.decodeResource(getResources(), imageResource);
        BitmapDrawable bmpDraw = new BitmapDrawable(bitmapBackground);
        // Repeating on both axes tiles a small paper texture across a view of any size; dithering
        // reduces banding on low-colour displays.
        bmpDraw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bmpDraw.setDither(true);
        view.setBackgroundDrawable(bmpDraw);
    }




    /**
     * 按比例压缩图片
     * @param bitmap
     * @param maxWidth  最大宽度。比例不变
     * @return
     */
    protected Bitmap compressBitmap(Bitmap bitmap, int maxWidth) {
        // Example: a width of 1200, a height of 900 and maxWidth 600 give a factor of 1200 / 600 =
        // 2.0 and a new height of 900 / 2 = 450. Bitmaps no wider than maxWidth come back as the
        // same object.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > maxWidth) {
            int newHeight = Math.round(height / ((float)width / maxWidth));
            bitmap = ImageUtil.zoomBitmap(bitmap, maxWidth, newHeight);
        }
        return bitmap;
    }


    @Override
    public void onRequestPermissionsSuccess(int requestCode, String[] permissions) {
        // The prompt is hidden on the UI thread because this callback's thread is not known from
        // here.
        getActivity().runOnUiThread(() -> {
            layPerNotice.setVisibility(View.GONE);
        });
        if (requestCode == 1) {
            try {
                //获取权限成功后的生成图片和存储
                Bitmap mergeBitmap = newBitmap();
                if(mergeBitmap == null || mergeBitmap.isRecycled()) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getActivity(), "生成图片失败，请重新尝试", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                boolean bitmapSaveResult = saveBitmap(mergeBitmap);

                // saveBitmap has already shown a toast for the failure, so only a log line is
                // added here.
                if (!bitmapSaveResult) {
                    Log.e("BaseJiziFragment", "图片保存失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
                getActivity().runOnUiThread(() -> {
                    Toast.makeText(getActivity(), "保存图片时发生错误，请重试", Toast.LENGTH_SHORT).show();
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsFail(int requestCode, String[] permissions) {
        getActivity().runOnUiThread(() -> {
            layPerNotice.setVisibility(View.GONE);
        });

        if (requestCode == 1) {
            // A long toast, since the user has to leave the app and grant the permission in system
            // settings.
            Toast.makeText(getActivity(), "需要文件存储权限才能保存图片，请手动前往设置打开权限", Toast.LENGTH_LONG).show();
        }
    }
}
