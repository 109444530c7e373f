// Stand-in for Google Mobile Ads (AdMob) VideoController: the native ads of the stand-in carry no
// video, so there is no video content and the callbacks are only kept.
package com.google.android.gms.ads;

public class VideoController {
    private VideoLifecycleCallbacks callbacks;

    /** Whether the ad has video content. */
    public boolean hasVideoContent() {
        return false;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public abstract static class VideoLifecycleCallbacks {
        /** Video ended. */
        public void onVideoEnd() {
        }
    }
}
