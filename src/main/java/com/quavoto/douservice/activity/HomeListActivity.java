/*
 * Shows a pull-to-refresh, load-more list of home items of one type, paged by the id of the last
 * item received. lid is the cursor: empty means the first page, and each non-empty page sets it to
 * the last item's id so the next request continues from there. hasMore stops load-more once a page
 * comes back empty or a request fails. Refresh and the load-error retry both reset lid and hasMore
 * and re-enable load-more. The adapter is created on the first non-empty page, and later pages
 * only notify it.
 */
package com.quavoto.douservice.activity;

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

public class HomeListActivity extends BaseActivity {

    @BindView(R.id.listView)
    SwipeListView listView;
    @BindView(R.id.rl_empty_view)
    RelativeLayout rl_empty_view;

    private List<HomeItem> list = new ArrayList<>();

    /**
     * Becomes false once a page is empty or a request fails; onLoadMore then stops instead of
     * requesting.
     */
    private boolean  hasMore = true;
    /**
     * Sent as the lid param. Empty asks for the first page and also tells onNext to replace the
     * list rather than append to it.
     */
    private String   lid     = "";
    private int      listType;
    private String   title;

    private HomeAdapter adapter;

    @Override
    protected int getContentLayout() {
        return R.layout.activity_home_list;
    }

    @Override
    protected void onChildCreate(Bundle bundle) {
        // The retry resets paging the same way pull-to-refresh does, so it always refetches the
        // first page.
        initLoadError(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lid = "";
                hasMore = true;
                listView.setPullLoadEnable(true);
                loadData();
            }
        });

        // listType and title come from the launch extras (BaseActivity passes
        // getIntent().getExtras()); without them, type 0 and the fallback title are used.
        if (bundle != null) {
            listType = bundle.getInt(EXTRA_LIST_TYPE);
            title = bundle.getString(EXTRA_LIST_TITLE);
        }

        if (!TextUtils.isEmpty(title)) {
            initTitleBar(LEFT_BACK, title, RIGHT_NONE);
        } else {
            initTitleBar(LEFT_BACK, "列表", RIGHT_NONE);
        }

        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                lid = "";
                hasMore = true;
                listView.setPullLoadEnable(true);
                loadData();
            }

            @Override
            public void onLoadMore() {
                // With hasMore false, the footer is stopped and disabled without sending a
                // request.
                if (hasMore) {
                    loadData();
                } else {
                    listView.stopLoadMore();
                    listView.setPullLoadEnable(false);
                }
            }
        });
        loadData();
    }

    private void loadData() {
        Map params = new HashMap<>();
        params.put("lid", lid);
        params.put("type", listType);
        ApiManager.getInstance().requestGet(this, Constant.URL_API_LIST, HomeItem[].class, params, new SubscriberListener<HomeItem[]>() {
            @Override
            public void onNext(HomeItem[] homeItems) {
                hideLoadError();
                if (homeItems != null && homeItems.length > 0) {
                    // Clearing only when lid is empty means refresh replaces the list while
                    // load-more appends. For example, a first page of 20 followed by a page of 10
                    // gives 30 items.
                    if (TextUtils.isEmpty(lid)) {
                        list.clear();
                    }
                    list.addAll(Arrays.asList(homeItems));
                    // The cursor becomes the id of the last item in the whole list, which after an
                    // append is the last item of this page.
                    lid = list.get(list.size() - 1).getId();
                    if (adapter == null) {
                        adapter = new HomeAdapter(HomeListActivity.this, list, listType);
                        listView.setAdapter(adapter);
                        // The empty view is attached together with the first adapter, so it only
                        // takes effect after a non-empty page has arrived.
                        listView.setEmptyView(rl_empty_view);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // An empty page ends paging; the next load-more pull then disables the footer
                    // through onLoadMore.
                    hasMore = false;
                    // An empty first page leaves nothing of the earlier list.
                    if (TextUtils.isEmpty(lid) && adapter != null) {
                        list.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                // A failure ends paging as well; only refresh or the retry button turns it back
                // on.
                hasMore = false;
                listView.setPullLoadEnable(false);
                listView.stopRefresh();
                listView.stopLoadMore();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                // Both indicators are stopped because either refresh or load-more may have started
                // this request.
                listView.stopRefresh();
                listView.stopLoadMore();
            }
        });
    }
}
