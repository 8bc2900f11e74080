package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A member's profile page (also my own, "MyPage"): photo, name, age, gender,
// intro, wanna-do, reputation and photos, with the acts on that member.
public class ProfileView extends Activity {
	// Report reasons listed by CommonList (mode 11); the value is sent as "kind" to user/report
	public static final int[] REPORT_VALUE = { 1, 2, 3, 4, 5 };
	public static final int[] REPORT_NAME = {
		R.string.report_reason_spam, R.string.report_reason_abuse, R.string.report_reason_fake,
		R.string.report_reason_sexual, R.string.report_reason_other
	};

	private final int MODE_MAIN_MENU = 2;
	private final int SUB_MENU = 3;
	private final int SELECT_REPORT = 4;
	private final int REPUTATION = 5;

	private Activity mContext;
	private LinearLayout mLayLogo, mLayTitle, mLayThumb, mLayButton;
	private TextView mTxtTitle, mTxtName, mTxtAge, mTxtSex, mTxtIntro, mTxtWant, mTxtScore;
	private Button mBtnMenu, mBtnSubMenu, mBtnWrite;
	private ImageView mImgProfile;
	private ScrollView mScroll;

	private WNHttpPost mHttpPost;
	private ProgressDialog mProgDlg = null;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private boolean mRet = false;
	private String mErrMsg;
	private int mDoneMsg;
	private String mID, mAccessKey;
	private String mFID = "";
	private String mName = "";
	private String mThumb = "";
	private boolean mIsMe = false;
	private boolean mIsMan = true;
	private int mChatID;
	private String mHID;
	private boolean mIsHotline = false;
	private ArrayList<String> mListThumb = new ArrayList<String>();
	private ArrayList<Integer> mListPhotoId = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_view);
		mContext = this;

		Intent i = getIntent();
		if (i.hasExtra("fid")) mFID = i.getStringExtra("fid");
		if (i.hasExtra("nick")) mName = i.getStringExtra("nick");
		else if (i.hasExtra("name")) mName = i.getStringExtra("name");

		String sKey = WNUtility.getAccessKey(this);
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
			return;
		}
		String[] aUI = sKey.split(",");
		mID = aUI[0];
		mAccessKey = aUI[1];
		mIsMe = mFID.equals(mID);
		mHttpPost = new WNHttpPost(this);

		mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(View.GONE);
		mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView)findViewById(R.id.title);
		mTxtTitle.setText(mName);
		mBtnMenu = (Button)findViewById(R.id.btnMenu);
		mBtnMenu.setOnClickListener(onButtonClick);
		mBtnSubMenu = (Button)findViewById(R.id.btnSubMenu);
		mBtnSubMenu.setOnClickListener(onButtonClick);

		mScroll = (ScrollView)findViewById(R.id.scroll);
		mImgProfile = (ImageView)findViewById(R.id.imgProfile);
		mImgProfile.setOnClickListener(onButtonClick);
		mTxtName = (TextView)findViewById(R.id.txtName);
		mTxtAge = (TextView)findViewById(R.id.txtAge);
		mTxtSex = (TextView)findViewById(R.id.txtSex);
		mTxtIntro = (TextView)findViewById(R.id.txtIntro);
		mTxtWant = (TextView)findViewById(R.id.txtWant);
		mTxtScore = (TextView)findViewById(R.id.txtScore);
		mLayThumb = (LinearLayout)findViewById(R.id.thumb_layout);

		mLayButton = (LinearLayout)findViewById(R.id.button_layout);
		findViewById(R.id.btnReputation).setOnClickListener(onButtonClick);
		findViewById(R.id.btnSend).setOnClickListener(onButtonClick);
		findViewById(R.id.btnGift).setOnClickListener(onButtonClick);
		findViewById(R.id.btnVoice).setOnClickListener(onButtonClick);
		mBtnWrite = (Button)findViewById(R.id.btnWrite);
		mBtnWrite.setOnClickListener(onButtonClick);

		// The acts on a member are not offered on my own page
		if (mIsMe) {
			mBtnSubMenu.setVisibility(View.GONE);
			mLayButton.setVisibility(View.GONE);
		}
		if (i.getBooleanExtra("view_timeline", false)) {
			mScroll.post(new Runnable() {
				public void run() {
					mScroll.scrollTo(0, mBtnWrite.getTop());
				}
			});
		}

		startProgressbar();
		readProfile();
		readPhotos();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A post with photos (CommonWrite) asks for the photos again
		SharedPreferences pref = getSharedPreferences("com.jalbelia.dailycouple", 0);
		if (pref.getBoolean("update_photo", false)) {
			pref.edit().putBoolean("update_photo", false).commit();
			readPhotos();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopProgressbar();
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.btnMenu:
				intent = new Intent(mContext, MainMenu.class);
				intent.putExtra("class_name", WNUtility.getTopClassName(mContext));
				startActivityForResult(intent, MODE_MAIN_MENU);
				break;
			case R.id.btnSubMenu:
				intent = new Intent(mContext, SubMenu.class);
				intent.putExtra("mode", SubMenu.MENU_PROFILE);
				startActivityForResult(intent, SUB_MENU);
				break;
			case R.id.imgProfile:
				if (mListPhotoId.size() > 0)
					openPhoto(0);
				break;
			case R.id.btnReputation:
				intent = new Intent(mContext, Reputation.class);
				intent.putExtra("name", mName);
				intent.putExtra("fid", mFID);
				intent.putExtra("man", mIsMan);
				intent.putExtra("b_chat", false);
				startActivityForResult(intent, REPUTATION);
				break;
			case R.id.btnSend:
				intent = new Intent(mContext, EmailWrite.class);
				// EmailWrite reads the balance itself (user/coinbox/current)
				intent.putExtra("my_coins", "0");
				intent.putExtra("me", mIsMe);
				intent.putExtra("fid", mFID);
				intent.putExtra("f_name", mName);
				startActivity(intent);
				break;
			case R.id.btnGift:
				intent = new Intent(mContext, SendGift.class);
				intent.putExtra("name", mName);
				intent.putExtra("profile", mThumb);
				intent.putExtra("fid", mFID);
				startActivity(intent);
				break;
			case R.id.btnVoice:
				intent = new Intent(mContext, AudioRecorder.class);
				intent.putExtra("record_time", 30);
				intent.putExtra("fid", mFID);
				intent.putExtra("name", mName);
				intent.putExtra("voice_id", "0");
				intent.putExtra("profile_img", mThumb.length() > 0 ? mThumb : "No Image");
				startActivity(intent);
				break;
			case R.id.btnWrite:
				intent = new Intent(mContext, CommonWrite.class);
				intent.putExtra("fid", mFID);
				intent.putExtra("me", mIsMe);
				startActivity(intent);
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null)
			return;

		HashMap<String, String> param = new HashMap<String, String>();
		param.put("mem_id", mFID);
		switch (requestCode) {
		case MODE_MAIN_MENU:
			if (data.getBooleanExtra("b_logout", false) == true) {
				Intent intent = new Intent(mContext, Login.class);
				startActivity(intent);
				finish();
			}
			break;
		case REPUTATION:
			mTxtScore.setText(String.format(getString(R.string.profile_view_reputation),
					data.getIntExtra("cnt", 0), data.getIntExtra("score", 0)));
			break;
		case SELECT_REPORT:
			param.put("kind", data.getStringExtra("report"));
			sendAct("https://api.service.example/user/report", param, R.string.report_thanks);
			break;
		case SUB_MENU:
			// Items in SubMenu.mListTitle order
			switch (data.getIntExtra("menu", -1)) {
			case 0:
				sendAct("https://api.service.example/user/love_match", param, R.string.global_complete);
				break;
			case 1:
				sendAct("https://api.service.example/user/wink", param, R.string.global_complete);
				break;
			case 2:
				sendAct("https://api.service.example/favorite/regist", param, R.string.global_complete);
				break;
			case 3:
				startChat();
				break;
			case 4:
				sendAct("https://api.service.example/blocking/regist", param, R.string.global_complete);
				break;
			case 5:
				Intent intent = new Intent(mContext, CommonList.class);
				intent.putExtra("mode", 11);
				startActivityForResult(intent, SELECT_REPORT);
				break;
			}
			break;
		}
	}

	private void openPhoto(int pos) {
		Intent intent = new Intent(mContext, PhotoView.class);
		intent.putExtra("pcnt", mListPhotoId.size());
		intent.putExtra("fid", mFID);
		intent.putExtra("pid", mListPhotoId.get(pos));
		intent.putExtra("pos", pos);
		intent.putExtra("name", mName);
		startActivity(intent);
	}

	private void readProfile() {
		mHttpPost.setOnLoadCompleteListener(onReadProfileComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/user/profile", mPostParam);
	}

	// Returns the URL-decoded value, "" for a missing or "null" one
	private String decoded(JSONObject json, String key) {
		String value = json.optString(key, "null");
		return value.equals("null") ? "" : URLDecoder.decode(value);
	}

	WNHttpPost.OnLoadCompleted onReadProfileComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			String image = "", age = "", intro = "", want = "";
			int cnt = 0, score = 0;
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getInt("code") == 0) {
						JSONObject prof = json.getJSONObject("profile");
						// mem_id, names and reputation sit next to the profile fields or beside "profile"
						JSONObject src = prof.has("first_name") ? prof : json;
						String name = WNUtility.makeFullName(decoded(src, "first_name"), decoded(src, "last_name"));
						if (name.length() > 0)
							mName = name;
						image = decoded(prof, "image");
						if (image.length() > 0)
							mThumb = WNUtility.convertPicPath(image, 100);
						mIsMan = prof.optString("gender").equals("M");
						String birthday = prof.optString("birthday", "null");
						if (!birthday.equals("null"))
							age = WNUtility.getAge(mContext, birthday);
						intro = decoded(prof, "intro");
						want = decoded(prof, "wanna_do");
						if (!src.isNull("reputation")) {
							JSONObject repute = src.getJSONObject("reputation");
							cnt = repute.getInt("cnt");
							score = repute.getInt("score");
						}
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mErrMsg = result;
			}

			final String sImage = image, sAge = age, sIntro = intro, sWant = want;
			final int nCnt = cnt, nScore = score;
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						return;
					}
					mTxtTitle.setText(mName);
					mTxtName.setText(mName);
					mTxtAge.setText(sAge);
					mTxtSex.setText(mIsMan ? R.string.profile_view_man : R.string.profile_view_woman);
					mTxtIntro.setText(sIntro);
					mTxtWant.setText(sWant);
					mTxtScore.setText(String.format(getString(R.string.profile_view_reputation), nCnt, nScore));
					if (sImage.length() > 0)
						new WNImageDownloader().download(WNUtility.convertPicPath(sImage, 400), mImgProfile);
					else
						mImgProfile.setImageResource(R.drawable.profile_img);
				}
			});
		}
	};

	private void readPhotos() {
		WNHttpPost httpPost = new WNHttpPost(mContext);
		httpPost.setOnLoadCompleteListener(onReadPhotosComplete);
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("mem_id", mFID);
		param.put("start_id", "0");
		httpPost.connect(mID, mAccessKey, "https://api.service.example/photo", param);
	}

	WNHttpPost.OnLoadCompleted onReadPhotosComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			final ArrayList<String> thumbs = new ArrayList<String>();
			final ArrayList<Integer> ids = new ArrayList<Integer>();
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getInt("code") == 0) {
						JSONArray jArr = json.getJSONArray("image_list");
						for (int idx = 0; idx < jArr.length(); idx++) {
							String sPhoto = decoded(jArr.getJSONObject(idx), "image");
							if (sPhoto.length() > 0) {
								thumbs.add(WNUtility.convertPicPath(sPhoto, 100));
								ids.add(jArr.getJSONObject(idx).getInt("photo_id"));
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			runOnUiThread(new Runnable() {
				public void run() {
					mListThumb.clear();
					mListThumb.addAll(thumbs);
					mListPhotoId.clear();
					mListPhotoId.addAll(ids);
					mLayThumb.removeAllViews();
					LayoutInflater inflater = getLayoutInflater();
					for (int idx = 0; idx < mListThumb.size(); idx++) {
						LinearLayout layPhoto = (LinearLayout)inflater.inflate(R.layout.profile_view_photo_cell, null);
						ImageView imgPhoto = (ImageView)layPhoto.findViewById(R.id.imgPhoto);
						imgPhoto.setTag(Integer.valueOf(idx));
						imgPhoto.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								openPhoto((Integer)v.getTag());
							}
						});
						new WNImageDownloader().download(mListThumb.get(idx), imgPhoto);
						mLayThumb.addView(layPhoto);
					}
				}
			});
		}
	};

	// One request about the member (mem_id and the like); confirms with a toast
	private void sendAct(String url, HashMap<String, String> param, int doneMsg) {
		startProgressbar();
		mHttpPost.setOnLoadCompleteListener(onActComplete);
		mRet = false;
		mErrMsg = null;
		mDoneMsg = doneMsg;
		mHttpPost.connect(mID, mAccessKey, url, param);
	}

	WNHttpPost.OnLoadCompleted onActComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getInt("code") == 0)
						mRet = true;
					else
						mErrMsg = URLDecoder.decode(json.getString("msg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mErrMsg = result;
			}

			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), getString(mDoneMsg), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};

	// Hotline request: as DailyBestMatch.startChat
	private void startChat() {
		startProgressbar();
		mHttpPost.setOnLoadCompleteListener(onStartChatComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		String title = String.format(getString(R.string.chat_msg_private_title), mName + ", " + WNUtility.getUserName(mContext));
		mPostParam.put("title", title);
		mPostParam.put("id_list", mFID);
		mPostParam.put("b_friend", "Y");
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/chat/create", mPostParam);
	}

	WNHttpPost.OnLoadCompleted onStartChatComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getInt("code") == 0) {
						mChatID = json.getInt("chat_id");
						mHID = String.valueOf(json.getInt("master_id"));
						mIsHotline = !json.isNull("b_hotline") && json.getBoolean("b_hotline");
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mErrMsg = result;
			}

			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						Intent i = new Intent(mContext, ChatRoom.class);
						i.putExtra("chat_id", String.valueOf(mChatID));
						i.putExtra("mode", mIsHotline ? ChatRoom.CHAT_HOTLINE : ChatRoom.CHAT_SAFE);
						i.putExtra("host_id", mHID);
						i.putExtra("cnt", 2);
						startActivity(i);
					}
				}
			});
		}
	};

	private void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mProgDlg = null;
						}
					});
		}
	}

	private void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
