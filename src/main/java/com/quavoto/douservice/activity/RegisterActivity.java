/*
 * One form serves three modes, picked from the EXTRA_TYPE extra: registration, forgotten password
 * and changing a password. onChildCreate fixes the endpoint, labels and visible controls for the
 * mode. A shared text watcher re-runs check() on every edit, so the submit button's style tracks
 * whether the form is complete. The code button starts a 60-second countdown and posts a code
 * request, while submit validates the input and sends phone, code and password to the chosen
 * endpoint. The sendingCode and isSubmit flags stop a second request from starting while one is
 * under way.
 */
package com.quavoto.douservice.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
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

public class RegisterActivity extends BaseActivity {

    @BindView(R.id.et_number)
    EditText etNumber;
    @BindView(R.id.et_code)
    EditText etCode;
    @BindView(R.id.et_password)
    EditText etPassword;
    @BindView(R.id.tv_get_code)
    TextView tvGetCode;
    @BindView(R.id.tv_submit)
    TextView tvSubmit;
    @BindView(R.id.tv_protocol)
    TextView tvProtocol;

    /**
     * Starts as the mode from the intent, then is replaced with the value getCode sends as the
     * "type" parameter.
     */
    private int type;
    /**
     * Endpoint used by submit and submitRegist, chosen by the mode.
     */
    private String url;
    /**
     * True from the start of a code request until the countdown finishes, which blocks repeat
     * requests.
     */
    private boolean sendingCode = false;
    /**
     * True while a submit request is in flight; cleared when it errors or completes.
     */
    private boolean isSubmit = false;
    private EditTextChangeListener listener;
    /**
     * Routes the submit tap to submitRegist. Both password modes set it to false.
     */
    private boolean isRegister = true;
    /**
     * Countdown for the code button, kept so onDestroy can cancel it.
     */
    private TimeCount time;

    @Override
    protected int getContentLayout() {
        return R.layout.activity_register_and_forget;
    }

