/*
 * Turns pages forward on a timer by reposting one Runnable on a Handler, wrapping from the last
 * page to the first. startAutoScroll arms the loop. Detaching from the window cancels the pending
 * post, and attaching again reposts it while autoScroll is set. Only the timed page turn stretches
 * its animation: the task changes the swapped-in scroller's factor just around its own
 * setCurrentItem call.
 */
package com.quavoto.douservice.view.viewpager;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * 自动轮播的 ViewPager：startAutoScroll 后每隔 interval 毫秒翻到下一页，最后一页之后回到第一页；
 * 离开窗口时停止（再回到窗口时继续）。
 * 自动翻页的动画时长乘以 setAutoScrollDurationFactor 设的系数，手动滑动不受影响。
 */
public class AutoScrollViewPager extends ViewPager {

    private long interval = 3000;
    private double durationFactor = 1;
    /**
     * Once startAutoScroll sets this it stays true, so every later attach restarts the loop.
     */
    private boolean autoScroll;
    private final Handler handler = new Handler();
    private DurationScroller scroller;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                // Wraps past the end: with 3 pages and page 2 showing, (2 + 1) % 3 = 0 goes back
                // to the first.
                int next = (getCurrentItem() + 1) % adapter.getCount();
                // The factor is raised only for this call and set back to 1 right after it, so a
                // user's swipe keeps the normal duration.
                if (scroller != null) {
                    scroller.factor = durationFactor;
                }
                setCurrentItem(next, true);
                if (scroller != null) {
                    scroller.factor = 1;
                }
            }
            // Reposted even when there are fewer than two pages, so the loop keeps running and
            // starts paging once the adapter has more.
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller(context);
    }

    /**
     * 用能放慢动画的 Scroller 换掉 ViewPager 私有的 mScroller；换不成时只是不放慢。
     */
    private void initScroller(Context context) {
        try {
            // Reflection on ViewPager's private field. Any failure lands in the catch and leaves
            // paging at normal speed.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            scroller = new DurationScroller(context);
            field.set(this, scroller);
        } catch (Exception e) {
            scroller = null;
            e.printStackTrace();
        }
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setAutoScrollDurationFactor(double factor) {
        this.durationFactor = factor;
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Removing first keeps a repeated call from queuing a second loop, which would double the
        // paging rate.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll) {
            handler.removeCallbacks(scrollTask);
            handler.postDelayed(scrollTask, interval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels before super so that no page turn stays queued for a detached view.
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }

    /**
     * 动画时长乘以 factor 的 Scroller，插值曲线与 ViewPager 默认的相同。
     */
    private static class DurationScroller extends Scroller {

        double factor = 1;

        DurationScroller(Context context) {
            super(context, new Interpolator() {
                @Override
                public float getInterpolation(float t) {
                    // Ease-out curve (t - 1)^5 + 1. Halfway through, t = 0.5 gives 1 - 0.03125 =
                    // 0.96875 of the distance.
                    t -= 1.0f;
                    return t * t * t * t * t + 1.0f;
                }
            });
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // With the default factor of 1 the duration is unchanged. A factor of 2 turns a 600 ms
            // page turn into 1200 ms.
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
