/*
 * Shows a list of coin packages with quantity fields and totals them as the user types, then, once
 * the agreement box is ticked, starts a purchase by asking the server for a parity code. The saved
 * access key supplies the user ID and key for every request; without one, the screen hands off to
 * Login. Requests go through a single shared WNHttpPost, whose completion listener is swapped
 * before each call. The mRet, mErrMsg and mPostParam fields are reused by every request and
 * callback. A successful parity reply sets a preference flag, opens the settlement page in the
 * browser with the code, and closes this screen.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CoinPurchase extends Activity {
	/**
	 * Holds this activity so that anonymous listeners and callbacks can use it as a Context, as
	 * the result target, or to finish it.
	 */
	private Activity mContext;
	private LinearLayout mLayLogo;
	private LinearLayout mLayCoin;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	private TextView mTxtTotalCoin;
	private TextView mTxtTotalPrice;
	private TextView mTxtTotalAmount;
	private Button mBtnPurchase;
	private CheckBox mChkAgree;
	private String mName = "";
	private String mID;
	private String mAccessKey;
	private String mPassword;
	private WNHttpPost mHttpPost;
	/**
	 * Shared by both request builders, which clear it first so that keys from an earlier request
	 * are not sent again.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	private String mErrMsg;
	private SharedPreferences mPref = null;

	/**
	 * Parallel to mPriceList by index, one row per entry; displayCoinList adds rows in this order,
	 * so calculateCoin's child index idx also selects mPriceList[idx] and mCoin[idx].
	 */
	static final int[] mCoinList = {
		R.string.coin_110,
		R.string.coin_330,
		R.string.coin_580,
		R.string.coin_1200,
		R.string.coin_2500,
		R.string.coin_6500,
		R.string.coin_13500
	};

	static final int[] mPriceList = {
		R.string.global_099,
		R.string.global_299,
		R.string.global_499,
		R.string.global_999,
		R.string.global_1999,
		R.string.global_4999,
		R.string.global_9999
	};

	/**
	 * Numeric coin amount per row index, used for the totals instead of parsing the mCoinList
	 * label strings.
	 */
	static final int[] mCoin = { 110, 330, 580, 1200, 2500, 6500, 13500, 70000, 145000 };

	final boolean USE_PAYPAL_SDK = false;
	final int COIN_RECHARGE = 1;
	final int SELECT_GIFT = 2;
	final int PAYPAL_CHECKOUT = 3;

	/**
	 * Written by the HTTP completion callbacks and read inside their UI-thread runnables to choose
	 * between the success and failure branches.
	 */
	private boolean mRet = false;
	private ArrayList<String> mGiftList = new ArrayList<String>();
	private String mBalance = "0";
	private int mPurchaseCoin = 0;
	private String mPurchasePrice = "0";
	private String mTotalCoin = "0";
	private String mTotalPrice = "0";
	/**
	 * Filled from the parity response, then appended to the browser URL and posted as codeParity
	 * by purchaseCoin.
	 */
	private String mParity = "";
	/**
	 * Total price formatted with grouping commas and two-digit cents; it is posted as unitprice,
	 * so it must be recomputed before each purchase request.
	 */
	private String mSum = "0.00";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coin_purchase);

		Intent i = getIntent();
		if(i.hasExtra("name")) {
			mName = i.getStringExtra("name");
		}

		mContext = this;
		mHttpPost = new WNHttpPost(this);

		mPref = getSharedPreferences("com.jalbelia.dailycouple", 0);

		// The stored key has the form "id,key"; the split puts element 0 into mID and element 1
		// into mAccessKey.
		String sKey = WNUtility.getAccessKey(this);
		// With no stored key the user is sent to Login and this activity finishes, so none of the
		// views below are bound or used.
		if(sKey==null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		} else {
			String aUI[] = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];

			mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
			mLayLogo.setVisibility(View.GONE);

			// title
			mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);
			mTxtTitle = (TextView)findViewById(R.id.title);
			// A non-empty name from the starting intent switches the title to the gift form, with
			// the name inserted into gift_title.
			if(mName!=null && mName.length()>0) {
				mTxtTitle.setText(String.format(getString(R.string.gift_title), mName));
			} else {
				mTxtTitle.setText(getString(R.string.checkout_purchase_coin));
			}
			mBtnMenu = (Button)findViewById(R.id.btnMenu);
			mBtnMenu.setVisibility(View.GONE);

			mLayCoin = (LinearLayout)findViewById(R.id.coin_layout);
			mTxtTotalCoin = (TextView)findViewById(R.id.txtTotalCoin);
			mTxtTotalCoin.setText("0 " +getString(R.string.global_coin));

			mTxtTotalPrice = (TextView)findViewById(R.id.txtTotalPrice);
			mTxtTotalPrice.setText("$ 0");

			mTxtTotalAmount = (TextView)findViewById(R.id.txtTotalAmount);
			mTxtTotalAmount.setText(getString(R.string.global_total_amount) +" $ 0");

			mBtnPurchase = (Button)findViewById(R.id.btnPurchase);
			mBtnPurchase.setOnClickListener(onButtonClick);
			mChkAgree = (CheckBox)findViewById(R.id.chkAgree);

			displayCoinList();
		}
	}
   
	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses any open progress dialog so it does not stay attached once the activity is no
		// longer visible.
		stopProgressbar();
	}

	private void displayCoinList() {
		if(mCoinList.length>0) {
			for(int idx=0; idx<mCoinList.length; idx++) {
				LinearLayout layView = (LinearLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.coin_purchase_cell, null);
				TextView txtCoin = (TextView)layView.findViewById(R.id.txtCoin);
				txtCoin.setText(getString(mCoinList[idx]));

				TextView txtPrice = (TextView)layView.findViewById(R.id.txtPrice);
				txtPrice.setText("$"+ getString(mPriceList[idx]));

				EditText edtQty = (EditText)layView.findViewById(R.id.edtQty);
				edtQty.setText("0");
				// Any edit in any row triggers a full recalculation across all rows, so the totals
				// never depend on which field changed.
				edtQty.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						calculateCoin();
					}
				});

				TextView txtTotal = (TextView)layView.findViewById(R.id.txtTotal);
				txtTotal.setText("$0.00");

				mLayCoin.addView(layView);
			}
		}
	}
   
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK are ignored before the request code is checked.
		if(resultCode!=RESULT_OK) {
			return;
		}

		switch(requestCode) {
			case COIN_RECHARGE:
				break;

			case SELECT_GIFT:
				break;

			default:
				break;
		}
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btnPurchase:
					// The purchase request is sent only with the agreement box ticked; otherwise a
					// one-button notice explains why nothing happened.
					if(mChkAgree.isChecked()) {
						startProgressbar();
						// Only the parity request is started here; the browser step runs from its
						// completion callback, and the progress dialog is closed there on failure.
						getPaypalParity();
					} else {
						String msg = getString(R.string.coin_purchase_not_agree);
						WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));
					}
					break;

				default:
					break;
			}
		}
	};

	/**
	* Sums coins and prices over all rows; prices are split into whole dollars and cents.
	*/
	private void calculateCoin() {
		int cnt = mLayCoin.getChildCount();
		mTotalCoin = "0";
		mTotalPrice = "0";

		int totalCoin = 0;
		int totalFix = 0;
		int totalDot = 0;

		for(int idx=0; idx<cnt; idx++) {
			LinearLayout layView = (LinearLayout)mLayCoin.getChildAt(idx);
			EditText edtQty = (EditText)layView.findViewById(R.id.edtQty);
			TextView txtTotal = (TextView)layView.findViewById(R.id.txtTotal);

			// An empty field counts as zero: the row shows $0.00 and adds nothing to the totals.
			String count = edtQty.getText().toString();
			if(count.length()<1) {
				txtTotal.setText("$0.00");
			} else {
				int nQty = Integer.parseInt(count);
				if(nQty>0) {
					totalCoin += mCoin[idx] * nQty;

					String price = getString(mPriceList[idx]);
					// Splits the price string at its last dot into cents and whole dollars,
					// keeping the arithmetic in integers instead of floating point.
					int nDotPrice = Integer.parseInt(price.substring(price.lastIndexOf(".")+1, price.length()));
					int nFixPrice = Integer.parseInt(price.substring(0, price.lastIndexOf(".")));
					// Whole cents overflow into dollars. For example, price 4.99 and quantity 3
					// give 4*3 + 297/100 = 14 dollars and 297 % 100 = 97 cents, shown as $14.97.
					int nFix = nFixPrice * nQty + (nDotPrice * nQty / 100);
					int nDot = nDotPrice * nQty % 100; 

					totalFix += nFix;
					totalDot += nDot;

					txtTotal.setText("$"+ String.format("%,d", nFix) +"."+ String.format("%02d", nDot));
				} else {
					txtTotal.setText("$0.00");
				}
			}
		}

		// Carries the summed cents into dollars. For example, rows ending in 97 and 99 cents give
		// 196, which becomes 1 extra dollar and 96 cents.
		if(totalDot>=100) {
			totalFix += (totalDot / 100);
			totalDot = totalDot % 100;
		}

		// With no coins selected the labels reset to zero, and mTotalCoin and mTotalPrice keep the
		// "0" set at the top of the method.
		if(totalCoin>0) {
			mTotalCoin = String.valueOf(totalCoin);
			mTotalPrice = totalFix +"."+ totalDot;

			mTxtTotalCoin.setText(String.format("%,d", totalCoin) +" "+ getString(R.string.global_coin));
			mSum = String.format("%,d", totalFix) +"."+ String.format("%02d", totalDot);
			mTxtTotalPrice.setText("U$"+ mSum);
			mTxtTotalAmount.setText(getString(R.string.global_total_amount) +" : U$"+ mSum);
		} else {
			mTxtTotalCoin.setText("0 "+ getString(R.string.global_coin));
			mTxtTotalPrice.setText("U$0.00");
			mTxtTotalAmount.setText(getString(R.string.global_total_amount) +" : U$0.00");
		}
	}

	/**
	* request internet
	*/
	private boolean purchaseCoin() {
		// The listener is set before connect because the shared mHttpPost reports to whichever
		// listener was set last.
		mHttpPost.setOnLoadCompleteListener(onPurchaseCoinComplete);

		mRet = false;
		mErrMsg = null;
		mPostParam.clear();

		mPostParam.put("codeParity", mParity);
		mPostParam.put("coins", mTotalCoin);
		mHttpPost.connect(mID, mAccessKey, "https://api.shop.example/user/coinbox/recharge", mPostParam);

		return mRet;
	}

	/**
	* internet result
	*/
	WNHttpPost.OnLoadCompleted onPurchaseCoinComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			// A transport failure passes its result text as mErrMsg. A reply with a non-zero code
			// carries a URL-encoded msg, which is decoded. A JSON error leaves mRet false.
			if(bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode==0) {
						mBalance = String.valueOf(json.getInt("balance"));
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
			} else {
				mErrMsg = result;
			}

			// Views, dialogs and finish are used here, so the completion work is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();

					// On failure the generic purchase-failed text replaces any server message
					// before the toast is shown.
					if(!mRet) {
						mErrMsg = getString(R.string.coin_purchase_fail);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						String msg = String.format(getString(R.string.coin_purchase_success), String.format("%,d", mPurchaseCoin), String.format("%,d", Integer.parseInt(mBalance)));
						WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));

						// The new balance is returned to the caller by putting it in this
						// activity's own intent and setting RESULT_OK before finishing.
						Intent i = getIntent();
						i.putExtra("balance", mBalance);
						mContext.setResult(RESULT_OK, i);
						finish();
					}
				}
			});
		}
	};

	/**
	* Requests a parity code for the selected coins and total sum.
	*/
	private boolean getPaypalParity() {
		mHttpPost.setOnLoadCompleteListener(onGetPaypalParityComplete);

		mRet = false;
		mErrMsg = null;
		mPostParam.clear();

		// Posts the formatted sum, with its grouping commas, and the coin total as currently
		// computed by calculateCoin.
		mPostParam.put("unitprice", mSum);
		mPostParam.put("coins", String.valueOf(mTotalCoin));
		mHttpPost.connect(mID, mAccessKey, "https://api.shop.example/user/coinbox/parity", mPostParam);

		return mRet;
	}

	/**
	* internet result
	*/
	WNHttpPost.OnLoadCompleted onGetPaypalParityComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if(bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode==0) {
						// The server's codeParity is kept in mParity for the settlement URL.
						mParity = json.getString("codeParity");
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
			} else {
				mErrMsg = result;
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!mRet) {
						stopProgressbar();
						// Unlike the recharge callback, a server or transport message is kept
						// here, and the generic text is used only when there is none.
						if(mErrMsg==null) {
							mErrMsg = getString(R.string.coin_purchase_fail);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// Stores b_coin_update as true with a synchronous commit before the
						// browser opens and this activity finishes.
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("b_coin_update", true);
						editor.commit();

						// Unticks the agreement box so any further purchase needs it ticked again.
						mChkAgree.setChecked(false);

						// continue the payment in the browser
						Intent i = new Intent(Intent.ACTION_VIEW);
						// The settlement page receives the parity code as a query parameter, and
						// the payment continues outside the app.
						final String urlString = "http://www.shop.example/settle/mobile?codeParity=" + mParity;
						Uri uri = Uri.parse(urlString);
						i.setData(uri);
						startActivity(i);
						finish();
					}
				}
			});
		}
	};

	/**
	 * Two-button notice in which both buttons dismiss the dialog, and each also finishes the
	 * activity when exit is true.
	 */
	private void showConfirm(String message, int nLeft, int nRight, final boolean exit) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		dlg.setNeutralButton(nLeft, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(exit) finish();
			}
		});
		dlg.setNegativeButton(nRight, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(exit) finish();
			}
		});
		dlg.show();
	}

	public void startProgressbar() {
		// The null check keeps repeated calls from stacking dialogs; the dialog is cancelable and
		// indeterminate.
		if(mProgDlg==null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// When the user cancels, a running mThread is interrupted and the
						// reference is cleared, so the next start creates a new dialog.
						if(mThread!=null && mThread.isAlive()) {
							mThread.interrupt();
						}
						mProgDlg = null;
					}
				});
		}
	}

	public void stopProgressbar() {
		// Clearing the reference after dismiss makes repeated calls, such as from onStop after a
		// callback, harmless.
		if(mProgDlg!=null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
