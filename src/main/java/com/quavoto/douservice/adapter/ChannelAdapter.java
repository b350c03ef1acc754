/*
 * Fills a list of chat channels, one row per ChannelItem showing its logo and name, and a tap on a
 * row opens ChatActivity for that channel. Rows are recycled through the ViewHolder kept in each
 * view's tag, and each bind rewires the row's click to the item now at that position.
 */
package com.quavoto.douservice.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavoto.douservice.R;
import com.quavoto.douservice.activity.BaseActivity;
import com.quavoto.douservice.activity.ChatActivity;
import com.quavoto.douservice.entity.ChannelItem;
import com.quavoto.douservice.util.ImageUtil;

import java.util.List;

/**
 * 客服频道列表：logo、名称和介绍，点击进入该频道的对话。
 */
public class ChannelAdapter extends BaseAdapter {

    private Context context;
    private List<ChannelItem> list;

    public ChannelAdapter(Context context, List<ChannelItem> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public ChannelItem getItem(int position) {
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
            // A new row is inflated only when no recycled view is offered; its child views are
            // looked up once and cached in the tag.
            convertView = View.inflate(context, R.layout.item_channel, null);
            holder = new ViewHolder();
            holder.ivLogo = (ImageView) convertView.findViewById(R.id.item_channel_logo);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_channel_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Declared final so the click listener below captures the channel bound now; rebinding a
        // recycled row sets a new listener, so a tap never opens the row's previous channel.
        final ChannelItem item = list.get(position);
        ImageUtil.loadImage(context, item.getLogo(), holder.ivLogo);
        holder.tvName.setText(item.getName());
        // 点击设在行上：列表带下拉刷新的头部，不用 OnItemClickListener
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChatActivity.class);
                // The chat screen gets the id, name, logo and background as extras, all read from
                // the tapped item.
                intent.putExtra(BaseActivity.EXTRA_CHANNEL_ID, item.getId());
                intent.putExtra(BaseActivity.EXTRA_CHANNEL_NAME, item.getName());
                intent.putExtra(BaseActivity.EXTRA_CHANNEL_LOGO, item.getLogo());
                intent.putExtra(BaseActivity.EXTRA_CHANNEL_BG, item.getBg());
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        ImageView ivLogo;
        TextView tvName;
    }
}
