/*
 * Shows a grid of member profiles fetched from the server and lets the user pick one as a match,
 * after which a popup screen opens. onCreate sets up the views and adapter. Members start the
 * first read straight away; non-members first get a timer that opens a gender-selection screen,
 * and its result starts the read. readArticle fills the shared mPostParam from the current filter
 * fields and posts it through mHttpPost. onReadArticleComplete parses the JSON list into Article
 * rows on the UI thread and updates the paging state. Filter screens, scrolling to the end and
 * location fixes all feed back into readArticle, and both requests share mPostParam, mRet and
 * mErrMsg.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

/**
 * Implements LocationSource only to keep the listener passed to activate, which onLocationChanged
 * then forwards each fix to.
 */
public class Select7Matches extends Activity implements LocationListener, LocationSource{
	static boolean bGpsOn = false;
	
	/**
	 * Search radius in meters, sent as "distance" for the near range; mDistance is reset to it
	 * each time the near range is chosen.
	 */
	private final String REQUEST_DISTANCE = "20000";
	private final int MODE_COMPANY_VIEW = 1;
	private final int MODE_MAIN_MENU = 2;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; SEEKING_TYPE is the
	 * one the timer uses.
	 */
	private final int SELECT_WANT = 3;
	private final int SELECT_RANGE = 4;
	private final int SEEKING_TYPE = 7;
	
	/**
	 * Initial value of mReadMode and mPostMode before any read has been started.
	 */
	private final int MODE_NONE = 99;
	
	/// 게시글 읽기모드
	private final int MODE_READ = 0;				// 신규읽기
	private final int MODE_READ_REFRESH = 1;		// 추가사항 읽기
	private final int MODE_READ_MORE = 2;			// 추가읽기
	/**
	 * Read by onReadArticleComplete to choose between clearing, prepending and appending, so
	 * readArticle sets it before connecting.
	 */
	private int mReadMode = MODE_NONE;
	/// 작성 모드
	private int mPostMode = MODE_NONE;
	
	/**
	 * Sent as the "region" parameter; MainSearch hands one of them back under the "range" extra.
	 */
	final static int RANGE_WORLD = 1;
	final static int RANGE_COUNTRY = 2;
	final static int RANGE_CITY = 3;
	final static int RANGE_NEAR = 4;
	
	/// 포스트 정렬 기준
	private final int SORT_LATEST = 1;
	private final int SORT_MEMBERS = 2;
	private final int SORT_POSTS = 3;
	private final int SORT_LIKES = 4;
	
	private Activity mContext;
	private Thread mThread;
	/**
	 * Result of the latest request: cleared before each request, set by its completion callback,
	 * and checked in that callback's UI runnable to decide whether to show mErrMsg in a toast.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	private String mGID;
	private String mGName;
	private String mImgPath = null;
	private String mLatit = null;
	private String mLongit = null;
	private String mAddress = null;
	private String mLink = null;
	/**
	 * Second part of the stored "id,key" login value; it stays null for non-members, who connect
	 * with a null id and key.
	 */
	private String mAccessKey = null;
	private View mHeader = null;
	private View mFooter = null;
	/**
	 * Reused by every request and cleared at the start of each one, so parameters from one request
	 * never leak into the next.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Null means no dialog is showing; startProgressbar only creates one when this is null, so
	 * repeated calls never stack dialogs.
	 */
	private ProgressDialog mProgDlg = null;
	private String mSelectedPostId = null;
	private int mSelectedPostIdx = -1;
	private SharedPreferences mPref = null;
	private int mCurrentCompany = 0;
	/**
	 * Last page number reported by the server; load-more asks for this plus one, so after page 2
	 * it requests page 3.
	 */
	private int mCurrentPage = 0;
	private int mSortType = SORT_MEMBERS;
	/**
	 * Set from the location fix; a value of 0 is treated as unknown and is left out of the
	 * near-range request.
	 */
	private double mLatitude = 0;
	private double mLongitude = 0;
	/**
	 * Set by the scroll listener before a load-more and cleared in the read callback's UI
	 * runnable, so one idle scroll cannot fire a second page request while the first is pending.
	 */
	private boolean mIsLoading = false;
	/**
	 * Copied from the server's "b_end"; once true, scrolling no longer triggers load-more.
	 */
	private boolean mIsEnd = false;
	private LocationManager mLocManager;
	private LocationSource.OnLocationChangedListener mLocListener = null;
	private String mCategory = null;
	
