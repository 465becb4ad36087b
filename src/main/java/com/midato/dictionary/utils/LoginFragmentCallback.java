/*
 * Listener with one method that takes an int code.
 */
package com.midato.dictionary.utils;

public interface LoginFragmentCallback {
    void loginFragmentClose(int code);
}
