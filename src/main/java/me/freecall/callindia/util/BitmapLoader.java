package me.freecall.callindia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public class BitmapLoader {

    /**
     * Returns null when the asset cannot be opened. BitmapFactory also returns null for data it
     * cannot decode.
     */
    public static Bitmap loadAssetBitmap(Context context, String filename) {
        try {
            return BitmapFactory.decodeStream(context.getAssets().open(filename));
        }
        catch (IOException e) {
            return null;
        }
    }
}
