/*
 * Stand-in for the Unity engine's UnityPlayer: the engine is not rebuilt here. It holds the
 * running activity and shows each message that Unity would receive in the log, tag "Unity",
 * as "object.function message".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String function, String message) {
        Log.i("Unity", gameObject + "." + function + " " + message);
    }
}
