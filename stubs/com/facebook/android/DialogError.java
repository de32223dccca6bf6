// Stand-in for the Facebook SDK's DialogError (sign-in service, not rebuilt).
package com.facebook.android;

public class DialogError extends Exception {
    public DialogError(String message) {
        super(message);
    }
}
