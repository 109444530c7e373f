/*
 * Chooses and shows ads from three providers and reports the outcome. getInstance builds one
 * shared manager that holds the AdMob, Facebook and InMobi controllers and maps each single
 * ad-type bit to the provider that serves it. initialize must run before any ads can show, because
 * it starts each provider loading and creates the shared KeyValueStore. show() tries the types
 * allowed by a caller's bit mask in three passes and records the attempt. The provider then
 * reports back through the AdListener2 callbacks, which update the interstitial or rewarded
 * CallDuration; on dismissal the manager hands that duration to the caller's AdResultListener and
 * sends a ShowAdEvent.
 */
package me.freecall.callindia.ads;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.CallSettings;
import me.freecall.callindia.analytics.AdRecord;
import me.freecall.callindia.analytics.ShowAdEvent;
import me.freecall.callindia.util.AppIdentity;
import me.freecall.callindia.util.FlagUtils;

public class AdManager implements AdListener2 {

    protected static AdManager instance;
    /**
     * Cached masks; 0 means not yet computed, so the getters below fill them lazily.
     */
    protected static int defaultMask;
    protected static int typeMask;

    protected Context context;
    protected AdMobProvider adMobProvider;
    protected FacebookAdController facebookProvider;
    protected InMobiAdController inMobiProvider;
    /**
     * Every load, readiness check and lifecycle call fans out over this array in this order.
     */
    protected AdProvider[] providers;

    /**
     * Reset at the start of each show() and advanced by the callbacks for interstitial-class
     * types.
     */
    protected CallDuration interstitialSession;
    /**
     * Reset at the start of each show() and advanced by the callbacks for rewarded-class types.
     */
    protected CallDuration rewardedSession;

    protected AdResultListener resultListener = null;

    /**
     * The attempt before the current one, kept so each ShowAdEvent carries both.
     */
    protected AdRecord previousAttempt;
    protected AdRecord currentAttempt;

    /**
     * Fixed fallback order for the second pass of show(); entries with no mapping in providerById
     * are skipped there because the lookup returns null.
     */
    protected int[] priorityOrder;

    /**
     * Holds the ad type returned by the last successful showAd, not a provider; 0 until the first
     * show, so on the first call no type is skipped.
     */
    protected int shownProviderId = 0;

    /**
     * Only the eight types put below resolve to a provider, so 16, 64, 32 and 128 from
     * priorityOrder never show.
     */
    protected Map<Integer, AdProvider> providerById;

    protected AdManager(Context context)
    {
        this.context = context;

        adMobProvider = new AdMobProvider(context);

        inMobiProvider = new InMobiAdController(context);
        // The cast means the context passed to the first getInstance call must be an Activity, or
        // construction throws ClassCastException.
        facebookProvider = new FacebookAdController((Activity) context);

        providers = new AdProvider[]{adMobProvider,facebookProvider, inMobiProvider};
        // ad types without a named constant belong to the other providers
        priorityOrder = new int[]{
                AdMobProvider.INTERSTITIAL_HIGH_ECPM,
                AdMobProvider.REWARDED_HIGH_ECPM,
                16,
                AdMobProvider.REWARDED,
                AdMobProvider.INTERSTITIAL,
                AdMobProvider.NATIVE,
                65536,
                64,
                32,
                128,
                256,
                512
        };

        providerById = new HashMap<>();
        providerById.put(AdMobProvider.INTERSTITIAL, adMobProvider);
        providerById.put(AdMobProvider.INTERSTITIAL_HIGH_ECPM, adMobProvider);
        providerById.put(AdMobProvider.NATIVE, adMobProvider);
        providerById.put(AdMobProvider.REWARDED, adMobProvider);
        providerById.put(AdMobProvider.REWARDED_HIGH_ECPM, adMobProvider);
        providerById.put(65536, inMobiProvider);
        providerById.put(256, facebookProvider);
        providerById.put(512, facebookProvider);

        interstitialSession = new CallDuration(false);
        rewardedSession = new CallDuration(true);
    }

    /**
     * The first caller's context is kept for the life of the process; later calls return the same
     * manager and ignore their argument.
     */
    public static AdManager getInstance(Context context)
    {
        if(instance == null)
            instance = new AdManager(context);
        return instance;
    }

