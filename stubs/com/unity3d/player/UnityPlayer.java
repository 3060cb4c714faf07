// Stand-in for Unity's UnityPlayer, which the game's engine provides on a phone.
// It only logs the message that GameFrame sends to the game (tag "Unity").
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
