/*
 * Manages one interstitial and one native ad from the Audience Network SDK behind the AdProvider
 * flags, 256 for the interstitial and 512 for the native ad. loadAds creates both ad objects with
 * their listeners and has to run before requestAds, isAdReady or showAd, which dereference them.
 * Loading happens on the main thread: requestAds loads directly there and otherwise posts message
 * 1 or 2 to a main-looper handler that calls requestAds again. Failed loads retry through that
 * handler with a doubling delay that a success resets. showAd prefers the interstitial, opens a
 * separate activity for the native ad, and relays SDK events to the listener of the last
 * successful show.
 */
package me.freecall.callindia.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;

import me.freecall.callgermany.R;
import me.freecall.callindia.ui.FaceBookNativeAdActivity;
import me.freecall.callindia.util.FlagUtils;

public class FacebookAdController implements AdProvider,CloseListener {
    protected Activity activity;
    protected String interstitialPlacementId;
    protected String nativePlacementId;
    protected NativeAd nativeAd;
    protected InterstitialAd interstitialAd;
    protected AdListener2 listener;
    protected boolean interstitialLoading, nativeLoading;
    /**
     * Main-looper handler: message 1 requests the interstitial and message 2 the native ad, used
     * both for thread hops and for delayed retries.
     */
    protected Handler handler;
    protected long nativeRetryDelay;
    private long interstitialRetryDelay;
    /**
     * True until the first native load, which reuses the NativeAd built in loadAds instead of
     * creating another.
     */
    protected boolean nativeFirstRequest;

