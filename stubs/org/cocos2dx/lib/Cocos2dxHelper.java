/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper (the engine is not part of this project):
 * the current activity and whether it is shown.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {

    private static Activity sActivity;
    private static boolean sActivityVisible;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void onResume() {
        sActivityVisible = true;
    }

    public static void onPause() {
        sActivityVisible = false;
    }

    public static boolean isActivityVisible() {
        return sActivityVisible;
    }
}
