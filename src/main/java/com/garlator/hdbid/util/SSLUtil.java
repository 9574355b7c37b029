/*
 * Signs data with an RSA private key and computes SHA-256 and MD5 digests. Both public sign
 * methods convert their input to bytes and pass it to the private signData, which decodes a Base64
 * PKCS8 key and produces a SHA256WithRSA signature; the wrappers then return that signature as
 * unwrapped Base64. Each call builds its own KeyFactory, Signature or MessageDigest, so no state
 * is shared between calls. Failures give null or an empty string, depending on the method.
 */
package com.garlator.hdbid.util;

import android.util.Base64;

import com.garlator.okhttp.utils.L;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class SSLUtil {
    public final static String SIGN_ALG = "SHA256WithRSA";

    /**
     * 签名函数，对明文字符串进行签名
     * @param priKey 私钥（Base64编码）
     * @param inData 明文字符串
     * @return 签名后的字符串（Base64编码）
     */
    public static String signData(String priKey, String inData) {
        // getBytes uses the platform default charset, so the signer and the verifier must agree on
        // it; a null inData throws here, outside any catch.
        byte[] outData = signData(priKey, inData.getBytes());
        // The private signData returns null when anything fails, so this check passes that failure
        // on as null.
        if (outData == null || outData.length <= 0) {
            return null;
        }
        return Base64.encodeToString(outData, Base64.NO_WRAP);
    }


    /**
     * 签名函数，对字节数据进行签名
     * @param priKey  私钥（Base64编码）
     * @param inData 待签名的数据
     * @return 返回签名后字符串（Base64编码）
     */
    public static String signDataByByte(String priKey, byte[] inData) {
        byte[] outData = signData(priKey, inData);
        if (outData == null || outData.length <= 0) {
            return null;
        }
        return Base64.encodeToString(outData, Base64.NO_WRAP);
    }


    /**
     * 签名函数
     * @param priKey 私钥（Base64编码，PKCS8）
     * @param inData 待签名的数据
     * @return 签名数据，失败返回null
     */
    private static byte[] signData(String priKey, byte[] inData) {
        try {
            // A malformed key, whether bad Base64 or not valid PKCS8, throws and ends up in the
            // catch below.
            byte[] priKeyByte = Base64.decode(priKey, Base64.DEFAULT);
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(priKeyByte);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(priPKCS8);
            Signature signet = Signature.getInstance(SIGN_ALG);
            signet.initSign(privateKey);
            signet.update(inData);
            return signet.sign();
        } catch (Exception e) {
            // Every failure, from a bad key to an unavailable algorithm, is logged and reported as
            // null.
            Util.logDebug("signData: " + e.getLocalizedMessage());
            return null;
        }
    }


    /**
     * 对字符串进行SHA-256摘要计算
     * @param inData  待摘要的字符串
     * @return 摘要后的字节数据
     */
    public static byte[] sha256ToByte(String inData) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // A null inData throws inside the try, so it yields null here rather than an
            // exception.
            return messageDigest.digest(inData.getBytes());
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * 计算摘要，返回Base64编码
     * @param inData 需要计算摘要的数据
     * @return 摘要Base64编码字符串
     */
    public static String sha256(String inData) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] sha256Data = messageDigest.digest(inData.getBytes());
            // NO_WRAP keeps the 44-character Base64 form of the 32-byte digest on one line.
            return Base64.encodeToString(sha256Data, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * 计算摘要，返回Hex
     * @param inData 需要计算摘要的数据
     * @return 摘要16进制字符串
     */
    public static String sha256Hex(String inData) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] sha256Data = messageDigest.digest(inData.getBytes());
            return Util.byte2HexStr(sha256Data);
        } catch (Exception e) {
            // Failures here give an empty string, not null, unlike sha256ToByte and md5Hex.
            return "";
        }
    }


    /**
     * 计算MD5摘要并返回16进制表示字符串
     * @param str 待摘要数据
     * @return 摘要16进制字符串
     */
    public static String md5Hex(String str){
        try{
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = md5.digest(str.getBytes());
            return Util.byte2HexStr(md5Bytes);
        } catch(Exception e){
            L.e(e.getLocalizedMessage());
            return null;
        }
    }
}
