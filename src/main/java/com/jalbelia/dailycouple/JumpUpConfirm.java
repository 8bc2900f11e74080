/*
 * Confirms a paid "jump up" and sends it to the server. onCreate needs a stored access key and
 * goes to Login without one; with a key it shows the price for the intent's select_case, then
 * fetches the coin balance. Send checks the cached balance against the price and posts to
 * jump/newly or jump/someone. All requests share one WNHttpPost, whose completion listener is
 * replaced just before each connect, and one parameter map that is cleared each time. A progress
 * dialog opens before every request, and each callback closes it on the UI thread.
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

public class JumpUpConfirm extends Activity  {
	private LinearLayout mLayLogo, mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu, mBtnRefresh;
	private TextView mTxtBalance;
	private Button mBtnRecharge;
	private ImageView ivGiftCase;
	private TextView tvCoins;
	private TextView tvTotal;
	private TextView txtTotalCoin;
	private Button mBtnSend;


	/**
	 * Request code for RechargeCoin; onActivityResult matches it to reload the balance.
	 */
	final int COIN_RECHARGE = 1;

	/**
	 * Null whenever no progress dialog is showing; stopProgressbar and the dialog's cancel
	 * listener both reset it.
	 */
	private ProgressDialog mProgDlg = null;	// Progress Dialog
	private Thread     mThread      = null;	// Thread
	private Context    mContext     = null;	// 현재 Context
	private WNHttpPost mHttpPost;			// Class for Http

	/**
	 * Placeholder shown in the balance line until the first balance response is drawn.
	 */
	private String mBalance      = " - ";               // 보유 코인 표시 초기값
	public ArrayList<Integer> Frame_Id = new ArrayList<Integer>();
	private String mName = "";
	private String mID;
	private String mAccessKey;

	final int SELECT_GIFT		= 2;

	/**
	 * Values 1 and 2 post to jump/newly and 3 posts to jump/someone; any other value makes Send
	 * only log.
	 */
	private int mSelectJumpupCase = 0;		// 점프 선택 케이스
	private int mSelectedIndex;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();

	/**
	 * Balance used by the Send check; set to 0 once a response parses, so an error code leaves 0
	 * and blocks every send.
	 */
	private int mCurrentCoins = 0;

	/**
	 * Only sent with case 3 as d_order; stays 0 when the intent has no selected_index.
	 */
	private int mSelectedSpotNum = 0;		// 선택된 개인 스팟
	private int mMemId = 0;					// 선택 생성된 개인 스팟에 해당하는 유저 아이디

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jumpup_confirm_activity);
		WNUtility.log("JumpUpConfirm - onCreate()");

		mContext = this;

		Intent i = getIntent();
		// Each extra is read only when present, otherwise the field keeps its initializer.
		if (i.hasExtra("select_case")) mSelectJumpupCase = i.getIntExtra("select_case", 0);

		if (i.hasExtra("selected_index")) mSelectedSpotNum = i.getIntExtra("selected_index", 0);
		if (i.hasExtra("mem_id")) mMemId = i.getIntExtra("mem_id", 10);

		String sKey = WNUtility.getAccessKey(this);	// 보관된 Access Key를 가져온다.

		// Without a key the rest of setup is skipped, so no views are bound and no request is made
		// before finish.
		if (sKey == null) {
			// Login 선행 필요
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);		// 로그인
			finish();
		}
		else {

			// The stored key is expected as "id,accessKey": element 0 is the user id, element 1
			// the access key, so the string needs at least one comma.
			String[] aUI = sKey.split(",");	// Parsing
			mID = aUI[0];
			mAccessKey = aUI[1];

			mHttpPost = new WNHttpPost(this);										// Class 초기화


			mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);	mLayLogo.setVisibility(View.GONE);
			mLayTitle = (LinearLayout)findViewById(R.id.title_layout);	mLayTitle.setVisibility(View.VISIBLE);

			mTxtTitle = (TextView)findViewById(R.id.title);					// Title Message
			mTxtTitle.setText(R.string.menu_jump_up);						// Title String 지정
			mBtnMenu = (Button)findViewById(R.id.btnMenu);
			mBtnMenu.setVisibility(View.GONE);
			mBtnRefresh = (Button)findViewById(R.id.btnRefresh);
			mBtnRefresh.setVisibility(View.GONE);

			mTxtBalance = (TextView)findViewById(R.id.txtBalance);			// 보유 Coin
			// Shows the " - " placeholder in the balance format until setCurrentCoins replaces it
			// with a number.
			mTxtBalance.setText(String.format(getString(R.string.gift_current_coin), mBalance));

			mBtnRecharge = (Button)findViewById(R.id.btnRecharge);			// 코인 충전
			mBtnRecharge.setOnClickListener(onButtonClick);

			ivGiftCase = (ImageView)findViewById(R.id.ivGiftCase);			// 선물 코인 이미지
			tvCoins = (TextView)findViewById(R.id.tvCoins);					// 단일 선물 코인
			tvTotal = (TextView)findViewById(R.id.tvTotal);					// 총 코인
			txtTotalCoin = (TextView)findViewById(R.id.txtTotalCoin);		// 총 인출 코인
			mBtnSend = (Button)findViewById(R.id.btnSend);					// 보내기
			mBtnSend.setOnClickListener(onButtonClick);

			// Case 1 keeps the layout's own image and per-coin labels and only sets the total line
			// to 50; cases 2 and 3 set all three figures to 190.
			if (mSelectJumpupCase == 1) {
				txtTotalCoin.setText(new StringBuilder().append(getString(R.string.gift_total_withdrawn)).append(" : ").append(50).toString());
			}
			else if (mSelectJumpupCase == 2) {
				ivGiftCase.setImageResource(R.drawable.jump7);
				tvCoins.setText("190");
				tvTotal.setText("190");
				txtTotalCoin.setText(new StringBuilder().append(getString(R.string.gift_total_withdrawn)).append(" : ").append(190).toString());
			}
			else if (mSelectJumpupCase == 3) {
				ivGiftCase.setImageResource(R.drawable.jump3);
				tvCoins.setText("190");
				tvTotal.setText("190");
				txtTotalCoin.setText(new StringBuilder().append(getString(R.string.gift_total_withdrawn)).append(" : ").append(190).toString());
			}

			// The dialog opened here is dismissed by onReadCurrentCoinsComplete.
			startProgressbar();
			readCurrentCoins();
		}
	}


	/**
	 * 보유한 코인 정보를 요청한다.
	 */
	private void readCurrentCoins() {
		WNUtility.log("readSelectSpot()");

		// The listener must be set before connect, because the shared mHttpPost delivers the
		// result to whichever listener was set last.
		mHttpPost.setOnLoadCompleteListener(onReadCurrentCoinsComplete);
		mPostParam.clear();
		String url = "https://api.app-server.example/user/coinbox/current";
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
	}

	/**
	 * Parses the balance response, then redraws and closes the progress dialog on the UI thread.
	 */
	WNHttpPost.OnLoadCompleted onReadCurrentCoinsComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess == true) {
				try {
					// If parsing throws here, the reset below is skipped and the previous balance
					// stays in use.
					JSONObject json = new JSONObject(result);
					mCurrentCoins = 0;
					int nCode = json.getInt("code");
					// Code 0 means success; any other code logs the server's URL-decoded msg and
					// leaves the balance at 0.
					if (nCode == 0) mCurrentCoins = json.getInt("balance");
					else  Log.i("Error Msg", "[err.msg] =" + URLDecoder.decode(json.getString("msg")));
				} catch (JSONException e) {
					WNUtility.log(e.getMessage());
				}
			}
			// Runs on failure too, so the progress dialog is always closed after a balance
			// request.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setCurrentCoins();
					stopProgressbar();
				}
			});
		}
	};


	/**
	 * 현재 코인량을 화면 구성한다.
	 */
	private void setCurrentCoins() {
		// Uses the same format string as onCreate, with the integer balance in place of the
		// placeholder.
		mTxtBalance.setText(String.format(getString(R.string.gift_current_coin), mCurrentCoins));
	}


	private void reqJumpupNewly() {
		WNUtility.log("reqJumpupNewly::pmethod = " + mSelectJumpupCase);
		mHttpPost.setOnLoadCompleteListener(reqJumpupNewlyComplete);
		mPostParam.clear();
		// The jump case is sent as its decimal string, e.g. case 2 becomes pmethod "2".
		mPostParam.put("pmethod", new StringBuilder().append(mSelectJumpupCase).toString());
		String url = "https://api.app-server.example/jump/newly";
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
	}

	private void reqJumpupSomeone() {
		WNUtility.log("reqJumpupSomeone::mem_id = " + mMemId);
		WNUtility.log("reqJumpupSomeone::d_order = " + mSelectedSpotNum);
		mHttpPost.setOnLoadCompleteListener(reqJumpupSomeoneComplete);
		mPostParam.clear();
		// Target member and spot number go as decimal strings, e.g. mem_id 15 and d_order 3 become
		// "15" and "3".
		mPostParam.put("mem_id", new StringBuilder().append(mMemId).toString());
		mPostParam.put("d_order", new StringBuilder().append(mSelectedSpotNum).toString());
		String url = "https://api.app-server.example/jump/someone";
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
	}


	/**
	 * 점프 결과를 받았다.
	 */
	WNHttpPost.OnLoadCompleted reqJumpupNewlyComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			// True only for a parsed response with code 0; every other outcome just closes the
			// progress dialog with no message.
			boolean bJumped = false;
			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode != 0) Log.i("Error Msg", "[err.msg] =" + URLDecoder.decode(json.getString("msg")));
					else bJumped = true;
				} catch (JSONException e) {
					WNUtility.log(e.getMessage());
				}
			}
			// Copied to a final local so the anonymous Runnable can read it.
			final boolean bDone = bJumped;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					if (bDone) onJumpupCompletedAlertDialog();
				}
			});
		}
	};

	/**
	 * 개인에게 점프 결과를 받았다.
	 */
	WNHttpPost.OnLoadCompleted reqJumpupSomeoneComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			// Same handling as the newly callback: only code 0 leads to the completion dialog.
			boolean bJumped = false;
			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode != 0) Log.i("Error Msg", "[err.msg] =" + URLDecoder.decode(json.getString("msg")));
					else bJumped = true;
				} catch (JSONException e) {
					WNUtility.log(e.getMessage());
				}
			}
			final boolean bDone = bJumped;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					if (bDone) onJumpupCompletedAlertDialog();
				}
			});
		}
	};



	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code reloads the balance, including a cancelled recharge.
		if (requestCode == COIN_RECHARGE) {
			startProgressbar();
			readCurrentCoins();
		}
	}


	/**
	 * Button click handler
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i;
			switch (v.getId()) {
				case R.id.btnSend:		// 점프 요청
				{
					// Prices are 50 for case 1 and 190 for cases 2 and 3, checked against the
					// cached balance without re-reading it. Example: with 120 coins, case 1 sends
					// the request and case 2 shows the not-enough-coins dialog.
					if (mSelectJumpupCase == 1) {
						// 점프 1: 50 커런트 코인값으로 체크로 비교한다.
						if (mCurrentCoins < 50) {
							// 코인 부족 팝업 표시
							onNotEnoughCoinsAlertDialog();
						}
						else {
							startProgressbar();
							reqJumpupNewly();
						}
					}
					else if (mSelectJumpupCase == 2) {
						// 점프 2: 190 커런트 코인값으로 체크로 비교한다.
						if (mCurrentCoins < 190) {
							// 코인 부족 팝업 표시
							onNotEnoughCoinsAlertDialog();
						}
						else {
							startProgressbar();
							reqJumpupNewly();
						}
					}
					else if (mSelectJumpupCase == 3) {
						// 점프 3: 190 커런트 코인값으로 체크로 비교한다.
						if (mCurrentCoins < 190) {
							// 코인 부족 팝업 표시
							onNotEnoughCoinsAlertDialog();
						}
						else {
							startProgressbar();
							reqJumpupSomeone();
						}
					}
					else {
						Log.i("Error Msg", "[코인 결제 안됨!]");
					}
				}
				break;

				case R.id.btnRecharge:		// 코인 충전하기
				{
					// Jump to Recharge Coin Activity
					i = new Intent(mContext, RechargeCoin.class);
					// mName is never assigned after its empty-string initializer, so that value is
					// what RechargeCoin receives.
					i.putExtra("name", mName);
					// The result comes back through onActivityResult under COIN_RECHARGE.
					startActivityForResult(i, COIN_RECHARGE);
				}
				break;
			}
		}
	};


	/**
	 * 코인부족 알림창
	 */
	protected void onNotEnoughCoinsAlertDialog() {
		// The positive button, labelled with the cancel string, only closes the dialog; the
		// negative button, labelled OK, opens RechargeCoin for a result.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
				.setMessage(getText(R.string.jumpup_str_not_enough_coins))
				.setCancelable(false)
				.setPositiveButton(getText(R.string.jumpup_str_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton(getText(R.string.global_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// 코인 재충전 한다.
						Intent i = new Intent(mContext, RechargeCoin.class);
						i.putExtra("name", mName);
						startActivityForResult(i, COIN_RECHARGE);
					}
				});
		alertDialogBuilder.show();
	}


	/**
	 * 점프업 결과 알림창
	 */
	protected void onJumpupCompletedAlertDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
				.setMessage(getText(R.string.jumpup_str_completed))
				.setCancelable(false)
				.setNegativeButton(getText(R.string.global_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Closing the activity after a completed jump returns to the calling
						// screen.
						finish();
					}
				});
		alertDialogBuilder.show();
}




	/*************  R O U T I N E - P R O G R E S S B A R  **********************/
	public void startProgressbar() {
		// Indeterminate and cancelable; on cancel mProgDlg is cleared, so the callback's later
		// stopProgressbar does nothing.
		mProgDlg = ProgressDialog.show(this, null, getResources().getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mThread != null && mThread.isAlive()) {
					mThread.interrupt();
				}
				mProgDlg = null;
			}	// onCancel
		});
	}	// startProgressbar

	/**
	 * Destroy the Progress Bar when data are all loaded
	 */
	public void stopProgressbar() {
		// Guards against a dialog already dismissed or cancelled by the user.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}	// stopProgressbar

}	// End of JumpUpConfirm class
