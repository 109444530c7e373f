/*
 * Drives the real main and login screens under Robolectric against a local replacement backend. It
 * covers the first start, the anonymous account, email registration, email login, phone binding
 * and logout. Tests wait for server replies, which arrive on other threads, through
 * AppHost.runUntil. They read results back from the drawer header and menu, toasts, dialogs,
 * stored settings, the SIP config and the server's account record. Screens opened for a result are
 * built by hand from the captured intent, and their result is fed back with receiveResult. Drawer
 * motion is replayed with idle and settle.
 */
package me.freecall.callindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.android.material.navigation.NavigationView;
import com.synevan.sipsdk.config.SipConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.ReplacementServer;
import me.freecall.callgermany.R;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.CallSettings;
import me.freecall.callindia.core.CallTipStore;
import me.freecall.callindia.core.CountryList;
import me.freecall.callindia.history.CallHistory;
import me.freecall.callindia.sip.CallEngine;
import me.freecall.callindia.ui.LoginActivity;
import me.freecall.callindia.ui.MainActivity;

/** Jobs 1-6: the start, the anonymous account, email, login, phone binding and logout. */
public class AccountJobsTest extends AppTestBase {

    /** Singletons, toolbar, drawer (toggle opens, Back closes), bottom bar, call list, dial button, SIP service. */
    @Test
    public void startShowsMainScreen() {
        MainActivity main = startMain();
        assertNotNull(CallSettings.current());
        assertNotNull(CallTipStore.getInstance());
        assertNotNull(SipConfig.getCachedInstance());
        assertNotNull(CountryList.getInstance());
        assertNotNull(CallHistory.getInstance());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("Call Germany", toolbar.getTitle().toString());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // navigationButton returns the toolbar's first ImageButton child, which here is the drawer
        // toggle.
        navigationButton(toolbar).performClick();
        // Without settle the drawer would stay mid-slide, and isDrawerOpen would still report
        // false.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // A first launch opens on the Score tab; tapping Phone shows the call list.
        BottomNavigationBar bar = main.findViewById(R.id.bottom_navigation_bar);
        ViewGroup tabs = bar.findViewById(R.id.bottom_navigation_bar_item_container);
        assertEquals(2, tabs.getChildCount());
        assertEquals("Phone", text(tabs.getChildAt(0), R.id.fixed_bottom_navigation_title));
        assertEquals("Score", text(tabs.getChildAt(1), R.id.fixed_bottom_navigation_title));
        Fragment calls = main.getFragmentManager().findFragmentByTag("CallFragment");
        Fragment score = main.getFragmentManager().findFragmentByTag("ScoreFragment");
        // Position 1 is the Score tab. The Phone tab's fragment exists but is hidden rather than
        // removed.
        assertEquals(1, bar.getCurrentSelectedPosition());
        assertTrue(calls.isHidden());
        assertFalse(score.isHidden());
        tabs.getChildAt(0).performClick();
        // idle(0) runs the tasks already posted, such as the fragment change that the tab click
        // queued.
        idle(0);
        assertEquals(0, bar.getCurrentSelectedPosition());
        assertFalse(calls.isHidden());
        assertTrue(score.isHidden());
        assertNotNull(calls.getView().findViewById(R.id.call_record_list));

        // The dial button opens the dialpad over the hidden bottom bar.
        View dial = main.findViewById(R.id.floating_action_button);
        assertEquals(View.VISIBLE, dial.getVisibility());
        dial.performClick();
        idle(0);
        assertTrue(main.getFragmentManager().findFragmentByTag("dialpad").isVisible());
        assertEquals(View.GONE, bar.getVisibility());

        // The engine reaches the bound SIP service.
        CallEngine engine = CallEngine.getExistingInstance();
        // Setting the speaker and reading it back only works once the engine has reached the SIP
        // service.
        engine.setSpeaker(true);
        assertTrue(engine.isSpeakerOn());
    }

