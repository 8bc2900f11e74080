/*
 * Runs the coin recharge screen: it loads the billing public key and coin SKUs from the server,
 * sets up Google Play in-app billing with them, queries store details, and lists one selectable
 * row per coin pack with its store price. A purchase then moves through a chain of asynchronous
 * callbacks: a parity request to the server, the Play purchase flow, consumption of the bought
 * item, and a recharge post that reports the order to the server. One WNHttpPost instance and one
 * parameter map serve every request, so each step swaps in its own completion listener and clears
 * the map before posting. mSelectedProduct is the shared index into the SKU list and the parallel
 * label, price and coin arrays.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalbelia.google.billing.Base64;
import com.jalbelia.google.billing.IabHelper;
import com.jalbelia.google.billing.IabResult;
import com.jalbelia.google.billing.Inventory;
import com.jalbelia.google.billing.Purchase;
import com.jalbelia.google.billing.SkuDetails;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeCoin extends Activity {
	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	private LinearLayout mLayCoin;
	private Button mBtnPurchase;
	protected static List<String> mSku;
	private CheckBox mChkAgree;
	private WNHttpPost mHttpPost;
	private Activity mContext;
	String base64EncodedPublicKey;

	// Debug tag, for logging
	static final String TAG = "DailyCouple";
	
	// The helper object
	IabHelper mHelper;
	/**
	 * Filled only when the inventory query succeeds; the row builder and the row click handler
	 * both read SKU details from it.
	 */
	Inventory mInv = null;

	/**
	 * The arrays are parallel by pack index, which also matches the order of mProducts: index 2
	 * means the coin_580 label, the global_499 price string and 580 coins credited.
	 */
	final static int[] mCoinList  = { R.string.coin_110, R.string.coin_330, R.string.coin_580, 
		R.string.coin_1200, R.string.coin_2500, R.string.coin_6500, R.string.coin_13500};
	final static int[] mPriceList = { R.string.global_099, R.string.global_299, R.string.global_499, 
		R.string.global_999, R.string.global_1999, R.string.global_4999, R.string.global_9999};
	final static int[] mCoin      = { 110, 330, 580, 1200, 2500, 6500, 13500, 70000, 145000};
	final boolean USE_PAYPAL_SDK = false;
	final int COIN_RECHARGE = 1;
	final int SELECT_GIFT = 2;
	final int PAYPAL_CHECKOUT = 3;
	private String mID;
	private String mAccessKey;
	private String mName = "";
	/**
	 * mRet and mErrMsg are reset before each request and set by whichever completion listener is
	 * currently installed; the screen itself only writes them.
	 */
	private boolean mRet = false;
	private String mErrMsg = null;
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private ProgressDialog mProgDlg=null;
	private Thread mThread=null;
	/**
	 * Stays empty until the parity response arrives, and verifyDeveloperPayload accepts a purchase
	 * only when it is non-empty, so the parity step must finish before a purchase is accepted.
	 */
	private String mParity = "";
	private String mCurrency = null;
	protected SharedPreferences mPref = null;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// SKUs of the coin products, loaded from the server
	private static ArrayList<String> mProducts = new ArrayList<String>();
	/**
	 * Static, so it keeps its value across instances of this screen; -1 means no pack chosen, and
	 * the purchase button refuses to proceed in that case.
	 */
	protected static int mSelectedProduct = -1;
	protected ArrayList<String> mGiftList = new ArrayList<String>();

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnPurchase:
				if (mSelectedProduct < 0) {
					String msg = getString(R.string.not_selected_purchase);
					WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));
					break;
				}
				if (!mChkAgree.isChecked()) {
					String msg = getString(R.string.coin_purchase_not_agree);
					WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));
					break;
				}
				// Only starts the parity request; the purchase flow is launched later from
				// onGetPaypalParityComplete. The button is disabled so a second tap cannot start
				// another request chain.
				getPaypalParity();
				mBtnPurchase.setEnabled(false);
				break;
			default:
				break;
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_coin);
		// A "name" extra switches the title to the gift form, built from the gift_title format
		// string.
		Intent i = getIntent();
		if (i.hasExtra("name"))
			mName = i.getStringExtra("name");
        mContext = this;
		mHttpPost = new WNHttpPost(this);
		mPref = getSharedPreferences("com.jalbelia.dailycouple", MODE_PRIVATE);
		// The stored access key has the form "id,key": the part before the comma becomes mID and
		// the part after it mAccessKey. When no key is stored, the user is sent to Login and this
		// screen closes without loading anything.
		String sKey = WNUtility.getAccessKey(this);
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		} else {
	    	String[] aUI = sKey.split(",");
	    	mID = aUI[0];
	    	mAccessKey = aUI[1];

		mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(View.GONE);
		mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView)findViewById(R.id.title);
		if (mName != null && mName.length() > 0) {
			mTxtTitle.setText(String.format(getString(R.string.gift_title), mName));
		} else {
			mTxtTitle.setText(getString(R.string.checkout_purchase_coin));
		}
			
		mBtnMenu = (Button)findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(View.GONE);
		mLayCoin = (LinearLayout)findViewById(R.id.coin_layout);
		mBtnPurchase = (Button)findViewById(R.id.btnPurchase);
		mBtnPurchase.setOnClickListener(onButtonClick);
        mChkAgree = (CheckBox)findViewById(R.id.chkAgree);
		LinearLayout layCurrency = (LinearLayout)findViewById(R.id.currency_layout);
		layCurrency.setVisibility(View.GONE);
        
		// Handles the inventory response. When code is 0, it URL-decodes productKey and each Sku
		// entry into mProducts and then starts billing setup. Any other code stores the decoded
		// msg. A failed connection stores the raw result text as the error.
		mHttpPost.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
			@Override
			public void onResult(boolean bSuccess, String result) {
				if (bSuccess) {
					try {
						JSONObject jsonData = new JSONObject(result);
						int nCode = jsonData.getInt("code");
						if (nCode == 0) {
							mRet = true;
							// DECODE ENCODING
							base64EncodedPublicKey = URLDecoder.decode(jsonData.getString("productKey"));
							Log.i("DailyCouple", "from key = " + base64EncodedPublicKey);

							// Inventory DATA
							JSONArray jsonArrayInventory = new JSONArray(
									jsonData.getString("Inventory"));
							if (jsonArrayInventory.length() > 0) {
								for (int x = 0; x < jsonArrayInventory.length(); x++) {
									if (jsonArrayInventory.getJSONObject(x) != null) {
										// Inserts at position x, so the SKUs keep the server's
										// order, which the parallel arrays rely on.
										mProducts.add(x,
												(URLDecoder.decode(jsonArrayInventory
														.getJSONObject(x)
														.getString("Sku"))));
										Log.i("DailyCouple",
												"purchase data = "
														+ jsonArrayInventory.getJSONObject(x)
																.toString());
									}

								}
							}
							 startInApp();
						} else {
							mErrMsg = URLDecoder.decode(jsonData.getString("msg"));
						}							
					} catch (JSONException e) {
						e.printStackTrace();
					}catch (Exception e){
            			e.printStackTrace();
            		}
				} else {
					mErrMsg = result;
				}
				Log.d(TAG, "from data = " + mErrMsg);
			}
		});
		// The dialog stays up until displayFetchAllProductList finishes building rows or the
		// activity is destroyed.
		startProgressbar();
        mHttpPost.connect(mID, mAccessKey, "https://api.pairapp.example//sys/inAppInventory", mPostParam);
		}
	}
		
		/**
		 * Creates the billing helper with the server-supplied key, which IabHelper uses to verify
		 * purchase signatures, and then starts its asynchronous setup.
		 */
		private void startInApp() {
    if (base64EncodedPublicKey.contains("Daily Couple")) {
        throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
    }

		// Create the helper, passing it our context and the public key to verify signatures with
         Log.d(TAG, "Creating IAB helper.");
         mHelper = new IabHelper(this, base64EncodedPublicKey);
		
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);
		
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // If setup fails, a dialog shows and no inventory query runs, so the pack list stays
        // empty.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                
                if (!result.isSuccess()) {
					String msg = "Problem setting up in-app billing: " + result;
					WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));
                    return;
                }		
                final ArrayList<String> skuList = new ArrayList<String>();	
               for(int x = 0; x < mProducts.size(); x++){
				
                	skuList.add(mProducts.get(x));
                	
                }

                        Log.d(TAG, "Setup successful. Querying inventory.");
						// Passing true asks for SKU details (price text) for every listed SKU, not
						// only for owned items.
						mHelper.queryInventoryAsync(true, skuList, RechargeCoin.this.mGotInventoryListener);
                }
        });
	}


	/**
	 * Disposing the helper releases its billing service connection; the field is then nulled.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopProgressbar();

		Log.d(TAG, "Destroying helper.");

		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}
	
	/**
	 * Purchase results return here under RC_REQUEST; the helper consumes them and calls
	 * mPurchaseFinishedListener. Other request codes fall through to the default handling.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd 
            // perform any handling of activity results not related to in-app billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
	
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            
            // Is it a failure?
            if (result.isFailure()) {
                String msg = "Failed to query inventory: " + result;
				WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));
                return;
            }
            Log.d(TAG, "Query inventory was successful.");

			mInv = inventory;
			
			List<String> productCodes = mInv.getAllOwnedSkus();
			
			int x = 0;
			for (x = 0; x < productCodes.size(); x++) {
				Log.d(TAG,productCodes.get(x));
			}

            // Take the upper-case currency code out of the first product's price text
            SkuDetails sku = mInv.getSkuDetails(mProducts.get(0));
            Pattern pattern = Pattern.compile("([A-Z]+)");
            Matcher match = pattern.matcher(sku.getPrice());
			if (match.find()) {
				mCurrency = match.group();
				LinearLayout layCurrency = (LinearLayout)RechargeCoin.this.findViewById(R.id.currency_layout);
				layCurrency.setVisibility(View.VISIBLE);
				TextView txtCurrency = (TextView)layCurrency.findViewById(R.id.txtCurrency);
				txtCurrency.setText(String.format((getString(R.string.label_currency)), mCurrency));
			}
            
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            
			Log.d(TAG, result.getMessage());
			int i = 0;
			for ( i = 0; i < mProducts.size(); i++) {
				Log.d(TAG, mInv.getSkuDetails(mProducts.get(i)).getPrice());
			}
			displayFetchAllProductList();
        }
    };
    
    /**
     * Builds the rows only while the container is empty, so a repeated call adds nothing. Each
     * pack that has store details gets a row with its coin label and its store price with the
     * currency code removed, for example "USD 0.99" becomes " 0.99". Packs without details are
     * skipped.
     */
    private void displayFetchAllProductList() {

        if (mCoinList.length>0) { 
			if (mLayCoin.getChildCount() < 1) {
				for (int idx=0; idx<mCoinList.length; idx++) {
					if(mInv.hasDetails(mProducts.get(idx))) {
			            SkuDetails skuItem = mInv.getSkuDetails(mProducts.get(idx));						
						LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						LinearLayout layCoin = (LinearLayout)inflater.inflate(R.layout.coin_purchase_row, null);
						TextView txtCoin = (TextView)layCoin.findViewById(R.id.txtCoin);
						txtCoin.setText((String)getString(mCoinList[idx]));
						TextView txtPrice = (TextView)layCoin.findViewById(R.id.txtPrice);
						if (mCurrency != null)
							txtPrice.setText(skuItem.getPrice().replace(mCurrency, ""));
						else
							txtPrice.setText(skuItem.getPrice());
						RadioButton btnPurchase = (RadioButton)layCoin.findViewById(R.id.btnPurchase);
						// A radio button shows "0.00" until it is selected, and then shows the
						// pack price.
						btnPurchase.setText("0.00");
						// Acts as a radio group across separate rows. Every other row's button is
						// unchecked and reset to "0.00" in black, while the tapped one shows its
						// price in green and records its index in mSelectedProduct.
						View.OnClickListener listener1 = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								RadioButton rb1 = (RadioButton)v;
								int cnt = mLayCoin.getChildCount();
								for (int idx=0; idx<cnt; idx++) {
									if(mInv.hasDetails(mProducts.get(idx))) {
							            SkuDetails skuItem = mInv.getSkuDetails(mProducts.get(idx));
										LinearLayout layCoin = (LinearLayout)mLayCoin.getChildAt(idx);
										RadioButton rb2 = (RadioButton)layCoin.findViewById(R.id.btnPurchase);
										if (!rb1.equals(rb2)) {
											rb2.setChecked(false);
											rb2.setText("0.00");
											rb2.setTextColor(Color.parseColor("#000000"));
										} else {
											mSelectedProduct = idx;
											if (mCurrency != null)
												rb2.setText(skuItem.getPrice().replace(mCurrency, ""));
											else
												rb2.setText(skuItem.getPrice());
											rb2.setTextColor(Color.parseColor("#009900"));
										}
									}
								}
							}		
						};	
						btnPurchase.setOnClickListener(listener1);
						mLayCoin.addView(layCoin);
					}
				}
			}
        }
		
		// Dismisses the wait dialog even when no rows were added.
		stopProgressbar();
    }

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				String msg = "Error purchasing: " + result;
				WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				String msg = "Error purchasing. Authenticity verification failed.";
				WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));
				return;
			}

	            Log.d(TAG, "Purchase finished. type. " + purchase.getItemType());
				Log.d(TAG, "Purchase finished. item. " + purchase.getOrderId());
				Log.d(TAG, "Purchase finished. signature. " + purchase.getSignature());
				Log.d(TAG, "Purchase finished. sku. " + purchase.getSku());
				Log.d(TAG, "Purchase finished. time. " + purchase.getPurchaseTime());
				Log.d(TAG, "Purchase finished. state. " + purchase.getPurchaseState());
				Log.d(TAG, "Purchase finished. token. " + purchase.getToken());			
	            if (purchase != null) {
					Log.d(TAG, "Purchase is item. Starting item consumption.");
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	            }
            	Log.d(TAG, "Purchase successful.");
   	     }             
	  };
				
	// Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
	            Log.d(TAG, "Consumption finished. type. " + purchase.getItemType());
				Log.d(TAG, "Consumption finished. item. " + purchase.getOrderId());
				Log.d(TAG, "Consumption finished. signature. " + purchase.getSignature());
				Log.d(TAG, "Consumption finished. sku. " + purchase.getSku());
				Log.d(TAG, "Consumption finished. time. " + purchase.getPurchaseTime());
				Log.d(TAG, "Consumption finished. state. " + purchase.getPurchaseState());
				Log.d(TAG, "Consumption finished. token. " + purchase.getToken());
            	Log.d(TAG, "Consumption successful. Provisioning.");

        		mHttpPost.setOnLoadCompleteListener(onPaymentComplete);
        		mRet = false;
        		mErrMsg = null;
                mPostParam.clear();
                mPostParam.put("codeParity", mParity);
                mPostParam.put("unitprice", getString(mPriceList[mSelectedProduct]));
                mPostParam.put("coins", String.valueOf(mCoin[mSelectedProduct]));
                mPostParam.put("receipt_code", purchase.getOrderId());
                mPostParam.put("signature", purchase.getSignature());
                // The purchase's original JSON is sent as Base64 of its bytes, alongside its
                // signature.
                mPostParam.put("receipt_data", Base64.encode(purchase.getOriginalJson().getBytes()));
                mHttpPost.connect(mID, mAccessKey, "https://api.pairapp.example/user/coinbox/recharge", mPostParam);
            }
            else {
            	String msg;
				msg = "Error while consuming: " + result;
				WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));
            }
            Log.d(TAG, "End consumption flow.");
        }
    };
		 	 
    /**
     * Stores the decoded codeParity and then launches the purchase for the SKU at mSelectedProduct
     * with an empty developer payload. If the code is non-zero or the connection fails, it only
     * records mErrMsg, so no purchase starts.
     */
    WNHttpPost.OnLoadCompleted onGetPaypalParityComplete = new WNHttpPost.OnLoadCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject jsonData = new JSONObject(result);
					int nCode = jsonData.getInt("code");
					if (nCode == 0) {
						mParity = URLDecoder.decode(jsonData.getString("codeParity"));
						mRet = true;						
						
						String payload = "";
						mHelper.launchPurchaseFlow(mContext, mProducts.get(mSelectedProduct), RC_REQUEST, mPurchaseFinishedListener, payload);
					} else {
						mErrMsg = URLDecoder.decode(jsonData.getString("msg"));
					}						
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mErrMsg = result;
			}
		}
    	
    };
    
    /**
     * Final step of the chain: code 0 marks the recharge as accepted. Other codes, or a failed
     * connection, leave only mErrMsg set.
     */
    WNHttpPost.OnLoadCompleted onPaymentComplete = new WNHttpPost.OnLoadCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject jsonData = new JSONObject(result);
					int nCode = jsonData.getInt("code");
					if (nCode == 0) {
						mRet = true;						
						// the screens that show the balance read it again (SendGift.onResume)
						mPref.edit().putBoolean("b_coin_update", true).commit();
					} else {
						mErrMsg = URLDecoder.decode(jsonData.getString("msg"));
					}						
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mErrMsg = result;
			}
		}
    	
    };
    
    /**
     * Posts the selected pack's price string and coin count to the parity endpoint with the parity
     * listener installed. It returns mRet as it stands when connect returns, and the click handler
     * does not use that value.
     */
    private boolean getPaypalParity() {
    	mHttpPost.setOnLoadCompleteListener(onGetPaypalParityComplete);
    	mRet = false;
    	mErrMsg = null;
        mPostParam.clear();
        mPostParam.put("unitprice", getString(mPriceList[mSelectedProduct]));
        mPostParam.put("coins", String.valueOf(mCoin[mSelectedProduct]));
        mHttpPost.connect(mID, mAccessKey, "https://api.pairapp.example/user/coinbox/parity", mPostParam);
        return mRet;
    }
    
    /** Accepts a purchase only once a parity code has been received from the server. */
    boolean verifyDeveloperPayload(Purchase p) {
        // The payload is only logged; the decision depends solely on whether mParity is non-empty.
        String payload = p.getDeveloperPayload();
        Log.d(TAG, "verifyDeveloperPayload::payload = " + payload);
        
        if (!mParity.equals(""))
        	return true;
        else
        	return false;
    }

	/**
	 * Shows at most one cancelable wait dialog. Cancelling interrupts mThread if it is running and
	 * clears the field, so the next call can show a new dialog.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true,
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if (mThread != null && mThread.isAlive())
										mThread.interrupt();
									mProgDlg = null;
								}
							});
		}
	}

	/**
	 * Safe to call repeatedly: it does nothing when no dialog is showing.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
