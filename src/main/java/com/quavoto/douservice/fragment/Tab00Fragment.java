/*
 * Builds the home tab inside an XScrollView from one inflated layout holding three sections: a
 * banner pager of type 6 items, up to four category images from the type list, and a recommended
 * list of type 1 items. Each section has its own request. All three requests run on create, and
 * again on every refresh from a pull or from onUserVisible. Each request stops the refresh spinner
 * when it completes or fails. The recommended list pages by id: lid carries the last loaded item's
 * id into the next request, and hasMore gates load-more. Both are reset by refresh. The click
 * listener reads typeList to choose which category list to open.
 */
package com.quavoto.douservice.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.R;
import com.quavoto.douservice.activity.BaseActivity;
import com.quavoto.douservice.activity.HomeListActivity;
import com.quavoto.douservice.adapter.BannerPagerAdapter;
import com.quavoto.douservice.adapter.HomeAdapter;
import com.quavoto.douservice.entity.HomeItem;
import com.quavoto.douservice.entity.HomeListTypeEntity;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.http.exception.ApiException;
import com.quavoto.douservice.http.subscribers.SubscriberListener;
import com.quavoto.douservice.util.ImageUtil;
import com.quavoto.douservice.util.Utility;
import com.quavoto.douservice.view.viewpager.AutoScrollViewPager;
import com.quavoto.douservice.view.viewpager.CirclePageIndicator;
import com.quavoto.douservice.view.viewpagertransformer.ScaleInTransformer;
import com.quavoto.douservice.view.xlistview.XScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tab00Fragment extends BaseFragment {

    @BindView(R.id.scroll_view)
    XScrollView scrollView;

    private ImageView iv_00, iv_01, iv_02, iv_03;
    private RelativeLayout rl_banner;
    private AutoScrollViewPager viewPager;
    private CirclePageIndicator indicator;
    private HomeAdapter homeAdapter;
    private BannerPagerAdapter adapter;
    private ListView listView;
    private LinearLayout ll_recommend;

    private LinearLayout ll_type_list;

    private HomeIconListener iconClickListener;


    /**
     * Filled in place by loadBanner. The BannerPagerAdapter keeps a reference to this list, so
     * later banner responses only need a notify.
     */
    private List<HomeItem> banner = new ArrayList<>();

    /**
     * Handed to HomeAdapter when the adapter is created, so every later change to this list is
     * followed by notifyDataSetChanged.
     */
    private List<HomeItem> list = new ArrayList<>();

    /**
     * Position 0 to 3 of this list backs iv_00 to iv_03, both for the image shown and for the
     * category opened on a tap.
     */
    private List<HomeListTypeEntity> typeList = new ArrayList<>();

    private boolean hasMore = true;

    // id of the last loaded item, used as the paging cursor
    private String lid = "";

    @Override
    protected int getContentLayout() {
        return R.layout.fragment_tab_00;
    }

    @Override
    protected void onChildCreate(Bundle savedInstanceState) {
        // The views are inflated here without a parent and looked up by id before being handed to
        // the scroll view below, so every field set here is ready before any request returns.
        View contentView = View.inflate(getContext(), R.layout.layout_content_fragment00, null);
        ll_recommend = (LinearLayout) contentView.findViewById(R.id.ll_recommend);
        ll_type_list = (LinearLayout) contentView.findViewById(R.id.ll_type_list);
        listView = (ListView) contentView.findViewById(R.id.listView);
        iv_00 = (ImageView) contentView.findViewById(R.id.iv_00);
        iv_01 = (ImageView) contentView.findViewById(R.id.iv_01);
        iv_02 = (ImageView) contentView.findViewById(R.id.iv_02);
        iv_03 = (ImageView) contentView.findViewById(R.id.iv_03);
        iconClickListener = new HomeIconListener();
        iv_00.setOnClickListener(iconClickListener);
        iv_01.setOnClickListener(iconClickListener);
        iv_02.setOnClickListener(iconClickListener);
        iv_03.setOnClickListener(iconClickListener);

        rl_banner = (RelativeLayout) contentView.findViewById(R.id.rl_banner);
        viewPager = (AutoScrollViewPager) contentView.findViewById(R.id.viewPager);
        indicator = (CirclePageIndicator) contentView.findViewById(R.id.indicator);

        scrollView.setView(contentView);
        scrollView.setIXScrollViewListener(new XScrollView.IXScrollViewListener() {
            @Override
            public void onRefresh() {
                refresh();
            }

            @Override
            public void onLoadMore() {
                // Once a page comes back empty, further pulls only stop the spinner and disable
                // load-more, until a refresh re-enables it and resets hasMore.
                if (hasMore) {
                    loadData(true);
                } else {
                    scrollView.stopLoadMore();
                    scrollView.setPullLoadEnable(false);
                }
            }
        });

        int windowWidth = Utility.getWindowWidth(getContext());

        // The banner is 30dp narrower than the window and keeps a 9:5 ratio. For example, with a
        // 1080px window and dp2px(30) returning 90, the width is 990 and the height is 990 * 5 / 9
        // = 550.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        p.width = windowWidth - Utility.dp2px(getContext(), 30);
        p.height = p.width * 5 / 9;

        viewPager.setPageMargin(20);
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageTransformer(true, new ScaleInTransformer());
        viewPager.setInterval(3000);
        viewPager.setAutoScrollDurationFactor(4);

        // Two icons share each row after 45dp of spacing, and each icon is 2:3 high. For example,
        // with a 1080px window and dp2px(45) returning 135, the size is 945 / 2 = 472 and the
        // height is 472 * 2 / 3 = 314, both by integer division.
        int size = (windowWidth - Utility.dp2px(getContext(), 45)) / 2;
        int height = size * 2 / 3;
        LinearLayout.LayoutParams params0 = (LinearLayout.LayoutParams) iv_00.getLayoutParams();
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) iv_01.getLayoutParams();
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) iv_02.getLayoutParams();
        LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) iv_03.getLayoutParams();
        params0.width = size;
        params0.height = height;
        params1.width = size;
        params1.height = height;
        params2.width = size;
        params2.height = height;
        params3.width = size;
        params3.height = height;

        // The first list load passes false so the loading indicator is shown. Later loads pass
        // true.
        loadBanner();
        loadData(false);
        loadListType();

    }

    @Override
    protected void onUserVisible() {
        super.onUserVisible();
        refresh();
    }

    /**
     * Clearing lid before loadData makes the response count as a first page, so it replaces the
     * list rather than appending to it. Load-more is turned back on here because an empty page may
     * have switched it off.
     */
    private void refresh() {
        lid = "";
        hasMore = true;
        scrollView.setPullLoadEnable(true);
        loadBanner();
        loadData(true);
        loadListType();
    }

    /**
     * Asks the list endpoint for type 6 items with the loading indicator hidden.
     */
    private void loadBanner() {
        Map params = new HashMap<>();
        params.put("type", 6);
        ApiManager.getInstance().requestGet(getContext(), true, Constant.URL_API_LIST, HomeItem[].class, params, new SubscriberListener<HomeItem[]>() {
            @Override
            public void onNext(HomeItem[] t) {
                if (t != null && t.length > 0) {
                    banner.clear();
                    banner.addAll(Arrays.asList(t));
                    rl_banner.setVisibility(View.VISIBLE);
                    // The adapter, auto-scroll and indicator are set up only on the first
                    // non-empty response. After that, the shared banner list is refilled and the
                    // adapter notified.
                    if (adapter == null) {
                        adapter = new BannerPagerAdapter(getContext(), banner, 6);
                        viewPager.setAdapter(adapter);
                        viewPager.startAutoScroll();
                        indicator.setViewPager(viewPager);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // An empty response only hides the banner area. Items from an earlier response
                    // stay in the banner list.
                    rl_banner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                // All three requests stop the same refresh spinner, so it stops as soon as the
                // first of them ends.
                scrollView.stopRefresh();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                scrollView.stopRefresh();
            }
        });

    }

    private void bindTypeList() {
        // iv_01 to iv_03 are hidden first and then shown again only for the positions that have a
        // type. For example, two types show iv_00 and iv_01 and leave iv_02 and iv_03 gone. iv_00
        // is shown whenever the list is not empty.
        if (typeList != null && typeList.size() > 0) {
            iv_01.setVisibility(View.GONE);
            iv_02.setVisibility(View.GONE);
            iv_03.setVisibility(View.GONE);
            ImageUtil.loadImage(getContext(), typeList.get(0).getImage(), iv_00);
            if (typeList.size() > 1) {
                ImageUtil.loadImage(getContext(), typeList.get(1).getImage(), iv_01);
                iv_01.setVisibility(View.VISIBLE);
            }
            if (typeList.size() > 2) {
                ImageUtil.loadImage(getContext(), typeList.get(2).getImage(), iv_02);
                iv_02.setVisibility(View.VISIBLE);
            }
            if (typeList.size() > 3) {
                ImageUtil.loadImage(getContext(), typeList.get(3).getImage(), iv_03);
                iv_03.setVisibility(View.VISIBLE);
            }
            ll_type_list.setVisibility(View.VISIBLE);
        } else {
            ll_type_list.setVisibility(View.GONE);
        }
    }

    private void loadListType() {
        Map<String, String> params = new HashMap<>();
        // The type list is requested with no parameters. A non-empty reply replaces typeList
        // before it is bound to the images.
        ApiManager.getInstance().requestGet(getContext(), true, Constant.URL_API_TYPE_LIST, HomeListTypeEntity[].class, params, new SubscriberListener<HomeListTypeEntity[]>() {
            @Override
            public void onNext(HomeListTypeEntity[] t) {
                if (t != null && t.length > 0) {
                    typeList.clear();
                    typeList.addAll(Arrays.asList(t));
                    bindTypeList();
                } else {
                    ll_type_list.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                scrollView.stopRefresh();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                scrollView.stopRefresh();
            }
        });
    }

    /**
     * Sends the lid cursor with type 1. An empty lid asks for the first page.
     */
    private void loadData(boolean hideLoading) {
        Map params = new HashMap<>();
        params.put("lid", lid);
        params.put("type", 1);
        ApiManager.getInstance().requestGet(getContext(), hideLoading, Constant.URL_API_LIST, HomeItem[].class, params, new SubscriberListener<HomeItem[]>() {
            @Override
            public void onNext(HomeItem[] t) {
                if (t != null && t.length > 0) {
                    // A first page, where lid is empty, replaces the list. Later pages append to
                    // it.
                    if (TextUtils.isEmpty(lid)) {
                        list.clear();
                    }
                    list.addAll(Arrays.asList(t));
                    // The id of the last item becomes the cursor. For example, after a first page
                    // ending with id "42", the next load-more sends lid "42".
                    lid = list.get(list.size() - 1).getId();
                    if (homeAdapter == null) {
                        homeAdapter = new HomeAdapter(getContext(), list, 1);
                        listView.setAdapter(homeAdapter);
                    } else {
                        homeAdapter.notifyDataSetChanged();
                    }
                } else {
                    // An empty page ends paging until the next refresh; an empty first page also
                    // leaves nothing of the earlier list.
                    hasMore = false;
                    if (TextUtils.isEmpty(lid) && homeAdapter != null) {
                        list.clear();
                        homeAdapter.notifyDataSetChanged();
                    }
                }

                // The recommended section is shown only while the list holds items, whether this
                // response added items or not.
                if (list == null || list.size() == 0) {
                    ll_recommend.setVisibility(View.GONE);
                } else {
                    ll_recommend.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                scrollView.stopRefresh();
                scrollView.stopLoadMore();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                scrollView.stopRefresh();
                scrollView.stopLoadMore();
            }
        });
    }

    /**
     * Opens HomeListActivity for the tapped category image, passing that type's id and name as
     * extras.
     */
    private class HomeIconListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(getContext(), HomeListActivity.class);
            int index = -1;
            switch (view.getId()) {
                case R.id.iv_00:
                    index = 0;
                    break;
                case R.id.iv_01:
                    index = 1;
                    break;
                case R.id.iv_02:
                    index = 2;
                    break;
                case R.id.iv_03:
                    index = 3;
                    break;
            }

            // A tap on an image whose type has not been loaded does nothing, because the index
            // must be below typeList's size.
            if (index >= 0 && typeList != null && typeList.size() > index) {
                i.putExtra(BaseActivity.EXTRA_LIST_TYPE, typeList.get(index).getId());
                i.putExtra(BaseActivity.EXTRA_LIST_TITLE, typeList.get(index).getName());
                startActivity(i);
            }
        }
    }

}
