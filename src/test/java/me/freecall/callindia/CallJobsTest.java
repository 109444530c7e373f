/*
 * Drives the app end to end under Robolectric, from the launcher's phone tab through the dialpad,
 * country picker, call screen, in-call controls, recording and call history, against the test
 * host's fake server and SIP service. Each test starts with startPhoneTab, then dial presses keys
 * on the dialpad, and nextCall or openCallScreen takes the call intent that the main screen
 * started. tickUntil advances the main looper's clock until the call state reaches a given word,
 * and returnToMain waits for the call screen to finish and hands its result back. The main and
 * request fields carry state between these helpers, so nextCall must run before returnToMain for
 * the same call.
 */
package me.freecall.callindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.freecall.callgermany.R;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.CountryList;
import me.freecall.callindia.history.CallHistory;
import me.freecall.callindia.sip.CallEngine;
import me.freecall.callindia.ui.CalloutActivity;
import me.freecall.callindia.ui.CountrySelectActivity;
import me.freecall.callindia.ui.MainActivity;
import me.freecall.callindia.ui.SettingActivity;
import me.freecall.callindia.ui.SideAlphabetBar;
import me.freecall.callindia.util.AppIdentity;

/**
 * Jobs 7-12: country, dialling, the call screen, in-call controls, recording, call history.
 */
public class CallJobsTest extends AppTestBase {
    /**
     * Set by startPhoneTab and read by nearly every helper, so each test calls startPhoneTab
     * before dialling.
     */
    private MainActivity main;
    /**
     * Written by nextCall and read by returnToMain, whose receiveResult call must name the intent
     * that started the call screen.
     */
    private ShadowActivity.IntentForResult request;

    @Test
    public void choosesCountryWithLetterBar() {
        startPhoneTab();
        // buttons lists the dialpad's buttons in layout order, so index 0 is the country button,
        // and it shows the default country before any choice is made.
        View countryButton = buttons(openDialpad()).get(0);
        assertEquals("Germany", ((Button) countryButton).getText().toString());
        countryButton.performClick();
        Intent select = shadowOf(main).getNextStartedActivity();
        assertEquals(CountrySelectActivity.class.getName(), select.getComponent().getClassName());
        CountrySelectActivity countries = Robolectric.buildActivity(CountrySelectActivity.class, select).setup().get();
        RecyclerView list = countries.findViewById(R.id.country_list);
        SideAlphabetBar bar = countries.findViewById(R.id.side_alphabet_bar);

        // The bar lists the letter groups (after the recommended one): touch J, the list jumps to it.
        List<String> letters = new ArrayList<>();
        // The bar leaves out the first group, the recommended one, so its title is dropped to keep
        // each letter's index in line with the bar's slots.
        for (CountryList.CountryGroup group : CountryList.getInstance().getGroups()) letters.add(group.getTitle());
        letters.remove(0);
        // Aims at the middle of J's slot: with 20 letters and J at index 8, y = height × 8.5 / 20,
        // which is 42.5 % of the way down the bar.
        float y = bar.getHeight() * (letters.indexOf("J") + 0.5f) / letters.size();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        // Lets the list finish its jump before the first visible child is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After the jump the top row is the J group's header, which is a TextView holding only the
        // letter.
        assertEquals("J", ((TextView) list.getChildAt(0)).getText().toString());
        rowWithText(list, "Japan").performClick();
        assertTrue(countries.isFinishing());

        // The chosen country carries into the next call's extras in place of the default Germany
        // (code 49).
        dial("12345678");
        Intent call = nextCall();
        assertEquals("81", call.getStringExtra("ccode"));
        assertEquals("Japan", call.getStringExtra("cname"));
    }

    @Test
    public void dialsFromDialpad() {
        startPhoneTab();
        AccountManager account = AccountManager.peekInstance();
        int rate = account.getRate();
        // The real rate is saved first so it can be restored after the rate-zero case is checked.
        account.setRate(0);
        dial("12345678");
        assertEquals(main.getString(R.string.error_call_rate_equal_0), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        account.setRate(rate);
        // One credit short of a single minute: the app shows a dialog asking for points at that
        // rate and starts no call.
        setServerBalance(rate - 1);
        dial("12345678");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.get_points_message, rate),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button switches the bottom bar to its second tab.
        assertEquals(1, ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).getCurrentSelectedPosition());
        assertNull(shadowOf(main).getNextStartedActivity());

