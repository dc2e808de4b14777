/*
 * Stand-in for the Unity engine's activity base class: the engine is not rebuilt here. It only
 * makes the created activity the one that UnityPlayer.currentActivity names.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
