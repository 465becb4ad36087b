/*
 * Shows a picker dialog over a couplet library loaded through DuilianLibraryManager, and hands the
 * couplet the user taps back to the caller. onCreate builds the whole view tree in code and then
 * starts loadData. When the load reports ready, renderAll draws the category pills, then applyCat
 * draws the sub-category pills, the numbered list and the header. The fields activeCatId and
 * activeChars carry the current selection between these render passes. Tapping a row sends the
 * cleaned upper line, the cleaned lower line and a random hengpi to the listener, then closes the
 * dialog. The card is either pinned to the bottom or anchored at a top offset, and alignBelowY can
 * move it only after show().
 */
package com.midato.dictionary.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.midato.dictionary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 对联库弹窗。单选模式：选一联即回填并关闭。
 * 视觉：卡片、关闭 ✕；分类胶囊与子分类（按联数）胶囊；列表「序号 上联 | 下联」+ 分隔线；
 * 点击卡片外遮罩即关闭（卡片内点击不穿透）。
 */
public class DuilianLibraryDialog extends Dialog {

    /**
     * Callback the caller supplies; it runs once per tapped row, just before the dialog dismisses.
     */
    public interface OnPickListener {
        /** 上联、下联、横批（横批由对联所属分类随机选取）。 */
        void onPick(String upper, String lower, String hengpi);
    }

    /**
     * May be null; in that case a tapped row still dismisses the dialog but reports nothing.
     */
    private final OnPickListener listener;
    /**
     * The value -1, passed by the two-argument constructor, selects bottom-pinned mode. Any value
     * of 0 or more is used directly as the card's top margin in pixels, not in dp.
     */
    private final int topOffsetPx;
    private final int bottomLimitY; // 卡片下边缘限制（屏幕 Y）；0 表示不限制
    private FrameLayout rootView;
    private LinearLayout cardView;

    private TextView txtCur, txtCount, txtLoading;
    private TextView btnRetry;
    private LinearLayout layEmpty, layList, layCats, laySubs;
    private HorizontalScrollView catScroll, subScroll;
    private ScrollView scrollList;

    private final List<TextView> catViews = new ArrayList<>();
    private final List<DuilianLibraryManager.Category> catItems = new ArrayList<>();
    private String activeCatId = "";
    private int activeChars = 0;

    /** @param bottomLimitY 弹窗下边缘（屏幕 Y）；0 表示按内容自适应高度。 */
    public DuilianLibraryDialog(Context context, int topOffsetPx, int bottomLimitY, OnPickListener listener) {
        // The translucent, title-less theme leaves the dimming to the root view's own
        // semi-transparent background.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.topOffsetPx = topOffsetPx;
        this.bottomLimitY = Math.max(0, bottomLimitY);
        this.listener = listener;
    }

    /** 无锚点模式：卡片贴底显示。 */
    public DuilianLibraryDialog(Context context, OnPickListener listener) {
        this(context, -1, 0, listener);
    }

    /** 仅顶边 Y 参数时，按内容自适应高度。 */
    public DuilianLibraryDialog(Context context, int topOffsetPx, OnPickListener listener) {
        this(context, topOffsetPx, 0, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            // The window's own dim is cleared because the root already paints the #75000000
            // overlay; keeping both would darken the screen twice.
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            // 全屏窗口，左上角对齐，卡片位置由内部布局决定
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            // The window is full screen and anchored at the top-left, so the card margins set in
            // buildRoot and alignBelowY are measured from the window origin.
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.x = 0;
            lp.y = 0;
            w.setAttributes(lp);
        }
        // The views must exist before loading starts, because postRender and renderAll read the
        // view fields.
        setContentView(buildRoot());
        loadData();
    }

    private View buildRoot() {
        Context ctx = getContext();
        FrameLayout root = new FrameLayout(ctx);
        this.rootView = root;
        root.setBackgroundColor(Color.parseColor("#75000000")); // 半透明遮罩
        // A tap on the overlay dismisses the dialog. The card consumes its own clicks, so taps
        // inside it never reach this listener.
        root.setOnClickListener(v -> dismiss());

        LinearLayout card = new LinearLayout(ctx);
        this.cardView = card;
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_dialog_round);
        card.setPadding(dp(8), dp(10), dp(8), dp(10));
        card.setOnClickListener(v -> { /* 消费，防穿透关闭 */ });

