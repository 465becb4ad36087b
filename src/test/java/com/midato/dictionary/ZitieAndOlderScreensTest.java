/*
 * Exercises the Zitie tab and the screens opened directly by intent against the stub server: the
 * Zitie web screen, the about screen, the poem composer and the couplet composer. The test runs
 * with Robolectric's native graphics so bitmaps hold real pixels. The WebView renders nothing
 * here, so followFirstLink plays the engine. It reads the page over the network and reports its
 * title to the app's chrome client. It then checks that the app lets the first link load in place
 * and pushes both entries into the shadow history. images walks view trees to find glyphs and
 * loaded reports when they are ready. changeGlyph checks a replacement by comparing centre-pixel
 * colours with near. The helpers for back presses and permission answers idle the main looper
 * afterwards.
 */
package com.midato.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.midato.dictionary.utils.HttpHelper;
import com.midato.dictionary.view.ZitieWebViewActivity;
import com.midato.dictionary.view.base.BaseMenuActivity;
import com.midato.dictionary.view.frags.ZitieWebviewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.ralmerix.auth.AuthBuildForWX;
import tech.ralmerix.auth.ShareRequest;

/**
 * J36, the Zitie tab, and J45, the older screens the host opens by intent (ShiciActivity,
 * DuilianActivity, ZitieWebViewActivity, AboutUsActivity), against the backend stand-in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZitieAndOlderScreensTest extends BaseAppTest {
    /**
     * The page the tab and the screen must load first; followFirstLink fetches it again to get the
     * HTML.
     */
    private static final String ZITIE = "https://app.example/zitie.php";
    /**
     * The permission answerStoragePermission expects among those the screen asked for.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    @Test
    public void zitieTabShowsThePageWalksBackThroughItAndKeepsTheLoginState() throws Exception {
        agreeConsent();
        // Logged in before launch so the tab's login check has a session to show.
        Accounts.login(context(), "t-" + System.nanoTime());
        ActivityController<BaseMenuActivity> controller = launch();
        BaseMenuActivity main = controller.get();
        // The personal-centre button becoming visible shows the login has been picked up before
        // the tab is opened.
        waitFor("the personal-centre button", () -> main.findViewById(R.id.btnGeren).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.layMenuZitie).performClick();
        idle();
        // The tab is taken from the activity's current fragment so its WebView field can be driven
        // directly.
        ZitieWebviewFragment tab = (ZitieWebviewFragment) main.getCurrentFragment();
        assertTrue(tab.isVisible());
        // The title the page reports must become the tab's title bar text.
        followFirstLink(tab.webView);
        assertEquals("字帖", ((TextView) tab.getView().findViewById(R.id.tv_title_name)).getText().toString());

        // The first back press goes back in the WebView history, exactly one goBack, leaving none
        // and raising no toast.
        back(main);
        assertEquals(1, shadowOf(tab.webView).getGoBackInvocations());
        assertFalse(tab.webView.canGoBack());
        assertNull(ShadowToast.getTextOfLatestToast());
        // With no web history left, back falls to the activity's exit guard: a toast, and the
        // activity does not finish.
        back(main);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // MainActivity hands the login check to the current tab on resume.
        controller.pause().resume();
        // After the resume check the button states still match a valid login.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnGeren).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnLogin).getVisibility());
    }

    @Test
    public void zitieScreenAndAboutScreenOpenByIntent() throws Exception {
        ZitieWebViewActivity zitie = open(ZitieWebViewActivity.class, null);
        followFirstLink(zitie.findViewById(R.id.webView));
        back(zitie);
        assertEquals(1, shadowOf((WebView) zitie.findViewById(R.id.webView)).getGoBackInvocations());
        // Once the history is spent, two more back presses are needed before the screen finishes.
        back(zitie);
        back(zitie);
        assertTrue(zitie.isFinishing());

        // The info extra is shown unchanged in tv_info.
        AboutUsActivity about = open(AboutUsActivity.class, "书法字典：查字、集字、对联、字帖。");
        assertEquals("书法字典：查字、集字、对联、字帖。", ((TextView) about.findViewById(R.id.tv_info)).getText().toString());
        about.findViewById(R.id.iv_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void shiciScreenComposesAPoemChangesAGlyphAndSaves() throws Exception {
        ShiciActivity shici = open(ShiciActivity.class, null);
        type(shici, R.id.txtNeirong, "白日依山尽，黄河入海");
        type(shici, R.id.txtLuokuan, "王羲之");
        shici.findViewById(R.id.btnGen).performClick();
        ViewGroup columns = shici.findViewById(R.id.layImg);
        // The comma splits the ten typed characters into lines of five and four, and the
        // three-character inscription adds a third column, hence three columns.
        waitFor("the composed columns", () -> columns.getChildCount() == 3 && loaded(images(columns)));
        // The inscription leftmost, then the lines from the last to the first.
        assertEquals(3, images(columns.getChildAt(0)).size());
        // Four glyphs for the second line in the middle, five for the first line on the right.
        assertEquals(4, images(columns.getChildAt(1)).size());
        assertEquals(5, images(columns.getChildAt(2)).size());

        Glide.with(shici).pauseRequests(); // the picker's pictures are held back, as on a slow line
        // Tapping the top glyph of the first line opens the picker.
        images(columns.getChildAt(2)).get(0).performClick();
        ViewGroup rows = shici.findViewById(R.id.layChange);
        waitFor("the alternatives", () -> rows.getChildCount() > 0);
        ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick(); // taken by its address before its picture shows
        // The picker closes even though no picture had arrived.
        assertEquals(View.GONE, shici.findViewById(R.id.layChangeDialog).getVisibility());
        // Requests resume so the next change can wait for loaded alternatives.
        Glide.with(shici).resumeRequests();
        // Changes the top glyph of the second line; changeGlyph checks the colour change.
        changeGlyph(shici, images(columns.getChildAt(1)).get(0), "苏轼");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone's gallery
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Bytes written to the image URI with id 1 are captured in saved; the shadow resolver
        // gives that id to the first insert.
        shadowOf(shici.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        shici.findViewById(R.id.btnGenImage).performClick();
        // Saving first shows the app's own notice about the permission, before the system request
        // is answered.
        assertEquals(View.VISIBLE, shici.findViewById(R.id.layPerNotice).getVisibility());
        answerStoragePermission(shici, true);
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(shici.getContentResolver()).getInsertStatements().size());
        // More than 100 bytes shows an image was actually encoded into the gallery entry.
        assertTrue(saved.size() > 100);
        assertEquals(View.GONE, shici.findViewById(R.id.layPerNotice).getVisibility());
    }

    @Test
    public void duilianScreenComposesACoupletChangesAGlyphAndShares() throws Exception {
        // A package under WeChat's package name is installed so the share goes through and its
        // success toast appears.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(context().getPackageManager()).installPackage(wechat);
        DuilianActivity duilian = open(DuilianActivity.class, null);
        type(duilian, R.id.txtShang, "天增岁月人增寿");
        type(duilian, R.id.txtXia, "春满乾坤福满门");
        type(duilian, R.id.txtHeng, "万象更新");
        duilian.findViewById(R.id.btnGen).performClick();
        ViewGroup columns = duilian.findViewById(R.id.layImg), banner = duilian.findViewById(R.id.layHeng);
        // Two seven-character columns and a four-glyph banner from the texts typed above, with
        // every glyph loaded.
        waitFor("the couplet", () -> columns.getChildCount() == 2 && banner.getChildCount() == 4
                && loaded(images(columns)) && loaded(images(banner)));
        // The lower line left, the upper line right.
        assertEquals(7, images(columns.getChildAt(0)).size());
        assertEquals(7, images(columns.getChildAt(1)).size());

        // The top glyph of the right-hand column, the upper line.
        changeGlyph(duilian, images(columns.getChildAt(1)).get(0), "米芾");

        ShareRequest before = AuthBuildForWX.getLastShare();
        duilian.findViewById(R.id.btnShare).performClick();
        waitFor("the share sheet", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_wx_friend).performClick();
        // The share comes after an upload, so the test waits for a new request object rather than
        // reading the old one.
        waitFor("the share to WeChat", () -> AuthBuildForWX.getLastShare() != before);
        ShareRequest share = AuthBuildForWX.getLastShare();
        assertFalse(share.toTimeline);
        assertEquals("您的好友向您分享了他的集字作品", share.description);
        // The share link must embed the uploaded image's address as src; group 1 captures it up to
        // the next ampersand.
        Matcher link = Pattern.compile("https://share\\.example/AppShareImgBig\\.php\\?src=(https://app\\.example/temp/[^&]+)&.*").matcher(share.url);
        assertTrue(share.url, link.matches());
        Bitmap uploaded;
        try (InputStream in = new URL(link.group(1)).openStream()) {
            uploaded = BitmapFactory.decodeStream(in);
        }
        View work = duilian.findViewById(R.id.layDuilian);
        // The upload is half the composed view in each dimension, by integer division; a 600 ×
        // 1001 layout gives 300 × 500.
        assertEquals(work.getWidth() / 2, uploaded.getWidth());
        assertEquals(work.getHeight() / 2, uploaded.getHeight());
        waitFor("WeChat's answer", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shiciIgnoresAnEmptyPoemARepeatedTapAndARefusedStoragePermission() throws Exception {
        ShiciActivity shici = open(ShiciActivity.class, null);
        View columns = shici.findViewById(R.id.layImg);
        // With nothing typed, composing does nothing; saving and sharing then neither ask for a
        // permission nor open a sheet.
        shici.findViewById(R.id.btnGen).performClick();
        assertEquals(View.GONE, columns.getVisibility());
        shici.findViewById(R.id.btnGenImage).performClick();
        shici.findViewById(R.id.btnShare).performClick();
        assertNull(shadowOf(shici).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());

        type(shici, R.id.txtNeirong, "春满乾坤福满门");
        // This tap follows the empty-poem tap within moments, so the repeat guard swallows it and
        // the columns stay hidden.
        shici.findViewById(R.id.btnGen).performClick();
        assertEquals(View.GONE, columns.getVisibility());
        Thread.sleep(3100); // the guard reads the wall clock
        shici.findViewById(R.id.btnGen).performClick();
        assertEquals(View.VISIBLE, columns.getVisibility());
        // Seven glyphs in one column for the seven-character line, with no inscription.
        waitFor("the composed column", () -> loaded(images(columns)) && images(columns).size() == 7);

        shici.findViewById(R.id.btnGenImage).performClick();
        // A refusal writes nothing to the gallery and hides the notice again.
        answerStoragePermission(shici, false);
        assertEquals("需要文件存储权限才能保存图片，请手动前往设置打开权限", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(shici.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(View.GONE, shici.findViewById(R.id.layPerNotice).getVisibility());
    }

    @Test
    public void shiciLeavesThePaperEmptyForAPoemOfCommasOnly() throws Exception {
        ShiciActivity shici = open(ShiciActivity.class, null);
        // Only commas: the poem splits into empty lines.
        type(shici, R.id.txtNeirong, "，，");
        shici.findViewById(R.id.btnGen).performClick();
        // Polling the shared OkHttp dispatcher until no call runs shows the server's reply has
        // arrived; idle then runs the UI work it posted.
        waitFor("the answer", () -> HttpHelper.getClient().dispatcher().runningCallsCount() == 0);
        idle();
        assertEquals(0, ((ViewGroup) shici.findViewById(R.id.layImg)).getChildCount());
    }

    // ----- the host's and the user's part -----

    private static <T extends Activity> T open(Class<T> screen, String info) {
        Intent intent = new Intent(context(), screen);
        // Only screens that read an info extra get one.
        if (info != null) intent.putExtra("info", info);
        // setup drives the activity through create, start, resume and visible; idle then runs work
        // posted during startup.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static void back(Activity activity) {
        // A down event and an up event are sent, so the back press is complete whichever of the
        // two the activity handles.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * Plays the web engine: the zitie page is loaded (read from the server, its title reported) and
     * its first link followed inside the WebView. Returns the link.
     */
    private static String followFirstLink(WebView web) throws Exception {
        ShadowWebView engine = shadowOf(web);
        // The screen must already have asked to load the zitie page before any link is followed.
        assertEquals(ZITIE, engine.getLastLoadedUrl());
        String html;
        try (InputStream in = new URL(ZITIE).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Pushing the page first makes the link a second history entry, which is what makes
        // canGoBack true below.
        engine.pushEntryToHistory(ZITIE);
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
        assertTrue(title.find());
        // The title goes through the app's own chrome client, as a real engine would send it.
        engine.getWebChromeClient().onReceivedTitle(web, title.group(1));
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(href.find());
        // Undoing the HTML escape gives the address an engine would pass on; a&amp;b becomes a&b.
        String link = href.group(1).replace("&amp;", "&");
        // false means the app lets the WebView load the link itself instead of handling it
        // elsewhere.
        assertFalse(engine.getWebViewClient().shouldOverrideUrlLoading(web, link));
        engine.pushEntryToHistory(link);
        assertTrue(web.canGoBack());
        return link;
    }

    /** Taps a glyph, waits for the alternatives, taps the one by that calligrapher. */
    private static void changeGlyph(Activity screen, ImageView glyph, String calligrapher) {
        glyph.performClick();
        View picker = screen.findViewById(R.id.layChangeDialog);
        assertEquals(View.VISIBLE, picker.getVisibility());
        ViewGroup rows = screen.findViewById(R.id.layChange);
        List<String> names = new ArrayList<>();
        waitFor("the alternatives", () -> rows.getChildCount() > 0 && loaded(images(rows)));
        View chosen = null;
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                ViewGroup cell = (ViewGroup) row.getChildAt(c);
                // Cells without a caption child are skipped, so only named alternatives are
                // collected.
                if (cell.getChildCount() < 2) continue;
                String name = ((TextView) cell.getChildAt(1)).getText().toString();
                names.add(name);
                if (name.equals(calligrapher)) chosen = cell;
            }
        }
        // Exactly these three calligraphers must be offered, in this order.
        assertEquals(List.of("王羲之", "米芾", "苏轼"), names);
        int wanted = centre((ImageView) ((ViewGroup) chosen).getChildAt(0));
        // The wanted colour must differ from the current one, or the wait below would pass without
        // any change.
        assertFalse(near(centre(glyph), wanted));
        chosen.performClick();
        assertEquals(View.GONE, picker.getVisibility());
        // Waits until the glyph's centre pixel takes on the chosen alternative's colour.
        waitFor("the chosen glyph", () -> near(centre(glyph), wanted));
    }

    /** The system's permission dialog answered; the permission granted or refused. */
    private static void answerStoragePermission(Activity screen, boolean grant) {
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertTrue(List.of(asked).contains(STORAGE));
        // A new int array holds zeros, which is PERMISSION_GRANTED, so a grant leaves it as is; a
        // refusal fills it with -1, which is PERMISSION_DENIED.
        int[] results = new int[asked.length];
        if (grant) {
            // Also granted in the shadow application, so a later permission check agrees with the
            // delivered result.
            shadowOf(screen.getApplication()).grantPermissions(asked);
        } else {
            java.util.Arrays.fill(results, -1);
        }
        // The result goes straight to the activity, under the request code it used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked, results);
        idle();
    }

    private static List<ImageView> images(View view) {
        List<ImageView> out = new ArrayList<>();
        // Depth-first, parent before children, so the list follows the layout's order.
        if (view instanceof ImageView) out.add((ImageView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(images(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static boolean loaded(List<ImageView> images) {
        for (ImageView image : images) if (!(image.getDrawable() instanceof BitmapDrawable)) return false;
        // An empty list counts as not loaded, so a wait keeps polling until the views exist.
        return !images.isEmpty();
    }

    private static boolean near(int a, int b) {
        // Compares the four 8-bit channels of two ARGB ints, each allowed to differ by at most 6;
        // 0xFF102030 and 0xFF142A30 differ by 4 in red but by 10 in green, so they are not near.
        for (int shift = 0; shift < 32; shift += 8) if (Math.abs((a >> shift & 255) - (b >> shift & 255)) > 6) return false;
        return true;
    }

    /** The colour in the middle of a shown glyph (the stand-in colours glyphs by calligrapher), 0 while loading. */
    private static int centre(ImageView image) {
        if (!(image.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Integer halves pick the middle pixel; a 101 × 101 bitmap gives (50, 50).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
