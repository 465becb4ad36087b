/*
 * Builds a consent dialog from a shared layout and gates an action behind it. showVip and
 * showLogin only supply fixed texts and a view-full-text action that opens an agreement page in
 * WebViewActivity, then delegate to show. show wires three buttons: refusing only dismisses,
 * viewing runs onView and keeps the dialog open, and agreeing ticks the caller's checkbox,
 * dismisses, then runs onAgree.
 */
package com.midato.dictionary.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.midato.dictionary.R;
import com.midato.dictionary.view.WebViewActivity;

/**
 * 协议/隐私确认弹窗（可点「查看」查阅原文）。
 * 用于 登录 / 会员开通 前确认同意。
 * 确认时自动勾选外部的同意复选框并继续原逻辑。
 */
public class AgreementDialog {

    /**
     * The private constructor keeps the class static-only.
     */
    private AgreementDialog() {}

    /** 会员开通 / 续费前的协议确认。 */
    public static void showVip(Activity activity, CheckBox cb, Runnable onAgree) {
        show(activity,
                "会员服务协议",
                "开通 / 续费会员前，请先阅读并同意《会员服务协议》。\n\n同意后将立即为你继续本次支付。",
                "查看全文",
                () -> openAgreement(activity, "AppAbout_fuwu.html"),
                cb, onAgree);
    }

    /** 登录前的协议确认。 */
    public static void showLogin(Activity activity, CheckBox cb, Runnable onAgree) {
        show(activity,
                "用户协议与隐私政策",
                "登录前，请先阅读并同意《用户协议》和《隐私政策》。\n\n同意后将立即为你继续微信登录。",
                "查看全文",
                () -> openAgreement(activity, "AppAbout_fuwu.html"),
                cb, onAgree);
    }

    /** 通用同意弹窗。cb 为 null 时确认仅执行 onAgree（不勾选）。 */
    public static void show(Activity activity, String title, String message,
                            String viewText, Runnable onView, CheckBox cb, Runnable onAgree) {
        // A null or finishing activity drops the request silently, so neither callback runs.
        if (activity == null || activity.isFinishing()) return;

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_agreement, null, false);

        TextView tvTitle = view.findViewById(R.id.tv_agreement_title);
        // Null texts keep whatever the layout already defines.
        if (title != null) tvTitle.setText(title);
        TextView tvMsg = view.findViewById(R.id.tv_agreement_message);
        if (message != null) tvMsg.setText(message);
        TextView btnView = view.findViewById(R.id.btn_agreement_view);
        if (viewText != null) btnView.setText(viewText);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .create();
        // 透明窗口背景
        if (dialog.getWindow() != null) {
            // A transparent window background lets only the inflated layout's own background show.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // Listeners are attached after show, which works because they go on views of the already
        // inflated layout and not on dialog buttons.
        dialog.show();

        // 不同意：直接关闭弹窗，留在原页面。
        view.findViewById(R.id.btn_agreement_refuse).setOnClickListener(v -> dialog.dismiss());

        // 查看协议：执行 onView，弹窗保持打开。
        btnView.setOnClickListener(v -> {
            if (onView != null) onView.run();
        });

        // 同意并继续：勾选外部复选框（若有）→ 关闭 → 执行 onAgree。
        view.findViewById(R.id.btn_agreement_agree).setOnClickListener(v -> {
            // Ticking the checkbox before onAgree runs lets code inside onAgree that checks the
            // box see it as agreed.
            if (cb != null) cb.setChecked(true);
            dialog.dismiss();
            if (onAgree != null) onAgree.run();
        });
    }

    // ====================== 内部 ======================

    private static void openAgreement(Activity activity, String htmlName) {
        if (activity == null || activity.isFinishing()) return;
        String urlId = "https://dictionary.example" + "/" + htmlName;
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("urlId", urlId);
        activity.startActivity(intent);
    }
}
