package me.freecall.callindia.history;

/**
 * One finished call, as CalloutActivity writes it into CallHistory.
 */
public class CallRecord {
    public String uid;
    public String phoneNumber;
    public int endState;
    public int endCode;
    /** Connected time in milliseconds, 0 when the call was never answered. */
    public int callTime;
    public long startTime;
    public String countryCode;
    public String countryName;
}
