package com.quavoto.douservice.http.subscribers;

import com.quavoto.douservice.http.exception.ApiException;
import com.quavoto.douservice.util.Utility;

/**
 * Receives one request's result on the main thread. onCompleted follows onNext, and is not called
 * after onError; the error toast is ApiManager's, so onError here only logs.
 */
public abstract class SubscriberListener<T> {

    public abstract void onNext(T t);

    public void onError(ApiException e) {
        Utility.log("request error " + e.code + " " + e.message);
    }

    public void onCompleted() {
    }
}
