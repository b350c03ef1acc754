/*
 * Signs a user in with a phone number and password, and opens the registration and
 * password-recovery screens. check() runs on every edit of either field and on tap. It paints the
 * login button theme-coloured only when the number is valid and a password is present. login()
 * sends one request at a time, stores the returned UserInfo and finishes with RESULT_CODE_LOGIN.
 * onActivityResult turns a RESULT_CODE_REGISTER from a child screen into that same result.
 */
package com.quavoto.douservice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.R;
import com.quavoto.douservice.entity.UserInfo;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.http.exception.ApiException;
import com.quavoto.douservice.http.subscribers.SubscriberListener;
import com.quavoto.douservice.util.Utility;

import java.util.HashMap;
import java.util.Map;

/**
 * Phone and password login; a success sets RESULT_CODE_LOGIN and closes, which callers use to
 * learn the user is signed in.
 */
public class LoginActivity extends BaseActivity {

    @BindView(R.id.et_number)
    EditText etNumber;
    @BindView(R.id.et_password)
    EditText etPassword;
    @BindView(R.id.tv_login)
    TextView tvLogin;
    @BindView(R.id.tv_forget_password)
    TextView tvForgetPassword;
    @BindView(R.id.tv_register)
    TextView tvRegister;

    /**
     * One watcher is shared by both fields, since an edit to either changes whether login is
     * allowed.
     */
    private EditTextChangeListener listener;

    /**
     * Set while a login request is out, so a second tap sends nothing until it ends.
     */
    private boolean isSending = false;

    @Override
    protected int getContentLayout() {
        return R.layout.activity_login;
    }

    @Override
    protected void onChildCreate(Bundle bundle) {
        initTitleBar(LEFT_BACK, R.string.text_btn_login, RIGHT_NONE);
        listener = new EditTextChangeListener();
        etNumber.addTextChangedListener(listener);
        etPassword.addTextChangedListener(listener);
    }

    private boolean check() {
        String phone = etNumber.getText().toString();
        boolean result;
        if (!TextUtils.isEmpty(phone) && Utility.isPhoneNumber(phone) && !TextUtils.isEmpty(etPassword.getText()
                .toString())) {
            tvLogin.setBackgroundResource(R.drawable.bg_btn_theme_round);
            tvLogin.setTextColor(getResources().getColor(R.color.white));
            result = true;
        } else {
            tvLogin.setBackgroundResource(R.drawable.bg_btn_gray_round);
            tvLogin.setTextColor(getResources().getColor(R.color.text_color_2));
            result = false;
        }

        return result;
    }

    @OnClick({
            R.id.tv_login,
            R.id.tv_forget_password,
            R.id.tv_register
    })
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_login:
                // When check() returns false, nothing is sent and no toast shows; the button
                // simply stays gray.
                if (check()) {
                    final String phone = etNumber.getText().toString();
                    final String password = etPassword.getText().toString();
                    if (TextUtils.isEmpty(phone)) {
                        shortToast(R.string.text_hint_input_number);
                        return;
                    }
                    if (!Utility.isPhoneNumber(phone)) {
                        shortToast(R.string.text_input_number_error);
                        return;
                    }
                    if (TextUtils.isEmpty(password)) {
                        shortToast(R.string.text_hint_input_password);
                        return;
                    }

                    login(phone, password);
                }
                break;
            case R.id.tv_register:
                Intent i = new Intent(this, RegisterActivity.class);
                i.putExtra(EXTRA_TYPE, TYPE_REGISTER);
                // Register and forgot-password end on the same screen, told apart only by
                // extra_type 1 or 3; forgot-password gets there through ForgetPasswordActivity,
                // which first sends the code.
                startActivityForResult(i, 0);
                break;
            case R.id.tv_forget_password:
                Intent intent = new Intent(this, ForgetPasswordActivity.class);
                // 1000 is only a request code here; onActivityResult acts on resultCode alone.
                startActivityForResult(intent, 1000);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CODE_REGISTER from RegisterActivity means the user finished there; it is passed
        // upward as RESULT_CODE_LOGIN, the same code a direct login returns, whatever the request
        // code.
        if (resultCode == Constant.RESULT_CODE_REGISTER) {
            setResult(Constant.RESULT_CODE_LOGIN);
            finish();
        }
    }

    private void login(final String phone, final String password) {
        // isSending is cleared in both onError and onCompleted, so a failed attempt can be
        // retried.
        if (!isSending) {
            isSending = true;
            Map map = new HashMap();
            // The phone number is sent under the username key, and type is always 1 from this
            // screen.
            map.put("username", phone);
            map.put("type", 1);
            map.put("password", password);
            ApiManager.getInstance().requestPost(this, Constant.URL_COMMON_LOGIN, UserInfo.class, map, new SubscriberListener<UserInfo>() {
                @Override
                public void onNext(UserInfo userInfo) {
                    // A null body shows no toast and keeps the screen open.
                    if (userInfo != null) {
                        Utility.shortToast(LoginActivity.this, R.string.text_login_ok);
                        // The user info is stored before finishing so the caller can read it once
                        // RESULT_CODE_LOGIN arrives.
                        Utility.setUserInfo(LoginActivity.this, userInfo);
                        setResult(Constant.RESULT_CODE_LOGIN);
                        finish();
                    }
                }

                @Override
                public void onError(ApiException e) {
                    super.onError(e);
                    isSending = false;
                }

                @Override
                public void onCompleted() {
                    isSending = false;
                }
            });
        }
    }

    private class EditTextChangeListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Repaints the login button on each keystroke in either field.
            check();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }
}
