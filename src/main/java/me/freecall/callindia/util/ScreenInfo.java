/*
 * Returns the default display's size in pixels, filled by the window manager into a new Point.
 */
package me.freecall.callindia.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class ScreenInfo {

    /**
     * Size of the default display in pixels.
     */
    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }
}
