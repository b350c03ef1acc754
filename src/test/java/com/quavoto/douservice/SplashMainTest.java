/*
 * Robolectric tests cover the splash ad and its countdown, the main screen's tabs, back key and
 * unread dot, the update dialog with its download, and the first-run guide. Tests that need
 * different server data call serve, which starts an extra ApiServer on a copy of
 * stubs/server/data.json with one text edit and rebuilds the app's API client against it. It then
 * resets the base-URL property, so later client builds go back to the shared server. started
 * drains AppRunner's record of start requests, so each check sees only what happened since the
 * previous drain. AppRunner.advance moves the clock for timed behaviour, while settle and
 * waitUntil wait in wall time for network answers.
 */
package com.quavoto.douservice;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.quavoto.douservice.activity.*;
import com.quavoto.douservice.download.DownloadManager;
import com.quavoto.douservice.entity.UserInfo;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.service.HeartService;
import com.quavoto.douservice.util.Utility;
import com.quavoto.douservice.view.viewpager.CirclePageIndicator;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The splash ad, the main screen's tabs, back key, unread dot and update check, the guide. */
@RunWith(RobolectricTestRunner.class)
public class SplashMainTest extends AppRunner {

    /**
     * Every extra server started by serve, stopped once after all tests.
     */
    private static final List<ApiServer> others = new ArrayList<>();

    @AfterClass
    public static void stopOthers() {
        for (ApiServer s : others) s.stop();
    }

    /** Points the app at a server on data.json with its first `from` made `to` (files/ still served). */
    private static ApiServer serve(String from, String to) throws Exception {
        Path file = Files.createTempDirectory("splash").resolve("data.json");
        // replaceFirst takes from as a regular expression, so only its first match in the file is
        // changed.
        Files.writeString(file, Files.readString(Paths.get("stubs/server/data.json")).replaceFirst(from, to));
        // Port 0 lets the system choose a free port.
        ApiServer s = ApiServer.start(0, file);
        others.add(s);
        // The property is set only around the client's initialisation, so the app talks to s while
        // later initialisations return to the shared server.
        System.setProperty("douservice.base_url", s.baseUrl());
        ApiManager.initApiManger(RuntimeEnvironment.getApplication());
        System.setProperty("douservice.base_url", AppRunner.server.baseUrl());
        return s;
    }

    /** Lets the answer to a logged request reach the main looper. */
    private static void settle(ApiServer s, String request) {
        // Waits until the request reaches the server, then gives its answer 300 ms of wall time to
        // be handled.
        AppRunner.waitUntil(() -> s.requestLog().stream().anyMatch(r -> r.startsWith(request)));
        long end = System.currentTimeMillis() + 300;
        AppRunner.waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** The activities the app started since the last call, in the order it started them. */
    private static List<Intent> started() {
        List<Intent> list = new ArrayList<>();
        // Each entry is inserted at the front, so the list ends up in start order, and the loop
        // stops when nothing is left.
        for (Intent i; (i = AppRunner.nextStarted()) != null; ) list.add(0, i);
        return list;
    }

    private static String only(List<Intent> started) {
        assertEquals(1, started.size());
        return started.get(0).getComponent().getClassName();
    }

    private static SplashActivity splashWithAd() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View ad = splash.findViewById(R.id.rl_ad);
        // The ad layout appears only after the ad request is answered, so the test polls for it.
        AppRunner.waitUntil(() -> ad.getVisibility() == View.VISIBLE);
        return splash;
    }

    @Test
    public void tappingTheAdOpensMainThenItsTargetAndReportsBoth() throws Exception {
        // Jump type 1 is already in the shared data, so only types 3 and 2 need an edited server.
        for (int type : new int[]{1, 3, 2}) {
            ApiServer s = type == 1 ? AppRunner.server
                    : serve("\"jump_type\": 1", "\"jump_type\": " + type);
            SplashActivity splash = splashWithAd();
            ImageView ad = (ImageView) splash.findViewById(R.id.iv_ad);
            // Waits until the picture is shown and its impression for id 19 is tracked, so the
            // click is not raced.
            AppRunner.waitUntil(() -> ad.getDrawable() != null && s.trackHits().contains("imp:19"));
            ad.performClick();

            // The ad opens the main screen first and then its target.
            List<Intent> next = started();
            assertEquals(2, next.size());
            assertEquals(MainActivity.class.getName(), next.get(0).getComponent().getClassName());
            Intent target = next.get(1);
            String page = s.baseUrl() + "files/article1.html";
            // Type 3 hands the page to an outside viewer, while the other types open an in-app
            // screen with the list id and the page URL.
            if (type == 3) {
                assertEquals(Intent.ACTION_VIEW, target.getAction());
                assertEquals(page, target.getDataString());
            } else {
                assertEquals(type == 1 ? ArticledDetailActivity.class.getName() : X5WebViewActivity.class.getName(),
                        target.getComponent().getClassName());
                assertEquals("11", target.getStringExtra("extra_list_id"));
                assertEquals(page, target.getStringExtra("extra_webview_url"));
            }
            assertTrue(splash.isFinishing());
            // The click is reported to the tracker as well.
            AppRunner.waitUntil(() -> s.trackHits().contains("cli:19"));
        }
    }

