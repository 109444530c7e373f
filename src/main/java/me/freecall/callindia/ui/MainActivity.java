/*
 * Runs the app's main screen: a side drawer showing account details, two bottom tabs that switch
 * between the call record list and the score screen, and a floating button that opens a dialpad.
 * It also drives the outgoing call flow and the account and invite bookkeeping. Events from
 * AccountManager and CallEngine arrive in onEvent and are turned into numbered messages for
 * MainHandler, which does the UI work on the thread that created it. A call passes from
 * startCallFlow or startCallWithInfo, which store the number in fields, through a permission
 * request or rate popup, to placeCall, and its result returns to onCallEnded. The stateSaved flag
 * and the pending-call fields are the state these steps share.
 */
package me.freecall.callindia.ui;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.contacts.common.widget.FloatingActionButtonController;
import com.android.dialer.dialpad.DialpadFragment;
import com.android.phone.common.animation.AnimUtils;
import com.android.phone.common.animation.AnimationListenerAdapter;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import me.freecall.callgermany.R;
import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.ads.AdManager;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.ActionListener;
import me.freecall.callindia.core.CallSettings;
import me.freecall.callindia.core.CallTipStore;
import me.freecall.callindia.core.CountryList;
import me.freecall.callindia.core.ErrorMessages;
import me.freecall.callindia.sip.CallEngine;
import me.freecall.callindia.receiver.GooglePlayInstallReceiver;
import me.freecall.callindia.util.DtmfPlayer;
import me.freecall.callindia.util.FileUtils;
import me.freecall.callindia.util.StringUtils;

/**
 * Registers itself as the listener for the dialpad, the drawer menu, account events, call engine
 * events, install referrer callbacks, call record selection and the rate popup, so all of these
 * arrive back in this activity.
 */
