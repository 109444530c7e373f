/*
 * Validation and formatting helpers for user-facing text: email and phone-number checks by regular
 * expression, thousands-separated counts and human-readable file sizes.
 */
package me.freecall.callindia.util;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    public static boolean isValidEmail(String email) {

        if (email == null || email.length() <= 2) return false;

        Pattern p = Pattern.compile("[\\w.+-]+@[\\w-]+((\\.[\\w-]+)+)$");
        Matcher m = p.matcher(email);
        if (m.matches()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isValidPhoneNumber(String phoneNumber) {

        if (phoneNumber == null || phoneNumber.length() <= 7) return false;

        // Only strings of exactly eight ASCII digits pass: "12345678" passes, while "+1234567" and
        // "123456789" fail.
        Pattern p = Pattern.compile("^[0-9]{8}$");
        Matcher m = p.matcher(phoneNumber);
        if (m.matches()) {
            return true;
        } else {
            return false;
        }
    }

    public static String formatCount(int num) {
        // Uses the default locale's grouping symbol, so 1234567 becomes "1,234,567" in an English
        // locale.
        DecimalFormat formatter = new DecimalFormat("#,###");
        return formatter.format(num);
    }

    public static String formatFileSize(double size) {
        String hrSize = null;

        // Units step by 1024: 1000 gives "1000 Byte" and 1536 gives k = 1.5, formatted "1.50 KB".
        double k = size / 1024.0;
        double m = ((size / 1024.0) / 1024.0);
        double g = (((size / 1024.0) / 1024.0) / 1024.0);

        DecimalFormat dec = new DecimalFormat("0.00");

        if (k < 1.00) {
            DecimalFormat dec2 = new DecimalFormat("0");
            hrSize = dec2.format(size).concat(" Byte");
        } else if (m < 1.00) {
            hrSize = dec.format(k).concat(" KB");
        } else if (g < 1.00) {
            hrSize = dec.format(m).concat(" MB");
        } else {
            hrSize = dec.format(g).concat(" GB");
        }

        return hrSize;
    }
}
