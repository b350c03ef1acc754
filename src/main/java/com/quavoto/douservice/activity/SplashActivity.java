/*
 * Shows the launch screen, asks the server for a full-screen ad, and then opens MainActivity and
 * finishes. onChildCreate starts the ad request and posts a 2500 ms fallback message. If the ad
 * reply has an image and a positive display time, the fallback is cancelled and a once-a-second
 * countdown on the same handler runs instead. Every exit goes through goHome: the fallback, the
 * end of the countdown, skip and an ad tap. On an ad tap, goHome also opens the ad's target on top
 * of MainActivity. The shared state is the handler, the countdown in adTime and the click fields
 * filled from the ad reply.
 */
package com.quavoto.douservice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.R;
import com.quavoto.douservice.entity.ScreenAdEntity;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.http.subscribers.SubscriberListener;
import com.quavoto.douservice.util.ImageUtil;
import com.quavoto.douservice.util.Utility;

import java.util.HashMap;

/**
 * 启动界面
 */
public class SplashActivity extends BaseActivity {

    @BindView(R.id.iv_ad)
    ImageView iv_ad;
    @BindView(R.id.tv_skip)
    TextView tv_skip;
    @BindView(R.id.rl_ad)
    RelativeLayout rl_ad;
    @BindView(R.id.top_img)
    ImageView topImg;

    /**
     * Message codes for the handler: MESSAGE_SUCCESS is the no-ad fallback exit, and
     * MESSAGE_SHOW_AD is one countdown tick.
     */
    private static final int MESSAGE_SUCCESS = 200;
    private static final int MESSAGE_SHOW_AD = 300;
    /**
     * Milliseconds the splash stays up when no usable ad arrives first. An ad reply that arrives
     * after the splash has finished still posts a tick, but the isFinishing check drops it.
     */
    private static final int DEFAULT_SPLASH_MAINTAIN_DURATION = 2500;

    /**
     * Seconds left in the ad countdown. It is set from the ad reply and decremented by each
     * MESSAGE_SHOW_AD tick.
     */
    private int adTime = 0;
    /**
     * This field and the three below it hold click data from the ad reply; goHome reads them only
     * when the ad image is tapped.
     */
    private String landingPage;
    private int jump_type;
    private String article_id;
    private String cli;

    @Override
    protected int getContentLayout() {
        return R.layout.activity_splash;
    }

    @Override
    protected void onChildCreate(Bundle bundle) {
        getSplashAd();
        handler.sendEmptyMessageDelayed(MESSAGE_SUCCESS, DEFAULT_SPLASH_MAINTAIN_DURATION);
        // Skip cancels both pending messages, so the handler cannot call goHome a second time
        // after this one.
        tv_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.removeMessages(MESSAGE_SHOW_AD);
                handler.removeMessages(MESSAGE_SUCCESS);
                goHome(false);
            }
        });
        // Tapping the ad stops the countdown and leaves through goHome(true), so the ad's target
        // is opened.
        iv_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.removeMessages(MESSAGE_SHOW_AD);
                goHome(true);
            }
        });
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // A splash already left, e.g. by back, opens nothing.
            if (isFinishing()) return;
            if (msg.what == MESSAGE_SHOW_AD) {
                tv_skip.setText(getResources().getString(R.string.text_skip_splash_ad, adTime));
                // The label shows the value before it is decremented. An ad_time of 3 shows 3, 2,
                // 1, 0 across four ticks and leaves about 3 seconds after the first tick.
                if (adTime == 0) {
                    goHome(false);
                } else {
                    --adTime;
                    sendEmptyMessageDelayed(MESSAGE_SHOW_AD, 1000);
                }
            } else if (msg.what == MESSAGE_SUCCESS) {
                goHome(false);
            }
        }
    };

    private void goHome(boolean clickAd) {
        Intent intent = new Intent();
        if (sp.getBoolean(Utility.FIRST_IN, true)) {
        }
        // MainActivity is started before any ad target, so the target sits above it and backing
        // out of the target lands on MainActivity.
        intent.setClass(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        if (clickAd) {
            // The ad's cli value goes to reportGet before the target is opened.
            reportGet(cli);
            // jump_type 3 hands landingPage to Utility.openExplore, 1 opens the article screen,
            // and any other value opens X5WebViewActivity. Both in-app screens get the same id,
            // URL and show-page-title extras.
            if (jump_type == 3) {
                Utility.openExplore(this, landingPage);
            } else {
                Intent jumpIntent = new Intent();
                if (jump_type == 1) {
                    jumpIntent.setClass(SplashActivity.this, ArticledDetailActivity.class);
                } else {
                    jumpIntent.setClass(SplashActivity.this, X5WebViewActivity.class);
                }
                jumpIntent.putExtra(EXTRA_LIST_ID, article_id);
                jumpIntent.putExtra(EXTRA_WEBVIEW_URL, landingPage);
                jumpIntent.putExtra(EXTRA_WEBVIEW_SHOW_RECEIVE_TITLE, true);
                startActivity(jumpIntent);
            }
        }
        // Finishing removes the splash from the back stack on every path.
        finish();
    }

    private void getSplashAd() {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", "19");
        ApiManager.getInstance().requestGet(this, true, Constant.URL_API_SPLASH_AD,
                ScreenAdEntity.class, params, new SubscriberListener<ScreenAdEntity>() {
                    @Override
                    public void onNext(ScreenAdEntity result) {
                        if (result != null) {
                            // The ad needs both a non-empty image and an ad_time above zero.
                            // Otherwise nothing changes here and the pending fallback exits after
                            // 2500 ms.
                            if(!TextUtils.isEmpty(result.getMaterial()) && result.getAd_time()>0){
                                // Cancelling the fallback hands the exit over to the countdown.
                                // The impression value goes to reportGet once for each shown ad.
                                handler.removeMessages(MESSAGE_SUCCESS);
                                reportGet(result.getImp());
                                article_id = result.getObject_id();
                                landingPage = result.getLandingpage();
                                jump_type = result.getJump_type();
                                cli = result.getCli();
                                adTime = result.getAd_time();
                                rl_ad.setVisibility(View.VISIBLE);
                                ImageUtil.loadImage(SplashActivity.this,result.getMaterial(),iv_ad);
                                // Starts the first countdown tick at once rather than after a
                                // second.
                                handler.sendEmptyMessage(MESSAGE_SHOW_AD);
                            }
                        }
                    }
                });
    }


}
