/*
 * Collects feedback text and an email address, checks both, and sends them with up to 200 KB of
 * the log tail through AccountManager.reportFeedback. A loading dialog stays open while the
 * request runs. The result arrives in onEvent as method 12 and is posted to the main thread. Code
 * -1 hides the dialog and shows a network error. Any other code hides it, opens
 * FeedbackFinishActivity and closes this activity. The listener is added in onCreate and removed
 * in onDestroy.
 */
package me.freecall.callindia.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import me.freecall.callgermany.R;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.ActionListener;
import me.freecall.callindia.util.ConfigLoader;
import me.freecall.callindia.util.StringUtils;

/**
 * 反馈Activity
 */
public class FeedbackActivity extends AppCompatActivity implements
        View.OnClickListener, ActionListener {

    protected Handler handler;
    protected EditText contentInput;
    protected EditText emailInput;
    protected Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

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

        Button submitButton = findViewById(R.id.feedback_submit);
        submitButton.setOnClickListener(this);

        contentInput = findViewById(R.id.feedback_content);
        emailInput = findViewById(R.id.feedback_email);

        // Created on the main thread, so the runnables posted from onEvent can touch views and
        // start activities.
        handler = new Handler();
        AccountManager.peekInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AccountManager.peekInstance().removeListener(this);
    }

    @Override
    public void onEvent(int method, int code, Bundle bundle) {
        if(method == 12) {
            // Only -1 is treated as a failure; every other code for method 12 counts as a
            // successful submission.
            if(code == -1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Toast.makeText(FeedbackActivity.this,
                                getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        openFinishPage();
                        finish();
                    }
                });

            }
        }
    }

    // 取消loading对话框
    protected void dismissLoading() {
        // Works when no dialog was ever opened, and always drops the reference afterwards.
        if(loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        loadingDialog = null;
    }

    // 打开反馈完成界面
    protected void openFinishPage() {
        Intent intent = new Intent();
        intent.setClass(this, FeedbackFinishActivity.class);
        startActivity(intent);
    }

    // onClick
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.feedback_submit:
                String content = contentInput.getText().toString();
                String email = emailInput.getText().toString();
                // Empty content moves focus to the content box and stops the submission. Content
                // made only of spaces still passes this check.
                if(content == null || content.length() == 0) {
                    contentInput.requestFocus();
                    Toast.makeText(this, getString(R.string.feedback_content_empty), Toast.LENGTH_SHORT).show();
                } else if(!StringUtils.isValidEmail(email)) {
                    emailInput.requestFocus();
                    Toast.makeText(this, getString(R.string.feedback_email_invalid), Toast.LENGTH_SHORT).show();
                } else {
                    // read log file tail
                    byte[] log = ConfigLoader.readLogTail(this, 200*1024);

                    AccountManager accountManager = AccountManager.peekInstance();
                    // A false return shows interface_error and opens no loading dialog, so the
                    // user can submit again.
                    if(!accountManager.reportFeedback(content, email, log)) {
                        Toast.makeText(this, getString(R.string.interface_error), Toast.LENGTH_SHORT).show();
                    } else {
                        loadingDialog = DialogHelper.showDialog(this, R.layout.dlg_loading);
                    }
                }
                break;
        }
    }

    @Override
    public boolean accepts(int method, int callerTag) {
        // Accepts events for every method as long as the caller tag is 0.
        return callerTag == 0;
    }
}
