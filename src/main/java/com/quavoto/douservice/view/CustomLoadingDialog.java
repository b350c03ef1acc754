/*
 * Builds a loading dialog from a fixed style and layout. A touch outside it never closes it, and
 * the caller's setCancelable decides whether the back key does.
 */
package com.quavoto.douservice.view;

import android.app.Activity;
import android.app.Dialog;

import com.quavoto.douservice.R;

/**
 * 居中的加载框：转圈和"正在加载..."，窗口背景透明。
 */
public class CustomLoadingDialog extends Dialog {

    public CustomLoadingDialog(Activity activity) {
        super(activity, R.style.CustomLoadingDialogStyle);
        setContentView(R.layout.layout_custom_loading_dialog);
        // 只有返回键（是否可取消由调用方 setCancelable 决定）能关掉，点外面不关
        setCanceledOnTouchOutside(false);
    }
}
