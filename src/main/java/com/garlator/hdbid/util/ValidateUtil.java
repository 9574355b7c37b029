/*
 * Accepts exactly 11 digits, starting with 1 followed by a digit from 3 to 9; null is rejected.
 */
package com.garlator.hdbid.util;

import java.util.regex.Pattern;

/**
 * 格式校验工具类
 */
public class ValidateUtil {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean validateMobile(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }
}
