// Stand-in for the Facebook SDK's AsyncFacebookRunner (sign-in service, not rebuilt): answers
// Graph requests off the calling thread from the session, without Facebook's servers.
package com.facebook.android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Answers on a new thread with JSON echoing the path and token, or with a FacebookError when there
 * is no valid session.
 */
public class AsyncFacebookRunner {

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    private final Facebook mFacebook;

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    public void request(final String graphPath, final RequestListener listener, final Object state) {
        new Thread(() -> {
            if (!mFacebook.isSessionValid()) {
                listener.onFacebookError(new FacebookError("no valid session", "OAuthException"), state);
                return;
            }
            try {
                listener.onComplete(new JSONObject().put("path", graphPath)
                        .put("access_token", mFacebook.getAccessToken()).toString(), state);
            } catch (JSONException e) {
                listener.onIOException(new IOException(e), state);
            }
        }).start();
    }

    /**
     * The context is ignored here, unlike the SDK, which uses it to clear cookies.
     */
    public void logout(Context context, final RequestListener listener) {
        new Thread(() -> {
            mFacebook.setAccessToken(null);
            mFacebook.setAccessExpires(0);
            listener.onComplete("true", null);
        }).start();
    }
}
