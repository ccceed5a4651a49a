package com.lanvavan.wordsoar;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The app's launcher activity. When a notification's tap starts it or brings it back, it keeps
 * what the tap carried in the "SSK_REMOTE_NOTIFICATIONS_WORDSOAR" preferences, which
 * AndroidNotification.AndroidNotificationGetLaunchNotification hands to native code.
 */
public class Main extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepLaunchNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        keepLaunchNotification(intent);
    }

    // A pushed message's tap carries "fromRemoteNotif" with its event; a local one's the word id
    // under "wordnotif". Any other intent stores nothing.
    private void keepLaunchNotification(Intent intent) {
        String eventName = "wordnotif";
        String eventData = intent.getStringExtra("wordnotif");
        if (intent.getBooleanExtra("fromRemoteNotif", false)) {
            eventName = intent.getStringExtra("eventName");
            eventData = intent.getStringExtra("eventData");
        } else if (eventData == null) {
            return;
        }

        getSharedPreferences("SSK_REMOTE_NOTIFICATIONS_WORDSOAR", MODE_PRIVATE).edit()
                .putBoolean("wordnotif", true)
                .putString("eventName", eventName)
                .putString("eventData", eventData)
                .commit();
    }
}
