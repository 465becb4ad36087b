/*
 * Robolectric tests that drive the account screens end to end: login through a simulated WeChat
 * reply, the login and VIP panels, the personal centre with its favourites, VIP purchase (unpaid,
 * refused and paid), payment records, logout, agreement links and the VIP refresh broadcast. Each
 * test opens real screens, clicks their views, and polls with waitFor until the main looper and
 * the network replies have settled. Server state is seeded or checked by calling the gateway
 * directly through v2, and JPay's private static fields are written and read by reflection.
 * resetStatics runs around every test, so the static fields it resets do not carry over from one
 * test to the next.
 */
package com.midato.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jpay.wxpay.JPay;
import com.midato.dictionary.util.PayHelper;
import com.midato.dictionary.utils.MyClickSpan;
import com.midato.dictionary.utils.V2Api;
import com.midato.dictionary.view.ImageCheckBigActivity;
import com.midato.dictionary.view.UserCenterActivity;
import com.midato.dictionary.view.frags.LoginFragment;
import com.midato.dictionary.view.frags.ShiciFragment;
import com.midato.dictionary.view.frags.VipFragment;
import com.midato.dictionary.view.sp.SPUser;
import com.midato.dictionary.wxapi.WXEntryActivity;
import com.midato.dictionary.wxapi.WxLoginUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The account jobs (issue 12), each from the launcher against the stand-in server. */
public class AccountTest extends BaseAppTest {

    @Before
    @After
    public void resetStatics() throws Exception {
        // Beside what BaseAppTest resets: the WeChat SDK handle and the billing stand-in are static.
        // Reset before and after each test, so that no other test finds WeChat Pay paid.
        set(JPay.class, "paidForTest", false);
        set(JPay.class, "lastOrder", null);
        WxLoginUtil.initWx(context());
        WxLoginUtil.clearPending();
        PayHelper.clearPermissionError();
        agreeConsent();
    }

