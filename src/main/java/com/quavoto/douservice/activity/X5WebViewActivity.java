/*
 * Loads one web page in the X5 web view with a comment bar below it. onChildCreate reads the URL,
 * the object id, the list type and the title options from the extras, shows a progress dialog and
 * loads the page. The web client dismisses the dialog when the page finishes or fails. The comment
 * count is fetched again on every onResume, so it is fresh after returning from the comment list
 * or the composer. The composer is started for a result, so an unsent draft comes back in
 * defComment and is handed to the next composer. Back walks the page history before leaving.
 */
package com.quavoto.douservice.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.R;
import com.quavoto.douservice.entity.CommentListEntity;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.http.exception.ApiException;
import com.quavoto.douservice.http.subscribers.SubscriberListener;
import com.quavoto.douservice.util.ProgressDialogUtils;
import com.quavoto.douservice.util.Utility;
import com.quavoto.douservice.view.X5WebView;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.TbsVideo;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * h5页面，带评论入口
 */
public class X5WebViewActivity extends BaseActivity {
    @BindView(R.id.webView)
    X5WebView webView;
    @BindView(R.id.tv_comment_count)
    TextView tv_comment_count;
    @BindView(R.id.rl_all_comment)
    RelativeLayout rl_all_comment;
    @BindView(R.id.tv_comment)
    TextView tv_comment;

    /**
     * id is the commented object's id, used for the count request and both comment screens. type
     * is passed on only to the comment list.
     */
    private String url;
    private String id;
    private int type;
    /**
     * Draft text returned by the composer and sent back to it on its next launch.
     */
    private String defComment;

    @Override
    protected int getContentLayout() {
        return R.layout.activity_x5_webview;
    }

    @Override
    protected void onChildCreate(Bundle extra) {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        url = extra.getString(EXTRA_WEBVIEW_URL);
        id  = extra.getString(EXTRA_LIST_ID);
        type  = extra.getInt(EXTRA_LIST_TYPE);
        String title = extra.getString(EXTRA_WEBVIEW_TITLE, "");
        // When true, the page's own title replaces the title bar text once it is received; the
        // splash ad passes true.
        final boolean showReceiveTitle = extra.getBoolean(EXTRA_WEBVIEW_SHOW_RECEIVE_TITLE, false);
        initTitleBar(LEFT_BACK, title, RIGHT_NONE);
        // Stays up until onPageFinished or onReceivedError dismisses it.
        ProgressDialogUtils.showProgressDialog(this);
        Utility.log("======X5WebViewActivity url " + url);
        X5WebView.initView(webView);
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView webView, String s) {
                super.onLoadResource(webView, s);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                ProgressDialogUtils.dismissProgressDialog();
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Any certificate error cancels that load instead of proceeding.
                sslErrorHandler.cancel();
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                ProgressDialogUtils.dismissProgressDialog();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                return super.shouldOverrideUrlLoading(webView, s);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                if (showReceiveTitle) {
                    tv_title.setText(title);
                }
            }
        });
        if (!TextUtils.isEmpty(url)) {
            // 相对地址（如用户协议 agreement.html）按接口的基础地址补全，绝对地址不变
            HttpUrl full = HttpUrl.parse(ApiManager.getBaseUrl()).resolve(url);
            // resolve returns null when the result is not a well-formed http or https URL, and the
            // raw string is then loaded as given.
            webView.loadUrl(full != null ? full.toString() : url);
        }
        // The comment list gets the id and type, while the composer gets the id and the saved
        // draft.
        rl_all_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(X5WebViewActivity.this,CommentListActivity.class);
                intent.putExtra(EXTRA_LIST_ID,id);
                intent.putExtra(EXTRA_LIST_TYPE,type);
                startActivity(intent);
            }
        });
        tv_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(X5WebViewActivity.this, CommentActivity.class);
                intent.putExtra(EXTRA_COMMENT_DEF_CONTENT,defComment);
                intent.putExtra(EXTRA_LIST_ID,id);
                // Request code 0 is what onActivityResult matches to pick up the draft.
                startActivityForResult(intent,0);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        loadComment();
    }

    /**
     * 获取评论数量
     */
    private void loadComment(){
        // Only page 1 is requested, and only its total_count is used.
        Map params = new HashMap();
        params.put("object_id",id);
        params.put("page",1);
        ApiManager.getInstance(). requestPost(X5WebViewActivity.this, Constant.URL_v1_COMMENT_LIST,
                CommentListEntity.class, params, new SubscriberListener<CommentListEntity>() {
            @Override
            public void onNext(CommentListEntity t) {
                // A null reply and an error both show 0.
                if(t!=null){
                    tv_comment_count.setText(t.getTotal_count()+"");
                }else {
                    tv_comment_count.setText("0");
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                tv_comment_count.setText("0");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            // The draft is cleared on every composer return. Only a RESULT_OK reply that carries
            // text refills it; any other result leaves it empty.
            defComment = "";
            switch (resultCode) {
                case RESULT_OK:
                    if(data!=null){
                        defComment = data.getStringExtra(EXTRA_COMMENT_DEF_CONTENT);
                    }
                    break;
                // A posted comment shows the count label again; the count is not reloaded here.
                case RESULT_CODE_COMMENT_DONE:
                    tv_comment_count.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }


    /**
     * Opens a fixed video in the TBS player when the player is available, and otherwise only logs.
     */
    public void play(){
        if (TbsVideo.canUseTbsPlayer(this)) {
            TbsVideo.openVideo(this, "http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4");
        } else {
            Utility.log("sorry, Tbs player not ready yet!");
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the page's own history. Only on the first page does it tear the
        // view down and leave.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            if (webView != null) {
                // The view is paused, its cache and history are cleared, and then it is destroyed
                // before the activity finishes.
                webView.onPause();
                webView.clearCache(true);
                webView.clearHistory();
                webView.destroy();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown runs inside try, so any exception from destroying the view is printed rather
        // than thrown. The field is set to null once the view is destroyed.
        try {
            super.onDestroy();
            if (webView != null) {
                webView.removeAllViews();
                webView.destroy();
                webView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
