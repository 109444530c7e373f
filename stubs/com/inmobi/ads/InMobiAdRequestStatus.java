// Stand-in for InMobi SDK InMobiAdRequestStatus: why a load failed.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    private final StatusCode statusCode;

    InMobiAdRequestStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public enum StatusCode {
        /** A load was asked for while one is pending or an ad is ready. */
        EARLY_REFRESH_REQUEST
    }
}
