/*
 * Reads the last client, company, branch and the open and close keys from the app's private
 * preferences, whose file is named after the application label. A key that was never stored reads
 * as "".
 */
package com.solrinix.genesis_core.control;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last client and keys, as the till forms store them in the preferences named after the app.
 */
public class LOCAL_SESSION {
    public final String LAST_CLIENT_ID, LAST_CLIENT_CO, LAST_CLIENT_BRANCH;
    public final String LAST_OPEN_KEY, LAST_OPEN_KEY_DISPLAY, LAST_CLOSE_KEY, LAST_CLOSE_KEY_DISPLAY;

    public LOCAL_SESSION(Context context, String APPID) {
        SharedPreferences preferences = context.getSharedPreferences(
                context.getString(context.getApplicationInfo().labelRes), Context.MODE_PRIVATE);
        // Each value is read once here into a final field, so later writes to the preferences are
        // only seen by a new LOCAL_SESSION.
        LAST_CLIENT_ID = preferences.getString("LAST_CLIENT_ID", "");
        LAST_CLIENT_CO = preferences.getString("LAST_CLIENT_CO", "");
        LAST_CLIENT_BRANCH = preferences.getString("LAST_CLIENT_BRANCH", "");
        LAST_OPEN_KEY = preferences.getString("LAST_OPEN_KEY", "");
        LAST_OPEN_KEY_DISPLAY = preferences.getString("LAST_OPEN_KEY_DISPLAY", "");
        LAST_CLOSE_KEY = preferences.getString("LAST_CLOSE_KEY", "");
        LAST_CLOSE_KEY_DISPLAY = preferences.getString("LAST_CLOSE_KEY_DISPLAY", "");
    }
}
