/*
 * First step of password recovery. It takes a phone number, asks the server to send a code of the
 * forgot-password type, then opens RegisterActivity in that mode with the number. The submit
 * button is theme-coloured only while the field holds a valid phone number; check() repaints it on
 * every text change and runs again on tap. When RegisterActivity returns RESULT_OK for request
 * 1000, this screen closes too.
 */
package com.quavoto.douservice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.R;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.http.subscribers.SubscriberListener;
import com.quavoto.douservice.util.Utility;

import java.util.HashMap;
import java.util.Map;

public class ForgetPasswordActivity extends BaseActivity {

    @BindView(R.id.et_number)
    EditText etNumber;
    @BindView(R.id.tv_submit)
    TextView tvSubmit;

    @Override
    protected int getContentLayout() {
        return R.layout.activity_forget_password;
    }

    @Override
    protected void onChildCreate(Bundle bundle) {
        initTitleBar(LEFT_BACK, R.string.text_title_forget_password, RIGHT_NONE);
        etNumber.addTextChangedListener(new EditTextChangeListener());
    }

    @OnClick({R.id.tv_submit})
    public void onClick() {
        // check() both gates the request and repaints the button, so a tap with a bad number only
        // leaves it gray.
        if (check()) {
            final String phone = etNumber.getText().toString();
            getCode(phone);
        }
    }

    private boolean check() {
        String phone = etNumber.getText().toString();
        boolean result;
        if (!TextUtils.isEmpty(phone) && Utility.isPhoneNumber(phone)) {
            tvSubmit.setBackgroundResource(R.drawable.bg_btn_theme_round);
            tvSubmit.setTextColor(getResources().getColor(R.color.white));
            result = true;
        } else {
            tvSubmit.setBackgroundResource(R.drawable.bg_btn_gray_round);
            tvSubmit.setTextColor(getResources().getColor(R.color.text_color_2));
            result = false;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 matches the request code used in getCode. Other results, such as backing out of
        // RegisterActivity with RESULT_CANCELED, keep this screen open for another try.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            finish();
        }
    }

    private void getCode(final String phone) {
        Map params = new HashMap();
        params.put("mobile", phone);
        params.put("type", TYPE_FORGET_PASSWORD);
        ApiManager.getInstance().requestPost(this, false, Constant.URL_COMMON_GET_CODE, Object.class, params, new SubscriberListener<Object>() {
            @Override
            public void onNext(Object o) {
                // The next screen opens only after the server accepts the code request. The phone
                // number is passed along so it need not be typed again.
                Utility.shortToast(ForgetPasswordActivity.this, R.string.text_get_code_ok);
                Intent intent = new Intent(ForgetPasswordActivity.this, RegisterActivity.class);
                intent.putExtra(EXTRA_TYPE, TYPE_FORGET_PASSWORD);
                intent.putExtra(EXTRA_PHONE_NUMBER, phone);
                startActivityForResult(intent, 1000);
            }
        });
    }
    /**
     * Each edit re-runs check(), keeping the button colour in step with the field.
     */
    private class EditTextChangeListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            check();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }
}
