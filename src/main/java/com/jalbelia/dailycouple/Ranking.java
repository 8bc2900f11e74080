/*
 * Shows a ranked list of users fetched from a server and filtered by order (coins or reputation),
 * region, gender and a reputation threshold. onCreate reads the stored access key (or sends the
 * user to Login), wires the list to an ArticleAdapter that shares the mArticle list, and starts
 * the first readArticle. readArticle turns the mode fields into POST parameters, and
 * onReadArticleComplete parses the JSON reply into Article objects, updates page and end flags and
 * reports errors on the UI thread. Option buttons open CommonList and apply the picked value in
 * onActivityResult. Choosing near-me asks LocationManager for one fix whose coordinates are sent
 * with later searches.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
 * Implements LocationListener to receive fixes from loadGps, and LocationSource so a map can
 * register through activate and deactivate and be handed each fix.
 */
public class Ranking extends Activity implements LocationListener, LocationSource {
	static boolean bGpsOn = false;

	/**
	 * Sent as the "distance" parameter only in near-me mode; mDistance is reset to it each time
	 * near-me is picked.
	 */
	private final String REQUEST_DISTANCE	= "20000";		///< 위치 검색시 거리
	
	private Activity mContext;						///< Global Context
	private LinearLayout mLayLogo;					///< Logo Layout
	private LinearLayout mLayTitle;					///< Title Layout
	private TextView mTxtTitle;						///< Title TextView
	private Button mBtnMenu;						///< Top Menu Button
	private LinearLayout mLayEval;					///< Evaluation Layout
	private Button mBtnRich;						///< Richest Button
	private Button mBtnRepu;						///< Repuation Button
	private Button mBtnLoc;							///< Location Option Button
	private Button mBtnSex;							///< Sex Option Button
	private Button mBtnEval;						///< Evaluation Option Button
	private Button mBtnSearch;						///< Search Button
	private ListView mListRank;						///< List View
	private ArticleAdapter mAdapter;				///< List Adapter
	private ArrayList<Article> mArticle;			///< Search Result Articles
	
	/**
	 * Indexed by mLocMode-1, so the order must match the LOC_* values: LOC_WORLD (1) shows
	 * global_world and LOC_NEARME (4) shows global_nearme.
	 */
	final int[] mLocName		= { R.string.global_world,		///< 전세계
									R.string.global_country,	///< 국가별
									R.string.global_city,		///< 도시별
									R.string.global_nearme };	///< 내주변
	/**
	 * mSexName and mSexValue are both indexed by mSexMode-1; for example SEX_WOMAN (2) shows
	 * profile_seeking_woman and sends "W". "B" is never sent, because readArticle skips gender for
	 * SEX_BOTH.
	 */
	final int[] mSexName		= { R.string.profile_seeking_man, 
									R.string.profile_seeking_woman,
									R.string.profile_seeking_both };
	final String[] mSexValue	= { "M", "W", "B" };

	final int[] mEvalName		= { R.string.ranking_10,
									R.string.ranking_50,
									R.string.ranking_100,};
	/**
	 * Indexed by mEvalMode-1 and sent as "repute", so EVAL_50 (2) sends 50.
	 */
	final int[] mEvalValue	= { 10, 50, 100 };
									
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int PICK_REGION				= 1;
	private final int PICK_SEX					= 2;
	private final int PICK_EVALUATE				= 3;

	/**
	 * mReadMode decides the page number sent and whether parsed items go to the front or the end
	 * of the list.
	 */
	private final int MODE_NONE		= 99;
	private final int MODE_READ		= 0;			///< Read Articles Mode
	private final int MODE_READ_REFRESH		= 1;	///< Read Articles Mode - Refresh
	private final int MODE_READ_MORE		= 2;	///< Read Articles Mode - More
	private int mReadMode			= MODE_NONE;	///< Read Mode
	
