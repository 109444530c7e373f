// Stand-in for Facebook AccountKit AccountKitCallback: the answer to an account request.
package com.facebook.accountkit;

public interface AccountKitCallback<T> {
    void onSuccess(T result);

    void onError(AccountKitError error);
}
