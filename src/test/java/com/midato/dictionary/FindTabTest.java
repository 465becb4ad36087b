/*
 * Robolectric tests that drive MainActivity's Find tab through real clicks and key events, then
 * check what the screen, the started intents and the stored settings show. The areas covered are
 * the consent overlay, the script grid, search history chips, the column spinner, the search
 * intent, the tips and about pages, the permission screen and the bottom bar. Settings written
 * through SpUtil and the "app" preferences outlive a destroyed activity, so tests often destroy
 * and relaunch to prove a choice was stored. The private helpers call idle() before reading
 * RecyclerView children, so they see the laid-out rows.
 */
package com.midato.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.midato.dictionary.util.SpUtil;
import com.midato.dictionary.view.SearchListActiivty;
import com.midato.dictionary.view.SettingActivity;
import com.midato.dictionary.view.WebViewActivity;
import com.midato.dictionary.view.frags.DuilianFragment;
import com.midato.dictionary.view.frags.ShiciFragment;
import com.midato.dictionary.view.frags.ZitieWebviewFragment;
import com.midato.dictionary.view.sp.SPUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Find tab's own jobs (issue 6): consent, script grid, history, columns, search, links, bottom bar. */
public class FindTabTest extends BaseAppTest {

    @Before
    public void clearSharedSettings() {
        // SpUtil keeps one preferences object for the whole JVM: start each test without history or columns.
        SpUtil.getInstance().setStringValue("search_records", "");
        // The column key is cleared as well, so the spinner and the "lieshu" extra start at 默认;
        // later tests assert exactly that.
        SpUtil.getInstance().setStringValue("lieshu", "");
    }

    @Test
    public void consentOverlayLinksAgreeAndDisagree() throws Exception {
        // No agreeConsent() call here, so this first launch must show the overlay.
        MainActivity a = this.<MainActivity>launch().get();
        View overlay = a.findViewById(R.id.layYinsi);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        TextView text = a.findViewById(R.id.txtYingsi);
        // The consent text carries exactly two ClickableSpans, and each opens a WebViewActivity.
        // loadedUrl() takes the next started intent, so each link is checked right after its own
        // click.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(text);
        assertEquals("https://mobile.inkapp.example/AppAbout_fuwu.html", loadedUrl(a));
        links[1].onClick(text);
        assertEquals("https://mobile.inkapp.example/AppAbout_yinsi.html", loadedUrl(a));

        a.findViewById(R.id.txtAgree).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        // Agreement is stored as the string "true" under isAgree in the "app" preferences, and the
        // relaunch on the next line reads it and keeps the overlay hidden.
        assertEquals("true", context().getSharedPreferences("app", 0).getString("isAgree", null));
        assertEquals(View.GONE, this.<MainActivity>launch().get().findViewById(R.id.layYinsi).getVisibility());

        // commit() writes at once, so the next launch really starts with no agreement stored.
        context().getSharedPreferences("app", 0).edit().clear().commit();
        MainActivity b = this.<MainActivity>launch().get();
        b.findViewById(R.id.txtDisagree).performClick();
        assertTrue(b.isFinishing());
        // Disagreeing finishes the activity and writes nothing, so the key is still absent.
        assertNull(context().getSharedPreferences("app", 0).getString("isAgree", null));
    }

    @Test
    public void scriptGridIsSingleChoiceAndRemembered() throws Exception {
        agreeConsent();
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        // Eleven cells in this order, with 行书 ticked by default.
        assertEquals(Arrays.asList("行书", "楷书", "草书", "章草", "隶书", "魏碑", "简牍", "篆书", "篆刻", "硬笔", "砖瓦"), cells(a, false));
        assertEquals(Arrays.asList("行书"), cells(a, true));
        tapCell(a, "隶书");
        // A second tap on the same cell leaves it ticked: the grid picks one script and never
        // un-ticks it.
        tapCell(a, "隶书");
        assertEquals(Arrays.asList("隶书"), cells(a, true));
        assertEquals("隶书", search(a, "永").getStringExtra("font"));
        // The activity is destroyed before the relaunch, so the ticked 隶书 can only come back from
        // storage.
        c.pause().stop().destroy();

        MainActivity b = this.<MainActivity>launch().get();
        assertEquals(Arrays.asList("隶书"), cells(b, true));
        assertEquals("隶书", search(b, "永").getStringExtra("font"));
    }

