/*
 * Declares the three Retrofit calls the helpers use. Each takes its target through @Url, resolved
 * against the base URL, plus per-call headers, and emits the raw ResponseBody as an RxJava
 * Observable for later parsing.
 */
package com.unicom.liveness.api;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * @Desc 接口定义
 */
public interface ApiService {

    /**
     * These fixed JSON headers are sent alongside the entries of the header map.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST
    Observable<ResponseBody> postJson(@Url String url, @Body RequestBody body,
                                      @HeaderMap Map<String, String> headers);

    @GET
    Observable<ResponseBody> get(@Url String url, @QueryMap Map<String, String> params,
                                 @HeaderMap Map<String, String> headers);

    /**
     * The multipart body carries only the file part, while params travel as query-string values
     * rather than as form fields.
     */
    @Multipart
    @POST
    Observable<ResponseBody> upload(@Url String url,
                                    @Part MultipartBody.Part file, @QueryMap Map<String, String> params,
                                    @HeaderMap Map<String, String> headers);

}
