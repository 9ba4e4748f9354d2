/*
 * Reads a random UUID from a preferences file named by WazzApplicationInstance, or creates and
 * stores one on first use, so the id survives restarts. getInfo returns the id with the
 * personalization flag as a JSON string, which Service parses and nests under "user" in every
 * event.
 */
package com.telratro.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's unique id, made once and kept in the SDK's preferences, and whether ads may be
 * personalized.
 */
public class WazzUserInfo {

    private final String userId;
    private final boolean isPersonalizedEnabled;

    public WazzUserInfo(Context context, boolean isPersonalizedEnabled) {
        this.isPersonalizedEnabled = isPersonalizedEnabled;
        SharedPreferences sp = context.getSharedPreferences(
                WazzApplicationInstance.USER_PREFS, Context.MODE_PRIVATE);
        String id = sp.getString(WazzApplicationInstance.USER_KEY, null);
        // A new id is made only when the key is missing; apply writes to disk later, but the
        // in-memory preferences hold the id at once, so a second instance in the same process
        // reads the same one.
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(WazzApplicationInstance.USER_KEY, id).apply();
        }
        userId = id;
    }

    public String getInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("userId", userId).put("personalized", isPersonalizedEnabled);
        } catch (JSONException e) { e.printStackTrace(); }
        return info.toString();
    }
}