    @Test
    public void searchHistoryChipsFillDeleteAndClear() throws Exception {
        agreeConsent();
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        EditText input = a.findViewById(R.id.etn_content);
        View panel = a.findViewById(R.id.sl_history);
        // split("") yields the ten single characters, each searched once; 三 is then searched again
        // as a duplicate.
        for (String w : "一二三四五六七八九十".split("")) search(a, w);
        search(a, "三");
        c.pause().stop().destroy();

        c = launch();
        a = c.get();
        input = a.findViewById(R.id.etn_content);
        panel = a.findViewById(R.id.sl_history);
        // After the relaunch the input holds the last searched text, here 三.
        assertEquals("三", input.getText().toString());
        input.requestFocus();
        // Focus alone does not open the panel while the input has text; emptying it on the next
        // step does.
        assertEquals(View.GONE, panel.getVisibility());
        input.setText("");
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The repeated 三 keeps its old place instead of moving to the front, and the oldest entry
        // 一 is not shown, so nine chips remain, newest first.
        assertEquals(Arrays.asList("十", "九", "八", "七", "六", "五", "四", "三", "二"), chips(a));

        // Tapping a chip fills the input with its word and closes the panel.
        chip(a, "五").performClick();
        assertEquals("五", input.getText().toString());
        assertEquals(View.GONE, panel.getVisibility());
        input.setText("");
        // The chip's own close button removes only that entry.
        chip(a, "十").findViewById(R.id.btnClose).performClick();
        assertEquals(Arrays.asList("九", "八", "七", "六", "五", "四", "三", "二"), chips(a));
        c.pause().stop().destroy();

        c = launch();
        a = c.get();
        a.<EditText>findViewById(R.id.etn_content).setText("");
        // The deletion of 十 survived the relaunch.
        assertEquals(Arrays.asList("九", "八", "七", "六", "五", "四", "三", "二"), chips(a));
        a.findViewById(R.id.tv_delete_history).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Clearing goes through a confirm dialog; its clear_tv button both empties the history and
        // dismisses the dialog.
        confirm.findViewById(R.id.clear_tv).performClick();
        assertFalse(confirm.isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.sl_history).getVisibility());
        c.pause().stop().destroy();

