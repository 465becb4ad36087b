package com.midato.dictionary.view.frags;

import android.support.v4.app.Fragment;

/**
 * The tip panel of the older Jizi screens. Nothing attaches the listener that adds it, so it has
 * no content.
 */
public class DashangFragment extends Fragment {

    private static DashangFragment instance;

    public DashangFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment on the first call and returns that one afterwards.
     */
    public static DashangFragment getInstance() {
        if (instance == null) {
            instance = new DashangFragment();
        }
        return instance;
    }
}
