/*
 * Gives list screens a pull-to-refresh, load-more list; it adds nothing to XListView beyond the
 * constructor used when inflating from a layout.
 */
package com.quavoto.douservice.view;

import android.content.Context;
import android.util.AttributeSet;

import com.quavoto.douservice.view.xlistview.XListView;

/**
 * 列表页用的下拉刷新、加载更多列表，行为全部来自 XListView。
 */
public class SwipeListView extends XListView {

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
