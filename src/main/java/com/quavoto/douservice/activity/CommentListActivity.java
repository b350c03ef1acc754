/*
 * Paged list of comments for one object, fetched from the server one page number at a time into a
 * shared list behind a CommentAdapter. Pull-to-refresh and the load-error retry reset page to 1
 * and re-enable load-more, while load-more increments page as long as hasMore holds. Each response
 * clears the list on page 1, appends its items, and either creates the adapter on the first
 * success or notifies it. The empty view is attached together with the adapter, so it can appear
 * only after a first successful response.
 */
package com.quavoto.douservice.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.R;
import com.quavoto.douservice.adapter.CommentAdapter;
import com.quavoto.douservice.entity.CommentEntity;
import com.quavoto.douservice.entity.CommentListEntity;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.http.exception.ApiException;
import com.quavoto.douservice.http.subscribers.SubscriberListener;
import com.quavoto.douservice.util.Utility;
import com.quavoto.douservice.view.SwipeListView;
import com.quavoto.douservice.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 评论列表
 */

public class CommentListActivity extends BaseActivity {

    @BindView(R.id.listView)
    SwipeListView listView;
    @BindView(R.id.rl_empty_view)
    RelativeLayout rl_empty_view;

    private CommentAdapter adapter;
    private List<CommentEntity> list = new ArrayList<>();
    private String object_id;
    private int listType;
    private boolean hasMore = true;
    private int page = 1;


    @Override
    protected int getContentLayout() {
        return R.layout.activity_comment_list;
    }

    @Override
    protected void onChildCreate(Bundle bundle) {
        initLoadError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page = 1;
                hasMore = true;
                listView.setPullLoadEnable(true);
                loadData();
            }
        });

        if (bundle != null) {
            // object_id from the bundle identifies whose comments are requested.
            object_id = bundle.getString(EXTRA_LIST_ID);
            listType = bundle.getInt(EXTRA_LIST_TYPE);
        }

        initTitleBar(LEFT_BACK, "评论列表", RIGHT_NONE);

        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                page = 1;
                hasMore = true;
                listView.setPullLoadEnable(true);
                loadData();
            }

            @Override
            public void onLoadMore() {
                // With hasMore false, the footer is stopped and disabled, and a toast reports that
                // there is no more data.
                if (hasMore) {
                    page ++;
                    loadData();
                } else {
                    Utility.shortToast(CommentListActivity.this, R.string.text_message_no_more_data);
                    listView.stopLoadMore();
                    listView.setPullLoadEnable(false);
                }
            }
        });

        loadData();
    }

    private void loadData(){
        // 加载所有评论
        Map<String, Object> params = new HashMap<>();
        params.put("object_id", object_id);
        params.put("page", page);
        // The request sends the current page, which callers set before calling; page 1 replaces
        // the list contents in onNext.
        ApiManager.getInstance().requestPost(CommentListActivity.this, Constant.URL_v1_COMMENT_LIST, CommentListEntity.class, params, new SubscriberListener<CommentListEntity>() {
            @Override
            public void onNext(CommentListEntity comments) {

                hideLoadError();

                if (comments != null ) {

                    // Compares the total count with the page size: with total_count 7 and
                    // page_size 10, load-more is disabled after this page. An empty items list
                    // also ends paging, but the footer stays enabled until the next load-more
                    // attempt disables it.
                    if (comments.getTotal_count() < comments.getPage_size()) {
                        hasMore = false;
                        listView.setPullLoadEnable(false);
                    }

                    if (page == 1) {
                        list.clear();
                    }

                    List<CommentEntity> newList =comments.getItems();
                    if (newList != null && newList.size() > 0) {
                        list.addAll(newList);
                    } else {
                        hasMore = false;
                    }

                    // The adapter holds this same list object, so later pages only need
                    // notifyDataSetChanged.
                    if (adapter == null) {
                        adapter = new CommentAdapter(CommentListActivity.this, list);
                        listView.setAdapter(adapter);
                        listView.setEmptyView(rl_empty_view);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    hasMore = false;
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                hasMore = false;
                listView.setPullLoadEnable(false);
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
