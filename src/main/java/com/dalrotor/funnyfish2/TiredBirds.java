/*
 * Hosts the native game renderer in an activity and bridges the game's commands to platform
 * services. handlerBlaCommand dispatches on the first token to leaderboards, vibration, Facebook
 * login, dialogs, requests and logout, in-app purchases, delayed notifications and URL opening.
 * Outcomes return to the game through callbacks such as onFacebookLoginSuccess, onBuyItem and
 * onBuyItemCancel. A purchase first queries the inventory, then either consumes an owned copy or
 * launches the purchase flow and consumes on success. Facebook tokens are kept in this activity's
 * private preferences across launches.
 */
package com.dalrotor.funnyfish2;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.dalrotor.funnyfish2.util.IabHelper;
import com.dalrotor.funnyfish2.util.IabResult;
import com.dalrotor.funnyfish2.util.Inventory;
import com.dalrotor.funnyfish2.util.Purchase;
import com.dalrotor.lib.Cocos2dxActivity;
import com.dalrotor.lib.Cocos2dxGLSurfaceView;
import com.dalrotor.lib.Cocos2dxRenderer;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.openfeint.api.ui.Dashboard;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class TiredBirds extends Cocos2dxActivity {

	/**
	 * msec is a delay from now, not an absolute time, and it is boxed into the Long that setAlarm
	 * takes. Any alarm still pending is replaced.
	 */
	protected void onAlarm(long msec, String msg) {
		Log.d(TAG, "onAlarm: " + msg);
		notificationSender.setAlarm(msec, msg);
	}

	private Cocos2dxGLSurfaceView mGLView;
	/**
	 * Private preferences of this activity, holding the saved Facebook token and its expiry.
	 */
	private SharedPreferences mPrefs;

	static {
		// Loaded once, when the class initializes, before any native call the activity makes.
		System.loadLibrary("box2d");
		System.loadLibrary("lua");
		System.loadLibrary("game");
	}

	private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	/**
	 * The runner wraps this same client, so a logout through it affects the session that
	 * FacebookConnect checks.
	 */
	private AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);

	private boolean detectOpenGLES20() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		return (info.reqGlEsVersion >= 0x20000);
	}

	private NotificationSender notificationSender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "onCreate app");
		// Assigned before super.onCreate, so the value is already in place while the base class's
		// onCreate runs.
		hasStatusBar = false;

		super.onCreate(savedInstanceState);

		// With glver at 11, the version-2 branch below is skipped and the view keeps its default
		// EGL client version.
		glver = 11;

		mPrefs = getPreferences(Context.MODE_PRIVATE);

		String packageName = getApplication().getPackageName();
		super.setPackageName(packageName);

		

		FrameLayout framelayout = new FrameLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);

		mGLView = new Cocos2dxGLSurfaceView(this);

		framelayout.addView(mGLView, params);
		
		if (glver >= 20)

		{
			mGLView.setEGLContextClientVersion(2);
		}

		mGLView.setCocos2dxRenderer(new Cocos2dxRenderer());
		setContentView(framelayout);

		
		String p = getApplication().getPackageName();
		super.setPackageName(p);
		
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				// Success needs no further step here, because purchases begin only when the game
				// sends a buy command.
				if (!result.isSuccess()) {
					complain("Problem setting up in-app billing: " + result);
					return;
				}
			}
		});
		
		 
		 // The application context outlives this activity, so the alarms the sender schedules are
		 // not tied to this activity instance.
		 notificationSender = new NotificationSender(getApplicationContext());
		 // Leaderboard setup is delegated to a different class with the same simple name in the
		 // funnyfish package, hence the fully qualified name.
		 com.dalrotor.funnyfish.TiredBirds.initOpenFeint(this);


	}

	protected void onBilling(String sku)

	{

		Log.d(TAG, "onBilling: " + sku);
		setWaitScreen(true);
		// The listeners read mSKU later, so only one purchase can be in flight; a second buy
		// before completion overwrites it.
		mSKU = sku;
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}

	private static final String TAG = "debug info";

	// request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// The helper object

	IabHelper mHelper;

	// SKU of the purchase currently in progress
	String mSKU = "";

	/**
	 * Only writes to the log; the user sees nothing.
	 */
	private void complain(String message) {
		Log.e(TAG, "**** Error: " + message);
	}

	private void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	// Listener that's called when we finish querying the items and subscriptions
	// we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				
				complain("Failed to query inventory: " + result);
				// On each path shown, a buy ends in exactly one of onBuyItem or onBuyItemCancel,
				// letting the game leave its waiting state.
				onBuyItemCancel(mSKU);
				
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// An already owned item is consumed first; otherwise the purchase flow starts
			if (inventory.hasPurchase(mSKU)) {
				Log.d(TAG, "We have gas. Consuming it.");
				// An owned consumable cannot be bought again until it is consumed, and consuming
				// it here also delivers it to the game through mConsumeFinishedListener.
				mHelper.consumeAsync(inventory.getPurchase(mSKU),
						mConsumeFinishedListener);
				return;
			} else {
				
				
				// The result arrives through onActivityResult, which hands it to
				// mHelper.handleActivityResult under RC_REQUEST.
				mHelper.launchPurchaseFlow(TiredBirds.this, mSKU, RC_REQUEST,
						mPurchaseFinishedListener);
				// The wait screen is cleared as soon as the purchase UI opens, before any result
				// arrives.
				setWaitScreen(false);
				Log.d(TAG, "Initial inventory query finished; enabling main UI.");
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				onBuyItemCancel(mSKU);
				setWaitScreen(false);
				return;
			}
			

			Log.d(TAG, "Purchase successful.");
			// Every successful purchase is consumed at once, so each item can be bought
			// repeatedly.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			setWaitScreen(false);
			
		}
	};

	/**
	 * The body is empty, so each setWaitScreen call has no effect.
	 */
	void setWaitScreen(boolean set) {

	}

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			if (result.isSuccess()) {
				// successfully consumed, so the item is handed to the game
				Log.d(TAG, "Consumption successful. Provisioning.");
				// The SKU comes from the consumed purchase rather than mSKU, so the game receives
				// what was actually consumed.
				onBuyItem(purchase.getSku());
			} else {
				complain("Error while consuming: " + result);
				onBuyItemCancel(mSKU);
			}
			setWaitScreen(false);
			Log.d(TAG, "End consumption flow.");
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The GL view pauses and resumes together with the activity, so rendering stops while the
		// activity is hidden.
		mGLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the billing helper created in onCreate.
		mHelper.dispose();
	}

	/**
	 * Static forwarder to the funnyfish leaderboard code, so it needs no activity instance.
	 */
	public static void SubmitScore(String leaderboard,int score)

	{

		 com.dalrotor.funnyfish.TiredBirds.SubmitScore(leaderboard, score);

	}

	/**
	 * accessToken must not be null. fblogin passes an empty default when no token is given. The
	 * saved token is reused only if forceAuth is false, it equals accessToken and the session is
	 * still valid; otherwise authorize runs.
	 */
	private void FacebookConnect(boolean forceAuth, String appid,
			String[] permissions, final String accessToken) {

		// The stored session is loaded into the client first, so isSessionValid below reflects a
		// token saved by an earlier login.
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);
		if (access_token != null) {
			
			facebook.setAccessToken(access_token);
		}
		if (expires != 0) {
			
			facebook.setAccessExpires(expires);
		}

		// Suppose the game holds token abc while the preferences hold xyz. The strings differ, so
		// authorize runs even though the stored session is still valid.
		if (!forceAuth && accessToken.equals(access_token)&&facebook.isSessionValid() ) {
			
			Log.d(TAG,"onFacebookLoginSuccess");
			onFacebookLoginSuccess(facebook.getAccessToken(),
					facebook.getAccessExpires());
		} else {
			Log.d(TAG,"!facebook.isSessionValid");
			// The login result comes back through onActivityResult, which calls authorizeCallback.
			facebook.authorize(this, permissions, new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					
					
					Log.d(TAG," facebook.onComplete");
					// Saving both values lets the next connect reuse the session without a dialog,
					// as long as the game passes the same token.
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("access_token", facebook.getAccessToken());
					editor.putLong("access_expires",
							facebook.getAccessExpires());
					editor.commit();
					Log.d(TAG,"access_expires:"+facebook.getAccessExpires() );
					onFacebookLoginSuccess(facebook.getAccessToken(),
							facebook.getAccessExpires());
				}

				@Override
				public void onFacebookError(FacebookError error) {
					Log.d(TAG," facebook.onFacebookError"+error.getErrorType()); 
					onFacebookLoginFailed("onFacebookError");
				}

				@Override
				public void onError(DialogError e) {
					Log.d(TAG," facebook.onError"); 
					onFacebookLoginFailed("onError");
				}

				@Override
				public void onCancel() {
					Log.d(TAG," facebook.onCancel");
					onFacebookLoginFailed("onCancel");
				}

			});

		}

	}

	private void FacebookDialog(final String reqId, String request,
			Bundle params) {
		// reqId is echoed back in every outcome, letting the game match the reply to its request.
		// A Facebook error, a dialog error and a cancel are all reported alike as failure.
		facebook.dialog(this, request, params, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				onFacebookDialogSuccess(reqId);
			}

			@Override
			public void onFacebookError(FacebookError e) {
				onFacebookDialogFailed(reqId);
			}

			@Override
			public void onError(DialogError e) {
				onFacebookDialogFailed(reqId);
			}

			@Override
			public void onCancel() {
				onFacebookDialogFailed(reqId);
			}

		});

	}

	private void FacebookRequest(final String reqId, String request) {
		// reqId travels as the request's state object, and each callback casts state back to
		// String to say which request finished.
		mAsyncRunner.request(request, new AsyncFacebookRunner.RequestListener() {

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				onFacebookRequestFailed((String) state,
						"onMalformedURLException");
			}

			@Override
			public void onIOException(IOException e, Object state) {
				onFacebookRequestFailed((String) state, "onIOException");
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				onFacebookRequestFailed((String) state,
						"onFileNotFoundException");
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				onFacebookRequestFailed((String) state, "onFacebookError");
			}

			@Override
			public void onComplete(String response, Object state) {
				
				Log.d(TAG,(String) state);
				Log.d(TAG,response);
				onFacebookRequestSuccess((String) state, response);
			}

		}, reqId);

	}

	private void FacebookLogout() {

		// Logout passes no state, so its callbacks report only the outcome and the name of the
		// failure.
		mAsyncRunner.logout(this, new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				onFacebookLogoutFailed("onMalformedURLException");
			}

			@Override
			public void onIOException(IOException e, Object state) {
				onFacebookLogoutFailed("onIOException");
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				onFacebookLogoutFailed("onFileNotFoundException");
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				onFacebookLogoutFailed("onFacebookError");
			}

			@Override
			public void onComplete(String response, Object state) {
				// The token is invalid now, so the next connect must not reuse it.
				mPrefs.edit().remove("access_token").remove("access_expires").commit();
				onFacebookLogoutSuccess();
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing results are taken by mHelper. Anything else goes to the base class and then to
		// the Facebook client, whose authorizeCallback completes the login dialog.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	@Override
	protected void handlerBlaCommand(String[] command) {

		if (command[0].equals("exit")) {

			// System.exit after finish ends the whole process, including native game state,
			// instead of only closing the activity.
			finish();
			System.exit(0);

		}
		else  if (command[0].equals("viewranking")) {
			Dashboard.open();

		}
		else  if (command[0].equals("changemoney")) {

			
			// Each change command submits command[1], parsed as an int, to its own leaderboard id.
			SubmitScore("1143797",Integer.parseInt(command[1]));
			

		}
		else  if (command[0].equals("changemission")) {

			
			SubmitScore("1143787",Integer.parseInt(command[1]));
			

		}
		else  if (command[0].equals("changewr")) {

			
			SubmitScore("1143817",Integer.parseInt(command[1]));
			

		}
		else  if (command[0].equals("changescore")) {

			
			SubmitScore("1143777",Integer.parseInt(command[1]));
			

		}
		else  if (command[0].equals("vibrate")) {
			
			vibrate(300);

		}
		else if (command[0].equals("fblogin")) {

			// Tokens: command[1] equal to true forces login, command[4] is the app id, and an
			// optional command[6] is the token the game holds. Tokens 2, 3 and 5 are not read.
			String[] perm = new String[] {};
			boolean forceAuth = false;
			if (command[1].equals("true")) {
				forceAuth = true;
			}

			this.FacebookConnect(forceAuth, command[4], perm,
					command.length > 6 ? command[6] : "");

		}

		else if (command[0].equals("fbrequest")) {

			FacebookRequest(command[1], command[2]);

		}

		else if (command[0].equals("fbdialog")) {

			Bundle params = new Bundle();

			// From index 3 the tokens are key/value pairs. With 7 tokens the pairs are (3,4) and
			// (5,6); with 6 tokens the loop stops at i=5 because i < length-1, so the unpaired
			// command[5] is dropped.
			for (int i = 3; i < command.length - 1; i += 2) {
				params.putString(command[i], command[i + 1]);
			}
			this.FacebookDialog(command[1], command[2], params);
		}

		else if (command[0].equals("fbfeed")) {

			// Fixed layout: command[1] is the request id, and tokens 2 to 6 give target, picture,
			// name, description and link for a feed dialog.
			Bundle params = new Bundle();
			params.putString("to", command[2]);
			params.putString("picture", command[3]);
			params.putString("name", command[4]);
			params.putString("description", command[5]);
			params.putString("link", command[6]);

			this.FacebookDialog(command[1], "feed", params);
		}

		else if (command[0].equals("fblogout")) {

			FacebookLogout();

		}
		else if (command[0].equals("buy")) {

			onBilling(command[1]);

		}
		else if (command[0].equals("alarm")) {

			// command[1] is a delay in milliseconds parsed as an int, so at most 2147483647 ms,
			// about 24.8 days. It widens to long for onAlarm.
			onAlarm(Integer.parseInt(command[1]),command[2]);

		}
		else if (command[0].equals("openurl")) {

			// ACTION_VIEW lets the system choose a handler for the URI, such as a browser for an
			// http link.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(command[1]));
			startActivity(i);

		}

	}
}
