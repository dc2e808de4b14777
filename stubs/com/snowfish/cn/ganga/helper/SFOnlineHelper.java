/*
 * Stand-in for the channel SDK's helper, a sign-in and billing service that is not rebuilt here.
 * It logs each call (tag "SFOnlineHelper") and answers plainly: init "success", login failed,
 * logout done, pay unpaid, exit with no exit screen of its own. Only a test's own call changes
 * an answer, through the public fields and answerInit below.
 */
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class SFOnlineHelper {
    private static final String TAG = "SFOnlineHelper";

    /** What init answers; null holds the answer until answerInit is called. */
    public static String initAnswer = "success";
    /** The user that login signs in; null: login fails. */
    public static SFOnlineUser signedInUser;
    /** Whether pay answers paid. */
    public static boolean paid;
    /** null: the channel has no exit screen; else what the user chooses on it. */
    public static Boolean exitScreenChoice;

    private static SFOnlineInitListener initListener;
    private static SFOnlineLoginListener loginListener;

    public static void onCreate(Activity activity, SFOnlineInitListener listener) {
        Log.i(TAG, "onCreate");
        initListener = listener;
        if (initAnswer != null) {
            answerInit(initAnswer);
        }
    }

    public static void answerInit(String status) {
        initListener.onResponse(status, "");
    }

    public static void setLoginListener(Activity activity, SFOnlineLoginListener listener) {
        Log.i(TAG, "setLoginListener " + listener.getClass().getName());
        loginListener = listener;
    }

    public static void login(Activity activity, Object customParams) {
        Log.i(TAG, "login " + customParams);
        if (signedInUser == null) {
            loginListener.onLoginFailed("not signed in", customParams);
        } else {
            loginListener.onLoginSuccess(signedInUser, customParams);
        }
    }

    public static void logout(Activity activity, Object customParams) {
        Log.i(TAG, "logout " + customParams);
        loginListener.onLogout(customParams);
    }

    public static void pay(Context context, int price, String name, int count, String info, String ext,
                           SFOnlinePayResultListener listener) {
        Log.i(TAG, "pay " + price + " " + name + " " + count + " " + info + " " + ext);
        if (paid) {
            listener.onSuccess("success");
        } else {
            listener.onFailed("unpaid");
        }
    }

    public static void setData(Context context, String key, String value) {
        Log.i(TAG, "setData " + key + " " + value);
    }

    public static void setRoleData(Context context, String roleId, String roleName, String roleLevel,
                                   String zoneId, String zoneName) {
        Log.i(TAG, "setRoleData " + roleId + " " + roleName + " " + roleLevel + " " + zoneId + " " + zoneName);
    }

    public static void exit(Activity activity, SFOnlineExitListener listener) {
        Log.i(TAG, "exit");
        if (exitScreenChoice == null) {
            listener.onNoExiterProvide();
        } else {
            listener.onSDKExit(exitScreenChoice);
        }
    }

    public static void onPause(Activity activity) { Log.i(TAG, "onPause"); }
    public static void onResume(Activity activity) { Log.i(TAG, "onResume"); }
    public static void onStop(Activity activity) { Log.i(TAG, "onStop"); }
    public static void onRestart(Activity activity) { Log.i(TAG, "onRestart"); }
    public static void onDestroy(Activity activity) { Log.i(TAG, "onDestroy"); }
}