	private final int LOC_NEARME	= 4;			///< 내주변
	private final int LOC_CITY		= 3;			///< 국가 내 도시별
	private final int LOC_COUNTRY	= 2;			///< 국가별
	private final int LOC_WORLD		= 1;			///< World
	private int mLocMode			= LOC_WORLD;
	private final int SEX_MAN		= 1;
	private final int SEX_WOMAN		= 2;
	private final int SEX_BOTH		= 3;
	private int mSexMode			= SEX_BOTH;
	private final int EVAL_10		= 1;
	private final int EVAL_50		= 2;
	private final int EVAL_100		= 3;
	private int mEvalMode			= EVAL_10;
	private final int ORDER_RICHEST	= 1;
	private final int ORDER_REPUTE	= 2;
	/**
	 * Sent as "orderBy"; it also decides whether getView shows coins or reputation in the score
	 * column.
	 */
	private int mOrderMode			= ORDER_RICHEST;
	
	private String mID;								///< Login User ID
	private String mAccessKey;						///< Access Key
	/**
	 * mRet and mErrMsg are reset by readArticle, set while parsing, and read in the UI runnable
	 * that ends onReadArticleComplete.
	 */
	private boolean mRet = false;					///< Read Return Code
	private String mErrMsg;							///< Error Message
	/**
	 * Reused for every request and cleared at the start of readArticle, so options from an earlier
	 * search don't carry over.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();		///< HTTP Post Parameters
	private WNHttpPost mHttpPost;					///< HttpPost Object

	private ProgressDialog mProgDlg = null;			///< Progress Dialog
	private Thread mThread = null;					///< Thread Object

	/**
	 * Taken from "b_end". It starts true, so scrolling asks for no further page until a reply
	 * reports more.
	 */
	private boolean mIsEnd = true;					///< 목록의 끝

	private SharedPreferences mPref = null;

	///< page
	private int mCurrentPage = 0;
	
	//
	//	요청시 GPS Listener 적용을 위해서...
	//
	private OnLocationChangedListener mLocListener = null;		///< GPS Listener

	////< 현재 위치의 좌표
	private double mLatitude		= 0.0;
	/**
	 * Both coordinates start at 0.0 and are overwritten only by onLocationChanged; they are sent
	 * as "latit" and "longit" in near-me mode.
	 */
	private double mLongitude		= 0.0;
	private String mDistance		= REQUEST_DISTANCE;	///< 위치 검색시 거리
	/**
	 * Created in loadGps, so it stays null until near-me is chosen; onStop and stopGpsUpdate check
	 * it before removing updates.
	 */
	private LocationManager mLocManager;				///< Location Manager
	
//////////////////////////////////////////////////////////////////////////////////////////
//
//	ArticleAdapter
//
	private HashMap<String, String> mStatusMap = new HashMap<String, String>();
//
	class Article {
		String	Id;				///< ID
		String	Nick;			///< NickName
		String	Image;			///< Image
		String	Comment;		///< Comment
		String	Date;			///< Date
		/**
		 * Keys "coins", "reputes" and "score" hold integers as decimal strings built in
		 * onReadArticleComplete; getView parses "coins" back with Long.parseLong.
		 */
		HashMap<String, String> Status;
		
		//	Constructor...
		Article(String sID, String sImg, String sNick, String sWant, String sDate, HashMap<String, String> status) {
			// The constructor takes the image before the nickname, which is the order the callback
			// passes them in.
			Id		= sID;
			Nick	= sNick;
			Image	= sImg;
			Comment	= sWant;
			Date	= sDate;
			Status	= status;
		}
	}
//
	class ArticleAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;

		/**
		 * arSrc is the same list object as mArticle, so items added to mArticle show up after
		 * notifyDataSetChanged.
		 */
		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		@Override
		public int getCount() { return arSrc.size(); }
	
		/**
		 * Reads mArticle, which holds the same list that arSrc points to.
		 */
		@Override
		public Object getItem(int position) { return mArticle.get(position); }
	
		@Override
		public long getItemId(int position) { return position; }
		
		public String getID( int position ) { return (String) arSrc.get(position).Id; }
		
		public String getComment( int position ) { return (String) arSrc.get(position).Comment; }
		
