/*
 * Checks IabHelper against an in-process billing service bound under the Play Store's component.
 * The first test signs one purchase with the app's key and one with another key, then runs setup,
 * an inventory query and a consume. It expects only the purchase signed with the app's key to be
 * owned and consumed. The second test starts a purchase flow with a store that hands out a buy
 * intent. It checks that another request code is ignored and that a purchase whose signature does
 * not verify reaches the listener as a failure with no purchase.
 */
package com.dalrotor.funnyfish2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.dalrotor.lib.GameShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

	/**
	 * Produces the signature that verified checks: SHA1withRSA over the same default-charset
	 * bytes, Base64-encoded with no line breaks.
	 */
	private static String sign(KeyPair keys, String data) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(data.getBytes());
		return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
	}

	@Test
	public void onlyPurchasesSignedWithTheAppsKeyAreOwnedAndConsumed() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String gem = "{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}";
		String coin = "{\"productId\":\"coin\",\"purchaseToken\":\"t2\"}";
		InAppBillingService store = new InAppBillingService();
		// gem is signed with the app's key and coin with the other key, so only gem may survive
		// verification.
		store.addOwnedPurchase(gem, sign(keys, gem));
		store.addOwnedPurchase(coin, sign(other, coin));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), store);

		// The helper takes the public key as Base64 of its X.509 encoding, the form verified
		// decodes.
		IabHelper helper = new IabHelper(app, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		// Lambdas cannot assign locals, so answers go into this array. Slot 0 is reset to null
		// before each step so waitFor waits for that step's answer.
		Object[] answer = new Object[2];
		helper.startSetup(result -> answer[0] = result);
		GameShadow.waitFor(() -> answer[0] != null);
		assertTrue(((IabResult) answer[0]).isSuccess());

		answer[0] = null;
		helper.queryInventoryAsync((result, inv) -> {
			answer[0] = result;
			answer[1] = inv;
		});
		GameShadow.waitFor(() -> answer[0] != null);
		Inventory inv = (Inventory) answer[1];
		assertTrue(inv.hasPurchase("gem"));
		assertFalse(inv.hasPurchase("coin"));

		answer[0] = null;
		helper.consumeAsync(inv.getPurchase("gem"), (purchase, result) -> answer[0] = result);
		GameShadow.waitFor(() -> answer[0] != null);
		assertTrue(((IabResult) answer[0]).isSuccess());
		// Of the two stored purchases, one remains listed after the consume.
		assertEquals(1, store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
	}

	@Test
	public void aPurchaseFlowTakesOnlyItsOwnResultAndRefusesAnUnsignedPurchase() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A store that takes payment, which the stand-in never does.
		InAppBillingService paying = new InAppBillingService() {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
				Bundle b = new Bundle();
				b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
				return b;
			}
		};
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), paying);
		// This key did not sign anything here, so any purchase returned to the flow is refused.
		IabHelper helper = new IabHelper(app, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		Object[] answer = new Object[2];
		helper.startSetup(result -> answer[0] = result);
		GameShadow.waitFor(() -> answer[0] != null);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		answer[0] = null;
		helper.launchPurchaseFlow(activity, "gem", 10001, (result, purchase) -> {
			answer[0] = result;
			answer[1] = purchase;
		});
		// The request code passed in is the one used to start the store's intent.
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

		// A different request code is declined and the listener is not called.
		assertFalse(helper.handleActivityResult(32665, Activity.RESULT_OK, null));
		assertNull(answer[0]);
		Intent bought = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem\",\"purchaseToken\":\"t\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		// The code matches, so the flow ends. The signature does not verify, so the listener gets
		// a failure and a null purchase.
		assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, bought));
		assertTrue(((IabResult) answer[0]).isFailure());
		assertNull(answer[1]);
	}
}
