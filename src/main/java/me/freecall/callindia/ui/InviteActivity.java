/*
 * Shows the invite count, invite credit and a fixed invite description, plus a list of apps from
 * InviteList for sharing an invite. Stats are drawn from the values AccountManager already holds,
 * then a fresh invite list request is sent. When its reply arrives as method 11 with code 0, the
 * stats are redrawn on the main thread. Tapping a list item opens it if its app is installed, and
 * otherwise shows a toast. The listener is removed in onDestroy.
 */
package me.freecall.callindia.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import me.freecall.callgermany.R;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.ActionListener;
import me.freecall.callindia.invite.InstalledInviteItem;
import me.freecall.callindia.invite.InviteItem;
import me.freecall.callindia.invite.InviteList;

/**
 * InviteActivity
 */
public class InviteActivity extends AppCompatActivity implements ActionListener {
    protected Handler handler;
    protected ListView listView;
    protected InviteList inviteList;
    protected ShareAppAdapter adapter;

    protected boolean hasInvited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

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

        // The first drawing uses whatever counts AccountManager already holds; the request below
        // may update them later.
        refreshStats();
        handler = new Handler();
        setupList();
        AccountManager.peekInstance().addListener(this);
        // The listener is added before the request, so a reply cannot arrive while nobody is
        // listening.
        AccountManager.peekInstance().getInviteList();
    }

    // 设置列表
    protected void setupList() {
        listView = findViewById(R.id.invite_list);
        inviteList = new InviteList();
        inviteList.setListener(this);

        // The adapter is given the InviteList's item list.
        adapter = new ShareAppAdapter(this, inviteList.getItems());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An item whose app is not installed only shows a toast naming the app.
                InviteItem item = (InviteItem)adapter.getItem(position);
                if(item != null) {
                    if(item.isInstalled()) {
                        item.open(InviteActivity.this);
                    } else {
                        Toast.makeText(InviteActivity.this, "You don't install " + item.getName(), Toast.LENGTH_LONG).show();
                    }

                    if(!hasInvited && (item instanceof InstalledInviteItem)) {
                        hasInvited = true;
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AccountManager.peekInstance().removeListener(this);
    }
    // 刷新状态
    protected void refreshStats() {
        AccountManager accountManager = AccountManager.peekInstance();
        Resources res = getResources();
        String inviteCountFormat = res.getString(R.string.invite_count);
        // The format strings are HTML, rendered with Html.fromHtml. invite_count takes
        // getInviteCount and invite_credit takes getInviteBalance.
        String inviteCountHtml = String.format(inviteCountFormat,
                accountManager.getInviteCount());
        TextView inviteCountText = findViewById(R.id.invite_count);
        inviteCountText.setText(Html.fromHtml(inviteCountHtml));

        String inviteCreditFormat = res.getString(R.string.invite_credit);
        String inviteCreditHtml = String.format(inviteCreditFormat,
                accountManager.getInviteBalance());
        TextView inviteCreditText = findViewById(R.id.invite_credit);
        inviteCreditText.setText(Html.fromHtml(inviteCreditHtml));

        String inviteFormat = res.getString(R.string.invite_desc);
        // The description always receives the fixed number 5000, not an account value.
        String inviteHtml = String.format(inviteFormat,
                5000);
        TextView inviteText = findViewById(R.id.invite_desc);
        inviteText.setText(Html.fromHtml(inviteHtml));
    }

    @Override
    public void onEvent(int method, int code, Bundle bundle) {
        // Only a successful method 11 reply triggers a redraw; failures and all other methods are
        // ignored.
        if(method == 11) {
            if(code == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshStats();
                    }
                });
            }
        }
    }

    @Override
    public boolean accepts(int method, int callerTag) {
        // Accepts events for every method as long as the caller tag is 0.
        return callerTag == 0;
    }
}
