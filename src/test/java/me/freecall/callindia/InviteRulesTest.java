package me.freecall.callindia;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

import me.freecall.callindia.core.CallSettings;
import me.freecall.callindia.core.CallTipStore;
import me.freecall.callindia.receiver.GooglePlayInstallReceiver;

/** Rules the inviter binding rests on: how the install referrer is read. */
public class InviteRulesTest extends AppTestBase {
    private int notified;

    @Test
    public void installReferrerParsing() {
        GooglePlayInstallReceiver.setCallback(() -> notified++);
        try {
            // Valid: the invite link's query string, "<source>_<uid>", a bare uid; 6 to 11 digits.
            assertEquals("12345678 invite 1", receive("utm_source=invite&uid=12345678"));
            assertEquals("87654321 fb 1", receive("fb_87654321"));
            assertEquals("123456 0 1", receive("123456"));
            assertEquals("12345678901 0 1", receive("uid=12345678901&x=1"));
            // The placeholder source is not kept; the uid still is.
            assertEquals("1234567 0 1", receive("utm_source=(not%20set)&uid=1234567"));
            // Invalid uids: too short, too long, not digits, empty names; nothing stored, no callback.
            assertEquals(" 0 0", receive("uid=12345"));
            assertEquals(" 0 0", receive("uid=123456789012"));
            assertEquals(" 0 0", receive("uid=1234a678"));
            assertEquals(" 0 0", receive("_1234567"));
            assertEquals(" 0 0", receive("=x&=12345678"));
            assertEquals(" 0 0", receive(null));
            // A source alone is kept even without a uid.
            assertEquals(" web 0", receive("utm_source=web"));
        } finally {
            GooglePlayInstallReceiver.setCallback(null);
        }
    }

    /** "<stored invite uid> <install source> <callbacks>" after one referrer broadcast. */
    private String receive(String referrer) {
        CallTipStore.getInstance().setInviteUid("");
        CallSettings.current().setIsrc("0").commit();
        notified = 0;
        new GooglePlayInstallReceiver().onReceive(app,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        return CallTipStore.getInstance().getInviteUid() + " " + CallSettings.current().getIsrc() + " " + notified;
    }
}