    /** J11 from the Find tab, once with the agreement box left unticked (the dialog asks, then goes on). */
    @Test
    public void loginFromFindTab() throws Exception {
        // Installed before launch so the SDK finds a signed WeChat package when the login flow
        // starts.
        installWeChat();
        ActivityController<MainActivity> main = launch();
        MainActivity a = main.get();
        View login = a.findViewById(R.id.btnLogin), geren = a.findViewById(R.id.btnGeren);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        idle();
        View panel = LoginFragment.getInstance().getView();
        // The agreement box is still unticked here. This click must raise the agreement dialog
        // rather than start WeChat, which the next assertion checks by peeking at the
        // started-activity queue.
        panel.findViewById(R.id.btnDoLogin).performClick();
        idle();
        // peekNextStartedActivity leaves the queue as it is, unlike started(), which consumes the
        // intent it returns.
        assertNull("no WeChat request before the agreement", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        agreementDialog().findViewById(R.id.btn_agreement_agree).performClick();
        idle();
        // Agreeing ticks the box and carries the login on in the same step, so the WeChat intent
        // is already queued for started().
        assertTrue(((CheckBox) panel.findViewById(R.id.ckbAgree)).isChecked());
        Intent wechat = started();
        assertEquals("com.tencent.mm", wechat.getComponent().getPackageName());
        assertTrue(wechat.getExtras().toString().contains("snsapi_userinfo"));

        // Pausing mirrors the app going behind WeChat. The reply is played while paused, and
        // resume lets the screen pick up the stored login.
        main.pause();
        // nanoTime gives each run a login code the server has not seen before.
        String code = "t-" + System.nanoTime();
        playWeChatLogin(code);
        main.resume();
        waitFor("个人中心", () -> geren.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.getVisibility());
        waitFor("the login panel to close", () -> !LoginFragment.getInstance().isAdded());
        // The stored user's id must equal both the gateway uid and the id the server returns for a
        // second login with the same code.
        JSONObject stored = JSONObject.parseObject(SPUser.getLoginUser(a));
        assertEquals(V2Api.uid(a), stored.getString("id"));
        assertEquals(stored.getString("id"), Accounts.login(context(), code).getString("id"));
    }

    /** J11: the login panel is not kept once the screen that showed it is gone. */
    @Test
    public void loginPanelGoesWithItsScreen() throws Exception {
        ActivityController<MainActivity> main = launch();
        main.get().findViewById(R.id.btnLogin).performClick();
        idle();
        LoginFragment panel = LoginFragment.getInstance();
        assertTrue(panel.isAdded());
        main.pause().stop().destroy();
        // After destroy, getInstance must hand out a new panel, so a fragment tied to the
        // destroyed screen is never reused.
        assertNotSame(panel, LoginFragment.getInstance());
    }

    /** J11 from the glyph detail screen and J41: the login panel, then the VIP panel a non-VIP gets, which pays (unpaid) and closes. */
    @Test
    public void loginAndVipPanelsFromGlyphDetail() throws Exception {
        installWeChat();
        ActivityController<ImageCheckBigActivity> detail = openGlyphDetail();
        ImageCheckBigActivity d = detail.get();
        View login = d.findViewById(R.id.btnLogin), vip = d.findViewById(R.id.btnVip);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        idle();
        View panel = LoginFragment.getInstance().getView();
        // Closing and reopening checks that the panel detaches and that a second show works from a
        // clean state.
        panel.findViewById(R.id.btnClose).performClick();
        idle();
        assertFalse(LoginFragment.getInstance().isAdded());

        login.performClick();
        idle();
        panel = LoginFragment.getInstance().getView();
        // Ticking the box directly means no agreement dialog, so the login click goes straight to
        // WeChat.
        panel.findViewById(R.id.ckbAgree).performClick();
        panel.findViewById(R.id.btnDoLogin).performClick();
        idle();
        assertEquals("com.tencent.mm", started().getComponent().getPackageName());
        detail.pause();
        playWeChatLogin("t-" + System.nanoTime());
        detail.resume();
        // Both the fragment and its view must exist before the panel's buttons can be looked up.
        waitFor("the VIP panel", () -> VipFragment.getInstance().isAdded() && VipFragment.getInstance().getView() != null);
        waitFor("the login panel to close", () -> !LoginFragment.getInstance().isAdded());
        assertEquals(View.GONE, login.getVisibility());
        assertEquals(View.VISIBLE, vip.getVisibility());

        View vp = VipFragment.getInstance().getView();
        // The label is built from the vip_b price held in SPUser, plus the fixed three-year text.
        assertEquals(SPUser.vip_b + "元 三年会员", ((RadioButton) vp.findViewById(R.id.vip2)).getText().toString());
        vp.findViewById(R.id.vip2).performClick();
        vp.findViewById(R.id.ckbAgreeVip).performClick();
        vp.findViewById(R.id.btnVip).performClick();
        // later runs the delayed pay step. With JPay not marked paid, the failure toast is the
        // expected answer and the user's vip stays 0.
        later();
        waitFor("WeChat Pay's answer", () -> "支付失败>-1 微信支付不可用".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Accounts.refreshUser(context()).getIntValue("vip"));
        vp.findViewById(R.id.btnClose).performClick();
        idle();
        assertFalse(VipFragment.getInstance().isAdded());
        // Closing the VIP panel must leave the detail screen itself open.
        assertFalse(d.isFinishing());
    }

    /** J37: user, expiry, favourites (delete one after asking, open another). */
    @Test
    public void personalCentre() throws Exception {
        JSONObject user = Accounts.login(context(), "t-" + System.nanoTime());
        // With VIP type 3, the expiry line reads 不限时间 and the add-VIP block is hidden, as asserted
        // below.
        Accounts.makeVip(context(), 3);
        String first = glyph("xs-wxz-1-0"), second = glyph("xs-wxz-1-3");
        for (String img : new String[]{first, second}) {
            // Favourites are created straight on the server, so the grid must show exactly these
            // two.
            v2("collect_toggle", V2Api.token(context()), "{\"imgpath\":\"" + img + "\",\"name\":\"王羲之\",\"h\":\"160\",\"hanzi\":\"\"}");
        }
        UserCenterActivity u = openPersonalCentre(launch());
        TextView name = u.findViewById(R.id.tv_name2);
        waitFor("the VIP block", () -> u.findViewById(R.id.layVip).getVisibility() == View.VISIBLE);
        assertEquals("(" + user.getString("id") + ")" + user.getString("nickname"), name.getText().toString());
        assertEquals("到期时间：不限时间", ((TextView) u.findViewById(R.id.txtTime)).getText().toString());
        assertEquals(View.GONE, u.findViewById(R.id.layAddVip).getVisibility());
        RecyclerView grid = u.findViewById(R.id.rcl_list);
        waitFor("two favourites", () -> grid.getAdapter().getItemCount() == 2);

        item(grid, 0).findViewById(R.id.btnClose).performClick();
        idle();
        // The delete button asks first. The latest dialog is that confirmation, and its positive
        // button confirms.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("删除成功", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, grid.getAdapter().getItemCount());
        // The server list must drop to one as well, not only the adapter.
        assertEquals(1, v2("collect_list", V2Api.token(context()), "{}").getJSONObject("data").getJSONArray("list").size());

        item(grid, 0).performClick();
        Intent open = started();
        assertEquals(ImageCheckBigActivity.class.getName(), open.getComponent().getClassName());
        // Position 0 showed second, so the grid lists the newest first, and the cell left to open
        // holds first.
        assertEquals(first, open.getStringExtra("pic_img"));
    }

    /** J37 with more favourites than one page (pictures the server no longer has): the page scrolled down to is laid out under the first. */
    @Test
    public void personalCentreShowsTheNextPageOfFavourites() throws Exception {
        Accounts.login(context(), "t-" + System.nanoTime());
        Accounts.makeVip(context(), 3);
        for (int i = 0; i < 20; i++) {
            // Twenty distinct paths, more than one page of favourites.
            v2("collect_toggle", V2Api.token(context()), "{\"imgpath\":\"" + glyph("gone-" + i) + "\",\"name\":\"王羲之\",\"h\":\"160\",\"hanzi\":\"\"}");
        }
        UserCenterActivity u = openPersonalCentre(launch());
        RecyclerView grid = u.findViewById(R.id.rcl_list);
        NestedScrollView scroll = u.findViewById(R.id.scview);
        // At least 18 shows the first page arrived; its exact size is not asserted.
        waitFor("the first page", () -> grid.getAdapter().getItemCount() >= 18);
        // Scrolling to the content's full height reaches the bottom of the scroll view, which is
        // what the next page waits on here.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        waitFor("the next page", () -> grid.getAdapter().getItemCount() == 20);
        idle();
        // The count alone could reach 20 without layout. A holder at position 19 proves the last
        // cell was actually laid out.
        assertNotNull("the last favourite is laid out", grid.findViewHolderForAdapterPosition(19));
    }

    /** J38 from the personal centre, the box unticked: the dialog, pay_create, WeChat Pay answers unpaid, no VIP. */
    @Test
    public void buyVipUnpaid() throws Exception {
        installWeChat();
        Accounts.login(context(), "t-" + System.nanoTime());
        UserCenterActivity u = openPersonalCentre(launch());
        waitFor("开通会员", () -> u.findViewById(R.id.layNoVip).getVisibility() == View.VISIBLE);
        RadioButton year = u.findViewById(R.id.vip1);
        assertEquals(SPUser.vip_a + "元 一年会员", year.getText().toString());
        year.performClick();
        // The box is unticked, so this click shows the agreement dialog, and agreeing both ticks
        // it and goes on to pay.
        u.findViewById(R.id.btnVip).performClick();
        idle();
        agreementDialog().findViewById(R.id.btn_agreement_agree).performClick();
        assertTrue(((CheckBox) u.findViewById(R.id.ckbAgreeVip)).isChecked());
        later();
        waitFor("WeChat Pay's answer", () -> "支付失败>-1 微信支付不可用".equals(ShadowToast.getTextOfLatestToast()));
        // An order was created and handed to JPay even though the payment then failed.
        assertNotNull(prepayId());
        assertEquals(0, Accounts.refreshUser(context()).getIntValue("vip"));
        // The server has no paid order for the user, and the non-VIP block stays visible.
        assertEquals(0, v2("pay_orders", V2Api.token(context()), "{}").getJSONObject("data").getJSONArray("list").size());
        assertEquals(View.VISIBLE, u.findViewById(R.id.layNoVip).getVisibility());
    }

    /** J38 after the session ended elsewhere: the page offers 开通会员, and paying reports the server's refusal. */
    @Test
    public void buyVipAfterTheSessionEnded() throws Exception {
        installWeChat();
        Accounts.login(context(), "t-" + System.nanoTime());
        ActivityController<MainActivity> main = launch();
        // Only the auth is cleared, after launch. The stored user remains, so the Find tab still
        // offers 个人中心 while the server no longer accepts the session.
        V2Api.clearAuth(context());
        UserCenterActivity u = openPersonalCentre(main);
        waitFor("开通会员", () -> u.findViewById(R.id.layNoVip).getVisibility() == View.VISIBLE);
        u.findViewById(R.id.ckbAgreeVip).performClick();
        u.findViewById(R.id.btnVip).performClick();
        later();
        waitFor("the refusal", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal comes before JPay is called, so no prepay id was recorded.
        assertNull("no order", prepayId());
        assertFalse(u.isFinishing());
    }

    /** J38 paid (the test switches the billing stand-in and plays WeChat Pay's notify): 支付成功 and the new expiry. */
    @Test
    public void buyVipPaid() throws Exception {
        installWeChat();
        Accounts.login(context(), "t-" + System.nanoTime());
        UserCenterActivity u = openPersonalCentre(launch());
        waitFor("开通会员", () -> u.findViewById(R.id.layNoVip).getVisibility() == View.VISIBLE);
        u.findViewById(R.id.vip1).performClick();
        u.findViewById(R.id.ckbAgreeVip).performClick();
        set(JPay.class, "paidForTest", true);
        u.findViewById(R.id.btnVip).performClick();
        later();
        // Gives the order up to 20 seconds to reach JPay.
        long end = System.currentTimeMillis() + 20_000;
        while (prepayId() == null && System.currentTimeMillis() < end) {
            // one task at a time, so that WeChat Pay's notify reaches the server before the app's success handler runs
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            else Thread.sleep(20);
        }
        // Plays the notify the server gets for a paid order, which turns the order into a VIP
        // period.
        Accounts.payNotify(prepayId());
        String vipAt = v2("user_info", V2Api.token(context()), "{}").getJSONObject("data").getJSONObject("user").getString("vip_at");
        // Whole days until expiry, at 86,400,000 ms per day. A one-year VIP bought now falls
        // between 364 and 366 after integer division, which allows for leap years and the seconds
        // that have passed.
        long days = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(vipAt).getTime() - System.currentTimeMillis()) / 86_400_000L;
        assertTrue(vipAt, days >= 364 && days <= 366);
        TextView time = u.findViewById(R.id.txtTime);
        // The centre shows only the date part, the first 10 characters of vip_at.
        waitFor("the new expiry", () -> time.getText().toString().equals("到期时间：" + vipAt.substring(0, 10)));
        assertTrue(ShadowToast.showedToast("支付成功，感谢您的支持！"));
        assertEquals(View.VISIBLE, u.findViewById(R.id.layVip).getVisibility());
        assertEquals(View.GONE, u.findViewById(R.id.layNoVip).getVisibility());
    }

    /** J39: 支付记录 lists the paid orders; without a login the list toasts and closes. */
    @Test
    public void paymentRecords() throws Exception {
        Accounts.login(context(), "t-" + System.nanoTime());
        Accounts.makeVip(context(), 1);
        // makeVip 1 leaves one paid order, which the list row is checked against.
        JSONObject order = v2("pay_orders", V2Api.token(context()), "{}").getJSONObject("data").getJSONArray("list").getJSONObject(0);
        UserCenterActivity u = openPersonalCentre(launch());
        waitFor("the VIP block", () -> u.findViewById(R.id.layVip).getVisibility() == View.VISIBLE);
        u.findViewById(R.id.tv_payment_record2).performClick();
        Activity list = open(started()).get();
        RecyclerView rows = list.findViewById(R.id.rcl_order_list);
        waitFor("the order", () -> rows.getAdapter().getItemCount() == 1);
        View row = item(rows, 0);
        // The price column shows vip_a, the price of the type-1 order made above.
        assertEquals(String.valueOf(SPUser.vip_a), ((TextView) row.findViewById(R.id.tv_price)).getText().toString());
        assertEquals(order.getString("pay_at"), ((TextView) row.findViewById(R.id.tv_pay_at)).getText().toString());
        assertEquals(order.getString("order_no"), ((TextView) row.findViewById(R.id.tv_order_no)).getText().toString());

        V2Api.clearAuth(context());
        // With no auth, the order list finishes during setup and toasts the expiry message.
        Activity none = Robolectric.buildActivity(com.midato.dictionary.view.OrderListActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    /** J40: 退出登录 ends the server session, clears the stored user, the Find tab shows 登录 again. */
    @Test
    public void logout() throws Exception {
        Accounts.login(context(), "t-" + System.nanoTime());
        String token = V2Api.token(context());
        ActivityController<MainActivity> main = launch();
        UserCenterActivity u = openPersonalCentre(main);
        u.findViewById(R.id.btnLogout).performClick();
        // The centre finishes as soon as the button is clicked. The server logout completes later,
        // hence the wait.
        assertTrue(u.isFinishing());
        waitFor("the session to end", () -> !V2Api.isLogin(context()));
        // Resuming makes the Find tab re-read the stored user, now cleared.
        main.resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.btnGeren).getVisibility());
        assertEquals("", SPUser.getLoginUser(context()));
        // The old token gets 401 from the gateway, which shows the server session ended and not
        // only the local state.
        assertEquals(401, v2("user_info", token, "{}").getIntValue("code"));
    }

    /** J42: the agreement links and dialogs open the pages the code names; 不同意 leaves the box unticked and goes no further. */
    @Test
    public void agreementDialogsAndPages() throws Exception {
        Accounts.login(context(), "t-" + System.nanoTime());
        ActivityController<MainActivity> main = launch();
        UserCenterActivity u = openPersonalCentre(main);
        tapLink(u.findViewById(R.id.txtVipXieyi), "会员服务协议");
        // The link in the text and the dialog's view button open different pages, so each is
        // checked on its own.
        assertPage("https://docs.example/AppAbout_fuwu.html");
        u.findViewById(R.id.btnVip).performClick();
        idle();
        Dialog vip = agreementDialog();
        assertEquals("会员服务协议", ((TextView) vip.findViewById(R.id.tv_agreement_title)).getText().toString());
        vip.findViewById(R.id.btn_agreement_view).performClick();
        assertPage("https://dictionary.example/AppAbout_fuwu.html");
        assertTrue(vip.isShowing());
        vip.findViewById(R.id.btn_agreement_refuse).performClick();
        later();
        // Refusing closes the dialog, leaves the box unticked, and creates no order.
        assertFalse(vip.isShowing());
        assertFalse(((CheckBox) u.findViewById(R.id.ckbAgreeVip)).isChecked());
        assertNull("no order", prepayId());

        // Logs out locally by clearing both the auth and the stored user. Resuming the Find tab
        // then shows 登录 again.
        V2Api.clearAuth(context());
        SPUser.clearLoginUser(context());
        u.finish();
        main.resume();
        main.get().findViewById(R.id.btnLogin).performClick();
        idle();
        View panel = LoginFragment.getInstance().getView();
        tapLink(panel.findViewById(R.id.txtYingsi), "用户协议");
        assertPage("https://www.host.example/AppAbout_fuwu.html");
        tapLink(panel.findViewById(R.id.txtYingsi), "隐私政策");
        assertPage("https://www.host.example/AppAbout_yinsi_vivo.html");
        panel.findViewById(R.id.btnDoLogin).performClick();
        idle();
        Dialog login = agreementDialog();
        assertEquals("用户协议与隐私政策", ((TextView) login.findViewById(R.id.tv_agreement_title)).getText().toString());
        login.findViewById(R.id.btn_agreement_view).performClick();
        assertPage("https://dictionary.example/AppAbout_fuwu.html");
        login.findViewById(R.id.btn_agreement_refuse).performClick();
        idle();
        assertFalse(((CheckBox) panel.findViewById(R.id.ckbAgree)).isChecked());
        // Refusing keeps the login panel open, with no WeChat request.
        assertTrue(LoginFragment.getInstance().isAdded());
    }

    /** J43: after a purchase (WeChat Pay's notify reached the server), the personal centre's broadcast makes the Find and Jizi tabs re-read the user. */
    @Test
    public void vipRefreshBroadcast() throws Exception {
        Accounts.login(context(), "t-" + System.nanoTime());
        ActivityController<MainActivity> main = launch();
        MainActivity a = main.get();
        a.findViewById(R.id.layMenuJizi).performClick();
        idle();
        Fragment jizi = a.getCurrentFragment();
        assertTrue(jizi instanceof ShiciFragment);
        View jiziVip = jizi.getView().findViewById(R.id.btnVip), zoomSave = jizi.getView().findViewById(R.id.layBtnZoomSave);
        waitFor("the Jizi tab's VIP button", () -> jiziVip.getVisibility() == View.VISIBLE);

        // The order is created and notified directly through the gateway, so the app learns of the
        // VIP only from the centre and its broadcast.
        String prepay = v2("pay_create", V2Api.token(context()), "{\"channel\":\"app\",\"vip_type\":1}").getJSONObject("data").getString("prepayid");
        Accounts.payNotify(prepay);
        UserCenterActivity u = openPersonalCentre(main);
        waitFor("the VIP block", () -> u.findViewById(R.id.layVip).getVisibility() == View.VISIBLE);
        // layBtnZoomSave turning visible shows the Jizi tab re-read the user after the broadcast.
        waitFor("the Jizi tab to show a member", () -> zoomSave.getVisibility() == View.VISIBLE);
        assertEquals(1, JSONObject.parseObject(SPUser.getLoginUser(context())).getIntValue("vip"));
    }

    // ===== screens =====

    /** Find tab → 个人中心 (the user must be logged in); the Find tab is paused under it. */
    static UserCenterActivity openPersonalCentre(ActivityController<MainActivity> main) throws Exception {
        View geren = main.get().findViewById(R.id.btnGeren);
        waitFor("个人中心", () -> geren.getVisibility() == View.VISIBLE);
        geren.performClick();
        // Pause and stop mirror the Find tab being covered. The centre's queued intent is then
        // built as a real activity.
        main.pause().stop();
        return (UserCenterActivity) open(started()).get();
    }

    /** Find tab → search 山 → tap the first glyph of the result grid. */
    static ActivityController<ImageCheckBigActivity> openGlyphDetail() throws Exception {
        MainActivity a = BaseAppTest.<MainActivity>launch().get();
        ((EditText) a.findViewById(R.id.etn_content)).setText("山");
        a.findViewById(R.id.tv_check_result).performClick();
        Activity results = open(started()).get();
        RecyclerView grid = results.findViewById(R.id.rcl_list);
        waitFor("the glyphs", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        View first = null;
        // Scans the rows in order and takes the first one that has an iv_pic view.
        for (int i = 0; first == null; i++) {
            View v = item(grid, i);
            if (v.findViewById(R.id.iv_pic) != null) first = v;
        }
        first.performClick();
        @SuppressWarnings("unchecked")
        ActivityController<ImageCheckBigActivity> detail = (ActivityController<ImageCheckBigActivity>) (ActivityController<?>) open(started());
        return detail;
    }

    static Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started screen.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", i);
        return i;
    }

    static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume. idle then lets posted work
        // finish.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        idle();
        return c;
    }

