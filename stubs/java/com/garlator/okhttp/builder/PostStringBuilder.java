/*
 * Stand-in for the maker's HTTP helper library (com.garlator.okhttp): builder of a POST whose body
 * is one string of the given media type. A null header value or content is sent as "".
 */
package com.garlator.okhttp.builder;

import com.garlator.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PostStringBuilder {
    private String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String content;
    private MediaType mediaType;

    public PostStringBuilder url(String url) {
        this.url = url;
        return this;
    }

    public PostStringBuilder addHeader(String key, String val) {
        headers.put(key, val == null ? "" : val);
        return this;
    }

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public RequestCall build() {
        RequestBody body = RequestBody.create(mediaType, content == null ? "" : content);
        return new RequestCall(url, headers, body);
    }
}
