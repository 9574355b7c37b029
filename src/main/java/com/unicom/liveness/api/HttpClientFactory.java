/*
 * Builds the OkHttp configuration that ApiClient.initClient turns into its shared client: a disk
 * cache, timeouts, TLS settings from SslHelper, and a logging interceptor.
 */
package com.unicom.liveness.api;

import android.content.Context;

import com.unicom.liveness.api.http.LogInterceptor;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class HttpClientFactory {

    public static OkHttpClient.Builder createClientBuilder(Context context) {
        File cacheDir = new File(context.getCacheDir(), "http_cache");
        // The response cache sits in an http_cache folder under the app cache directory and is
        // capped at 50 * 1024 * 1024 = 52,428,800 bytes.
        Cache cache = new Cache(cacheDir, 50 * 1024 * 1024);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cache(cache);
        // The connect, read and write phases each get their own 10-second limit.
        builder.connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS);
        builder.sslSocketFactory(SslHelper.createSocketFactory()).hostnameVerifier(SslHelper.createHostnameVerifier());
        builder.addInterceptor(new LogInterceptor());
        return builder;
    }
}
