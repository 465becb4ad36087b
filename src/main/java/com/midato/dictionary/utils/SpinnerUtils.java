package com.midato.dictionary.utils;

import android.widget.Adapter;
import android.widget.Spinner;

public class SpinnerUtils {

	/**
	 * Selects the first SpinnerPair whose key equals key. Without a match the selection stays.
	 */
	public static void setSpinnerSelectionByKey(Spinner spinner, String key) {
		Adapter adapter = spinner.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((SpinnerPair) adapter.getItem(i)).getKey().equals(key)) {
				spinner.setSelection(i);
				return;
			}
		}
	}

	/**
	 * Selects the last SpinnerPair whose key equals key, so a placeholder sharing its key with a
	 * real entry is passed over. Without a match the selection stays.
	 */
	public static void setSpinnerSelectionByKeyLast(Spinner spinner, String key) {
		Adapter adapter = spinner.getAdapter();
		for (int i = adapter.getCount() - 1; i >= 0; i--) {
			if (((SpinnerPair) adapter.getItem(i)).getKey().equals(key)) {
				spinner.setSelection(i);
				return;
			}
		}
	}
}