	/// 소원
	private String mWant = "";
	
	private ArrayList<Article> mArticle;
	private ArticleAdapter mAdapter;
	private GridView mGrdArticle; 
	
	private LinearLayout mLayLogo;						/// 로고 레이아웃
	private LinearLayout  mLayTitle;					/// 타이틀 레이아웃
	private TextView mTxtTitle;							/// 타이틀 텍스트
	private Button mBtnMenu;							/// 메뉴 버튼
	private LinearLayout  mLaySearch;					/// 검색 레이아웃
	private ImageView mImgSearch;						/// 검색 이미지
	private TextView mTxtSearch;						/// 검색 텍스트
	private ImageView mImgArrow;						/// 화살표 이미지
	private Button mBtnRefresh;							/// 선택 버튼
	private Button mBtnReset;							/// 초기화 버튼
	private LinearLayout mLayIcon;						/// 아이콘 레이아웃
	private RelativeLayout mLayPost;					/// 게시글 작성 레이아웃
	private ImageView ivNameSearch;						/// 이름 검색 버튼
	private EditText etNameSearch;						/// 이름 검색 에디트 박스
	
	private String mID;									/// 사용자 아이디
	/**
	 * Taken from the "match_add" extra with a default of 1; it decides whether Select7Popup or
	 * Select7PopupAdd is opened.
	 */
	private int mMatchAdd = 1;
	
	private boolean mIsMember = false;

	/// 회원 구분 ("M"ale, "F"emale, "B"oth)
	private String mSexType = "M";
	
	/// 국가(영문명)
	private String mCountry = null;
	/// 도시(명)
	private String mCity = null;
	/// 반경(미터)
	private String mDistance = REQUEST_DISTANCE;
	/// 권역 구분(world, country, city, near)
	private Integer mRangeType = RANGE_WORLD;
	/// 선택한 국가명
	private String mRangeCountryName = null;
	
	private boolean mIsGive5Star = true;
	
	/// 업데이트 여부
	private boolean mIsUpdateApp = false;
	
	/// 업데이트 버전
	private String mNewAppVer = "1.0.0";
	
	/// 위치 정보 송신
	private String mLatitForWeb = "";
	private String mLongitForWeb = "";
	
	/**
	 * Non-member's own gender, sent as "gender"; it is replaced by the "me" extra returned from
	 * MainSeeking.
	 */
	private String mMeSex="M";
	/**
	 * Empty or null means no age bound is sent.
	 */
	private String mStartAge="";
	private String mEndAge="";
	
	/// 현재 팝업이 뜨는 중인가?
	private boolean mIsVisibleBMenu = false;
	
	private WNHttpPost mHttpPost;
	