    /** The view of adapter position i, laid out. */
    static View item(RecyclerView rv, int i) {
        waitFor("row " + i, () -> {
            // A RecyclerView that was never measured has no holders. Measuring it 1080 px wide and
            // at most 20000 px high lays out enough rows for position i to be bound.
            if (rv.findViewHolderForAdapterPosition(i) == null) {
                rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
                rv.layout(0, 0, rv.getMeasuredWidth(), rv.getMeasuredHeight());
            }
            return rv.findViewHolderForAdapterPosition(i) != null;
        });
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Runs what the code posts with a delay (the 500 ms before paying). */
    static void later() {
        // Idling 600 ms covers the 500 ms delay with some margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    static Dialog agreementDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the agreement dialog has the agree button, which tells it apart from other dialogs.
        assertTrue(d != null && d.isShowing() && d.findViewById(R.id.btn_agreement_agree) != null);
        return d;
    }

    static void tapLink(TextView tv, String keyword) {
        // Calls onClick on every MyClickSpan whose keyword matches. If none matches, nothing is
        // clicked and the started() call that follows fails.
        for (MyClickSpan s : ((Spanned) tv.getText()).getSpans(0, tv.length(), MyClickSpan.class)) {
            if (keyword.equals(s.getKeyword())) s.onClick(tv);
        }
        idle();
    }

    /** The started screen is the web page screen and loads url. */
    static void assertPage(String url) throws Exception {
        Activity page = open(started()).get();
        // The page screen's WebView must have loaded exactly this URL.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    // ===== the server and the host =====

    static String glyph(String id) {
        return "https://api.calligraphy-app.example/zi/8/" + id + ".jpg";
    }

    /** A gateway call made directly, as the server sees it. */
    static JSONObject v2(String action, String token, String body) throws Exception {
        // Uses the same gateway as the app: the action in the query string, a JSON body, and the
        // token in X-Auth-Token.
        HttpURLConnection c = (HttpURLConnection) new URL(V2Api.BASE + "?action=" + action).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-Auth-Token", token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return JSONObject.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The prepay id of the last order the app handed to WeChat Pay, or null. */
    static String prepayId() throws Exception {
        // lastOrder and its prepayId field are private, so both are read by reflection.
        Field f = JPay.class.getDeclaredField("lastOrder");
        f.setAccessible(true);
        Object order = f.get(null);
        // No order has been handed to JPay yet.
        if (order == null) return null;
        Field p = order.getClass().getDeclaredField("prepayId");
        p.setAccessible(true);
        return (String) p.get(order);
    }

    /** WeChat answers the login request: it starts the app's WXEntryActivity and hands it a SendAuth.Resp. */
    static void playWeChatLogin(String code) {
        // Builds the entry screen that the reply reaches, then hands it a successful response
        // carrying the code.
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class).setup();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = code;
        entry.get().onResp(resp);
        // The entry screen must finish itself once it has handled the reply.
        assertTrue(entry.get().isFinishing());
        entry.pause().stop().destroy();
        idle();
    }

    /** WeChat (signed with the certificate the SDK checks) and enough other apps that the app list reads as granted. */
    static void installWeChat() throws Exception {
        String cert;
        // The SDK class's bytes are read as ISO-8859-1, which maps each byte to one char, and the
        // first long hex run matching the pattern becomes WeChat's signature.
        try (InputStream in = WXAPIFactory.class.getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class")) {
            Matcher m = Pattern.compile("308202[0-9a-f]{100,}").matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            assertTrue(m.find());
            cert = m.group();
        }
        // Installs 51 packages: index 0 is WeChat with the signature, and indexes 1 to 50 are
        // plain packages.
        for (int i = 0; i <= 50; i++) {
            PackageInfo p = new PackageInfo();
            p.packageName = i == 0 ? "com.tencent.mm" : "org.example.app" + i;
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = p.packageName;
            if (i == 0) p.signatures = new Signature[]{new Signature(cert)};
            shadowOf(context().getPackageManager()).installPackage(p);
        }
    }
}
