/*
 * Holds shared app-wide constants and static helpers: the web-service endpoint, a log tag, error
 * logging through Android's Log, and drawable lookup by resource name.
 */
package com.jalvaro.harvestexcellence;

import android.content.Context;
import android.util.Log;

public class Harvest {

    // ****************************************** PRODUCTION *************************************

    // The system property harvest.ws.url, when set, points the app at another service.
     public static final String WS_URL = System.getProperty("harvest.ws.url", "https://service.example/api/combineapp/tree");

    public static final String TAG = "HARVEST";

    /**
     * Prints the error label in double quotes ahead of the detail text, at error level under TAG.
     */
    public static void logError(String errorString, String s) {
        Log.e(TAG, "Error \"" + errorString + "\": " + s);
    }

    /**
     * Logs through Log.e with the stack trace attached, and also prints the trace to standard
     * error.
     */
    public static void logError(Throwable x) {
        Log.e(TAG, "Error: catched Exception", x);
        x.printStackTrace();
    }

    /**
     * Returns 0 for a null name; getIdentifier also returns 0 when no drawable of that name exists
     * in the app package.
     */
    public static int getImageResourceFromName(Context context, String iconName) {
        if (iconName == null) {
            return 0;
        }
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

}
