/*
 * Checks the user's guaranteed-matching status on entry, then either moves straight on to
 * MyGuaranteedMatching or stays to offer the Select7Matches screen. onCreate sends the user to
 * Login when no access key is stored. Otherwise it sets up the title bar, shows the wait dialog
 * and posts to the status endpoint. The response callback stores service_active and, on the UI
 * thread, closes the dialog and redirects when that value equals 1.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GuaranteedMatching extends Activity {

	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	private Context mContext = null;
	
	private LinearLayout mLayTitle;
	private LinearLayout mLayLogo;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	private Button mBtnRefresh;
	private Button btnSelect7Matches;
	
	private WNHttpPost mHttpPost;
	private boolean mRet = false;
	private String mErrMsg;
	private String mID;	
	private String mAccessKey;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	public ArrayList<Integer> Frame_Id = new ArrayList<Integer>();
	/**
	 * Filled from the class_name extra; it stays empty when the caller sends none, which lets the
	 * button open Select7Matches.
	 */
	private String mCallingClassName = "";
	private int mGMStatus = 0;
	private int mCurrentCoins = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guaranteedmatching);
		WNUtility.log("GuaranteedMatching - onCreate()");
		
		mContext = this;
    	Intent i = getIntent();
    	
    	if (i.hasExtra("class_name"))
			mCallingClassName = i.getStringExtra("class_name");
		
		String sKey = WNUtility.getAccessKey(this);
	    if (sKey == null) {
  	   		Intent login = new Intent(mContext, Login.class);
	        startActivity(login);
	        finish();
	    } else {
	    	// The first comma-separated field is the member ID and the second is the access key;
	    	// both are passed to every request.
	    	String[] aUI = sKey.split(",");
   		  	mID = aUI[0];
   		  	mAccessKey = aUI[1];

	    	mHttpPost = new WNHttpPost(this);

	        mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
	        mLayLogo.setVisibility(View.GONE);
	        mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
	        mLayTitle.setVisibility(View.VISIBLE);
	        mTxtTitle = (TextView) findViewById(R.id.title);
	        mTxtTitle.setText(R.string.menu_gm);
	        mBtnMenu = (Button) findViewById(R.id.btnMenu);
	        mBtnMenu.setVisibility(View.GONE);
        	mBtnRefresh = (Button) findViewById(R.id.btnRefresh);
	    	mBtnRefresh.setVisibility(View.GONE);

	        btnSelect7Matches = (Button) findViewById(R.id.btnSelect7Matches);  
	        btnSelect7Matches.setOnClickListener(OnButtonClick);

			startProgressbar();
			readGMStatus();
		}
	}

	private void readGMStatus() {
		
		// The listener is registered before connect so this response reaches
		// onReadGMStatusComplete; mPostParam is shared and cleared so no earlier parameters are
		// sent.
		mHttpPost.setOnLoadCompleteListener(onReadGMStatusComplete);
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/gm/status", mPostParam);
	}
	
	
	WNHttpPost.OnLoadCompleted onReadGMStatusComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					// Reset before reading so that a non-zero code leaves the status at 0 and the
					// screen stays put.
					mGMStatus = 0;
					int	nCode = json.getInt("code");
					if (nCode == 0) {
						mGMStatus = json.getInt("service_active");
					} else {
		                Log.i("Error Msg", "[err.msg] =" + URLDecoder.decode(json.getString("msg")));
					}

				} catch (JSONException e) {
					WNUtility.log(e.getMessage());
				}
			}
			// Runs whether or not the request succeeded, so the wait dialog is dismissed either
			// way; only a status of exactly 1 redirects.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					if (mGMStatus == 1) {
						Intent intent = new Intent(GuaranteedMatching.this.mContext, MyGuaranteedMatching.class);
						startActivity(intent);
						finish();
					}
				}
			});
		}
	
	};
	
	private View.OnClickListener OnButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnSelect7Matches:
				// Does nothing when this screen was opened from Select7Matches, so the button does
				// not send the user back to the screen they came from.
				if (!mCallingClassName.equals("com.jalbelia.dailycouple.Select7Matches")) {
					WNUtility.removeAllActivity();					
					Intent intent = new Intent(mContext, Select7Matches.class);
					intent.putExtra("match_add", 1); // 매칭 추가로 보여주기
					startActivity(intent);
				}
				break;
			
			default:
				break;
			}
		}
	};

	
    @Override
    // 종료시 
	protected void onStop() {  
		super.onStop();    
	}    

    // 완전히 종료될때 
    @Override
	public void onDestroy()  
	{  
		super.onDestroy();    
		// Clears the shared static CHAT_CONTEXT when this activity is destroyed.
		WNUtility.CHAT_CONTEXT = null;
	}   
	   
	// 다시 보일때마다 
    @Override    
    protected void onResume()    
    {    
    	super.onResume();   
    	WNUtility.log("Chat - onResume()");
    }


    // progress bar
    public void startProgressbar() {
	    	// Each call shows a new cancelable dialog and stores it in mProgDlg. Cancelling it
	    	// interrupts mThread if that thread is running and clears the field, after which
	    	// stopProgressbar does nothing.
	    	mProgDlg = ProgressDialog.show(this, null, getResources().getString(R.string.global_wait), true, true,
	  			new DialogInterface.OnCancelListener() {
	  				@Override
	  				public void onCancel(DialogInterface dialog) {
	  					if (mThread != null && mThread.isAlive()) {
	  						mThread.interrupt();
	  					}
	  					mProgDlg = null;
	  				}});
    }
    public void stopProgressbar() {
        if (mProgDlg != null) {
           mProgDlg.dismiss();
           mProgDlg = null;
        }
     }
}
