// Stand-in for AOSP's FloatingActionButtonController: shows, hides, scales and aligns the floating button.
package com.android.contacts.common.widget;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

public class FloatingActionButtonController {
    private final Activity activity;
    private final View container;
    private final ImageButton button;

    public FloatingActionButtonController(Activity activity, View container, ImageButton button) {
        this.activity = activity;
        this.container = container;
        this.button = button;
    }

    /** Shows or hides the button at once, at full size. */
    public void setVisible(boolean visible) {
        container.animate().cancel();
        container.setScaleX(1);
        container.setScaleY(1);
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shrinks the button away, then hides it. */
    public void scaleOut() {
        container.animate().cancel();
        container.animate().scaleX(0).scaleY(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.GONE);
            }
        });
    }

    /** Shows the button, growing it from nothing after delayMs. */
    public void scaleIn(int delayMs) {
        container.animate().cancel();
        container.setVisibility(View.VISIBLE);
        container.setScaleX(0);
        container.setScaleY(0);
        container.animate().scaleX(1).scaleY(1).setStartDelay(delayMs);
        button.setEnabled(true);
    }

    /**
     * Moves the button across the screen: mode 0 to the middle, 1 to three quarters of the width,
     * 2 (and any other) back to its place in the layout.
     */
    public void align(int mode, boolean animate) {
        float x = 0;
        if (mode == 0 || mode == 1) {
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            float centre = mode == 0 ? width / 2f : width * 3 / 4f;
            x = centre - (container.getLeft() + container.getWidth() / 2f);
        }
        if (animate) {
            container.animate().translationX(x);
        } else {
            container.setTranslationX(x);
        }
    }
}
