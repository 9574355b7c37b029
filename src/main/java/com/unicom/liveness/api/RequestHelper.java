/*
 * Turns the ApiService calls into callback-style requests. get and post build an Observable and
 * hand it to subscribe, which adds RetryHandler retries, while upload builds its own chain without
 * retries. Each chain parses the body into the caller's BaseBean subclass with ResponseParser and
 * reports on the Android main thread. Code "0" goes to onSuccess, any other code goes to onFailure
 * with the server's code and msg, and an error goes to onFailure with "-1". Every resulting
 * Disposable is handed to ApiClient.
 */
package com.unicom.liveness.api;

import android.content.Context;
import android.text.TextUtils;

import com.unicom.liveness.api.http.ResponseParser;
import com.unicom.liveness.api.http.ResultCallback;
import com.unicom.liveness.api.http.RetryHandler;
import com.unicom.liveness.network.bean.BaseBean;
import com.unicom.liveness.util.AppInfo;
import com.unicom.liveness.util.JsonUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class RequestHelper {


    /**
     * Every request carries these headers. The token gets a "Bearer " prefix, the two timeouts are
     * fixed second counts (604800 s is 7 days and 2592000 s is 30 days), and the version fields
     * come from AppInfo as strings.
     */
    public static Map<String, String> buildHeaders(Context context, String token) {
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Authentication", "Bearer " + token);
        headerMap.put("tokenTimeoutSec", "604800");
        headerMap.put("reTokenTimeoutSec", "2592000");
        headerMap.put("appVersion", "" + AppInfo.getVersionCode(context));
        headerMap.put("appVersionName", "" + AppInfo.getVersionName(context));
        headerMap.put("platform", "android");
        return headerMap;
    }

    /**
     * Shares subscribe, so GET requests get the RetryHandler retries.
     */
    public static <T extends BaseBean> void get(Context context, String token, String url, Map<String,
            String> params, Class<T> clazz, final ResultCallback<T> callback) {
        Observable<ResponseBody> observable = ApiClient.getInstance().create(ApiService.class)
                .get(url, params, buildHeaders(context, token));
        subscribe(observable, clazz, callback);
    }

    public static <T extends BaseBean> void upload(Context context, String token, String url,
                                                   Map<String, String> params,
                                                   String paramName, String fileName,
                                                   byte[] content, Class<T> clazz, final ResultCallback<T> callback) {
        // The whole byte array becomes the body of the file part, and paramName and fileName set
        // that part's form-data name and filename.
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), content);
        MultipartBody.Part part = MultipartBody.Part.createFormData(paramName, fileName, body);
        // Only the subscribeOn nearest the source decides the thread, so the request runs on an io
        // thread. After the first observeOn, ResponseParser and both consumers run on the main
        // thread.
        Disposable disposable = ApiClient.getInstance().create(ApiService.class)
                .upload(url, part, params, buildHeaders(context, token))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new ResponseParser<T>(clazz))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<T>() {
                    @Override
                    public void accept(T t) throws Exception {
                        // TextUtils.equals accepts null, so a response with no code is treated as
                        // a failure and reaches onFailure with a null code.
                        if (TextUtils.equals(t.code, "0")) {
                            if (callback != null) {
                                callback.onSuccess(t);
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(t.code, t.msg);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (callback != null) {
                            // Transport and parsing errors both report code "-1" with the
                            // throwable's message, which may be null.
                            callback.onFailure("-1", throwable.getMessage());
                        }
                    }
                });
        ApiClient.getInstance().addDisposable(disposable);
    }


    private static <T extends BaseBean> void subscribe(Observable<ResponseBody> observable, Class<T> clazz, final ResultCallback<T> callback) {
        // retryWhen sits upstream of flatMap, so RetryHandler only sees errors from the raw
        // request; a failure inside ResponseParser is not retried and goes straight to the error
        // consumer.
        Disposable disposable = observable.retryWhen(new RetryHandler()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new ResponseParser<T>(clazz))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<T>() {
                    @Override
                    public void accept(T t) throws Exception {
                        if (TextUtils.equals(t.code, "0")) {
                            if (callback != null) {
                                callback.onSuccess(t);
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(t.code, t.msg);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (callback != null) {
                            callback.onFailure("-1", throwable.getMessage());
                        }
                    }
                });
        ApiClient.getInstance().addDisposable(disposable);
    }

    public static <T extends BaseBean> void post(Context context, String token, String url, Map<String, String> params, Class<T> tClass, ResultCallback<T> callback) {
        // The params map becomes the JSON request body through JsonUtils, unlike get, which sends
        // the same kind of map as query values.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JsonUtils.toJson(params));
        Observable<ResponseBody> observable = ApiClient.getInstance().create(ApiService.class)
                .postJson(url, requestBody, buildHeaders(context, token));
        subscribe(observable, tClass, callback);
    }
}
