/*
 * Drives the Find screen and the result list activity through Robolectric. Each test launches the
 * main activity, taps script cells and fills the search box, then follows the started intent into
 * a SearchListActiivty. It then checks the grid adapter's data, the header row, the character
 * strip, the history panel and the alert dialogs. Static helpers cover the shared steps:
 * searchFrom chains text entry, follow and waitGlyphs, while cell and header scroll the grid
 * before asking for a view holder. Asynchronous results are awaited with waitFor and layout
 * settles through idle, both from BaseAppTest.
 */
package com.midato.dictionary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.midato.dictionary.model.entity.DataItemList;
import com.midato.dictionary.util.SpUtil;
import com.midato.dictionary.view.SearchListActiivty;
import com.midato.dictionary.view.WebViewActivity;
import com.midato.dictionary.view.sp.SPUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.util.ArrayList;
import java.util.List;

/**
 * The Find tab's calligrapher choice and the result list (SearchListActiivty), from the launcher
 * against the stand-in server: jobs J4 and J12-J16. The helpers are also used by GlyphDetailTest.
 */
public class SearchListTest extends BaseAppTest {

    @Before
    public void freshStart() {
        agreeConsent();
        // SpUtil keeps one preferences object for the whole JVM: start each test without history or columns.
        SpUtil.getInstance().setStringValue("search_records", "");
        SpUtil.getInstance().setStringValue("lieshu", "");
    }

