/*
 * Wraps the Google Mobile Ads SDK for five ad kinds, each identified by one bit so that callers
 * can combine them into masks. loadAds initializes the SDK and builds the ad objects, and it must
 * run before requestAds, isAdReady or showAd because those read fields that stay null until then.
 * requestAds starts loads for each flag in a mask, running them on the main looper either directly
 * or through handler messages. A failed load retries after a delay that doubles up to 300000 ms
 * and returns to its start value on success. showAd plays the first ready kind in a fixed order
 * and forwards the SDK callbacks to the listener passed at show time. Native ads are handed to
 * NativeAdActivity through KeyValueStore and report back through onClosed.
 */
package me.freecall.callindia.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Timer;

import me.freecall.callgermany.R;
import me.freecall.callindia.ui.NativeAdActivity;
import me.freecall.callindia.util.FlagUtils;

public class AdMobProvider implements AdProvider, CloseListener{

    /**
     * Distinct powers of two, so any set of them can be OR-ed into one mask and tested bit by bit.
     */
    public static final int INTERSTITIAL = 1;
    public static final int INTERSTITIAL_HIGH_ECPM = 2;
    public static final int NATIVE = 8;
    public static final int REWARDED = 4096;
    public static final int REWARDED_HIGH_ECPM = 16384;

    protected Context context;

    protected InterstitialAd interstitialAd;
    protected InterstitialAd highEcpmInterstitialAd;
    protected AdLoader nativeAdLoader;
    protected UnifiedNativeAd nativeAd;
    /**
     * Tracked by hand because readiness comes only from the load callback; it is cleared when the
     * ad is shown.
     */
    protected boolean nativeAdLoaded;

    /**
     * Set by the load callbacks and cleared on show or on a failed load; isAdReady and the show
     * methods read these flags.
     */
    protected boolean rewardedReady = false;
    protected boolean highEcpmRewardedReady = false;
    protected RewardedAd rewardedAd;
    protected RewardedAd highEcpmRewardedAd;
    /**
     * Set when a request starts and cleared by either load callback, so overlapping loads are
     * never started.
     */
    protected boolean rewardedLoading;
    protected boolean highEcpmRewardedLoading;
    /**
     * Built once in loadRewarded and reused for every fresh RewardedAd created in requestRewarded.
     */
    protected RewardedAdLoadCallback rewardedLoadCallback;
    protected RewardedAdLoadCallback highEcpmRewardedLoadCallback;
    protected RewardedAdCallback rewardedCallback;
    protected RewardedAdCallback highEcpmRewardedCallback;

    protected String appId;
    protected String interstitialAdId;
    protected String highEcpmInterstitialAdId;
    protected String rewardedAdId;
    protected String highEcpmRewardedAdId;
    protected String nativeAdId;
    protected String[] extraIds = null;


    protected Handler handler;
    protected Timer timer;

    /**
     * A single listener shared by every ad kind and replaced on each successful show, so callbacks
     * go to whoever showed most recently.
     */
    protected AdListener2 listener;

    /**
     * Retry delays in milliseconds. Each failure doubles the value up to 300000, and a successful
     * load resets it to the constructor's starting value.
     */
    protected long interstitialRetryDelay;
    protected long highEcpmInterstitialRetryDelay;
    protected long nativeRetryDelay;
    protected long rewardedRetryDelay;
    protected long highEcpmRewardedRetryDelay;