        // With enough balance, the call intent carries the number, the default country code, the
        // balance and the per-minute rate.
        setServerBalance(1000);
        dial("12345678");
        Intent call = nextCall();
        assertEquals("12345678", call.getStringExtra("number"));
        assertEquals("49", call.getStringExtra("ccode"));
        assertEquals(1000, call.getIntExtra("balance", 0));
        assertEquals(rate, call.getIntExtra("call_rate", 0));
    }

    @Test
    public void callScreenRunsCallToItsEnd() throws Exception {
        startPhoneTab();
        CountDownLatch registered = new CountDownLatch(1);
        // The proxy listener blocks onCallProgress for up to 10 s until the latch is released,
        // which holds the call in its first state so the screen's opening values can be read.
        CallEngine.getExistingInstance().addListener((CallEngine.CallListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CallEngine.CallListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onCallProgress")) registered.await(10, TimeUnit.SECONDS);
                    return null;
                }));
        dial("12345678");
        ActivityController<CalloutActivity> screen = openCallScreen();
        CalloutActivity call = screen.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Dialing.", text(call, R.id.callout_state));
        assertEquals("12345678", text(call, R.id.callout_number));
        // Remaining time is the balance divided by the rate, rounded down: 1000 / 30 = 33.3, shown
        // as 33 min.
        assertEquals("30 credits/min", text(call, R.id.callout_rate_value));
        assertEquals("1,000", text(call, R.id.callout_balance_value));
        assertEquals("33 min", text(call, R.id.callout_remain_time_value));

        registered.countDown();
        tickUntil(call, "Ringing");
        tickUntil(call, "Talking");
        // The first minute is charged as soon as talking starts: 1000 − 30 = 970, and 970 / 30
        // gives 32 min.
        assertEquals("970", text(call, R.id.callout_balance_value));
        assertEquals("32 min", text(call, R.id.callout_remain_time_value));
        // Another 60 s starts the second minute, which is charged the same way: 940 credits and 31
        // min.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(text(call, R.id.callout_state).startsWith("Talking 01:0"));
        assertEquals("940", text(call, R.id.callout_balance_value));
        assertEquals("31 min", text(call, R.id.callout_remain_time_value));

        call.findViewById(R.id.callout_hangup).performClick();
        tickUntil(call, "Ended 01:0");
        Intent result = returnToMain(screen);
        // endState 3 is the value an answered call returns once it has ended, and callTime is in
        // milliseconds.
        assertEquals(3, result.getIntExtra("endState", 0));
        assertTrue(result.getIntExtra("callTime", 0) >= 60000);
        // The history list shows the newest call at the top.
        assertEquals("12345678", recordRows().get(0));

        // The number 123 never gets past Failed here, so the call returns a callTime of 0.
        dial("123");
        screen = openCallScreen();
        tickUntil(screen.get(), "Failed");
        result = returnToMain(screen);
        assertEquals(0, result.getIntExtra("callTime", -1));
        assertEquals("123", recordRows().get(0));
    }

    @Test
    public void inCallControls() {
        startPhoneTab();
        dial("12345678");
        ActivityController<CalloutActivity> screen = openCallScreen();
        CalloutActivity call = screen.get();
        tickUntil(call, "Talking");

        // Muting changes the button's drawable and stops the capture port sending audio to the
        // call, as the SIP log shows.
        call.findViewById(R.id.callout_mute).performClick();
        assertEquals(R.drawable.mute_press, shadowOf(call.findViewById(R.id.callout_mute).getBackground()).getCreatedFromResId());
        assertTrue(sipLog().matches("(?s).*Port capture stopped transmitting to call .*"));

        AudioManager audio = app.getSystemService(AudioManager.class);
        call.findViewById(R.id.callout_speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.speaker_press, shadowOf(call.findViewById(R.id.callout_speaker).getBackground()).getCreatedFromResId());

        // The keyboard button shows the digit pad; each key adds its digit to the shown number
        // after a space and sends it as a DTMF tone.
        call.findViewById(R.id.keyboard).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.number_area).getVisibility());
        call.findViewById(R.id.number_five).performClick();
        call.findViewById(R.id.number_pound).performClick();
        assertEquals("12345678 5#", text(call, R.id.callout_number));
        assertTrue(sipLog().contains("sending DTMF 5"));
        assertTrue(sipLog().contains("sending DTMF #"));

        // A second press on the speaker button turns the speakerphone back off.
        call.findViewById(R.id.callout_speaker).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        call.findViewById(R.id.callout_hangup).performClick();
        returnToMain(screen);
    }

    @Test
    public void recordsCallByButtonAndAutomatically() throws Exception {
        startPhoneTab();
        dial("12345678");
        ActivityController<CalloutActivity> screen = openCallScreen();
        CalloutActivity call = screen.get();
        // The recording directory is read before the recording starts, so the files can be counted
        // later.
        File recordings = new File(AppIdentity.getRecordingDir(call));
        tickUntil(call, "Talking");
        // The first press starts a recording, whose label then runs as a timer; the second press
        // stops it, resets the label to "Record" and leaves one WAV file.
        call.findViewById(R.id.callout_recording).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(text(call, R.id.callout_recording_text).startsWith("00:0"));
        call.findViewById(R.id.callout_recording).performClick();
        assertEquals("Record", text(call, R.id.callout_recording_text));
        File[] files = recordings.listFiles();
        assertEquals(1, files.length);
        assertWav(files[0]);
        // Names are stamped to the (real) second: clear it so the next recording counts alone.
        assertTrue(files[0].delete());
        call.findViewById(R.id.callout_hangup).performClick();
        returnToMain(screen);

        // Settings are opened through the drawer's menu item, and the save switch is turned on,
        // which makes the next call record on its own.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .findItem(R.id.navigation_setting));
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ((Switch) settings.get().findViewById(R.id.save_switch)).performClick();
        settings.pause().stop().destroy();

        dial("87654321");
        screen = openCallScreen();
        tickUntil(screen.get(), "Talking");
        shadowOf(Looper.getMainLooper()).idle();
        // With the switch on, the app shows a toast once talking starts and records without a
        // button press.
        assertEquals(main.getString(R.string.auto_recording_on), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.get().findViewById(R.id.callout_hangup).performClick();
        returnToMain(screen);
        assertEquals(1, recordings.listFiles().length);
        assertWav(recordings.listFiles()[0]);
    }

    @Test
    public void callHistoryListsRedialsAndDeletes() {
        startPhoneTab();
        // Three calls that each end in Failed, two of them to the same number.
        for (String number : new String[]{"123", "123", "456"}) {
            dial(number);
            ActivityController<CalloutActivity> screen = openCallScreen();
            tickUntil(screen.get(), "Failed");
            returnToMain(screen);
        }
        // Rows run newest first, and repeated calls to one number share a row that shows their
        // count.
        assertEquals(List.of("456", "123 (2)"), recordRows());

        RecyclerView list = main.findViewById(R.id.call_record_list);
        // The second row's call button starts the call screen again with that row's number and the
        // current country code.
        list.getChildAt(1).findViewById(R.id.btn_callout).performClick();
        Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("123", again.getStringExtra("number"));
        assertEquals("49", again.getStringExtra("ccode"));

        View row = list.getChildAt(0);
        // The swipe starts 20 px inside the row's right edge and moves 200 px left over several
        // events, enough to slide the row open and show its delete button.
        float x = row.getWidth() - 20, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - 40, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x - 200, y, 0));
        assertTrue(row.getScrollX() > 0);
        row.findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("123 (2)"), recordRows());
        // Deleting the row for 456 leaves the two stored records for 123.
        assertEquals(2, CallHistory.getInstance().getRecords(AccountManager.peekInstance().getUid()).size());
    }

    @Test
    public void callScreenDestroyedBeforeItsEndLeavesItsTicks() {
        startPhoneTab();
        dial("123");
        ActivityController<CalloutActivity> screen = openCallScreen();
        tickUntil(screen.get(), "Failed");
        // The screen is destroyed straight after Failed, while its timed updates are still
        // pending.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After 4 s more of clock time, no update queued before the destroy has gone on to finish
        // the screen.
        assertFalse(screen.get().isFinishing());
    }

    private void startPhoneTab() {
        // Granted up front so no permission request interrupts the dial or the recording.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = startMain();
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewGroup openDialpad() {
        main.findViewById(R.id.floating_action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialpad is a fragment tagged "dialpad" in the activity's framework fragment manager.
        return (ViewGroup) main.getFragmentManager().findFragmentByTag("dialpad").getView();
    }

    /** Types the number on the dialpad's keys and presses its dial button. */
    private void dial(String number) {
        ViewGroup pad = openDialpad();
        List<Button> buttons = buttons(pad);
        // The field is cleared first so that each call starts from an empty number.
        findEditText(pad).setText("");
        for (char digit : number.toCharArray()) {
            for (Button key : buttons) {
                // Every button whose label is exactly the digit gets clicked, so each key must
                // have a distinct label.
                if (key.getText().toString().equals(String.valueOf(digit))) key.performClick();
            }
        }
        // The last button in layout order is taken to be the dial button.
        buttons.get(buttons.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The call screen's intent that the main screen started. */
    private Intent nextCall() {
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CalloutActivity.class.getName(), request.intent.getComponent().getClassName());
        return request.intent;
    }

    private ActivityController<CalloutActivity> openCallScreen() {
        // setup takes the call screen through create, start and resume using the intent that the
        // main screen started.
        return Robolectric.buildActivity(CalloutActivity.class, nextCall()).setup();
    }

    /** Waits for the screen to finish, then hands its result to the main screen. */
    private Intent returnToMain(ActivityController<CalloutActivity> screen) {
        CalloutActivity call = screen.get();
        AppHost.runUntil(() -> {
            // Each poll advances the clock by 500 ms, so the screen's timed steps, such as closing
            // after a call ends, get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return call.isFinishing();
        });
        Intent result = shadowOf(call).getResultIntent();
        screen.pause().stop().destroy();
        // Passes the screen's result code and intent to the main screen, which then refreshes its
        // history list.
        shadowOf(main).receiveResult(request.intent, shadowOf(call).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return result;
    }

    private void tickUntil(CalloutActivity call, String state) {
        AppHost.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // A prefix match, because the state text carries a running timer such as "Talking
            // 01:02".
            return text(call, R.id.callout_state).startsWith(state);
        });
    }

    private void setServerBalance(int balance) {
        AccountManager account = AccountManager.peekInstance();
        AppHost.server().account(account.getUid()).balance = balance;
        // Sets the fake server's balance, asks the app to fetch it, then waits until the local
        // copy matches.
        account.getCredit();
        AppHost.runUntil(() -> account.getBalance() == balance);
    }

    /**
     * Reads only the rows that are on screen, newest first.
     */
    private List<String> recordRows() {
        RecyclerView list = main.findViewById(R.id.call_record_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.call_item_number)).getText().toString());
        }
        return rows;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String sipLog() {
        StringBuilder log = new StringBuilder();
        // Joins every message logged under the LogWriter tag, one per line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogWriter")) log.append(item.msg).append('\n');
        return log.toString();
    }

    private static void assertWav(File file) throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(wav.array(), 8, 4, "US-ASCII"));
        assertTrue(file.getName().endsWith(".wav"));
        // A plain WAV header is 44 bytes long and holds the data size at offset 40: a 2044-byte
        // file must store 2000 there.
        assertEquals(wav.capacity() - 44, wav.getInt(40));
    }

    private static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Group header rows have no country_name view, so they are skipped.
            TextView name = row.findViewById(R.id.country_name);
            if (name != null && name.getText().toString().equals(text)) return row;
        }
        throw new AssertionError(text + " not shown");
    }

    /**
     * Depth-first in child order, which is what puts the country button first and the dial button
     * last.
     */
    private static List<Button> buttons(ViewGroup group) {
        List<Button> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) found.add((Button) child);
            else if (child instanceof ViewGroup) found.addAll(buttons((ViewGroup) child));
        }
        return found;
    }

    /**
     * Searches only the direct children of the group, not nested layouts.
     */
    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof EditText) return (EditText) group.getChildAt(i);
        }
        throw new AssertionError("no digits field");
    }
}
