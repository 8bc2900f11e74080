package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.jalbelia.dailycouple.WNHttpPost.OnLoadCompleted;
import com.jalbelia.dailycouple.helper.ChannelsDbAdapter;
import com.jalbelia.dailycouple.helper.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class Signup extends Activity {
	private EditText edtID;
	private EditText edtPwd;
	private EditText edtFName;
	private EditText edtLName;
	private CheckBox chkShowPw;
	private Button btnOk;

	private WNHttpPost mHttpPost;

	private SharedPreferences mPref;

	private String mID = null;
	private String mIDEncoded = null;
	private String mPW = null;
	private String mPWEncoded = null;
	private String mFName = null;
	private String mLName = null;
	private String mEmail = null;
	private String mName = null;
	private String mNameEncoded = null;
	private String mLang = null;
	private String mNowIMSI = null;
	private String mIMSIEncoded = null;
	private String mAccessKey = null;
	private String mAccessKeyEncoded = null;

	private Context mContext = null;

	private boolean bRuleUpdate = false;
	private boolean bInfoRuleUpdate = false;
	private boolean bLocRuleUpdate = false;

	private boolean mIsUpdateApp = false;
	private String mNewAppVer = "";

	private ProgressDialog mProgDlg = null;
	private String mErrMsg = null;
	private boolean mRet = true;

	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private Thread mThread = null;

	ChannelsDbAdapter mDbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		mContext = this;

		mHttpPost = new WNHttpPost(this);

		mPref = getSharedPreferences("com.jalbelia.dailycouple",
				Context.MODE_PRIVATE);

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		mNowIMSI = tm.getSubscriberId();
		if (mNowIMSI == null)
			mNowIMSI = "";

		// Get UI objects
		edtID = (EditText) findViewById(R.id.edtID);
		edtPwd = (EditText) findViewById(R.id.edtPwd);
		edtPwd.setTransformationMethod(new PasswordTransformationMethod());
		edtFName = (EditText) findViewById(R.id.edtFName);
		edtLName = (EditText) findViewById(R.id.edtLName);
		chkShowPw = (CheckBox) findViewById(R.id.chkShowPw);
		chkShowPw.setOnCheckedChangeListener(OnCheckListener);

		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(OnOkClick);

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

	private OnCheckedChangeListener OnCheckListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.chkShowPw:
				if (chkShowPw.isChecked()) {
					edtPwd.setTransformationMethod(null);
				} else {
					edtPwd.setTransformationMethod(new PasswordTransformationMethod());
				}
				break;
			}
		}
	};

	private OnClickListener OnOkClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (validateInfo()) {
					startProgressbar();
					signUp("https://api.service.example/user/signup");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	private boolean encodeData() {
		if (!mID.equals("")) {
			try {
				mIDEncoded = KISALibrary.Encrypt(mID);
			} catch (Exception e) {
				e.printStackTrace();
				mIDEncoded = "";
			}
			if (mIDEncoded == null)
				mIDEncoded = "";
		} else
			mIDEncoded = "";
		if (!mPW.equals("")) {
			try {
				mPWEncoded = KISALibrary.Encrypt(mPW);
			} catch (Exception e) {
				e.printStackTrace();
				mPWEncoded = "";
			}
			if (mPWEncoded == null)
				mPWEncoded = "";
		} else
			mPWEncoded = "";
		if (!mNowIMSI.equals("")) {
			try {
				mIMSIEncoded = KISALibrary.Encrypt(mNowIMSI);
			} catch (Exception e) {
				e.printStackTrace();
				mIMSIEncoded = "";
			}
			if (mIMSIEncoded == null)
				mIMSIEncoded = "";
		} else
			mIMSIEncoded = "";
		if (!mAccessKey.equals("")) {
			try {
				mAccessKeyEncoded = KISALibrary.Encrypt(mAccessKey);
			} catch (Exception e) {
				e.printStackTrace();
				mAccessKeyEncoded = "";
			}
			if (mAccessKeyEncoded == null)
				mAccessKeyEncoded = "";
		} else
			mAccessKeyEncoded = "";
		if (!mName.equals("")) {
			try {
				mNameEncoded = KISALibrary.Encrypt(mName);
			} catch (Exception e) {
				e.printStackTrace();
				mNameEncoded = "";
			}
			if (mNameEncoded == null)
				mNameEncoded = "";
		} else
			mNameEncoded = "";

		return true;
	}

	private boolean signUp(String addr) {
		String sURL = null;
		sURL = addr;

		mHttpPost.setOnLoadCompleteListener(onSignUpComplete);
		mRet = false;
		mErrMsg = null;
		mID = edtID.getText().toString();
		mPW = edtPwd.getText().toString();
		mFName = edtFName.getText().toString();
		mLName = edtLName.getText().toString();

		mPostParam.clear();
		mPostParam.put("uid", mID);
		mPostParam.put("pwd", mPW);
		mPostParam.put("first_name", mFName);
		mPostParam.put("last_name", mLName);

		mHttpPost.connect(null, null, sURL, mPostParam);

		return mRet;
	}

	OnLoadCompleted onSignUpComplete = new OnLoadCompleted() {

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
								WNUtility.log(String.valueOf(nVer));
								long oVer = (nowVer.get(0) << 16) + (nowVer.get(1) << 8) + nowVer.get(2);
								WNUtility.log(String.valueOf(oVer));
								if (nVer > oVer)
									mIsUpdateApp = true;
								else
									mIsUpdateApp = false;
							} else
								mIsUpdateApp = false;
						} else
							mIsUpdateApp = false;

						JSONObject term = json.getJSONObject("agreements");
						bRuleUpdate = term.getBoolean("terms");
						bInfoRuleUpdate = term.getBoolean("privacy");
						bLocRuleUpdate = term.getBoolean("lbs");

						mID = URLDecoder.decode(String.valueOf(json.getInt("user_id")));
						mAccessKey = json.getString("access_key");
						String FName = URLDecoder.decode(json.getString("first_name"));
						String LName = URLDecoder.decode(json.getString("last_name"));
						mName = WNUtility.makeFullName(FName, LName);
						mName = URLEncoder.encode(mName);
						mEmail = json.getString("email");
						if (!mEmail.equals("null"))
							mEmail = URLDecoder.decode(mEmail);
						encodeData();
						WNUtility.updateUserInfo(mContext, mIDEncoded, mPWEncoded, mAccessKeyEncoded, mIMSIEncoded, mNameEncoded);
						SharedPreferences.Editor editor = mPref.edit();
						editor.putString("email", KISALibrary.Encrypt(mEmail));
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
						showThanksDialog(getString(R.string.profile_thanks_message), true);
					}
				}
			});
		}
	};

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

	private void showDialog(String message, final boolean exit) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		dlg.setNeutralButton(getString(R.string.global_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (exit) {
							finish();
						}
					}
				});
		dlg.show();
	}

	private void showThanksDialog(String message, final boolean exit) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		dlg.setNeutralButton(getString(R.string.global_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						threadCallback();
						if (exit) {
							finish();
						}
					}
				});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				threadCallback();
			}
		});
		dlg.show();
	}

	private void threadCallback() {
		long today = System.currentTimeMillis() + 432000000; // 5days
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean("first_login", true);
		editor.putLong("signup_date", today);
		editor.commit();

		WNUtility.getToken_2(mContext);
		requestRegID();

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

	private void initMain() {
		// 프로필 설정을 했는지 검사
		boolean bEditProfile = mPref.getBoolean("profile_done", false);

		WNUtility.removeAllActivity();
		Intent clearTop = new Intent(mContext, Main.class);
		clearTop.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		clearTop.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		clearTop.putExtra("self_finish", true);
		startActivity(clearTop);
		if (bEditProfile == false) {
			// Profile 설정으로 이동
			Intent profileIntent = new Intent(mContext, Profile.class);
			profileIntent.putExtra("app_update", mIsUpdateApp);
			profileIntent.putExtra("app_version", mNewAppVer);
			startActivity(profileIntent);
			finish();
		} else {
			if (bRuleUpdate == true && bInfoRuleUpdate == true && bLocRuleUpdate == true) {
				Intent mainIntent = new Intent(mContext, Main.class);
				mainIntent.putExtra("app_update", mIsUpdateApp);
				mainIntent.putExtra("app_version", mNewAppVer);
				startActivity(mainIntent);
				finish();
			} else {
				Intent agreeIntent = new Intent(mContext, SignupAgree.class);
				agreeIntent.putExtra("mode", 2);
				agreeIntent.putExtra("rule_update", bRuleUpdate);
				agreeIntent.putExtra("info_update", bInfoRuleUpdate);
				agreeIntent.putExtra("loc_update", bLocRuleUpdate);
				agreeIntent.putExtra("app_update", mIsUpdateApp);
				agreeIntent.putExtra("app_version", mNewAppVer);
				startActivity(agreeIntent);
				finish();
			}
		}
	}

	private void requestRegID() {
		Thread thd = new Thread(new Runnable() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						registerGCM();
					}
				});
			}
		});

		mThread = thd;
		thd.setDaemon(true);
		thd.start();
	}

	public void registerGCM() {
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		final String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.equals("")) {
			// Not registered yet, register with GCM.
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			// Already registered on GCM, send the id to the server.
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

	public void startBRService() {
		Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		regIntent.putExtra(
				"app",
				PendingIntent.getBroadcast(this, 0, new Intent(),
						0));
		regIntent.putExtra("sender", "c2dm-sender@mail.example");
		startService(regIntent);
	}

	private void registerDeviceIDToOurServer(final String deviceid,
			final String addr) {
		final String sDeviceID = deviceid;
		final String sURL = addr;
		mRet = false;

		Thread thd = new Thread(new Runnable() {

			@Override
			public void run() {
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpParams param = client.getParams();
					HttpConnectionParams.setConnectionTimeout(param, 3 * 1000);
					HttpConnectionParams.setSoTimeout(param, 3 * 1000);
					HttpPost post = new HttpPost(sURL);
					Vector<NameValuePair> value = new Vector<NameValuePair>();
					value.add(new BasicNameValuePair("user_id", mID));
					value.add(new BasicNameValuePair("m_did", sDeviceID));
					value.add(new BasicNameValuePair("m_os", "G"));
					value.add(new BasicNameValuePair("access_key", mAccessKey));
					HttpEntity entity = new UrlEncodedFormEntity(value);
					post.setEntity(entity);

					HttpResponse response = client.execute(post);

					StatusLine status = response.getStatusLine();

					if (status.getStatusCode() == 200) {
						HttpEntity data = response.getEntity();
						StringBuilder sb = new StringBuilder();
						BufferedReader br = new BufferedReader(
								new InputStreamReader(data.getContent()));

						while (true) {
							String line = br.readLine();
							if (line == null)
								break;
							else
								sb.append(line);
						}
						String sJason = sb.toString();
						JSONObject object = new JSONObject(sJason);
						object.getInt("code");
					}
				} catch (SocketTimeoutException e) {
				} catch (IOException e) {
				} catch (Exception e) {
				}

				client.getConnectionManager().shutdown();
			}
		});

		thd.start();
	}

	private boolean validateInfo() {
		boolean ret = false;
		String sID = edtID.getText().toString();
		String sPwd = edtPwd.getText().toString();
		String sFName = edtFName.getText().toString();
		String sLName = edtLName.getText().toString();

		if (sFName.trim().length() < 1) {
			showDialog(getString(R.string.err_enter_name), false);
		} else if (!Pattern
				.matches("[\\u0000-\\uFFFF]{1,30}", sFName)) {
			showDialog(getString(R.string.err_check_name_length), false);
		} else if (sLName.trim().length() < 1) {
			showDialog(getString(R.string.err_enter_name), false);
		} else if (!Pattern
				.matches("[\\u0000-\\uFFFF]{1,30}", sLName)) {
			showDialog(getString(R.string.err_check_name_length), false);
		} else if (sID.trim().length() < 5) {
			showDialog(getString(R.string.err_email_invalid), false);
		} else {
			sID = sID.trim();
			if (!sID.contains("@")) {
				showDialog(getString(R.string.err_email_invalid), false);
			} else if (!Patterns.EMAIL_ADDRESS.matcher(sID).matches()) {
				showDialog(getString(R.string.err_email_invalid), false);
			} else if (sPwd.length() < 4) {
				showDialog(getString(R.string.err_enter_pw), false);
			} else {
				ret = true;
			}
		}

		return ret;
	}
}
