/*
 * Checks the rules under the call flow, each on its own: how the main screen trims an India prefix
 * from dialled numbers for each app type, how the call screen charges each started minute and
 * hangs up when the balance can't cover the next one, how a SIP address with parameters is split
 * into transport, port and domain, and how CountryList builds its letter groups. The last test
 * feeds CountryList its JSON through JsonCountryList, which replaces the asset read. Each case is
 * driven through public calls and then read back from views, intent extras or getters.
 */
package me.freecall.callindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.synevan.sipsdk.config.SipConfig;

import org.junit.Test;
import org.pjsip.pjsua2.client.SipAccountInfo;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.freecall.callgermany.R;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.CountryList;
import me.freecall.callindia.ui.CalloutActivity;
import me.freecall.callindia.ui.MainActivity;

/** The rules under the call jobs: number prefixes, the credit countdown, the country groups. */
public class CallRulesTest extends AppTestBase {

    @Test
    public void appTypesOneAndFiveStripIndiaPrefix() {
        // Recording permission is granted so onDial goes straight to starting the call screen.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = startMain();
        // Rows are app type, dialled text, and the number the call screen receives. For types 1
        // and 5, a leading 91, +91 or 0091 is dropped from a 12-digit India number. A 10-digit
        // number starting with 91 and a number not starting with 91 are kept whole. Types 2 and 3
        // pass every number through unchanged.
        String[][] cases = {
                {"1", "919876543210", "9876543210"},
                {"1", "+919876543210", "9876543210"},
                {"5", "00919876543210", "9876543210"},
                {"5", "9198765432", "9198765432"},
                {"5", "4919876543210", "4919876543210"},
                {"2", "919876543210", "919876543210"},
                {"3", "00919876543210", "00919876543210"},
        };
        for (String[] c : cases) {
            // appType is a static field, so each row sets it before calling onDial.
            CallIndiaApplication.appType = Integer.parseInt(c[0]);
            main.onDial(c[1]);
            Intent call = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals("type " + c[0] + " " + c[1], c[2], call.getStringExtra("number"));
        }
    }

    @Test
    public void callEndsItselfWhenCreditRunsOut() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = startMain();
        AccountManager account = AccountManager.peekInstance();
        int rate = account.getRate();
        // Two and a half minutes of credit: with a rate of 30 that is 75, shown as 2 min because
        // the division rounds down.
        AppHost.server().account(account.getUid()).balance = rate * 5 / 2;
        account.getCredit();
        AppHost.runUntil(() -> account.getBalance() == rate * 5 / 2);
        main.onDial("12345678");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<CalloutActivity> screen = Robolectric.buildActivity(CalloutActivity.class, request.intent).setup();
        CalloutActivity call = screen.get();
        assertEquals("2 min", text(call, R.id.callout_remain_time_value));

        // Each started minute is charged: the first at once, the second after 60 s.
        AppHost.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return text(call, R.id.callout_state).startsWith("Talking");
        });
        // The first minute is charged on answer: 75 − 30 = 45, which is rate × 3 / 2 and covers
        // one more full minute.
        assertEquals(String.valueOf(rate * 3 / 2), text(call, R.id.callout_balance_value));
        assertEquals("1 min", text(call, R.id.callout_remain_time_value));
        // 58 s into the call the second minute hasn't started, so nothing more is charged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertEquals("1 min", text(call, R.id.callout_remain_time_value));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Past 60 s the second minute is charged: 45 − 30 = 15, which is rate / 2, less than a
        // minute's rate, so the remaining time shows the not-enough tip instead of minutes.
        assertEquals(String.valueOf(rate / 2), text(call, R.id.callout_balance_value));
        assertEquals(call.getString(R.string.callout_tip_no_enough_one_minute), text(call, R.id.callout_remain_time_value));
        assertTrue(text(call, R.id.callout_state).startsWith("Talking 01:5"));

        // A third minute cannot be paid: the call hangs up by itself at 2 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(text(call, R.id.callout_state).startsWith("Ended 02:0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A few seconds after ending, the screen finishes by itself with endState 3, the value for
        // an answered call that has ended.
        assertTrue(call.isFinishing());
        Intent result = shadowOf(call).getResultIntent();
        assertEquals(3, result.getIntExtra("endState", 0));
        // callTime is in milliseconds; at exactly 120 whole seconds, the call stopped at the end
        // of the second paid minute.
        assertTrue(result.getIntExtra("callTime", 0) / 1000 == 120);
        screen.pause().stop().destroy();
    }

    @Test
    public void sipAddressKeepsTransportBeforeOtherParameters() {
        // The spUri is stored in SipConfig, and SipAccountInfo reads it when it is constructed.
        SipConfig.getInstance(app).setSpUri("sip:123@voip.example;transport=tls;lr");
        SipAccountInfo info = new SipAccountInfo(false);
        assertEquals("tls", info.getTransport());
        // With transport tls and no port in the URI, the port is 5061, the standard port for SIP
        // over TLS.
        assertEquals(5061, info.getPort());
        assertEquals("voip.example", info.getDomain());
    }

    @Test
    public void countryListGroupsByFirstLetterAfterRecommended() {
        // commons names the recommended countries; all holds the countries with codes and flags,
        // given here out of alphabetical order.
        CountryList list = new JsonCountryList(app, "{\"commons\":[{\"cname\":\"India\"}],\"all\":["
                + "{\"ccode\":\"34\",\"cname\":\"Spain\",\"cflag\":\"es.png\"},"
                + "{\"ccode\":\"43\",\"cname\":\"Austria\",\"cflag\":\"at.png\"},"
                + "{\"ccode\":\"55\",\"cname\":\"Brazil\",\"cflag\":\"br.png\"},"
                + "{\"ccode\":\"54\",\"cname\":\"Argentina\",\"cflag\":\"ar.png\"}]}");
        list.load();
        // The recommended group comes first, then one group per first letter in alphabetical
        // order, with the countries sorted inside each group.
        assertEquals(List.of(app.getString(R.string.country_recommended), "A", "B", "S"), titles(list));
        assertEquals(List.of("India"), list.getGroupItems(0));
        assertEquals(List.of("Argentina", "Austria"), list.getGroupItems(1));
        assertEquals("Spain", list.getGroupItem(3, 0));
        // An index past the end of a group yields null, not an exception.
        assertNull(list.getGroupItem(3, 1));
        assertEquals("43", list.getCountryCode("Austria"));
        // India appears only in commons, which gives it no ccode, so its code is the empty string.
        assertEquals("", list.getCountryCode("India"));

        // With commons empty, no recommended group is made.
        list = new JsonCountryList(app, "{\"commons\":[],\"all\":[{\"ccode\":\"1\",\"cname\":\"Canada\",\"cflag\":\"ca.png\"}]}");
        list.load();
        assertEquals(List.of("C"), titles(list));
        // Empty JSON text leaves the list with no groups at all.
        list = new JsonCountryList(app, "");
        list.load();
        assertEquals(0, list.getGroups().size());
    }

    private static List<String> titles(CountryList list) {
        List<String> titles = new ArrayList<>();
        for (CountryList.CountryGroup group : list.getGroups()) titles.add(group.getTitle());
        return titles;
    }

    private static String text(CalloutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The country list read from the given text instead of the asset. */
    private static class JsonCountryList extends CountryList {
        /**
         * Returned in place of the asset's contents whenever load reads the country data.
         */
        private final String json;

        JsonCountryList(Context context, String json) {
            super(context);
            this.json = json;
        }

        @Override
        protected String readCountryAsset() {
            return json;
        }
    }
}
