/*
 * Tracks one loading dialog and shares it between overlapping requests by counting them. Each
 * showProgressDialog call either bumps the count while the current dialog is showing, or creates a
 * new dialog with the count set to 1. dismissProgressDialog lowers the count and closes the dialog
 * when it reaches zero, and dismissProgressDialogNow closes it at once. The static dialog and
 * counter are shared by every caller, so each show should be matched by a dismiss.
 */
package com.quavoto.douservice.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.quavoto.douservice.view.CustomLoadingDialog;

import java.util.concurrent.atomic.AtomicInteger;

public class ProgressDialogUtils {
    private static Dialog mProgressDialog;
    private static AtomicInteger count = new AtomicInteger(0);

    public static void showProgressDialog(Activity context, CharSequence msg,
                                          boolean cancelable) {
        if (context == null) {
            return;
        }
        try {
            if (msg != null && msg.toString().trim().equals("")) {//空内容
            }
            // Example: two requests show, so the count is 2; the first dismiss leaves 1 and the
            // dialog stays, and the second brings it to 0 and closes it.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                //已有弹框在显示时不再新建，多个请求共享一个弹框，
                // 只有到最后一个dismiss才消失
                count.incrementAndGet();
            } else {
                // A count left over from a dialog that is gone or no longer showing is thrown away
                // here instead of added to.
                count.set(1);
                mProgressDialog = new CustomLoadingDialog(context);

                mProgressDialog.setCancelable(cancelable);
                // When the user cancels, the shared state is cleared, so later
                // dismissProgressDialog calls find no dialog and return, and the next show starts
                // at 1.
                mProgressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                try {
                                    mProgressDialog = null;
                                    count.set(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                mProgressDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Defaults cancelable to true.
     */
    public static void showProgressDialog(Activity context, CharSequence msg) {
        try {
            showProgressDialog(context, msg, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showProgressDialog(Activity context, boolean cancelable) {
        if (context == null) {
            return;
        }
        try {
            String message = "正在加载...";
            showProgressDialog(context, message, cancelable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showProgressDialog(Activity context) {
        if (context == null) {
            return;
        }
        try {
            String message = "正在加载...";
            showProgressDialog(context, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts down one request; with three pending shows, only the third call closes the dialog and
     * clears the reference.
     */
    public static void dismissProgressDialog() {
        try {
            if (mProgressDialog != null) {
                count.decrementAndGet();
                if (count.intValue() <= 0) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores any pending requests and zeroes the count, so later dismissProgressDialog calls find
     * no dialog and do nothing.
     */
    public static void dismissProgressDialogNow() {
        try {
            if (mProgressDialog != null) {
                count.set(0);
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
