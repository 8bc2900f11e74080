package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.jalbelia.dailycouple.WNHttpPost.OnLoadCompleted;
import com.jalbelia.dailycouple.helper.ChannelsDbAdapter;
import com.jalbelia.dailycouple.helper.StringUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

// Sign-in screen: email and password go to user/login; on success it stores
// the login record and moves on as Signup does after its request.
public class Login extends Activity {
	private EditText edtID;
	private EditText edtPwd;
	private Button btnOk;
	private Button btnSignup;
	private Button btnForgot;

	private WNHttpPost mHttpPost;
	private SharedPreferences mPref;
	private Context mContext = null;

	private String mID = null;
	private String mPW = null;
	private String mAccessKey = null;
	private String mName = null;
	private String mEmail = null;
	private String mNowIMSI = null;

	private boolean bRuleUpdate = false;
	private boolean bInfoRuleUpdate = false;
	private boolean bLocRuleUpdate = false;

	private boolean mIsUpdateApp = false;
	private String mNewAppVer = "";

	private ProgressDialog mProgDlg = null;
	private String mErrMsg = null;
	private boolean mRet = true;

	private HashMap<String, String> mPostParam = new HashMap<String, String>();

	ChannelsDbAdapter mDbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mContext = this;

		mHttpPost = new WNHttpPost(this);
		mPref = getSharedPreferences("com.jalbelia.dailycouple", Context.MODE_PRIVATE);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mNowIMSI = tm.getSubscriberId();
		if (mNowIMSI == null)
			mNowIMSI = "";

		edtID = (EditText) findViewById(R.id.edtID);
		edtPwd = (EditText) findViewById(R.id.edtPwd);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(OnButtonClick);
		btnSignup = (Button) findViewById(R.id.btnSignup);
		btnSignup.setOnClickListener(OnButtonClick);
		btnForgot = (Button) findViewById(R.id.btnForgot);
		btnForgot.setOnClickListener(OnButtonClick);

		try {
			mDbHelper = new ChannelsDbAdapter(this).open();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		if (mDbHelper != null)
			mDbHelper.close();

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

		stopProgressbar();
	}

