/*
 * Checks V2Api's login, token renewal and clearing of the login after a failed renewal against the
 * stub server, plus how HttpHelper hands over an error status. call turns V2Api's callback into a
 * blocking result: it passes a callback that fills an Answer and releases a latch, then waits up
 * to 20 seconds. prefs opens the v2auth preferences. There the tests read the tokens, and plant
 * bad ones directly to force the expired and revoked cases.
 */
package com.midato.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.midato.dictionary.utils.HttpHelper;
import com.midato.dictionary.utils.V2Api;
import com.midato.dictionary.view.sp.SPUser;

import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** The rules of the app's V2Api that every account job rests on (issue 7), against the stand-in server. */
public class V2ApiTest extends BaseAppTest {

    /** What a V2Api call answered: the JSON, and the message when it failed. */
    static final class Answer {
        JSONObject json;
        String failure;
        /**
         * Set only by onOk; onFail fills failure and json, so a failed answer can still carry an
         * error body such as the 401.
         */
        boolean ok;
    }

    @Test
    public void loginStoresTheSessionAndItsTokenIdentifiesTheUser() throws Exception {
        Context c = context();
        Answer empty = call(cb -> V2Api.login(c, "app", "", "", cb));
        assertFalse("a login without a WeChat code is refused", empty.ok);
        assertFalse(V2Api.isLogin(c));

        // The nanoTime suffix gives each login a code not used before, so the session comes from
        // this login.
        Answer login = call(cb -> V2Api.login(c, "app", "t-" + System.nanoTime(), "", cb));
        assertTrue(login.ok);
        JSONObject pair = login.json.getJSONObject("data");
        assertEquals(pair.getString("uid"), V2Api.uid(c));
        assertEquals(pair.getString("token"), V2Api.token(c));
        // The refresh token is only visible in preferences, under v2_refresh.
        assertEquals(pair.getString("refresh_token"), prefs().getString("v2_refresh", ""));
        Answer me = call(cb -> V2Api.me(c, cb));
        // The token saved by login must be accepted: me returns the same user id.
        assertEquals(pair.getString("uid"), me.json.getJSONObject("data").getJSONObject("user").getString("id"));
    }

    @Test
    public void anExpiredTokenIsRenewedOnceAndTheCallRetried() throws Exception {
        Context c = context();
        JSONObject user = Accounts.login(c, "t-" + System.nanoTime());
        String refresh = prefs().getString("v2_refresh", "");
        // Overwriting only the access token makes me meet an expired token while the refresh token
        // is still valid.
        prefs().edit().putString("v2_token", "expired").commit();

        Answer me = call(cb -> V2Api.me(c, cb));
        assertTrue(me.failure, me.ok);
        assertEquals(user.getString("id"), me.json.getJSONObject("data").getJSONObject("user").getString("id"));
        assertTrue(V2Api.isLogin(c));
        assertNotEquals("expired", V2Api.token(c));
        // Renewal rotates both tokens, so the refresh token must differ from the one saved at
        // login.
        assertNotEquals(refresh, prefs().getString("v2_refresh", ""));
        assertEquals(user.getString("id"), V2Api.uid(c));
        // The stored login user still names the same id after renewal.
        assertEquals(user.getString("id"), JSONObject.parseObject(SPUser.getLoginUser(c)).getString("id"));
    }

    @Test
    public void aFailedRenewalClearsTheLogin() throws Exception {
        Context c = context();
        Accounts.login(c, "t-" + System.nanoTime());
        // Both tokens made invalid, so the renewal itself fails.
        prefs().edit().putString("v2_token", "expired").putString("v2_refresh", "revoked").commit();

        Answer me = call(cb -> V2Api.me(c, cb));
        assertFalse(me.ok);
        // The 401 body reaches onFail, and the token, uid, refresh token and stored user are all
        // cleared.
        assertEquals(401, me.json.getIntValue("code"));
        assertFalse(V2Api.isLogin(c));
        assertEquals("", V2Api.uid(c));
        assertNull(prefs().getString("v2_refresh", null));
        assertEquals("", SPUser.getLoginUser(c));
    }

    /** The network helper hands an error status to the caller as that response, after its retries. */
    @Test
    public void anErrorStatusReachesTheCallerAsTheResponse() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> answer = new AtomicReference<>();
        // HttpHelper called directly, not through V2Api; onFailure records the exception text, so
        // a transport failure would show up in the mismatch message.
        HttpHelper.get("https://mobile.inkapp.example/none.json", new Callback() {
            @Override public void onFailure(Call call, IOException e) { answer.set(e.toString()); done.countDown(); }
            @Override public void onResponse(Call call, Response r) throws IOException { answer.set(r.code() + " " + r.body().string()); done.countDown(); }
        });
        assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
        assertEquals("404 not found", answer.get());
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("v2auth", Context.MODE_PRIVATE);
    }

    static Answer call(Consumer<V2Api.V2Callback> call) throws Exception {
        Answer a = new Answer();
        CountDownLatch done = new CountDownLatch(1);
        call.accept(new V2Api.V2Callback() {
            @Override public void onOk(JSONObject resp) { a.json = resp; a.ok = true; done.countDown(); }
            @Override public void onFail(JSONObject resp, String msg) { a.json = resp; a.failure = msg; done.countDown(); }
        });
        // A timeout fails the test instead of returning a half-filled Answer.
        assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
        return a;
    }
}
