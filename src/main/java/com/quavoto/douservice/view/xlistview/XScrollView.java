/*
 * Builds a ScrollView around one vertical LinearLayout that holds the shared header, the caller's
 * content and the footer, in that order. Each touch goes to the header first: in
 * onInterceptTouchEvent, so a downward drag can be taken from child views, and in onTouchEvent,
 * for the pull itself. Scroll changes start a load when the bottom is reached. Listener callbacks
 * arrive through Runnables, and the caller ends each round with stopRefresh or stopLoadMore.
 */
package com.quavoto.douservice.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * 下拉刷新、滑到底加载更多的 ScrollView，内容由 setView 放入。
 * 唯一的子 View 是竖直的 LinearLayout：[头部, 内容, 脚部]，所以布局里不要再给它放子 View。
 */
public class XScrollView extends ScrollView {

    public interface IXScrollViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private LinearLayout mLayout;
    private XListViewHeader mHeader;
    private XListViewFooter mFooter;
    private View mContentView;
    /**
     * Read when a header or footer callback fires, so it may be set after construction.
     */
    private IXScrollViewListener mListener;

    public XScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mHeader = new XListViewHeader(context, new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRefresh();
                }
            }
        });
        mFooter = new XListViewFooter(context, new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onLoadMore();
                }
            }
        });
        mLayout = new LinearLayout(context);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.addView(mHeader, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mLayout.addView(mFooter, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // ScrollView allows one direct child, so everything else goes into mLayout.
        addView(mLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * 放入内容（替换之前的内容），位于头部和脚部之间。
     */
    public void setView(View content) {
        // Only the previous content is removed, so the header and footer keep their places.
        if (mContentView != null) {
            mLayout.removeView(mContentView);
        }
        mContentView = content;
        // Index 1 is right after the header at 0 and before the footer.
        mLayout.addView(content, 1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setIXScrollViewListener(IXScrollViewListener l) {
        mListener = l;
    }

    public void setPullLoadEnable(boolean enable) {
        mFooter.setLoadEnable(enable);
    }

    public void stopRefresh() {
        mHeader.stopRefresh();
    }

    public void stopLoadMore() {
        mFooter.stopLoad();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // 滚到底（脚部露出来）就加载更多
        if (t + getHeight() - getPaddingTop() - getPaddingBottom() >= mLayout.getHeight()) {
            // The scroll offset plus the visible height reaches the layout's height at the bottom.
            // For example, scrollY 500, height 800, no padding and a layout of 1300 give 1300 >=
            // 1300. The footer's own loading check absorbs repeated calls at the bottom.
            mFooter.startLoad();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // At the top means scrollY is 0, the only place a pull may start.
        if (mHeader.shouldIntercept(ev, getScrollY() == 0)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The same three-way handoff as in XListView. Null means the header consumed the event.
        // The original event scrolls normally. A copy is scrolled with and then recycled.
        MotionEvent pass = mHeader.onTouch(ev, getScrollY() == 0);
        if (pass == null) {
            return true;
        }
        if (pass == ev) {
            return super.onTouchEvent(ev);
        }
        super.onTouchEvent(pass);
        pass.recycle();
        return true;
    }
}
