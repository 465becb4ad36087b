/*
 * Downloads an APK over HTTP on a background thread pool, shows progress in a notification and
 * hands the finished file to the system installer. Callers use the static downNewFile, which needs
 * the service to have run onCreate first, because that is where the notification manager, handler
 * and context are set. Worker threads never touch the UI themselves: they post numbered messages
 * to MyHandler, which runs on the looper of the thread that ran onCreate and updates
 * notifications, shows toasts and starts installation. The shared download map records which keys
 * are in progress and the last percent reported for each.
 */
package com.midato.dictionary.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.midato.dictionary.MainActivity;
import com.midato.dictionary.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;

public class DownloadService extends Service {

    /**
     * Fixed pool of five worker threads: up to five downloads run at once, and any more wait in
     * the queue.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(5);
    /**
     * Every worker reads this between buffer reads to stop its transfer; it is one flag for all
     * downloads, so it stops all of them at once.
     */
    private static boolean cancelUpdate;
    public static Context context;
    private static Activity mainActivity;
    private static NotificationManager nm;
    private static Notification notification;
    private static MyHandler myHandler;
    private static final String CHANNEL_ID = "download";
    /**
     * Maps each download key to its last reported percent, and a key's presence marks that
     * download as running. Entries are put before the worker starts and removed by the handler on
     * completion or failure. It is a concurrent map because worker threads and the handler thread
     * both use it.
     */
    public static Map<Integer, Integer> download = new ConcurrentHashMap<Integer, Integer>();

    /**
     * A key already in the map returns at once, so a second call with the same key starts nothing
     * while the first download runs.
     */
    public static void downNewFile(String url, int softKey, String title, Activity activity) {
        if (download.containsKey(softKey)) {
            return;
        }

        // Kept so the completion handler can close the update toast on it; the handler casts it,
        // so it must be a MainActivity.
        mainActivity = activity;

        notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download;
        notification.tickerText = title + "开始下载";
        notification.when = System.currentTimeMillis();
        notification.defaults = Notification.DEFAULT_LIGHTS;
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }
        // Using the key as the request code gives each download its own pending intent.
        // FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, softKey, new Intent(context, MainActivity.class), flags);
        // The builder takes the channel created in onCreate, which is where this notification is
        // shown.
        notification = new Notification.Builder(context, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .build();

        // Put before the worker is submitted, so the progress check in downFile always finds a
        // value, starting at 0 percent.
        download.put(softKey, 0);

        // The key is also the notification id, so later progress and completion updates replace
        // this same notification.
        nm.notify(softKey, notification);

        downFile(url, softKey, title);
    }

