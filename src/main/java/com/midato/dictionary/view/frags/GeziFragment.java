/*
 * Shows a panel of five buttons. Each button passes a value from 1 to 5 to setGezi on the hosting
 * ImageCheckBigActivity, and a tap on the background view removes the panel. getInstance hands out
 * one shared fragment until onDestroy clears it. onResume hides the soft keyboard every time the
 * panel resumes.
 */
package com.midato.dictionary.view.frags;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.midato.dictionary.R;
import com.midato.dictionary.view.ImageCheckBigActivity;

public class GeziFragment extends Fragment {
    ConstraintLayout layback;

    ImageView btnGezi1;
    ImageView btnGezi2;
    ImageView btnGezi3;
    ImageView btnGezi4;
    ImageView btnGezi5;

    /**
     * Shared by getInstance, so every caller gets the same fragment object until it is destroyed.
     */
    private static GeziFragment instance;

    public GeziFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gezi, null);
        layback = view.findViewById(R.id.layback);
        // A tap on the background view removes the panel.
        layback.setOnClickListener(onBackClickListener);
        btnGezi1 = view.findViewById(R.id.btnGezi1);
        btnGezi2 = view.findViewById(R.id.btnGezi2);
        btnGezi3 = view.findViewById(R.id.btnGezi3);
        btnGezi4 = view.findViewById(R.id.btnGezi4);
        btnGezi5 = view.findViewById(R.id.btnGezi5);
        btnGezi1.setOnClickListener(btnGeziOnClickListener);
        btnGezi2.setOnClickListener(btnGeziOnClickListener);
        btnGezi3.setOnClickListener(btnGeziOnClickListener);
        btnGezi4.setOnClickListener(btnGeziOnClickListener);
        btnGezi5.setOnClickListener(btnGeziOnClickListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the keyboard is closed whenever the panel comes back.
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

    View.OnClickListener onBackClickListener = v -> closeThisDialog();
    /**
     * Maps the tapped button's id to a value from 1 to 5 and passes it to setGezi; an id that
     * matches no button keeps the value 1. The host must be an ImageCheckBigActivity, as the cast
     * requires.
     */
    View.OnClickListener btnGeziOnClickListener = v -> {
        ImageCheckBigActivity activity = (ImageCheckBigActivity) getActivity();
        int gezi = 1;
        if (v.getId() == R.id.btnGezi1) {
            gezi = 1;
        } else if (v.getId() == R.id.btnGezi2) {
            gezi = 2;
        } else if (v.getId() == R.id.btnGezi3) {
            gezi = 3;
        } else if (v.getId() == R.id.btnGezi4) {
            gezi = 4;
        } else if (v.getId() == R.id.btnGezi5) {
            gezi = 5;
        }
        activity.setGezi(gezi);
    };

    /**
     * Creates the fragment on the first call and returns that one until it is destroyed. Its view
     * is still inflated anew in each onCreateView.
     */
    public static GeziFragment getInstance() {
        if (instance == null) {
            instance = new GeziFragment();
        }
        return instance;
    }

    /**
     * Removes this fragment through the activity's support fragment manager. It calls getActivity,
     * so the fragment must still be attached.
     */
    private void closeThisDialog() {
        FragmentTransaction beginTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        beginTransaction.remove(GeziFragment.this);
        beginTransaction.commit();
    }

    /**
     * 隐藏键盘
     */
    protected void hideInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // peekDecorView returns null while the window has no decor view yet, and then nothing is
        // hidden; otherwise its window token is used to close the keyboard.
        View v = getActivity().getWindow().peekDecorView();
        if (null != v) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
