// Stand-in for AOSP phone-common's animation interpolators: a eases the dialpad in, b eases it out.
package com.android.phone.common.a;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class a_2 {
    public static final Interpolator a = new DecelerateInterpolator();
    public static final Interpolator b = new AccelerateInterpolator();
}
