/*
 * Shows a pull-to-refresh list of channels that pages by page number through a POST request, with
 * a load-error view and an empty view. Once the adapter exists, list is shared with it and is
 * refilled in place. Whether another page exists is decided from each response's page_size. The
 * list reloads from page 1 on a pull, a retry tap, each showing of the tab, and an EventBus string
 * equal to the refresh-channel message.
 */
package com.quavoto.douservice.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.R;
import com.quavoto.douservice.activity.BaseActivity;
import com.quavoto.douservice.adapter.ChannelAdapter;
import com.quavoto.douservice.entity.ChannelItem;
import com.quavoto.douservice.entity.ChannelListEntity;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.http.exception.ApiException;
import com.quavoto.douservice.http.subscribers.SubscriberListener;
import com.quavoto.douservice.view.SwipeListView;
import com.quavoto.douservice.view.xlistview.XListView;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class Tab02Fragment extends BaseFragment {

    @BindView(R.id.listView)
    SwipeListView listView;

    @BindView(R.id.rl_empty_view)
    RelativeLayout rl_empty_view;

    @BindView(R.id.webView)
    WebView webView;

    private ChannelAdapter adapter;

    private List<ChannelItem> list = new ArrayList<>();

    private boolean hasMore = true;

    /**
     * Page numbers start at 1. A page of 1 or less makes the next response replace the list rather
     * than append to it.
     */
    private int page = 1;

    @Override
    protected int getContentLayout() {
        return R.layout.fragment_tab_02;
    }

    @Override
    protected void onChildCreate(Bundle savedInstanceState) {
        initTitleBar(LEFT_NONE, R.string.tab_text_02, RIGHT_NONE);
        // Registered here and unregistered in onDestroy, so onEvent only runs while the fragment
        // is alive.
        EventBus.getDefault().register(this);
        initLoadError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh(false);
            }
        });

        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // A pull only resets the page. Load-more is switched back on by the response,
                // through setPullLoadEnable(hasMore).
                page = 1;
                loadData(true);
            }

            @Override
            public void onLoadMore() {
                if (hasMore) {
                    // The page number goes up before the request is sent; a failed request puts it
                    // back, so the next pull asks for the same page again.
                    page++;
                    loadData(true);
                } else {
                    listView.stopLoadMore();
                    listView.setPullLoadEnable(false);
                }
            }
        });
    }

    private void refresh(boolean hideLoading) {
        page = 1;
        loadData(hideLoading);
    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
        refresh(false);
    }

    @Override
    protected void onUserVisible() {
        super.onUserVisible();
        refresh(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(String msg) {
        // Every String posted on the default bus reaches this method, but only the refresh-channel
        // message reloads the list.
        if (BaseActivity.EVENT_BUS_MESSAGE_REFRESH_CHANNEL.equals(msg)) {
            refresh(true);
        }
    }

    private void loadData(boolean hideLoading) {
        Map params = new HashMap<>();
        params.put("page", page);
        ApiManager.getInstance().requestPost(getContext(), hideLoading, Constant.URL_API_CHANNEL_LIST, ChannelListEntity.class, params, new SubscriberListener<ChannelListEntity>() {
            @Override
            public void onNext(ChannelListEntity t) {
                hideLoadError();
                // A null response or a null item list leaves the list as it was and ends paging.
                if (t != null && t.getItems() != null) {
                    List<ChannelItem> items = t.getItems();
                    // For page 1 the list is cleared before the new items are added, so a refresh
                    // with an empty result leaves the list empty.
                    if (page <= 1) {
                        list.clear();
                    }
                    if (items != null && items.size() > 0) {
                        list.addAll(items);
                    }

                    // Paging continues while the server returns a full page of page_size items; a
                    // shorter page ends paging.
                    if (items != null && items.size() >= t.getPage_size()) {
                        hasMore = true;
                    } else {
                        hasMore = false;
                    }
                } else {
                    hasMore = false;
                }
                // Load-more is enabled or disabled after every successful response. For example,
                // with a page_size of 10, a reply of 10 items keeps it on and a reply of 7 turns
                // it off.
                listView.setPullLoadEnable(hasMore);

                // The adapter is built on the first response so the empty view is attached even
                // when there are no channels.
                if (adapter == null) {
                    adapter = new ChannelAdapter(getContext(), list);
                    listView.setAdapter(adapter);
                    listView.setEmptyView(rl_empty_view);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                // Any failed request shows the load-error view, whose retry tap reloads from page
                // 1.
                showLoadError();
                if (page > 1) page--;
                listView.stopRefresh();
                listView.stopLoadMore();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                listView.stopRefresh();
                listView.stopLoadMore();
            }
        });
    }
}
