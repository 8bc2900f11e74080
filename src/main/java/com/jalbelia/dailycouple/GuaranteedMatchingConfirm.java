/*
 * Confirms a guaranteed-matching purchase: it shows the user's coin balance and, when Send is
 * pressed with enough coins, registers the service on the server. onCreate reads the
 * selected_index and mem_id extras and sends users without an access key to Login. It then wires
 * the buttons and fetches the balance behind a wait dialog. Send checks the balance against the
 * fixed 567-coin cost before posting to the register endpoint, and success shows a dialog that
 * leads to MyGuaranteedMatching. The Recharge button and the not-enough-coins dialog both open
 * RechargeCoin for a result, and its return triggers a fresh balance read.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GuaranteedMatchingConfirm extends Activity {

	/**
	 * Request code for RechargeCoin; onActivityResult checks it to decide when to reload the
	 * balance.
	 */
	final int COIN_RECHARGE = 1;
	final int SELECT_GIFT= 2;

	
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	private Context mContext = null;
	
	private LinearLayout mLayTitle;
	private LinearLayout mLayLogo;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	private Button mBtnRefresh;
	private Button mBtnSend;
	private Button mBtnRecharge;
	private ImageView ivGiftCase;
	private TextView tvCoins;
	private TextView tvTotal;
	private TextView txtTotalCoin;

	private TextView mTxtBalance;
	
	private WNHttpPost mHttpPost;
	private String mID;	
	private String mAccessKey;
	/**
	 * Placeholder shown in the balance label until the first balance response arrives.
	 */
	private String mBalance = " - ";
	public ArrayList<Integer> Frame_Id = new ArrayList<Integer>();
	private String mName = "";
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Last balance read from the server; the Send handler compares it against 567.
	 */
	private int mCurrentCoins = 0;
	private int mSelectedSpotNum = 0;
	
	private int mSelectedIndex;
	private int mMemId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guaranteedmatching_confirm);
		WNUtility.log("guaranteedmatching_confirm - onCreate()");
		
		mContext = this;
    	Intent i = getIntent();
    	if (i.hasExtra("selected_index")){
			mSelectedSpotNum = i.getIntExtra("selected_index", 0);
    	}
    	
    	if (i.hasExtra("mem_id")){
			mMemId = i.getIntExtra("mem_id", 10);
    	}	    	
		
		String sKey = WNUtility.getAccessKey(this);
	    if (sKey == null) {
  	   		Intent login = new Intent(mContext, Login.class);
	        startActivity(login);
	        finish();
	    } else {
	    	String[] aUI = sKey.split(",");
   		  	mID = aUI[0];
   		  	mAccessKey = aUI[1];

	    	mHttpPost = new WNHttpPost(this);

	        mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
	        mLayLogo.setVisibility(View.GONE);
	        mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
	        mLayTitle.setVisibility(View.VISIBLE);
	        mTxtTitle = (TextView) findViewById(R.id.title);
	        mTxtTitle.setText(R.string.menu_gm);
	        mBtnMenu = (Button) findViewById(R.id.btnMenu);
	        mBtnMenu.setVisibility(View.GONE);
        	mBtnRefresh = (Button) findViewById(R.id.btnRefresh);
	    	mBtnRefresh.setVisibility(View.GONE);

	    	mTxtBalance = (TextView) findViewById(R.id.txtBalance);
	    	mTxtBalance.setText(String.format(getString(R.string.gift_current_coin), mBalance));
	    	mBtnRecharge = (Button) findViewById(R.id.btnRecharge);
	    	mBtnRecharge.setOnClickListener(onButtonClick);
	    	
	    	ivGiftCase= (ImageView) findViewById(R.id.ivGiftCase);
	    	tvCoins= (TextView) findViewById(R.id.tvCoins);
	    	tvTotal= (TextView) findViewById(R.id.tvTotal);
			txtTotalCoin = (TextView) findViewById(R.id.txtTotalCoin);
			mBtnSend = (Button) findViewById(R.id.btnSend);
			mBtnSend.setOnClickListener(onButtonClick);
			// The 567 in this label is the same cost that the Send handler checks.
			txtTotalCoin.setText(getString(R.string.gift_total_withdrawn) + " : 567");
	    	
			startProgressbar();
			readCurrentCoins();
		}
	}

	private void readCurrentCoins() {
		
		WNUtility.log("readSelectSpot()");
		// The listener is set before connect so the balance response goes to
		// onReadCurrentCoinsComplete; mPostParam is cleared so an empty parameter set is sent.
		mHttpPost.setOnLoadCompleteListener(onReadCurrentCoinsComplete);
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/user/coinbox/current", mPostParam);
	}
	
	private void setCurrentCoins() {
		
		// Writes mCurrentCoins into the gift_current_coin format; it is called only from the
		// balance callback, on the UI thread.
		mTxtBalance.setText(String.format(getString(R.string.gift_current_coin), mCurrentCoins));
	}
	
	WNHttpPost.OnLoadCompleted onReadCurrentCoinsComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					// Reset inside the success branch, so a non-zero code shows 0 coins while a
					// failed request keeps the previous value.
					mCurrentCoins = 0;
					int	nCode = json.getInt("code");
					if (nCode == 0) {
						mCurrentCoins = json.getInt("balance");		
					} else {
		                Log.i("Error Msg", "[err.msg] =" + URLDecoder.decode(json.getString("msg")));
					}

				} catch (JSONException e) {
					WNUtility.log(e.getMessage());
				}
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setCurrentCoins();
					stopProgressbar();
				}
			});
		}
	
	};
	
	private void reqGMRegist() {
		
		mHttpPost.setOnLoadCompleteListener(reqGMRegistComplete);
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/gm/regist", mPostParam);
	}
	WNHttpPost.OnLoadCompleted reqGMRegistComplete = new WNHttpPost.OnLoadCompleted() {
	@Override
	public void onResult(boolean bSuccess, String result) {
		// Stays false unless the server answers code 0. It is copied to the final bDone because
		// the Runnable can only capture a variable that is never reassigned.
		boolean bRegistered = false;
		if (bSuccess) {
			try {
				JSONObject json = new JSONObject(result);
				int	nCode = json.getInt("code");
				if (nCode == 0) {
					bRegistered = true;
				} else {
	                Log.i("Error Msg", "[err.msg] =" + URLDecoder.decode(json.getString("msg")));
				}
	
			} catch (JSONException e) {
				WNUtility.log(e.getMessage());
			}
		}
		final boolean bDone = bRegistered;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stopProgressbar();
				if (bDone) onJumpupCompletedAlertDialog();
			}
		});
	}

	};
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnSend:
				// With 566 coins the not-enough dialog appears and nothing is sent; with 567 or
				// more the wait dialog is shown and the register request goes out.
				if (mCurrentCoins < 567) {
					onNotEnoughCoinsAlertDialog();
					return;
				}
				startProgressbar();
				reqGMRegist();
				break;

			case R.id.btnRecharge:
				Intent i = new Intent(mContext, RechargeCoin.class);
				i.putExtra("name", mName);			
				// Falls through into default, which only breaks.
				startActivityForResult(i, COIN_RECHARGE);
			default:
				break;
			}
		}
	};
	
	
    @Override
    // 종료시 
	protected void onStop() {  
		super.onStop();    
	}    

    // 완전히 종료될때 
    @Override
	public void onDestroy()  
	{  
		super.onDestroy();    
	}   
	   
	// 다시 보일때마다 
    @Override    
    protected void onResume()    
    {    
    	super.onResume();   
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Reloads for any result code, so the balance is refreshed even when recharging was
    	// cancelled.
    	if (requestCode == COIN_RECHARGE) {
    		startProgressbar();
    		readCurrentCoins();
    	}
    }
    /**
     * The positive button carries the cancel text and only closes the dialog. The negative one
     * carries OK and opens RechargeCoin for a result, which later refreshes the balance.
     */
    protected void onNotEnoughCoinsAlertDialog() {
     	new AlertDialog.Builder(this)
		.setMessage(getText(R.string.gm_str_not_enough_coins)).setCancelable(false)
		.setPositiveButton(getText(R.string.gm_str_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.setNegativeButton(getText(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				Intent i = new Intent(mContext, RechargeCoin.class);
				i.putExtra("name", mName);			
				startActivityForResult(i, COIN_RECHARGE);
				}
		}).show();
	}

    protected void onJumpupCompletedAlertDialog() {
     	new AlertDialog.Builder(this)
		.setMessage(getText(R.string.gm_str_completed)).setCancelable(false)
		.setNegativeButton(getText(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// After OK, this screen finishes and MyGuaranteedMatching is started.
				WNUtility.removeAllActivity();
				finish();
				Intent intent = new Intent(mContext, MyGuaranteedMatching.class);
				startActivity(intent);
				}
		}).show();
	}
    // progress bar
    public void startProgressbar() {
	    	// Shows a new cancelable wait dialog on each call; each caller relies on the matching
	    	// response handler to close it through stopProgressbar.
	    	mProgDlg = ProgressDialog.show(this, null, getResources().getString(R.string.global_wait), true, true,
	  			new DialogInterface.OnCancelListener() {
	  				@Override
	  				public void onCancel(DialogInterface dialog) {
	  					if (mThread != null && mThread.isAlive()) {
	  						mThread.interrupt();
	  					}
	  					mProgDlg = null;
	  				}});
    }
    public void stopProgressbar() {
        if (mProgDlg != null) {
           mProgDlg.dismiss();
           mProgDlg = null;
        }
     }
}
