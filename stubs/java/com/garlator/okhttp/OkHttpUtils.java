/*
 * Stand-in for the maker's HTTP helper library (com.garlator.okhttp), which no registry serves.
 * Only the members the app calls. Real HTTP over okhttp3: requests run asynchronously and the
 * callbacks are posted on the main looper (see request.RequestCall).
 */
package com.garlator.okhttp;

import com.garlator.okhttp.builder.PostFormBuilder;
import com.garlator.okhttp.builder.PostStringBuilder;

public class OkHttpUtils {

    /** A POST with a form body (application/x-www-form-urlencoded). */
    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    /** A POST with a string body of a given media type. */
    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }
}
