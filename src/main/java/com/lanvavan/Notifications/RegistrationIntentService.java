package com.lanvavan.Notifications;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;

/**
 * Started by AndroidNotification.Init. Gets this app instance's push token for the game's sender
 * id and hands it back through the "registrationComplete" local broadcast, under "TOKEN". The token
 * is null when it could not be had.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "SSKRegistrationService";

    public RegistrationIntentService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = null;
        try {
            token = InstanceID.getInstance(this).getToken(AndroidNotification.getSenderId(), "GCM");
        } catch (Exception e) {
            Log.d(TAG, "Failed to get the token", e);
        }

        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("TOKEN", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
