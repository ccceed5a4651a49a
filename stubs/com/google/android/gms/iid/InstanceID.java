/*
 * Stand-in for Play services' GCM InstanceID, which no registry here serves. An id is made once
 * for this app instance and kept in its preferences; a token is issued from that id and the sender.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class InstanceID {

    private final String mId;

    private InstanceID(String id) {
        mId = id;
    }

    public static InstanceID getInstance(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return new InstanceID(id);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        String key = mId + "/" + authorizedEntity + "/" + scope;
        return mId + ":" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}