    /** The anonymous account (event 1) in the drawer, the stored SIP login, the SIP server (event 13). */
    @Test
    public void firstLaunchCreatesAnonymousAccount() {
        MainActivity main = startMain();
        String uid = AccountManager.peekInstance().getUid();
        ReplacementServer.Account account = AppHost.server().account(uid);
        // The uid fills in only after the server's account reply arrives, so the header is polled
        // rather than read once.
        AppHost.runUntil(() -> text(header(main), R.id.uid).equals("User ID:" + uid));
        assertEquals("Credits: " + account.balance, item(main, R.id.navigation_balance).getTitle().toString());
        // The colon after Call Rate is a full-width character, as in the app's own string.
        assertEquals("Call Rate：" + account.rate + " Credit/Min", item(main, R.id.navigation_rate).getTitle().toString());
        assertEquals(View.VISIBLE, header(main).findViewById(R.id.login).getVisibility());
        assertTrue(item(main, R.id.navigation_bind_phone).isVisible());

        assertEquals(uid, CallSettings.current().getSipUsername());
        assertEquals(account.sipPassword, CallSettings.current().getSipPassword());
        assertEquals(account.sipPassword, SipConfig.getCachedInstance().getPassword());
        // Only the sip:uid@ prefix is checked, since the host part comes from the server.
        assertTrue(SipConfig.getCachedInstance().getSpUri().startsWith("sip:" + uid + "@"));

        // The SIP address comes from a separate server reply, so it is awaited before the stored
        // copy is compared.
        AppHost.runUntil(() -> "127.0.0.1:5060".equals(AccountManager.peekInstance().getSipIp()));
        assertEquals("127.0.0.1:5060", CallSettings.current().getSipIp());
    }

