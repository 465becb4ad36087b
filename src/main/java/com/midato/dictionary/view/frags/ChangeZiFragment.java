/*
 * Shows a panel of calligraphy images for one character, requested with wd, sort, shufajia and sq,
 * and hands the tapped image back to the screen's current fragment. onCreateView builds the
 * adapter, the grid and the spinner, then calls getData. getData posts the form, reads the
 * scrollArray of the JSON reply and hands the list to the main-thread handler. The handler swaps
 * that list into the adapter and hides the loader that getData showed. Picking a different key
 * sets sort and runs getData again. When qudise is set, each image URL is passed through
 * QudiseUrlUtil before it is loaded.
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
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseViewHolder;
import com.midato.dictionary.R;
import com.midato.dictionary.model.entity.DataItemList;
import com.midato.dictionary.util.LoadingUtil;
import com.midato.dictionary.util.ToastUtil;
import com.midato.dictionary.utils.HttpHelper;
import com.midato.dictionary.utils.QudiseUrlUtil;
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

/**
 * 换字书法面板
 */
public class ChangeZiFragment extends Fragment {
    View btnClose;
    RecyclerView rclList;
    Spinner spFontSelect;

    /**
     * The character sent as wd and passed back on a tap. Set it, together with sort and shufajia,
     * before the view is created, since onCreateView sends the first request at once.
     */
    private String wd;
    private String sort;
    /**
     * Sent unchanged as the shufajia form field.
     */
    private String shufajia;
    /**
     * Only whether it is above 0 matters: a positive value turns the sq field on for the four
     * script keys that isSqFont accepts.
     */
    private int sq;
    /**
     * When true, the URLs used for display go through QudiseUrlUtil.toQudise. The URL passed back
     * on a tap is still the stored one.
     */
    private boolean qudise;

    NewBaseRecyclerAdapter<DataItemList> dataItemListWBaseRecyclerAdapter;
    List<DataItemList> dataList = Collections.emptyList();
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment. Each message replaces the adapter's data with one complete list.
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

    public void setShufajia(String shufajia) {

        this.shufajia = shufajia;
    }

    public void setQudise(boolean qudise) {
        this.qudise = qudise;
    }

    public void setSq(int sq) {
        this.sq = sq;
    }

    /**
     * True only for the keys 8, 6, 7 and 9; for every other key, sq is sent as 0.
     */
    private boolean isSqFont(String sort) {
        return "8".equals(sort) || "6".equals(sort) || "7".equals(sort) || "9".equals(sort);
    }

    public ChangeZiFragment() {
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
        initAdapter();
        btnClose = view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(onBackClickListener);
        rclList = view.findViewById(R.id.rcl_list);
        // Three columns whose cells can differ in height, to fit images of different heights.
        rclList.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        rclList.setHasFixedSize(true);
        // Keeps up to 200 cells that have scrolled off screen, so scrolling back does not bind
        // them again and restart their loads.
        rclList.setItemViewCacheSize(200);
        rclList.setNestedScrollingEnabled(false);
        rclList.setAdapter(dataItemListWBaseRecyclerAdapter);
        spFontSelect = view.findViewById(R.id.spFontSelect);
        initSpinnerFontSelect(spFontSelect);
        // Registered without a guard. A selection report whose key already equals sort is ignored
        // by the listener itself.
        spFontSelect.setOnItemSelectedListener(createFontSelectedListener());
        // First request, sent with the values set before the view was created.
        getData();
        return view;
    }

    View.OnClickListener onBackClickListener = v -> closeThisDialog();