    /**
     * Returns null until getInstance has run, so callers must handle that case.
     */
    public static AdManager peekInstance()
    {
        return instance;
    }

    /**
     * App types 1, 2, 3 and 5 get INTERSTITIAL|NATIVE|REWARDED|65536 = 69641; type 4 uses the
     * high-eCPM interstitial and rewarded bits instead, giving 81931. For any other app type the
     * mask stays 0, so the check reruns on every call and returns 0.
     */
    public static int getTypeMask()
    {
        if(typeMask == 0)
        {
        	if(CallIndiaApplication.getAppType() == 1
                    || CallIndiaApplication.getAppType() == 3
                    || CallIndiaApplication.getAppType() == 2
                    || CallIndiaApplication.getAppType() == 5)
            {
                typeMask = AdMobProvider.INTERSTITIAL | AdMobProvider.NATIVE | AdMobProvider.REWARDED | 65536;
            }
            else if(CallIndiaApplication.getAppType() == 4)
            {
                typeMask = AdMobProvider.INTERSTITIAL | AdMobProvider.INTERSTITIAL_HIGH_ECPM | AdMobProvider.NATIVE | AdMobProvider.REWARDED_HIGH_ECPM | 65536;
            }
        }
        return typeMask;
    }

    public static int getDefaultMask()
    {
        if(defaultMask == 0)
        {
           // 4096 | 16384 = 20480, which allows only the two rewarded kinds.
           defaultMask = AdMobProvider.REWARDED | AdMobProvider.REWARDED_HIGH_ECPM;
        }
        return defaultMask;
    }

    public void initialize()
    {
        // Creates the store before any provider loads, because AdMobProvider later reaches it
        // through peekInstance, which returns null until this has run.
        KeyValueStore.getInstance();
        for(AdProvider provider : providers)
        {
            provider.loadAds();
        }
    }

    /**
     * Passes the whole mask to every provider; AdMobProvider acts only on the five bits it
     * defines.
     */
    public void loadAds(int adTypeMask)
    {
        for(AdProvider provider : providers)
        {
            provider.requestAds(adTypeMask);
        }
    }

    /**
     * True if any provider has any ad of a type in the mask ready; it does not say which one.
     */
    public boolean isAvailable(int adTypeMask)
    {
        boolean result = false;
        for(AdProvider provider : providers)
        {
            result |= provider.isAdReady(adTypeMask);
        }
        return result;
    }

