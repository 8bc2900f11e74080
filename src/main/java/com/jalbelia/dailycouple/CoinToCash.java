/*
 * Lets a signed-in user turn a coin balance into a cash payout request. On start it fetches the
 * current balance from the server and shows it with its dollar value, and it recomputes the dollar
 * value of the typed coin amount on every edit. Withdraw checks the payout email, names and amount
 * on the device before posting them, and each server reply replaces the shown balance. All
 * requests share one WNHttpPost, one parameter map and the mRet/mErrMsg pair, so each request
 * method resets them and sets its own completion listener before connecting. Each listener reports
 * back on the UI thread and closes the wait dialog, and a chain of password dialogs reuses the
 * balance request and closes the screen when the user gives up or cancels.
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
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoinToCash extends Activity {
	/**
	 * Outcome of the latest request. Each request method clears it, and only that request's
	 * listener sets it true on a zero code. The UI-thread step then reads it to choose between the
	 * success and error paths.
	 */
	private boolean mRet = false;
	private WNHttpPost mHttpPost;
	/**
	 * Reused for every request and cleared before each one, so fields from an earlier call are not
	 * sent again.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private Activity mContext;
	/**
	 * Non-null only while the wait dialog is on screen; start and stop use it so dialogs are not
	 * stacked.
	 */
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	private boolean mIsEnd = true;
	private SharedPreferences mPref = null;
	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	private TextView mTxtBalance;
	/**
	 * Zero-based; the history request sends this value plus one, so page 1 is asked for first.
	 */
	private int mCurrentPage = 0;
	/**
	 * Comma-grouped total taken from the history reply, or 0 when the reply has no such field.
	 */
	private String mCBalance = "0";
	/**
	 * Server or transport message for the current request. Null means none was given, and the UI
	 * step then falls back to a generic error text.
	 */
	private String mErrMsg;
	
	private EditText mEdtCoin;
	private EditText mEdtEmail;
	private EditText mEdtFName;
	private EditText mEdtLName;
	private Button mBtnWithdraw;
	private TextView mTxtPaypalLink;
	private TextView mTxtCash;
	private TextView mTxtExchange;
	/**
	 * Last balance in coins reported by the server. The withdraw check compares the typed amount
	 * against it, so it stays 0 until the first balance reply arrives.
	 */
	private long mBalance = 0;
	/**
	 * The user id and this key are sent with every request.
	 */
	private String mAccessKey;
	private String mID;
	/**
	 * Plain password, decrypted once at start and compared with what the user types in the
	 * password dialog.
	 */
	private String mPassword;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coin_to_cash);		
		
		mContext = CoinToCash.this;
		mPref = getSharedPreferences("com.jalbelia.dailycouple", MODE_PRIVATE);
		mHttpPost = new WNHttpPost(this);
		
		// A null key means no stored sign-in, so the user is sent to Login and this screen closes
		// without building its views.
		String sKey = WNUtility.getAccessKey(this);
		if(sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		} else {
			// The stored key must hold at least three comma-separated parts: user id, access key
			// and the encrypted password. With fewer parts the array index fails.
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			mPassword = KISALibrary.Decrypt(aUI[2]);
			
			mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
			mLayLogo.setVisibility(View.GONE);
			mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);
			mTxtTitle = (TextView) findViewById(R.id.title);
			mTxtTitle.setText(R.string.menu_to_cash);
			mBtnMenu = (Button) findViewById(R.id.btnMenu);
			mBtnMenu.setVisibility(View.GONE);
			mTxtBalance = (TextView) findViewById(R.id.txtBalance);
			mTxtCash = (TextView) findViewById(R.id.txtCash);
			
			mEdtCoin = (EditText) findViewById(R.id.edtCoin);
			// Every edit recalculates the dollar preview, including edits made by code, such as
			// the reset to "0" after a withdrawal.
			mEdtCoin.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					coinToCash();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			mTxtExchange = (TextView) findViewById(R.id.txtExchange);
			mTxtExchange.setText("U$ 0.00");
			mEdtEmail = (EditText) findViewById(R.id.edtEmail);
			// The saved email is stored encrypted. An empty value means none was saved, and the
			// field is left blank.
			String email = mPref.getString("email", "");
			if(email.length() > 0) {
				email = KISALibrary.Decrypt(email);
				mEdtEmail.setText(email);
			}
			
			mEdtFName = (EditText) findViewById(R.id.edtFName);
			mEdtLName = (EditText) findViewById(R.id.edtLName);
			mBtnWithdraw = (Button) findViewById(R.id.btnWithdraw);
			mBtnWithdraw.setOnClickListener(onButtonClick);
			mTxtPaypalLink = (TextView) findViewById(R.id.txtPaypal);
			mTxtPaypalLink.setOnClickListener(onButtonClick);
			
			//검증
			startProgressbar();
			// The wait dialog opened just before is closed by onGetCurrentBalanceComplete whether
			// the request succeeds or fails.
			getCurrentBalance();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Closes the wait dialog when the screen is no longer visible. A reply that arrives later
		// calls stopProgressbar again, which then does nothing.
		stopProgressbar();
	}

	/**
	 * Handles both the payment-site link and the Withdraw button, told apart by view id.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			int nResID = v.getId();
			switch (nResID) {
				case R.id.txtPaypal:
				{
					// Opens the payment site's home page in whatever app handles web links.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com"));
					startActivity(i);
					break;
				}
				case R.id.btnWithdraw:
				{
					// Checks run in a fixed order and stop at the first failure: email format,
					// both names, a non-empty amount, an amount not above the balance, and an
					// amount of at least 5000 coins. With a balance of 4000, typing 4500 shows the
					// exceed message. With a balance of 10000, typing 3000 shows the minimum
					// message.
					String email = mEdtEmail.getText().toString().trim();
					if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
						String msg = getString(R.string.err_email_invalid);
						WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));
						break;
					}
					
					String sFName = mEdtFName.getText().toString().trim();
					String sLName = mEdtLName.getText().toString().trim();
					if(sFName.length() < 1 || sLName.length() < 1) {
						String msg = getString(R.string.err_enter_name);
						WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));
						break;
					}
					
					String sCoin = mEdtCoin.getText().toString().trim();
					// An empty amount resets the preview and sends nothing, without any message.
					if(sCoin.length() < 1) {
						mTxtExchange.setText("U$ 0.00");
						break;
					}
					
					// parseLong requires the field to hold only digits.
					Long coin = Long.parseLong(sCoin);
					Long rest = mBalance;
					if(coin > rest) {
						showDialog(getString(R.string.err_cash_exceed_coin), false);
						break;
					}
					// 5000 coins is the smallest payout, worth U$ 15.00 by convertToCash.
					if(coin < 5000) {
						showDialog(getString(R.string.err_cash_min_coin), false);
						break;
					}
					
					//추출
					startProgressbar();
					// The wait dialog is closed by onWithdrawCoinComplete.
					withdrawCoin();
					break;
				}
			}
		}
	};
	
	/**
	 * Runs when the withdrawal post finishes. A zero code carries the new balance, and a non-zero
	 * code carries a URL-encoded message. A reply that is not valid JSON leaves mRet false and
	 * mErrMsg null, so the user sees the generic error.
	 */
	WNHttpPost.OnLoadCompleted onWithdrawCoinComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if(bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {
						mBalance = json.getLong("balance");
						mRet = true;
					} else {
						mErrMsg = java.net.URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}					
			} else {
				mErrMsg = result;
			}
			
	    	// UI work is posted with runOnUiThread so it runs on the main thread, whichever thread
	    	// delivered the result.
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			stopProgressbar();
	    			if(mRet == false) {
	    				if(mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
	    				Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
	    			} else {
	    				mErrMsg = getString(R.string.global_complete);
	    				Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
	    				mTxtBalance.setText(String.format("%,d", mBalance) + " " + getString(R.string.global_coin));
	    				mTxtCash.setText("U$ " + convertToCash(mBalance));
	    				// Setting "0" also fires the amount watcher, and its preview becomes U$
	    				// 0.00 because convertToCash returns 0.00 for values below 1.
	    				mEdtCoin.setText("0");
	    				mTxtExchange.setText("U$ 0.00");
	    				
	    				// The thanks text is a format string that receives the comma-grouped new
	    				// balance.
	    				String msg = String.format(getString(R.string.cash_thanks_withdraw), String.format("%,d", mBalance));
	    				WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));
	    			}
	    		}
	    	});
		}
	};
	
	/**
	 * Same reply shape and error handling as the withdrawal listener, but on success it only
	 * refreshes the balance and its dollar value.
	 */
	WNHttpPost.OnLoadCompleted onGetCurrentBalanceComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if(bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {
						mBalance = json.getLong("balance");
						mRet = true;
					} else {
						mErrMsg = java.net.URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}					
			} else {
				mErrMsg = result;
			}
			
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			stopProgressbar();
	    			if(mRet == false) {
	    				if(mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
	    				Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
	    			} else {
	    				String balance = String.format("%,d", mBalance);
	    				mTxtBalance.setText(balance + " " + getString(R.string.global_coin));
			    		mTxtCash.setText("U$ " + convertToCash(mBalance));
	    			}
	    		}
	    	});
		}
	};
	
	/**
	 * Precondition: the amount field holds only digits, since parseLong rejects any other text. An
	 * empty field shows U$ 0.00.
	 */
	private void coinToCash() {
		String sCoin = mEdtCoin.getText().toString().trim();
		if(sCoin.length() < 1) {
			mTxtExchange.setText("U$ 0.00");
			return;
		}
		long coin = Long.parseLong(sCoin);
		mTxtExchange.setText("U$ " + convertToCash(coin));
	}
	
	// 코인에 해당하는 금액을 계산하여 반환한다.
	private String convertToCash(long coins) {
		// Returns "0.00" for zero or negative coins and whenever formatting or parsing throws one
		// of the caught exceptions.
		String ret = "0.00";
		if(coins < 1 || String.valueOf(coins).contains(".")) return ret;
		
		try {
			//5000코인=15$이다. 따라서 coin * 15 / 5000
			float fValue = (float) (coins * 15.0 / 5000.0);
			// The value is printed with exactly three decimals in US format, so the dot is always
			// the decimal separator. dotNo is all three decimals, validNo the first two, and
			// fixedNo the whole dollars. The third decimal decides whether to round up to the next
			// cent.
			String cash = String.format(java.util.Locale.US, "%.3f", fValue);
			long dotNo  = Long.parseLong(cash.substring(cash.lastIndexOf(".")+1, cash.length()));
			long validNo  = Long.parseLong(cash.substring(cash.lastIndexOf(".")+1, cash.length()-1));
			long fixedNo  = Long.parseLong(cash.substring(0, cash.lastIndexOf(".")));
			// If the third decimal is 0, it is simply dropped: 5000 coins give 15.000, then 15.00.
			// Otherwise the cents go up by one: 1 coin gives 0.003, then 0.01, and 33 coins give
			// 0.099, then 0.10. When the cents are already 99, the dollars go up instead: 333
			// coins give 0.999, then 1.00.
			if(dotNo % 10 == 0) cash = cash.substring(0, cash.length()-1);
			else if(validNo == 99) cash = String.format("%,d", ++fixedNo) + ".00";
			else cash = String.format("%,d", fixedNo) + "." + String.format("%02d", ++validNo);
			
			ret = cash;
		} catch (NullPointerException e) {
			WNUtility.log(e.getMessage());
		} catch (IllegalFormatException e) {
			WNUtility.log(e.getMessage());
		} catch (NumberFormatException e) {
			WNUtility.log(e.getMessage());
		}
		
		return ret;
	}
    
    /**
     * Shows a one-button notice. When exit is true, pressing OK also closes the screen.
     */
    private void showDialog(String message, final boolean exit) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getString(R.string.global_notify));
        dlg.setMessage(message);
        dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(exit) finish();
            }
        });
        dlg.show();
    }
	
	private boolean withdrawCoin() {
		// The listener is set before connect so this request's reply is handled by
		// onWithdrawCoinComplete rather than by whichever listener was set before.
		mHttpPost.setOnLoadCompleteListener(onWithdrawCoinComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		// Sends the amount, payout email and names as typed, trimmed. The email and names were
		// already checked in the click handler.
		mPostParam.put("coins", mEdtCoin.getText().toString().trim());
		mPostParam.put("paypal", mEdtEmail.getText().toString().trim());
		mPostParam.put("firstName", mEdtFName.getText().toString().trim());
		mPostParam.put("lastName", mEdtLName.getText().toString().trim());
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/user/coinbox/withdrawal", mPostParam);
		return mRet;
	}
    
	/**
	 * Asks for the current balance with no parameters. The reply goes to
	 * onGetCurrentBalanceComplete, which also closes the wait dialog.
	 */
	private boolean getCurrentBalance() {
		mHttpPost.setOnLoadCompleteListener(onGetCurrentBalanceComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/user/coinbox/current", mPostParam);
		return mRet;
	}
	
	/**
	 * Parses one page of balance history. The list arrives as a string holding a JSON array and
	 * must have at least one entry, or the no-list message is shown. cbalance is optional and
	 * counts as 0.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if(bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {
						JSONArray jArr = new JSONArray(json.getString("cb_list"));
						int nCnt = jArr.length();
						if(nCnt >= 1) {
							int nCBalance = 0;
							if(json.has("cbalance") == true) nCBalance = json.getInt("cbalance");
							mCBalance = String.format("%,d", nCBalance);

							for(int i = 0; i < nCnt; i++) {
								String sCID = String.valueOf(jArr.getJSONObject(i).getInt("cid"));//리스트가 숫자인 경우를 위해 처리
								if(!sCID.equals("null")) sCID = java.net.URLDecoder.decode(sCID);

								// A literal "null" date becomes empty. Any other date is
								// URL-decoded, then converted from GMT to local time by
								// WNUtility.getLocalFromGMT.
								String sDate = jArr.getJSONObject(i).getString("reg_date");
								if(!sDate.equals("null")) {
									sDate = java.net.URLDecoder.decode(sDate);
									sDate = WNUtility.getLocalFromGMT(mContext, sDate);
								} else sDate = "";
								
								// A row shows its input when input is at least output, and
								// otherwise the output with a minus sign. Input 100 with output 0
								// gives "100", input 0 with output 300 gives "-300", and both 0
								// give "0".
								int nInput = jArr.getJSONObject(i).getInt("input");
								int nOutput = jArr.getJSONObject(i).getInt("output");
								String sCoins = "";
								if(nInput >= nOutput) sCoins = String.valueOf(nInput);
								else sCoins = "-" + nOutput;
								String sBalance = String.format("%,d", jArr.getJSONObject(i).getInt("balance"));
								
								// Same rule as the date: a literal "null" description becomes
								// empty, and any other value is URL-decoded.
								String sComment = jArr.getJSONObject(i).getString("desc");
								if(!sComment.equals("null")) sComment = java.net.URLDecoder.decode(sComment);
								else sComment = "";
								
								new Article(sCID, sDate, sCoins, sBalance, sComment);
							}							

							mRet = true;
						} else {
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
					} else {
						mErrMsg = java.net.URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}					
			} else {
				mRet = false;
				mErrMsg = result;
			}
			
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			stopProgressbar();
	    			if(mRet == false) {
	    				if(mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
	    				Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
	    			}
	    		}
	    	});
		}
	};
	
	/**
	 * One history row, already formatted as display text.
	 */
	class Article {
		String CID;
		String Date;
		String Coins;
		String Balance;
		String Comment;
		
		Article(String sCID, String sDate, String sCoins, String sBalance, String sComment) {
			CID = sCID;
			Date = sDate;
			Coins = sCoins;
			Balance = sBalance;
			Comment = sComment;
		}
	};
	
	/**
	 * Feeds a list of Article rows to a list view, using one inflated layout per row. Each row's
	 * id is its position.
	 */
	class ArticleAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;		
		
		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		public Object getItem(int position) {
			return arSrc.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public String getCID(int position) {
			return arSrc.get(position).CID;
		}
		
		public String getComment(int position) {
			return arSrc.get(position).Comment;
		}
		
		private final WNImageDownloader imageLoader = new WNImageDownloader();
		
		/**
		 * Rows are recycled. A new view is inflated, and its four text views are looked up once
		 * and cached in a ViewHolder tag. A reused view gets its holder back from the tag, so only
		 * the texts are set each time.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
				holder.txtCoins = (TextView) convertView.findViewById(R.id.txtCoin);
				holder.txtBalance = (TextView) convertView.findViewById(R.id.txtBalance);
				holder.txtComment = (TextView) convertView.findViewById(R.id.txtComment);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.txtDate.setText(arSrc.get(position).Date);
			holder.txtCoins.setText(arSrc.get(position).Coins);
			holder.txtBalance.setText(arSrc.get(position).Balance);
			holder.txtComment.setText(arSrc.get(position).Comment);
			return convertView;
		}
		
		class ViewHolder {
			TextView txtDate;
			TextView txtCoins;
			TextView txtBalance;
			TextView txtComment;
		}
	}
	
	/**
	 * Requests history page mCurrentPage + 1. The reply goes to onReadArticleComplete, which
	 * closes the wait dialog.
	 */
	private boolean readArticle(int nMode) {
		String url = "https://api.service.example/user/coinbox";
		String sURL = url;
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("page", String.valueOf(mCurrentPage + 1));
		mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);
		return mRet;
	}
	
	/**
	 * Handles the temporary-password request. Failure shows the error and closes the screen.
	 * Success shows the check-email notice, whose OK also closes the screen.
	 */
	WNHttpPost.OnLoadCompleted onRequestTempPwdComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if(bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {
						mRet = true;
					} else {
						mErrMsg = java.net.URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}					
			} else {
				mErrMsg = result;
			}
			
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			stopProgressbar();
	    			if(mRet == false) {
	    				if(mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
	    				Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
	    				mContext.finish();
	    			} else {
	    				showCheckEmail(getString(R.string.cash_sent_temp_password), true);
	    			}
	    		}
	    	});
		}
	};
	
	/**
	 * Sends no parameters beyond the id and access key passed to connect.
	 */
	private boolean requestTempPwd() {
		mHttpPost.setOnLoadCompleteListener(onRequestTempPwdComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/user/passwd/forget", mPostParam);
		return mRet;
	}
    
    /**
     * Asks for the account password and compares it with the decrypted mPassword held since start.
     * A match opens the wait dialog and fetches the balance, and a mismatch opens
     * showInvalidPassword. An empty entry shows a message and closes the screen, as does
     * cancelling the dialog. The forgot button leads to showForgotQuestion.
     */
    private String inputPassword(final boolean exit) {
		String sLink = null;
		final View layout = getLayoutInflater().inflate(R.layout.dialog_editor, null, false);
		EditText edtPassword = (EditText) layout.findViewById(R.id.edtInput);
		edtPassword.setMaxLines(1);
		edtPassword.setSingleLine(true);
		edtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// The typed characters are masked on screen.
		edtPassword.setTransformationMethod(new PasswordTransformationMethod());

		AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
		dlg.setTitle(getString(R.string.cash_input_password));
		dlg.setView(layout);
		dlg.setNeutralButton(getString(R.string.global_confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText edtLink = (EditText) layout.findViewById(R.id.edtInput);
				String sPwd = edtLink.getText().toString().trim();
				if(sPwd.length() < 1) {
					Toast.makeText(getApplicationContext(), getString(R.string.err_no_input), Toast.LENGTH_SHORT).show();
					mContext.finish();
				} else {
					if(sPwd.equals(mPassword)) {
						//검증
						startProgressbar();
						getCurrentBalance();
					} else {
						//입력된 PWD가 맞지 않은 경우 처리
						showInvalidPassword(getString(R.string.cash_invalid_password), false);
					}
				}
				dialog.dismiss();
				if(exit) finish();
			}
		});
		dlg.setNegativeButton(getString(R.string.cash_forgot_password), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//암호 질문 콜
				showForgotQuestion(getString(R.string.cash_temp_password_guide), false);
				dialog.dismiss();
				if(exit) finish();				
			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mContext.finish();
			}
		});
		
		dlg.show();
		return sLink;
    }
    
    /**
     * Retry reopens the password dialog. Cancel, or cancelling the dialog, closes the screen,
     * since mContext is this activity.
     */
    private void showInvalidPassword(String message, final boolean exit) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getString(R.string.global_notify));
        dlg.setMessage(message);
        dlg.setNeutralButton(getString(R.string.global_retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	inputPassword(false);
                dialog.dismiss();
                if(exit) finish();
            }
        });
        dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mContext.finish();
                if(exit) finish();				
			}
		});
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mContext.finish();
			}
		});
        dlg.show();
    }
    
    /**
     * OK opens the wait dialog and asks the server for a temporary password; Cancel closes the
     * screen.
     */
    private void showForgotQuestion(String message, final boolean exit) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getString(R.string.global_notify));
        dlg.setMessage(message);
        dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	//서버에서 임시암호 발급받기
                startProgressbar();
                requestTempPwd();
                dialog.dismiss();
                if(exit) finish();
            }
        });
        dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mContext.finish();
                if(exit) finish();				
			}
		});
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mContext.finish();
			}
		});
        dlg.show();
    }
    
    /**
     * Every way of leaving this notice closes the screen.
     */
    private void showCheckEmail(String message, final boolean exit) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getString(R.string.global_notify));
        dlg.setMessage(message);
        dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mContext.finish();
                if(exit) finish();
            }
        });
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mContext.finish();
			}
		});
        dlg.show();
    }
	
	/**
	 * Shows at most one wait dialog. It can be cancelled: cancelling interrupts mThread when it is
	 * alive and clears mProgDlg so a later call can show a new dialog. A listener's later
	 * stopProgressbar call then finds mProgDlg null and does nothing.
	 */
	public void startProgressbar() {
		if(mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), 
				true, true, 
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if(mThread != null && mThread.isAlive() == true) {
							mThread.interrupt();
						}
						mProgDlg = null;
					}
				}
			);
		}
	}
	
	/**
	 * Does nothing when no dialog is shown, so every listener can call it without checking first.
	 */
	public void stopProgressbar() {
		if(mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
