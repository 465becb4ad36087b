/*
 * Robolectric tests of ImageCheckBigActivity, reached the way a user gets there: pick a script on
 * MainActivity, search, then tap a glyph in the SearchListActiivty result list. openGlyph() and
 * open() chain these steps using helpers imported from SearchListTest, and wait until the big
 * picture has a bitmap, since loading it is asynchronous. The tests cover the neighbour strip, the
 * grid overlay panel, comparing a camera or picked photo, mirroring, and the VIP-only actions
 * together with their locked state for guests and for users without VIP. @Before resets the
 * consent, the search history and the static WXEntryActivity.code, because these persist across
 * tests in one JVM.
 */
package com.midato.dictionary;

import static com.midato.dictionary.SearchListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.midato.dictionary.util.SpUtil;
import com.midato.dictionary.view.*;
import com.midato.dictionary.view.base.DragImageView;
import com.midato.dictionary.view.frags.*;
import com.midato.dictionary.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import tech.ralmerix.auth.AuthBuildForWX;
import tech.ralmerix.auth.ShareRequest;

/**
 * The glyph detail (ImageCheckBigActivity) opened from a result list, from the launcher against the
 * stand-in server: jobs J17-J21.
 */
public class GlyphDetailTest extends BaseAppTest {

    @Before
    public void freshStart() {
        agreeConsent();
        SpUtil.getInstance().setStringValue("search_records", "");
        // code is a static field, so a value left by an earlier test would otherwise leak into
        // this one.
        WXEntryActivity.code = null;
    }

    /** J17: big picture, calligrapher and character, the strip of the same work; a strip glyph becomes the big picture. */
    @Test
    public void detailShowsGlyphAndNeighbourStrip() throws Exception {
        Activity main = launch().get();
        tapScript(main, R.id.rlv_data, "行书");
        SearchListActiivty list = searchFrom(main, "白日");
        ((TableRow) ((ViewGroup) list.findViewById(R.id.layWd)).getChildAt(0)).getChildAt(1).performClick();
        waitFor("the glyphs of 日", () -> header(list, R.id.tv_pinyin).equals("rì"));
        waitGlyphs(list);
        // Position 1 is the first glyph in the list.
        ImageCheckBigActivity detail = open(list, 1);
        assertEquals("王羲之", text(detail, R.id.tv_name));
        assertEquals("日", text(detail, R.id.tv_zi));

        RecyclerView strip = detail.findViewById(R.id.laySelect);
        waitFor("the strip", () -> strip.getAdapter() != null);
        assertEquals(50, strip.getAdapter().getItemCount()); // the whole work xs-wxz, 日 its second glyph
        assertEquals(View.VISIBLE, detail.findViewById(R.id.laySelectOut).getVisibility());
        Bitmap before = bigPicture(detail);
        // The character label changes at once, but the strip glyph's bitmap loads later, so the
        // wait compares against the old bitmap object by identity.
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("依", text(detail, R.id.tv_zi));
        waitFor("the strip glyph as big picture", () -> bigPicture(detail) != null && bigPicture(detail) != before);
    }

    /** J18: the grid panel offers five grids; one lies over the picture until closed; the panel closes by itself. */
    @Test
    public void gridOverlayOverPictureAndClose() throws Exception {
        ImageCheckBigActivity detail = openGlyph("楷书", "书法");
        View overlay = detail.findViewById(R.id.layGezi);
        // The grid button places a GeziFragment in fragment_menu.
        detail.findViewById(R.id.btnGezi).performClick();
        idle();
        Fragment panel = detail.getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
        assertTrue(panel instanceof GeziFragment);
        panel.getView().findViewById(R.id.btnGezi3).performClick();
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ImageView grid = (ImageView) ((ViewGroup) overlay).getChildAt(0);
        // The third grid choice shows the gezi3 picture over the glyph.
        assertEquals(R.mipmap.gezi3, shadowOf(grid.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnClose).getVisibility());
        // Choosing a grid removes the panel by itself.
        assertNull(detail.getSupportFragmentManager().findFragmentById(R.id.fragment_menu));
        assertNotSame(panel, GeziFragment.getInstance());                        // the closed panel is let go

        detail.findViewById(R.id.btnClose).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        // Closing hides the overlay and also removes the grid view from it.
        assertEquals(0, ((ViewGroup) overlay).getChildCount());

        detail.findViewById(R.id.btnGezi).performClick();
        idle();
        detail.findViewById(R.id.btnGezi).performClick();
        idle();
        // A second tap on btnGezi closes the panel it just opened.
        assertNull(detail.getSupportFragmentManager().findFragmentById(R.id.fragment_menu));
    }

