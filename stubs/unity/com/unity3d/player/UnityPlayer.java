package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which can't be had here: UnitySendMessage only
 * logs each message, so a run prints it and tests read it with ShadowLog.
 */
public class UnityPlayer {

    public static final String TAG = "UnitySendMessage";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Unity calls methodName on the named gameObject; this stub only logs.
        Log.i(TAG, gameObject + "." + methodName + " " + message);
    }
}
