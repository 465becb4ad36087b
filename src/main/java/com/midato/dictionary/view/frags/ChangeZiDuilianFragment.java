/*
 * Shows a panel of calligraphy images for one character, lets the user switch the script with a
 * spinner, and hands the tapped image back to the screen's current fragment. onCreateView builds
 * the adapter, the grid and the spinner, then calls getData. getData posts wd and sort as a form,
 * parses the html field of the JSON reply with Jsoup and sends the resulting list to the
 * main-thread handler. The handler swaps that list into the adapter and hides the loading
 * indicator that getData showed. Picking a different non-empty key sets sort and runs getData
 * again; tapping a loaded cell calls changeFontSeleted and removes the panel.
 */
package com.midato.dictionary.view.frags;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseViewHolder;
import com.midato.dictionary.R;
import com.midato.dictionary.model.entity.DataItemList;
import com.midato.dictionary.util.LoadingUtil;
import com.midato.dictionary.utils.HttpHelper;
import com.midato.dictionary.utils.SpinnerPair;
import com.midato.dictionary.utils.SpinnerUtils;
import com.midato.dictionary.view.base.BaseJiziFragment;
import com.midato.dictionary.view.base.BaseMenuActivity;
import com.midato.dictionary.view.base.NewBaseRecyclerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 换字书法面板
 */
public class ChangeZiDuilianFragment extends Fragment {
    View btnClose;
    RecyclerView rclList;
    Spinner spFontSelect;

    /**
     * The character sent as wd and passed back on a tap. Set it with setWd before the view is
     * created, since onCreateView calls getData at once and puts it into the form.
     */
    private String wd;
    /**
     * Script key sent as sort. It is also used to preselect the spinner, and it is replaced when
     * the user picks a different non-empty key.
     */
    private String sort;
    private boolean isInitializing = true; // 防止初始化时触发刷新

