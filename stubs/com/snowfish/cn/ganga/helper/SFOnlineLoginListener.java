/*
 * Stand-in for the channel SDK (a sign-in and billing service that is not rebuilt here):
 * only what the bridge calls. See SFOnlineHelper.
 */
package com.snowfish.cn.ganga.helper;

public interface SFOnlineLoginListener {
    void onLoginSuccess(SFOnlineUser user, Object customParams);

    void onLoginFailed(String reason, Object customParams);

    void onLogout(Object customParams);
}
