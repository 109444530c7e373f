/*
 * Checks the credit rules through the screens and through CallSettings. The first test covers the
 * daily check-in streak: arrange sets the same streak and last date both on the fake server's
 * account and in CallSettings, then checkIn opens the check-in screen, reads the seven day cells,
 * checks in, and checks the reward dialog, the server balance and the week shown afterwards. The
 * second covers the slot counter stored per calendar day, whose key comes from the default time
 * zone. The third covers a stored ad-click lockout that disables the slot machine until ten
 * minutes have passed.
 */
package me.freecall.callindia;

import static me.freecall.callindia.ScoreJobsTest.account;
import static me.freecall.callindia.ScoreJobsTest.nextDialog;
import static me.freecall.callindia.ScoreJobsTest.runClockUntil;
import static me.freecall.callindia.ScoreJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;

import me.freecall.callgermany.R;
import me.freecall.callindia.ads.AdManager;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.CallSettings;
import me.freecall.callindia.ui.DailyCheckinActivity;
import me.freecall.callindia.ui.MainActivity;
import me.freecall.callindia.util.SimSlotUtil;

/** The credit rules: the check-in streak, and CallSettings' day counters. */
public class CreditRulesTest extends AppTestBase {
    /**
     * Cell and icon ids in day order; week reads them pairwise by index, so the two arrays must
     * stay the same length and order.
     */
    private static final int[] DAYS = {R.id.day_container_1, R.id.day_container_2, R.id.day_container_3,
            R.id.day_container_4, R.id.day_container_5, R.id.day_container_6, R.id.day_container_7};
    private static final int[] ICONS = {R.id.day_icon_1, R.id.day_icon_2, R.id.day_icon_3, R.id.day_icon_4,
            R.id.day_icon_5, R.id.day_icon_6, R.id.day_icon_7};

    /** The week as shown: x done, . to come, T today's to take, V today's taken. */
    private static String week(DailyCheckinActivity a) {
        StringBuilder week = new StringBuilder();
        for (int i = 0; i < DAYS.length; i++) {
            // Today's cell is the only one drawn with this background colour; every other day has
            // a different one.
            boolean today = ((ColorDrawable) a.findViewById(DAYS[i]).getBackground()).getColor() == 0xFF1E88E5;
            int icon = shadowOf(((ImageView) a.findViewById(ICONS[i])).getDrawable()).getCreatedFromResId();
            week.append(today ? (icon == R.drawable.checkin_ok_white ? 'V' : 'T')
                    : icon == R.drawable.checkin_ok_yellow ? 'x' : '.');
        }
        return week.toString();
    }

    private static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    /** The server and the app both hold a streak of {@code streak} last kept {@code ago} days ago. */
    private static void arrange(int streak, int ago) {
        // Sets the server's streak and last check-in date.
        account().signTimes = streak;
        account().lastSign = LocalDate.now().minusDays(ago);
        // Sets the app's own copy of the same streak and date, so the screen and the server agree.
        CallSettings.current().setCheckCount(streak).setCheckDate(daysAgo(ago)).commit();
    }

