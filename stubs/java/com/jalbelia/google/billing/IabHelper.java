// Stand-in for the Play in-app billing helper (IAB v3 sample utils): IabHelper.
package com.jalbelia.google.billing;

import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Billing that answers unpaid: setup succeeds, the inventory holds the SKUs asked for at fixed
 * prices, and a purchase ends as cancelled by the user. Only a test's own call to
 * allowNextPurchase(sku) lets the next purchase go through, if it is of that SKU. Results come
 * back on the main thread, as the real helper's do.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final String ITEM_TYPE_INAPP = "inapp";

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

	// Prices of the SKUs by the first place a query asks for them; the last repeats.
	private static final String[] PRICES = { "$0.99", "$2.99", "$4.99", "$9.99", "$19.99", "$49.99", "$99.99" };
	private static String sAllowedSku = null;	// guarded by IabHelper.class

	private final String mPackageName;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private boolean mDisposed = false;

	/** The public key would verify purchase signatures; the stand-in's purchases are not signed. */
	public IabHelper(Context ctx, String base64PublicKey) {
		mPackageName = ctx.getPackageName();
	}

	/** Lets the next purchase succeed if it is of sku. For tests only: nothing in the app calls it. */
	public static synchronized void allowNextPurchase(String sku) {
		sAllowedSku = sku;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			for (int i = 0; i < moreSkus.size(); i++)
				inv.addSkuDetails(new SkuDetails(moreSkus.get(i), PRICES[Math.min(moreSkus.indexOf(moreSkus.get(i)), PRICES.length - 1)]));
		}
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		boolean allowed;
		synchronized (IabHelper.class) {
			allowed = sku.equals(sAllowedSku);
			sAllowedSku = null;	// used up whatever happens, so it cannot reach a later purchase
		}
		logDebug("Purchase of " + sku + (allowed ? " allowed." : " cancelled."));
		final Purchase purchase = allowed ? new Purchase(ITEM_TYPE_INAPP, mPackageName, sku, extraData) : null;
		post(new Runnable() {
			public void run() {
				if (purchase != null)
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
				else
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			}
		});
	}

	/** No billing screen is ever started, so no activity result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}

	/** After this no further result is delivered. */
	public void dispose() {
		mDisposed = true;
	}

	private void post(final Runnable r) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed)
					r.run();
			}
		});
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d("IabHelper", msg);
	}
}
