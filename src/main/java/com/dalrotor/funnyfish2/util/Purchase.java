package com.dalrotor.funnyfish2.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the billing service reports it in JSON. */
public class Purchase {
	private final String mOriginalJson;
	private final String mSku;
	private final String mToken;

	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mOriginalJson = json;
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	/** Identifies the purchase when it is consumed. */
	String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
