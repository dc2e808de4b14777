/*
 * Stand-in for the TalkingData ad-tracking SDK: the tracking service is not rebuilt here. Each
 * call is only logged, tag "TalkingData", with its arguments.
 */
package com.tendcloud.appcpa;

import android.content.Context;
import android.util.Log;

/**
 * Tests can read these lines with BridgeCase.logged("TalkingData") to check which tracking calls
 * were made and with what arguments, since no events are sent anywhere.
 */
public class TalkingDataAppCpa {
    private static void log(String call) {
        Log.i("TalkingData", call);
    }

    public static void init(Context context, String appId, String channelId) { log("init " + appId + " " + channelId); }
    public static void onRegister(String accountId) { log("onRegister " + accountId); }
    public static void onLogin(String accountId) { log("onLogin " + accountId); }
    public static void onCreateRole(String roleName) { log("onCreateRole " + roleName); }
    public static void onPay(String transactionId, String item, int amount, String currency, String payType) {
        log("onPay " + transactionId + " " + item + " " + amount + " " + currency + " " + payType);
    }
    public static void onCustEvent1() { log("onCustEvent1"); }
    public static void onCustEvent2() { log("onCustEvent2"); }
    public static void onCustEvent3() { log("onCustEvent3"); }
    public static void onCustEvent4() { log("onCustEvent4"); }
    public static void onCustEvent5() { log("onCustEvent5"); }
    public static void onCustEvent6() { log("onCustEvent6"); }
    public static void onCustEvent7() { log("onCustEvent7"); }
    public static void onCustEvent8() { log("onCustEvent8"); }
    public static void onCustEvent9() { log("onCustEvent9"); }
    public static void onCustEvent10() { log("onCustEvent10"); }
}
