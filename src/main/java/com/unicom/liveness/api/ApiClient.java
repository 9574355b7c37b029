/*
 * Holds one process-wide Retrofit setup. initClient builds the OkHttpClient from a Context, and
 * each create call wraps that client in a freshly built Retrofit for the fixed base URL.
 * initClient must run before create, because buildRetrofit passes along whatever httpClient holds
 * at that moment. addDisposable keeps RxJava subscriptions in a list guarded by lock.
 */
package com.unicom.liveness.api;

import android.content.Context;

import com.unicom.liveness.api.http.ResponseConverterFactory;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * @Desc API接口客户端
 */
public class ApiClient {


    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private volatile static ApiClient instance;
    private OkHttpClient httpClient;
    private Retrofit retrofit;

    private List<Disposable> disposables = new ArrayList<>();

    private ApiClient() {
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    private Retrofit buildRetrofit() {
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl("https://api.liveness.example:8443/openapi/")
                .client(httpClient);
        // Retrofit consults converter factories in the order they are added, so
        // ResponseConverterFactory gets the first chance at each type and ScalarsConverterFactory,
        // added last, is reached only when all earlier ones decline.
        builder.addConverterFactory(new ResponseConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create());
        retrofit = builder.build();
        return retrofit;
    }

    /**
     * A new Retrofit is built on every call and replaces the retrofit field, so services created
     * after a later initClient use the newer client.
     */
    public <S> S create(Class<S> serviceClass) {
        return buildRetrofit().create(serviceClass);
    }

    public void initClient(Context context) {
        OkHttpClient.Builder builder = HttpClientFactory.createClientBuilder(context);
        httpClient = builder.build();
    }

    private boolean closed = false;
    private Object lock = new Object();

    public void addDisposable(Disposable disposable) {
        if (closed) {
            return;
        }
        synchronized (lock) {
            // Pruning runs only once the list holds more than 10 entries. It walks backwards so
            // that remove(i) does not shift indexes still to be visited, and it drops null and
            // already disposed entries. For example, 11 entries with 4 disposed leave 7, and the
            // new one makes 8.
            if (disposables.size() > 10) {
                for (int i = disposables.size() - 1; i > -1; i--) {
                    if (disposables.get(i) == null || disposables.get(i).isDisposed()) {
                        disposables.remove(i);
                    }
                }
            }
            disposables.add(disposable);
        }
    }
}