    /**
     * Khởi tạo facebook ad controller
     *
     * @param activity The ad container
     */
    public FacebookAdController(Activity activity) {
        this.activity = activity;
        interstitialPlacementId = activity.getString(R.string.FB_INTERSTITIAL_AD_ID);
        nativePlacementId = activity.getString(R.string.FB_NATIVE_AD_ID);
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    requestAds(256);
                } else if (msg.what == 2) {
                    requestAds(512);
                }
            }
        };
        // Both retry delays start at 20000 ms, that is 20 seconds.
        interstitialRetryDelay = nativeRetryDelay = 1000 * 10 * 2;
        interstitialLoading = false;
        nativeFirstRequest = true;
    }

    /**
     * Tạo quảng cáo Facebook
     */
    @Override
    public void loadAds() {
        loadInterstitial();
        loadNative();
    }

    /**
     * Tạo quảng cáo xen kẽ
     */
    protected void loadInterstitial() {
         interstitialAd = new InterstitialAd(activity, interstitialPlacementId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

                interstitialLoading = false;
                // The retry is posted with the current delay before it is doubled, so successive
                // failures wait 20, 40, 80, 160, 320 and 640 seconds, then 900 seconds each once
                // the 15-minute cap is reached.
                handler.sendEmptyMessageDelayed(1, interstitialRetryDelay);
                interstitialRetryDelay = Math.min(interstitialRetryDelay * 2, 1000 * 60 * 15);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                interstitialLoading = false;
                // Resetting on success means a later failure starts the backoff again at 20
                // seconds.
                interstitialRetryDelay = 1000 * 10 * 2;
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (listener != null) {
                    // Events pass the controller as the ad argument and the stored listener as
                    // both receiver and origin.
                    listener.onAdClicked(FacebookAdController.this, 256, listener);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                if (listener != null) {
                    listener.onAdShown(FacebookAdController.this, 256, listener);
                }
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                if (listener != null) {
                    listener.onAdDismissed(FacebookAdController.this, 256, listener);
                }
               // A replacement is requested right after dismissal; the same InterstitialAd object
               // is loaded again.
               requestAds(256);
            }
        });

    }

    /**
     * Tạo quảng cáo native
     */
    private void loadNative() {
        nativeAd = new NativeAd(activity, nativePlacementId);
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

                nativeLoading = false;
                // Same backoff as the interstitial, tracked in its own field and posted as message
                // 2.
                handler.sendEmptyMessageDelayed(2, nativeRetryDelay);
                nativeRetryDelay = Math.min(nativeRetryDelay * 2, 1000 * 60 * 15);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                nativeLoading = false;
                nativeRetryDelay = 1000 * 10 * 2;
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (listener != null) {
                    listener.onAdClicked(FacebookAdController.this, 512, listener);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // The native ad is reported as shown when the SDK logs its impression, not when
                // the activity opens.
                if (listener != null) {
                    listener.onAdShown(FacebookAdController.this, 512, listener);
                }
            }


        });


    }

    /**
     * Ad đã sẵn sàng để hiển thị chưa?
     *
     * @param adType Loại quảng cáo để tải
     * @return True nếu quảng cáo được tải
     */
    @Override
    public boolean isAdReady(int adType) {
        // An ad counts only if it is loaded and not invalidated; with both flags set the result is
        // true when either ad qualifies.
        boolean ready = false;
        if (FlagUtils.hasFlag(adType, 256)) {
            ready |= interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated();
        }
        if (FlagUtils.hasFlag(adType, 512)) {
            ready |= nativeAd.isAdLoaded() && !nativeAd.isAdInvalidated();
        }
        return ready;
    }

    /**
     * Yêu cầu quảng cáo được tải
     *
     * @param adType Loại quảng cáo yêu cầu
     */
    @Override
    public void requestAds(int adType) {

        // Off the main thread the work is posted instead; handleMessage calls requestAds again on
        // the main thread, which then takes this branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (FlagUtils.hasFlag(adType, 256)) {
                loadInterstitialIfNeeded();
            }
            if (FlagUtils.hasFlag(adType, 512)) {
                loadNativeIfNeeded();
            }
        } else {
            if (FlagUtils.hasFlag(adType, 256)) {
                handler.sendEmptyMessage(1);
            }
            if (FlagUtils.hasFlag(adType, 512)) {
                handler.sendEmptyMessage(2);
            }
        }

    }

    /**
     * Load interstitial ads if needed
     */
    private void loadInterstitialIfNeeded() {
        // Nothing happens while a load is in flight or a valid ad is held, so repeated requests
        // and retries do not start overlapping loads.
        if (interstitialLoading) {
            return;
        }
        if (interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
            return;
        }
        interstitialLoading = true;
        interstitialAd.loadAd();
    }

    /**
     * Load native ads nếu cần thiết
     */
    protected void loadNativeIfNeeded() {
        if (nativeLoading) {
            return;
        }
        if (nativeAd.isAdLoaded() && !nativeAd.isAdInvalidated()) {
            return;
        }

        nativeLoading = true;
        // Each load after the first builds a fresh NativeAd with a new listener, replacing the
        // previous object.
        if (!nativeFirstRequest) {
            loadNative();
        }
        nativeFirstRequest = false;
        nativeAd.loadAd();

    }

    /**
     * Hiển thị quảng cáo
     *
     * @param adTypeMask Yêu cầu hiển thị quảng cáo
     * @return Các quảng cáo sẽ được hiển thị
     */
    @Override
    public int showAd(int adTypeMask, AdListener2 listener) {
        int displayedAds = 0;
        // The interstitial is tried first and the native ad only when nothing was shown, so at
        // most one flag is returned; a mask of 768 with only the native ad ready returns 512.
        if (FlagUtils.hasFlag(adTypeMask, 256) && showInterstitial(listener)) {
            displayedAds = 256;
        }
        if (displayedAds == 0 && (FlagUtils.hasFlag(adTypeMask, 512))) {
            if (showNative(listener)) {
                displayedAds = 512;
            }
        }
        return displayedAds;

    }

    /**
     * Show interstitial
     *
     * @param listener Listener
     * @return {@code true} nếu quảng cáo được hiển thị, {@code false} nếu không
     */
    protected boolean showInterstitial(AdListener2 listener) {
        if (interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
            // The listener is stored only on an actual show, so later SDK events go to the
            // listener of the last successful show.
            this.listener = listener;
            interstitialAd.show();
            return true;
        }
        return false;
    }

    /**
     * Hiển thị quảng cáo native
     *
     * @param listener Listener
     * @return {@code true} nếu quảng cáo được hiển thị, {@code false} nếu không
     */
    protected boolean showNative(AdListener2 listener) {
        if (nativeAd.isAdLoaded() && !nativeAd.isAdInvalidated()) {
            this.listener = listener;
            // The ad and this controller as CloseListener are stored in KeyValueStore under these
            // keys, and the intent carries no extras, so the activity has to read them from there.
            KeyValueStore.peekInstance().put("FbNativeAd",nativeAd);
            KeyValueStore.peekInstance().put("FbNativeAdListener",this);
            Intent intent = new Intent(activity, FaceBookNativeAdActivity.class);
            activity.startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onResume(Context context) {

    }

    @Override
    public void onPause(Context context) {

    }

    /**
     * Hủy các quảng cáo đã tạo
     *
     * @param context Container
     */
    @Override
    public void onDestroy(Context context) {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        // Drops pending retry and thread-hop messages so no load is requested after the ads are
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClosed(Object object) {
        // As the CloseListener callback, this reports the native ad as dismissed and asks for the
        // next one, which loadNativeIfNeeded builds as a new object.
        if(listener!=null){
            listener.onAdDismissed(this,512,listener);
        }
        requestAds(512);
    }
}
