/*
 * Drives the couplet tab end to end through the launched app. Each test opens the tab, works the
 * library dialog, the form fields, the spinners and the buttons, then runs the main looper until
 * the server's glyph pictures have arrived and checks what the views show. openTab sets the fields
 * app and a, and every other helper reads them, so openTab (directly or through generate) must run
 * first in each test. shapes and expected turn the screen and the text into the same digit string,
 * so a line's characters can be matched with its drawn glyphs. Most waits go through until, which
 * moves the looper clock so that delayed posts fire.
 */
package com.midato.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.midato.dictionary.util.DuilianLibraryDialog;
import com.midato.dictionary.utils.HttpHelper;
import com.midato.dictionary.view.dialog.ShareDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import tech.ralmerix.auth.AuthBuildForWX;
import tech.ralmerix.auth.ShareRequest;

/**
 * The Duilian tab (issue 10, J29-J35), from the launcher's bottom bar against the stand-in server.
 * The server draws each glyph as one shape chosen by its character (code point % 3: oval, rounded
 * box, diamond) in its calligrapher's colour; {@link #shapes} reads the shapes back from the screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DuilianTabTest extends BaseAppTest {

    /**
     * Replaced by each openTab; a second openTab in one test launches a fresh activity, which is
     * how remembered choices are checked.
     */
    private ActivityController<Activity> app;
    private Activity a;

    /**
     * Picks a couplet from the library and checks that the form fills and draws, and that the 对联库
     * button's arrow follows whether the library is open.
     */
    @Test
    public void libraryFillsTheFormAndGenerates() throws Exception {              // J29
        Dialog d = openTab();
        View lib = lib();
        assertEquals("春联七言联", text(lib, "春联七言").getText().toString());
        text(lib, "书斋联").performClick();
        assertNotNull(text(lib, "书山有路勤为径 | 学海无涯苦作舟"));             // 七言联 by default
        text(lib, "五言联").performClick();
        // With 书斋联 and 五言联 both chosen the list holds exactly one couplet.
        assertEquals("共 1 副", text(lib, "共 ").getText().toString());
        // row climbs from the matched text to its container, so the click reaches the row rather
        // than the label.
        row(lib, "白日依山尽 | 黄河入海流").performClick();
        idle();
        // Choosing a row dismisses the library.
        assertFalse(d.isShowing());
        assertEquals("白日依山尽", field(R.id.txtShang));
        assertEquals("黄河入海流", field(R.id.txtXia));
        assertEquals("学无止境", field(R.id.txtHeng));                          // 书斋联's banner
        // Two columns of five glyphs and a four-glyph banner; null means no earlier couplet has to
        // be replaced first.
        drawn(null, 5, 5, 4);
        // Column 1 holds the upper line, so its shapes must follow 白日依山尽's code points.
        assertEquals(expected("白日依山尽"), shapes(column(1)));

        TextView button = text(a.findViewById(R.id.layBtns), "对联库");
        assertEquals("对联库 ▼", button.getText().toString());
        button.performClick();
        // The library is shown after a delay, so until (which moves the clock) is needed rather
        // than a plain idle.
        until("the library again", () -> lib() != null && text(lib(), "春联") != null);
        assertEquals("对联库 ▲", button.getText().toString());
        text(lib(), "✕").performClick();
        idle();
        assertEquals("对联库 ▼", button.getText().toString());
    }

    @Test
    public void generateDrawsTheCoupletOnThePaper() throws Exception {            // J30
        openTab();
        text(lib(), "✕").performClick();
        // The space and the "!" are typed on purpose to check that the field drops non-Han
        // characters.
        type(R.id.txtShang, "书山有路 勤为径!");
        type(R.id.txtXia, "学海无涯苦作舟");
        type(R.id.txtHeng, "万象更新春满");
        assertEquals("书山有路勤为径", field(R.id.txtShang));                      // only Han characters stay
        a.findViewById(R.id.btnGen).performClick();
        // The banner field holds six characters but only four glyphs are drawn.
        drawn(null, 7, 7, 4);
        assertEquals(expected("学海无涯苦作舟"), shapes(column(0)));               // lower line on the left
        assertEquals(expected("书山有路勤为径"), shapes(column(1)));               // upper line on the right
        assertEquals(expected("新更象万"), shapes(a.findViewById(R.id.layHeng)));  // first 4, read right to left
        Bitmap paper = BitmapFactory.decodeResource(a.getResources(), R.mipmap.beijing7); // 红金宣纸, the default
        for (View v : new View[]{column(0), column(1), a.findViewById(R.id.layHeng)}) {
            // Both columns and the banner carry the same default paper bitmap.
            assertTrue(((BitmapDrawable) v.getBackground()).getBitmap().sameAs(paper));
        }
        SharedPreferences sp = a.getSharedPreferences("duilian", Context.MODE_PRIVATE);
        // The generated upper line is kept in the "duilian" preferences, which the clear test
        // later expects to be emptied.
        assertEquals("书山有路勤为径", sp.getString("shang", null));
    }

    @Test
    public void tappedGlyphIsSwappedForAnAlternative() throws Exception {          // J31
        generate();
        ImageView glyph = (ImageView) column(1).getChildAt(0);                    // 白, upper line
        // The server colours glyphs by calligrapher, so the centre colour shows whether the glyph
        // was swapped.
        int before = colour(glyph);
        glyph.performClick();
        until("the change panel", () -> a.findViewById(R.id.rcl_list) != null);
        RecyclerView list = a.findViewById(R.id.rcl_list);
        until("行书 alternatives", () -> labels(list).equals(List.of("王羲之", "米芾", "苏轼")));
        ((ImageView) list.getChildAt(1).findViewById(R.id.iv_pic)).setImageDrawable(null); // its picture not there yet
        list.getChildAt(1).performClick();
        // Tapping a cell whose picture is null leaves the change panel open.
        assertNotNull(a.findViewById(R.id.rcl_list));                             // nothing to take yet
        Spinner font = a.findViewById(R.id.spFontSelect);
        assertEquals("行书", font.getSelectedItem().toString());
        font.setSelection(2);                                                     // 楷书
        // loaded requires every cell picture to be a BitmapDrawable, since colour below reads its
        // bitmap.
        until("楷书 alternatives", () -> labels(list).equals(List.of("颜真卿", "欧阳询", "柳公权")) && loaded(list));
        View cell = list.getChildAt(2);
        int chosen = colour(cell.findViewById(R.id.iv_pic));
        cell.performClick();
        until("the panel closed", () -> a.findViewById(R.id.rcl_list) == null);
        // near accepts a summed RGB gap under 30 rather than an exact pixel match.
        until("the glyph swapped", () -> glyph.getDrawable() != null && near(colour(glyph), chosen));
        // Without this the swap check could pass with no visible change, if the chosen colour
        // equalled the old one.
        assertFalse(near(before, chosen));
        // The shape still follows the character, so only the calligrapher changed.
        assertEquals(expected("白"), shapes(glyph));
    }

    @Test
    public void fontAndPaperAreAppliedAndRemembered() throws Exception {           // J32
        generate();
        ImageView first = (ImageView) column(1).getChildAt(0);
        int xingshu = colour(first);
        Spinner paper = a.findViewById(R.id.spBeijing), font = a.findViewById(R.id.spFont);
        paper.setSelection(0);                                                    // 麻纸: re-tiled at once
        idle();
        Bitmap mazhi = BitmapFactory.decodeResource(a.getResources(), R.mipmap.beijing1);
        // The paper is re-tiled without pressing generate.
        assertTrue(((BitmapDrawable) column(0).getBackground()).getBitmap().sameAs(mazhi));
        assertTrue(((BitmapDrawable) a.findViewById(R.id.layHeng).getBackground()).getBitmap().sameAs(mazhi));
        font.setSelection(3);                                                     // 隶书: generate again first
        idle();
        // Saving after a font change but before generating again must add nothing to the gallery.
        a.findViewById(R.id.btnGenImage).performClick();
        assertTrue(shadowOf(a.getContentResolver()).getInsertStatements().isEmpty());
        a.findViewById(R.id.btnGen).performClick();
        // Passing the old first glyph makes drawn wait until column 1 holds a new view, so the
        // previous couplet is not mistaken for the redraw.
        drawn(first, 5, 5, 4);
        assertEquals(expected("白日依山尽"), shapes(column(1)));
        assertFalse(near(xingshu, colour((ImageView) column(1).getChildAt(0))));

        openTab();                                                                // the app started again
        // Both spinner choices survive a fresh launch.
        assertEquals("隶书", ((Spinner) a.findViewById(R.id.spFont)).getSelectedItem().toString());
        assertEquals("麻纸", ((Spinner) a.findViewById(R.id.spBeijing)).getSelectedItem().toString());
    }

    @Test
    public void saveSendsThePictureToTheGallery() throws Exception {               // J33
        generate();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        // Collects the bytes the app writes for the first gallery row.
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // the first row the activity's resolver makes (Robolectric numbers them from 1)
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), gallery);
        a.findViewById(R.id.btnGenImage).performClick();
        idle();
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
        // The row is inserted with the Pictures path and JPEG type, then updated with IS_PENDING
        // 0, which publishes it in the media store.
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/midatoDictionary", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/jpeg", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(Integer.valueOf(0), resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.Images.Media.IS_PENDING));
        Bitmap saved = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
        View couplet = a.findViewById(R.id.layDuilian);
        // The saved picture has the couplet view's full size, unlike the half-size upload in the
        // share test.
        assertEquals(couplet.getWidth(), saved.getWidth());
        assertEquals(couplet.getHeight(), saved.getHeight());
    }

    @Test
    public void shareUploadsThenSendsAWeChatLink() throws Exception {              // J34
        generate();
        // A package entry with the WeChat package name lets the app find WeChat installed.
        shadowOf(a.getPackageManager()).installPackage(wechat());
        ShareRequest friend = share(R.id.ll_wx_friend);
        assertFalse(friend.toTimeline);
        assertEquals("您的好友向您分享了他的集字作品", friend.description);
        assertTrue(friend.url, friend.url.startsWith("https://share.example/AppShareImgBig.php?src=https://api.example/temp/"));
        String picture = friend.url.replaceAll(".*src=|&name=.*", "");
        Bitmap uploaded;
        try (InputStream in = new URL(picture).openStream()) {
            uploaded = BitmapFactory.decodeStream(in);
        }
        View couplet = a.findViewById(R.id.layDuilian);
        assertEquals(couplet.getWidth() / 2, uploaded.getWidth());                // exported at half size
        assertEquals(couplet.getHeight() / 2, uploaded.getHeight());
        // The thumbnail's size is not fixed here, so only its aspect ratio is compared, within
        // 0.02.
        assertEquals((double) uploaded.getWidth() / uploaded.getHeight(),                 // its thumbnail
                (double) friend.bitmap.getWidth() / friend.bitmap.getHeight(), 0.02);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        // A second share through the same helper; share detects it by a new ShareRequest object.
        assertTrue(share(R.id.ll_wx_circle).toTimeline);                          // moments
    }

    @Test
    public void clearEmptiesEverythingAndAnEmptyGenerateSendsNothing() throws Exception { // J35
        generate();
        a.findViewById(R.id.btnClear).performClick();
        idle();
        assertEquals("", field(R.id.txtShang) + field(R.id.txtXia) + field(R.id.txtHeng));
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.layImg)).getChildCount());
        // Folding the banner row takes layout passes, so its height is polled.
        until("the banner row folded", () -> a.findViewById(R.id.layHeng).getHeight() == 0);
        SharedPreferences sp = a.getSharedPreferences("duilian", Context.MODE_PRIVATE);
        assertEquals("", sp.getString("shang", null) + sp.getString("xia", null) + sp.getString("heng", null));
        // Share stays off after a clear, so no ShareDialog may appear.
        a.findViewById(R.id.btnShare).performClick();                             // off until a new generate
        idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ShareDialog));

        // Lets calls from the earlier generate finish, so the count after the next click reflects
        // only that click.
        until("no call in flight", () -> HttpHelper.getClient().dispatcher().runningCallsCount() == 0);
        a.findViewById(R.id.btnGen).performClick();                               // all lines empty
        // Read before idling, so a request started by the click would still be counted as running.
        assertEquals(0, HttpHelper.getClient().dispatcher().runningCallsCount());
        idle();
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.layImg)).getChildCount());
    }

    @Test
    public void aCoupletArrivingAfterTheAppClosedIsDropped() throws Exception {   // J29
        openTab();
        text(lib(), "书斋联").performClick();
        text(lib(), "五言联").performClick();
        // Held before the activity is destroyed, so the check still reaches its banner.
        ViewGroup banner = a.findViewById(R.id.layHeng);
        row(lib(), "白日依山尽").performClick();
        // The couplet request is still in flight when the activity is destroyed.
        app.pause().stop().destroy();
        until("the answer", () -> HttpHelper.getClient().dispatcher().runningCallsCount() == 0);
        // Delivers any result posted to the main looper once the call has ended; the banner must
        // stay empty.
        idle();
        assertEquals(0, banner.getChildCount());
    }

    // ---- the user's steps ----

    /** Starts the app, taps the Duilian tab and waits for the library dialog it opens. */
    private Dialog openTab() throws Exception {
        // Consent is stored before launch so the consent overlay does not stand over the tab.
        agreeConsent();
        app = launch();
        a = app.get();
        a.findViewById(R.id.layMenuDuilian).performClick();
        // Waits for the 七言联 tab text, so the dialog's content is built, not just the dialog.
        until("the couplet library", () -> lib() != null && text(lib(), "七言联") != null);
        return libDialog();
    }

    /** The library's 书斋联 五言联 couplet, generated in the default font. */
    private void generate() throws Exception {
        openTab();
        text(lib(), "书斋联").performClick();
        text(lib(), "五言联").performClick();
        row(lib(), "白日依山尽").performClick();
        drawn(null, 5, 5, 4);
    }

    /**
     * Opens the share sheet, taps the given target and returns the ShareRequest it produced.
     */
    private ShareRequest share(int target) {
        // Compared by identity below; a different object means a new share went out, and a null
        // start also works.
        ShareRequest before = AuthBuildForWX.getLastShare();
        a.findViewById(R.id.btnShare).performClick();
        until("the share sheet", () -> shareDialog() != null);
        Dialog sheet = shareDialog();
        sheet.findViewById(target).performClick();
        until("WeChat's share", () -> AuthBuildForWX.getLastShare() != before);
        idle();
        // The sheet must close after a target is chosen.
        assertFalse(sheet.isShowing());
        return AuthBuildForWX.getLastShare();
    }

    private void type(int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private String field(int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static PackageInfo wechat() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.tencent.mm";
        return p;
    }

    // ---- what the screen shows ----

    private ViewGroup column(int i) {
        // Child 0 is the left, lower line; child 1 is the right, upper line.
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.layImg)).getChildAt(i);
    }

    /** Waits for a new couplet: lower and upper column and banner of these sizes, every glyph loaded. */
    private void drawn(View old, int upper, int lower, int banner) {
        until("the couplet", () -> {
            ViewGroup img = a.findViewById(R.id.layImg);
            // The upper and lower arguments are compared with columns 1 and 0, in that order.
            if (img.getChildCount() != 2 || column(0).getChildCount() != lower || column(1).getChildCount() != upper
                    || ((ViewGroup) a.findViewById(R.id.layHeng)).getChildCount() != banner
                    || column(1).getChildAt(0) == old) return false;
            // Every ImageView in the couplet, both columns and the banner, must have its picture.
            for (View g : glyphs(a.findViewById(R.id.layDuilian))) {
                if (((ImageView) g).getDrawable() == null) return false;
            }
            return true;
        });
        if (old != null) assertNotSame(old, column(1).getChildAt(0));
    }

    /**
     * Collects ImageViews depth first in child order, so shapes emits digits in the order the
     * views are laid out.
     */
    private static List<View> glyphs(View v) {
        List<View> out = new ArrayList<>();
        if (v instanceof ImageView) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(glyphs(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The shape of each glyph picture under v, by its share of inked pixels: 0 oval, 1 box, 2 diamond. */
    private static String shapes(View v) {
        StringBuilder b = new StringBuilder();
        for (View g : glyphs(v)) {
            Bitmap bm = ((BitmapDrawable) ((ImageView) g).getDrawable()).getBitmap();
            int[] px = new int[bm.getWidth() * bm.getHeight()];
            bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
            int ink = 0;
            // A pixel counts as ink when R+G+B is under 500, e.g. (200, 150, 100) sums to 450 and
            // counts, white sums to 765 and does not.
            for (int p : px) if (Color.red(p) + Color.green(p) + Color.blue(p) < 500) ink++;
            double f = ink / (double) px.length;
            // Under 0.41 gives 2, 0.41 up to 0.56 gives 0, otherwise 1; e.g. a share of 0.5 gives
            // 0.
            b.append(f < 0.41 ? 2 : f < 0.56 ? 0 : 1);
        }
        return b.toString();
    }

    private static String expected(String text) {
        StringBuilder b = new StringBuilder();
        // One digit per code point, e.g. code point 19968 gives 19968 % 3 = 0.
        text.codePoints().forEach(cp -> b.append(cp % 3));
        return b.toString();
    }

    private static int colour(ImageView v) {
        Bitmap bm = ((BitmapDrawable) v.getDrawable()).getBitmap();
        // The centre pixel samples the glyph's colour.
        return bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
    }

    private static boolean near(int x, int y) {
        // E.g. (100, 100, 100) against (110, 110, 105) differs by 10 + 10 + 5 = 25, so they count
        // as near.
        return Math.abs(Color.red(x) - Color.red(y)) + Math.abs(Color.green(x) - Color.green(y))
                + Math.abs(Color.blue(x) - Color.blue(y)) < 30;
    }

    /**
     * Reads the name label of each cell the list currently has laid out.
     */
    private static List<String> labels(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return out;
    }

    private static boolean loaded(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Drawable d = ((ImageView) list.getChildAt(i).findViewById(R.id.iv_pic)).getDrawable();
            if (!(d instanceof BitmapDrawable)) return false;
        }
        return true;
    }

    private static Dialog libDialog() {
        // The isShowing check skips a library dialog that has been dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof DuilianLibraryDialog && d.isShowing()) return d;
        return null;
    }

    private static View lib() {
        Dialog d = libDialog();
        // Null when no library is showing, so callers can test for it.
        return d == null ? null : d.getWindow().getDecorView();
    }

    private static Dialog shareDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ShareDialog && d.isShowing()) return d;
        return null;
    }

    /** The first TextView under v whose text contains s. */
    private static TextView text(View v, String s) {
        // Matches by containment, so "春联七言" finds the label "春联七言联".
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** A library row (the tappable container of its text). */
    private static View row(View lib, String s) {
        // Two parents up from the text is the row's container.
        return (View) text(lib, s).getParent().getParent();
    }

    /** Runs the main looper with its clock moving (the tab opens the library after 150 ms). */
    private static void until(String what, BooleanSupplier condition) {
        // Each poll moves the looper clock 100 ms on top of waitFor's own idle and short sleep,
        // under the same 20 s limit.
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
