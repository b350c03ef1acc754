/*
 * Article detail screen: loads the given URL into an X5 web view behind a progress dialog, with a
 * comment bar beneath it. The comment count is fetched again on every onResume from the first page
 * of the comment list, so coming back from the comment screens refreshes it. Tapping the count
 * opens the full list. Tapping the input opens CommentActivity for a result, carrying the last
 * unsent draft, and onActivityResult stores the returned draft or reacts to a posted comment. Back
 * steps through the web history before tearing the view down.
 */
package com.quavoto.douservice.activity;

import android.app.Activity;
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
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class ArticledDetailActivity extends BaseActivity {

    @BindView(R.id.webView)
    X5WebView webView;
    @BindView(R.id.tv_comment_count)
    TextView tv_comment_count;
    @BindView(R.id.tv_comment)
    TextView tv_comment;
    @BindView(R.id.rl_all_comment)
    RelativeLayout rl_all_comment;

    private String url;
    private int type;
    private String id;
    private String defComment;

    @Override
    protected int getContentLayout() {
        return R.layout.activity_article_detail;
    }

    @Override
    protected void onChildCreate(Bundle bundle) {

        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // Extras arrive in the bundle given to onChildCreate. The title defaults to empty and the
        // receive-title flag to false, and id and type are reused by both comment launches below.
        url = bundle.getString(EXTRA_WEBVIEW_URL);
        id = bundle.getString(EXTRA_LIST_ID);
        type = bundle.getInt(EXTRA_LIST_TYPE);
        String title = bundle.getString(EXTRA_WEBVIEW_TITLE,"");
        final boolean showReceiveTitle = bundle.getBoolean(EXTRA_WEBVIEW_SHOW_RECEIVE_TITLE,false);
        initTitleBar(LEFT_BACK,title,RIGHT_NONE);

        // Shown before loading. onPageFinished and onReceivedError below are where it is
        // dismissed.
        ProgressDialogUtils.showProgressDialog(this);
        Utility.log("======ArticledDetailActivity url "+ url);

        X5WebView.initView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onLoadResource(WebView webView, String s) {
                super.onLoadResource(webView,s);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                ProgressDialogUtils.dismissProgressDialog();
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Any certificate error cancels the request instead of proceeding, so such pages
                // do not load.
                sslErrorHandler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                ProgressDialogUtils.dismissProgressDialog();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                return super.shouldOverrideUrlLoading(webView,s);
            }
        });
        // 显示标题的设置
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView webView, String s) {
                super.onReceivedTitle(webView, s);
                // The page's own title replaces the bar title set above only when the caller asked
                // for that.
                if (showReceiveTitle){
                    tv_title.setText(s);
                }
            }
        });
        // With an empty or null URL, nothing is loaded.
        if (!TextUtils.isEmpty(url)) webView.loadUrl(url);

        rl_all_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(ArticledDetailActivity.this,CommentListActivity.class);
                startIntent.putExtra(EXTRA_LIST_ID, id);
                startIntent.putExtra(EXTRA_LIST_TYPE, type);
                startActivity(startIntent);
            }
        });
        tv_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(ArticledDetailActivity.this,CommentActivity.class);
                startIntent.putExtra(EXTRA_COMMENT_DEF_CONTENT, defComment);
                startIntent.putExtra(EXTRA_LIST_ID, id);
                // Request code 0 is the one onActivityResult checks. The draft text is passed
                // along so an earlier unsent comment is restored.
                startActivityForResult(startIntent,0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //加载评论数
        loadComment();
    }

    private void loadComment() {
        Map<String, Object> params = new HashMap<>();
        // Only the total count is used, so the first page is enough. object_id is the article id
        // taken from the extras.
        params.put("object_id", id);
        params.put("page", 1);
        ApiManager.getInstance().requestPost(this, true,Constant.URL_v1_COMMENT_LIST, CommentListEntity.class,params , new SubscriberListener<CommentListEntity>() {
            @Override
            public void onNext(CommentListEntity t) {
                if (t != null) {
                    // Concatenating with an empty string passes text to setText, because a bare
                    // int would be read as a resource id.
                    tv_comment_count.setText(t.getTotal_count() + "");

                } else {
                    tv_comment_count.setText("0");
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                // After the listener's default error handling, the count falls back to 0, just as
                // it does for a null body.
                tv_comment_count.setText("0");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0){
            // Every result for request 0 first clears the draft, so any result other than
            // RESULT_OK drops it. RESULT_OK keeps the returned text, which may be null when the
            // extra is absent.
            defComment = "";
            switch (resultCode){
                case Activity.RESULT_OK:
                    if (data != null) defComment = data.getStringExtra(EXTRA_COMMENT_DEF_CONTENT);
                    break;
                // A posted comment (RESULT_CODE_COMMENT_DONE) reveals the count view.
                case RESULT_CODE_COMMENT_DONE:
                    tv_comment_count.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    public void play() {

        if (TbsVideo.canUseTbsPlayer(this)) {
            TbsVideo.openVideo(this, "http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4");
        } else {
            Utility.log( "sorry, Tbs player not ready yet!");
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the web history. Only when no earlier page is left is the view paused,
        // its cache and history cleared, and the view destroyed before the activity finishes.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();

        } else {
            if (webView != null) {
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
        // The teardown sits in a try block, so any exception is printed instead of propagating.
        // Nulling the field makes the null checks elsewhere skip the destroyed view.
        try {
            super.onDestroy();
            if (webView != null) {
                webView.removeAllViews();
                webView.destroy();
                webView = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