    private static void downFile(String url, int softKey, String title) {
        // Runs on a pool thread. Results go back through myHandler as message 2 (done, obj is the
        // file), 3 (progress) or 4 (failure text), each with arg1 set to the key.
        executorService.execute(() -> {
            File apkFile = null;
            try {
                URL urlObj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.connect();

                // 检查响应码
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP错误: " + responseCode);
                }

                // getContentLength returns -1 when the server sends no length, and the size check
                // below allows for that.
                long length = conn.getContentLength();
                InputStream is = conn.getInputStream();

                if (is == null) {
                    // 没有数据流时文件不存在，未取消则按文件不可用处理
                    if (!cancelUpdate) {
                        throw new IOException("下载的文件不可用或不存在");
                    }
                    return;
                }

                // 使用应用私有缓存目录
                File cacheDir = context.getCacheDir();
                // Every download uses this one fixed name in the cache directory and replaces any
                // earlier file there.
                apkFile = new File(cacheDir, "midatoDictionary.apk");

                // 验证文件路径
                Log.e("DownloadService", "APK文件路径: " + apkFile.getAbsolutePath());

                // 如果文件已存在，先删除
                if (apkFile.exists()) {
                    apkFile.delete();
                }

                // 创建新文件
                apkFile.createNewFile();

                BufferedInputStream bis = new BufferedInputStream(is);
                FileOutputStream fos = new FileOutputStream(apkFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);

                long count = 0;
                int read;
                byte[] buf = new byte[1024];

                // The cancel flag is checked only after each read, so one more 1 KB buffer can be
                // written after it is set.
                while ((read = bis.read(buf)) != -1 && !cancelUpdate) {
                    bos.write(buf, 0, read);
                    count += read;

                    // 计算进度
                    int progress = (int) (((double) count / length) * 100);

                    // A progress message is sent only when the percent has risen by at least one
                    // since the last report, not for every buffer.
                    if (progress - download.get(softKey) >= 1) {
                        download.put(softKey, progress);

                        // 发送进度消息
                        Message message = myHandler.obtainMessage(3, progress);
                        Bundle bundle = new Bundle();
                        bundle.putString("name", title);
                        message.setData(bundle);
                        message.arg1 = softKey;
                        myHandler.sendMessage(message);
                    }
                }

                // 确保所有数据都写入文件
                bos.flush();
                // The streams are closed before the file is measured, so all buffered bytes are on
                // disk when its length is read.
                bos.close();
                fos.flush();
                fos.close();
                is.close();
                bis.close();

                // 验证文件完整性
                long fileSize = apkFile.length();
                Log.e("DownloadService", "预期大小: " + length + ", 实际大小: " + fileSize);

                // Skipped when the length was unknown (-1) or zero. Otherwise a short file counts
                // as a failed transfer, and the catch below deletes it.
                if (length > 0 && fileSize != length) {
                    throw new IOException("文件大小不匹配，下载可能不完整");
                }

                if (!cancelUpdate) {
                    // 下载完成，验证文件
                    if (apkFile != null && apkFile.exists() && apkFile.canRead()) {
                        // 发送下载完成消息
                        Message message = myHandler.obtainMessage(2, apkFile);
                        message.arg1 = softKey;
                        Bundle bundle = new Bundle();
                        bundle.putString("name", title);
                        message.setData(bundle);
                        myHandler.sendMessage(message);
                    } else {
                        throw new IOException("下载的文件不可用或不存在");
                    }
                } else {
                    // 下载被取消，删除已下载的文件
                    if (apkFile != null && apkFile.exists()) {
                        apkFile.delete();
                    }
                }

            } catch (ClientProtocolException e) {
                if (apkFile != null && apkFile.exists()) {
                    apkFile.delete();
                }
                Message message = myHandler.obtainMessage(4, title + "下载失败：网络异常！");
                message.arg1 = softKey;
                myHandler.sendMessage(message);
            } catch (IOException e) {
                // Each failure path deletes the partial file before reporting, so no incomplete
                // APK stays in the cache.
                if (apkFile != null && apkFile.exists()) {
                    apkFile.delete();
                }
                Log.e("DownloadService", "下载失败: " + e.getMessage());
                Message message = myHandler.obtainMessage(4, title + "下载失败：文件传输异常");
                message.arg1 = softKey;
                myHandler.sendMessage(message);
            } catch (Exception e) {
                if (apkFile != null && apkFile.exists()) {
                    apkFile.delete();
                }
                Log.e("DownloadService", "下载异常: " + e.getMessage());
                Message message = myHandler.obtainMessage(4, title + "下载失败," + e.getMessage());
                message.arg1 = softKey;
                myHandler.sendMessage(message);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 获取系统通知服务
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android 8 and newer show a notification only in a channel.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));

        // Looper.myLooper() here is the looper of the thread running onCreate, which for a service
        // is the main thread, so all handler work happens there.
        myHandler = new MyHandler(Looper.myLooper(), this);
        // downNewFile relies on this field and on nm and myHandler, so it must not be called
        // before the service has been created.
        context = this;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A non-static inner class, so its cases can use DownloadService.this for pending intents and
     * for install.
     */
    class MyHandler extends Handler {
        private Context context;

        public MyHandler(Looper loop, Context ctx) {
            super(loop);
            this.context = ctx;
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg == null) {
                return;
            }

            switch (msg.what) {
                case 0: {
                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Shows the text and frees the key without touching the notification.
                    download.remove(msg.arg1);
                    break;
                }

                case 2: {
                    int flags = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flags = PendingIntent.FLAG_IMMUTABLE;
                    }
                    PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, msg.arg1, new Intent(DownloadService.this, MainActivity.class), flags);
                    // Builds a completion notification with the title plus "下载完成" and the text
                    // "100%".
                    notification = new Notification.Builder(DownloadService.this, CHANNEL_ID).setContentTitle(msg.getData().getString("name") + "下载完成").setContentText("100%").setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pendingIntent).build();
                    nm.notify(msg.arg1, notification);
                    download.remove(msg.arg1);
                    // The same id is cancelled right after it is posted, so the finished
                    // notification is removed along with the key before installation starts.
                    nm.cancel(msg.arg1);
                    ((MainActivity) mainActivity).closeUpdateToast();
                    // obj carries the file from the worker's completion message.
                    File apkFile = (File) msg.obj;
                    install(apkFile, context);
                    break;
                }