    @Test
    public void skipCountsDownThenLeavesAtOnceAndOnlyOnce() {
        SplashActivity splash = splashWithAd();
        TextView skip = (TextView) splash.findViewById(R.id.tv_skip);
        assertEquals("跳过 3", skip.getText().toString());
        // One second on the clock lowers the countdown from 3 to 2.
        AppRunner.advance(1000);
        assertEquals("跳过 2", skip.getText().toString());
        skip.performClick();
        assertEquals(MainActivity.class.getName(), only(started()));
        assertTrue(splash.isFinishing());
        // Running the clock past the countdown's end must not open the main screen a second time.
        AppRunner.advance(5000);
        assertTrue(started().isEmpty());

        // left by back: nothing opens after it
        Robolectric.buildActivity(SplashActivity.class).setup().get().onBackPressed();
        AppRunner.advance(5000);
        assertTrue(started().isEmpty());
    }

    @Test
    public void withoutAUsableAdMainOpensAfterTwoAndAHalfSeconds() throws Exception {
        // The first edit renames the ad key so there is no ad; the second keeps the ad but gives
        // it zero seconds.
        for (String[] edit : new String[][]{{"\"ad\":", "\"no_ad\":"}, {"\"ad_time\": 3", "\"ad_time\": 0"}}) {
            ApiServer s = serve(edit[0], edit[1]);
            // setup may itself move the clock, so the time is taken on both sides and the two
            // bounds are checked against them.
            long before = SystemClock.uptimeMillis();
            Robolectric.buildActivity(SplashActivity.class).setup();
            long after = SystemClock.uptimeMillis();
            settle(s, "GET /api/ad");
            // 2400 ms after start is too early for the main screen.
            AppRunner.advanceTo(before + 2400);
            assertTrue(started().isEmpty());
            // 2500 ms after setup ends, the main screen has opened.
            AppRunner.advanceTo(after + 2500);
            assertEquals(MainActivity.class.getName(), only(started()));
            // No impression or click is reported when no ad is shown.
            assertTrue(s.trackHits().isEmpty());
        }
    }

    @Test
    public void chatTabNeedsLoginAndBackTwiceCloses() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        main.findViewById(R.id.rb_01).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The chat tab needs a login, so it opens login and puts the selection back on the first
        // tab and page.
        main.findViewById(R.id.rb_02).performClick();
        assertEquals(LoginActivity.class.getName(), only(started()));
        assertEquals(R.id.rb_00, ((RadioGroup) main.findViewById(R.id.rg_tab)).getCheckedRadioButtonId());
        assertEquals(0, pager.getCurrentItem());
        // A new intent with extra_home_index 3 switches to the fourth tab.
        c.newIntent(new Intent(main, MainActivity.class).putExtra("extra_home_index", 3));
        assertEquals(R.id.rb_03, ((RadioGroup) main.findViewById(R.id.rg_tab)).getCheckedRadioButtonId());
        assertEquals(3, pager.getCurrentItem());

