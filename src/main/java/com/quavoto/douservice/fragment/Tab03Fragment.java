/*
 * Settings tab: shows the logged-in user's avatar and nickname, a message-notification switch
 * backed by a stored preference, and the image cache size, and routes taps to clearing the cache,
 * logout, app rating, about, feedback or user-info screens. All user data passes through
 * bindUserInfo, which renders the header and keeps the stored copy in step. The visibility hooks
 * feed it the locally stored user, and a refresh event on the default EventBus feeds it fresh data
 * fetched from the server. cacheSize is shared between setup and the clear-cache tap.
 */
package com.quavoto.douservice.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.quavoto.douservice.BuildConfig;
import com.quavoto.douservice.Constant;
import com.quavoto.douservice.R;
import com.quavoto.douservice.activity.AboutUsActivity;
import com.quavoto.douservice.activity.BaseActivity;
import com.quavoto.douservice.activity.FeedBackActivity;
import com.quavoto.douservice.activity.LoginActivity;
import com.quavoto.douservice.activity.UserInfoActivity;
import com.quavoto.douservice.activity.X5WebViewActivity;
import com.quavoto.douservice.entity.UserInfo;
import com.quavoto.douservice.http.exception.ApiException;
import com.quavoto.douservice.http.exception.ERROR;
import com.quavoto.douservice.util.FileUtil;
import com.quavoto.douservice.util.ImageUtil;
import com.quavoto.douservice.util.Utility;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class Tab03Fragment extends BaseFragment {

    @BindView(R.id.switch_message)
    Switch switchMessage;
    @BindView(R.id.tv_cache)
    TextView tvCache;
    @BindView(R.id.rl_clear_cache)
    RelativeLayout rlClearCache;
    @BindView(R.id.rl_about_us)
    RelativeLayout rlAboutUs;
    @BindView(R.id.rl_give_good)
    RelativeLayout rlGiveGood;
    @BindView(R.id.iv_icon)
    ImageView iv_icon;
    @BindView(R.id.tv_user_name)
    TextView tv_user_name;
    @BindView(R.id.tv_logout)
    TextView tv_logout;
    @BindView(R.id.rl_user_info)
    RelativeLayout rl_user_info;
    @BindView(R.id.rl_feedback)
    RelativeLayout rl_feedback;


    /**
     * Image cache size in MB (FileUtil.SIZETYPE_MB); read again after every clear so
     * the clear-cache tap can tell whether anything is left to delete.
     */
    private double cacheSize;

    @Override
    protected int getContentLayout() {
        return R.layout.fragment_tab_03;
    }

    @Override
    protected void onChildCreate(Bundle savedInstanceState) {
        //设置消息状态监听
        switchMessage.setChecked(Utility.get(getContext(), Constant.SP_MESSAGE_NOTIFY,true));
        // The listener is attached only after setChecked, so restoring the stored value neither
        // shows a toast nor rewrites the preference.
        switchMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    Utility.shortToast(getContext(),"消息通知已打开");
                }else {
                    Utility.shortToast(getContext(),"消息通知已关闭");
                }
                // The new state is saved on every toggle, so the next onChildCreate restores it.
                Utility.put(getContext(), Constant.SP_MESSAGE_NOTIFY,isChecked);
            }
        });
        //获取图片缓存大小
        cacheSize = FileUtil.getFileOrFilesSize(FileUtil.getImageCachePath(getContext()), FileUtil.SIZETYPE_MB);
        // The double is concatenated as-is, so a 2.5 MB cache shows as "2.5" inside
        // text_cache_size.
        tvCache.setText(getResources().getString(R.string.text_cache_size, "" + cacheSize));
    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
        // Both the first and the later visibility hooks reload the stored user, so the header
        // matches whatever was stored while the tab was hidden.
        refreshUser();
    }

    @Override
    protected void onUserVisible() {
        super.onUserVisible();
        refreshUser();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps the subscription for the
        // fragment's whole lifetime and then drops the default bus's reference to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    @Subscribe
    public void onEvent(String str){
        // Every String posted on the default bus arrives here, and only the user-info refresh
        // constant triggers a fetch; calling equals on the constant means a null str is simply
        // ignored.
        if (BaseActivity.EVENT_BUS_MESSAGE_REFRESH_USERINFO.equals(str)){
            BaseActivity.getUserInfo(getContext(), new BaseActivity.UserListener() {
                @Override
                public void onResponse(UserInfo userInfo) {
                    bindUserInfo(userInfo);
                }

                @Override
                public void onError(ApiException e) {
                    // Only the server's refusal of the token counts as logged out, and
                    // bindUserInfo(null) calls Utility.logout; a network failure keeps the login.
                    if (ERROR.TOKEN_NEED_REFRESH.equals(e.code)) {
                        bindUserInfo(null);
                    }
                }
            });
        }
    }

    /**
     * 刷新用户信息
     */
    private void refreshUser(){
        UserInfo userInfo = Utility.getUserInfo(getContext());
        bindUserInfo(userInfo);
    }
    /**
     *绑定用户信息
     */
    private void bindUserInfo(UserInfo userInfo) {
        // A non-null user is also written back through setUserInfo, so a server response from
        // onEvent replaces the stored copy.
        if (userInfo != null) {
            Utility.setUserInfo(getContext(), userInfo);
            tv_logout.setVisibility(View.VISIBLE);
            ImageUtil.loadCircleImage(getContext(), userInfo.getGravatar(), iv_icon);
            // TextUtils.isEmpty treats null and "" alike, and both get the placeholder nickname.
            if (!TextUtils.isEmpty(userInfo.getNickname())) {
                tv_user_name.setText(userInfo.getNickname());
            } else {
                tv_user_name.setText("暂无昵称");
            }
        } else {
            //清空用户信息，用户未登录
            Utility.logout(getContext());
            // INVISIBLE keeps the button's space in the layout, so the header does not shift after
            // logout.
            tv_logout.setVisibility(View.INVISIBLE);
            iv_icon.setImageResource(R.mipmap.default_user_face);
            tv_user_name.setText(R.string.text_title_user_login);
        }
    }

    @OnClick({R.id.rl_clear_cache, R.id.rl_about_us, R.id.rl_give_good, R.id.tv_logout,R.id.rl_user_info,R.id.rl_feedback})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_clear_cache:
                // A size of 0.0 only shows the no-cache toast; any positive size empties the cache
                // directory.
                if (cacheSize <= 0) {
                    Utility.shortToast(getContext(), R.string.text_no_cache);
                } else {
                    FileUtil.deleteFilesByDirectory(new File(FileUtil.getImageCachePath(getContext())));
                    // The toast reports the size measured before deletion, because cacheSize is
                    // re-read only on the next line; clearing 2.5 MB reports 2.5, and the label
                    // then shows the new size.
                    Utility.shortToast(getContext(), getResources().getString(R.string.text_clear_cache_ok, "" + cacheSize));
                    cacheSize = FileUtil.getFileOrFilesSize(FileUtil.getImageCachePath(getContext()), FileUtil.SIZETYPE_MB);
                    tvCache.setText(getResources().getString(R.string.text_cache_size, "" + cacheSize));
                }
                break;
            case R.id.rl_about_us:
                startActivity(new Intent(getContext(), AboutUsActivity.class));
                break;
            case R.id.rl_give_good:
                // BuildConfig.APPLICATION_ID is this app's own package, so the store opens this
                // app's listing.
                openApplicationMarket(BuildConfig.APPLICATION_ID);
                break;
            case R.id.tv_logout:
                // Logout runs only when the dialog's confirm button is pressed, and the header is
                // then reset to the logged-out state.
                Utility.showDialog(getContext(), "确定要退出登录吗？", "确定", true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Utility.logout(getContext());
                        bindUserInfo(null);
                    }
                });
                break;
            case R.id.rl_user_info:
                // Without a login the row leads to LoginActivity instead of the profile screen.
                if (!Utility.isLogin(getContext())) {
                    startActivity(new Intent(getContext(), LoginActivity.class));
                } else {
                    startActivity(new Intent(getContext(), UserInfoActivity.class));
                }
                break;
            case R.id.rl_feedback:
                startActivity(new Intent(getContext(), FeedBackActivity.class));
                break;
        }
    }
    /**
     * Fallback rating page: opens YYB_SEARCH_URL in the in-app X5 web view with a fixed title,
     * passing false for EXTRA_WEBVIEW_SHOW_RECEIVE_TITLE.
     */
    private void goYYB(){
        Intent i= new Intent(getContext(),X5WebViewActivity.class);
        i.putExtra(BaseActivity.EXTRA_WEBVIEW_URL,Constant.YYB_SEARCH_URL);
        i.putExtra(BaseActivity.EXTRA_WEBVIEW_TITLE,"软件评分");
        i.putExtra(BaseActivity.EXTRA_WEBVIEW_SHOW_RECEIVE_TITLE, false);
        startActivity(i);
    }
    private void openApplicationMarket(String packageName) {
        try {
            String str = "market://details?id=" + packageName;
            Intent localIntent = new Intent(Intent.ACTION_VIEW);
            localIntent.setData(Uri.parse(str));
            startActivity(localIntent);
        } catch (Exception e) {
            e.printStackTrace();
            goYYB();
        }

    }
}
