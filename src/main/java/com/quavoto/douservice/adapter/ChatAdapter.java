/*
 * Backs the chat RecyclerView: it holds the messages, picks a left or right row layout per
 * message, and shows either a text bubble with tappable web links or a voice bubble. Long presses
 * on either bubble are reported through OnItemLongClick along with the last recorded touch-down.
 * Voice taps go to PlayService.play, and PlayService reports back through onStatusChanged, which
 * keeps the playing url and length and refreshes the affected rows so onBindViewHolder can show
 * the playing label.
 */
package com.quavoto.douservice.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavoto.douservice.R;
import com.quavoto.douservice.activity.BaseActivity;
import com.quavoto.douservice.activity.X5WebViewActivity;
import com.quavoto.douservice.entity.ChatEntity;
import com.quavoto.douservice.entity.UserInfo;
import com.quavoto.douservice.service.PlayService;
import com.quavoto.douservice.util.ImageUtil;
import com.quavoto.douservice.util.Utility;
import com.quavoto.douservice.view.LinkedCallBack;
import com.quavoto.douservice.view.LinkedTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 对话列表。list 的 0 位置是最新一条（列表倒序显示，0 在最下面）。
 * direction 1 是自己发的消息，显示在右边；其他是频道的消息，显示在左边，头像用频道 logo。
 * type 1 文字，网址可点击并在内置网页打开；type 2 语音，点击播放/停止，播放状态由 PlayService 通知。
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements PlayService.OnStatusChangedListener {

    private static final int VIEW_TYPE_LEFT = 0;
    private static final int VIEW_TYPE_RIGHT = 1;

    public interface OnItemLongClick {
        void onItemLongClick(View v, MotionEvent e, int position, ChatEntity entity);
    }

    private Context context;
    private String channelLogo;
    private List<ChatEntity> list = new ArrayList<>();
    private OnItemLongClick onItemLongClick;

    // 正在播放的语音 url 和时长（秒），没有播放时为 null
    private String playingUrl;
    /**
     * Reset to 0 whenever playingUrl is cleared; it appears only in the label of rows whose
     * content equals playingUrl.
     */
    private int playingLength;

    // 最近一次按下的触摸事件，长按时交给 listener 用来定位弹出菜单
    private MotionEvent lastDownEvent;

    // 文字消息里的网址在内置网页打开
    private LinkedCallBack linkedCallBack = new LinkedCallBack() {
        @Override
        public void onLinkClick(String url) {
            Intent intent = new Intent(context, X5WebViewActivity.class);
            intent.putExtra(BaseActivity.EXTRA_WEBVIEW_URL, url);
            intent.putExtra(BaseActivity.EXTRA_WEBVIEW_TITLE, "");
            intent.putExtra(BaseActivity.EXTRA_WEBVIEW_SHOW_RECEIVE_TITLE, true);
            context.startActivity(intent);
        }
    };

    public ChatAdapter(Context context, String channelLogo) {
        this.context = context;
        this.channelLogo = channelLogo;
    }

    public void setOnItemLongClick(OnItemLongClick onItemLongClick) {
        this.onItemLongClick = onItemLongClick;
    }

    /**
     * Returns the adapter's own list, not a copy; changes made through it bypass the notify calls,
     * so the view is not told about them.
     */
    public List<ChatEntity> getList() {
        return list;
    }

    public void add(int position, ChatEntity entity) {
        list.add(position, entity);
        notifyItemInserted(position);
    }

    /**
     * Appends after the current last item and reports the range from the old size. For example,
     * with 5 messages and 3 new ones, positions 5 to 7 are reported as inserted. Because index 0
     * is the newest, appended messages are older ones.
     */
    public void addAll(List<ChatEntity> entities) {
        int start = list.size();
        list.addAll(entities);
        notifyItemRangeInserted(start, entities.size());
    }

    public void addAll(int position, List<ChatEntity> entities) {
        list.addAll(position, entities);
        notifyItemRangeInserted(position, entities.size());
    }

    public void delete(int position) {
        list.remove(position);
        notifyItemRemoved(position);
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).getDirection() == 1 ? VIEW_TYPE_RIGHT : VIEW_TYPE_LEFT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == VIEW_TYPE_RIGHT ? R.layout.item_chat_right : R.layout.item_chat_left;
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        // Final so the listeners created here can ask the holder for its current adapter position
        // when an event arrives; a position captured now would go stale after inserts or removals.
        final ChatViewHolder holder = new ChatViewHolder(view);

        // 只记录按下的位置，不消费事件，点击和长按照常处理
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // The event handed to onTouch is reused after dispatch, so a copy is kept. The
                    // previous copy goes back to MotionEvent's pool before it is replaced.
                    if (lastDownEvent != null) {
                        lastDownEvent.recycle();
                    }
                    lastDownEvent = MotionEvent.obtain(event);
                }
                return false;
            }
        };
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION means the row is being removed or is not yet laid out after a data
                // change, so the press is ignored and not consumed.
                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }
                // 只有文字消息有弹出菜单，菜单关闭时再取消选中；语音不选中，免得一直变暗
                v.setSelected(list.get(position).getType() == 1);
                if (onItemLongClick != null) {
                    onItemLongClick.onItemLongClick(v, lastDownEvent, position, list.get(position));
                }
                // Returning true consumes the long press, so no click fires on release, and a
                // voice bubble does not start playing.
                return true;
            }
        };
        holder.tvText.setOnTouchListener(touchListener);
        holder.tvText.setOnLongClickListener(longClickListener);
        holder.tvVoice.setOnTouchListener(touchListener);
        holder.tvVoice.setOnLongClickListener(longClickListener);

        // 点击语音：播放，正在播放的再点一次停止
        holder.tvVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                ChatEntity entity = list.get(position);
                // Passes the audio url and the locally stored path. The playing label does not
                // change here; it changes when PlayService reports the new status.
                PlayService.play(context, entity.getContent(), entity.getLocal_audio_path());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ChatViewHolder holder = (ChatViewHolder) viewHolder;
        ChatEntity entity = list.get(position);

        if (getItemViewType(position) == VIEW_TYPE_RIGHT) {
            // 自己的消息用自己的头像，未登录时是默认头像
            UserInfo user = Utility.getUserInfo(context);
            ImageUtil.loadCircleImage(context, user == null ? null : user.getGravatar(), holder.ivAvatar);
        } else {
            ImageUtil.loadCircleImage(context, channelLogo, holder.ivAvatar);
        }

        // created_at 为秒
        holder.tvTime.setText(Utility.getFormatDate(entity.getCreated_at() * 1000, "MM-dd HH:mm"));

        // 复用的行可能还是长按时的选中状态
        holder.tvText.setSelected(false);
        holder.tvVoice.setSelected(false);

        if (entity.getType() == 2) {
            holder.tvText.setVisibility(View.GONE);
            holder.tvVoice.setVisibility(View.VISIBLE);
            // Only rows whose audio url equals playingUrl show the playing label with its length;
            // a null content never matches.
            if (entity.getContent() != null && entity.getContent().equals(playingUrl)) {
                holder.tvVoice.setText(context.getString(R.string.adapter_chat_voice_playing, playingLength));
            } else {
                holder.tvVoice.setText(R.string.adapter_chat_voice);
            }
        } else {
            holder.tvVoice.setVisibility(View.GONE);
            holder.tvText.setVisibility(View.VISIBLE);
            // Linkify comes after setText because it adds link spans to the text currently set,
            // and a later setText would drop them.
            holder.tvText.setText(entity.getContent());
            Linkify.addLinks(holder.tvText, Linkify.WEB_URLS);
            holder.tvText.interceptHyperLink(linkedCallBack);
        }
    }

    /**
     * PlayService 的播放状态变化：记下正在播放的 url，刷新新旧两个 url 的语音行。
     */
    @Override
    public void onStatusChanged(String newUrl, int status, int length) {
        // Read before playingUrl changes, so the row that stopped playing is refreshed too.
        String oldUrl = playingUrl;
        // A playing status takes over playingUrl whatever was playing before. Any other status
        // clears it only when the status is for the url currently playing, so a late stop for an
        // older url leaves the new one alone. For example, if A is playing and then B starts,
        // oldUrl is A and playingUrl is B, and the rows for both are refreshed.
        if (status == PlayService.STATUS_PLAYING) {
            playingUrl = newUrl;
            playingLength = length;
        } else if (TextUtils.equals(newUrl, playingUrl)) {
            playingUrl = null;
            playingLength = 0;
        }
        // Every voice message carrying either url is refreshed, since the same audio url can
        // appear in several messages.
        for (int i = 0; i < list.size(); i++) {
            String content = list.get(i).getContent();
            if (list.get(i).getType() == 2 && content != null
                    && (content.equals(oldUrl) || content.equals(playingUrl))) {
                notifyItemChanged(i);
            }
        }
    }

    private static class ChatViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvTime;
        LinkedTextView tvText;
        TextView tvVoice;

        ChatViewHolder(View itemView) {
            super(itemView);
            ivAvatar = (ImageView) itemView.findViewById(R.id.item_chat_avatar);
            tvTime = (TextView) itemView.findViewById(R.id.item_chat_time);
            tvText = (LinkedTextView) itemView.findViewById(R.id.item_chat_text);
            tvVoice = (TextView) itemView.findViewById(R.id.item_chat_voice);
        }
    }
}
