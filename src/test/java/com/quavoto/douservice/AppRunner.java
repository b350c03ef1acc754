package com.quavoto.douservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.util.DbUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import butterknife.internal.DebouncingOnClickListener;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the host does for the app here: the stub API server on a free loopback port (named to the
 * app by the douservice.base_url property before the app is created), the main looper driven while
 * requests run on their own threads, and the activities the app starts brought up in turn.
 */
public class AppRunner {

    public static ApiServer server;

    /** Before the class: MyApplication reads the base URL when Robolectric creates it. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and baseUrl carries the port that was chosen.
        server = ApiServer.start(0, Paths.get("stubs/server/data.json"));
        System.setProperty("douservice.base_url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Statics that outlive a test in this one JVM, where each run of the app would be a new
     * process: ButterKnife takes clicks again only after a post that the last test's looper never
     * ran, and DbUtil keeps a ChatService on the last test's database.
     */
    @Before
    public void newProcess() throws Exception {
        // The field is set by name through reflection, so if it is renamed this fails with
        // NoSuchFieldException.
        setStatic(DebouncingOnClickListener.class, "enabled", true);
        setStatic(DbUtil.class, "chatService", null);
    }

    /** Lets answers still on their way arrive in the test that asked for them, not in the next one. */
    @After
    public void drain() {
        // These 200 ms are real time. waitUntil keeps idling the main looper meanwhile, so
        // callbacks posted by late answers run in this test.
        long end = System.currentTimeMillis() + 200;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper (virtual time standing still) until the condition holds, at most 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        // The limit is real time, not virtual: the conditions usually wait on request threads,
        // which virtual time does not speed up.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs only the tasks due now; delayed tasks wait for advance.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so one that holds at the last moment
            // still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets virtual time pass on the main looper, e.g. for the splash countdown. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets virtual time run up to a moment of SystemClock.uptimeMillis(). Showing a screen may let a
     * few frames of virtual time pass, so a wait timed from a screen's start is counted from a moment
     * taken before it.
     */
    public static void advanceTo(long uptimeMillis) {
        // A moment that has already passed lets no time run instead of a negative span; at uptime
        // 1450 with a target of 1400, this advances 0.
        advance(Math.max(0, uptimeMillis - SystemClock.uptimeMillis()));
    }

    /** Has the server send a signup code to a phone, as the register screen does; that code. */
    public static String signupCode(String phone) throws IOException {
        FormBody form = new FormBody.Builder().add("mobile", phone).add("type", "2").build();
        new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + "sms/sendcode").post(form).build())
                .execute().close();
        return server.smsCode(phone);
    }

    /** Points the app at another server; ApiManager reads the address when it is built. */
    public static void useServer(String url) {
        System.setProperty("douservice.base_url", url);
        // ApiManager has to be rebuilt, because setting the property alone does not change a
        // client that was already built.
        ApiManager.initApiManger(RuntimeEnvironment.getApplication());
    }

    /** Points the app at a loopback port whose server has stopped, so its requests fail to connect. */
    public static void useStoppedServer() throws IOException {
        // The server is started and stopped at once, so its port was free a moment ago and nothing
        // is listening there.
        ApiServer gone = ApiServer.start(0, Paths.get("stubs/server/data.json"));
        gone.stop();
        useServer(gone.baseUrl());
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        // Each call takes one intent off the queue, so calling twice gives the one after, and null
        // once the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Brings up the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // This works only for explicit intents: one without a component fails here with a
        // NullPointerException.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, resume and visible, so the views are laid out when this
        // returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
