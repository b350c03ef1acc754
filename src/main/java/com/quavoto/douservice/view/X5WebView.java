/*
 * A WebView from the SDK that draws a thin horizontal progress bar along its top edge while pages
 * load. It also has static helpers that apply one shared settings profile to any such WebView. The
 * bar exists only when the view is built with attributes; the one-argument constructor leaves it
 * null and sets no chrome client. initView turns on JavaScript, storage, caching and zoom. Unless
 * told not to, it also attaches a download listener that passes each download URL to an external
 * ACTION_VIEW activity.
 */
package com.quavoto.douservice.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.quavoto.douservice.MyApplication;
import com.quavoto.douservice.R;
import com.quavoto.douservice.util.Utility;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * 带顶部加载进度条的webView，并提供统一的WebSettings配置
 */
public class X5WebView extends WebView {
    private ProgressBar mProgressBar;

    public X5WebView(Context context) {
        super(context);
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar is added as a child view, full width and h pixels tall, where h is the value
        // Utility.dp2px gives for 1.5f, placed at x 0, y 0 through AbsoluteLayout params.
        mProgressBar = new ProgressBar(context, null,
                android.R.attr.progressBarStyleHorizontal);
        int h = Utility.dp2px(context, 1.5f);
        mProgressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, h, 0, 0));
        Drawable drawable = context.getResources().getDrawable(R.drawable.xml_progressbar_states);
        mProgressBar.setProgressDrawable(drawable);
        addView(mProgressBar);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                if (mProgressBar != null) {
                    // At 100 the bar hides. Any lower value shows it again and sets its level, so
                    // a new load reporting 10 after a finished page brings the bar back.
                    if (i == 100) {
                        mProgressBar.setVisibility(GONE);
                    } else {
                        if (mProgressBar.getVisibility() == GONE)
                            mProgressBar.setVisibility(VISIBLE);
                        mProgressBar.setProgress(i);

                    }

                }
                super.onProgressChanged(webView, i);
            }
        });
    }


    public static void initView(WebView webView_inner) {
        initView(webView_inner, true);
    }

    /**
     * With needDownLoad false, the page's downloads get no listener from here.
     */
    public static void initView(WebView webView_inner, boolean needDownLoad) {
        WebSettings settings = webView_inner.getSettings();

        webView_inner.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setUseWideViewPort(true);

        // 不显示缩放按钮
        settings.setBuiltInZoomControls(false);

        // 设置是否启用JavaScript
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        // 支持缩放
        settings.setSupportZoom(true);
        // 设置是否保存表格数据
        settings.setSaveFormData(true);
        // These four calls share one try, so an exception in one skips the rest of the four but
        // not the settings that follow.
        try {
            settings.setDomStorageEnabled(true);
            settings.setAppCacheEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setAllowFileAccess(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 启用插件
        settings.setPluginState(WebSettings.PluginState.ON);
        // 允许JS自动打开窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 自动加载图片
        settings.setLoadsImagesAutomatically(true);

        // 默认缓存模式
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSavePassword(false);

        // h5视频无需点击即可播放
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= 21) {
        }
        // 不阻止加载网络图片
        settings.setBlockNetworkImage(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 自适应屏幕
        settings.setLoadWithOverviewMode(true);
        // 应用缓存大小不限
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        if (needDownLoad) {
            setDownload(webView_inner);
        }
    }

    /**
     * The view does not fetch the download itself; its URL goes to whichever activity handles
     * ACTION_VIEW. A null webView is ignored.
     */
    public static void setDownload(WebView webView) {
        if (webView != null) {
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    try {
                        // Falls back to the application context when the view has none.
                        Context mContext = webView.getContext();
                        if (mContext == null) {
                            mContext = MyApplication.context;
                        }

                        // Only the URL reaches the handler; the user agent, disposition, mime type
                        // and length are dropped.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        mContext.startActivity(i);
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

}
