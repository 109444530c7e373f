/*
 * Formats times and durations for display. A timestamp is shown as a 12-hour clock time when it
 * falls on today's date, and as a month abbreviation plus ordinal day otherwise; a seconds count
 * becomes localized words; a millisecond count becomes a clock string; and today's date becomes a
 * year_month_day key. Unit words and am/pm labels come from string resources, while month names
 * and ordinal suffixes are English literals.
 */
package me.freecall.callindia.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

import me.freecall.callgermany.R;

public class SimSlotUtil {
    /**
     *  Format timestamp (milliseconds) to message time info string
     * @param timestamp timestamp in milliseconds
     *@param context Android app context
     */
    public static String formatTimestamp(long timestamp, Context context) {
        Calendar timeObject = Calendar.getInstance();
        timeObject.setTimeInMillis(timestamp);
        Calendar now = Calendar.getInstance();

        String timeString = "";
        // Should be only time display
        if (timeObject.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                timeObject.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
                timeObject.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {

            // Midnight hour 0 shows as am 12 and noon as pm 12; 13:05 gives the pm label followed
            // by "1:05", with the label placed before the number.
            int hour = timeObject.get(Calendar.HOUR_OF_DAY);
            String minute = String.format("%02d", timeObject.get(Calendar.MINUTE));
            if (hour >= 12) {
                timeString = context.getString(R.string.time_pm) + " " + (hour > 12 ? hour - 12 : hour) + ":" + minute;
            }
            else {
                timeString = context.getString(R.string.time_am) + " " + (hour == 0 ? 12 : hour) + ":" + minute;
            }
        }
        else {
            // Calendar.MONTH is zero-based, hence +1; the 3rd of March gives "Mar 3rd".
            timeString = monthName(timeObject.get(Calendar.MONTH) + 1) + " " + ordinalSuffix(timeObject.get(Calendar.DATE));
        }

        return timeString;
    }

    /**
     * Returns the number with its suffix, not the suffix alone; values outside 1–31 give "".
     */
    public static String ordinalSuffix(int date) {
        String suffix = "";
        if (date == 1 || date == 21 || date == 31) {
            suffix = date + "st";
        }
        else if (date == 2 || date == 22) {
            suffix = date + "nd";
        }
        else if (date == 3 || date == 23) {
            suffix = date + "rd";
        }
        else if ((date >= 4 && date <= 20) || (date >= 24 && date <= 30)) {
            suffix = date  + "th";
        }
        return suffix;
    }

    /**
     * Takes a 1-based month; any other value gives "".
     */
    public static String monthName(int num) {
        switch (num) {
            case 1: {
                return "Jan";
            }
            case 2: {
                return "Feb";
            }
            case 3: {
                return "Mar";
            }
            case 4: {
                return "Apr";
            }
            case 5: {
                return "May";
            }
            case 6: {
                return "Jun";
            }
            case 7: {
                return "Jul";
            }
            case 8: {
                return "Aug";
            }
            case 9: {
                return "Sep";
            }
            case 10: {
                return "Oct";
            }
            case 11: {
                return "Nov";
            }
            case 12: {
                return "Dec";
            }
        }
        return "";
    }

    /**
     * 45 gives "45" plus the seconds word; 125 gives mins 2 and secs 5 as "2 <minute> 5 <second>";
     * 3725 gives 1 h, 2 min, 5 s with the short unit strings appended directly after each number.
     */
    public static String formatDuration(int seconds, Context context) {
        int hours = seconds / 3600;
        int mins = (seconds % 3600) / 60;
        int secs = seconds % 60;

        if (seconds < 60) {
            return secs + " " + context.getString(R.string.time_second);
        }

        if (seconds < 3600) {
            String out = mins + " "+ context.getString(R.string.time_minute);
            if (secs != 0) {
                out += " " + secs + " " + context.getString(R.string.time_second);
            }
            return out;
        }

        return hours + context.getString(R.string.time_hour_short) + " " + mins +
                context.getString(R.string.time_minute_short) + " " + secs +
                context.getString(R.string.time_second_short);
    }


    /**
     * Returns device date as string.
     */
    public static String currentDateKey() {
        Calendar cal = Calendar.getInstance();
        // Month and day are not zero-padded, so keys differ in length across the year.
        return cal.get(Calendar.YEAR) + "_" + (cal.get(Calendar.MONTH) + 1) + "_" + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Formats a duration in milliseconds as MM:SS, or HH:MM:SS when it has hours.
     */
    public static String formatElapsed(long elapsedMs) {
        return formatClock(elapsedMs, false);
    }

    public static String formatClock(long elapsedMs, boolean includeHours) {
        // 3725000 ms gives 1 h, 2 min, 5 s, i.e. "01:02:05"; 125000 gives "02:05", or "00:02:05"
        // when includeHours is set. Leftover milliseconds are truncated, and hours above 99 print
        // more than two digits.
        int elapsedHours = (int) (elapsedMs / DateUtils.HOUR_IN_MILLIS);
        elapsedMs %= DateUtils.HOUR_IN_MILLIS;
        int elapsedMinutes = (int) (elapsedMs / DateUtils.MINUTE_IN_MILLIS);
        elapsedMs %= DateUtils.MINUTE_IN_MILLIS;
        int elapsedSeconds = (int) (elapsedMs / DateUtils.SECOND_IN_MILLIS);

        String timeString;
        if (elapsedHours != 0 || includeHours) {
            timeString = String.format("%02d:%02d:%02d", elapsedHours, elapsedMinutes, elapsedSeconds);
        } else {
            timeString = String.format("%02d:%02d", elapsedMinutes, elapsedSeconds);
        }
        return timeString;
    }
}
