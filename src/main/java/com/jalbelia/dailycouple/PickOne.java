/*
 * Shows three switchable lists for a coin-prize pick-one game: open games, games the user has
 * joined, and a player ranking filtered by sex and time span. Each list has its own ArrayList,
 * BaseAdapter, read method and completion listener. A read method posts a request through
 * WNHttpPost with the stored member id and access key; its listener parses the JSON reply and adds
 * rows through runOnUiThread before a final UI runnable notifies the adapter and clears the busy
 * state. Scroll listeners fetch the next page when the list comes to rest on its last row, until
 * the reply's b_end flag says there are no more. Two shared-preference flags, read in onResume,
 * force a full reload of the open or joined list on return.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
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

/**
 * Hosts the tabs, owns the three row lists and the single progress dialog shared by every request.
 */
public class PickOne extends Activity {

	/**
	 * Tab identifiers; onButtonClick stores the tapped one in mViewMode before showing that tab's
	 * list.
	 */
	static final int VIEW_LIST = 1;
	static final int VIEW_JOINED = 2;
	static final int VIEW_RANKING = 3;
	/**
	 * Player limit for a game: a game whose players count is at least this shows the closed badge,
	 * and tapping its join button does nothing.
	 */
	final int MAX_MEMBER = 8;
	/**
	 * Both filled in onCreate from the stored access key, split on the comma, and passed to every
	 * connect call.
	 */
	private String mID;
	private String mAccessKey;
	private Activity mContext;
	private int mViewMode = VIEW_LIST;
	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	private Button mBtnCreate;
	private FrameLayout mLaySex;
	private FrameLayout mLayWithin;
	private TextView mTxtSex;
	private TextView mTxtWithin;
	private ListView mListGame;
	private ArticleAdapter mAdapter;
	private TextView mTxtList;
	private ListView mListJoined;
	private ArticleAdapterJoined mAdapterJoined;
	private TextView mTxtJoined;
	private ListView mListRanking;
	private ArticleAdapterRanking mAdapterRanking;
	private TextView mTxtRanking;
	private LinearLayout mLayOption;
	
	/**
	 * The same list objects are handed to the adapters by reference, so adding to them and then
	 * calling notifyDataSetChanged is how rows appear.
	 */
	private ArrayList<Article> mArticle;
	private ArrayList<ArticleJoined> mArticleJoined;
	private ArrayList<ArticleRanking> mArticleRanking;
	/**
	 * Read modes: MODE_READ clears the list and loads the first page, MODE_READ_REFRESH sends the
	 * first row's id as start_id and puts new rows at the top, and MODE_READ_MORE sends the last
	 * row's id and appends; MODE_NONE holds only until the first read.
	 */
	private final int MODE_NONE = 99;
	private final int MODE_READ = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE = 2;
	private int mReadMode = MODE_NONE;
	private int mJoinedReadMode = MODE_NONE;
	private int mRankingReadMode = MODE_NONE;
	
	/**
	 * These values index mSexName and mWithinName and are also sent as the sex and within request
	 * parameters.
	 */
	final int SEX_ALL = 0;
	final int SEX_MAN = 1;
	final int SEX_WOMAN = 2;
	final int WITHIN_WEEK = 0;
	final int WITHIN_MONTH = 1;
	final int WITHIN_ALL = 2;
	private int mRankingSex = SEX_ALL;
	private int mRankingWithin = WITHIN_ALL;
	/**
	 * String resources picked by the selected filter value; a value outside 0 to 2 coming back
	 * from the chooser would throw when indexed.
	 */
	final int[] mSexName = {R.string.pickone_list_all, R.string.pickone_list_man, R.string.pickone_list_woman};
	final int[] mWithinName = {R.string.pickone_list_month, R.string.pickone_list_3month, R.string.pickone_list_all_time};
	
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	private final int RANKING_SEX = 1;
	private final int RANKING_WITHIN = 2;
	
	/**
	 * Shared poster used only by addFavorite; the list reads each make a new WNHttpPost so every
	 * request carries its own listener.
	 */
	private WNHttpPost mHttpPost;
	/**
	 * Result and message of the favorite request, written by onAddFavoriteComplete and read by its
	 * UI runnable.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * The one progress dialog; null means none is showing, which lets startProgressbar and
	 * stopProgressbar be called repeatedly without stacking or double dismissing.
	 */
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	/**
	 * True until a reply sets b_end to false, so no scroll paging can start before a first page
	 * has loaded.
	 */
	private boolean mIsEnd = true;
	private boolean mIsJoinedEnd = true;
	private boolean mIsRankingEnd = true;
	private SharedPreferences mPref = null;
	private int mCurrentPage = 0;
	
