/*
 * Fills a comment list, one row per CommentEntity with the author's round avatar, name, time and
 * text. Rows are recycled through the ViewHolder kept in each view's tag. A comment without a user
 * falls back to the default avatar and the anonymous label.
 */
package com.quavoto.douservice.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavoto.douservice.R;
import com.quavoto.douservice.entity.CommentEntity;
import com.quavoto.douservice.entity.UserInfo;
import com.quavoto.douservice.util.ImageUtil;
import com.quavoto.douservice.util.Utility;

import java.util.List;

/**
 * 评论列表：作者头像、昵称、时间和内容。
 */
public class CommentAdapter extends BaseAdapter {

    private Context context;
    private List<CommentEntity> list;

    public CommentAdapter(Context context, List<CommentEntity> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public CommentEntity getItem(int position) {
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
            // Inflated only when no recycled view is offered; the four child views are found once
            // and cached in the tag.
            convertView = View.inflate(context, R.layout.item_comment, null);
            holder = new ViewHolder();
            holder.ivAvatar = (ImageView) convertView.findViewById(R.id.item_comment_avatar);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_comment_name);
            holder.tvTime = (TextView) convertView.findViewById(R.id.item_comment_time);
            holder.tvContent = (TextView) convertView.findViewById(R.id.item_comment_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CommentEntity comment = list.get(position);
        UserInfo user = comment.getUser();
        // Missing user info gives null values here instead of an exception, and both nulls are
        // handled below.
        String gravatar = user == null ? null : user.getGravatar();
        String nickname = user == null ? null : user.getNickname();

        // 没有头像时显示默认头像
        ImageUtil.loadCircleImage(context, gravatar, holder.ivAvatar);
        // An empty nickname is treated like a missing one, so both show the anonymous label.
        if (TextUtils.isEmpty(nickname)) {
            holder.tvName.setText(R.string.adapter_anonymous_user);
        } else {
            holder.tvName.setText(nickname);
        }
        // created_at 为秒
        holder.tvTime.setText(Utility.getFormatDate(comment.getCreated_at() * 1000, "yyyy-MM-dd HH:mm"));
        holder.tvContent.setText(comment.getContent());
        return convertView;
    }

    private static class ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvTime;
        TextView tvContent;
    }
}
