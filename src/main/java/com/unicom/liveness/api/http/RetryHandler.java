package com.unicom.liveness.api.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

/**
 * For retryWhen: a network failure (IOException) is retried up to MAX_RETRIES times, each after
 * RETRY_DELAY_SECONDS; any other error, or one past the last retry, is passed on. One instance per
 * request, as it counts the retries.
 */
public class RetryHandler implements Function<Observable<Throwable>, ObservableSource<?>> {
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_SECONDS = 1;
    private int retryCount = 0;

    @Override
    public ObservableSource<?> apply(Observable<Throwable> errors) {
        return errors.flatMap(new Function<Throwable, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(Throwable throwable) {
                if (throwable instanceof IOException && retryCount < MAX_RETRIES) {
                    retryCount++;
                    return Observable.timer(RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
                }
                return Observable.error(throwable);
            }
        });
    }
}
