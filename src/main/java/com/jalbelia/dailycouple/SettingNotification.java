/*
 * Shows the notification settings screen, with three toggles (timeline, hotline, safe chat), a
 * choice between always and a time window, a start/end time range and a sound picker. Each toggle
 * or choice changes a field, redraws through setNotiCheck and commits its preference key at once.
 * The save button validates the four time fields and stores them as ints. setNotiCheck is the one
 * place the fields become visible state. The class also defines the preference key names,
 * including PREF_UNIT_METER, which Setting reads and writes.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class SettingNotification extends Activity {
	private Activity mContext;
	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;

	private String mID;
	private String mAccessKey;

	private ImageView mImgTimeline;
	private ImageView mImgHotline;
	private ImageView mImgSafe;

	private LinearLayout mLayButton;
	private Button mBtnAlways;
	private Button mBtnSetTime;

	private LinearLayout mLayTime;
	private EditText mEdtSHour;
	private EditText mEdtSMin;
	private EditText mEdtEHour;
	private EditText mEdtEMin;
	private Button mBtnSave;

	private Button mBtnSound;
	private Button mBtnConfirm;

	private String mErrMsg;
	private WNHttpPost mHttpPost;

	private boolean mRet = false;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();

	private ProgressDialog mProgDlg = null;
	private SharedPreferences mPref = null;

	/**
	 * Keys in the shared preference file. Their defaults at read time (true for the flags,
	 * "default" for sound) also decide what a fresh install shows.
	 */
	static String PREF_TIMELINE = "set_timeline";
	static String PREF_HOTLINE = "set_hotline";
	static String PREF_SAFECHAT = "set_safechat";

	static String PREF_ALWAYS = "set_always";
	static String PREF_SHOUR = "set_s_hour";
	static String PREF_SMIN = "set_s_min";
	static String PREF_EHOUR = "set_e_hour";
	static String PREF_EMIN = "set_e_min";

	static String PREF_SOUND = "set_sound";

	// meter가 저장되어 있음
	static String PREF_UNIT_METER = "b_meter";
	
	/**
	 * These field defaults match the getBoolean defaults used in onCreate, so all toggles start on
	 * with "always" chosen.
	 */
	private boolean mIsTimeline = true;
	private boolean mIsHotline = true;
	private boolean mIsSafeChat = true;
	private boolean mIsAlways = true;

	private String mSoundValue = "default";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_notification);

		mContext = this;

		mHttpPost = new WNHttpPost(this);

		mPref = getSharedPreferences("com.jalbelia.dailycouple",
				Context.MODE_PRIVATE);

		mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(LinearLayout.GONE);

		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(LinearLayout.VISIBLE);

		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(R.string.setting_notification);
		mBtnMenu = (Button) findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(LinearLayout.GONE);

		mImgTimeline = (ImageView) findViewById(R.id.imgTimeline);
		mImgTimeline.setOnClickListener(onButtonClick);

		mImgHotline = (ImageView) findViewById(R.id.imgHotline);
		mImgHotline.setOnClickListener(onButtonClick);

		mImgSafe = (ImageView) findViewById(R.id.imgSafe);
		mImgSafe.setOnClickListener(onButtonClick);
		
		mLayButton = (LinearLayout) findViewById(R.id.button_layout);

		mBtnAlways = (Button) findViewById(R.id.btnAlways);
		mBtnAlways.setOnClickListener(onButtonClick);

		mBtnSetTime = (Button) findViewById(R.id.btnSetTime);
		mBtnSetTime.setOnClickListener(onButtonClick);

		mLayTime = (LinearLayout) findViewById(R.id.time_layout);
		
		mEdtSHour = (EditText) findViewById(R.id.edtSHour);
		mEdtSMin = (EditText) findViewById(R.id.edtSMin);
		mEdtEHour = (EditText) findViewById(R.id.edtEHour);
		mEdtEMin = (EditText) findViewById(R.id.edtEMin);

		mBtnSave = (Button) findViewById(R.id.btnSave);
		mBtnSave.setOnClickListener(onButtonClick);

		mBtnSound = (Button) findViewById(R.id.btnSound);
		mBtnSound.setOnClickListener(onButtonClick);

		mBtnConfirm = (Button) findViewById(R.id.btnConfirm);
		mBtnConfirm.setOnClickListener(onButtonClick);

		// 액세스 키
		String sKey = WNUtility.getAccessKey(this);
		// No stored key means no login: Login is started and this screen finishes without loading
		// any settings.
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		} else {
			// ID와 AccessKey를 서버로부터 받아왔다면 자동로그인으로 사용한다.
			String aUI[] = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];

			mIsTimeline = mPref.getBoolean(PREF_TIMELINE, true);
			mIsHotline = mPref.getBoolean(PREF_HOTLINE, true);
			mIsSafeChat = mPref.getBoolean(PREF_SAFECHAT, true);
			mIsAlways = mPref.getBoolean(PREF_ALWAYS, true);
			// Times are shown zero-padded, so with nothing stored the range reads 23:00 to 07:00.
			mEdtSHour.setText(String.format("%02d", mPref.getInt(PREF_SHOUR, 23)));
			mEdtSMin.setText(String.format("%02d", mPref.getInt(PREF_SMIN, 0)));
			mEdtEHour.setText(String.format("%02d", mPref.getInt(PREF_EHOUR, 7)));
			mEdtEMin.setText(String.format("%02d", mPref.getInt(PREF_EMIN, 0)));
			mSoundValue = mPref.getString(PREF_SOUND, "default");
			
			// Drawn after loading so checkbox images and visible sections match the stored values.
			setNotiCheck();
		}
	}
	
	/**
	 * Only reads the fields; each caller changes a field first and then calls this.
	 */
	private void setNotiCheck() {
		if(mIsTimeline == true) {
			mImgTimeline.setBackgroundResource(R.drawable.checked_btn);
		} else {
			mImgTimeline.setBackgroundResource(R.drawable.check_btn);
		}
		
		if(mIsHotline == true) {
			mImgHotline.setBackgroundResource(R.drawable.checked_btn);
		} else {
			mImgHotline.setBackgroundResource(R.drawable.check_btn);
		}
		
		if(mIsSafeChat == true) {
			// The always/set-time button row appears only while safe chat is checked.
			mImgSafe.setBackgroundResource(R.drawable.checked_btn);
			mLayButton.setVisibility(LinearLayout.VISIBLE);
		} else {
			mImgSafe.setBackgroundResource(R.drawable.check_btn);
			mLayButton.setVisibility(LinearLayout.GONE);
		}
		
		if(mIsAlways == true) {
			// The selected button gets the "_over" drawable and white text. Choosing set-time
			// shows the time fields, and choosing always hides them.
			mBtnAlways.setBackgroundResource(R.drawable.sex_left_btn_over);
			mBtnAlways.setTextColor(Color.WHITE);
			mBtnSetTime.setBackgroundResource(R.drawable.sex_right_btn);
			mBtnSetTime.setTextColor(Color.BLACK);
			mLayTime.setVisibility(LinearLayout.GONE);
		} else {
			mBtnAlways.setBackgroundResource(R.drawable.sex_left_btn);
			mBtnAlways.setTextColor(Color.BLACK);
			mBtnSetTime.setBackgroundResource(R.drawable.sex_right_btn_over);
			mBtnSetTime.setTextColor(Color.WHITE);
			mLayTime.setVisibility(LinearLayout.VISIBLE);
		}
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			// One editor per click; only the cases that change a value call commit.
			Editor editor = mPref.edit();
			
			switch (v.getId()) {
			case R.id.imgTimeline: {
				// Toggle, redraw, then persist so the stored flag always matches the field.
				mIsTimeline = !mIsTimeline;
				setNotiCheck();
				
				editor.putBoolean(PREF_TIMELINE, mIsTimeline);
				editor.commit();
				
				break;
			}
			case R.id.imgHotline: {
				mIsHotline = !mIsHotline;
				setNotiCheck();
				
				editor.putBoolean(PREF_HOTLINE, mIsHotline);
				editor.commit();
				
				break;
			}
			case R.id.imgSafe: {
				mIsSafeChat = !mIsSafeChat;
				setNotiCheck();
				
				editor.putBoolean(PREF_SAFECHAT, mIsSafeChat);
				editor.commit();
				
				break;
			}
			case R.id.btnAlways: {
				// Both buttons set a fixed value instead of toggling, so pressing the already
				// selected one changes nothing visible.
				mIsAlways = true;
				setNotiCheck();
				
				editor.putBoolean(PREF_ALWAYS, mIsAlways);
				editor.commit();
				
				break;
			}
			case R.id.btnSetTime: {
				mIsAlways = false;
				setNotiCheck();
				
				editor.putBoolean(PREF_ALWAYS, mIsAlways);
				editor.commit();
				
				break;
			}
			case R.id.btnSave: {
				String sSHour = mEdtSHour.getText().toString().trim();
				String sSMin = mEdtSMin.getText().toString().trim();
				String sEHour = mEdtEHour.getText().toString().trim();
				String sEMin = mEdtEMin.getText().toString().trim();

				// Any empty field stops the save with a toast, and nothing is stored.
				if ((sSHour.length() < 1) || (sSMin.length() < 1)
						|| (sEHour.length() < 1) || (sEMin.length() < 1)) {
					String msg = getString(R.string.err_no_input);
					Toast.makeText(getApplicationContext(), msg,
							Toast.LENGTH_SHORT).show();
				} else {
					// Hour and minute text are joined and read as one number, e.g. "23" and "00"
					// give 2300, which is accepted. parseInt throws NumberFormatException on
					// non-digit text.
					int sTime = Integer.parseInt(sSHour + sSMin);
					if (sTime < 0 || sTime > 2359) {
						String msg = getString(R.string.err_start_time_invalid);
						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_SHORT).show();
					} else {
						sTime = Integer.parseInt(sEHour + sEMin);
						// The end time allows 1 to 2400, so "24" and "00" give 2400 and pass,
						// while "00" and "00" give 0 and are rejected.
						if (sTime < 1 || sTime > 2400) {
							String msg = getString(R.string.err_end_time_invalid);
							Toast.makeText(getApplicationContext(), msg,
									Toast.LENGTH_SHORT).show();
						} else {
							
							// Each part is stored as its own int and redisplayed zero-padded, e.g.
							// typed "7" becomes "07".
							int nSHour = Integer.parseInt(sSHour);
							int nSMin = Integer.parseInt(sSMin);
							int nEHour = Integer.parseInt(sEHour);
							int nEMin = Integer.parseInt(sEMin);
							editor.putInt(PREF_SHOUR, nSHour);
							editor.putInt(PREF_SMIN, nSMin);
							editor.putInt(PREF_EHOUR, nEHour);
							editor.putInt(PREF_EMIN, nEMin);
							editor.commit();
							
							mEdtSHour.setText(String.format("%02d", nSHour));
							mEdtSMin.setText(String.format("%02d", nSMin));
							mEdtEHour.setText(String.format("%02d", nEHour));
							mEdtEMin.setText(String.format("%02d", nEMin));
							
							String msg = getString(R.string.global_complete);
							Toast.makeText(getApplicationContext(), msg,
									Toast.LENGTH_SHORT).show();
						}
					}
				}

				break;
			}
			case R.id.btnSound: {
				Intent intent = new Intent(mContext, CommonList.class);
				// The sound list opens in mode 2 without a result request, so nothing is read back
				// into this screen.
				intent.putExtra("mode", 2);
				startActivity(intent);
				
				break;
			}
			case R.id.btnConfirm: {
				// Every setting is already committed when changed, so confirm only closes the
				// screen.
				finish();
				
				break;
			}
			default:
				break;
			}
		}
	};
}
