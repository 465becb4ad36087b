/*
 * Shows the signed-in user's payment orders in a list. onCreate builds the views, then the adapter
 * and the handler, then sends the "pay_orders" request. That order matters because the response
 * callback posts its results through the handler. A successful reply is parsed into OrderItem
 * objects and passed to the handler, which replaces the adapter's data. Error replies, parse
 * failures and network failures are shown as toasts on the UI thread, and every outcome hides the
 * loading indicator.
 */
package com.midato.dictionary.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseViewHolder;
import com.midato.dictionary.R;
import com.midato.dictionary.model.entity.OrderItem;
import com.midato.dictionary.util.LoadingUtil;
import com.midato.dictionary.utils.HttpCallback;
import com.midato.dictionary.utils.V2Api;
import com.midato.dictionary.view.base.NewBaseRecyclerAdapter;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

public class OrderListActivity extends AppCompatActivity {

    private RecyclerView rclOrderList;
    private ImageView ivBack;
    /**
     * Starts with an empty list, so rows appear only after handleMessage calls setNewData.
     */
    private NewBaseRecyclerAdapter<OrderItem> orderAdapter;
    /**
     * Created in onCreate, so it is bound to the main thread's looper and handleMessage runs on
     * the UI thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_list);
        initViews();
        initAdapter();
        queryOrders();
    }

    private void initViews() {
        ivBack = findViewById(R.id.iv_back);
        rclOrderList = findViewById(R.id.rcl_order_list);

        ivBack.setOnClickListener(v -> finish());

        rclOrderList.setLayoutManager(new LinearLayoutManager(this));
    }

    private void initAdapter() {
        orderAdapter = new NewBaseRecyclerAdapter<OrderItem>(new ArrayList<OrderItem>(), R.layout.item_order_list) {
            @Override
            protected void convert(BaseViewHolder helper, OrderItem item) {
                super.convert(helper, item);
                helper.setText(R.id.tv_price, item.getPrice());
                helper.setText(R.id.tv_pay_at, item.getPayAt());
                helper.setText(R.id.tv_order_no, item.getOrderNo());
            }
        };

        rclOrderList.setAdapter(orderAdapter);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A payload that is not an ArrayList skips setNewData, but the loading indicator
                // is still hidden.
                if (msg.obj instanceof ArrayList) {
                    ArrayList<OrderItem> items = (ArrayList<OrderItem>) msg.obj;
                    // Replaces the data rather than appending to it, so an empty result clears the
                    // list.
                    orderAdapter.setNewData(items);
                }
                LoadingUtil.hide();
            }
        };
    }

    /** 查询订单列表。 */
    private void queryOrders() {
        try {
            // 发请求前确认有 v2 令牌，未登录则直接关掉页面
            if (!V2Api.isLogin(this)) {
                LoadingUtil.hide();
                Log.w("OrderListActivity", "未登录（无 v2 令牌）→ 不请求订单");
                Toast.makeText(this, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            LoadingUtil.show(OrderListActivity.this);

            // Sends the request with no form fields. The callbacks are not assumed to run on the
            // UI thread, so all UI work goes through the handler or runOnUiThread.
            V2Api.postFormCompat(OrderListActivity.this, "pay_orders", null, new HttpCallback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Reading the body consumes it. A body that is not a JSON object throws,
                        // and the catch below handles it.
                        JSONObject jsonObject = JSON.parseObject(response.body().string());
                        int code = jsonObject.getIntValue("code");

                        if (code == 0) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            // A missing data object or list is treated as no orders and still sent
                            // to the handler as an empty list.
                            JSONArray list = data == null ? null : data.getJSONArray("list");
                            ArrayList<OrderItem> orderItems = new ArrayList<>();

                            if (list != null) {
                                for (int i = 0; i < list.size(); i++) {
                                    JSONObject orderJson = list.getJSONObject(i);
                                    OrderItem item = new OrderItem();
                                    // Each field is read as a string and is null when its key is
                                    // absent.
                                    item.setPrice(orderJson.getString("price"));
                                    item.setPayAt(orderJson.getString("pay_at"));
                                    item.setOrderNo(orderJson.getString("order_no"));
                                    orderItems.add(item);
                                }
                            }

                            Message msg = handler.obtainMessage();
                            msg.obj = orderItems;
                            msg.sendToTarget();
                        } else {
                            // 后端业务错误码：拿 msg 给用户 Toast 并记日志
                            String cloudMsg = jsonObject.getString("msg");
                            // An absent or empty msg falls back to a generic failure text.
                            final String errorMsg = (cloudMsg == null || cloudMsg.length() == 0)
                                    ? "获取支付记录失败" : cloudMsg;
                            Log.e("OrderListActivity", "pay_orders 失败 code=" + code + " msg=" + errorMsg);
                            runOnUiThread(() -> {
                                LoadingUtil.hide();
                                Toast.makeText(OrderListActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                                // 401 且仍未登录就关掉页面
                                if (code == 401 && !V2Api.isLogin(OrderListActivity.this)) {
                                    finish();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Covers parsing and field-access errors inside onResponse, such as an
                        // element of list that is not an object.
                        Log.e("OrderListActivity", "解析订单数据失败", e);
                        runOnUiThread(() -> {
                            LoadingUtil.hide();
                            Toast.makeText(OrderListActivity.this, "获取支付记录失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("OrderListActivity", "获取支付记录失败（网络）", e);
                    runOnUiThread(() -> {
                        LoadingUtil.hide();
                        Toast.makeText(OrderListActivity.this, "网络连接失败，请检查网络", Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown while checking the login or starting the request. This
            // code runs on the UI thread, so it shows the toast directly.
            Log.e("OrderListActivity", "查询支付记录异常", e);
            LoadingUtil.hide();
            Toast.makeText(OrderListActivity.this, "获取支付记录失败", Toast.LENGTH_SHORT).show();
        }
    }
}
