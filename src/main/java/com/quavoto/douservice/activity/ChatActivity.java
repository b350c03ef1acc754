/*
 * Shows one channel's chat history, with the newest message at the bottom, and keeps it current.
 * Local history comes from DbUtil's chat service in pages of PAGE_SIZE keyed by created_at, and
 * swipe-to-refresh pulls in older pages. A Handler polls the server every MESSAGE_REQUEST_PERIOD,
 * saves any new messages to the database and then prepends the newer rows read back from it.
 * EventBus posts add single messages or clear the list, and a long-press popup offers copy and,
 * for the user's own messages, delete. The EventBus and play-status registrations made in
 * onChildCreate are undone in onDestroy, which also stops polling and PlayService.
 */
package com.quavoto.douservice.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.MyApplication;
import com.quavoto.douservice.R;
import com.quavoto.douservice.adapter.ChatAdapter;
import com.quavoto.douservice.download.DownLoadObserver;
import com.quavoto.douservice.download.DownloadInfo;
import com.quavoto.douservice.download.DownloadManager;
import com.quavoto.douservice.entity.ChatEntity;
import com.quavoto.douservice.entity.ChatListEntity;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.http.subscribers.SubscriberListener;
import com.quavoto.douservice.service.PlayService;
import com.quavoto.douservice.util.DbUtil;
import com.quavoto.douservice.util.Utility;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Description: 对话详情
 */
public class ChatActivity extends BaseActivity {

    /**
     * Rows per local page; a page that returns fewer rows than this marks the local history as
     * exhausted.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Handler what-code for one server poll; onDestroy removes pending messages with this code to
     * end the poll loop.
     */
    private static final int MESSAGE_REQUEST = 100;
    /**
     * Poll interval in milliseconds (10 s), used to reschedule after each poll; the first poll
     * runs 500 ms after creation instead.
     */
    private static final int MESSAGE_REQUEST_PERIOD = 10 * 1000;

