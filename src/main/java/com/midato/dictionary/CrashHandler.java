/*
 * Writes a report file for each crash and then hands the crash on to whatever handler was
 * installed before it. init stores the application context, remembers the current default
 * uncaught-exception handler and installs the shared instance in its place. Both uncaughtException
 * and handleExceptionManually write through saveCrashInfo, then forward to the remembered handler,
 * or kill the process if there was none. init must run first, since saveCrashInfo reads the stored
 * context.
 */
package com.midato.dictionary;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 异常捕获类，用于生成错误日志并保存到应用存储目录下
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    // 单例实例
    private static CrashHandler instance;
    // 默认异常处理器
    private Thread.UncaughtExceptionHandler defaultHandler;
    // 应用上下文
    private Context context;

    /**
     * 构造方法私有化
     */
    private CrashHandler() {
    }

    /**
     * 获取单例实例
     * @return CrashHandler 实例
     */
    public static CrashHandler getInstance() {
        // Created lazily on the first call; later calls return the same object, so the state set
        // by init is shared.
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * 初始化异常处理器
     * @param context 应用上下文
     */
    public void init(Context context) {
        // The handler installed at this moment becomes the one that every later crash is forwarded
        // to.
        this.context = context.getApplicationContext();
        // 获取默认的异常处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置当前实例为默认异常处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 捕获异常时的处理方法
     * @param thread 发生异常的线程
     * @param throwable 异常信息
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // 保存错误日志
        saveCrashInfo(throwable, null);
        // 调用默认的异常处理器
        if (defaultHandler != null) {
            // Forwarding only after the file is written means the report exists before the earlier
            // handler acts on the crash.
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            // 结束应用程序
            android.os.Process.killProcess(android.os.Process.myPid());
            // In this branch the method does not return normally.
            System.exit(1);
        }
    }

    /**
     * 手动保存异常日志，随后交给默认异常处理器（无则结束进程）
     * @param throwable 要记录的异常信息
     * @param tag 可选的手动日志内容
     */
    public void handleExceptionManually(Throwable throwable, String tag) {
        // 保存错误日志
        saveCrashInfo(throwable, tag);
        // 调用默认的异常处理器
        if (defaultHandler != null) {
            // The calling thread is reported as the crashing one, so a caught exception is treated
            // like an uncaught crash of this thread.
            defaultHandler.uncaughtException(Thread.currentThread(), throwable);
        } else {
            // 结束应用程序
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * 手动捕获异常并保存日志（简化版）
     * @param throwable 要记录的异常信息
     */
    public void handleExceptionManually(Throwable throwable) {
        handleExceptionManually(throwable, null);
    }

    /**
     * 保存崩溃信息到文件
     * @param throwable 异常信息
     * @param tag 可选的手动日志内容
     */
    private void saveCrashInfo(Throwable throwable, String tag) {
        PrintWriter pw = null;
        try {
            // 获取应用存储目录（外部存储优先，不可用时使用内部存储）
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                dir = context.getFilesDir();
            }
            
            // 创建错误日志目录
            File crashDir = new File(dir, "crash_logs");
            if (!crashDir.exists()) {
                // If the folder cannot be created, nothing is written, but the caller still
                // forwards the crash or ends the process.
                if (!crashDir.mkdirs()) {
                    Log.e("CrashHandler", "无法创建日志目录: " + crashDir.getAbsolutePath());
                    return;
                }
            }

            // 生成日志文件名
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
            String timestamp = format.format(new Date());
            // Names have second precision and append is off, so two reports in the same second
            // share one file and the later one replaces the earlier.
            File crashFile = new File(crashDir, "crash_" + timestamp + ".log");

            // 写入错误信息
            pw = new PrintWriter(new BufferedWriter(new FileWriter(crashFile, false)));
            
            // 写入时间戳
            pw.println("===== 崩溃时间 =====");
            pw.println(timestamp);
            
            // 写入设备信息
            pw.println("\n===== 设备信息 =====");
            pw.println("品牌: " + Build.BRAND);
            pw.println("型号: " + Build.MODEL);
            pw.println("Android版本: " + Build.VERSION.RELEASE);
            pw.println("SDK版本: " + Build.VERSION.SDK_INT);
            
            // 写入手动日志（如果有）
            if (tag != null && !tag.isEmpty()) {
                pw.println("\n===== 手动日志 =====");
                pw.println(tag);
            }
            
            // 写入异常详情
            pw.println("\n===== 崩溃详情 =====");
            if (throwable != null) {
                throwable.printStackTrace(pw);
            }
            
            // 确保数据写入
            pw.flush();

            Log.e("CrashHandler", "崩溃日志已保存: " + crashFile.getAbsolutePath());
        } catch (Exception e) {
            // Failures, including a null context before init, are only printed, so the crash
            // handling that follows still runs.
            e.printStackTrace();
        } finally {
            if (pw != null) {
                try {
                    pw.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }
}
