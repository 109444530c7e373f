/*
 * Runs phone-number login through Account Kit. createLoginIntent builds the activity intent for
 * phone login with a token response, and handleLoginResult turns the returned intent into one
 * callback. Failure codes are -3 when there is no result intent, -1 on cancel, -2 when the account
 * has no phone number, and otherwise the SDK's own code. An empty message falls back to the
 * default string resource. On success the number comes from the getCurrentAccount callback, so it
 * may arrive after handleLoginResult has returned.
 */
package me.freecall.callindia.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;

import me.freecall.callgermany.R;
import me.freecall.callindia.CallIndiaApplication;

public class AccountKitHelper {
  public interface LoginCallback {
    void onSuccess(String phone);
    void onError(int errCode, String errData);
  }

  public static Intent createLoginIntent(Context ctx) {
    Intent intent = new Intent(ctx, AccountKitActivity.class);
    AccountKitConfiguration.AccountKitConfigurationBuilder conf = new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
    intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, conf.build());
    return intent;
  }

  public static void handleLoginResult(Intent data, final LoginCallback callback) {
    // A cancel leaves errText empty, so the fallback step fills it in; a cancel therefore reaches
    // the callback as (-1, default message).
    String errText = "";
    if (data == null) {
      if (callback != null) {
        callback.onError(-3, CallIndiaApplication.getAppContext().getString(R.string.fb_error_default));
      }
      return;
    }


    final AccountKitLoginResult lr = data.getParcelableExtra("account_kit_log_in_result");
    boolean loginOK = false;
    int errCode = 0;

    // The error is checked before cancellation, so a result that carries both is reported with the
    // SDK's error code.
    if (lr.getError() != null) {
      String msg = lr.getError().getErrorType().getMessage();
      errCode = lr.getError().getErrorType().getCode();
      errText = msg;
    }
    else if (lr.wasCancelled()) {
      errCode = -1;
    }
    else {
      loginOK = true;
    }

    if (!loginOK) {
      if (TextUtils.isEmpty(errText)) errText = CallIndiaApplication.resolveString(R.string.fb_error_default);
    }


    // Every path checks callback for null, so a null callback makes the outcome silently dropped.
    if (loginOK) {
      // FB AccountKit der Nummer holen
      AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
        @Override
        public void onSuccess(Account account) {
          PhoneNumber phoneNumber = account.getPhoneNumber();
          if (phoneNumber != null) {
            String phoneNumberString = phoneNumber.toString();
            if (callback != null) callback.onSuccess(phoneNumberString);
          } else {
            if (callback != null) callback.onError(-2, CallIndiaApplication.resolveString(R.string.fb_error_phone_empty));
          }
        }

        @Override
        public void onError(AccountKitError accountKitError) {
          // This errText is local and shadows the outer one; the SDK code is passed through
          // unchanged.
          if (callback != null) {
            AccountKitError.Type err = accountKitError.getErrorType();
            String errText = err.getMessage();
            if (TextUtils.isEmpty(errText)) errText = CallIndiaApplication.resolveString(R.string.fb_error_default);
            callback.onError(err.getCode(), errText);
          }
        }
      });
    }
    else {
      if (callback != null) callback.onError(errCode, errText);
    }
  }

}
