/*
 * Fills the home and category lists, one row per HomeItem showing its image and title. A tap on a
 * row passes the item and the adapter's type to BannerPagerAdapter.openItem, which decides what to
 * open.
 */
package com.quavoto.douservice.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavoto.douservice.R;
import com.quavoto.douservice.entity.HomeItem;
import com.quavoto.douservice.util.ImageUtil;

import java.util.List;

/**
 * 首页及分类列表：每行一张图片和标题，点击后按 jump_type 打开，和轮播图一样。
 */
public class HomeAdapter extends BaseAdapter {

    private Context context;
    private List<HomeItem> list;
    /**
     * Stored as given and used only as an argument to BannerPagerAdapter.openItem.
     */
    private int type;

    public HomeAdapter(Context context, List<HomeItem> list, int type) {
        this.context = context;
        this.list = list;
        this.type = type;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown.
        return list == null ? 0 : list.size();
    }

    @Override
    public HomeItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated only when no recycled view is offered; the child views are found once and
            // cached in the tag.
            convertView = View.inflate(context, R.layout.item_home_list, null);
            holder = new ViewHolder();
            holder.ivImage = (ImageView) convertView.findViewById(R.id.item_home_image);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.item_home_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so the click listener captures this row's item; rebinding a recycled row sets a
        // fresh listener for its new item.
        final HomeItem item = list.get(position);
        ImageUtil.loadImage(context, item.getImage(), holder.ivImage);
        holder.tvTitle.setText(item.getTitle());
        // 点击设在行上：列表放在滚动控件里且带头部，不用 OnItemClickListener
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BannerPagerAdapter.openItem(context, item, type);
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        ImageView ivImage;
        TextView tvTitle;
    }
}
