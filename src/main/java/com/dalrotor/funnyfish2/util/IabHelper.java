/*
 * Binds Google Play's billing service, keeps it once the service reports in-app billing supported,
 * and routes every later call through that binder. startSetup must succeed first; until then, and
 * after dispose or a disconnect, the service field is null and each call reports billing as not
 * set up. Inventory queries and consumes run the blocking service calls on a new thread and post
 * their listener call to the main looper. A purchase runs in two halves: launchPurchaseFlow starts
 * the store's screen and remembers the request code and listener, and handleActivityResult ends
 * the flow. Every purchase read from the store passes through verified, which keeps it only if its
 * signature checks out.
 */
package com.dalrotor.funnyfish2.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (version 3) for one-time items. Listeners are
 * called on the UI thread; each purchase is checked against the app's public key.
 */
public class IabHelper {
	/**
	 * Public because IabResult.isSuccess compares against it. The negative codes below are
	 * produced only by this helper and never come from a service reply.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final String TAG = "IabHelper";
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Posts listener calls to the UI thread from the worker threads.
	 */
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	/**
	 * Set on the main thread by the connection callbacks and read from worker threads, so it is
	 * volatile. Each method copies it into a local once, so a disconnect cannot null it between
	 * the check and the call.
	 */
	private volatile IInAppBillingService mService;
	/**
	 * This field and the listener hold the one purchase flow in progress; handleActivityResult
	 * matches the request code against them and clears the listener.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Kept so that dispose can unbind the same connection.
	 */
	private ServiceConnection mServiceConn;

	/** base64PublicKey is the app's public key from the Play console; purchases are verified with it. */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				// Stays "unavailable" when the binder gives no service interface.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (service != null) {
						response = service.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// The service is stored only on OK, so a store without in-app billing leaves the
				// helper not set up.
				if (response == BILLING_RESPONSE_RESULT_OK) {
					mService = service;
				}
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing unavailable."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, later calls report "Billing is not set up."
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Limits the bind to the Play Store package. An implicit service intent is also rejected
		// by bindService on Android 5.0 and later.
		intent.setPackage("com.android.vending");
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Posted rather than called directly, so the listener runs on the main thread after
			// startSetup returns, as it does on the connected path.
			mMain.post(() -> listener.onIabSetupFinished(new IabResult(
					BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")));
		}
	}

	/** Unbinds the billing service; the activity calls this when it is destroyed. */
	public void dispose() {
		// Requires an earlier startSetup, since it unbinds the connection created there.
		mContext.unbindService(mServiceConn);
		mService = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// getPurchases is a blocking IPC, so it runs off the UI thread. The Inventory is filled on
		// this thread and handed to the listener only after the post.
		new Thread(() -> {
			Inventory inv = new Inventory();
			IabResult result = queryPurchases(inv);
			mMain.post(() -> listener.onQueryInventoryFinished(result, inv));
		}).start();
	}

	private IabResult queryPurchases(Inventory inv) {
		IInAppBillingService service = mService;
		if (service == null) {
			return notSetUp();
		}
		try {
			// A null continuation token requests the first page of owned in-app items.
			Bundle owned = service.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory.");
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are parallel: entry i of one belongs to entry i of the
			// other. A refused entry is skipped and the result is still OK. For example, with gem
			// signed by the app key and coin signed by another key, the inventory holds only gem.
			for (int i = 0; i < data.size(); i++) {
				Purchase purchase = verified(data.get(i), signatures.get(i));
				if (purchase != null) {
					inv.addPurchase(purchase);
				}
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		IInAppBillingService service = mService;
		// This is the answer if no service is bound. It is replaced by the store's response once
		// getBuyIntent replies.
		IabResult failure = notSetUp();
		try {
			if (service != null) {
				// The empty string is the developer payload.
				Bundle buy = service.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
				int response = buy.getInt(RESPONSE_CODE);
				failure = new IabResult(response, "Unable to buy item " + sku + ".");
				if (response == BILLING_RESPONSE_RESULT_OK) {
					PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
					// Stored before the store screen starts, because its result comes back later
					// through the activity's onActivityResult and handleActivityResult.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
			}
		} catch (RemoteException | IntentSender.SendIntentException e) {
			// Both a failed IPC and a failed send end here with IABHELPER_SEND_INTENT_FAILED.
			// Clearing the listener keeps a later result from being matched to this flow.
			mPurchaseListener = null;
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent: " + e);
		}
		// Reached when billing is not set up, when the response is not OK, or after an exception;
		// it is called on the caller's thread.
		listener.onIabPurchaseFinished(failure, null);
	}

	/** Ends a purchase flow; returns false when requestCode is not the flow's own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A false answer lets the activity handle request codes that are not this flow's own. For
		// example, 32665 while 10001 is pending returns false and leaves the listener uncalled.
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so each flow ends once; a repeated result with the
		// same code returns false.
		mPurchaseListener = null;
		Purchase purchase = null;
		IabResult result;
		// A missing RESPONSE_CODE extra reads as 0, which is OK.
		int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra(RESPONSE_CODE, 0);
		// A result code other than RESULT_OK, or no data, counts as a cancel whatever response
		// code the intent carries.
		if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled.");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item.");
		} else {
			purchase = verified(data.getStringExtra("INAPP_PURCHASE_DATA"),
					data.getStringExtra("INAPP_DATA_SIGNATURE"));
			result = purchase == null
					? new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.")
					: new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// consumePurchase is a blocking IPC and runs on its own thread. The purchase's token tells
		// the store which purchase to consume.
		new Thread(() -> {
			IInAppBillingService service = mService;
			IabResult result = notSetUp();
			try {
				if (service != null) {
					int response = service.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
							? "Consumed " : "Error consuming ") + purchase.getSku() + ".");
				}
			} catch (RemoteException e) {
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
			}
			// result is reassigned above, so the lambda needs this final copy.
			IabResult consumed = result;
			mMain.post(() -> listener.onConsumeFinished(purchase, consumed));
		}).start();
	}

	private static IabResult notSetUp() {
		return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
	}

	/** The purchase in json if signature verifies it with the app's key, else null (refused). */
	private Purchase verified(String json, String signature) {
		if (json != null && signature != null) {
			try {
				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
						new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
				sig.update(json.getBytes());
				if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
					return new Purchase(json);
				}
			} catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
				if (mDebugLog) {
					Log.d(TAG, "Cannot verify purchase: " + e);
				}
			}
		}
		Log.w(TAG, "Purchase refused, its signature does not verify: " + json);
		return null;
	}
}
