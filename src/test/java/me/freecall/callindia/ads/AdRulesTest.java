package me.freecall.callindia.ads;

import static me.freecall.callindia.ads.AdJobsTest.nextStarted;
import static me.freecall.callindia.ads.AdJobsTest.serverSettings;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;

import java.lang.reflect.Field;

import me.freecall.callindia.AppHost;
import me.freecall.callindia.AppTestBase;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.ui.NativeAdActivity;
import me.freecall.callindia.util.AppIdentity;

/** AdManager's choice of the ad to show: the server's list for the operator, what is loaded, what was just shown. */
public class AdRulesTest extends AppTestBase {
    static final int FB_INTERSTITIAL = 256, INMOBI = 65536;

    /** The server's list for the device's operator (tags joined by '_', else "0") comes before the built-in order. */
    @Test
    public void serverListForTheOperatorComesFirst() throws Exception {
        int slot = startWithOperator("26201");
        assertEquals(AdMobProvider.INTERSTITIAL, show(slot)); // the server's [1, 2, 3]; built in, rewarded comes first

        serverSettings(0, "[{\"404_262\":[" + INMOBI + ",1]},{\"0\":[8]}]");
        assertEquals(INMOBI, show(slot));
        assertEquals(AdMobProvider.INTERSTITIAL, show(slot)); // InMobi was just shown: the list's next

        operator("");
        assertEquals(AdMobProvider.REWARDED, show(slot)); // no operator: the built-in order alone
        operator("310260");
        assertEquals(AdMobProvider.NATIVE, show(slot)); // an operator the server does not list: "0"
        nextStarted(NativeAdActivity.class.getName());
    }

    /** An ad not loaded is passed over; the ad just shown comes again only as the last resort. */
    @Test
    public void fallsBackWhenTheFirstIsNotLoaded() throws Exception {
        startWithOperator("26201");
        serverSettings(0, "[{\"0\":[" + FB_INTERSTITIAL + ",2,1]}]");
        int mask = FB_INTERSTITIAL | AdMobProvider.INTERSTITIAL_HIGH_ECPM | AdMobProvider.INTERSTITIAL;
        assertEquals(AdMobProvider.INTERSTITIAL, show(mask)); // Facebook and high eCPM were never loaded
        assertEquals(0, show(mask & ~AdMobProvider.INTERSTITIAL));

        AdManager.peekInstance().loadAds(FB_INTERSTITIAL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FB_INTERSTITIAL, show(mask));
        assertEquals(AdMobProvider.INTERSTITIAL, show(AdMobProvider.INTERSTITIAL));
        assertEquals(AdMobProvider.INTERSTITIAL, show(AdMobProvider.INTERSTITIAL)); // just shown, but the only one
        assertEquals(AdMobProvider.REWARDED_HIGH_ECPM, show(AdManager.getDefaultMask())); // none listed: built-in order
    }

    /** Starts the main screen on this operator, waits for the server's settings and the slot's ads; gives the slot. */
    private int startWithOperator(String operator) throws Exception {
        operator(operator);
        startMain();
        AppHost.runUntil(() -> AccountManager.peekInstance().getAdPriority("262") != null);
        int slot = AccountManager.peekInstance().getSlotAdType();
        AppHost.runUntil(() -> AdManager.peekInstance().isAvailable(AdMobProvider.INTERSTITIAL)
                && AdManager.peekInstance().isAvailable(AdMobProvider.REWARDED)
                && AdManager.peekInstance().isAvailable(AdMobProvider.NATIVE)
                && AdManager.peekInstance().isAvailable(INMOBI)
                && AdManager.peekInstance().isAvailable(AdMobProvider.REWARDED_HIGH_ECPM));
        return slot;
    }

    /** Shows an ad of the mask; gives the type shown (0 for none) after it has closed. */
    private static int show(int mask) {
        boolean shown = AdManager.peekInstance().show(mask, 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        return shown ? AdManager.peekInstance().currentAttempt.getAdType() : 0;
    }

    /** Sets the SIM operator (mcc + mnc) and drops AppIdentity's cached code. */
    private void operator(String mccMnc) throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator(mccMnc);
        Field code = AppIdentity.class.getDeclaredField("operatorCode");
        code.setAccessible(true);
        code.set(null, null);
    }
}
