/*
 * Robolectric UI tests for the Jizi tab of the launcher. Each test calls open to log in a fresh
 * user, optionally as VIP, install a Glide URL recorder and switch to the tab. It then types into
 * the ShiciFragment's fields, presses its buttons and checks the composed preview, toasts, dialogs
 * and overlay panels. The helpers look up views inside the one shown ShiciFragment, run the main
 * looper after each click, and poll with waitFor until background loading settles. Records saved
 * on the server are read back through blocking V2Api calls. The static fetched set and recorded
 * instance outlive single tests, so open clears the set each time and the loader is registered
 * once per Glide instance.
 */
package com.midato.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.midato.dictionary.utils.SpinnerPair;
import com.midato.dictionary.utils.V2Api;
import com.midato.dictionary.view.frags.ChangeZiFragment;
import com.midato.dictionary.view.frags.LoginFragment;
import com.midato.dictionary.view.frags.ShiciFragment;
import com.midato.dictionary.view.frags.VipFragment;
import com.midato.dictionary.view.sp.SPUser;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * The Jizi tab (ShiciFragment) from the launcher's bottom bar, jobs J22-J28 and J41, against the
 * stand-in server. xxhdpi as on a common phone: at mdpi Robolectric's legacy Bitmap.createBitmap
 * hands back the mutable source for a full-size crop, which newBitmap then recycles.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "xxhdpi")
public class JiziTabTest extends BaseAppTest {
    /**
     * Eight glyphs around one comma, split into lines of 5 and 3. This gives the counts in the
     * notice and in shape(): [2, 0, 3, 0, 5] is a two-glyph inscription, a gap, the 3-glyph line,
     * a gap and the 5-glyph line.
     */
    private static final String BODY = "白日依山尽，黄河流";
    /** Glyph pictures Glide fetched over the network (the memory cache is cleared per test). */
    private static final Set<String> fetched = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * The Glide instance whose registry already has the recording loader prepended, so a test
     * reusing that instance does not stack a second one.
     */
    private static Glide recorded;

    /**
     * The launched activity. It is set by open and used by every view and fragment lookup.
     */
    private FragmentActivity a;
    /**
     * The account id made in open, kept so a test can log the same user back in after logging out.
     */
    private String user;

    // ===== J22 =====

