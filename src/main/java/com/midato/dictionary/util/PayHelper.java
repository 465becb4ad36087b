/*
 * Detects whether the package named by WECHAT_PACKAGE_NAME is installed, through three entry
 * points. warmUp queues a single getPackageInfo check on the main thread, warmUpSync scans the
 * full installed-package list, and isWeChatInstalled runs a delayed, retried getPackageInfo check
 * whose result is cached. All three set the static hasPermissionError flag on a SecurityException;
 * hasPermissionIssue reads it and clearPermissionError resets it. Only checkWithRetry writes
 * isWeChatInstalledCache and nothing clears it, so after the first completed check
 * isWeChatInstalled returns the same answer for the rest of the process.
 */
package com.midato.dictionary.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class PayHelper {
    /**
     * Set true by a SecurityException or a suspiciously short package list, and false again after
     * a successful check.
     */
    private static boolean hasPermissionError = false;
    private static final String TAG = "PayHelper";

    // 微信包名
    private static final String WECHAT_PACKAGE_NAME = "com.tencent.mm";

    // 缓存检测结果
    private static Boolean isWeChatInstalledCache = null;

    /**
     * 预热微信检测：在主线程执行一次检测，结果不写入缓存。
     *
     * @param context 上下文
     */
    public static void warmUp(Context context) {
        if (context == null) return;

        // 在主线程执行
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // The result is thrown away; this exercises the lookup without filling the cache.
                checkWeChatInstalledInternal(context);
                Log.d(TAG, "微信检测预热完成");
            } catch (SecurityException e) {
                // 记录权限被拒
                hasPermissionError = true;
                Log.w(TAG, "微信检测预热权限被拒绝: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "微信检测预热异常: " + e.getMessage());
            }
        });
    }

    /**
     * 同步预热微信检测（在调用线程执行，会阻塞）
     * <p>
     * 注意：使用 getInstalledPackages(0) 会遍历所有应用，返回空列表或少于 50 个应用时按权限被拒处理
     *
     * @param context 上下文
     * @return 微信是否已安装
     */
    public static boolean warmUpSync(Context context) {
        if (context == null) return false;

        try {
            // With flag 0 this returns every visible package, so the call can be slow and it
            // blocks the calling thread.
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            Log.d(TAG, "getInstalledPackages返回数量: " + (packages != null ? packages.size() : 0));

            // 如果返回列表为空，按权限被拒处理
            if (packages == null || packages.isEmpty()) {
                hasPermissionError = true;
                Log.w(TAG, "返回应用列表为空，疑似权限被拒绝");
                return false;
            }

            // 应用数量过少，按权限被拒处理
            if (packages.size() < 50) {
                Log.w(TAG, "返回应用数量异常少: " + packages.size() + "，疑似权限被拒绝");
                hasPermissionError = true;
                return false;
            }

            // 检查是否包含微信
            for (PackageInfo pkg : packages) {
                if (WECHAT_PACKAGE_NAME.equals(pkg.packageName)) {
                    Log.d(TAG, "微信已安装，版本: " + pkg.versionName);
                    hasPermissionError = false;
                    return true;
                }
            }

            // 遍历完所有包都没找到微信，说明未安装
            hasPermissionError = false;
            return false;

        } catch (SecurityException e) {
            hasPermissionError = true;
            Log.w(TAG, "同步预热权限被拒绝: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.w(TAG, "同步预热异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 检查微信是否已安装（带缓存和重试机制）
     * <p>
     * 1. 内存缓存：命中时直接返回
     * 2. 失败重试：最多检测 3 次
     * 3. 延迟等待：每次检测前等待 200ms
     *
     * @param context 上下文
     * @return 微信是否已安装
     * @throws SecurityException 当系统拒绝权限时抛出
     */
    public static boolean isWeChatInstalled(Context context) throws SecurityException {
        if (context == null) return false;

        // 优先返回内存缓存
        if (isWeChatInstalledCache != null) {
            return isWeChatInstalledCache;
        }

        // 缓存未命中，执行实际检测
        return checkWithRetry(context);
    }

    /**
     * 检查是否可能有权限问题
     *
     * @return 如果之前检测到权限拒绝返回true，否则false
     */
    public static boolean hasPermissionIssue() {
        return hasPermissionError;
    }

    /**
     * 重置权限错误标志
     */
    public static void clearPermissionError() {
        hasPermissionError = false;
    }

    /**
     * 带重试机制的检测方法
     *
     * @param context 上下文
     * @return 微信是否已安装
     * @throws SecurityException 权限被拒绝时抛出
     */
    private static boolean checkWithRetry(Context context) throws SecurityException {
        // Every attempt sleeps first, so an uncached call blocks for at least 200 ms, and for
        // about 600 ms plus lookup time when all three attempts fail.
        final int maxRetries = 3; // 最多检测3次（包含首次）
        final int retryDelayMs = 200; // 每次检测前等待200ms

        for (int attempt = 0; attempt < maxRetries; attempt++) {
            try {
                // 每次检测前先等待
                Thread.sleep(retryDelayMs);

                // 执行实际检测
                boolean installed = checkWeChatInstalledInternal(context);

                // 检测成功，缓存结果并清除错误标志
                isWeChatInstalledCache = installed;
                // The value is cached even when false, including a false that the inner check
                // produced after logging an error.
                hasPermissionError = false;

                return installed;

            } catch (SecurityException e) {
                // 权限被拒绝，记录标志并立即抛出（不重试）
                hasPermissionError = true;
                // A denial is neither retried nor cached, so the next call checks again.
                throw e;

            } catch (InterruptedException e) {
                // 线程中断，恢复中断状态并返回false
                Thread.currentThread().interrupt();
                // Interruption ends the loop without caching, and restoring the flag lets the
                // caller see the interrupt.
                return false;

            } catch (Exception e) {
                // 其他异常，记录并继续重试
                Log.w(TAG, "第" + (attempt + 1) + "次检查失败: " + e.getMessage());
            }
        }

        // 所有重试都失败
        return false;
    }

    /**
     * 内部方法：通过 getPackageInfo() 执行检测
     */
    private static boolean checkWeChatInstalledInternal(Context context) throws SecurityException {
        try {
            PackageManager pm = context.getPackageManager();
            // Looks up one package by name instead of scanning the full list;
            // NameNotFoundException means the package is not installed.
            PackageInfo packageInfo = pm.getPackageInfo(WECHAT_PACKAGE_NAME, 0);

            if (packageInfo != null) {
                Log.d(TAG, "微信已安装，版本: " + packageInfo.versionName);
                return true;
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "微信未安装");
        } catch (SecurityException e) {
            // 权限被拒绝，向上抛出
            Log.w(TAG, "权限被拒绝: " + e.getMessage());
            // Rethrown so that checkWithRetry and warmUp can set hasPermissionError; every other
            // failure becomes false.
            throw e;
        } catch (Exception e) {
            // 其他异常，记录但不终止
            Log.w(TAG, "微信检测异常: " + e.getMessage());
        }

        return false;
    }
}
