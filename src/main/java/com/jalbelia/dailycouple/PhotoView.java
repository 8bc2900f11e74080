/*
 * Shows one member's photo with its view, comment and like counts, the comment list under it and a
 * strip of that member's thumbnails. It lets the viewer like the photo, comment on it, delete
 * their own comments, report it and save it. onCreate reads the stored access key and starts two
 * server reads: readArticle for the selected photo and its comments, and getPhotoList for the
 * member's photo list. Each response is parsed in an OnLoadCompleted callback and applied to the
 * views through runOnUiThread. The integer tag on mImgProfile is the index of the selected photo
 * in the parallel lists mListPhoto, mListThumb and mListPhotoId. Requests other than getPhotoList
 * share mHttpPost, mPostParam, mRet and mErrMsg, so each sets its listener and resets that state
 * before connecting.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for a single photo. Most of its state lives in fields, because the anonymous listeners
 * and the network callbacks read and write the same values.
 */
public class PhotoView extends Activity {

	/**
	 * The activity itself, kept so that anonymous listeners and callbacks have a Context to build
	 * intents and downloaders with.
	 */
	private Activity mContext;
	
	/**
	 * Backing list of mAdapter. The same list object is handed to the adapter, so rows added here
	 * appear after notifyDataSetChanged.
	 */
	private ArrayList<Article> mArticle;
	private ArticleAdapter mAdapter;
	private ImageAdapter mAdapterImg;
	private ListView mListComment;
	/**
	 * List header inflated from photo_view_header. It holds the large photo, the counters, the
	 * thumbnail strip and the comment box, and every header view below is looked up in it.
	 */
	private View mHeader;
	
	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	
	private TextView mTxtTitle;
	private Button mBtnMenu;
	private Button mBtnAll;
	
	/**
	 * mID and mAccessKey are the two halves of the stored access key. They are sent with every
	 * request.
	 */
	private String mID;
	/**
	 * Member whose photos are listed, taken from the "fid" extra. It is also sent as "id" and
	 * "mem_id" parameters.
	 */
	private String mFID;
	private String mAccessKey;
	private String mName;
	/**
	 * Photo id sent as "photo_id" when reading comments. 0 when the caller gave none; a thumbnail
	 * tap replaces it with that photo's id.
	 */
	private int mPID;
	private TextView mTxtView;
	private TextView mTxtComment;
	private TextView mTxtLike;
	private ImageView mImgProfile;
	private ImageView mImgComment;
	private ImageView mImgLike;
	private ImageView mImgSave;
	private ImageView mImgReport;
	private LinearLayout mLayThumb;
	private int mLCDWidth;
	private int mLCDHeight;
	/**
	 * Size of the large photo: the full screen width, and a height scaled by 360/428 of that
	 * width.
	 */
	private int mIVWidth;
	private int mIVHeight;
	private EditText mEdtComment;
	private Button mBtnSend;
	
	/**
	 * Read modes shared by readArticle and getPhotoList. They decide the start_id sent and whether
	 * loaded rows are cleared, appended or prepended.
	 */
	private final int MODE_NONE = 99;
	private final int MODE_READ = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE = 2;
	private int mReadMode = MODE_NONE;
	
	/**
	 * Request code for the report-reason picker, matched in onActivityResult.
	 */
	private final int SELECT_REPORT = 1;
	
	/**
	 * Single HTTP helper reused by the comment, like, unlike, reply, delete and report requests.
	 * Whichever method ran last owns its completion listener.
	 */
	private WNHttpPost mHttpPost;
	private String mErrMsg;
	/**
	 * Result flag and error text of the latest request on mHttpPost. They are reset before each
	 * connect and read by that request's callback on the UI thread.
	 */
	private boolean mRet = false;
	/**
	 * Parameter map reused by every request on mHttpPost. It is cleared before each one, so no
	 * parameter carries over.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private ProgressDialog mProgDlg = null;
	/**
	 * Thread running the current save-to-storage download. Cancelling the progress dialog
	 * interrupts it.
	 */
	private Thread mThread = null;
	
	/**
	 * Server's b_end flag for comments. It starts true, so scrolling cannot ask for more before
	 * the first page has arrived.
	 */
	private boolean mIsEnd = true;
	
	private SharedPreferences mPref = null;

	private ArrayList<ImageURL> mListUrl = new ArrayList<ImageURL>();
	/**
	 * Page number from the last comment response that had rows; an empty response leaves it
	 * unchanged.
	 */
	private int mCurrentPage = 0;

