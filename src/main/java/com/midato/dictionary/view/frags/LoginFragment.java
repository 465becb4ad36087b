/*
 * A login panel shown as a fragment over its host activity, with an agreement checkbox, a login
 * button and two ways to dismiss it. The login listener refuses to go on until the checkbox is
 * ticked, then notifies the host through LoginFragmentCallback and removes the panel one second
 * later from a background thread that posts back to the UI thread. The close button and the
 * background layout share one listener that removes the fragment through closeThisDialog.
 * setTextHighLightWithClick makes two keywords in the agreement label tappable, and each tap opens
 * a WebViewActivity page.
 */
package com.midato.dictionary.view.frags;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.midato.dictionary.R;
import com.midato.dictionary.util.AgreementDialog;
import com.midato.dictionary.utils.LoginFragmentCallback;
import com.midato.dictionary.utils.MyClickSpan;
import com.midato.dictionary.view.WebViewActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginFragment extends Fragment {
    /**
     * View references filled in onCreateView; the click listeners read them, so they hold values
     * only after the view has been created.
     */
    TextView txtYingsi;
    TextView btnClose;
    ImageView btnDoLogin;
    ConstraintLayout layback;
    CheckBox ckbAgree;

    public LoginFragment() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_login, null);
        txtYingsi = v.findViewById(R.id.txtYingsi);
        btnClose = v.findViewById(R.id.btnClose);
        btnDoLogin = v.findViewById(R.id.btnDoLogin);
        layback = v.findViewById(R.id.layback);
        ckbAgree = v.findViewById(R.id.ckbAgree);

        btnClose.setOnClickListener(onBackClickListener);
        layback.setOnClickListener(onBackClickListener);
        btnDoLogin.setOnClickListener(btnDoLoginOnClickListener);

        // Keywords are found in labelText when the spans are set: here the first keyword covers
        // characters 8 to 12 (end exclusive) and the second 15 to 19, so editing either string
        // moves or drops a link.
        String labelText = "我已阅读并同意《用户协议》和《隐私政策》";
        setTextHighLightWithClick(txtYingsi, labelText, new String[]{"用户协议", "隐私政策"}, v1 -> {
            // The listener branches on the tapped view's tag, which must be non-null: the first
            // keyword opens one page and any other tag opens the second.
            final String tag = v1.getTag().toString();
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            if (tag.equals("用户协议")) {
                intent.putExtra("urlId", "https://www.host.example/AppAbout_fuwu.html");
            } else {
                intent.putExtra("urlId", "https://www.host.example/AppAbout_yinsi_vivo.html");
            }
            startActivity(intent);
        });

        return v;
    }

    /**
     * Every failure inside is caught and logged, and a retry toast is shown if the activity is
     * still attached.
     */
    View.OnClickListener btnDoLoginOnClickListener = (v) -> {
        try {
            // The tap can arrive after the fragment is detached, and without an activity neither
            // the dialog nor the callback can run.
            if (getActivity() == null) {
                android.util.Log.e("LoginFragment", "Activity为空，无法执行登录操作");
                return;
            }
            
            if (!ckbAgree.isChecked()) {
                // The callback re-enters this listener through performClick, so the checkbox is
                // tested again and login goes on only if it is ticked by then.
                AgreementDialog.showLogin(getActivity(), ckbAgree, () -> {
                    btnDoLogin.performClick();
                });
                return;
            }
            
            // 调用回调关闭登录界面
            LoginFragmentCallback act = (LoginFragmentCallback) getActivity();
            if (act == null) {
                android.widget.Toast.makeText(getActivity(), "登录功能异常，请重试", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            
            // The host activity must implement LoginFragmentCallback; otherwise the cast above
            // throws ClassCastException and the outer catch shows the failure toast.
            act.loginFragmentClose(1);

            // 延迟一秒后关闭对话框
            new Thread(() -> {
                try {
                    // The wait runs off the main thread so the UI does not freeze, and fragment
                    // transactions must run on the main thread, hence runOnUiThread; if the
                    // fragment is detached during the wait, nothing is closed.
                    Thread.sleep(1000);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            try {
                                closeThisDialog();
                            } catch (Exception e) {
                                android.util.Log.e("LoginFragment", "关闭对话框异常: " + e.getMessage());
                                e.printStackTrace();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the delayed close is then skipped.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    android.util.Log.e("LoginFragment", "延迟关闭线程异常: " + e.getMessage());
                    e.printStackTrace();
                }
            }).start();
        } catch (Exception e) {
            android.util.Log.e("LoginFragment", "登录按钮点击异常: " + e.getMessage());
            e.printStackTrace();
            if (getActivity() != null) {
                android.widget.Toast.makeText(getActivity(), "登录失败，请重试", android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Dismisses the panel, falling back to finishing the host activity if closing throws.
     */
    View.OnClickListener onBackClickListener = (v) -> {
        try {
            if (getActivity() != null) {
                closeThisDialog();
            }
        } catch (Exception e) {
            android.util.Log.e("LoginFragment", "关闭按钮点击异常: " + e.getMessage());
            e.printStackTrace();
            if (getActivity() != null) {
                try {
                    getActivity().finish();
                } catch (Exception e2) {
                    android.util.Log.e("LoginFragment", "finish activity失败: " + e2.getMessage());
                }
            }
        }
    };

    // 单例
    private static com.midato.dictionary.view.frags.LoginFragment instance;
    /**
     * The first call creates the fragment, and later calls return that same object until it is
     * destroyed.
     */
    public static com.midato.dictionary.view.frags.LoginFragment getInstance() {
        if (instance == null) {
            instance = new com.midato.dictionary.view.frags.LoginFragment();
            }
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The panel goes with its screen: the next getInstance makes a new one, so no static
        // field keeps these views and the activity they belong to.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Removes this fragment from the host's support fragment manager, and does nothing when the
     * activity is gone or finishing or its manager is destroyed.
     */
    private void closeThisDialog() {
        try {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.isDestroyed()) {
                return;
            }
            
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(this);
            // commitAllowingStateLoss lets the removal run even after the activity has saved its
            // state, but the removal is then not part of that saved state.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            android.util.Log.e("LoginFragment", "FragmentManager状态异常: " + e.getMessage());
        } catch (Exception e) {
            android.util.Log.e("LoginFragment", "关闭对话框异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Makes the first match of each keyword in text a MyClickSpan that carries that keyword and
     * the shared listener. Keywords are compiled as regular expressions, so characters such as (
     * or . keep their regex meaning, and a keyword that is not found adds no span. Any exception
     * is printed, and the view may then be left only partly set up.
     */
    public static void setTextHighLightWithClick(TextView textView, String text, String[] keywords, View.OnClickListener onClickListener) {
        try {
            textView.setClickable(true);
            textView.setHighlightColor(Color.TRANSPARENT); //设置点击后的颜色为透明
            //开始响应点击事件
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            SpannableString spannableString = new SpannableString(text);
            for (String keyword : keywords) {
                Pattern pattern = Pattern.compile(keyword);
                Matcher matcher = pattern.matcher(spannableString);
                if (matcher.find()) {
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge outside
                    // the link.
                    spannableString.setSpan(new MyClickSpan(onClickListener, keyword), matcher.start(),
                            matcher.end(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            textView.setText(spannableString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
