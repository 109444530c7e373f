/*
 * Lazily reads device and package identifiers and caches each in a static field so later calls
 * skip the system lookups. Each getter treats a sentinel (null, 0 or "") as not yet read, so a
 * lookup that leaves the sentinel in place is retried next time, while one that stores any other
 * value is not.
 */
package me.freecall.callindia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.List;
import java.util.Map;

import me.freecall.callgermany.R;

public class AppIdentity {

    protected static String androidId;
    protected static String operatorCode;
    protected static int versionCode;
    protected static String versionName;
    protected static String gmsInstallTime;

    protected static Map<String, Boolean> gmsCache;

    public static String getOperatorCode(Context context) {
        if (operatorCode == null) {
            operatorCode = "";
            TelephonyManager tman = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
            if (tman != null) {
                operatorCode = tman.getNetworkOperator();
                if (operatorCode != null && !operatorCode.isEmpty() && operatorCode.length() >= 3) {
                    // The network operator string is MCC followed by MNC, so the first three
                    // characters are the mobile country code, e.g. "40445" gives "404". A shorter
                    // non-null string is kept whole, and "" is cached when there is no
                    // TelephonyManager.
                    operatorCode = operatorCode.substring(0, 3);
                }
            }
        }
        return operatorCode;
    }

    public static String getAndroidId(Context context) {
        if (androidId == null) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    public static int getVersionCode(Context context) {
        // Failure of any kind leaves 0, so the package manager is queried again on the next call.
        if (versionCode == 0) {
            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            }
            catch (Exception ex) {
            }
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        if (versionName == null) {
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

    public static String getGmsInstallTime(Context context) {
        if (gmsInstallTime == null) {
            gmsInstallTime = "";
            // Walks every installed package; firstInstallTime in milliseconds is stored as a
            // decimal string. If the package is absent, "" is cached and the scan is not repeated.
            List<PackageInfo> packInfo = context.getPackageManager().getInstalledPackages(0);

            for (PackageInfo pi : packInfo) {
                if (pi.packageName.toLowerCase().equals("com.google.android.gms")) {
                    gmsInstallTime = "" + pi.firstInstallTime;
                    break;
                }
            }
        }
        return gmsInstallTime;
    }

    protected static String recordingDir = "";

    public static String getRecordingDir(Context context) {
        if (recordingDir == "") {
            // External storage root joined with the directory name from the recording_dir string
            // resource, computed once per process.
            recordingDir = Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.recording_dir);
        }
        return recordingDir;
    }
}