		private final WNImageDownloader imageLoader = new WNImageDownloader();			////< 이미지 다운로드를 위한 Object
		
//////////////////////////////////////////////////////////////////////////////////////////
//
//	ViewHolder
//
		class ViewHolder {
			/**
			 * Only the image view is cached; the text views are looked up again on every getView
			 * call.
			 */
			ImageView imgProfile;
		}
//
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	        
			// A row is inflated only when no recycled view is given; the holder stored in its tag
			// is reused afterwards.
			if ( convertView == null ) {
		        convertView = Inflater.inflate( layout, parent, false );
		        
		        holder = new ViewHolder();
		        holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
		        convertView.setTag( holder );
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			//	get Group Image
			holder.imgProfile.setTag( position );
			// An empty or "null" image clears the drawable, so a recycled row doesn't keep the
			// previous user's picture.
			String img = (String) arSrc.get(position).Image;
			if ( img != null && img.equals("null") == false && img.length() > 0 ) {
				WNImageDownloader mDownloader = new WNImageDownloader();
				mDownloader.download(img, holder.imgProfile);
			} else {
				holder.imgProfile.setImageDrawable(null);
			}		
			
		    TextView txtNick = (TextView) convertView.findViewById(R.id.txtNick);
		    txtNick.setText( (String) arSrc.get(position).Nick );
		    
		    TextView txtScore = (TextView) convertView.findViewById(R.id.txtScore);
		    
		    if ( mOrderMode == ORDER_RICHEST ) {
		    	// Coins are printed with grouping separators followed by the coin label; for
		    	// example "1234567" becomes "1,234,567" in a locale that groups with commas.
		    	String coin = String.format("%,d", Long.parseLong(arSrc.get(position).Status.get("coins")));
		    	txtScore.setText(coin+getString(R.string.global_coin));
		    } else {
		    	// Reputation mode formats the average score and the count of rating users with the
		    	// profile_point and profile_users strings, joined by a space.
		    	String score = String.format(getString(R.string.profile_point), arSrc.get(position).Status.get("score"));
		    	String users = String.format(getString(R.string.profile_users), arSrc.get(position).Status.get("reputes"));
		    	txtScore.setText(score+" "+users);
		    }

			String sBody = (String) arSrc.get(position).Comment;
			TextView txtBody = (TextView) convertView.findViewById(R.id.txtComment);
	        txtBody.setText( sBody );
	        txtBody.setTag(position);
		
		    TextView txtDate = (TextView) convertView.findViewById(R.id.txtDate);
		    txtDate.setText( (String) arSrc.get(position).Date );
		    
	      	return convertView;
	    }
	}

//////////////////////////////////////////////////////////////////////////////////////////
//
//	Event fot onCreate
//
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Sets up the title bar and option buttons, then either redirects to Login or builds the
        // list and starts the first search.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ranking);

        mContext = this;
        mHttpPost = new WNHttpPost(this);
        
		//	Title
      	mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
      	mLayLogo.setVisibility(View.GONE);
		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(R.string.title_ranking);
      	mBtnMenu = (Button) findViewById(R.id.btnMenu);
      	mBtnMenu.setVisibility(View.GONE);

      	// Option
      	mBtnRich = (Button) findViewById(R.id.btnRichest);
      	mBtnRich.setOnClickListener(onButtonClick);
      	
      	mBtnRepu = (Button) findViewById(R.id.btnReputation);
      	mBtnRepu.setOnClickListener(onButtonClick);
      	
      	mBtnLoc = (Button) findViewById(R.id.btnLoc);
      	// Button labels come from the current modes, so the defaults show global_world,
      	// profile_seeking_both and ranking_10.
      	mBtnLoc.setText(getString(mLocName[mLocMode-1]));
      	mBtnLoc.setOnClickListener(onButtonClick);
      	
      	mBtnSex = (Button) findViewById(R.id.btnSex);
      	mBtnSex.setText(getString(mSexName[mSexMode-1]));
      	mBtnSex.setOnClickListener(onButtonClick);
      	
      	// Evaluation
      	mLayEval = (LinearLayout) findViewById(R.id.evaluate_layout);
 
      	mBtnEval = (Button) findViewById(R.id.btnEval);
	   	mBtnEval.setText(getString(mEvalName[mEvalMode-1]));
      	mBtnEval.setOnClickListener(onButtonClick);

      	// Button
      	mBtnSearch = (Button) findViewById(R.id.btnSearch);
      	mBtnSearch.setOnClickListener(onButtonClick);
      	
  		// The key is stored as "id,key": the part before the comma is the user ID and the part
  		// after it is the access key, and both are sent with every request. With no key the screen
  		// starts Login and finishes itself.
  		String sKey = WNUtility.getAccessKey(this);
  		if ( sKey == null ) {
  			Intent login = new Intent(mContext, Login.class);
  			startActivity(login);
  			finish();
  		} else {
  			String[] aUI = sKey.split(",");
  			mID = aUI[0];
  			mAccessKey = aUI[1];
  			
  			//	List
  			mListRank = (ListView) findViewById(R.id.lstRank);
  			mArticle = new ArrayList<Article>();
  			mAdapter = new ArticleAdapter(this, R.layout.ranking_cell, mArticle);
  			mListRank.setAdapter(mAdapter);
  			mListRank.setOnItemClickListener(OnItemClick);
  			mListRank.setOnScrollListener(OnListScroll);

  			// Highlights whichever order button matches mOrderMode, the same way the button
  			// handlers do.
  			if ( mOrderMode == ORDER_RICHEST ) {
  	  			mBtnRich.setBackgroundResource(R.drawable.top_left_btn_over);
  	  			mBtnRepu.setBackgroundResource(R.drawable.top_left_btn);
  			} else {
  				mBtnRich.setBackgroundResource(R.drawable.top_left_btn);
  	  			mBtnRepu.setBackgroundResource(R.drawable.top_left_btn_over);
  			}
  		
  			//	get Article List....
  			//	Reading message
  			startProgressbar();
    		// The first load uses MODE_READ, which requests page 1 into an empty list.
    		readArticle(MODE_READ);
    	}
	}
	
