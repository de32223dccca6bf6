// Stand-in for the Facebook SDK's Facebook session (sign-in service, not rebuilt): keeps the
// session, opens Facebook's login screen for a result and answers dialogs from the session.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Login results come back through authorizeCallback, which answers the listener that authorize
 * stored at most once.
 */
public class Facebook {
    public static final String LOGIN_ACTION = "com.facebook.android.LOGIN";
    static final int AUTHORIZE_REQUEST = 32665;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String mAppId;
    private String mAccessToken;
    private long mAccessExpires;
    private DialogListener mAuthListener;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public boolean isSessionValid() {
        return mAccessToken != null
                && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    /**
     * Always starts the LOGIN_ACTION activity, whereas the SDK first tries single sign-on through
     * the Facebook app and falls back to a web dialog.
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        mAuthListener = listener;
        activity.startActivityForResult(new Intent(LOGIN_ACTION).putExtra("client_id", mAppId)
                .putExtra("scope", String.join(",", permissions)), AUTHORIZE_REQUEST);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != AUTHORIZE_REQUEST || mAuthListener == null) {
            return;
        }
        DialogListener listener = mAuthListener;
        mAuthListener = null;
        String error = data == null ? null : data.getStringExtra("error");
        if (error != null) {
            if (resultCode == Activity.RESULT_OK) {
                listener.onFacebookError(new FacebookError(error, data.getStringExtra("error_type")));
            } else {
                listener.onError(new DialogError(error));
            }
        } else if (resultCode == Activity.RESULT_OK && data != null
                && data.getStringExtra("access_token") != null) {
            String expiresIn = data.getStringExtra("expires_in");
            setAccessToken(data.getStringExtra("access_token"));
            setAccessExpires(expiresIn == null || expiresIn.equals("0") ? 0
                    : System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
            listener.onComplete(data.getExtras());
        } else {
            listener.onCancel();
        }
    }

    /**
     * Answers at once with params plus the action and shows nothing, whereas the SDK shows a web
     * dialog.
     */
    public void dialog(Context context, String action, Bundle params, DialogListener listener) {
        if (!isSessionValid()) {
            listener.onFacebookError(new FacebookError("no valid session for " + action, "OAuthException"));
            return;
        }
        Bundle values = new Bundle(params);
        values.putString("action", action);
        listener.onComplete(values);
    }
}
