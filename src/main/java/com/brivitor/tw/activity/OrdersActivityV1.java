/*
 * Shows the user's orders from the server as a paged list that grows through a load-more footer,
 * with pull-to-refresh turned off. onCreate shows the loading panel and calls loadOrders 400 ms
 * later. Each reply is parsed with Gson in the request callback, and a worker thread passes the
 * page's rows through the Handler as message 333 so the adapter appends them on the main thread.
 * The load-more listener and the request callbacks share pageNumber, hasMore and loadingMore: the
 * listener moves to the next page before a request, and the error paths step back when rows are
 * already shown. showLoading, showEmpty and showList switch the overlay between spinner, message
 * with retry button, and hidden.
 */
package com.brivitor.tw.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.adapter.OrderListAdapter;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.bean.OrderBean;
import com.brivitor.tw.util.NetworkUtil;
import com.brivitor.tw.util.ToastUtil;
import com.brivitor.tw.manager.WrapContentLinearLayoutManager;
import com.brivitor.tw.widget.loadinganimation.AVLoadingIndicatorView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class OrdersActivityV1 extends BaseActivity {
    private RecyclerView ordersList;
    private OrderListAdapter adapter;
    private ImageView backButton;
    private SmartRefreshLayout refreshLayout;
    /**
     * Created in onCreate before initList passes it to the adapter; on error or failure its size
     * decides between a toast and the empty panel.
     */
    protected List<OrderBean.ResultInfoBean.OrderListBean> orders;
    private AVLoadingIndicatorView loadingIndicator;
    protected RelativeLayout loadView;
    protected ImageView loadIcon;
    protected TextView loadText, emptyText, loadButton;
    private View avView;
    /**
     * Cleared once the page just loaded equals the server's totalPage; after that, load-more only
     * closes the footer and shows the no-more-data toast.
     */
    private boolean hasMore = true;
    /**
     * 1-based page number, sent to the server as a string. Load-more raises it before the request,
     * and errors lower it again when rows are already shown, so the next attempt asks for the same
     * page.
     */
    private int pageNumber = 1;
    /**
     * Blocks a second load-more while one request is running; every request callback resets it,
     * and so does the no-more-data path.
     */
    private boolean loadingMore = false;
    DensityUtil densityHelper = new DensityUtil();
    /**
     * Message 333 carries a page of orders from the worker thread in loadOrders. Message 444 shows
     * the no-more-data toast. onDestroy sets this field to null, so every sender checks it first.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 333:
                    List<OrderBean.ResultInfoBean.OrderListBean> respResult = (List<OrderBean.ResultInfoBean.OrderListBean>) msg.obj;
                    if (adapter != null) {
                        adapter.addOrders(respResult);
                        // For example, if page 1 comes back with an empty list, the count is still
                        // 0 after the append and the empty panel with the no-order text appears.
                        if (adapter.getOrders().size() == 0) {
                            showEmpty(getResources().getString(R.string.no_order));
                        }
                    }
                    break;
                case 444:
                    ToastUtil.showToast(OrdersActivityV1.this, getResources().getString(R.string.no_more_data));
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Turns each successful reply's JSON text into an OrderBean.
     */
    Gson gson = new GsonBuilder().serializeNulls().create();

    public static Intent createIntent(Context context) {
        return new Intent(context, OrdersActivityV1.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        orders = new ArrayList<>();
        backButton = (ImageView) findViewById(R.id.iv_back);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refresh_layout);
        // Rows can only be added by pulling the footer up: auto load-more and refresh are off, and
        // the footer is 65 dp tall.
        refreshLayout.setEnableLoadmore(true);
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableAutoLoadmore(false);
        refreshLayout.setFooterHeightPx(densityHelper.dip2px(65.0F));
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.icon_view);
        ordersList = (RecyclerView) findViewById(R.id.list_orders);
        // The adapter has to exist before any reply arrives, because the 333 handler appends to
        // it.
        initList();
        loadView = (RelativeLayout) findViewById(R.id.load_view);
        loadText = (TextView) findViewById(R.id.load_tv);
        emptyText = (TextView) findViewById(R.id.load_tv2);
        loadIcon = (ImageView) findViewById(R.id.icon_load);
        loadButton = (TextView) findViewById(R.id.load_button);
        avView = findViewById(R.id.avLayout);
        // Retry from the empty panel: shows the spinner, then after 500 ms asks again for the
        // current pageNumber.
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();
                if (loadButton != null) {
                    loadButton.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            loadingIndicator.setIndicatorColor(getResources().getColor(R.color.toolbar_title));
                            loadOrders();
                        }
                    }, 500);
                }

            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // Example with hasMore false: the footer closes after 500 ms, toast 444 fires at
                // the same moment, and loadingMore is reset straight away because no request is
                // made.
                if (!loadingMore) {
                    loadingMore = true;
                    if (hasMore) {
                        // Moved forward before the request; onErrorCode and onFailure move it back
                        // when rows are already on screen.
                        pageNumber++;
                        loadOrders();
                    } else {
                        refreshLayout.finishLoadmore(500);
                        if (handler != null) {
                            handler.sendEmptyMessageDelayed(444, 500);
                        }
                        loadingMore = false;
                    }
                }
            }
        });
        showLoading();
        // The first request starts 400 ms after the loading panel is shown.
        loadView.postDelayed(new Runnable() {

            @Override
            public void run() {
                loadOrders();
            }
        }, 400);
    }


    /**
     * Does nothing unless the core views were found. Shows the spinner and loading text, and hides
     * the icon, retry button and empty text.
     */
    private void showLoading() {
        if (ordersList != null && loadIcon != null && loadText != null && loadView != null && loadButton != null) {
            if (avView != null) {
                avView.setVisibility(View.VISIBLE);
            }
            if (loadingIndicator != null) {
                loadingIndicator.show();
            }
            loadText.setVisibility(View.VISIBLE);
            loadIcon.setVisibility(View.GONE);
            loadButton.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            loadView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests pageNumber and routes the reply to the three callbacks below. Nothing is sent while
     * the inherited context is null.
     */
    private void loadOrders() {
        if (context != null ) {
            loadingIndicator.setIndicatorColor(getResources().getColor(R.color.toolbar_title));
            ServerApi.getInstance().getOrders(context, pageNumber + "", new ApiRequest(createTime, "get orders") {
                @Override
                public void onSuccess(JSONObject responseObj) {
                    super.onSuccess(responseObj);
                    // Every successful reply first hides the overlay, closes a running footer and
                    // clears loadingMore, before the reply is checked.
                    showList();
                    if (refreshLayout != null && refreshLayout.isLoading() ) {
                        refreshLayout.finishLoadmore();
                    }
                    loadingMore = false;
                    if (BriviTor.verboseLog) Log.d("orders", responseObj.toJSONString());
                    if (isResponseValid(this) && orders != null) {
                        final OrderBean orderBean = gson.fromJson(responseObj.toString(), OrderBean.class);
                        if (null != responseObj && responseObj.getJSONObject("resultInfo") != null) {
                            // fastjson's getIntValue returns 0 when the key is missing.
                            int totalPage = responseObj.getJSONObject("resultInfo").getIntValue("totalPage");
                            if (BriviTor.verboseLog)
                                Log.d("orders", "totalPage" + totalPage);
                            // Plain equality test. For example, with totalPage 3, hasMore turns
                            // false once page 3 arrives, and later pulls only show toast 444.
                            if (pageNumber == totalPage) {
                                hasMore = false;
                            }
                            if (orderBean != null) {
                                // The rows reach the adapter only through message 333 on the main
                                // thread; this thread just clears old rows on page 1 and sends the
                                // message.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (orderBean.getResultInfo() != null) {
                                            // On page 1 the old rows are dropped before the new
                                            // page is appended; only the list is cleared here, the
                                            // append on the main thread tells the list view.
                                            if (pageNumber == 1) {
                                                try {
                                                    adapter.getOrders().clear();
                                                } catch (Exception e) {
                                                }
                                            }
                                            // Read once: onDestroy may set the field to null
                                            // between a check and its use.
                                            Handler target = handler;
                                            if (target != null) {
                                                Message msg = new Message();
                                                msg.what = 333;
                                                msg.obj = orderBean.getResultInfo().getOrderList();
                                                target.sendMessage(msg);
                                            }

                                        }
                                    }
                                }).start();
                            }
                        } else if (orders.size() == 0) {
                            // No resultInfo and nothing loaded yet, so the empty panel replaces
                            // the spinner.
                            showEmpty(getResources().getString(R.string.no_order));
                        }
                    }
                }

                @Override
                public void onErrorCode(JSONObject errorObj) {
                    super.onErrorCode(errorObj);
                    if (refreshLayout != null && refreshLayout.isLoading()) {
                        refreshLayout.finishLoadmore();
                    }
                    loadingMore = false;
                    // When NetworkUtil reports a session problem, the user is sent to
                    // LoginActivity and this screen closes.
                    if (NetworkUtil.handleSessionResult(OrdersActivityV1.this, errorObj)) {
                        launchActivity(LoginActivity.newIntent(OrdersActivityV1.this));
                        finish();
                    } else {
                        // With rows already on screen, the page is stepped back and the server's
                        // resultInfo text is shown as a toast. With nothing loaded, the same text
                        // appears in the empty panel with its retry button.
                        if (orders != null && orders.size() > 0) {
                            pageNumber--;
                            ToastUtil.showToast(OrdersActivityV1.this, errorObj.getString("resultInfo"));
                        } else {
                            showEmpty(errorObj.getString("resultInfo"));
                        }

                    }
                }

                @Override
                public void onFailure(String error) {
                    super.onFailure(error);
                    if (refreshLayout != null && refreshLayout.isLoading()) {
                        refreshLayout.finishLoadmore();
                    }
                    loadingMore = false;
                    if (BriviTor.verboseLog)
                        Log.d("orders", error);

                    // Same split as for error codes: a toast when rows exist, otherwise the empty
                    // panel with the access-failed text.
                    if (orders != null && orders.size() > 0) {
                        pageNumber--;
                        ToastUtil.showToast(OrdersActivityV1.this, getResources().getString(R.string.connect_to_server_fail));
                    } else {
                        showEmpty(getResources().getString(R.string.access_service_failed));
                    }
                }
            });
        }
    }

    /**
     * Shows icon, message and retry button over the list. The touch listener returns true, so it
     * consumes touches and the list underneath gets none while the panel is up.
     */
    private void showEmpty(String text) {
        if (ordersList != null && loadIcon != null && loadText != null && loadView != null
                && loadButton != null && emptyText != null) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (loadingIndicator != null) {
                loadingIndicator.hide();
            }
            if (avView != null) {
                avView.setVisibility(View.GONE);
            }
            ordersList.setVisibility(View.VISIBLE);
            loadView.setVisibility(View.VISIBLE);
            loadIcon.setVisibility(View.VISIBLE);
            loadText.setVisibility(View.GONE);
            emptyText.setText(text);
            emptyText.setVisibility(View.VISIBLE);
            loadButton.setVisibility(View.VISIBLE);
            loadView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Vertical WrapContentLinearLayoutManager with the default item animator; the adapter gets the
     * shared orders list and createTime.
     */
    private void initList() {
        adapter = new OrderListAdapter(this, orders, createTime);
        ordersList.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        ordersList.setItemAnimator(new DefaultItemAnimator());
        ordersList.setAdapter(adapter);

    }

    /**
     * Hides the spinner and overlay. Its touch listener returns false, so touches are not
     * consumed.
     */
    public void showList() {
        if (ordersList != null && loadView != null) {
            if (loadingIndicator != null) {
                loadingIndicator.hide();
            }
            loadView.setVisibility(View.GONE);
            ordersList.setVisibility(View.VISIBLE);
            loadView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    loadingIndicator.setIndicatorColor(getResources().getColor(R.color.toolbar_title));
                    return false;
                }
            });
        }
    }


    /**
     * Removes pending messages, including a delayed 444, and sets the field to null. A worker
     * thread that reads the field after this sees null and drops its page.
     */
    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }


}
