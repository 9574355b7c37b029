package com.unicom.liveness.api.http;

/**
 * Outcome of one request to the liveness service, delivered on the main thread. onFailure gets the
 * server's code and message, or "-1" for a network or parse error.
 */
public interface ResultCallback<T> {

    void onSuccess(T t);

    void onFailure(String code, String msg);
}
