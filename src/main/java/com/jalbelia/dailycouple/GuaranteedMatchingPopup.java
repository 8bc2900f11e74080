/*
 * Shows one guaranteed-match candidate loaded from the server and sends the user's yes or no
 * answer back. onCreate reads the stored access key, sets up a Gallery backed by ImageAdapter over
 * the shared mListUrl, and calls readArticle. Its callback parses the JSON into an ImageURL, adds
 * it to the list and refreshes the adapter. Selecting an item fills the labels through
 * OnImageSelected. The yes and no buttons post through yesMatch or noMatch, whose callbacks show a
 * toast and close the screen on success. Each request opens the progress dialog first, and each
 * callback closes it and reports through the shared mRet and mErrMsg on the UI thread.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GuaranteedMatchingPopup extends Activity {
	/**
	 * Set to this in onCreate; it is used as the Context for intents, HTTP posts and the adapter.
	 */
	private Activity mContext;
	
	/**
	 * Both parts come from the stored access key string, split on a comma in onCreate, and are
	 * passed to every connect call.
	 */
	private String mID;
	private String mAccessKey;
	
	/**
	 * Filled by onYesMatchComplete from the response's list object and shown in the success toast.
	 */
	private String first_name;
	private String last_name;
	
	/**
	 * The image size that getView applies to each new gallery cell; it is computed from the screen
	 * width in onCreate before the adapter exists.
	 */
	private int mIVWidth;
	private int mIVHeight;	
	private Gallery mGalPhoto;
	
	private TextView mTxtName;
	private TextView mTxtCity_Country;
	private TextView mTxtPoint;
	private TextView mTxtQuestion;
	
	private LinearLayout mLayButton;
	private LinearLayout mLayNo;
	private LinearLayout mLayYes;
	private LinearLayout mLaySelect;
	private LinearLayout mLayCheckout;
	
	private int mLCDWidth;
	private int mLCDHeight;
	
	/**
	 * The same list instance is handed to ImageAdapter, so changes here appear in the gallery
	 * after notifyDataSetChanged.
	 */
	private ArrayList<ImageURL> mListUrl;
	
	private ImageAdapter mAdapterImg;
    
    final int MATCH_MODE_ALL = 1;
    final int MATCH_MODE_ONE = 2;
    /**
     * onCreate overwrites this with MATCH_MODE_ONE.
     */
    private int mMatchMode = MATCH_MODE_ALL;	
    
    final int MATCH_CHECKOUT = 1;
    
    private String mErrMsg;
    
    final int MODE_READ = 1;
    final int MODE_READ_MORE = 2;
    final int MODE_READ_REFRESH = 3;
    
    /**
     * Picks how the read callback edits the list: MODE_READ clears it and then appends,
     * MODE_READ_MORE appends, and any other mode inserts at the front.
     */
    private int mReadMode = MODE_READ;

    final int MATCH_NONE = 0;
    final int MATCH_NO = 1;
    final int MATCH_YES = 3;    
    
    /**
     * Shared by yesMatch and noMatch together with mPostParam; readArticle builds its own post
     * object and parameter map instead.
     */
    private WNHttpPost mHttpPost;
    /**
     * Each request resets it to false, the callback sets it to true only when the server returns
     * code 0, and the UI runnable then chooses between the error toast and the success path.
     */
    private boolean mRet = false;
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    
    /**
     * Null means no dialog is showing, which keeps startProgressbar from stacking dialogs.
     */
    private ProgressDialog mProgDlg = null;
    private Thread mThread = null;
    private boolean mIsEnd = true;
    
    private SharedPreferences mPref = null;
    private int mCurrentPage = 0;
    
    private int mSelectPos = 0;
    
    /**
     * Taken from the launching intent's "fid" extra and sent as mem_id on every read; it stays
     * empty when the extra is absent.
     */
    private String mFID = "";
    String mTitle = "";    
    
    EditText mEdtInput;
    
    Button mBtnLeft;
    Button mBtnRight;
    Button mBtnCenter;
    Button mBtnOk;
    Button mBtnConfirm;
    Button mBtnCancel;

    LinearLayout mLay3Button;    
    TextView mTxtGuide;


    /**
     * One candidate row. mMID holds the response's gm_id, which is sent as gid in yes and no
     * answers, and mID holds the user's mem_id, which opens the profile screen.
     */
    public class ImageURL {
    	String mMID;
		String mID;
    	String mName;
    	String mSex;
    	String mCityCountry;
    	String mPoint;
		String mOrigURL;
		String mThumbURL;
		boolean mIsCheckOut;
		
		ImageURL(String mid, String id, String name, String sex, String citycountry, String point, String origImage, String thumb, boolean isCheckOut) {
			mMID = mid;
			mID = id;
	    	mName = name;
	    	mSex = sex;
	    	mCityCountry = citycountry;
	    	mPoint = point;
			mOrigURL = origImage;			
			mThumbURL = thumb;
			mIsCheckOut = isCheckOut;
		}    	
    }

    /**
     * Every position-based getter indexes the shared list directly, so the position must be a
     * valid index. ArrayList.get throws for -1, which Gallery reports when nothing is selected.
     */
    public class ImageAdapter extends BaseAdapter {
    	private Context mContext;

		private ArrayList<ImageURL> mListPhoto;

		public ImageAdapter(Context c, ArrayList<ImageURL> listPhoto) {
    		mContext = c;
    		mListPhoto = listPhoto;
    	}

    	public int getCount() {
    		return mListPhoto.size();
    	}
    	
		public String getFID(int pos) {
			return mListPhoto.get(pos).mID;
		}
		
		public String getMID(int pos) {
			return mListPhoto.get(pos).mMID;
		}

		public String getName(int pos) {
			return mListPhoto.get(pos).mName;
		}    	

		public String getCityCountry(int pos) {
			return mListPhoto.get(pos).mCityCountry;
		}		

		public String getSex(int pos) {
			return mListPhoto.get(pos).mSex;
		}

		public String getPoint(int pos) {
			return mListPhoto.get(pos).mPoint;
		}
		
		public String getOrigURL(int pos) {
			return mListPhoto.get(pos).mOrigURL;
		}
		
		public String getThumbURL(int pos) {
			return mListPhoto.get(pos).mThumbURL;
		}     
		
		public boolean isCheckOut(int pos) {
			return mListPhoto.get(pos).mIsCheckOut;
		}		
    	
    	public Object getItem(int position) {
            // Returns the original image URL string, not the ImageURL object.
            return mListPhoto.get(position).mOrigURL;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled convertView is reused as it is, and only new views get the size and crop
         * settings. The thumbnail download starts on every call, and the thumbnail is null for
         * users whose image field is "null".
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imgView;
        			
	            if (convertView == null) { // if it's not recycled, initialize some attributes
	            	imgView = new ImageView(mContext);
	            	imgView.setMaxWidth(mIVWidth);
	            	imgView.setMaxHeight(mIVHeight);            	
	                imgView.setLayoutParams(new Gallery.LayoutParams(mIVWidth, mIVHeight));
	                imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            } else {
	                imgView = (ImageView)convertView;
	            }
        	WNImageDownloader mDownloader = new WNImageDownloader();
        	mDownloader.download(mListPhoto.get(position).mThumbURL, imgView);
        	
        	return imgView;
        }
    }    

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		}
	};

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The answer targets the item currently centred in the gallery, not the view that was
			// clicked.
			int pos = mGalPhoto.getSelectedItemPosition();
			
			switch (v.getId()) {
			case R.id.no_layout:
				startProgressbar();
				noMatch(mAdapterImg.getMID(pos), pos);
			
				break;

			case R.id.yes_layout:
				startProgressbar();				
				yesMatch(mAdapterImg.getMID(pos), pos);				
				break;
				
			case R.id.checkout_layout:
				Intent i = new Intent(mContext, SendGiftConfirm.class);
				i.putExtra("name", getString(R.string.match_checkout_title));
				// Opens the gift confirmation screen with a fixed total of 49 and mode 2.
				i.putExtra("total", 49);
				i.putExtra("mode", 2);
				startActivity(i);
				break;

			case R.id.imgPhoto:
				i = new Intent(mContext, ProfileView.class);
				i.putExtra("fid", mAdapterImg.getFID(pos));
				i.putExtra("nick", mAdapterImg.getName(pos));
				startActivity(i);
				
				break;
				
			default:
				break;
			}				
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guaranteed_matching_popup);
                
        Intent i = getIntent();
        // Without the extra, mFID keeps its empty-string default.
        if (i.hasExtra("fid"))
        	mFID = i.getStringExtra("fid");

        mContext = this;
        mHttpPost = new WNHttpPost(this);

        // Read in onResume for the "update_match" flag.
        mPref = getSharedPreferences("com.jalbelia.dailycouple", 0);
        mMatchMode = MATCH_MODE_ONE;
        
        mGalPhoto = (Gallery)findViewById(R.id.galPhoto);
        mGalPhoto.setOnItemClickListener(onItemClick);
        
        mTxtName = (TextView)findViewById(R.id.txtName);
        mTxtCity_Country = (TextView)findViewById(R.id.txtCity_Country);
        mTxtPoint = (TextView)findViewById(R.id.txtPoint);
        mTxtQuestion = (TextView)findViewById(R.id.txtQuestion);
        mLayButton = (LinearLayout)findViewById(R.id.button_layout);
        mLayNo = (LinearLayout)findViewById(R.id.no_layout);
        mLayNo.setOnClickListener(onButtonClick);
        mLayYes = (LinearLayout)findViewById(R.id.yes_layout);
        mLayYes.setOnClickListener(onButtonClick);
        mLaySelect = (LinearLayout)findViewById(R.id.select_layout);
        mLayCheckout = (LinearLayout)findViewById(R.id.checkout_layout);    
        mLayCheckout.setOnClickListener(onButtonClick);

        String sKey = WNUtility.getAccessKey(this);
    	// With no stored key the user is sent to Login and this screen closes, so the gallery and
    	// adapter are never created on that path.
    	if (sKey == null) {
    		// Go to Login Activity
    		Intent login = new Intent(mContext, Login.class);
    		startActivity(login);
    		finish();
    	} else {
    		// The key must be in "id,key" form; a string without a comma makes aUI[1] throw
    		// ArrayIndexOutOfBoundsException.
    		String[] aUI = sKey.split(",");
    		mID = aUI[0];
    		mAccessKey = aUI[1];

    		DisplayMetrics dm = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(dm);
    		mLCDWidth = dm.widthPixels;
    		mLCDHeight = dm.heightPixels;     		
    		
    		// With a margin of 0 dp the image spans the full screen width. The height keeps a
    		// 428:300 ratio with integer division, so a 1080 px wide screen gives 1080*300/428 =
    		// 757.
    		mIVWidth = mLCDWidth - WNUtility.PixelFromDP(mContext, 0)*2;
    		mIVHeight = mLCDWidth*300/428;
    		
    		mListUrl = new ArrayList<ImageURL>();
        	mAdapterImg = new ImageAdapter(mContext, mListUrl);
        	mGalPhoto.setAdapter(mAdapterImg);
        	mGalPhoto.setOnItemSelectedListener(OnImageSelected);
    		// Set onClick event listener for selected a photo
    		mGalPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> arg0, View arg1,
    					int pos, long arg3) {
    				Intent i = new Intent(mContext, ProfileView.class);
    				i.putExtra("fid", mAdapterImg.getFID(pos));
    				i.putExtra("nick", mAdapterImg.getName(pos));
    				startActivity(i);
    			}
    		});
        	
        	// The dialog is shown before the request, and the read callback dismisses it.
        	startProgressbar();
    		readArticle(MODE_READ, mFID);
    	}    			    	
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Another screen can set this flag to ask for a reload. It is cleared before reloading, so
    	// each set causes only one reload.
    	boolean bOK = mPref.getBoolean("update_match", false);
    	if (bOK) {
    		SharedPreferences.Editor editor;

    		// Reset Shared preference
    		editor = mPref.edit();
    		editor.putBoolean("update_match", false);
    		editor.commit();
    		
    		int pos = mGalPhoto.getSelectedItemPosition();
     		startProgressbar();
    		readArticle(MODE_READ, mFID);
    	}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
       	// Dismisses any open dialog so it does not stay attached once the activity is no longer
       	// visible.
       	stopProgressbar();
    }
    
    @Override
    public void onActivityResult (int request, int result, Intent intent) {
    	// Only a successful result with request code 1 triggers a full reload.
    	if (result != Activity.RESULT_OK)
    		return;
    	
    	switch(request) {
    	case 1:
	     	startProgressbar();
    		readArticle(MODE_READ, mFID);
	     	break;
    	}
    }

    /**
     * Records the mode for the callback, clears the shared result state, and posts the target
     * mem_id. The returned mRet is whatever the field holds when connect returns, so callers rely
     * on the callback for the real outcome.
     */
    private boolean readArticle(int mode, String fid) {     
        WNHttpPost post = new WNHttpPost(mContext);
        mReadMode = mode;
        
        mRet = false;
        mErrMsg = null;

        HashMap<String, String> param = new HashMap<String, String>();
        param.clear();
		param.put("mem_id", fid);
          
        post.setOnLoadCompleteListener(onReadOneArticleComplete);
        post.connect(mID, mAccessKey, "https://api.sample-host.example/gm/requested", param);

		return mRet;
    }    
    
    /**
     * Remembers the position, resets the shared result, and posts the candidate's gm_id as gid;
     * onYesMatchComplete handles the reply.
     */
    private boolean yesMatch(String gid, int pos) {
    	mHttpPost.setOnLoadCompleteListener(onYesMatchComplete);
    	mSelectPos = pos;

    	mRet = false;
        mErrMsg = null;
    	
    	mPostParam.clear();
		mPostParam.put("gid", gid);
          
		mHttpPost.connect(mID, mAccessKey, "https://api.sample-host.example/gm/requested/yes", mPostParam);

        return mRet;
    }
    
    /**
     * Same flow as yesMatch, but against the "no" endpoint with onNoMatchComplete as the listener.
     */
    private boolean noMatch(String gid, int pos) {
    	mHttpPost.setOnLoadCompleteListener(onNoMatchComplete);
    	mSelectPos = pos;    	

    	mRet = false;
        mErrMsg = null;

        mPostParam.clear();
		mPostParam.put("gid", gid);
          
		mHttpPost.connect(mID, mAccessKey, "https://api.sample-host.example/gm/requested/no", mPostParam);
        
        return mRet;
    }
    
    WNHttpPost.OnLoadCompleted onReadOneArticleComplete = new WNHttpPost.OnLoadCompleted() {
    	public void onResult(boolean bSuccess, String result) {
    		if (bSuccess) {
        		try {
        			JSONObject json = new JSONObject(result);
        			int nCode = json.getInt("code");

        			if (nCode == 0) {
        				// Clear Gallery
        				if (mReadMode == MODE_READ) {
            				mListUrl.clear();            				
            				runOnUiThread(new Runnable(){
    							public void run() { 
    								mGalPhoto.removeViews(0, mAdapterImg.getCount());
    							}
    						});
        				}

        				String sMID = Integer.toString(json.getInt("gm_id"));
        				String sPoint = Integer.toString(json.getInt("point"));
        				boolean isCheckOut = false;
        				
            			JSONObject user = json.getJSONObject("user");
            			String sID = user.getString("mem_id");
            			String FName = user.getString("first_name");
            			// The server can send the literal text "null", which becomes an empty
            			// string; other values are URL-decoded.
            			if (!FName.equals("null"))
            				FName = URLDecoder.decode(FName);
            			else
            				FName = "";

            			String LName = user.getString("last_name");
            			if (!LName.equals("null"))
            				LName = URLDecoder.decode(LName);
            			else
            				LName = "";            			
            			String sName = WNUtility.makeFullName(FName, LName);
            			String sSex = user.getString("gender");
            			String sThumb = null;            			
            			String sImg = user.getString("image").toString();
            			// With an image, the thumbnail path is derived at size 200; without one,
            			// both the original URL and the thumbnail stay as the text "null" and
            			// null.
            			if (!(sImg.equals("null"))) {
            				sImg = URLDecoder.decode(sImg);
            				sThumb = WNUtility.convertPicPath(sImg, 200);
            			}
            			
            			String sCity = user.getString("city");
            			if (!sCity.equals("null")) {
            				sCity = URLDecoder.decode(sCity);
            			}
            			else {
            				// A missing city or country gets placeholder text, so the label is
            				// always "city, country", for example "no city, no country".
            				sCity = "no city";
            			}           			
            			
            			String sCountry = user.getString("country");
            			if (!sCountry.equals("null")) {
            				sCountry = URLDecoder.decode(sCountry);
            			}
            			else {
            				sCountry = "no country";
            			}           			
            			String sCityCountry = sCity + ", " +  sCountry;           			
            			
            			final ImageURL item = new ImageURL(sMID, sID, sName, sSex, sCityCountry, sPoint, sImg, sThumb, isCheckOut);
            			// The item is added on the UI thread, which queues it behind the
            			// gallery-clearing runnable posted above.
            			if (mReadMode == MODE_READ || mReadMode == MODE_READ_MORE) {						            				
            				runOnUiThread(new Runnable(){
            					public void run() { mListUrl.add(item); }
            				});
            			}
            			else {
            				runOnUiThread(new Runnable(){
            					public void run() { mListUrl.add(0, item); }
            				});            				
            			}
               
						mRet = true;
        			}
        			else  {
        				mErrMsg = URLDecoder.decode(json.getString("msg"));
        			}
        		} catch (JSONException e) {
    				// A parse error leaves mRet false and mErrMsg null, so the UI runnable shows
    				// the generic error text.
    				e.printStackTrace();
    			}
        	}
    		else {
    			mRet = false;
    			mErrMsg = result;
    		}

    		runOnUiThread(new Runnable(){
    			public void run() {
    				stopProgressbar();

    				// Runs on every outcome so the gallery reflects the list after a clear or an
    				// add.
    				mAdapterImg.notifyDataSetChanged();    				

    				if (mRet == false) {    					
        				if (mErrMsg == null)
        					mErrMsg = getString(R.string.global_occur_error);
        			
        				Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();        				
        			}
    				
    				
		        	// With no candidate loaded, the question and answer buttons are hidden because
		        	// there is nothing to answer.
		        	if (mAdapterImg.getCount() < 1) {
		                mTxtQuestion.setVisibility(View.GONE);
		                mLayButton.setVisibility(View.GONE);
		        	}
		        }
    		});   		
    	}
    };

    WNHttpPost.OnLoadCompleted onYesMatchComplete = new WNHttpPost.OnLoadCompleted() {
    	public void onResult(boolean bSuccess, String result) {
    		if (bSuccess) {
    			try {
        			JSONObject json = new JSONObject(result);     			
        			int nCode = json.getInt("code");

        			if (nCode == 0) {
        				mRet = true;
            			
        				// On success the matched user's names are read from the nested "list"
        				// object.
        				json = json.getJSONObject("list");
        				
        				first_name = json.getString("first_name");
            			last_name = json.getString("last_name");
        			}
        			else
        				mErrMsg = URLDecoder.decode(json.getString("msg"));
        		} catch (JSONException e) {
    				e.printStackTrace();
    			}        		
    		}
    		else {
    			mErrMsg = result;
    		}   	
    		
    		runOnUiThread(new Runnable(){
    			public void run() {
    				stopProgressbar();

    				if (mRet == false) {    					
        				if (mErrMsg == null)
        					mErrMsg = getString(R.string.global_occur_error);
        			
        				Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();        				
        			} else {
        				// On success the toast names the matched user, the chat screen opens in
        				// mode 2, and this screen closes.
        				mErrMsg = String.format(getString(R.string.gm_push_noti), first_name);
        				Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_LONG).show();
        				Intent intent = new Intent(mContext, ChatFriend.class);
        				intent.putExtra("mode", 2);
        				startActivity(intent);
        				
        				finish();
        			}    	        	
		        }
    		});   		
    	}
    }; 

    WNHttpPost.OnLoadCompleted onNoMatchComplete = new WNHttpPost.OnLoadCompleted() {
    	public void onResult(boolean bSuccess, String result) {
    		if (bSuccess) {
    			try {
        			JSONObject json = new JSONObject(result);     			
        			int nCode = json.getInt("code");

        			if (nCode == 0) {
        				mRet = true;            			
        			}
        			else
        				mErrMsg = URLDecoder.decode(json.getString("msg"));
        		} catch (JSONException e) {
    				e.printStackTrace();
    			}        		
    		}
    		else {
    			mErrMsg = result;
    		}   	
    		
    		runOnUiThread(new Runnable(){
    			public void run() {
    				stopProgressbar();
    				
    				if (mRet == false) {    					
        				if (mErrMsg == null)
        					mErrMsg = getString(R.string.global_occur_error);
        			
        				Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();        				
        			} else {
        				// A successful "no" shows the completion message and closes the screen
        				// without reloading.
        				mErrMsg = getString(R.string.global_complete);
        				Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
        				finish();
        			}    	        	
		        }
    		});   		
    	}
    }; 

    /**
     * Fires as the gallery centres an item. It fills the name, the point label (the match_point
     * text, a space and the value), and location, then resets the answer controls.
     */
    public AdapterView.OnItemSelectedListener OnImageSelected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {						
        	mTxtName.setText(mAdapterImg.getName(pos));
        	        	
        	String point = getString(R.string.match_point);
        	point += " " + mAdapterImg.getPoint(pos);
        	mTxtPoint.setText(point);
        	
        	String sex = mAdapterImg.getSex(pos);
        	mTxtCity_Country.setText(mAdapterImg.getCityCountry(pos));
        	
        	mTxtQuestion.setText(R.string.gm_question_request);
    		setButton(sex, mAdapterImg.getName(pos), mAdapterImg.isCheckOut(pos));
		}
		
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

    /**
     * The dialog can be cancelled. Cancelling interrupts mThread if it is running and clears
     * mProgDlg, so the next call shows a new dialog.
     */
    public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					// If background thread is alive, it must be interrupted.
					if (mThread != null && mThread.isAlive())
						mThread.interrupt();
					
					mProgDlg = null;
				}
        	});
		} 
	}
	
	/**
	 * Safe to call repeatedly, because it acts only while a dialog is held.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
		
    /**
     * Makes the question and the yes/no row visible and always hides the checkout row.
     */
    private void setButton(String sex, String name, boolean checkout) {
    	mTxtQuestion.setVisibility(View.VISIBLE);
    	mTxtQuestion.setText(R.string.gm_question_request);
        mLayButton.setVisibility(View.VISIBLE);
        mLayCheckout.setVisibility(View.GONE);
	}
}
