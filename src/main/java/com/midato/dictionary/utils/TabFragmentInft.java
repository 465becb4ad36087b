/*
 * Lets an Activity ask a Fragment to check login and pass on permission-request results.
 */
package com.midato.dictionary.utils;

/**
 * 用于Activity调用和Fragment进行交互的接口
 *
 */
public interface TabFragmentInft {
	void checkLogin();
	void onRequestPermissionsSuccess(int requestCode, String []permission);
	void onRequestPermissionsFail(int requestCode, String []permission);
}
