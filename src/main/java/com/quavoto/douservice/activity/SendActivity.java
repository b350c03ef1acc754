/*
 * A full-screen message input that closes itself after a successful send, when the soft keyboard
 * hides, or when a touch reaches the activity itself. A user who is not logged in is sent to the
 * login screen, and this screen finishes. Sending posts the trimmed text, saves the returned
 * ChatEntity through DbUtil and posts it on EventBus before finishing.
 */
package com.quavoto.douservice.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.R;
import com.quavoto.douservice.entity.ChatEntity;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.http.exception.ApiException;
import com.quavoto.douservice.http.subscribers.SubscriberListener;
import com.quavoto.douservice.util.DbUtil;
import com.quavoto.douservice.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class SendActivity extends BaseActivity implements View.OnLayoutChangeListener {

    @BindView(R.id.rl_root)
    RelativeLayout rl_root;
    @BindView(R.id.et_comment)
    EditText etComment;
    @BindView(R.id.tv_send)
    TextView tv_send;
    /**
     * A third of the screen height, the smallest change in the root's bottom edge counted as the
     * keyboard opening or closing; on a 1920-pixel screen it is 640.
     */
    private int keyHeight;

    private String channel_id;

    private boolean isSending = false;

    @Override
    protected int getContentLayout() {
        return R.layout.activity_comment;
    }

    @Override
    protected void onChildCreate(Bundle bundle) {
        // Without a bundle or the key, channel_id stays null and send leaves it out.
        if (bundle != null) {
            channel_id = bundle.getString(EXTRA_CHANNEL_ID);
        }
        // 屏幕高度
        int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        // 弹起的view为了适应屏幕的变化,我们得找个参数,这里我用来屏幕高度的1/3
        keyHeight = screenHeight / 3;


        etComment.setHint(R.string.text_hint_chat_content);

        //一定记得将这个监听加到最外层的布局
        rl_root.addOnLayoutChangeListener(this);
        if (!Utility.isLogin(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // The window fills the screen, so the root layout and its layout listener span the whole
        // display.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        tv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = etComment.getText().toString().trim();
                // Text of only spaces trims to empty and is rejected with a toast.
                if (TextUtils.isEmpty(content)) {
                    shortToast(R.string.text_message_chat_content_empty);
                } else {
                    send(content);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch not consumed by a child view closes the screen.
        onBackPressed();
        return true;
    }

    private void send(String content) {
        // isSending is reset only on error, because success always finishes the activity.
        if (isSending) {
            return;
        }
        isSending = true;

        Map<String, Object> params = new HashMap<>();
        // Every message carries the fixed values 1 for type and 1 for direction.
        params.put("type", 1);
        params.put("direction", 1);
        params.put("content", content);
        if (!TextUtils.isEmpty(channel_id)) {
            params.put("channel_id", channel_id);
        }
        ApiManager.getInstance().requestPost(this, Constant.URL_API_SEND_MESSAGE,
                ChatEntity.class, params, new SubscriberListener<ChatEntity>() {
                    @Override
                    public void onNext(ChatEntity t) {
                        // A null result still finishes the activity, but nothing is saved or
                        // posted and no result is set.
                        if (t != null) {
                            DbUtil.getChatService().save(t);
                            EventBus.getDefault().post(t);
                            SendActivity.this.setResult(Activity.RESULT_OK);
                        }
                        finish();
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        isSending = false;
                    }
                });
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Zero bottoms are skipped, which covers the first layout pass. For example, a bottom
        // falling from 1920 to 1100 shrinks by 820, over 640, and is only logged; moving back from
        // 1100 to 1920 closes the screen.
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight)) {
            Utility.log("监听到软件盘弹起");
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight)) {
            Utility.log("监听到软件盘关闭");
            onBackPressed();
        }
    }
}
