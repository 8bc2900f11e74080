/*
 * Shows a popup about another member, named by the fid, name and sex extras, with buttons to close
 * it, close it returning "exit", open that member's profile, or block them. Blocking posts the
 * member id to the server with the stored id and key; onBlockUserComplete records the outcome in
 * mRet and mErrMsg, then on the UI thread shows a toast and, on success, returns RESULT_OK with
 * "block" set and closes.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSafePopup extends Activity {
	private String mID, mAccessKey, mErrMsg;
	
	/**
	 * Defaults used when the matching extra is absent; mSex is reset to empty in onCreate if no
	 * sex extra is given.
	 */
	private String mFID = "", mName = "", mSex = "M";
	private boolean mRet = false;
	private TextView mTxtTitle;
	private Button mBtnNow, mBtnLater, mBtnProfile, mBtnBlock;
	
	private Activity mContext;
	private WNHttpPost mHttpPost;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	private SharedPreferences mPref = null;
	
	private int mCurrentPage = 0;
	
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnNow:
				finish();
				break;
			// Returns the launching intent with exit set to true as an OK result before closing.
			case R.id.btnLater:
				Intent returnIntent = getIntent();
				returnIntent.putExtra("exit", true);
		        mContext.setResult(RESULT_OK, returnIntent);
		        finish();
				break;
			case R.id.btnProfile:
				// 프로필 보기
				Intent intent = new Intent(mContext, ProfileView.class);
				intent.putExtra("fid", mFID);
				
				// The nick extra is only added when a name was given.
				if (mName.length() > 0) {
					intent.putExtra("nick", mName);
				} 
				
				startActivity(intent);					
				break;
			case R.id.btnBlock:
				startProgressbar();
				
				blockUser(mFID);
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_safe_popup);		
		
		mContext = this;
		mHttpPost = new WNHttpPost(this);
		
		Intent i = getIntent();
		if (i.hasExtra("fid")) {
			mFID = i.getStringExtra("fid");
		}
		if (i.hasExtra("name")) {
			mName = i.getStringExtra("name");
		}
		if (i.hasExtra("sex")) {
			mSex = i.getStringExtra("sex");
		} else {
			mSex = "";
		}
		
		mTxtTitle = (TextView) findViewById(R.id.txtTitle);
		mTxtTitle.setText(new StringBuilder().append(mName).append(", ").append(WNUtility.getUserName(mContext)).toString());
		
		mBtnNow = (Button) findViewById(R.id.btnNow);
		mBtnNow.setOnClickListener(onButtonClick);
		
		mBtnLater = (Button) findViewById(R.id.btnLater);
		mBtnLater.setOnClickListener(onButtonClick);
		
		mBtnProfile = (Button) findViewById(R.id.btnProfile);
		mBtnProfile.setOnClickListener(onButtonClick);
		
		mBtnBlock = (Button) findViewById(R.id.btnBlock);
		
		// An empty sex gives a plain block label; "M" fills the block text with him, any other
		// value with her.
		if (mSex.length() < 1) {
			mBtnBlock.setText(getString(R.string.global_block));
		} else if (mSex.equals("M")) {
			mBtnBlock.setText(String.format(getString(R.string.chat_block), getString(R.string.global_him)));
		} else {
			mBtnBlock.setText(String.format(getString(R.string.chat_block), getString(R.string.global_her)));
		}
		
		mBtnBlock.setOnClickListener(onButtonClick);
		
		String sKey = WNUtility.getAccessKey(this);
		
		// Without a stored access key the user is sent to login; otherwise the key is split as
		// "id,key".
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();

			return;
		} else {
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		stopProgressbar();
	}
	
	private void blockUser(String fid) {
		// Does nothing for a null or empty member id.
		if (fid == null || fid.length() < 1) {
			return;
		}
		
		mHttpPost.setOnLoadCompleteListener(onBlockUserComplete);
		
		// Results from a previous attempt are cleared so the callback starts from failure with no
		// message.
		mRet = false;
		mErrMsg = null;
				
		mPostParam.clear();
		mPostParam.put("mem_id", fid);
		
		mHttpPost.connect(mID, mAccessKey, "https://api.chatapp.example/blocking/regist", mPostParam);
	}
			
	WNHttpPost.OnLoadCompleted onBlockUserComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					
					if (nCode == 0) {				
						mRet = true;
					} else {
						// A nonzero code keeps mRet false and takes the URL-decoded server msg as
						// the error.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mRet = false;
				mErrMsg = result;
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					
					int nDispalyTime;
					
					// A failure with no message, such as a reply that could not be parsed, falls
					// back to a generic error string.
					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						
						nDispalyTime = Toast.LENGTH_SHORT;
						Toast.makeText(getApplicationContext(), mErrMsg, nDispalyTime).show();
					} else {
						mErrMsg = getString(R.string.global_complete);
						nDispalyTime = Toast.LENGTH_SHORT;
						
						Toast.makeText(getApplicationContext(), mErrMsg, nDispalyTime).show();
						
						Intent returnIntent = getIntent();
						returnIntent.putExtra("block", true);
				        mContext.setResult(RESULT_OK, returnIntent);
				        finish();
					}
				}
			});		
		}
	};
	
	private void startProgressbar()
	{
		if (mProgDlg == null ) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mThread != null && mThread.isAlive()) {
						mThread.interrupt();
					}
				}
			});
		}
	}

	/**
	 * Also called from onStop so the dialog does not stay up once the activity is no longer
	 * visible.
	 */
	private void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
