/*
 * Decodes an image from the app's assets with the stream closed afterwards; returns null when the
 * asset cannot be opened or read, and BitmapFactory also yields null for undecodable data.
 */
package me.freecall.callindia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

    public static Bitmap loadAssetBitmap(Context context, String filename) {
        try (InputStream in = context.getAssets().open(filename)) {
            return BitmapFactory.decodeStream(in);
        }
        catch (IOException e) {
            return null;
        }
    }
}
