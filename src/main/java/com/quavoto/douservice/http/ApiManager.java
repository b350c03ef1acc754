package com.quavoto.douservice.http;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.http.exception.ApiException;
import com.quavoto.douservice.http.exception.ERROR;
import com.quavoto.douservice.http.exception.ExceptionEngine;
import com.quavoto.douservice.http.exception.HttpResponseFunc;
import com.quavoto.douservice.http.exception.ServerException;
import com.quavoto.douservice.http.response.BaseResponse;
import com.quavoto.douservice.http.subscribers.SubscriberListener;
import com.quavoto.douservice.util.ProgressDialogUtils;
import com.quavoto.douservice.util.Utility;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 网络请求入口：在 Constant.BASE_URL 上建 Retrofit，结果在主线程交给 SubscriberListener。
 * 系统属性 douservice.base_url 可指向另一台服务器。
 */
public class ApiManager {

    private static ApiManager instance;

    private final Context context;
    private final IAPINetService service;
    private final Gson gson = new Gson();

    private ApiManager(Context context) {
        this.context = context;
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new DefaultInterceptorNetwork())
                .build();
        service = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(IAPINetService.class);
    }

    public static void initApiManger(Context context) {
        instance = new ApiManager(context.getApplicationContext());
    }

    public static ApiManager getInstance() {
        return instance;
    }

    /** 接口的基础地址，相对地址按它补全 */
    public static String getBaseUrl() {
        return System.getProperty("douservice.base_url", Constant.BASE_URL);
    }

    public <T> void requestGet(Context context, String url, Class<T> clazz, Map params, SubscriberListener<T> listener) {
        requestGet(context, false, false, url, clazz, params, listener);
    }

    public <T> void requestGet(Context context, boolean hideLoading, String url, Class<T> clazz, Map params, SubscriberListener<T> listener) {
        requestGet(context, hideLoading, false, url, clazz, params, listener);
    }

    public <T> void requestGet(Context context, boolean hideLoading, boolean hideToast, String url, Class<T> clazz, Map params, SubscriberListener<T> listener) {
        execute(context, hideLoading, hideToast, service.requestGet(url, toParams(params)), clazz, listener);
    }

    public <T> void requestPost(Context context, String url, Class<T> clazz, Map params, SubscriberListener<T> listener) {
        requestPost(context, false, false, url, clazz, params, listener);
    }

    public <T> void requestPost(Context context, boolean hideLoading, String url, Class<T> clazz, Map params, SubscriberListener<T> listener) {
        requestPost(context, hideLoading, false, url, clazz, params, listener);
    }

    public <T> void requestPost(Context context, boolean hideLoading, boolean hideToast, String url, Class<T> clazz, Map params, SubscriberListener<T> listener) {
        execute(context, hideLoading, hideToast, service.requestPost(url, toParams(params)), clazz, listener);
    }

    public <T> void uploadFile(Context context, boolean hideLoading, Class<T> clazz, Map<String, RequestBody> params, SubscriberListener<T> listener) {
        String token = Utility.getToken(this.context);
        if (!TextUtils.isEmpty(token)) {
            params.put("token", RequestBody.create(MediaType.parse("text/plain"), token));
        }
        execute(context, hideLoading, false, service.uploadFile(params), clazz, listener);
    }

    /**
     * Retrofit 不接受 null 值：跳过 null，其余转成字符串；登录用户的每个请求都带上 token
     */
    private Map<String, String> toParams(Map params) {
        Map<String, String> result = new HashMap<>();
        if (params != null) {
            for (Object key : params.keySet()) {
                Object value = params.get(key);
                if (value != null) {
                    result.put(String.valueOf(key), String.valueOf(value));
                }
            }
        }
        String token = Utility.getToken(context);
        if (!TextUtils.isEmpty(token) && !result.containsKey("token")) {
            result.put("token", token);
        }
        return result;
    }

    private <T> void execute(final Context context, final boolean hideLoading, final boolean hideToast,
                             Observable<BaseResponse> observable, final Class<T> clazz, final SubscriberListener<T> listener) {
        // 只有 Activity 能显示加载框（Fragment 传入的 getContext() 就是它的 Activity）
        final boolean loading = !hideLoading && context instanceof Activity;
        if (loading) {
            ProgressDialogUtils.showProgressDialog((Activity) context);
        }
        observable.map(new Func1<BaseResponse, T>() {
            @Override
            public T call(BaseResponse response) {
                if (!ERROR.REQUEST_OK.equals(response.code)) {
                    throw new ServerException(response.code, response.message);
                }
                return gson.fromJson(response.data, clazz);
            }
        }).onErrorResumeNext(new HttpResponseFunc<T>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<T>() {
                    @Override
                    public void onNext(T t) {
                        if (listener != null) listener.onNext(t);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loading) ProgressDialogUtils.dismissProgressDialog();
                        ApiException exception = e instanceof ApiException ? (ApiException) e : ExceptionEngine.handleException(e);
                        if (!hideToast) Utility.shortToast(context, exception.message);
                        if (listener != null) listener.onError(exception);
                    }

                    @Override
                    public void onCompleted() {
                        if (loading) ProgressDialogUtils.dismissProgressDialog();
                        if (listener != null) listener.onCompleted();
                    }
                });
    }
}
