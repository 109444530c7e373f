/*
 * Runs the shop, invite, inviter, recommended-app, feedback and settings screens end to end under
 * Robolectric, building each screen from the intent the previous one queued and waiting with
 * AppHost.runUntil for the server's replies. The billing library's static OWNED list and the
 * server's private accounts map are reached by reflection: OWNED is emptied before every test, and
 * extra accounts are added under the server's lock so they can be named as inviters. tick advances
 * only the main looper's clock, which is how the 20 s inviter delay passes without real waiting.
 */
package me.freecall.callindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import backend.ReplacementServer;
import me.freecall.callgermany.R;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.CallSettings;
import me.freecall.callindia.core.CallTipStore;
import me.freecall.callindia.ui.BuyCreditsActivity;
import me.freecall.callindia.ui.FeedbackActivity;
import me.freecall.callindia.ui.FeedbackFinishActivity;
import me.freecall.callindia.ui.InstallRecommandActivity;
import me.freecall.callindia.ui.InviteActivity;
import me.freecall.callindia.ui.LoginActivity;
import me.freecall.callindia.ui.MainActivity;
import me.freecall.callindia.ui.SettingActivity;
import me.freecall.callindia.util.AppIdentity;

/** Jobs 19-24: buy credits, invite friends, inviter binding, recommended apps, feedback, settings. */
public class ShopAndInviteJobsTest extends AppTestBase {

    /**
     * Runs before each test, since OWNED is static and outlives a test.
     */
    @Before
    public void noPurchases() throws Exception {
        // purchases left by a failed run
        owned().clear();
    }

