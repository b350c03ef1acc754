/*
 * Shows a pull-to-refresh list of type 1 items with a title bar, a load-error view and an empty
 * view. Paging uses lid, the id of the last loaded item, as the cursor, and hasMore gates
 * load-more. Both are reset by refresh before every reload. A retry tap, a pull, the first showing
 * of the tab and each later showing all go through refresh. The first showing displays the loading
 * indicator and the others hide it.
 */
package com.quavoto.douservice.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.R;
import com.quavoto.douservice.adapter.HomeAdapter;
import com.quavoto.douservice.entity.HomeItem;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.http.exception.ApiException;
import com.quavoto.douservice.http.subscribers.SubscriberListener;
import com.quavoto.douservice.view.SwipeListView;
import com.quavoto.douservice.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tab01Fragment extends BaseFragment {

    @BindView(R.id.listView)
    SwipeListView listView;

    @BindView(R.id.rl_empty_view)
    RelativeLayout rl_empty_view;

    private HomeAdapter adapter;

    private List<HomeItem> list = new ArrayList<>();

    private boolean hasMore = true;

    // id of the last loaded item, used as the paging cursor
    private String lid = "";

    @Override
    protected int getContentLayout() {
        return R.layout.fragment_tab_01;
    }

    @Override
    protected void onChildCreate(Bundle savedInstanceState) {
        initTitleBar(LEFT_NONE, R.string.tab_text_01, RIGHT_NONE);
        initLoadError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh(false);
            }
        });

        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }

            @Override
            public void onLoadMore() {
                // An empty page sets hasMore to false; after that, load-more only stops the
                // spinner and disables itself, until a refresh turns it back on.
                if (hasMore) {
                    loadData(true);
                } else {
                    listView.stopLoadMore();
                    listView.setPullLoadEnable(false);
                }
            }
        });
    }

    /**
     * Resetting lid makes the next response count as a first page, so it replaces the list rather
     * than appending to it.
     */
    private void refresh(boolean hideLoading) {
        lid = "";
        hasMore = true;
        listView.setPullLoadEnable(true);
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

    private void loadData(boolean hideLoading) {
        Map params = new HashMap<>();
        params.put("lid", lid);
        params.put("type", 1);
        ApiManager.getInstance().requestGet(getContext(), hideLoading, Constant.URL_API_LIST, HomeItem[].class, params, new SubscriberListener<HomeItem[]>() {
            @Override
            public void onNext(HomeItem[] t) {
                // The load-error view is hidden on any successful response, even an empty one.
                hideLoadError();
                if (t != null && t.length > 0) {
                    // With an empty cursor the response is a first page and replaces the list.
                    // Otherwise it is appended, and the id of the last item becomes the next
                    // cursor.
                    if (TextUtils.isEmpty(lid)) {
                        list.clear();
                    }
                    list.addAll(Arrays.asList(t));
                    lid = list.get(list.size() - 1).getId();
                } else {
                    hasMore = false;
                    // An empty first page leaves nothing of the earlier list.
                    if (TextUtils.isEmpty(lid)) {
                        list.clear();
                    }
                }
                // The adapter is created on the first response even when the list is empty, so the
                // empty view is attached right away. The adapter keeps the same list, so later
                // responses only notify it.
                if (adapter == null) {
                    adapter = new HomeAdapter(getContext(), list, 1);
                    listView.setAdapter(adapter);
                    listView.setEmptyView(rl_empty_view);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(ApiException e) {
                // On failure both spinners are stopped. The list and cursor keep their earlier
                // values.
                super.onError(e);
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
