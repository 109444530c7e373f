/*
 * Requests a runtime permission and remembers granted ones in a static set so repeated checks skip
 * the system query. Below Android M, permissions are granted at install time and are reported as
 * granted.
 */
package me.freecall.callindia.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.ArraySet;

import androidx.core.content.ContextCompat;

import java.util.Set;

public class PermissionUtil {
    protected static Set<String> grantedPermissions;

    public static boolean requestPermission(Activity activity, String permission, int code) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (grantedPermissions == null) {
                grantedPermissions = new ArraySet<>(5);
            }

            if (grantedPermissions.contains(permission)) {
                return true;
            }

            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permission);
                return true;
            }

            // Returns false right away; the user's answer arrives later through the Activity's
            // permission-result callback with the given request code.
            activity.requestPermissions(new String[] { permission }, code);
            return false;
        }

        return true;
    }

    public static boolean onPermissionResult(String[] permissions, int[] results) {
        // Only the first permission and result are examined, and only a grant is recorded.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            grantedPermissions.add(permissions[0]);
            return true;
        }
        return false;
    }
}
