/*
 * Share target for an app the package manager found answering a text ACTION_SEND; it always
 * reports itself installed, takes its label and icon from the resolved activity, and opens that
 * exact activity instead of any activity in the package.
 */
package me.freecall.callindia.invite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

/**
 * An installed app that takes shared text, as the package manager resolved it.
 */
public class InstalledInviteItem extends InviteItem {
    protected ResolveInfo info;

    public InstalledInviteItem(Context context, ResolveInfo info) {
        super(context, info.activityInfo.packageName, info.loadLabel(context.getPackageManager()).toString());
        this.info = info;
    }

    @Override
    public boolean isInstalled() {
        return true;
    }

    @Override
    public Drawable getIcon() {
        return info.loadIcon(context.getPackageManager());
    }

    @Override
    public void open(Activity activity) {
        Intent intent = createShareIntent(activity);
        // Naming the resolved class matters for apps with several share activities: the one listed
        // is the one started.
        intent.setClassName(packageName, info.activityInfo.name);
        activity.startActivity(intent);
    }
}