    @Test
    public void buyCredits() throws Exception {
        MainActivity main = startMain();
        String uid = AccountManager.peekInstance().getUid();
        // A purchase the store reports as owned (paid): only a test can make one.
        owned().add(new Purchase("{\"productId\":\"credits_1000\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"pt" + uid
                + "\"}", "signature"));
        main.findViewById(R.id.scoreCreditCotainer).performClick();
        BuyCreditsActivity buy = next(main, BuyCreditsActivity.class);

        RecyclerView list = buy.findViewById(R.id.product_list);
        // Each pass advances one second so the billing connection and product query can finish;
        // three products give three rows.
        AppHost.runUntil(() -> {
            tick(1);
            return list.getChildCount() == 3;
        });
        // Row 1 is the hot offer: 5000 credits at $50.00 with a higher original price beside it.
        View hot = list.getChildAt(1);
        assertEquals("5000", text(hot, R.id.product_credits));
        assertEquals("$50.00", text(hot, R.id.product_price));
        assertEquals("$55.56", text(hot, R.id.product_original_price));
        assertEquals(View.VISIBLE, hot.findViewById(R.id.product_hot).getVisibility());

        // No email yet: the purchase asks for one first.
        list.getChildAt(0).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(buy.getString(R.string.buy_credits_need_email),
                text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent register = shadowOf(buy).getNextStartedActivity();
        // The register intent carries type 2; the LoginActivity built from it gets an email unique
        // to the uid and a matching password pair.
        assertEquals(2, register.getIntExtra("type", 0));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, register).setup().get();
        idle();
        ((EditText) login.findViewById(R.id.bind_email)).setText("buyer" + uid + "@example.com");
        ((EditText) login.findViewById(R.id.bind_email_password)).setText("secret1");
        ((EditText) login.findViewById(R.id.bind_email_password_confirm)).setText("secret1");
        login.findViewById(R.id.bind_email_confirm).performClick();
        AppHost.runUntil(login::isFinishing);
        // The login result is handed back to the buy screen by hand so the pending purchase
        // continues.
        shadowOf(buy).receiveResult(register, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        // The server's check passes, the store stand-in answers unpaid: cancelled by the user (1).
        String failed = String.format(buy.getString(R.string.purchase_failed), 1);
        // The expected toast is built from the purchase_failed format with code 1, so it follows
        // the string resource.
        AppHost.runUntil(() -> failed.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // The owned purchase is reported (event 21), credited once and consumed.
        TextView credit = buy.findViewById(R.id.text_my_credit);
        // 2000 shows the owned credits_1000 purchase counted once, and the emptied OWNED list
        // shows it was consumed.
        AppHost.runUntil(() -> credit.getText().toString().equals("My credits: 2000"));
        assertEquals(2000, AppHost.server().account(uid).balance);
        assertTrue(owned().isEmpty());
    }

    /** A double tap opens the screen twice; the second, opened while billing connects, loads too. */
    @Test
    public void buyCreditsOpenedWhileConnecting() {
        MainActivity main = startMain();
        main.findViewById(R.id.scoreCreditCotainer).performClick();
        main.findViewById(R.id.scoreCreditCotainer).performClick();
        // The first intent's screen is only created, never resumed; the second goes through full
        // setup and must still fill its product list.
        Robolectric.buildActivity(BuyCreditsActivity.class, shadowOf(main).getNextStartedActivity()).create();
        BuyCreditsActivity buy = next(main, BuyCreditsActivity.class);
        RecyclerView list = buy.findViewById(R.id.product_list);
        AppHost.runUntil(() -> {
            tick(1);
            return list.getChildCount() == 3;
        });
    }

    @Test
    public void inviteFriends() throws Exception {
        MainActivity main = startMain();
        String uid = AccountManager.peekInstance().getUid();
        ReplacementServer server = AppHost.server();
        // Written under the server's lock, as serverAccount also does.
        synchronized (server) {
            server.account(uid).inviteCount = 2;
            server.account(uid).inviteBalance = 10000;
        }
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        // Registers one activity taking plain-text ACTION_SEND, so list item 0 resolves to it
        // while item 1 has no installed target.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(whatsapp);
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        share.addDataType("text/plain");
        pm.addIntentFilterForActivity(whatsapp, share);

        main.findViewById(R.id.invite_container).performClick();
        InviteActivity invite = next(main, InviteActivity.class);
        TextView count = invite.findViewById(R.id.invite_count);
        AppHost.runUntil(() -> count.getText().toString().equals("Friends invited: 2"));
        assertEquals("Credits earned: 10000", text(invite.getWindow().getDecorView(), R.id.invite_credit));

        ListView list = invite.findViewById(R.id.invite_list);
        // Position 1 only toasts that its target is missing; position 0 sends the invite text to
        // the registered activity.
        list.performItemClick(null, 1, 1);
        assertEquals("You don't install Messenger", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 0, 0);
        Intent sent = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(whatsapp, sent.getComponent());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The https link in the shared text carries a referrer query naming the invite source and
        // this uid.
        assertEquals("utm_source=invite&uid=" + uid,
                Uri.parse(text.substring(text.indexOf("https://"))).getQueryParameter("referrer"));
    }

    /** The install referrer names the inviter, bound 20 s later (event 9). */
    @Test
    public void inviterFromInstallReferrer() throws Exception {
        startMain();
        String uid = AccountManager.peekInstance().getUid();
        String inviter = serverAccount();
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=invite&uid=" + inviter));
        idle();
        assertEquals(inviter, CallTipStore.getInstance().getInviteUid());

        // Twenty seconds of looper time start the binding; the stored invite uid empties once the
        // server takes it, and the inviter's count becomes 1.
        tick(20);
        AppHost.runUntil(() -> CallTipStore.getInstance().getInviteUid().isEmpty());
        assertEquals(inviter, AccountManager.peekInstance().getInviterUserId());
        assertEquals(inviter, AppHost.server().account(uid).inviter);
        assertEquals(1, AppHost.server().account(inviter).inviteCount);
    }

    /** The drawer's set-inviter dialog, its id check and the server's errors. */
    @Test
    public void inviterSetByHand() throws Exception {
        MainActivity main = startMain();
        String inviter = serverAccount();
        Menu menu = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        MenuItem item = menu.findItem(R.id.navigation_set_invitation_code);
        assertTrue(item.isVisible());
        assertEquals("Set inviter", item.getTitle().toString());

        // Seven digits fail the local id check; 09999999 passes it but the server rejects it; the
        // real account id is accepted and shown in the menu title.
        setInviter(menu, "1234567");
        assertEquals("Invalid user ID", ShadowToast.getTextOfLatestToast());
        setInviter(menu, "09999999");
        AppHost.runUntil(() -> "Inviter ID incorrect".equals(ShadowToast.getTextOfLatestToast()));
        setInviter(menu, inviter);
        AppHost.runUntil(() -> "Inviter set".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Your inviter: " + inviter, item.getTitle().toString());
    }

    /** App type 1. */
    @Test
    public void recommendedApps() throws Exception {
        // App type 1 is set before startMain so the recommended-apps entry can appear.
        CallIndiaApplication.appType = 1;
        MainActivity main = startMain();
        String uid = AccountManager.peekInstance().getUid();
        View entry = main.findViewById(R.id.install_app_container);
        AppHost.runUntil(() -> entry.getVisibility() == View.VISIBLE);
        entry.performClick();
        InstallRecommandActivity apps = next(main, InstallRecommandActivity.class);
        RecyclerView list = apps.findViewById(R.id.install_list);
        idle();
        assertEquals(2, list.getChildCount());
        assertEquals("Call Germany", text(list.getChildAt(0), R.id.install_title));
        View global = list.getChildAt(1);
        assertEquals("Call Global", text(global, R.id.install_title));

        // Not installed: the store page.
        global.performClick();
        // Without a launcher for the package, the click opens its market: details URI.
        assertEquals(Uri.parse("market://details?id=me.freecall.callglobal"),
                shadowOf(apps).getNextStartedActivity().getData());

        // Installed: reported and rewarded once (event 16), then opened from the list.
        ComponentName launcher = new ComponentName("me.freecall.callglobal", "me.freecall.callglobal.Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registering a launcher activity and broadcasting PACKAGE_ADDED makes the package look
        // installed; the reward lifts the balance to 1300 on the server and the screen.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter main2 = new IntentFilter(Intent.ACTION_MAIN);
        main2.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, main2);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:me.freecall.callglobal")));
        TextView credit = main.findViewById(R.id.text_my_credit);
        AppHost.runUntil(() -> credit.getText().toString().equals("My credits: 1300"));
        assertEquals(1300, AppHost.server().account(uid).balance);
        // Now installed, the same row starts the app's launcher component instead.
        global.performClick();
        assertEquals(launcher, shadowOf(apps).getNextStartedActivity().getComponent());
    }

    @Test
    public void feedback() {
        MainActivity main = startMain();
        main.findViewById(R.id.feedback_container).performClick();
        FeedbackActivity fb = next(main, FeedbackActivity.class);
        EditText content = fb.findViewById(R.id.feedback_content);
        EditText email = fb.findViewById(R.id.feedback_email);
        View submit = fb.findViewById(R.id.feedback_submit);

        // Empty content is refused first; an address without a dot after the @ is refused next,
        // and the screen stays open.
        submit.performClick();
        assertEquals("Please enter your feedback", ShadowToast.getTextOfLatestToast());
        content.setText("The call dropped after a minute");
        email.setText("someone@example");
        submit.performClick();
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
        assertFalse(fb.isFinishing());

        // A full address lets the form submit, finish and start FeedbackFinishActivity.
        email.setText("someone@example.com");
        submit.performClick();
        AppHost.runUntil(fb::isFinishing);
        assertEquals(FeedbackFinishActivity.class.getName(),
                shadowOf(fb).getNextStartedActivity().getComponent().getClassName());
    }

    /** An address with a dot, hyphen or plus before the '@' is taken. */
    @Test
    public void feedbackTakesDottedEmail() {
        MainActivity main = startMain();
        main.findViewById(R.id.feedback_container).performClick();
        FeedbackActivity fb = next(main, FeedbackActivity.class);
        ((EditText) fb.findViewById(R.id.feedback_content)).setText("The call dropped");
        ((EditText) fb.findViewById(R.id.feedback_email)).setText("first.last-x+y@example.com");
        fb.findViewById(R.id.feedback_submit).performClick();
        AppHost.runUntil(fb::isFinishing);
    }

    @Test
    public void settings() throws Exception {
        // Storage permission and files are in place before startMain so the settings screen finds
        // them when it measures the folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(AppIdentity.getRecordingDir(app));
        dir.mkdirs();
        Files.write(new File(dir, "a.wav").toPath(), new byte[1024]);
        // 1024 + 512 = 1536 bytes, shown as 1.50 KB.
        Files.write(new File(dir, "b.wav").toPath(), new byte[512]);
        MainActivity main = startMain();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.navigation_setting, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, open).setup();
        SettingActivity settings = controller.get();
        View root = settings.getWindow().getDecorView();

        assertEquals("Version 1.0.1", text(root, R.id.version));
        assertEquals("SD card/CallGermany", text(root, R.id.save_path));
        TextView size = settings.findViewById(R.id.recording_size);
        AppHost.runUntil(() -> size.getText().toString().equals("Recordings: 2 Files, 1.50 KB"));

        CompoundButton autoRecord = settings.findViewById(R.id.save_switch);
        assertFalse(autoRecord.isChecked());
        // Auto-record starts off; one click turns it on.
        autoRecord.performClick();
        assertTrue(autoRecord.isChecked());

        settings.findViewById(R.id.clear_data).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming clear data deletes the recordings: the size reads 0 Files, 0 Byte and the
        // folder is empty.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runUntil(() -> size.getText().toString().equals("Recordings: 0 Files, 0 Byte"));
        assertEquals(0, dir.listFiles().length);

        // The setting is checked only after pause, stop and destroy, so it must be stored in
        // CallSettings by then.
        controller.pause().stop().destroy();
        assertTrue(CallSettings.current().isAutoRecordEnabled());
    }

    private void setInviter(Menu menu, String id) {
        // The dialog is reopened from the menu on each call; idle runs the posted work, while
        // server replies are awaited by the caller.
        menu.performIdentifierAction(R.id.navigation_set_invitation_code, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextInviterUserID)).setText(id);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** An account on the server that can be named as inviter. */
    @SuppressWarnings("unchecked")
    private static String serverAccount() throws Exception {
        ReplacementServer server = AppHost.server();
        Field f = ReplacementServer.class.getDeclaredField("accounts");
        f.setAccessible(true);
        ReplacementServer.Account a = new ReplacementServer.Account();
        synchronized (server) {
            Map<String, ReplacementServer.Account> accounts = (Map<String, ReplacementServer.Account>) f.get(server);
            // Uids start at 20000000 and count up to the first one not taken, so each call adds a
            // distinct account.
            int n = 20000000;
            while (accounts.containsKey(String.valueOf(n))) n++;
            a.uid = String.valueOf(n);
            a.token = "t" + n;
            accounts.put(a.uid, a);
        }
        return a.uid;
    }

    @SuppressWarnings("unchecked")
    private static List<Purchase> owned() throws Exception {
        // A static field, hence get(null); it holds the purchases the billing client reports as
        // owned.
        Field f = BillingClient.class.getDeclaredField("OWNED");
        f.setAccessible(true);
        return (List<Purchase>) f.get(null);
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Pops the next started intent, checks its target class and builds that activity through
        // setup.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tick(int seconds) {
        // Moves only the main looper's clock; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
