package com.midato.dictionary;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.midato.dictionary.utils.V2Api;
import com.midato.dictionary.view.frags.GeziFragment;
import com.midato.dictionary.view.frags.LoginFragment;
import com.midato.dictionary.view.frags.PaizhaoFragment;
import com.midato.dictionary.view.frags.VipFragment;
import com.midato.dictionary.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the host would, against the backend stand-in: the launcher activity from the
 * manifest, the main looper run until the app's network answers (other threads) have arrived.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseAppTest {

    @BeforeClass
    public static void startStubServer() throws Exception {
        StubServerProcess.ensureRunning();
    }

    /**
     * On a phone each start is a new process; Robolectric keeps static state from test to test. Reset
     * what the app keeps for the process: the FileProvider's roots (each test has new app folders),
     * the panel and overlay fragments (singletons), WeChat's answer and V2Api's renewal flag.
     */
    @Before
    public void freshProcessState() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        for (Class<?> singleton : new Class<?>[]{LoginFragment.class, VipFragment.class, GeziFragment.class, PaizhaoFragment.class}) {
            set(singleton, "instance", null);
        }
        set(V2Api.class, "refreshing", false);
        WXEntryActivity.code = null;
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the consent the overlay asks for, as a tap on 同意 would. */
    protected static void agreeConsent() {
        context().getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("isAgree", "true").commit();
    }

    /** The launcher activity the manifest names, created and resumed. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> launch() throws Exception {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
