package com.quavoto.douservice.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 拦截器 网络请求公共参数配置
 *
 */
public class DefaultInterceptorNetwork implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // A network failure (IOException) goes on to OkHttp, so the error engine sees its cause;
        // any other failure is caught and logged, and null is returned instead of a Response.
        Response response = null;
        try {
            Request request = createRequest(chain.request());
            response = chain.proceed(request);
            return response;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return response;
    }
    /**
     * 创建公共请求，在这里写上公共参数
     */
    protected Request createRequest(Request request) {
        Request new_request = null;
        try {
            okhttp3.Request.Builder builder = request.newBuilder();
            new_request = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new_request;
    }

}
