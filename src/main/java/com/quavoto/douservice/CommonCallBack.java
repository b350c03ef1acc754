/*
 * Generic result callback: onNext receives a successful value of type T, and onError receives an
 * ApiException.
 */
package com.quavoto.douservice;

import com.quavoto.douservice.http.exception.ApiException;

public interface CommonCallBack<T> {

    void onNext(T t);
    void onError(ApiException e);
}
