/*
 * Stand-in for the game's native side of the notification bridge: a Robolectric shadow, listed in
 * robolectric.properties, that keeps what AndroidNotification's native callbacks receive.
 */
package com.lanvavan.wordsoar;

import com.lanvavan.Notifications.AndroidNotification;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidNotification.class)
public class ShadowAndroidNotification {

    public static String token;
    public static String eventName;
    public static String eventData;

    @Implementation
    protected static void SetRemoteNotificationToken(String strToken) {
        token = strToken;
    }

    @Implementation
    protected static void OnRemoteNotification(String strEventName, String strEventData) {
        eventName = strEventName;
        eventData = strEventData;
    }
}
