package com.unicom.liveness.api.http;

import android.util.Log;

import com.unicom.liveness.log.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each call (method, URL, then status and time taken) and passes it on unchanged. Bodies are
 * not read, so nothing is consumed.
 */
public class LogInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        Logger.log(Log.DEBUG, "--> " + request.method() + " " + request.url());
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Logger.log(Log.ERROR, "<-- HTTP FAILED: " + request.url() + " " + e);
            throw e;
        }
        long tookMs = (System.nanoTime() - start) / 1000000;
        Logger.log(Log.DEBUG, "<-- " + response.code() + " " + request.url() + " (" + tookMs + "ms)");
        return response;
    }
}
