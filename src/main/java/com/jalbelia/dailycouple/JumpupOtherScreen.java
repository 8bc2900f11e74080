/*
 * Shows a grid of member cards fetched for the member id passed in the launching intent, and keeps
 * that grid filled as the user scrolls. readArticle posts to the display endpoint through the
 * shared mHttpPost, and onReadArticleComplete parses the reply into Article objects in mArticle,
 * the list ArticleAdapter draws from. Requests share mPostParam, mRet, mErrMsg and mReadMode, and
 * each request installs its own completion listener, so a request and its callback must not
 * overlap with another. Results from search, seeking, menu and rating screens come back through
 * onActivityResult and usually start a new read. A location fix can also start a new read.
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

/**
 * Implements LocationListener to receive platform location fixes, and LocationSource so a map can
 * attach a listener through activate and deactivate.
 */
public class JumpupOtherScreen extends Activity implements LocationListener, LocationSource{
	/**
	 * Range filters sent to and received from MainSearch; only RANGE_NEAR makes onActivityResult
	 * fetch a location before reloading.
	 */
	static final int RANGE_WORLD 	= 1;
	static final int RANGE_COUNTRY	= 2;
	static final int RANGE_CITY		= 3;
	static final int RANGE_NEAR		= 4;

	/**
	 * Copied into mDistance each time the near range is chosen.
	 */
	private final String REQUEST_DISTANCE	= "20000";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; a code with
	 * no case there falls to the default branch.
	 */
	private final int MODE_COMPANY_VIEW 		= 1;
	private final int MODE_MAIN_MENU			= 2;
	private final int SELECT_WANT				= 3;
	private final int SELECT_RANGE				= 4;
	private final int SEEKING_TYPE				= 7;
	private final int CALL_POPUP				= 8;
	
	/**
	 * Read modes: MODE_READ replaces the list, MODE_READ_REFRESH prepends new items and
	 * MODE_READ_MORE appends them.
	 */
	private final int MODE_NONE = 99;
	private final int MODE_READ	= 0;
	private final int MODE_READ_REFRESH	= 1;
	private final int MODE_READ_MORE = 2;
	/**
	 * Set by readArticle and read later by the completion callback, so a reply is handled with the
	 * mode of the most recent request.
	 */
	private int mReadMode = MODE_NONE;
	private int mPostMode = MODE_NONE;
	
	private final int SORT_LATEST	= 1;
	private final int SORT_MEMBERS	= 2;
	private final int SORT_POSTS	= 3;
	private final int SORT_LIKES	= 4;
	
	private Activity mContext = null;
	private Thread mThread = null;
	/**
	 * Cleared before every request, set by the completion callback, and read by the UI runnable
	 * that decides whether to show an error toast.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	private String mImgPath = null;
	private String mLatit = null;
	private String mLongit = null;
	private String mAddress = null;
	private String mLink = null;
	private String mAccessKey = null;
	private View mHeader = null;
	private View mFooter = null;
	/**
	 * One map reused for every request, which is why each request method clears it before filling
	 * it.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private ArticleAdapter mAdapter;
	/**
	 * The same list object is handed to ArticleAdapter, so changes here are what the grid shows;
	 * the callback changes it only inside runOnUiThread.
	 */
	private ArrayList<Article> mArticle;
	private int mMem_id;
	private String mID;
	private String mGID;
	private String mGName;
	private String mFirst_name = "";
	private ProgressDialog mProgDlg = null;
	private String mSelectedPostId = null;
	private int mSelectedPostIdx = -1;
	private SharedPreferences mPref = null;
	private int mCurrentCompany = 0;
	private int mCurrentPage	= 0;
	private int mSortType		= SORT_MEMBERS;
	private double mLatitude	= 0;
	private double mLongitude	= 0;
	/**
	 * Blocks scroll-triggered paging while a page request is in flight; set just before
	 * MODE_READ_MORE and cleared in the callback's UI runnable.
	 */
	private boolean mIsLoading	= false;
	/**
	 * Taken from the reply's b_end flag; once true, scrolling to the bottom no longer requests
	 * more pages.
	 */
	private boolean mIsEnd		= false;
	private LocationManager mLocManager;
	/**
	 * Listener supplied by a map through activate; onLocationChanged forwards fixes to it while it
	 * is set.
	 */
	private LocationSource.OnLocationChangedListener mLocListener = null;
	private String mCategory	= null;
	private String mWant		= "";
	private boolean mIsMember	= false;
	private String mSexType		= "M";
	private String mCountry		= null;
	private String mCity		= null;
	private String mDistance		= REQUEST_DISTANCE;
	private Integer mRangeType		= RANGE_WORLD;
	private boolean mIsGive5Star	= true;
	private boolean mIsUpdateApp	= false;
	private String mNewAppVer		= "1.0.0";
	private String mLatitForWeb		= "";
	private String mLongitForWeb	= "";
	static boolean bGpsOn       	= false;
	private String mMeSex		= "M";
	private String mStartAge		= "";
	private String mEndAge		= "";
	/**
	 * Makes timerHandler open the seeking screen only once.
	 */
	private boolean mIsVisibleBMenu = false;

