/*
 * Base OkHttp callback that ignores failures, so subclasses need to implement only onResponse.
 */
package com.midato.dictionary.utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;

public abstract class HttpCallback implements Callback {
    @Override
    public void onFailure(Call call, IOException e) {
        // 默认忽略失败
    }
}
