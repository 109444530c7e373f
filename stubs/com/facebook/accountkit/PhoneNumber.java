// Stand-in for Facebook AccountKit PhoneNumber: a confirmed number, written "+<cc><number>".
package com.facebook.accountkit;

public class PhoneNumber {
    private final String countryCode;
    private final String number;

    public PhoneNumber(String countryCode, String number) {
        this.countryCode = countryCode;
        this.number = number;
    }

    @Override
    public String toString() {
        return "+" + countryCode + number;
    }
}
