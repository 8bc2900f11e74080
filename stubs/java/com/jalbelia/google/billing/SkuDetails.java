// Stand-in for the Play in-app billing helper (IAB v3 sample utils): SkuDetails.
package com.jalbelia.google.billing;

/** A product on sale and its price text. */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
