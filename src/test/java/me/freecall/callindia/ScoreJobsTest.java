/*
 * Drives the main screen under Robolectric to check what follows a finished call, the score tab's
 * figures, paid spins, rewarded videos, the daily check-in and the history popup's per-country
 * rate. Each test starts from startMain or startScoreTab, acts through real views and the shadows'
 * started-activity queues, then waits with AppHost.runUntil or runClockUntil for the server's
 * replies. Several checks reach private fields by reflection (AdManager's currentAttempt,
 * ScoreFragment's handler, ScrollNumberView's columns), so renaming those fields breaks these
 * tests.
 */
package me.freecall.callindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.ReplacementServer;
import me.freecall.callgermany.R;
import me.freecall.callindia.ads.AdManager;
import me.freecall.callindia.analytics.AdRecord;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.CallSettings;
import me.freecall.callindia.history.CallHistory;
import me.freecall.callindia.history.CallRecord;
import me.freecall.callindia.ui.CalloutActivity;
import me.freecall.callindia.ui.CreditDialog;
import me.freecall.callindia.ui.DailyCheckinActivity;
import me.freecall.callindia.ui.InviteActivity;
import me.freecall.callindia.ui.LoginActivity;
import me.freecall.callindia.ui.MainActivity;
import me.freecall.callindia.ui.RateDialog;
import me.freecall.callindia.ui.ScoreFragment;
import me.freecall.callindia.ui.ScrollNumberView;

/** Jobs 13-18: after a call, the rate popup, the score tab, spins, videos and the daily check-in. */
public class ScoreJobsTest extends AppTestBase {

    /**
     * The cast throws ClassCastException if the id is not a TextView, and an id missing from the
     * layout gives a NullPointerException.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Reads the standard message view of a plain alert; the limit, no-spins and invite prompts are
     * read this way.
     */
    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The server-side record of the signed-in uid, so a test can set balance, todayBalance or
     * spins directly and read back what the app's requests changed.
     */
    static ReplacementServer.Account account() {
        return AppHost.server().account(AccountManager.peekInstance().getUid());
    }

    /**
     * Waits on the wall clock: the slot machine (5-7 s a spin) and the spin lockout read
     * System.currentTimeMillis, which is not the looper's clock here.
     */
    static void runClockUntil(BooleanSupplier condition) throws InterruptedException {
        // Thirty-second deadline on the wall clock; each pass advances the looper by 100 ms and
        // sleeps 50 ms, so real time also moves for code that reads System.currentTimeMillis.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** A dialog shown after the one given, once it is up. */
    static Dialog nextDialog(Dialog before) {
        // Passing null accepts the first dialog shown at all, as the video and check-in tests do.
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The ad AdManager showed last (its origin: 1 slot, 2 check-in, 3 after a call). */
    static AdRecord lastAd() throws Exception {
        // Tests compare the returned object by identity (assertSame, assertNotSame) to tell
        // whether a new ad was shown.
        Field f = AdManager.class.getDeclaredField("currentAttempt");
        f.setAccessible(true);
        return (AdRecord) f.get(AdManager.peekInstance());
    }

    /** The main screen on its score tab once the account, its spin settings (event 10) and the ads are there. */
    MainActivity startScoreTab() {
        MainActivity main = startMain();
        // Waits for the server's 20 spins and for both the slot ad type and the default video mask
        // to be available before any spin or video click.
        AppHost.runUntil(() -> text(main, R.id.remaining_count).endsWith(": 20")
                && AdManager.peekInstance().isAvailable(AccountManager.peekInstance().getSlotAdType())
                && AdManager.peekInstance().isAvailable(AdManager.getDefaultMask()));
        return main;
    }

    private CreditDialog spin(MainActivity main) throws InterruptedException {
        // Remembering the last dialog makes the wait accept only the credit dialog this spin
        // opens; the spin runs on the wall clock, hence runClockUntil.
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.scrollNumberCotainer).performClick();
        runClockUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (CreditDialog) ShadowDialog.getLatestDialog();
    }

    /** Dials from the dialpad; answers the call screen's intent. */
    private Intent dial(MainActivity main, String number) {
        main.onDial(number);
        // onDial also starts a plain activity; popping it leaves that queue empty for later
        // asserts, and the call screen is taken from the for-result queue.
        shadowOf(main).getNextStartedActivity();
        Intent call = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CalloutActivity.class.getName(), call.getComponent().getClassName());
        return call;
    }

