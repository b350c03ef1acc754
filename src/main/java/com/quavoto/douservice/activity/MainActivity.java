/*
 * Hosts the app's four main tabs: a radio group picks the page of a non-swiping pager whose
 * adapter builds and caches one fragment per tab. Choosing the third tab without being logged in
 * opens the login screen and snaps the selection back to the first tab. An unread-message red dot
 * is driven from two sources: a local broadcast sent while HeartService runs, and a direct unread
 * request on every resume. EventBus events and new intents can also move the selection, and
 * onDestroy stops the services and unregisters what onChildCreate registered.
 */
package com.quavoto.douservice.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.R;
import com.quavoto.douservice.entity.ReadStatusEntity;
import com.quavoto.douservice.fragment.BaseFragment;
import com.quavoto.douservice.fragment.Tab00Fragment;
import com.quavoto.douservice.fragment.Tab01Fragment;
import com.quavoto.douservice.fragment.Tab02Fragment;
import com.quavoto.douservice.fragment.Tab03Fragment;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.http.exception.ApiException;
import com.quavoto.douservice.http.subscribers.SubscriberListener;
import com.quavoto.douservice.service.HeartService;
import com.quavoto.douservice.service.PlayService;
import com.quavoto.douservice.util.Utility;
import com.quavoto.douservice.view.viewpager.ViewPagerWithNoSlide;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BaseActivity {

    /**
     * Window in milliseconds within which a second back press counts as a double press and closes
     * the activity.
     */
    private final static long ALTERNATION_SECOND_TO_EXIT = 2000;

    /**
     * Time of the back press that started the current window; zero means no press yet.
     */
    private long lastClick = 0;

    /**
     * Tab index last shown. onChildCreate opens the pager on it, and the tab listener, onEvent and
     * onNewIntent keep it in step with the radio group.
     */
    private int lastPos = 0;

    @BindView(R.id.rg_tab)
    RadioGroup rgTab;
    @BindView(R.id.viewPager)
    ViewPagerWithNoSlide viewPager;
    @BindView(R.id.rb_00)
    RadioButton rb00;
    @BindView(R.id.rb_02)
    RadioButton rb02;
    @BindView(R.id.rb_03)
    RadioButton rb03;
    @BindView(R.id.tv_red_dot)
    TextView tv_red_dot;

    private ViewPagerAdapter adapter;

    //临时广播接收者，本地的，用来监听消息未读
    private BroadcastReceiver temBroadcast;
    @Override
    protected int getContentLayout() {
        return R.layout.activity_main;
    }

    @Override
    protected void onChildCreate(Bundle bundle) {
        // Paired with the unregister in onDestroy; without it onEvent never receives the go-home
        // message.
        EventBus.getDefault().register(this);

        // The receiver is kept so onDestroy can unregister the same instance.
        temBroadcast = startHeartService();

        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // With four pages, a limit of three on each side keeps every tab's fragment alive, so
        // switching tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(3);
        rgTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button id to a page index; an id matching none of the four
                // leaves index 0.
                int pos = 0;
                if (checkedId == R.id.rb_00) {
                    pos = 0;
                } else if (checkedId == R.id.rb_01) {
                    pos = 1;
                } else if (checkedId == R.id.rb_02) {
                    pos = 2;
                } else if (checkedId == R.id.rb_03) {
                    pos = 3;
                }
                // Tab 2 needs a logged-in user. Checking rb_00 here fires this listener again with
                // index 0, which moves the pager to the first page, and then the login screen
                // opens on top.
                if (pos == 2 && !Utility.isLogin(MainActivity.this)) {
                    lastPos = 0;
                    rgTab.check(R.id.rb_00);
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                } else {
                    lastPos = pos;
                    viewPager.setCurrentItem(pos, false);
                }
            }
        });
        // Shows the page saved in lastPos, which is 0 on a fresh start, without a scroll
        // animation.
        viewPager.setCurrentItem(lastPos, false);
        // 启动时静默检查新版本
        checkUpdate(true, true);
    }

    @Subscribe
    public void onEvent(Object bus) {
        // Only String events are acted on; any other object posted on the default bus is ignored
        // here.
        if (bus instanceof String) {
            if (EVENT_BUS_MESSAGE_GO_HOME.equals(bus.toString())) {
                lastPos = 0;
                // Checking rb_00 runs the tab listener, which moves the pager to page 0;
                // RadioGroup skips the listener if rb_00 is already checked.
                rgTab.check(R.id.rb_00);
            }
        }
    }

    /**
     * Pager adapter that creates each tab fragment on first request and hands back the cached
     * instance after that.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private Tab00Fragment tab00Fragment;
        private Tab01Fragment tab01Fragment;
        private Tab02Fragment tab02Fragment;
        private Tab03Fragment tab03Fragment;

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 3 return null, but getCount limits the pager to those four
            // positions.
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    if (tab00Fragment == null) {
                        tab00Fragment = new Tab00Fragment();
                    }
                    fragment = tab00Fragment;
                    break;
                case 1:
                    if (tab01Fragment == null) {
                        tab01Fragment = new Tab01Fragment();
                    }
                    fragment = tab01Fragment;
                    break;
                case 2:
                    if (tab02Fragment == null) {
                        tab02Fragment = new Tab02Fragment();
                    }
                    fragment = tab02Fragment;
                    break;
                case 3:
                    if (tab03Fragment == null) {
                        tab03Fragment = new Tab03Fragment();
                    }
                    fragment = tab03Fragment;
                    break;
                default:
                    break;
            }
            return fragment;
        }

        /**
         * Reporting every page as gone makes the pager drop and re-request all pages when
         * notifyDataSetChanged is called; getItem then returns the cached fragments.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }


        @Override
        public int getCount() {
            return 4;
        }
    }

    /**
     * Registers a local receiver for the unread-count action and starts HeartService. The caller
     * must pass the returned receiver to stopCheckBroadCast to stop listening.
     */
    public BroadcastReceiver startHeartService() {
        IntentFilter loadUnreadIntent = new IntentFilter();
        loadUnreadIntent.addAction(Constant.Intent_Broadcast_Load_Unread_Count);
        BroadcastReceiver temBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without extras, or without the read-status extra, leave the dot
                // unchanged.
                if (intent.getExtras() != null) {
                    if (intent.hasExtra(Constant.Intent_Broadcast_Read_Status)) {
                        String isRead = intent.getStringExtra(Constant.Intent_Broadcast_Read_Status);
                        redDot(isRead);
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(temBroadcast, loadUnreadIntent);
        Intent heartIntent = new Intent(this, HeartService.class);
        startService(heartIntent);
        return temBroadcast;
    }

    /**
     * Shows the dot for any non-empty value other than "0": "3" shows it, while "0", an empty
     * string or null hide it. The null check skips the update when the dot view is not bound.
     */
    private void redDot(String isRead) {
        if (tv_red_dot != null) {
            if (!TextUtils.isEmpty(isRead) && !"0".equals(isRead)) {
                tv_red_dot.setVisibility(View.VISIBLE);
            } else {
                tv_red_dot.setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the dot each time the screen returns to the foreground, independent of the
        // heartbeat broadcasts.
        loadUnread();
    }

    public void loadUnread() {
        // When offline or logged out, the dot is hidden and no request is made.
        if (!Utility.hasNet(this) || !Utility.isLogin(this)) {
            redDot("0");
            return;
        }
        // The unread endpoint is called with an empty parameter map.
        Map<String, String> params = new HashMap<>();
        ApiManager.getInstance().requestPost(this, true, Constant.URL_API_MESSAGE_UNREAD,
                ReadStatusEntity.class, params, new SubscriberListener<ReadStatusEntity>() {

                    @Override
                    public void onNext(ReadStatusEntity t) {
                        // A null body or any error hides the dot, so only a returned read status
                        // can show it.
                        if (t != null) {
                            redDot(t.getIs_read());
                        } else {
                            redDot("0");
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        redDot("0");
                    }
                });

    }

    @Override
    public void onBackPressed() {
        // The first press only opens the window. For example, after a press at 10000 ms, a second
        // press at 11500 gives a gap of 1500, under 2000, so the activity closes. A second press
        // at 12500 instead shows the toast again and restarts the window from 12500.
        if (lastClick == 0) {
            lastClick = System.currentTimeMillis();
            Utility.shortToast(this, R.string.text_double_click_exit);
        } else if (System.currentTimeMillis() - lastClick < ALTERNATION_SECOND_TO_EXIT) {
            super.onBackPressed();
        } else {
            if (lastClick != 0) {
                Utility.shortToast(this, R.string.text_double_click_exit);
            }
            lastClick = System.currentTimeMillis();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the EventBus registration made in onChildCreate.
        EventBus.getDefault().unregister(this);

        // PlayService is stopped together with the main screen.
        Intent serviceIntent = new Intent(this, PlayService.class);
        stopService(serviceIntent);
        //停止心跳未读服务
        stopHeartService();

        //停止监听
        if (temBroadcast != null) {
            stopCheckBroadCast(temBroadcast);
        }
    }

    public void stopCheckBroadCast(BroadcastReceiver temBroadcast) {
        if (temBroadcast != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(temBroadcast);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            if (intent.getExtras() != null) {
                // The index picks a child of the radio group by position, so it must be 0 to 3 and
                // the buttons must sit in tab order. Checking that child runs the tab listener,
                // including the login rule for tab 2. Intents without extras change nothing.
                lastPos = intent.getIntExtra(EXTRA_HOME_INDEX, 0);
                rgTab.check(rgTab.getChildAt(lastPos).getId());
            }
        }
    }
}