    /** Opens the check-in screen, checks the week shown, checks in and checks the credit and the week after. */
    private void checkIn(String weekBefore, int credit, String weekAfter) {
        // Waits until the ad for the slot ad type is available before opening the screen.
        AppHost.runUntil(() -> AdManager.peekInstance().isAvailable(AccountManager.peekInstance().getSlotAdType()));
        DailyCheckinActivity screen = Robolectric.buildActivity(DailyCheckinActivity.class).setup().get();
        assertEquals(weekBefore, week(screen));
        int balance = account().balance;
        screen.findViewById(R.id.daily_checkin_btn).performClick();
        // nextDialog takes the reward dialog that follows the dialog shown by the check-in press.
        Dialog reward = nextDialog(ShadowDialog.getLatestDialog());
        assertEquals("Congratulations! You got " + credit + " credits.", text(reward, R.id.text_congratulation_desc));
        assertEquals(balance + credit, account().balance);
        assertEquals(weekAfter, week(screen));
        reward.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkinStreakGrowsToSevenThenStartsOverAndAMissedDayResetsIt() {
        startMain();
        arrange(6, 1);
        // Day 7 of a streak kept up to yesterday pays 200 and fills the week.
        checkIn("xxxxxxT", 200, "xxxxxxV");
        assertEquals(7, account().signTimes);
        assertEquals(7, CallSettings.current().getCheckCount());

        // A full week kept up to yesterday starts over at day 1, which pays 50.
        arrange(7, 1);
        checkIn("T......", 50, "V......");
        assertEquals(1, account().signTimes);

        arrange(3, 1);
        // A streak of 3 kept yesterday goes on to day 4, which pays 80.
        checkIn("xxxT...", 80, "xxxV...");
        // The last check-in was two days ago, so a day was missed and the streak drops back to day
        // 1.
        arrange(4, 2);
        checkIn("T......", 50, "V......");
        assertEquals(1, CallSettings.current().getCheckCount());
    }

    @Test
    public void slotCountIsKeptPerDayUnderTheDateKey() {
        TimeZone zone = TimeZone.getDefault();
        try {
            CallSettings settings = CallSettings.current();
            // Etc/GMT+12 is twelve hours behind UTC, which is why the test's own date uses offset
            // −12.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            LocalDate day = LocalDate.now(ZoneOffset.ofHours(-12));
            // The date key is year_month_day in the default zone, without zero padding.
            assertEquals(day.getYear() + "_" + day.getMonthValue() + "_" + day.getDayOfMonth(), SimSlotUtil.currentDateKey());
            settings.incrementSlot().commit();
            settings.incrementSlot().commit();
            assertEquals(2, settings.getSlotCount());
            // 26 hours further east the next day has begun: its count starts at 0.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            // The counts for different date keys are kept apart, and an unseen day reads as 0.
            assertEquals(0, settings.getSlotCount());
            settings.incrementSlot().commit();
            assertEquals(1, settings.getSlotCount());
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            // Going back to the first zone finds its day's count of 2 unchanged.
            assertEquals(2, settings.getSlotCount());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void storedAddTimeLocksTheSlotMachineForTenMinutes() throws Exception {
        // Too many ad clicks stored the lockout's start almost ten minutes ago (on the screen's clock,
        // which starts near zero), before this launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        // The lockout started 10 minutes minus 3 s ago, so about 3 s of it remain.
        CallSettings.current().setAddTime(ShadowSystem.currentTimeMillis() - 10 * 60000 + 3000).commit();
        MainActivity main = startMain();
        // Waits until the account reports 20 spins for today and the slot ad is ready.
        AppHost.runUntil(() -> AccountManager.peekInstance().getTodayCount() == 20
                && AdManager.peekInstance().isAvailable(AccountManager.peekInstance().getSlotAdType()));
        // While locked, the counter shows the time left, which here is 00:00 to 00:03, and the
        // spin container is disabled.
        assertTrue(text(main, R.id.remaining_count).matches("00:0[0-3]"));
        assertFalse(main.findViewById(R.id.remain_count_container).isEnabled());
        // A tap on the number container during the lockout leaves the check-in container
        // clickable.
        main.findViewById(R.id.scrollNumberCotainer).performClick();
        assertTrue(main.findViewById(R.id.check_in_container).isClickable());

        // Once the ten minutes are over, the counter goes back to the spins left today.
        runClockUntil(() -> text(main, R.id.remaining_count).equals("Spins left today: 20"));
        assertTrue(main.findViewById(R.id.remain_count_container).isEnabled());
        main.findViewById(R.id.scrollNumberCotainer).performClick();
        // With the lockout over, the same tap makes the check-in container stop taking clicks.
        assertFalse(main.findViewById(R.id.check_in_container).isClickable());
    }
}
