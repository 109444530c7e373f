// Stand-in for Facebook AccountKit AccountKit: the current account is the phone number last
// confirmed in ui.AccountKitActivity; answers on the main looper.
package com.facebook.accountkit;

import android.os.Handler;
import android.os.Looper;

public class AccountKit {
    private static PhoneNumber current;

    /** Signs in with the number confirmed by ui.AccountKitActivity. */
    public static void logIn(PhoneNumber phoneNumber) {
        current = phoneNumber;
    }

    public static void getCurrentAccount(final AccountKitCallback<Account> callback) {
        final PhoneNumber phone = current;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (phone != null) {
                    callback.onSuccess(new Account(phone));
                } else {
                    callback.onError(new AccountKitError(AccountKitError.Type.NO_ACCOUNT));
                }
            }
        });
    }
}
