/*
 * Wraps a single InMobi interstitial behind the AdProvider interface under flag 65536. loadAds
 * initializes the SDK with a fixed consent object and then creates the interstitial, so it has to
 * run before isAdReady, requestAds or showAd use that object. requestAds loads on the main thread
 * and, when called from another thread, posts message 1 to a main-looper handler; the same handler
 * carries timed retries. Load outcomes are sent as InMobiLoadEvent analytics, and click, display
 * and dismiss events go to the listener given to the last successful showAd.
 */
package me.freecall.callindia.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

import me.freecall.callgermany.R;
import me.freecall.callindia.analytics.InMobiLoadEvent;
import me.freecall.callindia.util.FlagUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InMobiAdController implements AdProvider {
    protected Handler handler;
    /**
     * Read from resources in the constructor and passed to InMobiSdk.init.
     */
    protected String accountId = "";
    protected long locationId;
    protected InMobiInterstitial interstitial;
    protected boolean loading = false;
    /**
     * Retry delay in milliseconds: 20000 at first and reset to that after each successful load.
     */
    protected int retryDelay = 1000 * 10 * 2;
    protected AdListener2 listener;
    protected Context context;

    /**
     * Khởi tạo quảng cáo InMobi
     *
     * @param context Container
     */
    public InMobiAdController(Context context) {
        this.context = context;
        // Only message 1 is handled; it re-enters requestAds on the main thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    requestAds(65536);
                }
            }
        };
        accountId = context.getString(R.string.INMOBI_ACCOUNT_ID);
    }

    /**
     * Khởi tạo SDK InMobi và tạo quảng cáo
     */
    @Override
    public void loadAds() {
        JSONObject consentObject = new JSONObject();
        try {
            // Fixed consent values, sent with every SDK init.
            consentObject.put("gdpr_consent_available", true);
            consentObject.put("gdpr", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The SDK is initialized before the interstitial is created.
        InMobiSdk.init(context, accountId, consentObject);
        createInterstitial();

    }

    /**
     * Request quảng cáo
     *
     * @param adTypeMask Các quảng cáo cần được tải
     */
    @Override
    public void requestAds(int adTypeMask) {

        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (FlagUtils.hasFlag(adTypeMask, 65536)) {
                loadIfNeeded();
            }
        } else {
            if (FlagUtils.hasFlag(adTypeMask, 65536)) {
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Yêu cầu hiển thị quảng cáo
     *
     * @param adTypeMask Ad cần hiển thị
     * @param listener      Ad listener
     * @return Ad được hiển thị
     */
    @Override
    public int showAd(int adTypeMask, AdListener2 listener) {
        if (FlagUtils.hasFlag(adTypeMask, 65536)) {
            if (showInterstitial(listener)) {
                // Returns the flag of the ad shown, or 0 when the flag is absent or no ad is
                // ready.
                return 65536;
            }
        }
        return 0;
    }

    /**
     * Ad đã sẵn sàng để hiển thị chưa?
     *
     * @param adType Loại quảng cáo cần kiểm tra
     * @return Đúng nếu quảng cáo được tải
     */
    @Override
    public boolean isAdReady(int adType) {
        boolean ready = false;
        if (FlagUtils.hasFlag(adType, 65536)) {
            ready |= interstitial.isReady();
        }
        return ready;

    }

    /**
     * Tạo quảng cáo
     */
    protected void createInterstitial() {
        // Long.parseLong throws NumberFormatException if the resource string is not a decimal
        // long, which would end loadAds before the interstitial exists.
        locationId = Long.parseLong(context.getString(R.string.INMOBI_INTERSTITIAL_LOCATION_ID));
        interstitial = new InMobiInterstitial(context, locationId, new InterstitialAdEventListener() {
            @Override
            public void onAdLoadSucceeded(InMobiInterstitial ad) {
                loading = false;
                retryDelay = 1000 * 10 * 2;
                new InMobiLoadEvent().withSuccess(true).withErrCode(0).send();

            }

            @Override
            public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
                loading = false;
                // Only the early-refresh status schedules a retry, and only while the delay is at
                // most 80000 ms: retries wait 20, 40 and 80 seconds, after which the delay is
                // 160000 and none is posted until a success resets it; other failures schedule
                // nothing.
                if (null != status && status.getStatusCode() == InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST) {
                    if (retryDelay <= 1000 * 10 * 2 * 4) {
                        handler.sendEmptyMessageDelayed(1, retryDelay);
                        retryDelay *= 2;

                    }
                }
                // The analytics error code is the status code's enum ordinal, or -1 when no status
                // is supplied.
                if (status != null) {
                    new InMobiLoadEvent().withSuccess(false).withErrCode(status.getStatusCode().ordinal()).send();
                }else {
                    new InMobiLoadEvent().withSuccess(false).withErrCode(-1).send();
                }

            }

            @Override
            public void onAdClicked(InMobiInterstitial ad, Map<Object, Object> eventsList) {
                if (listener != null) {
                    listener.onAdClicked(InMobiAdController.this, 65536, listener);
                }

            }

            @Override
            public void onAdDisplayed(InMobiInterstitial ad) {
                if (listener != null) {
                    listener.onAdShown(InMobiAdController.this, 65536, listener);
                }
            }

            @Override
            public void onAdDismissed(InMobiInterstitial ad) {
                if (listener != null) {
                    listener.onAdDismissed(InMobiAdController.this, 65536, listener);
                }
                // The next load goes through requestAds, so the loading and readiness guard still
                // applies.
                requestAds(65536);
            }
        });
    }

    /**
     * Tải nếu cần thiết
     */
    protected void loadIfNeeded() {
        // The ready check stops a second load while an ad is waiting to be shown, and the loading
        // flag covers one still in flight.
        if (loading || interstitial.isReady()) {
            return;
        }
        loading = true;
        interstitial.load();
    }

    /**
     * Hiển thị quảng cáo xen kẽ
     */
    protected boolean showInterstitial(AdListener2 listener) {
        if (interstitial.isReady()) {
            // Stored only on a successful show, so callbacks reach the listener of the last shown
            // ad.
            this.listener = listener;
            interstitial.show();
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

    @Override
    public void onDestroy(Context context) {
    }
}
