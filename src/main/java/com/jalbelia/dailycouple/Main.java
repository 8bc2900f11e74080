/*
 * Runs the main screen: it fetches a page of member profiles from the server, shows them in a
 * grid, and lets the user filter, page through and open them. readArticle builds the shared
 * mPostParam map from the filter fields and sends it through the shared WNHttpPost.
 * onReadArticleComplete parses the JSON into Article objects, adds them to mArticle on the UI
 * thread for ArticleAdapter to draw, and then chains readGM, whose result opens one popup per
 * entry. Each request method installs its own completion listener and resets mRet and mErrMsg
 * before connecting, and the UI-thread step of the callback reads them. Filter changes come back
 * through onActivityResult; the near range first asks for a location through loadGps, and
 * onLocationChanged starts the reload.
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
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.facebook.AppEventsLogger;
import com.facebook.Settings;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;
import com.jalbelia.dailycouple.helper.DiskFileCache;
import com.jalbelia.dailycouple.helper.StringUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity implements LocationListener, LocationSource{
	/**
	 * Range codes sent as the "region" parameter; RANGE_NEAR also sends distance and coordinates,
	 * and picking it in the search screen goes through loadGps before any read.
	 */
	static final int RANGE_WORLD   = 1;
	static final int RANGE_COUNTRY = 2;
	static final int RANGE_CITY    = 3;
	static final int RANGE_NEAR    = 4;
	
	static boolean bGpsOn = false;
	
	/**
	 * Disk-backed image loader the adapter uses to fill each cell's photo.
	 */
	private DiskFileCache imageLoader;
	
	private ArticleAdapter mAdapter;
	private GridView mGrdArticle;
	private LinearLayout mLaySearch;
	private LinearLayout mLaySelect;
	private LinearLayout mLayLogo;
	private LinearLayout mLayIcon;
	private LinearLayout mLayTitle;
	private RelativeLayout mLayPost;
	private TextView mTxtTitle;
	private TextView mTxtSearch;
	private Button mBtnWrite; 
	private Button mBtnChoose; 
	private Button mBtnWannaDo;
	private Button mBtnMenu;
	private Button mBtnRefresh;
	private ArrayList<Article> mArticle;
	private ImageView mImgSearch;
	private ImageView mImgArrow;
	private ImageView mImgBMenu;
	private LocationManager mLocManager;
	
	/**
	 * Set in onCreate to one third of the screen width, not the full width, and used as the column
	 * width for the cell image size.
	 */
	private int mLCDWidth;
	private int mLCDHeight;
	/**
	 * Cell image size computed in onCreate from mLCDWidth; see the worked example there.
	 */
	private int mIVWidth;
	private int mIVHeight;
	
	
	/**
	 * Distance value sent with RANGE_NEAR; copied back into mDistance each time the near range is
	 * chosen.
	 */
	private final String REQUEST_DISTANCE = "20000";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they are
	 * unrelated to the MODE_READ values below, even where the numbers coincide.
	 */
	private final int MODE_COMPANY_VIEW = 1;
	private final int MODE_MAIN_MENU = 2;
	private final int SELECT_WANT = 3;
	private final int SELECT_RANGE = 4;
	private final int SEEKING_TYPE = 7;
	private final int CALL_POPUP = 8;
	private final int MODE_NONE = 99;
	/**
	 * Read modes: MODE_READ clears the grid and loads page 1, MODE_READ_REFRESH loads page 1 and
	 * inserts at the top, MODE_READ_MORE asks for the page after mCurrentPage and appends.
	 */
	private final int MODE_READ = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE = 2;
	
	/**
	 * Mode of the request in flight, read by onReadArticleComplete to decide between clearing,
	 * prepending and appending.
	 */
	private int mReadMode = MODE_NONE;
	private int mPostMode = MODE_NONE;
	
	
	private final int SORT_LATEST	 = 1;
	private final int SORT_MEMBERS	 = 2;
	private final int SORT_POSTS	 = 3;
	private final int SORT_LIKES	 = 4;
	

	private Activity mContext = null;
	/**
	 * Interrupted when the user cancels the progress dialog, but only if it is set and still
	 * alive.
	 */
	private Thread mThread = null;
	/**
	 * Shared result flag: each request method sets it to false, its callback sets it to true on
	 * success, and the UI-thread step decides between success and error toast from it.
	 */
	private boolean mRet = false;
	private boolean mNeedFillProfile = false;
	/**
	 * Error text for the toast; null after a reset, filled from the server's "msg" or the raw
	 * failure text, and replaced by a generic string if still null.
	 */
	private String mErrMsg;
	private WNHttpPost mHttpPost;
	
	private String mImgPath = null;
	private String mLatit = null;
	private String mLongit = null;
	private String mAddress = null;
	private String mLink = null;
	private String mID;
	private String mAccessKey = null;
	private String mGID;
	private String mGName;

	private View mHeader = null;
	private View mFooter = null;
	/**
	 * One parameter map reused by every request and cleared before each build, so keys from one
	 * request type never carry into another.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private ProgressDialog mProgDlg = null;
	/**
	 * Member ids from the last guaranteed-matching response; cleared and refilled on each
	 * successful readGM result.
	 */
	private ArrayList GmArray = new ArrayList();
	
	/**
	 * Id and position of the last tapped grid cell, recorded in OnItemClick.
	 */
	private String mSelectedPostId = null;
	private int mSelectedPostIdx = -1;
	
	private SharedPreferences mPref = null;
	private int		mCurrentCompany	= 0;
	/**
	 * Last page number the server reported; MODE_READ_MORE asks for this plus one.
	 */
	private int		mCurrentPage	= 0;
	private int		mSortType		= SORT_MEMBERS;
	private double  mLatitude 		= 0.0;
    private double  mLongitude 		= 0.0;
	/**
	 * True while a scroll-triggered page load is pending; cleared in the read callback's UI step
	 * so the next idle scroll can page again.
	 */
	private boolean mIsLoading	= false;
	/**
	 * Server's "b_end" flag; once true, idle scrolling stops asking for more pages.
	 */
	private boolean mIsEnd 		= false;
	/**
	 * Listener a map registers through activate; each location fix is forwarded to it.
	 */
	private OnLocationChangedListener mLocListener = null;
	private String  mCategory 		= null;
	private String  mWant = "";
	private boolean mIsMember		= false;
	/**
	 * Guest's chosen seek type from MainSeeking, sent as "tendency" when not a member.
	 */
	private String  mSexType 		= "M";
	private String  mCountry 		= null;
	private String  mCity    		= null;
	private String  mGmId 			= null;
	private String  mDistance = REQUEST_DISTANCE;
	/**
	 * Starts at RANGE_COUNTRY and is overwritten by the saved "range_seeking" preference in
	 * onCreate if present.
	 */
	private Integer mRangeType = RANGE_COUNTRY;
	private String  mRangeCountryName 		= null;
	private boolean mIsGive5Star     		= true;
	private boolean mIsUpdateApp	 		= false;
	private String  mNewAppVer		 		= "1.0.0";
	/**
	 * One-shot coordinates passed in through the launching intent; the first MODE_READ sends them
	 * and then empties both strings.
	 */
	private String	mLatitForWeb			= "";
	private String	mLongitForWeb			= "";
	/**
	 * Guest's own gender from MainSeeking, sent as "gender" only for guests.
	 */
	private String	mMeSex					= "M";
	private String	mStartAge				= "";
	private String	mEndAge					= "";
	/**
	 * Drives the two-step timerHandler: false until the seeking screen has been launched.
	 */
	private boolean	mIsVisibleBMenu			= false;
	
	
	Handler mHandler;  // 뒤로 버튼을 짧은 시간 안에 2번 누를 경우 종료를 위한 handler
	
	// 비회원일 때 성별 선택 화면을 띄운 뒤 하단 메뉴 버튼을 표시한다.
	private Handler timerHandler = new Handler() {
        // Runs twice for guests: the first message, sent 1000 ms after onCreate, opens
        // MainSeeking, sets the flag and schedules a second message 500 ms later, and that second
        // run only makes the bottom-menu icon visible.
        public void handleMessage(Message msg) {
                                        
                if(!mIsVisibleBMenu)
                {
                	Intent i = new Intent(mContext, MainSeeking.class);
                	startActivityForResult(i, SEEKING_TYPE);
                	mIsVisibleBMenu = true;
                	
                	timerHandler.sendEmptyMessageDelayed(0, 500);
            	}
                else
                	mImgBMenu.setVisibility(View.VISIBLE);
        }
	}; 	
	
	/**
	 * Loads the next page only when scrolling comes to rest, no load is pending, the server has
	 * not reported the end and the last visible cell is the last item; with 30 items, a last
	 * visible position of 29 triggers readArticle(MODE_READ_MORE).
	 */
	private AbsListView.OnScrollListener OnGridScroll = new AbsListView.OnScrollListener(){
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(!mIsLoading)
			{
				switch(scrollState)
				{
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						if(!mIsEnd)
						{
							final int cnt = mAdapter.getCount();
							if( cnt > 0)
							{
								if(mGrdArticle.getLastVisiblePosition() >= cnt - 1){
									// Set before sending so that further idle events are ignored
									// until the callback clears it.
									mIsLoading = true;
									readArticle(MODE_READ_MORE);
								}
							}
						}
						break;
	
					// Fling and touch-scroll states are ignored; paging happens only at rest.
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						break;
	
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						break;
				}
			}
		}

		// Empty; paging is driven by scroll state changes only.
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};	
	

	/**
	 * Handles the readGM response: code 0 means success, and "msg_list" holds entries whose "user"
	 * object gives a mem_id; those ids fill GmArray, and on the UI thread one
	 * GuaranteedMatchingPopup is started per entry with the id as "fid".
	 */
	WNHttpPost.OnLoadCompleted onReadGMComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, final String result) {
			// Stays 0 on failure or a parse error, so the UI loop below starts no popup.
			int list_cnt = 0;

			if( bSuccess )
			{
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if( nCode == 0 )
					{
						mRet = true;
						// getString returns the array as JSON text, and new JSONArray parses it
						// back into an array.
						JSONArray jArr   = new JSONArray(json.getString("msg_list"));
						list_cnt = jArr.length();
						
						GmArray.clear();
						
						for(int i = 0 ; i < list_cnt ; i++)
						{
							String sGmId   = jArr.getJSONObject(i).getString("gm_id");
							// With org.json, a JSON null read through getString comes back as the
							// text "null", so only other values are URL-decoded.
							if (!sGmId.equals("null"))
								sGmId = URLDecoder.decode(sGmId);
							
							JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
							
								String sId   = jRUser.getString("mem_id");
								if (!sId.equals("null"))
									sId = URLDecoder.decode(sId);
							
							GmArray.add(jRUser.getString("mem_id"));
						}
								
					}
					else
						mErrMsg = URLDecoder.decode(json.getString("msg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
				mErrMsg = result;
			
			// Copied into a final local so the runnable can capture it.
			final int list_count = list_cnt;
			
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					
					if( mRet )
					{ 						
						for(int i = 0; i < list_count ; i++) {
						
							Intent intent = new Intent(mContext, GuaranteedMatchingPopup.class);
							intent.putExtra("fid", (String)GmArray.get(i));
							
							startActivity(intent);			
						}
					}
				}
			});
		}
	};

	

	/**
	 * Handles the readArticle response: code 0 with a non-empty "mem_list" fills the grid and
	 * updates the page and end markers, while an empty list or any failure leads to an error
	 * toast. Every path ends in the UI-thread block that clears mIsLoading and chains readGM.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, final String result) {
			if( bSuccess )
			{
				try {
					JSONObject json = new JSONObject(result);
					if( json.getInt("code") == 0 )
					{
						// When true, the UI step opens the Profile screen after the list is shown.
						mNeedFillProfile = json.getBoolean("need_fill_profile");
						
						// For a fresh read, the clear is posted to the UI thread before the item
						// adds below are posted; the main thread runs posted runnables in order,
						// so old rows are gone before new ones arrive.
						if( mReadMode == MODE_READ )
						{
							if( !mAdapter.isEmpty() )
							{
								runOnUiThread(new Runnable() {
									public void run() {
										mArticle.clear();
										mAdapter.notifyDataSetChanged();
									}
								});
							}
						}
						
						// "mem_list" is read as text and parsed again, like "msg_list" in the
						// matching callback.
						JSONArray jArr = new JSONArray(json.getString("mem_list"));
						int nCnt = jArr.length();
						// An empty page counts as failure with the err_no_list message, and
						// mCurrentPage and mIsEnd stay unchanged.
						if( nCnt >= 1 )
						{
							for(int i = 0 ; i < nCnt; i++)
							{
								// 1 Arraylist에 들어가야함 데이터.
								// 사용자ID, 내가하고싶은일, 이미지, 성, 이름, 생년월일, 나이, 디스턴스
								
								String sId   = String.valueOf(jArr.getJSONObject(i).getInt("mem_id"));
								String sFName = jArr.getJSONObject(i).getString("first_name");
								// Missing names arrive as the text "null" and become empty
								// strings, so the full name shows no literal "null".
								if (!sFName.equals("null"))
									sFName = URLDecoder.decode(sFName);
								else
									sFName = "";
								
								String sLName = jArr.getJSONObject(i).getString("last_name");
								if (!sLName.equals("null"))
									sLName = URLDecoder.decode(sLName);
								else
									sLName = "";

								String sPhoto = jArr.getJSONObject(i).getString("image");
								if (!sPhoto.equals("null"))
								{
									// The photo path is decoded and then converted through
									// WNUtility.convertPicPath with size 100; the adapter later
									// passes it through StringUtil.fromSizeImage with 140.
									sPhoto = URLDecoder.decode(sPhoto);
									sPhoto = WNUtility.convertPicPath(sPhoto, 100);
								}
								else
									sPhoto = "";
								
								// A missing birthday stays as the text "null" and is passed to
								// getAge as is.
								String sBirthday = jArr.getJSONObject(i).getString("birthday");
								if (!sBirthday.equals("null"))
									sBirthday = URLDecoder.decode(sBirthday);
								
								String sAge = WNUtility.getAge(mContext, sBirthday);
								
								String sWant = jArr.getJSONObject(i).getString("wanna_do");
								if (!sWant.equals("null"))
									sWant = URLDecoder.decode(sWant);
								else
									sWant = "";								
	
								// Dates are decoded and converted from GMT to local time only when
								// present; otherwise they keep the text "null".
								String sRegDate = jArr.getJSONObject(i).getString("reg_date");
								if (!sRegDate.equals("null"))
								{
									sRegDate = URLDecoder.decode(sRegDate);
									sRegDate = WNUtility.getLocalFromGMT(mContext, sRegDate);
								}
								
								
								String sLastModify = jArr.getJSONObject(i).getString("last_modify");
								if (!sLastModify.equals("null"))
								{
									sLastModify = URLDecoder.decode(sLastModify);
									sLastModify = WNUtility.getLocalFromGMT(mContext, sLastModify);
								}
								
								if(!jArr.getJSONObject(i).isNull("geocode"))
								{
									JSONObject geo = jArr.getJSONObject(i).getJSONObject("geocode");
									
									if(!geo.isNull("latit"))
										geo.getString("latit");
									
									if(!geo.isNull("longit"))
										geo.getString("longit");
								}
								
								mPref.getString("latit", "");
								mPref.getString("longit", "");
								
								// Distance is empty for every item built here, so the adapter's
								// distance label shows blank text.
								String sDist = "";
								
								// mArticle backs the adapter, so it is changed only on the UI
								// thread. Refresh mode inserts each item at index 0, so a page of
								// A, B, C ends up as C, B, A at the top.
								Article item = new Article(sId,sFName,sLName,sPhoto,sBirthday,sAge,sWant,sDist, sRegDate, sLastModify);
								if( mReadMode == MODE_READ_REFRESH )
								{
									runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(0, item);
										}
									});
								}
								else
								{
									runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(item);
										}
									});
								}
							}
							
							// The page number and end flag from the server drive the next
							// MODE_READ_MORE request and the scroll guard.
							mCurrentPage = json.getInt("page");
							mIsEnd = json.getBoolean("b_end");
							
							mRet = true;	
							
							
						}
						else
						{
							// An empty list is reported as an error even though the request itself
							// succeeded.
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
					}
					else
						mErrMsg = URLDecoder.decode(json.getString("msg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				mRet = false;
				mErrMsg = result;
			}
			
			// This UI step runs on every path: it clears mIsLoading, hides the progress dialog,
			// refreshes the grid, shows a toast on failure, opens Profile if flagged and then
			// calls readGM. readGM installs a new listener and resets mRet, so it comes after mRet
			// has been read here.
			runOnUiThread(new Runnable() {
				public void run() {
					mIsLoading 	= false;
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					
					if( !mRet )
					{
						if( mErrMsg == null )
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				
					if (mNeedFillProfile == true) {
						Intent intent = new Intent(mContext,Profile.class);
						startActivity(intent);
					}
					
					readGM();
					
				}
			});
		}
	};	
	
	/**
	 * Handles the five-star report: success shows a thank-you dialog, and failure shows the server
	 * message or a generic error.
	 */
	WNHttpPost.OnLoadCompleted onReview5StarComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, final String result) {
			if( bSuccess )
			{
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if( nCode == 0 )
					{
						mRet = true;
					}
					else
						mErrMsg = URLDecoder.decode(json.getString("msg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
				mErrMsg = result;
			
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if( !mRet )
					{
						if( mErrMsg == null )
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						WNUtility.showConfirm1(mContext, getString(R.string.popup_5star_thanks), getString(R.string.global_confirm));
					}
				}
			});
		}
	};
	
	/**
	 * Text the post menu copies to the clipboard or sends to another app.
	 */
	private String mPostContent = "";
	/**
	 * Single click listener for the header and bottom views, dispatching on view id.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch( v.getId() )
			{
			case R.id.imgBMenu:
						{
							Intent intent = new Intent(mContext, BottomMenu.class);
							startActivity(intent);
						}
						break;
				
				
						
			// All four parts of the search bar open MainSearch with the current range, country and
			// age filters; the result returns as SELECT_RANGE, and the screen slides in from the
			// top.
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
						
			// Passes the top activity's class name to the menu; the MODE_MAIN_MENU result handles
			// logout.
			case R.id.btnMenu:
						{
							Intent intent = new Intent(mContext, MainMenu.class);
							String sClass = WNUtility.getTopClassName(mContext);
							intent.putExtra("class_name", sClass);
							startActivityForResult(intent, MODE_MAIN_MENU);
						}
						break;
						
			case R.id.btnRefresh:
						// Refresh clears the want and age filters but keeps range and country,
						// then reloads page 1.
						mWant = "";
						mStartAge = "";
						mEndAge = "";
						
						startProgressbar();
						readArticle(MODE_READ);
						break;
						
			case R.id.btnWhat:
						{
							// Shows the write/choose picker in place of the button; both picker
							// buttons hide it again.
							mBtnWannaDo.setVisibility(View.GONE);
							mLaySelect.setVisibility(View.VISIBLE);
						}
						break;
			case R.id.btnWrite:
						{
							mBtnWannaDo.setVisibility(View.VISIBLE);
							mLaySelect.setVisibility(View.GONE);
							// Opens a free-text dialog; confirming non-empty text sets mWant and
							// reloads.
							inputWant(false);
						}
						break;
			case R.id.btnChoose:
						{
							mBtnWannaDo.setVisibility(View.VISIBLE);
							mLaySelect.setVisibility(View.GONE);
							Intent intent = new Intent(mContext, MainChoose.class);
							// The picked value returns through SELECT_WANT and triggers a fresh
							// read.
							startActivityForResult(intent, SELECT_WANT);
						}
						break;
			}
		}
	};
	
	/**
	 * A position equal to the item count means the cell past the last article, which loads the
	 * next page with a spinner; any other position opens ProfileView with that member's id as
	 * "fid" and the full name as "nick".
	 */
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 하단 프로그래스바 코드
			if( position == mAdapter.getCount() )
			{
				startProgressbar();
				readArticle(MODE_READ_MORE);
			}
			else
			{
				Intent intent = new Intent(mContext, ProfileView.class);
				mSelectedPostId = mAdapter.getId(position);
				mSelectedPostIdx = position;
				intent.putExtra("fid", mArticle.get(position).Id);
				intent.putExtra("nick", WNUtility.makeFullName(mArticle.get(position).FName, mArticle.get(position).LName));

				startActivity(intent);
			}
		}
	};
	
	/**
	 * Indices follow the item order in displayPostMenu: 0 copies, 1 shares through a chooser, and
	 * 2 (cancel) falls through; the dialog is dismissed in every case.
	 */
	private DialogInterface.OnClickListener onPostMenuClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch( which )
			{
			// 복사
			case 0: 	{
						    // Uses the older text ClipboardManager, which holds plain text through
						    // setText.
						    android.text.ClipboardManager cboard = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
						    cboard.setText(mPostContent);
							Toast.makeText(getApplicationContext(), getString(R.string.global_clipboard_copy_done), Toast.LENGTH_SHORT).show();
						}
						break;
			case 1: 	{
							// 다른 앱으로 보내기
							Intent intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, mPostContent);
						
							startActivity(Intent.createChooser(intent, getString(R.string.global_share)));
						}
						break;
			}
			
			dialog.dismiss();
		}
	};	
	
	/**
	 * Reads launch extras, binds views and listeners, restores the saved range and membership,
	 * sizes grid cells and shows the progress dialog. Members then load the list at once, while
	 * guests wait for the seeking screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		mContext = this;
		mHttpPost = new WNHttpPost(this);
		
		Intent i = getIntent();
		// The update flag and version feed the update alert; "latit" and "longit" are coordinates
		// used once by the first read.
		if( i.hasExtra("app_update") )
			mIsUpdateApp = i.getBooleanExtra("app_update", false);
		if( i.hasExtra("app_version") ) 
			mNewAppVer = i.getStringExtra("app_version");
		if( i.hasExtra("latit") )
			mLatitForWeb = i.getStringExtra("latit");
		if( i.hasExtra("longit") )
			mLongitForWeb = i.getStringExtra("longit");

		mLayLogo	 = (LinearLayout) findViewById(R.id.logo_layout);
		
		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.GONE);
		mTxtTitle 	 = (TextView) findViewById(R.id.title);
		
		mBtnMenu    = (Button) findViewById(R.id.btnMenu);
		mBtnMenu.setOnClickListener(onButtonClick);
		
		mBtnRefresh    = (Button) findViewById(R.id.btnRefresh);
		mBtnRefresh.setVisibility(View.VISIBLE);
		mBtnRefresh.setOnClickListener(onButtonClick);
		
		mLaySearch 	 = (LinearLayout) findViewById(R.id.search_layout);
		mLaySearch.setOnClickListener(onButtonClick);
		mImgSearch = (ImageView) findViewById(R.id.imgSearch);
		mImgSearch.setOnClickListener(onButtonClick);
		mTxtSearch = (TextView) findViewById(R.id.txtSearch);
		mTxtSearch.setOnClickListener(onButtonClick);
		mImgArrow = (ImageView) findViewById(R.id.imgArrow);
		mImgArrow.setOnClickListener(onButtonClick);
		
		mBtnWannaDo = (Button) findViewById(R.id.btnWhat);
		mBtnWannaDo.setOnClickListener(onButtonClick);
		
		mLaySelect  = (LinearLayout) findViewById(R.id.select_layout);
		mBtnWrite  = (Button) findViewById(R.id.btnWrite);
		mBtnWrite.setOnClickListener(onButtonClick);
		mBtnChoose = (Button) findViewById(R.id.btnChoose);
		mBtnChoose.setOnClickListener(onButtonClick);
		
		mImgBMenu = (ImageView) findViewById(R.id.imgBMenu);
		mImgBMenu.setOnClickListener(onButtonClick);
		
		mArticle = new ArrayList<Article>();
		mAdapter     = new ArticleAdapter(this, R.layout.main_list_cell, mArticle);
		mGrdArticle  = (GridView) findViewById(R.id.grdNews);
		mGrdArticle.setAdapter(mAdapter);
		mGrdArticle.setOnItemClickListener(OnItemClick);
		mGrdArticle.setOnScrollListener(OnGridScroll);
				
		// Preferences shared with the rest of the app; "range_seeking" restores the last range,
		// defaulting to 2 (country).
		mPref = getSharedPreferences("com.jalbelia.dailycouple", 0);
		
		// 범위 값 초기화...
		if( mPref.contains("range_seeking") )
			mRangeType = mPref.getInt("range_seeking", 2);

		// The access key is stored as "id,key"; splitting on the comma gives the member id and key
		// and marks the user as a member, while a null key leaves the user a guest.
		String sKey = WNUtility.getAccessKey(this);
		if( sKey != null )
		{
			String[] aUI = sKey.split(",");
			mID 		= aUI[0];
			mAccessKey	= aUI[1];
			
			mIsMember	= true;
		}
	
		imageLoader = new DiskFileCache (this);
		
		
		DisplayMetrics 	dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		mLCDWidth = dm.widthPixels/3; 	
		mLCDHeight = dm.heightPixels;
		
		int nSpace = WNUtility.PixelFromDP(mContext, 30);
		mIVWidth = mLCDWidth - (nSpace * 2);
		// With a 1080 px wide screen, mLCDWidth is 360; if 30 dp is 90 px, the image is 360 − 180
		// = 180 px wide and 360 × 300 / 428 = 252 px high (integer division).
		mIVHeight = (mLCDWidth * 300) / 428;
		
		mGrdArticle.setVisibility(View.VISIBLE);
				
		// Shown for both branches; for guests it stays up until the seeking result reloads the
		// list or a cancelled result hides it in onActivityResult.
		startProgressbar();
		
		// 범위, 년령, 지향 정보 읽어오기
		if( !mIsMember )
		{
			// Guests get no read here; the first read follows the SEEKING_TYPE result.
			timerHandler.sendEmptyMessageDelayed(0, 1000);
			mImgBMenu.setVisibility(View.GONE);
		}
		else
		{
			mIsGive5Star = mPref.getBoolean("give_5star", false);		
			boolean bGiveUp = mPref.getBoolean("giveup_5star", false);
			
			readArticle(MODE_READ);
			
			mImgBMenu.setVisibility(View.VISIBLE);
			
			Long today 	= System.currentTimeMillis();
			Long nDate	= mPref.getLong("signup_date", today);
			
			// The rating prompt needs no give-up, no earlier rating and more than 86,400,000 ms
			// (one day) since "signup_date". A missing date defaults to now and never qualifies,
			// and the update alert is shown only when this prompt is not.
			if( !bGiveUp && (today - nDate) > (1000 * 60 * 60 * 24) && !mIsGive5Star )
			{
				Intent i1 = new Intent(mContext, CommonPopup.class);
				i1.putExtra("title", getString(R.string.popup_5star_title));
				i1.putExtra("guide", getString(R.string.popup_5star_guide));
				i1.putExtra("left", getString(R.string.popup_5star_left_btn));
				i1.putExtra("center", getString(R.string.popup_5star_center_btn));
				i1.putExtra("right", getString(R.string.popup_5star_right_btn));
				startActivityForResult(i1, CALL_POPUP);
			}
			else if (mIsUpdateApp) 
			{
				String msg = String.format(getString(R.string.global_app_update), mNewAppVer);
				showUpdateAlert(msg, false);
			}
		}

	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
				
		// Another screen can bring this activity back with "self_finish" set to close it.
		boolean bSelfFinish = intent.getBooleanExtra("self_finish", false);				
		if(bSelfFinish)
		{
			finish();
		}	
	}	
	
	/**
	 * Activates app-event logging on every resume. The access key is reloaded only while
	 * "update_accesskey" is true (default true), and the flag is then cleared so later resumes
	 * skip the reload.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		/////////////////
		// 페이스북
		///////////////
		Settings.setShouldAutoPublishInstall(true);
		Settings.setAppVersion(WNUtility.getAppVersion(getApplicationContext()));
		AppEventsLogger.activateApp(getApplicationContext(), getString(R.string.app_id_facebook));
		
		if( mPref.getBoolean("update_accesskey", true) )
		{
			String sKey = WNUtility.getAccessKey(this);
			if( sKey != null )
			{
				String[] aUI = sKey.split(",");
				mID 		= aUI[0];
				mAccessKey	= aUI[1];
				mIsMember	= true;
			}
			
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("update_accesskey", false);
			editor.commit();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Hides the progress dialog and stops location updates so no fix arrives while the screen
		// is stopped.
		stopProgressbar();
		if( mLocManager != null )
			mLocManager.removeUpdates(this);
	}

	/**
	 * Asks the server for guaranteed-matching requests using only the credentials; the result is
	 * handled in onReadGMComplete.
	 */
	private boolean readGM()
	{
		mHttpPost.setOnLoadCompleteListener(onReadGMComplete);
		mRet = false;
		mErrMsg = null;

		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, "https://api.app-server.example/gm/main_requested", mPostParam);

		return mRet;
	}

	/**
	 * Builds the seeking request from the current filters and the mode, then sends it; results are
	 * handled in onReadArticleComplete.
	 */
	private boolean readArticle(int nMode)
	{
		mReadMode = nMode;		
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		mRet = false;
		mErrMsg = null;

		mPostParam.clear();
		// "region" is always sent; "gender" only for guests, whose own gender comes from
		// MainSeeking.
		mPostParam.put("region", mRangeType + "");

		if( !mIsMember )
			mPostParam.put("gender", mMeSex);
		

		if( mReadMode == MODE_READ )
		{
			mPostParam.put("page", "1");
			
			// Clearing before sending empties the grid at once instead of waiting for the
			// response.
			if( !mAdapter.isEmpty() )
			{
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
			
			// Intent coordinates are used only once: after this read both strings are empty, so
			// later fresh reads leave them out.
			if( mLatitForWeb.length() > 0 && mLongitForWeb.length() > 0 )
			{
				mPostParam.put("latit", mLatitForWeb);
				mPostParam.put("longit", mLongitForWeb);
				
				mLatitForWeb = "";
				mLongitForWeb = "";
			}
		}
		else if( mReadMode == MODE_READ_REFRESH )
			mPostParam.put("page", "1");
		else if( mReadMode == MODE_READ_MORE )
		{
			// Asks for the page after the last one received, so mCurrentPage 3 requests "4"; once
			// mIsEnd is set, no page key is added.
			if( !mIsEnd )
			mPostParam.put("page", (mCurrentPage + 1) + "");
		}
		else
			mPostParam.put("page", "1");
		
		if( mIsMember )
		{
			// Members send their saved "tendency" (default "B"); guests send the seek choice
			// (default "M").
			String tendency = mPref.getString("tendency", "B");
			mPostParam.put("tendency", tendency);
		}
		else
			mPostParam.put("tendency", mSexType);
		
		
		// Near range sends distance and coordinates, leaving out a coordinate that is still 0.0,
		// as it is before any fix.
		if( mRangeType == RANGE_NEAR )
		{
			
			if( mDistance != null )
				mPostParam.put("distance", mDistance);
			
			if( mLatitude != 0 )
				mPostParam.put("latit", mLatitude + "");
			
			if( mLongitude != 0 )
				mPostParam.put("longit", mLongitude + ""); 
		}
		
		
		
		if( mWant.length() > 0 )
			mPostParam.put("wanna_do", mWant);
		
		// Country comes from the search result, otherwise from the saved "s_range_country_name",
		// otherwise an empty string; "country_name" is sent on every request.
		if( mRangeCountryName != null && mRangeCountryName.length() > 0 )
			mPostParam.put("country_name", mRangeCountryName);
		else
		{
			SharedPreferences pref = mPref;
			mPostParam.put("country_name", pref.getString("s_range_country_name", ""));
		}
		
		// Age bounds are optional and sent only when non-empty.
		if( mStartAge != null && mStartAge.length() > 0 )
			mPostParam.put("age_min", mStartAge);
		
		if( mEndAge != null && mEndAge.length() > 0 )
			mPostParam.put("age_max", mEndAge);

		
		mHttpPost.connect(mID, mAccessKey, "https://api.app-server.example/user/seeking", mPostParam);

		return mRet;
	}

	
	/**
	 * Called when the progress dialog is cancelled, so a pending location request stops with it.
	 */
	public void stopGpsUpdate()
	{
		if( mLocManager != null )
		    mLocManager.removeUpdates(this);
	}
	
	/**
	 * Reports to the server that the user chose to rate the app; onReview5StarComplete shows the
	 * outcome.
	 */
	private boolean review5Star()
	{
		mHttpPost.setOnLoadCompleteListener(onReview5StarComplete);
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		
		mHttpPost.connect(mID, mAccessKey, "https://api.app-server.example/user/setting/fivestar", mPostParam);
		
		return mRet;
	}	
	
	
	// 업데이트 경고창
	private void showUpdateAlert(String message, boolean exit)
	{
		// The update button opens the store listing; when exit is true, both buttons also finish
		// this activity, and onCreate passes false.
		final boolean bExit = exit;
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		dlg.setNeutralButton(getString(R.string.global_update), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);      
				marketLaunch.setData(Uri.parse("market://details?id=com.jalbelia.dailycouple"));
				startActivity(marketLaunch);
				
				if( bExit ) {
					finish();
				}
			}
		});
		
		dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				if( bExit ) {
					finish();
				}
			}
		});
		
		dlg.show();
	}	
	
	/**
	*****************************************************************************
	 * 공통 프로그레스
	 *****************************************************************************
	 */
	public void startProgressbar()
	{
		// Keeps at most one dialog. Cancelling it stops GPS updates, interrupts mThread if it is
		// alive and clears the reference, so the next call creates a fresh dialog.
		if( mProgDlg == null )
		    {
		        mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
			            stopGpsUpdate();
		                if( mThread != null && mThread.isAlive() )
                            mThread.interrupt();
		                    mProgDlg = null;
		            }
		        });
		    }		
	}
	
	public void stopProgressbar()
	{
		// Does nothing when no dialog is showing, so callbacks can call it on every path.
		if( mProgDlg != null )
	    {
	        mProgDlg.dismiss();
	        mProgDlg = null;
	    }
	}

	/**
	 * The item order here fixes the indices onPostMenuClick switches on.
	 */
	private void displayPostMenu()
	{
		AlertDialog.Builder		dialog;
	
		String[] dialog_follow =
		{
				getString(R.string.global_copy)
			  , getString(R.string.global_send_to_another_app)
			  , getString(R.string.global_cancel)
		};        
		
		dialog  = new AlertDialog.Builder(this).
                        setTitle(getString(R.string.global_menu_title));
            
		dialog.setItems(dialog_follow, onPostMenuClick);
		dialog.show();	
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("main.onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
		
		super.onActivityResult(requestCode, resultCode, data);	

		SharedPreferences.Editor editor = mPref.edit();
		// Results enter the switch for the main menu and want requests, or when resultCode is -1
		// (RESULT_OK); any other cancelled result only hides the progress dialog.
		if( (requestCode == MODE_MAIN_MENU || requestCode == SELECT_WANT || resultCode == -1) )
		{
			switch( requestCode )
			{
			// 로그아웃 처리
			case MODE_MAIN_MENU:
					if( resultCode == RESULT_OK )
					{
						// Logout opens the login screen and finishes this one.
						if( data.getBooleanExtra("b_logout", false) )
						{
							Intent intent = new Intent(mContext, Login.class);
							startActivity(intent);
							finish();
						}
					}
					break;
					
			// 내가 원하는 것 
			case SELECT_WANT:
					if( resultCode == RESULT_OK )
					{
						mWant = data.getStringExtra("want");
						startProgressbar();
						readArticle(MODE_READ);
					}
					break;
					
			// 상세 옵션
			case SELECT_RANGE:
					{
						// Progress starts before the branch; for the near range it stays up until
						// onLocationChanged reloads or loadGps finds no provider.
						startProgressbar();
						
						if( resultCode == RESULT_OK )
						{
							// A missing "range" extra falls back to 1 (world).
							mRangeType = data.getIntExtra("range", 1);
							mRangeCountryName = data.getStringExtra("s_range_country_name");
							mStartAge	= data.getStringExtra("s_age");
							mEndAge		= data.getStringExtra("e_age");
							
							// The near range needs a location first, and onLocationChanged
							// performs the read; other ranges read at once.
							if( mRangeType == RANGE_NEAR )
							{
								mDistance = REQUEST_DISTANCE;
								loadGps();
							}
							else
							{
								readArticle(MODE_READ);
							}
						}
						else
						{
							if( mPref.contains("range_seeking") )
								mRangeType = mPref.getInt("range_seeking", 1);
						}
					}
					break;
			
			case SEEKING_TYPE:
					if( resultCode == RESULT_OK )
					{
						// Stores the guest's own gender and seek type, then loads the list for the
						// first time.
						mMeSex	= data.getStringExtra("me");
						mSexType = data.getStringExtra("seek");
						startProgressbar();
						readArticle(MODE_READ);
					}
					break;
					
			case CALL_POPUP:
					if( resultCode == RESULT_OK )
					{
						// Popup buttons: 1 opens the store listing and reports the rating, 2
						// postpones, 3 never asks again; a missing extra counts as 2.
						int result = data.getIntExtra("button", 2);
						switch( result )
						{
						case 1:
									{
										// 5성 입력을 하겠다.
										Intent marketLaunch = new Intent(Intent.ACTION_VIEW);      
										marketLaunch.setData(Uri.parse("market://details?id=com.jalbelia.dailycouple"));
										startActivity(marketLaunch);
										startProgressbar();
										review5Star();
									}
									break;
									
						case 2:		// 아니오
									// Moves "signup_date" seven days ahead (604,800,000 ms, which
									// fits in an int), so with the one-day check in onCreate the
									// prompt can return about eight days later.
									editor.putLong("signup_date", (long)(System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 7)));
									editor.commit();
									break;
									
						case 3:		// 하지말기
									editor.putBoolean("giveup_5star", true);
									editor.commit();
									break;
						}
					}
					break;
			}
		}
		else
		{
			stopProgressbar();
		}
	}	
	
	/**
	 * GPS서비스가 켜져있는지 확인 한다.
	 * 
	 * @return boolean
	 */
	private boolean chkGpsService() {
		// Reads the allowed-providers setting; without "gps" in it, a dialog offers the location
		// settings and the method returns false.
		String gs = android.provider.Settings.Secure.getString(getContentResolver(),
				android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		if (gs.indexOf("gps", 0) < 0) {
			AlertDialog.Builder gsDialog = new AlertDialog.Builder(this);
			gsDialog.setTitle(getString(R.string.global_notify));
			gsDialog.setMessage(getString(R.string.map_goto_gps_menu));
			gsDialog.setPositiveButton(getString(R.string.global_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
									"android.settings.LOCATION_SOURCE_SETTINGS");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							startActivity(intent);
						}
					}).create().show();
			return false;
		} 
		else {
			return true;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Two presses within 1500 ms exit: the first sets mIsFinish and shows a toast, and a
		// delayed runnable clears it again.
		if (mIsFinish)
			finish();
		else {
			mIsFinish = true;
			Toast.makeText(this, getString(R.string.global_app_exit_msg), 1000)
			.show();
			// 1500 밀리세컨드(milliseconds) 안에 한번 더 누르면 종료시킨다.
			mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mIsFinish = false;
				}
			}, 1500);

		}

	}
	
	/**
	 * True only during the window after the first back press.
	 */
	private boolean mIsFinish = false;
	
	/*****************************************************************************
	 * 내가 원하는 것.
	 *****************************************************************************/
	private String inputWant(boolean exit)
	{
		// Shows a text dialog limited to 500 characters over up to three lines, prefilled from
		// mLink. The method returns null; confirmed input reaches the list through mWant instead.
		final boolean bExit = exit;
		String sLink = null;
		
		LayoutInflater layInflater = getLayoutInflater();
		View layout = layInflater.inflate(R.layout.dialog_editor, null, false);
		EditText edtLink = (EditText) layout.findViewById(R.id.edtInput);
		if( mLink != null )
			edtLink.setText(mLink);
		
		edtLink.setMaxLines(3);
		edtLink.setSingleLine(false);
		edtLink.setFilters(new InputFilter[] {new InputFilter.LengthFilter(500)});
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
		
		dlg.setTitle(getString(R.string.main_wanna_do));
		dlg.setView(layout);
		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText edtLink = (EditText) layout.findViewById(R.id.edtInput);
				String what= edtLink.getText().toString().trim();
				
				// Blank or whitespace-only input shows a toast and leaves the filter unchanged;
				// the dialog closes either way.
				if( what.length() < 1 )
				{
					Toast.makeText(getApplicationContext(), getString(R.string.err_no_input), Toast.LENGTH_SHORT).show();
				}
				else
				{
					mWant = what;
					startProgressbar();
					readArticle(MODE_READ);
				}
				
				dialog.dismiss();
				
				if( bExit ) {
					finish();
				}
			}
		});
		
		dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				if( bExit ) {
					finish();
				}
			}
		});
		
		dlg.show();
		
		return sLink;
	}
	
	/**
	 * Picks the best enabled provider for coarse, low-power accuracy, starts updates on it and
	 * returns true; with no provider it shows a toast, hides progress and returns false. The first
	 * fix arrives in onLocationChanged.
	 */
	public boolean loadGps()
	{
		boolean ret = true;
        mLocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);

        String provider = mLocManager.getBestProvider(criteria, true);
        if (provider == null) {
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			provider = mLocManager.getBestProvider(criteria, true);
        }
        
        if (provider == null) {
            String msg = getString(R.string.err_invalid_location);
            Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        	ret = false;
        	mLocManager.removeUpdates(this);
        	stopProgressbar();
        }
		else {
			Location location = mLocManager.getLastKnownLocation(provider);

			if (location == null) {
				location = mLocManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			// Updates at most every 1000 ms and after 5 m of movement; onLocationChanged removes
			// them after the first fix.
			mLocManager.requestLocationUpdates(provider, 1000, 5, this);
		}
		return ret;	
	}

	// 현재 위치를 받아 저장한 뒤 목록을 다시 읽는다.
	public void onLocationChanged(Location location) {
		// Forwards the fix to a map listener registered through activate, if any.
		if( mLocListener != null )
		{
			mLocListener.onLocationChanged(location);
			
			LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
		}
		
		double latit = location.getLatitude();
		double longit = location.getLongitude();

		SharedPreferences.Editor editor = mPref.edit();
		
		
		  // Saves the fix as strings under "latit" and "longit" in the shared preferences.
		  editor.putString("latit",  latit + "");
	      editor.putString("longit", longit + ""); 
	      editor.commit();		

		WNUtility.log("Latit : " + latit + ", Longit : " + longit);
		
		LatLng pos = new LatLng( latit, longit);
		
		// Updates stop after one fix, so each choice of the near range leads to a single reload
		// with these coordinates.
		mLocManager.removeUpdates(this);		
		mLatitude = pos.latitude;
		mLongitude = pos.longitude;
		readArticle(MODE_READ);
		
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}	
	
	/**
	 * LocationSource contract: the map registers its listener here and clears it in deactivate.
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
	 * Display strings for one grid cell: missing names, photo and want are empty, while a missing
	 * birthday or date keeps the text "null".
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
		
		Article(String sId, String sFName, String sLName, String sPhoto, 
				String sBirthday, String sAge, String sWant, String sDist, String sRegDate, String sLastModify)
		{
			Id   	  = sId;
			FName 	  = sFName;
			LName 	  = sLName;
			Photo 	  = sPhoto;
			Birthday  = sBirthday;
			Age  	  = sAge;
			Want	  = sWant;
			Distance  = sDist;
			RegDate	= sRegDate;
			LastModify = sLastModify;
		}
	}	


	/*************************************************************************************
	 * 게시물 
	 **************************************************************************************/
	class ArticleAdapter extends BaseAdapter {
		/**
		 * arSrc is the same list object as mArticle, so changes made by the callbacks appear after
		 * notifyDataSetChanged.
		 */
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;
		
		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext=context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc=aarSrc;
			layout=alayout;
		}
		
		public int getCount() {
			return arSrc.size();
		}
		
		/**
		 * Returns the member id at a position; OnItemClick uses it.
		 */
		public String getId(int pos) {
			return arSrc.get(pos).Id;
		}
		
		public Object getItem(int position) {
			return mArticle.get(position);
		}
		
		/**
		 * The position doubles as the item id.
		 */
		public long getItemId(int position) {
			return position;
		}
 
		/**
		 * Reuses recycled cells through ViewHolder, which caches only the image; the text views
		 * are looked up on each call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if( convertView == null ) {
				convertView = Inflater.inflate(layout, parent, false);
				
				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.imgIcon);
				
				// Fixes the image to the size computed in onCreate and center-crops it.
				holder.img.setMaxWidth(mIVWidth);
				holder.img.setMaxHeight(mIVHeight);
								
				holder.img.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth,mIVHeight));				
				holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);				
				convertView.setTag(holder);
			} 
			else 
				holder = (ViewHolder) convertView.getTag();
			
			holder.img.setTag(position);
			
			String sPic = arSrc.get(position).Photo;
			// An empty or "null" photo clears the image, so a recycled cell does not keep the
			// previous member's picture.
			if( sPic.length() >= 1 && !sPic.equals("null") )
				imageLoader.download(StringUtil.fromSizeImage(sPic, 140), holder.img);
			else 
				holder.img.setImageBitmap(null);
		
			TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
			txtName.setText(WNUtility.makeFullName(arSrc.get(position).FName, arSrc.get(position).LName));
			
			
			
			TextView txtAge = (TextView) convertView.findViewById(R.id.txtAge);
			
			txtAge.setText(arSrc.get(position).Age);			
						
			String sWant = arSrc.get(position).Want;
			
			TextView txtWant = (TextView) convertView.findViewById(R.id.txtWant);
			txtWant.setText(sWant);			
			txtWant.setTag(position);			
			
			
			String sDist = arSrc.get(position).Distance;			
			
			TextView txtDistance = (TextView) convertView.findViewById(R.id.txtDistance);
			// The distance label is shown for every cell with Article.Distance as its text.
			txtDistance.setVisibility(View.VISIBLE);
			txtDistance.setText(sDist);

			
			return convertView;
		}
	}
	
	/**
	 * Holds the cell's image view so recycled cells skip that lookup.
	 */
	static class ViewHolder {
		ImageView img;
	}
}