    /** Register an email from the drawer's login link; the three mistakes are refused. */
    @Test
    public void registerEmail() {
        MainActivity main = startMain();
        String uid = AccountManager.peekInstance().getUid();
        String email = uid + "@example.com";
        IntentForResult request = openLoginLink(main);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        assertEquals("Register email", text(login.getWindow().getDecorView(), R.id.toolbar_text));

        // Three invalid submissions each show their toast and leave the screen open: an address
        // without an @, a five-character password, and a confirmation that doesn't match.
        register(login, uid + ".example.com", "secret1", "secret1");
        assertEquals("The email is invalide.", ShadowToast.getTextOfLatestToast());
        register(login, email, "short", "short");
        assertEquals("The password length should not less 6.", ShadowToast.getTextOfLatestToast());
        register(login, email, "secret1", "secret2");
        assertEquals("The password not equal confirm password.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        register(login, email, "secret1", "secret1");
        // returnResult waits for the screen to finish on the server's reply, then hands its result
        // to the main screen so the header updates.
        returnResult(main, request, login);
        assertEquals("Bind email success.", ShadowToast.getTextOfLatestToast());
        assertEquals(email, text(header(main), R.id.email));
        assertEquals(View.GONE, header(main).findViewById(R.id.login).getVisibility());
        // The server record shows that the email and password were actually sent, not only
        // displayed.
        assertEquals(email, AppHost.server().account(uid).email);
        assertEquals("secret1", AppHost.server().account(uid).password);
    }

    /** Log in with email and password (through the register screen's link); a wrong password shows the server's message. */
    @Test
    public void logInWithEmail() {
        MainActivity main = startMain();
        String uid = AccountManager.peekInstance().getUid();
        // Arranged on the server: this account has an email, a phone, more credits and a new SIP password.
        ReplacementServer.Account account = AppHost.server().account(uid);
        // These values change only on the server. The checks below show the client picking them
        // all up from the login reply.
        account.email = uid + "@example.com";
        account.password = "secret1";
        account.phone = "+49170" + uid;
        account.balance = 4321;
        account.sipPassword = "sip" + uid;

        IntentForResult request = openLoginLink(main);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        // The register screen's link switches to the log-in form within the same activity, and
        // idle lets that switch complete.
        login.findViewById(R.id.link_login).performClick();
        idle(0);
        assertEquals("Log in", text(login.getWindow().getDecorView(), R.id.toolbar_text));

        logIn(login, account.email, "secret2");
        // The wrong-password text is the server's own message, arriving on another thread, so it
        // is polled.
        AppHost.runUntil(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        logIn(login, account.email, "secret1");
        returnResult(main, request, login);
        assertEquals("Login success.", ShadowToast.getTextOfLatestToast());
        assertEquals(account.email, text(header(main), R.id.email));
        assertEquals("Credits: 4321", item(main, R.id.navigation_balance).getTitle().toString());
        assertEquals("My Phone: " + account.phone, item(main, R.id.navigation_my_phone).getTitle().toString());
        assertTrue(item(main, R.id.navigation_logout).isVisible());
        assertEquals(account.sipPassword, CallSettings.current().getSipPassword());
        assertEquals(account.sipPassword, SipConfig.getCachedInstance().getPassword());
        // The SIP config's caller number follows the account phone received at login.
        assertEquals(account.phone, SipConfig.getCachedInstance().getCallerNumber());
    }

    /** Bind a phone from the score tab (AccountKit opens by itself), then replace it from the drawer. */
    @Test
    public void bindPhone() {
        MainActivity main = startMain();
        String uid = AccountManager.peekInstance().getUid();
        Fragment score = main.getFragmentManager().findFragmentByTag("ScoreFragment");
        View setPhone = score.getView().findViewById(R.id.set_phone_container);
        setPhone.performClick();
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Type 3 opens the phone-binding screen, unlike type 2 from the drawer's login link.
        assertEquals(3, request.intent.getIntExtra("type", 0));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        // The 300 ms pause lets the bind screen open AccountKit on its own, and signInWithPhone
        // then picks up that request.
        idle(300);
        // The spaces are dropped when the number is stored: "+49 1701" followed by the uid becomes
        // "+491701" followed by the uid.
        signInWithPhone(login, "+49 1701" + uid);
        returnResult(main, request, login);
        assertEquals("Phone number set", ShadowToast.getTextOfLatestToast());
        assertEquals("My Phone: +491701" + uid, item(main, R.id.navigation_my_phone).getTitle().toString());
        assertFalse(item(main, R.id.navigation_bind_phone).isVisible());
        assertEquals(View.GONE, setPhone.getVisibility());
        assertEquals("+491701" + uid, SipConfig.getCachedInstance().getCallerNumber());

        // Again from the drawer: the number is replaced; a number too short is ignored.
        drawer(main).getMenu().performIdentifierAction(R.id.navigation_my_phone, 0);
        request = shadowOf(main).getNextStartedActivityForResult();
        login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        idle(300);
        // This time no AccountKit screen opened by itself, so signInWithPhone must press the
        // confirm button to start one.
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
        signInWithPhone(login, "+49 17");
        // A second of idling leaves the screen open, which shows the too-short number was ignored.
        idle(1000);
        assertFalse(login.isFinishing());
        // The earlier AccountKit request was already consumed, so signInWithPhone presses confirm
        // again to start a fresh one.
        signInWithPhone(login, "+49 1702" + uid);
        AppHost.runUntil(() -> "Phone number changed".equals(ShadowToast.getTextOfLatestToast()));
        idle(1000);
        returnResult(main, request, login);
        assertEquals("My Phone: +491702" + uid, item(main, R.id.navigation_my_phone).getTitle().toString());
        assertEquals("+491702" + uid, AppHost.server().account(uid).phone);
    }

    /** Log out from the drawer; later a token the server rejects (event 10, error 5) forces it through its dialog. */
    @Test
    public void logOut() {
        // open, not startMain, keeps the controller, so that reopen can destroy and rebuild this
        // screen.
        MainActivity main = open();
        String uid = AccountManager.peekInstance().getUid();
        IntentForResult request = openLoginLink(main);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        register(login, uid + "@example.com", "secret1", "secret1");
        returnResult(main, request, login);

        // Opened again with the email: the drawer offers to log out.
        MainActivity again = reopen();
        DrawerLayout drawer = again.findViewById(R.id.drawer_layout);
        navigationButton(again.findViewById(R.id.toolbar)).performClick();
        settle(drawer);
        assertTrue(item(again, R.id.navigation_logout).isVisible());
        drawer(again).getMenu().performIdentifierAction(R.id.navigation_logout, 0);
        AlertDialog dialog = latestDialog("Log out of this account?");
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Logout clears the stored email and brings a new anonymous account, which is awaited
        // below as a different uid.
        assertEquals("", CallSettings.current().getEmail());
        assertFalse(item(again, R.id.navigation_logout).isVisible());
        assertEquals(View.VISIBLE, header(again).findViewById(R.id.login).getVisibility());
        AppHost.runUntil(() -> text(header(again), R.id.uid).equals("User ID:" + AccountManager.peekInstance().getUid())
                && !uid.equals(AccountManager.peekInstance().getUid()));
        String second = AccountManager.peekInstance().getUid();
        // The new anonymous account starts with the 1000 credits the server grants.
        assertEquals("Credits: 1000", item(again, R.id.navigation_balance).getTitle().toString());

        // Opened again after the server dropped the token (once the new account's event 10 is in):
        // its dialog logs out and logs in anew.
        AppHost.runUntil(() -> AccountManager.peekInstance().getCreditInitial() > 0);
        // The client still holds the old token, so the server rejects it on the next start.
        AppHost.server().account(second).token = "expired";
        reopen();
        AlertDialog expired = latestDialog("Your login has expired. Please log in again.");
        assertEquals("OK", expired.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, expired.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Success means the same uid as before, with a token that matches the server's again.
        AppHost.runUntil(() -> AccountManager.peekInstance().getUid().equals(second)
                && CallSettings.current().getToken().equals(AppHost.server().account(second).token));
        assertFalse(expired.isShowing());
    }

    /**
     * Set by open and reused by reopen, so the lifecycle of the previous screen can be ended.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.runUntil(() -> AccountManager.peekInstance().getUid().length() > 0);
        return controller.get();
    }

    /** The app opened again later: the main screen is closed and started anew. */
    private MainActivity reopen() {
        // The lifecycle is walked down in order before a new MainActivity is built, like an app
        // that was closed and started again.
        controller.pause().stop().destroy();
        return open();
    }

    /** Runs the drawer's slide as frames would (no drawing happens under Robolectric). */
    private static void settle(DrawerLayout drawer) {
        // Sixty 16 ms frames, about one second, each followed by computeScroll, carry the slide to
        // its end.
        for (int i = 0; i < 60; i++) {
            idle(16);
            drawer.computeScroll();
        }
    }

    private static void idle(long ms) {
        // idleFor advances the main looper's clock and runs whatever falls due, without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static NavigationView drawer(MainActivity main) {
        return main.findViewById(R.id.navigation_view);
    }

    private static View header(MainActivity main) {
        return drawer(main).getHeaderView(0);
    }

    private static MenuItem item(MainActivity main, int id) {
        return drawer(main).getMenu().findItem(id);
    }

    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    /** Waits for the latest dialog to show the message; it must be showing. */
    private static AlertDialog latestDialog(String message) {
        AppHost.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // All three conditions must hold, so a dialog that is closed or shows another message
            // keeps the wait going.
            return d instanceof AlertDialog && d.isShowing()
                    && message.equals(text(d.getWindow().getDecorView(), android.R.id.message));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The drawer header's login link opens LoginActivity type 2 (register, with a link to log in). */
    private static IntentForResult openLoginLink(MainActivity main) {
        header(main).findViewById(R.id.login).performClick();
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The request must target LoginActivity with type 2, the register screen.
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(2, request.intent.getIntExtra("type", 0));
        return request;
    }

    private static void register(LoginActivity login, String email, String password, String confirm) {
        ((TextView) login.findViewById(R.id.bind_email)).setText(email);
        ((TextView) login.findViewById(R.id.bind_email_password)).setText(password);
        ((TextView) login.findViewById(R.id.bind_email_password_confirm)).setText(confirm);
        // The fields are filled directly, and the click runs the screen's own checks and request.
        login.findViewById(R.id.bind_email_confirm).performClick();
    }

    private static void logIn(LoginActivity login, String email, String password) {
        ((TextView) login.findViewById(R.id.login_email)).setText(email);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_confirm).performClick();
    }

    /** Waits for the login screen to finish and hands its result to the main screen. */
    private static void returnResult(MainActivity main, IntentForResult request, Activity login) {
        // The login screen finishes only once its server reply has arrived on another thread.
        AppHost.runUntil(login::isFinishing);
        // Robolectric doesn't pass results between activities, so the recorded result code and
        // intent are delivered to the main screen by hand.
        shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle(0);
    }

    /** The AccountKit screen the bind-phone screen opened: type the number, confirm, hand back its result. */
    private static void signInWithPhone(LoginActivity login, String phone) {
        IntentForResult kitRequest = shadowOf(login).getNextStartedActivityForResult();
        // Null when the bind screen didn't open AccountKit by itself; the confirm button then
        // starts it.
        if (kitRequest == null) {
            login.findViewById(R.id.bind_phone_confirm).performClick();
            kitRequest = shadowOf(login).getNextStartedActivityForResult();
        }
        AccountKitActivity kit = Robolectric.buildActivity(AccountKitActivity.class, kitRequest.intent).setup().get();
        ((TextView) kit.findViewById(android.R.id.edit)).setText(phone);
        kit.findViewById(android.R.id.button1).performClick();
        // Confirming finishes the AccountKit screen at once, so its result is already recorded.
        assertTrue(kit.isFinishing());
        // The AccountKit result goes back to the bind screen, which then sends the number to the
        // server.
        shadowOf(login).receiveResult(kitRequest.intent, shadowOf(kit).getResultCode(), shadowOf(kit).getResultIntent());
        idle(0);
    }
}
