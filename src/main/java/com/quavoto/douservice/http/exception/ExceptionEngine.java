/*
 * Converts any Throwable from a request into an ApiException with an ERROR code and a short
 * display message. Types are checked in a fixed order: HTTP status errors, then server-reported
 * errors, then parse errors, then connection failures, and anything else becomes UNKNOWN.
 */
package com.quavoto.douservice.http.exception;

import android.net.ParseException;

import com.google.gson.JsonParseException;

import java.net.ConnectException;

import org.json.JSONException;

import retrofit2.adapter.rxjava.HttpException;

/**
 * 异常处理
 */
public class ExceptionEngine {

    /**
     * 对应HTTP的状态码
     */
    private static final int UNAUTHORIZED = 401;
    private static final int FORBIDDEN = 403;
    private static final int NOT_FOUND = 404;
    private static final int REQUEST_TIMEOUT = 408;
    private static final int INTERNAL_SERVER_ERROR = 500;
    private static final int BAD_GATEWAY = 502;
    private static final int SERVICE_UNAVAILABLE = 503;
    private static final int GATEWAY_TIMEOUT = 504;

    /**
     * 将异常转换为带错误码和提示信息的ApiException
     * @param e Throwable
     * @return ApiException
     */
    public static ApiException handleException(Throwable e) {
        ApiException resultException=null;
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            resultException = new ApiException(e, ERROR.HTTP_ERROR);
            // Every status, listed or not, reaches the same default branch, so a 404 and a 503
            // both give code HTTP_ERROR with "网络错误".
            switch (httpException.code()) {
                case UNAUTHORIZED:
                case FORBIDDEN:
                case NOT_FOUND:
                case REQUEST_TIMEOUT:
                case GATEWAY_TIMEOUT:
                case INTERNAL_SERVER_ERROR:
                case BAD_GATEWAY:
                case SERVICE_UNAVAILABLE:
                default:
                    resultException.message = "网络错误";
                    break;
            }
            return resultException;
        } else if (e instanceof ServerException) {
            ServerException serverException = (ServerException) e;
            resultException = new ApiException(serverException, serverException.code);
            resultException.message = serverException.message;
            return resultException;
        } else if (e instanceof JsonParseException
                || e instanceof JSONException
                || e instanceof ParseException) {
            resultException = new ApiException(e, ERROR.PARSE_ERROR);
            resultException.message = "解析错误";
            return resultException;
        } else if (e instanceof ConnectException) {
            resultException = new ApiException(e, ERROR.NETWORK_ERROR);
            resultException.message = "连接失败";
            return resultException;
        } else {
            resultException = new ApiException(e, ERROR.UNKNOWN);
            resultException.message = "未知错误";
            return resultException;
        }
    }


}
