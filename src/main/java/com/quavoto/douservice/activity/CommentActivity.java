/*
 * Full-screen comment input for one object, opened with an object id, a module type and an
 * optional draft. A user who is not logged in is sent to LoginActivity, and this screen finishes
 * at once. Leaving by back, or by a touch that reaches the activity, returns the trimmed text as a
 * draft with RESULT_OK. A successful post returns the created comment under
 * RESULT_CODE_COMMENT_DONE, and isSending blocks duplicate posts until an error allows a retry.
 */
package com.quavoto.douservice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.R;
import com.quavoto.douservice.entity.CommentEntity;
import com.quavoto.douservice.entity.UserInfo;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.http.exception.ApiException;
import com.quavoto.douservice.http.subscribers.SubscriberListener;
import com.quavoto.douservice.util.Utility;

import java.util.HashMap;
import java.util.Map;

/**
 * 发表评论
 */

public class CommentActivity extends BaseActivity {

    @BindView(R.id.et_comment)
    EditText etComment;
    @BindView(R.id.tv_send)
    TextView tv_send;

    private String id;
    private int type;
    private boolean isSending = false;
    private String defText;


    @Override
    protected int getContentLayout() {
        return R.layout.activity_comment;
    }

    @Override
    protected void onChildCreate(Bundle bundle) {

        if (!Utility.isLogin(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            Window window = this.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            Intent intent = getIntent();
            defText = intent.getStringExtra(EXTRA_COMMENT_DEF_CONTENT);
            // A draft handed back earlier is restored, with the cursor placed at its end.
            if (!TextUtils.isEmpty(defText)) {
                etComment.setText(defText);
                etComment.setSelection(defText.length());
            }

            id = intent.getStringExtra(EXTRA_LIST_ID);
            // type is sent as module_id and id as object_id; type defaults to 0 when the extra is
            // missing.
            type = intent.getIntExtra(EXTRA_LIST_TYPE, 0);


            tv_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Whitespace-only input counts as empty, so it only shows a toast and sends
                    // nothing.
                    String content = etComment.getText().toString().trim();
                    if (TextUtils.isEmpty(content)) {
                        shortToast(R.string.text_message_comment_content_empty);
                    } else {
                        send(content);
                    }

                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        beforeFinish();

        super.onBackPressed();
        overridePendingTransition(R.anim.out_to_bottom, R.anim.out_to_bottom);
    }

    /**
     * Stores the trimmed input as the result even when it is empty, in which case an empty string
     * is returned.
     */
    private void beforeFinish(){
        // 返回当前输入的内容
        String content = etComment.getText().toString().trim();
        Intent intent = new Intent();
        intent.putExtra(EXTRA_COMMENT_DEF_CONTENT, content);
        setResult(RESULT_OK, intent);
    }

    /**
     * Touch events not consumed by a child view land here, such as taps outside the input. Any
     * such event saves the draft and closes the screen, and returning true consumes it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        beforeFinish();

        finish();
        overridePendingTransition(R.anim.out_to_bottom, R.anim.out_to_bottom);
        return true;
    }

    /**
     * isSending is cleared only in onError; after a success the activity finishes, so the flag
     * stays set.
     */
    private void send (String content) {
        if (isSending) {
            return;
        }
        isSending = true;

        Map<String, Object> params = new HashMap<>();
        params.put("module_id", type);
        params.put("object_id", id);
        params.put("content", content);

        ApiManager.getInstance().requestPost(this, false, Constant.URL_v1_COMMENT, CommentEntity.class, params, new SubscriberListener<CommentEntity>() {
            @Override
            public void onNext(CommentEntity comment) {
                shortToast(R.string.text_message_comment_success);

                Intent intent = new Intent();
                UserInfo data = Utility.getUserInfo(CommentActivity.this);
                // When a user is stored locally, it replaces whatever user the response comment
                // carried.
                if (data != null) {
                    comment.setUser(data);
                }
                intent.putExtra(EXTRA_COMMENT, comment);
                // RESULT_CODE_COMMENT_DONE marks a posted comment, apart from the RESULT_OK for a
                // draft.
                setResult(RESULT_CODE_COMMENT_DONE, intent);
                finish();
                overridePendingTransition(R.anim.out_to_bottom, R.anim.out_to_bottom);
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                isSending = false;
            }
        });
    }
}