//////////////////////////////////////////////////////////////////////////////////////////
//
	@Override
	protected void onStop() {
		// Dismisses any progress dialog and stops location updates so no fix is delivered while
		// the screen is stopped.
		super.onStop();
		
		stopProgressbar();
        if ( mLocManager != null ) {
        	mLocManager.removeUpdates(this);
        }
	}
	
//////////////////////////////////////////////////////////////////////////////////////////
//
//	리스너 설정...
//	버튼 Event 처리...
//
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		// Richest and Reputation only change the mode, highlight and evaluation row; nothing is
		// fetched until Search is pressed. The evaluation row is visible only in reputation mode,
		// the only mode in which "repute" is sent.
		public void onClick(View v) {
		
			switch( v.getId() ) {
				case R.id.btnSearch:
					startProgressbar();
					readArticle(MODE_READ);
					break;				
				case R.id.btnRichest:
					mBtnRich.setBackgroundResource(R.drawable.top_left_btn_over);
					mBtnRepu.setBackgroundResource(R.drawable.top_left_btn);
					mLayEval.setVisibility(View.GONE);
					mOrderMode = ORDER_RICHEST;
					break;
				case R.id.btnReputation:
					mBtnRich.setBackgroundResource(R.drawable.top_left_btn);
					mBtnRepu.setBackgroundResource(R.drawable.top_left_btn_over);
					mLayEval.setVisibility(View.VISIBLE);
					mOrderMode = ORDER_REPUTE;
					break;
				case R.id.btnLoc:					
					// CommonList is opened with a mode extra; the picked value comes back in the
					// extra that onActivityResult reads for this request code.
					Intent i = new Intent(mContext, CommonList.class);
					i.putExtra("mode", 3);
					startActivityForResult(i, PICK_REGION);
					break;
				case R.id.btnSex:
					Intent j = new Intent(mContext, CommonList.class);
					j.putExtra("mode", 7);
					startActivityForResult(j, PICK_SEX);
					break;
				case R.id.btnEval:
					Intent k = new Intent(mContext, CommonList.class);
					k.putExtra("mode", 8);
					startActivityForResult(k, PICK_EVALUATE);
					break;					
			}
		}		
	};
	
