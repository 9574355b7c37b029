/*
 * Creates and caches a signed JWT for request authentication. getToken stores the issuer and
 * secret in static fields and calls buildToken, which on its first call also starts a background
 * timer that rebuilds the token periodically. Each token carries an HS256 signature keyed by the
 * Base64 text of the secret, the issuer, an issued-at time and a 30-minute expiry, and it is
 * checked by parsing right after signing.
 */
package com.unicom.liveness.api;

import android.text.TextUtils;
import android.util.Base64;

import com.unicom.liveness.log.Logger;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.SignatureException;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TokenUtil {


    /**
     * An empty value means there is no usable token, so buildToken signs a new one even when reset
     * is false.
     */
    private static String cachedToken = "";
    private static String issuer = "";
    private static String secretKey = "";
    private static boolean refreshScheduled = false;

    /**
     * needNew forces a fresh token; otherwise the cached one is returned if present. The issuer
     * and secret passed in replace the stored ones, and the timer uses them for later rebuilds.
     */
    public static String getToken(boolean needNew, String iss, String secretKey) {
        TokenUtil.issuer = iss;
        TokenUtil.secretKey = secretKey;
        return buildToken(needNew);
    }

    /**
     * 自动刷新
     */
    private static void scheduleRefresh() {
        // The flag is set before subscribing, so later buildToken calls do not start a second
        // timer.
        refreshScheduled = true;
        // Rebuilds every 25 minutes, which is before the 30-minute expiry set below. reset is true,
        // so a cached token is signed again.
        Observable.interval(25, TimeUnit.MINUTES, Schedulers.io())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        buildToken(true);
                    }
                });
    }

    /**
     * 构建token
     *
     * @param reset 是否重置token
     * @return token，校验失败时为空串
     */
    private static String buildToken(boolean reset) {
        if (!refreshScheduled) {
            scheduleRefresh();
        }
        if (TextUtils.isEmpty(cachedToken) || reset) {
            Map<String, Object> header = new HashMap<>();
            header.put("alg", "HS256");
            header.put("typ", "JWT");// 设置默认的Header参数
            long now = System.currentTimeMillis(); // 获取当前时间(毫秒数)
            // The signing key is the Base64 text of the secret's bytes, and the same string is
            // used again to verify the token below.
            String key = Base64.encodeToString(secretKey.getBytes(), Base64.DEFAULT);
            Date expDate = new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30)); // 设置过期时间 30分钟
            Logger.log(1, "now=" + now + " exp=" + (now + TimeUnit.MINUTES.toMillis(30)));
            String token = Jwts.builder()
                    .setHeaderParams(header)
                    .setExpiration(expDate)
                    .setIssuer(issuer)
                    .setIssuedAt(new Date(now))
                    .signWith(SignatureAlgorithm.HS256, key) // 使用HS256算法，传入密钥
                    .compact();
            cachedToken = token;
            // 验证，失败则清空token
            try {
                // Only a signature or expiry failure is caught; it clears the cache, so this call
                // returns an empty string and the next call signs again.
                Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(token);
            } catch (SignatureException e) {
                e.printStackTrace();
                cachedToken = "";
            } catch (ExpiredJwtException e) {
                e.printStackTrace();
                cachedToken = "";
            }
        }
        return cachedToken;
    }
}