	private TextView mTxtTitle;
	private Button mBtnMenu;
	private Button mBtnRefresh;
	private Button mBtnReset;
	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private LinearLayout mLayIcon;
	private RelativeLayout mLayPost;
	private LinearLayout mLaySearch;
	private ImageView mImgSearch;
	private TextView mTxtSearch;
	private ImageView mImgArrow;
	private ImageView ivNameSearch;
	private EditText etNameSearch;
	/**
	 * Holds one third of the screen width, which is the width of one grid column used to size the
	 * images.
	 */
	private int mLCDWidth;
	private int mLCDHeight;
	private GridView mGrdArticle;
	private int mIVWidth;
	private int mIVHeight;
	private WNHttpPost mHttpPost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jumpup_case_3_activity);
		
		// Kept as a field so anonymous listeners and the adapter can use this activity as a
		// Context.
		mContext = (Activity)this;
		mHttpPost = new WNHttpPost(this);
		
		Intent i = getIntent();
		// mem_id is read only when present; without the extra mMem_id stays 0, and that value is
		// sent to the server.
		if(i.hasExtra("mem_id"))
			mMem_id = i.getIntExtra("mem_id", -1);
		if(i.hasExtra("first_name"))
			mFirst_name = i.getStringExtra("first_name");
		
		// Layout View
		mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
		// Hides the logo bar and shows the title bar with the first name passed in the intent.
		mLayLogo.setVisibility(View.GONE);
		
		mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		
		mTxtTitle = (TextView)findViewById(R.id.title);
		mTxtTitle.setText(mFirst_name);
		
		mBtnMenu = (Button)findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(View.GONE);
		
		mBtnRefresh = (Button)findViewById(R.id.btnRefresh);
		mLaySearch = (LinearLayout)findViewById(R.id.search_layout);
		mImgSearch = (ImageView)findViewById(R.id.imgSearch);
		// The search controls are disabled; only the refresh button is given onButtonClick here,
		// although that listener also handles the search ids.
		mImgSearch.setEnabled(false);
		mTxtSearch = (TextView)findViewById(R.id.txtSearch);
		mTxtSearch.setEnabled(false);
		mImgArrow = (ImageView)findViewById(R.id.imgArrow);
		mImgArrow.setEnabled(false);
		ivNameSearch = (ImageView)findViewById(R.id.ivNameSearch);
		ivNameSearch.setEnabled(false);
		etNameSearch = (EditText)findViewById(R.id.etNameSearch);
		etNameSearch.setEnabled(false);

		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(this, R.layout.main_list_cell, mArticle);
		mGrdArticle = (GridView)findViewById(R.id.grdNews);
		mGrdArticle.setAdapter(mAdapter);
		mGrdArticle.setOnScrollListener(OnGridScroll);
		mGrdArticle.setOnItemClickListener(OnItemClick);
		mBtnRefresh.setOnClickListener(onButtonClick);
		
		mPref = getSharedPreferences("com.jalbelia.dailycouple", MODE_PRIVATE);
		// The stored key has the form "id,key"; a value without a comma would make aUI[1] throw
		// ArrayIndexOutOfBoundsException.
		String sKey = WNUtility.getAccessKey(this);
		if(sKey != null) {
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			mIsMember = true;
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Example: on a 1080 px wide screen mLCDWidth is 360, and mIVHeight is 360 * 300 / 428 =
		// 252 after integer division; mIVWidth is 360 minus twice the pixel value of 30 dp.
		mLCDWidth = dm.widthPixels / 3;
		mLCDHeight = dm.heightPixels;
		mIVWidth = mLCDWidth - WNUtility.PixelFromDP(mContext, 30) * 2;
		mIVHeight = (mLCDWidth * 300) / 428;

		mGrdArticle.setVisibility(View.VISIBLE);
		
		// Shown before either branch: members get it dismissed by the read callback, guests by the
		// SEEKING_TYPE result.
		startProgressbar();
		if(!mIsMember) {
			// Guests are not loaded here; after one second timerHandler opens MainSeeking, and its
			// result triggers the first read.
			timerHandler.sendEmptyMessageDelayed(0, 1000);
		}
		else {
			mIsGive5Star = mPref.getBoolean("give_5star", false);
			boolean bGiveUp = mPref.getBoolean("giveup_5star", false);
			
			readArticle(MODE_READ);
			
				// signup_date defaults to the current time, so with no stored date the check today
				// >= nDate passes at once. The rating prompt appears only when the user has
				// neither rated nor given up, and the "later" choice moves this date a week ahead.
				Long today = System.currentTimeMillis();
				Long nDate = mPref.getLong("signup_date", today);
				if(!bGiveUp && today >= nDate && !mIsGive5Star) {
					Intent i1 = new Intent(mContext, CommonPopup.class);
					i1.putExtra("title", getString(R.string.popup_5star_title));
					i1.putExtra("guide", getString(R.string.popup_5star_guide));
					i1.putExtra("left", getString(R.string.popup_5star_left_btn));
					i1.putExtra("center", getString(R.string.popup_5star_center_btn));
					i1.putExtra("right", getString(R.string.popup_5star_right_btn));
					startActivityForResult(i1, CALL_POPUP);
				}
				else {
					// The update alert is considered only when the rating prompt is not shown, so
					// the two never open together.
					if(mIsUpdateApp) {
						String msg = String.format(getString(R.string.global_app_update), mNewAppVer);
						showUpdateAlert(msg, false);
					}
				}
		}
	}
	
	
	/**
	 * onNewIntent - Intent
	 * 
	 * @param	Intent : Intent data
	 * @return	void
	 * 
	====================================================*/
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Lets another screen close this instance by relaunching it with self_finish set to true.
		boolean bSelfFinish = intent.getBooleanExtra("self_finish", false);
		if(bSelfFinish) finish();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// update_accesskey defaults to true, so the first resume reloads the key. Clearing the
		// flag makes later resumes skip the reload until something sets it back to true.
		if(mPref.getBoolean("update_accesskey", true)) {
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
	
	/**
	 * onStop - Activity Stop
	 * 
	 * @param	void
	 * @return	void
	 * 
	====================================================*/
	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses any progress dialog and stops location updates so no fix arrives while the
		// activity is stopped.
		stopProgressbar();
		
		if(mLocManager != null) {
			mLocManager.removeUpdates(this);
		}
	}
	
	/**
	 * Starts a member-list request for mMem_id in the given read mode. The list is updated later
	 * in onReadArticleComplete. The returned value is mRet at the moment connect returns, and the
	 * shown callers ignore it.
	 */
	private boolean readArticle(int nMode) {
		mReadMode = nMode;
		
		// The listener must be set before connect because review5Star installs its own listener on
		// the same mHttpPost.
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		mRet = false;
		mErrMsg = null;

		// Clearing first keeps keys left over from another request out of this one.
		mPostParam.clear();
		
		mPostParam.put("mem_id", String.valueOf(mMem_id)); 
		mHttpPost.connect(mID, mAccessKey, "https://api.service-host.example/jump/display", mPostParam);
		
		if(mRet == true)
			return true;
		else
			return false;
	}
	
	private AbsListView.OnScrollListener OnGridScroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// When scrolling stops with the last item visible, the next page is requested.
			// Example: with 12 items, getLastVisiblePosition() of 11 satisfies 11 >= 11 and loads
			// more. An empty grid never pages.
			if(!mIsLoading) {
				switch(scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if(!mIsEnd) {
						int cnt = mAdapter.getCount();
						if(cnt > 0) {
							if(mGrdArticle.getLastVisiblePosition() >= cnt - 1) {
								// Set before the request so a second idle event cannot send a
								// duplicate page request before the callback clears it.
								mIsLoading = true;
								readArticle(MODE_READ_MORE);
							}
						}
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			// A reply counts as success only when bSuccess is true and code is 0; a non-zero code
			// shows the server's msg text instead.
			if(bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {
						// For a full reload, old items are cleared on the UI thread. This runnable
						// is queued before the add runnables, so the clear runs first.
						if(mReadMode == MODE_READ && !mAdapter.isEmpty()) {
							runOnUiThread(new Runnable() {
					            public void run() {
					            	mArticle.clear();
									mAdapter.notifyDataSetChanged();
					            }
					        });
						}
						
						JSONArray jArr = new JSONArray(json.getString("mem_list"));
						int nCnt = jArr.length();
						// An empty mem_list sets mRet to false and shows err_no_list; page and
						// b_end are then left unchanged.
						if(nCnt >= 1) {
							for(int i = 0; i < nCnt; i++) {
								String sId = String.valueOf(jArr.getJSONObject(i).getInt("mem_id"));
								String sFName = jArr.getJSONObject(i).getString("first_name");
								// A missing field arrives as the literal text "null", which is
								// turned into an empty string. The same pattern is used for the
								// name, photo and want fields.
								if(!sFName.equals("null"))
									sFName = URLDecoder.decode(sFName);
								else
									sFName = "";
								String sLName = jArr.getJSONObject(i).getString("last_name");
								if(!sLName.equals("null")) 
									sLName = URLDecoder.decode(sLName);
								else
									sLName = "";
								String sPhoto = jArr.getJSONObject(i).getString("image");
								if(!sPhoto.equals("null")) {
									sPhoto = URLDecoder.decode(sPhoto);
									// Photo paths are URL-decoded and then rewritten by
									// convertPicPath with size 100 before being stored.
									sPhoto = WNUtility.convertPicPath(sPhoto, 100);
								}
								else
									sPhoto = "";
								String sBirthday = jArr.getJSONObject(i).getString("birthday");
								// A "null" birthday is not replaced, so the literal "null" is
								// passed to getAge and kept in the Article.
								if(!sBirthday.equals("null")) {
									sBirthday = URLDecoder.decode(sBirthday);
								}
								String sAge = WNUtility.getAge(mContext, sBirthday);
								String sWant = jArr.getJSONObject(i).getString("wanna_do");
								if(!sWant.equals("null")) 
									sWant = URLDecoder.decode(sWant);
								else
									sWant = "";
								String sRegDate = jArr.getJSONObject(i).getString("reg_date");
								if(!sRegDate.equals("null")) {
									sRegDate = URLDecoder.decode(sRegDate);
									sRegDate = WNUtility.getLocalFromGMT(mContext, sRegDate);
								}
								String sLastModify = jArr.getJSONObject(i).getString("last_modify");
								if(!sLastModify.equals("null")) {
									sLastModify = URLDecoder.decode(sLastModify);
									sLastModify = WNUtility.getLocalFromGMT(mContext, sLastModify);
								}
								if(!jArr.getJSONObject(i).isNull("geocode")) {
									JSONObject geo = jArr.getJSONObject(i).getJSONObject("geocode");
									if(!geo.isNull("latit"))
										geo.getString("latit");
									if(!geo.isNull("longit"))
										geo.getString("longit");
								}
								String sMyLatit = mPref.getString("latit", "");
								String sMyLongit = mPref.getString("longit", "");
								// Distance is empty for every item, so txtDistance is shown with
								// blank text.
								String sDist = "";
								
								final Article item = new Article(sId, sFName, sLName, sPhoto, sBirthday, sAge, sWant, sDist, sRegDate, sLastModify);
								// In refresh mode each item goes to index 0, so a reply of A, B, C
								// ends up at the top as C, B, A.
								if(mReadMode == MODE_READ_REFRESH) {
									runOnUiThread(new Runnable() {
							            public void run() {
							            	mArticle.add(0, item);
							            }
							        });
								}
								else {
									runOnUiThread(new Runnable() {
							            public void run() {
							            	mArticle.add(item);
							            }
							        });
								}
							}
							
							// Read after the items are queued; a missing page or b_end key throws
							// JSONException before mRet is set, so the request reports a generic
							// error even though items were added.
							mCurrentPage = json.getInt("page");
							mIsEnd = json.getBoolean("b_end");
							
							mRet = true;
						}
						else {
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
					}
					else {
						// mRet stays false from the reset in readArticle, so the decoded msg is
						// toasted.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} 
				catch(JSONException e) {
					// After a parse failure mErrMsg is still null, so the generic
					// global_occur_error text is shown.
					e.printStackTrace();
				}
			}
			else {
				mRet = false;
				mErrMsg = result;
			}
			
			// Always runs last. It clears the paging guard, dismisses the dialog, redraws the grid
			// with the queued changes and toasts any error.
			runOnUiThread(new Runnable() {
	            public void run() { 
	            	mIsLoading = false;
	            	stopProgressbar();
					mAdapter.notifyDataSetChanged();
					if(mRet == false) {
						if(mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
			        	Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
	            }
	        });
		}
	};
	
	/**
	 * Stops location updates if loadGps has created the manager; used when the progress dialog is
	 * cancelled.
	 */
	public void stopGpsUpdate() {
		if(mLocManager != null) {
			mLocManager.removeUpdates(this);
		}
	}
	
	/**
	 * Sends an empty-parameter request to the fivestar endpoint, with onReview5StarComplete as the
	 * callback, after the user chooses to rate.
	 */
	private boolean review5Star() {
		mHttpPost.setOnLoadCompleteListener(onReview5StarComplete);
		mRet = false;
		mErrMsg = null;

		mPostParam.clear();

		mHttpPost.connect(mID, mAccessKey, "https://api.service-host.example/user/setting/fivestar", mPostParam);
		
		if(mRet == true)
			return true;
		else
			return false;
	}
	
	WNHttpPost.OnLoadCompleted onReview5StarComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if(bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {
						// Only code 0 counts as success; the thanks dialog is shown only in that
						// case.
						mRet = true;
					}
					else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} 
				catch(JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				mErrMsg = result;
			}
			
			runOnUiThread(new Runnable() {
	            public void run() { 
	            	stopProgressbar();
	            	if(mRet == false) {
						if(mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
			        	Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						WNUtility.showConfirm1(mContext, getString(R.string.popup_5star_thanks), getString(R.string.global_confirm));
					}
	            }
	        });
		}
	};
	
	/**
	 * Offers to open the app's store page. When exit is true, the activity finishes after either
	 * button.
	 */
	private void showUpdateAlert(String str, final boolean exit) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getString(R.string.global_notify));
        dlg.setMessage(str);
        dlg.setNeutralButton(getString(R.string.global_update), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
				
    			Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				marketLaunch.setData(Uri.parse("market://details?id=com.jalbelia.dailycouple"));
				startActivity(marketLaunch);
    			
    			if(exit) finish();
    		}});
        dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			if(exit) finish();
    		}});

        dlg.show();
	}
	
	
	/**
	 * Text that the post menu copies or shares; both actions use whatever value it holds, starting
	 * from an empty string.
	 */
	private String mPostContent = "";
	private void displayPostMenu() {
		// Item order matters: onPostMenuClick treats index 0 as copy, 1 as share and any other
		// index as cancel.
		String []dialog_follow = new String[] {getString(R.string.global_copy), getString(R.string.global_send_to_another_app), getString(R.string.global_cancel)};
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
    	dialog.setItems(dialog_follow, onPostMenuClick);
    	dialog.show();
	}

	private View.OnClickListener onButtonClick	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btnMenu:
				Intent intent2 = new Intent(mContext, MainMenu.class);
				intent2.putExtra("class_name", WNUtility.getTopClassName(mContext));
				startActivityForResult(intent2, MODE_MAIN_MENU);
				break;
			// Refresh resets want, range and age filters to their defaults before a full reload,
			// so it also clears any search.
			case R.id.btnRefresh:
				mWant = "";
				mRangeType = RANGE_WORLD;
				mStartAge = "";
				mEndAge = "";
				startProgressbar();
				readArticle(MODE_READ);

				break;
			// The search ids open MainSearch with the current range and ages; the chosen values
			// return under SELECT_RANGE.
			case R.id.search_layout:
			case R.id.imgSearch:
			case R.id.txtSearch:
			case R.id.imgArrow:
			case R.id.ivNameSearch:
				Intent intent = new Intent(mContext, MainSearch.class);
				intent.putExtra("range", mRangeType);
				intent.putExtra("s_age", mStartAge);
				intent.putExtra("e_age", mEndAge);
				startActivityForResult(intent, SELECT_RANGE);
				overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
				break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			// A position equal to the item count is treated as a load-more request. Any other tap
			// opens JumpUpSelectSpot with that member's id and full name.
			if (position == mAdapter.getCount()) {
					startProgressbar();
					readArticle(MODE_READ_MORE);
			} else {
				Intent intent = new Intent(mContext, JumpUpSelectSpot.class);
				mSelectedPostId = mAdapter.getId(position);
				mSelectedPostIdx = position;
				intent.putExtra("fid", mArticle.get(position).Id);
				intent.putExtra("nick",	WNUtility.makeFullName(mArticle.get(position).FName, mArticle.get(position).LName));
				startActivity(intent);
			}
		}
	};
	
	private DialogInterface.OnClickListener onPostMenuClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			// After either action the dialog is dismissed below; choosing cancel only dismisses
			// it.
			case 0: // Copy
				ClipboardManager cboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				cboard.setText(mPostContent);
				Toast.makeText(getApplicationContext(), getString(R.string.global_clipboard_copy_done), Toast.LENGTH_SHORT).show();
				break;
			case 1: // Send to another apps
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, mPostContent);
				startActivity(Intent.createChooser(intent, getString(R.string.global_share)));
				break;
			}
			dialog.dismiss();
		};
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Created for every result but used only by the CALL_POPUP branch.
		SharedPreferences.Editor editor = mPref.edit();
		switch(requestCode) {
		case MODE_MAIN_MENU:
			if(resultCode != RESULT_OK) break;
			
			// When resultCode is RESULT_OK, data is assumed to be non-null here and in the other
			// branches.
			if(data.getBooleanExtra("b_logout", false)) {
				Intent intent = new Intent(mContext, Login.class);
				startActivity(intent);
				finish();
			}
			break;
		case SELECT_WANT:
			if(resultCode != RESULT_OK) break;
			
			mWant = data.getStringExtra("want");
			startProgressbar();
			readArticle(MODE_READ);
			
			break;
		case SELECT_RANGE:
			// Cancelling the search screen dismisses the progress dialog that may still be
			// showing.
			if(resultCode != RESULT_OK) {
				stopProgressbar();
				break;
			}
			
			mRangeType = data.getIntExtra("range", RANGE_WORLD);
			mStartAge	= data.getStringExtra("s_age");
			mEndAge		= data.getStringExtra("e_age");
			startProgressbar();
			// For the near range the reload waits for a location fix and is issued from
			// onLocationChanged; other ranges reload at once.
			if(mRangeType == RANGE_NEAR) {
				mDistance = REQUEST_DISTANCE;
				loadGps();
			}
			else {
				readArticle(MODE_READ);
			}
			
			break;
		case SEEKING_TYPE:
			if(resultCode != RESULT_OK) {
				stopProgressbar();
				break;
			}
			
			mMeSex	= data.getStringExtra("me");
			mSexType = data.getStringExtra("seek");
			startProgressbar();
			readArticle(MODE_READ);
			
			break;
		case CALL_POPUP:
			if(resultCode != RESULT_OK) {
				stopProgressbar();
				break;
			}
			
			// A missing button extra counts as 2, the "later" choice.
			int result = data.getIntExtra("button", 2);
			switch(result) {
			case 1:
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				marketLaunch.setData(Uri.parse("market://details?id=com.jalbelia.dailycouple"));
				startActivity(marketLaunch);
				
				startProgressbar();
				review5Star();

				break;
			case 2:
				// Ask again in a week
				Long today = System.currentTimeMillis();
				// 604800000 ms is 7 * 24 * 60 * 60 * 1000, one week, so the rating prompt returns
				// after a week.
				editor.putLong("signup_date", today + 604800000L);
				editor.commit();
				break;
			case 3:
				editor.putBoolean("giveup_5star", true);
				editor.commit();
				break;
			}
			
			break;
		default:
			// Any other request code only dismisses the progress dialog on a non-OK result.
			if(resultCode != RESULT_OK) stopProgressbar();
			break;
		}
	}

	/**
	 * Returns true when the allowed-providers setting contains "gps". Otherwise it shows a dialog
	 * that opens the location settings and returns false.
	 */
	private boolean chkGpsService() {
		String gs = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		if (gs.indexOf("gps", 0) < 0) {

			AlertDialog.Builder gsDialog = new AlertDialog.Builder(this);
			gsDialog.setTitle(getString(R.string.global_notify));
			gsDialog.setMessage(getString(R.string.map_goto_gps_menu));
			gsDialog.setPositiveButton(getString(R.string.global_ok), new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// GPS 설정 화면으로 이동
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						startActivity(intent);
					}
				}).create().show();

			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Keeps at most one dialog. Cancelling it stops GPS, interrupts mThread if running, and clears
	 * the field so the next call creates a new dialog.
	 */
	public void startProgressbar() {
		if(mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					stopGpsUpdate();
					if(mThread != null && mThread.isAlive())
						mThread.interrupt();

					mProgDlg = null;
				}
			});
		}
	}
	
	public void stopProgressbar() {
		if(mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	/**
	 * Picks an enabled provider for coarse, low-power fixes and asks for updates every 1000 ms or
	 * 5 m. The first fix arrives in onLocationChanged. Without a provider it shows a toast,
	 * dismisses the dialog and returns false.
	 */
	public boolean loadGps() {
		boolean ret = true;
		// 1. Location Manager
		mLocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		// 2. Set Provider
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(true);
		
		String provider = mLocManager.getBestProvider(criteria, true);
	    if (provider == null) {
	      // The retry uses the same coarse accuracy, so it asks again with unchanged criteria.
	      criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	      provider = mLocManager.getBestProvider(criteria, true);
	    }
	    
	    if(provider == null) {
	    	String msg = getString(R.string.err_invalid_location);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			
			ret = false;
			mLocManager.removeUpdates(this);
			stopProgressbar();
	    }
	    else {
	    	Location loc = mLocManager.getLastKnownLocation(provider);
		    if(loc == null)
		    	loc = mLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		    mLocManager.requestLocationUpdates(provider, 1000, 5, this);
	    }
		
		return ret;
	}

	/**
	 * Forwards the fix to an attached map listener, stores the coordinates as strings in
	 * preferences, and stops updates after the first fix. It then reloads the list in MODE_READ,
	 * which completes the near-range search started in onActivityResult.
	 */
	public void onLocationChanged(Location location) {
		if(mLocListener != null) {
			mLocListener.onLocationChanged(location);
			LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
		}
			
		double latit = location.getLatitude();
		double longit = location.getLongitude();
		
		final SharedPreferences.Editor editor = mPref.edit();
		editor.putString("latit", String.valueOf(latit));
		editor.putString("longit", String.valueOf(longit));
		editor.commit();
		
		WNUtility.log("Latit : " + latit + ", Longit : " + longit);
		LatLng pos = new LatLng(latit, longit);
		// mLocManager is non-null here because updates are requested only in loadGps, after the
		// manager is assigned.
		mLocManager.removeUpdates(this);
		mLatitude = pos.latitude;
		mLongitude = pos.longitude;
		
		readArticle(MODE_READ);
	}

	public void onProviderDisabled(String provider) { }
	public void onProviderEnabled(String provider) { }
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mLocListener = listener;
	}

	@Override
	public void deactivate() {
		mLocListener = null;	
	}
	
	/**
	 * One member card. Every field is a String, and missing values are usually stored as empty
	 * strings by the read callback.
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
		
		Article(String sId, String sFName, String sLName, String sPhoto, String sBirthday, String sAge, String sWant, String sDist, String sRegDate, String sLastDate) {
			Id		= sId;
			FName	= sFName;
			LName	= sLName;
			Photo	= sPhoto;
			Birthday = sBirthday;
			Age		= sAge;
			Want	= sWant;
			Distance = sDist;
			RegDate = sRegDate;
			LastModify = sLastDate;
		}
	}
	
	/**
	 * The first message opens MainSeeking and sets mIsVisibleBMenu; the message rescheduled 500 ms
	 * later finds the flag set and does nothing.
	 */
	private Handler timerHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(!mIsVisibleBMenu) {
				Intent i = new Intent(mContext, MainSeeking.class);
				startActivityForResult(i, SEEKING_TYPE);
				mIsVisibleBMenu = true;
				timerHandler.sendEmptyMessageDelayed(0, 500);
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Opens a dialog for up to 500 characters over three lines. Non-blank text becomes mWant and
	 * triggers a full reload; blank text shows err_no_input. The return value is always null, so
	 * the text reaches the class only through mWant.
	 */
	private String inputWant(final boolean exit) {
		String sLink = null;
		
		View layout = getLayoutInflater().inflate(R.layout.dialog_editor, null,	false);

		EditText edtLink = (EditText) layout.findViewById(R.id.edtInput);
		if (mLink != null)
			edtLink.setText(mLink);
		edtLink.setMaxLines(3);
		edtLink.setSingleLine(false);
		edtLink.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
		dlg.setTitle(getString(R.string.main_wanna_do));
		dlg.setView(layout);
		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText	edtLink	= (EditText) layout.findViewById(R.id.edtInput);
				String	what = edtLink.getText().toString().trim();
				if (what.length() < 1) {
					Toast.makeText(getApplicationContext(), getString(R.string.err_no_input), Toast.LENGTH_SHORT).show();
				} else {
					mWant = what;
					startProgressbar();
					readArticle(MODE_READ);
				}
				
				dialog.dismiss();
				if(exit) finish();
				return;
			}
		});
		dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(exit) finish();
				return;
			}
		});
		dlg.show();
		return sLink;
	}
	
	/**
	 * Caches the image view of a grid cell so rebinding avoids another lookup.
	 */
	static class ViewHolder {
		ImageView img;
	}
	
	/**
	 * Draws cards from arSrc, the same list object as mArticle, so every count and position here
	 * follows that list.
	 */
	class ArticleAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;
		private final WNImageDownloader imageLoader = new WNImageDownloader();

		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		@Override
		public int getCount() {
			return arSrc.size();
		}
		
		public String getId(int pos) {
			return arSrc.get(pos).Id;
		}
		
		/**
		 * Inflates and sizes a cell only when none is recycled. Each bind tags the image with its
		 * position and sets the photo, name, age, want and distance texts.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				ViewHolder holder = new ViewHolder();

				holder.img = (ImageView)convertView.findViewById(R.id.imgIcon);
				holder.img.setMaxWidth(mIVWidth);
				holder.img.setMaxHeight(mIVHeight);
				// Gives every image the fixed mIVWidth by mIVHeight size computed in onCreate,
				// cropped to fill.
				holder.img.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
				holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				convertView.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder)convertView.getTag();
			}
			
			((ViewHolder)convertView.getTag()).img.setTag(position);
			String sPic = arSrc.get(position).Photo;
			// Empty or "null" photo paths clear the bitmap, so a recycled cell does not keep the
			// previous member's picture.
			if ((sPic.length() >= 1) && !sPic.equals("null"))
				imageLoader.download(sPic,((ViewHolder)convertView.getTag()).img);
			else
				((ViewHolder)convertView.getTag()).img.setImageBitmap(null);
			
			TextView txtName = (TextView)convertView.findViewById(R.id.txtName);
			txtName.setText(WNUtility.makeFullName(arSrc.get(position).FName, arSrc.get(position).LName));

			TextView txtAge = (TextView)convertView.findViewById(R.id.txtAge);
			txtAge.setText(arSrc.get(position).Age);
			
			String sWant = arSrc.get(position).Want;
				
			TextView txtWant = (TextView)convertView.findViewById(R.id.txtWant);
			txtWant.setText(sWant);
			txtWant.setTag(position);
			
			String sDist = arSrc.get(position).Distance;
			TextView txtDistance = (TextView)convertView.findViewById(R.id.txtDistance);
			txtDistance.setVisibility(View.VISIBLE);
			txtDistance.setText(sDist);
			
			return convertView;
		}
		
		@Override
		public Object getItem(int position) {return mArticle.get(position);}

		/**
		 * Uses the position as the id, since Article ids are strings and are returned by getId
		 * instead.
		 */
		@Override
		public long getItemId(int position) {return position;}
	}
	
}
