/*
 * Converts Retrofit response bodies with one Gson shared by every converter this factory makes.
 * The type check and adapter lookup run once per declared type, while the returned converter runs
 * once per response.
 */
package com.unicom.liveness.api.http;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.unicom.liveness.network.bean.BaseBean;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads responses declared as a BaseBean subclass with Gson. For every other type it returns null,
 * so Retrofit asks the next factory.
 */
public class ResponseConverterFactory extends Converter.Factory {
    private final Gson gson = new Gson();

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        TypeToken<?> token = TypeToken.get(type);
        // isAssignableFrom also accepts BaseBean itself, and for a parameterized type only the raw
        // class decides.
        if (!BaseBean.class.isAssignableFrom(token.getRawType())) {
            return null;
        }
        final TypeAdapter<?> adapter = gson.getAdapter(token);
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                // The body is closed on leaving the block, whether fromJson returns or throws.
                try (ResponseBody body = value) {
                    return adapter.fromJson(body.charStream());
                }
            }
        };
    }
}