    @BindView(R.id.iv_bg)
    ImageView iv_bg;
    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.rl_send)
    RelativeLayout rlSend;
    @BindView(R.id.tv_send)
    TextView tvSend;


    private String channel_logo;
    private String channel_id;
    private String channel_name;
    private String channel_bg;

    private LinearLayoutManager layoutManager;
    private ChatAdapter adapter;
    /**
     * hasMore stops swipe-to-refresh from reading older pages once a short or empty page has come
     * back; isLoading blocks a second refresh while one is running.
     */
    private boolean hasMore = true;
    private boolean isLoading = false;


    @Override
    protected int getContentLayout() {
        return R.layout.activity_chat;
    }


    @Override
    protected void onChildCreate(Bundle bundle) {

        // With no bundle, channel_id stays null, so the local queries get a null channel and
        // requestChatList sends no request.
        if (bundle != null) {
            channel_logo = bundle.getString(EXTRA_CHANNEL_LOGO);
            channel_id = bundle.getString(EXTRA_CHANNEL_ID);
            channel_name = bundle.getString(EXTRA_CHANNEL_NAME);
            channel_bg = bundle.getString(EXTRA_CHANNEL_BG);

            if (!TextUtils.isEmpty(channel_bg)) {
                Glide.with(this)
                    .load(channel_bg)
                    .centerCrop()
                    .into(iv_bg);
            }
        }

        if (TextUtils.isEmpty(channel_name)) {
            initTitleBar(LEFT_BACK, "客服", RIGHT_NONE);
        } else {
            initTitleBar(LEFT_BACK, channel_name,
                RIGHT_NONE);
        }

        EventBus.getDefault().register(this);

        swipeRefreshLayout.setColorSchemeResources(R.color.theme_color);
        // The reversed layout puts adapter position 0 at the bottom, so index 0 of the adapter
        // list is the newest message and the last index is the oldest; paging, prepending and
        // scrollToPosition(0) below all depend on that order.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A pull loads the next older page; when nothing is left or a load is running,
                // only the spinner is stopped. loadChatList runs synchronously and clears
                // isLoading itself.
                if (!hasMore || isLoading) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                } else {
                    isLoading = true;
                }

                loadChatList();
            }
        });

        adapter = new ChatAdapter(this, channel_logo);
        recyclerView.setAdapter(adapter);

        // 长按listener
        adapter.setOnItemLongClick(new ChatAdapter.OnItemLongClick() {
            @Override
            public void onItemLongClick(View v, MotionEvent e, int position, ChatEntity entity) {
                // Only type 1 entries get the popup. The raw screen coordinates of the touch are
                // stored for showPopWindow; without a MotionEvent, the midpoint of the view's
                // left/right and top/bottom bounds is used instead.
                if (entity.getType() == 1) {
                    if (e != null) {
                        mRawX = e.getRawX();
                        mRawY = e.getRawY();
                    } else {
                        mRawX = (v.getLeft() + v.getRight()) / 2;
                        mRawY = (v.getTop() + v.getBottom()) / 2;
                    }
                    Utility.log("================onItemLongClick mRawX = " + mRawX + " mRawY = " + mRawY);

                    showPopWindow(v, entity);
                }
            }
        });

        // Shows the first local page before the first server poll fires.
        loadChatList();

        // 延时后开始轮询，获取是否收到管理员消息
        handler.sendEmptyMessageDelayed(MESSAGE_REQUEST, 500);
        MyApplication.getInstance().addPlayOnStatusChangedListener(adapter);
    }

    /**
     * mRawX and mRawY carry the long-press point from the listener into showPopWindow.
     */
    private TextView tv_copy, tv_edit, tv_delete;
    private float mRawX, mRawY;
    private PopupWindow mPopupWindow;
    private View mPopContentView;

    /**
     * Positions the shared popup at the last long-press point. The views and window are created
     * once and reused; click listeners are set again on every show so they hold the current
     * entity.
     */
    private void showPopWindow(View v, ChatEntity entity) {
        if (mPopContentView == null) {
            mPopContentView = View.inflate(ChatActivity.this, R.layout.layout_popup_menu, null);
        }
        if (tv_copy == null) {
            tv_copy = (TextView) mPopContentView.findViewById(R.id.tv_copy);
        }
        if (tv_edit == null) {
            tv_edit = (TextView) mPopContentView.findViewById(R.id.tv_edit);
        }
        if (tv_delete == null) {
            tv_delete = (TextView) mPopContentView.findViewById(R.id.tv_delete);
        }

        if (entity.getDirection() != 1) {  // 只有删除自己的消息
            tv_delete.setVisibility(View.GONE);
        } else {
            tv_delete.setVisibility(View.VISIBLE);
        }

        //2、获取布局的宽和高
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measuring with UNSPECIFIED specs gives the content's natural size before it is shown,
        // and the placement math below needs that size.
        mPopContentView.measure(w, h);
        int viewWidth = mPopContentView.getMeasuredWidth();
        int viewHeight = mPopContentView.getMeasuredHeight();

        //3、计算在生成x,y坐标、popup样式
        int screenWidth = Utility.getWindowWidth(getWindow().getDecorView().getContext());
        int screenHeight = Utility.getWindowHeight(getWindow().getDecorView().getContext());

        if (mPopupWindow == null) {
            // The window width stays at the width measured on the first show, because the window
            // is created only once.
            mPopupWindow = new PopupWindow(mPopContentView, viewWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());// 要为popWindow设置一个背景才有效

        int offX = 20, offY = 20;
        float x = mRawX, y = mRawY;

        // The popup opens toward the screen centre. Example: a 1080×1920 screen, a 300×200 popup
        // and a press at (800, 1500). Since 800 > 540, x = 800 − 300 − 20 = 480; since 1500 ≥ 640,
        // y = 1500 − 200 = 1300 (right-bottom, where offY is not subtracted). A press in the top
        // third keeps y at the press point, so the popup opens downward.
        if (mRawX <= screenWidth / 2) {
           x = mRawX + offX;

            if (mRawY < screenHeight / 3) {
                // 左上
                y = mRawY;
                mPopupWindow.setAnimationStyle(R.style.pop_anim_left_top);
            } else {
                // 左下
                y = mRawY - viewHeight - offY;
                mPopupWindow.setAnimationStyle(R.style.pop_anim_left_bottom);
            }
        } else {
            x = mRawX - viewWidth - offX;

            if (mRawY < screenHeight / 3) {
                // 右上
                y = mRawY;
                mPopupWindow.setAnimationStyle(R.style.pop_anim_right_top);
            } else {
                // 右下
                y = mRawY - viewHeight;
                mPopupWindow.setAnimationStyle(R.style.pop_anim_right_bottom);
            }
        }
        // With NO_GRAVITY, x and y are taken as offsets from the top-left of the decor view's
        // window.
        mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY, (int) x, (int) y);

        // The listeners are replaced on every show so they capture this call's entity; delete
        // dismisses the popup first and then sends the server request.
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                deleteMessage(entity);
            }
        });

        tv_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                Utility.copyContent(ChatActivity.this, entity.getContent());
                Utility.shortToast(ChatActivity.this, "已复制");
            }
        });
        // Clears the selected state of the long-pressed view when the popup closes, whether by a
        // menu action or by an outside touch.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                v.setSelected(false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        // 移除handler
        handler.removeMessages(MESSAGE_REQUEST);

        stopService(new Intent(this, PlayService.class));
        MyApplication.getInstance().removePlayOnStatusChangedListener(adapter);
    }

    /**
     * Receives every posted object. A ChatEntity is inserted at position 0, the newest slot at the
     * bottom of the reversed list. A String equal to EVENT_BUS_CLEAR_CHAT empties the adapter, and
     * other objects are ignored.
     */
    @Subscribe
    public void onEvent(Object object) {
        if (object instanceof ChatEntity) {
            ChatEntity chat = (ChatEntity) object;
            adapter.add(0, chat);
            recyclerView.scrollToPosition(0);

        } else if (object instanceof String) {
            if (EVENT_BUS_CLEAR_CHAT.equals(object.toString())) {
                Utility.log("====清除聊天记录：");
                adapter.clear();
            }
        }
    }

    @OnClick(R.id.tv_send)
    public void onClick() {
        // Messages are composed in SendActivity for this channel; the result is not read here,
        // because onActivityResult only calls super.
        Intent intent = new Intent(ChatActivity.this, SendActivity.class);
        intent.putExtra(EXTRA_CHANNEL_ID, channel_id);
        startActivityForResult(intent, 1000);
    }

    /**
     * Loads one page of local history. With an empty adapter, it queries below Long.MAX_VALUE to
     * get the newest PAGE_SIZE rows. Otherwise, it bounds the query by the created_at of the
     * oldest shown item (the last index) and appends the older page at the end, which shows at the
     * top. hasMore is first set back to true and then turned false by any short page, e.g. 7 rows
     * with PAGE_SIZE 10.
     */
    private void loadChatList(){
        hasMore = true;
        List<ChatEntity> list = null;

        // 拿到列表第一页最后一条的时间加载下一页数据
        int len = adapter.getItemCount();
        if (len == 0) {
            Utility.log("====第一次拉取本地聊天记录：channel_id " + channel_id );
            list = DbUtil.getChatService().getChatList(ChatActivity.this, Long.MAX_VALUE, PAGE_SIZE, channel_id);

            // 判断是否有更多的数据
            if (list == null || list.size() < PAGE_SIZE) {
                hasMore = false;
            }

            if (list != null && list.size() > 0) {
                // filter
                filterList(list);

                adapter.addAll(list);
                recyclerView.scrollToPosition(0);
            }
        } else {
            long lastTime = adapter.getList().get(len - 1).getCreated_at();
            Utility.log("====翻页拉取本地聊天记录：lastTime " + lastTime);


            List<ChatEntity> newList = DbUtil.getChatService().getChatList(ChatActivity.this, lastTime, PAGE_SIZE, channel_id);

            if (newList != null && newList.size() > 0) {
                // 判断是否有更多的数据
                if (newList.size() < PAGE_SIZE) {
                    hasMore = false;
                }
                adapter.addAll(len, newList);
                recyclerView.smoothScrollBy(0, Utility.dp2px(ChatActivity.this, -50));
            } else {
                hasMore = false;
            }
        }

        // Both paths end the refresh spinner and release the isLoading guard set in onRefresh.
        swipeRefreshLayout.setRefreshing(false);
        isLoading = false;

        Utility.log("====本地聊天记录：" + new Gson().toJson(list));
    }

    /**
     * Polls the server for this channel's messages and sends nothing without a channel_id.
     * Non-empty results go through filterList and are saved to the database before loadNewChatList
     * shows them, so the list displays rows read back from the database, not the response items.
     */
    private void requestChatList(){
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(channel_id)) {
            params.put("channel_id", channel_id);

            // 拉取聊天列表
            ApiManager.getInstance().requestPost(this, true, Constant.URL_API_MESSAGE_LIST, ChatListEntity.class, params, new SubscriberListener<ChatListEntity>() {
                @Override
                public void onNext(ChatListEntity chatList) {
                    if (chatList != null && chatList.getItems() != null) {

                        final List<ChatEntity> list = chatList.getItems();
                        Utility.log("收到新消息 " + new Gson().toJson(list));

                        // 有消息才进行保存
                        if (list.size() > 0) {
                            // filter
                            filterList(list);

                            DbUtil.getChatService().saveChatList(list);
                            // 更新列表
                            loadNewChatList();
                        }
                    }
                }

                @Override
                public void onCompleted() {
                    super.onCompleted();
                }
            });
        }
    }

    /**
     * Prepares type 2 (voice) entries in place. A content that fails Utility.isValidUrl turns the
     * entry into type 1. Otherwise the entry gets the download path for its URL, and a download
     * starts only when no file exists there yet. The download is asynchronous and its callbacks
     * only log, so an entry can be shown before its file exists.
     */
    private void filterList(List<ChatEntity> list){
        // filter
        if (list != null && list.size() != 0) {
            for (ChatEntity chat : list) {

                // 语音消息
                if (chat.getType() == 2) {
                    final String url = chat.getContent();
                    if (!Utility.isValidUrl(url)) {
                        chat.setType(1);
                        continue;
                    }
                    String path = DownloadManager.getDownloadPath(url);
                    chat.setLocal_audio_path(path);
                    Utility.log("======= 检测到语音消息，下载到本地 path: " + path);

                    // 本地没有文件时开启下载
                    File file = new File(path);
                    if (!file.exists()) {
                        DownloadManager.getInstance().download(ChatActivity.this, url, new DownLoadObserver() {
                            @Override
                            public void onNext(DownloadInfo downloadInfo) {
                                Utility.log("======= onNext downloadInfo: " + new Gson().toJson(downloadInfo));
                            }

                            @Override
                            public void onError(Throwable e) {
                                Utility.log("======= onError e: " + e.getMessage());
                            }

                            @Override
                            public void onCompleted() {
                                Utility.log("======= 下载成功 url: " + url);
                            }
                        });
                    } else {
                        Utility.log("======= 检测到语音消息，文件已存在 path: " + path);
                    }
                }
            }
        }
    }

    /**
     * Each MESSAGE_REQUEST runs one asynchronous request and schedules the next tick
     * MESSAGE_REQUEST_PERIOD later, so a slow response does not delay polling. The loop runs until
     * onDestroy removes the pending message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_REQUEST) {
                requestChatList();
                Utility.log("handleMessage 延时加载");
                this.sendEmptyMessageDelayed(MESSAGE_REQUEST, MESSAGE_REQUEST_PERIOD);
            }
        }
    };

    /**
     * Passes the created_at of the newest shown item (index 0), or 0 when the list is empty, to
     * getNewChatList. Whatever comes back is inserted at the front, and the list scrolls to the
     * newest row.
     */
    private void loadNewChatList() {
        // 拿到列表第一页0位置的时间加载下最新页面的数据
        int len = adapter.getItemCount();
        long time = 0l;
        if (len > 0) {
            time = adapter.getList().get(0).getCreated_at();
        }
        List<ChatEntity> list = DbUtil.getChatService().getNewChatList(ChatActivity.this, time, channel_id);

        if (list != null && list.size() > 0) {
            adapter.addAll(0, list);
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Entries without a server uid are ignored; the uid is sent as the id parameter.
     */
    private void deleteMessage(final ChatEntity chat){
        if (chat != null && !TextUtils.isEmpty(chat.getUid())) {

            Map<String, String> params = new HashMap<>();
            params.put("id", chat.getUid());

            ApiManager.getInstance().requestPost(this, true, Constant.URL_API_MESSAGE_DELETE, Object.class, params, new SubscriberListener<Object>() {
                @Override
                public void onNext(Object object) {

                    // The local row and the list item are removed only after the server accepts;
                    // the item is found again, since a poll may have moved it since the long-press.
                    DbUtil.getChatService().delete(chat);
                    int index = adapter.getList().indexOf(chat);
                    if (index >= 0) adapter.delete(index);
                }

                @Override
                public void onCompleted() {
                    super.onCompleted();
                }
            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
