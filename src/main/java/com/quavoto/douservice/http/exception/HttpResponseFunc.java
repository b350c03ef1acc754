/*
 * Error-resume function that fits onErrorResumeNext: it converts any upstream Throwable through
 * ExceptionEngine and re-emits it as an error, so subscribers only ever receive an ApiException.
 */
package com.quavoto.douservice.http.exception;

import rx.Observable;
import rx.functions.Func1;

/**
 * 将请求中的异常统一转换为ApiException
 */
public class HttpResponseFunc<T> implements Func1<Throwable, Observable<T>> {
    @Override
    public Observable<T> call(Throwable throwable) {
        ApiException exception = ExceptionEngine.handleException(throwable);
        return Observable.error(exception);
    }
}
