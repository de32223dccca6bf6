// Stand-in for the Play Store's billing service (not rebuilt). It supports billing and answers
// unpaid: it owns nothing until a test's own call gives it a purchase, a buy request comes back
// not paid, and it consumes only what it owns.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingService extends IInAppBillingService.Stub {
    private final ArrayList<String> mData = new ArrayList<String>();
    private final ArrayList<String> mSignatures = new ArrayList<String>();
    private final ArrayList<String> mTokens = new ArrayList<String>();

    /** For tests only: the service owns this purchase (its JSON and signature) from now on. */
    public synchronized void addOwnedPurchase(String purchaseJson, String signature) throws JSONException {
        mTokens.add(new JSONObject(purchaseJson).getString("purchaseToken"));
        mData.add(purchaseJson);
        mSignatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 1); // not paid: no buyer pays here
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mData));
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(mSignatures));
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        int i = mTokens.indexOf(purchaseToken);
        if (i < 0) {
            return 8; // item not owned
        }
        mData.remove(i);
        mSignatures.remove(i);
        mTokens.remove(i);
        return 0;
    }
}
