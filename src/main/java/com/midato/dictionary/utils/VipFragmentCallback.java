package com.midato.dictionary.utils;

/**
 * VipActivity Fragment回调接口
 */
public interface VipFragmentCallback {
    /**
     * Fragment回调Activity关闭方法
     * @param callBack 回调参数
     */
    public void fragmentClose(int callBack);
}