    @Test
    public void writeAndGenerateShowsColumnsRightToLeftAndSavesTheRecord() throws Exception {
        // A VIP login, so 填写完成 also stores the record on the server, which this test reads back.
        open(true, true);
        click(R.id.btnGen);
        // An empty body is refused with a toast, and the preview stays hidden.
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.layImg).getVisibility());
        Thread.sleep(3100); // the button ignores a second press within 3 s

        text(R.id.txtNeirong).setText(BODY);
        text(R.id.txtLuokuan).setText("春之"); // the server has no 之: the app's fallback picture stands in
        // The count is 8, not 9: the comma separates lines and is not counted as a glyph.
        assertEquals("已输入8字，换行用逗号隔开或选择列数", text(R.id.txtNotice).getText().toString());
        // Typed content is persisted at once in the "shici" preferences under "neirong", before
        // any generate.
        assertEquals(BODY, a.getSharedPreferences("shici", 0).getString("neirong", null));
        generate();
        // inscription (2) on the left, then the columns with the first line rightmost
        assertEquals("[2, 0, 3, 0, 5]", shape());
        // With no background chosen, the first paper resource is used.
        assertEquals(R.mipmap.beijing1, paper());
        // After a successful generate the save-picture button becomes pressable.
        assertTrue(view(R.id.btnGenImage).isClickable());
        // The inscription glyph missing on the server was still requested over the network, under
        // this path, and the recorder logged it.
        assertTrue(fetched.contains("https://andapp.app-host.example/image/null.jpg"));

        // The record may appear before its thumbnail and inscription are filled in, so this polls
        // until both are present rather than taking the first answer.
        JSONObject record = waitForRecord(r -> r.getJSONArray("hengpiArray") != null && r.getString("thumbnail").length() > 0);
        assertEquals(BODY, record.getString("shangwd"));
        // The first entry of shangArray holds the first line, and its sc cells, read in order,
        // spell that line's glyphs.
        assertEquals("白日依山尽", texts(record.getJSONArray("shangArray").getJSONObject(0).getJSONArray("sc")));
        assertEquals("春之", texts(record.getJSONArray("hengpiArray")));
        // The thumbnail URL in the record must actually serve bytes, not merely be non-empty.
        try (InputStream in = new URL(record.getString("thumbnail")).openStream()) {
            assertTrue("thumbnail served", in.readAllBytes().length > 0);
        }
    }

    // ===== J23 =====

    @Test
    public void optionsRedrawReflowAndRegenerate() throws Exception {
        // Logged in without VIP: enough to generate and redraw, and nothing here saves a record.
        open(true, false);
        text(R.id.txtNeirong).setText(BODY);
        text(R.id.txtLuokuan).setText("春满");
        generate();
        LinearLayout img = (LinearLayout) view(R.id.layImg);

        select(R.id.spPaddingRight, 13); // 列距 12
        select(R.id.spPaddingBottom, 1); // 字距 0
        // Child 3 is the gap between the two text columns in [2, 0, 3, 0, 5], so its width is the
        // chosen column spacing.
        assertEquals(12, img.getChildAt(3).getLayoutParams().width);
        // Child 4 is the rightmost column (the first line). Its first glyph's bottom padding is
        // the glyph spacing.
        assertEquals(0, ((ViewGroup) img.getChildAt(4)).getChildAt(0).getPaddingBottom());
        // Spinner position 3 picks the third paper resource.
        select(R.id.spBeijing, 3);
        assertEquals(R.mipmap.beijing3, paper());

        select(R.id.spSplitNum, 3); // 3 columns: the text is re-split and the preview re-flows
        assertEquals("白日依，山尽黄，河流", text(R.id.txtNeirong).getText().toString());
        // The re-flow finishes asynchronously, so the test waits until every ImageView has a
        // drawable again. Only then is the new shape stable: [2, 0, 2, 0, 3, 0, 3] is the
        // inscription, 河流, 山尽黄 and 白日依 from left to right.
        waitFor("re-flow", () -> drawn(img));
        assertEquals("[2, 0, 2, 0, 3, 0, 3]", shape());

        // The set is cleared so that only the requests caused by the checkbox are counted.
        fetched.clear();
        click(R.id.cbQudise);
        // 10 = 8 body glyphs + 2 inscription glyphs, each requested again once under /qudise/. The
        // wait also needs the latest dialog to have closed.
        waitFor("the /qudise/ twins", () -> fetched.size() == 10 && !ShadowDialog.getLatestDialog().isShowing());
        for (String url : fetched) assertTrue(url, url.matches("https://[^/]+/qudise/zi/.*\\.png"));

        select(R.id.spFontNeirong, 2); // 楷书
        select(R.id.spFontLuokuan, 5); // 隶书
        assertFalse("saving waits for a new 填写完成", view(R.id.btnGenImage).isClickable());
        // The square-glyph checkbox appears for the 楷书 body font.
        assertEquals(View.VISIBLE, view(R.id.cbSq).getVisibility());
        click(R.id.cbSq);
        // The chooser is a text view that opens a multi-choice dialog listing the calligraphers
        // for the current font.
        click(R.id.spShufajia);
        ShadowAlertDialog names = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, names.getItems().length); // 颜真卿, 欧阳询, 柳公权
        // Index 2 is the third name. Confirming with the positive button applies the choice.
        names.clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The label reports how many calligraphers are picked, not their names.
        assertEquals("已选 1 位书家", text(R.id.spShufajia).getText().toString());
        // Another generate needs the 3 s guard on the button to have passed.
        Thread.sleep(3100);
        fetched.clear();
        generate();
        // All 8 body glyphs come from the square path with the chosen calligrapher's prefix. The 2
        // inscription glyphs come from the inscription font's square path.
        assertEquals(8, count("/qudise/zi/9/sq/ks-lgq-"));
        assertEquals(2, count("/qudise/zi/6/sq/"));

        // Switching to a font without square glyphs both hides and unchecks the box, so the square
        // option cannot linger.
        select(R.id.spFontNeirong, 7); // 魏碑 has no square glyphs
        assertEquals(View.GONE, view(R.id.cbSq).getVisibility());
        assertFalse(((CheckBox) view(R.id.cbSq)).isChecked());
    }

    // ===== J24 =====

    @Test
    public void pinchZoomsDragPansAndResetRestores() throws Exception {
        open(true, false);
        text(R.id.txtNeirong).setText(BODY);
        generate();
        View zoom = view(R.id.zoomView);
        // Two fingers at (300,300) and (400,400) are about 141 px apart. They spread to (200,200)
        // and (500,500), about 424 px apart, a ratio of 3 that the assertion expects as the zoom
        // scale.
        touch(zoom, MotionEvent.ACTION_DOWN, 300, 300);
        // The action is combined with pointer index 1 shifted into place, which marks the second
        // finger going down.
        touch(zoom, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 400, 400);
        touch(zoom, MotionEvent.ACTION_MOVE, 200, 200, 500, 500);
        touch(zoom, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 200, 500, 500);
        touch(zoom, MotionEvent.ACTION_UP, 200, 200);
        assertEquals(3f, zoom.getScaleX(), 0.01f);
        assertEquals(View.VISIBLE, view(R.id.btnZoomReset).getVisibility());
        // While zoomed, the hint is hidden and the reset button is shown instead.
        assertEquals(View.INVISIBLE, view(R.id.txtZoomTip).getVisibility());

        // The drag moves (100,100) to (150,130), that is (50,30) in view coordinates. touch scales
        // that by 3, so the parent sees 150 by 90 and the translation follows by the same amounts.
        float x = zoom.getTranslationX(), y = zoom.getTranslationY();
        touch(zoom, MotionEvent.ACTION_DOWN, 100, 100);
        touch(zoom, MotionEvent.ACTION_MOVE, 150, 130);
        touch(zoom, MotionEvent.ACTION_UP, 150, 130);
        assertEquals(x + 150, zoom.getTranslationX(), 0.5f); // 50 view px at 3x
        assertEquals(y + 90, zoom.getTranslationY(), 0.5f);

        // Reset restores scale 1 and zero translation, and swaps the reset button back for the
        // hint.
        click(R.id.btnZoomReset);
        assertEquals(1f, zoom.getScaleX(), 0f);
        assertEquals(0f, zoom.getTranslationX(), 0f);
        assertEquals(View.GONE, view(R.id.btnZoomReset).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.txtZoomTip).getVisibility());
    }

    @Test
    public void aZoomedDragPastTheEdgeScrollsWithTheFingerAndANewLayoutDropsTheZoom() throws Exception {
        open(true, false);
        text(R.id.txtNeirong).setText(BODY);
        generate();
        // page is the ScrollView's only child. Touches sent to it arrive in page coordinates.
        View zoom = view(R.id.zoomView), page = ((ViewGroup) view(R.id.scroll)).getChildAt(0);
        int[] z = new int[2], p = new int[2];
        zoom.getLocationInWindow(z);
        page.getLocationInWindow(p);
        int top = z[1] - p[1]; // the preview's top on the page
        // The same 3x pinch as in the previous test.
        touch(zoom, MotionEvent.ACTION_DOWN, 300, 300);
        touch(zoom, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 400, 400);
        touch(zoom, MotionEvent.ACTION_MOVE, 200, 200, 500, 500);
        touch(zoom, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 200, 500, 500);
        touch(zoom, MotionEvent.ACTION_UP, 200, 200);
        assertEquals(View.VISIBLE, view(R.id.btnZoomReset).getVisibility());

        view(R.id.scroll).scrollTo(0, top / 2); // the preview's upper part in sight
        idle();
        // A finger on the screen: the page sits at 0, 0 in the ScrollView, which adds its scroll.
        float y = top / 2 + 20, edge = -zoom.getTranslationY(); // how far the content can follow down
        // The page has scale 1 and no translation, so touch passes these coordinates through
        // unchanged to the ScrollView.
        touch(page, MotionEvent.ACTION_DOWN, 300, y);
        // The first `edge` pixels pull the zoomed content down until its translation reaches 0.
        // The remaining 100 are handed to the ScrollView, which scrolls up by that much.
        touch(page, MotionEvent.ACTION_MOVE, 300, y + edge + 100); // the last 100 scroll the page
        assertEquals(0f, zoom.getTranslationY(), 0.5f);
        assertEquals(top / 2 - 100, view(R.id.scroll).getScrollY());
        // Once the content sits at its edge, each further pixel scrolls the page: 10 more give
        // top/2 - 110.
        touch(page, MotionEvent.ACTION_MOVE, 300, y + edge + 110);
        touch(page, MotionEvent.ACTION_UP, 300, y + edge + 110);
        assertEquals(0f, zoom.getTranslationY(), 0.5f);
        assertEquals(top / 2 - 110, view(R.id.scroll).getScrollY());

        Thread.sleep(3100);
        generate(); // a new layout starts unzoomed
        assertEquals(1f, zoom.getScaleX(), 0f);
        assertEquals(View.GONE, view(R.id.btnZoomReset).getVisibility());
    }

    // ===== J25 =====

    @Test
    public void tappingAGlyphOffersItsAlternativesAndTheChoiceIsKept() throws Exception {
        // A VIP user, so the final generate stores a record whose src fields can be checked.
        open(true, true);
        text(R.id.txtNeirong).setText(BODY);
        generate();
        ViewGroup first = (ViewGroup) ((ViewGroup) view(R.id.layImg)).getChildAt(2); // 白日依山尽
        // The current bitmap is kept so the test can later detect by reference that the glyph was
        // replaced.
        Bitmap before = bitmap(first.getChildAt(1));
        Glide.with(a).pauseRequests(); // the panel's pictures are held back, as on a slow line
        tapGlyph(first.getChildAt(1)); // 日
        // Tapping a glyph opens the ChangeZiFragment panel as the one shown instance.
        View panel = single(ChangeZiFragment.class).getView();
        RecyclerView list = panel.findViewById(R.id.rcl_list);
        waitFor("the alternatives", () -> names(list).equals("[王羲之, 米芾, 苏轼]"));
        list.getChildAt(2).performClick(); // 苏轼 before its picture has arrived: nothing yet
        // The panel stays open, because a choice without its picture is not accepted.
        assertEquals(1, fragments(ChangeZiFragment.class).size());
        Glide.with(a).resumeRequests();
        // The test waits until every visible alternative cell has a BitmapDrawable.
        waitFor("their pictures", () -> !pictures(list).contains(null));
        // The 行书 pictures are kept to show later that late 楷书 results did not overwrite them.
        List<Bitmap> xingshu = pictures(list);

        Glide.with(a).pauseRequests();
        // The panel has its own font spinner. Changing it reloads the list of alternatives.
        select((Spinner) panel.findViewById(R.id.spFontSelect), 2); // its own font spinner: 楷书
        waitFor("楷书 alternatives", () -> names(list).equals("[颜真卿, 欧阳询, 柳公权]"));
        select((Spinner) panel.findViewById(R.id.spFontSelect), 1);
        waitFor("行书 again", () -> names(list).equals("[王羲之, 米芾, 苏轼]"));
        Glide.with(a).resumeRequests(); // the 楷书 pictures asked for meanwhile must not land on these cells
        // The wait gives the resumed 楷书 requests time to finish before the cells are compared.
        Thread.sleep(1500);
        idle();
        assertEquals(xingshu, pictures(list));
        // Picking an alternative whose picture has loaded closes the panel and swaps the glyph in
        // the preview.
        list.getChildAt(1).performClick(); // 米芾
        idle();
        assertTrue(fragments(ChangeZiFragment.class).isEmpty());
        waitFor("the new glyph", () -> bitmap(first.getChildAt(1)) != before);
        // A different height-to-width ratio (beyond 0.001) shows that a different picture is in
        // place, not just a redraw of the old one.
        assertNotEquals(before.getHeight() * 1f / before.getWidth(),
                bitmap(first.getChildAt(1)).getHeight() * 1f / bitmap(first.getChildAt(1)).getWidth(), 0.001f);

        // The column is looked up again, since the preview may have been rebuilt. Tapping its
        // first glyph opens the panel a second time.
        tapGlyph(((ViewGroup) ((ViewGroup) view(R.id.layImg)).getChildAt(2)).getChildAt(0));
        // Closing without a choice must also remove the panel.
        single(ChangeZiFragment.class).getView().findViewById(R.id.btnClose).performClick(); // 关闭
        idle();
        assertTrue(fragments(ChangeZiFragment.class).isEmpty());

        Thread.sleep(3100);
        generate(); // the replacement survives a new 填写完成 (the saved record shows what was composed)
        // The first line's second cell (日) must now point at the picked alternative's picture,
        // whose path contains /xs-mf-.
        waitForRecord(r -> r.getJSONArray("shangArray").getJSONObject(0).getJSONArray("sc")
                .getJSONObject(1).getString("src").contains("/xs-mf-"));
    }

    @Test
    public void theSavedPictureComposesTheInscriptionAtItsOwnWidth() throws Exception {
        // A non-VIP login is enough for a free save.
        open(true, false);
        text(R.id.txtNeirong).setText(BODY);
        text(R.id.txtLuokuan).setText("春满");
        generate(); // the dp layout fits the screen
        // Saving to the gallery requires mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The picture written for the first inserted image, id 1, lands in the saved buffer so its
        // size can be decoded.
        shadowOf(a.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        // Save presses within 1 s are ignored, so this waits just past that.
        Thread.sleep(1100);
        click(R.id.btnGenImage);
        // The expected width is 10 + 40 + 5 + 2 * 125 + 10 = 315 px. The inscription is laid out
        // at its own width, not at the width of a text column.
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
        // margin 10, the inscription at a third of the 120 px columns, two columns, each with its gap of 5, margin
        assertEquals(10 + 40 + 5 + 2 * (120 + 5) + 10, ImageIO.read(new ByteArrayInputStream(saved.toByteArray())).getWidth());
    }

    // ===== J26 =====

    @Test
    public void twoFreeSavesADayThenOnlyForVip() throws Exception {
        // A logged-in user without VIP: two free saves, then the VIP panel.
        open(true, false);
        text(R.id.txtNeirong).setText(BODY);
        generate();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<ByteArrayOutputStream> gallery = new ArrayList<>();
        // Three buffers are registered for ids 1 to 3, one for each save that may happen.
        for (int i = 1; i <= 3; i++) {
            gallery.add(new ByteArrayOutputStream());
            shadowOf(a.getContentResolver()).registerOutputStream(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i), gallery.get(i - 1));
        }
        for (int i = 0; i < 2; i++) {
            Thread.sleep(1100); // presses within 1 s are ignored
            click(R.id.btnGenImage);
            assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
            byte[] jpeg = gallery.get(i).toByteArray();
            // The start bytes FF D8 and more than 100 bytes show that a real JPEG was written, not
            // an empty stream.
            assertTrue(jpeg.length > 100 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
        }
        // The first insert must target the app's own folder under Pictures.
        assertEquals("Pictures/midatoDictionary", shadowOf(a.getContentResolver()).getInsertStatements()
                .get(0).getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));

        Thread.sleep(1100);
        click(R.id.btnGenImage); // the third needs VIP
        VipFragment vip = single(VipFragment.class);
        // Only two inserts were made, so the refused third press wrote nothing.
        assertEquals(2, shadowOf(a.getContentResolver()).getInsertStatements().size());
        vip.getView().findViewById(R.id.btnClose).performClick();
        idle();

        SPUser.setLoginUser(context(), null); // logged out in the personal centre, back to the tab
        // Switching away and back makes the tab pick up the changed login state.
        tab(R.id.layMenuFind);
        tab(R.id.layMenuJizi);
        Thread.sleep(1100);
        click(R.id.btnGenImage); // without a login: the login panel
        single(LoginFragment.class).getView().findViewById(R.id.btnClose).performClick();
        idle();
        // With no login, closing the login panel still leaves the insert count at two.
        assertEquals(2, shadowOf(a.getContentResolver()).getInsertStatements().size());

        // The same user logs back in, now with VIP, so the daily limit no longer applies.
        Accounts.login(context(), user);
        Accounts.makeVip(context(), 1);
        tab(R.id.layMenuFind);
        tab(R.id.layMenuJizi);
        Thread.sleep(1100);
        click(R.id.btnGenImage);
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
        // The third buffer now holds the picture, which shows that the VIP save went through.
        assertTrue(gallery.get(2).size() > 100);
    }

    // ===== J27 =====

    @Test
    public void vipRecordsSaveListEditDeleteAndNew() throws Exception {
        open(true, true);
        // A non-default background and font are chosen so that editing can show they were
        // restored.
        select(R.id.spBeijing, 3);
        select(R.id.spFontNeirong, 2); // 楷书
        text(R.id.txtNeirong).setText(BODY);
        text(R.id.txtLuokuan).setText("春满");
        generate();
        waitForRecord(r -> r.getString("thumbnail").length() > 0); // 填写完成 saved it (thumbnail, then record)
        Thread.sleep(500); // a user's pause: the app has taken in the record's id
        click(R.id.btnSaveZoom); // 保存编辑
        // The success toast comes after a server round trip, so the test polls for it.
        waitFor("保存成功", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));

        RecyclerView list = (RecyclerView) view(R.id.rclRecordList);
        click(R.id.btnNewJizi); // blank form, history grid
        assertEquals("", text(R.id.txtNeirong).getText().toString());
        assertEquals(View.GONE, view(R.id.layImg).getVisibility());
        // A new form resets both spinners to position 0, not only the text.
        assertEquals(0, ((Spinner) view(R.id.spBeijing)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) view(R.id.spFontNeirong)).getSelectedItemPosition());
        // The grid fills from the server asynchronously. The test waits for one row and a visible
        // history section.
        waitFor("the history grid", () -> list.getChildCount() == 1 && view(R.id.laylishi).getVisibility() == View.VISIBLE);
        // The first save and the 保存编辑 save together must leave exactly one record on the server.
        assertEquals(1, records().size());

        list.getChildAt(0).findViewById(R.id.btnEdit).performClick(); // 编辑
        waitFor("the record redrawn", () -> text(R.id.txtNeirong).getText().toString().equals(BODY) && shown(view(R.id.layImg)));
        assertEquals("春满", text(R.id.txtLuokuan).getText().toString());
        // The spinners are restored by key from the record: "9" for the body font chosen as 楷书,
        // "3" for the background.
        assertEquals("9", key(R.id.spFontNeirong));
        assertEquals("3", key(R.id.spBeijing));
        assertEquals(R.mipmap.beijing3, paper());
        assertEquals("[2, 0, 3, 0, 5]", shape());
        // The test gives the redrawn form a second of looper time before leaving it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        click(R.id.btnNewJizi);
        waitFor("the history grid", () -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick(); // 删除 asks first
        Dialog ask = ShadowDialog.getLatestDialog();
        // The dialog's message is found by collecting all text under its decor view.
        assertTrue(texts(ask.getWindow().getDecorView()).contains("确定要删除吗？"));
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the last record empties the adapter and hides the history section.
        waitFor("an empty history", () -> list.getAdapter().getItemCount() == 0 && view(R.id.laylishi).getVisibility() == View.GONE);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // The server list is read again to make sure the record is gone there too.
        assertEquals(0, records().size());
    }

    // ===== J28 =====

    @Test
    public void backWhileAPreviewShowsAsksBeforeLeavingTheEdit() throws Exception {
        open(true, false);
        back(); // nothing generated: the usual press-again-to-exit
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        text(R.id.txtNeirong).setText(BODY);
        generate();

        // With a preview shown, back asks for confirmation instead of counting toward exit.
        back();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains("确认要退出编辑吗？"));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 否: stay
        idle();
        // Answering 否 keeps the preview as it was.
        assertEquals(View.VISIBLE, view(R.id.layImg).getVisibility());

        back();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming clears the form and hides the preview. The activity itself keeps running.
        assertEquals(View.GONE, view(R.id.layImg).getVisibility());
        assertEquals("", text(R.id.txtNeirong).getText().toString());
        assertFalse(a.isFinishing());
    }

    // ===== J41 (and J22's login check) =====

    @Test
    public void loginAndVipPanelsOpenFromTheTabAndCloseBackToIt() throws Exception {
        // No login and no VIP: the tab must still open and offer the login panel.
        open(false, false);
        click(R.id.btnLogin); // 登录
        single(LoginFragment.class).getView().findViewById(R.id.btnClose).performClick();
        idle();
        // Closing the panel removes it and shows the form again.
        assertTrue(fragments(LoginFragment.class).isEmpty());
        assertTrue(view(R.id.txtNeirong).isShown());

        text(R.id.txtNeirong).setText(BODY);
        click(R.id.btnGen); // generating needs a login
        single(LoginFragment.class).getView().findViewById(R.id.btnClose).performClick();
        idle();
        // With the login refused, nothing is composed.
        assertEquals(View.GONE, view(R.id.layImg).getVisibility());

        Accounts.login(context(), "t-" + System.nanoTime()); // logged in elsewhere, back to the tab
        tab(R.id.layMenuFind);
        tab(R.id.layMenuJizi);
        // The 开通会员 button is shown once a user is logged in.
        assertEquals(View.VISIBLE, view(R.id.btnVip).getVisibility());
        click(R.id.btnVip); // 开通会员
        single(VipFragment.class).getView().findViewById(R.id.btnClose).performClick();
        idle();
        assertTrue(fragments(VipFragment.class).isEmpty());
        assertTrue(view(R.id.txtNeirong).isShown());
    }

    // ===== helpers =====

    /** The launcher, a user (none, logged in, or VIP) and the Jizi tab from the bottom bar. */
    private void open(boolean login, boolean vip) throws Exception {
        // A fresh user per test, made from nanoTime, so each test starts with its own empty server
        // history.
        agreeConsent();
        user = "t-" + System.nanoTime();
        if (login) Accounts.login(context(), user);
        if (vip) Accounts.makeVip(context(), 1);
        // The recorder is installed before launch so the first glyph loads are already logged.
        recordGlideFetches();
        a = (FragmentActivity) launch().get();
        tab(R.id.layMenuJizi);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a user's pause: the spinners settle
    }

    private void tab(int id) {
        // Clicking a bottom-bar item and running the looper lets the fragment switch finish before
        // the next lookup.
        a.findViewById(id).performClick();
        idle();
    }

    private void recordGlideFetches() {
        // The memory cache is cleared so every glyph is fetched again and passes through the
        // recorder.
        Glide glide = Glide.get(context());
        glide.clearMemory();
        fetched.clear();
        // Glide.get gives the same instance while it lives, and prepending again would put a
        // second recorder in front.
        if (glide == recorded) return;
        recorded = glide;
        // Prepending puts this loader ahead of the default one for GlideUrl to InputStream.
        glide.getRegistry().prepend(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factory) {
                HttpGlideUrlLoader http = new HttpGlideUrlLoader();
                return new ModelLoader<GlideUrl, InputStream>() {
                    @Override
                    public LoadData<InputStream> buildLoadData(GlideUrl url, int w, int h, Options options) {
                        // Every URL is logged and the load is then handed to the standard HTTP
                        // loader, so pictures still arrive over the network.
                        fetched.add(url.toStringUrl());
                        return http.buildLoadData(url, w, h, options);
                    }

                    @Override
                    public boolean handles(GlideUrl url) {
                        // Returning true claims every GlideUrl, so no fetch bypasses the log.
                        return true;
                    }
                };
            }

            // Nothing to release: the loader holds no resources of its own.
            @Override
            public void teardown() {
            }
        });
    }

    private void generate() {
        // The wait ends when the preview is visible, has children, every ImageView in it has a
        // drawable, and the latest dialog has closed.
        click(R.id.btnGen);
        View img = view(R.id.layImg);
        waitFor("the composed preview", () -> shown(img) && !ShadowDialog.getLatestDialog().isShowing());
    }

    private View view(int id) {
        // single asserts on every lookup that exactly one ShiciFragment is added and shown.
        return single(ShiciFragment.class).getView().findViewById(id);
    }

    private TextView text(int id) {
        return (TextView) view(id);
    }

    private void click(int id) {
        // The main looper runs after the click so that posted work and listeners finish before the
        // next assertion.
        view(id).performClick();
        idle();
    }

    private void select(int id, int position) {
        select((Spinner) view(id), position);
    }

    private void select(Spinner spinner, int position) {
        // 200 ms of looper time lets the selection callback and the redraw it posts run.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private String key(int id) {
        // The spinner items are SpinnerPair values, and the key is the value the record stores.
        return ((SpinnerPair) ((Spinner) view(id)).getSelectedItem()).getKey();
    }

    private void back() {
        // Only the down event is sent, which is enough for the activity's back handling here.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private int paper() {
        // The Robolectric shadow of the background bitmap reports which resource it was decoded
        // from.
        return shadowOf(((BitmapDrawable) view(R.id.layImg).getBackground()).getBitmap()).getCreatedFromResId();
    }

    /** Glyph count of each child of the preview, left to right (gaps count 0). */
    private String shape() {
        ViewGroup img = (ViewGroup) view(R.id.layImg);
        List<Integer> out = new ArrayList<>();
        // Each child is counted recursively, so a column group counts its ImageViews and a plain
        // gap view counts 0.
        for (int i = 0; i < img.getChildCount(); i++) out.add(glyphs(img.getChildAt(i)));
        return out.toString();
    }

    private static int glyphs(View v) {
        // Any ImageView counts as one glyph, a group sums its children, and any other view is 0.
        if (v instanceof ImageView) return 1;
        int n = 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += glyphs(((ViewGroup) v).getChildAt(i));
        return n;
    }

    private static boolean shown(View preview) {
        // The preview counts as shown only once it is visible, non-empty and every glyph has a
        // picture.
        return preview.getVisibility() == View.VISIBLE && ((ViewGroup) preview).getChildCount() > 0 && drawn(preview);
    }

    private static boolean drawn(View v) {
        // An empty group or a non-image view counts as drawn, so only ImageViews can hold the wait
        // back.
        if (v instanceof ImageView) return ((ImageView) v).getDrawable() != null;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (!drawn(((ViewGroup) v).getChildAt(i))) return false;
        return true;
    }

    private static Bitmap bitmap(View v) {
        // The result is null when there is no drawable or it is not a BitmapDrawable, which lets
        // pictures() show cells still waiting.
        return ((ImageView) v).getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap() : null;
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        // Each child's text is followed by '|', so contains() finds a message anywhere in a
        // dialog.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i))).append('|');
        return b.toString();
    }

    private static String texts(JSONArray cells) {
        StringBuilder b = new StringBuilder();
        // The "text" of each cell is joined in order without separators, giving the line as
        // written.
        for (int i = 0; i < cells.size(); i++) b.append(cells.getJSONObject(i).getString("text"));
        return b.toString();
    }

    private static String names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Only rows currently attached to the RecyclerView are read, in display order.
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        return out.toString();
    }

    private static List<Bitmap> pictures(RecyclerView list) {
        List<Bitmap> out = new ArrayList<>();
        // Null entries mark cells whose picture has not arrived.
        for (int i = 0; i < list.getChildCount(); i++) out.add(bitmap(list.getChildAt(i).findViewById(R.id.iv_pic)));
        return out;
    }

    private long count(String part) {
        // Iterating a synchronized set needs its lock, because Glide threads may add URLs
        // meanwhile.
        synchronized (fetched) {
            return fetched.stream().filter(u -> u.contains(part)).count();
        }
    }

    private <T extends Fragment> List<T> fragments(Class<T> type) {
        List<T> out = new ArrayList<>();
        // Only fragments still added count, so a closed panel leaves the list even if the manager
        // still holds it.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f) && f.isAdded()) out.add(type.cast(f));
        return out;
    }

    private <T extends Fragment> T single(Class<T> type) {
        List<T> found = fragments(type);
        // The test fails unless exactly one is found and its view is on screen.
        assertEquals(type.getSimpleName() + " shown", 1, found.size());
        assertTrue(found.get(0).getView().isShown());
        return found.get(0);
    }

    /** A finger down and up on a glyph, delivered through the preview's parent as the window would. */
    private void tapGlyph(View glyph) {
        View zoom = view(R.id.zoomView);
        int[] g = new int[2], z = new int[2];
        glyph.getLocationInWindow(g);
        zoom.getLocationInWindow(z);
        // The glyph's centre, relative to the zoom view's window position. touch then maps it into
        // the parent's coordinates.
        float x = g[0] - z[0] + glyph.getWidth() / 2f, y = g[1] - z[1] + glyph.getHeight() / 2f;
        touch(zoom, MotionEvent.ACTION_DOWN, x, y);
        touch(zoom, MotionEvent.ACTION_UP, x, y);
    }

    /** One touch event with a pointer per (x, y) pair, in the view's own coordinates, sent through its parent. */
    private void touch(View target, int action, float... xy) {
        // Each x, y pair is one pointer, with pointer ids 0, 1, … in order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // View coordinates become parent coordinates as left + translation + x * scale. At
            // scale 3, a 50 px move in the view is 150 px for the parent.
            coords[i].x = target.getLeft() + target.getTranslationX() + xy[2 * i] * target.getScaleX();
            coords[i].y = target.getTop() + target.getTranslationY() + xy[2 * i + 1] * target.getScaleY();
        }
        // Down time and event time are both now, as for a freshly started gesture.
        long t = SystemClock.uptimeMillis();
        ((View) target.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The looper runs so that any handling posted by the touch takes effect before the
        // assertions.
        idle();
    }

    /**
     * A condition on a fetched record. waitForRecord keeps polling until it holds.
     */
    private interface Check {
        boolean holds(JSONObject record);
    }

    /** The user's latest record on the server once it satisfies the check. */
    private JSONObject waitForRecord(Check check) {
        AtomicReference<JSONObject> found = new AtomicReference<>();
        waitFor("the saved record", () -> {
            try {
                // The first entry of record_list is taken as the latest. Its full record is then
                // fetched by id.
                JSONArray list = records();
                if (list.isEmpty()) return false;
                JSONObject id = new JSONObject();
                id.put("id", list.getJSONObject(0).get("id"));
                JSONObject record = v2("record_info", id).getJSONObject("data").getJSONObject("record");
                // The last record fetched is stored on every poll, so the caller gets the one that
                // passed the check.
                found.set(record);
                return check.holds(record);
            } catch (Exception e) {
                // A server failure becomes an assertion error and ends the wait at once instead of
                // polling on.
                throw new AssertionError(e);
            }
        });
        return found.get();
    }

    private static JSONArray records() {
        try {
            // An empty body asks for the logged-in user's list, read from data.list of the answer.
            return v2("record_list", null).getJSONObject("data").getJSONArray("list");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject v2(String action, JSONObject body) throws Exception {
        // The request runs asynchronously. A latch of 1 blocks until either callback fires.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        V2Api.post(context(), action, body == null ? new JSONObject() : body, new V2Api.V2Callback() {
            @Override public void onOk(JSONObject resp) { answer.set(resp); done.countDown(); }
            // A failure releases the latch without an answer, which the null check below reports
            // as refused.
            @Override public void onFail(JSONObject resp, String msg) { done.countDown(); }
        });
        // The wait is capped at 20 s, so a silent server fails the test instead of hanging it.
        assertTrue("no answer from the server", done.await(20, TimeUnit.SECONDS));
        if (answer.get() == null) throw new AssertionError(action + " refused");
        return answer.get();
    }
}
