/*
 * Shows a grid of member profiles fetched from a server and lets the user narrow it by region,
 * age, wish text, name and gender preference. Every list request goes through readArticle, which
 * fills the shared mPostParam map and sends it on the one WNHttpPost. The answer arrives in
 * onReadArticleComplete, which builds Article rows into mArticle for ArticleAdapter and pages
 * further when the grid is scrolled to the bottom. Filter screens, the guest gender picker and the
 * rating popup report back through onActivityResult, which updates the filter fields and reloads.
 * The "near" range first takes a location fix through LocationManager; onLocationChanged then
 * issues the read.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JumpupCase3 extends Activity implements LocationListener, LocationSource {

	/**
	 * Sent as the "distance" parameter when the range is RANGE_NEAR; mDistance is reset to this
	 * value every time that range is chosen.
	 */
	private final String REQUEST_DISTANCE = "20000";
	
	// Sub activity mode
	private final int MODE_COMPANY_VIEW = 1;
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them.
	 */
	private final int MODE_MAIN_MENU = 2;
	private final int SELECT_WANT = 3;
	private final int SELECT_RANGE = 4;
	private final int SEEKING_TYPE = 7;
	private final int CALL_POPUP = 8;
	
	// Region range
	static final int RANGE_WORLD = 1;
	/**
	 * Sent as the numeric "region" parameter; only RANGE_NEAR adds distance and coordinates to the
	 * request.
	 */
	static final int RANGE_COUNTRY = 2;
	static final int RANGE_CITY = 3;
	static final int RANGE_NEAR = 4;
	// Read mode
	private final int MODE_NONE = 99;
	/**
	 * MODE_READ clears the list and asks for page 1, MODE_READ_REFRESH asks for page 1 and inserts
	 * rows at the top, and MODE_READ_MORE asks for the page after mCurrentPage and appends.
	 */
	private final int MODE_READ = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE = 2;
	/**
	 * Set by readArticle and read back in onReadArticleComplete, so the callback merges rows
	 * according to the mode of the latest request.
	 */
	private int mReadMode = MODE_NONE;
	private int mPostMode = MODE_NONE;

	// Sort type
	private final int SORT_LATEST = 1;
	private final int SORT_MEMBERS = 2;
	private final int SORT_POSTS = 3;
	private final int SORT_LIKES = 4;
	
	// Local variable
	private Activity mContext = null;
	private Thread mThread = null;
	/**
	 * Shared by readArticle, review5Star and both completion callbacks; each request resets them
	 * before connecting.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	private String mImgPath = null;
	private String mLatit = null;
	private String mLongit = null;
	private String mAddress = null;
	private String mLink = null;
	private String mAccessKey = null;
	private String mGID;
	private String mGName;
	private String mID;
	private View mHeader = null;
	private View mFooter = null;
	/**
	 * Reused for every request and cleared at the start of each one, so no parameter leaks from a
	 * previous query.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private ProgressDialog mProgDlg = null;
	private String mSelectedPostId = null;
	/**
	 * -1 means no row has been picked yet.
	 */
	private int mSelectedPostIdx = -1;
	private SharedPreferences mPref = null;
	static boolean bGpsOn = false;
	
	private int mCurrentCompany = 0;
	/**
	 * Last page number reported by the server; the next MODE_READ_MORE request asks for this plus
	 * one.
	 */
	private int mCurrentPage = 0;
	private int mSortType = SORT_MEMBERS;
	private double mLatitude = 0.0;
	private double mLongitude = 0.0;
	/**
	 * Stops the scroll listener from starting a second page load while one is pending; cleared in
	 * the callback's final UI step.
	 */
	private boolean mIsLoading = false;
	/**
	 * Taken from the server's "b_end" flag; once true, scrolling no longer requests more pages.
	 */
	private boolean mIsEnd = false;
	private OnLocationChangedListener mLocListener = null;
	private LocationManager mLocManager;

	// Local variable for registered users
	private String mCategory = null;
	/**
	 * An empty string means no wish filter, and no "wanna_do" parameter is sent.
	 */
	private String mWant = "";
	private boolean mIsMember = false;
	/**
	 * Guests send this as "tendency"; members send the stored "tendency" preference instead.
	 */
	private String mSexType = "M";
	private String mCountry = null;
	private String mCity = null;
	private String mDistance = REQUEST_DISTANCE;
	private Integer mRangeType = RANGE_WORLD;
	private String mRangeCountryName = null;
	/**
	 * Read from the "give_5star" preference for members; while it is false the rating popup may be
	 * offered.
	 */
	private boolean mIsGive5Star = true;
	private boolean mIsUpdateApp = false;
	private String mNewAppVer = "1.0.0";
	/**
	 * One-shot coordinates passed in the launching intent; the first MODE_READ sends them and then
	 * empties both strings.
	 */
	private String mLatitForWeb = "";
	private String mLongitForWeb = "";
	/**
	 * The guest's own gender, sent as "gender" only when the user is not a member.
	 */
	private String mMeSex = "M";
	/**
	 * Age bounds as text; an empty or null value means that bound is not sent.
	 */
	private String mStartAge = "";
	private String mEndAge = "";
	
	// UI Resources
	private boolean mIsVisibleBMenu = false;
	/**
	 * One third of the screen width, which is the width given to each grid image.
	 */
	private int mLCDWidth;
	private int mLCDHeight;
	/**
	 * Image size applied to every cell's ImageView in getView.
	 */
	private int mIVWidth;
	private int mIVHeight;
	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private GridView mGrdArticle;
	private LinearLayout mLaySearch;
	private LinearLayout mLayIcon;
	private Button mBtnMenu;
	private Button mBtnRefresh;
	private Button mBtnReset;
	private EditText etNameSearch;
	private ImageView ivNameSearch;
	private RelativeLayout mLayPost;
	
	
	// 검색창의 위치
	private ImageView mImgSearch;
	private TextView mTxtSearch;
	private ImageView mImgArrow;
	
	// Opens the seeking type screen for guests
	private Handler timerHandler = new Handler() {
		// Fires once, one second after a guest opens the screen, and opens MainSeeking for the
		// gender choice. The flag is set before the follow-up message sent 500 ms later, so that
		// message does nothing. Nothing here resets the flag, so the picker opens at most once per
		// activity instance.
		public void handleMessage(Message msg) {
			// 아직 보이는 중이 아닌가?
			if (mIsVisibleBMenu == false) {
				// 만약 세부 항목이 보이지 않고 있다면...
				Intent i = new Intent(mContext, MainSeeking.class);
				startActivityForResult(i, SEEKING_TYPE);
				mIsVisibleBMenu = true; // 메뉴가 보이는 중
				timerHandler.sendEmptyMessageDelayed(0, 500);
			}
		}
	};

	/**
	 * Pages the grid on scroll by loading the next page once scrolling stops at the last row.
	 */
	private AbsListView.OnScrollListener OnGridScroll = new AbsListView.OnScrollListener() {

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		// Only the idle state matters. For example, with 20 rows and the last visible position at
		// 19, the next page (mCurrentPage + 1) is requested.
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (mIsLoading == true) {
				return;
			}

			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				if (mIsEnd == false) {
					// A count of zero skips paging, so an empty grid never triggers
					// MODE_READ_MORE.
					int cnt = mAdapter.getCount();
					if (cnt > 0) {
						if (mGrdArticle.getLastVisiblePosition() >= cnt - 1) {
							mIsLoading = true;
							readArticle(MODE_READ_MORE);
						}
					}
				}
				break;
			}
		}
	};

	/**
	 * Parses the member list answer. Rows are added to mArticle through runOnUiThread, then a
	 * final UI step reports the outcome.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						// A fresh read clears rows again, in case any were added after readArticle
						// cleared the list.
						if (mReadMode == MODE_READ) {
							if (mAdapter.isEmpty() == false) {
								runOnUiThread(new Runnable() {
									public void run() {
										mArticle.clear();
										mAdapter.notifyDataSetChanged();
									}
								});
							}
						}
						
						// Read with getString and parsed again, so "mem_list" works whether it
						// arrives as embedded JSON text or as an array, because getString gives
						// the array's JSON text.
						JSONArray jArr = new JSONArray(json.getString("mem_list"));
						int nCnt = jArr.length();
						// Zero rows counts as a failure with err_no_list, and mCurrentPage and
						// mIsEnd keep their old values.
						if (nCnt >= 1) {
							for (int i = 0; i < nCnt; i++) {
								String sId = String.valueOf(jArr.getJSONObject(i).getInt("mem_id"));
								String sFName = jArr.getJSONObject(i).getString("first_name");
								// A JSON null reaches getString as the text "null", so that text
								// is mapped to an empty name; any other value is URL-decoded.
								if (!sFName.equals("null")) {
									sFName = URLDecoder.decode(sFName);
								} else {
									sFName = "";
								}
								String sLName = jArr.getJSONObject(i).getString("last_name");
								if (!sLName.equals("null")) {
									sLName = URLDecoder.decode(sLName);
								} else {
									sLName = "";
								}
								String sPhoto = jArr.getJSONObject(i).getString("image");
								if (!sPhoto.equals("null")) {
									// Decoded and then converted with size 100 before it is stored
									// as the cell's photo path.
									sPhoto = WNUtility.convertPicPath(URLDecoder.decode(sPhoto), 100);
								} else {
									sPhoto = "";
								}
								// A null birthday stays as the text "null" and is still passed to
								// getAge.
								String sBirthday = jArr.getJSONObject(i).getString("birthday");
								if (!sBirthday.equals("null")) {
									sBirthday = URLDecoder.decode(sBirthday);
								}
								String sAge = WNUtility.getAge(mContext, sBirthday);
								String sWant = jArr.getJSONObject(i).getString("wanna_do");
								if (!sWant.equals("null")) {
									sWant = URLDecoder.decode(sWant);
								} else {
									sWant = "";
								}
								// Dates are decoded and converted from GMT to local time only when
								// present; otherwise the text "null" is kept.
								String sRegDate = jArr.getJSONObject(i).getString("reg_date");
								if (!sRegDate.equals("null")) {
									sRegDate = URLDecoder.decode(sRegDate);
									sRegDate = WNUtility.getLocalFromGMT(mContext, sRegDate);
								}
								String sLastModify = jArr.getJSONObject(i).getString("last_modify");
								if (!sLastModify.equals("null")) {
									sLastModify = URLDecoder.decode(sLastModify);
									sLastModify = WNUtility.getLocalFromGMT(mContext, sLastModify);
								}
								if (!jArr.getJSONObject(i).isNull("geocode")) {
									JSONObject geo = jArr.getJSONObject(i).getJSONObject(
											"geocode");
									if (!geo.isNull("latit")) {
										String sLatit = geo.getString("latit");
									}
									if (!geo.isNull("longit")) {
										String sLongit = geo.getString("longit");
									}
								}
								mPref.getString("latit", "");
								mPref.getString("longit", "");
								// The distance text is left empty, so every cell's distance view
								// shows blank text.
								String sDist = "";

								final Article item = new Article(sId, sFName, sLName, sPhoto, 
										sBirthday, sAge, sWant, sDist, sRegDate,
										sLastModify);

								// A refresh inserts each row at index 0, so a page A, B, C ends up
								// at the top as C, B, A.
								if (mReadMode == MODE_READ_REFRESH) {
									runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(0, item);
										}
									});
								} else {
									runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(item);
										}
									});
								}
							}
							// Paging state is stored only after a non-empty page has been
							// processed.
							mCurrentPage = json.getInt("page");
							mIsEnd = json.getBoolean("b_end");
							mRet = true;
						} else {
							mRet = false;
							mErrMsg = getResources().getString(
									R.string.err_no_list);
						}

					} else {
						// A non-zero code keeps mRet false from readArticle and shows the server's
						// decoded message.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mRet = false;
				mErrMsg = result;
			}

			// Runs on every outcome. It clears the loading guard, closes the progress dialog,
			// refreshes the grid and shows a toast when the request failed.
			runOnUiThread(new Runnable() {
				public void run() {
					mIsLoading = false;
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					if (mRet == false) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg,
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};

	/**
	 * Handles the rating report. Success shows a thank-you dialog and failure shows a toast, with
	 * the same error fallback as the list callback.
	 */
	WNHttpPost.OnLoadCompleted onReview5StarComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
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
					if (mRet == false) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg,
								Toast.LENGTH_SHORT).show();
					} else {
						WNUtility.showConfirm1(mContext, getString(R.string.popup_5star_thanks),
								getString(R.string.global_confirm));
					}
				}
			});
		}
	};

	// Post menu
	private String mPostContent = "";
	
	// Member list and its adapter
	private ArrayList<Article> mArticle;
	private ArticleAdapter mAdapter;
	private WNHttpPost mHttpPost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jumpup_case_3_activity);
		mContext = this;
		// 데이터 로드 객체 준비
		mHttpPost = new WNHttpPost(this);
		// Optional launch extras: an update flag, a version for the update message, and one-shot
		// coordinates for the first read.
		Intent i = getIntent();
		if(i.hasExtra("app_update")) {
			mIsUpdateApp = i.getBooleanExtra("app_update", false);
		}
		if(i.hasExtra("app_version")) {
			mNewAppVer = i.getStringExtra("app_version"); 
		}
		if(i.hasExtra("latit")) {
			mLatitForWeb = i.getStringExtra("latit"); 
		}
		if(i.hasExtra("longit")) {
			mLongitForWeb = i.getStringExtra("longit"); 
		}
		mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(View.GONE);
		mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView)findViewById(R.id.title);
		mTxtTitle.setText(R.string.jumpup_str_select_someone);
		mBtnMenu = (Button)findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(View.GONE);
		mBtnRefresh = (Button)findViewById(R.id.btnRefresh);
		mBtnRefresh.setVisibility(View.VISIBLE);
		mBtnRefresh.setOnClickListener(onButtonClick);
		mLaySearch = (LinearLayout)findViewById(R.id.search_layout);
		mLaySearch.setOnClickListener(onButtonClick);
		mImgSearch = (ImageView)findViewById(R.id.imgSearch);
		mImgSearch.setOnClickListener(onButtonClick);
		mTxtSearch = (TextView)findViewById(R.id.txtSearch);
		mTxtSearch.setOnClickListener(onButtonClick);
		mImgArrow = (ImageView)findViewById(R.id.imgArrow);
		mImgArrow.setOnClickListener(onButtonClick);
		ivNameSearch = (ImageView)findViewById(R.id.ivNameSearch);
		ivNameSearch.setOnClickListener(onButtonClick);
		etNameSearch = (EditText)findViewById(R.id.etNameSearch);
		
		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(this, R.layout.main_list_cell, mArticle);
		mGrdArticle = (GridView) findViewById(R.id.grdNews);
		mGrdArticle.setAdapter(mAdapter);
		mGrdArticle.setOnItemClickListener(OnItemClick);
		mGrdArticle.setOnScrollListener(OnGridScroll);
		
		// 저장된 데이터 읽어오기
		mPref = getSharedPreferences("com.jalbelia.dailycouple", MODE_PRIVATE);
		// The stored key has the form "id,accesskey"; when one is present the user is treated as a
		// member.
		String sKey = WNUtility.getAccessKey(this);
		if(sKey != null) {
			String[] aUI = sKey.split(",");
			mID = aUI[0]; 
			mAccessKey = aUI[1];
			mIsMember = true;
		}	
		// 스클린 사이즈 계산
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// For example, a 1080 px wide screen gives a 360 px cell, an image height of 360*300/428 =
		// 252 px, and a width of 360 minus twice 30 dp in pixels.
		mLCDWidth = dm.widthPixels / 3;
		mLCDHeight = dm.heightPixels;
		mIVWidth = mLCDWidth - WNUtility.PixelFromDP(mContext, 30)*2;
		mIVHeight = (mLCDWidth * 300) / 428;
		
		// 그리드 준비
		mGrdArticle.setVisibility(View.VISIBLE);
		// 로딩 시작
		startProgressbar();
		// Guests get no list until they pick a gender in MainSeeking, which the timer opens.
		// Members read at once and may then see the rating popup or the update alert.
		if (mIsMember == false) {
			timerHandler.sendEmptyMessageDelayed(0, 1000);
		} else {
			mIsGive5Star = mPref.getBoolean("give_5star", false);
			
			boolean bGiveUp = mPref.getBoolean("giveup_5star", false);
			// 사용자 리뷰
			readArticle(MODE_READ);
			Long today = System.currentTimeMillis();
			// With no saved date the current time is used, so the popup's date check passes on
			// first use.
			Long nDate = mPref.getLong("signup_date", today);
			// The rating popup needs three things: the user has not given up, the saved date has
			// been reached, and no rating has been recorded yet. Otherwise only the update alert
			// can appear.
			if(bGiveUp == false && today >= nDate && mIsGive5Star == false) {
				// 리뷰 팝업창 띄우기
				Intent i1 = new Intent(mContext, CommonPopup.class);
				i1.putExtra("title", getString(R.string.popup_5star_title));
				i1.putExtra("guide", getString(R.string.popup_5star_guide));
				i1.putExtra("left", getString(R.string.popup_5star_left_btn));
				i1.putExtra("center", getString(R.string.popup_5star_center_btn));
				i1.putExtra("right", getString(R.string.popup_5star_right_btn));
				startActivityForResult(i1, CALL_POPUP);
			} else {
				if(mIsUpdateApp == true) {
					String msg = String.format(getString(R.string.global_app_update), mNewAppVer);
					showUpdateAlert(msg, false);
				}				
			}
		}		
	}

	/**
	 * A "self_finish" extra closes this screen when it is brought back with a new intent.
	 */
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		boolean bSelfFinish = intent.getBooleanExtra("self_finish", false);
		if(bSelfFinish == true) {
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag defaults to true, so the first resume reloads the member key. It is then
		// cleared, so later resumes skip the reload until the flag is set to true again.
		if (mPref.getBoolean("update_accesskey", true) == true) {
			String sKey = WNUtility.getAccessKey(this);
			if(sKey != null) {
				String[] aUI = sKey.split(",");
				mID = aUI[0]; 
				mAccessKey = aUI[1];
				mIsMember = true;
			}
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("update_accesskey", false);
			editor.commit();
		}
	}

	@Override
	protected void onStop() {
		// Leaving the screen closes the progress dialog and stops location updates so no fix
		// arrives while stopped.
		super.onStop();
		stopProgressbar();
		if (mLocManager != null) {
			mLocManager.removeUpdates(this);
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/* 게시판 리스트를 읽어들임. */
	private boolean readArticle(int nMode) {
		// Builds the request from the current filter fields and sends it. The rows are delivered
		// later to onReadArticleComplete, not through the return value.
		mReadMode = nMode;
		// The same WNHttpPost also serves review5Star, so the listener must be set again before
		// each connect.
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		
		// 게스트 사용자를 위해 본인 성별 정보를 입력
		if (mIsMember == false) {
			mPostParam.put("gender", mMeSex);
		}
		
		if (mReadMode == MODE_READ) {
			mPostParam.put("page", "1");
			// Clears the grid at once so the old list does not stay visible while the new one
			// loads.
			if (mAdapter.isEmpty() == false) {
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
			if(mLatitForWeb.length() > 0 && mLongitForWeb.length() > 0) {
				mPostParam.put("latit", mLatitForWeb);
				mPostParam.put("longit", mLongitForWeb);
				mLatitForWeb = "";
				mLongitForWeb = "";
			}
		} else if (mReadMode == MODE_READ_REFRESH) {
			mPostParam.put("page", "1");
		} else if (mReadMode == MODE_READ_MORE) {
			// Once the server has reported the end, the request goes out with no page parameter.
			if (mIsEnd == false) {
				mPostParam.put("page", String.valueOf(mCurrentPage + 1));
			}
		} else {
			mPostParam.put("page", "1");
		}
		
		// Members use the stored "tendency" preference, defaulting to "B"; guests use their
		// MainSeeking choice.
		if (mIsMember == true) {
			String tendency = mPref.getString("tendency", "B");
			mPostParam.put("tendency", tendency);
		} else {
			mPostParam.put("tendency", mSexType);
		}
		mPostParam.put("region", mRangeType + "");
		// Distance and coordinates are sent only for the near range, and a coordinate equal to 0.0
		// is treated as unknown and left out.
		if (mRangeType == RANGE_NEAR) {
			if (mDistance != null)
				mPostParam.put("distance", mDistance);
			// 게스트 사용자를 위해 Latitude/longitude 정보 추가
			if(mLatitude != 0.0) {
				mPostParam.put("latit", mLatitude + "");
			}
			if(mLongitude != 0.0) {
				mPostParam.put("longit", mLongitude + "");
			}
		}
		if (mWant.length() > 0) {
			mPostParam.put("wanna_do", mWant);
		}
		// A country chosen in MainSearch wins; otherwise the stored "s_range_country_name"
		// preference is sent, which may be empty.
		if(mRangeCountryName != null && mRangeCountryName.length() > 0) {
			mPostParam.put("country_name", mRangeCountryName);
		} else {
			mPostParam.put("country_name", mPref.getString("s_range_country_name", ""));
		}
		if(mStartAge != null && mStartAge.length() > 0) {
			mPostParam.put("age_min", mStartAge);
		}
		if(mEndAge != null && mEndAge.length() > 0) {
			mPostParam.put("age_max", mEndAge);
		}
		// Whatever is typed in the name box filters every read, not only reads started by the name
		// search button.
		if (etNameSearch.getText().length() > 0) {
			mPostParam.put("name", etNameSearch.getText().toString());
		}
		
		mHttpPost.connect(mID, mAccessKey,
				"https://api.service.example/jump/seeking", mPostParam);
		return mRet;
	}
	
	/**
	 * Stops listening for location fixes; it is called when the progress dialog is cancelled.
	 */
	public void stopGpsUpdate() {
		if (mLocManager != null) {
			mLocManager.removeUpdates(this);
		}
	}

	/**
	 * Reports that the user went to rate the app; the answer goes to onReview5StarComplete.
	 */
	private boolean review5Star() {
		mHttpPost.setOnLoadCompleteListener(onReview5StarComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey,
				"https://api.service.example/user/setting/fivestar", mPostParam);
		return mRet;
	}


	/**
	 * Offers the store page or cancel. When exit is true, either button also closes this screen.
	 */
	private void showUpdateAlert(String str, final boolean exit) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(str);
		dlg.setNeutralButton(getString(R.string.global_update),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
						marketLaunch.setData(Uri
								.parse("market://details?id=com.jalbelia.dailycouple"));
						startActivity(marketLaunch);
						if (exit)
							finish();
					}
				});
		dlg.setNegativeButton(getString(R.string.global_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (exit)
							finish();
					}
				});
		dlg.show();
	}

	/**
	 * Keeps at most one dialog open. Cancelling it stops GPS, interrupts mThread if it is running
	 * and clears the field so the next call creates a new dialog.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null,
					getString(R.string.global_wait), true, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							stopGpsUpdate();
							if (mThread != null && mThread.isAlive()) {
								mThread.interrupt();
							}
							mProgDlg = null;
						}
					});
		}
	}

	/**
	 * Safe to call repeatedly; it only acts while a dialog is open.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	/**
	 * The adapter that backs the member GridView.
	 */
	class ArticleAdapter extends BaseAdapter {

		/**
		 * One downloader per adapter fetches each cell's photo into its ImageView.
		 */
		private final WNImageDownloader imageLoader = new WNImageDownloader();
		Context mainContext; // Context that Inflates the layout
		LayoutInflater Inflater;
		/**
		 * The same list object as mArticle, so changes to mArticle show once notifyDataSetChanged
		 * runs.
		 */
		ArrayList<Article> arSrc; // Data according to position
		int layout;
		
		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}
		
		/**
		 * Returns the member id of the row, which onItemClick passes on.
		 */
		public String getId(int pos) {
			return arSrc.get(pos).Id;
		}

		/**
		 * Reads mArticle directly, which holds the same rows as arSrc.
		 */
		public Object getItem(int position) {
			return mArticle.get(position);	
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Recycles cell views. The holder caches only the image view, so the text views are looked
		 * up on every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// check if the view already exists if so, no need to inflate and
			// findViewById again!
			if (convertView == null) {
				// Inflate the custom row layout from your XML.
				convertView = Inflater.inflate(layout, parent, false);

				// create a new "Holder" with subviews
				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.imgIcon);
				// Limits and layout size come from the screen size computed in onCreate.
				holder.img.setMaxWidth(mIVWidth);
				holder.img.setMaxHeight(mIVHeight);
				holder.img.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
				holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				// hang onto this holder for future recyclage
				convertView.setTag(holder);
			} else {
				// skip all the expensive inflation/findViewById and just get
				// the holder you already made
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Get the post photo url
			holder.img.setTag(position);
			// An empty or "null" path clears the bitmap so a recycled cell does not keep the
			// previous member's photo.
			String sPic = arSrc.get(position).Photo;
			if (sPic.length() < 1 || sPic.equals("null")) {
				holder.img.setImageBitmap(null);
			} else {
				imageLoader.download(sPic, holder.img);
			}
			
			// Name
			TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
			txtName.setText(WNUtility.makeFullName(arSrc.get(position).FName, arSrc.get(position).LName));
			TextView txtAge = (TextView) convertView.findViewById(R.id.txtAge);
			txtAge.setText(arSrc.get(position).Age);
			
			// want to do
			String sWant = arSrc.get(position).Want;
			TextView txtWant = (TextView) convertView.findViewById(R.id.txtWant);
			txtWant.setText(sWant);
			txtWant.setTag(position);
			
			// 거리
			String sDist = arSrc.get(position).Distance;
			TextView txtDistance = (TextView)convertView.findViewById(R.id.txtDistance);
			txtDistance.setVisibility(View.VISIBLE);
			txtDistance.setText(sDist);
			return convertView;
		}
	}

	/**
	 * Holds the image view so a recycled cell skips the lookup and sizing.
	 */
	static class ViewHolder {
		ImageView img;
	}

	/**
	 * One member row as built from the server list; all fields are display text.
	 */
	class Article {
		String Id;
		String FName;
		String LName;
		String Photo;
		String Birthday;
		String Age;
		String Want;
		String Distance;
		String RegDate;
		String LastModify;
		
		Article(String sId, String sFName, String sLName, String sPhoto, String sBirthday, String sAge, 
				String sWant, String sDist, String sRegDate, String sLastModify) {
			Id = sId;
			FName = sFName;
			LName = sLName;
			Photo = sPhoto;
			Birthday = sBirthday;
			Age = sAge;
			Want = sWant;
			Distance = sDist;
			RegDate = sRegDate;
			LastModify = sLastModify;
		}
	}
	
	/*
	 * GridView의 클릭 이벤트
	 */
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {

		// A position equal to the row count loads the next page. Any other position opens
		// JumpUpSelectSpot with that member's id and full name.
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			// 전체 갯수보다 크다면 더 가져오기
			if (position == mAdapter.getCount()) {
				startProgressbar();
				readArticle(MODE_READ_MORE);
			} else {
				Intent intent = new Intent(mContext, JumpUpSelectSpot.class);
				mSelectedPostId = mAdapter.getId(position);
				mSelectedPostIdx = position;
				intent.putExtra("fid", mArticle.get(position).Id);
				intent.putExtra("nick", WNUtility.makeFullName(mArticle.get(position).FName, mArticle.get(position).LName));
				startActivity(intent);
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The loop acts as a guard: results for MODE_MAIN_MENU or SELECT_WANT, or any RESULT_OK,
		// go on to the switch. Anything else, for example a cancelled SELECT_RANGE, only closes
		// the progress dialog and keeps the filters.
		super.onActivityResult(requestCode, resultCode, data);
		SharedPreferences.Editor editor = mPref.edit();
		// After completing sub activity, do following
		do {
			if (requestCode == MODE_MAIN_MENU || requestCode == SELECT_WANT
					|| resultCode == RESULT_OK)
				break;
			stopProgressbar();
			return;
		} while (true);
		
		switch (requestCode) {
		case MODE_MAIN_MENU:
			if (resultCode == RESULT_OK) {
				if (data.getBooleanExtra("b_logout", false) == true) {
					// 로그 아웃 후 로그인 화면으로..!
					Intent intent = new Intent(mContext, Login.class);
					startActivity(intent);
					finish();
				}
			}
			break;
			
		case SELECT_WANT:
			if(resultCode == RESULT_OK) {
				mWant = data.getStringExtra("want");
				// 해야하는 일 업데이트
				startProgressbar();
				readArticle(MODE_READ);
			}
			break;
			
		case SELECT_RANGE:
			// A missing range falls back to RANGE_WORLD; the country and age bounds are replaced
			// even when the extras are absent.
			mRangeType = data.getIntExtra("range", RANGE_WORLD);
			mRangeCountryName = data.getStringExtra("s_range_country_name");
			mStartAge = data.getStringExtra("s_age");
			mEndAge = data.getStringExtra("e_age");
			
			startProgressbar();
			// For the near range the read is not issued here; loadGps either fails and closes the
			// progress dialog, or issues the read from onLocationChanged.
			if (mRangeType == RANGE_NEAR) {
				mDistance = REQUEST_DISTANCE;
				loadGps();
			} else {
				readArticle(MODE_READ);
			}
			break;

		case SEEKING_TYPE:
			if (resultCode == RESULT_OK) {
				mMeSex = data.getStringExtra("me");
				mSexType = data.getStringExtra("seek");
				startProgressbar();
				readArticle(MODE_READ);
			}
			break;
		
		case CALL_POPUP:
			if(resultCode == RESULT_OK) {
				// A missing button value is treated as 2, the "later" choice.
				int result = data.getIntExtra("button", 2);
				switch(result) {
				case 1: 	// 좋아요! 응원해야지!!
				{
					Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
					marketLaunch.setData(Uri
							.parse("market://details?id=com.jalbelia.dailycouple"));
					startActivity(marketLaunch);
					startProgressbar();
					review5Star();		
				}
				break;
				case 2:		// 다음 주에 다시 보기
					// Pushes the popup date 7 days ahead: 1000*60*60*24*7 = 604,800,000 ms, which
					// still fits in an int.
					editor.putLong("signup_date", System.currentTimeMillis()+(1000*60*60*24*7));
					editor.commit();
					break;
				case 3:		// 다시 보지 않기
					editor.putBoolean("giveup_5star", true);
					editor.commit();
					break;
				}			
			}			
			break;
		}
	}


	/**
	 * Looks for "gps" in the allowed location providers. If it is absent, shows a dialog that
	 * opens location settings and returns false.
	 */
	private boolean chkGpsService() {
		String gps = android.provider.Settings.Secure.getString(
				getContentResolver(),
				android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		if (gps.indexOf("gps", 0) < 0) {

			// GPS OFF 일때 Dialog 표시
			AlertDialog.Builder gsDialog = new AlertDialog.Builder(this);
			gsDialog.setTitle(getString(R.string.global_notify));
			gsDialog.setMessage(getString(R.string.map_goto_gps_menu));
			gsDialog.setPositiveButton(getString(R.string.global_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							startActivity(intent);
						}
					}).create().show();
			return false;
		} 
		return true; // GPS가 ON일때
	}

	/**
	 * Asks for wish text of up to 500 characters over three lines. Non-empty text becomes mWant
	 * and reloads the list, and either button closes the screen when exit is true. The method
	 * always returns null.
	 */
	private String inputWant(final boolean exit) {
		String sLink = null;
		final View layout = getLayoutInflater().inflate(
				R.layout.dialog_editor, null, false);
		EditText edtLink = (EditText) layout.findViewById(R.id.edtInput);
		if (mLink != null) {
			edtLink.setText(mLink);
		}
		edtLink.setMaxLines(3);
		edtLink.setSingleLine(false);
		edtLink.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
		AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
		dlg.setTitle(getString(R.string.main_wanna_do));
		dlg.setView(layout);
		dlg.setNeutralButton(getString(R.string.global_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						EditText edtLink = (EditText) layout
								.findViewById(R.id.edtInput);
						String what = edtLink.getText().toString().trim();
						if (what.length() < 1) {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.err_no_input),
									Toast.LENGTH_SHORT).show();
						} else {
							mWant = what;
							startProgressbar();
							readArticle(MODE_READ);
						}
						dialog.dismiss();
						if (exit == true)
							finish();
					}
				});
		dlg.setNegativeButton(getString(R.string.global_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (exit == true)
							finish();
					}
				});
		dlg.show();
		return sLink;
	}


	/**
	 * Picks an enabled provider for coarse, low-power fixes. With no provider it shows an error,
	 * closes the progress dialog and returns false. Otherwise it uses a last known fix right away,
	 * from that provider or the network provider, or asks for updates every 1000 ms or 5 m.
	 */
	public boolean loadGps() {
		boolean ret = true;
		mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(true);
		String strProvider = mLocManager.getBestProvider(criteria, true);
		if (strProvider == null) {
			// if no available providers are enabled, use COARSE ACCURACY
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			strProvider = mLocManager.getBestProvider(criteria, true);
		}
		if (strProvider == null) {
			String msg = getString(R.string.err_invalid_location);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG)
					.show();
			ret = false;
			mLocManager.removeUpdates(this);
			stopProgressbar();
		} else {
			Location location = mLocManager.getLastKnownLocation(strProvider);
			if (location == null) {
				location = mLocManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location != null) {
				onLocationChanged(location);
			} else {
				mLocManager.requestLocationUpdates(strProvider, 1000, 5, this);
			}
		}
		return ret;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Passes the fix on to a map listener registered through activate.
		if (mLocListener != null) {
			mLocListener.onLocationChanged(location);
			LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
		}
		
		double latit = location.getLatitude();
		double longit = location.getLongitude();
		// Saves the fix in preferences as text under "latit" and "longit".
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString("latit", latit + "");
		editor.putString("longit", longit + "");
		editor.commit();
		WNUtility.log("Latit : " + latit + ", Longit : " + longit);

		LatLng pos = new LatLng(latit, longit);
		// Only one fix is needed, so updates stop before the near-range read is sent.
		mLocManager.removeUpdates(this);
		mLatitude = pos.latitude;
		mLongitude = pos.longitude;
		readArticle(MODE_READ);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Stores the map's listener so later fixes are passed on to it; deactivate clears it.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		mLocListener = listener;
	}

	@Override
	public void deactivate() {
		mLocListener = null;
	}

	/**
	 * Hides the keyboard using the window token of the given view.
	 */
	protected void hideSoftKeyboard(View view) {
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Edit Text을 인자로 넘기며, 키보드 숨김.
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/*
	 * Clicked event listener
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		// The four search views open MainSearch with the current filters, and its result comes
		// back as SELECT_RANGE.
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.search_layout:
			case R.id.imgSearch:
			case R.id.txtSearch:
			case R.id.imgArrow:
			{
				Intent intent = new Intent(mContext, MainSearch.class);
				intent.putExtra("range", mRangeType);
				intent.putExtra("s_range_country_name", mRangeCountryName);
				intent.putExtra("s_age", mStartAge);
				intent.putExtra("e_age", mEndAge);
				startActivityForResult(intent, SELECT_RANGE);
				overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
			}
			break;
			
			case R.id.btnMenu:
			{
				Intent intent = new Intent(mContext, MainMenu.class);
				intent.putExtra("class_name", WNUtility.getTopClassName(mContext));
				startActivityForResult(intent, MODE_MAIN_MENU);
			}
			break;
			
			case R.id.btnRefresh:
			{
				// Resets wish, range and age filters and reloads; the country name and the name
				// box keep their values.
				mWant = "";
				mRangeType = RANGE_WORLD;
				mStartAge = "";
				mEndAge = "";
				startProgressbar();
				readArticle(MODE_READ);
			}
			break;
			
			// Hides the keyboard first so the reloaded grid is not covered.
			case R.id.ivNameSearch:
				hideSoftKeyboard(v);
				startProgressbar();
				readArticle(MODE_READ);
				break;
			}
		}
	};

	// Post menu view (copy or share)
	private void displayPostMenu() {
		// Offers copy, share and cancel; onPostMenuClick maps them to indexes 0, 1 and the default
		// case.
		String[] dialog_follow = { getString(R.string.global_copy),
				getString(R.string.global_send_to_another_app),
				getString(R.string.global_cancel) };
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				JumpupCase3.this).setTitle(getString(R.string.global_menu_title));

		dialog.setItems(dialog_follow, onPostMenuClick);
		dialog.show();
	}

	/**
	 * Copies or shares mPostContent as plain text; any other choice only closes the dialog.
	 */
	private DialogInterface.OnClickListener onPostMenuClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				// Copy
				ClipboardManager cboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				cboard.setText(mPostContent);
				Toast.makeText(getApplicationContext(),
						getString(R.string.global_clipboard_copy_done),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// 다른 앱으로 전송하기
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, mPostContent);
				startActivity(Intent.createChooser(intent,
						getString(R.string.global_share)));
				break;
			default:
				// Cancel
				break;
			}
			dialog.dismiss();
		}
	};

}
