package com.quavoto.douservice.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quavoto.douservice.R;
import com.quavoto.douservice.view.xlistview.XScrollView;

/**
 * Holds the fragment so unbind can null its bound view; a second unbind throws.
 */
public class Tab00Fragment_ViewBinding<T extends Tab00Fragment> implements Unbinder {
    protected T target;

    @UiThread
    public Tab00Fragment_ViewBinding(T target, View source) {
        this.target = target;
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'scrollView'", XScrollView.class);
    }

    @CallSuper
    public void unbind() {
        T target = this.target;
        // A null target means unbind already ran.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.scrollView = null;

        this.target = null;
    }
}