	/**
	 * Opens MainSeeking for non-members once. The delayed message posted at the end arrives 500 ms
	 * later, but mIsVisibleBMenu is already true by then, so that second call does nothing.
	 */
	private Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(mIsVisibleBMenu == false)
			{
				{
					Intent i = new Intent(mContext, MainSeeking.class);
					
					startActivityForResult(i, SEEKING_TYPE);
        			
					mIsVisibleBMenu = true;
					
					timerHandler.sendEmptyMessageDelayed(0, 500);
				}
			}
		}
	};
	
	/**
	 * Reads the launch extras first, then binds the views, sizes the image cells and finally
	 * starts either the timer or the first read. The progress dialog shown here is dismissed by
	 * the read callback, or by onActivityResult when MainSeeking is not confirmed.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jumpup_case_3_activity);
        
        mContext = this;
        
        mHttpPost = new WNHttpPost(this);

        Intent i = getIntent();
        
		if(i.hasExtra("match_add"))
		{
			mMatchAdd = i.getIntExtra("match_add", 1);
    	}
    		
        /// 업데이트 여부
        if(i.hasExtra("app_update"))
        {
        	mIsUpdateApp = i.getBooleanExtra("app_update", false);
        }
        
        /// 버전
        if(i.hasExtra("app_version"))
        {
        	mNewAppVer = i.getStringExtra("app_version");
        }
        
        /// 위치 정보
        if(i.hasExtra("latit") == true)
        {
        	mLatitForWeb = i.getStringExtra("latit");
        }
        if(i.hasExtra("longit") == true)
        {
        	mLongitForWeb = i.getStringExtra("longit");
        }
        
        mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
        mLayLogo.setVisibility(View.GONE);
        
        mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        
        mTxtTitle = (TextView)findViewById(R.id.title);
        mTxtTitle.setText(R.string.select7matches_title);
        
        mBtnMenu = (Button)findViewById(R.id.btnMenu); 
        mBtnMenu.setVisibility(View.GONE);
        
        mBtnRefresh = (Button)findViewById(R.id.btnSelectGm);
        mBtnRefresh.setVisibility(View.VISIBLE);
        mBtnRefresh.setOnClickListener(onButtonClick);
        
        mLaySearch = (LinearLayout)findViewById(R.id.search_layout);
        mLaySearch.setOnClickListener(onButtonClick);
        
        ///searchMembers
        mImgSearch = (ImageView)findViewById(R.id.imgSearch);
        mImgSearch.setOnClickListener(onButtonClick); 
        mTxtSearch = (TextView)findViewById(R.id.txtSearch);
        mTxtSearch.setOnClickListener(onButtonClick);
        mImgArrow = (ImageView)findViewById(R.id.imgArrow);
        mImgArrow.setOnClickListener(onButtonClick);
        
        /// 이름 검색
        ivNameSearch = (ImageView)findViewById(R.id.ivNameSearch);
        ivNameSearch.setOnClickListener(onButtonClick);
        etNameSearch = (EditText)findViewById(R.id.etNameSearch);
        
        mArticle = new ArrayList<Article>();
        mAdapter = new ArticleAdapter(this, R.layout.main_list_cell, mArticle);
        mGrdArticle = (GridView)findViewById(R.id.grdNews);
        mGrdArticle.setAdapter(mAdapter);
        mGrdArticle.setOnItemClickListener(OnItemClick);
        mGrdArticle.setOnScrollListener(OnGridScroll);

        // Same preference file supplies the "tendency", saved country name and coordinates used by
        // later reads.
        mPref = getSharedPreferences("com.jalbelia.dailycouple", MODE_PRIVATE);
        
        /// 로그인 상태 체크
        String sKey = WNUtility.getAccessKey(this);
        // Expects the stored value in the form id,key; the part before the comma is the user id.
        if (sKey != null) {
        	String[] aUI = sKey.split(",");
        	mID = aUI[0];
        	mAccessKey = aUI[1];
        	mIsMember = true;
        }
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Cell sizes come from a third of the screen width. For a screen 1080 px wide, mLCDWidth
        // is 360; if PixelFromDP returns 90 for 30 dp, mIVWidth is 360 - 180 = 180, and mIVHeight
        // is 360*300/428, which is 252 after integer division.
        mLCDWidth = dm.widthPixels/3;
        mLCDHeight = dm.heightPixels;
        
        mIVWidth = mLCDWidth - WNUtility.PixelFromDP(mContext, 30)*2;
        mIVHeight = mLCDWidth*300/428;
        
        mGrdArticle.setVisibility(View.VISIBLE);
        startProgressbar();
        if(mIsMember == false)
        {
        	/// 화면 실행 이후 타이머 설정
			timerHandler.sendEmptyMessageDelayed(0, 1000);
        }
        else
        {
        	/// 회원 목록 읽기
        	readArticle(0);
        }
    }
    
    /**
     * An intent carrying "self_finish" set to true that reaches this running screen closes it.
     */
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	boolean bSelfFinish = intent.getBooleanExtra("self_finish", false);
    	if (bSelfFinish == true)
    		finish();
    }
	
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Dismisses the dialog and stops location updates so that no fix can start a read while the
	 * screen is hidden.
	 */
	protected void onStop() {
		super.onStop();
		stopProgressbar();
		/// GPS 정보 해제
    	if(mLocManager != null) {
    		mLocManager.removeUpdates(this);
    	}
	}
	
	/**
	 * 게시글 읽기
	 */
	private boolean readArticle(int nMode) {
		// Sets up the shared request state, then builds the parameters in order: gender, page,
		// tendency, region, optional distance and coordinates, wish, country, ages and name. The
		// response is handled by onReadArticleComplete.
		mReadMode = nMode;
		
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		// 비회원은 성별을 직접 전달한다.  -> mMeSex
		if(mIsMember == false)
		{
			mPostParam.put("gender", mMeSex);
		}
		// 게시글 읽기 모드에 따른 파라미터 값 읽기
		if (mReadMode == MODE_READ) {
			/// 최신 1페이지
			mPostParam.put("page", "1");
			// Clears the old rows before the request so that a new search never shows stale
			// results while it loads.
			if(mAdapter.isEmpty() == false)
			{
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
			
			// 전달받은 위치 정보는 신규 읽기에서 한 번만 사용한다.
			if(mLatitForWeb.length()>0 && mLongitForWeb.length()>0)
			{
				mPostParam.put("latit", mLatitForWeb);
				mPostParam.put("longit", mLongitForWeb);
				mLatitForWeb = "";
				mLongitForWeb = "";
			}
		}
		else if (mReadMode == MODE_READ_REFRESH) {
			mPostParam.put("page", "1");
		}
		else if (mReadMode == MODE_READ_MORE) {
			// Once the last page has been reached, no page parameter is sent at all.
			if(mIsEnd == false)
			{
				mPostParam.put("page", String.valueOf(mCurrentPage+1));
			}
		}
		else {
			mPostParam.put("page", "1");
		}
		/// 관심사(M:남자, F:여자, B:양쪽)
		if(mIsMember == true)
		{
			// Members use their saved "tendency" preference, with "B" as the default; non-members
			// use mSexType from MainSeeking.
			String tendency = mPref.getString("tendency", "B");
			mPostParam.put("tendency", tendency);
		}
		else {
			mPostParam.put("tendency", mSexType);
		}
		
		/// 위치 (1:전세계,  2:국가,  3:도시,  4:근처)
		mPostParam.put("region", "" + mRangeType);

		/// 거리 (미터 단위)
		if(mRangeType == RANGE_NEAR) {
			// Distance and coordinates are only sent for the near range, and each is skipped while
			// still unset.
			if (mDistance != null)
				mPostParam.put("distance", mDistance);
			if (mLatitude != 0)
				mPostParam.put("latit", String.valueOf(mLatitude));
			if (mLongitude != 0)
				mPostParam.put("longit", String.valueOf(mLongitude));
		}
		
		/// 소원등록
		if(mWant.length()>0) {
			mPostParam.put("wanna_do", mWant);
		}
		
		/// 국가명 파라미터 추가
		if(mRangeCountryName != null && mRangeCountryName.length() > 0)
			mPostParam.put("country_name", mRangeCountryName);
		else
			mPostParam.put("country_name", mPref.getString("s_range_country_name", ""));
		
		/// 나이 설정
		if(mStartAge != null && mStartAge.length()>0)
			mPostParam.put("age_min", mStartAge);
		if(mEndAge != null && mEndAge.length()>0)
			mPostParam.put("age_max", mEndAge);
		
		/// 이름 검색
		if(etNameSearch.getText().length()>0) {
			mPostParam.put("name", etNameSearch.getText().toString());
		}
		

		mHttpPost.connect(mID, mAccessKey, "https://api.matchservice.example/jump/android_seeking", mPostParam);
		return mRet;
	}

	/**
	 * One member row as shown in the grid, with every field already decoded to display text.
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
		
		Article(String sId, String sFName, String sLName, String sPhoto, String sBirthday, String sAge, String sWant, String sDist, String sRegDate, String sLastModify) {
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
	
	/**
	 * Binds Article rows to grid cells, reusing inflated cells through ViewHolder; only the image
	 * view is kept in the holder, and the text views are looked up again for each bind.
	 */
	class ArticleAdapter extends BaseAdapter {
		private final WNImageDownloader imageLoader = new WNImageDownloader();
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;
		
		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}
		
		public int getCount() {
			return arSrc.size();
		}
		
		public Object getItem(int position) {
			// Reads mArticle while the other methods read arSrc; onCreate passes mArticle in as
			// arSrc, so both refer to the same list.
			return mArticle.get(position);
		}
		
		public long getItemId(int position){
			return position;
		}
		
		public String getId(int pos) {
			return arSrc.get(pos).Id;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// New cells get the fixed mIVWidth by mIVHeight image size computed in onCreate;
			// recycled cells keep theirs.
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				
				holder = new ViewHolder();
				holder.img = (ImageView)convertView.findViewById(R.id.imgIcon);
				holder.img.setMaxWidth(mIVWidth);
				holder.img.setMaxHeight(mIVHeight);
				holder.img.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
				holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Img
			holder.img.setTag(Integer.valueOf(position));
			String sPic = arSrc.get(position).Photo;
			// An empty photo or the text "null" clears the image, so a recycled cell never keeps
			// the previous member's picture.
			if (sPic.length() < 1 || sPic.equals("null")) {
				holder.img.setImageBitmap(null);
			} else {
				imageLoader.download(sPic, holder.img);
			}
			
			// Name
			TextView txtName = (TextView)convertView.findViewById(R.id.txtName);
			txtName.setText(WNUtility.makeFullName(arSrc.get(position).FName, arSrc.get(position).LName));
			
			// Age
			TextView txtAge = (TextView)convertView.findViewById(R.id.txtAge);
			txtAge.setText(arSrc.get(position).Age);
			
			// Want
			String sWant = arSrc.get(position).Want;
			TextView txtWant = (TextView)convertView.findViewById(R.id.txtWant);
			txtWant.setText(sWant);
			txtWant.setTag(Integer.valueOf(position));
			
			// Dist
			String sDist = arSrc.get(position).Distance;
			TextView txtDistance = (TextView)convertView.findViewById(R.id.txtDistance);
			txtDistance.setVisibility(View.VISIBLE);
			txtDistance.setText(sDist);
			
			return convertView;
		}
		
	}
	
	/**
	 * Holds the image view of one inflated cell, stored as the cell's tag.
	 */
	static class ViewHolder {
		ImageView img;
	}

	
	public void stopGpsUpdate() {
		if(mLocManager != null)
			mLocManager.removeUpdates(this);
	}
	
	/**
	 * The dialog can be cancelled by the user; cancelling stops location updates, interrupts
	 * mThread if it is running and clears mProgDlg so that the next call can show a new dialog.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
	 			public void onCancel(DialogInterface dialog){
	 				stopGpsUpdate();
	 				if(mThread != null && mThread.isAlive() == true) {
	 					mThread.interrupt();
	 				}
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
	
	protected void hideSoftKeyboard(View view) {
		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	
	/**
     * 선택한 회원을 매칭 대상으로 추가 요청
     */
    private boolean reqAddGuaranteedMatching(int pos, String mem_id) {
    	// Sends only "mem_id"; the result is handled by onAddGuaranteedMatchingComplete.
    	WNUtility.log("readAddGM()");

    	mHttpPost.setOnLoadCompleteListener(onAddGuaranteedMatchingComplete);
        mRet = false;
        mErrMsg = null;

        mPostParam.clear();
        mPostParam.put("mem_id", mem_id);

        mHttpPost.connect(mID, mAccessKey, "https://api.matchservice.example/gm/user_add", mPostParam);
        return mRet;
	}
	
	/**
	 * Loads the next page when scrolling stops with the last row in view. For example, with 20
	 * rows a last visible position of 19 meets 19 >= 19 and triggers the load. No progress dialog
	 * is shown for this path.
	 */
	private AbsListView.OnScrollListener OnGridScroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (mIsLoading == false) {
				switch (scrollState) {
					case SCROLL_STATE_IDLE: {
						if (mIsEnd == false) {
							int cnt = mAdapter.getCount();
							if(cnt > 0) {
								if (mGrdArticle.getLastVisiblePosition() >= cnt-1) {
									mIsLoading = true;	// 읽기 완료 후 리셋
									readArticle(MODE_READ_MORE);
								}
							}
						}
					}
					break;
				}
			}
		}
	};
	
	/**
	 * Runs when a read finishes; it may run off the UI thread, so every list change is posted with
	 * runOnUiThread. A code of 0 with rows adds them and updates the page and end flags; anything
	 * else leaves mRet false and sets a message.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted(){
		public void onResult(boolean bSuccess, final String result) {
			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					
					if (nCode == 0) {
						/// 새로고침 혹은 신규 읽기
						if (mReadMode == MODE_READ && mAdapter.isEmpty() == false) {
							runOnUiThread(new Runnable() {
						    	public void run() {
									mArticle.clear();
									mAdapter.notifyDataSetChanged();
						    	}
						    });
						}
						
						JSONArray jArr = new JSONArray(json.getString("mem_list"));
						
						int nCnt = jArr.length();
						// An empty list counts as a failure and shows the "no list" message;
						// mCurrentPage and mIsEnd are left unchanged.
						if (nCnt < 1) {
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
						else {
							for (int i=0; i<nCnt; i++) {
								String sValue = "";
								
								// 회원 아이디
								int n = jArr.getJSONObject(i).getInt("mem_id");
								String sId = String.valueOf(n);
								
								/// 회원 이름
								sValue = jArr.getJSONObject(i).getString("first_name");
								String sFName = null;
								// The server sends the text "null" for missing values; these
								// become empty strings, and all other values are URL-decoded.
								if (!sValue.equals("null")) {
									sFName = URLDecoder.decode(sValue);
								} else {
									sFName = "";
								}
								sValue = jArr.getJSONObject(i).getString("last_name");
								String sLName = null;
								if (!sValue.equals("null")) {
									sLName = URLDecoder.decode(sValue);
								} else {
									sLName = "";
								}
								
								/// 회원 대표 이미지
								sValue = jArr.getJSONObject(i).getString("image");
								String sPhoto = null;
								if (sValue.equals("null") == false) {
									sValue = URLDecoder.decode(sValue);
									sValue = WNUtility.convertPicPath(sValue, 100);
									sPhoto = sValue;
								} else {
									sPhoto = "";
								}
								
								/// 생년월일
								sValue = jArr.getJSONObject(i).getString("birthday");
								String sBirthday = sValue;
								if (!sValue.equals("null")) {
									sBirthday = URLDecoder.decode(sValue);
								}
								// Receives the raw "null" text when no birthday was sent.
								String sAge = WNUtility.getAge(mContext, sBirthday);
								
								/// 소원등록(기존의 하고싶은 것)
								sValue = jArr.getJSONObject(i).getString("wanna_do");
								String sWant = null;
								if (!sValue.equals("null")) {
									sValue = URLDecoder.decode(sValue);
									sWant = sValue;
								} else {
									sWant = "";
								}
								
								/// 작성일
								sValue = jArr.getJSONObject(i).getString("reg_date");
								String sRegDate = sValue;
								if (!sValue.equals("null")) {
									sRegDate = URLDecoder.decode(sValue);
									sRegDate = WNUtility.getLocalFromGMT(mContext, sRegDate);
								}
								
								/// 수정일
								sValue = jArr.getJSONObject(i).getString("last_modify");
								String sLastModify = sValue;
								if (sValue.equals("null") == false) {
									sValue = URLDecoder.decode(sValue);
									sValue = WNUtility.getLocalFromGMT(mContext, sValue);
									sLastModify = sValue;
								}
								
								if (jArr.getJSONObject(i).isNull("geocode") == false) {
									JSONObject jGeo = jArr.getJSONObject(i).getJSONObject("geocode");
									if (jGeo.isNull("latit") == false) {
										jGeo.getString("latit");
									}
									if (jGeo.isNull("longit") == false) {
										jGeo.getString("longit");
									}
								}
								 String sMyLatit = mPref.getString("latit", "");
								 String sMyLongit = mPref.getString("longit", "");
								 String sDist = "";
								
								final Article item = new Article(sId, sFName, sLName, sPhoto, sBirthday, sAge, sWant, sDist, sRegDate, sLastModify);
								
								/// 새로고침
								if (mReadMode == MODE_READ_REFRESH) {
									// Each row is inserted at index 0, so the rows of a refresh
									// end up at the top in reverse order: a, b and c give c, b, a.
									runOnUiThread(new Runnable() {
								    	public void run() {
											mArticle.add(0, item);
								    	}
								    });
								}
								/// 신규 혹은 추가 읽기
								else {								
									runOnUiThread(new Runnable() {
								    	public void run() {
											mArticle.add(item);
								    	}
								    });
								}
							}
							// Read after the loop; if either key is missing, the JSONException
							// leaves mRet false, even though the rows have already been queued for
							// adding.
							mCurrentPage = json.getInt("page");
							mIsEnd = json.getBoolean("b_end");
							mRet = true;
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
			
			// Always runs last, after the queued add runnables, so notifyDataSetChanged sees every
			// added row; it also releases mIsLoading and closes the dialog.
			runOnUiThread(new Runnable() {
		    	public void run() {
		    		mIsLoading = false;
		    		stopProgressbar();
					mAdapter.notifyDataSetChanged();
					if (mRet == false){
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg , Toast.LENGTH_SHORT).show();
					}
		    	}
		    });
		}
	};
	
	private String mPostContent = "";
	
	/**
	 * Index 0 copies mPostContent to the clipboard and index 1 shares it as plain text through a
	 * chooser; the dialog is dismissed in every case.
	 */
	private DialogInterface.OnClickListener onPostMenuClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case 0:			/// 클립보드 복사
				{
					ClipboardManager cboard;
					cboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					cboard.setText(mPostContent);
					Toast.makeText(getApplicationContext(), getString(R.string.global_clipboard_copy_done), Toast.LENGTH_SHORT).show();
				} break;
				case 1:			/// 다른 화면에 알림
				{
		    	    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		    	    intent.setType("text/plain");
		    	    intent.putExtra(android.content.Intent.EXTRA_TEXT, mPostContent);
		    	    startActivity(Intent.createChooser(intent,getString(R.string.global_share)));		  
				} break;
			}
			dialog.dismiss();
		}
	};

	/**
	 * The search views open MainSearch with the current filters, and its answer comes back under
	 * SELECT_RANGE. The select button opens the popup without a request, and the name-search icon
	 * starts a fresh read that includes the typed name.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
				case R.id.search_layout:
				case R.id.imgSearch:
				case R.id.txtSearch:
				case R.id.imgArrow:
					intent = new Intent(mContext, MainSearch.class);
					intent.putExtra("range", mRangeType);
					intent.putExtra("s_range_country_name", mRangeCountryName);
					intent.putExtra("s_age", mStartAge);
					intent.putExtra("e_age", mEndAge);
		            startActivityForResult(intent, SELECT_RANGE);
		            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
	            	break;
				case R.id.btnMenu:
					intent = new Intent(mContext, MainMenu.class);
					intent.putExtra("class_name", WNUtility.getTopClassName(mContext));
		            startActivityForResult(intent, MODE_MAIN_MENU);
	            	break;
	           case R.id.btnSelectGm:
	        	   if(mMatchAdd == 1){
	        		   intent = new Intent(mContext, Select7Popup.class);
	        		   startActivity(intent);
				   } else {
					   intent = new Intent(mContext, Select7PopupAdd.class);
	        		   startActivity(intent);
				   }
	        	   break;
				case  R.id.ivNameSearch:
					hideSoftKeyboard(v);
					startProgressbar();
					readArticle(MODE_READ);
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * A position equal to the row count is treated as a load-more row; any other position asks the
	 * server to add that member as a match.
	 */
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			if (position == mAdapter.getCount()) {
				startProgressbar();
				readArticle(MODE_READ_MORE);
			} else {
				startProgressbar();
				reqAddGuaranteedMatching(position, mArticle.get(position).Id);
			}
		}
	};
	
	/**
	 * On success it opens the same popup as the select button, chosen by mMatchAdd. When bSuccess
	 * is false, mErrMsg stays null and the generic error text is shown, unlike the read callback,
	 * which shows the returned text.
	 */
	WNHttpPost.OnLoadCompleted onAddGuaranteedMatchingComplete = new WNHttpPost.OnLoadCompleted(){
		public void onResult(boolean bSuccess, final String result) {
			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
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
			
			runOnUiThread(new Runnable() {
		    	public void run() {
		    		stopProgressbar();
		    		if (mRet == false){
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg , Toast.LENGTH_SHORT).show();
					} else {
						if (mMatchAdd == 1) {
							Intent intent = null;
							intent = new Intent(mContext, Select7Popup.class);
		        	   		startActivity(intent);
						} else {
							Intent intent = null;
							intent = new Intent(mContext, Select7PopupAdd.class);
		        	   		startActivity(intent);
						}
					}
		    	}
		    });
		}
	};
	
	/**
	 * MODE_MAIN_MENU and SELECT_WANT always enter the switch; the other codes enter only with
	 * RESULT_OK, so SELECT_RANGE can read data without its own check. Any other result closes the
	 * progress dialog, for example when MainSeeking is cancelled after onCreate showed the dialog.
	 */
	@SuppressWarnings("deprecation")
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		SharedPreferences.Editor ed = mPref.edit();
		if (requestCode == MODE_MAIN_MENU || requestCode == SELECT_WANT || resultCode == RESULT_OK) {
			switch (requestCode) {
				/// 메인 메뉴
				case MODE_MAIN_MENU: {
					if (resultCode == RESULT_OK) {
						/// 로그아웃 여부
						boolean bLogout = data.getBooleanExtra("b_logout", false);
						if (bLogout == true) {
							Intent intent = new Intent(mContext, Login.class);
							startActivity(intent);
							finish();
						}
					}
				} break;
				/// 해야 할 것(소원) 설정
				case SELECT_WANT: {
					if (resultCode == RESULT_OK) {
						mWant = data.getStringExtra("want");
						startProgressbar();
						readArticle(MODE_READ);
					}
				} break;
				
				/// 권역 정보 설정 (전세계, 국가, 도시, 주변)
				case SELECT_RANGE: {
					mRangeType = data.getIntExtra("range", RANGE_WORLD);
					mRangeCountryName = data.getStringExtra("s_range_country_name");
					mStartAge = data.getStringExtra("s_age");
					mEndAge = data.getStringExtra("e_age");
					
					startProgressbar();
					
					// For the near range, the dialog stays up until a location fix arrives and its
					// read completes, or until loadGps finds no provider.
					if(mRangeType == RANGE_NEAR) {
						mDistance = REQUEST_DISTANCE; 
						/// GPS 처리하기
						loadGps();
					} else {
						readArticle(MODE_READ);
					}
					
				} break;
				/// 성별 설정
				case SEEKING_TYPE:
				{
					if (resultCode == RESULT_OK) {
		        		mMeSex = data.getStringExtra("me");
		        		mSexType = data.getStringExtra("seek");
		        		startProgressbar();
						readArticle(MODE_READ);
					}
				} break;
			}
		} else {
			stopProgressbar();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    
	/**
	 * Shows a text editor prefilled with mLink and limited to 500 characters. OK with non-empty
	 * trimmed text stores it as the wish and starts a fresh read, while empty text only shows a
	 * toast. When exit is true, either button also closes the screen.
	 */
	private String inputWant(final boolean exit) {
		String sLink = null;
		final View layout = getLayoutInflater().inflate(R.layout.dialog_editor, null, false);

		EditText edtLink = (EditText)layout.findViewById(R.id.edtInput);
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
				EditText edtLink = (EditText)layout.findViewById(R.id.edtInput);
				String what = edtLink.getText().toString().trim();
				if (what.length() < 1) {
					Toast.makeText(getApplicationContext(), getString(R.string.err_no_input), Toast.LENGTH_SHORT).show();
				} else {
					/// 소원 설정
					mWant = what;
					
					startProgressbar();
					readArticle(MODE_READ);
				}
				
				dialog.dismiss();
				if (exit == true)
					finish();
			}
		});
		dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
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
	 * Asks for coarse, low-power updates every 1000 ms or 5 m from the best enabled provider, and
	 * returns false after a toast and closing the dialog when no provider is found. The fix itself
	 * arrives in onLocationChanged.
	 */
	public boolean loadGps() {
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
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			ret = false;
			mLocManager.removeUpdates(this);
			stopProgressbar();
		} else {
			Location lastLoc = mLocManager.getLastKnownLocation(provider);
			if (lastLoc == null)
				lastLoc = mLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			mLocManager.requestLocationUpdates(provider, 1000, 5, this);
		}
		
		return ret;
	}

	/**
	 * 위치가 변경되면 들어오는 함수
	 */
	public void onLocationChanged(Location location) {
		// Forwards the fix to the listener registered through activate, when there is one.
		if(mLocListener != null) {
			mLocListener.onLocationChanged(location);
			LatLng curLocation = new LatLng(location.getLatitude(), location.getLongitude());		
		}
		
		double latit = location.getLatitude();
		double longit = location.getLongitude();
		
		/// pref에 저장
		SharedPreferences.Editor ed = mPref.edit();
		ed.putString("latit", String.valueOf(latit));
		ed.putString("longit", String.valueOf(longit));
		ed.commit();
		
		WNUtility.log("Latit : " + latit + ", Longit : " + longit);
		
		/// GPS 좌표 읽기
		LatLng pos = new LatLng(latit, longit);
		
		/// GPS 업데이트 해제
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
	 * Stores the listener that onLocationChanged forwards fixes to; deactivate clears it again.
	 */
	public void activate(OnLocationChangedListener listener) {
		mLocListener = listener;
	}

	public void deactivate() {
		mLocListener = null;
	}
	
	/**
	 * Screen and image-cell sizes set once in onCreate and used by ArticleAdapter when it inflates
	 * cells.
	 */
	private int mLCDWidth;
	private int mLCDHeight;
	private int mIVWidth;
	private int mIVHeight;
}
