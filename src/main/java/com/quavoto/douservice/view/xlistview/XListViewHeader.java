/*
 * Tracks a pull-down gesture for a host view. onTouch turns finger moves into header height and
 * tells the host which event to scroll with. shouldIntercept lets a host take a downward drag away
 * from its children. Every height change goes through setVisibleHeight, which also refreshes the
 * arrow, the spinner and the hint. On release the header either starts a refresh, running the
 * Runnable once, or collapses. During a refresh it holds at contentHeight until stopRefresh.
 */
package com.quavoto.douservice.view.xlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoto.douservice.R;

/**
 * 下拉刷新的头部，XListView 和 XScrollView 共用。
 * 在顶部向下拉时可见高度跟着手指变化，松开时超过整个头部高度就进入"正在刷新"，
 * 直到 stopRefresh() 再收起。
 */
class XListViewHeader extends LinearLayout {

    // 手指移动的距离与头部高度变化之比，拉起来有阻力感
    private static final float OFFSET_RATIO = 1.8f;

    private final View container;
    private final View arrow;
    private final View progress;
    private final TextView hint;
    /**
     * Read from the layout params, so it is the height the layout declares for the content, not a
     * measured size.
     */
    private final int contentHeight;
    private final int touchSlop;
    // 开始刷新时调用
    private final Runnable onRefresh;

    /**
     * Kept as a float so that small moves, once divided by OFFSET_RATIO, still add up instead of
     * being truncated each time.
     */
    private float visibleHeight;
    private boolean refreshing;
    // 当前这次手势是否由头部接管
    private boolean pulling;
    /**
     * -1 means no gesture is being tracked. It is reset on up and on cancel.
     */
    private float lastY = -1;

    XListViewHeader(Context context, Runnable onRefresh) {
        super(context);
        this.onRefresh = onRefresh;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.xlistview_header, this);
        container = findViewById(R.id.xlistview_header_container);
        arrow = findViewById(R.id.xlistview_header_arrow);
        progress = findViewById(R.id.xlistview_header_progress);
        hint = (TextView) findViewById(R.id.xlistview_header_hint);
        contentHeight = findViewById(R.id.xlistview_header_content).getLayoutParams().height;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    int getVisibleHeight() {
        return container.getLayoutParams().height;
    }

    private void setVisibleHeight(float height) {
        // Clamped at 0, so pushing up past closed never gives a negative height.
        visibleHeight = Math.max(0, height);
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        lp.height = (int) visibleHeight;
        container.setLayoutParams(lp);
        updateHint();
    }

    private void updateHint() {
        if (refreshing) {
            arrow.setVisibility(GONE);
            progress.setVisibility(VISIBLE);
            hint.setText(R.string.xlistview_header_hint_loading);
        } else {
            // The comparison is strict: at exactly contentHeight the hint still asks the user to
            // pull, and release collapses the header.
            boolean ready = getVisibleHeight() > contentHeight;
            arrow.setVisibility(VISIBLE);
            arrow.setRotation(ready ? 180 : 0);
            progress.setVisibility(GONE);
            hint.setText(ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
        }
    }

    /**
     * 给宿主的 onTouchEvent 用。返回应交给宿主自身滚动（super.onTouchEvent）的事件：
     * 原事件、一份新建的副本（开始下拉时的 CANCEL，头部收回后接着滚动的 DOWN，用完要 recycle），
     * 或 null 表示头部已处理。
     */
    MotionEvent onTouch(MotionEvent ev, boolean atTop) {
        // Raw screen Y does not shift when the host scrolls or the header grows, so each delta
        // matches the finger's movement.
        float y = ev.getRawY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                return ev;
            case MotionEvent.ACTION_MOVE:
                // 按下被子 View 拿走时，从第一个 MOVE 开始算
                if (lastY == -1) {
                    lastY = y;
                }
                // A 90 px move down adds 90 / 1.8 = 50 px of header.
                float deltaY = y - lastY;
                lastY = y;
                // A pull starts only at the top. Upward moves are still handled while the header
                // is open, so the user can push it closed.
                if (atTop && (getVisibleHeight() > 0 || deltaY > 0)) {
                    setVisibleHeight(visibleHeight + deltaY / OFFSET_RATIO);
                    if (!pulling) {
                        // 宿主停止自己的滚动，也不会把这次手势当成点击
                        pulling = true;
                        return copy(ev, MotionEvent.ACTION_CANCEL);
                    }
                    // While pulling, later moves are consumed here and never reach the host.
                    return null;
                }
                if (pulling) {
                    // 头部推回去了，宿主从这里接着滚动
                    pulling = false;
                    return copy(ev, MotionEvent.ACTION_DOWN);
                }
                return ev;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Read before clearing, so an up that ends a pull is consumed and never reaches
                // the host as a click.
                boolean wasPulling = pulling;
                pulling = false;
                lastY = -1;
                // Any open header is settled on up or cancel, whether or not this gesture pulled
                // it.
                if (getVisibleHeight() > 0) {
                    release();
                }
                return wasPulling ? null : ev;
            default:
                // Other actions, such as a second finger going down, are swallowed while pulling.
                return pulling ? null : ev;
        }
    }

    /**
     * 给 XScrollView 的 onInterceptTouchEvent 用：在顶部向下拉过 touchSlop 就拦截，
     * 这样按下落在可点击的子 View 上或内容不够一屏时也能下拉。
     */
    boolean shouldIntercept(MotionEvent ev, boolean atTop) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Needs a DOWN to have set lastY first. Only a downward move larger than touchSlop
                // counts; a move upward does not.
                return atTop && lastY != -1 && ev.getRawY() - lastY > touchSlop;
            default:
                return false;
        }
    }

    // 松手：拉过整个头部就开始刷新并停在头部高度，否则收起；正在刷新时停在头部高度
    private void release() {
        // A refresh starts only once. While one runs, a new pull just snaps back to contentHeight.
        if (!refreshing && getVisibleHeight() > contentHeight) {
            refreshing = true;
            setVisibleHeight(contentHeight);
            onRefresh.run();
        } else {
            setVisibleHeight(refreshing ? contentHeight : 0);
        }
    }

    void stopRefresh() {
        // Does nothing when no refresh is running, so an extra call leaves an open pull alone.
        if (refreshing) {
            refreshing = false;
            setVisibleHeight(0);
        }
    }

    private static MotionEvent copy(MotionEvent ev, int action) {
        // obtain returns a new event owned by the caller, which is why the host recycles every
        // copy.
        MotionEvent e = MotionEvent.obtain(ev);
        e.setAction(action);
        return e;
    }
}
