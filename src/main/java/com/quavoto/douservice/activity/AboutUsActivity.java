/*
 * About screen: shows the formatted app version, and opens the user agreement in the X5 web
 * activity when its text is tapped.
 */
package com.quavoto.douservice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.R;
import com.quavoto.douservice.util.Utility;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity {

    @BindView(R.id.tv_version)
    TextView tvVersion;
    @BindView(R.id.tv_protocol)
    TextView tvProtocol;

    @Override
    protected int getContentLayout() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void onChildCreate(Bundle bundle) {
        initTitleBar(LEFT_BACK,R.string.text_about_us,RIGHT_NONE);

        // Utility.getVersionName() is inserted as the format argument of app_name_v.
        tvVersion.setText(getResources().getString(R.string.app_name_v,Utility.getVersionName()));
    }

    @OnClick(R.id.tv_protocol)
    public void onClick(View view) {
        Intent startIntent = new Intent(this,X5WebViewActivity.class);
        startIntent.putExtra(EXTRA_WEBVIEW_URL, Constant.USER_PROTOCOL_URL);
        startIntent.putExtra(EXTRA_WEBVIEW_TITLE, getResources().getString(R.string.text_title_user_protocol));
        // This is the same flag ArticledDetailActivity reads to decide whether the page's title
        // replaces the bar title. Here it is false.
        startIntent.putExtra(EXTRA_WEBVIEW_SHOW_RECEIVE_TITLE, false);
        startActivity(startIntent);
    }
}
