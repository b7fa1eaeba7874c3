package com.torlavia.utils;

import android.content.Context;

public class LocalizeUtils {

    /**
     * The string resource with each key replaced by the value that follows it, e.g.
     * format(c, R.string.copyof, "{name}", "Mine").
     */
    public static String format(Context context, int stringRes, String... keysAndValues) {
        String s = context.getString(stringRes);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            s = s.replace(keysAndValues[i], keysAndValues[i + 1]);
        }
        return s;
    }
}
