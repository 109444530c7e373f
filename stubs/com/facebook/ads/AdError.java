// Stand-in for Facebook Audience Network AdError: why a load failed.
package com.facebook.ads;

public class AdError {
    final int errorCode;
    final String errorMessage;

    AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
