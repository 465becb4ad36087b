/*
 * Drives the app's update check, share sheet and crash handler end to end under Robolectric
 * against the stub server. fetch reads the server directly to learn what it serves, and the tests
 * compare that with what the app shows or downloads. launchAndCheck starts the app and waits until
 * the version answer has filled the tips text. updateDialog returns the latest dialog only when it
 * is a showing UpdateDialog. Shares are observed through AuthBuildForWX.getLastShare, and the
 * crash test swaps the default uncaught-exception handler and restores it in a finally block.
 */
package com.midato.dictionary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.midato.dictionary.service.DownloadService;
import com.midato.dictionary.view.dialog.ShareDialog;
import com.midato.dictionary.view.dialog.UpdateDialog;
import com.midato.dictionary.view.sp.SPUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import tech.ralmerix.auth.AuthBuildForWX;
import tech.ralmerix.auth.ShareRequest;

/** The version check and update download (J10), sharing the app (J9) and the crash log (J44). */
public class UpdateShareCrashTest extends BaseAppTest {

    /**
     * Kept as a long so it can be subtracted from the epoch milliseconds read back from
     * preferences.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void newerVersionDownloadsTheServedApkAndAsksToInstallIt() throws Exception {
        agreeConsent();
        // Zeroed first so the asserts below prove the version answer set these values, not an
        // earlier test.
        SPUser.vip_a = SPUser.vip_b = SPUser.vip_c = 0;
        // The expected tips, message, VIP values and APK address all come from the server itself,
        // so the test follows whatever it serves.
        JSONObject served = JSON.parseObject(new String(fetch(
                "https://mobile.inkapp.example/appversion.php?os=android&version=1.0.0"), StandardCharsets.UTF_8));
        MainActivity a = launchAndCheck();
        assertEquals(served.getString("tips"), a.<TextView>findViewById(R.id.tv_tips).getText().toString());
        assertEquals(served.getIntValue("vip_a"), SPUser.vip_a);
        assertEquals(served.getIntValue("vip_c"), SPUser.vip_c);
        Application app = (Application) context();
        // The app only queues the download service and Robolectric does not run it, so the test
        // takes the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // Creating the service and delivering the start command by hand is what begins the
        // download.
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);

        Dialog dialog = updateDialog();
        assertEquals(served.getString("msg"), ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        dialog.findViewById(R.id.btn_update).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(a.findViewById(R.id.layUpdateToast).isShown());
        NotificationManager nm = context().getSystemService(NotificationManager.class);
        String channel = shadowOf(nm).getAllNotifications().get(0).getChannelId();
        // When the notice names a channel, that channel must have been created; a null channel id
        // fails the same assertion.
        assertNotNull("Android 8 drops a notice without a channel", channel == null ? null : nm.getNotificationChannel(channel));
        Intent[] install = new Intent[1];
        // The download finishes off the main thread, so the test polls until an activity start is
        // recorded, storing it in a one-slot array the lambda can write to.
        waitFor("the install screen", () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        // The APK must be offered through the app's file provider with a read grant, not as a file
        // path.
        assertEquals("content://com.midato.dictionary.fileprovider/cache/midatoDictionary.apk", install[0].getData().toString());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Byte-for-byte equality with a second fetch of the served address proves the whole file
        // was written to the cache directory.
        assertArrayEquals(fetch(served.getString("url")),
                Files.readAllBytes(new File(context().getCacheDir(), "midatoDictionary.apk").toPath()));
        // The progress banner is gone once the install screen has been requested.
        assertFalse(a.findViewById(R.id.layUpdateToast).isShown());
    }

    @Test
    public void noUpdateDialogForCurrentIgnoredOrRecentlyDismissedVersion() throws Exception {
        agreeConsent();
        PackageInfo self = shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName());
        // Editing the shadow's package info changes the version the app reports; with 1.1.0 the
        // check offers nothing, so no dialog and no download service.
        self.versionName = "1.1.0";
        launchAndCheck();
        assertNull(updateDialog());
        assertNull(shadowOf((Application) context()).getNextStartedService());

        // Back at 1.0.0 the dialog appears again.
        self.versionName = "1.0.0";
        launchAndCheck();
        Dialog dialog = updateDialog();
        // Ticking ignore before cancelling records this version as ignored.
        dialog.findViewById(R.id.cb_ignore).performClick();
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Moving the saved check time back eight days (8 × 86,400,000 ms) lets the seven-day wait
        // lapse, so the silence that follows comes from the ignore flag alone.
        SPUser.setSystemtime(context(), String.valueOf(Long.parseLong(SPUser.getSystemtime(context())) - 8 * DAY));
        launchAndCheck();
        assertNull("an ignored version asks again", updateDialog());

        // With the ignore flag cleared, a plain cancel must still keep the dialog away on the next
        // launch, which falls within seven days of this one.
        SPUser.setUpdateIgnore(context(), false);
        launchAndCheck();
        updateDialog().findViewById(R.id.btn_cancel).performClick();
        launchAndCheck();
        assertNull("asked again within seven days", updateDialog());
    }

    @Test
    public void shareSendsTheAppLinkToWeChat() throws Exception {
        agreeConsent();
        MainActivity a = this.<MainActivity>launch().get();
        // Taken before the sheet opens; cancelling must leave the very same object in place.
        ShareRequest before = AuthBuildForWX.getLastShare();
        a.findViewById(R.id.tv_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog && dialog.isShowing());
        dialog.findViewById(R.id.ll_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertSame(before, AuthBuildForWX.getLastShare());

        // No WeChat package is installed yet, so the friend share reports failure by toast, yet
        // the request is still recorded with its content.
        share(a, R.id.ll_wx_friend);
        assertEquals("微信分享失败: 未安装微信", ShadowToast.getTextOfLatestToast());
        ShareRequest r = AuthBuildForWX.getLastShare();
        assertEquals(133, r.action);
        assertFalse(r.toTimeline);
        assertEquals("书法字典", r.title);
        assertEquals("您的好友向您分享了他最喜欢的书法字典。", r.description);
        assertEquals("https://mobile.inkapp.example/AppShareDown.html", r.url);
        // Only the size is compared: the shared bitmap's width and height must match those of the
        // launcher icon asset once decoded.
        try (InputStream icon = context().getAssets().open("ic_launcher.png")) {
            Bitmap expected = BitmapFactory.decodeStream(icon);
            assertNotNull(r.bitmap);
            assertEquals(expected.getWidth(), r.bitmap.getWidth());
            assertEquals(expected.getHeight(), r.bitmap.getHeight());
        }

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering a package under WeChat's package name makes it count as installed, so the
        // timeline share reports success.
        shadowOf(context().getPackageManager()).installPackage(weChat);
        share(a, R.id.ll_wx_circle);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AuthBuildForWX.getLastShare().toTimeline);
        assertEquals("https://mobile.inkapp.example/AppShareDown.html", AuthBuildForWX.getLastShare().url);
    }

    @Test
    public void crashIsLoggedOnlyAfterConsentAndPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // Resetting the application's private sdkInitialized flag by reflection makes this launch
        // start from before consent, whatever earlier tests did.
        Field done = DictionaryApplication.class.getDeclaredField("sdkInitialized");
        done.setAccessible(true);
        done.setBoolean(null, false);
        // A recording handler installed before launch; the asserts expect both crashes to reach
        // it, whether logged or not.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            MainActivity a = this.<MainActivity>launch().get();
            File logs = new File(context().getExternalFilesDir(null), "crash_logs");
            // A crash before consent must not create the crash_logs folder at all.
            crash("before consent");
            assertFalse(logs.exists());
            // Tapping agree is the consent that allows the next crash to be logged.
            a.findViewById(R.id.txtAgree).performClick();
            crash("after consent");
            assertEquals(2, passedOn.size());
            assertEquals("after consent", passedOn.get(1).getMessage());
            File[] files = logs.listFiles();
            // Exactly one file: only the crash after consent is written.
            assertEquals(1, files.length);
            // The name must be crash_ followed by the date and the time, separated by an
            // underscore and joined by hyphens, ending in .log.
            assertTrue(files[0].getName(), files[0].getName().matches("crash_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.log"));
            String log = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(log, log.contains("java.lang.IllegalStateException: after consent"));
            // The exception is thrown from the lambda in crash, so the logged stack trace must
            // name this test class.
            assertTrue(log, log.contains("at com.midato.dictionary.UpdateShareCrashTest"));
            // The device header must show SDK level 35 and the brand and model labels.
            assertTrue(log, log.contains("SDK版本: 35") && log.contains("品牌: ") && log.contains("型号: "));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    /**
     * Throws on a fresh thread and joins it; the default handler runs on that thread before it
     * ends, so the crash has been handled when this returns.
     */
    private static void crash(String message) throws InterruptedException {
        Thread t = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        t.start();
        t.join();
    }

    /**
     * Opens the sheet, taps one target, checks that the sheet closed, then idles the main looper
     * so the share's toast gets posted.
     */
    private static void share(MainActivity a, int button) {
        a.findViewById(R.id.tv_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
        idle();
    }

    /** Starts the app and runs it until the version check's answer is on the screen. */
    private static MainActivity launchAndCheck() throws Exception {
        MainActivity a = BaseAppTest.<MainActivity>launch().get();
        // The version answer is what fills tv_tips, so non-empty text marks the check as done.
        waitFor("the version check", () -> a.<TextView>findViewById(R.id.tv_tips).length() > 0);
        return a;
    }

    /** The update dialog on screen, or null. */
    private static Dialog updateDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed UpdateDialog left over from an earlier launch does not count.
        return d instanceof UpdateDialog && d.isShowing() ? d : null;
    }

    private static byte[] fetch(String url) throws Exception {
        // A plain URL fetch that bypasses the app's HTTP client, giving the test its own view of
        // what the server serves.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
