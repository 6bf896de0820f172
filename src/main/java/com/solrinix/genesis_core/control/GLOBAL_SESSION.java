/*
 * Loads the bundled settings.properties into one shared Properties and builds the shared
 * Connection from its KEY_SERVER value. ini must run before connection is used.
 */
package com.solrinix.genesis_core.control;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The app's settings, shipped as assets/settings.properties, and the key server connection. */
public class GLOBAL_SESSION {
    public static final Properties SETTINGS = new Properties();
    public static Connection connection;

    /**
     * Calling this again loads into the same SETTINGS, so the new values overwrite the old ones,
     * and connection is replaced.
     */
    public static void ini(Context context, String APPID) {
        try (InputStream in = context.getAssets().open("settings.properties")) {
            SETTINGS.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        connection = new Connection(SETTINGS.getProperty("KEY_SERVER"));
    }
}
