// Stand-in for the Play in-app billing helper (IAB v3 sample utils): Inventory.
package com.jalbelia.google.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The products a query asked for. Nothing is owned: the stand-in keeps no purchases. */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

	Inventory() {
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>();
	}
}
