/*
 * Base activity for screens that build works from collected calligraphy characters. It offers a
 * picker that asks a server for versions of one character, shows them as a grid of image cells and
 * loads the chosen one into changeImageView. It can also save an image to the gallery after asking
 * for storage permission, or upload it and open a share dialog with the returned link. In the
 * picker, showChangeDialog's network callback parses HTML on a background thread and posts the
 * entries to changeHandle, which builds the grid on the UI thread. Both merge and shareJizi take
 * their image from newBitmap, which returns null in this class.
 */
package com.midato.dictionary.view.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;
import com.midato.dictionary.R;
import com.midato.dictionary.model.ShareInfo;
import com.midato.dictionary.utils.GalleryFileSaver;
import com.midato.dictionary.utils.HttpHelper;
import com.midato.dictionary.utils.LayoutBitmapEntity;
import com.midato.dictionary.utils.SpinnerPair;
import com.midato.dictionary.view.dialog.ShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BaseJiziActivity extends BaseMenuActivity {
    /**
     * Overlay holding the picker; shown by showChangeDialog and hidden by Cancel or by choosing a
     * cell.
     */
    ConstraintLayout layChangeDialog;
    /**
     * layChange holds one horizontal row per grid line; layPerNotice explains the storage request
     * while the system prompt is up.
     */
    LinearLayout layChange, layPerNotice;
    TextView txtPerTitle, txtPerContent;
    /**
     * Receives the chosen glyph in changeFontSeleted; nothing in this class assigns it.
     */
    protected ImageView changeImageView;

    /**
     * Created while the activity is constructed, so it is bound to that thread's looper and its
     * messages run there, where views may be changed. msg.obj must be a List of
     * LayoutBitmapEntity.
     */
    @SuppressLint("HandlerLeak")
    protected Handler changeHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            windowMgr.getDefaultDisplay().getMetrics(outMetrics);
            // Usable width in dp, less a 60 dp margin; for a 360 dp wide screen this is 300.
            int densityDpi = (int) (outMetrics.widthPixels / outMetrics.density) - 60;

            int PerLayoutWidth = 110;
            // Each cell is counted as 110 dp, so 300 dp gives 2 columns.
            int lineCount = densityDpi / PerLayoutWidth;

            List<LayoutBitmapEntity> listBitmap = (List<LayoutBitmapEntity>) msg.obj;
            // p is the column the next cell takes; a fresh row is added to layChange whenever it
            // is 0.
            int p = 0;
            for (int i = 0; i < listBitmap.size(); i++) {
                if (p == 0) {
                    LinearLayout linearLayout = new LinearLayout(context);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    layChange.addView(linearLayout);
                }
                // p wraps to 0 after the last column, so with 2 columns it runs 0, 1, 0, 1 and a
                // new row starts every second cell.
                if (p == lineCount - 1) p = 0;
                else p++;

                LayoutBitmapEntity lbe = listBitmap.get(i);
                LinearLayout linearLayoutFont = getSinglePicLinearLayout();
                // The cell always goes into the row most recently added, which is the current
                // line.
                LinearLayout addLayout = (LinearLayout) layChange.getChildAt(layChange.getChildCount() - 1);
                addLayout.addView(linearLayoutFont);
                linearLayoutFont.measure(0, 0);
                int measuredWidth = linearLayoutFont.getMeasuredWidth();

                ImageView img = new ImageView(context);
                img.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                img.setAdjustViewBounds(true);
                // The image loads asynchronously, so the cell is shown first and fills in once the
                // bitmap arrives.
                setImageUrl(img, lbe.getUrl());

                linearLayoutFont.setOnClickListener(view -> {
                    // The image is not there before it has loaded or after a failed load; the glyph
                    // is taken from its url either way.
                    Bitmap tempbitmap = img.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) img.getDrawable()).getBitmap() : null;
                    // Choosing a cell loads the same URL into changeImageView and closes the
                    // picker.
                    changeFontSeleted(lbe.getUrl());
                    layChangeDialog.setVisibility(View.GONE);
                });

                linearLayoutFont.addView(img);

                TextView txtDesc = new TextView(context);
                txtDesc.setText(lbe.getWd());
                txtDesc.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                txtDesc.setTextColor(Color.BLACK);
                txtDesc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                linearLayoutFont.addView(txtDesc);
            }

            // Pads the last row with empty cells so its cells keep the same width as full rows;
            // with 5 entries and 2 columns, 5 % 2 = 1, so one empty cell is added.
            if (listBitmap.size() % lineCount > 0) {
                for (int i = 0; i < lineCount - listBitmap.size() % lineCount; i++) {
                    LinearLayout linearLayout = getSinglePicLinearLayout();
                    LinearLayout addLayout = (LinearLayout) layChange.getChildAt(layChange.getChildCount() - 1);
                    addLayout.addView(linearLayout);
                }
            }
        }
    };

    @Override
    protected void initBaseControls(android.os.Bundle savedInstanceState) {
        super.initBaseControls(savedInstanceState);
        // Must run after setContentView, since it looks up these ids in the current layout.
        layChangeDialog = findViewById(R.id.layChangeDialog);
        layChange = findViewById(R.id.layChange);
        layPerNotice = findViewById(R.id.layPerNotice);
        txtPerContent = findViewById(R.id.txtPerContent);
        txtPerTitle = findViewById(R.id.txtPerTitle);
        findViewById(R.id.txtCancel).setOnClickListener(v -> layChangeDialog.setVisibility(View.GONE));
    }

    /**
     * Clears old cells and shows the picker at once; cells arrive later. On a network failure, an
     * error page or a reply without "html" the picker stays open and empty.
     */
    protected void showChangeDialog(String wd, String type) {
        // Clearing first keeps cells from an earlier character from mixing with the new ones.
        layChange.removeAllViews();
        layChangeDialog.setVisibility(View.VISIBLE);
        RequestBody formBody = new FormBody.Builder().add("wd", wd).add("sort", type).add("id", "1").add("o", "1").build();
        Request request = new Request.Builder().url("https://app.example/Appjizi_dange.php").post(formBody).build();
        // OkHttp runs these callbacks on a background thread, so views are not touched here and
        // the list goes to changeHandle instead.
        HttpHelper.getClient().newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
            }

            public void onResponse(Call call, Response response) throws IOException {
                String string = response.body().string();
                // An error status or a body that is not a JSON object ends the request before JSON
                // parsing is attempted.
                if (!response.isSuccessful() || !string.trim().startsWith("{")) {
                    return;
                }
                JSONObject json = JSON.parseObject(string);
                String html = json.getString("html");
                if (html == null) {
                    return;
                }
                List<LayoutBitmapEntity> list = new ArrayList<>();
                Document doc = Jsoup.parse(html);
                // Each ".dz" element becomes one entry, taking the src of its first img and the
                // text of its first span, in page order.
                Elements listItems = doc.select(".dz");
                for (int i = 0; i < listItems.size(); i++) {
                    Element li = listItems.get(i);
                    String src = li.selectFirst("img").attr("src");
                    String title = li.selectFirst("span").text();

                    LayoutBitmapEntity bitmap = new LayoutBitmapEntity();
                    bitmap.setUrl(src);
                    bitmap.setWd(title);
                    list.add(bitmap);
                }

                Message message = new Message();
                message.what = 0;
                message.obj = list;
                changeHandle.sendMessage(message);
            }
        });

    }

    /**
     * Downloads and decodes synchronously on the calling thread, so it has to run off the main
     * thread. Any failure, or a stream BitmapFactory cannot decode, yields null.
     */
    public Bitmap getURLimage(String url) {
        Bitmap bitmap = null;
        try {
            Request request = new Request.Builder().url(url).build();
            try (InputStream inputStream = HttpHelper.getClient().newCall(request).execute().body().byteStream()) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Loads the URL without disk caching but with the memory cache in use. setResource is left
     * empty, so the bitmap reaches the view only through the explicit setImageBitmap in
     * onResourceReady.
     */
    protected void setImageUrl(ImageView imageView, String url) {
        RequestBuilder<Bitmap> builder = Glide.with(context).asBitmap();
        builder.load(url).centerInside().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false).into(new ImageViewTarget<Bitmap>(imageView) {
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
            protected void setResource(@Nullable Bitmap resource) {
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                super.onResourceReady(resource, transition);
                imageView.setImageBitmap(resource);
            }
        });
    }

    /**
     * Width 0 with weight 1 makes every cell in a row share the row's width equally.
     */
    private LinearLayout getSinglePicLinearLayout() {
        final LinearLayout linearLayoutFont = new LinearLayout(context);
        linearLayoutFont.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        linearLayoutFont.setLayoutParams(layoutParams);
        return linearLayoutFont;
    }

    protected void hideInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // peekDecorView returns null before the window's decor exists, in which case there is no
        // keyboard to hide.
        View v = getWindow().peekDecorView();
        if (null != v) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Only the write permission is checked; if it is missing, the notice stays up while both
     * storage permissions are requested with code 1, which onRequestPermissionsResult matches.
     */
    protected void merge() {
        try {
            String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
            int permission = ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                layPerNotice.setVisibility(View.VISIBLE);
                txtPerTitle.setText("存储权限使用说明");
                txtPerContent.setText("本APP想使用您的存储功能，用于保存您要保存的图片");
                ActivityCompat.requestPermissions(((Activity) context), PERMISSIONS_STORAGE, 1);
            } else saveBitmap(newBitmap());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The notice is hidden for any request result, granted or not.
        runOnUiThread(() -> layPerNotice.setVisibility(View.GONE));
        if (requestCode == 1) {
            // Only the first entry is checked, which is the read permission since it comes first
            // in the request.
            if ((grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(context, "需要文件存储权限才能保存图片，请手动前往设置打开权限", Toast.LENGTH_LONG).show();
            } else {
                saveBitmap(newBitmap());
            }
        }
    }

    /**
     * Returns null here; saving and sharing use whatever an override of this method returns.
     */
    public Bitmap newBitmap() {
        return null;
    }

    public void changeFontSeleted(String url) {
        setImageUrl(changeImageView, url);
    }

    /**
     * 缩放Bitmap图片
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int dst_w, int dst_h) {
        int src_w = bitmap.getWidth();// 原图的宽
        int src_h = bitmap.getHeight();// 原图的高
        float scale_w = ((float) dst_w) / src_w;// 缩放时的宽度比例
        float scale_h = ((float) dst_h) / src_h;// 缩放时的高度比例
        Matrix matrix = new Matrix();
        matrix.postScale(scale_w, scale_h);// 设置缩放比例
        Bitmap dstbmp = Bitmap.createBitmap(bitmap, 0, 0, src_w, src_h, matrix, true);
        return dstbmp;
    }

    /**
     * Round-trips through JPEG at quality 75 and returns the decoded copy, which carries the
     * compression loss and no alpha.
     */
    protected Bitmap compressQuality(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
        byte[] bitmapByte = bos.toByteArray();
        return BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length);
    }

    /**
     * Returns an empty string if compression or encoding throws. Base64.DEFAULT breaks the output
     * into lines.
     */
    public String imageToBase64(Bitmap bitmap, int quanlity) {
        String result = "";
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quanlity, out);
            byte[] imgBytes = out.toByteArray();
            result = Base64.encodeToString(imgBytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns what the gallery saver reports and tells the user the same by toast.
     */
    protected boolean saveBitmap(Bitmap bitmap) {
        // May be reached from a background thread, so the toast is posted to the UI thread instead
        // of shown directly.
        boolean result = GalleryFileSaver.saveBitmapToAlbum(context, bitmap);
        runOnUiThread(() -> {
            Toast.makeText(context, result ? "图片保存成功" : "图片保存失败，请检查权限", Toast.LENGTH_SHORT).show();
        });
        return result;
    }

    /**
     * The bitmap is built on the calling thread; only the toasts and the dialog are posted to the
     * UI thread.
     */
    protected void shareJizi(BigDecimal scale) {
        runOnUiThread(() -> {
            Toast.makeText(context, "正在导出...", Toast.LENGTH_SHORT).show();
        });

        Bitmap bitmap = newBitmap();
        // Only a scale below 1 shrinks the image, and sizes are truncated; 2000x1500 at 0.5 gives
        // 1000x750, while a scale of 1 or more sends it at full size.
        if (scale.compareTo(BigDecimal.valueOf(1)) < 0) {
            int width = BigDecimal.valueOf(bitmap.getWidth()).multiply(scale).intValue();
            int height = BigDecimal.valueOf(bitmap.getHeight()).multiply(scale).intValue();
            bitmap = resizeBitmap(bitmap, width, height);
        }
        // Sent as JPEG at quality 80, Base64-encoded in the "img" form field.
        String base64 = imageToBase64(bitmap, 80);
        RequestBody formBody = new FormBody.Builder().add("img", base64).build();
        Request request = new Request.Builder().url("https://app.example/AppJiziUpload.php").post(formBody).build();

        HttpHelper.getClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(() -> Toast.makeText(context, "导出失败，请重新尝试", Toast.LENGTH_SHORT).show());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String string = response.body().string();
                        // An error page or a reply without a file name shares nothing; the user is told.
                        JSONObject json = response.isSuccessful() && string.trim().startsWith("{") ? JSON.parseObject(string) : null;
                        String fileName = json == null ? null : json.getString("filename");
                        if (fileName == null || fileName.isEmpty()) {
                            runOnUiThread(() -> Toast.makeText(context, "导出失败，请重新尝试", Toast.LENGTH_SHORT).show());
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            // The returned file name is appended to the server's temp path to form
                            // the shared link.
                            String url = "https://app.example/temp/" + fileName;
                            ShareInfo info = new ShareInfo("您的好友向您分享了他的集字作品", url);
                            ShareDialog shareDialog = new ShareDialog(getActivity());
                            shareDialog.showDialog(null, info);
                        });
                    }
                });
    }

    /**
     * The ids "1" to "8" here are the keys getBeijingResource maps to background images.
     */
    protected void initSpinnerBeijing(Spinner spinner) {
        List<SpinnerPair> spinnerList = new ArrayList<>();
        spinnerList.add(new SpinnerPair("1", "麻纸"));
        spinnerList.add(new SpinnerPair("2", "粗纸"));
        spinnerList.add(new SpinnerPair("3", "仿古"));
        spinnerList.add(new SpinnerPair("4", "云龙纸"));
        spinnerList.add(new SpinnerPair("5", "粗纹洒金"));
        spinnerList.add(new SpinnerPair("6", "米色洒金"));
        spinnerList.add(new SpinnerPair("7", "红金宣纸"));
        spinnerList.add(new SpinnerPair("8", "浅灰斑点"));
        ArrayAdapter<SpinnerPair> adapterLineCount = new ArrayAdapter<SpinnerPair>(this,
                android.R.layout.simple_spinner_item, spinnerList);

        spinner.setAdapter(adapterLineCount);
    }

    protected void initSpinnerFont(Spinner spinner) {
        List<SpinnerPair> spinnerList = new ArrayList<>();
        spinnerList.add(new SpinnerPair("8", "行书"));
        spinnerList.add(new SpinnerPair("9", "楷书"));
        spinnerList.add(new SpinnerPair("7", "草书"));
        spinnerList.add(new SpinnerPair("6", "隶书"));
        spinnerList.add(new SpinnerPair("3", "篆书"));
        ArrayAdapter<SpinnerPair> adapterLineCount = new ArrayAdapter<SpinnerPair>(this,
                android.R.layout.simple_spinner_item, spinnerList);

        spinner.setAdapter(adapterLineCount);
    }

    /**
     * Any id outside "1" to "8" yields 0, which is not a valid resource id.
     */
    protected int getBeijingResource(String id) {
        if (id.equals("1")) return R.mipmap.beijing1;
        if (id.equals("2")) return R.mipmap.beijing2;
        if (id.equals("3")) return R.mipmap.beijing3;
        if (id.equals("4")) return R.mipmap.beijing4;
        if (id.equals("5")) return R.mipmap.beijing5;
        if (id.equals("6")) return R.mipmap.beijing6;
        if (id.equals("7")) return R.mipmap.beijing7;
        if (id.equals("8")) return R.mipmap.beijing8;
        return 0;
    }

    /**
     * The texture is repeated on both axes to fill the view instead of being stretched.
     */
    protected void setBackgroundImage(View layMain, int bgResouce) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), bgResouce);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bitmapDrawable.setDither(true);
        layMain.setBackgroundDrawable(bitmapDrawable);
    }
}
