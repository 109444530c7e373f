package com.synevan.sipsdk.call;

/**
 * Interface nhận các sự kiện cuộc gọi SIP và chuyển tiếp tới listener.
 */
public interface CallControl {
    void onConnected();

    void onCallRinging(String callId);

    void onCallEnded(int code);

    void onIncomingCall(String callId, boolean incoming);

    void onIncomingCallFailed(int code);

    void onCallFailed(int code);

    void onCallStatus(int status);
}
