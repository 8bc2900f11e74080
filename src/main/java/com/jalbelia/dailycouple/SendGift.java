/*
 * Shows a screen where the user builds a list of gifts for a friend and checks the coin balance
 * before sending. onCreate reads the friend's name, profile and fid from the intent and splits the
 * stored access key into an ID and a key. It then fetches the balance through WNHttpPost, whose
 * callback updates mBalance and the label on the UI thread. Gift rows are added from GiftList
 * results in onActivityResult. The Next button prices each row with GiftList.mListCoin and either
 * offers a recharge or opens SendGiftConfirm with three parallel lists.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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

public class SendGift extends Activity {
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on these same values.
	 */
	final int COIN_RECHARGE = 1;
	final int SELECT_GIFT = 2;
	final int SEND_GIFT = 3;
	private	Button	mBtnMenu, mBtnRecharge, mBtnAdd, mBtnNext;
	private LinearLayout	mLayLogo, mLayTitle, mLayGift;
	private	TextView	mTxtTitle, mTxtBalance;
	private	Activity	mContext;
	private	String		mID, mAccessKey, mErrMsg;
    private	WNHttpPost	mHttpPost;
    private	boolean		mRet = false;
    /**
     * mName keeps this empty default unless a "name" extra is present, while mFID and mProfile are
     * always overwritten by getStringExtra.
     */
    private	String		mFID = "", mName = "";
    private	HashMap<String,String>	mPostParam = new HashMap<String,String>();
    private	ProgressDialog	mProgDlg = null;
    private	Thread	mThread = null;
    private	SharedPreferences	mPref = null;
    /**
     * mBalance holds the balance as a plain decimal string because Next parses it with
     * Integer.parseInt; the label shows "0" until the fetch completes.
     */
    private	String	mBalance = "0", mProfile = "";
    /**
     * Parallel lists filled by Next: index k in each list describes the same row (zero-based gift
     * index, quantity, coin cost).
     */
    private	ArrayList<Integer>	mGiftIDList = new ArrayList<Integer>();
    private	ArrayList<Integer>	mGiftQtyList = new ArrayList<Integer>();
    private	ArrayList<Integer>	mGiftPriceList = new ArrayList<Integer>();
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_gift);
        
    	Intent	i = getIntent();
    	if(i.hasExtra("name"))	mName = i.getStringExtra("name");
    	mProfile = i.getStringExtra("profile");
    	mFID = i.getStringExtra("fid");
    	
		// Initialize context.
    	mContext = this;
		mHttpPost = new WNHttpPost(this);
		mPref = getSharedPreferences("com.jalbelia.dailycouple", 0);
		
		// A null key means no login, so the user is sent to Login and the rest of the setup is
		// skipped.
		String	sKey = WNUtility.getAccessKey(this);
		if(sKey == null)
		{
			Intent	login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		}
		else
		{
			// The key is stored as "id,accesskey"; only the first two comma-separated parts are
			// used.
			String[]	aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];

			// Title bar
			mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
			mLayLogo.setVisibility(View.GONE);
			mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);
			mTxtTitle = (TextView)findViewById(R.id.title);
			mTxtTitle.setText(String.format(getString(R.string.gift_title), mName));
			mBtnMenu = (Button)findViewById(R.id.btnMenu);
			mBtnMenu.setVisibility(View.GONE);
			
	        // Coin balance
			mTxtBalance = (TextView)findViewById(R.id.txtBalance);
			mTxtBalance.setText(String.format(getString(R.string.gift_current_coin), mBalance));
			mBtnRecharge = (Button)findViewById(R.id.btnRecharge);
			mBtnRecharge.setOnClickListener(onButtonClick);
			
			// Gift list
			mLayGift = (LinearLayout)findViewById(R.id.gift_layout);

			mBtnAdd = (Button)findViewById(R.id.btnAdd);
			mBtnAdd.setOnClickListener(onButtonClick);
			
			mBtnNext = (Button)findViewById(R.id.btnNext);
			mBtnNext.setOnClickListener(onButtonClick);
			// Next stays hidden until at least one gift row exists.
			mBtnNext.setVisibility(View.GONE);
			
			mGiftIDList.clear();
			mGiftQtyList.clear();
			mGiftPriceList.clear();
			
			// The dialog is shown before the request; onGetBalanceComplete dismisses it.
			startProgressbar();
			getBalance();
		}
    }
	
	@Override
    protected void onResume()
    {
		super.onResume();
		
		// Another screen sets this flag when coins change; it is cleared after refetching so later
		// resumes do not fetch again.
		if(mPref.getBoolean("b_coin_update", false) == true)
		{
			startProgressbar();
			getBalance();
			
			SharedPreferences.Editor  edit = mPref.edit();
			edit.putBoolean("b_coin_update", false);
			edit.commit();
		}
    }
	
	@Override
    protected void onStop()
    {
		super.onStop();
		
		// Dismissing here keeps the dialog from outliving the visible screen and resets mProgDlg
		// so the next start creates a fresh one.
		stopProgressbar();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, so data is only read after RESULT_OK.
		if(resultCode != Activity.RESULT_OK)	return;
		
		switch(requestCode)
		{
			case COIN_RECHARGE:
			{
				String	balance = data.getStringExtra("balance");
				// RechargeCoin returns the new balance in the "balance" extra, which is shown
				// as-is, without the grouping used after getBalance.
				mBalance = balance;
				mTxtBalance.setText(String.format(getString(R.string.gift_current_coin), balance));
			}
			break;
			
			case SELECT_GIFT:
			{
				String	gift_id = data.getStringExtra("gift");
				String	gift_name = data.getStringExtra("name");
				String	gift_price = data.getStringExtra("price");
				
				// Gift ids are one-based while the GiftList arrays are zero-based, so id "3" reads
				// element 2.
				int nGift = Integer.parseInt(gift_id);
				LayoutInflater in = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				LinearLayout	layGift = (LinearLayout)in.inflate(R.layout.send_gift_list_cell, null);
				TextView  txtId = (TextView)layGift.findViewById(R.id.txtId);
				// The id is kept in the row's view so Next can tell which gift each row holds.
				txtId.setText(gift_id);
				ImageView	imgGift = (ImageView)layGift.findViewById(R.id.imgGift);
				imgGift.setBackgroundResource(GiftList.mListIcon[nGift-1]);
				TextView  txtName = (TextView)layGift.findViewById(R.id.txtName);
				txtName.setText(getString(GiftList.mListTitle[nGift-1]));
				TextView  txtPrice = (TextView)layGift.findViewById(R.id.txtPrice);
				txtPrice.setText(getString(GiftList.mListPrice[nGift-1]));
				EditText	text = (EditText)layGift.findViewById(R.id.edtQty);
				
				Button	btnRemove = (Button)layGift.findViewById(R.id.btnRemove);
				// The row is stored as the button's tag so the handler removes its own row; Next
				// is hidden again once the last row is gone.
				btnRemove.setTag(layGift);
				btnRemove.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v)
					{
						LinearLayout	gift = (LinearLayout)v.getTag();
						mLayGift.removeView(gift);
						
						if(mLayGift.getChildCount() < 1)
							mBtnNext.setVisibility(View.GONE);
					}
				});
				
				mLayGift.addView(layGift);
				
				if(mLayGift.getChildCount() > 0)
					mBtnNext.setVisibility(View.VISIBLE);
			}
			break;
			
			// An OK result from the confirm screen closes this screen too.
			case SEND_GIFT:
				finish();
				break;
		}
	}
	
	/**
	 * Called when a button is clicked.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() 
	{
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.btnRecharge:
				{
					Intent	i = new Intent(mContext, RechargeCoin.class);
					i.putExtra("name", mName);
					startActivityForResult(i, COIN_RECHARGE);
				}
				break;
				
				case R.id.btnAdd:
				{
					Intent	i = new Intent(mContext, GiftList.class);
					startActivityForResult(i, SELECT_GIFT);
				}
				break;
				
				case R.id.btnNext:
				{
					// The lists are rebuilt on every press so rows removed or edited since the
					// last press leave no stale entries.
					mGiftIDList.clear();
					mGiftQtyList.clear();
					mGiftPriceList.clear();
					
					int		nPrice, nTotal = 0, cnt = mLayGift.getChildCount();
					if(cnt < 1)	break;
					
					int		nID, nQty;
					for(int i=0; i<cnt; i++)
					{
						LinearLayout	layView = (LinearLayout)mLayGift.getChildAt(i);
						TextView  txtId = (TextView)layView.findViewById(R.id.txtId);
						EditText	edtQty = (EditText)layView.findViewById(R.id.edtQty);
						
						// The id is converted to a zero-based index, used both for mListCoin and
						// as the value sent in "gift_id".
						nID = Integer.parseInt(txtId.getText().toString()) - 1;
						try
						{
							nQty = Integer.parseInt(edtQty.getText().toString());
						}
						catch (NumberFormatException e)
						{
							// An empty or non-numeric quantity focuses that field and stops
							// without a message, leaving the lists partly filled.
							edtQty.requestFocus();
							return;
						}
						// Row cost is unit coins times quantity; for example, unit 5 and qty 3
						// give 15, which is added to nTotal.
						nPrice = GiftList.mListCoin[nID] * nQty;
						
						mGiftIDList.add(nID);
						mGiftQtyList.add(nQty);
						mGiftPriceList.add(nPrice);
						
						nTotal += nPrice;
					}
					
					// When the balance is short, the recharge dialog opens with bExit false so
					// this screen stays open; otherwise the confirm screen gets the totals.
					if(Integer.parseInt(mBalance) < nTotal)
					{
						showConfirm(getString(R.string.gift_not_enough_coin), R.string.gift_recharge_coin_question, R.string.global_not_now, false);
					}
					else
					{
						Intent	i = new Intent(mContext, SendGiftConfirm.class);
						i.putExtra("name", mName);
						i.putExtra("fid", mFID);
						i.putExtra("profile", mProfile);
						i.putExtra("total", nTotal);
						i.putIntegerArrayListExtra("gift_id", mGiftIDList);
						i.putIntegerArrayListExtra("gift_qty", mGiftQtyList);
						i.putIntegerArrayListExtra("gift_price", mGiftPriceList);
						startActivityForResult(i, SEND_GIFT);
					}
				}
				break;
			}
		}
	};
	
    /**
     * Returns mRet as it stands when connect returns; the server's answer is handled in
     * onGetBalanceComplete.
     */
    private boolean getBalance()
    {
        // mHttpPost is shared, so the listener is set again before each request.
        mHttpPost.setOnLoadCompleteListener(onGetBalanceComplete);
        
        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        // The request sends an empty parameter map; the user is identified by mID and mAccessKey.
        mHttpPost.connect(mID, mAccessKey, "https://api.app-service.example/user/coinbox/current", mPostParam);
        
        return mRet;
    }
    
    WNHttpPost.OnLoadCompleted onGetBalanceComplete = new WNHttpPost.OnLoadCompleted()
	{
		@Override
		public void onResult(boolean bSuccess, String result) 
		{
			// bSuccess covers the transport; inside the body, "code" 0 means the server accepted
			// the request, and any other code makes the URL-decoded "msg" the error.
			if(bSuccess == true)
			{
				try 
				{
					JSONObject  json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0)
					{
						// The balance is stored as a plain digit string with no grouping so later
						// Integer.parseInt calls succeed.
						mBalance = new StringBuilder().append(json.getInt("balance")).toString();

						mRet = true;
					}
					else
					{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
					
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// On transport failure the result text itself becomes the message shown in the
				// toast.
				mErrMsg = result;
			}
			
			// View and dialog changes are posted to the UI thread; mRet stays false after a JSON
			// error, so the generic error text is shown.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					stopProgressbar();
					
					if(mRet == false)
					{
		       			if(mErrMsg == null)	mErrMsg = getString(R.string.global_occur_error);
		    			Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// The balance is formatted with grouping, so 12345 shows as "12,345" (the
						// separator depends on the locale).
						String	msg = String.format(getString(R.string.gift_current_coin), String.format("%,d", (Integer.parseInt(mBalance))));
						mTxtBalance.setText(msg);
					}
				}
			});
		}
	};
	
	/**
	 * bExit closes this screen after either button; the neutral button opens RechargeCoin, whose
	 * result returns through COIN_RECHARGE.
	 */
	private void showConfirm(String message, int neutralButtonId, int negativeButtonId, final boolean bExit)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		dlg.setNeutralButton(neutralButtonId, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Intent	i = new Intent(mContext, RechargeCoin.class);
				i.putExtra("name", mName);
				startActivityForResult(i, COIN_RECHARGE);
				
				dialog.dismiss();
				if(bExit)	finish();
			}
		});
		dlg.setNegativeButton(negativeButtonId, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				if(bExit)	finish();
			}
		});
		dlg.show();
	}
	
	/**
	 * Start progressbar.
	 */
	public void startProgressbar()
	{
		// The null check stops dialogs from stacking; the dialog is cancelable, and cancelling
		// clears mProgDlg so a later start can show it again.
		if(mProgDlg == null)
		{
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface dialog)
				{
					if(mThread != null && mThread.isAlive() == true)
					{
						mThread.interrupt();
					}
					
					mProgDlg = null;
				}
			});
		}
	}

	/**
	 * Stop progressbar.
	 */
	public void stopProgressbar()
	{
		// Safe to call more than once, as the callback and onStop both do, since the reference is
		// cleared after dismissal.
		if(mProgDlg != null)
		{
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