    /** J4: options of the ticked script, tick order kept per script, chips, and those calligraphers first in the list. */
    @Test
    public void preferredCalligraphersOnFindTabLeadTheResults() throws Exception {
        Activity main = launch().get();
        tapScript(main, R.id.rlv_data, "砖瓦");
        View picker = main.findViewById(R.id.spShufajia);
        picker.performClick();
        // A null argument means any showing alert dialog qualifies, because the latest dialog can
        // never equal null.
        AlertDialog dialog = dialogAfter(null);
        assertEquals(List.of("汉砖文", "秦汉瓦当"), options(dialog));
        // Ticking index 1 before index 0 reverses the option order: options are [汉砖文, 秦汉瓦当], so
        // the chips must come out [秦汉瓦当, 汉砖文], which shows the chips follow tick order.
        tick(dialog, 1);
        tick(dialog, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("已选 2 位书家", text(main, R.id.spShufajia));
        assertEquals(List.of("秦汉瓦当", "汉砖文"), texts(main.findViewById(R.id.laySfjSelected)));

        // Switching to another script resets the label and chips; switching back restores the same
        // two chips in the same order, so the selection is kept per script.
        tapScript(main, R.id.rlv_data, "行书");
        assertEquals("优先书家", text(main, R.id.spShufajia));
        assertEquals(List.of(), texts(main.findViewById(R.id.laySfjSelected)));
        tapScript(main, R.id.rlv_data, "砖瓦");
        assertEquals(List.of("秦汉瓦当", "汉砖文"), texts(main.findViewById(R.id.laySfjSelected)));

        SearchListActiivty list = searchFrom(main, "山河");
        assertEquals("已选 2 位书家", text(list, R.id.spShufajia));
        // The two-character search returns four entries, and both of 秦汉瓦当's come before both of
        // 汉砖文's, matching the tick order.
        assertEquals(List.of("秦汉瓦当", "秦汉瓦当", "汉砖文", "汉砖文"), names(list));

        picker.performClick();
        // Passing the first dialog makes the helper wait for a newly shown one instead of
        // returning the stale instance.
        AlertDialog again = dialogAfter(dialog);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();          // reopened and done: the order stays
        idle();
        assertEquals(List.of("秦汉瓦当", "汉砖文"), texts(main.findViewById(R.id.laySfjSelected)));

        picker.performClick();
        dialogAfter(again).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 清空
        idle();
        assertEquals("优先书家", text(main, R.id.spShufajia));
        assertEquals(List.of(), texts(main.findViewById(R.id.laySfjSelected)));
    }

    /** J12: pinyin and 说文 header, every glyph with picture and calligrapher in the chosen column count, the ad footer. */
    @Test
    public void resultListShowsHeaderGlyphsInChosenColumnsAndAd() throws Exception {
        Activity main = launch().get();
        ((EditText) main.findViewById(R.id.etn_content)).setText("");
        main.findViewById(R.id.tv_check_result).performClick();
        assertEquals("请输入汉字", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        Spinner columns = main.findViewById(R.id.spLieshu);
        // Index 1 is the spinner's second entry, "2", which later becomes the grid's span count.
        columns.setSelection(1);
        idle();
        assertEquals("2", columns.getSelectedItem());
        tapScript(main, R.id.rlv_data, "楷书");
        SearchListActiivty list = searchFrom(main, "黄河");

        assertEquals("huáng", header(list, R.id.tv_pinyin));
        assertEquals("像金子或向日葵花的颜色。", header(list, R.id.tv_info));
        assertEquals(List.of("颜真卿", "欧阳询", "柳公权"), names(list));
        RecyclerView grid = list.findViewById(R.id.rcl_list);
        assertEquals(2, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Glyph cells start at adapter position 1 because position 0 is the header, so cell i is
        // compared with names index i - 1.
        for (int i = 1; i <= 3; i++) {
            View cell = cell(list, i);
            assertNotNull(((ImageView) cell.findViewById(R.id.iv_pic)).getDrawable());
            assertEquals(names(list).get(i - 1), ((TextView) cell.findViewById(R.id.tv_name)).getText().toString());
        }
        // With three glyphs at positions 1 to 3, position 4 is the footer that holds the ad image.
        ImageView ad = cell(list, 4).findViewById(R.id.ad_img);
        // The ad picture arrives later than the glyph pictures that searchFrom already waited for,
        // so it needs its own wait.
        waitFor("the ad picture", () -> ad.getDrawable() != null);
    }

    /** J13: one strip cell per character (nine on a phone), tapping one reloads the grid for it; one character gets no strip. */
    @Test
    public void characterStripReloadsGridForTappedCharacter() throws Exception {
        Activity main = launch().get();
        tapScript(main, R.id.rlv_data, "草书");
        SearchListActiivty list = searchFrom(main, "春山");
        TableLayout strip = list.findViewById(R.id.layWd);
        TableRow row = (TableRow) strip.getChildAt(0);
        // Children 0 and 1 stand for 春 and 山; child 1 is an ImageView while child 2 is not, so the
        // cells past the query's characters are a different kind of view.
        assertEquals(9, row.getChildCount());
        assertTrue(row.getChildAt(1) instanceof ImageView);
        assertFalse(row.getChildAt(2) instanceof ImageView);
        // The highlight colour of the current cell, 0, is kept to check that the highlight moves
        // after the tap.
        int selected = ((ColorDrawable) row.getChildAt(0).getBackground()).getColor();

        row.getChildAt(1).performClick();
        // The header is polled because the reload is asynchronous; waitGlyphs then follows, since
        // the header can update before the pictures load.
        waitFor("the grid of 山", () -> header(list, R.id.tv_pinyin).equals("shān"));
        waitGlyphs(list);
        assertEquals(List.of("怀素", "怀素", "张旭", "张旭"), names(list));
        assertEquals(selected, ((ColorDrawable) row.getChildAt(1).getBackground()).getColor());
        assertFalse(selected == ((ColorDrawable) row.getChildAt(0).getBackground()).getColor());

        ((EditText) list.findViewById(R.id.etn_content)).setText("春");
        list.findViewById(R.id.tv_check_result).performClick();
        waitFor("the grid of 春", () -> header(list, R.id.tv_pinyin).equals("chūn"));
        // A one-character search leaves the strip with no rows at all.
        assertEquals(0, strip.getChildCount());
    }

    /** J14: another script on the list reloads the same character in it; with a blank input it asks for a character. */
    @Test
    public void switchingScriptReloadsSameCharacter() throws Exception {
        Activity main = launch().get();
        tapScript(main, R.id.rlv_data, "行书");
        SearchListActiivty list = searchFrom(main, "月人");
        assertEquals(List.of("王羲之", "米芾", "苏轼"), names(list));

        // rcl_data is the list activity's own script grid, as opposed to rlv_data on the main
        // activity.
        tapScript(list, R.id.rcl_data, "隶书");
        waitFor("the glyphs in 隶书", () -> names(list).equals(List.of("邓石如", "伊秉绶")));
        assertEquals("yuè", header(list, R.id.tv_pinyin));
        // The chosen script is also stored through SPUser, not only shown as ticked.
        assertEquals("隶书", SPUser.getUserFont(list));
        assertTrue(ticked(list, "隶书") && !ticked(list, "行书"));

        ((EditText) list.findViewById(R.id.etn_content)).setText("");
        tapScript(list, R.id.rcl_data, "楷书");
        assertEquals("请输入汉字", ShadowToast.getTextOfLatestToast());
        assertTrue(ticked(list, "隶书"));
    }

    /** J15: the list's own search box and history panel, and its calligrapher picker; a blank search is refused. */
    @Test
    public void listReSearchHistoryAndCalligraphers() throws Exception {
        Activity main = launch().get();
        tapScript(main, R.id.rlv_data, "隶书");
        SearchListActiivty list = searchFrom(main, "海");
        EditText input = list.findViewById(R.id.etn_content);
        input.setText("门");
        list.findViewById(R.id.tv_check_result).performClick();
        waitFor("the grid of 门", () -> header(list, R.id.tv_pinyin).equals("mén"));
        // Stored history is a JSON array with the newest query first: 门 was searched after 海.
        assertEquals("[\"门\",\"海\"]", SpUtil.getInstance().getStringValue("search_records"));

        // Emptying the input is what brings up the history panel; idle lets that change lay out.
        input.setText("");
        idle();
        View panel = list.findViewById(R.id.sl_history);
        RecyclerView history = list.findViewById(R.id.rv_history);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(List.of("门", "海"), texts(history));
        // Row 1 is 海; tapping it copies the text into the box and hides the panel.
        history.getChildAt(1).performClick();
        assertEquals("海", input.getText().toString());
        assertEquals(View.GONE, panel.getVisibility());

        input.setText("");
        idle();
        // The close button on row 0 removes 门 from both the stored array and the visible rows.
        history.getChildAt(0).findViewById(R.id.btnClose).performClick();
        idle();
        assertEquals("[\"海\"]", SpUtil.getInstance().getStringValue("search_records"));
        assertEquals(List.of("海"), texts(history));
        list.findViewById(R.id.tv_delete_history).performClick();
        // The confirm dialog is a plain Dialog rather than an AlertDialog, so it is taken from
        // ShadowDialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.clear_tv).performClick();
        assertEquals("", SpUtil.getInstance().getStringValue("search_records"));
        assertEquals(View.GONE, panel.getVisibility());

        // Here the box is blank from the clear above, so the search is refused and the header
        // still reads the earlier result, mén.
        list.findViewById(R.id.tv_check_result).performClick();
        assertEquals("请输入汉字", ShadowToast.getTextOfLatestToast());
        assertEquals("mén", header(list, R.id.tv_pinyin));

        // The box must hold 海 before the picker is used, because confirming the picker reloads the
        // grid for the current input.
        input.setText("海");
        list.findViewById(R.id.spShufajia).performClick();
        AlertDialog dialog = dialogAfter(null);
        assertEquals(List.of("邓石如", "伊秉绶"), options(dialog));
        tick(dialog, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ticking index 1 alone, 伊秉绶, puts both of its entries ahead of 邓石如's.
        waitFor("伊秉绶 first", () -> names(list).equals(List.of("伊秉绶", "伊秉绶", "邓石如", "邓石如")));
        assertEquals("已选 1 位书家", text(list, R.id.spShufajia));
    }

    /** J16: the ad under the glyphs opens the server's link in WebViewActivity (ad_open "1"), otherwise as a view intent. */
    @Test
    public void adTapOpensTheLink() throws Exception {
        Activity main = launch().get();
        SearchListActiivty list = searchFrom(main, "天");
        // The footer sits one past the last glyph: header 0, glyphs 1..n, ad n + 1.
        cell(list, names(list).size() + 1).findViewById(R.id.ad_img).performClick();
        Intent web = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app.example/zitie.php", web.getStringExtra("urlId"));

        // Copying the list's own intent keeps its other extras, so only adOpen changes and the
        // other ad branch is taken.
        Intent toList = new Intent(list.getIntent()).putExtra("adOpen", "0");
        SearchListActiivty other = Robolectric.buildActivity(SearchListActiivty.class, toList).setup().get();
        waitGlyphs(other);
        cell(other, names(other).size() + 1).findViewById(R.id.ad_img).performClick();
        Intent view = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://app.example/zitie.php"), view.getData());
    }

    // ===== helpers (also used by GlyphDetailTest) =====

    /** Types the text on the Find tab, taps 查询 and opens the list the app starts, once its glyphs show. */
    static SearchListActiivty searchFrom(Activity main, String text) {
        ((EditText) main.findViewById(R.id.etn_content)).setText(text);
        // Tapping the search button makes the main activity record a started intent, which follow
        // then consumes.
        main.findViewById(R.id.tv_check_result).performClick();
        SearchListActiivty list = follow(main, SearchListActiivty.class);
        waitGlyphs(list);
        return list;
    }

    /** The activity the app started last, created and resumed as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity can be followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup takes the new activity through create, start and resume before idle flushes
        // pending work.
        T started = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return started;
    }

    /**
     * Waits until the adapter has data and every glyph cell 1..n is bound with a drawable; a cell
     * that has no holder yet counts as not ready.
     */
    static void waitGlyphs(SearchListActiivty list) {
        waitFor("the glyph pictures", () -> {
            List<String> names = names(list);
            if (names.isEmpty()) return false;
            for (int i = 1; i <= names.size(); i++) {
                View cell = cell(list, i);
                if (cell == null || ((ImageView) cell.findViewById(R.id.iv_pic)).getDrawable() == null) return false;
            }
            return true;
        });
    }

    /** The cell at an adapter position of the grid (0 is the header), scrolled into view. */
    static View cell(SearchListActiivty list, int position) {
        RecyclerView grid = list.findViewById(R.id.rcl_list);
        // Only laid-out positions have view holders, so the grid is scrolled first; null is
        // returned if the position is still unbound.
        grid.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Reads the adapter's data rather than views, so off-screen items are included; the cast
     * assumes a BaseQuickAdapter of DataItemList.
     */
    @SuppressWarnings("unchecked")
    static List<String> names(SearchListActiivty list) {
        RecyclerView grid = list.findViewById(R.id.rcl_list);
        List<String> out = new ArrayList<>();
        for (DataItemList item : ((BaseQuickAdapter<DataItemList, ?>) grid.getAdapter()).getData()) out.add(item.getName());
        return out;
    }

    /**
     * Returns the text of a view in the header at position 0; it assumes that holder exists once
     * the grid is scrolled to the top.
     */
    static String header(SearchListActiivty list, int id) {
        RecyclerView grid = list.findViewById(R.id.rcl_list);
        grid.scrollToPosition(0);
        idle();
        return ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(id)).getText().toString();
    }

    /** Taps the script cell with that name in a script grid. */
    static void tapScript(Activity activity, int gridId, String name) {
        // The click goes to ll_click inside the cell, not to the cell itself.
        scriptCell(activity, gridId, name).findViewById(R.id.ll_click).performClick();
        idle();
    }

    /**
     * A script counts as ticked when iv_check's drawable was created from check_pay_way_s; only
     * the list's rcl_data grid is searched.
     */
    static boolean ticked(Activity activity, String name) {
        ImageView check = scriptCell(activity, R.id.rcl_data, name).findViewById(R.id.iv_check);
        return shadowOf(check.getDrawable()).getCreatedFromResId() == R.mipmap.check_pay_way_s;
    }

    /**
     * Only attached children are searched, so the cell must be laid out; a missing name throws
     * AssertionError.
     */
    static View scriptCell(Activity activity, int gridId, String name) {
        RecyclerView grid = activity.findViewById(gridId);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (name.equals(((TextView) cell.findViewById(R.id.tv_name)).getText().toString())) return cell;
        }
        throw new AssertionError("no script cell " + name);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Handles both shapes of child: a bare TextView as in the chip row, or a row with a tv_name
     * inside as in the history list.
     */
    static List<String> texts(ViewGroup group) {
        idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            TextView text = child instanceof TextView ? (TextView) child : child.findViewById(R.id.tv_name);
            out.add(text.getText().toString());
        }
        return out;
    }

    /** The alert dialog shown after the given one (the app may show it once an answer arrives). */
    static AlertDialog dialogAfter(AlertDialog before) {
        // A dialog qualifies only when it exists, differs from the one passed in and is showing.
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> options(AlertDialog dialog) {
        ListView items = dialog.getListView();
        List<String> out = new ArrayList<>();
        // Each adapter item is turned into text with String.valueOf, so the options are compared
        // as strings.
        for (int i = 0; i < items.getAdapter().getCount(); i++) out.add(String.valueOf(items.getAdapter().getItem(i)));
        return out;
    }

    static void tick(AlertDialog dialog, int position) {
        ListView items = dialog.getListView();
        // getChildAt(position) matches the adapter position only while the list shows its first
        // item at the top.
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
    }
}
