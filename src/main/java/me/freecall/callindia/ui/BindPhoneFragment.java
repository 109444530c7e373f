/*
 * Lets the user bind a phone number to the account. A login screen started with request code 188
 * hands a verified phone to onSuccess, which calls AccountManager.bindPhoneDefault and waits for
 * the reply in onEvent, while a handler carries each outcome to the main thread as messages 1 to
 * 4. When the view is created and the account has no phone, the fragment opens the login screen by
 * itself and runs in first-time mode. In that mode a login error or any bind reply ends the
 * activity at once through finishWithResult. Otherwise errors only show a toast, and a successful
 * bind closes the activity one second later.
 */
package me.freecall.callindia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import me.freecall.callgermany.R;
import me.freecall.callindia.core.AccountKitHelper;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.ActionListener;
import me.freecall.callindia.sip.CallEngine;

public class BindPhoneFragment extends Fragment implements View.OnClickListener, AccountKitHelper.LoginCallback, ActionListener {
    /**
     * Main-thread handler built in onCreateView; onDetach clears its pending messages.
     */
    protected Handler handler;
    protected TextView phoneText;
    protected Dialog progressDialog = null;
    /**
     * Message from the last failed bind, which message 3 shows; onSuccess empties it before each
     * new bind.
     */
    protected String errorMessage = "";
    protected TextView correctNumberText;
    /**
     * Set only when the view is created with an empty phone. It makes onError and onEvent finish
     * the activity instead of showing toasts, and it is sent back as the "first" extra.
     */
    protected boolean firstTime = false;
    /**
     * Becomes true only after a bind reply with result 0, and is sent back as the "success" extra.
     */
    protected boolean success = false;

    @Override
    public void onDetach() {
        super.onDetach();
        if (handler != null) {
            // Dropping queued messages stops the delayed login launch (1) and the delayed close
            // (4) from running after the fragment is detached.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bind_phone, container, false);
        v.findViewById(R.id.bind_phone_confirm).setOnClickListener(this);
        correctNumberText = v.findViewById(R.id.bind_correct_number);
        phoneText = v.findViewById(R.id.my_phone);
        // An empty string means no phone is bound; length() is called on this value below, so this
        // path relies on getPhone not returning null.
        String phone = AccountManager.peekInstance().getPhone();
        updatePhoneText(phone);

        // 1: start login, 2: bind succeeded, 3: bind failed, 4: close the activity
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages can arrive after the fragment has lost its activity, and every case
                // needs it for intents, toasts or strings.
                if (getActivity() == null) {
                    return;
                }
                switch (msg.what) {
                    case 1:
                        startActivityForResult(AccountKitHelper.createLoginIntent(getActivity()), 188);
                        break;
                    case 2:
                        updatePhoneText(AccountManager.peekInstance().getPhone());
                        Toast.makeText(getActivity(), getString(R.string.reset_phone_succ), Toast.LENGTH_SHORT).show();
                        // The one-second delay leaves the success toast visible before message 4
                        // closes the activity.
                        handler.sendEmptyMessageDelayed(4, 1000);
                        break;
                    case 3:
                        updatePhoneText(AccountManager.peekInstance().getPhone());
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                        // A failure dismisses the loading dialog here; after a success the dialog
                        // stays until finishWithResult dismisses it.
                        DialogHelper.dismissDialog(progressDialog);
                        progressDialog = null;
                        break;
                    case 4:
                        finishWithResult("", 0);
                        break;
                    default:
                        break;
                }
            }
        };

        // With no bound phone, first-time mode starts and the login screen is posted to open 300
        // ms later.
        if (phone.length() == 0) {
            firstTime = true;
            success = false;
            handler.sendEmptyMessageDelayed(1, 300);
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the addListener call made in onSuccess, so AccountManager no longer calls onEvent
        // on this fragment.
        AccountManager.peekInstance().removeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (isDetached()) {
            return;
        }
        // 188 is the code used by both login launches, in message 1 and in onClick; other results
        // are ignored.
        if (requestCode == 188) {
            AccountKitHelper.handleLoginResult(intent, this);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.bind_phone_confirm:
                success = false;
                // Clears success so the outcome of an earlier bind is not carried into this
                // attempt.
                startActivityForResult(AccountKitHelper.createLoginIntent(getActivity()), 188);
                break;

        }
    }

