/*
 * Drives a settings screen. onCreate reads the stored access key and splits it into an ID and a
 * key. If no key is stored, it opens Login and finishes. Taps on each row go through one click
 * listener, which opens a sub-screen, opens the unit picker for a result, or asks to log out. The
 * unit picker's result is saved in shared preferences as a kilometers-or-not flag, and onResume
 * re-reads it to refresh the label. Logout posts to the server through WNHttpPost, and its
 * callback reports back on the UI thread, either with a toast or by clearing stored data and
 * restarting at Main and Login.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends Activity {
	private Activity mContext;
	private LinearLayout	mLayLogo;
	private LinearLayout	mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	
	/**
	 * These hold the two comma-separated halves of the stored access key, and logOut sends both
	 * with its request.
	 */
	private String mID;
	private String mAccessKey;
	
	private TextView mTxtEmail;
	private TextView mTxtPassword;
	private TextView mTxtProfile;
	private TextView mTxtNotification;
	private TextView mTxtDistance;
	private TextView mTxtBlock;
	private TextView mTxtLogout;
	
	/**
	 * Unit codes returned by the picker: only UNIT_KILOMETER sets the meter flag to true, and any
	 * other value sets it to false.
	 */
	static final int UNIT_KILOMETER = 1;
	static final int UNIT_MILE = 2;
	
	
	private WNHttpPost mHttpPost;
	
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	final int PICK_UNIT = 1;
	static final int[] mListUnit = {
		 R.string.setting_unit_kilometers,
		 R.string.setting_unit_miles
	};
	
	/**
	 * mRet and mErrMsg are written by the logout callback and read by the runnable it posts to the
	 * UI thread.
	 */
	private boolean mRet = false;
	private String 	mErrMsg;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();

	/**
	 * Null means no progress dialog is showing; startProgressbar and stopProgressbar use this to
	 * avoid duplicates.
	 */
	private ProgressDialog mProgDlg = null;
	private SharedPreferences mPref = null;
	
	private int mSelectUnit = Setting.UNIT_KILOMETER;
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		mContext = this;

		mHttpPost = new WNHttpPost(this);
		mPref = getSharedPreferences("com.jalbelia.dailycouple", Context.MODE_PRIVATE);
		
		mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(LinearLayout.GONE);
		
		mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
		mLayTitle.setVisibility(LinearLayout.VISIBLE);
		
		mTxtTitle = (TextView)findViewById(R.id.title);
		mTxtTitle.setText(R.string.menu_setting);
		mBtnMenu = (Button)findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(LinearLayout.GONE);
		
		mTxtEmail = (TextView)findViewById(R.id.txtEmail);
		mTxtEmail.setOnClickListener(onButtonClick);
		
		mTxtPassword = (TextView)findViewById(R.id.txtPassword);
		mTxtPassword.setOnClickListener(onButtonClick);
		
		mTxtProfile = (TextView)findViewById(R.id.txtProfile);
		mTxtProfile.setOnClickListener(onButtonClick);
		
		mTxtNotification = (TextView)findViewById(R.id.txtNotification);
		mTxtNotification.setOnClickListener(onButtonClick);
		
		mTxtDistance = (TextView)findViewById(R.id.txtDistance);
		
		// The label is the distance string, a space, then the unit name in brackets; a missing
		// flag defaults to true, so kilometers show.
		String currentUnit = "[";
		if(mPref.getBoolean(SettingNotification.PREF_UNIT_METER, true))
		{
			currentUnit += getString(R.string.setting_unit_kilometers);
		}
		else
		{
			currentUnit += getString(R.string.setting_unit_miles);
		}
		
		currentUnit += "]";
		
		mTxtDistance.setText(getString( R.string.setting_distance) + " " + currentUnit);

		mTxtDistance.setOnClickListener(onButtonClick);
		
		mTxtBlock = (TextView)findViewById(R.id.txtBlock);
		mTxtBlock.setOnClickListener(onButtonClick);
		
		mTxtLogout = (TextView)findViewById(R.id.txtLogout);
		mTxtLogout.setOnClickListener(onButtonClick);
		
		//액세스 키
		String sKey = WNUtility.getAccessKey(this);
		if (sKey == null) {
			// Without a stored key the user is sent to Login and this screen closes.
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		}
		else {
			// ID와 AccessKey를 서버로부터 받아왔다면 자동로그인으로 사용한다.
			String aUI[] = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];			

			// The default address acts as a marker: any other stored value is decrypted with
			// KISALibrary, then URL-decoded as UTF-8, and a decoding failure falls back to the
			// default.
			String sEmail = mPref.getString("email", "me_twt@mail.example");
			if(sEmail.equals("me_twt@mail.example") == false){
				sEmail = KISALibrary.Decrypt(sEmail);
				try {
					sEmail = URLDecoder.decode(sEmail, "UTF-8");
				}catch (UnsupportedEncodingException e) {
					sEmail = "me_twt@mail.example";
				}
			}
			
			// Any address with this suffix, the default included, hides the email row.
			if(sEmail.contains("_twt@mail.example") == true){
				mTxtEmail.setVisibility(TextView.GONE);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The key is re-read only when "update_accesskey" is true or absent.
		if (mPref.getBoolean("update_accesskey", true)) {
			//액세스 키
			String sKey = WNUtility.getAccessKey(this);
			if (sKey != null) {
				// ID와 AccessKey를 서버로부터 받아왔다면 자동로그인으로 사용한다.
				String aUI[] = sKey.split(",");
				mID = aUI[0];
				mAccessKey = aUI[1];
			}
		}
		
		// The label is rebuilt here because onResume runs after onActivityResult, so a newly
		// picked unit shows on return.
		String currentUnit = "[";
		if(mPref.getBoolean(SettingNotification.PREF_UNIT_METER, true))
		{
			currentUnit += getString(R.string.setting_unit_kilometers);
		}
		else
		{
			currentUnit += getString(R.string.setting_unit_miles);
		}
		
		currentUnit += "]";
		
		mTxtDistance.setText(getString( R.string.setting_distance) + " " + currentUnit);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing the dialog on stop keeps it from staying tied to a screen that is no longer
		// visible.
		stopProgressbar();
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Only OK results count; the unit comes as a string extra, so "2" parses to UNIT_MILE and
		// stores false.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PICK_UNIT:
				mSelectUnit = Integer.valueOf(intent.getStringExtra("unit"));
				Editor ed = mPref.edit();
				if(mSelectUnit == UNIT_KILOMETER) ed.putBoolean(SettingNotification.PREF_UNIT_METER, true);
				else ed.putBoolean(SettingNotification.PREF_UNIT_METER, false);
				// commit writes synchronously, so the onResume that follows reads the new flag.
				ed.commit();
			}
		}
	}

	
	private void alertLogout() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(getString(R.string.global_logout_question));
		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The dialog is shown before the request and dismissed inside the logout callback.
				startProgressbar();
				logOut();
			}
		});
		dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
		
		dlg.show();
	}
	
	
	private boolean logOut() {
		// The listener is set before connect so the response reaches onLogOutComplete, and the
		// flags are reset so values from an earlier attempt are not reused.
		mHttpPost.setOnLoadCompleteListener(onLogOutComplete);
		mRet = false;
		mErrMsg = null;

		// Paramerter 초기화
		mPostParam.clear();

		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/user/logout", mPostParam);
		return mRet;
	}

	WNHttpPost.OnLoadCompleted onLogOutComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			JSONObject json;
			// Code 0 means success, and any other code takes the server's URL-decoded msg; a JSON
			// error leaves mRet false and mErrMsg null, so a generic message is shown.
			if (bSuccess) {
				try {
					json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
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
				mRet = false;
				mErrMsg = result;
			}
			
						
			// Dialogs, toasts and activity starts run on the UI thread because this callback may
			// arrive on another thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null)	{
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// On success all preferences, the access key included, and the user info
						// are wiped. Main is brought forward with CLEAR_TOP and SINGLE_TOP and
						// told to finish itself, then Login opens on top.
						Editor editor = mPref.edit();
						editor.clear();
						editor.commit();
						
						WNUtility.deleteUserInfo(mContext);
						
						Intent intent = new Intent(mContext, Main.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("self_finish", true);
						startActivity(intent);
						
						intent = new Intent(mContext, Login.class);
						startActivity(intent);
						finish();
					}
				};
			});
		}
	};

	

	
	/**
	 * One listener serves every row and switches on the tapped view's id.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtDistance:
				{
					// Opened for a result under PICK_UNIT so onActivityResult can store the chosen
					// unit.
					Intent intent = new Intent(mContext, CommonList.class);
					intent.putExtra("mode", 10);
					startActivityForResult(intent, PICK_UNIT);
				}
				
				break;
			case R.id.txtProfile:
				{
					Intent intent = new Intent(mContext, Profile.class);
					intent.putExtra("menu", true);
					startActivity(intent);
				}
				
				break;
			case R.id.txtEmail:
				{ // 이메일 작성
					Intent intent = new Intent(mContext, CommonTextInput.class);
					intent.putExtra("mode", 4);
					intent.putExtra("input_cnt", 2);
					startActivity(intent);
				}
				
				break;
			case R.id.txtPassword:
				{ // 비밀번호
					Intent intent = new Intent(mContext, CommonTextInput.class);
					intent.putExtra("mode", 3);
					intent.putExtra("input_cnt", 3);
					startActivity(intent);
				}
				
				break;
			case R.id.txtNotification:
				{ // 푸시 알림
					Intent intent = new Intent(mContext, SettingNotification.class);
					startActivity(intent);
				}
				
				break;
			case R.id.txtBlock:
				{ // 차단목록
					Intent intent = new Intent(mContext, BlockedUser.class);
					startActivity(intent);
				}
				
				break;
			case R.id.txtLogout:
				{
					// 로그아웃
					alertLogout();
				}
				
				break;
			}
		}
	};

	
	// 프로그래스바를 보인다.
	public void startProgressbar() {
		if (mProgDlg == null) {
			// The dialog is indeterminate and cancelable, and cancelling clears the field so a
			// later call can show a new dialog.
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mProgDlg = null;
				}
			});
		}
	}	

	// 프로그래스바를 숨긴다.
	public void stopProgressbar() {
		// The null check makes repeat calls, or calls with no dialog showing, do nothing.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