        a = this.<MainActivity>launch().get();
        a.findViewById(R.id.etn_content).requestFocus();
        a.<EditText>findViewById(R.id.etn_content).setText("");
        // With no records left, the panel stays hidden even on a focused, empty input.
        assertEquals(View.GONE, a.findViewById(R.id.sl_history).getVisibility());
        assertEquals(0, chips(a).size());
    }

    @Test
    public void columnSpinnerOffersPhoneCountsAndIsKept() throws Exception {
        agreeConsent();
        ActivityController<MainActivity> c = launch();
        Spinner spinner = c.get().findViewById(R.id.spLieshu);
        List<Object> options = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) options.add(spinner.getItemAtPosition(i));
        assertEquals(Arrays.asList("默认", "2", "3", "4"), options);
        assertEquals("默认", spinner.getSelectedItem());
        // Position 2 is "3". idle() is needed because Spinner reports a new selection through a
        // posted callback, so nothing is stored before the queue runs.
        spinner.setSelection(2);
        idle();
        assertEquals("3", SpUtil.getInstance().getStringValue("lieshu"));
        c.pause().stop().destroy();

        MainActivity b = this.<MainActivity>launch().get();
        assertEquals("3", b.<Spinner>findViewById(R.id.spLieshu).getSelectedItem());
        // The stored column count is restored into the spinner and passed on as the "lieshu"
        // extra.
        assertEquals("3", search(b, "永").getStringExtra("lieshu"));
    }

    @Test
    public void searchStripsNonHanziAndOpensResultList() throws Exception {
        agreeConsent();
        // Calligraphers picked for 楷书 are stored as a JSON array under a per-script key in the
        // "user" preferences.
        SPUser.setContent(context(), "user", "selected_shufajia_楷书", "[\"颜真卿\",\"柳公权\"]");
        MainActivity a = this.<MainActivity>launch().get();
        // The search waits until tv_tips has text, the step named "the version check", before the
        // ad extras are checked.
        waitFor("the version check", () -> a.<TextView>findViewById(R.id.tv_tips).length() > 0);
        EditText input = a.findViewById(R.id.etn_content);
        // "ab1" has no Han character, so the search shows a toast and starts nothing.
        input.setText("ab1");
        a.findViewById(R.id.tv_check_result).performClick();
        assertEquals("请输入汉字", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        tapCell(a, "楷书");
        // Latin letters and 㐀, a CJK Extension A character, are dropped, so "a永x㐀和" becomes "永和".
        Intent intent = search(a, "a永x㐀和");
        assertEquals(SearchListActiivty.class.getName(), intent.getComponent().getClassName());
        assertEquals("永和", intent.getStringExtra("content"));
        assertEquals("楷书", intent.getStringExtra("font"));
        assertEquals("颜真卿,柳公权", intent.getStringExtra("shufajia"));
        assertEquals("默认", intent.getStringExtra("lieshu"));
        assertEquals("https://mobile.inkapp.example/ad/banner.jpg", intent.getStringExtra("adImgURL"));
        assertEquals("https://app.example/zitie.php", intent.getStringExtra("adLinkURL"));
        assertEquals("1", intent.getStringExtra("adOpen"));
    }

    @Test
    public void tipsAndAboutOpenTheirPages() throws Exception {
        agreeConsent();
        MainActivity a = this.<MainActivity>launch().get();
        a.findViewById(R.id.tv_tips).performClick();
        // Both links open WebViewActivity, each with its own page.
        assertEquals("https://mobile.inkapp.example/apptips.html", loadedUrl(a));
        a.findViewById(R.id.tv_about_info).performClick();
        assertEquals("https://mobile.inkapp.example/appabout.html", loadedUrl(a));
    }

    @Test
    public void permissionSettingsShowStatesAndOpenSystemSettings() throws Exception {
        agreeConsent();
        MainActivity a = this.<MainActivity>launch().get();
        a.findViewById(R.id.tv_permission_setting).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        SettingActivity s = c.get();
        // The camera permission starts out not granted.
        assertEquals("相机权限：未开启", s.<TextView>findViewById(R.id.tv_camera).getText().toString());
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.CAMERA);
        // Pausing and resuming makes the screen read the permission again, so the new grant shows
        // up.
        c.pause().resume();
        assertEquals("相机权限：已开启", s.<TextView>findViewById(R.id.tv_camera).getText().toString());
        assertEquals("通知权限：未开启", s.<TextView>findViewById(R.id.tv_notification).getText().toString());
        s.findViewById(R.id.tv_open_settings).performClick();
        Intent settings = shadowOf(s).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The system settings intent targets this app through a package: URI.
        assertEquals("package:com.midato.dictionary", settings.getData().toString());
    }

    @Test
    public void bottomBarKeepsTabFragmentsAndBackTwiceLeaves() throws Exception {
        agreeConsent();
        MainActivity a = this.<MainActivity>launch().get();
        a.findViewById(R.id.layMenuJizi).performClick();
        Fragment jizi = a.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        // The Jizi tab shows a ShiciFragment in fragment_content.
        assertTrue(jizi instanceof ShiciFragment && jizi.isVisible());
        a.findViewById(R.id.layMenuDuilian).performClick();
        assertTrue(a.getCurrentFragment() instanceof DuilianFragment && a.getCurrentFragment().isVisible());
        // Switching tabs hides the earlier fragment instead of removing it.
        assertTrue(jizi.isHidden());
        a.findViewById(R.id.layMenuZitie).performClick();
        assertTrue(a.getCurrentFragment() instanceof ZitieWebviewFragment && a.getCurrentFragment().isVisible());
        a.findViewById(R.id.layMenuJizi).performClick();
        // Going back to Jizi shows the same instance, not a new one.
        assertSame(jizi, a.getCurrentFragment());
        assertTrue(jizi.isVisible());
        a.findViewById(R.id.layMenuFind).performClick();
        assertNull(a.getCurrentFragment());
        // The Find tab has no fragment of its own: the three tab fragments stay attached and are
        // all hidden.
        assertEquals(3, a.getSupportFragmentManager().getFragments().size());
        for (Fragment f : a.getSupportFragmentManager().getFragments()) assertTrue(f.isHidden());
        // The selected tab's label is painted in this opaque ARGB colour.
        assertEquals(0xFF19B4EA, a.<TextView>findViewById(R.id.txtMenuFind).getCurrentTextColor());

        back(a);
        // The first back press only shows a toast; the second one finishes the activity.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    /** Jizi, Duilian, back to Jizi, then the screen is made anew (a rotation): Jizi stays shown and lit, and no tab gets a second fragment. */
    @Test
    public void recreatedScreenKeepsTheShownTabAndItsFragments() throws Exception {
        agreeConsent();
        ActivityController<MainActivity> c = launch();
        for (int tab : new int[]{R.id.layMenuJizi, R.id.layMenuDuilian, R.id.layMenuJizi}) c.get().findViewById(tab).performClick();
        // recreate() destroys the activity and builds it again through saved state, as a rotation
        // would.
        c.recreate();
        idle();
        MainActivity a = c.get();
        assertTrue(a.getCurrentFragment() instanceof ShiciFragment && a.getCurrentFragment().isVisible());
        assertEquals(0xFF19B4EA, a.<TextView>findViewById(R.id.txtMenuJizi).getCurrentTextColor());
        a.findViewById(R.id.layMenuDuilian).performClick();
        a.findViewById(R.id.layMenuJizi).performClick();
        // Going to Duilian and back after the recreation still leaves a single ShiciFragment, so
        // the restored fragment was reused.
        assertEquals(1, a.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ShiciFragment).count());
        assertTrue(a.getCurrentFragment().isVisible());
    }

    private static void back(Activity a) {
        // Only ACTION_DOWN is sent; the back handling asserted above reacts to it without an
        // ACTION_UP.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The WebViewActivity the last tap started, created: the URL its page loaded. */
    private static String loadedUrl(Activity from) {
        // getNextStartedActivity() removes the intent from the queue, so every call reads a newer
        // start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the full lifecycle, and that is when the page loads its URL.
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        return shadowOf(w.<WebView>findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** Types the text, taps 查询 and returns the started activity's intent. */
    private static Intent search(MainActivity a, String text) {
        a.<EditText>findViewById(R.id.etn_content).setText(text);
        a.findViewById(R.id.tv_check_result).performClick();
        // This is null when the tap started nothing, as with input that holds no Han character.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The script grid's names, or only the ticked ones. */
    private static List<String> cells(MainActivity a, boolean tickedOnly) {
        idle();
        RecyclerView grid = a.findViewById(R.id.rlv_data);
        // Drawables loaded from the same resource share one ConstantState, so the identity check
        // tells a ticked cell from an unticked one.
        Object tick = a.getResources().getDrawable(R.mipmap.check_pay_way_s, null).getConstantState();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            boolean ticked = ((ImageView) cell.findViewById(R.id.iv_check)).getDrawable().getConstantState() == tick;
            if (!tickedOnly || ticked) names.add(((TextView) cell.findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private static void tapCell(MainActivity a, String name) {
        idle();
        RecyclerView grid = a.findViewById(R.id.rlv_data);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // The loop does not stop at the first match, so every cell with that name is tapped.
            if (name.equals(((TextView) cell.findViewById(R.id.tv_name)).getText().toString())) cell.performClick();
        }
    }

    private static List<String> chips(MainActivity a) {
        idle();
        RecyclerView rv = a.findViewById(R.id.rv_history);
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, in screen order, which for this list is newest first.
        for (int i = 0; i < rv.getChildCount(); i++) names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        return names;
    }

    private static View chip(MainActivity a, String name) {
        idle();
        RecyclerView rv = a.findViewById(R.id.rv_history);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            if (name.equals(((TextView) v.findViewById(R.id.tv_name)).getText().toString())) return v;
        }
        // A missing chip fails the test at once instead of returning null.
        throw new AssertionError("no chip " + name);
    }
}
