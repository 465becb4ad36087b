/*
 * Connectivity check through the platform ConnectivityManager.
 */
package com.midato.dictionary.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	/**
	 * @return whether the active network is connected
	 */
	public static boolean isNetWorkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which counts as unavailable,
		// as does a network that is still connecting.
		return info != null && info.isConnected();
	}
}
