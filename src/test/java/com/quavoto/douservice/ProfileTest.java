/*
 * Robolectric tests drive the profile editor, the feedback screen and the "me" tab's settings rows
 * against the stub server that AppRunner exposes. Each test either signs up a fresh account over
 * plain HTTP or stores a user directly. It then opens screens through launch, which records every
 * controller so that destroy tears them down after the test. Views are reached through the click,
 * type and text helpers, which accept either an activity or a view root, and click drains the main
 * looper so posted work has run before the next assertion. Checks read the UI, the latest toast,
 * and the server's request log and feedback records, whose order shows which calls the app made
 * and when.
 */
package com.quavoto.douservice;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quavoto.douservice.activity.*;
import com.quavoto.douservice.entity.UserInfo;
import com.quavoto.douservice.fragment.Tab03Fragment;
import com.quavoto.douservice.util.FileUtil;
import com.quavoto.douservice.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.*;

import okhttp3.*;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** The profile screen, feedback and the "me" tab's settings, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppRunner {

    /**
     * Incremented before use, so the first sign-up gets 13900000001 and each later one in the run
     * a number not used before.
     */
    private static int phones;
    /**
     * Newest first, because launch inserts at index 0, so destroy tears down the most recently
     * opened screen first.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void destroy() {
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
    }

    @Test
    public void editedProfileWithAvatarIsUploadedAndReloadsMeTab() throws Exception {
        // No profile fields, so the account has only what sign-up gives it.
        signUp();
        // Written into DCIM so the image picker opened by pick lists it as its newest entry.
        File picture = bigPicture();
        Tab03Fragment me = meTab();
        click(me.getView(), R.id.rl_user_info);
        // Tapping the user-info row only records a start request; launch builds and runs that
        // activity.
        UserInfoActivity info = launch(AppRunner.nextStarted());
        View save = info.findViewById(R.id.tv_menu);
        // The save action stays hidden until a field is edited, and typing the name must reveal
        // it.
        assertEquals(View.GONE, save.getVisibility());
        type(info, R.id.et_user_name, "小明");
        assertEquals(View.VISIBLE, save.getVisibility());
        pick(info, R.id.iv_icon);
        click(info, R.id.tv_menu);
        // Saving runs asynchronously, so the test polls until the screen closes itself.
        AppRunner.waitUntil(info::isFinishing);
        assertEquals("更新成功", getTextOfLatestToast());

        // indexOf searches from the end, so these are the latest matching requests; the upload
        // must come first because its URL goes into the update.
        int upload = indexOf("POST /file/upload"), update = indexOf("POST /user/updateinfo");
        assertTrue(upload >= 0 && upload < update);
        AppRunner.waitUntil(() -> "小明".equals(text(me.getView(), R.id.tv_user_name)));
        // A user/info request after the update shows that the me tab reloaded the profile.
        assertTrue(indexOf("POST /user/info") > update);
        String avatar = Utility.getUserInfo(app()).getGravatar();
        // The form body is URL-encoded, so the stored avatar URL is encoded the same way before
        // searching the logged request.
        assertTrue(log().get(update).contains("gravatar=" + URLEncoder.encode(avatar, "UTF-8")));
        // Downloads the avatar from the server to measure what was actually uploaded.
        int sent = new OkHttpClient().newCall(new Request.Builder().url(avatar).build()).execute().body().bytes().length;
        assertTrue(picture.length() > 200 * 1024);
        // The source file is over 200 KB while the upload is not, so the app must have shrunk the
        // image.
        assertTrue("uploaded " + sent, sent > 0 && sent <= 200 * 1024);

        // a reload that fails on the network keeps the login; a token the server refuses ends it
        useStoppedServer();
        // The refresh is posted while the server is down; the next two lines wait one second of
        // wall time so the failing request can finish.
        EventBus.getDefault().post(BaseActivity.EVENT_BUS_MESSAGE_REFRESH_USERINFO);
        long end = System.currentTimeMillis() + 1000;
        AppRunner.waitUntil(() -> System.currentTimeMillis() > end);
        useServer(AppRunner.server.baseUrl());
        assertTrue(Utility.isLogin(app()));
        // A token the stub server does not recognise, so the next refresh gets a refusal rather
        // than a network error.
        Utility.setUserInfo(app(), new Gson().fromJson("{\"uid\": \"1\", \"token\": \"gone\"}", UserInfo.class));
        EventBus.getDefault().post(BaseActivity.EVENT_BUS_MESSAGE_REFRESH_USERINFO);
        AppRunner.waitUntil(() -> !Utility.isLogin(app()));
    }

    @Test
    public void profileShowsStoredValuesAndChecksEdits() throws Exception {
        // born 2000-06-15 12:00 UTC, male
        UserInfo user = signUp("sex", "1", "birthday", "961070400", "email", "a@b.cn");
        UserInfoActivity info = launch(new Intent(app(), UserInfoActivity.class));
        // Age is the plain year difference plus one, e.g. 2000 in the year 2025 gives 2025 - 2000
        // + 1 = 26.
        int year = java.time.Year.now().getValue();
        assertEquals("男", text(info, R.id.tv_user_gender));
        assertEquals("2000-06-15", text(info, R.id.tv_user_birthday));
        assertEquals("" + (year - 2000 + 1), text(info, R.id.tv_user_age));
        assertEquals("a@b.cn", text(info, R.id.et_user_email));

        click(info, R.id.rl_edit_user_gender);
        // Item 1 is the second choice, which the label then shows as female.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("女", text(info, R.id.tv_user_gender));
        click(info, R.id.rl_edit_user_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker opens on the stored birthday's year.
        assertEquals(2000, picker.getDatePicker().getYear());
        // Months are zero-based here, so 2 is March, and the screen shows it unpadded as 1990-3-5.
        picker.updateDate(1990, 2, 5);
        // button1 is the dialog's positive button.
        click(picker.getWindow().getDecorView(), android.R.id.button1);
        assertEquals("1990-3-5", text(info, R.id.tv_user_birthday));
        assertEquals("" + (year - 1990 + 1), text(info, R.id.tv_user_age));

        // a bad email is refused before anything is sent
        int before = log().size();
        type(info, R.id.et_user_email, "not-an-email");
        click(info, R.id.tv_menu);
        assertEquals("邮箱格式不正确", getTextOfLatestToast());
        assertEquals(before, log().size());

        type(info, R.id.et_user_email, "c@d.cn");
        click(info, R.id.tv_menu);
        AppRunner.waitUntil(info::isFinishing);
        // Reads the profile back from the server rather than from the app, so the values must have
        // been sent.
        JsonObject saved = new Gson().fromJson(call("user/info", "token", user.getToken()), JsonObject.class);
        assertEquals(2, saved.get("sex").getAsInt());
        // The server holds seconds, so the app's millisecond date is divided by 1000 for the
        // comparison.
        assertEquals(Utility.getDateFromStr("1990-3-5") / 1000, saved.get("birthday").getAsLong());
        assertEquals("c@d.cn", saved.get("email").getAsString());
    }

    @Test
    public void failedAvatarUploadSavesNothing() throws Exception {
        // A token the server refuses, so the avatar upload fails; Gson's lenient parsing accepts
        // the unquoted keys and single quotes.
        Utility.setUserInfo(app(), new Gson().fromJson("{uid:'1',token:'expired'}", UserInfo.class));
        bigPicture();
        UserInfoActivity info = launch(new Intent(app(), UserInfoActivity.class));
        pick(info, R.id.tv_edit_user_face);
        int before = log().size();
        click(info, R.id.tv_menu);
        // The failure arrives asynchronously, so the test polls for its toast.
        AppRunner.waitUntil(() -> "上传失败，请稍后重试".equals(getTextOfLatestToast()));
        // A failed upload leaves the editor open.
        assertFalse(info.isFinishing());
        assertEquals(before + 1, log().size()); // the upload only
    }

    @Test
    public void feedbackNeedsTextAndSendsPictureUrl() throws Exception {
        String uid = signUp().getUid();
        FeedBackActivity plain = launch(new Intent(app(), FeedBackActivity.class));
        click(plain, R.id.rl_menu);
        // An empty text is refused before anything is sent.
        assertEquals("请输入反馈内容", getTextOfLatestToast());
        type(plain, R.id.et_content, "很好用");
        // The counter shows characters typed out of 1000; the three characters give 3/1000.
        assertEquals("3/1000", text(plain, R.id.tv_input_num));
        click(plain, R.id.rl_menu);
        AppRunner.waitUntil(plain::isFinishing);
        assertEquals("感谢您的反馈", getTextOfLatestToast());
        Map<String, String> sent = lastFeedback();
        // Without a picture the images value reads as null in the joined string.
        assertEquals(uid + "/很好用/null", sent.get("uid") + "/" + sent.get("feedback") + "/" + sent.get("images"));

        bigPicture();
        FeedBackActivity pictured = launch(new Intent(app(), FeedBackActivity.class));
        type(pictured, R.id.et_content, "有图");
        pick(pictured, R.id.iv_add_image);
        click(pictured, R.id.rl_menu);
        AppRunner.waitUntil(pictured::isFinishing);
        sent = lastFeedback();
        assertEquals("有图", sent.get("feedback"));
        // The picture is uploaded first, and the feedback carries the URL the server gave it under
        // uploads/.
        assertTrue(sent.get("images").startsWith(AppRunner.server.baseUrl() + "uploads/"));
    }

    @Test
    public void meTabSettingsRows() throws Exception {
        // A nested file, so the size count and the clearing must reach into subfolders.
        File cache = new File(FileUtil.getImageCachePath(app()), "a/b.0");
        cache.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cache)) {
            // 3 × 512 × 1024 = 1,572,864 bytes, which is 1.5 MB of 1024 × 1024 bytes.
            out.write(new byte[3 * 512 * 1024]);
        }
        View root = meTab().getView();
        assertEquals("1.5MB", text(root, R.id.tv_cache));
        click(root, R.id.rl_clear_cache);
        assertEquals("已清除1.5MB缓存", getTextOfLatestToast());
        // After clearing, the size reads 0.0MB.
        assertEquals("0.0MB", text(root, R.id.tv_cache));
        assertFalse(cache.exists());
        click(root, R.id.rl_clear_cache);
        // A second clear finds nothing and says so instead of reporting a size.
        assertEquals("暂无缓存", getTextOfLatestToast());

        click(root, R.id.switch_message);
        // The switch stores its state under sp_message_notify, which defaults to true when unset.
        assertFalse(Utility.get(app(), "sp_message_notify", true));
        // No user is stored in this test, so the user-info row leads to login.
        click(root, R.id.rl_user_info);
        next(LoginActivity.class);
        click(root, R.id.rl_feedback);
        next(FeedBackActivity.class);

        click(root, R.id.rl_about_us);
        Activity about = launch(AppRunner.nextStarted());
        assertEquals("兜客服 v1.0.0", text(about, R.id.tv_version));
        click(about, R.id.tv_protocol);
        assertEquals(Constant.USER_PROTOCOL_URL, next(X5WebViewActivity.class).getStringExtra("extra_webview_url"));

        // "give good": the market when one answers, else the web page
        click(root, R.id.rl_give_good);
        // Robolectric by default accepts any started intent, so the market link is taken.
        assertEquals("market://details?id=com.quavoto.douservice", AppRunner.nextStarted().getDataString());
        // From here, an intent with no matching activity fails to start, which sends the app to
        // its web-page fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(root, R.id.rl_give_good);
        assertTrue(next(X5WebViewActivity.class).getStringExtra("extra_webview_url").contains("apkName=com.quavoto.douservice"));
    }

    private <T extends Activity> T launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs the activity through create, start, resume and visible.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(0, c);
        return c.get();
    }

    private Tab03Fragment meTab() throws Exception {
        MainActivity main = launch(new Intent(app(), MainActivity.class));
        // Selects the fourth tab so its fragment is created and attached.
        click(main, R.id.rb_03);
        return (Tab03Fragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof Tab03Fragment).findFirst().get();
    }

    /** Taps the view, opens the picker it starts, taps its newest image and hands the result back. */
    private void pick(Activity activity, int id) throws Exception {
        click(activity, id);
        Intent request = AppRunner.nextStarted();
        Activity picker = launch(request);
        ((ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        // Delivers the picker's result code and data to the calling activity as the answer to the
        // original request.
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** A JPEG of noise, over 1280 px and well over 200 KB, in the device's DCIM folder. */
    private static File bigPicture() throws Exception {
        int[] pixels = new int[1400 * 1000];
        // A fixed seed makes the same image on every run.
        Random random = new Random(8);
        // Setting the alpha byte makes every pixel opaque.
        for (int i = 0; i < pixels.length; i++) pixels[i] = random.nextInt() | 0xff000000;
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "photo.jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Random noise compresses poorly, so quality 95 gives a large file.
            Bitmap.createBitmap(pixels, 1400, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** A fresh account with these profile fields, stored as LoginActivity stores it. */
    private static UserInfo signUp(String... profile) throws Exception {
        String phone = String.valueOf(13900000000L + ++phones);
        // The sign-up code comes from AppRunner, which knows what the stub server expects for this
        // phone.
        String token = new Gson().fromJson(call("user/signup", "username", phone,
                "code", AppRunner.signupCode(phone), "password", "123456"), UserInfo.class).getToken();
        // Profile arguments are name/value pairs appended after the token.
        List<String> form = new ArrayList<>(List.of("token", token));
        form.addAll(List.of(profile));
        call("user/updateinfo", form.toArray(new String[0]));
        // The stored user is the server's own view of the account, including its token.
        UserInfo user = new Gson().fromJson(call("user/info", "token", token), UserInfo.class);
        Utility.setUserInfo(app(), user);
        return user;
    }

    private static String call(String path, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        // Reads the form as name/value pairs, so an odd count runs past the end of the array.
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        Request request = new Request.Builder().url(AppRunner.server.baseUrl() + path).post(body.build()).build();
        // Returns the response's data member as JSON text for the caller to parse into its own
        // type.
        return new Gson().fromJson(new OkHttpClient().newCall(request).execute().body().string(), JsonObject.class)
                .get("data").toString();
    }

    private static Intent next(Class<?> expected) {
        // Takes the most recent start request and fails unless it targets the expected class.
        Intent next = AppRunner.nextStarted();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Clicks, then runs what the click posted (ButterKnife's debounce reset among it). */
    private static void click(Object root, int id) {
        find(root, id).performClick();
        // Idling the main looper runs everything the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Object root, int id, String text) {
        ((TextView) find(root, id)).setText(text);
    }

    private static String text(Object root, int id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    private static View find(Object root, int id) {
        return root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static List<String> log() {
        return AppRunner.server.requestLog();
    }

    private static int indexOf(String prefix) {
        // Scans from the end, so the result is the latest match, or -1 when nothing matches.
        for (int i = log().size() - 1; i >= 0; i--) {
            if (log().get(i).startsWith(prefix)) return i;
        }
        return -1;
    }

    private static Map<String, String> lastFeedback() {
        List<Map<String, String>> all = AppRunner.server.feedback();
        // The newest record; an empty list throws.
        return all.get(all.size() - 1);
    }
}
