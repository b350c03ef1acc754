package com.quavoto.douservice.http.response;

import com.google.gson.JsonElement;

/**
 * 接口返回的统一外层：code 为 ERROR.REQUEST_OK（"0"）时 data 是结果，否则 message 是给用户看的错误信息
 */
public class BaseResponse {
    public String code;
    public String message;
    public JsonElement data;
}
