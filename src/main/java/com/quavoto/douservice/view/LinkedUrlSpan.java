/*
 * Turns a URL into a clickable span whose click passes getURL() to the given LinkedCallBack. With
 * a null callback it does what URLSpan does by default.
 */
package com.quavoto.douservice.view;

import android.text.style.URLSpan;
import android.view.View;

/**
 * 点击时把链接交给 LinkedCallBack 处理；没有回调时按 URLSpan 默认方式打开。
 */
public class LinkedUrlSpan extends URLSpan {

    private LinkedCallBack callBack;

    public LinkedUrlSpan(String url, LinkedCallBack callBack) {
        super(url);
        this.callBack = callBack;
    }

    @Override
    public void onClick(View widget) {
        if (callBack != null) {
            callBack.onLinkClick(getURL());
        } else {
            super.onClick(widget);
        }
    }
}
