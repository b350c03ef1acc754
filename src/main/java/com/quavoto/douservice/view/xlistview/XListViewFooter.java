/*
 * Shows a load-more row whose spinner and hint follow a loading flag. It runs the given Runnable
 * when a load starts, either from a click or from the host. The flag blocks repeat starts until
 * stopLoad. setLoadEnable both hides the row and blocks starts.
 */
package com.quavoto.douservice.view.xlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoto.douservice.R;

/**
 * 加载更多的脚部，XListView 和 XScrollView 共用。
 * 只在允许加载更多时显示；滑到底或点击它时开始加载（一次），直到 stopLoad()。
 */
class XListViewFooter extends LinearLayout {

    private final View content;
    private final View progress;
    private final TextView hint;
    // 开始加载时调用
    private final Runnable onLoadMore;

    /**
     * Starts enabled, so load-more is on until the host turns it off.
     */
    private boolean loadEnable = true;
    private boolean loading;

    XListViewFooter(Context context, Runnable onLoadMore) {
        super(context);
        this.onLoadMore = onLoadMore;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.xlistview_footer, this);
        content = findViewById(R.id.xlistview_footer_content);
        progress = findViewById(R.id.xlistview_footer_progress);
        hint = (TextView) findViewById(R.id.xlistview_footer_hint);
        content.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoad();
            }
        });
    }

    void setLoadEnable(boolean enable) {
        loadEnable = enable;
        // GONE on the inner content leaves the footer view itself in the list.
        content.setVisibility(enable ? VISIBLE : GONE);
    }

    /**
     * 允许加载且没在加载时才开始；先改状态再回调，回调里直接 stopLoad() 也没问题。
     */
    void startLoad() {
        // Duplicate calls, such as scroll events that arrive while a load runs, return here, so
        // the callback fires once per load.
        if (!loadEnable || loading) {
            return;
        }
        loading = true;
        updateHint();
        onLoadMore.run();
    }

    void stopLoad() {
        loading = false;
        updateHint();
    }

    private void updateHint() {
        progress.setVisibility(loading ? VISIBLE : GONE);
        hint.setText(loading ? R.string.xlistview_footer_hint_loading : R.string.xlistview_footer_hint_normal);
    }
}
