/*
 * Shows a paged list of users fetched from a server, each row with a picture, a name, a request
 * date and a status comment. onCreate splits the stored access key into an id and a key, wires the
 * ListView to ArticleAdapter over the shared mArticle list, and starts the first read. readArticle
 * records the read mode, sets the page parameter and posts through WNHttpPost.
 * onReadMySelectboxComplete parses the JSON, queues each new Article onto the UI thread, stores
 * the page and end flags, and then reports success or error. Scrolling to the bottom, or clicking
 * the slot after the last row, requests the next page.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGuaranteedMatchingStatus extends Activity
{
	/**
	 * Read modes that readArticle stores in mReadMode; the completion callback reads it to decide
	 * whether new rows are prepended (refresh) or appended. MODE_NONE holds only until the first
	 * read.
	 */
	private final int MODE_NONE				= 99;
	private final int MODE_READ				= 0;
	private final int MODE_READ_REFRESH 	= 1;
	private final int MODE_READ_MORE 		= 2;
	
	private int mReadMode					= MODE_NONE;
	
	/**
	 * Set to this in onCreate; the adapter uses it for the locale lookup and for ProfileView
	 * intents.
	 */
	private	Activity mContext;

	private LinearLayout mLayLogo, mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu, mBtnRefresh;
	private WNHttpPost mHttpPost;
	
	/**
	 * The two comma-separated parts of the stored access key, passed to every connect call.
	 */
	private String mID, mAccessKey;
	/**
	 * readArticle resets these before each request, the completion callback writes them, and its
	 * UI runnable reads them to pick between an error toast and hiding tvNolist.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	
	
	/**
	 * Reused for every request and cleared first, so "page" is the only parameter sent.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	
	/**
	 * One list row built from a response entry; a field the server sends as the text "null" holds
	 * "0" or "" instead, except Id, which keeps it.
	 */
	class Article {
		String GmId;
		String GmGroupId;
		String Id;
		String FName;
		String LName;
		String Image100;
		String Image400;
		String Date;
		String Comment;

		Article(String sGmId, String sGmGroupId, String sID, String sFName, String sLName, String sImg100, String sImg400, String sDate, String sComment)
		{
			this.GmId = sGmId;
			this.GmGroupId = sGmGroupId;
			this.Id = sID;
			this.FName = sFName;
			this.LName = sLName;
			this.Image100 = sImg100;
			this.Image400 = sImg400;
			this.Date = sDate;
			this.Comment = sComment;
		}
	}

	/**
	 * Backs the ListView with the same ArrayList the activity fills, so adding to mArticle and
	 * calling notifyDataSetChanged is enough to redraw.
	 */
	class ArticleAdapter extends BaseAdapter {
		
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<MyGuaranteedMatchingStatus.Article> arSrc;
		int layout;
		
		public ArticleAdapter(Context context, int alayout, ArrayList<MyGuaranteedMatchingStatus.Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		public Object getItem(int position) {
			return arSrc.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Returns the member id of a row, the same value the picture click sends as "fid".
		 */
		public String getID(int position) {
			return arSrc.get(position).Id;
		}
		
		/**
		 * Inflates a cell only when there is no recycled view, and keeps its child views in a
		 * ViewHolder tag so recycled cells skip findViewById.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int pos = position;
			ViewHolder holder;
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				
				holder = new ViewHolder();
				
				holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
				holder.txtNick = (TextView) convertView.findViewById(R.id.txtNick);
				holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
				holder.txtComment = (TextView) convertView.findViewById(R.id.txtComment);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.imgProfile.setTag(position);
			String img = arSrc.get(position).Image100;
			
			// An empty or "null" image path clears the picture, so a recycled cell does not keep
			// the previous row's image.
			if(img != null && !img.equals("null") && img.length() > 0){
				WNImageDownloader mDownloader = new WNImageDownloader();
				mDownloader.download(img, holder.imgProfile);
			}else{
				holder.imgProfile.setImageDrawable(null);
			}
			
			// The listener captures pos, so tapping a picture opens ProfileView for that row's Id.
			holder.imgProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ProfileView.class);
					intent.putExtra("fid", arSrc.get(pos).Id);
					startActivity(intent);
				}
			});
			
			// The displayed name depends on the locale: with FName "A" and LName "B", UK, US and
			// any unlisted locale show "A", while Japan, Korea and China show "AB" with no space.
			Locale locale = mContext.getResources().getConfiguration().locale;
			
        	if(locale.equals(Locale.UK) || locale.equals(Locale.US)) {
        		// mListenToVmName is an activity field used as scratch space and is overwritten on
        		// every getView call.
        		mListenToVmName = arSrc.get(pos).FName;
        	}
        	else if(locale.equals(Locale.JAPAN) || locale.equals(Locale.KOREA)) {
        		mListenToVmName = arSrc.get(pos).FName + arSrc.get(pos).LName;
        	}
        	else if(locale.equals(Locale.CHINA)) {
        		mListenToVmName = arSrc.get(pos).FName + arSrc.get(pos).LName;
        	}
        	else{
        		mListenToVmName = arSrc.get(pos).FName;
        	}
        	
			holder.txtNick.setText(mListenToVmName);
			holder.txtComment.setText(arSrc.get(pos).Comment);
			holder.txtDate.setText(arSrc.get(pos).Date);
			
			return convertView;
		}
	}
	
	/**
	 * Holds a cell's child views; it is stored as the convertView tag.
	 */
	static class ViewHolder {
		ImageView imgProfile;
		TextView txtNick, txtDate, txtRequestedOn, txtComment;
		LinearLayout llReturnVm;
	}
	
	/**
	 * The same list object the adapter reads; the callback changes it only inside runOnUiThread.
	 */
	private ArrayList<MyGuaranteedMatchingStatus.Article> mArticle;
	private MyGuaranteedMatchingStatus.ArticleAdapter mAdapter;
	private ListView mList;
	private ProgressDialog mProgDlg = null;
	
	private TextView tvNolist;
	private Thread mThread=null;
	/**
	 * mIsEnd comes from the server's "b_end"; scroll loading runs only while it is false.
	 * mCurrentPage is the last page the server reported, and a more-read asks for mCurrentPage+1.
	 */
	private boolean mIsEnd=true;
	private int mCurrentPage=0;
	private String mListenToVmName = null;
	
	/**
	 * Dismisses any open progress dialog so it is not left showing while the activity is stopped.
	 */
	protected void onStop()
	{
		super.onStop();
		stopProgressbar();
	}
	
	/**
	 * Starts an asynchronous request; rows, page state and errors arrive later through
	 * onReadMySelectboxComplete, which is registered again on each call.
	 */
	private boolean readArticle(int nMode)
	{
		mReadMode = nMode;
		
		String url = "https://api.matchapp.example/gm/status_userlist";
        
        mHttpPost.setOnLoadCompleteListener(onReadMySelectboxComplete);
        
        mRet = false;
        mErrMsg = null;

        mPostParam.clear();
        
        // MODE_READ empties the list and asks for page 1; MODE_READ_REFRESH keeps the rows and
        // asks for page 1; MODE_READ_MORE asks for the next page, for example "4" when
        // mCurrentPage is 3.
        if(mReadMode == MODE_READ) {
        	mPostParam.put("page", "1");
            
    		if(!mAdapter.isEmpty()){
    			mArticle.clear();
    			mAdapter.notifyDataSetChanged();
    		}
        }else if(mReadMode == MODE_READ_REFRESH) {
        	mPostParam.put("page", "1");
        	
        }else if(mReadMode == MODE_READ_MORE) {
        	mPostParam.put("page", (mCurrentPage+1)+"");
        }
        
        mHttpPost.connect(mID, mAccessKey, url, mPostParam);
        
        return mRet;
	}
	
	/**
	 * Expects a JSON object with "code"; 0 means "msg_list", "page" and "b_end" are present, and
	 * any other code carries an error text in "msg".
	 */
	private WNHttpPost.OnLoadCompleted onReadMySelectboxComplete = new WNHttpPost.OnLoadCompleted()
    {
        public void onResult(boolean bSuccess, String result)
        {
            if (bSuccess)
            {
                try
                {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    
                    if (nCode == 0)
                    {
                    	JSONArray jArr = new JSONArray(json.getString("msg_list"));
                    	int nCnt = jArr.length();
                    	
                    	// An empty array sets the err_no_list text, which the UI runnable below
                    	// matches to show tvNolist.
                    	if (nCnt >= 1)
                        {
                    		for(int i=0; i < nCnt; i++){
                    			
                    			// #1 Get GM Id
                    			String sGmId = jArr.getJSONObject(i).getString("gm_id");
                    			
                    			// For each string field, the literal "null" becomes a default ("0"
                    			// for the ids and status, "" for names and images); any other
                    			// value is URL-decoded.
                    			if(!sGmId.equals("null")){
                    				sGmId = URLDecoder.decode(sGmId);
                        		}else{
                        			sGmId = "0";
                        		}
                    			
                    			// #2 Get GM Group Id
                    			String sGmGroupId = jArr.getJSONObject(i).getString("gm_group_id");
                    			
                    			if(!sGmGroupId.equals("null")){
                    				sGmGroupId = URLDecoder.decode(sGmGroupId);
                        		}else{
                        			sGmGroupId = "0";
                        		}
                    			
                    			// #3 Get Requested Status
                    			String sGmRequested = jArr.getJSONObject(i).getString("requested_active");
                                
                                if(!sGmRequested.equals("null")){
                                	sGmRequested = URLDecoder.decode(sGmRequested);
                        		}else{
                        			sGmRequested = "0";
                        		}
                    			
                    			// #4 Get User from json
                    			JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
                    			
                    			// #5 Get ID
                    			String sID = jRUser.getString("mem_id");
                                
                                if(!sID.equals("null")){
                                    sID = URLDecoder.decode(sID);
                        		}
                                
                                // #6 Get First Name
                                String sFName = jRUser.getString("first_name");
                                
                                if(!sFName.equals("null")){
                                	sFName = URLDecoder.decode(sFName);
                        		}else{
                        			sFName = "";
                        		}
                                
                                // #7 Get Last Name
                                String sLName = jRUser.getString("last_name");
                                
                                if(!sLName.equals("null")){
                                	sLName = URLDecoder.decode(sLName);
                        		}else{
                        			sLName = "";
                        		}
                                
                                // #8 Build Full Name
                                WNUtility.makeFullName(sFName, sLName);
                                
                                // #9 Get Image 100
                                String sImg100 = jRUser.getString("image");
                                
                                if(!sImg100.equals("null")){
                                	// The same "image" value is converted twice by convertPicPath,
                                	// once with 100 and once with 400, giving the two sizes stored
                                	// in the Article.
                                	sImg100 = WNUtility.convertPicPath(URLDecoder.decode(sImg100), 100);
                        		}else{
                        			sImg100 = "";
                        		}
                                
                                // #10 Get Image 400
                                String sImg400 = jRUser.getString("image");
                                
                                if(!sImg400.equals("null")){
                                	sImg400 = WNUtility.convertPicPath(URLDecoder.decode(sImg400), 400);
                        		}else{
                        			sImg400 = "";
                        		}
                                
                                // #11 Get Requested Date
                    			String sDate = jArr.getJSONObject(i).getString("requested_date");
                                String sComment = "";
                                
                                // With a date present, it is turned from GMT into local time, and
                                // requested_active picks the comment: "1" uses the not-accepted
                                // text, "2" the not-interested text, and anything else leaves it
                                // empty. Without a date, both stay empty whatever the status.
                                if(!sDate.equals("null")){
                                	sDate = URLDecoder.decode(sDate);
                                	sDate = WNUtility.getLocalDateFromGMT(mContext, sDate);
                                	
                                	if(sGmRequested.equals("1")){
                                		sComment = URLDecoder.decode(getString(R.string.mygm_not_accepted_msg));
                                	}else if(sGmRequested.equals("2")){
                                		sComment = URLDecoder.decode(getString(R.string.mygm_not_interested_msg));
                                	}
                        		}else{
                        			sDate = "";
                        			sComment = "";
                        		}
                                
                                // Declared final so the runnables below can capture it.
                                final Article item = new Article(sGmId, sGmGroupId, sID, sFName, sLName, sImg100, sImg400, sDate, sComment);
                            	
                                // In refresh mode each row is inserted at index 0 in turn, so a
                                // page of X then Y ends with Y above X, both above the older rows.
                                if(mReadMode == MODE_READ_REFRESH) {
                                	runOnUiThread(new Runnable() {
                                        public void run() {
                                        	mArticle.add(0, item);
                                        	mAdapter.notifyDataSetChanged();
                                        }
                                     });
                                }else{
                                	runOnUiThread(new Runnable() {
                                        public void run() {
                                        	mArticle.add(item);
                                        	mAdapter.notifyDataSetChanged();
                                        }
                                     });
                                }
                    		}
                    		
                    		// Read only after all rows are queued; if either key is missing, the
                    		// JSONException below leaves mRet false with no message, and the
                    		// generic error is shown.
                    		mCurrentPage = json.getInt("page");
                            mIsEnd = json.getBoolean("b_end");
                            
                    		mRet = true;
                    	}else{
                    		mRet = false;
                            mErrMsg = getResources().getString(R.string.err_no_list);
                    	}
                    }else{
                    	// With a nonzero code, mRet stays false from the reset in readArticle, and
                    	// the decoded server text becomes the error.
                    	mErrMsg = json.getString("msg");
                        mErrMsg = URLDecoder.decode(mErrMsg);
                    }
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
            	// On a failed request, the result text itself is shown as the error.
            	mRet = false;
                mErrMsg = result;
            }
            
            // Always runs, whatever the outcome. Clearing mIsLoading lets the scroll listener
            // start the next load.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                	mIsLoading = false;
                	stopProgressbar();
                	mAdapter.notifyDataSetChanged();
                	
                    if (!mRet)
                    {
                        if (mErrMsg == null)
                        {
                        	mErrMsg = getString(R.string.global_occur_error);
                        }

                        // The error is matched against the no-list resource by text, so only an
                        // empty page reveals tvNolist.
                        if(mErrMsg.equals(getResources().getString(R.string.err_no_list)))
                        {
                            tvNolist.setVisibility(View.VISIBLE);
                        }
                        Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
                    }else{
                    	tvNolist.setVisibility(View.GONE);
                    }
                }
            });
        }
    };
	
	// loads the next page when the position right after the last item is clicked
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener()
	{
		// totalCnt counts header views plus rows, so with no headers and 10 rows, position 10 is
		// the first slot after the data. Unlike the scroll path, this does not check mIsEnd or
		// mIsLoading.
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			int totalCnt = mList.getHeaderViewsCount() + mAdapter.getCount();
			
			if (position == totalCnt)
            {
				startProgressbar();
    	        readArticle(MODE_READ_MORE);
            }
		}
	};
	
	/**
	 * Set when a scroll triggers a load and cleared in the callback's UI runnable, so that
	 * overlapping scroll loads are not started.
	 */
	boolean mIsLoading = false;
	
	AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (mIsLoading == true) return;
			
			switch (scrollState) {
			case SCROLL_STATE_IDLE:
				// Loads only when the list has stopped and is not at its end, with the last row in
				// view: with 20 rows, a last visible position of 19 requests page mCurrentPage+1.
				if ( mIsEnd == false ) {
					int cnt = mAdapter.getCount();
					if ( cnt > 0 ) {
						if (mList.getLastVisiblePosition() >= cnt - 1) {
							mIsLoading = true;
							startProgressbar();
							readArticle(MODE_READ_MORE);
						}
					}
				}
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				break;
			case SCROLL_STATE_FLING:
				break;
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myguaranteedmatchingstatus);

		mContext = this;
		mHttpPost = new WNHttpPost(this);
		
		mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(View.GONE);
		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(R.string.mygm_str2);
		mBtnMenu = (Button) findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(View.GONE);
		mBtnRefresh = (Button) findViewById(R.id.btnRefresh);
		mBtnRefresh.setVisibility(View.GONE);
		
		tvNolist = (TextView)findViewById(R.id.tvNolist);
		
		String sKey = WNUtility.getAccessKey(this);
        
        // With no stored key, the user is sent to Login and this activity finishes before any list
        // setup.
        if ( sKey == null )
        {
            Intent login = new Intent(mContext, Login.class);
            startActivity(login);
            finish();
        }
        else
        {
            // The stored key must contain a comma; the part before it is the id and the part after
            // it is the access key.
            String[] aUI = sKey.split(",");
            mID = aUI[0];
            mAccessKey = aUI[1];
            
        	mArticle = new ArrayList<Article>();
			mAdapter = new ArticleAdapter(this, R.layout.mygm_list_cell, mArticle);
			mList = (ListView) findViewById(R.id.list);
			mList.setAdapter(mAdapter);
			mList.setOnScrollListener(OnListScroll);
			mList.setOnItemClickListener(onItemClick);
			
			// The first load shows the wait dialog and uses MODE_READ, which clears any rows
			// before asking for page 1.
			startProgressbar();
			readArticle(MODE_READ);
        }
	}
	
	public void startProgressbar()
	{
		// Only one dialog exists at a time; a second call while one is open does nothing. It can
		// be cancelled, and cancelling interrupts mThread if that thread is set and alive.
		if (mProgDlg == null)
		{
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true,
                    true, new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            if (mThread != null && mThread.isAlive())
                                mThread.interrupt();

                        }
                    });
		}
	}
	
	public void stopProgressbar()
	{
		if ( mProgDlg != null )
		{
			mProgDlg.dismiss();
			// Reset to null so the next startProgressbar creates a fresh dialog.
			mProgDlg = null;
		}
	}
}
