/*
 * Base activity that screens extend for shared setup and helpers. onCreate hides the window title,
 * inflates the layout from getContentLayout, binds views with ButterKnife and creates the Glide
 * request manager and shared preferences. Only after that does it pass the intent extras to
 * onChildCreate. Title-bar and load-error views are looked up only when initTitleBar or
 * initLoadError is called, so the show, hide and visibility helpers depend on those calls. The
 * remaining methods wrap ApiManager requests for the version check, user info, view logging and
 * picture upload, and report results through SubscriberListener callbacks and the optional
 * UserListener or UploadListener.
 */
package com.quavoto.douservice.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.R;
import com.quavoto.douservice.entity.UploadPhoto;
import com.quavoto.douservice.entity.UserInfo;
import com.quavoto.douservice.entity.VersionEntity;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.http.exception.ApiException;
import com.quavoto.douservice.http.subscribers.SubscriberListener;
import com.quavoto.douservice.service.HeartService;
import com.quavoto.douservice.util.PictureUtil;
import com.quavoto.douservice.util.ProgressDialogUtils;
import com.quavoto.douservice.util.Utility;
import com.quavoto.douservice.view.OnOkClickListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelector;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

/**
 * Subclasses supply the layout and their own setup through the two abstract methods. onChildCreate
 * runs last in onCreate, so glide, sp and ButterKnife-bound views are ready inside it.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * EventBus messages are posted as plain strings, so subscribers match on these exact values;
     * of these, only REFRESH_USERINFO is posted in this class.
     */
    public static final String EVENT_BUS_CLEAR_CHAT = "event_bus_clear_chat";
    public static final String EVENT_BUS_MESSAGE_REFRESH_USERINFO = "event_bus_message_refresh_userinfo";
    public static final String EVENT_BUS_MESSAGE_GO_HOME = "event_bus_message_go_home";
    public static final String EVENT_BUS_MESSAGE_REFRESH_CHANNEL = "event_bus_message_refresh_channel";

    /**
     * Intent extra keys shared between activities; sender and receiver must use the same constant.
     */
    public static final String EXTRA_CHANNEL_ID = "extra_channel_id";
    public static final String EXTRA_LIST_TYPE = "extra_list_type";
    public static final String EXTRA_LIST_ID = "extra_list_id";
    public static final String EXTRA_LIST_TITLE = "extra_list_title";

    public static final String EXTRA_CHANNEL_NAME = "extra_channel_name";
    public static final String EXTRA_CHANNEL_LOGO = "extra_channel_logo";
    public static final String EXTRA_CHANNEL_BG = "extra_channel_bg";

    public static final String EXTRA_COMMENT = "extra_comment";
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_PHONE_NUMBER = "extra_phone_number";

    public static final String EXTRA_WEBVIEW_TITLE = "extra_webview_title";
    public static final String EXTRA_WEBVIEW_URL = "extra_webview_url";
    public static final String EXTRA_WEBVIEW_SHOW_RECEIVE_TITLE = "extra_webview_show_receive_title";

    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_UPDATE_CONTENT = "extra_update_content";
    public static final String EXTRA_IS_ENFORCE = "extra_is_enforce";
    public static final String EXTRA_COMMENT_DEF_CONTENT = "extra_comment_def_content";
    public static final String EXTRA_HOME_INDEX = "extra_home_index";

    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_LOGIN = 2;
    public static final int TYPE_FORGET_PASSWORD = 3;
    public static final int TYPE_MODIFY_PASSWORD = 4;

    public static final int COMMON_PAGE_SIZE = 10;

    public static final int RESULT_CODE_COMMENT_DONE = 1000;

    /**
     * initTitleBar compares its arguments against these values with ==; any other value leaves
     * that side's visibility as the layout declared it.
     */
    protected static int LEFT_NONE = 0;
    protected static int LEFT_BACK = 1;

    protected static int RIGHT_TEXT = 2;
    protected static int RIGHT_NONE = 3;
    protected static int RIGHT_DETAIL = 4;


    /**
     * Null until initTitleBar runs.
     */
    protected TextView tv_back;
    protected TextView tv_title;
    protected TextView tv_menu;
    protected TextView tv_collect;
    protected RelativeLayout rl_title_bar;
    protected RelativeLayout rl_back;
    protected RelativeLayout rl_menu;
    protected RelativeLayout rl_collect;

    /**
     * Null until initLoadError runs, and still null if the layout lacks these ids.
     */
    protected RelativeLayout rl_net_error;
    protected TextView tv_net_error;


    /**
     * Glide.with(this) ties image requests to this activity's lifecycle.
     */
    protected RequestManager glide;
    protected SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The layout must be inflated before ButterKnife.bind, which looks views up in it.
        setContentView(getContentLayout());
        ButterKnife.bind(this);
        glide = Glide.with(this);
        sp = getSharedPreferences(Utility.SP, MODE_PRIVATE);

        // getExtras returns null when the activity was started without extras, so onChildCreate
        // must accept a null bundle.
        onChildCreate(getIntent().getExtras());
    }

    protected abstract int getContentLayout();
    protected abstract void onChildCreate(Bundle bundle);

    /**
     * Call after setContentView. The reload listener is attached to the error text, so tapping the
     * message retries.
     */
    protected void initLoadError(View.OnClickListener reload) {
        rl_net_error = (RelativeLayout) findViewById(R.id.rl_net_error);
        tv_net_error = (TextView) findViewById(R.id.tv_error);
        if (tv_net_error != null) {
            tv_net_error.setOnClickListener(reload);
        }
    }

    /**
     * Does nothing unless initLoadError found the error container.
     */
    protected void showLoadError() {
        if (rl_net_error != null) {
            rl_net_error.setVisibility(View.VISIBLE);
        }
    }

    protected void hideLoadError() {
        if (rl_net_error != null) {
            rl_net_error.setVisibility(View.GONE);
        }
    }

    /**
     * Stops HeartService through an explicit intent; stopService has no effect if the service is
     * not running.
     */
    public void stopHeartService() {
        Intent intent = new Intent(this, HeartService.class);
        stopService(intent);
    }

    /**
     * Back always finishes this activity. The title-bar back button also calls this, so a subclass
     * override changes both paths.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Dismisses the shared progress dialog and swaps in an empty layout. It then clears Glide's
     * process-wide memory cache, which also affects other screens.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProgressDialogUtils.dismissProgressDialog();
        setContentView(R.layout.activity_null_layout);
        Glide.get(this).clearMemory();
    }

    /**
     * Resolves the string resource, then delegates to the String overload.
     */
    protected void initTitleBar(int left, int title, int right) {
        initTitleBar(left, getResources().getString(title), right);
    }

    /**
     * Assumes the layout contains the title-bar ids. For example, initTitleBar(LEFT_BACK,
     * "Settings", RIGHT_NONE) sets the title, shows rl_back wired to onBackPressed and hides
     * rl_menu. A null title keeps the layout's text.
     */
    protected void initTitleBar(int left, String title, int right) {
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_menu = (TextView) findViewById(R.id.tv_menu);
        tv_collect = (TextView) findViewById(R.id.tv_collect);
        rl_title_bar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        rl_menu = (RelativeLayout) findViewById(R.id.rl_menu);
        rl_collect = (RelativeLayout) findViewById(R.id.rl_collect);

        if (title != null) {
            tv_title.setText(title);
        }

        if (left == LEFT_BACK) {
            rl_back.setVisibility(View.VISIBLE);
            rl_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else if (left == LEFT_NONE) {
            rl_back.setVisibility(View.GONE);
        }

        if (right == RIGHT_TEXT) {
            rl_menu.setVisibility(View.VISIBLE);
        } else if (right == RIGHT_NONE) {
            rl_menu.setVisibility(View.GONE);
        } else if (right == RIGHT_DETAIL) {
            rl_menu.setVisibility(View.VISIBLE);
            tv_menu.setText("");
            rl_collect.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Returns true only if a running process whose name equals the package name has
     * IMPORTANCE_FOREGROUND. A null process list counts as background. App processes with suffixed
     * names never match.
     */
    protected boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Three overloads: this one and the int one use this activity and take a string or a string
     * resource; the static one takes any Context.
     */
    public void shortToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public static void shortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    protected void shortToast(int msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * hideToast defaults to false, so the no-new-version toast is shown.
     */
    protected void checkUpdate(boolean hideLoading) {
        checkUpdate(hideLoading, false);
    }

    protected void checkUpdate(boolean hideLoading, final boolean hideToast) {
        // When Utility.debug is true, no request is made and no dialog or toast appears.
        if (Utility.debug) return;
        Map<String, String> params = new HashMap<>();
        ApiManager.getInstance().requestGet(this, hideLoading, hideToast, Constant.URL_v1_CHECK_VERSION, VersionEntity.class, params, new SubscriberListener<VersionEntity>() {
            @Override
            public void onNext(VersionEntity t) {
                // A null response is handled the same as no new version. Otherwise
                // Utility.hasNewVersion compares the server version with the installed app.
                if (t != null && Utility.hasNewVersion(BaseActivity.this, t.getVersion())) {
                    final String url = t.getDownload();
                    final int isForce = t.getIs_force();
                    // url and isForce are captured as finals, so the OK button can pass them to
                    // DownloadProgressActivity.
                    showUpdateDialog(BaseActivity.this, t.getDescription(), isForce, new OnOkClickListener() {
                        @Override
                        public void onClick() {
                            Intent intent = new Intent(BaseActivity.this, DownloadProgressActivity.class);
                            intent.putExtra(BaseActivity.EXTRA_IS_ENFORCE, isForce);
                            intent.putExtra(BaseActivity.EXTRA_URL, url);
                            BaseActivity.this.startActivity(intent);
                        }
                    });
                } else {
                    if (!hideToast) Utility.shortToast(BaseActivity.this, R.string.text_no_new_version);
                }
            }

            @Override
            public void onError(ApiException e) {
                // Errors get only the default SubscriberListener handling.
                super.onError(e);
            }
        });
    }

    /**
     * With is_force 0, the dialog can be cancelled and has a Cancel button. Any other value, such
     * as 1, makes it non-cancelable, so back presses do not dismiss it and only the update button
     * remains. The positive button runs okListener before dismissing.
     */
    public static void showUpdateDialog(Context context, String updateInfo, int is_force, final OnOkClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(updateInfo).setTitle(R.string.text_title_new_version)
                .setPositiveButton(R.string.text_ok_update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (okListener != null) {
                            okListener.onClick();
                        }
                        dialog.dismiss();
                    }
                });
        if (is_force == 0) {
            builder.setCancelable(true).setNegativeButton(R.string.text_cancel, null);
        } else {
            builder.setCancelable(false);
        }
        builder.show();
    }

    /**
     * Callback for getUserInfo results.
     */
    public interface UserListener {
        void onResponse(UserInfo userInfo);
        void onError(ApiException e);
    }

    public static void getUserInfo(Context context) {
        getUserInfo(context, null);
    }

    /**
     * Sends an empty-parameter POST, with the two true flags in the positions checkUpdate uses for
     * hideLoading and hideToast. A non-null result is stored through Utility.setUserInfo before
     * the listener sees it. A null result calls neither callback.
     */
    public static void getUserInfo(final Context context, final UserListener listener) {
        Map<String, String> params = new HashMap<>();
        ApiManager.getInstance().requestPost(context, true, true, Constant.URL_v1_USER_DETAIL, UserInfo.class, params, new SubscriberListener<UserInfo>() {
            @Override
            public void onNext(UserInfo t) {
                if (t != null) {
                    Utility.setUserInfo(context, t);
                    if (listener != null) listener.onResponse(t);
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                if (listener != null) listener.onError(e);
            }
        });
    }


    /**
     * Records a view action. An empty uid sends nothing. The token is included only when one is
     * stored, and the response is ignored.
     */
    public static void postCommonLog(final Context context, String uid, int type) {
        if (TextUtils.isEmpty(uid)) return;
        Map params = new HashMap<>();
        params.put("object_id", uid);
        params.put("type", type);
        params.put("action", "view");
        String token = Utility.getToken(context);
        if (!TextUtils.isEmpty(token)) {
            params.put("token", token);
        }
        ApiManager.getInstance().requestPost(context, true, true, Constant.URL_API_CONTENT_LOG, Object.class, params, new SubscriberListener<Object>() {
            @Override
            public void onNext(Object t) {

            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
            }
        });
    }


    /**
     * Only non-empty strings and a positive birthday are sent, while sex is always sent. For
     * example, updateUserInfo(a, "", "x.png", 1, 0, null) posts only gravatar and sex.
     */
    public static void updateUserInfo(final Activity activity, String userName, String avatar,
                                 int gender, long birthday, String email) {
        Map params = new HashMap<>();
        if (!TextUtils.isEmpty(userName)) {
            params.put("nickname", userName);
        }
        if (!TextUtils.isEmpty(avatar)) {
            params.put("gravatar", avatar);
        }
        params.put("sex", gender);
        if (birthday > 0) {
            params.put("birthday", birthday);
        }
        if (!TextUtils.isEmpty(email)) {
            params.put("email", email);
        }
        ApiManager.getInstance().requestPost(activity, Constant.URL_v1_UPDATE_USER_INFO, Object.class, params, new SubscriberListener<Object>() {
            @Override
            public void onNext(Object t) {
                BaseActivity.shortToast(activity, "更新成功");
                EventBus.getDefault().post(BaseActivity.EVENT_BUS_MESSAGE_REFRESH_USERINFO);
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        });
    }

    /**
     * Opens the image picker in single-select mode with the camera allowed. The result returns
     * through onActivityResult with Constant.REQUEST_IMAGE.
     */
    protected void selectSinglePicture(Context context) {
        MultiImageSelector.create(context)
                .showCamera(true)
                .single()
                .start(this, Constant.REQUEST_IMAGE);
    }

    public interface UploadListener {
        void onResponse(String path);
        void onError(ApiException e);
    }



    /**
     * Compresses the image first, then uploads the compressed file. A null response or null
     * listener skips the success callback.
     */
    protected void uploadSinglePicture(String local_path, final UploadListener listener) {
        // The timestamp is taken before compression and prefixed to the uploaded filename, so
        // repeated uploads of the same file get different names.
        long cur = System.currentTimeMillis();
        local_path = PictureUtil.compressImageTo200KB(this, local_path);
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), new File(local_path));
        Map<String, RequestBody> options = new HashMap<>();
        // The key embeds a quote and ;filename= so the multipart part name becomes imageFiles with
        // a filename. For example, with cur 1700000000000 and a getFileName result of a.jpg, the
        // key is imageFiles";filename="1700000000000a.jpg.
        options.put("imageFiles\";filename=\"" + cur + PictureUtil.getFileName(local_path), requestBody);

        ApiManager.getInstance().uploadFile(this, false, UploadPhoto.class, options, new SubscriberListener<UploadPhoto>() {
            @Override
            public void onNext(UploadPhoto obj) {
                if (obj != null && listener != null) {
                    listener.onResponse(obj.getPath());

                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                // The failure toast is shown before the listener's onError, so callers should not
                // show a second one.
                BaseActivity.this.shortToast("上传失败，请稍后重试");
                if (listener != null) {
                    listener.onError(e);
                }
            }
        });
    }

    /**
     * Sends a GET to the given URL with loading and toast flags set and no listener, so the result
     * is discarded. An empty or null URL sends nothing.
     */
    protected void reportGet(String url) {
        if (!TextUtils.isEmpty(url)) {
            ApiManager.getInstance().requestGet(this, true, true, url, Object.class, new HashMap<String, String>(), null);
        }
    }

}