    NewBaseRecyclerAdapter<DataItemList> dataItemListWBaseRecyclerAdapter;
    /**
     * Starts as an immutable empty list. getData fills a new ArrayList on the network thread and
     * hands it whole to the handler, which alone swaps it in.
     */
    List<DataItemList> dataList = Collections.emptyList();
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment. It receives the lists from onResponse and also runs the hide that onFailure
     * posts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dataList = (List<DataItemList>) msg.obj;
            dataItemListWBaseRecyclerAdapter.setNewData(dataList);
            LoadingUtil.hide();

        }
    };

    public void setWd(String wd) {
        this.wd = wd;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public ChangeZiDuilianFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_changezi, null);
        // The adapter must exist before setAdapter is called on the list below.
        initAdapter();
        btnClose = view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(onBackClickListener);
        rclList = view.findViewById(R.id.rcl_list);
        // Three columns whose cells can differ in height, to fit images of different heights.
        rclList.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        rclList.setHasFixedSize(true);
        // Keeps up to 200 cells that have scrolled off screen, so scrolling back to them does not
        // bind them again and restart their image loads.
        rclList.setItemViewCacheSize(200);
        rclList.setNestedScrollingEnabled(false);
        rclList.setAdapter(dataItemListWBaseRecyclerAdapter);
        spFontSelect = view.findViewById(R.id.spFontSelect);
        initSpinnerFontSelect(spFontSelect);
        isInitializing = true;
        spFontSelect.setOnItemSelectedListener(createFontSelectedListener());
        isInitializing = false;
        // First request, sent with the wd and sort that were set before the view was created.
        getData();
        return view;
    }
    View.OnClickListener onBackClickListener = v -> closeThisDialog();

    private void initAdapter() {
        // Starts empty and is filled by the handler. Each bind sets the name and loads the image,
        // and the decoded height then replaces the 0 that getData stored.
        dataItemListWBaseRecyclerAdapter = new NewBaseRecyclerAdapter<DataItemList>(new ArrayList<>(), R.layout.item_changezi_list) {
            @Override
            protected void convert(BaseViewHolder helper, DataItemList dataItemList) {
                super.convert(helper, dataItemList);
                String imgSrc = dataItemList.getImg();
                String name = dataItemList.getName();
                TextView tv_name = helper.getView(R.id.tv_name);
                tv_name.setText(name);
                ImageView iv_pic = helper.getView(R.id.iv_pic);
                // The no-argument SimpleTarget asks Glide for the original size, so the height
                // stored is the image's full pixel height.
                Glide.with(getActivity()).asBitmap().load(imgSrc).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        dataItemList.setH(resource.getHeight());
                        iv_pic.setImageBitmap(resource);
                    }
                });
            }
        };
        // A tap sends the cell's bitmap, the item's URL and height, and wd to the current fragment
        // of the host. The host must be a BaseMenuActivity whose current fragment is a
        // BaseJiziFragment, as the casts require. The panel then closes.
        dataItemListWBaseRecyclerAdapter.setOnItemClickListener((adapter, view, position) -> {
            DataItemList item = (DataItemList) adapter.getItem(position);
            // Only setImageBitmap in onResourceReady gives the cell a BitmapDrawable; a tap before
            // the image has arrived does nothing.
            BitmapDrawable bd = (BitmapDrawable) ((ImageView) view.findViewById(R.id.iv_pic)).getDrawable();
            if (bd == null) {
                return;
            }
            Bitmap bitmap = bd.getBitmap();
            ((BaseJiziFragment) ((BaseMenuActivity) getActivity()).getCurrentFragment()).changeFontSeleted(bitmap, item.getImg(), wd,item.getH());
            closeThisDialog();
        });
    }

    private void getData() {
        // Scrolls back to the top, so a new script's list starts at its first image.
        rclList.smoothScrollToPosition(0);
        // Shown here and hidden later, either by the handler after a reply or by the failure
        // callback.
        LoadingUtil.show(getActivity());
        android.util.Log.i("ChangeZiDuilian", "请求参数: wd=" + wd + ", sort=" + sort);
        // wd and sort vary between calls; id and o are always sent as 1.
        FormBody formBody = new FormBody.Builder()
                .add("wd", wd)
                .add("sort", sort)
                .add("id", "1")
                .add("o", "1")
                .build();
        Request request = new Request.Builder().url("https://api.calligraphy.example/Appjizi_dange_a.php").post(formBody).build();
        HttpHelper.getClient().newCall(request).enqueue(new okhttp3.Callback() {
            public void onFailure(Call call, IOException e) {
                Log.i("testResult", "onFailure");
                e.printStackTrace();
                // Only the loader is hidden; the list already on screen stays.
                handler.post(() -> LoadingUtil.hide());
            }
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and decoded as UTF-8 before the status is checked, so an error
                // reply is read too.
                String responseStr = new String(response.body().bytes(), "utf-8");
                // A failed reply, or one without html, gives an empty list.
                JSONObject jObj = response.isSuccessful() ? JSON.parseObject(responseStr) : null;
                String html = jObj == null || jObj.getString("html") == null ? "" : jObj.getString("html");
                Document document = Jsoup.parse(html);
                // Each element with class dz becomes one item: its first img gives the URL and its
                // first span gives the name, and either is empty when missing. For example, a
                // reply with two .dz blocks, one without a span, gives two items, and the second
                // has an empty name.
                Elements elements = document.select(".dz");
                List<DataItemList> list = new ArrayList<>();
                for (int i = 0; i < elements.size(); i++) {
                    Element element = elements.get(i);
                    Element imgElement = element.selectFirst("img");
                    String src = imgElement == null ? "" : imgElement.attr("src");
                    Element textElement = element.selectFirst("span");
                    String text = textElement == null ? "" : textElement.text();
                    DataItemList dataItemList = new DataItemList();
                    // Stays 0 until convert loads the image and stores its real height.
                    dataItemList.setH(0);
                    dataItemList.setImg(src);
                    dataItemList.setName(text);
                    list.add(dataItemList);
                    // Only the first three items are logged.
                    if (i < 3) {
                        android.util.Log.i("ChangeZiDuilian", "图片" + (i+1) + " [" + text + "]: " + src);
                    }
                }
                android.util.Log.i("ChangeZiDuilian", "=== 返回数据条数: " + list.size() + " ===");
                // The list is sent even when it is empty, so a reply with no matches clears the
                // grid.
                handler.obtainMessage(0, list).sendToTarget();
            }
        });
    }

    /**
     * Removes this fragment through the activity's support fragment manager. It calls getActivity,
     * so the fragment must still be attached.
     */
    private void closeThisDialog() {
        FragmentTransaction beginTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        beginTransaction.remove(ChangeZiDuilianFragment.this);
        beginTransaction.commit();
    }

    /**
     * The first entry has an empty key and serves as a prompt, which the listener ignores. The
     * keys of the other five entries are sent as sort.
     */
    protected void initSpinnerFontSelect(Spinner spinner) {
        List<SpinnerPair> spinnerPairs = new ArrayList<>();
        spinnerPairs.add(new SpinnerPair("", "选择字体"));
        spinnerPairs.add(new SpinnerPair("8", "行书"));
        spinnerPairs.add(new SpinnerPair("9", "楷书"));
        spinnerPairs.add(new SpinnerPair("7", "草书"));
        spinnerPairs.add(new SpinnerPair("6", "隶书"));
        spinnerPairs.add(new SpinnerPair("3", "篆书"));
        ArrayAdapter<SpinnerPair> adapter = new ArrayAdapter<SpinnerPair>(getActivity(),
                android.R.layout.simple_spinner_item, spinnerPairs);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Picks the spinner entry that goes with the current sort key.
        SpinnerUtils.setSpinnerSelectionByKeyLast(spinner, sort);
    }

    private AdapterView.OnItemSelectedListener createFontSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 忽略初始化期间的自动触发
                if (isInitializing) {
                    return;
                }
                SpinnerPair sp = (SpinnerPair) spFontSelect.getSelectedItem();
                String key = sp.getKey();
                // 忽略"选择字体"（空key）的选择
                if (key.isEmpty()) {
                    return;
                }
                // Picking the entry already in use sends no request; only a change reloads. For
                // example, with sort "8", picking 楷书 sets sort to "9" and calls getData.
                if (!key.equals(sort)) {
                    sort = key;
                    getData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }
}
