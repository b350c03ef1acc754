/*
 * Checks that the app comes up the way Android starts it. Robolectric first creates MyApplication,
 * and the test checks its API client and its empty chat database. It then builds the splash
 * screen, waits for its ad panel and lets virtual time run until the splash starts the main
 * screen. Finally it opens the intent the splash started and checks that the main screen has four
 * tabs backed by four pager pages.
 */
package com.quavoto.douservice;

import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;

import com.quavoto.douservice.activity.MainActivity;
import com.quavoto.douservice.activity.SplashActivity;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.util.DbUtil;
import com.quavoto.douservice.view.viewpager.ViewPagerWithNoSlide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The app starts as Android starts it: MyApplication, then the splash, then the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppRunner {

    @Test
    public void splashLeadsToMainWithFourTabs() throws Exception {
        // MyApplication.onCreate has run whole: the API client and the database are ready
        assertNotNull(ApiManager.getInstance());
        assertEquals(0, DbUtil.getChatService().queryBuilder().count());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View ad = splash.findViewById(R.id.rl_ad);
        // The ad request runs on its own thread, so waitUntil keeps idling the main looper until
        // the response shows the ad panel.
        AppRunner.waitUntil(() -> ad.getVisibility() == View.VISIBLE);
        // The splash countdown runs on the looper's virtual clock, so 4000 ms pass at once; by
        // then the splash must have started MainActivity.
        AppRunner.advance(4000);
        Intent next = AppRunner.nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = AppRunner.open(next);
        assertEquals(4, ((RadioGroup) main.findViewById(R.id.rg_tab)).getChildCount());
        assertEquals(4, ((ViewPagerWithNoSlide) main.findViewById(R.id.viewPager)).getAdapter().getCount());
    }
}