        // The first back press only warns; a second one closes the screen.
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        c.destroy();
    }

    @Test
    public void unreadDotFollowsLoadUnreadAndTheHeartService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        View dot = c.get().findViewById(R.id.tv_red_dot);
        // No user is stored, so there is nothing unread.
        assertEquals(View.GONE, dot.getVisibility());
        Intent heart = new Intent(app, HeartService.class);
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(heart::filterEquals));
        // Robolectric only records that the service was started, so the test creates it and
        // delivers the start command itself.
        Robolectric.buildService(HeartService.class, heart).create().startCommand(0, 1);

        // a fresh account has the channel's messages unread
        FormBody form = new FormBody.Builder().add("username", "13800000001")
                .add("code", AppRunner.signupCode("13800000001")).add("password", "abc123").build();
        Response r = new OkHttpClient().newCall(new Request.Builder()
                .url(AppRunner.server.baseUrl() + "user/signup").post(form).build()).execute();
        UserInfo user = new Gson().fromJson(JsonParser.parseString(r.body().string())
                .getAsJsonObject().get("data"), UserInfo.class);
        Utility.setUserInfo(app, user);
        // Moves the clock 30 s so the service's timed check runs with the new account.
        AppRunner.advance(30000);
        AppRunner.waitUntil(() -> dot.getVisibility() == View.VISIBLE);
        // After logout, the next timed check hides the dot.
        Utility.logout(app);
        AppRunner.advance(30000);
        assertEquals(View.GONE, dot.getVisibility());

        Utility.setUserInfo(app, user);
        // Resuming the screen reloads the unread state without waiting for the service.
        c.pause().resume();
        AppRunner.waitUntil(() -> dot.getVisibility() == View.VISIBLE);
        c.destroy();
    }

    /** Brings up the update dialog of a fresh main screen, taps "update now", opens the download. */
    private static DownloadProgressActivity updateNow(boolean cancel, int force) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        AppRunner.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        // A cancellable update shows the negative button; a forced one hides it and blocks
        // cancelling.
        assertEquals(cancel ? View.VISIBLE : View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(cancel, shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted.
        AppRunner.advance(0);
        List<Intent> next = started();
        assertEquals(DownloadProgressActivity.class.getName(), only(next));
        assertEquals(force, next.get(0).getIntExtra("extra_is_enforce", -1));
        String url = next.get(0).getStringExtra("extra_url");

        DownloadProgressActivity progress = AppRunner.open(next.get(0));
        List<Intent> install = new ArrayList<>();
        // addAll returns true once any start request has been recorded, which ends the wait.
        AppRunner.waitUntil(() -> install.addAll(started()));
        assertEquals(Intent.ACTION_VIEW, install.get(0).getAction());
        assertEquals("application/vnd.android.package-archive", install.get(0).getType());
        File apk = DownloadManager.getDownloadFile(url);
        assertEquals(apk.getName(), install.get(0).getData().getLastPathSegment());
        // The downloaded file must match the stub apk byte for byte in size.
        assertEquals(Files.size(Paths.get("stubs/server/files/douservice-1.0.1.apk")), apk.length());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressBar)).getProgress());
        return progress;
    }

    @Test
    public void updateDialogLeadsToTheInstallerAndTheCurrentVersionShowsNothing() throws Exception {
        // FileProvider's static cache of roots holds the files folder of an earlier test
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // A normal update closes the progress screen once the installer is opened.
        assertTrue(updateNow(true, 0).isFinishing());
        ShadowAlertDialog.reset();
        // With is_force set, the progress screen stays open after the installer starts.
        serve("\"is_force\": 0", "\"is_force\": 1");
        assertFalse(updateNow(false, 1).isFinishing());
        DownloadProgressActivity failed = AppRunner.open(new Intent(RuntimeEnvironment.getApplication(),
                DownloadProgressActivity.class).putExtra("extra_url", AppRunner.server.baseUrl() + "files/none.apk"));
        // A file the server lacks makes the download fail.
        AppRunner.waitUntil(failed::isFinishing); // a failed download leaves the screen

        ShadowAlertDialog.reset();
        // The served version now matches the app's own, so no dialog is expected.
        ApiServer s = serve("\"1.0.1\"", "\"1.0.0\"");
        Robolectric.buildActivity(MainActivity.class).setup();
        settle(s, "GET /api/version");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // (a late answer to an earlier test's request may toast here, so only this check's toast counts)
        assertFalse(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.text_no_new_version)));
    }

    @Test
    public void guideHasThreePagesAndItsLastPageOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        for (int button : new int[]{R.id.iv_icon, R.id.tv_open}) {
            // Setting the first-run flag again makes each pass see the guide as it would on a
            // first launch.
            Utility.put(app, Utility.FIRST_IN, true);
            NavigateActivity nav = Robolectric.buildActivity(NavigateActivity.class).setup().get();
            ViewPager pager = (ViewPager) nav.findViewById(R.id.view_pager);
            assertEquals(3, pager.getAdapter().getCount());
            CirclePageIndicator dots = (CirclePageIndicator) nav.findViewById(R.id.indicator);
            dots.measure(0, 0); // unbounded: as wide as three dots and two gaps
            // Three dots of diameter 2r and two gaps of r give 8r, plus padding on both sides and
            // one pixel; e.g. padding 2 and radius 5 give 4 + 40 + 1 = 45.
            assertEquals((int) (dots.getPaddingLeft() * 2 + 8 * dots.getRadius() + 1), dots.getMeasuredWidth());
            // The first page's icon has no click handler, so performClick returns false.
            assertFalse(page(nav, 0).findViewById(R.id.iv_icon).performClick());

            // Jumps straight to the last page without animation; advancing by 0 then runs the
            // posted page setup.
            pager.setCurrentItem(2, false);
            AppRunner.advance(0);
            page(nav, 2).findViewById(button).performClick();
            assertEquals(MainActivity.class.getName(), only(started()));
            // Leaving the guide clears the first-run flag.
            assertFalse(Utility.get(app, Utility.FIRST_IN, true));
            assertTrue(nav.isFinishing());
        }
    }

    private static View page(NavigateActivity nav, int index) {
        // Pager fragments are tagged android:switcher:<pager id>:<position>, which is how a page's
        // view is found here.
        return nav.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index).getView();
    }
}
