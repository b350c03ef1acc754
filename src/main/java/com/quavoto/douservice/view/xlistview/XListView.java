/*
 * Wires the shared header and footer into a ListView and feeds them the list's touch and scroll
 * events. Each touch goes through the header first. The header either swallows the event while
 * pulling or returns the event the list should scroll with. Scroll callbacks ask the footer to
 * start a load near the end. Both views call back through Runnables into whichever listener is
 * set, and the caller ends each round with stopRefresh or stopLoadMore.
 */
package com.quavoto.douservice.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 下拉刷新、上拉加载更多的 ListView。
 * 头部在列表顶部向下拉出，拉过整个头部再松手就调用 onRefresh；
 * 脚部在允许加载更多时显示，滑到最后一项露出来或点击脚部就调用 onLoadMore。
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private XListViewHeader mHeader;
    private XListViewFooter mFooter;
    /**
     * Read when a callback fires, not when the views are built, so it can be set after
     * construction.
     */
    private IXListViewListener mListener;
    /**
     * Kept so loadMoreIfAtEnd can tell a user scroll from a layout pass while idle.
     */
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    public XListView(Context context, AttributeSet attrs) {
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
        // 头部和脚部不可选中，不会触发 item 点击
        addHeaderView(mHeader, null, false);
        addFooterView(mFooter, null, false);
        // This list's own scroll listener drives load-more. ListView keeps a single such listener,
        // so a caller's setOnScrollListener would replace it.
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;
                // 已在底部时再往上拖一下也算
                loadMoreIfAtEnd();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                loadMoreIfAtEnd();
            }
        });
    }

    /**
     * 有数据时，用户（拖动或惯性）滑到最后一项（脚部）露出来就加载更多。
     * 只在滑动中算，布局引起的 onScroll 不算，否则加载失败后 stopLoadMore 带来的重新布局会马上再加载。
     */
    private void loadMoreIfAtEnd() {
        int total = getCount();
        // The counts include the header and the footer, so data exists only when total exceeds 2.
        // With 10 rows, total is 12, and position 11 (the footer) must be visible.
        if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE
                && total > getHeaderViewsCount() + getFooterViewsCount()
                && getLastVisiblePosition() >= total - 1) {
            mFooter.startLoad();
        }
    }

    public void setXListViewListener(IXListViewListener l) {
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

    // 第一项（头部）贴着顶部时才能下拉
    private boolean isAtTop() {
        // The first child's top is also checked, because position 0 is still reported while the
        // header is partly scrolled off.
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The header decides for each event. Null means it used the event. The same event goes to
        // normal list handling. A new copy is fed to the list and then recycled, because the
        // header obtained it.
        MotionEvent pass = mHeader.onTouch(ev, isAtTop());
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
