// Stand-in for the Play in-app billing helper (IAB v3 sample utils): Purchase.
package com.jalbelia.google.billing;

import java.util.UUID;

import org.json.JSONObject;

/** A purchase that went through (only ever one a test allowed); it carries no signature. */
public class Purchase {
	private final String mItemType;
	private final String mOrderId;
	private final String mSku;
	private final long mPurchaseTime;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;

	Purchase(String itemType, String packageName, String sku, String developerPayload) {
		mItemType = itemType;
		mOrderId = "standin." + UUID.randomUUID();
		mSku = sku;
		mPurchaseTime = System.currentTimeMillis();
		mPurchaseState = 0;
		mDeveloperPayload = developerPayload != null ? developerPayload : "";
		mToken = UUID.randomUUID().toString();
		mOriginalJson = "{\"orderId\":" + JSONObject.quote(mOrderId)
				+ ",\"packageName\":" + JSONObject.quote(packageName)
				+ ",\"productId\":" + JSONObject.quote(mSku)
				+ ",\"purchaseTime\":" + mPurchaseTime
				+ ",\"purchaseState\":" + mPurchaseState
				+ ",\"developerPayload\":" + JSONObject.quote(mDeveloperPayload)
				+ ",\"purchaseToken\":" + JSONObject.quote(mToken) + "}";
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	/** Nothing signs the stand-in's purchases. */
	public String getSignature() {
		return "";
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
