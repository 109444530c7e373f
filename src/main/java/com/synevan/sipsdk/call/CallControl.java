package com.synevan.sipsdk.call;

/**
 * Interface nhận các sự kiện cuộc gọi SIP và chuyển tiếp tới listener.
 */
public interface CallControl {
    void onConnected();

    void onAccountChanged(String state);

    void onCallEvent(int err);

    void onRegistration(String err, boolean to);

    void onMediaState(int e);

    void onRinging(int e);

    void onSignal(int e);
}
