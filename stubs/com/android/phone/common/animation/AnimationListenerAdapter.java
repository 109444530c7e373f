// Stand-in for AOSP phone-common's AnimationListenerAdapter: an AnimationListener with empty methods.
package com.android.phone.common.animation;

import android.view.animation.Animation;

public class AnimationListenerAdapter implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
