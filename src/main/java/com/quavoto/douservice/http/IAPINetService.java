/*
 * Retrofit interface in which each method maps to one HTTP call. Most methods return an RxJava
 * Observable of BaseResponse that callers subscribe to. refreshToken instead returns a Call, which
 * can be executed synchronously.
 */
package com.quavoto.douservice.http;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.http.response.BaseResponse;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import rx.Observable;

/**
 * 定义接口
 */
public interface IAPINetService {

    /**
     * get请求
     */
    @GET
    Observable<BaseResponse> requestGet(@Url String url);
    @GET
    Observable<BaseResponse> requestGet(@Url String url, @QueryMap Map<String, String> params);

    /**
     * post请求
     */
    @POST
    Observable<BaseResponse> requestPost(@Url String url);
    @FormUrlEncoded
    @POST
    Observable<BaseResponse> requestPost(@Url String url, @FieldMap Map<String, String> params);
    /**
     *
     * 上传文件
     *
     */
    @Multipart
    @POST("file/upload")
    Observable<BaseResponse> uploadFile(@PartMap Map<String, RequestBody> params);
    /**
     * 自定义请求
     */
    //获取列表数据
    @GET(Constant.URL_API_LIST)
    Observable<BaseResponse> getList(@QueryMap Map<String, String> params);

    /**
     * 同步请求
     */
    @GET("refreshToken")
    Call<Object> refreshToken(@QueryMap Map<String,String> sync);
}