public class MainActivity extends AppCompatActivity implements
        View.OnClickListener, DialpadFragment.HostInterface,
        DialpadFragment.DialListener, NavigationView.OnNavigationItemSelectedListener, ActionListener, CallEngine.CallListener, GooglePlayInstallReceiver.ReferrerCallback,
        CallRecordFragment.RecordSelectListener, CallRatePopup.RateListener
{
    protected FirebaseAnalytics analytics;
    /**
     * True only on the launch that first finds no stored invite time. It picks the score tab as
     * the starting tab and sets the value passed to the bottom bar's setFirstSelectedPosition call.
     */
    protected boolean firstLaunch = false;

    protected DrawerLayout drawerLayout;
    protected NavigationView navigationView;
    protected View navigationHeader;

    protected DialpadFragment dialpadFragment;
    protected FloatingActionButtonController floatingButtonController;

    protected BottomNavigationBar bottomNavigationBar;
    protected CallRecordFragment callFragment;
    protected ScoreFragment scoreFragment;
    protected FrameLayout contentFrame;

    protected AccountManager accountManager;
    protected CallEngine callEngine;
    /**
     * The rate popup that is currently shown. It is non-null only while a per-country-rate call
     * waits for confirmation, cancel or a network error.
     */
    protected CallRatePopup ratePopup;

    /**
     * Created in onCreate, so its messages run on that thread. Background listener callbacks post
     * here instead of touching views directly.
     */
    protected MainHandler handler;

    /**
     * Name of a marker file. FileUtils.fileExists on it tells whether an inviter was already bound
     * successfully; onInviterResult and onSetInviterResult create it on result 0.
     */
    protected String inviteTag;
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent means the activity is active again, so fragment transactions in
        // onDialpadHidden may run once more.
        stateSaved = false;
    }

    @Override
    protected void onPause() {
        AdManager.peekInstance().onPause(this);

        super.onPause();
    }

    @Override
    protected void onResume() {
        // The activity is passed to AdManager before the superclass call; onPause and onDestroy do
        // the same.
        AdManager.peekInstance().onCreate(this);

        super.onResume();
        // Cleared on every resume so onDialpadHidden can commit its hide transaction again after a
        // previous onSaveInstanceState.
        stateSaved = false;
    }

    @Override
    protected void onCreate(Bundle saved) {
        if (saved != null) {
            // discard the saved fragment state so fragments are not restored
            saved.putParcelable("android:support:fragments", null);
        }
        super.onCreate(saved);

        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);
        inviteTag = getString(R.string.invite_tag);

        handler = new MainHandler();
        GooglePlayInstallReceiver.setCallback(this);

        // An invite time of zero marks a first launch. Storing the current time right away means
        // every later launch sees a non-zero value and is not treated as first.
        if (CallTipStore.getInstance().getInviteTime() == 0) {
            firstLaunch = true;
            CallTipStore.getInstance().setInviteTime(System.currentTimeMillis());
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        navigationHeader = navigationView.inflateHeaderView(R.layout.layout_navigation_header);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView
                .setItemTextColor(ContextCompat
                        .getColorStateList(this, R.color.navigation_view));

        // On API 21 and up the status bar is made transparent and the layout is laid out behind
        // it, fullscreen and stable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.toolbar_title));
        setSupportActionBar(toolbar);

        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

			LinearLayout feedbackContainer = findViewById(R.id.feedback_container);
			feedbackContainer.setOnClickListener(this);

			LinearLayout installContainer = findViewById(R.id.install_container);
			installContainer.setOnClickListener(this);

			// App type 1 shows the install-recommend entry and hides feedback. Every other type
			// shows feedback and hides the install entry.
			if(CallIndiaApplication.getAppType() == 1)
			{
				feedbackContainer.setVisibility(View.GONE);
			} else
			{
				installContainer.setVisibility(View.GONE);
			}
        final View buttonContainer = findViewById(R.id.floating_action_button_container);
        final ImageButton buttonView = findViewById(R.id.floating_action_button);
        buttonView.setOnClickListener(this);
        floatingButtonController = new FloatingActionButtonController(this, buttonContainer,
                buttonView);

        contentFrame = findViewById(R.id.frame_content);
        // The slide-out animation's listener finishes the hide (onDialpadHidden plus the bottom
        // bar) when the animation ends. The slide-in listener does nothing.
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_in_bottom);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_out_bottom);
        slideInAnimation.setInterpolator(AnimUtils.EASE_IN);
        slideOutAnimation.setInterpolator(AnimUtils.EASE_OUT);
        slideInAnimation.setAnimationListener(noOpAnimationListener);
        slideOutAnimation.setAnimationListener(hideAnimationListener);

        accountManager = AccountManager.peekInstance();
        accountManager.addListener(this);

        callEngine = CallEngine.getExistingInstance();
        callEngine.addListener(this);

        // The order matters: the header refreshes need navigationHeader, which was set above, and
        // setupInitialFragment needs floatingButtonController and firstLaunch to already be set.
        setupBottomNavigation();
        setupHeaderViews();
        setupInitialFragment();

        DtmfPlayer.init(this);
        AdManager.getInstance(this).initialize();

        analytics = FirebaseAnalytics.getInstance(this);

        // Must run after accountManager, callEngine and handler are assigned, because the
        // background thread uses all three.
        initInBackground();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open start drawer, then hides a visible dialpad, and only after
        // both falls through to the default behaviour.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            if (dialpadFragment != null && dialpadFragment.isVisible()) {
                hideDialpad(true, true);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here until onResume or onNewIntent, onDialpadHidden skips its fragment transaction.
        stateSaved = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        // Request code 1 is the RECORD_AUDIO request made in startCallFlow. On a grant the stored
        // pending call is placed. A denial or an empty result array drops the call with no
        // message.
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                placeCall();
            }
        }
    }

    /**
     * Runs startup network work off the UI thread after a 500 ms pause. Results that must touch
     * the UI come back through handler messages.
     */
    protected void initInBackground() {
        new Thread(new Runnable()
        {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                accountManager.fetchDeviceParams();
                callEngine.connect();
                accountManager.requestSettingsSync();
                // An empty uid means there is no account yet, so one is created.
                // Otherwise follow-ups are queued: message 11 (getAccount) after 5 s, 15 after
                // 2 s, and message 10 (syncInviterCode) after 20 s if an inviter uid is stored.
                if (accountManager.getUid().length() == 0) {
                    accountManager.createAccount();
                } else {
                    accountManager.fetchRandomCredit(0, CallSettings.current().isAdLoaded());
                    handler.sendEmptyMessageDelayed(11, 5000);
                    handler.sendEmptyMessageDelayed(15, 2000);
                    if (!TextUtils.isEmpty(CallTipStore.getInstance().getInviteUid())) {
                        handler.sendEmptyMessageDelayed(10, 1000 * 20);
                    }
                }

                // Ads of the slot type for this account are loaded first, then the default mask.
                AdManager.peekInstance().loadAds(accountManager.getSlotAdType());
                AdManager.peekInstance().loadAds(AdManager.getDefaultMask());
            }
        }).start();
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    private void setupBottomNavigation()
    {
        bottomNavigationBar = findViewById(R.id.bottom_navigation_bar);
        bottomNavigationBar.setMode(BottomNavigationBar.MODE_FIXED);
        bottomNavigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);
        bottomNavigationBar
                .addItem(new BottomNavigationItem(R.drawable.bottom_tab_call_fill, getString(R.string.bottom_tab_phone))
                        .setInactiveIconResource(R.drawable.bottom_tab_call)
                        .setActiveColorResource(R.color.bottom_tab_selected)
                        .setInActiveColorResource(R.color.bottom_tab_unselected))
                .addItem(new BottomNavigationItem(R.drawable.bottom_tab_score_fill, getString(R.string.bottom_tab_score))
                        .setInactiveIconResource(R.drawable.bottom_tab_score)
                        .setActiveColorResource(R.color.bottom_tab_selected)
                        .setInActiveColorResource(R.color.bottom_tab_unselected))
                .setBarBackgroundColor(R.color.bottom_tab_bg)
                .setFirstSelectedPosition(firstLaunch ? 1 : 0)
                .initialise();

        // Tab 0 shows the call record list and tab 1 the score screen. The controller's setVisible(true) or
        // setVisible(false) is chosen with them, matching setupInitialFragment.
        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(int position)
            {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                switch (position) {
                    case 0:
                        floatingButtonController.setVisible(true);
                        showCallFragment(transaction);
                        break;

                    case 1:

                        floatingButtonController.setVisible(false);
                        showScoreFragment(transaction);
                        break;
                }

                // The transaction is committed once, after show and hide were added for the chosen
                // tab. Any fragment created on demand is added in the same commit.
                transaction.commit();
            }

            @Override
            public void onTabUnselected(int position)
            {
            }

            @Override
            public void onTabReselected(int position)
            {
            }
        });
    }

    /**
     * The call list fragment is always created here, even on a first launch that starts on the
     * score tab. This is why callFragment is non-null in the later refreshList calls.
     */
    private void setupInitialFragment()
    {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        ensureCallFragment(transaction);

        if (firstLaunch) {
            showScoreFragment(transaction);
            floatingButtonController.setVisible(false);
        } else {
            showCallFragment(transaction);
            floatingButtonController.setVisible(true);
        }

        transaction.commit();
    }

    /**
     * Creates the fragment only once and keeps the field. Later transactions reuse the same
     * instance, so it is never added twice under the "CallFragment" tag.
     */
    private void ensureCallFragment(FragmentTransaction transaction)
    {
        if (callFragment == null) {
            callFragment = new CallRecordFragment();
            callFragment.setListener(this);
            transaction.add(R.id.frame_content, callFragment, "CallFragment");
        }
    }

    /**
     * Created lazily on the first switch to the score tab. Until then scoreFragment stays null,
     * which MainHandler case 18 checks.
     */
    private void ensureScoreFragment(FragmentTransaction transaction)
    {
        if (scoreFragment == null) {
            scoreFragment = new ScoreFragment();
            transaction.add(R.id.frame_content, scoreFragment, "ScoreFragment");
        }
    }

    private void showCallFragment(FragmentTransaction transaction)
    {
        ensureCallFragment(transaction);
        transaction.show(callFragment);
        // The other fragment may not exist yet, so it is hidden only when it is non-null.
        if (scoreFragment != null) {
            transaction.hide(scoreFragment);
        }
    }

    private void showScoreFragment(FragmentTransaction transaction)
    {
        ensureScoreFragment(transaction);
        transaction.show(scoreFragment);
        if (callFragment != null) {
            transaction.hide(callFragment);
        }
    }

    private void setupHeaderViews()
    {
        final TextView loginButton = navigationHeader.findViewById(R.id.login);
        loginButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        loginButton.setOnClickListener(this);

        // Fills the drawer header and menu from the current account state. The same refresh
        // methods run again after login, logout and account events.
        refreshUserId();
        refreshLoginState();
        refreshBalanceMenu();
        refreshPhoneMenuItems();
        refreshLogoutItem();
        refreshInviterMenu();
        refreshRateMenu();
    }

    private void showUserId(String uid)
    {
        final TextView uidView = (TextView) navigationHeader
                .findViewById(R.id.uid);
        // Nothing is cleared here. refreshUserId only calls this for a non-empty uid, so after
        // logout the last shown id stays until a new one arrives.
        uidView.setText(getString(R.string.nv_user_id) + uid);

    }

    private void showEmail(String email)
    {
        final TextView emailView = (TextView) navigationHeader
                .findViewById(R.id.email);
        emailView.setVisibility(View.VISIBLE);
        emailView.setText(email);

        navigationHeader.findViewById(R.id.login).setVisibility(View.GONE);
    }

    private void showLoginButton()
    {
        navigationHeader.findViewById(R.id.email).setVisibility(View.GONE);

        navigationHeader.findViewById(R.id.login).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 1 comes from the header login link, 3 from the phone menu items and 4 from
        // CalloutActivity in placeCall.
        switch (requestCode) {
            case 1:
                // A missing result intent is treated as type 1. onLoginSuccess then decides by
                // whether an email is now stored, so a cancelled login shows "Login failed.".
                int type = 1;
                if (data != null) {
                    type = data.getIntExtra("type", 1);
                }
                if (type == 1) {
                    onLoginSuccess();
                } else if (type == 2) {
                    onEmailBound();
                }
                break;

            case 3:
                onBindPhoneResult(data);
                break;

            case 4:
                onCallEnded(data);
                break;
        }
    }

    /**
     * Success is judged only by whether AccountManager now holds a non-empty email, not by the
     * result code.
     */
    protected void onEmailBound()
    {
        String email = accountManager.getEmail();
        if (email.length() > 0) {
            Toast.makeText(this, "Bind email success.", Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(this, "Bind email failed.", Toast.LENGTH_SHORT)
                    .show();
        }

        refreshLoginState();
    }

    protected void onLoginSuccess()
    {
        String email = accountManager.getEmail();

        // Login counts as successful only when AccountManager now has an email. In that case the
        // whole drawer is refreshed and the call engine is set up again.
        if (email.length() > 0) {
            Toast.makeText(this, "Login success.", Toast.LENGTH_SHORT).show();
            callFragment.refreshList();
            refreshUserId();
            refreshLoginState();
            refreshBalanceMenu();
            refreshRateMenu();

            refreshPhoneMenuItems();
            refreshLogoutItem();
            refreshInviterMenu();

            if (email.length() > 0) {
                // The engine is called as unregister, setCallerNumber with the bound phone, then
                // setSipAccount with the SIP username and password. logout runs the same order with
                // empty values.
                callEngine.unregister();
                callEngine.setCallerNumber(accountManager.getPhone());
                callEngine
                        .setSipAccount(accountManager.getSipUsername(),
                                accountManager.getSipPassword());
            }

            AccountManager.peekInstance().fetchRandomCredit(0, CallSettings.current().isAdLoaded());
        } else {
            Toast.makeText(this, "Login failed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void onAccountCreated()
    {
        refreshUserId();
        refreshRateMenu();
        refreshBalanceMenu();

        accountManager.fetchRandomCredit(0, CallSettings.current().isAdLoaded());

        // With a fresh account, SIP credentials may not be ready yet; syncAccountInfo retries
        // every 3 s until the username is non-empty.
        syncAccountInfo();
    }

    public void onCreateAccountFailed()
    {
        Toast.makeText(this,
                "Create account failed，please check the network.",
                Toast.LENGTH_LONG).show();
    }

    public void refreshCreditsMenu()
    {
        refreshBalanceMenu();
    }

    public void onCreditsChanged()
    {
        refreshBalanceMenu();
    }

    public void refreshPhoneMenu()
    {
        refreshPhoneMenuItems();
        refreshBalanceMenu();
    }

    public void onBindPhoneResult(Intent data)
    {
        String phone = accountManager.getPhone();
        // A missing intent counts as failure. A refresh happens only when a phone is stored and
        // the result carries success=true.
        boolean result = data != null ? data.getBooleanExtra("success", false) : false;

        if (phone.length() > 0 && result) {
            refreshPhoneMenu();
        } else if (data != null) {
            // On failure the activity's message is shown only when it is non-empty, so a cancel
            // without a message stays silent.
            String msg = data.getStringExtra("message");
            if (!TextUtils.isEmpty(msg)) {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onCallEnded(Intent data)
    {
        // With no result intent the list is not refreshed and no tip or ad runs.
        if (data == null) {
            return;
        }

        int callTime = data.getIntExtra("callTime", 0);
        int endState = data.getIntExtra("endState", 1);
        callFragment.refreshList();

        // For a call with time, the first call of 60000 or more shows the invite dialog once
        // (tipIf 0 to 1). The next two such calls show the rate prompt (tipGp 0 to 1 to 2). After
        // that, or for a shorter call, message 6 shows a slot ad 200 ms later.
        if (callTime > 0) {
            accountManager.getCredit();

            int tipGp = CallTipStore.getInstance().getTipGp();

            if (CallTipStore.getInstance().getTipIf() == 0 && callTime >= 60000) {
                CallTipStore.getInstance().setTipIf(1);
                showInviteDialog();
            } else if (tipGp <= 1 && callTime >= 60000) {
                CallTipStore.getInstance().setTipGp(tipGp + 1);

                showFeedbackPrompt();
            } else {
                handler.sendEmptyMessageDelayed(6, 200);
            }
        } else if (CallTipStore.getInstance().getTipBp() == 0) {
            CallTipStore.getInstance().setTipBp(1);
        } else {
            if (endState != 1) {
                handler.sendEmptyMessageDelayed(6, 200);
            }
        }
    }

    protected void logout()
    {
        // The account is reset first, so the refreshes below read the empty state and hide email,
        // phone and logout items.
        accountManager.reset();
        callEngine.unregister();
        callEngine.setCallerNumber("");
        callEngine.setSipAccount("", "");
        callFragment.refreshList();

        refreshLoginState();
        refreshBalanceMenu();
        refreshPhoneMenuItems();
        refreshLogoutItem();
        refreshLogoutItem();
        refreshUserId();
        refreshInviterMenu();

        drawerLayout.closeDrawer(navigationView);

        // A new account is created after logout, as initInBackground does when no uid exists.
        accountManager.createAccount();
    }

    protected void showFeedbackPrompt()
    {
        new RateDialog(this).show();
    }

    protected void showInviteDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.invite_friend_dialog_title));
        // The invite description is formatted with the fixed value 5000.
        builder.setMessage(Html.fromHtml(String.format(getString(R.string.invite_desc), 5000)));
        builder.setPositiveButton(getString(R.string.yes_i_do), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(MainActivity.this, InviteActivity.class);
                startActivity(intent);
            }
        });

        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        AlertDialog dlg = builder.create();
        // Not cancelable, so the dialog only closes through one of its two buttons.
        dlg.setCancelable(false);
        dlg.show();
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.text_gray_gray));
    }

    @Override
    protected void onDestroy()
    {
        AdManager.peekInstance().onDestroy(this);

        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        accountManager.removeListener(this);
        callEngine.removeListener(this);
        GooglePlayInstallReceiver.setCallback(null);
    }

    /**
     * Binds the stored inviter uid once this device has its own uid. If the marker file already
     * exists, the binding is treated as done and the stored uid is cleared instead. The result
     * comes back as onEvent 9 tagged with inviterRequestCode.
     */
    protected void syncInviterCode()
    {
        String inviteUid = CallTipStore.getInstance().getInviteUid();
        String uid = AccountManager.peekInstance().getUid();

        if (inviteUid != null && inviteUid.length() > 0 && uid.length() > 0) {
            if (!FileUtils.fileExists(inviteTag)) {
                AccountManager.peekInstance().inviteFriend(inviteUid, inviterRequestCode());
            } else {
                CallTipStore.getInstance().setInviteUid("");
            }
        }
    }

    /**
     * The two request codes tag inviteFriend calls so that onEvent 9 and accepts can tell the
     * automatic sync (hashCode + 101) apart from the user's manual entry (hashCode + 102). They
     * are tied to this instance, so results meant for another instance do not match.
     */
    private int inviterRequestCode()
    {
        return hashCode() + 101;
    }

    private int setInviterRequestCode()
    {
        return hashCode() + 102;
    }

    private void refreshLoginState()
    {
        final String email = accountManager.getEmail();
        if (email.length() > 0) {
            showEmail(email);
        } else {
            showLoginButton();
        }
    }

    private void refreshUserId()
    {
        final String uid = accountManager.getUid();
        if (uid.length() > 0) {
            showUserId(uid);
        }
    }

    private void refreshBalanceMenu()
    {
        final int credits = accountManager.getBalance();
        final MenuItem item = navigationView.getMenu().findItem(R.id.navigation_balance);
        // With the format "Credits:% d", a balance of 250 is shown as "Credits: 250" and a
        // negative balance as "Credits:-250".
        item.setTitle(String.format("Credits:% d", credits));
    }

    private void refreshRateMenu()
    {
        final MenuItem item = navigationView.getMenu().findItem(R.id.navigation_rate);
        // In per-country-rate mode there is no single rate, so the item is hidden. CallRatePopup
        // shows the rate per call instead.
        if (CallIndiaApplication.isGlobalBuild()) {
            item.setVisible(false);
        } else {
            item.setTitle(String.format("Call Rate：%d Credit/Min", accountManager.getRate()));
        }
    }

    private void refreshPhoneMenuItems()
    {
        final String phone = accountManager.getPhone();
        final Menu navigationMenu = navigationView.getMenu();
        final MenuItem bindPhone = navigationMenu.findItem(R.id.navigation_bind_phone);
        final MenuItem myPhone = navigationMenu.findItem(R.id.navigation_my_phone);
        // Exactly one of the two phone items is visible: "My Phone" with the number when one is
        // bound, "Bind Phone" otherwise.
        if (phone.length() > 0) {
            myPhone.setTitle(String.format("My Phone: %s", phone));
            myPhone.setVisible(true);
            bindPhone.setVisible(false);
        } else {
            bindPhone.setVisible(true);
            myPhone.setVisible(false);
        }
    }

    private void refreshLogoutItem()
    {
        final String email = accountManager.getEmail();
        final MenuItem logoutItem = navigationView.getMenu().findItem(R.id.navigation_logout);
        if (email.length() > 0) {
            logoutItem.setVisible(true);
        } else {
            logoutItem.setVisible(false);
        }
    }

    private void refreshInviterMenu()
    {
        // Three states: a known inviter is shown by uid; with no inviter, the set-inviter entry is
        // shown only when invitee mode is on and the marker file does not exist; otherwise the item is
        // hidden.
        String uid = accountManager.getInviterUserId();
        boolean invitee = accountManager.isInviteeEnabled() && !FileUtils.fileExists(inviteTag);
        final MenuItem item = navigationView.getMenu().findItem(R.id.navigation_set_invitation_code);
        if (!TextUtils.isEmpty(uid)) {
            item.setTitle(String.format(getString(R.string.navigation_item_your_inviter), uid));
            item.setVisible(true);
        } else if (invitee) {
            item.setTitle(getString(R.string.navigation_item_set_inviter));
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.navigation_bind_phone || id == R.id.navigation_my_phone) {
            // Both phone items open LoginActivity with type 3 under request 3. The result goes to
            // onBindPhoneResult.
            startLoginForResult(3, 3);
        } else if (id == R.id.navigation_logout) {
            showLogoutDialog();
        } else if (id == R.id.navigation_set_invitation_code) {
            showSetInviterDialog();
        } else if (id == R.id.navigation_feedback) {
            onFeedbackMenu();
        } else if (id == R.id.navigation_setting) {
            onSettingsMenu();
        }

        // Returning false keeps the tapped item from being shown as selected in the drawer.
        return false;
    }

    private void showSetInviterDialog()
    {
        // Does nothing once an inviter is recorded, so the inviter can be set only one time from
        // this dialog.
        if (!TextUtils.isEmpty(AccountManager.peekInstance().getInviterUserId())) {
            return;
        }

        View dlgView = LayoutInflater.from(this).inflate(R.layout.dlg_set_inviter_user, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dlgView);
        EditText inviterInput = dlgView.findViewById(R.id.editTextInviterUserID);

        builder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String uid = inviterInput.getText().toString();
                        // The entered id must pass StringUtils.isValidPhoneNumber before it is
                        // sent. The result arrives later through onEvent 9, then message 9 and
                        // onSetInviterResult.
                        if (StringUtils.isValidPhoneNumber(uid)) {
                            AccountManager.peekInstance().inviteFriend(uid, setInviterRequestCode());
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.invalid_user_id), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    private void showLogoutDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.logout_notice));
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        logout();
                    }
                });
        builder.setNegativeButton(getString(R.string.no), null);
        builder.create().show();
    }

    private void showGetPointsDialog()
    {
        // A rate of 0 is replaced by 1000 only for the message text. placeCall never opens this
        // dialog when the rate is 0.
        int rate = accountManager.getRate();
        if (rate == 0) {
            rate = 1000;
        }

        String message = String.format(getString(R.string.get_points_message), rate);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.get_points_title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.get_points_btn_yes),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        bottomNavigationBar.selectTab(1);
                    }
                });


        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void onFeedbackMenu()
    {
        openFeedback();
    }

    private void onSettingsMenu()
    {
        openSettings();
    }

    private void setBottomBarVisible(boolean visible)
    {
        // Hides or shows the action bar, content frame and bottom bar together. The dialpad uses
        // the full screen, and the bar comes back when its slide-out animation ends.
        ActionBar actionBar = getSupportActionBar();

        if (visible) {
            actionBar.show();
            contentFrame.setVisibility(View.VISIBLE);
            bottomNavigationBar.setVisibility(View.VISIBLE);
        } else {
            actionBar.hide();
            contentFrame.setVisibility(View.GONE);
            bottomNavigationBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.floating_action_button) {
            // The bottom bar is hidden before the dialpad is shown. It returns only through
            // hideAnimationListener after an animated hide.
            setBottomBarVisible(false);
            showDialpad(true);
        } else if (id == R.id.login) {
            // Request 1 with type 2. onActivityResult reads the returned type to choose between
            // onLoginSuccess and onEmailBound.
            startLoginForResult(1, 2);
        } else if (id == R.id.feedback_container) {
            openFeedback();
        } else if (id == R.id.install_container) {
				openInstallRecommend();
			}
    }

    protected void openInstallRecommend()
    {
        Intent i = new Intent();
        i.setClass(this, InstallRecommandActivity.class);
        startActivity(i);
    }

    protected void openFeedback()
    {
        Intent i = new Intent();
        i.setClass(this, FeedbackActivity.class);
        startActivity(i);
    }

    private void openSettings()
    {
        Intent i = new Intent();
        i.setClass(this, SettingActivity.class);
        startActivity(i);
    }

    protected void startLoginForResult(int request, int type)
    {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.setClass(this, LoginActivity.class);
        startActivityForResult(intent, request);
    }

    protected void showDialpad(boolean animate)
    {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // The fragment is created and added on first use, then only shown afterwards. The fragment
        // and this activity as its listener persist for the activity's life.
        if (dialpadFragment == null) {
            dialpadFragment = new DialpadFragment();
            dialpadFragment.setDialListener(this);

            transaction.add(R.id.dialtacts_container, dialpadFragment, "dialpad");
        } else {
            transaction.show(dialpadFragment);
        }

        dialpadFragment.setAnimate(animate);

        transaction.commit();

        if (animate) {
            floatingButtonController.scaleOut();
        } else {
            floatingButtonController.setVisible(false);
        }
    }

    @Override
    public boolean onDialpadSpacerTouchWithEmptyQuery()
    {
        hideDialpad(true, true);
        return true;
    }

    public void hideDialpad(boolean animate, boolean clearDialpad)
    {
        // There is nothing to hide before the dialpad has been created or while its view is
        // missing, and getView is needed for the animation.
        if (dialpadFragment == null || dialpadFragment.getView() == null) {
            return;
        }

        dialpadFragment.setAnimate(animate);

        floatingButtonController.align(getDialpadMode(), animate);

        // An animated hide leaves onDialpadHidden and the bottom bar restore to
        // hideAnimationListener at the end of the animation. A non-animated hide finishes right
        // away and leaves the bottom bar as it is.
        if (animate) {
            dialpadFragment.getView().startAnimation(slideOutAnimation);
        } else {
            onDialpadHidden();
        }
    }

    private void onDialpadHidden()
    {
        if (!stateSaved) {
            // fragment transactions are skipped once the instance state has been saved
            if (dialpadFragment != null && dialpadFragment.isHidden() == false) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.hide(dialpadFragment);
                ft.commit();
            }
        }
        floatingButtonController.scaleIn(0);
    }

    public void toggleDialpad()
    {
        if (dialpadFragment.getAnimate()) {
            dialpadFragment.getView().startAnimation(slideInAnimation);
        } else {
            dialpadFragment.setYFraction(0.0F);
        }
    }

    /**
     * Confirming is the only way to close this dialog, and it logs the user out. Message 7 raises
     * it when onEvent 10 reports result 5.
     */
    protected void showTokenInvalidDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.tip_token_invalid));
        builder.setPositiveButton(getString(R.string.ok_i_know), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                logout();
            }
        });

        builder.create().show();
    }

    protected void onInviterResult(int result)
    {
        // The stored inviter uid is cleared whatever the result, so a failed automatic binding is
        // not retried. Result 0 also writes the marker file.
        CallTipStore.getInstance().setInviteUid("");

        if (result == 0) {
            FileUtils.createFile(inviteTag);
        }
    }

    protected void onSetInviterResult(int result)
    {
        if (result == 0) {
            FileUtils.createFile(inviteTag);
            refreshInviterMenu();
            Toast.makeText(this, getString(R.string.set_inviter_succ), Toast.LENGTH_LONG).show();
        } else {
            // Any other result is turned into text by ErrorMessages. The toast is skipped when
            // that text is empty.
            String msg = ErrorMessages.getInviterErrorText(result, this);
            if (!TextUtils.isEmpty(msg)) {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    protected void onInviteCodeSaved()
    {
        refreshInviterMenu();
    }

    protected void onTokenResult(int result)
    {
        // A result of -1 retries syncInviterCode after five minutes through message 10, and leaves
        // the stored uid in place. Any other result goes to onInviterResult on the handler thread.
        if (result == -1) {
            handler.sendEmptyMessageDelayed(10, 1000 * 60 * 5);
        } else {
            Message msg = Message.obtain();
            msg.what = 8;
            msg.arg1 = result;
            handler.sendMessage(msg);
        }
    }

    protected void onCallerResult(int result, Bundle data)
    {
        Message msg = Message.obtain();
        msg.what = 9;
        msg.arg1 = result;
        handler.sendMessage(msg);
    }

    protected void onExtraSync()
    {
    }

    @Override
    public void onCallCancelled()
    {
    }

    @Override
    public void onCallProgress()
    {
    }

    @Override
    public void onCallRinging()
    {
    }

    @Override
    public void onCallStatus(int status)
    {
    }

    @Override
    public void onCallEnded(int status)
    {
    }

    @Override
    public void onCallAnswered()
    {
    }

    @Override
    public void onCallFailed(int code)
    {
    }

    @Override
    public void onEvent(int id, int result, Bundle data)
    {
        // Maps listener event ids to handler messages so the UI work runs on the handler's thread:
        // 1 to account created or failed, 2 to login state, 5 to invite code saved, 6 and 7 to
        // credits, 10 with result 5 to the token dialog, 13 to the SIP setup, 16 and 22 to the
        // extra sync.
        switch (id) {
            case 1:
                if (result == 0) {
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(2);
                }
                break;

            case 2:
                if (result == 0) {
                    handler.sendEmptyMessage(16);
                }

                break;

            case 5:
                if (result == 0) {
                    handler.sendEmptyMessage(12);
                }
                break;

            case 6:
                if (result == 0) {
                    handler.sendEmptyMessage(4);
                }
                break;

            case 7:
                if (result == 0) {
                    handler.sendEmptyMessage(5);
                }
                break;

            case 9:
                // The tag added by inviteFriend tells the automatic binding from the manual one.
                // Tags that match neither are dropped.
                int tag = data.getInt("caller_tag", 0);
                if (tag == inviterRequestCode()) {
                    onTokenResult(result);
                } else if (tag == setInviterRequestCode()) {
                    onCallerResult(result, data);
                }
                break;

            case 10:
                if (result == 5) {
                    handler.sendEmptyMessage(7);
                }

                break;

            case 13:
                if (result == 0) {
                    // After event 13 succeeds, the SIP IP from AccountManager is passed to the
                    // engine's setSipIp. Message 17 then syncs packages for app type 1.
                    CallEngine.getExistingInstance().setSipIp(AccountManager.peekInstance().getSipIp());
                    handler.sendEmptyMessage(17);
                }

                break;

            case 16:
                if (result == 0) {
                    handler.sendEmptyMessage(14);
                }

                break;

            case 22:
                if (result == 0) {
                    handler.sendEmptyMessage(18);
                }
                break;
        }
    }

    @Override
    public boolean accepts(int event, int caller)
    {
        // Event 9 is accepted only for this instance's two inviter request codes. Every other
        // event is accepted only with caller 0.
        if (event == 9) {
            return caller == inviterRequestCode() || caller == setInviterRequestCode();
        }

        return caller == 0;
    }

    @Override
    public void onRecordSelected(String phone, String ccode, String cname)
    {
        startCallWithInfo(phone, ccode, cname);
    }

    /**
     * Source 2 marks a call started from a selected record, compared with 1 from the dialpad. In
     * per-country-rate mode a CallRatePopup must confirm first; it calls back onCallRequested,
     * onCloseRequested or onRateFailed.
     */
    protected void startCallWithInfo(String phone,
                                     String ccode, String cname)
    {
        phoneNumber = phone;
        countryCode = ccode;
        countryName = cname;
        callSource = 2;
        if (CallIndiaApplication.isGlobalBuild()) {
            ratePopup = new CallRatePopup(countryName, phoneNumber);
            ratePopup.setListener(this);
            ratePopup.show(this);
        } else {
            placeCall();
        }
    }

    protected void startCallFlow(String phoneNumber)
    {
        // The country comes from the current CallSettings, not from the number. Its code is looked
        // up in CountryList by that name.
        countryName = CallSettings.current().getCountryName();
        countryCode = CountryList.getInstance().getCountryCode(countryName);

        // Only app types 1 and 5 strip an India prefix from the number.
        if (CallIndiaApplication.getAppType() == 1 || CallIndiaApplication.getAppType() == 5) {
            this.phoneNumber = normalizePhoneNumber(phoneNumber);
        } else {
            this.phoneNumber = phoneNumber;
        }

        callSource = 1;
        boolean requirePermission = false;
        // Before API 23 the permission is granted at install time, so the call is placed at once.
        // Otherwise placeCall waits for onRequestPermissionsResult with request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requirePermission = true;
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }
        }

        if (!requirePermission) {
            placeCall();
        }
    }

    @Override
    public void onCloseRequested()
    {
        if (ratePopup != null) {
            ratePopup.dismiss();
            ratePopup = null;
        }
    }

    @Override
    public void onCallRequested(String phone, String ccode)
    {
        // The call is placed only while the popup is still pending. After a cancel or network
        // error has cleared ratePopup, a late request does nothing.
        if (ratePopup != null) {
            ratePopup.dismiss();
            ratePopup = null;
            placeCall();
        }
    }

    @Override
    public void onRateFailed()
    {
        if (ratePopup != null) {
            ratePopup.dismiss();
            ratePopup = null;
        }

        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
    }

    // hides the dialpad and starts a call to the given number
    @Override
    public void onDial(String number)
    {
        hideDialpad(true, true);

        startCallFlow(number);
    }

    protected String normalizePhoneNumber(String input)
    {
        // Numbers of up to 10 characters are returned unchanged, which also makes the prefix
        // substrings safe (length at least 11). For example, "919876543210" becomes "9876543210",
        // "+919876543210" loses three characters and "00919876543210" loses four. input must not
        // be null.
        if (input.length() <= 10) {
            return input;
        }

        if (input.substring(0, 2).equals("91")) {
            input = input.substring(2);
        } else if (input.substring(0, 3).equals("+91")) {
            input = input.substring(3);
        } else if (input.substring(0, 4).equals("0091")) {
            input = input.substring(4);
        }

        return input;
    }

    /**
     * Uses the pending number, country and source stored by the start methods. A rate of 0 shows
     * an error. A balance below the rate (for example rate 10, balance 5) opens the get-points
     * dialog. Otherwise CalloutActivity starts under request 4.
     */
    protected void placeCall()
    {
        final int rate = accountManager.getRate();
        final int credits = accountManager.getBalance();

        if (rate == 0) {
            Toast.makeText(this, getString(R.string.error_call_rate_equal_0), Toast.LENGTH_LONG).show();
        } else if (credits < rate) {
            showGetPointsDialog();
        } else {
            Intent intent = new Intent();
            intent.putExtra("number", phoneNumber);
            intent.putExtra("ccode", countryCode);
            intent.putExtra("cname", countryName);
            intent.putExtra("call_rate", rate);
            intent.putExtra("balance", credits);
            intent.putExtra("from", callSource);
            intent.setClass(this, CalloutActivity.class);
            startActivityForResult(intent, 4);
        }
    }

    public void syncAccountInfo()
    {
        String username = accountManager.getSipUsername();
        // Without a SIP username the engine is not set up. Message 3 calls this again after 3 s
        // and keeps doing so until a username exists.
        if (username.length() > 0) {
            String password = accountManager.getSipPassword();
            callEngine.setCallerNumber(accountManager.getPhone());
            callEngine.setSipAccount(username, password);
        } else {
            handler.sendEmptyMessageDelayed(3, 3000);
        }
    }

    @Override
    public void onReferrerReady()
    {
        // A callback may arrive before onCreate has created the handler. In that case the 20 s
        // inviter sync is skipped.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(10, 1000 * 20);
        }
    }

    /**
     * Passed to the floating button controller when the dialpad hides.
     */
    protected int getDialpadMode()
    {
        return 2;
    }

    /**
     * The pending call set by startCallFlow or startCallWithInfo. The fields are kept because
     * placeCall may run later, from the permission result or the rate popup.
     */
    protected String countryCode;
    protected String countryName;
    protected String phoneNumber;
    protected int callSource;

    class MainHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case 1:
                    onAccountCreated();
                    break;

                case 2:
                    onCreateAccountFailed();
                    break;

                case 3:
                    syncAccountInfo();
                    break;

                case 4:
                    refreshCreditsMenu();
                    break;

                case 5:
                    onCreditsChanged();
                    break;

                case 6:
                    // Shows an ad of the account's slot type with the argument 3 and a null
                    // listener. onCallEnded queues this after qualifying calls.
                    AdManager.peekInstance().show(AccountManager.peekInstance().getSlotAdType(), 3, null);
                    break;

                case 7:
                    showTokenInvalidDialog();
                    break;

                case 8:
                    onInviterResult(msg.arg1);
                    break;

                case 9:
                    onSetInviterResult(msg.arg1);
                    break;

                case 10:
                    syncInviterCode();
                    break;

                case 11:
                    AccountManager.peekInstance().getAccount();
                    break;

                case 12:
                    onInviteCodeSaved();
                    break;

                case 18:
                    // Only app type 1 with an existing score fragment updates the install-app
                    // view. Then it falls into the case below so that onExtraSync runs as well.
                    if (CallIndiaApplication.getAppType() == 1 && scoreFragment != null) {
                        scoreFragment.updateInstallAppVisibility();
                    }
                    // falls through

                case 14:
                    // onExtraSync is empty here and protected, so this is the point where a
                    // subclass adds work after events 16 and 22.
                    onExtraSync();
                    break;

                case 16:
                    refreshLoginState();
                    break;

                case 17:
                    if (CallIndiaApplication.getAppType() == 1) {
                        // Package sync runs only for app type 1, after the SIP setup of event 13
                        // has succeeded.
                        accountManager.queryInstallConf();
                    }
                    break;
            }
        }
    }

    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    /**
     * Set in onSaveInstanceState and cleared in onResume and onNewIntent. While it is true, the
     * dialpad hide transaction is skipped.
     */
    protected boolean stateSaved;
    AnimationListenerAdapter noOpAnimationListener = new AnimationListenerAdapter()
    {
        @Override
        public void onAnimationEnd(Animation animation)
        {
        }
    };
    AnimationListenerAdapter hideAnimationListener = new AnimationListenerAdapter()
    {
        @Override
        public void onAnimationEnd(Animation animation)
        {
            // Runs when the slide-out animation ends, which is what finishes an animated
            // hideDialpad: the fragment is hidden and the bottom bar, action bar and content come
            // back.
            onDialpadHidden();
            setBottomBarVisible(true);
        }
    };
}
