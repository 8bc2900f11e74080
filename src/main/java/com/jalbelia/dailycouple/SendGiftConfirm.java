/*
 * Confirmation screen that either sends a list of gifts to another member or spends coins on a
 * match checkout, chosen by the "mode" extra. onCreate reads the intent extras, needs a stored
 * access key (without one it opens Login and finishes), and builds one row per item. Once the
 * agreement box is checked, the send button opens a progress dialog and posts through WNHttpPost.
 * The matching completion listener parses the JSON reply into the shared fields mRet, mErrMsg and
 * mBalance. On the UI thread it then closes the dialog and either reports the error or sets a
 * preference flag and finishes with RESULT_OK.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SendGiftConfirm extends Activity {
	// Constants
	static final int MODE_GIFT			= 1;
	/**
	 * In this mode the title shows only the name, the message box is hidden, and one fixed row
	 * priced at CHECKOUT_COIN is added.
	 */
	static final int MODE_CHECKOUT		= 2;
	/**
	 * Price shown on the checkout row only; the amount actually posted is mTotal from the intent.
	 */
	static final int CHECKOUT_COIN		= 49;
	
	// Controls
	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	private Button mBtnConfirm;
	private TextView mTxtLabel;
	private TextView mTxtTotal;
	private LinearLayout mLayGift;
	
	private LinearLayout mLayMessage;
	private ImageView mImgProfile;
	private TextView mTxtName;
	private EditText mEdtMessage;
	private CheckBox mChkAgree;
	private TextView mTxtAgree;
	
	final int COIN_RECHARGE = 1;
	final int SELECT_GIFT	= 2;
	
	
	private Activity mContext;
	private String mID;
	private String mPassword;	
	private String mAccessKey;
	private WNHttpPost mHttpPost;
	
	/**
	 * mRet and mErrMsg are shared between the request methods and the completion listeners: each
	 * request resets them, and the UI runnable reads them afterwards.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	private String mName = "";
	private String mProfile;
	private String mFID;
	/**
	 * Decimal string of the intent's "total" int; it is parsed back for display and posted as
	 * "coins" on checkout.
	 */
	private String mTotal;
	private String mMatchDate;
	/**
	 * Stays "0" unless a successful reply carries a non-null "balance".
	 */
	private String mBalance;
	private int mGiftMode = MODE_GIFT;
	
	private HashMap<String, String> mPostParam = new HashMap<String, String>();	
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	private SharedPreferences mPref = null;
	/**
	 * Parallel lists read by the same index. In gift mode an ID is an index into the GiftList
	 * arrays; in checkout mode it is a drawable resource. displayGiftList indexes the qty and
	 * price lists by each ID position, so they need at least as many entries.
	 */
	private ArrayList<Integer> mGiftIDList = new ArrayList<Integer>();
	private ArrayList<Integer> mGiftQtyList = new ArrayList<Integer>();
	private ArrayList<Integer> mGiftPriceList = new ArrayList<Integer>();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_gift_confirm);
			
		mBalance = "0";
		mProfile = "";
		mTotal = "0";
		mMatchDate = "";
		
		Intent intent = getIntent();
		if (intent.hasExtra("name")) {
			mName = intent.getStringExtra("name");
		}
		if (intent.hasExtra("fid")) {
			mFID = intent.getStringExtra("fid");
		}	
		if (intent.hasExtra("profile")) {
			mProfile = intent.getStringExtra("profile");
		}
		// getIntExtra defaults to 0, so mTotal is always a parseable integer; for example total
		// 1500 becomes "1500" and is shown with grouping as "1,500".
		mTotal = new StringBuilder().append(intent.getIntExtra("total", 0)).toString();
		if (intent.hasExtra("gift_id")) {
			mGiftIDList = intent.getIntegerArrayListExtra("gift_id");
		}
		if (intent.hasExtra("gift_qty")) {
			mGiftQtyList = intent.getIntegerArrayListExtra("gift_qty");
		}		
		if (intent.hasExtra("gift_price")) {
			mGiftPriceList = intent.getIntegerArrayListExtra("gift_price");
		}	
		if (intent.hasExtra("mode")) {
			mGiftMode = intent.getIntExtra("mode", MODE_GIFT);
		}
		if (intent.hasExtra("date")) {
			mMatchDate = intent.getStringExtra("date");
		}
	
	
		mContext = this;
		mHttpPost = new WNHttpPost(this);
		// Holds the update_timeline and update_match flags that this screen raises after a
		// successful request.
		mPref = getSharedPreferences("com.jalbelia.dailycouple", MODE_PRIVATE);
		
		// Control
		String sKey = WNUtility.getAccessKey(this);
		// With no key, the rest of setup is skipped, so no views are bound before finish.
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		}
		else {
			// The stored key must have the form "id,key": the first part is sent as the member ID
			// and the second as the access key on every request.
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			
			mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
			mLayLogo.setVisibility(View.GONE);
			
			mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);
			mTxtTitle = (TextView)findViewById(R.id.title);
			if (mGiftMode == MODE_CHECKOUT) {
				mTxtTitle.setText(mName);
			}
			else {
				mTxtTitle.setText(String.format(getString(R.string.gift_title), mName));	
			}
			
			mBtnMenu = (Button)findViewById(R.id.btnMenu);
			mBtnMenu.setVisibility(View.GONE);
	
			mTxtLabel = (TextView)findViewById(R.id.txtLabel);
			if (mGiftMode == MODE_CHECKOUT) {
				mTxtLabel.setText(getString(R.string.checkout_order_title));
			}
			else {
				mTxtLabel.setText(getString(R.string.gift_order_title));	
			}
			
			mLayGift = (LinearLayout)findViewById(R.id.gift_layout);
			
			mTxtTotal = (TextView)findViewById(R.id.txtTotalCoin);
			mTxtTotal.setText(getString(R.string.gift_total_withdrawn) + " : " + String.format("%,d", Integer.parseInt(mTotal)));
			
			mLayMessage = (LinearLayout)findViewById(R.id.message_layout);
			mImgProfile = (ImageView)findViewById(R.id.imgProfile);
			// mProfile is an empty string when no "profile" extra was given.
			WNImageDownloader mDownloader = new WNImageDownloader();
			mDownloader.download(mProfile, mImgProfile);
				
			mTxtName = (TextView)findViewById(R.id.txtName);
			mTxtName.setText(mName);
			
			mEdtMessage = (EditText)findViewById(R.id.edtMessage);
			mChkAgree = (CheckBox)findViewById(R.id.chkAgree);

			mTxtAgree = (TextView)findViewById(R.id.txtAgree);
			if (mGiftMode == MODE_CHECKOUT) {
				mTxtAgree.setText(getString(R.string.match_checkout_agree));
			}
			else {
				mTxtAgree.setText(getString(R.string.gift_order_agree));
			}

			mBtnConfirm = (Button)findViewById(R.id.btnSend);
			mBtnConfirm.setOnClickListener(OnButtonClick);
			
			// The checkout row is appended after any gift extras: qty 1, price CHECKOUT_COIN and a
			// drawable ID, so displayGiftList takes the non-gift branch for it.
			if (mGiftMode == MODE_CHECKOUT) {
				mGiftQtyList.add(1);
				mGiftPriceList.add(CHECKOUT_COIN);
				mGiftIDList.add(R.drawable.daily_match_check);
				mLayMessage.setVisibility(View.GONE);
			}
			else {
				mLayMessage.setVisibility(View.VISIBLE);
			}
			
			// Must run after the checkout row is appended, or checkout mode would show no rows.
			displayGiftList();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Closes any open progress dialog when the screen is no longer visible, so it does not
		// outlive the window.
		stopProgressbar();
	}
	
	private void displayGiftList() {
		LinearLayout layGift;
		ImageView imgGift;
		TextView txtPrice;
		TextView txtQty;
		TextView txtTotal;
		
		// Inflates one cell per ID, with no root view, and adds it to mLayGift in list order.
		if (mGiftIDList.size() > 0) {
			for (int idx = 0; idx < mGiftIDList.size(); idx++) {
				layGift = (LinearLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.send_gift_confirm_cell, null);
				imgGift = (ImageView)layGift.findViewById(R.id.imgGift);
				if (mGiftMode == MODE_GIFT) {
					// In gift mode the ID picks the icon and unit coin price from GiftList; for
					// example, ID 3 uses mListIcon[3] and mListCoin[3].
					imgGift.setBackgroundResource(GiftList.mListIcon[mGiftIDList.get(idx)]);
				}
				else {
					imgGift.setBackgroundResource(mGiftIDList.get(idx));
				}
				txtPrice = (TextView)layGift.findViewById(R.id.txtCoin);
				if (mGiftMode == MODE_GIFT) {
					txtPrice.setText(new StringBuilder().append(GiftList.mListCoin[mGiftIDList.get(idx)]).toString());
				}
				else {
					txtPrice.setText(mGiftPriceList.get(idx) + "");
				}
				txtQty = (TextView)layGift.findViewById(R.id.txtQty);
				txtQty.setText(mGiftQtyList.get(idx) + "");
				txtTotal = (TextView)layGift.findViewById(R.id.txtTotal);
				// The total column comes from mGiftPriceList in both modes, while the price column
				// in gift mode comes from GiftList.mListCoin.
				txtTotal.setText(mGiftPriceList.get(idx) + "");
				
				mLayGift.addView(layGift);
			}	
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    private View.OnClickListener OnButtonClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
	            case R.id.btnSend: {
	            	// Without agreement only a dialog is shown and no request is made.
	            	if (!mChkAgree.isChecked()) {
	    				String msg = getString(R.string.gift_order_not_agree);
	    				WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));
	    				return;
	    			}
	            	// The dialog opened here is closed by the completion listener on the UI
	            	// thread, or by onStop.
	            	startProgressbar();
	            	if (mGiftMode == MODE_CHECKOUT) {
	            		checkoutMatch();
	            	}
	            	else {
	            		sendGift();
	            	}
	            } break;
            }
        }
    };	
	
	private boolean sendGift() {
		// Post to the server
		mHttpPost.setOnLoadCompleteListener(onSendGiftComplete);				
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
			
		mPostParam.put("mem_id", mFID);
		String msg = mEdtMessage.getText().toString().trim();
		if (msg.length() > 0) {
			mPostParam.put("message", msg);
		}
		// Builds the JSON array by hand, sending each ID plus one. For example, IDs [0,4] with qty
		// [2,1] become [{"gift_id":1, "qty":2},{"gift_id":5, "qty":1}].
		String gift = "[";
		for (int idx = 0; idx < mGiftIDList.size(); idx++) {
			if (idx > 0) {
				gift += ",";
			}
			gift += "{";
			gift += "\"gift_id\":" + (mGiftIDList.get(idx) + 1) + ", \"qty\":" + mGiftQtyList.get(idx);
			gift += "}";
		}
		gift += "]";
		// An empty list sends no giftbox parameter at all, only mem_id and the optional message.
		if (mGiftIDList.size() > 0) {
			mPostParam.put("giftbox", gift);
		}
		
		WNUtility.log("sendGift() - " + gift);
		
		mHttpPost.connect(mID, mAccessKey, "https://api.app-server.example/user/gift/send", mPostParam);		
		
		// Returns mRet as it stands right after connect; the real outcome is handled in
		// onSendGiftComplete.
		return mRet;
	}
	
	/**
	 * Posts the coins to spend (mTotal) and the match date, which is an empty string when no
	 * "date" extra was given; the result arrives in onCheckoutMatchComplete.
	 */
	private boolean checkoutMatch() {
		// Post to the server
		mHttpPost.setOnLoadCompleteListener(onCheckoutMatchComplete);				
		
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
			
		mPostParam.put("coins", mTotal);
		mPostParam.put("mdate", mMatchDate);

		mHttpPost.connect(mID, mAccessKey, "https://api.app-server.example/user/coinbox/consume", mPostParam);		
		
		return mRet;
	}
	
	/**
	 * Success needs both a transport success and code 0; "balance" is optional. A JSONException
	 * leaves mRet false and mErrMsg null, which leads to the generic error toast.
	 */
	WNHttpPost.OnLoadCompleted onSendGiftComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
							if (!json.isNull("balance")) {
								mBalance = new StringBuilder().append(json.getInt("balance")).toString();
							}
						mRet = true;
					}
					else {
						// The server's message arrives URL-encoded; the one-argument decode uses
						// the platform default charset.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				mErrMsg = result;
			}
			
			// UI
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						// commit writes synchronously, so the flag is stored before finish returns
						// control to the caller.
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("update_timeline", true);
						editor.commit();
						
						getString(R.string.global_complete);
						if (mGiftIDList.size() > 1) {
							String.format(getString(R.string.gift_order_success2), mName, mTotal, mBalance);
						}
						else {
							String.format(getString(R.string.gift_order_success1), mName, mTotal, mBalance);
						}
						
						// The caller learns of success only through RESULT_OK; no data is
						// attached.
						mContext.setResult(RESULT_OK);
						finish();
					}
				}
			});
		}
    };	
    
	/**
	 * Parses the reply the same way as the gift listener and differs only in how it shows failure.
	 */
	WNHttpPost.OnLoadCompleted onCheckoutMatchComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
							if (!json.isNull("balance")) {
								mBalance = new StringBuilder().append(json.getInt("balance")).toString();
							}
						mRet = true;
					}
					else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				mErrMsg = result;
			}
			
			// UI
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					
					// When no message is available, a generic toast is shown. A server message, or
					// a transport failure text, instead opens the coin popup, which offers a
					// recharge and finishes this screen when closed.
					if (!mRet) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						}
						else {
							showCoinPopup(mErrMsg, R.string.global_close, R.string.checkout_purchase_coin, true);
						}
					}
					else {
						mErrMsg = getString(R.string.match_checkout_success);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();

						SharedPreferences.Editor editor = mPref.edit();
						// Raises update_match so that a screen reading this preference can
						// refresh.
						editor.putBoolean("update_match", true);
						editor.commit();
						
						mContext.setResult(RESULT_OK);
						finish();
					}
				}
			});
		}
    };	
    
	/**
	 * Both buttons close the dialog and, when finishOnClose is true, also finish this activity.
	 */
	private void showConfirm(String message, int leftButtonResId, int rightButtonResId, final boolean finishOnClose) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		dlg.setNeutralButton(leftButtonResId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (finishOnClose) {
					finish();
				}
			}
		});
		dlg.setNegativeButton(rightButtonResId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (finishOnClose) {
					finish();
				}
			}
		});
		dlg.show();
	}
	
	/**
	 * The left button closes the dialog and may finish the screen. The right button opens
	 * RechargeCoin, which starts on top of this activity.
	 */
	private void showCoinPopup(String message, int leftButtonResId, int rightButtonResId, final boolean finishOnClose) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		dlg.setNeutralButton(leftButtonResId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (finishOnClose) {
					finish();
				}
			}
		});
		dlg.setNegativeButton(rightButtonResId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(mContext, RechargeCoin.class);
				startActivity(intent);
			}
		});
		dlg.show();
	}
	
	/**
	 * Only one dialog is kept at a time. It is cancelable: cancelling interrupts mThread if it is
	 * alive and clears mProgDlg, so the next call creates a new dialog.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mThread != null) {
						if (mThread.isAlive()) {
							mThread.interrupt();
						}
					}
					mProgDlg = null;
				}
			});
		}
	}

	/**
	 * Safe to call repeatedly, since it does nothing once mProgDlg is null; both listeners and
	 * onStop rely on this.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
