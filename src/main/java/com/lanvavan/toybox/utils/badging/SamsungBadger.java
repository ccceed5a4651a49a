/*
 * Keeps an app icon badge count per activity class in the private "SSK_BADGE_COUNTS" preferences,
 * keyed by the class name. setCurrentBadgeCount is the only writer: clearing and incrementing go
 * through it, so every change is both stored and broadcast with the package and class name. Reads
 * default to 0 for a class never set. Each getInstance call builds a new object over the
 * application context, and objects share state only through the preferences.
 */
package com.lanvavan.toybox.utils.badging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The app icon's badge: a count per activity class, kept in the app's preferences, and each
 * change announced to Samsung's launcher with its BADGE_COUNT_UPDATE broadcast.
 */
public class SamsungBadger {

    private final Context mContext;
    private final SharedPreferences mSettings;

    private SamsungBadger(Context context) {
        mContext = context;
        mSettings = context.getSharedPreferences("SSK_BADGE_COUNTS", Context.MODE_PRIVATE);
    }

    public static SamsungBadger getInstance(Context context) {
        return new SamsungBadger(context.getApplicationContext());
    }

    public void setCurrentBadgeCount(Class<?> activityClass, int badgeCount) {
        // commit() writes synchronously, so a read right after sees the new count.
        mSettings.edit().putInt(activityClass.getName(), badgeCount).commit();

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", mContext.getPackageName());
        intent.putExtra("badge_count_class_name", activityClass.getName());
        mContext.sendBroadcast(intent);
    }

    public int getCurrentBadgeCount(Class<?> activityClass) {
        return mSettings.getInt(activityClass.getName(), 0);
    }

    public void clearBadgeCount(Class<?> activityClass) {
        setCurrentBadgeCount(activityClass, 0);
    }

    /**
     * Reads the stored count and writes it plus one; from an unset class, 0 becomes 1 and 1 is
     * broadcast.
     */
    public void incrementBadgeCount(Class<?> activityClass) {
        setCurrentBadgeCount(activityClass, getCurrentBadgeCount(activityClass) + 1);
    }
}