    /**
     * Returns true once a provider has started showing an ad and false if every pass fails.
     * Example: the mask is 4096|16384, the last shown type is 16384, both ads are ready and the
     * server list is empty. The second pass skips 16384, shows 4096 and stores 4096 in
     * shownProviderId, so the next call would prefer 16384 again.
     */
    public boolean show(int adTypeMask, int origin, AdResultListener listener)
    {
        this.resultListener = listener;
        // Sessions are cleared even when nothing ends up showing, so a result always describes the
        // latest attempt.
        interstitialSession.reset();
        rewardedSession.reset();

        // show the ad if possible
        String appIdentity = AppIdentity.getOperatorCode(context);
        List<Integer> adTypePriority = AccountManager.peekInstance().getAdPriority(appIdentity);
        // A null or empty per-operator list drops straight to the fixed order.
        if(adTypePriority != null && adTypePriority.size() > 0)
        {
            for(int i=0; i<adTypePriority.size(); i++)
            {
                int adType = adTypePriority.get(i);
                if(FlagUtils.hasFlag(adTypeMask, adType))
                {
                    AdProvider provider = providerById.get(adType);
                    // Skipping the last shown type in the first two passes rotates between kinds
                    // when more than one is ready.
                    if(provider != null && shownProviderId != adType)
                    {
                        int success = provider.showAd(adType, this);
                        if(success != 0)
                        {
                            this.shownProviderId = success;
                            recordAttempt(adType, origin);
                            return true;
                        }
                    }
                }
            }
        }

        for(int i=0; i<priorityOrder.length; i++)
        {
            int adType = priorityOrder[i];
            AdProvider provider = providerById.get(adType);
            if(provider != null && FlagUtils.hasFlag(adTypeMask, adType) && shownProviderId != adType)
            {
                int success = provider.showAd(adType, this);
                if(success != 0)
                {
                    this.shownProviderId = success;
                    recordAttempt(adType, origin);
                    return true;
                }
            }
        }

        // fall back to the previously shown ad type if it is in the accepted mask
        if(FlagUtils.hasFlag(adTypeMask, shownProviderId))
        {
            AdProvider provider = providerById.get(shownProviderId);
            if(provider != null)
            {
                int success = provider.showAd(shownProviderId, this);
                if(success != 0)
                {
                    recordAttempt(shownProviderId, origin);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Must run on each successful show, because the click and dismiss handlers write to
     * currentAttempt.
     */
    protected void recordAttempt(int adType, int origin)
    {
        previousAttempt = currentAttempt;
        currentAttempt = new AdRecord();
        currentAttempt.setAdType(adType);
        currentAttempt.setOrigin(origin);
        currentAttempt.setStartTime(System.currentTimeMillis());
    }

    /**
     * Called on every dismissal; it relies on a prior successful show() having set currentAttempt.
     */
    protected void reportAttempt()
    {
        currentAttempt.setEndTime(System.currentTimeMillis());

        new ShowAdEvent().addAdParams(previousAttempt, currentAttempt).send();
    }

    protected void markClicked()
    {
        this.currentAttempt.setClicked(true);
    }

    public void onCreate(Context context)
    {
        for(AdProvider provider : providers)
        {
            provider.onResume(context);
        }
    }

    public void onResume(Context context)
    {
        for(AdProvider provider : providers)
        {
            provider.onResume(context);
        }
    }

    public void onPause(Context context)
    {
        for(AdProvider provider : providers)
        {
            provider.onPause(context);
        }
    }

    public void onDestroy(Context context)
    {
        for(AdProvider provider : providers)
        {
            provider.onDestroy(context);
        }
    }

    @Override
    public void onAdShown(Object provider, int adType, AdListener2 listener)
    {
        // Types in neither class change no session here.
        if(isInterstitial(adType))
            this.interstitialSession.markStart();
        else if(isRewarded(adType))
            this.rewardedSession.markStart();
    }

    @Override
    public void onAdClicked(Object provider, int adType, AdListener2 listener)
    {
        if(isInterstitial(adType))
            this.interstitialSession.markAnswered();
        else if(isRewarded(adType))
            this.rewardedSession.markAnswered();
        // Runs for every type, so it also needs a recorded attempt.
        markClicked();
    }

    @Override
    public void onAdDismissed(Object provider, int adType, AdListener2 listener)
    {
        if(isInterstitial(adType))
        {
            this.interstitialSession.markEnd();
            // Stores the interstitial session's answered state in the call settings each time an
            // interstitial-class ad is dismissed.
            CallSettings.current().setAdLoaded(interstitialSession.isAnswered()).commit();

            if (this.resultListener != null)
                this.resultListener.onResult(AdMobProvider.INTERSTITIAL, interstitialSession);
        }
        else if(isRewarded(adType))
        {
            this.rewardedSession.markEnd();
            if (this.resultListener != null)
                this.resultListener.onResult(2, rewardedSession);
        }
        // The attempt is reported for every dismissal, even for a type in neither class.
        reportAttempt();
    }

    @Override
    public void onAdRewarded(Object provider, int adType, AdListener2 listener)
    {
        // Only rewarded types finish their session here; the session is closed by this call,
        // separately from markEnd on dismissal.
        if(isRewarded(adType))
            this.rewardedSession.markEnded();
    }

    /**
     * Receives a type code and the matching session once an ad is dismissed; it is set per show()
     * call and replaced by the next one.
     */
    public interface AdResultListener {
        public void onResult(int adType, CallDuration duration);
    }

    /**
     * NATIVE counts as interstitial here, so native dismissals update interstitialSession and
     * CallSettings.
     */
    private boolean isInterstitial(int adType)
    {
        return adType == AdMobProvider.INTERSTITIAL ||
                adType == AdMobProvider.INTERSTITIAL_HIGH_ECPM ||
                adType == AdMobProvider.NATIVE ||
                adType == 65536 ||
                adType == 32 ||
                adType == 16 ||
                adType == 128 ||
                adType == 256 ||
                adType == 512;

    }

    private boolean isRewarded(int adType)
    {
        return adType == AdMobProvider.REWARDED ||
                adType == AdMobProvider.REWARDED_HIGH_ECPM ||
                adType == 64;
    }


}