    /** J19: a photo from the camera (after CAMERA is granted; refused, a toast) or the picker lies over the picture, turned and faded by the controls. */
    @Test
    public void compareOwnPhotoFromCameraAndPicker() throws Exception {
        ImageCheckBigActivity detail = openGlyph("隶书", "山");
        ShadowActivity host = shadowOf(detail);
        photoPanelButton(detail, R.id.btnPaizhao);
        String[] camera = {Manifest.permission.CAMERA};
        // The first camera tap only requests CAMERA.
        assertArrayEquals(camera, host.getLastRequestedPermission().requestedPermissions);
        // The result is passed in directly, since no system dialog runs. A refusal shows a toast
        // beginning with 需要相机权限 and starts nothing.
        detail.onRequestPermissionsResult(ImageCheckBigActivity.CAMERA_OK, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("需要相机权限"));
        // The permission is granted before the granted result is reported, so any check the
        // activity makes agrees with the result array.
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        detail.onRequestPermissionsResult(ImageCheckBigActivity.CAMERA_OK, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        Intent shot = host.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri taken = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture intent names an output URI, so the photo's bytes are registered under that
        // URI for the activity to read after the result.
        shadowOf(detail.getContentResolver()).registerInputStream(taken, new ByteArrayInputStream(photo()));
        // The result data is null because the picture is taken from the output URI, not from
        // returned data.
        host.receiveResult(shot, Activity.RESULT_OK, null);

        DragImageView photo = overlaidPhoto(detail);
        SeekBar opacity = detail.findViewById(R.id.skTouming), turn = detail.findViewById(R.id.skXuanzhuan);
        // The opacity bar starts at 179, about 70% of 255.
        assertEquals(179, opacity.getProgress());
        opacity.setProgress(100);
        // The bar's progress is used as the image alpha with no scaling: 100 gives 100.
        assertEquals(100, photo.getImageAlpha());
        turn.setProgress(60);
        assertEquals("15度", text(detail, R.id.txtJiaodu));
        // Progress 60 reads 15度 and turns the photo 15 degrees.
        assertEquals(15f, photo.getRotation(), 0.01);
        detail.findViewById(R.id.btn_xz_right).performClick();
        // Each arrow button turns by 90 degrees: right gives 15 + 90 = 105, and two lefts give 105
        // - 180 = -75.
        assertEquals(105f, photo.getRotation(), 0.01);
        detail.findViewById(R.id.btn_xz_left).performClick();
        detail.findViewById(R.id.btn_xz_left).performClick();
        assertEquals(-75f, photo.getRotation(), 0.01);
        detail.findViewById(R.id.btnClosePhoto).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.layOutPhoto).getVisibility());
        // Closing the photo hides the photo layer and the opacity controls together.
        assertEquals(View.GONE, detail.findViewById(R.id.layTouming).getVisibility());

