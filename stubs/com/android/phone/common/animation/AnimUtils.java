// Stand-in for AOSP phone-common's AnimUtils interpolators: EASE_IN eases the dialpad in, EASE_OUT eases it out.
package com.android.phone.common.animation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class AnimUtils {
    public static final Interpolator EASE_IN = new DecelerateInterpolator();
    public static final Interpolator EASE_OUT = new AccelerateInterpolator();
}