	/**
	 * Full-size URL, thumbnail URL and photo id of each photo. They are filled together in
	 * onGetPhotoListComplete, so one index names the same photo in all three lists.
	 */
	private ArrayList<String> mListPhoto = new ArrayList<String>();
	private ArrayList<String> mListThumb = new ArrayList<String>();
	private ArrayList<Integer> mListPhotoId = new ArrayList<Integer>();
	/**
	 * Server's b_end flag for the photo list. While false, a More cell is appended after the
	 * thumbnails.
	 */
	private boolean mPhotoEnd = true;
	private int mPhotoReadMode = 0;
	/**
	 * Whether the viewer already likes the shown photo. It picks the like or unlike request and
	 * the icon drawn.
	 */
	private boolean mIsLike = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.photo_view);
	    mContext = this;
	    
	    mHttpPost = new WNHttpPost(this);
	    
	    Intent i = getIntent();
	    int nCnt = i.getIntExtra("pcnt", 0);
	    mFID = i.getStringExtra("fid");
	    mPID = i.getIntExtra("pid", 0);
	    // Index of the caller's photo within the member's photo list. It becomes the selected
	    // index only when a pid was also given.
	    int pos = i.getIntExtra("pos", 0);
	    
	    mName = i.getStringExtra("name");
	    
	    mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
	    mLayLogo.setVisibility(View.GONE);
	    mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
	    mLayTitle.setVisibility(View.VISIBLE);
	    
	    mTxtTitle = (TextView)findViewById(R.id.title);
	    mTxtTitle.setText(mName);
	    mBtnMenu = (Button)findViewById(R.id.btnMenu);
	    mBtnMenu.setVisibility(View.GONE);
	    mBtnAll = (Button)findViewById(R.id.btnConfirm);
	    mBtnAll.setText(getString(R.string.global_see_all));
	    mBtnAll.setVisibility(View.VISIBLE);
	    mBtnAll.setOnClickListener(onButtonClick);
	    
	    mListComment = (ListView)findViewById(R.id.lstComment);
	    mArticle = new ArrayList<Article>();
	    mAdapter = new ArticleAdapter(this, R.layout.photo_view_cell, mArticle);
	    mListComment = (ListView) findViewById(R.id.lstComment);
	    // The header is added before setAdapter, because older platform versions refuse
	    // addHeaderView once an adapter is set.
	    try{
	    	mHeader = getLayoutInflater().inflate(R.layout.photo_view_header, null, false);
	    	mHeader.setClickable(false);
	    	mListComment.addHeaderView(mHeader, null, true);
	    } catch(InflateException e){
	    	e.printStackTrace();	        
	    }
	    mListComment.setAdapter(mAdapter);
	    mListComment.setOnItemClickListener(OnItemClick);
	    mListComment.setOnScrollListener(OnListScroll);
	    
	    mTxtView = (TextView)mHeader.findViewById(R.id.txtView);
	    mLayThumb = (LinearLayout)mHeader.findViewById(R.id.thumb_layout);
	    
	    mImgProfile = (ImageView)mHeader.findViewById(R.id.imgProfile);
	    mImgProfile.setOnClickListener(onButtonClick);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mLCDWidth = dm.widthPixels;
		mLCDHeight = dm.heightPixels;
		// The width is the screen width minus twice the pixel value of 0 dp, and the height keeps
		// a 428:360 ratio. On a 480-pixel-wide screen, 480*360/428 is 403.7, and integer division
		// gives 403.
		mIVWidth = mLCDWidth - (WNUtility.PixelFromDP(mContext, 0) * 2);
		mIVHeight = (mLCDWidth * 360) / 428;
		mImgProfile.setMaxWidth(mIVWidth);
		mImgProfile.setMaxHeight(mIVHeight);
		mImgProfile.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth, mIVHeight));
		mImgProfile.setScaleType(ScaleType.CENTER_CROP);
	    
	    mImgComment = (ImageView)mHeader.findViewById(R.id.imgComment);
	    mImgComment.setOnClickListener(onButtonClick);
	    mTxtComment = (TextView)mHeader.findViewById(R.id.txtComment);
	    mTxtComment.setOnClickListener(onButtonClick);
	    
	    mImgLike = (ImageView)mHeader.findViewById(R.id.imgLike);
	    mImgLike.setOnClickListener(onButtonClick);
	    mTxtLike = (TextView)mHeader.findViewById(R.id.txtLike);
	    mTxtLike.setOnClickListener(onButtonClick);
	    mImgSave = (ImageView)mHeader.findViewById(R.id.imgSave);
	    mImgSave.setOnClickListener(onButtonClick);
	    mImgReport = (ImageView)mHeader.findViewById(R.id.imgReport);
	    mImgReport.setOnClickListener(onButtonClick);
	    
	    mEdtComment = (EditText)mHeader.findViewById(R.id.edtComment);
	    mBtnSend = (Button)mHeader.findViewById(R.id.btnSend);
	    mBtnSend.setOnClickListener(onButtonClick);
	    
	    // Preferences named after the package. This file only opens them.
	    mPref = getSharedPreferences("com.jalbelia.dailycouple", 0);
        // The stored key is an "id,accessKey" pair split at the comma. With no key the user is
        // sent to Login and this activity finishes without reading anything.
        String sKey = WNUtility.getAccessKey(this);
        if(sKey == null){
        	Intent login = new Intent(mContext, Login.class);
        	startActivity(login);
        	finish();
        }
        else{
        	String[] aUI = sKey.split(",");
        	mID = aUI[0];
        	mAccessKey = aUI[1];
        	
        	// With a pid from the caller the selected index is the caller's position; otherwise
        	// photo 0 is selected, and onGetPhotoListComplete loads it.
        	if(mPID != 0)
        		mImgProfile.setTag(pos);
        	else
        		mImgProfile.setTag(0);
        	
        	// Both reads run under the one shared dialog, so whichever response arrives first
        	// dismisses it.
        	startProgressbar();
        	readArticle(MODE_READ);
        	getPhotoList(mFID, MODE_READ);
        }
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		
		stopProgressbar();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
	    if(resultCode == RESULT_OK){
	        switch(requestCode) {
	        case SELECT_REPORT:
		        String sCode = data.getStringExtra("report");
		        int nCode = Integer.parseInt(sCode);
		        startProgressbar();
		        reportPhoto(nCode, (Integer)mImgProfile.getTag());
	        	break;
	        }
	    }
	}	

	/**
	 * Shared click handler for the header views and the title button. Photo-specific actions first
	 * check that the selected index exists in the photo lists, which stay empty until the photo
	 * list response arrives.
	 */
	private OnClickListener onButtonClick = new OnClickListener(){
		public void onClick(View v){
			Intent i;
			switch(v.getId()){
			case R.id.imgProfile:
				int pos = (Integer)mImgProfile.getTag();
				i = new Intent(mContext, ImageViewer.class);
				// Opens ImageViewer with the selected full-size URL and the whole list, so the
				// viewer can page through every loaded photo.
				if(pos < mListPhoto.size()){
					i.putExtra("img_url", mListPhoto.get(pos));
					i.putStringArrayListExtra("img_list", mListPhoto);
					startActivity(i);
				}
				break;
			case R.id.btnConfirm:
				i = new Intent(mContext, PhotoGallery.class);
				i.putExtra("fid", mFID);
				startActivity(i);
				break;
			case R.id.btnSend:
				// Text is trimmed and sent only when something remains. A comment of spaces alone
				// sends nothing.
				String cmt = mEdtComment.getText().toString().trim();
				if(cmt.length() > 0){
					pos = (Integer)mImgProfile.getTag();
					if(pos < mListPhotoId.size()){
				        startProgressbar();
				        sendReply(mListPhotoId.get(pos), cmt);
					}
				}
				break;
			case R.id.imgLike:
			case R.id.txtLike:
				pos = (Integer)mImgProfile.getTag();
				if(pos < mListPhotoId.size()){
			        startProgressbar();
			        // mIsLike picks the request; its callback flips mIsLike and the icon only when
			        // the server accepts.
			        if(mIsLike)
			        	unlikePhoto(mListPhotoId.get(pos));
			        else
			        	likePhoto(mListPhotoId.get(pos));
				}
				break;
			
			case R.id.imgSave:
		        // Saving needs mounted external storage. Without it a toast is shown and no
		        // download starts.
		        String state = Environment.getExternalStorageState();
		        if (!Environment.MEDIA_MOUNTED.equals(state)) {
		        	Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
		        	break;
		        }
		        
		        int nPos = (Integer)mImgProfile.getTag();
		        if(nPos < mListPhoto.size()){
		        	startProgressbar();
		        	downloadPhoto(mListPhoto.get(nPos));
		        }
		        break;
			case R.id.imgReport:
				i = new Intent(mContext, CommonList.class);
				// Opens the report-reason list; the result comes back through onActivityResult
				// with SELECT_REPORT.
				i.putExtra("mode", 11);
				startActivityForResult(i, SELECT_REPORT);
				break;
			}
		}
	};

	

	/**
	 * Position 0 is the header. Another page of comments is read only for a position equal to the
	 * header count plus the row count; with one header and 5 comments that is 6.
	 */
	private OnItemClickListener OnItemClick = new OnItemClickListener(){
		@Override
	    public void onItemClick(AdapterView parent, View view, int position, long id) {
			int totalCnt = mListComment.getHeaderViewsCount() + mAdapter.getCount();
			if(position != 0){
				if (position == totalCnt){
					startProgressbar();
					readArticle(MODE_READ_MORE);
				}
			}
		}
	};
	
	/**
	 * Set while a scroll-triggered page read is in flight, so that further idle events do not
	 * start duplicates. onReadArticleComplete clears it on the UI thread.
	 */
	boolean mIsLoading = false;
	OnScrollListener OnListScroll =
			new OnScrollListener(){
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState){
			if(mIsLoading)
				return;
			
			switch(scrollState){
			// Loads the next page when scrolling stops near the bottom and the server has not
			// reported the end. getLastVisiblePosition counts the header, so with 20 comments any
			// last visible position of 19 or more triggers it.
			case SCROLL_STATE_IDLE:
				if(!mIsEnd){
					int cnt = mAdapter.getCount();
					if(cnt > 0){
						if(mListComment.getLastVisiblePosition() >= cnt - 1){
							mIsLoading = true;
							startProgressbar();
							readArticle(MODE_READ_MORE);
						}
					}
				}
				break;
			}
		}
		@Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			;
		}
	};

	/**
	 * One comment row: reply id, author id, display name, avatar URL, text and local date. RId is
	 * the cursor used by later page reads.
	 */
	class Article {

		String RId;
		String Id;
		String Nick;
		String Image;
		String Comment;
		String Date;
		
		Article(String sRID, String sID, String sNick, String sImg, String sComment, String sDate){
			RId = sRID;
			Id = sID;
			Nick = sNick;
			Image = sImg;
			Comment = sComment;
			Date = sDate;
		}
	}

	/**
	 * Sends one comment-list request whose start_id depends on the mode: 0 for a fresh read, the
	 * first row's RId with refresh=true for a refresh, and the last row's RId for the next page.
	 * The response is handled by onReadArticleComplete.
	 */
	private boolean readArticle(int nMode){
		mReadMode = nMode;
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mListUrl.clear();
		mPostParam.put("id", mFID);
		mPostParam.put("photo_id", String.valueOf(mPID));
		if(mReadMode == MODE_READ){
			mPostParam.put("start_id", "0");
			// A fresh read empties the list at once, so the rows of the previous photo are not
			// shown while the new ones load.
			if(!mAdapter.isEmpty()){
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		}
		else if(mReadMode == MODE_READ_REFRESH){
			if(mAdapter.isEmpty()){
				mPostParam.put("start_id", "0");
			}
			else{
				mPostParam.put("refresh", "true");
				mPostParam.put("start_id", mAdapter.getRID(0));
			}
	    }
	    else if(mReadMode == MODE_READ_MORE){
			// Next page starts after the last loaded comment. Callers reach this only with rows
			// present, as the scroll path checks cnt > 0.
			mPostParam.put("start_id", mAdapter.getRID(mAdapter.getCount()-1));
	    }
		mHttpPost.connect(mID, mAccessKey, "https://api.app-server.example/photo/view", mPostParam);
		return mRet;
	}

	/**
	 * Requests the member's photo list on its own WNHttpPost, so its listener is not replaced by
	 * the comment read that onCreate starts at the same moment. The mode is kept in mPhotoReadMode
	 * for the callback.
	 */
	private boolean getPhotoList(String fid, int readMode){
		WNHttpPost httpPost = new WNHttpPost(mContext);
		httpPost.setOnLoadCompleteListener(onGetPhotoListComplete);

		HashMap<String, String> param = new HashMap<String, String>();

		param.clear();
		param.put("mem_id", fid);
		mPhotoReadMode = readMode;
		// A fresh read clears all three parallel lists and the thumbnail views together, so their
		// indexes stay in step.
		if(readMode == MODE_READ){
			param.put("start_id", "0");
			mListPhoto.clear();
			mListThumb.clear();
			mListPhotoId.clear();
			mLayThumb.removeAllViews();
			mLayThumb.setVisibility(View.GONE);
		}
		else if(readMode == MODE_READ_MORE){
			// Next page starts after the last loaded photo id; for example, if the ids loaded so
			// far end with 57, start_id is "57".
			param.put("start_id", "" + String.valueOf(mListPhotoId.get(mListPhotoId.size() - 1)));
		}
		httpPost.connect(mID, mAccessKey, "https://api.app-server.example/photo", param);
		return mRet;
	}
	
	/**
	 * Parses the photo/comment response. A code of 0 means success; the header fields are filled,
	 * then each reply becomes an Article. Any other code keeps mRet false and shows the server's
	 * URL-decoded msg.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {
			if(bSuccess){
				try{
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0){

						JSONObject user = json.getJSONObject("user");
						String sID = user.getString("mem_id");
						String sPhoto = json.getString("image");
						// The server sends the literal string "null" for a missing image. That
						// becomes an empty URL; otherwise the path is decoded and converted at
						// size 400.
						if(!sPhoto.equals("null")){
							sPhoto = java.net.URLDecoder.decode(sPhoto);
							sPhoto = WNUtility.convertPicPath(sPhoto, 400);
						}
						else
							sPhoto = "";
						int CmtCnt = json.getInt("comments");
						int LikeCnt = json.getInt("likes");
						// The "determine" field tells whether the viewer already likes this photo,
						// and it decides the icon and the next like action.
						mIsLike = json.getBoolean("determine");
						int ViewCnt = json.getInt("hits");
						if(!json.isNull("liked")){
							boolean fLiked = json.getBoolean("liked");
						}
						
						final String sPhoto2 = sPhoto;
						final int nCmtCnt = CmtCnt;
						final int nLikeCnt = LikeCnt;
						final int nViewCnt = ViewCnt;
						
						// View counts are written on the UI thread from final copies, because this
						// callback may run elsewhere.
						PhotoView.this.runOnUiThread(new Runnable(){
							public void run(){
								WNImageDownloader mDownloader = new WNImageDownloader();
								mDownloader.download(sPhoto2, mImgProfile);
								String viewCnt = String.format(getString(R.string.global_view_count), nViewCnt);
								mTxtView.setText(viewCnt);
								mTxtComment.setText(nCmtCnt + "");
								if(mIsLike){
									mImgLike.setBackgroundResource(R.drawable.like_icon_full);
								}
								else{
									mImgLike.setBackgroundResource(R.drawable.like_icon);
								}
								mTxtLike.setText(nLikeCnt + "");
							}
						});

						JSONArray jArr = json.getJSONArray("reply_list");
						int nCnt = jArr.length();
						if(nCnt >= 1) {
							for(int i = 0; i < nCnt; i += 1) {
								JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");

								String sID2 = jRUser.getString("mem_id");
								// Each reply field is URL-decoded unless it is "null". Missing
								// names become empty strings before makeFullName, and a missing
								// comment text is replaced by err_no_input.
								if(!sID2.equals("null"))
									sID2 = java.net.URLDecoder.decode(sID2);
								String sFName = jRUser.getString("first_name");
								if(!sFName.equals("null"))
									sFName = java.net.URLDecoder.decode(sFName);
								else
									sFName = "";
								String sLName = jRUser.getString("last_name");
								if(!sLName.equals("null"))
									sLName = java.net.URLDecoder.decode(sLName);
								else
									sLName = "";
								String sNick = WNUtility.makeFullName(sFName, sLName);
								String sImg = jRUser.getString("image");
								if(!sImg.equals("null"))
									sImg = java.net.URLDecoder.decode(sImg);

								String sRid = (new Integer(jArr.getJSONObject(i).getInt("reply_id"))).toString();
								String sComment = jArr.getJSONObject(i).getString("contents");
								if(sComment.equals("null"))
									sComment = getString(R.string.err_no_input);
								else
									sComment = java.net.URLDecoder.decode(sComment);
								String sDate = jArr.getJSONObject(i).getString("reg_date");
								if(!sDate.equals("null")){
									sDate = java.net.URLDecoder.decode(sDate);
									sDate = WNUtility.getLocalFromGMT(mContext, sDate);
								}
								final Article item = new Article(sRid, sID2, sNick, sImg, sComment, sDate);
								
								// Rows are added through runOnUiThread so that mArticle changes
								// only on the UI thread. A refresh inserts each row at index 0, so
								// a batch [a, b] ends up as b, a ahead of the older rows.
								if(mReadMode == MODE_READ_REFRESH){
									PhotoView.this.runOnUiThread(new Runnable(){
										public void run(){
											mArticle.add(0, item);
										}
									});
								}
								else{
									PhotoView.this.runOnUiThread(new Runnable(){
										public void run(){
											mArticle.add(item);
										}
									});
								}
							}
							
							// The page and the end flag are updated only when rows arrived. An
							// empty reply keeps the previous mIsEnd.
							if(!json.isNull("page"))
								mCurrentPage = json.getInt("page");
							mIsEnd = json.getBoolean("b_end");
							mRet = true;
						}
						else{
							mRet = true;      // 한건도 읽지 않았더라도 정상적으로 처리되었다.
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
					}
					else{
						String err = json.getString("msg");
						mErrMsg = java.net.URLDecoder.decode(err);
					}
				} catch (JSONException e){
					e.printStackTrace();
				}
			}
			else{
				// Transport failure: the helper's result string is shown as the error.
				mRet	= false;
				mErrMsg = result;
			}
			// Posted after all row insertions, so notifyDataSetChanged sees every new row. It also
			// clears the scroll guard and the dialog and toasts any failure; a JSON error leaves
			// mErrMsg null, which falls back to the generic message.
			PhotoView.this.runOnUiThread(new Runnable(){
				public void run(){
					mIsLoading = false;
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					if(!mRet){
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, 0).show();
					}
				}
			});
        }
    };

	/**
	 * Parses the photo list into the three parallel lists. It uses local ret and err instead of
	 * the shared fields, so it cannot disturb another request on mHttpPost.
	 */
	WNHttpPost.OnLoadCompleted onGetPhotoListComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {
        	int nCode;
        	boolean ret = false;
        	String err = null;
			if(bSuccess){
				try{
					JSONObject json = new JSONObject(result);
					nCode = json.getInt("code");
					if(nCode == 0){
						JSONArray jArr = json.getJSONArray("image_list");
						int cnt = jArr.length();
						if(cnt >= 1) {
							for(int idx = 0; idx < cnt; idx += 1) {
								String sPhoto = jArr.getJSONObject(idx).getString("image");
								// Entries whose image is "null" are skipped in all three lists at
								// once, which keeps the indexes aligned.
								if(!sPhoto.equals("null")){
									sPhoto = java.net.URLDecoder.decode(sPhoto);
									mListPhoto.add(sPhoto);
									sPhoto = WNUtility.convertPicPath(sPhoto, 100);
									mListThumb.add(sPhoto);
									mListPhotoId.add(jArr.getJSONObject(idx).getInt("photo_id"));
								}
							}
							ret = true;
						}
						else
							ret = true;
					}
					else
						err = java.net.URLDecoder.decode(json.getString("msg"));
					
					// b_end is read whatever the code is. A response without it raises a
					// JSONException, and ret stays false.
					mPhotoEnd = json.getBoolean("b_end");
				} catch (JSONException e){
					e.printStackTrace();
				}
			}
			else
				err = result;
				
			// err is always set before the UI step, but it is shown only when ret is false.
			if(err == null)
				err = getString(R.string.global_occur_error);

			final boolean bRet = ret;
			final String sErr = err;
			PhotoView.this.runOnUiThread(new Runnable(){
				public void run(){
					stopProgressbar();
					
					if(bRet){
						int cnt = mListThumb.size();
						if(mPhotoReadMode == MODE_READ){
							if(cnt > 0){
								mLayThumb.setVisibility(View.VISIBLE);
								// When no pid was given, the first photo becomes the selected one
								// and its 400-size version is loaded into the large view.
								if(mPID == 0){
									mImgProfile.setTag(0);
									WNImageDownloader mDownloader = new WNImageDownloader();
									mDownloader.download(WNUtility.convertPicPath(mListPhoto.get(0), 400), mImgProfile);
								}
							}
							else
								mLayThumb.setVisibility(View.GONE);
						}
						if(mPhotoReadMode == MODE_READ)
							mLayThumb.removeAllViews();
						LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					    // Building starts at the current child count, so a next page only appends
					    // new thumbnails. The More cell was removed before that request, so the
					    // counts line up. For example, 12 thumbnails plus the More cell make 13
					    // children; removing the More cell leaves 12, and new photos start at
					    // index 12.
					    for(int idx = mLayThumb.getChildCount(); idx < cnt; idx++){

					    	LinearLayout layPhoto = (LinearLayout)inflater.inflate(R.layout.profile_view_photo_cell, null);
					    	ImageView imgPhoto = (ImageView)layPhoto.findViewById(R.id.imgPhoto);
					    	// The tag is the photo's index in the parallel lists. Tapping it
					    	// selects that photo, loads its large image, sets mPID and re-reads
					    	// its comments from the start.
					    	imgPhoto.setTag(Integer.valueOf(idx));
					    	imgPhoto.setOnClickListener(new OnClickListener(){
					    		public void onClick(View v){
					    			int nPos = (Integer)v.getTag();
					    			mImgProfile.setTag(nPos);
									WNImageDownloader mDownloader = new WNImageDownloader();
									mDownloader.download(WNUtility.convertPicPath(mListPhoto.get(nPos), 400), mImgProfile);
									
						        	startProgressbar();
					    			mPID = mListPhotoId.get(nPos);
					    		   	readArticle(MODE_READ);
					    		}
					    	});
							WNImageDownloader mDownloader = new WNImageDownloader();
							mDownloader.download(mListThumb.get(idx), imgPhoto);
							mLayThumb.addView(layPhoto);
					    }
					    
					    // When more photos remain, the last cell shows a More button instead of an
					    // image. Tapping it removes that cell (always the last child) and requests
					    // the next page.
					    if(!mPhotoEnd){
					    	LinearLayout layPhoto = (LinearLayout)inflater.inflate(R.layout.profile_view_photo_cell, null);
					    	ImageView imgPhoto = (ImageView)layPhoto.findViewById(R.id.imgPhoto);
					    	imgPhoto.setVisibility(View.GONE);
					    	Button btnMore = (Button)layPhoto.findViewById(R.id.btnMore);
					    	btnMore.setVisibility(View.VISIBLE);
					    	btnMore.setOnClickListener(new OnClickListener(){
					    		public void onClick(View v){
					    			mLayThumb.removeViewAt(mLayThumb.getChildCount() - 1);
					    			startProgressbar();
					    		   	getPhotoList(mFID, MODE_READ_MORE);
					    		}
					    	});
					    	mLayThumb.addView(layPhoto);
					    }
					}
					else
						Toast.makeText(getApplicationContext(), sErr, 0).show();
				}
			});
        }
    };

	boolean mIsCancel = false;
	String mImgUrl = "";
	/**
	 * Downloads the photo on a daemon thread, stores it in a temporary file, decodes it at a
	 * reduced size if it is large, and saves it as a JPEG in the default folder. mRet carries the
	 * outcome to the final UI toast.
	 */
	private void downloadPhoto(String url) {
		mRet = false;
		mIsCancel = false;
		mImgUrl = url;
		Thread thd = new Thread(new Runnable(){
	        public void run(){
				final HttpClient client = new DefaultHttpClient();
				final HttpGet getRequest = new HttpGet(WNUtility.serverUrl(mImgUrl));
				
				String msg = null;
				try{
					HttpResponse response = client.execute(getRequest);
					final int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode != HttpStatus.SC_OK) { 
						Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from "	+ mImgUrl);
					}
					else {
					final HttpEntity entity = response.getEntity();
					if(entity != null){
						InputStream is = null;
						FileOutputStream fos = null;
		                try {
		                	is = entity.getContent();

		                	File tempDir = new File(WNUtility.SHARE_DIR);
		    				if(!tempDir.exists())
		    					tempDir.mkdir();
		    				// The temporary file always has the same name and is deleted before
		    				// each download, so an earlier save never leaks into this one.
		    				final String sFile = tempDir.toString() + File.separator + "view.jpg";
		    				final File fileImage = new File(sFile);
		    				if(fileImage.exists())
		    					fileImage.delete();

		    				fos = new FileOutputStream(fileImage);
		    				
		                    byte[] buffer = new byte[10240];
		                    int count = 0;
		                    long total = 0;
			                while (true) {
			                	if((count = is.read(buffer)) == -1)
			                		break;

		                        // 작업 쓰레드(Worker Thread)가 interrupt() 메소드의 호출로 중단되었는지 검사한다.
		                        // 따라서 이 경우 작업 쓰레드가 할당한 리소스를 반드시 반환해야 한다.
		                        if(Thread.interrupted()) {
		                        	mRet		= false;
		                        	mIsCancel	= true;
		                        	break;
		                        }

		                        total += count;
		                        fos.write(buffer, 0, count);
		                    }

		                    fos.flush();
		                    fos.close();
		                    is.close();
		                    
			                // A cancelled download deletes the partial file and skips decoding,
			                // leaving mRet false.
			                if(mIsCancel){
			                	if (fileImage.exists())
			                		fileImage.delete();
			                }
			                else{
				                BitmapFactory.Options option = new BitmapFactory.Options();
				                final int nMaxPicSize = 1024 * 768;
				                // The first decode reads only the bounds. Images of 1024*768
				                // pixels or more get a sample size from their longer side:
				                // 3000x2000 has 6,000,000 pixels, its longer side is 3000, and
				                // 3000/1024 gives 2, so the decode is 1500x1000. A 1024x768 image
				                // gives 1024/1024, which is 1.
				                option.inJustDecodeBounds = true;
				                BitmapFactory.decodeFile(sFile, option);
				                if(option.outHeight * option.outWidth >= nMaxPicSize){
				                	int maxSize;
				                	if(option.outHeight > option.outWidth)
				                		maxSize = option.outHeight;
				                	else
				                		maxSize = option.outWidth;
				                	if(maxSize > 1024)
				                		option.inSampleSize = maxSize / 1024;
				                	else
				                		option.inSampleSize = 1024/maxSize;
				                }

				                option.inPurgeable = true;
				                option.inDither = true;
				                option.inJustDecodeBounds = false;
		
				                final Bitmap bm = BitmapFactory.decodeFile(fileImage.getAbsolutePath(), option);
				                long milli = System.currentTimeMillis();
				                String sMilli = String.valueOf(milli);
				                // The name is yyMMdd, an underscore, then the millisecond count
				                // without its first five digits; a 13-digit count keeps its last
				                // 8.
				                sMilli = sMilli.substring(5, sMilli.length());
				                String fileName = WNUtility.getFormattedDateFromMilli(mContext, milli, "yyMMdd");
				                fileName += ("_" + sMilli + ".jpg");
				                String filePath = WNUtility.getDefaultFolder() + File.separator + fileName;

				                mRet = WNUtility.saveBitmapToJPG(filePath, bm, true);
				                // On success the toast text includes the saved path. The broadcast
				                // and MediaScannerNotifier are given the new file so that it can
				                // be picked up as media.
				                if(mRet){
				                	msg = getString(R.string.global_save_done);
				                	msg += ("\n" + filePath);
				        		    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + WNUtility.FOOKUP_DIR + "/")));
				        		    new MediaScannerNotifier(mContext, filePath, "image/jpeg").connect();
				                }
				                else
				                	msg = getString(R.string.global_occur_error);
			                }
		                } catch (FileNotFoundException fnfe) {
	    					WNUtility.log(fnfe.toString());
	    				} catch (SecurityException se) {
	    					WNUtility.log(se.toString());
	    				} catch (IOException ioe) {
	    					WNUtility.log(ioe.toString());
	    				} finally {
	    					if (fos != null)
								fos.close();
							if (is != null)
								is.close();
						    entity.consumeContent();
	    				}
					}
					}
				} catch (IOException e) { // 네트웍 에러를 의미한다.
					getRequest.abort();
					WNUtility.log("I/O error while retrieving bitmap from " + mImgUrl);
				} catch (IllegalStateException e) { // URL을 잘못된 포맷으로 요청했을 경우를 의미한다.
					getRequest.abort();
					WNUtility.log("Incorrect URL: " + mImgUrl);
				} catch (Exception e) { // 기타 에러를 의미한다.
					getRequest.abort();
					WNUtility.log("Error while retrieving bitmap from " + mImgUrl);
				} finally {
					if ((client instanceof AndroidHttpClient))
						((AndroidHttpClient) client).close();
				}

				final String errMsg = msg;
				// Always runs last on the UI thread, whether the download succeeded, failed or was
				// cancelled, so the dialog is dismissed in every case.
				PhotoView.this.runOnUiThread(new Runnable(){
					public void run(){
						stopProgressbar();
						if(mRet)
							Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
						else
							Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		mThread = thd;
		mThread.setDaemon(true);
		mThread.start();
	}

	/**
	 * Reports the photo at the given index with the chosen reason sent as "kind". It sends nothing
	 * when the index is not in mListPhotoId.
	 */
	private boolean reportPhoto(int code, int pos){
		mHttpPost.setOnLoadCompleteListener(onReportPhotoComplete);
		mRet = false;
		mErrMsg = null;
		
		if(pos < mListPhotoId.size()){
			mPostParam.clear();
			mPostParam.put("mem_id", String.valueOf(mFID));
			mPostParam.put("photo_id", String.valueOf(mListPhotoId.get(pos)));
			mPostParam.put("kind", String.valueOf(code));
			mHttpPost.connect(mID, mAccessKey, "https://api.app-server.example/user/report", mPostParam);
		}
		
		return mRet;
	}
	
	/**
	 * A code of 0 thanks the user; any other code or a failure shows the decoded msg or the
	 * generic error.
	 */
	WNHttpPost.OnLoadCompleted onReportPhotoComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {
			if(bSuccess){
				try{
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0){
						mRet = true;
					}
					else{
						String err = json.getString("msg");
						mErrMsg = java.net.URLDecoder.decode(err);
					}
				} catch (JSONException e){
					e.printStackTrace();
				}
			}
			else{
				mErrMsg = result;
			}
			PhotoView.this.runOnUiThread(new Runnable(){
				public void run(){
					stopProgressbar();
					if(!mRet){
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, 0).show();
					}
					else{
						mErrMsg = getString(R.string.report_thanks);
						Toast.makeText(getApplicationContext(), mErrMsg, 0).show();
					}
				}
			});
        }
    };

	/**
	 * Like and unlike send only photo_id. Their callbacks read an optional "likes" count.
	 */
	private boolean likePhoto(int pid){
		mHttpPost.setOnLoadCompleteListener(onLikePhotoComplete);
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("photo_id", String.valueOf(pid));
		mHttpPost.connect(mID, mAccessKey, "https://api.app-server.example/photo/like", mPostParam);
		
		return mRet;
	}
	
	WNHttpPost.OnLoadCompleted onLikePhotoComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {
        	// -1 marks a response without "likes"; in that case the shown count is left as it was.
        	int likes = -1;
			if(bSuccess){
				try{
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0){
						if(json.has("likes"))
							likes = json.getInt("likes");
						mRet = true;
					}
					else{
						String err = json.getString("msg");
						mErrMsg = java.net.URLDecoder.decode(err);
					}
				} catch (JSONException e){
					e.printStackTrace();
				}
			}
			else{
				mErrMsg = result;
			}
			final int nLikes = likes;
			PhotoView.this.runOnUiThread(new Runnable(){
				public void run(){
					stopProgressbar();
					if(!mRet){
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, 0).show();
					}
					else{
						// The state and the icon change only after the server accepts, so a failed
						// request leaves the old state on screen.
						mIsLike = true;
						mImgLike.setBackgroundResource(R.drawable.like_icon_full);
						if(nLikes != -1){
							mTxtLike.setText("" + nLikes);
						}
					}
				}
			});
        }
    };

	private boolean unlikePhoto(int pid){
		mHttpPost.setOnLoadCompleteListener(onUnlikePhotoComplete);
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("photo_id", String.valueOf(pid));
		mHttpPost.connect(mID, mAccessKey, "https://api.app-server.example/photo/unlike", mPostParam);
		
		return mRet;
	}
	
	WNHttpPost.OnLoadCompleted onUnlikePhotoComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {
        	int likes = -1;
			if(bSuccess){
				try{
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0){
						if(json.has("likes"))
							likes = json.getInt("likes");
						mRet = true;
					}
					else{
						String err = json.getString("msg");
						mErrMsg = java.net.URLDecoder.decode(err);
					}
				} catch (JSONException e){
					e.printStackTrace();
				}
			}
			else{
				mErrMsg = result;
			}
			final int nLikes = likes;
			PhotoView.this.runOnUiThread(new Runnable(){
				public void run(){
					stopProgressbar();
					if(!mRet){
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, 0).show();
					}
					else{
						mIsLike = false;
						mImgLike.setBackgroundResource(R.drawable.like_icon);
						if(nLikes != -1){
							mTxtLike.setText("" + nLikes);
						}
					}
				}
			});
        }
    };

	/**
	 * Posts the trimmed comment for the given photo. On success its callback clears the box, hides
	 * the keyboard and re-reads the comments from the start to show the new one.
	 */
	private boolean sendReply(int pid, String cmt) {
		mHttpPost.setOnLoadCompleteListener(onSendReplyComplete);
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("photo_id", String.valueOf(pid));
		mPostParam.put("contents", cmt);
		mHttpPost.connect(mID, mAccessKey, "https://api.app-server.example/photo/reply/regist", mPostParam);
		
		return mRet;
	}
	
	WNHttpPost.OnLoadCompleted onSendReplyComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {
			if(bSuccess){
				try{
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0){
						mRet = true;
					}
					else{
						String err = json.getString("msg");
						mErrMsg = java.net.URLDecoder.decode(err);
					}
				} catch (JSONException e){
					e.printStackTrace();
				}
			}
			else{
				mErrMsg = result;
			}
			PhotoView.this.runOnUiThread(new Runnable(){
				public void run(){
					stopProgressbar();
					if(!mRet){
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, 0).show();
					}
					else{
						mErrMsg = getString(R.string.global_complete);
						Toast.makeText(getApplicationContext(), mErrMsg, 0).show();
						mEdtComment.setText("");
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                		imm.hideSoftInputFromWindow(mEdtComment.getWindowToken(), 0);
						// The dialog is reopened because a fresh readArticle follows, and its
						// callback closes it.
						startProgressbar();
						readArticle(MODE_READ);
					}
				}
			});
        }
    };

    /**
     * Deletes the comment with the given reply id; success reloads the comment list from the
     * start.
     */
    private void deleteComment(String rid, int pos){
    	mHttpPost.setOnLoadCompleteListener(onDeleteCommentComplete);
		mRet = false;
		mErrMsg = null;

		mPostParam.clear();
		mPostParam.put("reply_id", String.valueOf(rid));
		mHttpPost.connect(mID, mAccessKey, "https://api.app-server.example/photo/reply/unregist", mPostParam);
    }

    WNHttpPost.OnLoadCompleted onDeleteCommentComplete = new WNHttpPost.OnLoadCompleted() {
	    @Override
	    public void onResult(boolean bSuccess, String result) {
	    	if(bSuccess){
	    		try{
	    			JSONObject json = new JSONObject(result);
	    			int nCode = json.getInt("code");
	    			if(nCode == 0){
	    				mRet = true;
	    			}
	    			else{
	    				String err = json.getString("msg");
	    				mErrMsg = java.net.URLDecoder.decode(err);
	    			}
	    		} catch (JSONException e){
					e.printStackTrace();
				}
	    	}
	    	else{
    			mRet = false;
	    		mErrMsg = result;
	    	}
			PhotoView.this.runOnUiThread(new Runnable(){
				public void run(){
					stopProgressbar();
					if(!mRet){
						if(mErrMsg == null)
							Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_LONG).show();
						else
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_LONG).show();
					}
					else{
						startProgressbar();
						readArticle(MODE_READ);
					}
		    	}
			});
	    }
    };	
	
    /**
     * Asks before deleting. OK sends the delete and Cancel does not; with exit set, both buttons
     * also finish the activity. The adapter passes false.
     */
    private void showDeleteCommentConfirm(String message, final String rid, final int pos, final boolean exit){
    	final boolean bExit = exit;
    	final String sRid = rid;
    	final int nPos = pos;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
	        	startProgressbar();
				deleteComment(sRid, nPos);
				if(bExit)
					finish();
		    }
		});
		dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(bExit)
					finish();
		    }
		});
    	dlg.show();
    }

	/**
	 * Opens the shared cancelable dialog only if none is showing, so overlapping requests reuse
	 * one dialog. The first stopProgressbar closes it.
	 */
	public void startProgressbar(){
		if(mProgDlg == null){
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true,
					new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog interrupts a running download thread.
					if(mThread != null && mThread.isAlive())
						mThread.interrupt();
					// Clearing the field lets the next startProgressbar create a fresh dialog
					// after a cancel.
					mProgDlg = null;
				}
			});
		}
	}

	/**
	 * Safe to call repeatedly; it does nothing once the dialog is gone.
	 */
	public void stopProgressbar(){
		if(mProgDlg != null){
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
    
	/**
	 * Binds Article rows to photo_view_cell. Positions here exclude the list header, and tags
	 * carry them because row views are recycled.
	 */
	class ArticleAdapter extends BaseAdapter{

	     private final WNImageDownloader imageLoader = new WNImageDownloader();

	     Context mainContext;
	     LayoutInflater Inflater;
	     ArrayList<Article> arSrc;
	     int layout;

	     public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
	    	 super();
	    	 mainContext = context;
	    	 Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	 arSrc = aarSrc;
	    	 layout = alayout;
	     }

	     public int getCount(){
	    	 return arSrc.size();
	     }

	     /**
	      * Reads mArticle; it is the same list as arSrc when built in onCreate.
	      */
	     public Object getItem(int position){
	    	 return mArticle.get(position);
	     }

	     public long getItemId(int position){
	    	 return position;
	     }
	    
		public String getRID(int position){
			return arSrc.get(position).RId;
		}
		public String getID(int position){
			return arSrc.get(position).Id;
		}
		public String getComment(int position){
			return arSrc.get(position).Comment;
		}

	    public View getView(int position, View convertView, ViewGroup parent){
	    	ViewHolder holder;
	    	if(convertView == null){
	    		convertView = Inflater.inflate(layout, parent, false);
	    		holder = new ViewHolder();
	    		holder.imgProfile = (ImageView)convertView.findViewById(R.id.imgProfile);
	    		holder.imgDelete = (ImageView)convertView.findViewById(R.id.imgDelete);
	    		convertView.setTag(holder);
	    	} else {
	    		holder = (ViewHolder)convertView.getTag();
			}

	    	// The listener is reattached on every bind and reads the position from the tag, so a
	    	// recycled row acts on its current comment.
	    	holder.imgProfile.setTag(position);
	    	holder.imgProfile.setOnClickListener(new OnClickListener(){
	    		public void onClick(View v){
	    			Integer pos = (Integer)v.getTag();
	    			String sID = arSrc.get(pos).Id;
	    			// Opens the author's profile unless the author is the viewer or the photo's
	    			// owner.
	    			if(!sID.equals(mID)){
		    			if(!sID.equals(mFID)){
		    				Intent i = new Intent(mContext, ProfileView.class);
		    				i.putExtra("fid", sID);
		    				i.putExtra("nick", arSrc.get(pos).Nick);
		    				startActivity(i);
		    			}
	    			}
	    		}
	    	});
	    	
		    String img = arSrc.get(position).Image;
		    // A missing avatar clears the image, so a recycled row does not keep the previous
		    // author's picture.
		    if(img != null && !img.equals("null") && img.length() > 0){
				WNImageDownloader mDownloader = new WNImageDownloader();
		    	mDownloader.download(img, holder.imgProfile);
		    }else{
		    	holder.imgProfile.setImageDrawable(null);
		    }

			TextView txtNick = (TextView)convertView.findViewById(R.id.txtNick);
			txtNick.setText(arSrc.get(position).Nick);

			String sBody = arSrc.get(position).Comment;
			TextView txtBody = (TextView)convertView.findViewById(R.id.txtComment);
			txtBody.setText(sBody);
			
			txtBody.setTag(position);
			holder.imgDelete.setTag(position);
			// The delete button appears only on the viewer's own comments and carries the row
			// position for the confirm dialog.
			if(mID.equals(mAdapter.getID(position))){
				holder.imgDelete.setVisibility(View.VISIBLE);
				holder.imgDelete.setOnClickListener(new OnClickListener(){
					public void onClick(View v){
			        	int pos = (Integer)v.getTag();
			        	String rid = mAdapter.getRID(pos);
			        	showDeleteCommentConfirm(getString(R.string.global_delete_question), rid, pos, false);
					}
				});	
			}
			else
				holder.imgDelete.setVisibility(View.GONE);
			
			TextView txtDate = (TextView)convertView.findViewById(R.id.txtDate);
			txtDate.setText(arSrc.get(position).Date);

			return convertView;
	    }

	}

   /**
    * Pair of full-size and thumbnail URLs for one photo, as read by ImageAdapter.
    */
   public class ImageURL{
        String mOrigURL;
        String mThumbURL;
        
	   ImageURL(String origImage, String thumb){
		   mOrigURL = origImage;
		   mThumbURL = thumb;
	   }
   }

	/**
	 * Caches the two image views of a comment row so that they are not looked up on every bind.
	 */
	static class ViewHolder{
		ImageView imgProfile;
		ImageView imgDelete;
	}

	/**
	 * Gallery adapter over ImageURL pairs. Each cell is sized to the large-photo dimensions and
	 * shows the thumbnail URL.
	 */
	public class ImageAdapter extends BaseAdapter {
	    private Context mContext; 
	    private ArrayList<ImageURL> mListPhoto;

	    public ImageAdapter(Context context, ArrayList<ImageURL> listPhoto) {
	        mContext = context;
	        mListPhoto = listPhoto;
	    }


	    public int getCount() {
	        return mListPhoto.size();
	    }

	    
	    public String getOrigURL(int pos){
	    	return mListPhoto.get(pos).mOrigURL;
	    }
	    public String getThumbURL(int pos){
	    	return mListPhoto.get(pos).mThumbURL;
	    }
	    public Object getItem(int position) {
	        return mListPhoto.get(position).mOrigURL;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView imgView = null;

	        // New cells get the size and center-crop scaling; recycled cells keep theirs and only
	        // receive a new image.
	        if (convertView == null) {
	        	imgView = new ImageView(mContext);
	        	imgView.setMaxWidth(mIVWidth);
	        	imgView.setMaxHeight(mIVHeight);
	        	imgView.setLayoutParams(new Gallery.LayoutParams(mIVWidth, mIVHeight));
	        	imgView.setScaleType(ScaleType.CENTER_CROP);
	        } else {
	        	imgView = (ImageView)convertView;
	        }
	        
			WNImageDownloader mDownloader = new WNImageDownloader();
	        mDownloader.download(mListPhoto.get(position).mThumbURL, imgView);

	        return imgView;
	    }

	}

}
