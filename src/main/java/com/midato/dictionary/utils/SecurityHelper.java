/*
 * Signs request parameters: non-empty entries are sorted by key, joined as key=value with '&',
 * followed directly by a fixed secret and a timestamp, and the whole string is MD5-hashed to
 * lowercase hex. getTimestamp supplies a seconds value for the timestamp argument. The class also
 * resolves the package name with a constant fallback, and fingerprints the first signing
 * certificate with MD5, caching that result in a static field once found. Hashing and lookup
 * failures are logged and return an empty string instead of throwing.
 */
package com.midato.dictionary.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 请求签名安全工具
 *
 * 签名算法：MD5(排序后的参数 + 密钥 + 时间戳)
 */
public class SecurityHelper {
    /**
     * Appended between the joined parameters and the timestamp in every signature built by
     * generateSign.
     */
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    private static final String PACKAGE_NAME = "com.midato.dictionary";
    private static final String TAG = "SecurityHelper";
    // 签名MD5缓存（进程生命周期内不变）
    private static String cachedAppSignature = null;

    /** 生成签名：MD5(排序后的参数 + 密钥 + 时间戳) */
    public static String generateSign(Map<String, String> params, String timestamp) {
        // 1. 过滤空值+按参数名排序
        List<String> kvList = new ArrayList<>();
        // params must not be null; entries whose value is null or empty are dropped, so {a="",
        // b="2"} contributes only "b=2".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                kvList.add(entry.getKey() + "=" + entry.getValue());
            }
        }
        // Orders by the text before the first '=', so values never affect order: pairs b=2 and a=1
        // always end up as a=1, b=2, whatever order the map iterated in.
        Collections.sort(kvList, (a, b) -> a.split("=")[0].compareTo(b.split("=")[0]));

        // 2. 拼接 sortedParams + 密钥 + timestamp
        StringBuilder sb = new StringBuilder();
        // '&' goes only between pairs, and nothing separates the last pair from the secret or the
        // secret from the timestamp; e.g. pairs a=1,b=2 with timestamp "100" hash "a=1&b=2" +
        // secret + "100", and an empty map hashes just secret + timestamp.
        for (int i = 0; i < kvList.size(); i++) {
            if (i > 0) sb.append("&");
            sb.append(kvList.get(i));
        }
        sb.append(APP_SECRET).append(timestamp);

        return md5(sb.toString());
    }

    /** 获取当前时间戳（秒） */
    public static String getTimestamp() {
        // Integer division truncates to whole seconds, e.g. 1999 ms gives "1".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** 获取当前应用包名：动态从系统获取，失败时用默认包名 */
    public static String getPackageName(Context context) {
        // A null context, an empty name or a thrown lookup all fall through to the constant.
        if (context != null) {
            try {
                String pkg = context.getPackageName();
                if (pkg != null && !pkg.isEmpty()) {
                    return pkg;
                }
            } catch (Exception e) {
                Log.e(TAG, "获取包名失败: " + e.getMessage());
            }
        }
        return PACKAGE_NAME;
    }

    /** 获取当前应用签名的MD5值，动态读取并缓存 */
    public static String getAppSignature(Context context) {
        // 优先使用缓存
        if (cachedAppSignature != null) return cachedAppSignature;
        // A null context returns "" without touching the cache, so a later call with a context can
        // still compute and cache it.
        if (context == null) return "";
        try {
            PackageManager pm = context.getPackageManager();
            String myPkg = context.getPackageName();

            byte[] sigBytes = null;
            // Reads the newer signing-info data first and uses only the first current signer.
            PackageInfo pi = pm.getPackageInfo(myPkg, PackageManager.GET_SIGNING_CERTIFICATES);
            if (pi.signingInfo != null) {
                Signature[] sigs = pi.signingInfo.getApkContentsSigners();
                if (sigs != null && sigs.length > 0) sigBytes = sigs[0].toByteArray();
            }
            // When no signer bytes were found, tries the older signatures field, again taking only
            // the first entry.
            if (sigBytes == null) {
                // 兜底：旧接口 signatures
                PackageInfo legacyPi = pm.getPackageInfo(myPkg, PackageManager.GET_SIGNATURES);
                if (legacyPi.signatures != null && legacyPi.signatures.length > 0) sigBytes = legacyPi.signatures[0].toByteArray();
            }
            if (sigBytes != null) {
                // Only a successful result is cached; an empty result is recomputed on the next
                // call.
                cachedAppSignature = md5(sigBytes);
                Log.i(TAG, "===== 应用签名MD5: " + cachedAppSignature + " ===== (包名=" + myPkg + ")");
                return cachedAppSignature;
            }
            // 取不到签名：仅记录日志
            Log.w(TAG, "取不到应用签名（包名=" + myPkg + "）—— 服务端已降级为只记日志，不影响使用");
        } catch (Exception e) {
            Log.e(TAG, "获取应用签名失败: " + e.getMessage());
        }
        return "";
    }

    /** MD5计算 */
    public static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // UTF-8 bytes keep the digest the same for non-ASCII values on every device; a null
            // input throws inside the try and yields "".
            byte[] bytes = md.digest(input.getBytes("UTF-8"));
            return bytesToHex(bytes);
        } catch (Exception e) {
            Log.e(TAG, "MD5计算失败: " + e.getMessage());
            return "";
        }
    }

    /** MD5计算（原始字节版，用于签名指纹） */
    public static String md5(byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(input);
            return bytesToHex(bytes);
        } catch (Exception e) {
            Log.e(TAG, "MD5计算失败: " + e.getMessage());
            return "";
        }
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking maps each signed byte to 0..255 and %02x pads it to two lowercase digits,
            // e.g. -1 becomes "ff" and 10 becomes "0a", so an MD5 digest always yields 32
            // characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