    @Override
    protected void onChildCreate(Bundle bundle) {
        // A missing extra defaults to registration.
        type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_REGISTER);
        String number = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);

        if (type == TYPE_REGISTER) {
            // Registration sends 2 as the code-request type.
            type = 2;
            url = Constant.URL_COMMON_REGISTER;
            etPassword.setHint(R.string.text_hint_input_password);
            tvSubmit.setText(R.string.text_btn_register);
            tvProtocol.setText(Html.fromHtml(getResources().getString(R.string.text_register_protocol)));
            initTitleBar(LEFT_BACK, R.string.text_title_register, RIGHT_NONE);
        } else if (type == TYPE_FORGET_PASSWORD) {
            // Forgot password uses the same endpoint and code-request type as modify password; it
            // differs only in its title and hidden controls.
            isRegister = false;
            type = TYPE_MODIFY_PASSWORD;
            url = Constant.URL_COMMON_MODIFY_PASSWORD;
            etPassword.setHint(R.string.text_hint_new_password);
            tvSubmit.setText(R.string.text_sure);
            initTitleBar(LEFT_BACK, R.string.text_forget_password, RIGHT_NONE);
            //忘记密码时隐藏
            tvProtocol.setVisibility(View.GONE);
            tvGetCode.setVisibility(View.GONE);
        } else if (type == TYPE_MODIFY_PASSWORD) {
            isRegister = false;
            type = TYPE_MODIFY_PASSWORD;
            url = Constant.URL_COMMON_MODIFY_PASSWORD;
            etPassword.setHint(R.string.text_hint_new_password);
            tvSubmit.setText(R.string.text_sure);
            initTitleBar(LEFT_BACK, R.string.text_modify_password, RIGHT_NONE);
            tvProtocol.setVisibility(View.GONE);
            // The phone number comes from the EXTRA_PHONE_NUMBER extra and is locked, so the user
            // can change only the code and password.
            etNumber.setText(number);
            etNumber.setEnabled(false);
        }

        // One watcher serves all three fields, so an edit to any of them restyles the submit
        // button.
        listener = new EditTextChangeListener();
        etNumber.addTextChangedListener(listener);
        etCode.addTextChangedListener(listener);
        etPassword.addTextChangedListener(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops later ticks and the finish callback from touching the views of a
        // destroyed activity.
        if (time != null) {
            time.cancel();
        }
    }

    private void login(String phoneNumber, String password) {
        if (!Utility.hasNet(this)) {
            shortToast(R.string.no_net_error);
            return;
        }
    }

    /**
     * Returns true only when the phone is non-empty and passes Utility.isPhoneNumber, and both
     * password and code are non-empty. It styles the submit button to match: a valid phone with an
     * empty code gives false and the grey button. It runs on every text change and again before
     * submitting.
     */
    private boolean check() {
        String phone = etNumber.getText().toString();

        if (TextUtils.isEmpty(phone)
                || !Utility.isPhoneNumber(phone)
                || TextUtils.isEmpty(etPassword.getText().toString())
                || TextUtils.isEmpty(etCode.getText().toString())) {

            tvSubmit.setBackgroundResource(R.drawable.bg_btn_gray_round);
            tvSubmit.setTextColor(getResources().getColor(R.color.text_color_2));

            return false;
        }

        tvSubmit.setBackgroundResource(R.drawable.bg_btn_theme_round);
        tvSubmit.setTextColor(getResources().getColor(R.color.white));

        return true;
    }

    /*
   获取验证码
    */
    private void getCode(String phone) {
        // When offline the flag is cleared, so the user can retry once connected.
        if (!Utility.hasNet(this)) {
            shortToast(R.string.no_net_error);
            sendingCode = false;
            return;
        }

        if (sendingCode) {
            return;
        }

        sendingCode = true;

        // The countdown starts before the request, so the button locks at once: 60000 ms in total
        // with a tick every 1000 ms. Only the countdown's onFinish clears sendingCode; the
        // request's result does not.
        time = new TimeCount(60000, 1000);
        time.start();

        Map<String, Object> params = new HashMap<>();
        params.put("mobile", phone);
        params.put("type", type);
        ApiManager.getInstance().requestPost(this, true, Constant.URL_COMMON_GET_CODE,
                Object.class, params, new SubscriberListener<Object>() {
                    @Override
                    public void onNext(Object t) {
                        Utility.shortToast(RegisterActivity.this, R.string.text_get_code_ok);
                    }
                });
    }

    //注册提交
    private void submitRegist(String phone, String code, String password) {
        // A failed network check clears isSubmit so a later tap can retry.
        if (!Utility.hasNet(this)) {
            shortToast(R.string.no_net_error);
            isSubmit = false;
            return;
        }

        // Taps are ignored while a request is in flight.
        if (isSubmit) {
            return;
        }
        isSubmit = true;

        Map<String, String> params = new HashMap<>();
        params.put("username", phone);
        params.put("code", code);
        params.put("password", password);
        ApiManager.getInstance().requestPost(this, url, UserInfo.class, params, new SubscriberListener<UserInfo>() {
            @Override
            public void onNext(UserInfo t) {
                // A successful registration stores the returned user, reports RESULT_CODE_REGISTER
                // to the caller and closes the form.
                Utility.setUserInfo(RegisterActivity.this, t);
                Utility.shortToast(RegisterActivity.this, R.string.text_register_ok);
                RegisterActivity.this.setResult(Constant.RESULT_CODE_REGISTER);
                RegisterActivity.this.finish();
            }

            @Override
            public void onError(ApiException e) {
                isSubmit = false;
            }

            @Override
            public void onCompleted() {
                isSubmit = false;
            }
        });

    }

    //提交
    private void submit(String phone, String code, String password) {
        // Same guard and parameters as submitRegist, but this request passes true as its second
        // argument and expects no user object back.
        if (!Utility.hasNet(this)) {
            shortToast(R.string.no_net_error);
            isSubmit = false;
            return;
        }

        if (isSubmit) {
            return;
        }
        isSubmit = true;

        Map<String, String> params = new HashMap<>();
        params.put("username", phone);
        params.put("code", code);
        params.put("password", password);
        ApiManager.getInstance().requestPost(this, true, url, Object.class, params, new SubscriberListener<Object>() {
            @Override
            public void onNext(Object t) {
                // Success reports RESULT_OK and closes the form without storing any user data.
                Utility.shortToast(RegisterActivity.this, R.string.text_modify_ok);
                RegisterActivity.this.setResult(Activity.RESULT_OK);
                RegisterActivity.this.finish();
            }

            @Override
            public void onError(ApiException e) {
                isSubmit = false;
            }

            @Override
            public void onCompleted() {
                isSubmit = false;
            }
        });

    }

    @OnClick({R.id.tv_get_code, R.id.tv_submit, R.id.tv_protocol})
    public void onClick(View view) {
        // The protocol link opens the user agreement in X5WebViewActivity and needs no form input.
        if (view.getId() == R.id.tv_protocol) {
            Intent intent = new Intent(this, X5WebViewActivity.class);
            intent.putExtra(EXTRA_WEBVIEW_URL, Constant.USER_PROTOCOL_URL);
            intent.putExtra(EXTRA_WEBVIEW_TITLE, getResources().getString(R.string.text_title_user_protocol));
            intent.putExtra(EXTRA_WEBVIEW_SHOW_RECEIVE_TITLE, false);
            startActivity(intent);
            return;
        }
        String phone = etNumber.getText().toString();
        String code = etCode.getText().toString();
        String password = etPassword.getText().toString();

        switch (view.getId()) {
            case R.id.tv_submit:
                // check() also restyles the button; while it is grey, the tap does nothing.
                if (!check()) {
                    return;
                }
                if (!Utility.isPhoneNumber(phone)) {
                    shortToast(R.string.text_input_number_error);
                    return;
                }
                // Passwords need at least six characters: "12345" is rejected, while "123456"
                // passes.
                if (TextUtils.isEmpty(password) || password.length() < 6) {
                    shortToast(R.string.text_password_error);
                    return;
                }

                // Registration goes to submitRegist, and both password modes go to submit.
                if (isRegister) {
                    submitRegist(phone, code, password);
                    return;
                }

                submit(phone, code, password);
                break;
            case R.id.tv_get_code:
                // The code button checks only the phone, with separate toasts for empty and for
                // invalid input.
                if (TextUtils.isEmpty(phone)) {
                    shortToast(R.string.text_hint_input_number);
                    return;
                }
                if (!Utility.isPhoneNumber(phone)) {
                    shortToast(R.string.text_input_number_error);
                    return;
                }

                if (sendingCode) {
                    return;
                }
                getCode(phone);

                break;
        }
    }

    private class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            // The constructor greys the code button as soon as the timer is created, before start
            // is called.
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
            tvGetCode.setTextColor(getResources().getColor(R.color.text_color_2));
            tvGetCode.setBackgroundResource(R.drawable.bg_btn_gray_round);
        }

        @Override
        public void onFinish() {
            tvGetCode.setText(R.string.text_re_get_code);
            tvGetCode.setTextColor(getResources().getColor(R.color.white));
            tvGetCode.setBackgroundResource(R.drawable.bg_btn_theme_round_fill);
            // Re-enables code requests once the countdown runs out.
            sendingCode = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Shows the whole seconds left: with 59800 ms remaining, dividing by 1000 gives "59".
            tvGetCode.setText(getString(R.string.text_get_code_rest, millisUntilFinished / 1000 + ""));
        }
    }

    private class EditTextChangeListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Re-evaluates the whole form on each keystroke in any of the three fields.
            check();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
