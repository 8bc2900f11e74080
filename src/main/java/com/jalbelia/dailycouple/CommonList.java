/*
 * Shows a one-column picker whose rows and returned extra depend on the integer "mode" passed in
 * the launching intent, and hands the user's choice back to the caller through setResult before
 * finishing. onCreate settles the mode, then either fills the shared mArticle list from resource
 * strings and fixed code tables or starts one of four requests through the single WNHttpPost
 * instance. For those requests, a completion listener parses the JSON reply into Article rows.
 * ArticleAdapter draws mArticle with top and bottom cap images, and the same Article.bAdmin flag
 * serves as the manager flag for company rows and as the checked state in picker modes. Taps on a
 * row's name text, on the row itself, and on the confirm button read that flag or the row code to
 * build the result intent; sound mode instead previews the tone and saves it to preferences
 * without closing.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonList extends Activity {
	/**
	 * Mode codes sent in the "mode" extra; the first nine also index mListUrl, so their values
	 * must stay 0 through 8 in this order.
	 */
	static final int SELECT_CORP				= 0;
	static final int SELECT_CATEGORY			= 1;
	static final int SELECT_SOUND				= 2;
	static final int SELECT_RANGE				= 3;
	static final int SELECT_BRANCH				= 4;
	static final int SELECT_SORT				= 5;
	static final int SELECT_REGION				= 6;
	static final int SELECT_SEX					= 7;
	static final int SELECT_EVALUATE			= 8;
	static final int SELECT_BLOOD				= 9;
	static final int SELECT_UNIT				= 10;
	static final int SELECT_REPORT				= 11;
	static final int SELECT_RESTRICT			= 12;
	static final int PICKONE_SEX				= 13;
	static final int PICKONE_WITHIN				= 14;
	static final int SELECT_COUNTRY				= 15;
	/**
	 * Replaced in onCreate; a missing "mode" extra or one not listed in the switch there ends up
	 * as SELECT_RANGE, and the value chosen decides loading, row layout and which result extra the
	 * click handlers return.
	 */
	private int mModeSelect						= SELECT_CORP;
	
	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	private Button mBtnConfirm;
	private ListView mListArticle;
	private ArticleAdapter mAdapter;
	/**
	 * Backing rows for the list; the adapter holds this same list object as arSrc, so adding here
	 * and then calling notifyDataSetChanged is how rows appear. The completion listeners add to it
	 * only from runnables posted to the UI thread.
	 */
	private ArrayList<Article> mArticle;
	
	/**
	 * Request address per mode, indexed by the mode code; onCreate reads entries 0, 1 and 4 for
	 * the company, category and branch modes, while modes with a null entry build their rows
	 * locally.
	 */
	String[] mListUrl =	{
							"https://api.service.example/user/joins",	// SELECT_CORP
							"https://api.service.example/biz/category",	// SELECT_CATEGORY
							null,										// SELECT_SOUND
							null,										// SELECT_RANGE
							"https://api.service.example/biz/branches",	// SELECT_BRANCH
							null, null, null, null,
						};
	
	private Activity mContext = null;
	/**
	 * One HTTP helper shared by all four read methods; each read installs its own completion
	 * listener on it before calling connect.
	 */
	private WNHttpPost mHttpPost;
	private Thread mThread = null;
	/**
	 * Outcome of the latest request, set by the completion listener and read by its UI runnable; a
	 * false mRet with a null mErrMsg falls back to the generic error text.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	/**
	 * Filled from the stored access key in onCreate and left null when none is stored; together
	 * with mAccessKey it is passed to every connect call.
	 */
	private String mID = null;
	private String mCID;
	private String mCName;
	private String mCSName;
	
	private String mAccessKey = null;
	private String mImgPath = null;
	private String mLatit = null;
	private String mLongit = null;
	private String mAddress = null;
	private String mLink = null;
	/**
	 * Reused parameter map; each read method clears it first, so every request goes out with no
	 * parameters.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Non-null only while the wait dialog is showing; start and stop use it to avoid showing twice
	 * or dismissing twice.
	 */
	private ProgressDialog mProgDlg = null;
	/**
	 * App-private preferences; sound mode reads and writes the chosen sound here, and range mode
	 * reads the "unit" key to preselect a row.
	 */
	private SharedPreferences mPref = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list);
        mContext = this;

        Intent i = getIntent();

		// Created before any read method runs, because every remote mode calls connect on it later
		// in onCreate.
		mHttpPost = new WNHttpPost(this);
		
        mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
        // The titled header replaces the logo header here; menu and confirm are hidden, and
        // confirm is shown again only in category mode.
        mLayLogo.setVisibility(View.GONE);
        mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView)findViewById(R.id.title);
		mBtnMenu = (Button)findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(View.GONE);
		mBtnConfirm = (Button)findViewById(R.id.btnConfirm);
		mBtnConfirm.setVisibility(View.GONE);
		// The button is visible only in category mode, and in any other mode this listener does
		// nothing.
		mBtnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mModeSelect == SELECT_CATEGORY) {
					// bFirst keeps a comma from being written before the first id: with rows 3, 7
					// and 9 where 3 and 9 are checked, the result is "3,9", and with none checked
					// it is an empty string.
					boolean bFirst = true;
					String sCategory = "";
					int cnt = mAdapter.getCount();
					for (int idx = 0; idx < cnt; idx++) {
						if (mAdapter.isAdmin(idx)) {
							if (bFirst) {
								bFirst = false;
							}
							else {
								sCategory += ",";
							}
							sCategory += mAdapter.getCId(idx);
						}
					}
					WNUtility.log("category : " + sCategory);
					// The joined ids go back in the "category" extra with RESULT_OK, even when the
					// string is empty.
					Intent i = new Intent();
					i.putExtra("category", sCategory);
					mContext.setResult(RESULT_OK, i);
					finish();
					return;
				}
			}
		});
        
        mArticle = new ArrayList<Article>();
		// The adapter is bound to mArticle while it is still empty; local modes fill it further
		// down in onCreate and remote modes fill it from the completion listeners.
		mAdapter = new ArticleAdapter(this, R.layout.common_list_cell, mArticle);
		mListArticle = (ListView)findViewById(R.id.lstCommon);
		mListArticle.setAdapter(mAdapter);
		// Taps on a row outside its name text go to OnItemClick; the name text gets its own
		// listener in getView.
		mListArticle.setOnItemClickListener(OnItemClick);
		// List dividers are suppressed; rows are separated by each cell's imgLine image, which
		// getView toggles.
		mListArticle.setDividerHeight(0);
		
		mPref = getSharedPreferences("com.jalbelia.dailycouple", Activity.MODE_PRIVATE);
		
		// The stored key is expected as "id,key"; a value without a comma makes aUI[1] throw, and
		// when no key is stored both fields stay null and are still passed to connect.
		String sKey = WNUtility.getAccessKey(this);
		if (sKey != null) {
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
		}
		
		i = getIntent();
		// Known modes only set the title here; company, category and branch keep the title from
		// the layout. An unlisted value, and a missing extra below, fall back to SELECT_RANGE with
		// the range title.
		if (i.hasExtra("mode")) {
			mModeSelect = i.getIntExtra("mode", SELECT_CORP);
			switch(mModeSelect) {
				case SELECT_SOUND:
					mTxtTitle.setText(getString(R.string.setting_sound_select));
					break;
				case SELECT_RANGE:
					mTxtTitle.setText(getString(R.string.main_show_within));
					break;
				case SELECT_REGION:
					mTxtTitle.setText(getString(R.string.profile_cate_location));
					break;
				case SELECT_SEX:
					mTxtTitle.setText(getString(R.string.profile_cate_sex));
					break;
				case SELECT_EVALUATE:
					mTxtTitle.setText(getString(R.string.ranking_evaluate_by));
					break;
				case SELECT_BLOOD:
					mTxtTitle.setText(getString(R.string.profile_cate_blood));
					break;
				case SELECT_UNIT:
					mTxtTitle.setText(getString(R.string.setting_distance));
					break;
				case SELECT_REPORT:
					mTxtTitle.setText(getString(R.string.submenu_report_this_user));
					break;
				case SELECT_RESTRICT:
					mTxtTitle.setText(getString(R.string.pickone_create_restrict));
					break;
				case PICKONE_SEX:
					mTxtTitle.setText(getString(R.string.profile_cate_sex));
					break;
				case PICKONE_WITHIN:
					mTxtTitle.setText(getString(R.string.main_show_within));
					break;
				case SELECT_COUNTRY:
					mTxtTitle.setText(getString(R.string.select_country));
					break;
				case SELECT_CORP:
				case SELECT_CATEGORY:
				case SELECT_BRANCH:
					break;
				default:
					mModeSelect = SELECT_RANGE;
					mTxtTitle.setText(getString(R.string.main_show_within));
					break;
			}
		}
		else {
			mModeSelect = SELECT_RANGE;
			mTxtTitle.setText(getString(R.string.main_show_within));
		}
		
		// Remote modes show the wait dialog before connecting; the matching completion listener
		// dismisses it when the reply has been handled.
		if (mModeSelect == SELECT_CORP) {
			startProgressbar();
			readList(mListUrl[mModeSelect]);
		}
		else if (mModeSelect == SELECT_BRANCH) {
			startProgressbar();
			readBranch(mListUrl[mModeSelect]);
		}
		else if (mModeSelect == SELECT_CATEGORY) {
			startProgressbar();
			readCategory(mListUrl[mModeSelect]);
			// Category is the only multi-select mode, so it is the only one that shows the confirm
			// button.
			mBtnConfirm.setVisibility(View.VISIBLE);
		}
		else if (mModeSelect == SELECT_SOUND) {
			// Names and values come from two parallel resource arrays; setting_alert_value must be
			// at least as long as setting_alert_list. The row whose value equals the saved sound,
			// or "default" when none is saved, starts checked.
			mSoundName = getResources().getStringArray(R.array.setting_alert_list);
			mSoundValue = getResources().getStringArray(R.array.setting_alert_value);
			for (int idx = 0; idx < mSoundName.length; idx++) {
				String sSound = mPref.getString(SettingNotification.PREF_SOUND, "default");
				boolean bSelect = false;
				if (sSound.equals(mSoundValue[idx])) {
					bSelect = true;
				}
				Article item = new Article(mSoundValue[idx], mSoundName[idx], bSelect);
				mArticle.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}
		else if (mModeSelect == SELECT_RANGE) {
			// The row whose value equals the saved "unit" preference, defaulting to "World",
			// starts checked; range_value must be at least as long as range_name.
			mRangeName = getResources().getStringArray(R.array.range_name);
			mRangeValue = getResources().getStringArray(R.array.range_value);
			for (int idx = 0; idx < mRangeName.length; idx++) {
				String sUnit = mPref.getString("unit", "World");
				boolean bSelect = false;
				if (sUnit.equals(mRangeValue[idx])) {
					bSelect = true;
				}
				Article item = new Article(mRangeValue[idx], mRangeName[idx], bSelect);
				mArticle.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}
		else if (mModeSelect == SELECT_REGION) {
			// Fixed codes 1 to 3 pair with the names by index; each code becomes the row's CId,
			// which is what the click handlers return.
			final int[] mValue = {1, 2, 3};
			final int[] mName = {
					R.string.global_nearme,
					R.string.global_country,
					R.string.global_world
			};
			for (int idx = 0; idx < mName.length; idx++) {
				Article item = new Article(String.valueOf(mValue[idx]),
						getString(mName[idx]), false);
				mArticle.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}
		else if (mModeSelect == SELECT_SEX) {
			final int[] mValue = {1, 2, 3};
			final int[] mName = {
					R.string.profile_seeking_man,
					R.string.profile_seeking_woman,
					R.string.profile_seeking_both
			};
			for (int idx = 0; idx < mName.length; idx++) {
				Article item = new Article(String.valueOf(mValue[idx]),
						getString(mName[idx]), false);
				mArticle.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}
		else if (mModeSelect == SELECT_BLOOD) {
			// Codes are 0, 1, 2 and 3, with slot 0 left at Java's default of zero; the loop is
			// bounded by Profile.mListBlood, so that array may hold at most four entries.
			final int mValue[] = new int[4];
			mValue[1]		= 1;
			mValue[2]		= 2;
			mValue[3]		= 3;
			final int[] mName = Profile.mListBlood;
			for (int idx = 0; idx < mName.length; idx++) {
				Article item = new Article(String.valueOf(mValue[idx]),
						getString(mName[idx]), false);
				mArticle.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}
		else if (mModeSelect == SELECT_COUNTRY) {
			// Country rows come from the server, so this mode shows the dialog and calls
			// readCountry instead of using a local table.
			startProgressbar();
			readCountry();
		}
		else if (mModeSelect == SELECT_REPORT) {
			// Codes and names come from ProfileView's parallel arrays; REPORT_VALUE needs at least
			// as many entries as REPORT_NAME.
			final int mValue[] = ProfileView.REPORT_VALUE;
			final int[] mName = ProfileView.REPORT_NAME;
			for (int idx = 0; idx < mName.length; idx++) {
				Article item = new Article(String.valueOf(mValue[idx]),
						getString(mName[idx]), false);
				mArticle.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}
		else if (mModeSelect == SELECT_UNIT) {
			// Codes 1 and 2 pair with Setting.mListUnit by index, so that array may hold at most
			// two names.
			final int mValue[] = {1, 2};
			final int[] mName = Setting.mListUnit;
			for (int idx = 0; idx < mName.length; idx++) {
				Article item = new Article(String.valueOf(mValue[idx]),
						getString(mName[idx]), false);
				mArticle.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}
		else if (mModeSelect == SELECT_EVALUATE) {
			final int[] mValue = {1, 2, 3};
			final int[] mName = {
					R.string.ranking_10,
					R.string.ranking_50,
					R.string.ranking_100
			};
			for (int idx = 0; idx < mName.length; idx++) {
				Article item = new Article(String.valueOf(mValue[idx]),
						getString(mName[idx]), false);
				mArticle.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}
		else if (mModeSelect == SELECT_RESTRICT) {
			// Codes start at 0 here, unlike the region, sex and evaluate tables, which start at 1.
			final int[] mValue = {0, 1};
			final int[] mName = {
					R.string.pickone_create_world,
					R.string.pickone_create_my_country
			};
			for (int idx = 0; idx < mName.length; idx++) {
				Article item = new Article(String.valueOf(mValue[idx]),
						getString(mName[idx]), false);
				mArticle.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}
		else if (mModeSelect == PICKONE_SEX) {
			// These codes are returned as ints, because the PICKONE_SEX branches parse CId with
			// Integer.parseInt.
			final int[] mValue = {0, 1, 2};
			final int[] mName = {
					R.string.pickone_list_all,
					R.string.pickone_list_man,
					R.string.pickone_list_woman
			};
			for (int idx = 0; idx < mName.length; idx++) {
				Article item = new Article(String.valueOf(mValue[idx]),
						getString(mName[idx]), false);
				mArticle.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}
		else if (mModeSelect == PICKONE_WITHIN) {
			// Also returned as ints, parsed from CId under the "within" key.
			final int[] mValue = {0, 1, 2};
			final int[] mName = {
					R.string.pickone_list_month,
					R.string.pickone_list_3month,
					R.string.pickone_list_all_time
			};
			for (int idx = 0; idx < mName.length; idx++) {
				Article item = new Article(String.valueOf(mValue[idx]),
						getString(mName[idx]), false);
				mArticle.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}
		else {
			startProgressbar();
			readList(mListUrl[mModeSelect]);
		}
    }
    
	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing on stop keeps the dialog from outliving the visible activity; a reply that
		// arrives later finds mProgDlg null, and stopProgressbar does nothing.
		stopProgressbar();
	}
    
    /**
     * Starts the company request: installs the company parser, resets the outcome fields, empties
     * any current rows and connects. onCreate ignores the returned value; the real outcome arrives
     * in the listener.
     */
    private boolean readList(String url) {
    	mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		mRet = false;
		mErrMsg = null;
	
		// Clearing and refreshing before connecting keeps old rows from sitting beside the new
		// ones.
		if (!mAdapter.isEmpty()) {
			mArticle.clear();
			mAdapter.notifyDataSetChanged();
		}
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		return mRet;
	}

	/**
	 * Same steps as readList, but the reply goes to the category parser.
	 */
	private boolean readCategory(String url) {
		mHttpPost.setOnLoadCompleteListener(onReadCategoryComplete);
		mRet = false;
		mErrMsg = null;
	
		if (!mAdapter.isEmpty()) {
			mArticle.clear();
			mAdapter.notifyDataSetChanged();
		}
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		return mRet;
	}

	/**
	 * Same steps as readList, but the reply goes to the branch parser.
	 */
	private boolean readBranch(String url) {
		mHttpPost.setOnLoadCompleteListener(onReadBranchComplete);
		mRet = false;
		mErrMsg = null;
	
		if (!mAdapter.isEmpty()) {
			mArticle.clear();
			mAdapter.notifyDataSetChanged();
		}
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		return mRet;
	}

	/**
	 * Same steps as readList, with a fixed address and the country parser.
	 */
	private boolean readCountry() {
		mHttpPost.setOnLoadCompleteListener(onReadCountryComplete);
		mRet = false;
		mErrMsg = null;
	
		if (!mAdapter.isEmpty()) {
			mArticle.clear();
			mAdapter.notifyDataSetChanged();
		}
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/user/select_country", mPostParam);
		return mRet;
	}

	/**
	 * Company parser: on code 0 it reads "cnt" and walks that many entries of "sp_list", so cnt
	 * must not exceed the array length or getJSONObject throws. Each entry becomes a company
	 * Article queued onto the UI thread, and a final runnable dismisses the dialog, refreshes the
	 * list and shows any error.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						int nCnt = json.getInt("cnt");
						if (nCnt >= 1) {
							JSONArray jArr = new JSONArray(json.getString("sp_list"));
							for (int i = 0; i < nCnt; i++) {
								// Text fields are URL-decoded only when they are not the literal
								// string "null"; that marker is kept as-is, and getView compares
								// the logo against it.
								String sCId			= String.valueOf(jArr.getJSONObject(i).getInt("corp_id"));
								String sCName		= jArr.getJSONObject(i).getString("name");
								if (!sCName.equals("null"))
									sCName = URLDecoder.decode(sCName);
								// The short name and short logo fall back to the full name and
								// logo when "brand_name" or "brand" is absent.
								String sCSName		= sCName;
								if (jArr.getJSONObject(i).has("brand_name")) {
									sCSName = jArr.getJSONObject(i).getString("brand_name");
									if (!sCSName.equals("null"))
										sCSName = URLDecoder.decode(sCSName);
								}
								String sCLogo		= jArr.getJSONObject(i).getString("logo");
								if (!sCLogo.equals("null")) {
									sCLogo = URLDecoder.decode(sCLogo);
									// Logos go through WNUtility.convertPicPath with size argument
									// 100; brand images use 400.
									sCLogo = WNUtility.convertPicPath(sCLogo, 100);
								}
								String sCSLogo			= sCLogo;
								if (jArr.getJSONObject(i).has("brand")) {
									sCSLogo = jArr.getJSONObject(i).getString("brand");
									if (!sCSLogo.equals("null")) {
										sCSLogo = URLDecoder.decode(sCSLogo);
										sCSLogo = WNUtility.convertPicPath(sCSLogo, 400);
									}
								}
								String sCIntro		= jArr.getJSONObject(i).getString("intro");
								if (!sCIntro.equals("null"))
									sCIntro = URLDecoder.decode(sCIntro);
								String sCPhone		= jArr.getJSONObject(i).getString("phone");
								if (!sCPhone.equals("null"))
									sCPhone = URLDecoder.decode(sCPhone);
								// The address is optional and defaults to the same "null" marker,
								// so a missing key and a JSON null look alike to later readers.
								String sCAddr		= "null";
								if (jArr.getJSONObject(i).has("addr")) {
									sCAddr = jArr.getJSONObject(i).getString("addr");
									if (!sCAddr.equals("null"))
										sCAddr = URLDecoder.decode(sCAddr);
								}
								String sCLatit		= jArr.getJSONObject(i).getString("latit");
								if (!sCLatit.equals("null"))
									sCLatit = URLDecoder.decode(sCLatit);
								String sCLongit		= jArr.getJSONObject(i).getString("longit");
								if (!sCLongit.equals("null"))
									sCLongit = URLDecoder.decode(sCLongit);
								String sCRegDate	= jArr.getJSONObject(i).getString("reg_date");
								if (!sCRegDate.equals("null")) {
									sCRegDate = URLDecoder.decode(sCRegDate);
									// Dates are turned from GMT into local time only when present.
									sCRegDate = WNUtility.getLocalFromGMT(mContext, sCRegDate);
								}
								String sCLastModify	= jArr.getJSONObject(i).getString("last_modify");
								if (!sCLastModify.equals("null")) {
									sCLastModify = URLDecoder.decode(sCLastModify);
									sCLastModify = WNUtility.getLocalFromGMT(mContext, sCLastModify);
								}
								
								// "manager" is required; getBoolean throws JSONException on a
								// missing key, which lands in the catch below with mRet still
								// false.
								boolean bAdmin = jArr.getJSONObject(i).getBoolean("manager");
								
								// The order must match the indexes read by Article(String[],
								// boolean): id, name, logo, intro, phone, address, latitude,
								// longitude, created, modified, short name, short logo.
								String[] listCompany = {
									sCId,		sCName,			sCLogo,		sCIntro,
									sCPhone,	sCAddr,			sCLatit,	sCLongit,
									sCRegDate,	sCLastModify,	sCSName,	sCSLogo
								};
								final Article item = new Article(listCompany, bAdmin);
								
								// mArticle backs the adapter, so rows are added on the UI thread;
								// these runnables are queued before the final one below, so every
								// row is in place before notifyDataSetChanged.
								runOnUiThread(new Runnable() {
									public void run() {
										mArticle.add(item);
									}
								});
							}
							// mRet becomes true only after the loop finishes; a JSONException
							// partway through leaves the rows already queued in the list but shows
							// the generic error.
							mRet = true;
						}
						else {
							// A count of zero is treated as an error and shows the no-list
							// message.
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
					}
					else {
						// A non-zero code shows the server's decoded "msg", and mRet stays at the
						// false set by the read method.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				// On a transport failure, result holds the error text shown to the user.
				mRet = false;
				mErrMsg = result;
			}
			
			// Runs last on the UI thread: dismisses the dialog, shows whatever rows were added,
			// and toasts mErrMsg, or the generic error when none was set.
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};

	/**
	 * Category parser: the count is the length of the "category" array itself; an entry without
	 * "name" gets an empty label.
	 */
	WNHttpPost.OnLoadCompleted onReadCategoryComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						JSONArray jArr = new JSONArray(json.getString("category"));
						int nCnt = jArr.length();
						if (nCnt >= 1) {
							for (int i = 0; i < nCnt; i++) {
								String sCId			= String.valueOf(jArr.getJSONObject(i).getInt("cate_id"));
								String sCSName		= "";
								if (jArr.getJSONObject(i).has("name")) {
									sCSName	= jArr.getJSONObject(i).getString("name");
									if (!sCSName.equals("null"))
										sCSName = URLDecoder.decode(sCSName);
								}
								// The two-argument constructor leaves bAdmin false, so every
								// category starts unchecked.
								final Article item = new Article(sCId, sCSName);
								
								runOnUiThread(new Runnable() {
									public void run() {
										mArticle.add(item);
									}
								});
							}
							mRet = true;
						}
						else {
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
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
			
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};

	/**
	 * Branch parser: reads "sp_list" like the company parser but keeps only id, logo and brand
	 * name; an entry without "brand_name" gets an empty label.
	 */
	WNHttpPost.OnLoadCompleted onReadBranchComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						JSONArray jArr = new JSONArray(json.getString("sp_list"));
						int nCnt = jArr.length();
						if (nCnt >= 1) {
							for (int i = 0; i < nCnt; i++) {
								String sCId			= String.valueOf(jArr.getJSONObject(i).getInt("corp_id"));
								String sCLogo		= jArr.getJSONObject(i).getString("logo");
								if (!sCLogo.equals("null")) {
									sCLogo = URLDecoder.decode(sCLogo);
									sCLogo = WNUtility.convertPicPath(sCLogo, 100);
								}
								String sCSName		= "";
								if (jArr.getJSONObject(i).has("brand_name")) {
									sCSName	= jArr.getJSONObject(i).getString("brand_name");
									if (!sCSName.equals("null"))
										sCSName = URLDecoder.decode(sCSName);
								}
								// The three-argument constructor sets bAdmin true, so picking any
								// branch returns b_admin true.
								final Article item = new Article(sCId, sCLogo, sCSName);
								
								runOnUiThread(new Runnable() {
									public void run() {
										mArticle.add(item);
									}
								});
							}
							mRet = true;
						}
						else {
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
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
			
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};

	/**
	 * Country parser: rows come from "msg_list", with "idx" as the code and "country" as the
	 * label; this mode draws no icon and no check mark.
	 */
	WNHttpPost.OnLoadCompleted onReadCountryComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						JSONArray jArr = new JSONArray(json.getString("msg_list"));
						int nCnt = jArr.length();
						if (nCnt >= 1) {
							for (int i = 0; i < nCnt; i++) {
								String sCId			= String.valueOf(jArr.getJSONObject(i).getInt("idx"));
								String sCSName		= "";
								if (jArr.getJSONObject(i).has("country")) {
									sCSName	= jArr.getJSONObject(i).getString("country");
									if (!sCSName.equals("null"))
										sCSName = URLDecoder.decode(sCSName);
								}
								final Article item = new Article(sCId, sCSName, false);
								
								runOnUiThread(new Runnable() {
									public void run() {
										mArticle.add(item);
									}
								});
							}
							mRet = true;
						}
						else {
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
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
			
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};

	/**
	 * One list row for every mode; only the fields set by the constructor that built it are
	 * filled, so most stay null for picker rows. bAdmin is the manager flag for company rows and
	 * the checked state for picker rows.
	 */
	class Article {
		String 	CId;
		String 	CName;
		String 	CSName;
		String 	CLogo;
		String	CSLogo;
		String 	CIntro;
		String 	CPhone;
		String 	CAddr;
		String 	CLatit;
		String 	CLongit;
		String 	CRegDate;
		String 	CModifyDate;
		boolean	bAdmin;
		
		/**
		 * Indexes 0 to 11 must match the array built in onReadArticleComplete; a shorter array
		 * throws.
		 */
		Article(String[] company, boolean isAdmin) {
			CId = company[0];
			CName = company[1];
			CLogo = company[2];
			CIntro = company[3];
			CPhone = company[4];
			CAddr = company[5];
			CLatit = company[6];
			CLongit = company[7];
			CRegDate = company[8];
			CModifyDate = company[9];
			CSName = company[10];
			CSLogo = company[11];
			bAdmin = isAdmin;
		}
		
		/**
		 * Picker row with a code, a label and its initial checked state.
		 */
		Article(String id, String name, boolean isSelect) {
			CId = id;
			CSName = name;
			bAdmin = isSelect;
		}
		
		Article(String id, String name) {
			CId = id;
			CSName = name;
			bAdmin = false;
		}

		Article(String id, String logo, String name) {
			CId = id;
			CLogo = logo;
			CSName = name;
			bAdmin = true;
		}
	}
	
	/**
	 * Renders the shared row list; arSrc and mArticle are the same list object, which is why
	 * getItem can read mArticle directly.
	 */
	class ArticleAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;
		
		/**
		 * Used only for company and branch logos in getView.
		 */
		private final WNImageDownloader imageLoader = new WNImageDownloader();
		
		public ArticleAdapter(Context context, int layoutId, ArrayList<Article> articles) {
			mainContext = context;
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = articles;
			layout = layoutId;
		}

		@Override
		public int getCount() {
			return arSrc.size();
		}
		
		/**
		 * The accessors read straight from arSrc; a position outside the list throws
		 * IndexOutOfBoundsException.
		 */
		public String getCId(int position) {
			return arSrc.get(position).CId;
		}

		@SuppressWarnings("unused")
		public String getCName(int pos) {
			return arSrc.get(pos).CName;
		}

		public String getCSName(int pos) {
			return arSrc.get(pos).CSName;
		}

		public boolean isAdmin(int pos) {
			return arSrc.get(pos).bAdmin;
		}
		
		@Override
		public Object getItem(int position) {
			return mArticle.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they change whenever the list is cleared and
			// reloaded.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				
				holder = new ViewHolder();
				holder.img			= (ImageView)convertView.findViewById(R.id.imgIcon);
				holder.imgLine		= (ImageView)convertView.findViewById(R.id.imgLine);
				holder.imgTop		= (ImageView)convertView.findViewById(R.id.imgTop);
				holder.imgBottom	= (ImageView)convertView.findViewById(R.id.imgBottom);
				
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.img.setTag(position);
			
			// With one row, both caps show and no separator. Otherwise the first row gets the top
			// cap and a separator, the last row the bottom cap only, and middle rows a separator
			// only; three rows give top+line, line, bottom.
			if (mAdapter.getCount() == 1) {
				holder.imgTop.setVisibility(View.VISIBLE);
				holder.imgBottom.setVisibility(View.VISIBLE);
				holder.imgLine.setVisibility(View.GONE);
			}
			else if (position == 0) {
				holder.imgTop.setVisibility(View.VISIBLE);
				holder.imgBottom.setVisibility(View.GONE);
				holder.imgLine.setVisibility(View.VISIBLE);
			}
			else if (position == (mAdapter.getCount()-1)) {
				holder.imgTop.setVisibility(View.GONE);
				holder.imgBottom.setVisibility(View.VISIBLE);
				holder.imgLine.setVisibility(View.GONE);
			}
			else {
				holder.imgTop.setVisibility(View.GONE);
				holder.imgBottom.setVisibility(View.GONE);
				holder.imgLine.setVisibility(View.VISIBLE);
			}
			
			// CLogo is read for every row but used only in company and branch modes, where every
			// row was built with a logo string; rows in other modes leave it null.
			String sPic = arSrc.get(position).CLogo;
			if (mModeSelect == SELECT_CORP || mModeSelect == SELECT_BRANCH) {
				// The "null" marker shows the placeholder picture; any other value is fetched into
				// the icon view.
				if (sPic.equals("null"))
					holder.img.setImageResource(R.drawable.contents_photo_box);
				else
					imageLoader.download(sPic, holder.img);
				holder.img.setVisibility(View.VISIBLE);
			}
			else {
				holder.img.setVisibility(View.GONE);
			}

			// Looked up on each bind rather than kept in ViewHolder; the tag is reset to the
			// current position so a recycled cell reports the row it now shows.
			TextView txtCName = (TextView)convertView.findViewById(R.id.txtCName);
			txtCName.setText(arSrc.get(position).CSName);
			txtCName.setTag(position);
			// Taps on the name text land here rather than in OnItemClick. The handler updates the
			// check state, then returns the mode's extra and finishes, except in category mode,
			// which waits for confirm, and in sound mode, which stays open.
			txtCName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					// Category toggles only the tapped row; the single-choice modes below clear
					// every other row, so exactly one is checked.
					if (mModeSelect == SELECT_CATEGORY) {
						arSrc.get(pos).bAdmin = !arSrc.get(pos).bAdmin;
					}
					else if (mModeSelect == SELECT_SOUND  || mModeSelect == SELECT_RANGE ||
							mModeSelect == SELECT_REGION || mModeSelect == SELECT_SEX ||
							mModeSelect == SELECT_BLOOD || mModeSelect == SELECT_COUNTRY ||
							mModeSelect == SELECT_UNIT || mModeSelect == SELECT_EVALUATE ||
							mModeSelect == SELECT_REPORT || mModeSelect == SELECT_RESTRICT ||
							mModeSelect == PICKONE_SEX || mModeSelect == PICKONE_WITHIN) {
						int cnt = mAdapter.getCount();
						for (int idx = 0; idx < cnt; idx++) {
							if (idx == pos) {
								arSrc.get(idx).bAdmin = true;
							}
							else {
								arSrc.get(idx).bAdmin = false;
							}
						}
					}
					// Refreshing here makes the check marks follow the new bAdmin values before a
					// sound plays or the activity finishes.
					mAdapter.notifyDataSetChanged();
					if (mModeSelect == SELECT_SOUND) {
						String soundValue = arSrc.get(pos).CId;
						String s = arSrc.get(pos).CSName;
						// "default" plays the device's default notification ringtone; any other
						// value is used as the name of a raw resource in this package.
						if (soundValue.equals("default")) {
							Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(),
																				RingtoneManager.TYPE_NOTIFICATION);
							Ringtone ring = RingtoneManager.getRingtone(getApplicationContext(), uri);
							ring.play();
						}
						else {
							String sPath = "android.resource://" + mContext.getPackageName() + "/raw/" + soundValue;
							Uri uri = Uri.parse(sPath);
							MediaPlayer mp = MediaPlayer.create(mContext, uri);
			                mp.start();
						}
						
		            	// The choice is saved with update_setting set to true; sound mode never
		            	// finishes, so the activity stays open after each pick.
		            	SharedPreferences.Editor editor = mPref.edit();
		            	editor.putString(SettingNotification.PREF_SOUND, soundValue);
		            	editor.putBoolean("update_setting", true);
		            	editor.commit();
					}
					else if (mModeSelect == SELECT_RANGE) {
						// Range returns the row code under "range"; company and branch return
						// code, manager flag and short name.
						Intent i = new Intent();
						i.putExtra("range", mAdapter.arSrc.get(pos).CId);
						mContext.setResult(RESULT_OK, i);
						finish();
					}
					else if (mModeSelect == SELECT_CORP || mModeSelect == SELECT_BRANCH) {
						Intent i = new Intent();
						i.putExtra("cid", mAdapter.getCId(pos));
						i.putExtra("b_admin", mAdapter.isAdmin(pos));
						i.putExtra("name", mAdapter.getCSName(pos));
						mContext.setResult(RESULT_OK, i);
						finish();
					}
					else if (mModeSelect == SELECT_SORT) {
						Intent i = new Intent();
						i.putExtra("sort", mAdapter.getCId(pos));
						mContext.setResult(RESULT_OK, i);
						finish();
					}
					else if (mModeSelect == SELECT_REGION) {
						Intent i = new Intent();
						i.putExtra("region", mAdapter.getCId(pos));
						mContext.setResult(RESULT_OK, i);
						finish();
					}
					else if (mModeSelect == SELECT_SEX) {
						Intent i = new Intent();
						i.putExtra("sex", mAdapter.getCId(pos));
						mContext.setResult(RESULT_OK, i);
						finish();
					}
					else if (mModeSelect == SELECT_BLOOD) {
						Intent i = new Intent();
						i.putExtra("blood", mAdapter.getCId(pos));
						mContext.setResult(RESULT_OK, i);
						finish();
					}
					else if (mModeSelect == SELECT_COUNTRY) {
						// Country returns the label under "country_name", not the code.
						Intent i = new Intent();
						i.putExtra("country_name", mAdapter.getCSName(pos));
						mContext.setResult(RESULT_OK, i);
						finish();
					}
					else if (mModeSelect == SELECT_REPORT) {
						Intent i = new Intent();
						i.putExtra("report", mAdapter.getCId(pos));
						mContext.setResult(RESULT_OK, i);
						finish();
					}
					else if (mModeSelect == SELECT_UNIT) {
						Intent i = new Intent();
						i.putExtra("unit", mAdapter.getCId(pos));
						mContext.setResult(RESULT_OK, i);
						finish();
					}
					else if (mModeSelect == SELECT_EVALUATE) {
						Intent i = new Intent();
						i.putExtra("evaluate", mAdapter.getCId(pos));
						mContext.setResult(RESULT_OK, i);
						finish();
					}
					else if (mModeSelect == SELECT_RESTRICT) {
						Intent i = new Intent();
						i.putExtra("restrict", mAdapter.getCId(pos));
						mContext.setResult(RESULT_OK, i);
						finish();
					}
					else if (mModeSelect == PICKONE_SEX) {
						Intent i = new Intent();
						// The PICKONE modes return ints parsed from CId; the other modes return
						// CId as a string.
						i.putExtra("sex", Integer.parseInt(mAdapter.getCId(pos)));
						mContext.setResult(RESULT_OK, i);
						finish();
					}
					else if (mModeSelect == PICKONE_WITHIN) {
						Intent i = new Intent();
						i.putExtra("within", Integer.parseInt(mAdapter.getCId(pos)));
						mContext.setResult(RESULT_OK, i);
						finish();
					}
				}
			});
			ImageView imgSelect = (ImageView)convertView.findViewById(R.id.imgCheck);
			// Check marks are drawn only in category, sound and range modes; in the other
			// single-choice modes a tap still sets bAdmin, but no mark shows.
			if (mModeSelect == SELECT_CATEGORY || mModeSelect == SELECT_SOUND  || mModeSelect == SELECT_RANGE) {
				if (arSrc.get(position).bAdmin) {
					imgSelect.setVisibility(View.VISIBLE);
				}
				else {
					imgSelect.setVisibility(View.GONE);
				}
			}
			else {
				imgSelect.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Filled only in sound and range modes; the click handlers read codes from the rows, not from
	 * these arrays.
	 */
	private String[] mSoundName;
	private String[] mSoundValue;
	private String[] mRangeName;
	private String[] mRangeValue;

	/**
	 * Shows a cancelable, indeterminate wait dialog once; a call while one is already showing does
	 * nothing. Cancelling clears mProgDlg so a later call can show a new dialog.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this,
											null,
											getString(R.string.global_wait),
											true,
											true,
											new DialogInterface.OnCancelListener() {
												public void onCancel(DialogInterface dialog) {
													if (mThread != null && mThread.isAlive()) {
														mThread.interrupt();
													}
													mProgDlg = null;
												}
											});
		}
	}
	
	/**
	 * Does nothing when no dialog is showing, so onStop and every completion listener can call it
	 * without checking first.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	/**
	 * Holds the four images found once per inflated cell; stored as the cell's tag and read back
	 * when the cell is recycled.
	 */
	static class ViewHolder {
		ImageView img;
		ImageView imgTop;
		ImageView imgBottom;
		ImageView imgLine;
	}
	
    /**
     * Handles taps on a row outside its name text. Company and branch rows return code, manager
     * flag and short name. Category toggles the tapped row, while sound and range make it the only
     * checked row, then preview the sound or return the range as the name handler does.
     */
    AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView parent, View view, int position, long id) {
    		if (mModeSelect == SELECT_CORP || mModeSelect == SELECT_BRANCH) {
    			Intent i = new Intent();
    			i.putExtra("cid", mAdapter.getCId(position));
    			i.putExtra("b_admin", mAdapter.isAdmin(position));
    			i.putExtra("name", mAdapter.getCSName(position));
    			mContext.setResult(RESULT_OK, i);
    			finish();
    		}
    		else if (mModeSelect == SELECT_SORT) {
    			Intent i = new Intent();
    			i.putExtra("sort", mAdapter.getCId(position));
    			mContext.setResult(RESULT_OK, i);
    			finish();
    		}
			else if (mModeSelect == SELECT_CATEGORY || mModeSelect == SELECT_SOUND || mModeSelect == SELECT_RANGE) {
				// Only the check-mark modes react to a row click here
				if (mModeSelect == SELECT_CATEGORY) {
					mAdapter.arSrc.get(position).bAdmin = !mAdapter.arSrc.get(position).bAdmin;
				}
				else {
					int cnt = mAdapter.getCount();
					for (int idx = 0; idx < cnt; idx++) {
						if (idx == position) {
							mAdapter.arSrc.get(idx).bAdmin = true;
						}
						else {
							mAdapter.arSrc.get(idx).bAdmin = false;
						}
					}
				}
				mAdapter.notifyDataSetChanged();
				if (mModeSelect == SELECT_SOUND) {
					String soundValue = mAdapter.arSrc.get(position).CId;
					String s = mAdapter.arSrc.get(position).CSName;
					if (soundValue.equals("default")) {
						Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(),
																			RingtoneManager.TYPE_NOTIFICATION);
						Ringtone ring = RingtoneManager.getRingtone(getApplicationContext(), uri);
						ring.play();
					}
					else {
						String sPath = "android.resource://" + mContext.getPackageName() + "/raw/" + soundValue;
						Uri uri = Uri.parse(sPath);
						MediaPlayer mp = MediaPlayer.create(mContext, uri);
		                mp.start();
					}
					
	            	// Same save as the name handler: the chosen sound plus update_setting, with
	            	// the activity left open.
	            	SharedPreferences.Editor editor = mPref.edit();
	            	editor.putString(SettingNotification.PREF_SOUND, soundValue);
	            	editor.putBoolean("update_setting", true);
	            	editor.commit();
				}
				else if (mModeSelect == SELECT_RANGE) {
					Intent i = new Intent();
					i.putExtra("range", mAdapter.arSrc.get(position).CId);
					mContext.setResult(RESULT_OK, i);
					finish();
				}
				else if (mModeSelect == SELECT_REGION) {
					Intent i = new Intent();
					i.putExtra("region", mAdapter.getCId(position));
					mContext.setResult(RESULT_OK, i);
					finish();
				}
				else if (mModeSelect == SELECT_SEX) {
					Intent i = new Intent();
					i.putExtra("sex", mAdapter.getCId(position));
					mContext.setResult(RESULT_OK, i);
					finish();
				}
				else if (mModeSelect == SELECT_BLOOD) {
					Intent i = new Intent();
					i.putExtra("blood", mAdapter.getCId(position));
					mContext.setResult(RESULT_OK, i);
					finish();
				}
				else if (mModeSelect == SELECT_COUNTRY) {
					Intent i = new Intent();
					i.putExtra("country", mAdapter.getCId(position));
					mContext.setResult(RESULT_OK, i);
					finish();
				}
				else if (mModeSelect == SELECT_REPORT) {
					Intent i = new Intent();
					i.putExtra("report", mAdapter.getCId(position));
					mContext.setResult(RESULT_OK, i);
					finish();
				}
				else if (mModeSelect == SELECT_UNIT) {
					Intent i = new Intent();
					i.putExtra("unit", mAdapter.getCId(position));
					mContext.setResult(RESULT_OK, i);
					finish();
				}
				else if (mModeSelect == SELECT_EVALUATE) {
					Intent i = new Intent();
					i.putExtra("evaluate", mAdapter.getCId(position));
					mContext.setResult(RESULT_OK, i);
					finish();
				}
				else if (mModeSelect == SELECT_RESTRICT) {
					Intent i = new Intent();
					i.putExtra("restrict", mAdapter.getCId(position));
					mContext.setResult(RESULT_OK, i);
					finish();
				}
				else if (mModeSelect == PICKONE_SEX) {
					Intent i = new Intent();
					i.putExtra("sex", Integer.parseInt(mAdapter.getCId(position)));
					mContext.setResult(RESULT_OK, i);
					finish();
				}
				else if (mModeSelect == PICKONE_WITHIN) {
					Intent i = new Intent();
					i.putExtra("within", Integer.parseInt(mAdapter.getCId(position)));
					mContext.setResult(RESULT_OK, i);
					finish();
				}
			}
    	}
	};
}
