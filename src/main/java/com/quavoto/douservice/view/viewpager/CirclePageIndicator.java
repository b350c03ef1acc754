/*
 * Keeps the ViewPagerIndicator circle indicator under an app package and passes the XML
 * constructor straight through.
 */
package com.quavoto.douservice.view.viewpager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆点页面指示器，绘制和属性都来自 ViewPagerIndicator 库。
 */
public class CirclePageIndicator extends com.viewpagerindicator.CirclePageIndicator {

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
