package com.quavoto.douservice.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quavoto.douservice.R;

/**
 * Binds the two CommentActivity views; unbind clears them, and a second unbind throws
 * IllegalStateException.
 */
public class CommentActivity_ViewBinding<T extends CommentActivity> implements Unbinder {
  protected T target;

  @UiThread
  public CommentActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.etComment = Utils.findRequiredViewAsType(source, R.id.et_comment, "field 'etComment'", EditText.class);
    target.tv_send = Utils.findRequiredViewAsType(source, R.id.tv_send, "field 'tv_send'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Clearing target makes the second call fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");


    target.etComment = null;
    target.tv_send = null;

    this.target = null;
  }
}
