/*
 * Every test starts the main screen through startMain, drives activities with Robolectric and
 * moves the main looper's clock with idle and idleFor, waiting on conditions through
 * AppHost.runUntil. The tests share these helpers: serverSettings feeds AccountManager a coded
 * settings reply, nextStarted drains the application's started-activity queue, closeAfterCountdown
 * opens an ad page and steps through its countdown, call runs a full dial, talk and hang-up cycle
 * and returns the result to MainActivity, and reports reads the server's private counter by
 * reflection.
 */
package me.freecall.callindia.ads;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import backend.ReplacementServer;
import me.freecall.callgermany.R;
import me.freecall.callindia.AppHost;
import me.freecall.callindia.AppTestBase;
import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.BaseCoreJni;
import me.freecall.callindia.ui.CalloutActivity;
import me.freecall.callindia.ui.CreditDialog;
import me.freecall.callindia.ui.DailyCheckinActivity;
import me.freecall.callindia.ui.FaceBookNativeAdActivity;
import me.freecall.callindia.ui.MainActivity;
import me.freecall.callindia.ui.NativeAdActivity;
import me.freecall.callindia.ui.RateDialog;
import me.freecall.callindia.util.ConfigLoader;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Jobs 25-28: ads after check-in and calls, the rate dialog, analytics, the log file. The call
 * screen's time follows the looper clock (robolectric.properties instruments the ui package).
 */
public class AdJobsTest extends AppTestBase {

    /**
     * Settings from an earlier start name native ads (AdMob 8, Facebook 512) for the slot;
     * after the check-in the AdMob page comes, after a call the Facebook page; both count down.
     */
    @Test
    public void nativeAdPagesAfterCheckinAndCallCountDownBeforeClosing() {
        // The slot type is a bitmask, so OR-ing two ad types asks for both. Key "0" in the
        // priority list is the entry used for an operator the server does not list.
        serverSettings(AdMobProvider.NATIVE | 512, "[{\"0\":[1,2,3]}]");
        MainActivity main = startMain();
        // Both types in the mask must be loaded before the check-in and the call, or there would
        // be no ad page to open.
        AppHost.runUntil(() -> AdManager.peekInstance().isAvailable(512) && AdManager.peekInstance().isAvailable(8));

        DailyCheckinActivity checkin = Robolectric.buildActivity(DailyCheckinActivity.class).setup().get();
        checkin.findViewById(R.id.daily_checkin_btn).performClick();
        // The CreditDialog comes asynchronously after the check-in click. Tapping its
        // congratulation button and then idling runs the posted work that starts the ad page.
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof CreditDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_congratulation_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // true: this page also gets a back press during its countdown.
        NativeAdActivity admob = (NativeAdActivity) closeAfterCountdown(NativeAdActivity.class, true);
        assertEquals("Ad admob-native-placeholder", ((TextView) admob.findViewById(R.id.ad_headline)).getText().toString());

        call(main, 10);
        // Lets delayed tasks queued by the call's result run before the started-activity queue is
        // searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // false: no back press is tried on this page.
        FaceBookNativeAdActivity facebook = (FaceBookNativeAdActivity) closeAfterCountdown(FaceBookNativeAdActivity.class, false);
        assertEquals("Advertiser fb-native-placeholder",
                ((TextView) facebook.findViewById(R.id.native_ad_title)).getText().toString());
    }

