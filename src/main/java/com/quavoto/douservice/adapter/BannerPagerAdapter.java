/*
 * Supplies banner pages for a ViewPager, one image page per HomeItem, each sized to the window
 * width with a height of five ninths of it and loaded through ImageUtil as a rounded image. A tap
 * on a page hands its item to openItem. openItem logs the tap and then opens the external browser,
 * the article screen or the in-app web view, chosen by the item's jump_type. The list is kept by
 * reference.
 */
package com.quavoto.douservice.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavoto.douservice.R;
import com.quavoto.douservice.activity.ArticledDetailActivity;
import com.quavoto.douservice.activity.BaseActivity;
import com.quavoto.douservice.activity.X5WebViewActivity;
import com.quavoto.douservice.entity.HomeItem;
import com.quavoto.douservice.util.ImageUtil;
import com.quavoto.douservice.util.Utility;

import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {

    private Context context;
    private List<HomeItem> list;
    private int w, h, type;

    public BannerPagerAdapter(Context context, List<HomeItem> list, int type) {
        this.type = type;
        this.list = list;
        this.context = context;
        this.w = Utility.getWindowWidth(context);
        // Integer math truncates, so a 1080 pixel wide window gives 1080 * 5 / 9 = 600 pixels of
        // height.
        this.h = w * 5 / 9;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the pager shows no pages instead of failing.
        return list == null ? 0 : list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity check is enough
        // here.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = View.inflate(context, R.layout.item_banner_pager, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_icon);

        final HomeItem item = list.get(position);
        // The cast needs iv_icon's parent in item_banner_pager to be a RelativeLayout; the size is
        // set on the existing params before the page is added, so it takes effect at layout.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        param.width = w;
        param.height = h;
        ImageUtil.loadRoundImage(context, item.getImage(), imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // item is captured per page, so each banner opens its own entry with the adapter's
                // type.
                openItem(context, item, type);
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view that instantiateItem returned for this position.
        container.removeView((View) object);
    }

    /**
     * Opens a HomeItem's target by its jump_type; type is sent as extra_list_type. Shared by the
     * banner pages and HomeAdapter's rows.
     */
    public static void openItem(Context context, HomeItem item, int type) {
        int jump_type = item.getJump_type();
        // The log is sent for every jump_type, before routing, including browser opens.
        BaseActivity.postCommonLog(context,item.getUid(), jump_type);
        // 3: open in external browser, 1: inner article, otherwise in-app web view
        if (jump_type == 3) {
            // This path passes only the URL; none of the extras below are sent.
            Utility.openExplore(context, item.getUrl());
        } else {
            Intent intent = new Intent();
            if (jump_type == 1) {
                intent.setClass(context, ArticledDetailActivity.class);
            } else {
                intent.setClass(context, X5WebViewActivity.class);
            }
            // Both in-app screens receive the same extras, and the flag for showing a received
            // title is always false.
            intent.putExtra(BaseActivity.EXTRA_LIST_ID, item.getId());
            intent.putExtra(BaseActivity.EXTRA_LIST_TYPE, type);
            intent.putExtra(BaseActivity.EXTRA_WEBVIEW_URL, item.getUrl());
            intent.putExtra(BaseActivity.EXTRA_WEBVIEW_TITLE, item.getTitle());
            intent.putExtra(BaseActivity.EXTRA_WEBVIEW_SHOW_RECEIVE_TITLE, false);
            context.startActivity(intent);
        }
    }
}
