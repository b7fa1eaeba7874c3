package info.done.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each font of the app's assets once and keeps it for the life of the process.
 */
public class TypefacesBuffer {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static synchronized Typeface get(Context context, String assetName) {
        Typeface typeface = typefaces.get(assetName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetName);
            typefaces.put(assetName, typeface);
        }
        return typeface;
    }
}
