/*
 * Collects a feedback text, with a live character count, plus an optional picture, and posts them
 * to the feedback endpoint. The right title-bar button routes through onClick. If a picture was
 * picked, it is uploaded first and the returned URL is sent with the text; otherwise the text goes
 * alone. Picking runs through selectSinglePicture and returns in onActivityResult, which stores
 * the path and shows it in the add-image view. On success the screen toasts and goes back.
 */
package com.quavoto.douservice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.R;
import com.quavoto.douservice.glide.GlideRoundTransform;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.http.exception.ApiException;
import com.quavoto.douservice.http.subscribers.SubscriberListener;
import com.quavoto.douservice.util.Utility;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedBackActivity extends BaseActivity {

    /**
     * Shown as the upper bound in the counter text, next to the typed length.
     */
    private static final int MAX_FEED_BACK_TEXT_LENGTH = 1000;

    @BindView(R.id.iv_add_image)
    ImageView ivAddImage;
    @BindView(R.id.et_content)
    EditText  etContent;
    @BindView(R.id.tv_input_num)
    TextView  tvInputNum;

    /**
     * Path of the picked picture. It stays empty until one is chosen, and it decides whether
     * submitting uploads an image first.
     */
    private String local_path;

    @Override
    protected int getContentLayout() {
        return R.layout.activity_feed_back;
    }

    @Override
    protected void onChildCreate(Bundle bundle) {
        initTitleBar(LEFT_BACK, R.string.text_title_feed_back, RIGHT_TEXT);
        tv_menu.setText("提交");

        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The count is the untrimmed field length, so spaces count here even though
                // check() trims them.
                tvInputNum.setText(getResources().getString(R.string.text_feed_back_input_length, etContent.getText()
                        .length(), MAX_FEED_BACK_TEXT_LENGTH));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @OnClick({
            R.id.iv_add_image,
            R.id.rl_menu
    })
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_menu:
                // With neither a picture nor non-blank text, the hint toast shows and nothing is
                // sent.
                if (TextUtils.isEmpty(local_path) && !check()) {
                    Utility.shortToast(this, R.string.text_feed_back_content_hint);
                    return;
                }

                // Text is required even when a picture is set: a picture alone falls to the else
                // branch and shows the same hint.
                if (check()) {
                    final String content = etContent.getText().toString().trim();
                    if (!TextUtils.isEmpty(local_path)) {
                        // submit is only called from the upload's success callback, so the post
                        // carries the uploaded URL. If the upload fails, this callback does
                        // nothing and no feedback is posted.
                        uploadSinglePicture(local_path, new UploadListener() {
                            @Override
                            public void onResponse(String url) {
                                submit(content, url);
                            }

                            @Override
                            public void onError(ApiException e) {

                            }
                        });
                    } else {
                        submit(content);
                    }
                } else {
                    Utility.shortToast(this, R.string.text_feed_back_content_hint);
                }
                break;
            case R.id.iv_add_image:
                selectSinglePicture(this);
                break;
        }
    }

    public boolean check() {
        // The text is checked as it is sent, trimmed, so whitespace alone does not pass.
        return !TextUtils.isEmpty(etContent.getText().toString().trim());

    }

    private void submit(String content) {
        // An empty image URL leaves the images key out of the request.
        submit(content, "");
    }

    private void submit(String content, String imageUrl) {
        Map<String, String> params = new HashMap<>();
        params.put("feedback", content);
        if (!TextUtils.isEmpty(imageUrl)) {
            params.put("images", imageUrl);
        }
        ApiManager.getInstance().requestPost(this, Constant.URL_v1_FEED_BACK, Object.class, params, new SubscriberListener<Object>() {
            @Override
            public void onNext(Object o) {
                shortToast(R.string.text_feed_back_ok);
                // Going back after the toast closes the form once the server accepts the feedback.
                onBackPressed();
            }
        });
    }

    private void updatePic(String path) {
        local_path = path;
        // The picked file replaces the add-image icon, drawn with the rounded transform. Tapping
        // it again opens the picker, so a new pick overwrites local_path.
        Glide.with(this).load(local_path).transform(new GlideRoundTransform(this)).into(ivAddImage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_IMAGE is the request code of selectSinglePicture; only the first selected path
        // is kept.
        if (requestCode == Constant.REQUEST_IMAGE && resultCode == RESULT_OK) {
            List<String> list = data.getStringArrayListExtra("select_result");
            // A missing or empty list leaves any earlier picture in place.
            if (list != null && list.size() > 0) {
                updatePic(list.get(0));
            }
        }
    }
}
