/*
 * Shows the guaranteed-matching menu screen: after checking for a stored access key, it asks the
 * server for the service start date and active flag, then sends each menu button to its own
 * activity. onCreate reads the key, binds the views, shows a progress dialog and calls
 * ServiceStart. ServiceStart sends the request, and onServiceStartComplete parses the reply into
 * mStartDate, mRequest_active, mRet and mErrMsg. The UI thread then dismisses the dialog and shows
 * either the date or a toast. The Select7Matches button reads mRequest_active, so it depends on
 * the state the last parsed reply left behind.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGuaranteedMatching extends Activity {
	 
	/**
	 * Set by startProgressbar and reset to null by stopProgressbar or the cancel listener, so a
	 * dialog that is already gone is not dismissed twice.
	 */
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	private Context mContext = null;
	private String mID, mAccessKey, mStartDate, mErrMsg;
	/**
	 * Comes from the reply's "service_active" field and stays false until a reply with code 0 is
	 * parsed; it decides whether the btnMyGM_str3 button opens Select7Matches or shows a notice.
	 */
	private boolean mRequest_active = false;
	/**
	 * ServiceStart resets this to false, and it becomes true only after a code-0 reply is fully
	 * parsed; the callback uses it to choose between showing the date and showing an error toast.
	 */
	private boolean mRet = false;
	public ArrayList<Integer> Frame_Id = new ArrayList<Integer>();
	
	private String mCallingClassName = "";
	private LinearLayout mLayLogo, mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu, mBtnRefresh;
	
	private TextView btnMyGM_str1; 
	private Button btnMyGM_str2, btnMyGM_str3, btnMyGM_str4, btnMyGM_str5, btnMyGM_str6; 
	
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private WNHttpPost mHttpPost;
	private WNImageDownloader mImgDownloader = new WNImageDownloader();	
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myguaranteedmatching);
        
        WNUtility.log("GuaranteedMatching - onCreate()");
        
        mContext = MyGuaranteedMatching.this;
        
        Intent i = getIntent();
	    // The extra is optional; without it mCallingClassName stays the empty string.
	    if ( i.hasExtra("class_name") )
	    	mCallingClassName = i.getStringExtra("class_name");
	    
	    String sKey = WNUtility.getAccessKey(MyGuaranteedMatching.this);
		// Without a stored key the user is sent to Login and this activity finishes, so none of
		// the views or mHttpPost below are set up.
		if ( sKey == null )
		{
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		}
		else
		{
			// The stored key holds the ID and the access key separated by a comma, so "42,abc"
			// gives mID "42" and mAccessKey "abc".
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			mHttpPost = new WNHttpPost(MyGuaranteedMatching.this);
			
			mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
			mLayLogo.setVisibility(View.GONE);
			mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);
			mTxtTitle = (TextView)findViewById(R.id.title);
			mTxtTitle.setText(R.string.menu_gm);
			mBtnMenu = (Button)findViewById(R.id.btnMenu);
			mBtnMenu.setVisibility(View.VISIBLE);
			mBtnMenu.setOnClickListener(OnButtonClick);
			mBtnRefresh = (Button)findViewById(R.id.btnRefresh);
			mBtnRefresh.setVisibility(View.GONE);
	        
	        btnMyGM_str1 = (TextView)findViewById(R.id.btnMyGM_str1);
	        
	        btnMyGM_str2 = (Button)findViewById(R.id.btnMyGM_str2);
	        btnMyGM_str2.setOnClickListener(OnButtonClick);
	        btnMyGM_str3 = (Button)findViewById(R.id.btnMyGM_str3);
	        btnMyGM_str3.setOnClickListener(OnButtonClick);
	        btnMyGM_str4 = (Button)findViewById(R.id.btnMyGM_str4);
	        btnMyGM_str4.setOnClickListener(OnButtonClick);
	        btnMyGM_str5 = (Button)findViewById(R.id.btnMyGM_str5);
	        btnMyGM_str5.setOnClickListener(OnButtonClick);
	        btnMyGM_str6 = (Button)findViewById(R.id.btnMyGM_str6);
	        btnMyGM_str6.setOnClickListener(OnButtonClick);
	        
	        startProgressbar();
	        ServiceStart();
		}
    }

    @Override
    protected void onStop() 
    {
    	super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	WNUtility.CHAT_CONTEXT = null;
    }
  
    @Override
	protected void onResume() 
	{		
		super.onResume();
		WNUtility.log("Chat - onResume()");		
	}

	private View.OnClickListener OnButtonClick = new View.OnClickListener() 
	{
		public void onClick(View v)
		{
			Intent intent;
			switch ( v.getId() )
			{
				case R.id.btnMenu:
				{
					intent = new Intent(mContext, MainMenu.class);
					intent.putExtra("class_name", WNUtility.getTopClassName(mContext));					
					startActivity(intent);
					break;
				}
				case R.id.btnMyGM_str2:
				{
					intent = new Intent(mContext, MyGuaranteedMatchingStatus.class);
			        startActivity(intent);
					break;
				}
				case R.id.btnMyGM_str3:
				{
					// Sends a new status request, but the check below reads mRequest_active as the
					// last processed reply left it.
					startProgressbar();
			        ServiceStart();
			        
			        if ( !mRequest_active )
			        	showDialog(getString(R.string.gm_after_completion), false);
			        else
			        {
				        intent = new Intent(mContext, Select7Matches.class);
				        // Select7Matches receives match_add 2 from this screen.
				        intent.putExtra("match_add", 2);
				        startActivity(intent);
			        }
					break;
				}
				case R.id.btnMyGM_str4:
				{
					intent = new Intent(mContext, AudioRecorder.class); 
					// The recorder is opened with record_time 20.
					intent.putExtra("record_time", 20);
					startActivity(intent);
					break;
				}
				case R.id.btnMyGM_str5:
				{
					intent = new Intent(mContext, GuaranteedMatchingEmailWrite.class);
					startActivity(intent);
					break;
				}
				case R.id.btnMyGM_str6:
				{
					intent = new Intent(mContext, Profile.class);
					intent.putExtra("menu", true);
					startActivity(intent);
					break;
				}
			}
		}
	};  
	
    // 서비스 시작 시작일을 구한다.
    WNHttpPost.OnLoadCompleted onServiceStartComplete = new WNHttpPost.OnLoadCompleted()
	{
		public void onResult(boolean bSuccess, String result)
		{
			// When the request fails, the result text becomes the error message. When the JSON
			// cannot be parsed, mRet stays false and mErrMsg stays null, so the generic error
			// string is shown instead.
			if ( bSuccess )
			{
				JSONObject json;
				int nCode;
				try 
				{
					json = new JSONObject(result);
					nCode = json.getInt("code");
					if ( nCode == 0 )
					{
						mStartDate = json.getString("start_date");
						// The start date arrives URL-encoded and in GMT, so it is decoded first
						// and then converted to a local date.
						mStartDate = URLDecoder.decode(mStartDate);
						mStartDate = WNUtility.getLocalDateFromGMT(mContext, mStartDate);
						mRequest_active = json.getBoolean("service_active");
						mRet = true;
					}
					else
						mErrMsg = URLDecoder.decode( json.getString("msg") );					
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			else
				mErrMsg = result;
			
			// The dialog and the views are touched only through runOnUiThread, whichever thread
			// delivers this callback.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					stopProgressbar();
					if ( !mRet )
					{
						if ( mErrMsg == null )
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();		        
					}
					else
						btnMyGM_str1.setText(mStartDate);
				}
			});
		}
	};
    
    // 현재 서비스 이용 상태 정보를 조회한다.
    private boolean ServiceStart() 
	{
    	// The listener is set before connect so the reply reaches onServiceStartComplete, and mRet
    	// and mErrMsg are cleared so results from an earlier request are not reused.
    	mHttpPost.setOnLoadCompleteListener(onServiceStartComplete);
    	mRet = false;
    	mErrMsg = null;
	    mPostParam.clear();
	    mHttpPost.connect(mID, mAccessKey, "https://api.app.example/gm/service_start", mPostParam);
		// The value returned is whatever mRet holds once connect returns; the callers here ignore
		// it.
		return mRet;
	}
    
    private void showDialog(String message, final boolean exit)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(MyGuaranteedMatching.this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		// With exit true, confirming also finishes the activity; the only call in this class
		// passes false.
		dlg.setNeutralButton(getString(R.string.global_confirm), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if ( exit )
					finish();
			}
		});

		dlg.show();
	}
    
    public void startProgressbar()
    {
        // The dialog is cancelable: cancelling it interrupts mThread if it is alive and clears
        // mProgDlg, so the stopProgressbar call that follows does nothing.
        mProgDlg = ProgressDialog.show(this, null, getResources().getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog) 
            {
                if (mThread != null && mThread.isAlive())
                    mThread.interrupt();
                mProgDlg = null;
            }
        });
    }

    public void stopProgressbar()
    {
        if (mProgDlg != null)
        {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }	
}
