/*
 * Shows the signed-in user's coin history as a paged list, with the current coin balance above it.
 * onCreate reads the stored "id,key" pair and requests page 1. Each server reply is parsed into
 * Article rows and appended to the list on the UI thread. Scrolling to the bottom while idle
 * requests the next page, until the server reports the last page. The read mode, page counter,
 * result flag and error text are fields written by readArticle and by the completion listener, so
 * only one request should be in flight at a time.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

public class MySafeBox extends Activity {
	
    private Activity mContext;
    private WNHttpPost mHttpPost;

    private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
    private Button mBtnMenu;
	
    private ListView mListBalance;
	private TextView mTxtCBalance;
	
    private String mID;
    private String mAccessKey;
    
    private ArrayList<Article> mArticle;
    private ArticleAdapter mAdapter;
    
    private final int MODE_NONE = 99;
    private final int MODE_READ = 0;
    private final int MODE_READ_REFRESH = 1;
    private final int MODE_READ_MORE = 2;
    /**
     * Chosen by readArticle and read back by the completion listener; it decides which page is
     * requested and whether new rows are inserted at the top or appended.
     */
    private int mReadMode = MODE_NONE;
    /**
     * Set by the completion listener and consumed by its final UI runnable; any path that leaves
     * it false ends in a toast.
     */
    private boolean mRet = false;
    private String mErrMsg;
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    private ProgressDialog mProgDlg = null;
    private Thread mThread = null;
    /**
     * Starts true so that scroll paging stays off until a successful reply sets b_end to false.
     */
    private boolean mIsEnd = true;
    private SharedPreferences mPref = null;
    
    /**
     * The last page number the server reported. A load-more request asks for this value plus one.
     */
    private int mCurrentPage = 0;
    private String mCBalance = "0";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_safebox);
        mContext = this;
        mHttpPost = new WNHttpPost(this);
        
        mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(LinearLayout.GONE);
		
		mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
		mLayTitle.setVisibility(LinearLayout.VISIBLE);
		
		mTxtTitle = (TextView)findViewById(R.id.title);
		mTxtTitle.setText(R.string.menu_safe_box);
		
        mBtnMenu = (Button)findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(Button.GONE);
		
		// The stored key must have the form "id,key". Element 0 becomes the user id and element 1
		// the access key, and both are sent with every request.
		String sKey = WNUtility.getAccessKey(this);
        if (sKey == null) {
        	Intent login = new Intent(mContext, Login.class);
        	startActivity(login);
            finish();
        }
        else {
        	String[] aUI = sKey.split(",");
            mID = aUI[0];
            mAccessKey = aUI[1];
        
	        mListBalance = (ListView)findViewById(R.id.lstBalance);
	        mTxtCBalance = (TextView)findViewById(R.id.txtCBalance);
	        
	        mArticle = new ArrayList<Article>();
	        mAdapter = new ArticleAdapter(this, R.layout.my_safebox_cell, mArticle);
	        mListBalance.setAdapter(mAdapter);
	        mListBalance.setOnScrollListener(OnListScroll);
        
	        // The dialog is shown before the first request and is dismissed by the completion
	        // listener's final UI runnable.
	        startProgressbar();
			readArticle(MODE_READ);
        }
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	stopProgressbar();
    }

    /**
     * Builds the page parameter for the given mode and hands the request to mHttpPost, with
     * onReadArticleComplete set as the receiver. mRet and mErrMsg are reset here, so each reply
     * reports only its own outcome.
     */
    private boolean readArticle(int nMode) {
		mReadMode = nMode;
        
        String url = "https://api.app-server.example/user/coinbox";
        String sURL = url;
		
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
        // A full read starts again from page 1 and empties the list first, so old rows are not
        // mixed with the fresh page.
        if (mReadMode == MODE_READ) {
        	mPostParam.put("page", "1");
        	if (!mAdapter.isEmpty()) {
        		mArticle.clear();
        		mAdapter.notifyDataSetChanged();
        	}
        }
        else if (mReadMode == MODE_READ_REFRESH) {
        	mPostParam.put("page", "1");
        }
        else if (mReadMode == MODE_READ_MORE) {
	        // For example, after page 2 has loaded, mCurrentPage is 2, so page "3" is requested.
	        mPostParam.put("page", Integer.toString(mCurrentPage + 1));
        }
        mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);
    	return mRet;
	}

    /**
     * On code 0 the reply carries cb_list, balance, page and b_end. The list is parsed into rows,
     * and paging state is updated only when at least one row arrives.
     */
    WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
    		if (bSuccess) {
		    	try {
		    		JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
		    		
					if (nCode == 0) {
						JSONArray jArr = new JSONArray(json.getString("cb_list"));
						int nCnt = jArr.length();
						
						// A JSON null balance is shown as 0. The value is grouped for the default
						// locale, so 12345 becomes "12,345" in English locales.
						int nCBalance = 0;
						if (!json.isNull("balance"))
							nCBalance = json.getInt("balance");
						mCBalance = String.format("%,d", nCBalance);
						
						runOnUiThread(new Runnable() {
				            @Override
				            public void run() {
				            	mTxtCBalance.setText(mCBalance + " " + getString(R.string.global_coin));
		            		}
		     		    });
						
						// An empty page is treated as an error (err_no_list), and mCurrentPage and
						// mIsEnd keep their previous values.
						if (nCnt >= 1) {
							for (int i = 0; i < nCnt; i++) {
								String sCID = new StringBuilder(String.valueOf(jArr.getJSONObject(i).getInt("coin_id"))).toString();
								if (!sCID.equals("null"))
									sCID = URLDecoder.decode(sCID);
								String sDate = jArr.getJSONObject(i).getString("reg_date");
								if (!sDate.equals("null")) {
									sDate = URLDecoder.decode(sDate);
									sDate = WNUtility.getLocalDateFromGMT(mContext, sDate);
								}
								else
									sDate = "";
								
								String sCoins;
								// Only one side is shown per row. With input 30 and output 10 the
								// row shows "30". With input 0 and output 50 it shows "-50".
								int nInput = jArr.getJSONObject(i).getInt("input");
								int nOutput = jArr.getJSONObject(i).getInt("output");
								if (nInput >= nOutput)
									sCoins = new StringBuilder(String.valueOf(nInput)).toString();
								else
									sCoins = "-" + nOutput;
								String sBalance = String.format("%,d", jArr.getJSONObject(i).getInt("balance"));
								
								String sComment = "";
								if (!jArr.getJSONObject(i).isNull("desc"))
									sComment = jArr.getJSONObject(i).getString("desc");
								if (!sComment.equals("null"))
									sComment = URLDecoder.decode(sComment);
								else
									sComment = "";
								
								final Article item = new Article(sCID, sDate, sCoins, sBalance, sComment);
								
								// In refresh mode each row is inserted at index 0, so a batch of
								// rows ends up ahead of the existing ones in reverse of the server
								// order.
								if (mReadMode == MODE_READ_REFRESH) {
									runOnUiThread(new Runnable() {
							            @Override
							            public void run() {
							            	mArticle.add(0, item);
					            		}
					     		    });
								}
								else {
									runOnUiThread(new Runnable() {
							            @Override
							            public void run() {
							            	mArticle.add(item);
					            		}
					     		    });
								}
							}
							// These are read only after every row has been queued, so a
							// JSONException partway through the rows leaves the page counter and
							// end flag unchanged.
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
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					// A parse failure leaves mRet false and mErrMsg null, so the user sees the
					// generic error text.
					e.printStackTrace();
				}
    		}
    		else {
    			mRet = false;
    			mErrMsg = result;
    		}
    		
    		// This runnable is posted after the row additions, so notifyDataSetChanged runs once
    		// all the new rows are in mArticle.
    		runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	stopProgressbar();
					mAdapter.notifyDataSetChanged();
					// Clearing this flag here, on every outcome, lets the scroll listener request
					// another page.
					mIsLoading = false;
					
	            	if (!mRet) {
	        			if (mErrMsg == null)
	        				mErrMsg = getString(R.string.global_occur_error);
	        			Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
	        		}
				}
		    });
		}
	};
	
	class Article {
		String CID;
		String Date;
		String Coins;
		String Balance;
		String Comment;

		Article(String sCID, String sDate, String sCoins, String sBalance, String sComment) {
			CID = sCID;
			Date = sDate;
			Coins = sCoins;
			Balance = sBalance;
			Comment = sComment;
		}
	}

	/**
	 * Renders Article rows from the list it was given. That list is mArticle, so changes made by
	 * the completion listener show after notifyDataSetChanged.
	 */
	class ArticleAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;
		private final WNImageDownloader imageLoader = new WNImageDownloader();

		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		@Override
		public int getCount() {
			return arSrc.size();
		}

		@Override
		public Object getItem(int position) {
			// Reads mArticle directly. This is the same list as arSrc, because the activity passes
			// mArticle into the constructor.
			return mArticle.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public String getCID(int position) {
			return arSrc.get(position).CID;
		}
		
		public String getComment(int position) {
			return arSrc.get(position).Comment;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int pos = position;
			View view = convertView;
			ViewHolder holder = null;
			
			// A recycled row already carries its ViewHolder in the tag, so findViewById runs only
			// for newly inflated rows.
			if (view == null) {
				view = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.txtDate = (TextView)view.findViewById(R.id.txtDate);
				holder.txtCoins = (TextView)view.findViewById(R.id.txtCoin);
				holder.txtBalance = (TextView)view.findViewById(R.id.txtBalance);
				holder.txtComment = (TextView)view.findViewById(R.id.txtComment);
				view.setTag(holder);
			}
			else
				holder = (ViewHolder) view.getTag();

			holder.txtDate.setText(arSrc.get(pos).Date);
			holder.txtCoins.setText(arSrc.get(pos).Coins);
			holder.txtBalance.setText(arSrc.get(pos).Balance);
			holder.txtComment.setText(arSrc.get(pos).Comment);
			
			return view;
		}
		
	}
	
	static class ViewHolder {
		TextView txtDate;
		TextView txtCoins;
		TextView txtBalance;
		TextView txtComment;
	}
	
	/**
	 * Set when a load-more starts and cleared by the completion listener, which stops repeated
	 * idle events from sending duplicate page requests.
	 */
	boolean mIsLoading = false;

	/**
	 * Only the move to SCROLL_STATE_IDLE can trigger loading. onScroll is left empty.
	 */
	AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (mIsLoading == true)
				return;
			
			switch (scrollState) {
				case SCROLL_STATE_IDLE:
					if (mIsEnd == false) {
						int cnt = mAdapter.getCount();
						
						// For example, with 20 rows loaded, the next page is requested once
						// position 19 is the last one visible.
						if (cnt > 0 && mListBalance.getLastVisiblePosition() >= cnt - 1) {
							mIsLoading = true;
							startProgressbar();
							readArticle(MODE_READ_MORE);
						}
					}
					break;
				default :
					break;
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
	};
	
	/**
	 * The null check stops repeated calls from stacking dialogs. Back-cancelling the dialog clears
	 * the reference, so a later call can show a new one.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, 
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
	
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
