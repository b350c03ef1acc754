package com.quavoto.douservice.http.exception;

/**
 * 服务器返回的错误码和信息（code 不是 ERROR.REQUEST_OK）
 */
public class ServerException extends RuntimeException {
    public String code;
    public String message;

    public ServerException(String code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }
}
