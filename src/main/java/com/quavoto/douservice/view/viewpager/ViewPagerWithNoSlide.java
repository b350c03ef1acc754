/*
 * Turns off touch handling in the pager itself, so drags never move pages and touch events still
 * reach the page children.
 */
package com.quavoto.douservice.view.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 不能左右滑动的 ViewPager，只能用 setCurrentItem 切换页面。
 */
public class ViewPagerWithNoSlide extends ViewPager {

    public ViewPagerWithNoSlide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 不拦截，触摸事件留给页面里的子 View
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Because the pager never consumes the event, drags on the pager itself never move pages.
        return false;
    }
}
