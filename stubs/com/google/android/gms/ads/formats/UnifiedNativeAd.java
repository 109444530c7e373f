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
    public String a() {
        return "Ad " + name;
    }

    /** Body. */
    public String c() {
        return "An ad of unit " + unitId;
    }

    /** Icon. */
    public Image d() {
        return new Image(0xFF000000 | unitId.hashCode());
    }

    /** Call to action. */
    public String e() {
        return "Open " + name;
    }

    /** Advertiser. */
    public String f() {
        return "Advertiser " + name;
    }

    /** Star rating, 3.0 to 5.0. */
    public Double g() {
        return 3.0 + (unitId.hashCode() & 0xFF) / 127.5;
    }

    /** Store. */
    public String h() {
        return "Store " + name;
    }

    /** Price. */
    public String i() {
        return String.format(java.util.Locale.US, "$%d.99", unitId.length() % 10);
    }

    public VideoController j() {
        return videoController;
    }

    /** Destroys the ad: it reports nothing more. */
    public void k() {
        listener = null;
    }

    void post(final boolean click) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    if (click) {
                        listener.e();
                    } else {
                        listener.f();
                    }
                }
            }
        });
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void a(UnifiedNativeAd ad);
    }

    public static class Image {
        private final int color;

        Image(int color) {
            this.color = color;
        }

        public Drawable a() {
            return new ColorDrawable(color);
        }
    }
}
