/*
 * Stand-in for the maker's HTTP helper library (com.garlator.okhttp): the callback of a request
 * whose response body is read as a string. Both methods run on the main thread.
 */
package com.garlator.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {

    /**
     * Transport failure, a bad URL (call is then null) or a non-2xx status.
     */
    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