    /** Hands MainActivity the call screen's result, as CalloutActivity does when the call ends. */
    private void endCall(MainActivity main, Intent call, int callTime) {
        // endState is 3 when there is talk time and 2 when there is none; the 300 ms idle lets the
        // work posted by the result run.
        Intent result = new Intent().putExtra("callTime", callTime).putExtra("endState", callTime > 0 ? 3 : 2);
        shadowOf(main).receiveResult(call, Activity.RESULT_CANCELED, result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void afterCallCreditsRefreshInviteThenTwoRatingsElseAnAd() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = startMain();
        AppHost.runUntil(() -> AdManager.peekInstance().isAvailable(AccountManager.peekInstance().getSlotAdType()));
        String number = "15112345678";

        // The server balance is set before the first call so the refresh that follows shows 985 in
        // the drawer; that 30 s call ends with an after-call ad, origin 3.
        account().balance = 985;
        endCall(main, dial(main, number), 30000);
        MenuItem credits = main.<NavigationView>findViewById(R.id.navigation_view).getMenu().findItem(R.id.navigation_balance);
        AppHost.runUntil(() -> credits.getTitle().toString().equals("Credits: 985"));
        AdRecord ad = lastAd();
        assertEquals(3, ad.getOrigin());

        // A 65 s call brings the invite prompt quoting 5000 credits; accepting it starts
        // InviteActivity.
        Dialog before = ShadowDialog.getLatestDialog();
        endCall(main, dial(main, number), 65000);
        AlertDialog invite = (AlertDialog) nextDialog(before);
        assertTrue(message(invite).contains("5000"));
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(InviteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Calls of 61 and 60 s each bring a rate dialog, declined with its no button; assertSame
        // below shows neither brought an ad.
        for (int seconds : new int[] {61, 60}) {
            before = ShadowDialog.getLatestDialog();
            endCall(main, dial(main, number), seconds * 1000);
            Dialog rate = nextDialog(before);
            assertTrue(rate instanceof RateDialog);
            rate.findViewById(R.id.five_star_btn_no).performClick();
        }
        assertSame(ad, lastAd());

        // The next call, 70 s, ends with a fresh after-call ad again.
        endCall(main, dial(main, number), 70000);
        assertNotSame(ad, lastAd());
        assertEquals(3, lastAd().getOrigin());
    }

    @Test
    public void rateOfTheCountryBeforeACallFromHistory() throws Exception {
        // App type is set before startMain so the screens are built for type 3.
        CallIndiaApplication.appType = 3;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = startMain();
        String number = "15112345678";
        // A call to Germany from the dialpad (no popup there); the call screen stores it in the history.
        Intent call = dial(main, number);
        // The record is added while the call screen is still open, giving the history one row for
        // country code 49 with the bare number.
        CallRecord record = new CallRecord();
        record.uid = AccountManager.peekInstance().getUid();
        record.phoneNumber = number;
        record.countryCode = "49";
        record.countryName = "Germany";
        record.callTime = 40000;
        record.endState = 3;
        record.startTime = System.currentTimeMillis();
        CallHistory.getInstance().add(record);
        // Zero talk time; the history tab, index 0, is then selected and given 500 ms to bind its
        // list.
        endCall(main, call, 0);
        main.<BottomNavigationBar>findViewById(R.id.bottom_navigation_bar).selectTab(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        RecyclerView list = main.findViewById(R.id.call_record_list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_callout).performClick();
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        TextView callButton = popup.findViewById(R.id.call_phone);
        // The popup's call button is waited on until enabled before its texts are read.
        AppHost.runUntil(callButton::isEnabled);
        assertEquals("+49 " + number, ((TextView) popup.findViewById(R.id.call_number)).getText().toString());
        assertEquals("My credits: 1000", ((TextView) popup.findViewById(R.id.call_my_credit)).getText().toString());
        // 1000 credits at 30 a minute give 33.3, shown as about 33 minutes.
        assertEquals("About 33 minutes", ((TextView) popup.findViewById(R.id.call_time_remain)).getText().toString());
        assertEquals("Call (30 credits/min)", callButton.getText().toString());
        callButton.performClick();
        shadowOf(main).getNextStartedActivity();
        call = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CalloutActivity.class.getName(), call.getComponent().getClassName());
        // The call screen gets the rate and the number without the +49 prefix.
        assertEquals(30, call.getIntExtra("call_rate", 0));
        assertEquals(number, call.getStringExtra("number"));

        // The call used up the credits: a second try is refused before any call.
        account().balance = 20;
        // With the server at 20, ending the 60 s call brings the local balance to 20, below the 30
        // a minute this country costs.
        endCall(main, call, 60000);
        AppHost.runUntil(() -> AccountManager.peekInstance().getBalance() == 20);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_callout).performClick();
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        window.getContentView().findViewById(R.id.call_phone).performClick();
        assertEquals("A call needs at least 30 credits. Get more credits first.", ShadowToast.getTextOfLatestToast());
        // Refused before any start: no activity is queued and the popup window stays open.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(window.isShowing());
    }

    @Test
    public void scoreTabShowsCreditsSpinsVideoInviteAndSetPhone() {
        MainActivity main = startScoreTab();
        BottomNavigationBar bar = main.findViewById(R.id.bottom_navigation_bar);
        // The score tab, position 1, is selected on start; switching to 0 and back checks the
        // texts after a tab change.
        assertEquals(1, bar.getCurrentSelectedPosition());
        bar.selectTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        bar.selectTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("My credits: 1000", text(main, R.id.text_my_credit));
        assertEquals("Spins left today: 20", text(main, R.id.remaining_count));
        assertEquals("Watch a video: 50 to 100 credits", text(main, R.id.watch_video_credit));
        assertEquals("+5000", text(main, R.id.invite_credit));
        View setPhone = main.findViewById(R.id.set_phone_container);
        assertEquals(View.VISIBLE, setPhone.getVisibility());
        setPhone.performClick();
        // Set phone opens LoginActivity for a result with type 3.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(3, login.getIntExtra("type", 0));
    }

    @Test
    public void spinPaysThenSlotAdAndItsBonusDayLimitAndNoSpinsRefused() throws Exception {
        MainActivity main = startScoreTab();
        // The amount a spin pays is read from the account, so the expectations follow it rather
        // than a fixed number.
        int credit = AccountManager.peekInstance().getCreditInitial();
        CreditDialog first = spin(main);
        assertEquals("Congratulations! You got " + credit + " credits.", text(first, R.id.text_congratulation_desc));
        // The server balance is waited on first; then 19 spins left and one spin counted in
        // CallSettings.
        AppHost.runUntil(() -> account().balance == 1000 + credit);
        assertEquals("Spins left today: 19", text(main, R.id.remaining_count));
        assertEquals(1, CallSettings.current().getSlotCount());
        assertEquals("My credits: " + (1000 + credit), text(main, R.id.text_my_credit));
        // Closing it shows the slot ad: here a video watched to its end, whose bonus (30) joins the next spin.
        first.findViewById(R.id.text_congratulation_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Origin 1 marks the slot ad shown when the first credit dialog closes.
        assertEquals(1, lastAd().getOrigin());

        // todayBalance 2990 leaves 10 under the 3000 day limit: the dialog still shows credit +
        // 30, but the server balance grows by only 10 and the account reports the day limit
        // reached.
        account().todayBalance = 2990;
        CreditDialog second = spin(main);
        assertEquals("Congratulations! You got " + (credit + 30) + " credits.", text(second, R.id.text_congratulation_desc));
        AppHost.runUntil(() -> account().balance == 1000 + credit + 10 && AccountManager.peekInstance().isDayLimitReached());
        second.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // A further spin is refused with the limit alert instead of spinning.
        main.findViewById(R.id.scrollNumberCotainer).performClick();
        Dialog limit = ShadowDialog.getLatestDialog();
        assertEquals("You reached today's limit of 3000 credits.", message(limit));
        limit.dismiss();

        // No spins left today: the app, started again, learns it from the server (event 10).
        account().spins = 20;
        // A second MainActivity reloads the spin count; with all 20 spins used on the server it
        // shows 0, and a click is refused with the balance unchanged.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.<BottomNavigationBar>findViewById(R.id.bottom_navigation_bar).selectTab(1);
        AppHost.runUntil(() -> text(again, R.id.remaining_count).equals("Spins left today: 0"));
        again.findViewById(R.id.scrollNumberCotainer).performClick();
        assertEquals("No spins left today.", message(ShadowDialog.getLatestDialog()));
        assertEquals(1000 + credit + 10, account().balance);
    }

    @Test
    public void videoPaysOnlyWhenWatchedToItsEnd() throws Exception {
        MainActivity main = startScoreTab();
        // The first video plays to its end and pays 100; its credit dialog is the first of the
        // test, hence nextDialog(null).
        main.findViewById(R.id.watch_video_container).performClick();
        Dialog paid = nextDialog(null);
        assertEquals("Congratulations! You got 100 credits.", text(paid, R.id.text_congratulation_desc));
        assertEquals(1100, account().balance);
        assertEquals("My credits: 1100", text(main, R.id.text_my_credit));
        paid.dismiss();

        AppHost.runUntil(() -> AdManager.peekInstance().isAvailable(AdManager.getDefaultMask()));
        // The static closeEarly flag, set once another ad is loaded, makes the next video close
        // before its end.
        Field closeEarly = RewardedAd.class.getDeclaredField("closeEarly");
        closeEarly.setAccessible(true);
        closeEarly.set(null, true);
        main.findViewById(R.id.watch_video_container).performClick();
        Dialog notDone = nextDialog(paid);
        assertEquals("Watch the whole video to get credits.", message(notDone));
        // A second of looper time lets any late reward arrive; both the server and the local
        // balance stay at 1100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1100, account().balance);
        assertEquals(1100, AccountManager.peekInstance().getBalance());
    }

    @Test
    public void dailyCheckinPaysOncePerDay() throws Exception {
        MainActivity main = startScoreTab();
        main.findViewById(R.id.check_in_container).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The check-in screen is built by hand from the intent MainActivity queued.
        DailyCheckinActivity checkin = Robolectric.buildActivity(DailyCheckinActivity.class, open).setup().get();
        View button = checkin.findViewById(R.id.daily_checkin_btn);
        assertTrue(button.isEnabled());
        button.performClick();
        Dialog reward = nextDialog(null);
        assertEquals("Congratulations! You got 50 credits.", text(reward, R.id.text_congratulation_desc));
        // Paid once: balance 1050, one sign-in on the server, and the button disables at once.
        assertEquals(1050, account().balance);
        assertEquals(1, account().signTimes);
        assertFalse(button.isEnabled());
        reward.findViewById(R.id.text_congratulation_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the reward dialog shows the check-in ad, origin 2.
        assertEquals(2, lastAd().getOrigin());

        // The same day the screen offers no second check-in.
        main.findViewById(R.id.check_in_container).performClick();
        // A freshly built screen on the same day starts with its button disabled.
        DailyCheckinActivity again = Robolectric.buildActivity(DailyCheckinActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertFalse(again.findViewById(R.id.daily_checkin_btn).isEnabled());
    }

    @Test
    public void spinStopsWithItsDigitsCentred() throws Exception {
        ScrollNumberView view = startMain().findViewById(R.id.scrollNumber);
        // No observer is set; targets 1, 2 and 3 are accepted.
        view.setAnimationObserver(null);
        assertTrue(view.setTargets(new int[] {1, 2, 3}));
        for (int ms = 20; ms <= 7000; ms += 20) view.onTick(ms); // the ticker's 20 ms steps past the longest spin
        // Each column's yOffsets must hold one row within 0.01 px of a third of the view height.
        Field columns = ScrollNumberView.class.getDeclaredField("columns");
        columns.setAccessible(true);
        for (Object column : (Object[]) columns.get(view)) {
            Field yOffsets = column.getClass().getField("yOffsets");
            yOffsets.setAccessible(true);
            boolean centred = false;
            for (float y : (float[]) yOffsets.get(column)) centred |= Math.abs(y - view.getHeight() / 3f) < 0.01f;
            assertTrue(centred);
        }
    }

    @Test
    public void spinLockoutCountsDownWhenItsDialogIsCancelled() throws Exception {
        MainActivity main = startMain();
        // Message 13 sent straight to ScoreFragment's private handler opens a dialog; cancelling
        // it with back must start the countdown shown in remaining_count.
        Field handler = ScoreFragment.class.getDeclaredField("handler");
        handler.setAccessible(true);
        ((Handler) handler.get(main.getFragmentManager().findFragmentByTag("ScoreFragment"))).sendEmptyMessage(13);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().onBackPressed();
        // The 09: countdown appears only once the wall clock moves, which runClockUntil allows.
        runClockUntil(() -> text(main, R.id.remaining_count).startsWith("09:"));
    }
}
