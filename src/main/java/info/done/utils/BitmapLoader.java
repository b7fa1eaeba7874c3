package info.done.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {

    /**
     * Decodes an image file; null when the file is missing or not an image.
     */
    public static Bitmap load(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
