// Stand-in for Google Mobile Ads (AdMob) UnifiedNativeAd: a native ad whose assets are made from
// its unit id; showing it reports the impression and a click on it to the loader's AdListener.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

public class UnifiedNativeAd {
    private final String unitId;
    private final String name;
    private final VideoController videoController = new VideoController();
    private AdListener listener;

    public UnifiedNativeAd(String unitId, AdListener listener) {
        this.unitId = String.valueOf(unitId);
        this.name = this.unitId.substring(this.unitId.lastIndexOf('/') + 1);
        this.listener = listener;
    }

    /** Headline. */
    public String getHeadline() {
        return "Ad " + name;
    }

    /** Body. */
    public String getBody() {
        return "An ad of unit " + unitId;
    }

    /** Icon. */
    public Image getIcon() {
        return new Image(0xFF000000 | unitId.hashCode());
    }

    /** Call to action. */
    public String getCallToAction() {
        return "Open " + name;
    }

    /** Advertiser. */
    public String getAdvertiser() {
        return "Advertiser " + name;
    }

    /** Star rating, 3.0 to 5.0. */
    public Double getStarRating() {
        return 3.0 + (unitId.hashCode() & 0xFF) / 127.5;
    }

    /** Store. */
    public String getStore() {
        return "Store " + name;
    }

    /** Price. */
    public String getPrice() {
        return String.format(java.util.Locale.US, "$%d.99", unitId.length() % 10);
    }

    public VideoController getVideoController() {
        return videoController;
    }

    /** Destroys the ad: it reports nothing more. */
    public void destroy() {
        listener = null;
    }

    void post(final boolean click) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    if (click) {
                        listener.onAdClicked();
                    } else {
                        listener.onAdImpression();
                    }
                }
            }
        });
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public static class Image {
        private final int color;

        Image(int color) {
            this.color = color;
        }

        public Drawable getDrawable() {
            return new ColorDrawable(color);
        }
    }
}
