// Stand-in for the Facebook SDK's FacebookError (sign-in service, not rebuilt).
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private final String mErrorType;

    public FacebookError(String message, String errorType) {
        super(message);
        mErrorType = errorType;
    }

    public String getErrorType() {
        return mErrorType;
    }
}
