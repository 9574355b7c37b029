package com.unicom.liveness.api.http;

import com.google.gson.Gson;
import com.unicom.liveness.network.bean.BaseBean;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import okhttp3.ResponseBody;

/**
 * Turns a raw response body into the bean of the given class with Gson. An empty body or one that
 * does not parse becomes an error, which RequestHelper reports as code "-1".
 */
public class ResponseParser<T extends BaseBean> implements Function<ResponseBody, ObservableSource<T>> {
    private static final Gson GSON = new Gson();
    private final Class<T> clazz;

    public ResponseParser(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public ObservableSource<T> apply(ResponseBody responseBody) {
        try (ResponseBody body = responseBody) {
            T t = GSON.fromJson(body.string(), clazz);
            if (t == null) {
                return Observable.error(new IllegalStateException("response body is empty"));
            }
            return Observable.just(t);
        } catch (Exception e) {
            return Observable.error(e);
        }
    }
}
