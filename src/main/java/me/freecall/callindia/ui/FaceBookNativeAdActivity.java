/*
 * Displays a Facebook NativeAd that another component left in KeyValueStore under "FbNativeAd",
 * together with a countdown label that turns into a close button. The countdown length comes from
 * AccountManager. The handler ticks once a second, lowering remainingSeconds and redrawing the
 * label until it reaches zero; after that, tapping the label finishes the activity. On destroy,
 * the stored CloseListener, if any, is told the ad closed, and pending ticks are dropped.
 */
package me.freecall.callindia.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;

import java.util.ArrayList;
import java.util.List;

import me.freecall.callgermany.R;
import me.freecall.callindia.ads.CloseListener;
import me.freecall.callindia.ads.KeyValueStore;
import me.freecall.callindia.core.AccountManager;

/**
 * FaceBookNativeAdActivity
 */

public class FaceBookNativeAdActivity extends AppCompatActivity {
    protected NativeAd nativeAd;
    protected TextView countDownView;
    protected Handler handler;
    protected CloseListener adListener;
    /**
     * The value 5 is only a starting value; onCreate replaces it with the account's native ad show
     * time.
     */
    protected int remainingSeconds = 5;
    private NativeAdLayout adContainer;

    /**
     * This is the what-code of the once-a-second countdown message.
     */
    protected static int tickMessage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_native_ad);

        KeyValueStore store = KeyValueStore.peekInstance();
        // With no store or no stored ad there is nothing to show, so the activity closes before
        // any view or handler is set up.
        if(store == null) {
            finish();
            return;
        }

        nativeAd = (NativeAd) store.get("FbNativeAd");
        if(nativeAd == null) {
            finish();
            return;
        }

        // The listener may be absent from the store; onDestroy checks it for null.
        adListener = (CloseListener)store.get("FbNativeAdListener");
        AccountManager accountManager = AccountManager.peekInstance();
        // A show time of 0 makes the label show the close text at once, and the first tick only
        // redraws it without scheduling another.
        remainingSeconds = accountManager.getNativeAdShowTime();

        countDownView = findViewById(R.id.count_down);
        updateCountDown();
        countDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label closes the activity only once the countdown has reached zero.
                if(remainingSeconds == 0) {
                    finish();
                }
            }
        });

        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if(message.what == tickMessage) {
                    // Example with 3 seconds: ticks at 1 s, 2 s and 3 s leave 2, 1 and 0. At 0 the
                    // close text is shown and no further tick is scheduled.
                    if(remainingSeconds > 0) {
                        remainingSeconds--;
                    }

                    updateCountDown();
                    if(remainingSeconds > 0) {
                        handler.sendEmptyMessageDelayed(tickMessage, 1000);
                    }
                }
            }
        };
        handler.sendEmptyMessageDelayed(tickMessage, 1000);

        bindNativeAd(nativeAd);
    }

    /**
     * Clears any earlier view registration of the ad, then inflates the ad layout into the
     * container. It adds the AdOptionsView, fills the text fields from the ad metadata, and
     * registers the title and call-to-action button as the clickable views. The media and icon
     * views are also passed to the SDK.
     */
    private void bindNativeAd(NativeAd nativeAd) {
        // Unregister last ad
        nativeAd.unregisterView();
        // Add the Ad view into the ad container.
        adContainer = findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflate the Ad view.
        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.facebook_native_ad_layout, adContainer, false);
        adContainer.addView(adView);

        // Add the AdOptionsView
        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(this, nativeAd, adContainer);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE keeps the button's space in the layout when the ad has no call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    /**
     * A positive count is written into the count_down_second format, and zero shows the close
     * text. A negative count leaves the label unchanged.
     */
    protected void updateCountDown() {
        if(remainingSeconds > 0) {
            String txt = String.format(getString(R.string.count_down_second), remainingSeconds);
            countDownView.setText(txt);
        } else if(remainingSeconds == 0) {
            countDownView.setText(getString(R.string.close_native_ad));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The listener is read only after the ad was found, so whenever it is non-null, onClosed
        // receives a non-null ad.
        if(adListener != null) {
            adListener.onClosed(nativeAd);
        }

        // A non-null ad means onCreate got past the early returns and made the handler.
        if(nativeAd != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
