/*
 * Hosts the game as an Android activity: it loads the native libraries, shows the GL surface,
 * starts OpenFeint and carries out string commands that arrive through the static onBlaCommand.
 * Leaderboard, dashboard, vibrate and exit commands run directly on the calling thread. Facebook
 * commands are wrapped in FBLoginMessage, FBRequestMessage or FBDialogMessage objects and posted
 * to the static handler, which calls the matching private Facebook method on the thread that ran
 * onCreate. Those methods share one Facebook session and a token saved in the activity's
 * preferences, and they report results through the onFacebook success and failure callbacks, so
 * onCreate must run before any Facebook command is sent.
 */
package com.dalrotor.funnyfish;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrotor.lib.Cocos2dxActivity;
import com.dalrotor.lib.Cocos2dxGLSurfaceView;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.R;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class TiredBirds extends Cocos2dxActivity{

	/**
	 * Runs once, when the class is initialized, so all three libraries are loaded before onCreate
	 * or any native call.
	 */
	static
	{
		System.loadLibrary("box2d");
		System.loadLibrary("lua");
		System.loadLibrary("game");
	}

    /**
     * These values travel in msg.what and pick the branch in handleMessage, so each must stay
     * distinct.
     */
    private static final int HANDLER_FB_CONNECT = 1;
    private static final int HANDLER_FB_REQUEST = 2;
    private static final int HANDLER_FB_LOGOUT = 3;
    private static final int HANDLER_FB_DIALOG = 4;
    
    /**
     * This one session object is used directly by connect and dialog, and through mAsyncRunner by
     * request and logout, so a token restored or granted in FacebookConnect serves all of them.
     */
    private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    private AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
    /**
     * Assigned only in FacebookConnect and read later by its authorize listener, which runs after
     * that assignment.
     */
    private SharedPreferences mPrefs;
    private static Handler handler = null; // passes Facebook commands to the UI thread
    private Cocos2dxGLSurfaceView mGLView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String packageName = getApplication().getPackageName();
        super.setPackageName(packageName);
		setContentView(R.layout.game_demo);
		mGLView = findViewById(R.id.game_gl_surfaceview);
		// Posting defers the size reads until the view has been laid out; reading getHeight or
		// getWidth here in onCreate would still give 0.
		mGLView.post(new Runnable()
		{
		    public void run()
		    {
		        screenHeight = mGLView.getHeight();
		        screenWidth = mGLView.getWidth();
		    }
		});

		// Static so that the static onBlaCommand can reach it, and built again on each onCreate, on
		// the thread running it, so messages run there and call the current activity.
		handler = new Handler() {
			// Each case casts msg.obj to the type that onBlaCommand stores for that code, so the
			// two places must stay paired or the cast throws ClassCastException; the logout
			// message carries no obj.
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case HANDLER_FB_CONNECT:
				    FacebookConnect(((FBLoginMessage)msg.obj).permissions);
					break;
				
				case HANDLER_FB_REQUEST:
                        FacebookRequest(((FBRequestMessage)msg.obj).reqId, ((FBRequestMessage)msg.obj).request);
				    break;
				    
				case HANDLER_FB_LOGOUT:
				    FacebookLogout();
                        break;
                        
				case HANDLER_FB_DIALOG:
				    FacebookDialog(((FBDialogMessage)msg.obj).reqId, ((FBDialogMessage)msg.obj).request, ((FBDialogMessage)msg.obj).params);
                        break;
				}
			}
		};
		initOpenFeint(this);
	}

	/** Both versions' activities use the same OpenFeint settings. */
	public static void initOpenFeint(Context context)
	{
		// The only extra setting passed is the cloud storage compression strategy; the other
		// values go in as constructor arguments.
		Map<String, Object> openFeintSettings = new HashMap<String, Object>();
        openFeintSettings.put("SettingCloudStorageCompressionStrategy", "CloudStorageCompressionStrategyDefault");
		OpenFeintSettings settings = new OpenFeintSettings("Funny Fish", 
              "YOUR_OPENFEINT_PRODUCT_KEY", "YOUR_OPENFEINT_PRODUCT_SECRET", "YOUR_OPENFEINT_APP_ID", openFeintSettings);
	        
        // The delegate overrides nothing, so no OpenFeint events reach this code.
        OpenFeint.initialize(context, settings, new OpenFeintDelegate() {});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The GL surface is paused and resumed together with the activity, so its rendering stops
		// while the activity is in the background.
		mGLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
	}
	
	/**
	 * Submission is asynchronous and the caller gets nothing back; success or failure is only
	 * logged.
	 */
	public static void SubmitScore(String leaderboard, int score)
	{
		Log.d("debug info", "SubmitScore(" + score + ") on " + leaderboard);
		Score s = new Score(score);
        Leaderboard l = new Leaderboard(leaderboard);
        
        s.submitTo(l, new Score.SubmitToCB() {
            
            @Override
            public void onSuccess(boolean newHighScore) {
                Log.d("debug info", "Leaderboard submit score: success!");
            }
            
            @Override
            public void onFailure(String exceptionMessage) {
                Log.d("debug info", "Leaderboard submit score: fail.");
            }
        });
	}
	
	private void FacebookConnect(String[] permissions)
    {   
        // restore a saved session before asking for authorization
        mPrefs = getPreferences(MODE_PRIVATE);
        // The defaults null and 0 mean nothing was saved, so each stored value is restored only
        // when it is present.
        String access_token = mPrefs.getString("access_token",
                null);
        long expires = mPrefs.getLong("access_expires", 0);
        if (access_token != null) {
            facebook.setAccessToken(access_token);
        }
        if (expires != 0) {
            facebook.setAccessExpires(expires);
        }

        // With a valid restored session no dialog is shown and success is reported at once with
        // the current token and expiry.
        if (!facebook.isSessionValid()) {
            // The authorization result comes back through onActivityResult, which must pass it to
            // authorizeCallback before this listener fires.
            facebook.authorize(this, permissions,
                    new Facebook.DialogListener() {
                        public void onComplete(Bundle values) {
                            // Saving the new token and expiry lets the next connect restore them
                            // and skip the dialog.
                            SharedPreferences.Editor editor = mPrefs.edit();
                            editor.putString("access_token",
                                    facebook.getAccessToken());
                            editor.putLong("access_expires",
                                    facebook.getAccessExpires());
                            editor.commit();
                            
                            onFacebookLoginSuccess(facebook.getAccessToken(), facebook.getAccessExpires());
                        }

                        // Each failure path reports the name of the callback that fired as its
                        // reason string.
                        public void onFacebookError(FacebookError error) {
                            onFacebookLoginFailed("onFacebookError");
                        }

                        public void onError(DialogError e) {
                            onFacebookLoginFailed("onError");
                        }

                        public void onCancel() {
                            onFacebookLoginFailed("onCancel");
                        }
                    });
        }
        else
        {
            onFacebookLoginSuccess(facebook.getAccessToken(), facebook.getAccessExpires());
        }
    }
	
	/**
	 * reqId is final so the anonymous listener can capture it; every outcome reports only this id,
	 * and the returned values are dropped.
	 */
	private void FacebookDialog(final String reqId, String request, Bundle params)
	{
	    facebook.dialog(this, request, params, new Facebook.DialogListener() {
            
            public void onComplete(Bundle values) {
                onFacebookDialogSuccess(reqId);
            }
            
            public void onFacebookError(FacebookError e) {
                onFacebookDialogFailed(reqId);                
            }
            
            public void onError(DialogError e) {
                onFacebookDialogFailed(reqId);                
            }
            
            public void onCancel() {
                onFacebookDialogFailed(reqId);                
            }
        });
	}
	
	private void FacebookRequest(String reqId, String request)
	{ 
        // reqId is passed as the state object, so each callback receives it back and casts it to
        // String to say which request finished.
        mAsyncRunner.request(request, new AsyncFacebookRunner.RequestListener() {
            
            public void onMalformedURLException(MalformedURLException e, Object state) {
                onFacebookRequestFailed((String)state, "onMalformedURLException");
            }
            
            public void onIOException(IOException e, Object state) {
                onFacebookRequestFailed((String)state, "onIOException");
            }
            
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
                onFacebookRequestFailed((String)state, "onFileNotFoundException");
            }
            
            public void onFacebookError(FacebookError e, Object state) {
                onFacebookRequestFailed((String)state, "onFacebookError");    
            }
            
            public void onComplete(String response, Object state) {
                
                Log.d("debug info", (String)state);
                Log.d("debug info", response);
                
                onFacebookRequestSuccess((String)state, response);
            }
        }, reqId);
	}
	
	private void FacebookLogout()
	{
	    // Only onComplete clears the saved token; on any failure the stored token stays and the
	    // next connect restores it.
	    mAsyncRunner.logout(this, new AsyncFacebookRunner.RequestListener() {
            
            public void onMalformedURLException(MalformedURLException e, Object state) {
                onFacebookLogoutFailed("onMalformedURLException");
            }
            
            public void onIOException(IOException e, Object state) {
                onFacebookLogoutFailed("onIOException");
            }
            
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
                onFacebookLogoutFailed("onFileNotFoundException");
            }
            
            public void onFacebookError(FacebookError e, Object state) {
                onFacebookLogoutFailed("onFacebookError");
            }
            
            public void onComplete(String response, Object state) {
                // The token is invalid now, so the next connect must not restore it.
                getPreferences(MODE_PRIVATE).edit().remove("access_token").remove("access_expires").commit();
                onFacebookLogoutSuccess();
            }
        });
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebook.authorizeCallback(requestCode, resultCode, data);
    }

	/**
	 * command[0] names the action and the following elements are its arguments, whose positions
	 * differ per action; unmatched names do nothing. The method is static so it can be called
	 * without an activity reference, which is why Facebook work goes through the static handler.
	 */
	public static void onBlaCommand(String[] command) {

		if (command[0].equals("exit")) {
			// Killing the process ends it at once, without onPause or any other lifecycle
			// callback.
			android.os.Process.killProcess(android.os.Process.myPid());
		} else if (command[0].equals("viewranking")) {
			Dashboard.open();
		} else if (command[0].equals("changemoney")) {
			// command[1] must hold a decimal integer, or parseInt throws NumberFormatException;
			// for example {"changemoney", "250"} submits 250 to leaderboard "1001606".
			SubmitScore("1001606", Integer.parseInt(command[1]));
		} else if (command[0].equals("changemission")) {
			SubmitScore("1001626", Integer.parseInt(command[1]));
		} else if (command[0].equals("changewr")) {
			SubmitScore("1001616", Integer.parseInt(command[1]));
		} else if (command[0].equals("changescore")) {
			SubmitScore("1001586", Integer.parseInt(command[1]));
		} else if (command[0].equals("vibrate")) {
			vibrate(300);
		} else if (command[0].equals("fblogin")) {
		    // Permissions arrive colon-separated in command[3]; "a:b:c" becomes three permissions.
		    // command[1] and command[2] are not read for this action.
		    String[] perm = command[3].split(":");
		    Message msg = new Message();
            msg.what = HANDLER_FB_CONNECT;
            msg.obj = new FBLoginMessage(perm);
            handler.sendMessage(msg);
        } else if (command[0].equals("fbrequest")) {
            Message msg = new Message();
            msg.what = HANDLER_FB_REQUEST;
            // command[1] is the request id returned with the result, and command[2] is the request
            // path handed to mAsyncRunner.
            msg.obj = new FBRequestMessage(command[1], command[2]);
            handler.sendMessage(msg);
        } else if (command[0].equals("fbfeed")) {
            // A feed command needs at least seven elements: command[1] is the request id, and
            // command[2] to command[6] fill the to, picture, name, description and link parameters
            // in that order.
            Bundle params = new Bundle();
            params.putString("to", command[2]);
            params.putString("picture",command[3]);
            params.putString("name", command[4]);
            params.putString("description", command[5]);
            params.putString("link", command[6]);
            
            Message msg = new Message();
            msg.what = HANDLER_FB_DIALOG;
            msg.obj = new FBDialogMessage(command[1], "feed", params);
            handler.sendMessage(msg);
        } else if (command[0].equals("fblogout")) {
            // Logout needs no arguments, so this message has no obj and handleMessage reads none.
            Message msg = new Message();
            msg.what = HANDLER_FB_LOGOUT;
            handler.sendMessage(msg);
        }
	}
}
