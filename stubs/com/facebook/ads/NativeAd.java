// Stand-in for Facebook Audience Network NativeAd: loads on the main looper with texts made from
// its placement id; registering its view logs the impression (after which the ad is spent), and
// a click on a registered view reports a click.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NativeAd implements Ad {
    private final String placementId;
    private final String name;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<View> registered = new ArrayList<>();
    private NativeAdListener listener;
    private boolean loaded;
    private boolean invalidated;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
        this.name = String.valueOf(placementId).substring(String.valueOf(placementId).indexOf('_') + 1);
    }

    public void setAdListener(NativeAdListener l) {
        listener = l;
    }

    /** Loads; an ad without a placement id fails. */
    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = !TextUtils.isEmpty(placementId);
                invalidated = false;
                if (listener == null) {
                    return;
                }
                if (loaded) {
                    listener.onMediaDownloaded(NativeAd.this);
                    listener.onAdLoaded(NativeAd.this);
                } else {
                    listener.onError(NativeAd.this, new AdError(1002, "No placement id"));
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return invalidated;
    }

    public void destroy() {
        unregisterView();
        listener = null;
        loaded = false;
        invalidated = true;
    }

    public String getAdvertiserName() {
        return "Advertiser " + name;
    }

    public String getAdBodyText() {
        return "An ad of placement " + placementId;
    }

    /**
     * Texts here are made from the placement id rather than served, and the name is what follows
     * its first underscore.
     */
    public String getAdSocialContext() {
        return (String.valueOf(placementId).hashCode() & 0x3FF) + " people like " + name;
    }

    public String getAdCallToAction() {
        return "Open " + name;
    }

    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    public boolean hasCallToAction() {
        return !TextUtils.isEmpty(getAdCallToAction());
    }

    /**
     * The media and icon frames are left empty, and the impression is posted as soon as views
     * register, whether or not they are on screen; the library fills those frames and logs the
     * impression only once the ad is seen.
     */
    public void registerViewForInteraction(View adView, MediaView media, AdIconView icon, List<View> clickables) {
        unregisterView();
        for (View v : clickables) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onAdClicked(NativeAd.this);
                    }
                }
            });
            registered.add(v);
        }
        invalidated = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoggingImpression(NativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        for (View v : registered) {
            v.setOnClickListener(null);
        }
        registered.clear();
    }
}
