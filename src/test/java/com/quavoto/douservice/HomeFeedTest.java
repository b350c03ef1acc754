/*
 * Exercises the home feed against the stub server: the home tab's XScrollView with banners, tiles
 * and a paged list, the recommend tab, and HomeListActivity for one category. Each next page is
 * requested with the lid of the last item. Load-more switches itself off after an empty or failed
 * page and switches back on after a refresh. The tests follow this through apiCalls, the server's
 * log of API GETs, and through the footer hint that footerIdle reads. drag sends timed touch
 * events on the virtual clock. Some tests switch servers, so the After step points the app back at
 * the shared one.
 */
package com.quavoto.douservice;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavoto.douservice.activity.ArticledDetailActivity;
import com.quavoto.douservice.activity.HomeListActivity;
import com.quavoto.douservice.activity.MainActivity;
import com.quavoto.douservice.activity.X5WebViewActivity;
import com.quavoto.douservice.fragment.Tab01Fragment;
import com.quavoto.douservice.view.viewpager.AutoScrollViewPager;
import com.quavoto.douservice.view.xlistview.XScrollView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Home feed: home tab, recommend tab, a category's list, opening an item, and the pull-to-refresh /
 * load-more views under them.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest extends AppRunner {

    @After
    public void mainServer() {
        useServer(AppRunner.server.baseUrl());
    }

    @Test
    public void homeTabPagesTheRecommendListAndOpensARow() throws Exception {
        XScrollView scroll = home();
        ListView list = (ListView) scroll.findViewById(R.id.listView);
        // Scrolling by the content's full height reaches the bottom, which triggers load-more with
        // lid=20, taking the list from 10 to 13 rows.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        AppRunner.waitUntil(() -> list.getCount() == 13);
        assertTrue(apiCalls().contains("GET /api/list?lid=20&type=1"));

        AppRunner.advance(100);
        // Row 12 is opened as an article detail, with a URL built from the server base plus the
        // item's id. The app also reports a view of object a23 to the server.
        list.getChildAt(12).performClick();
        Intent open = AppRunner.nextStarted();
        assertEquals(ArticledDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("23", open.getStringExtra("extra_list_id"));
        assertEquals("小区停车位办理", open.getStringExtra("extra_webview_title"));
        assertEquals(AppRunner.server.baseUrl() + "files/article1.html?id=23", open.getStringExtra("extra_webview_url"));
        AppRunner.waitUntil(() -> viewed("{object_id=a23, type=1, action=view"));
    }

    @Test
    public void homePullRefreshesAllThreeAndLoadMoreStopsAfterAnEmptyPage() {
        XScrollView scroll = home();
        ListView list = (ListView) scroll.findViewById(R.id.listView);
        TextView hint = (TextView) scroll.findViewById(R.id.xlistview_header_hint);
        View footer = scroll.findViewById(R.id.xlistview_footer_content);
        int calls = apiCalls().size();
        // A drag this short must neither refresh nor leave the header open.
        drag(scroll, 100, 200); // 90px / 1.8 stays under the 60dp header
        AppRunner.advance(100);
        assertEquals(calls, apiCalls().size());
        assertEquals(0, scroll.findViewById(R.id.xlistview_header_container).getHeight());

        // Two load-more rounds, after lid 20 and then after lid 23. Each round waits for its
        // request and for the footer's normal hint before the next scroll.
        for (String lid : new String[]{"20", "23"}) {
            scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
            AppRunner.waitUntil(() -> apiCalls().contains("GET /api/list?lid=" + lid + "&type=1")
                    && footerIdle(scroll));
            AppRunner.advance(100);
        }
        assertEquals(13, list.getCount());
        calls = apiCalls().size();
        scroll.scrollTo(0, 0);
        AppRunner.advance(100);
        // No request is made and the footer is hidden, since load-more is off.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight()); // the page after 23 came back empty
        AppRunner.advance(100);
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals(calls, apiCalls().size());

        scroll.scrollTo(0, 0);
        AppRunner.advance(100);
        int before = apiCalls().size();
        // A long pull down triggers a refresh, and the header shows its loading hint.
        drag(scroll, 100, 400);
        assertEquals(text(R.string.xlistview_header_hint_loading), hint.getText().toString());
        // The refresh resends the three home requests, in any order, and the list drops back to
        // the first page's 10 rows.
        AppRunner.waitUntil(() -> list.getCount() == 10 && apiCalls().size() == before + 3);
        List<String> again = apiCalls().subList(before, before + 3);
        assertTrue(again.toString(), again.containsAll(List.of("GET /api/list?type=6",
                "GET /api/list?lid=&type=1", "GET /api/typelist")));
        AppRunner.waitUntil(() -> hint.getText().toString().equals(text(R.string.xlistview_header_hint_normal)));
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight()); // the refresh turned load-more on again
        AppRunner.waitUntil(() -> list.getCount() == 13);
    }

    @Test
    public void bannersTurnByThemselvesAndEveryTapRoutesByJumpType() throws Exception {
        XScrollView scroll = home();
        AutoScrollViewPager pager = (AutoScrollViewPager) scroll.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // 3000 ms of virtual time turn the pager to item 1 by itself.
        AppRunner.advance(3000);
        assertEquals(1, pager.getCurrentItem());
        // Sixty frames of 50 ms each let the slide finish, so the indicator has moved to page 1.
        for (int frame = 0; frame < 60; frame++, AppRunner.advance(50)) {
            pager.computeScroll(); // as each drawn frame does while the page slides
        }
        // The indicator's current page is a private field, read here by reflection.
        Field dot = com.viewpagerindicator.CirclePageIndicator.class.getDeclaredField("mCurrentPage");
        dot.setAccessible(true);
        assertEquals(1, dot.get(scroll.findViewById(R.id.indicator)));

        Map<String, Intent> opened = new HashMap<>();
        // Taps every banner and keys each started intent by its class name, or by its action when
        // the intent names no class.
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).findViewById(R.id.iv_icon).performClick();
            Intent next = AppRunner.nextStarted();
            opened.put(next.getComponent() == null ? next.getAction() : next.getComponent().getClassName(), next);
        }
        assertEquals("https://www.example.com/", opened.get(Intent.ACTION_VIEW).getDataString());
        assertEquals("1", opened.get(ArticledDetailActivity.class.getName()).getStringExtra("extra_list_id"));
        Intent web = opened.get(X5WebViewActivity.class.getName());
        assertEquals("新版服务大厅上线", web.getStringExtra("extra_webview_title"));
        assertEquals(AppRunner.server.baseUrl() + "files/article3.html?id=2", web.getStringExtra("extra_webview_url"));
        // The two in-app banner taps are each reported to the server as views.
        AppRunner.waitUntil(() -> viewed("{object_id=b3, type=3") && viewed("{object_id=b2, type=2"));

        // The tile opens HomeListActivity with list type 5 and its title.
        scroll.findViewById(R.id.iv_03).performClick();
        Intent tile = AppRunner.nextStarted();
        assertEquals(HomeListActivity.class.getName(), tile.getComponent().getClassName());
        assertEquals(5, tile.getIntExtra("extra_list_type", 0));
        assertEquals("常见问题", tile.getStringExtra("extra_list_title"));
    }

    @Test
    public void categoryListPagesByLidUntilEmptyAndRefreshStartsOver() throws Exception {
        // Category type 2 is opened directly; its first page holds 12 rows.
        HomeListActivity activity = AppRunner.open(new Intent(RuntimeEnvironment.getApplication(),
                HomeListActivity.class).putExtra("extra_list_type", 2).putExtra("extra_list_title", "办事指南"));
        ListView list = (ListView) activity.findViewById(R.id.listView);
        View footer = activity.findViewById(R.id.xlistview_footer_content);
        AppRunner.waitUntil(() -> list.getCount() == 12);
        assertEquals("办事指南", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        AppRunner.advance(100);

        // Drags up, at most six times, until the footer shows and the lid=110 page has been
        // requested.
        for (int i = 0; i < 6 && !apiCalls().contains("GET /api/list?lid=110&type=2"); i++) {
            drag(list, 400, 50); // up until the footer shows
            AppRunner.advance(300);
        }
        AppRunner.waitUntil(() -> list.getCount() == 14);
        // A footer click asks for the page after lid 112.
        footer.performClick();
        AppRunner.waitUntil(() -> apiCalls().contains("GET /api/list?lid=112&type=2")
                && footerIdle(list));
        int calls = apiCalls().size();
        // That page came back empty, so neither of the next two clicks sends a request.
        footer.performClick(); // the last page was empty: load-more turns itself off
        footer.performClick();
        AppRunner.advance(100);
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals(calls, apiCalls().size());

        list.setSelection(0);
        AppRunner.advance(100);
        // A pull down from the top refreshes with an empty lid: one request, back to 12 rows, and
        // the footer visible again.
        drag(list, 100, 400);
        AppRunner.waitUntil(() -> list.getCount() == 12 && apiCalls().size() == calls + 1);
        assertEquals("GET /api/list?lid=&type=2", apiCalls().get(calls));
        assertEquals(View.VISIBLE, footer.getVisibility());

        useStoppedServer();
        // The failed request also turns load-more off, and its cause appears as the toast.
        footer.performClick(); // a failed page turns load-more off too
        AppRunner.waitUntil(() -> footer.getVisibility() == View.GONE);
        assertEquals("连接失败", ShadowToast.getTextOfLatestToast()); // the cause reaches the error engine
    }

    @Test
    public void recommendTabShowsItsEmptyViewUntilItemsCome() throws Exception {
        // A second server started with empty data makes the recommend tab's first request return
        // no items.
        ApiServer empty = ApiServer.start(0, emptyData());
        useServer(empty.baseUrl());
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.rb_01).performClick();
            View tab = null;
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof Tab01Fragment) tab = f.getView();
            }
            ListView list = (ListView) tab.findViewById(R.id.listView);
            View emptyView = tab.findViewById(R.id.rl_empty_view);
            AppRunner.waitUntil(() -> emptyView.getVisibility() == View.VISIBLE);

            useServer(AppRunner.server.baseUrl());
            // Switching away and back makes the tab request its items again, now from the live
            // server.
            main.findViewById(R.id.rb_00).performClick();
            main.findViewById(R.id.rb_01).performClick();
            AppRunner.waitUntil(() -> list.getCount() == 12);
            assertEquals(View.GONE, emptyView.getVisibility());

            // paged to the empty page, then shown again: the refresh turns load-more back on
            View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
            // Three footer clicks take the list to 15 rows and end on the empty page.
            for (int page = 0; page < 3; page++) {
                footer.findViewById(R.id.xlistview_footer_content).performClick();
                AppRunner.waitUntil(() -> footerIdle(footer));
            }
            assertEquals(15, list.getCount());
            // Showing the tab again refreshes it, so load-more works again and reaches 15 rows.
            main.findViewById(R.id.rb_00).performClick();
            main.findViewById(R.id.rb_01).performClick();
            AppRunner.waitUntil(() -> list.getCount() == 12);
            footer.findViewById(R.id.xlistview_footer_content).performClick();
            AppRunner.waitUntil(() -> list.getCount() == 15);
        } finally {
            empty.stop();
        }
    }

    /** The main screen's home tab once banners, tiles and the first list page are in. */
    private static XScrollView home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        XScrollView scroll = (XScrollView) main.findViewById(R.id.scroll_view);
        ListView list = (ListView) scroll.findViewById(R.id.listView);
        // The tab counts as ready only when the list holds 10 rows and both the banner and tile
        // views are visible.
        AppRunner.waitUntil(() -> list.getCount() == 10
                && scroll.findViewById(R.id.rl_banner).getVisibility() == View.VISIBLE
                && scroll.findViewById(R.id.ll_type_list).getVisibility() == View.VISIBLE);
        AppRunner.advance(100);
        return scroll;
    }

    private static Path emptyData() throws Exception {
        // A data file holding only "{}" for the server with no items.
        return Files.writeString(Files.createTempFile("empty", ".json"), "{}");
    }

    /** The API GETs so far (no images). */
    private static List<String> apiCalls() {
        List<String> calls = new ArrayList<>();
        // The server logs image requests too; only lines starting with "GET /api/" are kept, in
        // the order they were logged.
        for (String r : AppRunner.server.requestLog()) {
            if (r.startsWith("GET /api/")) calls.add(r);
        }
        return calls;
    }

    private static boolean viewed(String view) {
        // Matches against the string form of the server's recorded views, e.g. "{object_id=a23,
        // type=1, action=view".
        return AppRunner.server.views().toString().contains(view);
    }

    private static boolean footerIdle(View root) {
        // The footer shows its normal hint once a load has ended, so the test can send the next
        // request.
        return text(R.string.xlistview_footer_hint_normal).equals(
                ((TextView) root.findViewById(R.id.xlistview_footer_hint)).getText().toString());
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A finger pressed at y=from, moved in 30px steps (50ms apart) to y=to, then lifted. */
    private static void drag(View view, float from, float to) {
        // Touch mode must be on, as it would be after a real finger press, before the drag.
        view.requestFocusFromTouch(); // a finger puts the window in touch mode
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, from, 0));
        float step = to > from ? 30 : -30;
        // From 100 to 400 the moves land at 100, 130, and so on up to 400: eleven moves over 550
        // ms. From 400 to 50 they stop at 70, since 40 is past the target.
        for (float y = from; step > 0 ? y <= to : y >= to; y += step) {
            AppRunner.advance(50);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // The lift is sent at exactly to, even when the last step stopped short of it.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, to, 0));
    }
}