        photoPanelButton(detail, R.id.btnXuanze);
        Intent pick = host.getNextStartedActivityForResult().intent;
        // The picker uses the system photo picker action.
        assertEquals("android.provider.action.PICK_IMAGES", pick.getAction());
        Uri picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/7");
        shadowOf(detail.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo()));
        // The picker returns its choice as the result's data URI, whose bytes were registered just
        // before.
        host.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // A picked photo replaces the earlier overlay view with a new one.
        assertNotSame(photo, overlaidPhoto(detail));
    }

    /** J20: the mirror button shows for seal scripts and mirrors the picture at each tap; other scripts have none. */
    @Test
    public void mirrorForSealScriptsOnly() throws Exception {
        ImageCheckBigActivity seal = openGlyph("篆书", "山");
        View mirror = seal.findViewById(R.id.btnFanzhuan);
        assertEquals(View.VISIBLE, mirror.getVisibility());
        Bitmap shown = bigPicture(seal);
        mirror.performClick();
        Bitmap mirrored = bigPicture(seal);
        // Mirroring creates a new bitmap with the same width and height instead of changing the
        // view in place.
        assertNotSame(shown, mirrored);
        assertEquals(shown.getWidth(), mirrored.getWidth());
        assertEquals(shown.getHeight(), mirrored.getHeight());

        ImageCheckBigActivity running = openGlyph("行书", "山");
        // The mirror button is hidden for a non-seal script such as 行书.
        assertEquals(View.GONE, running.findViewById(R.id.btnFanzhuan).getVisibility());
    }

    /** J21, VIP: save to the gallery, share to WeChat, favourite on and off (the server's msg), zoom, copybook page. */
    @Test
    public void vipSavesSharesFavouritesZoomsAndOpensCopybook() throws Exception {
        // The nanoTime suffix gives each run its own user name.
        Accounts.login(context(), "t-" + System.nanoTime());
        Accounts.makeVip(context(), 1);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Installing this package makes the WX share option find its target app.
        shadowOf(context().getPackageManager()).installPackage(wechat);
        ImageCheckBigActivity detail = openGlyph("行书", "日");
        // For a VIP user the mask over the buttons is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.layZhezhao).getVisibility());
        assertEquals(R.mipmap.icon_btn_fav_on, shadowOf(detail.findViewById(R.id.btnFav).getBackground()).getCreatedFromResId());

        // The gallery is Robolectric's MediaStore stand-in; the picture's bytes are taken here, as closing its
        // own files needs java.io opened to Robolectric (a JVM flag this build does not set).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The saved picture's row id is predicted as the current row count plus one, which holds
        // only while ids run from 1 without gaps.
        Uri saved = ContentUris.withAppendedId(images, rows(detail, images, null) + 1);
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        shadowOf(detail.getContentResolver()).registerOutputStream(saved, picture);
        detail.findViewById(R.id.tv_save).performClick();
        assertEquals("图片保存成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(picture.size() > 0);
        // IS_PENDING=0 means the insert was completed and its pending flag cleared, not just
        // started.
        assertEquals(1, rows(detail, saved, MediaStore.Images.Media.IS_PENDING + "=0"));

        detail.findViewById(R.id.tv_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.ll_wx_friend).performClick();
        String wanted = "您的好友向您推荐“王羲之”的“日”字";
        // The share runs in the background, so the wait lasts until the recorded share carries the
        // expected description.
        waitFor("the WeChat share", () -> AuthBuildForWX.getLastShare() != null && wanted.equals(AuthBuildForWX.getLastShare().description));
        ShareRequest sent = AuthBuildForWX.getLastShare();
        String big = "https://api.calligraphy-app.example/zi/8/xs-wxz-1-1.jpg";
        // The share page URL is the big image URL and the description joined by plain string
        // concatenation, without URL encoding.
        assertEquals("https://share.example/AppShareImgBig.php?src=" + big + "&name=" + wanted, sent.url);
        // The friend option shares to a chat, not the timeline, and includes a bitmap.
        assertTrue(!sent.toTimeline && sent.bitmap != null);
        waitFor("the share result", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));

        detail.findViewById(R.id.btnFav).performClick();
        waitFor("收藏成功", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        detail.findViewById(R.id.btnFav).performClick();
        // The second tap removes the favourite; both toasts show the text the server returns.
        waitFor("已取消收藏", () -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));

        detail.findViewById(R.id.iv_pic_big).performClick();
        Intent zoom = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), zoom.getComponent().getClassName());
        // Zooming opens ImagePagerActivity with a list of exactly one URL, the big picture.
        assertEquals(List.of(big), zoom.getStringArrayListExtra(ImagePagerActivity.INTENT_IMGURLS));

        detail.findViewById(R.id.btnYuantie).performClick();
        YuantieWebViewActivity page = follow(detail, YuantieWebViewActivity.class);
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        // The copybook URL must carry the work key and page; x and y are any digits, while w and h
        // must be positive with no leading zero.
        assertTrue(url, url.matches("https://copybook\\.calligraphy-app\\.example/view\\.php\\?key=xs-wxz&page=1&x=\\d+&y=\\d+&w=[1-9]\\d*&h=[1-9]\\d*"));
    }

    /** J21 without VIP: the buttons show off and do nothing; the login panel (no user) or the VIP panel (user without VIP) opens. */
    @Test
    public void withoutVipButtonsAreOffAndPanelsOpen() throws Exception {
        ImageCheckBigActivity guest = openGlyph("行书", "日");
        // Without VIP the mask covers the action buttons, and for a guest the VIP button is
        // hidden.
        assertEquals(View.VISIBLE, guest.findViewById(R.id.layZhezhao).getVisibility());
        assertEquals(View.GONE, guest.findViewById(R.id.btnVip).getVisibility());
        Dialog shown = ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        for (int id : new int[]{R.id.tv_save, R.id.tv_share, R.id.btnFav, R.id.btnYuantie, R.id.iv_pic_big}) {
            guest.findViewById(id).performClick();
        }
        idle();
        assertNull(shadowOf(guest).getNextStartedActivity());
        assertSame(shown, ShadowDialog.getLatestDialog());
        // The five taps start no activity, open no new dialog and show no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(R.mipmap.icon_btn_save_short_off, shadowOf(guest.findViewById(R.id.tv_save).getBackground()).getCreatedFromResId());
        guest.findViewById(R.id.btnLogin).performClick();
        idle();
        // For a guest, the login button opens LoginFragment in fragment_content.
        assertTrue(guest.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof LoginFragment);

        Accounts.login(context(), "t-" + System.nanoTime());
        ImageCheckBigActivity member = openGlyph("行书", "日");
        assertEquals(View.GONE, member.findViewById(R.id.btnLogin).getVisibility());
        // A logged-in user without VIP gets no login button and sees the favourite icon in its off
        // state.
        assertEquals(R.mipmap.icon_btn_fav_off, shadowOf(member.findViewById(R.id.btnFav).getBackground()).getCreatedFromResId());
        toasts = ShadowToast.shownToastCount();
        member.findViewById(R.id.btnFav).performClick();
        member.findViewById(R.id.btnVip).performClick();
        idle();
        assertTrue(member.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof VipFragment);
        // The favourite tap again shows no toast, while btnVip opens VipFragment.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    // ===== helpers =====

    /** From the launcher: the script, the text, 查询, then the first glyph of the list, once its picture shows. */
    static ImageCheckBigActivity openGlyph(String script, String text) throws Exception {
        Activity main = launch().get();
        tapScript(main, R.id.rlv_data, script);
        return open(searchFrom(main, text), 1);
    }

    static ImageCheckBigActivity open(SearchListActiivty list, int position) {
        // cell() and follow() come from SearchListTest: the tap starts the detail screen, and
        // follow builds it from that intent.
        cell(list, position).performClick();
        ImageCheckBigActivity detail = follow(list, ImageCheckBigActivity.class);
        // The returned screen already has its bitmap, so the tests can compare pictures right
        // away.
        waitFor("the big picture", () -> bigPicture(detail) != null);
        return detail;
    }

    static Bitmap bigPicture(ImageCheckBigActivity detail) {
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) detail.findViewById(R.id.iv_pic_big)).getDrawable();
        // The cast expects a BitmapDrawable; with no drawable set yet, null is returned, which the
        // waits rely on.
        return shown == null ? null : shown.getBitmap();
    }

    static int rows(Activity activity, Uri uri, String where) {
        // The cursor is closed by try-with-resources; a null where clause counts every row.
        try (Cursor c = activity.getContentResolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    /** Opens the photo panel and taps one of its buttons (camera or picker). */
    static void photoPanelButton(ImageCheckBigActivity detail, int button) {
        detail.findViewById(R.id.btnPhoto).performClick();
        idle();
        Fragment panel = detail.getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
        assertTrue(panel instanceof PaizhaoFragment);
        panel.getView().findViewById(button).performClick();
        // idle() runs the panel's fragment transaction and then whatever the button tap posts.
        idle();
    }

    static DragImageView overlaidPhoto(ImageCheckBigActivity detail) {
        idle();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layOutPhoto).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnClosePhoto).getVisibility());
        // The photo view is the first child of layPhoto; a new photo puts a new view there.
        DragImageView photo = (DragImageView) ((ViewGroup) detail.findViewById(R.id.layPhoto)).getChildAt(0);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        return photo;
    }

    /** A photo of a written character: a dark stroke on white paper, as a camera or the gallery gives it. */
    static byte[] photo() throws Exception {
        // A 600 by 800 white image with a 100 by 600 dark bar, encoded as JPEG through ImageIO so
        // the app decodes it as it would a real photo.
        BufferedImage image = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 800);
        g.setColor(new Color(40, 40, 40));
        g.fillRect(250, 100, 100, 600);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