    /**
     * Fills both labels from format strings, using the phone or, when it is empty, the placeholder
     * strings; it returns early without an activity because getString needs one.
     */
    protected void updatePhoneText(String phone) {
        if (getActivity() == null) {
            return;
        }
        if (phone.length() > 0) {
            phoneText.setText(String.format(getString(R.string.my_phone), phone));
            correctNumberText.setText(String.format(getString(R.string.bind_correct_number), phone));
        } else {
            phoneText.setText(getString(R.string.my_phone_empty));
            correctNumberText.setText(String.format(getString(R.string.bind_correct_number), getString(R.string.your_phone_number)));
        }
    }

    @Override
    public void onError(int code, String message) {
        // In first-time mode a login error ends the activity, with the error code and message as
        // its result; otherwise only a non-empty message is toasted and the screen stays open.
        if (firstTime) {
            finishWithResult(message, code);
        } else {
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSuccess(String phone) {
        if (getActivity() == null) {
            return;
        }
        // A null phone, or one of 8 characters or fewer, is dropped without a dialog or a bind
        // request.
        if (phone != null && phone.length() > 8) {
            updatePhoneText(phone);
            // Registered before the bind request so the reply reaches onEvent; accepts admits only
            // caller tag 0.
            AccountManager.peekInstance().addListener(this);
            errorMessage = "";
            // This dialog stays until message 3 or finishWithResult dismisses it.
            progressDialog = DialogHelper.showLoadingDialog(getActivity());
            AccountManager.peekInstance().bindPhoneDefault(phone);
        }
    }

    @Override
    public void onEvent(int requestCode, int resultCode, Bundle params) {
        // Request code 4 is the bind reply; other events that pass accepts are ignored.
        if (requestCode == 4) {
            if (resultCode == 0) {
                success = true;
                // The newly bound phone becomes the caller number of the existing CallEngine
                // instance.
                CallEngine.getExistingInstance().setCallerNumber(AccountManager.peekInstance().getPhone());
            }
            if (firstTime) {
                // First-time mode finishes directly from this callback, with an empty message on
                // success. Otherwise the outcome is posted to the handler as message 2 or 3.
                finishWithResult(resultCode == 0 ? "" : params.getString("message", ""), resultCode);
            } else {
                if (resultCode == 0) {
                    handler.sendEmptyMessage(2);
                } else {
                    errorMessage = params.getString("message", "");
                    handler.sendEmptyMessage(3);
                }
            }
        }
    }

    @Override
    public boolean accepts(int requestCode, int callerTag) {
        // The second argument is the caller tag (0 for bindPhoneDefault), not the result code, so
        // failures arrive too; onEvent then filters for request code 4.
        return callerTag == 0;
    }

    /**
     * Closes the loading dialog, sends the first-time flag, the success flag and a never-null
     * message back to MainActivity, then closes the activity.
     */
    protected void finishWithResult(String message, int resultCode) {
        Activity act = getActivity();
        if (act == null) {
            return;
        }
        DialogHelper.dismissDialog(progressDialog);
        progressDialog = null;
        // The intent goes only to setResult, together with the result code unchanged.
        Intent data = new Intent(act, MainActivity.class);
        data.putExtra("first", firstTime);
        data.putExtra("success", success);
        if (TextUtils.isEmpty(message)) {
            data.putExtra("message", "");
        } else {
            data.putExtra("message", message);
        }
        act.setResult(resultCode, data);
        act.finish();
    }

    /**
     * Closes with result code 0 and an empty message; the success and first-time flags are sent as
     * they currently stand.
     */
    public void cancelBinding() {
        finishWithResult("", 0);
    }
}