	private OnClickListener OnButtonClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.btnOk:
				String sID = edtID.getText().toString().trim();
				if (sID.length() < 1 || !sID.contains("@")) {
					Toast.makeText(getApplicationContext(), getString(R.string.err_email_invalid), Toast.LENGTH_SHORT).show();
				} else if (edtPwd.getText().toString().length() < 1) {
					Toast.makeText(getApplicationContext(), getString(R.string.err_enter_pw), Toast.LENGTH_SHORT).show();
				} else {
					startProgressbar();
					login("https://api.service.example/user/login");
				}
				break;
			case R.id.btnSignup:
				intent = new Intent(mContext, SignupAgree.class);
				intent.putExtra("mode", SignupAgree.MODE_SIGNUP);
				startActivity(intent);
				break;
			case R.id.btnForgot:
				intent = new Intent(mContext, ForgotPassword.class);
				startActivity(intent);
				break;
			}
		}
	};

	private void login(String addr) {
		mHttpPost.setOnLoadCompleteListener(onLoginComplete);
		mRet = false;
		mErrMsg = null;
		mPW = edtPwd.getText().toString();

		mPostParam.clear();
		mPostParam.put("uid", edtID.getText().toString().trim());
		mPostParam.put("pwd", mPW);

		mHttpPost.connect(null, null, addr, mPostParam);
	}

	// Encrypts a value for the stored login record; "" when empty or on failure (as Signup.encodeData)
	private String encode(String value) {
		String ret = "";
		if (!value.equals("")) {
			try {
				ret = KISALibrary.Encrypt(value);
			} catch (Exception e) {
				e.printStackTrace();
				ret = "";
			}
			if (ret == null)
				ret = "";
		}
		return ret;
	}

	OnLoadCompleted onLoginComplete = new OnLoadCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						mDbHelper.setProfile(StringUtil.parserJSONObject(result), "");
						if (json.has("version")) {
							mNewAppVer = json.getString("version");
						} else {
							mNewAppVer = "1.0.0";
						}
						String nowAppVer = WNUtility.getAppVersion(mContext);
						mIsUpdateApp = false;
						if (!mNewAppVer.equals(nowAppVer)) {
							StringTokenizer st = new StringTokenizer(mNewAppVer, ".");
							ArrayList<Integer> newVer = new ArrayList<Integer>();
							while (st.hasMoreTokens()) {
								newVer.add(Integer.parseInt(st.nextToken()));
							}
							st = new StringTokenizer(nowAppVer, ".");
							ArrayList<Integer> nowVer = new ArrayList<Integer>();
							while (st.hasMoreTokens()) {
								nowVer.add(Integer.parseInt(st.nextToken()));
							}
							if (newVer.size() == 3 && nowVer.size() == 3) {
								long nVer = (newVer.get(0) << 16) + (newVer.get(1) << 8) + newVer.get(2);
								long oVer = (nowVer.get(0) << 16) + (nowVer.get(1) << 8) + nowVer.get(2);
								mIsUpdateApp = nVer > oVer;
							}
						}

						JSONObject term = json.getJSONObject("agreements");
						bRuleUpdate = term.getBoolean("terms");
						bInfoRuleUpdate = term.getBoolean("privacy");
						bLocRuleUpdate = term.getBoolean("lbs");

						mID = URLDecoder.decode(String.valueOf(json.getInt("user_id")));
						mAccessKey = json.getString("access_key");
						String FName = URLDecoder.decode(json.getString("first_name"));
						String LName = URLDecoder.decode(json.getString("last_name"));
						mName = URLEncoder.encode(WNUtility.makeFullName(FName, LName));
						mEmail = json.getString("email");
						if (!mEmail.equals("null"))
							mEmail = URLDecoder.decode(mEmail);
						WNUtility.updateUserInfo(mContext, encode(mID), encode(mPW), encode(mAccessKey), encode(mNowIMSI), encode(mName));
						SharedPreferences.Editor editor = mPref.edit();
						editor.putString("email", KISALibrary.Encrypt(mEmail));
						editor.putBoolean("update_accesskey", true);
						editor.commit();

						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mRet = false;
				mErrMsg = result;
			}

			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();

					if (mRet == false) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg,
								Toast.LENGTH_SHORT).show();
					} else {
						loginCallback();
					}
				}
			});
		}
	};

	// Signup.threadCallback without the signup-only prefs (first_login, signup_date)
	private void loginCallback() {
		WNUtility.getToken_2(mContext);
		registerGCM();

		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(SettingNotification.PREF_TIMELINE, mPref.getBoolean(SettingNotification.PREF_TIMELINE, true));
		editor.putBoolean(SettingNotification.PREF_HOTLINE, mPref.getBoolean(SettingNotification.PREF_HOTLINE, true));
		editor.putBoolean(SettingNotification.PREF_SAFECHAT, mPref.getBoolean(SettingNotification.PREF_SAFECHAT, true));
		editor.putBoolean(SettingNotification.PREF_ALWAYS, mPref.getBoolean(SettingNotification.PREF_ALWAYS, true));
		editor.putInt(SettingNotification.PREF_SHOUR, mPref.getInt(SettingNotification.PREF_SHOUR, 7));
		editor.putInt(SettingNotification.PREF_SMIN, mPref.getInt(SettingNotification.PREF_SMIN, 0));
		editor.putInt(SettingNotification.PREF_EHOUR, mPref.getInt(SettingNotification.PREF_EHOUR, 23));
		editor.putInt(SettingNotification.PREF_EMIN, mPref.getInt(SettingNotification.PREF_EMIN, 0));
		editor.putString(SettingNotification.PREF_SOUND, mPref.getString(SettingNotification.PREF_SOUND, "default"));
		String country = WNUtility.getSystemCountry(mContext);
		boolean isMeter = true;
		if (country.equals("GB") || country.equals("US")) {
			isMeter = false;
		}
		editor.putBoolean(SettingNotification.PREF_UNIT_METER, mPref.getBoolean(SettingNotification.PREF_UNIT_METER, isMeter));
		editor.commit();

		initMain();
	}

	// Same as Signup.initMain
	private void initMain() {
		boolean bEditProfile = mPref.getBoolean("profile_done", false);

		WNUtility.removeAllActivity();
		Intent clearTop = new Intent(mContext, Main.class);
		clearTop.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		clearTop.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		clearTop.putExtra("self_finish", true);
		startActivity(clearTop);
		if (bEditProfile == false) {
			Intent profileIntent = new Intent(mContext, Profile.class);
			profileIntent.putExtra("app_update", mIsUpdateApp);
			profileIntent.putExtra("app_version", mNewAppVer);
			startActivity(profileIntent);
		} else if (bRuleUpdate == true && bInfoRuleUpdate == true && bLocRuleUpdate == true) {
			Intent mainIntent = new Intent(mContext, Main.class);
			mainIntent.putExtra("app_update", mIsUpdateApp);
			mainIntent.putExtra("app_version", mNewAppVer);
			startActivity(mainIntent);
		} else {
			Intent agreeIntent = new Intent(mContext, SignupAgree.class);
			agreeIntent.putExtra("mode", 2);
			agreeIntent.putExtra("rule_update", bRuleUpdate);
			agreeIntent.putExtra("info_update", bInfoRuleUpdate);
			agreeIntent.putExtra("loc_update", bLocRuleUpdate);
			agreeIntent.putExtra("app_update", mIsUpdateApp);
			agreeIntent.putExtra("app_version", mNewAppVer);
			startActivity(agreeIntent);
		}
		finish();
	}

	// Same as Signup.registerGCM
	public void registerGCM() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		final String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.equals("")) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			WNUtility.log("GCM already registered - " + regId);
			HashMap<String, String> param = new HashMap<String, String>();
			WNHttpPost api = new WNHttpPost(this);
			api.setOnLoadCompleteListener(new OnLoadCompleted() {

				@Override
				public void onResult(final boolean bSuccess, final String result) {
				}
			});
			param.put("m_did", regId);
			param.put("m_os", "G");
			api.connect(mID, mAccessKey, "https://api.service.example/user/device", param);
		}
	}

	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null,
					getString(R.string.global_wait), true, false,
					new OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							mProgDlg = null;
						}
					});
		}
	}

	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