    /** The second call of a minute or more asks for a rating; yes opens the store page. */
    @Test
    public void rateDialogOpensStorePage() {
        MainActivity main = startMain();
        // The first call of a minute or more brings an AlertDialog rather than the rating. It is
        // dismissed so that the latest-dialog check after the second call sees the new dialog.
        call(main, 61);
        Dialog invite = ShadowDialog.getLatestDialog();
        assertTrue(invite instanceof AlertDialog && invite.isShowing());
        invite.dismiss();

        call(main, 61);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateDialog && rate.isShowing());
        rate.findViewById(R.id.five_star_btn_yes).performClick();
        // A yes tap must also dismiss the dialog, not only start the store page.
        assertFalse(rate.isShowing());
        assertEquals("market://details?id=me.freecall.callgermany", nextStarted(Intent.ACTION_VIEW).getDataString());
    }

    /** API calls reach the analytics stand-in; the call's report reaches the report host. */
    @Test
    public void analyticsReachFirebaseAndReportHost() {
        MainActivity main = startMain();
        String uid = AccountManager.peekInstance().getUid();
        AppHost.runUntil(() -> {
            boolean created = false;
            // Scans every logged event, each a name and a Bundle. The |= keeps a match once found,
            // so one call_interface event with method 1, succ true and this uid is enough.
            for (Pair<String, Bundle> e : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
                created |= e.first.equals("call_interface") && e.second.getInt("method") == 1
                        && e.second.getBoolean("succ") && uid.equals(e.second.getString("user_id"));
            }
            return created;
        });

        // Counted before the call, so the wait below needs a report sent after it.
        int reports = reports();
        call(main, 5);
        AppHost.runUntil(() -> reports() > reports);
    }

    /** A logged line (the install referrer) lands in the log file that feedback attaches. */
    @Test
    public void logLineIsWrittenToTheLogFile() {
        startMain();
        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=friends&uid=12345678"));
        AppHost.runUntil(() -> {
            // 200 * 1024 = 204,800 bytes from the end of the file. The wait also allows for a null
            // tail while nothing has been written.
            byte[] tail = ConfigLoader.readLogTail(app, 200 * 1024); // the file's tail, as feedback reads it
            return tail != null && new String(tail, UTF_8).contains("gpreceive ref:utm_source=friends&uid=12345678");
        });
    }

    /** Hands AccountManager a settings reply (event 13) coded as the server codes it, with this ad setup. */
    static void serverSettings(int slotAdType, String adPriority) {
        // For example, serverSettings(0, "[{\"0\":[8]}]") ends the JSON with
        // "slot_ad_type":0,"ad_priority":[{"0":[8]}]}.
        String json = "{\"error\":0,\"mcc\":[\"262\"],\"prob\":[100],\"sip_ips\":[\"127.0.0.1:5060\"],"
                + "\"interstitial_ad_req\":[1],\"native_ad_show_time\":5,\"slot_ad_type\":" + slotAdType
                + ",\"ad_priority\":" + adPriority + "}";
        // The body is coded with the same token that goes into the Authorization header, as
        // ReplacementServer.handle does with its replies.
        String token = "5e771a65";
        byte[] body = BaseCoreJni.ged2(CallIndiaApplication.getAppType(), json.getBytes(UTF_8), token.getBytes(UTF_8));
        // OkHttp's Response.Builder.build() throws unless request, protocol, code and message are
        // all set. The URL is the conf/get path that the server answers with its settings.
        Response reply = new Response.Builder()
                .request(new Request.Builder().url("http://127.0.0.1:" + AppHost.PORT + "/v2/conf/get/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").header("Authorization", token)
                .body(ResponseBody.create(MediaType.parse("application/octet-stream"), body)).build();
        Bundle event = new Bundle();
        event.putInt("event", 13);
        // Calling onSuccess directly hands AccountManager this reply with no network round trip.
        // Event 13 in the bundle tells it which request the reply answers.
        AccountManager.peekInstance().onSuccess(event, reply);
    }

    /** The next started activity of this class name or action. */
    static Intent nextStarted(String what) {
        // Each getNextStartedActivity call removes the intent it returns, so intents that do not
        // match are dropped. A later call cannot find them.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // && binds tighter than ||, so the class-name test runs only for intents with a
            // component.
            if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) return i;
        }
        // Reached once the queue is empty without a match.
        throw new AssertionError("not started: " + what);
    }

    /** Opens the started ad page: taps (and back, where it waits) do nothing until the countdown ends. */
    private Activity closeAfterCountdown(Class<? extends Activity> page, boolean backWaits) {
        // The page is built with the intent that started it, so it gets that intent's extras.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(page, nextStarted(page.getName())).setup();
        Activity a = c.get();
        TextView countDown = a.findViewById(R.id.count_down);
        // 5 is the native_ad_show_time that serverSettings sends.
        assertEquals("Close in 5 s", countDown.getText().toString());
        // Neither this back press nor the tap below may finish the page; isFinishing is checked
        // once four seconds have passed.
        if (backWaits) a.onBackPressed();
        countDown.performClick();
        // Traces the countdown: after 1 s it reads "Close in 4 s", and after 4 s "Close in 1 s".
        // The fifth second, below, turns it into "Close".
        for (int s = 4; s > 0; s--) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("Close in " + s + " s", countDown.getText().toString());
        }
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Close", countDown.getText().toString());
        countDown.performClick();
        assertTrue(a.isFinishing());
        // Takes the page through the rest of its lifecycle so that it does not stay resumed while
        // the test goes on.
        c.pause().stop().destroy();
        return a;
    }

    /** Dials from the main screen, talks for the given seconds, hangs up and hands the call screen's result back. */
    private void call(MainActivity main, int seconds) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.onDial("15112345678");
        // onDial starts the call screen for a result. The same intent is passed back at the end so
        // that MainActivity matches the result to its request.
        Intent dial = shadowOf(main).getNextStartedActivityForResult().intent;
        CalloutActivity screen = Robolectric.buildActivity(CalloutActivity.class, dial).setup().get();
        TextView state = screen.findViewById(R.id.callout_state);
        String talking = app.getString(R.string.call_state_duration);
        // Each check moves the clock 100 ms so that the call screen's timer can tick. The state
        // text begins with call_state_duration once the call is talking.
        AppHost.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return state.getText().toString().startsWith(talking);
        });
        // The call length comes from this clock step. For example, call(main, 61) talks for just
        // over 61 s, past the minute that the rate dialog needs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        screen.findViewById(R.id.callout_hangup).performClick();
        // Each check moves the clock 500 ms until the hang-up has finished the screen.
        AppHost.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return screen.isFinishing();
        });
        // The call screen was built apart from MainActivity, so its result code and intent are
        // handed over by hand.
        shadowOf(main).receiveResult(dial, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Reports the replacement server has taken on its report path (event 14). */
    private static int reports() {
        try {
            // reports is a protected field of ReplacementServer, read here by reflection.
            Field f = ReplacementServer.class.getDeclaredField("reports");
            f.setAccessible(true);
            // route is synchronized on the server and increments reports under that lock. Holding
            // the same lock makes this read see the latest count.
            synchronized (AppHost.server()) {
                return f.getInt(AppHost.server());
            }
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test instead of throwing a checked exception.
            throw new AssertionError(e);
        }
    }
}
