/*
 * Stand-in for the maker's HTTP helper library (com.garlator.okhttp): one prepared request. Real
 * HTTP over okhttp3, enqueued on OkHttp's dispatcher; the callback is posted on the main looper.
 * A bad URL, an IO failure or a non-2xx status goes to onError, a 2xx body to onResponse.
 */
package com.garlator.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.garlator.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RequestCall {
    private static OkHttpClient sClient;
    private static Handler sMainHandler;

    private final String url;
    private final Map<String, String> headers;
    private final RequestBody body;
    private long connTimeOut, readTimeOut, writeTimeOut;

    public RequestCall(String url, Map<String, String> headers, RequestBody body) {
        this.url = url;
        this.headers = headers;
        this.body = body;
    }

    public RequestCall connTimeOut(long connTimeOut) {
        this.connTimeOut = connTimeOut;
        return this;
    }

    public RequestCall readTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
        return this;
    }

    public RequestCall writeTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
        return this;
    }

    private static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = new OkHttpClient();
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sClient;
    }

    public void execute(final StringCallback callback) {
        OkHttpClient client = client();
        if (connTimeOut > 0 || readTimeOut > 0 || writeTimeOut > 0) {
            OkHttpClient.Builder builder = client.newBuilder();
            if (connTimeOut > 0) builder.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
            if (readTimeOut > 0) builder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
            if (writeTimeOut > 0) builder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
            client = builder.build();
        }

        Call call;
        try {
            Request.Builder request = new Request.Builder().url(url).post(body);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
            call = client.newCall(request.build());
        } catch (RuntimeException e) {
            // A null or malformed URL, or a header value OkHttp refuses.
            postError(callback, null, e);
            return;
        }

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(callback, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful()) {
                        postError(callback, call, new IOException("request failed, response code: " + response.code()));
                        return;
                    }
                    final String text = responseBody == null ? "" : responseBody.string();
                    sMainHandler.post(() -> {
                        if (callback != null) {
                            callback.onResponse(text, 0);
                        }
                    });
                } catch (IOException e) {
                    postError(callback, call, e);
                }
            }
        });
    }

    private static void postError(final StringCallback callback, final Call call, final Exception e) {
        sMainHandler.post(() -> {
            if (callback != null) {
                callback.onError(call, e, 0);
            }
        });
    }
}
