/*
 * Builds, once, the share targets of the invite screen. It asks the package manager for every
 * activity that takes a text/plain ACTION_SEND, puts each featured messenger first, as an
 * installed item when found among them and otherwise as a plain InviteItem, then appends the rest.
 * setListener must have supplied the activity before getItems is first called.
 */
package me.freecall.callindia.invite;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The share targets of the invite screen: the featured messengers first, installed or not, then
 * every other installed app that takes shared text.
 */
public class InviteList {
    protected static final String[][] FEATURED = {
            {"com.whatsapp", "WhatsApp"},
            {"com.facebook.orca", "Messenger"}
    };
    protected Activity activity;
    protected List<InviteItem> items;

    public void setListener(Activity activity) {
        this.activity = activity;
    }

    public List<InviteItem> getItems() {
        // Built on first call and cached, so apps installed afterwards do not appear.
        if (items == null) {
            items = new ArrayList<>();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // Copied into a mutable list because matched entries are removed from it.
            List<ResolveInfo> resolved = new ArrayList<>(activity.getPackageManager().queryIntentActivities(intent, 0));
            for (String[] app : FEATURED) {
                InviteItem item = new InviteItem(activity, app[0], app[1]);
                for (ResolveInfo info : resolved) {
                    if (app[0].equals(info.activityInfo.packageName)) {
                        item = new InstalledInviteItem(activity, info);
                        // Removing the match keeps it from being listed twice; breaking right
                        // after the removal stops the loop from iterating the changed list.
                        resolved.remove(info);
                        break;
                    }
                }
                items.add(item);
            }
            for (ResolveInfo info : resolved) {
                items.add(new InstalledInviteItem(activity, info));
            }
        }
        return items;
    }
}