    private void initAdapter() {
        // Starts empty and is filled by the handler. Each bind sets the name and loads the image,
        // and the decoded height then replaces the height given by gd.
        dataItemListWBaseRecyclerAdapter = new NewBaseRecyclerAdapter<DataItemList>(new ArrayList<>(), R.layout.item_changezi_list) {
            @Override
            protected void convert(BaseViewHolder helper, DataItemList dataItemList) {
                super.convert(helper, dataItemList);
                String imgSrc = dataItemList.getImg();
                // Only the local copy used for loading is converted; the item keeps its stored
                // URL.
                if(qudise) {
                    imgSrc = QudiseUrlUtil.toQudise(imgSrc);
                }
                String name = dataItemList.getName();
                TextView tv_name = helper.getView(R.id.tv_name);
                tv_name.setText(name);
                ImageView iv_pic = helper.getView(R.id.iv_pic);
                // A target bound to the cell's view: loading into a reused cell cancels its earlier
                // load. The original size is kept, as the height below is passed on.
                Glide.with(getActivity()).asBitmap().load(imgSrc).override(Target.SIZE_ORIGINAL)
                        .into(new BitmapImageViewTarget(iv_pic) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Replaces the height that came from gd with the height of the decoded
                        // bitmap.
                        dataItemList.setH(resource.getHeight());
                        iv_pic.setImageBitmap(resource);
                    }
                });
            }
        };
        // A tap sends the bitmap, the stored URL, wd and the current height to the current
        // fragment of the host. The host must be a BaseMenuActivity whose current fragment is a
        // BaseJiziFragment, as the casts require. The panel then closes.
        dataItemListWBaseRecyclerAdapter.setOnItemClickListener((adapter, view, position) -> {
            DataItemList item = (DataItemList) adapter.getItem(position);
            // Only setImageBitmap gives the cell a BitmapDrawable, so a tap before its image has
            // arrived, or after the load failed, does nothing.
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
        LoadingUtil.show(getActivity());

        // sq is "1" only for a key that isSqFont accepts together with a positive sq. For example,
        // sort "7" with sq 2 gives "1", sort "3" with sq 2 gives "0", and sort "8" with sq 0 gives
        // "0".
        FormBody formBody = new FormBody.Builder()
                .add("wd", wd)
                .add("sort", sort)
                .add("shufajia", shufajia)
                .add("sq", (isSqFont(sort) && sq>0) ? "1" : "0")
                .build();
        Request request = new Request.Builder().url("https://api.calligraphy.example/Appjizi_dange31_a.php").post(formBody).build();
        HttpHelper.getClient().newCall(request).enqueue(new okhttp3.Callback() {
            public void onFailure(Call call, IOException e) {
                Log.i("testResult", "onFailure");
                e.printStackTrace();
                // Hides the loader and shows a toast if the fragment is still attached; the list
                // already on screen stays.
                handler.post(() -> {
                    LoadingUtil.hide();
                    if (getActivity() != null) {
                        ToastUtil.shortToast(getActivity(), "网络连接失败，请检查网络设置");
                    }
                });
            }
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr = new String(response.body().bytes(), "utf-8");
                // An error page is not parsed; fastjson returns null for an empty body. Then only the
                // loader is hidden and the current list stays.
                JSONObject jObj = response.isSuccessful() && responseStr.trim().startsWith("{")
                        ? JSON.parseObject(responseStr) : null;
                if (jObj == null) {
                    Log.e("ChangeZiFragment", "JSON parse failed");
                    handler.post(LoadingUtil::hide);
                    return;
                }
                // A reply without scrollArray gives an empty list, which clears the grid.
                JSONArray jArray = jObj.getJSONArray("scrollArray");
                List<DataItemList> list = new ArrayList<>();
                if (jArray != null) {
                    for (int i = 0; i < jArray.size(); i++) {
                        JSONObject detalJson = jArray.getJSONObject(i);

                        DataItemList dataItemList = new DataItemList();
                        // Each entry supplies its height as gd, its URL as src and its name as
                        // text.
                        dataItemList.setH(detalJson.getInteger("gd"));
                        dataItemList.setImg(detalJson.getString("src"));
                        dataItemList.setName(detalJson.getString("text"));
                        list.add(dataItemList);
                    }
                }
                // Hands the finished list to the main-thread handler, which alone swaps it in.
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
        beginTransaction.remove(ChangeZiFragment.this);
        beginTransaction.commit();
    }

    /**
     * There are eleven entries. The prompt shares key 8 with 行书, so picking it acts the same as
     * picking 行书. Every key is sent as sort.
     */
    protected void initSpinnerFontSelect(Spinner spinner) {
        List<SpinnerPair> spinnerPairs = new ArrayList<>();
        spinnerPairs.add(new SpinnerPair("8", "选择字体"));
        spinnerPairs.add(new SpinnerPair("8", "行书"));
        spinnerPairs.add(new SpinnerPair("9", "楷书"));
        spinnerPairs.add(new SpinnerPair("7", "草书"));
        spinnerPairs.add(new SpinnerPair("1", "章草"));
        spinnerPairs.add(new SpinnerPair("6", "隶书"));
        spinnerPairs.add(new SpinnerPair("4", "简牍"));
        spinnerPairs.add(new SpinnerPair("5", "魏碑"));
        spinnerPairs.add(new SpinnerPair("3", "小篆"));
        spinnerPairs.add(new SpinnerPair("2", "大篆"));
        spinnerPairs.add(new SpinnerPair("12", "篆刻"));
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
                SpinnerPair sp = (SpinnerPair) spFontSelect.getSelectedItem();
                String key = sp.getKey();
                // For example, with sort "8", picking 章草 sets sort to "1" and reloads. Picking
                // either 选择字体 or 行书 keeps "8" and sends nothing.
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
