/*
 * Drives the account screens end to end with Robolectric against the stub server held in
 * AppRunner. It checks what the screens show and how many POSTs reach each endpoint. One long test
 * follows a single number through signup, logout, login, password reset and password change. The
 * other tests check input validation on the device and server error messages. Every click runs the
 * main looper afterwards, and waits use AppRunner.waitUntil on a condition.
 */
package com.quavoto.douservice;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavoto.douservice.activity.ForgetPasswordActivity;
import com.quavoto.douservice.activity.LoginActivity;
import com.quavoto.douservice.activity.MainActivity;
import com.quavoto.douservice.activity.RegisterActivity;
import com.quavoto.douservice.fragment.Tab03Fragment;
import com.quavoto.douservice.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signup, login, logout, password reset and change, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppRunner {

    @Test
    public void userSignsUpLogsOutLogsInResetsAndChangesPassword() throws Exception {
        String phone = "13800000001";
        // Request counts are compared against a baseline rather than zero, because the whole
        // request log is read.
        int codes = count("sms/sendcode");
        ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainCtl.get();
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_03);
        // Read after selecting the third tab, whose fragment holds the name, logout and avatar
        // views.
        View me = tab03(main).getView();
        TextView name = me.findViewById(R.id.tv_user_name);
        String prompt = main.getString(R.string.text_title_user_login);
        // While logged out, the name field shows the login prompt.
        assertEquals(prompt, name.getText().toString());

        // me tab -> login -> register, with the code the server sent
        me.findViewById(R.id.rl_user_info).performClick();
        // AppRunner.nextStarted hands back the intent the click started, and AppRunner.open turns
        // it into the activity under test.
        LoginActivity login = AppRunner.open(AppRunner.nextStarted());
        click(login, R.id.tv_register);
        Intent toRegister = AppRunner.nextStarted();
        RegisterActivity register = AppRunner.open(toRegister);
        set(register, R.id.et_number, phone);
        click(register, R.id.tv_get_code);
        // Waits until the server has issued a code before checking the countdown.
        AppRunner.waitUntil(() -> AppRunner.server.smsCode(phone) != null);
        TextView getCode = (TextView) register.findViewById(R.id.tv_get_code);
        AppRunner.advance(1000);
        // One second after the request, the countdown shows 59 left.
        assertEquals(register.getString(R.string.text_get_code_rest, "59"), getCode.getText().toString());
        // Tapped again during the countdown; the count check below requires that this tap sends
        // nothing.
        click(register, R.id.tv_get_code);
        AppRunner.advance(60000);
        // After the full minute, the button offers a new code.
        assertEquals(register.getString(R.string.text_re_get_code), getCode.getText().toString());
        // Exactly one code was requested despite the two taps.
        assertEquals(codes + 1, count("sms/sendcode"));
        set(register, R.id.et_code, AppRunner.server.smsCode(phone));
        set(register, R.id.et_password, "first1");
        click(register, R.id.tv_submit);
        AppRunner.waitUntil(register::isFinishing);
        // RegisterActivity finishes with 101. Once LoginActivity is handed that result, it
        // finishes with 100.
        assertEquals(101, shadowOf(register).getResultCode());
        shadowOf(login).receiveResult(toRegister, 101, null);
        assertTrue(login.isFinishing());
        assertEquals(100, shadowOf(login).getResultCode());
        // The name check below needs the main screen paused and resumed after signup.
        mainCtl.pause().resume();
        assertEquals("用户0001", name.getText().toString());

        // logout after confirming
        click(me, R.id.tv_logout);
        // Presses the logout confirmation's positive button. Idling the looper then lets the
        // logout take effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Utility.isLogin(main));
        assertEquals(prompt, name.getText().toString());
        ImageView face = me.findViewById(R.id.iv_icon);
        // After logout the avatar falls back to the default face resource.
        assertEquals(R.mipmap.default_user_face, shadowOf(face.getDrawable()).getCreatedFromResId());

        // wrong, then right password
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        set(login, R.id.et_number, phone);
        set(login, R.id.et_password, "wrong1");
        click(login, R.id.tv_login);
        // With a wrong password, the server's message shows as a toast and the screen stays open.
        AppRunner.waitUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        set(login, R.id.et_password, "first1");
        click(login, R.id.tv_login);
        AppRunner.waitUntil(login::isFinishing);
        assertEquals(100, shadowOf(login).getResultCode());
        assertEquals("用户0001", Utility.getUserInfo(main).getNickname());

        // reset from the login screen: code for the number, then the type 3 screen
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_forget_password);
        ForgetPasswordActivity forget = AppRunner.open(AppRunner.nextStarted());
        set(forget, R.id.et_number, phone);
        click(forget, R.id.tv_submit);
        // Waited for, because the next screen starts only after the server answers.
        Intent toReset = awaitStarted();
        // Type 3 is the reset mode of RegisterActivity.
        assertEquals(3, toReset.getIntExtra("extra_type", 0));
        RegisterActivity reset = AppRunner.open(toReset);
        set(reset, R.id.et_number, phone);
        set(reset, R.id.et_code, AppRunner.server.smsCode(phone));
        set(reset, R.id.et_password, "second2");
        click(reset, R.id.tv_submit);
        AppRunner.waitUntil(reset::isFinishing);
        // The result is forwarded by hand so that ForgetPasswordActivity can react to it and
        // finish.
        shadowOf(forget).receiveResult(toReset, shadowOf(reset).getResultCode(), null);
        assertTrue(forget.isFinishing());
        // The new password now logs in.
        assertTrue(login(phone, "second2").isFinishing());

        // change: type 4 with the number fixed
        Intent change = new Intent(main, RegisterActivity.class)
                .putExtra("extra_type", 4).putExtra("extra_phone_number", phone);
        // Type 4 with a phone number opens the change-password mode.
        RegisterActivity modify = AppRunner.open(change);
        EditText number = (EditText) modify.findViewById(R.id.et_number);
        assertEquals(phone, number.getText().toString());
        // The number is filled in and cannot be edited.
        assertFalse(number.isEnabled());
        click(modify, R.id.tv_get_code);
        AppRunner.waitUntil(() -> main.getString(R.string.text_get_code_ok).equals(ShadowToast.getTextOfLatestToast()));
        set(modify, R.id.et_code, AppRunner.server.smsCode(phone));
        set(modify, R.id.et_password, "third3");
        click(modify, R.id.tv_submit);
        AppRunner.waitUntil(modify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
        assertEquals(main.getString(R.string.text_modify_ok), ShadowToast.getTextOfLatestToast());
        // Changing the password leaves the user logged in.
        assertTrue(Utility.isLogin(main));
        assertTrue(login(phone, "third3").isFinishing());
    }

    @Test
    public void loginButtonIsActiveOnlyWithValidPhoneAndPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView button = (TextView) login.findViewById(R.id.tv_login);
        // The test reads a white label as an active button.
        int white = login.getResources().getColor(R.color.white);
        assertFalse(button.getCurrentTextColor() == white);
        set(login, R.id.et_number, "13800000002");
        assertFalse(button.getCurrentTextColor() == white);
        set(login, R.id.et_password, "secret");
        assertEquals(white, button.getCurrentTextColor());
        set(login, R.id.et_number, "12800000002");
        // A number starting with 12 turns the button back off.
        assertFalse(button.getCurrentTextColor() == white);
        int before = count("user/login");
        click(login, R.id.tv_login);
        // Tapping the inactive button sends no login request.
        assertEquals(before, count("user/login"));
    }

    @Test
    public void registerChecksPhoneAndPasswordBeforeAsking() throws Exception {
        RegisterActivity register = AppRunner.open(new Intent(RuntimeEnvironment.getApplication(),
                RegisterActivity.class).putExtra("extra_type", 1));
        int codes = count("sms/sendcode");
        click(register, R.id.tv_get_code);
        // An empty number gets the input hint, and the seven-digit number below gets the format
        // error. Neither tap sends a code.
        assertEquals(register.getString(R.string.text_hint_input_number), ShadowToast.getTextOfLatestToast());
        set(register, R.id.et_number, "1380000");
        click(register, R.id.tv_get_code);
        assertEquals(register.getString(R.string.text_input_number_error), ShadowToast.getTextOfLatestToast());
        assertEquals(codes, count("sms/sendcode"));

        int signups = count("user/signup");
        set(register, R.id.et_number, "13800000003");
        set(register, R.id.et_password, "123456");
        click(register, R.id.tv_submit); // no code: nothing is sent
        set(register, R.id.et_code, "1234");
        set(register, R.id.et_password, "12345");
        // With a code but a five-character password, submitting shows the password error.
        click(register, R.id.tv_submit);
        assertEquals(register.getString(R.string.text_password_error), ShadowToast.getTextOfLatestToast());
        // Neither submit reached the signup endpoint.
        assertEquals(signups, count("user/signup"));
    }

    @Test
    public void serverErrorsAreShownAndLeaveTheScreenOpen() throws Exception {
        String phone = "13800000004";
        int signups = count("user/signup");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("extra_type", 1);
        RegisterActivity first = AppRunner.open(intent);
        set(first, R.id.et_number, phone);
        set(first, R.id.et_code, AppRunner.signupCode(phone));
        set(first, R.id.et_password, "secret");
        // The code comes from AppRunner.signupCode, so this first signup finishes and takes the
        // number.
        click(first, R.id.tv_submit);
        AppRunner.waitUntil(first::isFinishing);

        // the number is taken: the code request and the signup both show the server's message
        RegisterActivity again = AppRunner.open(intent);
        set(again, R.id.et_number, phone);
        click(again, R.id.tv_get_code);
        // Requesting a code for a number that is taken shows the server's message.
        AppRunner.waitUntil(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        set(again, R.id.et_code, "1");
        set(again, R.id.et_password, "secret");
        for (int i = 1; i <= 2; i++) {
            // Cleared each round so the wait needs a fresh toast, not the one left over from the
            // previous round.
            ShadowToast.reset();
            click(again, R.id.tv_submit);
            AppRunner.waitUntil(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        }
        // Three signup requests were made: the first successful one plus both rejected attempts,
        // so each tap reached the server.
        assertEquals(signups + 3, count("user/signup"));
        assertFalse(again.isFinishing());

        // reset of an unknown number: the message, and no next screen
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        set(forget, R.id.et_number, "13800000005");
        click(forget, R.id.tv_submit);
        AppRunner.waitUntil(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing was started after the error, so no reset screen opens.
        assertNull(AppRunner.nextStarted());
    }

    /**
     * Logs in on a fresh screen and returns it once it has finished or shown a toast. Callers tell
     * success apart by isFinishing.
     */
    private static LoginActivity login(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        set(login, R.id.et_number, phone);
        set(login, R.id.et_password, password);
        // Cleared so that only a toast from this login can end the wait below.
        ShadowToast.reset();
        click(login, R.id.tv_login);
        AppRunner.waitUntil(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return login;
    }

    private static Tab03Fragment tab03(MainActivity main) {
        // Finds the me tab among the fragments the main activity has added.
        for (Object f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Tab03Fragment) return (Tab03Fragment) f;
        }
        throw new AssertionError("no me tab");
    }

    private static Intent awaitStarted() {
        // A one-element array lets the lambda store the intent it read.
        Intent[] next = new Intent[1];
        AppRunner.waitUntil(() -> (next[0] = AppRunner.nextStarted()) != null);
        return next[0];
    }

    private static int count(String path) {
        int n = 0;
        for (String r : AppRunner.server.requestLog()) {
            // A prefix match, so any request line that begins with the path counts.
            if (r.startsWith("POST /" + path)) n++;
        }
        return n;
    }

    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        click(a.getWindow().getDecorView(), id);
    }

    /** ButterKnife takes one click per looper pass, so the looper runs after each. */
    private static void click(View v, int id) {
        v.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
