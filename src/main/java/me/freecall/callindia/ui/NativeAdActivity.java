/*
 * Shows a native ad full screen with a countdown that must reach zero before the user can close
 * it. The caller hands over the ad and an optional close listener through KeyValueStore under
 * AD_KEY and LISTENER_KEY. onCreate fills the ad view and starts a handler that ticks once a
 * second, decrementing remainingSeconds and refreshing the label. The countdown label and the back
 * key finish the activity only at zero. onDestroy notifies the listener, cancels pending ticks and
 * destroys the ad.
 */
package me.freecall.callindia.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import me.freecall.callgermany.R;
import me.freecall.callindia.ads.CloseListener;
import me.freecall.callindia.ads.KeyValueStore;
import me.freecall.callindia.core.AccountManager;

public class NativeAdActivity extends AppCompatActivity {
    // pass data through KeyValueStore
    public static String AD_KEY = "unifiedNativeAd";
    public static String LISTENER_KEY = "nativeAdListener";

    /**
     * Message code for one countdown tick.
     */
    protected static int REFRESH_WHAT = 1;

    protected UnifiedNativeAd nativeAd;
    protected CloseListener adListener;
    /**
     * Only a starting value; onCreate replaces it with the show time configured in AccountManager.
     */
    protected int remainingSeconds = 5;

    protected UnifiedNativeAdView adView;

    protected Handler handler;

    protected TextView countDownView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_native_ad);

        KeyValueStore store = KeyValueStore.peekInstance();
        // With no store or no ad, the activity finishes at once. adListener is still null at that
        // point, so onDestroy neither notifies anyone nor runs the cleanup.
        if (store == null) {
            finish();
            return;
        }

        nativeAd = (UnifiedNativeAd) store.get(AD_KEY);
        if (nativeAd == null) {
            finish();
            return;
        }

        // May be null; onDestroy checks for null before calling it.
        adListener = (CloseListener) store.get(LISTENER_KEY);

        remainingSeconds = AccountManager.peekInstance().getNativeAdShowTime();

        adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.view_native_ad, null);
        populateAdView(nativeAd, adView);
        FrameLayout holder = findViewById(R.id.ad_place_holder);
        // Clears whatever the layout put in the placeholder, so the ad view is its only child.
        holder.removeAllViews();
        holder.addView(adView);

        countDownView = findViewById(R.id.count_down);
        // Shows the starting count right away, before the first tick arrives a second later.
        updateCountDown();
        countDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the countdown is still running.
                if (remainingSeconds == 0) {
                    finish();
                }
            }
        });

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == REFRESH_WHAT) {
                    // Example with a show time of 3: ticks at 1, 2 and 3 seconds show 2, 1 and 0.
                    // The third tick shows the close text and schedules nothing more. With a show
                    // time of 0, the first tick only refreshes the label.
                    if (remainingSeconds > 0) {
                        remainingSeconds--;
                    }
                    updateCountDown();

                    if (remainingSeconds > 0) {
                        handler.sendEmptyMessageDelayed(REFRESH_WHAT, 1000);
                    }
                }
            }
        };

        // The first tick is scheduled one second out; each later tick is scheduled by the handler
        // itself while time remains.
        handler.sendEmptyMessageDelayed(REFRESH_WHAT, 1000);
    }

    /**
     * Shows the seconds through a format string while the count is positive, and switches to the
     * close text at exactly zero.
     */
    protected void updateCountDown() {
        if (remainingSeconds > 0) {
            String count = String.format(getString(R.string.count_down_second), remainingSeconds);
            countDownView.setText(count);
        } else if (remainingSeconds == 0) {
            countDownView.setText(getString(R.string.close_native_ad));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adListener != null) {
            adListener.onClosed(nativeAd);
        }

        // A non-null ad means onCreate got past the early returns, so adView has been populated
        // and the handler made here.
        if (nativeAd != null) {
            // Drops pending ticks so the handler does not update views after the activity is gone.
            handler.removeCallbacksAndMessages(null);
            VideoController vc = nativeAd.getVideoController();
            // For video ads, the media view is detached before the ad is destroyed.
            if (vc != null && vc.hasVideoContent()) {
                adView.setMediaView(null);
            }

            nativeAd.destroy();
        }
    }

    /**
     * Registers each asset view with the ad view and fills in the text. Optional assets that are
     * null are hidden. setNativeAd is called last, after every view has been registered and
     * filled.
     */
    protected void populateAdView(UnifiedNativeAd ad, UnifiedNativeAdView adView) {
        ad.getVideoController()
                .setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                    @Override
                    public void onVideoEnd() {
                        super.onVideoEnd();
                    }
                });

        MediaView mediaView = adView.findViewById(R.id.ad_media);
        ImageView alterImageView = adView.findViewById(R.id.ad_image);

        adView.setMediaView(mediaView);

        // The fallback image view is always hidden; the registered media view shows the ad's main
        // content.
        alterImageView.setVisibility(View.GONE);

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        String headline = ad.getHeadline();
        ((TextView) adView.getHeadlineView()).setText(headline);

        String body = ad.getBody();
        ((TextView) adView.getBodyView()).setText(body);

        String cta = ad.getCallToAction();
        ((Button) adView.getCallToActionView()).setText(cta);

        // A missing icon uses GONE, which frees its space in the layout.
        if (ad.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            Drawable icon = ad.getIcon().getDrawable();
            ((ImageView) adView.getIconView()).setImageDrawable(icon);
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Missing price, store, rating and advertiser use INVISIBLE, so they keep their space and
        // the layout does not shift.
        if (ad.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            String price = ad.getPrice();
            ((TextView) adView.getPriceView()).setText(price);
        }

        if (ad.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            String store = ad.getStore();
            ((TextView) adView.getStoreView()).setText(store);
        }

        if (ad.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            float value = ad.getStarRating().floatValue();
            ((RatingBar) adView.getStarRatingView()).setRating(value);
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (ad.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            String advertiser = ad.getAdvertiser();
            ((TextView) adView.getAdvertiserView()).setText(advertiser);
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(ad);
    }

    @Override
    public void onBackPressed() {
        // The back key does nothing until the countdown reaches zero.
        if (remainingSeconds == 0) {
            finish();
        }
    }
}
