// Stand-in for Facebook AccountKit AccountKitError: a failed sign-in or account request.
package com.facebook.accountkit;

public class AccountKitError {
    private final Type type;

    public AccountKitError(Type type) {
        this.type = type;
    }

    public Type getErrorType() {
        return type;
    }

    public enum Type {
        /**
         * Only this one type exists here, while AccountKit's error type enum defines many more.
         */
        NO_ACCOUNT(1, "No phone number has been confirmed");

        private final int code;
        private final String message;

        Type(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
