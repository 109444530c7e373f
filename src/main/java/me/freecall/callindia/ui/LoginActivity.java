/*
 * Hosts one of three account fragments, chosen by the "type" extra: 1 for login, 2 for register
 * with the email binding title, and 3 for phone binding. The register and login links switch
 * between the first two. The activity listens to AccountManager. A failed method 2 or 3 shows the
 * server message as a toast. A successful method 3 returns type 1 to the caller, and a successful
 * method 2 returns type 2, before the activity finishes. The listener is added in onCreate and
 * removed in onDestroy.
 */
package me.freecall.callindia.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import me.freecall.callgermany.R;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.ActionListener;

/**
 * LoginActivity
 */
public class LoginActivity extends AppCompatActivity implements
        View.OnClickListener, ActionListener {
    protected TextView titleView;
    protected Handler handler;
    protected Fragment currentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        titleView = findViewById(R.id.toolbar_text);
        handler = new Handler();

        AccountManager.peekInstance().addListener(this);

        Intent intent = this.getIntent();
        // Without extras the login fragment opens, and the register fragment would show its login
        // link.
        boolean showLink = intent.getBooleanExtra("link", true);
        int type = intent.getIntExtra("type", 1);

        showFragment(type, showLink);
    }

    // onEvent
    @Override
    public void onEvent(int method, int code, Bundle bundle) {
        // Failures of methods other than 2 and 3 are ignored. For those two methods, a non-empty
        // "message" from the bundle is shown on the main thread.
        if(code != 0) {
            if(method != 3 && method != 2) {
                return;
            }

            if(bundle != null) {
                // The message is read before posting, so the runnable does not need the bundle
                // later.
                String message = bundle.getString("message", "");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!TextUtils.isEmpty(message)) {
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

        } else if(method == 3) {
            // A successful method 3 returns result code 0 with type 1, and a successful method 2
            // returns type 2; either way the activity closes.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("type", 1);
            setResult(0, intent);
            finish();
        } else if(method == 2) {
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            intent.putExtra("type", 2);
            setResult(0, intent);
            finish();
        }
    }

    @Override
    public boolean accepts(int method, int callerTag) {
        return callerTag == 0;
    }

    // 显示某一个fragment
    protected void showFragment(int type, boolean showLink) {
        FragmentTransaction trans = getFragmentManager().beginTransaction();

        // The chosen type also sets the toolbar title.
        if (type == 1) {
            currentFragment = new LoginFragment();
            titleView.setText(R.string.fragment_login_toolbar);
        } else if(type == 2){
            currentFragment = new RegisterFragment();
            RegisterFragment registerFragment = (RegisterFragment)currentFragment;
            registerFragment.setLoginLinkVisible(showLink);
            titleView.setText(R.string.fragment_bindemail_toolbar);
        } else if(type == 3) {
            currentFragment = new BindPhoneFragment();
            titleView.setText(R.string.fragment_bindphone_toolbar);
        }

        // Replace removes whatever fragment was in the container, so only one fragment is shown at
        // a time.
        trans.replace(R.id.login_fragment_content, currentFragment);
        trans.commit();
    }

    // 点击
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Any ImageButton routed here acts as a back button. While the bind-phone fragment is
        // shown, it cancels the binding instead of closing the activity.
        if (view instanceof ImageButton) {
            if(currentFragment instanceof BindPhoneFragment) {
                BindPhoneFragment fragment = (BindPhoneFragment)currentFragment;
                fragment.cancelBinding();
            } else {
                finish();
            }
        } else if (id == R.id.link_register) {
            showFragment(2, true);
        } else if (id == R.id.link_login) {
            showFragment(1, true);
        }
    }

    /**
     * Skipping super means the framework saves no view or fragment state for this activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // nothing to do
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This listener was added in onCreate, so it is removed here when the activity is
        // destroyed.
        AccountManager.peekInstance().removeListener(this);
    }
}