    public AdMobProvider(Context context)
    {
        this.context = context;

        appId = this.context.getString(R.string.ADMOB_APP_ID);
        interstitialAdId= this.context.getString(R.string.ADMOB_INTERSTITIAL_AD_ID);
        highEcpmInterstitialAdId= this.context.getString(R.string.ADMOB_HIGH_ECPM_INTERSTITIAL_AD_ID);
        rewardedAdId = this.context.getString(R.string.ADMOB_REWARDED_VIDEO_ID);
        highEcpmRewardedAdId = this.context.getString(R.string.ADMOB_HIGH_ECPM_REWARDED_VIDEO_ID);
        nativeAdId = this.context.getString(R.string.ADMOB_NATIVE_AD_ID);


        // delay ad loads
        handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2)
                    requestAds(REWARDED);
                else if(msg.what == 3)
                    requestAds(INTERSTITIAL);
                else if(msg.what == 4)
                    requestAds(INTERSTITIAL_HIGH_ECPM);
                else if(msg.what == 5)
                    requestAds(NATIVE);
                else if(msg.what == 6)
                    requestAds(REWARDED_HIGH_ECPM);
            }
        };

        timer = new Timer();

        // Example for the interstitial: failures schedule retries after 10000, 20000, 40000, 80000
        // and 160000 ms, then every 300000 ms, because 320000 is capped.
        interstitialRetryDelay = 10000;
        highEcpmInterstitialRetryDelay = 10000;
        nativeRetryDelay = 20000;
        rewardedRetryDelay = 30000;
        highEcpmRewardedRetryDelay = 30000;
    }

    /**
     * Only builds the ad objects and their listeners; no ad is fetched until requestAds is called.
     */
    @Override
    public void loadAds()
    {
        MobileAds.initialize(context, this.appId);

        loadInterstitial();
        loadHighEcpmInterstitial();

        loadNative();

        loadRewarded();
        loadHighEcpmRewarded();
    }

    @Override
    public void requestAds(int adTypeMask)
    {
        // Loads run directly when already on the main thread; otherwise each flag becomes a
        // message for the handler, which calls back into this method on the main thread.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            if (FlagUtils.hasFlag(adTypeMask,INTERSTITIAL))
                requestInterstitial();
            if (FlagUtils.hasFlag(adTypeMask,INTERSTITIAL_HIGH_ECPM))
                requestHighEcpmInterstitial();
            if (FlagUtils.hasFlag(adTypeMask, NATIVE))
                requestNative();
            if (FlagUtils.hasFlag(adTypeMask, REWARDED))
                requestRewarded();
            if (FlagUtils.hasFlag(adTypeMask, REWARDED_HIGH_ECPM))
                requestHighEcpmRewarded();
        }
        else
        {
            if (FlagUtils.hasFlag(adTypeMask, INTERSTITIAL))
                handler.sendEmptyMessage(3);
            if (FlagUtils.hasFlag(adTypeMask, INTERSTITIAL_HIGH_ECPM))
                handler.sendEmptyMessage(4);
            if (FlagUtils.hasFlag(adTypeMask, NATIVE))
                handler.sendEmptyMessage(5);
            if (FlagUtils.hasFlag(adTypeMask, REWARDED))
                handler.sendEmptyMessage(2);
            if (FlagUtils.hasFlag(adTypeMask, REWARDED_HIGH_ECPM))
                handler.sendEmptyMessage(6);
        }
    }

    /**
     * Tries the kinds in the order interstitial, native, high-eCPM rewarded, high-eCPM
     * interstitial, rewarded, stops at the first that starts, and returns its flag, or 0 if none
     * did. For example, mask 4096|16384 with both ready returns 16384. AdManager passes one bit at
     * a time, so only one branch applies there.
     */
    @Override
    public int showAd(int adTypeMask, AdListener2 listener)
    {
        int success = 0;

        if(FlagUtils.hasFlag(adTypeMask, INTERSTITIAL))
            success = tryShowInterstitial(listener) ? INTERSTITIAL : 0;

        if(success == 0)
        {
            if (FlagUtils.hasFlag(adTypeMask, NATIVE))
                success = tryShowNative(listener) ? NATIVE : 0;
        }

        if(success == 0)
        {
            if (FlagUtils.hasFlag(adTypeMask, REWARDED_HIGH_ECPM))
                success = tryShowHighEcpmRewarded(listener) ? REWARDED_HIGH_ECPM : 0;
        }

        if(success == 0)
        {
            if (FlagUtils.hasFlag(adTypeMask, INTERSTITIAL_HIGH_ECPM))
                success = tryShowHighEcpmInterstitial(listener) ? INTERSTITIAL_HIGH_ECPM : 0;
        }

        if(success == 0)
        {
            if (FlagUtils.hasFlag(adTypeMask, REWARDED))
                success = tryShowRewarded(listener) ? REWARDED : 0;
        }

        return success;
    }

    /**
     * True if any kind in the mask is ready. Interstitials ask the SDK directly, while the other
     * kinds use the tracked flags.
     */
    @Override
    public boolean isAdReady(int adTypeMask)
    {
        boolean loaded = false;
        if(FlagUtils.hasFlag(adTypeMask, INTERSTITIAL_HIGH_ECPM)) {
            loaded |= highEcpmInterstitialAd.isLoaded();
        }
        if(FlagUtils.hasFlag(adTypeMask, REWARDED_HIGH_ECPM)) {
            loaded |= highEcpmRewardedReady;
        }
        if (FlagUtils.hasFlag(adTypeMask, INTERSTITIAL)) {
            loaded |= interstitialAd.isLoaded();
        }
        if (FlagUtils.hasFlag(adTypeMask, NATIVE)) {
            loaded |= nativeAdLoaded;
        }
        if (FlagUtils.hasFlag(adTypeMask, REWARDED)) {
            loaded |= rewardedReady;
        }
        return loaded;
    }


    /**
     * Creates the ad object without loading it; requestInterstitial starts the fetch.
     */
    protected void loadInterstitial()
    {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(interstitialAdId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Schedules the retry with the current delay before doubling it, so the first
                // retry waits the starting 10000 ms.
                handler.sendEmptyMessageDelayed(3, interstitialRetryDelay);
                interstitialRetryDelay = Math.min(interstitialRetryDelay * 2, 300000L);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if(listener != null)
                {
                    listener.onAdShown(AdMobProvider.this, INTERSTITIAL, listener);
                }
            }

            @Override
            public void onAdClosed() {
                if(listener != null)
                {
                    listener.onAdDismissed(AdMobProvider.this, INTERSTITIAL, listener);
                }
                // Starts fetching the next interstitial as soon as this one closes, so one is
                // ready for the next show.
                requestAds(INTERSTITIAL);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                if(listener != null)
                {
                    listener.onAdClicked(AdMobProvider.this, INTERSTITIAL, listener);
                }
            }

            @Override
            public void onAdLoaded() {
                // Success restores the starting delay, so the next run of failures backs off from
                // 10000 ms again.
                interstitialRetryDelay = 10000;
            }

            @Override
            public void onAdClicked() {
                if(listener != null)
                {
                    listener.onAdClicked(AdMobProvider.this, INTERSTITIAL, listener);
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

        });
    }

    /**
     * Same flow as loadInterstitial, but for the high-eCPM unit and its own message code 4 and
     * delay.
     */
    protected void loadHighEcpmInterstitial()
    {
        highEcpmInterstitialAd = new InterstitialAd(context);
        highEcpmInterstitialAd.setAdUnitId(highEcpmInterstitialAdId);
        highEcpmInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                handler.sendEmptyMessageDelayed(4, highEcpmInterstitialRetryDelay);
                highEcpmInterstitialRetryDelay = Math.min(highEcpmInterstitialRetryDelay * 2, 300000L);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if(listener != null)
                {
                    listener.onAdShown(AdMobProvider.this, INTERSTITIAL_HIGH_ECPM, listener);
                }
            }

            @Override
            public void onAdClosed() {
                if(listener != null)
                {
                    listener.onAdDismissed(AdMobProvider.this, INTERSTITIAL_HIGH_ECPM, listener);
                }
                requestAds(INTERSTITIAL_HIGH_ECPM);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                if(listener != null)
                {
                    listener.onAdClicked(AdMobProvider.this, INTERSTITIAL_HIGH_ECPM, listener);
                }
            }

            @Override
            public void onAdLoaded() {
                highEcpmInterstitialRetryDelay = 10000;
            }

            @Override
            public void onAdClicked() {
                if(listener != null)
                {
                    listener.onAdClicked(AdMobProvider.this, INTERSTITIAL_HIGH_ECPM, listener);
                }
            }
            
            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

        });
    }

    /**
     * Builds the callbacks once. The RewardedAd made here is replaced by a fresh instance on every
     * request.
     */
    protected void loadRewarded()
    {
        rewardedAd = new RewardedAd(context, rewardedAdId);
        rewardedLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Clears both flags so that the retry posted below passes the guard in
                // requestRewarded.
                rewardedLoading = false;
                rewardedReady = false;
                handler.sendEmptyMessageDelayed(2, rewardedRetryDelay);
                rewardedRetryDelay = Math.min(rewardedRetryDelay * 2, 300000L);
            }

            @Override
            public void onRewardedAdLoaded() {
                rewardedLoading = false;
                rewardedReady = true;
                rewardedRetryDelay = 30000;
            }
        };
        rewardedCallback = new RewardedAdCallback() {
            @Override
            public void onRewardedAdOpened() {
                if(listener != null)
                {
                    listener.onAdShown(AdMobProvider.this, REWARDED, listener);
                }
            }

            @Override
            public void onRewardedAdClosed() {
                if(listener != null)
                {
                    listener.onAdDismissed(AdMobProvider.this, REWARDED, listener);
                }
                // Reloads after closing; tryShowRewarded has already cleared rewardedReady, so the
                // guard lets the new request through.
                requestAds(REWARDED);
            }

            @Override
            public void onUserEarnedReward(RewardItem item) {
                // Forwarded to the listener, where AdManager uses it to end the rewarded session.
                if(listener != null) {
                    listener.onAdRewarded(AdMobProvider.this, REWARDED, listener);
                }
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {

            }
        };
        rewardedLoading = false;
    }

    /**
     * Same flow as loadRewarded for the high-eCPM unit, using message code 6 and its own flags and
     * delay.
     */
    protected void loadHighEcpmRewarded()
    {
        highEcpmRewardedAd = new RewardedAd(context, highEcpmRewardedAdId);
        highEcpmRewardedLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                highEcpmRewardedLoading = false;
                highEcpmRewardedReady = false;
                handler.sendEmptyMessageDelayed(6, highEcpmRewardedRetryDelay);
                highEcpmRewardedRetryDelay = Math.min(highEcpmRewardedRetryDelay * 2, 300000L);
            }

            @Override
            public void onRewardedAdLoaded() {
                highEcpmRewardedLoading = false;
                highEcpmRewardedReady = true;
                highEcpmRewardedRetryDelay = 30000;
            }
        };
        highEcpmRewardedCallback = new RewardedAdCallback() {
            @Override
            public void onRewardedAdOpened() {
                if(listener != null)
                {
                    listener.onAdShown(AdMobProvider.this, REWARDED_HIGH_ECPM, listener);
                }
            }

            @Override
            public void onRewardedAdClosed() {
                if(listener != null)
                {
                    listener.onAdDismissed(AdMobProvider.this, REWARDED_HIGH_ECPM, listener);
                }
                requestAds(REWARDED_HIGH_ECPM);
            }

            @Override
            public void onUserEarnedReward(RewardItem item) {
                if(listener != null) {
                    listener.onAdRewarded(AdMobProvider.this, REWARDED_HIGH_ECPM, listener);
                }
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {

            }
        };
        highEcpmRewardedLoading = false;
    }

    /**
     * Resets native state and builds the loader. Loading starts only through requestNative.
     */
    protected void loadNative()
    {
        nativeAd = null;
        nativeAdLoaded = false;

        AdLoader.Builder builder = new AdLoader.Builder(context, this.nativeAdId);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // Keeps the ad for tryShowNative; the flag it sets is what isAdReady and showAd
                // check.
                nativeAd = unifiedNativeAd;
                nativeAdLoaded = true;
                nativeRetryDelay = 20000;
            }
        });

       builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                nativeAdLoaded = false;
                handler.sendEmptyMessageDelayed(5, nativeRetryDelay);
                nativeRetryDelay = Math.min(nativeRetryDelay * 2, 300000L);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLeftApplication() {
                if(listener != null)
                {
                    listener.onAdClicked(AdMobProvider.this, NATIVE, listener);
                }
            }

            @Override
            public void onAdClicked() {
                if(listener != null)
                {
                    listener.onAdClicked(AdMobProvider.this, NATIVE, listener);
                }
            }

            @Override
            public void onAdImpression() {
                // For native ads the impression, not onAdOpened, counts as the shown event.
                if(listener != null)
                {
                    listener.onAdShown(AdMobProvider.this, NATIVE, listener);
                }
            }

        });
        // Video in native ads starts with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(false)
                .build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();
        builder.withNativeAdOptions(adOptions);

        nativeAdLoader = builder.build();
    }

    protected void requestInterstitial()
    {
        // Skips the request while an ad is already loaded or loading, so repeated calls do not
        // stack loads.
        if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    protected void requestHighEcpmInterstitial()
    {
        if (!highEcpmInterstitialAd.isLoaded() && !highEcpmInterstitialAd.isLoading()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            highEcpmInterstitialAd.loadAd(adRequest);
        }
    }

    protected void requestNative()
    {
        // Clears the previous ad before loading; nativeAdLoaded is false after a show, so this is
        // where the shown ad is released.
        if(!nativeAdLoader.isLoading() && !nativeAdLoaded)
        {
            nativeAd = null;
            nativeAdLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    protected void requestRewarded()
    {
        // The loading flag is set before loadAd, so a second call made before the callback arrives
        // is ignored.
        if(!rewardedLoading && !rewardedReady) {
            rewardedLoading = true;
            // A new RewardedAd is created for each load, with the stored load callback passed in.
            rewardedAd = new RewardedAd(context, rewardedAdId);
            rewardedAd.loadAd(new AdRequest.Builder().build(), rewardedLoadCallback);
        }
    }

    protected void requestHighEcpmRewarded()
    {
        if(!highEcpmRewardedLoading && !highEcpmRewardedReady) {
            highEcpmRewardedLoading = true;
            highEcpmRewardedAd = new RewardedAd(context, highEcpmRewardedAdId);
            highEcpmRewardedAd.loadAd(new AdRequest.Builder().build(), highEcpmRewardedLoadCallback);
        }
    }

    /**
     * The listener is replaced only when an ad actually shows, so a failed attempt keeps the
     * previous listener.
     */
    protected boolean tryShowInterstitial(AdListener2 listener)
    {
        if (interstitialAd.isLoaded()) {
            this.listener = listener;
            interstitialAd.show();
            return true;
        }
        return false;
    }

    protected boolean tryShowHighEcpmInterstitial(AdListener2 listener)
    {
        if (highEcpmInterstitialAd.isLoaded()) {
            this.listener = listener;
            highEcpmInterstitialAd.show();
            return true;
        }
        return false;
    }

    protected boolean tryShowRewarded(AdListener2 listener)
    {
        if(rewardedReady)
        {
            this.listener = listener;
            // The flag is cleared before showing, so the same ad can't be offered twice, and a
            // later request may load a new one.
            rewardedReady = false;
            // The show call needs an Activity, so the context given to the constructor must be
            // one.
            rewardedAd.show((Activity)context, rewardedCallback);
            return true;
        }
        return false;
    }

    protected boolean tryShowHighEcpmRewarded(AdListener2 listener)
    {
        if(highEcpmRewardedReady)
        {
            this.listener = listener;
            highEcpmRewardedReady = false;
            highEcpmRewardedAd.show((Activity)context, highEcpmRewardedCallback);
            return true;
        }
        return false;
    }

    /**
     * Passes the ad and this provider, acting as close listener, to NativeAdActivity through the
     * shared store. peekInstance returns null unless AdManager.initialize has already created the
     * store.
     */
    protected boolean tryShowNative(AdListener2 listener)
    {
        if(nativeAdLoaded && nativeAd !=null)
        {
            this.listener = listener;
            KeyValueStore.peekInstance().put(NativeAdActivity.AD_KEY, nativeAd);
            KeyValueStore.peekInstance().put(NativeAdActivity.LISTENER_KEY, this);
            // Marked not ready right away, so isAdReady and showAd report no native ad until
            // requestNative loads a new one.
            nativeAdLoaded = false;
            // start native ad activity
            Intent i = new Intent(context, NativeAdActivity.class);
            context.startActivity(i);
            return true;
        }
        return false;
    }

    /**
     * Reached through the close listener placed in the store by tryShowNative. It reports the
     * dismissal as NATIVE, then starts loading the next native ad.
     */
    @Override
    public void onClosed(Object ref)
    {
        if(listener != null) {
            listener.onAdDismissed(this, NATIVE, listener);
        }
        requestAds(NATIVE);
    }


    @Override
    public void onResume(Context context)
    {
    }

    @Override
    public void onPause(Context context)
    {
    }

    @Override
    public void onDestroy(Context context)
    {
        // Cancels the timer; after this it can't be used again.
        timer.cancel();
    }

}
