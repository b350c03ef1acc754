/*
 * Carries a failed request's code, from ERROR or the server, plus a display message.
 */
package com.quavoto.douservice.http.exception;

/**
 *自定义异常
 */
public class ApiException extends Exception {
    public  String code;
    public  String message;

    public ApiException(Throwable throwable, String code) {
        super(throwable);
        this.code = code;
    }

}