                case 3: {
                    int flags = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flags = PendingIntent.FLAG_IMMUTABLE;
                    }
                    PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, msg.arg1, new Intent(DownloadService.this, MainActivity.class), flags);
                    // The percent is read from the map, which the worker set to the same value
                    // before sending this message.
                    notification = new Notification.Builder(context, CHANNEL_ID).setContentIntent(pendingIntent).setContentText(download.get(msg.arg1) + "%").setSmallIcon(R.mipmap.ic_launcher).setContentTitle(msg.getData().getString("name") + "正在下载").build();
                    nm.notify(msg.arg1, notification);
                    break;
                }

                case 4: {
                    // Failure text arrives in obj. Removing the key lets the same download be
                    // requested again, and the progress notification is cleared.
                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    download.remove(msg.arg1);
                    nm.cancel(msg.arg1);
                    break;
                }
            }
        }
    }

    /**
     * Checks that the file exists, is readable and is at least 1 KB, then opens the system package
     * installer on it through a FileProvider content URI. Each failure logs, shows a toast and
     * returns instead of throwing.
     */
    private void install(File apkFile, Context context) {
        if (apkFile == null || !apkFile.exists() || !apkFile.canRead()) {
            Log.e("Install", "文件不存在或不可读: " + (apkFile != null ? apkFile.getAbsolutePath() : "null"));
            Toast.makeText(context, "安装失败：文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        // 验证APK文件完整性
        long fileSize = apkFile.length();
        Log.e("Install", "APK文件大小: " + fileSize + " bytes");

        // 小于1KB视为文件已损坏
        if (fileSize < 1024) {
            Log.e("Install", "APK文件大小异常: " + fileSize);
            Toast.makeText(context, "安装失败：文件已损坏", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent install = new Intent(Intent.ACTION_VIEW);
        // Needed because the activity is started from a service context rather than from an
        // activity.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 授予临时权限给安装程序
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri apkUri = null;

        try {
            // getUriForFile throws if the authority or the cache path is not set up for the
            // provider; the catch below treats that as a failed install.
            apkUri = FileProvider.getUriForFile(
                    this,
                    "com.midato.dictionary.fileprovider",
                    apkFile
            );
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            Log.e("Install", "使用FileProvider，URI: " + apkUri.toString());
        } catch (Exception e) {
            Log.e("Install", "FileProvider异常: " + e.getMessage());
            Toast.makeText(context, "安装失败：FileProvider异常", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // This throws when no app handles the package MIME type; the catch reports it as a
            // toast.
            startActivity(install);
            Log.e("Install", "启动安装界面成功");
        } catch (Exception e) {
            Log.e("Install", "启动安装界面失败: " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(context, "安装失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
