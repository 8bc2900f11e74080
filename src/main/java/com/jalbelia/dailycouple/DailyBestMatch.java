/*
 * Shows the user's match suggestions in a swipeable photo gallery and lets them answer each one,
 * open a chat or pay to check it out. onCreate chooses between the full list and a single day's
 * match (when the starting intent carries a "date" extra), and readArticle then posts to the
 * server. The load callbacks parse the JSON reply into ImageURL items in mListUrl, which
 * ImageAdapter reads from. Selecting a photo fills the text views and calls setButton, which picks
 * the question text and the visible button panel from both sides' decisions. Answer and chat
 * requests share mHttpPost, mPostParam, mRet and mErrMsg, so a second request started before the
 * first replies overwrites that state, and every callback ends on the UI thread by closing the
 * progress dialog.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyBestMatch extends Activity
{
	/**
	 * Kept so the anonymous listeners and Runnables below can reach the activity, where their own
	 * this would refer to the listener instead.
	 */
	private Activity mContext;
	
	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	private Button mBtnRefresh;
	
	private Gallery mGalPhoto;
	private TextView mTxtDate;
	
	private TextView mTxtName;
	private TextView mTxtPoint;
	private TextView mTxtQuestion;
	private LinearLayout mLayButton;
	private LinearLayout mLayNo;
	private LinearLayout mLayMaybe;
	private LinearLayout mLayYes;
	private LinearLayout mLaySelect;
	private LinearLayout mLayChat;
	private LinearLayout mLayTimeline;
	private LinearLayout mLayLater;
	private LinearLayout mLayCheckout;
	
	/**
	 * Size of each gallery photo, computed in onCreate from the screen width and read by
	 * ImageAdapter.getView.
	 */
	private int mIVWidth;
	private int mIVHeight;
	private int mLCDWidth;
	private int mLCDHeight;
	
	/**
	 * Whether the screen lists all matches or only the one for the date passed in the starting
	 * intent. This chooses the endpoint in readArticle and whether scrolling loads more.
	 */
	final int MATCH_MODE_ALL = 1;
	final int MATCH_MODE_ONE = 2;
	private int mMatchMode = MATCH_MODE_ALL;
	
	final int MATCH_CHECKOUT = 1;
	
	private WNHttpPost mHttpPost;
	private ImageAdapter mAdapterImg;
	
	private ArrayList<ImageURL> mListUrl;
	
	/**
	 * How a list reply is merged: MODE_READ replaces the list, MODE_READ_MORE appends after the
	 * last item, and MODE_READ_REFRESH inserts at the front. readArticle stores the value in
	 * mReadMode for the callback, and MODE_READ also serves as the request code in
	 * onActivityResult.
	 */
	final int MODE_READ 		= 1;
	final int MODE_READ_MORE 	= 2;
	final int MODE_READ_REFRESH = 3;
	private int mReadMode = MODE_READ;

	private String mID;
	private String mAccessKey;
	
	/**
	 * Decision codes compared in setButton with the server's decide and relate_decide values.
	 */
	final int MATCH_NONE 	= 0;
	final int MATCH_NO 		= 1;
	final int MATCH_MAYBE 	= 2;
	final int MATCH_YES 	= 3;
	
	/**
	 * Outcome of the latest request, written by whichever callback runs. A failure that leaves
	 * mErrMsg null shows the generic error string.
	 */
	private String mErrMsg;
	private boolean mRet = false;
	
	/**
	 * Reused by answer and chat requests and cleared before each fill, so keys from an earlier
	 * request are not sent again.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	
	/**
	 * Null whenever no dialog is open. OnImageSelected reads it to tell whether another request is
	 * still pending.
	 */
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	
	/**
	 * Starts true, so no load-more happens until a list reply reports b_end as false.
	 */
	private boolean mIsEnd = true;
	private SharedPreferences mPref = null;
	private int mCurrentPage = 0;
	
	/**
	 * Gallery position the last answer was sent for, so its callback updates that item even if the
	 * user has scrolled since.
	 */
	private int mSelectPos = 0;
	/**
	 * Filled by onStartChatComplete before its UI Runnable reads them to build the ChatRoom
	 * intent.
	 */
	private int mChatID = 0;
	private String mHID;
	private boolean mIsHotline = false;
	
	/**
	 * Date from the starting intent as given (sent as mdate) and its display form. Both stay empty
	 * when listing all matches, and readArticle uses the empty date to fall back to the list
	 * endpoint.
	 */
	private String mMatchDate = "";
	private String mFormatMatchDate = "";
	
    /**
     * Wires the views and listeners, resolves the login, sizes the gallery photos and starts the
     * first load. If no access key is stored, it opens Login and finishes without loading.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.daily_best_match);
        mContext = this;
        
        // Shared by the answer and chat requests. List loads create their own WNHttpPost instead.
        mHttpPost = new WNHttpPost(this);
		
		// The same preference file is read in onResume for the update_match flag.
		mPref = getSharedPreferences("com.jalbelia.dailycouple", Activity.MODE_PRIVATE);
        
        Intent i = getIntent();
		
		// A "date" extra switches to single-day mode and is converted for the date label.
		if(i.hasExtra("date"))
		{
			mMatchDate = i.getStringExtra("date");
			mFormatMatchDate = WNUtility.getGMTFromFormattedDate(this, mMatchDate);
			mMatchMode = MATCH_MODE_ONE;
		}
		else
		{
			mMatchMode = MATCH_MODE_ALL;
		}
        
        mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(View.GONE);
        
        mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        mTxtTitle = (TextView) findViewById(R.id.title);
        mTxtTitle.setText(R.string.menu_best_matches);
        
        mBtnMenu = (Button) findViewById(R.id.btnMenu);
        mBtnMenu.setVisibility(View.GONE);
        
        mBtnRefresh = (Button) findViewById(R.id.btnRefresh);
        mBtnRefresh.setVisibility(View.VISIBLE);
       	mBtnRefresh.setOnClickListener(onButtonClick);
       	
       	mTxtDate = (TextView) findViewById(R.id.txtDate);
       	
       	mGalPhoto = (Gallery) findViewById(R.id.galPhoto);
        mGalPhoto.setOnItemClickListener(onItemClick);
        
        mTxtName = (TextView) findViewById(R.id.txtName);
        mTxtPoint = (TextView) findViewById(R.id.txtPoint);
        mTxtQuestion = (TextView) findViewById(R.id.txtQuestion);
        
        mLayButton = (LinearLayout) findViewById(R.id.button_layout);
        
        mLayNo = (LinearLayout) findViewById(R.id.no_layout);
        mLayNo.setOnClickListener(onButtonClick);
        
        mLayMaybe = (LinearLayout) findViewById(R.id.maybe_layout);
        mLayMaybe.setOnClickListener(onButtonClick);
        
        mLayYes = (LinearLayout) findViewById(R.id.yes_layout);
        mLayYes.setOnClickListener(onButtonClick);
		
        mLaySelect = (LinearLayout) findViewById(R.id.select_layout);
        
		mLayChat = (LinearLayout) findViewById(R.id.chat_layout);
        mLayChat.setOnClickListener(onButtonClick);
		
		mLayTimeline = (LinearLayout) findViewById(R.id.timeline_layout);
        mLayTimeline.setOnClickListener(onButtonClick);
		
		mLayLater = (LinearLayout) findViewById(R.id.later_layout);
        mLayLater.setOnClickListener(onButtonClick);
		
		mLayCheckout = (LinearLayout) findViewById(R.id.checkout_layout);
        mLayCheckout.setOnClickListener(onButtonClick);
        
        String sKey = WNUtility.getAccessKey(mContext);
        if(sKey == null)
        {
        	Intent login = new Intent(mContext, Login.class);
        	startActivity(login);
        	finish();
        }
        else
        {
        	// The stored key holds the user id and the access key joined by a comma; for example
        	// "12,abc" gives mID "12" and mAccessKey "abc".
        	String[] aUI = sKey.split(",");
        	mID = aUI[0];
        	mAccessKey = aUI[1];
        	
        	DisplayMetrics dm = new DisplayMetrics();
        	getWindowManager().getDefaultDisplay().getMetrics(dm);
		
        	mLCDWidth = dm.widthPixels;
        	mLCDHeight = dm.heightPixels;
        	
			// Photos span the screen width, and the height keeps a 300:428 ratio with integer
			// division. For example, a 1080-pixel-wide screen gives 1080*300/428 = 757.
			mIVWidth = mLCDWidth - WNUtility.PixelFromDP(mContext, 0) * 2;
			mIVHeight = (mLCDWidth * 300) / 428;
			
			// In all-matches mode the label starts at today's date. Selecting a photo later
			// replaces it with that match's date.
			if(mMatchMode == MATCH_MODE_ALL)
	        {
				mTxtDate.setText(WNUtility.getTodayWithLocalFormat(this));
	        }
			else
	        {
				mTxtDate.setText(mFormatMatchDate);
	        }
			
			// The adapter keeps this same list object, so items added to mListUrl appear after
			// notifyDataSetChanged.
			mListUrl = new ArrayList<ImageURL>();
        	
        	mAdapterImg = new ImageAdapter(mContext, mListUrl);
        	mGalPhoto.setAdapter(mAdapterImg);
        	mGalPhoto.setOnItemSelectedListener(OnImageSelected);
        	// An AdapterView keeps only one item click listener, so this one, which opens the
        	// tapped profile, replaces onItemClick set above.
        	mGalPhoto.setOnItemClickListener(new OnItemClickListener()
        	{
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
				{
					Intent i = new Intent(mContext, ProfileView.class);
					i.putExtra("fid", mAdapterImg.getFID(pos));
					i.putExtra("nick", mAdapterImg.getName(pos));
					startActivity(i);
				}
        	});
			
			// The dialog is shown before loading starts. While mProgDlg is set, OnImageSelected
			// also holds back from starting a load-more.
			startProgressbar();
			readArticle(MODE_READ);
        }
    }
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Another screen can set update_match to ask for a reload. The flag is cleared first, so
		// each request causes only one reload.
		if(mPref.getBoolean("update_match", false))
		{
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("update_match", false);
			editor.commit();
			
			int pos = mGalPhoto.getSelectedItemPosition();
    		
    		startProgressbar();
        	readArticle(MODE_READ);
		}
	}

	@Override 
	protected void onStop() 
	{ 
		super.onStop(); 
		
		// Closes a dialog still open when the screen leaves view. A callback that arrives later
		// then finds mProgDlg null and closes nothing.
		stopProgressbar();
	}
	
	@Override
	public void onActivityResult(int request, int result, Intent intent)
	{
		// Only a successful result for request code MODE_READ (1) reloads the list from scratch.
		if(result == RESULT_OK)
		{
			switch(request)
			{
				case MODE_READ:
					startProgressbar();
					readArticle(MODE_READ);
					break;
			}
		}
	}
	
	/**
	 * Sends a list request through its own WNHttpPost, so a load leaves the listener on mHttpPost,
	 * used by answers and chat, untouched. mReadMode, mRet and mErrMsg are set before sending
	 * because the callback reads them. The returned mRet holds only what has been set by the time
	 * connect returns, and the real outcome is handled in the callback.
	 */
	private boolean readArticle(int mode)
	{
		WNHttpPost post = new WNHttpPost(mContext);
		mReadMode = mode;
		mRet = false;
		mErrMsg = null;
		HashMap<String, String> param = new HashMap<String, String>();
		param.clear();
		
		// With a specific date only that day's match is loaded
		if(mMatchMode == MATCH_MODE_ALL || mMatchDate.length() < 1)
		{
			post.setOnLoadCompleteListener(onReadArticleComplete);
			
			// MODE_READ and MODE_READ_REFRESH send no parameters. MODE_READ_MORE sends the match
			// id of the last item as start_id.
			if(mode != MODE_READ)
			{
				if(mode == MODE_READ_MORE)
				{
					// Needs at least one item, because an empty list would give index -1.
					// Load-more starts only from a gallery selection, which implies the list has
					// an item.
					param.put("start_id", mAdapterImg.getMID(mAdapterImg.getCount() - 1));
				}
			}
			
			post.setOnLoadCompleteListener(onReadArticleComplete);
			post.connect(mID, mAccessKey, "https://api.matchapp.example/user/matching", param);
		}
		else
		{
			post.setOnLoadCompleteListener(onReadArticleComplete);
			
			// The single-day endpoint identifies the match by its date alone.
			param.put("mdate", mMatchDate);
			
			post.setOnLoadCompleteListener(onReadOneArticleComplete);
			post.connect(mID, mAccessKey, "https://api.matchapp.example/user/matching/daily", param);
		}
		
		return mRet;
	}
	
	/**
	 * Does nothing. onCreate replaces it on the gallery before any tap can reach it.
	 */
	private OnItemClickListener onItemClick = new OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
		{
		}
	};
    
	/**
	 * Handles the refresh button, the three answer panels, chat, timeline and checkout. Every case
	 * except refresh acts on the match currently selected in the gallery.
	 */
	private OnClickListener onButtonClick = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			Intent i;
			
			int pos = mGalPhoto.getSelectedItemPosition();
			
			switch(v.getId())
			{
				// Refresh reloads the whole list and replaces the current items.
				case R.id.btnRefresh:
					pos = mGalPhoto.getSelectedItemPosition();
					startProgressbar();
					readArticle(MODE_READ);
					break;
				case R.id.imgPhoto:
					i = new Intent(mContext, ProfileView.class);
					i.putExtra("fid", mAdapterImg.getFID(pos));
					i.putExtra("nick", mAdapterImg.getName(pos));
					startActivity(i);
					break;
				// Each answer sends the item's yyyy-MM-dd date, and the progress dialog stays open
				// until the callback closes it.
				case R.id.no_layout:
					startProgressbar();
					noMatch(mAdapterImg.getFormatDate(pos), pos);
					break;
				case R.id.maybe_layout:
					startProgressbar();
					maybeMatch(mAdapterImg.getFormatDate(pos), pos);
					break;
				case R.id.yes_layout:
					startProgressbar();
					yesMatch(mAdapterImg.getFormatDate(pos), pos);
					break;
				case R.id.chat_layout:
					startProgressbar();
					startChat(mAdapterImg.getFID(pos), mAdapterImg.getName(pos));
					break;
				case R.id.timeline_layout:
					i = new Intent(mContext, ProfileView.class);
					i.putExtra("fid", mAdapterImg.getFID(pos));
					i.putExtra("nick", mAdapterImg.getName(pos));
					i.putExtra("view_timeline", true);
					startActivity(i);
					break;
				// Opens the purchase confirmation, passing this match's formatted date along with
				// the title, total and mode values as they stand.
				case R.id.checkout_layout:
					i = new Intent(mContext, SendGiftConfirm.class);
					i.putExtra("name", getString(R.string.match_checkout_title));
					i.putExtra("total", 49);
					i.putExtra("date", mAdapterImg.getFormatDate(pos));
					i.putExtra("mode", 2);
					startActivity(i);
					break;
			}
		}	
	};
	
	/**
	 * Sends a "no" answer for the match with the given date. mSelectPos records which item to
	 * update once the reply arrives, and the listener is set before connect.
	 */
	private boolean noMatch(String date, int pos)
	{
		mHttpPost.setOnLoadCompleteListener(onNoMatchComplete);
		
		mSelectPos = pos;
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("mdate", date);
		
		mHttpPost.connect(mID, mAccessKey, "https://api.matchapp.example/user/matching/no", mPostParam);
		
		return mRet;
	}
	
	/**
	 * Reads the new own decision (decide) and the other side's decision (relate_decide). On
	 * success it writes both into the item at mSelectPos and redraws the panels. A JSON error
	 * leaves mRet false and mErrMsg null, so the generic error text is shown.
	 */
	WNHttpPost.OnLoadCompleted onNoMatchComplete = new WNHttpPost.OnLoadCompleted() 
	{
		@Override
		public void onResult(boolean bSuccess, String result) 
		{
			int nMe = 0;
			int nYou = 0;

			if(bSuccess)
			{
				try 
				{
					JSONObject json = new JSONObject(result);
			        int nCode = json.getInt("code");
					
			        if(nCode == 0)
			        {
			        	nMe = json.getInt("decide");
			        	nYou = json.getInt("relate_decide");
			        	
			        	mRet = true;
			        }
				    else
				    {
				    	// The server sends its error text URL-encoded, so it is decoded before
				    	// display.
				    	mErrMsg = URLDecoder.decode(json.getString("msg"));
				    }
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
			}
			else
			{
				mErrMsg = result;
			}
			
			// Copied into final locals so the Runnable below can use them.
			final int me = nMe;
			final int you = nYou;
			
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					stopProgressbar();
					
					if(mRet == false)
					{
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// ImageURL stores decisions as text, and getMeSelect and getYouSelect
						// parse them back to ints.
						mAdapterImg.setMeSelect(mSelectPos, new StringBuilder().append(me).toString());
						mAdapterImg.setYouSelect(mSelectPos, new StringBuilder().append(you).toString());
						
						setButton(mAdapterImg.getMeSelect(mSelectPos), 
								mAdapterImg.getYouSelect(mSelectPos), mAdapterImg.getSex(mSelectPos), mAdapterImg.getName(mSelectPos), mAdapterImg.isCheckOut(mSelectPos));
					}
				}
			});
		}
	};
	
	/**
	 * Follows the same flow as noMatch, but sends to the maybe endpoint with onMaybeMatchComplete.
	 */
	private boolean maybeMatch(String date, int pos)
	{
		mHttpPost.setOnLoadCompleteListener(onMaybeMatchComplete);
		
		mSelectPos = pos;
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("mdate", date);
		
		mHttpPost.connect(mID, mAccessKey, "https://api.matchapp.example/user/matching/maybe", mPostParam);
		
		return mRet;
	}
	
	/**
	 * Parses the reply and updates the UI the same way as onNoMatchComplete. The reply's decisions
	 * replace those of the item at mSelectPos.
	 */
	WNHttpPost.OnLoadCompleted onMaybeMatchComplete = new WNHttpPost.OnLoadCompleted() 
	{
		@Override
		public void onResult(boolean bSuccess, String result) 
		{
			int nMe = 0;
			int nYou = 0;

			if(bSuccess)
			{
				try 
				{
					JSONObject json = new JSONObject(result);
			        int nCode = json.getInt("code");
					
			        if(nCode == 0)
			        {
			        	nMe = json.getInt("decide");
			        	nYou = json.getInt("relate_decide");
			        	
			        	mRet = true;
			        }
				    else
				    {
				    	mErrMsg = URLDecoder.decode(json.getString("msg"));
				    }
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
			}
			else
			{
				mErrMsg = result;
			}
			
			final int me = nMe;
			final int you = nYou;
			
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					stopProgressbar();
					
					if(mRet == false)
					{
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						mAdapterImg.setMeSelect(mSelectPos, new StringBuilder().append(me).toString());
						mAdapterImg.setYouSelect(mSelectPos, new StringBuilder().append(you).toString());
						
						setButton(mAdapterImg.getMeSelect(mSelectPos), 
								mAdapterImg.getYouSelect(mSelectPos), mAdapterImg.getSex(mSelectPos), mAdapterImg.getName(mSelectPos), mAdapterImg.isCheckOut(mSelectPos));
					}
				}
			});
		}
	};
	
	/**
	 * Follows the same flow as noMatch, but sends to the yes endpoint with onYesMatchComplete.
	 */
	private boolean yesMatch(String date, int pos)
	{
		mHttpPost.setOnLoadCompleteListener(onYesMatchComplete);
		
		mSelectPos = pos;
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("mdate", date);
		
		mHttpPost.connect(mID, mAccessKey, "https://api.matchapp.example/user/matching/yes", mPostParam);
		
		return mRet;
	}
	
	/**
	 * Parses the reply and updates the UI the same way as onNoMatchComplete, for the "yes" answer.
	 */
	WNHttpPost.OnLoadCompleted onYesMatchComplete = new WNHttpPost.OnLoadCompleted() 
	{
		@Override
		public void onResult(boolean bSuccess, String result) 
		{
			int nMe = 0;
			int nYou = 0;

			if(bSuccess)
			{
				try 
				{
					JSONObject json = new JSONObject(result);
			        int nCode = json.getInt("code");
					
			        if(nCode == 0)
			        {
			        	nMe = json.getInt("decide");
			        	nYou = json.getInt("relate_decide");
			        	
			        	mRet = true;
			        }
				    else
				    {
				    	mErrMsg = URLDecoder.decode(json.getString("msg"));
				    }
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
			}
			else
			{
				mErrMsg = result;
			}
			
			final int me = nMe;
			final int you = nYou;
			
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					stopProgressbar();
					
					if(mRet == false)
					{
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						mAdapterImg.setMeSelect(mSelectPos, new StringBuilder().append(me).toString());
						mAdapterImg.setYouSelect(mSelectPos, new StringBuilder().append(you).toString());
						
						setButton(mAdapterImg.getMeSelect(mSelectPos), 
								mAdapterImg.getYouSelect(mSelectPos), mAdapterImg.getSex(mSelectPos), mAdapterImg.getName(mSelectPos), mAdapterImg.isCheckOut(mSelectPos));
					}
				}
			});
		}
	};
	
	/**
	 * Parses a list reply into ImageURL items. Every list change goes through runOnUiThread, which
	 * keeps the order of calls. So for MODE_READ the clear runs before the adds, and the closing
	 * Runnable (notify, buttons, toast) runs after all of them.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() 
	{
		@Override
		public void onResult(boolean bSuccess, String result) 
		{
			if(bSuccess)
			{
				try 
				{
					JSONObject json = new JSONObject(result);
			        int nCode = json.getInt("code");
					
			        if(nCode == 0)
			        {
			        	// Only a full read empties the list. Load-more and refresh keep the
			        	// existing items.
			        	if(mReadMode == MODE_READ)
			        	{
			        		runOnUiThread(new Runnable() 
			        		{
			        			@Override
			        			public void run() 
			        			{
			        				mListUrl.clear();
			        				mGalPhoto.removeViews(0, mAdapterImg.getCount());
			        			}
			        		});
			        	}
			        	
			        	// An empty mt_list counts as a failure with the no-list message and leaves
			        	// mIsEnd and mCurrentPage unchanged.
			        	JSONArray match = json.getJSONArray("mt_list");
						int nCnt = match.length();
						
						if(nCnt >= 1)
						{
							
							for(int idx = 0; idx < nCnt; idx++)
				        	{
								// Numbers are kept as text in ImageURL. decide and relate_decide
								// are parsed back to ints when read.
								final String sMID = new StringBuilder().append(match.getJSONObject(idx).getInt("match_id")).toString();
								final String sPoint = new StringBuilder().append(match.getJSONObject(idx).getInt("point")).toString();
								
								boolean bCheckOut = false;
								
								// consume is optional and marks whether this match has been
								// checked out; when it is missing, the value is false.
								if(match.getJSONObject(idx).has("consume"))
								{
									bCheckOut = match.getJSONObject(idx).getBoolean("consume");
								}
								
								final boolean isCheckOut = bCheckOut; 
								
								final String sYou = new StringBuilder().append(match.getJSONObject(idx).getInt("relate_decide")).toString();
								final String sMe = new StringBuilder().append(match.getJSONObject(idx).getInt("decide")).toString();
								
								String sFormatDate = "";
								String sDate = match.getJSONObject(idx).getString("reg_date");
								
								// For a JSON null, org.json's getString returns the text "null",
								// so that text is tested instead of a null reference. A dated item
								// gets a yyyy-MM-dd form, used as mdate for answers and checkout,
								// plus a local display form. An undated item keeps "null" as its
								// display date and an empty formatted date.
								if(sDate.equals("null") == false)
								{
									sDate = URLDecoder.decode(sDate);
									sFormatDate = WNUtility.getFormattedDateFromGMT(mContext, sDate, "yyyy-MM-dd");
									sDate = WNUtility.getLocalDateFromGMT(mContext, sDate);
								}
								
								JSONObject user = match.getJSONObject(idx).getJSONObject("user");

								final String sID = user.getString("mem_id");
								
								// A missing first or last name becomes an empty string before
								// makeFullName joins the two.
								String sTemp = user.getString("first_name");
								
								if(sTemp.equals("null") == false)
									sTemp = URLDecoder.decode(sTemp);
				            	else
				            		sTemp = "";
				            	
				            	String FName = sTemp;
				            	
				            	sTemp = user.getString("last_name");
				            	
				            	if(sTemp.equals("null") == false)
									sTemp = URLDecoder.decode(sTemp);
				            	else
				            		sTemp = "";
				            	
				            	String LName = sTemp;
				            	
								final String sName = WNUtility.makeFullName(FName, LName);
								
								final String sSex = user.getString("gender");
								
								// With an image, sThumb is the path convertPicPath builds with
								// 400, and it is what the gallery downloads. Without one, sImg
								// stays "null" and sThumb stays null.
								String sImg = user.getString("image").toString();
								String sThumb = null;
								if(sImg.equals("null") == false)
								{
									sImg = URLDecoder.decode(sImg);
									sThumb = WNUtility.convertPicPath(sImg, 400);
								}
								
								final ImageURL item = new ImageURL(sMID, sMe, sYou, sID, sDate, sFormatDate, sName, sSex, sPoint, sImg, sThumb, isCheckOut);
								
								// Full reads and load-more append items in reply order. Refresh
								// inserts each item at index 0, so a reply of A, B, C ends up as
								// C, B, A ahead of the old items.
								if(mReadMode == MODE_READ || mReadMode == MODE_READ_MORE)
								{
									runOnUiThread(new Runnable() 
									{
										@Override
										public void run() 
										{
											mListUrl.add(item);
										}
									});
								}
								else
								{
									runOnUiThread(new Runnable() 
				            		{
										@Override
										public void run() 
										{		
											mListUrl.add(0, item);
										}
				            		});
								}
				            }
							
							// page is optional. b_end is read here, and when true it stops
							// OnImageSelected from loading more.
							if(json.has("page"))
								mCurrentPage = json.getInt("page");
							
							mIsEnd = json.getBoolean("b_end");
							
							mRet = true;
						}
						else
						{
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
			        }
			        else
			        {
			        	mErrMsg = URLDecoder.decode(json.getString("msg"));
			        }
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			else
			{
				mRet = false;
				mErrMsg = result;
			}
			
			runOnUiThread(new Runnable() 
        	{
				@Override
				public void run() 
				{
					stopProgressbar();
					
					// The adapter is notified even on failure, because a full read may already
					// have cleared the list.
					mAdapterImg.notifyDataSetChanged();
					
					if(mRet == false)
					{
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// After a success, the panels follow the gallery's current selection. This
						// is skipped when nothing is selected (position below 0).
						int cnt = mAdapterImg.getCount();
						int pos = mGalPhoto.getSelectedItemPosition();
						
						if(cnt > 0 && pos >= 0)
						{
							setButton(mAdapterImg.getMeSelect(pos), 
									mAdapterImg.getYouSelect(pos), mAdapterImg.getSex(pos), mAdapterImg.getName(pos), mAdapterImg.isCheckOut(pos));
						}
					}
					
					// With no items, the question and the answer buttons are hidden.
					if(mAdapterImg.getCount() < 1)
					{
						mTxtQuestion.setVisibility(View.GONE);
						mLayButton.setVisibility(View.GONE);
					}
				}
        	});
		}
	};
	
	/**
	 * Parses the single-day reply, whose match fields sit at the top level rather than in mt_list,
	 * into one ImageURL. Unlike the list callback, it never sets mIsEnd or mCurrentPage and never
	 * calls setButton itself.
	 */
	WNHttpPost.OnLoadCompleted onReadOneArticleComplete = new WNHttpPost.OnLoadCompleted() 
	{
		@Override
		public void onResult(boolean bSuccess, String result) 
		{
			if(bSuccess)
			{
				try 
				{
					JSONObject json = new JSONObject(result);
			        int nCode = json.getInt("code");
					
			        if(nCode == 0)
			        {
			        	if(mReadMode == MODE_READ)
			        	{
			        		runOnUiThread(new Runnable() 
			        		{
			        			@Override
			        			public void run() 
			        			{
			        				mListUrl.clear();
			        				mGalPhoto.removeViews(0, mAdapterImg.getCount());
			        			}
			        		});
			        	}
						
			        	// This reply carries no match_id. The empty id is never used for
			        	// load-more, which only runs in all-matches mode.
			        	final String sMID = "";
						final String sPoint = new StringBuilder().append(json.getInt("point")).toString();
						
						boolean bCheckOut = false;
						
						if(json.has("consume"))
						{
							bCheckOut = json.getBoolean("consume");
						}
						
						final boolean isCheckOut = bCheckOut; 
						
						final String sYou = new StringBuilder().append(json.getInt("relate_decide")).toString();
						final String sMe = new StringBuilder().append(json.getInt("decide")).toString();
						
						String sFormatDate = "";
						String sDate = json.getString("reg_date");
						
						if(sDate.equals("null") == false)
						{
							sDate = URLDecoder.decode(sDate);
							sFormatDate = WNUtility.getFormattedDateFromGMT(mContext, sDate, "yyyy-MM-dd");
							sDate = WNUtility.getLocalDateFromGMT(mContext, sDate);
						}
								
						JSONObject user = json.getJSONObject("user");

						final String sID = user.getString("mem_id");
						
						String FName = user.getString("first_name");
						
						if(FName.equals("null") == false)
							FName = URLDecoder.decode(FName);
		            	else
		            		FName = "";
		            	
		            	String LName = user.getString("last_name");
		            	
		            	if(LName.equals("null") == false)
		            		LName = URLDecoder.decode(LName);
		            	else
		            		LName = "";
		            	
		            	String sName = WNUtility.makeFullName(FName, LName);
						
						final String sSex = user.getString("gender");
						
						String sImg = user.getString("image").toString();
						String sThumb = null;
						if(sImg.equals("null") == false)
						{
							sImg = URLDecoder.decode(sImg);
							sThumb = WNUtility.convertPicPath(sImg, 400);
						}
						
						final ImageURL item = new ImageURL(sMID, sMe, sYou, sID, sDate, sFormatDate, sName, sSex, sPoint, sImg, sThumb, isCheckOut);
						
						// In this mode readArticle is only called with MODE_READ, so the item is
						// appended to the list that was just cleared.
						if(mReadMode == MODE_READ || mReadMode == MODE_READ_MORE)
						{
							runOnUiThread(new Runnable() 
							{
								@Override
								public void run() 
								{
									mListUrl.add(item);
								}
							});
						}
						else
						{
							runOnUiThread(new Runnable() 
		            		{
								@Override
								public void run() 
								{		
									mListUrl.add(0, item);
								}
		            		});
						}
						
						mRet = true;
			        }
			        else
			        {
			        	mErrMsg = URLDecoder.decode(json.getString("msg"));
			        }
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			else
			{
				mRet = false;
				mErrMsg = result;
			}
			
			runOnUiThread(new Runnable() 
        	{
				@Override
				public void run() 
				{
					stopProgressbar();
					
					mAdapterImg.notifyDataSetChanged();
					
					if(mRet == false)
					{
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					
					if(mAdapterImg.getCount() < 1)
					{
						mTxtQuestion.setVisibility(View.GONE);
						mLayButton.setVisibility(View.GONE);
					}
				}
        	});
		}
	};
	
	/**
	 * Asks the server to create a private chat with the selected match. The title is the
	 * private-title string formatted with the match's name and the user's own name joined by ", ",
	 * and id_list carries the match's member id.
	 */
	private boolean startChat(String fid, String name)
	{
		mHttpPost.setOnLoadCompleteListener(onStartChatComplete);
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		String title = String.format(getString(R.string.chat_msg_private_title), name + ", " + WNUtility.getUserName(mContext));
		mPostParam.put("title", title);
		mPostParam.put("id_list", fid);
		
		mHttpPost.connect(mID, mAccessKey, "https://api.matchapp.example/chat/create", mPostParam);
		
		return mRet;
	}
	
	/**
	 * Stores the chat id, host id and hotline flag, then opens ChatRoom on the UI thread with the
	 * chat id as text, the host id, a mode and cnt 2.
	 */
	WNHttpPost.OnLoadCompleted onStartChatComplete = new WNHttpPost.OnLoadCompleted() 
	{
		@Override
		public void onResult(boolean bSuccess, String result) 
		{
			if(bSuccess)
			{
				try 
				{
					JSONObject json = new JSONObject(result);
			        int nCode = json.getInt("code");
					
			        if(nCode == 0)
			        {
			        	mChatID = json.getInt("chat_id");
	        			mHID = new StringBuilder().append(json.getInt("master_id")).toString();
	        			
	        			// isNull is true for a missing key as well as a JSON null, so either case
	        			// opens the chat in the safe mode.
	        			if(json.isNull("b_hotline") == false)
	        				mIsHotline = json.getBoolean("b_hotline");
	        			else
	        				mIsHotline = false;
	        			
	        			mRet = true;
			        }
				    else
				    {
				    	mErrMsg = URLDecoder.decode(json.getString("msg"));
				    }
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			else
			{
				mErrMsg = result;
			}
			
			runOnUiThread(new Runnable() 
        	{
				@Override
				public void run() 
				{
					stopProgressbar();
					
					if(mRet == false)
					{
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Intent i = new Intent(mContext, ChatRoom.class);
						i.putExtra("chat_id", new StringBuilder().append(mChatID).toString());
						
						if(mIsHotline == true)
							i.putExtra("mode", ChatRoom.CHAT_HOTLINE);
						else
							i.putExtra("mode", ChatRoom.CHAT_SAFE);
						
						i.putExtra("host_id", mHID);
						i.putExtra("cnt", 2);
						startActivity(i);
					}
				}
        	});
		}
	};
    
    /**
     * Runs when the gallery selection changes and redraws the date, name, point, question and
     * panels for that match. The top date label switches from the initial date to this match's
     * local date.
     */
    public OnItemSelectedListener OnImageSelected = new OnItemSelectedListener() 
	{
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) 
		{
			mTxtDate.setText(mAdapterImg.getDate(pos));
			mTxtName.setText(mAdapterImg.getName(pos));
			// The point line is the match_point label, a space, then the item's point value.
			String point = new StringBuilder().append(getString(R.string.match_point)).append(" ").append(mAdapterImg.getPoint(pos)).toString();
			mTxtPoint.setText(point);
			
			String sex = mAdapterImg.getSex(pos);
			
			// Any value other than "M" uses the "her" wording.
			if(sex.equals("M"))
			{
				mTxtQuestion.setText(R.string.match_question_him);
			}
			else
			{
				mTxtQuestion.setText(R.string.match_question_her);
			}
			
			int nMe = mAdapterImg.getMeSelect(pos);
			int nYou = mAdapterImg.getYouSelect(pos);
			
			setButton(nMe, nYou, sex, mAdapterImg.getName(pos), mAdapterImg.isCheckOut(pos));
			
			// not while a refresh or an answer (with its progress) is pending: they share the mode and result fields
			if(mMatchMode == MATCH_MODE_ALL && mIsEnd == false && mProgDlg == null)
			{
				// This runs on any selection, not only the last item. The request continues after
				// the last item's match id.
				readArticle(MODE_READ_MORE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) 
		{
		}
	};
	
	/**
	 * One match entry as parsed from a reply. mMID is the match id (empty in single-day mode), mMe
	 * and mYou are decision codes as text, mID is the other member's id, mDate is the display
	 * date, mFDate is the yyyy-MM-dd form sent as mdate, and mOrigURL and mThumbURL are the photo
	 * addresses.
	 */
	public class ImageURL
	{
		String mMID;
		String mMe;
		String mYou;
		
		String mID;
		String mDate;
		String mFDate;
		String mName;
		String mSex;
		String mPoint;
		String mOrigURL;
		String mThumbURL;
		boolean mIsCheckOut;
		
		ImageURL(String mid, String me, String you, String id, String date, String fdate, String name, String sex, String point, String origImage, String thumb, boolean isCheckOut)
		{
			mMID = mid;
			mMe = me;
			mYou = you;
			
			mID = id;
			mDate = date;
			mFDate = fdate;
			mName = name;
			mSex = sex;
			mPoint = point;
			mOrigURL = origImage;
			mThumbURL = thumb;
			mIsCheckOut = isCheckOut;
		}
	}

	/**
	 * Exposes the shared list to the gallery and to the activity's handlers. Every getter indexes
	 * the list directly, so pos must lie between 0 and getCount() - 1.
	 */
	public class ImageAdapter extends BaseAdapter 
    {
        private Context mContext;
        private ArrayList<ImageURL> mListPhoto;
        
        public ImageAdapter(Context c, ArrayList<ImageURL> listPhoto) 
        {
            mContext = c;
            mListPhoto = listPhoto;
        }

        @Override
    	public int getCount() 
        {
            return mListPhoto.size();
        }
        
        public String getFID(int pos)
        {
        	return mListPhoto.get(pos).mID;
        }
        
        public String getMID(int pos)
        {
        	return mListPhoto.get(pos).mMID;
        }
        
        public String getDate(int pos)
        {
        	return mListPhoto.get(pos).mDate;
        }
        
        public String getFormatDate(int pos)
        {
        	return mListPhoto.get(pos).mFDate;
        }
        
        public String getName(int pos)
        {
        	return mListPhoto.get(pos).mName;
        }
        
        public String getSex(int pos)
        {
        	return mListPhoto.get(pos).mSex;
        }
        
        /**
         * Parses the stored decision text. The value came from getInt, so it is numeric.
         */
        public int getYouSelect(int pos)
        {
        	return Integer.parseInt(mListPhoto.get(pos).mYou);
        }
        
        public int getMeSelect(int pos)
        {
        	return Integer.parseInt(mListPhoto.get(pos).mMe);
        }
        
        /**
         * Overwrites the stored decision. Callers pass an int already turned into text.
         */
        public void setMeSelect(int pos, String select)
        {
        	mListPhoto.get(pos).mMe = select;
        }
        
        public void setYouSelect(int pos, String select)
        {
        	mListPhoto.get(pos).mYou = select;
        }
        
        public String getPoint(int pos)
        {
        	return mListPhoto.get(pos).mPoint;
        }
        
        public String getOrigURL(int pos)
        {
        	return mListPhoto.get(pos).mOrigURL;
        }
        
        public String getThumbURL(int pos)
        {
        	return mListPhoto.get(pos).mThumbURL;
        }
        
        public boolean isCheckOut(int pos)
        {
        	return mListPhoto.get(pos).mIsCheckOut;
        }

    	/**
    	 * getItem returns the original image address, and getItemId returns the position itself.
    	 */
    	@Override
    	public Object getItem(int position) 
    	{
    		return mListPhoto.get(position).mOrigURL;
    	}

    	@Override
    	public long getItemId(int position) 
    	{
    		return position;
    	}

    	/**
    	 * Reuses the recycled ImageView when the gallery offers one; otherwise it builds one at
    	 * the computed photo size, cropped to fill. Each call starts a new WNImageDownloader for
    	 * the item's thumbnail address, which is null when the match has no image.
    	 */
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) 
    	{
    		ImageView imgView;

    		if (convertView == null) 
    		{
    			imgView = new ImageView(mContext);
    			imgView.setMaxWidth(mIVWidth);
    			imgView.setMaxHeight(mIVHeight);
    			imgView.setLayoutParams(new Gallery.LayoutParams(mIVWidth, mIVHeight));
    			imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    		} 
    		else 
    		{
    			imgView = (ImageView) convertView;
    		}
    		WNImageDownloader mDownloader = new WNImageDownloader();
    		mDownloader.download(mListPhoto.get(position).mThumbURL, imgView);

    		return imgView;
    	}
    }
	
	/**
	 * Shows one cancelable wait dialog at a time. A second call while a dialog is open does
	 * nothing, so every request path can call it.
	 */
	public void startProgressbar()
	{
		if (mProgDlg == null)
		{
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener()
			{
				// Cancelling clears mProgDlg, so a later startProgressbar shows a fresh dialog and
				// the pending callback's stopProgressbar finds nothing to close.
				public void onCancel(DialogInterface dialog)
				{
					if (mThread != null && mThread.isAlive() == true)
					{
						mThread.interrupt();
					}

					mProgDlg = null;
				}
			});
		}
	}

	/**
	 * Does nothing when no dialog is open, so both onStop and the callbacks can call it.
	 */
	public void stopProgressbar()
	{
		if (mProgDlg != null)
		{
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	/**
	 * Picks the question text and which panel is visible: the answer buttons, the select panel
	 * (chat, timeline, later) or the checkout panel. The choice depends on the own decision nMe,
	 * the other side's nYou and whether the match is checked out. Checks run in this order: own
	 * answer, then whether the other side answered, then payment, then the other side's answer.
	 */
	private void setButton(int nMe, int nYou, String sex, String name, boolean checkout)
	{
		String question;
		
		if(nMe == MATCH_NONE)
		{
			mTxtQuestion.setVisibility(View.VISIBLE);
			
			if(sex.equals("M"))
			{
				mTxtQuestion.setText(R.string.match_question_him);
			}
			else
			{
				mTxtQuestion.setText(R.string.match_question_her);
			}
			
			mLayButton.setVisibility(View.VISIBLE);
			mLaySelect.setVisibility(View.GONE);
			mLayCheckout.setVisibility(View.GONE);
		}
		else if(nMe == MATCH_NO)
		{
			mTxtQuestion.setVisibility(View.VISIBLE);
			mTxtQuestion.setText(R.string.match_select_me_no);
			
			mLayButton.setVisibility(View.GONE);
			mLaySelect.setVisibility(View.GONE);
			mLayCheckout.setVisibility(View.GONE);
		}
		else
		{
			if(nYou == MATCH_NONE)
			{
				mTxtQuestion.setVisibility(View.VISIBLE);
				
				question = String.format(getString(R.string.match_select_you_none), name);
				
				mTxtQuestion.setText(question);
				
				mLayButton.setVisibility(View.GONE);
				mLaySelect.setVisibility(View.GONE);
				mLayCheckout.setVisibility(View.GONE);
			}
			else if(checkout == false)
			{
				mTxtQuestion.setVisibility(View.VISIBLE);
				
				question = String.format(getString(R.string.match_not_check_out), name);
				
				mTxtQuestion.setText(question);
				
				mLayButton.setVisibility(View.GONE);
				mLaySelect.setVisibility(View.GONE);
				mLayCheckout.setVisibility(View.VISIBLE);
			}
			else
			{
				// Only a mutual yes gets the both-yes wording, together with the select panel.
				if(nYou == MATCH_YES && nMe == MATCH_YES)
				{
					mTxtQuestion.setVisibility(View.VISIBLE);
					
					question = String.format(getString(R.string.match_select_both_yes), name);
					
					mTxtQuestion.setText(question);
					
					mLayButton.setVisibility(View.GONE);
					mLaySelect.setVisibility(View.VISIBLE);
					mLayCheckout.setVisibility(View.GONE);
				}
				else if(nYou == MATCH_NO)
				{
					mTxtQuestion.setVisibility(View.VISIBLE);
					
					question = String.format(getString(R.string.match_select_you_no), name);
					
					mTxtQuestion.setText(question);
					
					mLayButton.setVisibility(View.GONE);
					mLaySelect.setVisibility(View.GONE);
					mLayCheckout.setVisibility(View.GONE);
				}
				else if(nYou == MATCH_MAYBE)
				{
					mTxtQuestion.setVisibility(View.VISIBLE);
					
					question = String.format(getString(R.string.match_select_you_maybe), name);
					
					mTxtQuestion.setText(question);
					
					mLayButton.setVisibility(View.GONE);
					mLaySelect.setVisibility(View.VISIBLE);
					mLayCheckout.setVisibility(View.GONE);
				}
				else
				{
					mTxtQuestion.setVisibility(View.VISIBLE);
					
					question = String.format(getString(R.string.match_select_you_yes), name);
					
					mTxtQuestion.setText(question);
					
					mLayButton.setVisibility(View.GONE);
					mLaySelect.setVisibility(View.VISIBLE);
					mLayCheckout.setVisibility(View.GONE);
				}
			}
		}
	}
}
