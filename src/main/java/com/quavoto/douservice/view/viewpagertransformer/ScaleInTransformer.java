/*
 * Scales each page by its distance from the centre, shrinking linearly from full size down to
 * MIN_SCALE.
 */
package com.quavoto.douservice.view.viewpagertransformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 居中的页面原大小，离中间越远越小，相邻一页及更远的缩到 0.85。
 */
public class ScaleInTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;

    @Override
    public void transformPage(View page, float position) {
        // position 为 0 时居中，-1 / 1 为左右相邻一页
        float distance = Math.min(Math.abs(position), 1f);
        // Half a page off centre, position 0.5 gives 1 - 0.15 * 0.5 = 0.925.
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
