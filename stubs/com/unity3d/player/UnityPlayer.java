// Stand-in for Unity's player (the engine is served by no registry): only the member the plug-ins read.
// Unity's player sets it to the game's activity; here the example and the tests set it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