        // === 头部：标题 + 当前分类 + 联数 + 关闭 ===
        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(6), 0, dp(6), dp(8));
        TextView title = makeText("对联库", 15, "#72A0B3", true);
        head.addView(title);
        txtCur = makeText("", 14, "#4D5A5E", false);
        // Width 0 with weight 1 lets the current-category label take the spare width, which pushes
        // the count and the ✕ to the right edge.
        LinearLayout.LayoutParams curLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        curLp.leftMargin = dp(8);
        head.addView(txtCur, curLp);
        txtCount = makeText("", 12, "#9AA8AC", false);
        head.addView(txtCount);
        TextView close = makeText("✕", 18, "#9AA8AC", false);
        close.setPadding(dp(10), 0, dp(4), 0);
        close.setOnClickListener(v -> dismiss());
        head.addView(close);
        card.addView(head);

        // === 加载/失败提示 ===
        layEmpty = new LinearLayout(ctx);
        layEmpty.setOrientation(LinearLayout.VERTICAL);
        layEmpty.setGravity(Gravity.CENTER);
        layEmpty.setPadding(0, dp(30), 0, dp(30));
        txtLoading = makeText("对联库加载中…", 15, "#9AA8AC", false);
        txtLoading.setGravity(Gravity.CENTER);
        layEmpty.addView(txtLoading);
        btnRetry = makeText("重新加载", 14, "#72A0B3", false);
        btnRetry.setGravity(Gravity.CENTER);
        GradientDrawable rbg = new GradientDrawable();
        rbg.setShape(GradientDrawable.RECTANGLE);
        rbg.setColor(Color.WHITE);
        rbg.setCornerRadius(dp(17));
        rbg.setStroke(dp(1), Color.parseColor("#72A0B3"));
        btnRetry.setBackground(rbg);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(dp(132), dp(34));
        rlp.topMargin = dp(16);
        btnRetry.setLayoutParams(rlp);
        btnRetry.setVisibility(View.GONE);
        // Retry hides the button, restores the loading text and loads again; renderAll decides
        // whether the button reappears.
        btnRetry.setOnClickListener(v -> {
            btnRetry.setVisibility(View.GONE);
            txtLoading.setText("对联库加载中…");
            loadData();
        });
        layEmpty.addView(btnRetry);
        // Height 0 with weight 1 makes the loading/failure area fill the card while the other rows
        // are hidden.
        card.addView(layEmpty, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // === 分类胶囊（横向滚动，右侧箭头暗示可滑）===
        HorizontalScrollView catSv = new HorizontalScrollView(ctx);
        catSv.setHorizontalScrollBarEnabled(false);
        layCats = new LinearLayout(ctx);
        layCats.setOrientation(LinearLayout.HORIZONTAL);
        layCats.setPadding(dp(4), 0, dp(22), 0); // 右侧留出箭头区域
        catSv.addView(layCats);
        catSv.setVisibility(View.GONE);
        View catFaded = wrapWithArrow(catSv);
        card.addView(catFaded, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.catScroll = catSv;

        // === 子分类胶囊（按联数）===
        HorizontalScrollView subSv = new HorizontalScrollView(ctx);
        subSv.setHorizontalScrollBarEnabled(false);
        laySubs = new LinearLayout(ctx);
        laySubs.setOrientation(LinearLayout.HORIZONTAL);
        laySubs.setPadding(dp(4), 0, dp(22), 0);
        subSv.addView(laySubs);
        subSv.setVisibility(View.GONE);
        View subFaded = wrapWithArrow(subSv);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(4);
        card.addView(subFaded, subLp);
        this.subScroll = subSv;

        // === 列表（连续 1.2.3 序号 | 分隔线）===
        ScrollView listSv = new ScrollView(ctx);
        layList = new LinearLayout(ctx);
        layList.setOrientation(LinearLayout.VERTICAL);
        listSv.addView(layList);
        listSv.setVisibility(View.GONE);
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        listLp.topMargin = dp(6);
        card.addView(listSv, listLp);
        this.scrollList = listSv;

        // 锚点模式（topOffsetPx >= 0）：贴在锚点下方，顶端对齐目标位置；
        //   卡片高度 = bottomLimitY - topOffsetPx，超出由列表 ScrollView 滚动承载；
        //   bottomLimitY=0 时按内容自适应高度。
        // 无锚点模式：卡片贴底。
        FrameLayout.LayoutParams cardLp;
        // Anchored mode: the card hangs from topOffsetPx, and its height comes from cardHeight, so
        // a tall list scrolls inside the ScrollView.
        if (topOffsetPx >= 0) {
            int maxH = cardHeight(topOffsetPx);
            cardLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, maxH, Gravity.TOP);
            cardLp.setMargins(dp(12), topOffsetPx, dp(12), 0);
        } else {
            // Bottom mode: the card wraps its content and sits 16dp above the bottom edge.
            cardLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            cardLp.setMargins(dp(12), dp(12), dp(12), dp(16));
        }
        root.addView(card, cardLp);
        return root;
    }

    /** 锚点模式下卡片高度（不超出 bottomLimitY，至少 160dp）；无限制时按内容自适应。 */
    private int cardHeight(int topPx) {
        // Worked example at density 3 with bottomLimitY 1800: topPx 600 gives 1800-600-18=1182,
        // which is kept. topPx 1500 gives 282, which is raised to the 160dp floor of 480.
        if (bottomLimitY <= 0) return ViewGroup.LayoutParams.WRAP_CONTENT;
        int h = bottomLimitY - topPx - dp(6);
        return Math.max(dp(160), h);
    }

    /** 显示后把卡片顶端对齐到指定屏幕 Y，并按 bottomLimitY 动态收底。 */
    public void alignBelowY(final int screenY) {
        // The views are built in onCreate, so calling this before show() does nothing.
        if (rootView == null || cardView == null) return;
        // The 50 ms delay gives the window time to lay out, so getLocationOnScreen reports the
        // root's real position. The callback rechecks isShowing in case the dialog closed during
        // the wait.
        rootView.postDelayed(new Runnable() {
            @Override public void run() {
                if (rootView == null || cardView == null || !isShowing()) return;
                int[] loc = new int[2];
                rootView.getLocationOnScreen(loc);
                // Converts the screen Y into a margin inside the root. For example, screenY 700
                // with the root at screen Y 100 gives 600. A point above the root is clamped to 0.
                int topMargin = screenY - loc[1];
                if (topMargin < 0) topMargin = 0;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cardView.getLayoutParams();
                lp.gravity = Gravity.TOP;
                lp.topMargin = topMargin;
                lp.bottomMargin = 0;
                // The height is computed from screenY rather than topMargin, because bottomLimitY
                // is also a screen coordinate. It uses the same 6dp gap and 160dp floor as
                // cardHeight.
                int h = bottomLimitY > 0
                        ? Math.max(dp(160), bottomLimitY - screenY - dp(6))
                        : ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.height = h;
                cardView.setLayoutParams(lp);
            }
        }, 50);
    }

    /** 给可横滚的胶囊行加右侧箭头，暗示右侧还有更多（分类行/子分类行共用）。 */
    private View wrapWithArrow(HorizontalScrollView sv) {
        Context ctx = getContext();
        FrameLayout fl = new FrameLayout(ctx);
        FrameLayout.LayoutParams svLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl.addView(sv, svLp);
        // The arrow overlays the right end of the pill row; 22dp of end padding on the row keeps
        // the last pill from being permanently covered.
        TextView arrow = makeText("›", 26, "#8FB2C4", true);
        arrow.setGravity(Gravity.CENTER);
        arrow.setPadding(0, 0, dp(4), 0);
        arrow.setBackgroundColor(Color.parseColor("#E6FFFFFF"));
        // The arrow is not clickable, so touches on it fall through to the scroll view beneath and
        // can still scroll the row.
        arrow.setClickable(false);
        arrow.setFocusable(false);
        FrameLayout.LayoutParams arLp = new FrameLayout.LayoutParams(
                dp(18), dp(34), Gravity.END | Gravity.CENTER_VERTICAL);
        fl.addView(arrow, arLp);
        return fl;
    }

    /**
     * setTextSize(float) takes sp units, so the sizes passed here scale with the user's font
     * setting.
     */
    private TextView makeText(String s, float sp, String color, boolean bold) {
        TextView tv = new TextView(getContext());
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(Color.parseColor(color));
        if (bold) tv.setTypeface(null, android.graphics.Typeface.BOLD);
        return tv;
    }

    /**
     * The layout params, including the 8dp right gap between pills, are attached here so that
     * addView keeps them.
     */
    private TextView makePill(String label, boolean active) {
        TextView tv = makeText(label, 14, active ? "#FFFFFF" : "#5C737B", false);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(12), dp(6), dp(12), dp(6));
        applyPillBg(tv, active);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(8);
        lp.topMargin = dp(4);
        lp.bottomMargin = dp(4);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * Each call makes a new drawable and also sets the text colour, so a pill can switch between
     * active and inactive without being rebuilt.
     */
    private void applyPillBg(TextView tv, boolean active) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(dp(16));
        if (active) {
            gd.setColor(Color.parseColor("#72A0B3"));
        } else {
            gd.setColor(Color.parseColor("#EEF7F9"));
            gd.setStroke(dp(1), Color.parseColor("#DCEBEF"));
        }
        tv.setBackground(gd);
        tv.setTextColor(Color.parseColor(active ? "#FFFFFF" : "#5C737B"));
    }

    /**
     * The manager's callback only schedules a render; all view work happens in renderAll.
     */
    private void loadData() {
        DuilianLibraryManager.load(getContext(), new DuilianLibraryManager.OnReady() {
            @Override public void onReady() { postRender(); }
        });
    }

    /** 投递到视图的 UI 队列中再渲染。 */
    private void postRender() {
        // Does nothing if the views were never built. View.post runs renderAll on the UI thread,
        // whatever thread the callback used.
        if (layCats == null) return;
        layCats.post(new Runnable() {
            @Override public void run() { renderAll(); }
        });
    }

    /**
     * Each call rebuilds the category pills from scratch, so it works both for the first load and
     * after a retry.
     */
    private void renderAll() {
        List<DuilianLibraryManager.Category> cats = DuilianLibraryManager.getCategories();
        // An empty category list is treated as a load failure: only the message and the retry
        // button stay visible.
        if (cats.size() == 0) {
            txtLoading.setText("对联库加载失败，请检查网络后重试");
            btnRetry.setVisibility(View.VISIBLE);
            layEmpty.setVisibility(View.VISIBLE);
            catScroll.setVisibility(View.GONE);
            subScroll.setVisibility(View.GONE);
            scrollList.setVisibility(View.GONE);
            return;
        }
        layEmpty.setVisibility(View.GONE);
        catScroll.setVisibility(View.VISIBLE);

        // 分类胶囊
        catViews.clear();
        catItems.clear();
        layCats.removeAllViews();
        for (DuilianLibraryManager.Category c : cats) {
            catItems.add(c);
            final DuilianLibraryManager.Category cat = c;
            // A pill starts highlighted only if its id matches the selection kept from an earlier
            // render.
            TextView tv = makePill(c.name, c.id.equals(activeCatId));
            tv.setOnClickListener(v -> {
                activeCatId = cat.id;
                refreshCatChips();
                applyCat(cat);
            });
            catViews.add(tv);
            layCats.addView(tv);
        }

        // If the kept id no longer matches any category, the first category becomes active. Its
        // pill has to be repainted, because it was created as inactive.
        DuilianLibraryManager.Category active = DuilianLibraryManager.findCategory(activeCatId);
        if (active == null) {
            active = cats.get(0);
            activeCatId = active.id;
            refreshCatChips();
        }
        applyCat(active);
    }

    /**
     * Walks the two parallel lists and marks as active only the pill whose category id equals
     * activeCatId.
     */
    private void refreshCatChips() {
        for (int i = 0; i < catViews.size(); i++) {
            boolean sel = catItems.get(i).id.equals(activeCatId);
            applyPillBg(catViews.get(i), sel);
        }
    }

    /**
     * Each switch of category starts at the manager's default group. When there is none,
     * activeChars is 0 and the list stays empty.
     */
    private void applyCat(DuilianLibraryManager.Category cat) {
        DuilianLibraryManager.Group g = DuilianLibraryManager.defaultGroup(cat);
        activeChars = g == null ? 0 : g.chars;
        // The sub-category row is hidden for a category that has no groups.
        subScroll.setVisibility(cat.groups.size() > 0 ? View.VISIBLE : View.GONE);
        renderSubs(cat, activeChars);
        renderList(cat, g);
        updateHeader(cat, g);
    }

    /**
     * All sub pills are rebuilt on each selection, so the active state comes only from the chars
     * comparison. Two groups with the same chars value would both be highlighted.
     */
    private void renderSubs(DuilianLibraryManager.Category cat, int activeChars) {
        laySubs.removeAllViews();
        for (DuilianLibraryManager.Group g : cat.groups) {
            final DuilianLibraryManager.Group group = g;
            TextView tv = makePill(g.label, g.chars == activeChars);
            tv.setOnClickListener(v -> {
                // Qualified with the class name because the parameter activeChars hides the field.
                DuilianLibraryDialog.this.activeChars = group.chars;
                renderSubs(cat, group.chars);
                renderList(cat, group);
                updateHeader(cat, group);
            });
            laySubs.addView(tv);
        }
    }

    private void updateHeader(DuilianLibraryManager.Category cat, DuilianLibraryManager.Group g) {
        String catName = cat == null ? "" : cat.name;
        // The title joins the category name and the group label with no separator; name "A" with
        // label "B" shows "AB". With no group, only the name is shown.
        String title = g != null ? catName + g.label : catName;
        txtCur.setText(title);
        txtCount.setText(g != null ? "共 " + g.couplets.size() + " 副" : "");
    }

    private void renderList(final DuilianLibraryManager.Category cat, DuilianLibraryManager.Group g) {
        layList.removeAllViews();
        scrollList.setVisibility(View.VISIBLE);
        // With no group, the list is shown but left empty, which matches the empty count text set
        // by updateHeader.
        if (g == null) return;
        // Numbering restarts at 1 each time a group is rendered and counts every couplet in order.
        int seq = 0;
        for (DuilianLibraryManager.Couplet c : g.couplets) {
            seq++;
            // 行容器
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.VERTICAL);

            // 内容行：序号 | 上联 | 下联
            LinearLayout line = new LinearLayout(getContext());
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(dp(8), dp(11), dp(8), dp(11));

            TextView seqTv = makeText(String.valueOf(seq), 14, "#9AA8AC", false);
            seqTv.setGravity(Gravity.CENTER);
            seqTv.setWidth(dp(30));
            line.addView(seqTv);

            // The row shows the raw text; DuilianLibraryManager.clean is applied only to the
            // values handed to the listener.
            TextView show = makeText(
                    c.u + " | " + c.d,
                    15, "#3F5056", false);
            line.addView(show, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(line);

            // 分隔线
            View sep = new View(getContext());
            sep.setBackgroundColor(Color.parseColor("#CFDEE5"));
            row.addView(sep, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));

            // The whole row, including its divider, is the tap target.
            row.setOnClickListener(v -> {
                if (listener != null) {
                    String up = DuilianLibraryManager.clean(c.u);
                    String dn = DuilianLibraryManager.clean(c.d);
                    // The hengpi is drawn from the couplet's category at tap time, so picking the
                    // same couplet twice may give different hengpi.
                    String hp = DuilianLibraryManager.randomHengpi(cat);
                    listener.onPick(up, dn, hp);
                }
                dismiss();
            });
            layList.addView(row);
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 8dp at density 2.75 gives 22+0.5, which truncates
     * to 22.
     */
    private int dp(float v) {
        return (int) (v * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