	public PickOne() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_one);
        mContext = this;
        mHttpPost = new WNHttpPost(this);
        // Private preference file holding the two reload flags that onResume checks.
        mPref = getSharedPreferences("com.jalbelia.dailycouple", MODE_PRIVATE);
		SharedPreferences.Editor editor = mPref.edit();
		// Flags are cleared on creation so the onResume that follows onCreate does not repeat the
		// load that onCreate starts itself.
		editor.putBoolean("pickone_list_update", false);
		editor.putBoolean("pickone_join_update", false);
		editor.commit();
        
        // The shared header layout is reused: logo and menu hidden, title shown, and the confirm
        // button relabelled as the create button.
        mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(View.GONE);
        mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(R.string.menu_pick_one);
        mBtnMenu = (Button) findViewById(R.id.btnMenu);
        mBtnMenu.setVisibility(View.GONE);
        mBtnCreate = (Button) findViewById(R.id.btnConfirm);
		mBtnCreate.setBackgroundResource(R.drawable.common_title_ok);
		mBtnCreate.setText(R.string.pickone_create);
		mBtnCreate.setVisibility(View.VISIBLE);
		mBtnCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the game-creation screen, passing the current user's name.
				Intent i = new Intent(mContext, PickOneCreate.class);
				i.putExtra("nick", WNUtility.getUserName(mContext));
				startActivity(i);
			}
        });
		
		// No stored access key means the user is not logged in: the login screen opens and this
		// activity finishes, skipping the rest of setup.
		String sKey = WNUtility.getAccessKey(this);
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		}
		else
		{
			// The key is expected as "id,key"; for "42,abc" mID becomes "42" and mAccessKey "abc",
			// and a key without a comma throws here.
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			// Each list and its adapter are created together so the adapter reads the very list
			// the completion listeners fill.
			mArticle = new ArrayList<Article>();
			mAdapter = new ArticleAdapter(this, R.layout.pick_one_cell, mArticle);
			
			mArticleJoined = new ArrayList<ArticleJoined>();
			mAdapterJoined = new ArticleAdapterJoined(this, R.layout.pick_one_joined_cell, mArticleJoined);
			
			mArticleRanking = new ArrayList<ArticleRanking>();
			mAdapterRanking = new ArticleAdapterRanking(this, R.layout.pick_one_ranking_cell, mArticleRanking);
			
			mTxtList = (TextView) findViewById(R.id.txtList);
	        mTxtList.setOnClickListener(onButtonClick);
	        mTxtJoined = (TextView) findViewById(R.id.txtJoined);
	        mTxtJoined.setOnClickListener(onButtonClick);
	        mTxtRanking = (TextView) findViewById(R.id.txtRanking);
	        mTxtRanking.setOnClickListener(onButtonClick);
	        
	        mLayOption = (LinearLayout) findViewById(R.id.option_layout);
	        // The filter row stays hidden until the ranking tab is chosen.
	        mLayOption.setVisibility(View.GONE);
	        
	        mLaySex = (FrameLayout) findViewById(R.id.sex_layout);
	        mLaySex.setOnClickListener(onButtonClick);
	        mLayWithin = (FrameLayout) findViewById(R.id.within_layout);
	        mLayWithin.setOnClickListener(onButtonClick);
	        mTxtSex = (TextView) findViewById(R.id.txtSex);
	        mTxtWithin = (TextView) findViewById(R.id.txtWithin);

	        mListGame = (ListView) findViewById(R.id.lstGame);
			mListGame.setAdapter(mAdapter);
			mListGame.setOnScrollListener(OnListScroll);
			mListGame.setOnItemClickListener(onItemClick);
			
			mListJoined = (ListView) findViewById(R.id.lstJoined);
			mListJoined.setAdapter(mAdapterJoined);
			mListJoined.setOnScrollListener(OnJoinedListScroll);
			mListJoined.setOnItemClickListener(onJoinedItemClick);
			
			mListRanking = (ListView) findViewById(R.id.lstRanking);
			mListRanking.setAdapter(mAdapterRanking);
			mListRanking.setOnScrollListener(OnRankingListScroll);
			mListRanking.setOnItemClickListener(onRankingItemClick);
			
			// The dialog is raised before the first open-game read; the read's completion runnable
			// dismisses it.
			startProgressbar();
			readArticle(0);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Each flag is cleared and committed before its reload, so one set flag causes exactly one
		// full reload of that list.
		SharedPreferences.Editor editor = mPref.edit();
		
		// A set flag triggers a full MODE_READ reload; no dialog is started here, and the
		// completion's stopProgressbar simply does nothing when none is showing.
		if(mPref.getBoolean("pickone_list_update", false)) {
			editor.putBoolean("pickone_list_update", false);
			editor.commit();
			
			this.readArticle(0);
		}
		if(mPref.getBoolean("pickone_join_update", false)) {
			editor.putBoolean("pickone_join_update", false);
			editor.commit();
			
			this.readJoinedArticle(0);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses any dialog still showing when the activity leaves the screen.
		stopProgressbar();
	}
	
	View.OnClickListener onButtonClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i;
			switch (v.getId()) {
			// Every tab tap, even on the tab already shown, highlights that tab, shows only its
			// list and reloads it from scratch.
			case R.id.txtList:
				
				mViewMode = VIEW_LIST;
				mTxtList.setBackgroundResource(R.drawable.topmenu_btn_over);
				mTxtJoined.setBackgroundResource(R.drawable.topmenu_btn);
				mTxtRanking.setBackgroundResource(R.drawable.topmenu_btn);
				// Only the ranking tab shows the sex and time-span filter row.
				mLayOption.setVisibility(View.GONE);
				mListGame.setVisibility(View.VISIBLE);
				mListJoined.setVisibility(View.GONE);
				mListRanking.setVisibility(View.GONE);
				
				startProgressbar();
				readArticle(0);
				break;
			case R.id.txtJoined:
				mViewMode = VIEW_JOINED;
				mTxtList.setBackgroundResource(R.drawable.topmenu_btn);
				mTxtJoined.setBackgroundResource(R.drawable.topmenu_btn_over);
				mTxtRanking.setBackgroundResource(R.drawable.topmenu_btn);
				mLayOption.setVisibility(View.GONE);
				mListGame.setVisibility(View.GONE);
				mListJoined.setVisibility(View.VISIBLE);
				mListRanking.setVisibility(View.GONE);
				
				startProgressbar();
				readJoinedArticle(0);
				break;
			case R.id.txtRanking:
				mViewMode = VIEW_RANKING;
				mTxtList.setBackgroundResource(R.drawable.topmenu_btn);
				mTxtJoined.setBackgroundResource(R.drawable.topmenu_btn);
				mTxtRanking.setBackgroundResource(R.drawable.topmenu_btn_over);
				mLayOption.setVisibility(View.VISIBLE);
				mListGame.setVisibility(View.GONE);
				mListJoined.setVisibility(View.GONE);
				mListRanking.setVisibility(View.VISIBLE);
				
				startProgressbar();
				readRankingArticle(0);
				break;
			// Both filter taps open the shared chooser; the pick comes back through
			// onActivityResult under RANKING_SEX or RANKING_WITHIN.
			case R.id.sex_layout:
				i = new Intent(mContext, CommonList.class);
				i.putExtra("mode", 13);
				startActivityForResult(i, RANKING_SEX);
				break;
			case R.id.within_layout:
				i = new Intent(mContext, CommonList.class);
				i.putExtra("mode", 14);
				startActivityForResult(i, RANKING_WITHIN);
				break;
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled chooser leaves the filters unchanged; only RESULT_OK updates a filter and
		// reloads.
		super.onActivityResult(requestCode, resultCode, data);
		
		mPref.edit();
		if (resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
			case RANKING_SEX:
				// The sex filter defaults to 0 (all) when the extra is missing; the label is
				// updated, then the ranking reloads in MODE_READ so every row matches the new
				// filter.
				mRankingSex = data.getIntExtra("sex", 0);
				mTxtSex.setText(getString(mSexName[mRankingSex]));
				startProgressbar();
				readRankingArticle(MODE_READ);
				break;
			case RANKING_WITHIN:
				// The time-span filter defaults to WITHIN_ALL when the extra is missing.
				mRankingWithin = data.getIntExtra("within", WITHIN_ALL);
				mTxtWithin.setText(getString(mWithinName[mRankingWithin]));
				startProgressbar();
				readRankingArticle(MODE_READ);
				break;
			}
		}
	}
	
	WNHttpPost.OnLoadCompleted onReadRankingComplete = new WNHttpPost.OnLoadCompleted() {
		
		@Override
		public void onResult(boolean bSuccess, String result) {
			// Start as a failure with no message; a JSON error leaves both unchanged, so the user
			// sees the generic error toast.
			boolean ret = false;
			String err = null;
			
			if(bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					
					if(nCode == 0) {	// success
						// The rank_list value is read as a string and then parsed as a JSON array.
						JSONArray jArr = new JSONArray(json.getString("rank_list"));
    					int nCnt = jArr.length();
    					
    					// An empty page counts as a failure and shows the no-list message; b_end
    					// is not read then, so the paging state stays as it was.
    					if(nCnt >= 1) {
    						for(int i=0; i<nCnt; i++) {
    							JSONObject jRUser = jArr.getJSONObject(i);
    							// Fields may arrive as the literal text "null"; names, image and
    							// birthday then become empty, while a "null" member id is kept as
    							// it is.
    							String sID = jRUser.getString("mem_id"); if(!sID.equals("null")) sID = URLDecoder.decode(sID);
    							String FName = jRUser.getString("first_name"); if(!FName.equals("null")) FName = URLDecoder.decode(FName); else FName = "";
    							String LName = jRUser.getString("last_name"); if(!LName.equals("null")) LName = URLDecoder.decode(LName); else LName = "";
    							String sNick = WNUtility.makeFullName(FName, LName);
    							// Image paths are URL-decoded and converted with size 100 before
    							// being stored.
    							String sImg = jRUser.getString("image");	if(!sImg.equals("null")) sImg = WNUtility.convertPicPath(URLDecoder.decode(sImg), 100); else sImg = "";
    							String sBirthday = jRUser.getString("birthday");if(!sBirthday.equals("null")) sBirthday = URLDecoder.decode(sBirthday); else sBirthday = "";
    							// Wins and coins are kept as decimal strings; the ranking adapter
    							// parses them back into longs for grouped display.
    							String sWins = "" + jRUser.getInt("wins");
    							String sCoins = "" + jRUser.getInt("coins");
    							final ArticleRanking item = new ArticleRanking(sID, sNick, sImg, sBirthday, sWins, sCoins);
    							
    							// Every add is posted to the UI thread so the adapter's list only
    							// changes there; in refresh mode each row goes to index 0, so a
    							// reply of A then B ends up as B, A above the old rows.
    							if(mReadMode == MODE_READ_REFRESH)
    								runOnUiThread(new Runnable() {
    									@Override
    			    					public void run() {
    										mArticleRanking.add(0, item);
    			    					}
    								});
    							else
    								runOnUiThread(new Runnable() {
    									@Override
    			    					public void run() {
    										mArticleRanking.add(item);
    			    					}
    								});
    						}
    						// Sets whether scrolling to the bottom may fetch another ranking page.
    						mIsRankingEnd = json.getBoolean("b_end");
    						ret = true;
    					}
    					else {
    						ret = false;
    						err = getResources().getString(R.string.err_no_list);
    					}
					}
					else
						err = URLDecoder.decode(json.getString("msg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
				err = result;
			
			final boolean bRet;
			bRet = ret;
			final String sErr;
			sErr = err;
			// Posted after all the add runnables, so the adapter is notified only after the rows
			// are in the list.
			PickOne.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					// Clearing the flag lets the ranking scroll listener start the next page
					// request.
					mIsRankingLoading = false;
					mAdapterRanking.notifyDataSetChanged();
					if (!bRet) {
						if(sErr == null)
							Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	WNHttpPost.OnLoadCompleted onReadJoinedComplete = new WNHttpPost.OnLoadCompleted() {
		
		@Override
		public void onResult(boolean bSuccess, String result) {
			boolean ret = false;
			String err = null;
			
			if(bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					
					if(nCode == 0) {	// success
						// The joined list is read from the game_list value, parsed the same way as
						// the open list.
						JSONArray jArr = new JSONArray(json.getString("game_list"));
    					int nCnt = jArr.length();
    					
    					if(nCnt >= 1) {
    						for(int i=0; i<nCnt; i++) {
    							HashMap<String, String> mapMaster = new HashMap<String, String>();
    							HashMap<String, String> mapWinner = new HashMap<String, String>();
    							HashMap<String, String> mapPrize = new HashMap<String, String>();
    							HashMap<String, String> mapStatus = new HashMap<String, String>();
    							
    							// Each game's id, message, game image (converted at size 400) and
    							// restrict value are read before its nested master, winner, prizes
    							// and status objects.
    							int nPID = jArr.getJSONObject(i).getInt("pick1_id");
    							String msg = jArr.getJSONObject(i).getString("message"); if(!msg.equals("null")) msg = URLDecoder.decode(msg); else msg = "";
    							String sGImg = jArr.getJSONObject(i).getString("image");	if(!sGImg.equals("null")) sGImg = WNUtility.convertPicPath(URLDecoder.decode(sGImg), 400); else sGImg = "";
    							int restrict = jArr.getJSONObject(i).getInt("restrict");
    							
    							// Master and winner member ids are read as ints and turned into
    							// strings; their maps share the same keys, and only master also
    							// carries country.
    							JSONObject master = jArr.getJSONObject(i).getJSONObject("master");
    							String sID = "" + master.getInt("mem_id"); if(!sID.equals("null")) sID = URLDecoder.decode(sID);
    							String FName = master.getString("first_name"); if(!FName.equals("null")) FName = URLDecoder.decode(FName); else FName = "";
    							String LName = master.getString("last_name"); if(!LName.equals("null")) LName = URLDecoder.decode(LName); else LName = "";
    							String sNick = WNUtility.makeFullName(FName, LName);
    							String sImg = master.getString("image");	if(!sImg.equals("null")) {sImg = URLDecoder.decode(sImg); sImg = WNUtility.convertPicPath(sImg, 100);} else sImg = "";
    							String sCountry = master.getString("country");	if(!sCountry.equals("null")) sCountry = URLDecoder.decode(sCountry); else sCountry = "";
    							
    							mapMaster.put("mem_id", sID);
    							mapMaster.put("first_name", FName);
    							mapMaster.put("last_name", LName);
    							mapMaster.put("nick", sNick);
    							mapMaster.put("image", sImg);
    							mapMaster.put("country", sCountry);
    							
    							JSONObject winner = jArr.getJSONObject(i).getJSONObject("winner");
    							sID = "" + winner.getInt("mem_id"); if(!sID.equals("null")) sID = URLDecoder.decode(sID);
    							FName = winner.getString("first_name"); if(!FName.equals("null")) FName = URLDecoder.decode(FName); else FName = "";
    							LName = winner.getString("last_name"); if(!LName.equals("null")) LName = URLDecoder.decode(LName); else LName = "";
    							sNick = WNUtility.makeFullName(FName, LName);
    							sImg = winner.getString("image");	if(!sImg.equals("null")) {sImg = URLDecoder.decode(sImg); sImg = WNUtility.convertPicPath(sImg, 100);} else sImg = "";
    							
    							mapWinner.put("mem_id", sID);
    							mapWinner.put("first_name", FName);
    							mapWinner.put("last_name", LName);
    							mapWinner.put("nick", sNick);
    							mapWinner.put("image", sImg);
    							
    							// Unlike the open list, this list takes its prize map from the
    							// reply's prizes object, storing every number as a string.
    							JSONObject prize = jArr.getJSONObject(i).getJSONObject("prizes");
    							sID = "" + prize.getInt("gift_id"); if(!sID.equals("null")) sID = URLDecoder.decode(sID);
    							FName = prize.getString("name"); if(!FName.equals("null")) FName = URLDecoder.decode(FName); else FName = "";
    							String qty = "" + prize.getInt("quantity");
    							String coins = "" + prize.getInt("coins");
    							String commission = "" + prize.getInt("commission");
    							String winnerCoins = "" + prize.getInt("winner");
    							
    							mapPrize.put("gift_id", sID);
    							mapPrize.put("name", FName);
    							mapPrize.put("quantity", qty);
    							mapPrize.put("coins", coins);
    							mapPrize.put("commission", commission);
    							mapPrize.put("winner", winnerCoins);
    							
    							// Status values are stored as "true" or "false" strings and a
    							// player count string; the adapters compare with equals("true")
    							// and parse players with Integer.parseInt.
    							JSONObject status = jArr.getJSONObject(i).getJSONObject("status");
								mapStatus.put("start", "" + status.getBoolean("start"));
								mapStatus.put("end", "" + status.getBoolean("end"));
								mapStatus.put("cancel", "" + status.getBoolean("cancel"));
								mapStatus.put("players", "" + status.getInt("players"));
								
								// The registration date is decoded and converted from GMT to local
								// time here.
								String sDate = jArr.getJSONObject(i).getString("reg_date");
								
								if(!sDate.equals("null")) {
									sDate = URLDecoder.decode(sDate);
									sDate = WNUtility.getLocalFromGMT(mContext, sDate);
								}
								
								// The end date is only decoded and stays in GMT; the adapters
								// convert it when they display it.
								String sEDate = jArr.getJSONObject(i).getString("end_date");
								if(!sEDate.equals("null")) {
									sEDate = URLDecoder.decode(sEDate);
								}
							
								// The row keeps the maps built for it, with a new set created for
								// each game.
								final ArticleJoined item = new ArticleJoined(nPID, msg, sGImg, restrict, mapMaster, mapWinner, mapPrize, mapStatus, sDate, sEDate);
    							
    							if(mReadMode == MODE_READ_REFRESH)
    								runOnUiThread(new Runnable() {
    									@Override
    			    					public void run() {
    										mArticleJoined.add(0, item);
    			    					}
    								});
    							else
    								runOnUiThread(new Runnable() {
    									@Override
    			    					public void run() {
    										mArticleJoined.add(item);
    			    					}
    								});
    						}
    						// Sets whether scrolling to the bottom may fetch another joined page.
    						mIsJoinedEnd = json.getBoolean("b_end");
    						ret = true;
    					}
    					else {
    						ret = false;
    						err = getResources().getString(R.string.err_no_list);
    					}
					}
					else
						err = URLDecoder.decode(json.getString("msg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
				err = result;
			
			final boolean bRet;
			bRet = ret;
			final String sErr;
			sErr = err;
			PickOne.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					mIsJoinedLoading = false;
					mAdapterJoined.notifyDataSetChanged();
					if (!bRet) {
						if(sErr == null)
							Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	WNHttpPost.OnLoadCompleted onReadListComplete = new WNHttpPost.OnLoadCompleted() {
		
		@Override
		public void onResult(boolean bSuccess, String result) {
			boolean ret = false;
			String err = null;
			
			if(bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					
					if(nCode == 0) {	// success
						// The open-game reply is parsed like the joined reply except for the prize
						// map.
						JSONArray jArr = new JSONArray(json.getString("game_list"));
    					int nCnt = jArr.length();
    					
    					if(nCnt >= 1) {
    						for(int i=0; i<nCnt; i++) {
    							HashMap<String, String> mapMaster = new HashMap<String, String>();
    							HashMap<String, String> mapWinner = new HashMap<String, String>();
    							HashMap<String, String> mapPrize = new HashMap<String, String>();
    							HashMap<String, String> mapStatus = new HashMap<String, String>();
    							
    							int nPID = jArr.getJSONObject(i).getInt("pick1_id");
    							String msg = jArr.getJSONObject(i).getString("message"); if(!msg.equals("null")) msg = URLDecoder.decode(msg); else msg = "";
    							// The game image is converted at size 400, the member images at
    							// size 100.
    							String sGImg = jArr.getJSONObject(i).getString("image");	if(!sGImg.equals("null")) sGImg = WNUtility.convertPicPath(URLDecoder.decode(sGImg), 400); else sGImg = "";
    							int restrict = jArr.getJSONObject(i).getInt("restrict");
    							
    							JSONObject master = jArr.getJSONObject(i).getJSONObject("master");
    							String sID = "" + master.getInt("mem_id"); if(!sID.equals("null")) sID = URLDecoder.decode(sID);
    							String FName = master.getString("first_name"); if(!FName.equals("null")) FName = URLDecoder.decode(FName); else FName = "";
    							String LName = master.getString("last_name"); if(!LName.equals("null")) LName = URLDecoder.decode(LName); else LName = "";
    							String sNick = WNUtility.makeFullName(FName, LName);
    							String sImg = master.getString("image");	if(!sImg.equals("null")) {sImg = URLDecoder.decode(sImg); sImg = WNUtility.convertPicPath(sImg, 100);} else sImg = "";
    							String sCountry = master.getString("country");	if(!sCountry.equals("null")) sCountry = URLDecoder.decode(sCountry); else sCountry = "";
    							
    							mapMaster.put("mem_id", sID);
    							mapMaster.put("first_name", FName);
    							mapMaster.put("last_name", LName);
    							mapMaster.put("nick", sNick);
    							mapMaster.put("image", sImg);
    							mapMaster.put("country", sCountry);
    							
    							JSONObject winner = jArr.getJSONObject(i).getJSONObject("winner");
    							sID = "" + winner.getInt("mem_id"); if(!sID.equals("null")) sID = URLDecoder.decode(sID);
    							FName = winner.getString("first_name"); if(!FName.equals("null")) FName = URLDecoder.decode(FName); else FName = "";
    							LName = winner.getString("last_name"); if(!LName.equals("null")) LName = URLDecoder.decode(LName); else LName = "";
    							sNick = WNUtility.makeFullName(FName, LName);
    							sImg = winner.getString("image");	if(!sImg.equals("null")) {sImg = URLDecoder.decode(sImg); sImg = WNUtility.convertPicPath(sImg, 100);} else sImg = "";
    							
    							mapWinner.put("mem_id", sID);
    							mapWinner.put("first_name", FName);
    							mapWinner.put("last_name", LName);
    							mapWinner.put("nick", sNick);
    							mapWinner.put("image", sImg);
    							
    							// fixed prize values for the open game list
    							String sID2 = "1";
    							String FName2 = "coffee";
    							String qty2 = "1";
    							String coins2 = "49";
    							String commission2 = "98";
    							String winnerCoins2 = "294";
    							// These keys are the ones ArticleAdapter.getView reads: quantity
    							// and name make up the fee text, and winner is parsed as an int
    							// for the prize text, so winner must stay numeric.
    							mapPrize.put("gift_id", sID2);
    							mapPrize.put("name", FName2);
    							mapPrize.put("quantity", qty2);
    							mapPrize.put("coins", coins2);
    							mapPrize.put("commission", commission2);
    							mapPrize.put("winner", winnerCoins2);
    							
    							JSONObject status = jArr.getJSONObject(i).getJSONObject("status");
								mapStatus.put("start", "" + status.getBoolean("start"));
								mapStatus.put("end", "" + status.getBoolean("end"));
								mapStatus.put("cancel", "" + status.getBoolean("cancel"));
								mapStatus.put("players", "" + status.getInt("players"));
								
								String sDate = jArr.getJSONObject(i).getString("reg_date");
								
								if(!sDate.equals("null")) {
									sDate = URLDecoder.decode(sDate);
									sDate = WNUtility.getLocalFromGMT(mContext, sDate);
								}
								
								// The end date stays in GMT; ArticleAdapter converts it for the
								// closing-time text.
								String sEDate = jArr.getJSONObject(i).getString("end_date");
								if(!sEDate.equals("null")) sEDate = URLDecoder.decode(sEDate);
							
								// The same Article class is used for every row of the open list
								// whatever its status; the adapter picks the badge from Status.
								final Article item = new Article(nPID, msg, sGImg, restrict, mapMaster, mapWinner, mapPrize, mapStatus, sDate, sEDate);
    							
    							if(mReadMode == MODE_READ_REFRESH)
    								runOnUiThread(new Runnable() {
    									@Override
    			    					public void run() {
    										mArticle.add(0, item);
    			    					}
    								});
    							else
    								runOnUiThread(new Runnable() {
    									@Override
    			    					public void run() {
    										mArticle.add(item);
    			    					}
    								});
    						}
    						mIsEnd = json.getBoolean("b_end");
    						ret = true;
    					}
    					else {
    						ret = false;
    						err = getResources().getString(R.string.err_no_list);
    					}
					}
					else
						err = URLDecoder.decode(json.getString("msg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
				err = result;
			
			final boolean bRet;
			bRet = ret;
			final String sErr;
			sErr = err;
			PickOne.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					mIsLoading = false;
					mAdapter.notifyDataSetChanged();
					if (!bRet) {
						if(sErr == null)
							Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	private boolean readArticle(int nMode) {
		
		// The mode is stored in a field so that onReadListComplete can choose between prepending
		// and appending.
		mReadMode = nMode;
		// A new poster per call, with the open-list listener attached before connect.
		WNHttpPost post = new WNHttpPost(mContext);
		HashMap<String, String> param = new HashMap<String, String>();
		post.setOnLoadCompleteListener(onReadListComplete);
		mRet = false;
		mErrMsg = null;
		param.clear();
		// MODE_READ empties the list and refreshes the view at once, so old rows disappear while
		// the first page loads.
		if(mReadMode == MODE_READ) {
			mArticle.clear();
			mAdapter.notifyDataSetChanged();
		}
		else if(mReadMode == MODE_READ_REFRESH) {
			param.put("start_id", mAdapter.getID(0));
		}
		else if(mReadMode == MODE_READ_MORE) {
			param.put("start_id", mAdapter.getID(mAdapter.getCount()-1));
		}
		// Sends the member id, access key and optional start_id; the reply arrives in
		// onReadListComplete.
		post.connect(mID, mAccessKey, "https://api.pairgame.example/pickone", param);
		
		return mRet;
	}
	
	private boolean readJoinedArticle(int nMode) {
		
		mJoinedReadMode = nMode;
		WNHttpPost post = new WNHttpPost(mContext);
		HashMap<String, String> param = new HashMap<String, String>();
		post.setOnLoadCompleteListener(onReadJoinedComplete);
		param.clear();
		if(mJoinedReadMode == MODE_READ) {
			mArticleJoined.clear();
			mAdapterJoined.notifyDataSetChanged();
		}
		else if(mJoinedReadMode == MODE_READ_REFRESH) {
			param.put("start_id", mAdapterJoined.getID(0));
		}
		else if(mJoinedReadMode == MODE_READ_MORE) {
			param.put("start_id", mAdapterJoined.getID(mAdapterJoined.getCount()-1));
		}
		post.connect(mID, mAccessKey, "https://api.pairgame.example/pickone/joined", param);
	
		// Always returns true; success or failure is reported only by the completion listener's
		// toast.
		return true;
	}
	
	private boolean readRankingArticle(int nMode) {
		
		mRankingReadMode = nMode;
		WNHttpPost post = new WNHttpPost(mContext);
		HashMap<String, String> param = new HashMap<String, String>();
		post.setOnLoadCompleteListener(onReadRankingComplete);
		param.clear();
		// The filters are sent with every ranking request as integer strings, for example sex 2
		// and within 0 become "2" and "0".
		param.put("sex", mRankingSex + "");
		param.put("within", mRankingWithin + "");
		if(mRankingReadMode == MODE_READ) {
			mArticleRanking.clear();
			mAdapterRanking.notifyDataSetChanged();
		}
		else if(mRankingReadMode == MODE_READ_REFRESH) {
			param.put("start_id", mAdapterRanking.getID(0));
		}
		else if(mRankingReadMode == MODE_READ_MORE) {
			param.put("start_id", mAdapterRanking.getID(mAdapterRanking.getCount()-1));
		}
		post.connect(mID, mAccessKey, "https://api.pairgame.example/pickone/ranking", param);
	
		return true;
	}
	
	private boolean addFavorite(String fid) {
		// Reuses the shared poster and parameter map, clearing both result fields first so a stale
		// outcome cannot show.
		mHttpPost.setOnLoadCompleteListener(onAddFavoriteComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", fid);
		mHttpPost.connect(mID, mAccessKey, "https://api.pairgame.example/favorite/regist", mPostParam);
		
		return mRet;
	}
	
	WNHttpPost.OnLoadCompleted onAddFavoriteComplete = new WNHttpPost.OnLoadCompleted() {
		
		@Override
		public void onResult(boolean bSuccess, String result) {
			
			// Success needs both a delivered reply and code 0; any other code supplies the message
			// shown to the user.
			if(bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					
					// mRet is set only on code 0, so a reply that fails to parse leaves it false
					// and the generic error is shown.
					if(nCode == 0)	// success
						mRet = true;
					else
						mErrMsg = URLDecoder.decode(json.getString("msg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
				mErrMsg = result;

			// Dismisses the dialog and always shows a toast: the reply's message or the generic
			// error on failure, the completion text on success.
			PickOne.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						mErrMsg = getString(R.string.global_complete);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	private void displayMenu(int pos)
	{
		// The item order fixes the which values onMenuClick handles: 0 adds a favorite, 1 opens
		// the profile.
		String[] dialog_list = {getString(R.string.submenu_add_my_favorite), getString(R.string.profile_profile)};

		// Stores the row position for onMenuClick, which runs after the dialog closes.
		mSelectPos = pos;
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, onMenuClick);
		dialog.show();
	}
	
	/**
	 * Set when a next-page request starts and cleared in the completion runnable, so a second idle
	 * event during loading sends no duplicate request.
	 */
	boolean mIsLoading = false;
	AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			if(!mIsLoading) {
				switch(scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING :
					break;
				// Only the idle state acts; touch scrolling and flinging are ignored, so at most
				// one request starts per time the list comes to rest.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE :
					if(!mIsEnd) {
						final int cnt = mAdapter.getCount();
						// Fetches the next page when the last row is visible: with 20 rows, a last
						// visible position of 19 loads more, 18 does not.
						if(cnt > 0 && mListGame.getLastVisiblePosition() >= cnt-1) {
							// The flag is set before the request so it blocks repeats until the
							// reply has been handled.
							mIsLoading = true;
							startProgressbar();
							readArticle(MODE_READ_MORE);
						}
					}
					break;
				default:
					break;
				}
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
		}
	};
	
	/**
	 * Same paging guard as mIsLoading, for the joined list and its b_end flag.
	 */
	boolean mIsJoinedLoading = false;
	AbsListView.OnScrollListener OnJoinedListScroll = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			if(!mIsJoinedLoading) {
				switch(scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING :
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE :
					if(!mIsJoinedEnd) {
						final int cnt = mAdapterJoined.getCount();
						if(cnt > 0 && mListJoined.getLastVisiblePosition() >= cnt-1) {
							mIsJoinedLoading = true;
							startProgressbar();
							readJoinedArticle(MODE_READ_MORE);
						}
					}
					break;
				default:
					break;
				}
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
		}
	};
	
	/**
	 * Same paging guard as mIsLoading, for the ranking list.
	 */
	boolean mIsRankingLoading = false;
	AbsListView.OnScrollListener OnRankingListScroll = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			if(!mIsRankingLoading) {
				switch(scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING :
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE :
					if(!mIsRankingEnd) {
						final int cnt = mAdapterRanking.getCount();
						if(cnt > 0 && mListRanking.getLastVisiblePosition() >= cnt-1) {
							mIsRankingLoading = true;
							startProgressbar();
							readRankingArticle(MODE_READ_MORE);
						}
					}
					break;
				default:
					break;
				}
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
		}
	};
	
	/**
	 * Binds open games to rows: host picture and name, entry fee, prize, closing time and a join
	 * button whose look follows the game status.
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

		public int getCount() {
			return arSrc.size();
		}

		public Object getItem(int position) {
			return mArticle.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Returns the game id as a string; the read methods send it as start_id.
		 */
		public String getID(int position) {
			return "" + arSrc.get(position).PId;
		}
		
		public String getName(int position) {
			return arSrc.get(position).Master.get("nick");
		}

		/**
		 * Inflates a row only when none is recycled and keeps the picture view in a ViewHolder
		 * tag; the text views are looked up on every bind.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			final ViewHolder holder;
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A new downloader is made for each bind, and an empty or missing image clears the
			// picture so a recycled row does not keep the previous host's face.
			holder.imgProfile.setTag(position);
			String img = arSrc.get(position).Master.get("image");
			if (img != null && !img.equals("null") && img.length() > 0)
			{
				WNImageDownloader mDownloader = new WNImageDownloader();
				mDownloader.download(img, holder.imgProfile);
			}
			else
			{
				holder.imgProfile.setImageDrawable(null);
			}
			
			// The host name is rebuilt from the first and last names rather than read from the
			// stored nick.
			TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
			String nick = WNUtility.makeFullName(arSrc.get(position).Master.get("first_name"), arSrc.get(position).Master.get("last_name"));
			String sTitle = String.format(getString(R.string.pickone_list_title), nick);
			txtTitle.setText(sTitle);
			
			TextView txtFee = (TextView) convertView.findViewById(R.id.txtFee);
			// Quantity and name are joined with no space: quantity "2" and name "cake" give the
			// fee label, ": ", then "2cake".
			String sFee = getString(R.string.pickone_list_fee);
			sFee += ": ";
			sFee += arSrc.get(position).Prize.get("quantity");
			sFee += arSrc.get(position).Prize.get("name");
			txtFee.setText(sFee);
			
			TextView txtPrize = (TextView) convertView.findViewById(R.id.txtPrize);
			String sPrize = getString(R.string.pickone_list_prize);
			sPrize += ": ";
			// winner coins with thousands separators
			sPrize += String.format("%,d", Integer.parseInt(arSrc.get(position).Prize.get("winner")));
			// Integer.parseInt throws if the winner value is not a whole number; the coin unit
			// follows the grouped figure with no space.
			sPrize += getString(R.string.global_coin);
			txtPrize.setText(sPrize);
			
			TextView txtTime = (TextView) convertView.findViewById(R.id.txtTime);
			// The closing time is converted from GMT and formatted, but the row shows it only in
			// the open, joinable state below.
			String sTime = String.format(getString(R.string.pickone_list_closing), WNUtility.getLocalFromGMT(mContext, arSrc.get(position).EDate));
			txtTime.setText(sTime);
			txtTime.setVisibility(View.GONE);
			
			// The join button's tag holds the current position, rewritten on every bind, so a
			// recycled row's click listener reads the right game.
			final TextView btnJoin = (TextView) convertView.findViewById(R.id.txtJoin);
			btnJoin.setVisibility(View.VISIBLE);
			btnJoin.setTag(position);
			btnJoin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i;
					Integer pos = (Integer) v.getTag();
					
					// Status is read again at click time from the adapter's list, not from the
					// values worked out while binding.
					int nMember = Integer.parseInt(mAdapter.arSrc.get(pos).Status.get("players"));
					
					boolean bEnd;
					if(arSrc.get(pos).Status.get("end").equals("true"))
						bEnd = true;
					else
						bEnd = false;
					boolean bStart;
					if(arSrc.get(pos).Status.get("start").equals("true"))
						bStart = true;
					else
						bStart = false;
					boolean bCancel;
					if(arSrc.get(pos).Status.get("cancel").equals("true"))
						bCancel = true;
					else
						bCancel = false;
										
					// Opens the game screen only for a game that has not ended or started and has
					// fewer than MAX_MEMBER players; any other tap does nothing.
					if(!bEnd && !bStart && nMember < MAX_MEMBER) {
						i = new Intent(mContext, PickOneGame.class);
						i.putExtra("pid", ""+mAdapter.arSrc.get(pos).PId);
						startActivity(i);
						return;
					}
				}
			});
			
			boolean bEnd;
			if(arSrc.get(position).Status.get("end").equals("true"))
				bEnd = true;
			else
				bEnd = false;
			boolean bStart;
			if(arSrc.get(position).Status.get("start").equals("true"))
				bStart = true;
			else
				bStart = false;
			boolean bCancel;
			if(arSrc.get(position).Status.get("cancel").equals("true"))
				bCancel = true;
			else
				bCancel = false;
			int nMember = Integer.parseInt(arSrc.get(position).Status.get("players"));
			
			// Badge precedence is ended, then in progress, then full, then open: a started game
			// with 8 players shows in progress.
			if(bEnd) {// current playing game is ended
				txtTime.setVisibility(View.GONE);
				btnJoin.setBackgroundResource(R.drawable.ended_btn);
				btnJoin.setText(getString(R.string.pickone_list_ended));
				btnJoin.setTextColor(Color.TRANSPARENT);
			}
			else if(bStart) {// current playing game is in progress
				txtTime.setVisibility(View.GONE);
				btnJoin.setBackgroundResource(R.drawable.inprogress_btn);
				btnJoin.setText(getString(R.string.pickone_list_in_progress));
				// 0xFFFFFF has a zero alpha byte, so like Color.TRANSPARENT it makes the label
				// invisible and only the badge drawable shows.
				btnJoin.setTextColor(0xFFFFFF);
			}
			else if(nMember >= MAX_MEMBER) {
				txtTime.setVisibility(View.GONE);
				btnJoin.setBackgroundResource(R.drawable.closed_btn);
				btnJoin.setText(getString(R.string.pickone_list_closed));
				btnJoin.setTextColor(0xFFFFFF);
			}
			else {
				txtTime.setVisibility(View.VISIBLE);
				btnJoin.setBackgroundResource(R.drawable.join_btn);
				btnJoin.setText(getString(R.string.pickone_list_join));
				btnJoin.setTextColor(Color.TRANSPARENT);
				btnJoin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Binds joined games; the join button is styled by status but kept hidden.
	 */
	class ArticleAdapterJoined extends BaseAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<ArticleJoined> arSrc;
		int layout;
		private final WNImageDownloader imageLoader = new WNImageDownloader();

		public ArticleAdapterJoined(Context context, int alayout, ArrayList<ArticleJoined> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		public Object getItem(int position) {
			return mArticle.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public String getID(int position) {
			return "" + arSrc.get(position).PId;
		}
		
		public String getName(int position) {
			return arSrc.get(position).Master.get("nick");
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			final ViewHolder holder;
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.imgProfile.setTag(position);
			// Joined rows show the game image, not the host's picture.
			String img = arSrc.get(position).Image;
			if (img != null && !img.equals("null") && img.length() > 0)
			{
				WNImageDownloader mDownloader = new WNImageDownloader();
				mDownloader.download(img, holder.imgProfile);
			}
			else
			{
				holder.imgProfile.setImageDrawable(null);
			}
			
			TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
			String sTitle = String.format(getString(R.string.pickone_list_title), arSrc.get(position).Master.get("nick"));
			txtTitle.setText(sTitle);
			
			TextView txtFee = (TextView) convertView.findViewById(R.id.txtFee);
			String sFee = getString(R.string.pickone_list_fee);
			sFee += ": ";
			sFee += arSrc.get(position).Prize.get("quantity");
			sFee += arSrc.get(position).Prize.get("name");
			txtFee.setText(sFee);
			
			TextView txtPrize = (TextView) convertView.findViewById(R.id.txtPrize);
			String sPrize = getString(R.string.pickone_list_prize);
			sPrize += ": ";
			// The winner value is shown as received, without thousands grouping or a coin unit.
			sPrize += arSrc.get(position).Prize.get("winner");
			txtPrize.setText(sPrize);
			
			TextView txtTime = (TextView) convertView.findViewById(R.id.txtTime);
			String sTime = getString(R.string.pickone_list_closing);
			// The closing label is followed by the GMT end date reformatted as hh:mm:ss, but the
			// row shows it only in the open state.
			sTime += WNUtility.getFormattedDateFromGMT(mContext, arSrc.get(position).EDate, "hh:mm:ss");
			txtTime.setText(sTime);
			txtTime.setVisibility(View.GONE);
			
			// Hidden on every bind, so the status branches below change only its look.
			final Button btnJoin = (Button) convertView.findViewById(R.id.btnJoin);
			btnJoin.setVisibility(View.GONE);
			
			boolean bEnd;
			if(arSrc.get(position).Status.get("end").equals("true"))
				bEnd = true;
			else
				bEnd = false;
			boolean bStart;
			if(arSrc.get(position).Status.get("start").equals("true"))
				bStart = true;
			else
				bStart = false;
			int nMember = Integer.parseInt(arSrc.get(position).Status.get("players"));
			
			// Same precedence as the open list: ended, then in progress, then full, then open.
			if(bEnd) {// current playing game is ended
				txtTime.setVisibility(View.GONE);
				btnJoin.setBackgroundResource(R.drawable.ended_btn);
				btnJoin.setText(R.string.pickone_list_ended);
				btnJoin.setTextColor(Color.TRANSPARENT);
			}
			else if(bStart) {// current playing game is in progress
				txtTime.setVisibility(View.GONE);
				btnJoin.setBackgroundResource(R.drawable.inprogress_btn);
				btnJoin.setText(R.string.pickone_list_in_progress);
				btnJoin.setTextColor(0xFFFFFF);
			}
			else if(nMember >= MAX_MEMBER) {
				txtTime.setVisibility(View.GONE);
				btnJoin.setBackgroundResource(R.drawable.closed_btn);
				btnJoin.setText(R.string.pickone_list_closed);
				btnJoin.setTextColor(0xFFFFFF);
			}
			else {
				txtTime.setVisibility(View.VISIBLE);
				btnJoin.setBackgroundResource(R.drawable.join_btn);
				btnJoin.setText(R.string.pickone_list_join);
				btnJoin.setTextColor(Color.TRANSPARENT);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Binds ranking rows: picture, full name, and win and coin totals with thousands grouping.
	 */
	class ArticleAdapterRanking extends BaseAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<ArticleRanking> arSrc;
		int layout;
		private final WNImageDownloader imageLoader = new WNImageDownloader();

		public ArticleAdapterRanking(Context context, int alayout, ArrayList<ArticleRanking> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		public Object getItem(int position) {
			return mArticle.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Returns the member id string, used both as the paging start_id and as the profile id.
		 */
		public String getID(int position) {
			return arSrc.get(position).Id;
		}
		
		public String getName(int position) {
			return arSrc.get(position).Nick;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			final ViewHolder holder;
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.imgProfile.setTag(position);
			String img = arSrc.get(position).Image;
			if (img != null && !img.equals("null") && img.length() > 0)
			{
				WNImageDownloader mDownloader = new WNImageDownloader();
				mDownloader.download(img, holder.imgProfile);
			}
			else
			{
				holder.imgProfile.setImageDrawable(null);
			}
			
			TextView txtNick = (TextView) convertView.findViewById(R.id.txtNick);
			txtNick.setText(arSrc.get(position).Nick);

			TextView txtWin = (TextView) convertView.findViewById(R.id.txtWin);
			// Counts are parsed as longs and grouped, so "12345" wins shows as "12,345" followed
			// by the wins label.
			long wins = Long.parseLong(arSrc.get(position).Wins);
			txtWin.setText(String.format("%,d", wins) + " " +getString(R.string.pickone_list_ranking_wins));
			
			TextView txtCoin = (TextView) convertView.findViewById(R.id.txtCoin);
			long coins = Long.parseLong(arSrc.get(position).Coins);
			txtCoin.setText(String.format("%,d", coins) + " " + getString(R.string.pickone_list_ranking_coins));
			
			return convertView;
		}
	}
	
	/**
	 * One open game: master and winner maps keyed mem_id, first_name, last_name, nick and image
	 * (master also country); Prize keyed gift_id, name, quantity, coins, commission and winner;
	 * Status keyed start, end, cancel and players, all as strings.
	 */
	class Article {
		int PId;
		String Msg;
		String Image;
		int Restrict;
		HashMap<String, String> Master;
		HashMap<String, String> Winner;
		HashMap<String, String> Prize;
		HashMap<String, String> Status;
		String Date;
		String EDate;
		
		/**
		 * Stores the maps it is given, so each row needs its own maps, as both parsers create.
		 */
		Article(int nPId, String sMsg, String sImage, int nRestrict, HashMap<String, String> mapMaster, HashMap<String, String> mapWinner, HashMap<String, String> mapPrize, HashMap<String, String> mapStatus, String sDate, String sEDate) {
			PId = nPId;
			Msg = sMsg;
			Image = sImage;
			Restrict = nRestrict;
			Master = mapMaster;
			Winner = mapWinner;
			Prize = mapPrize;
			Status = mapStatus;
			Date = sDate;
			EDate = sEDate;
		}
	}
	
	/**
	 * One joined game, with the same fields and map keys as Article; Date is local time, EDate
	 * stays in GMT.
	 */
	class ArticleJoined {
		int PId;
		String Msg;
		String Image;
		int Restrict;
		HashMap<String, String> Master;
		HashMap<String, String> Winner;
		HashMap<String, String> Prize;
		HashMap<String, String> Status;
		String Date;
		String EDate;
		
		ArticleJoined(int nPId, String sMsg, String sImage, int nRestrict, HashMap<String, String> mapMaster, HashMap<String, String> mapWinner, HashMap<String, String> mapPrize, HashMap<String, String> mapStatus, String sDate, String sEDate) {
			PId = nPId;
			Msg = sMsg;
			Image = sImage;
			Restrict = nRestrict;
			Master = mapMaster;
			Winner = mapWinner;
			Prize = mapPrize;
			Status = mapStatus;
			Date = sDate;
			EDate = sEDate;
		}
	}
	
	/**
	 * One ranking entry; Wins and Coins hold decimal strings that the adapter parses as longs.
	 */
	class ArticleRanking {
		String Id;
		String Nick;
		String Image;
		String Birthday;
		String Wins;
		String Coins;
		
		ArticleRanking(String sId, String sNick, String sImage, String sBirthday, String sWins, String sCoins) {
			Id = sId;
			Nick = sNick;
			Image = sImage;
			Birthday = sBirthday;
			Wins = sWins;
			Coins = sCoins;
		}
	}
	
	/**
	 * Shows a dialog only when none is showing, so overlapping loads share one dialog and one
	 * dismiss removes it.
	 */
	public void startProgressbar(){
		if (mProgDlg == null)
		{
			// The dialog is indeterminate and cancelable; cancelling interrupts mThread if it is
			// set and still running.
			mProgDlg = ProgressDialog.show(this,null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mThread != null && mThread.isAlive())
						mThread.interrupt();
				} 
			});
		}
	}
	
	/**
	 * Safe to call with no dialog showing; clearing the field lets the next startProgressbar
	 * create a fresh one.
	 */
	public void stopProgressbar() {

		if (mProgDlg != null) 
		{
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	/**
	 * Caches a row's picture view in the row's tag so recycled rows skip that lookup.
	 */
	static class ViewHolder {
		ImageView imgProfile;
	}
	
	/**
	 * -1 until displayMenu stores a row position.
	 */
	private int mSelectPos = -1;
	/**
	 * Both actions take their id from the open-game adapter at the stored position; the dialog is
	 * dismissed after either choice.
	 */
	private DialogInterface.OnClickListener onMenuClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which)
		{
			Intent i;
			// Read before the switch, so mSelectPos must still hold a valid row or getID throws.
			String fid = mAdapter.getID(mSelectPos);
			switch(which)
			{
				case 0:
					startProgressbar();
					addFavorite(mAdapter.getID(mSelectPos));
					break;
				case 1:
					i = new Intent(mContext, ProfileView.class);
					i.putExtra("fid", fid);
					i.putExtra("nick", mAdapter.getName(mSelectPos));
					startActivity(i);
					break;
				
			}
			dialog.dismiss();
		}
	};
	
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			// A position equal to header count plus row count is skipped; with no headers and 10
			// rows, position 10 opens nothing.
			int totalCnt = mListGame.getHeaderViewsCount() + mAdapter.getCount();
			if(position != totalCnt) {
				Intent i = new Intent(mContext, ProfileView.class);
				i.putExtra("fid", mAdapter.arSrc.get(position).Master.get("mem_id"));
				i.putExtra("nick", mAdapter.getName(position));
				startActivity(i);
			}
		}
	};
	
	/**
	 * Opens the host's profile for a joined game, skipping the same trailing position.
	 */
	AdapterView.OnItemClickListener onJoinedItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			int totalCnt = mListJoined.getHeaderViewsCount() + mAdapterJoined.getCount();
			if(position != totalCnt) {
				Intent i = new Intent(mContext, ProfileView.class);
				i.putExtra("fid", mAdapterJoined.arSrc.get(position).Master.get("mem_id"));
				i.putExtra("nick", mAdapterJoined.getName(position));
				startActivity(i);
			}
		}
	};
	
	/**
	 * Opens the ranked member's profile, skipping the same trailing position.
	 */
	AdapterView.OnItemClickListener onRankingItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			int totalCnt = mListRanking.getHeaderViewsCount() + mAdapterRanking.getCount();
			if(position != totalCnt) {
				Intent i = new Intent(mContext, ProfileView.class);
				// For ranking rows the id passed is the member id itself, not a game id.
				i.putExtra("fid", mAdapterRanking.getID(position));
				i.putExtra("nick", mAdapterRanking.getName(position));
				startActivity(i);
			}
		}
	};
}
