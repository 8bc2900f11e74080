/*
 * Shows one notice, identified by the noti_id extra, with its subject and body. The user_id,
 * access_key and class_name extras are read too, and the stored access key only decides whether
 * the user is sent to Login instead. readContents posts the notice id, and the listener parses the
 * reply into a NoticeContentsVO. It then fills the two text views on the UI thread and closes the
 * progress dialog. The sub-menu button opens the notice list unless this screen was opened from
 * it.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeContents extends Activity {
	//리소스
	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	
	private NoticeContentsVO mNoticeContentsVO;
	
	private Button btnJumpupCase1;
	private Button btnJumpupCase2;
	private Button btnJumpupCase3;
	
	private ImageView ivGiftCase;
	private TextView tvSubject;
	private TextView tvTotal;
	private TextView tvContents;
	private TextView tvCoins;
	
	final int COIN_RECHARGE = 1;
	final int SELECT_GIFT = 2;
	
	private TextView mTxtTitle;
	private TextView mTxtBalance;
    private Button mBtnMenu;
    private Button mBtnRecharge;
    private Button mBtnSubMenu;
    
    private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	private Context mContext = null;
	
	private String mBalance = "0";
	
	private WNHttpPost mHttpPost;
    public ArrayList<Integer> Frame_Id = new ArrayList<Integer>();
    
    private String mID;
    private String mAccessKey;
    private String mName = "";
    
    /**
     * Sent as the only request parameter. If the extra is missing, it stays null.
     */
    private String mNotiId;

    private int mSelectJumpupCase = 0;
    private String mProfileName = "Anonymous";
    
    private String mCallingClassName = "";
	
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_contents_activity);
		WNUtility.log("JumpUpConfirm - onCreate()");
		
		mContext = this;
		
		Intent i = getIntent();
		
		// The request credentials come from these extras, not from the stored key checked below.
		if (i.hasExtra("class_name"))
			mCallingClassName = i.getStringExtra("class_name");
		
		if (i.hasExtra("noti_id"))
			mNotiId = i.getStringExtra("noti_id");
		
		if (i.hasExtra("user_id"))
			mID = i.getStringExtra("user_id");
		
		if (i.hasExtra("access_key"))
			mAccessKey = i.getStringExtra("access_key");
		
		// If no key is stored, the screen is closed at once and Login is started. No request is
		// sent and no views are bound.
		String sKey = WNUtility.getAccessKey(this);
        if (sKey == null) {
        	Intent login = new Intent(mContext, Login.class);
        	startActivity(login);
            finish();
        }
        else {
        
			mHttpPost = new WNHttpPost(this);
			
			//리소스 설정
			mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
			mLayLogo.setVisibility(LinearLayout.GONE);
			
			mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
			mLayTitle.setVisibility(LinearLayout.VISIBLE);
			
			mTxtTitle = (TextView)findViewById(R.id.title);
			mTxtTitle.setText(R.string.notice);
			
	        mBtnMenu = (Button)findViewById(R.id.btnMenu);
			mBtnMenu.setVisibility(Button.GONE);
	        
	        mBtnSubMenu = (Button)findViewById(R.id.btnSubMenu);
	        mBtnSubMenu.setVisibility(Button.VISIBLE);
	        mBtnSubMenu.setOnClickListener(onButtonClick);
			
			tvSubject = (TextView)findViewById(R.id.tvSubject);
			tvContents = (TextView)findViewById(R.id.tvContents);
			
			startProgressbar();
			readContents();
        }
	}
	
	private View.OnClickListener onButtonClick = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
	        	case R.id.btnSubMenu:
	        		// When the caller was the notice list, nothing happens here, so the existing
	        		// list stays in place. Otherwise all tracked activities are cleared and a
	        		// fresh list is started.
	        		if (!mCallingClassName.equals("com.jalbelia.dailycouple.NoticeList")) {
		        		WNUtility.removeAllActivity();
		            	Intent intent = new Intent(mContext, NoticeList.class);
		            	startActivity(intent);
		            	finish();
	        		}
            		break;
	        	
			}
		}
	};
	
	//메시지 상세 읽기 수행
    private void readContents()
    {
    	// Sets the listener before connecting, so the reply reaches onReadNoticeContentsComplete.
    	WNUtility.log("readContents()");
        mHttpPost.setOnLoadCompleteListener(onReadNoticeContentsComplete);
        
		mPostParam.clear();
        mPostParam.put("noti_id", mNotiId);
        mHttpPost.connect(mID, mAccessKey, "https://api.app-server.example/notice/contents", mPostParam);
    }
    
    //메시지 상세 읽기 완료 (리스너)
    WNHttpPost.OnLoadCompleted onReadNoticeContentsComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {
	        if (bSuccess) {
	        	//파싱
	            try {
	            	JSONObject json = new JSONObject(result);
	    			// The VO is replaced only when the reply succeeds. A failed request leaves the
	    			// earlier value, which is null on the first load.
	    			mNoticeContentsVO = new NoticeContentsVO();
	            	
	    			int nCode = json.getInt("code");
	    			
	    			if (nCode == 0) {
	    				// From here on, json refers to the nested notice object, not to the reply
	    				// wrapper.
	    				json = json.getJSONObject("notice");
	    				
	    				mNoticeContentsVO.noti_id = json.getInt("noti_id");
	    				mNoticeContentsVO.kind = json.getInt("kind");
	    				mNoticeContentsVO.subject = json.getString("subject");
	    				// org.json returns the text "null" for a JSON null, so that case is mapped
	    				// to an empty string rather than URL-decoded.
	    				if (!mNoticeContentsVO.subject.equals("null"))
	    					mNoticeContentsVO.subject = URLDecoder.decode(mNoticeContentsVO.subject);
	    				else
	    					mNoticeContentsVO.subject = "";
	    				mNoticeContentsVO.contents = json.getString("contents");
	    				if (!mNoticeContentsVO.contents.equals("null"))
	    					mNoticeContentsVO.contents = URLDecoder.decode(mNoticeContentsVO.contents);
	    				else
	    					mNoticeContentsVO.contents = "";
	    				mNoticeContentsVO.is_personal = json.getBoolean("is_personal");
	    				mNoticeContentsVO.confirm = json.getBoolean("confirm");
	    				mNoticeContentsVO.reg_date = json.getString("reg_date");
	    				if (!mNoticeContentsVO.reg_date.equals("null"))
	    					mNoticeContentsVO.reg_date = URLDecoder.decode(mNoticeContentsVO.reg_date);
	    				else
	    					mNoticeContentsVO.reg_date = "";
	    				mNoticeContentsVO.last_modify = json.getString("last_modify");
	    				if (!mNoticeContentsVO.last_modify.equals("null"))
	    					mNoticeContentsVO.last_modify = URLDecoder.decode(mNoticeContentsVO.last_modify);
	    				else
	    					mNoticeContentsVO.last_modify = "";
	    			}
	    			else {
	    				// On a non-zero code only msg is filled, so subject stays null and both
	    				// text views are blanked.
	    				mNoticeContentsVO.msg = URLDecoder.decode(json.getString("msg"));
	    			}
	  	    		
	            }catch (JSONException e) {
	                // A parse error leaves the VO partly filled with whatever fields were read
	                // before the failure.
	                WNUtility.log(e.getMessage());
	            }
	        }

	        // This runs on every outcome, so the dialog always closes and the views are always
	        // reset or filled.
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	setNoticeContents();
	            	stopProgressbar();
	            }
	        });
        }
    };
    
    /**
     * Holds the parsed notice. Strings start as null, which setNoticeContents turns into empty
     * text.
     */
    private class NoticeContentsVO
    {
    	int code = 0;
    	String msg = null;
    	int noti_id = 0;
    	int kind = 0;
    	String subject = null;
    	String contents = null;
    	boolean is_personal = false;
    	boolean confirm = false;
    	String reg_date = null;
    	String last_modify = null;
    }
    
    /**
     * Must run on the UI thread, because it sets text on views. It is called from the listener's
     * posted runnable.
     */
    private void setNoticeContents()
    {
    	// nothing was parsed when the request failed
    	if (mNoticeContentsVO == null) {
    		tvSubject.setText("");
    		tvContents.setText("");
    		return;
    	}
    	
    	if (mNoticeContentsVO.subject != null)
    		tvSubject.setText(mNoticeContentsVO.subject);
    	else
    		tvSubject.setText("");
    	
    	if (mNoticeContentsVO.subject != null)
    		tvContents.setText(mNoticeContentsVO.contents);
    	else
    		tvContents.setText("");
    }
    
    @Override
	protected void onStop() {
		super.onStop();
	}
	
    @Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	/**
	 * The dialog can be cancelled with Back. Cancelling clears mProgDlg, so a later
	 * stopProgressbar does nothing.
	 */
	public void startProgressbar() {
		mProgDlg = ProgressDialog.show(this, null, getResources().getString(R.string.global_wait), true, true, 
				new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mThread != null && mThread.isAlive()) {
					mThread.interrupt();
				}
				mProgDlg = null;
			}
		});
	}
	
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
