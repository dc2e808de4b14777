/*
 * Stand-in for the channel SDK (a sign-in and billing service that is not rebuilt here):
 * only what the bridge calls. See SFOnlineHelper.
 */
package com.snowfish.cn.ganga.helper;

public interface SFOnlinePayResultListener {
    void onSuccess(String status);

    void onFailed(String status);

    void onOderNo(String orderNo);
}
