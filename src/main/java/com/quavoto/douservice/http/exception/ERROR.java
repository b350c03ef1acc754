package com.quavoto.douservice.http.exception;

/**
 * 统一错误异常
 */
public class ERROR {
    /**
     * 未知错误
     */
    public static final String UNKNOWN ="1000";
    /**
     * 解析错误
     */
    public static final String PARSE_ERROR ="1001";
    /**
     * 网络错误
     */
    public static final String NETWORK_ERROR ="1002";
    /**
     * 协议出错
     */
    public static final String HTTP_ERROR ="1003";

    /**
     * 请求成功
     */
    public static final String REQUEST_OK = "0";

    /** 约定异常 */
    /**
     * 显示服务器错误信息
     */
    public static final String SHOW_MESSAGE_ERROR = "1";
    /**
     * token 过期，需要重新获取
     */
    public static final String TOKEN_NEED_REFRESH = "5";

}
