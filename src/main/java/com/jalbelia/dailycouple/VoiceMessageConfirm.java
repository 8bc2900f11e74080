/*
 * Confirms and sends a recorded voice message to another member, paying for it with coins.
 * onCreate reads the file path and member ID from the launching intent. If no access key is
 * stored, it sends the user to Login. Otherwise it wires the views and fetches the coin balance
 * through mHttpPost, and onReadCurrentCoinsComplete shows the balance on the UI thread. The user
 * picks one-way (50 coins) or two-way (70 coins), and Send checks the balance before uploading the
 * file. A successful upload sets RESULT_OK and shows a dialog that finishes the activity, while
 * any return from RechargeCoin reloads the balance.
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

public class VoiceMessageConfirm extends Activity {
	/**
	 * Request code for RechargeCoin; onActivityResult matches it to reload the balance.
	 */
	final int COIN_RECHARGE = 1;
	final int SELECT_GIFT = 2;

	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;

	private Context mContext = null;
	/**
	 * Placeholder shown in the balance text until the first balance response arrives.
	 */
	private String mBalance = " - ";
	public ArrayList<Integer> Frame_Id = new ArrayList<Integer>();

	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	private Button mBtnRefresh;
	private TextView mTxtBalance;
	private Button mBtnRecharge;
	private Button mBtnSend;

	private WNHttpPost mHttpPost;
	private String mAccessKey;
	private String mID;

	private String mName = "";

	/**
	 * Shared by both requests and cleared before each one, so one request's parameters never leak
	 * into the other.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Last balance read from the server; Send compares it against the 50 or 70 coin price.
	 */
	private int mCurrentCoins = 0;

	private String mMemId = null;
	// 0 = one-way message (50 coins), 1 = two-way message (70 coins)
	private int isCheckOrder = 0;
	private HashMap<String, String> mVmFileParam = new HashMap<String, String>();
	private String mVmFile = null;
	private TextView txtTotalCoin;
	private ImageView ivOneWayCheck;
	private ImageView ivTwoWayCheck;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_message_confirm_activity);

		WNUtility.log("JumpUpConfirm - onCreate()");

		mContext = this;

		Intent i = getIntent();
		if (i.hasExtra("vm_filepath")) {
			mVmFile = i.getStringExtra("vm_filepath");
		}
		if (i.hasExtra("mem_id")) {
			mMemId = i.getStringExtra("mem_id");
		}

		String sKey = WNUtility.getAccessKey(this);

		// With no stored key the user goes to Login, and finish() keeps Back from returning to
		// this screen.
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);

			finish();
		} else {
			// The stored key holds the ID and the access key separated by a comma, e.g. "12,abc"
			// gives mID "12" and mAccessKey "abc".
			String[] parts = sKey.split(",");

			mID = parts[0];
			mAccessKey = parts[1];

			mHttpPost = new WNHttpPost(this);

			mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
			mLayLogo.setVisibility(View.GONE);

			mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);

			mTxtTitle = (TextView) findViewById(R.id.title);
			mTxtTitle.setText(R.string.menu_vm);

			mBtnMenu = (Button) findViewById(R.id.btnMenu);
			mBtnMenu.setVisibility(View.GONE);

			mBtnRefresh = (Button) findViewById(R.id.btnRefresh);
			mBtnRefresh.setVisibility(View.GONE);

			mTxtBalance = (TextView) findViewById(R.id.txtBalance);
			mTxtBalance.setText(String.format(getString(R.string.gift_current_coin), mBalance));

			mBtnRecharge = (Button) findViewById(R.id.btnRecharge);
			mBtnRecharge.setOnClickListener(onButtonClick);

			txtTotalCoin = (TextView) findViewById(R.id.txtTotalCoin);
			// The initial total of 50 matches the default one-way choice, isCheckOrder 0.
			txtTotalCoin.setText(getString(R.string.gift_total_withdrawn)+" : 50");

			ivOneWayCheck = (ImageView) findViewById(R.id.ivOneWayCheck);
			ivOneWayCheck.setOnClickListener(onButtonClick);

			ivTwoWayCheck = (ImageView) findViewById(R.id.ivTwoWayCheck);
			ivTwoWayCheck.setOnClickListener(onButtonClick);
			
			mBtnSend = (Button) findViewById(R.id.btnSend);
			mBtnSend.setOnClickListener(onButtonClick);

			// The dialog stays up until onReadCurrentCoinsComplete dismisses it on the UI thread.
			startProgressbar();
			readCurrentCoins();
		}
	}

	private void readCurrentCoins() {
		WNUtility.log("readSelectSpot()");

		// The single mHttpPost is also used for the upload with a different listener, so the
		// listener must be set before every connect.
		mHttpPost.setOnLoadCompleteListener(onReadCurrentCoinsComplete);

		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, "https://api.app-service.example/user/coinbox/current", mPostParam);
	}

	private void setCurrentCoins() {
		mTxtBalance.setText(String.format(getString(R.string.gift_current_coin), mCurrentCoins));
	}

	WNHttpPost.OnLoadCompleted onReadCurrentCoinsComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {

			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);

					// The balance is zeroed once the body parses, so a nonzero code or a missing
					// "balance" leaves 0 and blocks Send; a failed request keeps the previous
					// value.
					mCurrentCoins = 0;

					int nCode = json.getInt("code");
					String sMsg;

					if (nCode == 0) {
						mCurrentCoins = json.getInt("balance");
					} else {
						sMsg = json.getString("msg");

						Log.i("Error Msg", "[err.msg] =" + URLDecoder.decode(sMsg));
					}
				} catch (JSONException e) {
					WNUtility.log(e.getMessage());
				}
			}

			// Runs whatever the outcome, so the progress dialog is always dismissed after a
			// balance request.
			runOnUiThread(new Runnable() {
				public void run() {
					setCurrentCoins();
					stopProgressbar();
				}
			});
		}
	};

	WNHttpPost.OnLoadFileCompleted reqVoiceMessageComplete = new WNHttpPost.OnLoadFileCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			// Becomes true only when the server returns code 0; every other outcome just closes
			// the progress dialog.
			boolean bSent = false;

			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);

					int nCode = json.getInt("code");
					String sMsg;

					if (nCode == 0) {
						Intent i = getIntent();
						// Returns the launching intent with RESULT_OK; the caller receives it when
						// the completion dialog finishes this activity.
						setResult(RESULT_OK, i);
						bSent = true;
					} else {
						sMsg = json.getString("msg");
						Log.i("Error Msg", "[err.msg] =" + URLDecoder.decode(sMsg));
					}
				} catch (JSONException e) {
					WNUtility.log(e.getMessage());
				}
			}

			// A final copy is needed so the Runnable can read the outcome.
			final boolean bDone = bSent;
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (bDone) {
						onVmSentCompletedAlertDialog();
					}
				}
			});
		}
	};

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();

			switch (id) {
			case R.id.btnRecharge:
				Intent i = new Intent(mContext, RechargeCoin.class);
				startActivityForResult(i, COIN_RECHARGE);
				break;

			case R.id.btnSend:
				// Prices are fixed here: 50 for one-way and 70 for two-way. For example, a balance
				// of 60 allows one-way but shows the not-enough dialog for two-way.
				if(isCheckOrder == 0) {
					if (mCurrentCoins < 50) {
						onNotEnoughCoinsAlertDialog();
					} else {
						startProgressbar();
						reqVoiceMessage();
					}
				} else if(isCheckOrder == 1) {
					if (mCurrentCoins < 70) {
						onNotEnoughCoinsAlertDialog();
					} else {
						startProgressbar();
						reqVoiceMessage();
					}					
				} else {
					Log.i("Error Msg", "[코인 결제 실패!]");
				}
				break;
				
			// The two images act as a radio pair; each branch sets the order type, swaps both
			// images and updates the total text.
			case R.id.ivOneWayCheck:
				isCheckOrder = 0;
				ivOneWayCheck.setImageResource(R.drawable.radio_btn_on);
				ivTwoWayCheck.setImageResource(R.drawable.radio_btn_off);
				txtTotalCoin.setText(getString(R.string.gift_total_withdrawn)+" : 50");
				break;

			case R.id.ivTwoWayCheck:
				isCheckOrder = 1;
				ivOneWayCheck.setImageResource(R.drawable.radio_btn_off);
				ivTwoWayCheck.setImageResource(R.drawable.radio_btn_on);
				txtTotalCoin.setText(getString(R.string.gift_total_withdrawn)+" : 70");
				
				// The two-way notice is shown every time that option is tapped, even if it is
				// already selected.
				onVmTwoWayAlertDialog();
				break;

			default:
				break;
			}
		}
	};

	private void reqVoiceMessage() {
		mHttpPost.setOnLoadFileCompleteListener(reqVoiceMessageComplete);

		mPostParam.clear();
		mVmFileParam.clear();

		// The voice part is attached only when a non-empty path was passed in.
		if ((mVmFile != null) && (mVmFile.length() > 0)) {
			mVmFileParam.put("voice", mVmFile);
		}

		// Without a mem_id extra, "" + null sends the text "null".
		mPostParam.put("mem_id", "" + mMemId);
		// Sends 0 for one-way or 1 for two-way, the same value that chose the price at Send.
		mPostParam.put("interactive", "" + isCheckOrder);
		mHttpPost.sendFile(mID, mAccessKey, "https://api.app-service.example/voice/send", mPostParam, mVmFileParam, null);
	}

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

		// The balance is reloaded whatever resultCode RechargeCoin returns, since the user may
		// have bought coins before backing out.
		if (requestCode == COIN_RECHARGE) {
			startProgressbar();
			readCurrentCoins();
		}
	}

	/**
	 * The positive button carries the cancel text and only closes the dialog; the negative button
	 * carries OK and opens RechargeCoin.
	 */
	protected void onNotEnoughCoinsAlertDialog() {
		new AlertDialog.Builder(this).setMessage(getText(R.string.jumpup_str_not_enough_coins)).setCancelable(false)
				.setPositiveButton(getText(R.string.jumpup_str_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setNegativeButton(getText(R.string.global_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Intent i = new Intent(mContext, RechargeCoin.class);
						i.putExtra("name", mName);
						startActivityForResult(i, COIN_RECHARGE);
					}
				}).show();
	}

	/**
	 * Not cancelable, so the user must press OK, which finishes the activity and delivers the
	 * result set in reqVoiceMessageComplete.
	 */
	protected void onVmSentCompletedAlertDialog() {
		new AlertDialog.Builder(this).setMessage(getText(R.string.vm_sent_completed)).setCancelable(false)
				.setNegativeButton(getText(R.string.global_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				}).show();
	}

	protected void onVmTwoWayAlertDialog() {
		new AlertDialog.Builder(this).setMessage(getText(R.string.vm_twoway_alert)).setCancelable(false)
				.setNegativeButton(getText(R.string.global_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * The dialog is cancelable with Back. Its cancel listener clears mProgDlg, so a later
	 * stopProgressbar has nothing to dismiss.
	 */
	public void startProgressbar() {
		mProgDlg = ProgressDialog.show(this, null, getResources().getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if ((mThread != null) && (mThread.isAlive() == true)) {
					mThread.interrupt();
				}

				mProgDlg = null;
			}
		});
	}

	public void stopProgressbar() {
		// The null check lets this run safely after the user cancelled, or when no dialog is
		// showing.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