//////////////////////////////////////////////////////////////////////////////////////////
//
//	Interface Event: onActivityResult
//	from Selection Activity...
//
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Cancelled pickers leave every option as it was.
		if ( RESULT_OK != resultCode ) return;
		
		switch(requestCode) {
			case PICK_REGION:
				// The value comes back as a string and is used as a 1-based index; for example "4"
				// sets LOC_NEARME, shows mLocName[3] and starts GPS. The progress dialog then
				// stays open until a fix arrives or loadGps finds no provider.
				mLocMode = Integer.valueOf(intent.getStringExtra("range"));
				mBtnLoc.setText(getString(mLocName[mLocMode-1]));
				if ( mLocMode == LOC_NEARME ) {
					startProgressbar();
					mDistance = REQUEST_DISTANCE;
					loadGps();
				}
				break;
			case PICK_SEX:
				mSexMode = Integer.valueOf(intent.getStringExtra("sex"));
				mBtnSex.setText(getString(mSexName[mSexMode-1]));
				break;
			case PICK_EVALUATE:
				mEvalMode = Integer.valueOf(intent.getStringExtra("evaluate"));
				mBtnEval.setText(getString(mEvalName[mEvalMode-1]));
				break;
		}
	}
//////////////////////////////////////////////////////////////////////////////////////////
//
	private boolean readArticle(int nMode) {
		mReadMode = nMode;
		String sURL = "https://api.ranking-service.example/user/ranking";
		// The listener is set again on each call because mHttpPost is a single shared object.
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		// MODE_READ clears the list and asks for page 1, MODE_READ_REFRESH asks for page 1 without
		// clearing, and MODE_READ_MORE asks for the next page; after page 3, for example, it sends
		// "4".
		if ( mReadMode == MODE_READ ) {
			mPostParam.put("page", "1");
			if ( mAdapter.isEmpty() == false ) {
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		} else if ( mReadMode == MODE_READ_REFRESH ) {
			mPostParam.put("page", "1");
		} else if ( mReadMode == MODE_READ_MORE ) {
			mPostParam.put("page", ""+(mCurrentPage+1));
		}
		// Example: reputation order, EVAL_50, women, country region sends orderBy=2, repute=50,
		// gender=W and region=2.
		mPostParam.put("orderBy", ""+mOrderMode);
		if ( mOrderMode == ORDER_REPUTE ) {
			mPostParam.put("repute", ""+mEvalValue[mEvalMode-1]);
		}
		if ( mSexMode != SEX_BOTH ) {
			mPostParam.put("gender", ""+mSexValue[mSexMode-1]);
		}
		mPostParam.put("region", ""+mLocMode);
		// Near-me adds the distance and the last stored coordinates, which are still 0.0 if no fix
		// has arrived yet.
		if ( mLocMode == LOC_NEARME ) {
			mPostParam.put("distance", ""+mDistance);
			mPostParam.put("latit", ""+mLatitude);
			mPostParam.put("longit", ""+mLongitude);
		}
		mHttpPost.connect( mID, mAccessKey, sURL, mPostParam );
		return mRet;
	}

//////////////////////////////////////////////////////////////////////////////////////////
//
//	Read New Article Complete...
//
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			// Code 0 with a non-empty "mem_list" counts as success; any other code shows the
			// URL-decoded "msg".
			if ( bSuccess == true ) {
				try { 
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");		///< 에러 코드
					if ( nCode == 0 ) {
						//	success
						JSONArray jArr = (JSONArray) json.getJSONArray("mem_list");
						int nCnt = jArr.length();

						if ( nCnt >= 1 ) {
							for ( int i=0; i<nCnt; i++ ) {
								String sID = jArr.getJSONObject(i).getString("mem_id");		///< User ID
								// In each field the literal string "null" marks a missing value
								// and anything else is URL-decoded. Missing names become "", a
								// missing image becomes "", a missing comment becomes the
								// err_no_input text, and a missing date stays "null".
								if ( sID.equals("null") == false ) sID = URLDecoder.decode(sID);	
								String sFName = jArr.getJSONObject(i).getString("first_name");		///< User First Name
								if ( sFName.equals("null") == false ) sFName = URLDecoder.decode(sFName);
								else sFName = "";	
								String sLName = jArr.getJSONObject(i).getString("last_name");		///< User Last Name
								if ( sLName.equals("null") == false ) sLName = URLDecoder.decode(sLName);
								else sLName = "";
								String sNick = WNUtility.makeFullName(sFName, sLName);		///< User Nick Name
								String sImg = jArr.getJSONObject(i).getString("image");		///< User Image
								// The decoded image path is passed through convertPicPath with 100
								// before it is stored.
								if ( sImg.equals("null") == false ) sImg = WNUtility.convertPicPath(URLDecoder.decode(sImg), 100);
								else sImg = "";
								String sWant = jArr.getJSONObject(i).getString("wanna_do");		///< Commnet
								if ( sWant.equals("null") == false ) sWant = URLDecoder.decode(sWant);
								else sWant = getString(R.string.err_no_input);
								String sDate = jArr.getJSONObject(i).getString("reg_date");		///< Reg Date
								if ( sDate.equals("null") == false ) {
									sDate = URLDecoder.decode(sDate);
									// The decoded date is converted from GMT to local time for
									// display.
									sDate = WNUtility.getLocalFromGMT(mContext, sDate);
								}

								// The three status integers are stored as strings; "score" comes
								// from "repute_avg".
								JSONObject status = (JSONObject) jArr.getJSONObject(i).getJSONObject("status");
								HashMap<String, String> statusMap = new HashMap<String, String>();
								statusMap.put("coins", ""+status.getInt("coins"));
								statusMap.put("reputes", ""+status.getInt("reputes"));
								statusMap.put("score", ""+status.getInt("repute_avg"));

								//	Add Item
								final Article item = new Article(sID, sImg, sNick, sWant, sDate, statusMap);
								// Items are added through runOnUiThread, so mArticle is only
								// changed on the UI thread. A refresh inserts each item at index
								// 0, so a reply A, B, C ends up as C, B, A above the existing
								// rows.
								if ( mReadMode == MODE_READ_REFRESH ) {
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

							//	Page Information
							mCurrentPage = json.getInt("page");		///< Current Page
							// Page and end flags are updated only when the reply holds at least
							// one member; mIsEnd false allows the scroll listener to request more.
							mIsEnd = json.getBoolean("b_end");		///< End of List

							//	Success!
							mRet = true;

						} else {
							//	No Product or Error
							mRet = false;
							// An empty list counts as failure and shows err_no_list.
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
					} else {
						//	Error
						mErrMsg = URLDecoder.decode(json.getString("msg"));	///< Error Message
					}
				} catch (JSONException e) {
					// A malformed reply leaves mRet false and mErrMsg null, so the UI step shows
					// global_occur_error.
					e.printStackTrace();
				}					
			} else {
				//	Error
				mRet = false;
				// On a transport failure, the result text itself becomes the message shown.
				mErrMsg =  result;
			}

			// This runnable is queued after the item runnables, so notifyDataSetChanged sees every
			// new item. It also clears mIsLoading so the next scroll can load again.
			runOnUiThread(new Runnable() {
            	public void run() {
	        		//	Stop Progress...
	        		stopProgressbar();
	
            		//	Update...
            		mAdapter.notifyDataSetChanged();

            		//	Allow the next page to be loaded on scroll
            		mIsLoading = false;

            		if ( mRet == false ) {
						if ( mErrMsg == null ) mErrMsg = getString(R.string.global_occur_error);
        				Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
            		}
            	}
            });
		}
	};

//////////////////////////////////////////////////////////////////////////////////////////
//
//	리스너 설정...
//	아이템 클릭에 따른 이벤트 처리...
//
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			// totalCnt is headers plus items, so a position equal to it is one past the last item;
			// with no headers and 20 items, for example, that is position 20. Other positions
			// index arSrc directly.
			int totalCnt = mListRank.getHeaderViewsCount()+mAdapter.getCount();
			if ( position == totalCnt ) {
				//	More List
				startProgressbar();
				readArticle(MODE_READ_MORE);
			} else {
				// Opens ProfileView with the clicked user's ID as "fid" and nickname as "nick".
				Intent intent = new Intent(mContext, ProfileView.class);
				intent.putExtra("fid", mAdapter.arSrc.get(position).Id);
				intent.putExtra("nick", mAdapter.arSrc.get(position).Nick);
				startActivity(intent);
			}
		}
	};
	
