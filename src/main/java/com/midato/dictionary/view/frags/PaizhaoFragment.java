/*
 * A panel with two ways to pick a photo. Both buttons share one listener that maps the tapped view
 * to a source code, 1 for btnPaizhao and 2 for btnXuanze, and passes it to selectPhoto on the
 * host, which must be an ImageCheckBigActivity. Tapping the background layout removes the panel,
 * and each resume hides the soft keyboard. getInstance reuses one instance until onDestroy clears
 * it.
 */
package com.midato.dictionary.view.frags;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.midato.dictionary.R;
import com.midato.dictionary.view.ImageCheckBigActivity;

public class PaizhaoFragment extends Fragment {
    ConstraintLayout layback;
    View btnPaizhao;
    View btnXuanze;

    public PaizhaoFragment() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_paizhao, null);
        layback = v.findViewById(R.id.layback);
        btnPaizhao = v.findViewById(R.id.btnPaizhao);
        btnXuanze = v.findViewById(R.id.btnXuanze);

        layback.setOnClickListener(onBackClickListener);
        btnPaizhao.setOnClickListener(btnPaizhaoOnClickListener);
        btnXuanze.setOnClickListener(btnPaizhaoOnClickListener);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        hideInput();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The next getInstance makes a new panel, so this one and its views do not outlive the screen.
        instance = null;
    }

    View.OnClickListener btnPaizhaoOnClickListener = (v) -> {
        // The cast throws ClassCastException if the panel is hosted by another activity type.
        ImageCheckBigActivity act = (ImageCheckBigActivity) getActivity();
        int fromSource;
        
        if (v.equals(btnPaizhao)) {
            fromSource = 1; // 相机
        } else if (v.equals(btnXuanze)) {
            fromSource = 2; // 相册
        } else {
            fromSource = 1; // 默认相机
        }
        
        act.selectPhoto(fromSource);
    };

    View.OnClickListener onBackClickListener = (v) -> {
        closeThisDialog();
    };

    // 单例
    private static PaizhaoFragment instance;
    public static PaizhaoFragment getInstance() {
        if (instance == null) {
            instance = new PaizhaoFragment();
            }
        return instance;
    }

    /**
     * Uses plain commit, so it must run before the activity saves its state, and the fragment must
     * still be attached.
     */
    private void closeThisDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(this);
        ft.commit();
    }

    /**
     * 隐藏键盘
     */
    protected void hideInput() {
        // peekDecorView returns null while the window has no decor view yet, and in that case
        // there is no token and nothing to hide.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getActivity().getWindow().peekDecorView();
        if (null != v) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
