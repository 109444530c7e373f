// Stand-in for Google Mobile Ads (AdMob) NativeAdOptions: the video options of a native ad.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {
    final VideoOptions videoOptions;

    NativeAdOptions(VideoOptions videoOptions) {
        this.videoOptions = videoOptions;
    }

    public static class Builder {
        private VideoOptions videoOptions;

        public Builder setVideoOptions(VideoOptions options) {
            videoOptions = options;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(videoOptions);
        }
    }
}
