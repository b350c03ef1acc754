package com.quavoto.douservice;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quavoto.douservice.activity.AboutUsActivity;
import com.quavoto.douservice.activity.ArticledDetailActivity;
import com.quavoto.douservice.activity.CommentActivity;
import com.quavoto.douservice.activity.CommentListActivity;
import com.quavoto.douservice.activity.LoginActivity;
import com.quavoto.douservice.adapter.CommentAdapter;
import com.quavoto.douservice.entity.CommentEntity;
import com.quavoto.douservice.entity.UserInfo;
import com.quavoto.douservice.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Web pages and articles with their comments: the page in the X5 web view, the comment count, the
 * comment screen (send, draft, login), and the paged comment list.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCommentTest extends AppRunner {

    private static int phones = 0;

    @Test
    public void articleCommentIsSentCountedAndListed() throws Exception {
        UserInfo me = login();
        String url = AppRunner.server.baseUrl() + "files/article1.html?id=501";
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ArticledDetailActivity.class)
                .putExtra("extra_webview_url", url).putExtra("extra_list_id", "501")
                .putExtra("extra_list_type", 6).putExtra("extra_webview_title", "文章")
                .putExtra("extra_webview_show_receive_title", true);
        ActivityController<ArticledDetailActivity> article = Robolectric.buildActivity(ArticledDetailActivity.class, start).setup();
        ArticledDetailActivity page = article.get();
        WebView web = systemWebView(page.findViewById(R.id.webView));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        TextView title = (TextView) page.findViewById(R.id.tv_title);
        assertEquals("文章", title.getText().toString());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "页面标题");
        assertEquals("页面标题", title.getText().toString());
        TextView count = (TextView) page.findViewById(R.id.tv_comment_count);

        // write a comment and send it
        page.findViewById(R.id.tv_comment).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("501", asked.intent.getStringExtra("extra_list_id"));
        article.pause();
        CommentActivity comment = AppRunner.open(asked.intent);
        ((EditText) comment.findViewById(R.id.et_comment)).setText(" 写得好 ");
        comment.findViewById(R.id.tv_send).performClick();
        AppRunner.waitUntil(comment::isFinishing);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1000, shadowOf(comment).getResultCode());
        CommentEntity sent = (CommentEntity) shadowOf(comment).getResultIntent().getSerializableExtra("extra_comment");
        assertEquals("写得好", sent.getContent());
        assertEquals(me.getNickname(), sent.getUser().getNickname());

        shadowOf(page).receiveResult(asked.intent, 1000, shadowOf(comment).getResultIntent());
        article.resume();
        AppRunner.waitUntil(() -> "1".equals(count.getText().toString()));
        assertEquals(View.VISIBLE, count.getVisibility());

        // all comments: the new one with its author
        page.findViewById(R.id.rl_all_comment).performClick();
        CommentListActivity list = AppRunner.open(AppRunner.nextStarted());
        AppRunner.waitUntil(() -> adapterOf(list) != null && adapterOf(list).getCount() == 1);
        View row = adapterOf(list).getView(0, null, (ViewGroup) list.findViewById(R.id.listView));
        assertEquals(me.getNickname(), ((TextView) row.findViewById(R.id.item_comment_name)).getText().toString());
        assertEquals("写得好", ((TextView) row.findViewById(R.id.item_comment_content)).getText().toString());
    }

    @Test
    public void agreementPageLoadsKeepsTitleGoesBackAndKeepsDraft() throws Exception {
        login();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.tv_protocol).performClick();
        int asked = AppRunner.server.requestLog().size();
        Activity page = AppRunner.open(AppRunner.nextStarted());
        // the comment count is asked for on resume
        AppRunner.waitUntil(() -> AppRunner.server.requestLog().subList(asked, AppRunner.server.requestLog().size())
                .stream().anyMatch(r -> r.startsWith("POST /comment/list")));
        WebView web = systemWebView(page.findViewById(R.id.webView));
        // the relative agreement path is loaded from the API server
        assertEquals(AppRunner.server.baseUrl() + "agreement.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "页面标题");
        assertEquals("用户协议", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());

        // back steps through the page history before leaving
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(AppRunner.server.baseUrl() + "files/article2.html");
        page.onBackPressed();
        assertFalse(page.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // leaving the comment screen hands back the draft, the next open restores it
        page.findViewById(R.id.tv_comment).performClick();
        ShadowActivity.IntentForResult draft = shadowOf(page).getNextStartedActivityForResult();
        CommentActivity comment = AppRunner.open(draft.intent);
        ((EditText) comment.findViewById(R.id.et_comment)).setText("没写完");
        comment.onBackPressed();
        assertTrue(comment.isFinishing());
        shadowOf(page).receiveResult(draft.intent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
        page.findViewById(R.id.tv_comment).performClick();
        CommentActivity again = AppRunner.open(shadowOf(page).getNextStartedActivityForResult().intent);
        assertEquals("没写完", ((EditText) again.findViewById(R.id.et_comment)).getText().toString());

        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void commentScreenNeedsLoginAndText() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("extra_list_id", "502");
        CommentActivity out = Robolectric.buildActivity(CommentActivity.class, start).setup().get();
        assertTrue(out.isFinishing());
        assertEquals(LoginActivity.class.getName(), AppRunner.nextStarted().getComponent().getClassName());

        login();
        CommentActivity in = Robolectric.buildActivity(CommentActivity.class, start).setup().get();
        ((EditText) in.findViewById(R.id.et_comment)).setText("   ");
        in.findViewById(R.id.tv_send).performClick();
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(in.isFinishing());
        assertFalse(AppRunner.server.requestLog().stream().anyMatch(r -> r.contains("comment/add") && r.contains("object_id=502")));
    }

    @Test
    public void commentListPagesToTheTotalOrShowsEmpty() throws Exception {
        UserInfo me = login();
        for (int i = 1; i <= 12; i++) {
            post("comment/add", "token", me.getToken(), "object_id", "503", "content", "第" + i + "条");
        }
        CommentListActivity list = openList("503");
        AppRunner.waitUntil(() -> adapterOf(list) != null && adapterOf(list).getCount() == 10);
        View footer = list.findViewById(R.id.xlistview_footer_content);
        assertEquals(View.VISIBLE, footer.getVisibility());
        footer.performClick();
        AppRunner.waitUntil(() -> adapterOf(list).getCount() == 12);
        // the last page is the empty one; loading once more then says there is no more
        footer.performClick();
        AppRunner.waitUntil(() -> list.findViewById(R.id.xlistview_footer_progress).getVisibility() == View.GONE);
        assertEquals(12, adapterOf(list).getCount());
        footer.performClick();
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals("第1条", adapterOf(list).getItem(11).getContent());

        CommentListActivity none = openList("504");
        AppRunner.waitUntil(() -> adapterOf(none) != null);
        assertEquals(View.VISIBLE, none.findViewById(R.id.rl_empty_view).getVisibility());
    }

    private static CommentListActivity openList(String id) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CommentListActivity.class).putExtra("extra_list_id", id);
        return Robolectric.buildActivity(CommentListActivity.class, start).setup().get();
    }

    private static CommentAdapter adapterOf(CommentListActivity list) {
        HeaderViewListAdapter wrapped = (HeaderViewListAdapter) ((ListView) list.findViewById(R.id.listView)).getAdapter();
        return wrapped == null ? null : (CommentAdapter) wrapped.getWrappedAdapter();
    }

    /** Under Robolectric the X5 web view shows a system WebView inside it. */
    private static WebView systemWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = systemWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A new account signed up on the server and stored as LoginActivity stores it. */
    private static UserInfo login() throws Exception {
        String phone = "1390000" + String.format("%04d", ++phones);
        JsonObject data = post("user/signup", "username", phone, "code", AppRunner.signupCode(phone),
                "password", "secret1");
        UserInfo user = new Gson().fromJson(data, UserInfo.class);
        Utility.setUserInfo(RuntimeEnvironment.getApplication(), user);
        return user;
    }

    private static JsonObject post(String path, String... pairs) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < pairs.length; i += 2) form.add(pairs[i], pairs[i + 1]);
        Request request = new Request.Builder().url(AppRunner.server.baseUrl() + path).post(form.build()).build();
        String body = new OkHttpClient().newCall(request).execute().body().string();
        return new Gson().fromJson(body, JsonObject.class).getAsJsonObject("data");
    }
}