//////////////////////////////////////////////////////////////////////////////////////////
//
//	Internal Method...
//
	boolean mIsLoading = false ;	///< Scrolling 관리를 위한...
	/**
	 * Loads the next page when scrolling stops with the last item visible. With 20 items and a
	 * last visible position of 19, it requests page mCurrentPage+1. mIsLoading blocks repeat
	 * requests until the reply has been handled.
	 */
	AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if ( mIsLoading ) return;
			switch(scrollState) {
				case SCROLL_STATE_IDLE:
					if ( mIsEnd == false ) {
			        	int cnt =	mAdapter.getCount();
						if ( cnt > 0 && mListRank.getLastVisiblePosition() >= cnt-1 ) {
			        		//	Reading message
							mIsLoading = true;
			        		startProgressbar();
			        		readArticle(MODE_READ_MORE);
			        	} 
					}
					break;
			}
		}			
	};
	
	////////////////////////////////////////////////////////////////////////////////////
	//
	/** Starting progress bar
		현재 진행중인 작업을 Progress Bar로 표시합니다.
	 */ 
	public void startProgressbar() {
		// Only one dialog exists at a time. It is cancelable, and cancelling stops GPS updates,
		// interrupts mThread if it is running, and clears the reference so the next call creates a
		// new dialog.
		if (mProgDlg == null)
		{
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					stopGpsUpdate();
					 
					if (mThread != null && mThread.isAlive())
						mThread.interrupt();
					
					mProgDlg = null;
				}
			});
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////
	//
	/** Stop ProgressBar
		
	 */
	public void stopProgressbar() {
		
		// Clearing the reference lets startProgressbar show a new dialog next time.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	public void stopGpsUpdate() {
        if ( mLocManager != null ) {
        	mLocManager.removeUpdates(this);
        }
	}

	/**
	 * Picks an enabled provider using coarse, low-power criteria and asks it for updates;
	 * onLocationChanged then takes the first fix. It returns false after a toast and closing the
	 * dialog when no provider is available.
	 */
	public boolean loadGps()
	{
		boolean ret = true;
		
		//
	    //	get GPS Object
	    //	선호도를 Low 로 한다.(idle 상태에서 gps wake up이 되지 않도록 제어
		//
	    mLocManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	    Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
       
	    String provider;

	    // Passing true limits the choice to providers that are currently enabled.
	    provider = mLocManager.getBestProvider( criteria, true );
	    //
	    //	제공자가 없으면 한 번 더 조회합니다.
	    //
	    if ( provider == null ) {
	    	criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	    	provider = mLocManager.getBestProvider(criteria, true);
	    }
	    
	    if ( provider == null ) {
	      	String msg = getString(R.string.err_invalid_location);
	      	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			ret = false;
            mLocManager.removeUpdates(this);
            stopProgressbar();
	    } else {
	    	Location location = mLocManager.getLastKnownLocation(provider);
	    
	    	if (location == null) {
	    		location = mLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    	}
	    
	    	// Updates are requested at most every 1000 ms and 5 m, but the first fix removes them
	    	// again.
	    	mLocManager.requestLocationUpdates( provider, 1000, 5, this);
	    }
	    
	    return ret;
	}

	////////////////////////////////////////////////////////////////////////////////////
	//
	/** Current GPS of Location Callback Method
	 */
	@Override
	public void onLocationChanged(Location location) {
		// A map that registered through activate gets the same fix forwarded.
		if ( mLocListener != null ) {
			mLocListener.onLocationChanged(location);
	    
		    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		}
		
		//	현재 위치를 알아냄
		double latit = location.getLatitude();
		double longit = location.getLongitude();
		// The fix is logged, then updates stop so only one fix is used per loadGps call. The
		// coordinates are stored for the next Search and the progress dialog closes.
		WNUtility.log("Latit : "+latit+", Longit : "+longit);
		LatLng pos = new LatLng(latit, longit);
		
		//	Location Update를 중지
        mLocManager.removeUpdates(this);
        
        mLatitude = pos.latitude;
        mLongitude = pos.longitude;
 
        stopProgressbar();
	}
	
	/**
	 * GPS 상태변화
	 */
	@Override
    public void onProviderDisabled(String provider) {}
	
	@Override
    public void onProviderEnabled(String provider) {}
	
	@Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mLocListener = listener;
	}

	@Override
	public void deactivate() {
		mLocListener = null;
	}
}
