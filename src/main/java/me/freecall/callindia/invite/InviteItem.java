/*
 * Represents one app the invite link can be shared to and builds the share intent for it. The
 * shared text is the app name followed by a store link for this app whose referrer carries the
 * current account's uid. Installation is probed through the package manager, and an app that is
 * not found falls back to the default activity icon.
 */
package me.freecall.callindia.invite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import me.freecall.callgermany.R;
import me.freecall.callindia.core.AccountManager;

/**
 * A share target for the invite link: an app that may or may not be installed.
 */
public class InviteItem {
    protected Context context;
    protected String packageName;
    protected String name;

    public InviteItem(Context context, String packageName, String name) {
        this.context = context;
        this.packageName = packageName;
        this.name = name;
    }

    public boolean isInstalled() {
        try {
            // Any package info means installed; NameNotFoundException means not.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return pm.getDefaultActivityIcon();
        }
    }

    /**
     * Sends the invite text to this app.
     */
    public void open(Activity activity) {
        Intent intent = createShareIntent(activity);
        // setPackage restricts the share to this app while still letting it pick its own activity.
        intent.setPackage(packageName);
        activity.startActivity(intent);
    }

    /**
     * The store link's referrer "utm_source=invite&uid=<uid>" is what GooglePlayInstallReceiver
     * reads on the friend's phone.
     */
    protected Intent createShareIntent(Activity activity) {
        // The referrer is built from the current account when the share starts, not when the item
        // is created.
        String referrer = "utm_source=invite&uid=" + AccountManager.peekInstance().getUid();
        String link = "https://play.google.com/store/apps/details?id=" + activity.getPackageName()
                + "&referrer=" + Uri.encode(referrer);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + " " + link);
        return intent;
    }
}
