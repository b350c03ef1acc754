/*
 * Drives the chat screens against the stub server. Each test signs up a fresh phone number with a
 * server-issued SMS code and stores that user in the app. It then opens MainActivity, ChatActivity
 * or SendActivity through start, which records each controller so close tears it down after the
 * test. Assertions read the chat adapter's list, the chat database through DbUtil and the server's
 * request log. Log counts are filtered by path and token, so requests left over from other tests
 * are not counted. Polling delays run on virtual time through AppRunner's advance and waitUntil.
 */
package com.quavoto.douservice;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quavoto.douservice.activity.*;
import com.quavoto.douservice.adapter.ChatAdapter;
import com.quavoto.douservice.entity.ChatEntity;
import com.quavoto.douservice.entity.UserInfo;
import com.quavoto.douservice.fragment.Tab02Fragment;
import com.quavoto.douservice.service.PlayService;
import com.quavoto.douservice.util.DbUtil;
import com.quavoto.douservice.util.Utility;
import com.quavoto.douservice.view.LinkedUrlSpan;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import okhttp3.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static com.quavoto.douservice.AppRunner.advance;
import static com.quavoto.douservice.AppRunner.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Chat: the channel tab, a conversation (history, polling, voice, menu, links) and sending. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppRunner {

    /**
     * Static, so it keeps counting across the tests of this class; each login takes the next
     * value, so no test in the run signs up a number already used.
     */
    private static int phone = 0;
    private Application app;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void app() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void close() { // so EventBus drops them
        // Each controller goes through pause, stop and destroy, so no screen of this test keeps
        // running into the next.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    /**
     * setup takes the activity through create, start and resume; recording the controller is what
     * lets close tear it down later.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** POSTs to the stub server; the answer's data. */
    private static JsonObject api(String path, String... kv) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // kv alternates names and values, so ("mobile", "1", "type", "2") posts mobile=1 and
        // type=2.
        for (int i = 0; i < kv.length; i += 2) form.add(kv[i], kv[i + 1]);
        Request request = new Request.Builder().url(AppRunner.server.baseUrl() + path).post(form.build()).build();
        try (Response r = new OkHttpClient().newCall(request).execute()) {
            // Reads the whole body as JSON and returns only its data object; login maps that
            // object to UserInfo.
            return new Gson().fromJson(r.body().string(), JsonObject.class).getAsJsonObject("data");
        }
    }

    private UserInfo login() throws Exception {
        // phone is incremented before use: the first call gives "1390000" + 1001 = 13900001001,
        // the next 13900001002, always eleven digits.
        String number = "1390000" + (1000 + ++phone);
        // The code comes from AppRunner.signupCode, which has the server send one for this number
        // and then reads it back.
        UserInfo user = new Gson().fromJson(api("user/signup", "username", number,
                "code", AppRunner.signupCode(number), "password", "secret1"), UserInfo.class);
        // Stores the new user in the app, which gives screens opened afterwards this user's token;
        // sendNeedsLogin relies on this to get past the login redirect.
        Utility.setUserInfo(app, user);
        return user;
    }

    private ChatActivity chat(String channelId) {
        return start(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("extra_channel_id", channelId));
    }

    /**
     * Opens channel 1 and lets 500 ms of virtual time pass so the first poll fires. It then idles
     * until the list holds count entries: the channel's three plus any the test sent beforehand.
     */
    private ChatActivity polledChat(int count) {
        ChatActivity chat = chat("1");
        advance(500);
        waitUntil(() -> items(chat).size() == count);
        return chat;
    }

    private static RecyclerView list(ChatActivity chat) {
        return (RecyclerView) chat.findViewById(R.id.recyclerView);
    }

    private static List<ChatEntity> items(ChatActivity chat) {
        // The adapter's own list, in display order, with the newest entry at index 0.
        return ((ChatAdapter) list(chat).getAdapter()).getList();
    }

    private static TextView bubble(ChatActivity chat, int position, int id) {
        // Only works for an item that the RecyclerView has laid out; for any other position
        // findViewHolderForAdapterPosition returns no holder.
        return (TextView) list(chat).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static long dbCount() {
        // Counts every saved chat entity across all channels and users in this test's database;
        // newProcess clears DbUtil's service before each test.
        return DbUtil.getChatService().queryBuilder().count();
    }

    private static long count(String... parts) {
        // A line counts only if it contains every part, so count("/talking/list", "token=x")
        // counts only the polls that sent token x.
        return AppRunner.server.requestLog().stream()
                .filter(line -> Arrays.stream(parts).allMatch(line::contains)).count();
    }

    @Test
    public void channelTabOpensChatThatPollsAndSends() throws Exception {
        UserInfo me = login();
        MainActivity main = start(MainActivity.class, null);
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_02);
        // Checking the radio button shows the channel tab; the fragment is then found by its type
        // among the fragment manager's fragments.
        View tab = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof Tab02Fragment).findFirst().get().getView();
        ListView channels = (ListView) tab.findViewById(R.id.listView);
        // The count includes the list's header and footer rows, so a count above 3 means channel
        // rows have arrived.
        waitUntil(() -> channels.getAdapter() != null && channels.getAdapter().getCount() > 3);
        // Picks the child view of the first channel row: header count minus the first visible
        // position, so with one header and no scrolling this is child 1.
        channels.getChildAt(channels.getHeaderViewsCount() - channels.getFirstVisiblePosition()).performClick();
        // The click starts ChatActivity with the channel's id, name, logo and background taken
        // from the list row.
        Intent intent = AppRunner.nextStarted();
        assertEquals("1", intent.getStringExtra("extra_channel_id"));
        assertEquals("在线客服", intent.getStringExtra("extra_channel_name"));
        assertTrue(intent.getStringExtra("extra_channel_logo").endsWith("1e88e5_96x96.png"));
        assertTrue(intent.getStringExtra("extra_channel_bg").endsWith("bbdefb_720x360.png"));

        // ten of the eleven channels fill page 1, so load-more asks for page 2, again after a failure
        View footer = channels.getAdapter().getView(channels.getCount() - 1, null, channels)
                .findViewById(R.id.xlistview_footer_content);
        // With the stopped server the page-2 request fails to connect, and the tab must show its
        // network error view.
        useStoppedServer();
        footer.performClick();
        waitUntil(() -> tab.findViewById(R.id.rl_net_error).getVisibility() == View.VISIBLE);
        // The live server is back, so the second click loads page 2; the failed attempt never
        // reached the server, which is why the log holds exactly one page=2 request.
        useServer(AppRunner.server.baseUrl());
        footer.performClick();
        // Eleven channel rows plus the header and footer rows.
        waitUntil(() -> channels.getCount() == 11 + 2);
        assertEquals(1, count("/talking/channels?", "page=2"));

        // this user's polls only: a poll of an earlier test may still be on its way
        String mine = "token=" + me.getToken();
        // Baseline of this user's polls, taken before the chat screen is opened.
        long polls = count("/talking/list", mine);
        // the home tab's banner slides on its own, and its frames would let virtual time run on
        opened.remove(0).pause().stop().destroy();
        // before and after bracket the setup of the chat screen, which may let some virtual time
        // pass.
        long before = SystemClock.uptimeMillis();
        ChatActivity chat = start(ChatActivity.class, intent);
        long after = SystemClock.uptimeMillis();
        // No poll may be sent up to 400 ms after the start; by 500 ms after setup the first poll
        // has run.
        advanceTo(before + 400);
        assertEquals(polls, count("/talking/list", mine));
        advanceTo(after + 500);
        // the channel's three messages, saved; the newest (the voice clip) at position 0
        waitUntil(() -> items(chat).size() == 3);
        assertEquals(2, items(chat).get(0).getType());
        // The three fetched messages are also saved to the database.
        assertEquals(3, dbCount());

        // the poll 10 s later brings a message that came meanwhile, once
        api("talking/send", "token", me.getToken(), "channel_id", "1", "content", "在别处发的");
        // Ten seconds of virtual time trigger the next poll. The log then holds exactly two new
        // polls, the first and this one, and the message appears only once.
        advance(10000);
        waitUntil(() -> items(chat).size() == 4);
        assertEquals("在别处发的", items(chat).get(0).getContent());
        assertEquals(polls + 2, count("/talking/list", mine));

        chat.findViewById(R.id.tv_send).performClick();
        // Clicking send in the chat screen starts SendActivity; the test brings it up from that
        // started intent.
        SendActivity send = start(SendActivity.class, AppRunner.nextStarted());
        ((EditText) send.findViewById(R.id.et_comment)).setText(" 我想办社保卡 ");
        send.findViewById(R.id.tv_send).performClick();
        // The send request runs off the main thread; SendActivity finishes itself once it
        // succeeds, and the chat list already shows the sent message.
        waitUntil(send::isFinishing);
        // The spaces typed at both ends have been trimmed.
        assertEquals("我想办社保卡", items(chat).get(0).getContent());
        // The sent message is stored with direction 1.
        assertEquals(1, items(chat).get(0).getDirection());
        // Five entries: three fetched, one from the poll and the one just sent.
        assertEquals(5, dbCount());
    }

    @Test
    public void voiceClipIsDownloadedAndPlaysUntilTappedAgain() throws Exception {
        login();
        ChatActivity chat = polledChat(3);
        // The voice entry carries a local path inside the app's files/download folder.
        File file = new File(items(chat).get(0).getLocal_audio_path());
        assertEquals(new File(app.getFilesDir(), "download"), file.getParentFile());
        // The download runs in the background, so the test waits until the file exists.
        waitUntil(file::exists);
        // ShadowMediaPlayer can only play sources it has info for: this clip is 2000 ms long with
        // a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 100));
        Supplier<TextView> voice = () -> bubble(chat, 0, R.id.item_chat_voice);

        // Clearing the started services means the next one read is the play request from the tap.
        shadowOf(app).clearStartedServices(); // MyApplication's own
        voice.get().performClick();
        Intent play = shadowOf(app).getNextStartedService();
        // Robolectric does not run a started service on its own, so the test builds PlayService
        // and delivers each intent itself, with start ids 1 and 2.
        PlayService service = Robolectric.buildService(PlayService.class, play).create().get();
        service.onStartCommand(play, 0, 1);
        advance(100);
        // 100 ms later the clip is prepared and playing, and the bubble shows the playing label
        // with its 2 s length.
        assertEquals("■ 播放中 2s", voice.get().getText().toString());
        voice.get().performClick();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        advance(100);
        // The second tap stops playback, and the bubble returns to its idle label.
        assertEquals("▶ 语音", voice.get().getText().toString());
    }

    @Test
    public void historyShowsNewestAtBottomAndPullLoadsOlderTen() throws Exception {
        UserInfo me = login();
        // Entry 24 belongs to another user and entry 25 is in channel 1, so channel 2 holds ids 1
        // to 23 of this user. Id 23 is the type-2 entry whose content is not a URL.
        for (int i = 1; i <= 25; i++) { // 23 of this user in channel 2
            ChatEntity c = new ChatEntity();
            c.setId((long) i);
            c.setUser_id(i == 24 ? "someone else" : me.getUid());
            c.setChannel_id(i == 25 ? "1" : "2");
            c.setType(i == 23 ? 2 : 1);
            c.setContent(i == 23 ? "not a url" : "旧消息" + i);
            c.setCreated_at(1000 + i);
            DbUtil.getChatService().save(c);
        }
        ChatActivity chat = chat("2");
        // The first page is the newest ten, ids 23 down to 14, with 23 at index 0.
        assertEquals(10, items(chat).size());
        assertEquals(23L, (long) items(chat).get(0).getId());
        // Position 0 is laid out below position 1, so the newest message sits at the bottom of the
        // screen.
        assertTrue(list(chat).findViewHolderForAdapterPosition(0).itemView.getTop()
                > list(chat).findViewHolderForAdapterPosition(1).itemView.getTop());
        // a voice message with an invalid URL shows as text
        assertEquals("not a url", bubble(chat, 0, R.id.item_chat_text).getText().toString());
        assertEquals(View.GONE, bubble(chat, 0, R.id.item_chat_voice).getVisibility());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) chat.findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is read from SwipeRefreshLayout's private field, so the test can
        // fire a pull without a touch gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) f.get(swipe);
        pull.onRefresh();
        // The pull adds ids 13 to 4, which puts id 4 at index 19.
        assertEquals(20, items(chat).size());
        assertEquals(4L, (long) items(chat).get(19).getId());
        pull.onRefresh();
        // Only ids 3 to 1 remain, so the third page brings the list to 23.
        assertEquals(23, items(chat).size());
        pull.onRefresh();
        // No older entries are left, so another pull changes nothing, and the spinner must still
        // be turned off.
        assertEquals(23, items(chat).size());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void longPressCopiesOrDeletesOwnTextAndLinksOpenInWebView() throws Exception {
        UserInfo me = login();
        // Sent before the chat opens, so the first poll brings the channel's three messages plus
        // this one, with this one newest.
        api("talking/send", "token", me.getToken(), "channel_id", "1", "content", "我的消息");
        ChatActivity chat = polledChat(4);

        TextView own = bubble(chat, 0, R.id.item_chat_text);
        // A long press on the user's own text opens a popup that offers delete and marks the
        // bubble selected.
        own.performLongClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        View menu = popup.getContentView();
        assertTrue(popup.isShowing() && own.isSelected());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tv_delete).getVisibility());
        // Copy dismisses the popup, clears the selection and puts the text on the clipboard.
        menu.findViewById(R.id.tv_copy).performClick();
        assertFalse(popup.isShowing() || own.isSelected());
        assertEquals("我的消息", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        // channel text: copy only; channel voice: no menu, not left darkened
        TextView linked = bubble(chat, 2, R.id.item_chat_text);
        // A channel message's text also opens the same popup, but with delete hidden.
        linked.performLongClick();
        assertTrue(popup.isShowing());
        assertEquals(View.GONE, menu.findViewById(R.id.tv_delete).getVisibility());
        popup.dismiss();
        TextView voice = bubble(chat, 1, R.id.item_chat_voice);
        // A long press on a voice bubble opens no popup and leaves the bubble unselected.
        voice.performLongClick();
        assertFalse(popup.isShowing() || voice.isSelected());

        // The channel text at position 2 holds exactly one link span, of the app's LinkedUrlSpan
        // type; clicking it starts X5WebViewActivity with the link's URL.
        URLSpan[] links = ((Spanned) linked.getText()).getSpans(0, linked.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertTrue(links[0] instanceof LinkedUrlSpan);
        links[0].onClick(linked);
        Intent web = AppRunner.nextStarted();
        assertEquals(X5WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("extra_webview_url").endsWith("files/article1.html"));

        bubble(chat, 0, R.id.item_chat_text).performLongClick();
        // Delete removes the user's own message from the list, from the database and, as the
        // server's own list for channel 1 shows, from the server.
        menu.findViewById(R.id.tv_delete).performClick();
        waitUntil(() -> items(chat).size() == 3);
        assertEquals(3, dbCount());
        assertEquals(3, api("talking/list", "token", me.getToken(), "channel_id", "1").getAsJsonArray("items").size());
    }

    @Test
    public void sendNeedsLoginAndTextAndStaysOnServerError() throws Exception {
        Intent intent = new Intent(app, SendActivity.class).putExtra("extra_channel_id", "99");
        // Nobody is logged in yet, so SendActivity starts LoginActivity and finishes itself.
        SendActivity out = start(SendActivity.class, intent);
        assertEquals(LoginActivity.class.getName(), AppRunner.nextStarted().getComponent().getClassName());
        assertTrue(out.isFinishing());

        login();
        // Baseline of send requests from this test on.
        long sends = count("/talking/send?");
        SendActivity send = start(SendActivity.class, intent);
        EditText input = (EditText) send.findViewById(R.id.et_comment);
        // Text of spaces only counts as empty: the screen shows a toast and sends no request.
        input.setText("   ");
        send.findViewById(R.id.tv_send).performClick();
        assertEquals("消息内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(sends, count("/talking/send?"));

        // an unknown channel: the server's message; the screen stays and may send again
        input.setText("你好");
        send.findViewById(R.id.tv_send).performClick();
        // Channel 99 is unknown to the server, and the screen shows the server's error message as
        // a toast.
        waitUntil(() -> "频道不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(send.isFinishing());
        send.findViewById(R.id.tv_send).performClick();
        // The screen stayed open, so the second click also reaches the server: two send requests
        // in all.
        waitUntil(() -> count("/talking/send?") == sends + 2);
        // Neither failed send saved anything.
        assertEquals(0, dbCount());
    }
}
