/*
 * Runs the terms-agreement screen that comes before signup, after a Facebook or Twitter login, or
 * when an existing user must accept changed policy versions. onCreate settles the mode from the
 * Intent's "mode" extra and reads the update flags, then sets the title and hides links to match.
 * Once the checkbox is ticked, Next opens Signup, hands RESULT_OK back to the caller, or in
 * re-agree mode shows a progress dialog and posts the updated flags through WNHttpPost.
 * onAgreeNewTermComplete reads the JSON reply into mRet and mErrMsg, then on the UI thread stops
 * the progress dialog, shows a toast on failure and opens Main. startProgressbar, stopProgressbar
 * and onStop share the single mProgDlg field.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupAgree extends Activity {
	
	private Button btnTerm;
	private TextView txtTerm;
	
	private Button btnLocation;
	private TextView txtLocation;
	
	private Button btnPrivate;
	private TextView txtPrivate;
	private Button btnNext;
	private CheckBox chkAgree;
	
	/**
	 * Row holding the location-terms link, which is shown only when the system language is Korean.
	 */
	private LinearLayout mLayLocation;
	
	private boolean mIsAppUpdate;			// 앱 업데이트 여부
	/**
	 * These update flags come from Intent extras. In re-agree mode they decide which links are
	 * hidden and which fields agreeNewTerm posts.
	 */
	private boolean mIsRuleUpdate; 			// 이용약관 버전이 올라간 경우
	private boolean mIsInfoUpdate; 			// 개인정보취급방침 버전이 올라간 경우
	private boolean mIsLocUpdate;			// 위치정보이용약관 버전이 올라간 경우
	
	private String mID;						// 사용자 ID
	private String mAccessKey;				// 키값
	private String mRuleVer, mInfoVer, mLocVer;	// 업데이트된 버전
	/**
	 * Stays -1 only until onCreate, which always ends with one of the four MODE_ constants.
	 */
	private int mMode = -1;					// 사용 모드..

	static final int MODE_SIGNUP = 1;		// 회원가입 모드
	static final int MODE_NEW_AGREE = 2;	// 새로운 약관 동의 모드
	static final int MODE_FACEBOOK_LOGIN = 3; // Facebook login mode
	static final int MODE_TWITTER_LOGIN = 4; // Twitter Login mode

	/**
	 * mErrMsg and mRet are written by the request code and read by the UI runnable that follows
	 * it, and each request resets both first.
	 */
	private String	mErrMsg = null;			// 에러메시지 저장
	private boolean mRet = true;			// 함수 리턴값 저장
	private Context mContext;				// 통신 컨텍스트 저장
	private WNHttpPost mHttpPost;			// HTTP 통신 객체
	private ProgressDialog mProgDlg = null;	// Progress 객체
	/**
	 * Reused for every request, so agreeNewTerm clears it before adding flags.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	
	/*
	 * 화면 생성 시 호출되는 함수..
	 * 
	 * @param savedInstanceState - 번들
	 * 
	 * @return none
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_agree);
		mContext = this;
		mHttpPost = new WNHttpPost(this);
		btnTerm = (Button) findViewById(R.id.btnTerm);
		txtTerm = (TextView) findViewById(R.id.txtTerm);
		btnLocation = (Button) findViewById(R.id.btnLocation);
		txtLocation = (TextView) findViewById(R.id.txtLocation);
		btnPrivate = (Button) findViewById(R.id.btnPrivate);
		txtPrivate = (TextView) findViewById(R.id.txtPrivate);
		btnNext = (Button) findViewById(R.id.btnNext);
		chkAgree = (CheckBox) findViewById(R.id.chkAgreeTerm);
		mLayLocation = (LinearLayout) findViewById(R.id.location_layout);
		
        // Compares the language code with "ko", so any other language hides the location row.
        if (WNUtility.getSystemLang(mContext).equals("ko")) {
        	mLayLocation.setVisibility(View.VISIBLE);
        } else {
        	mLayLocation.setVisibility(View.GONE);
        }
		
		//----------------------------------------------------
		// 버튼 클릭시 리스너를 등록한다.
		//----------------------------------------------------
		btnTerm.setOnClickListener(OnBtnClick);
		btnLocation.setOnClickListener(OnBtnClick);
		btnPrivate.setOnClickListener(OnBtnClick);
		btnNext.setOnClickListener(OnBtnClick);

		//----------------------------------------------------
		// 가입모드에 의해 타이틀을 결정한다.
		//----------------------------------------------------
		Intent intent = getIntent();
		// A missing extra or an unknown value falls back to MODE_NEW_AGREE; for example, mode=7
		// reaches the default branch and becomes 2.
		if(intent.hasExtra("mode"))
		{
			mMode = intent.getIntExtra("mode", MODE_NEW_AGREE);
			switch( mMode )
			{
			case MODE_SIGNUP:
				setTitle(R.string.main_signup);
				break;
			case MODE_FACEBOOK_LOGIN:
				setTitle(R.string.main_signup);
				break;
			case MODE_TWITTER_LOGIN:
				setTitle(R.string.main_signup);
				break;
			default:
				mMode = MODE_NEW_AGREE;
				break;
			}
		}
		else
			mMode = MODE_NEW_AGREE;
		
		//----------------------------------------------------
		// 정책변경으로 인한 재동의인 경우, 이전 사용자 아이디와 키값을 가져온다.
		//----------------------------------------------------
		if( mMode == MODE_NEW_AGREE )
		{
			// Only re-agree mode reads app_update, which is later passed on to Main.
			mIsAppUpdate = intent.getBooleanExtra("app_update", false);
			setTitle(R.string.global_title_term_update);
			String sKey = WNUtility.getAccessKey( this );
			// Without a stored key there is no user to re-agree, so the screen goes to Login and
			// returns before any update flag is read.
			if (sKey == null ) {
				Intent loginScreen = new Intent(this, Login.class);
				startActivity(loginScreen);
				finish();
				return;
			}
			// Relies on the stored value holding the ID and the key separated by a comma;
			// "name@abc,k1" gives mID "name@abc" and mAccessKey "k1".
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			Toast.makeText(getApplicationContext(), getString(R.string.global_info_term_update), Toast.LENGTH_LONG).show();
		}
		// These flags are read in every mode but are used only in re-agree mode.
		mIsRuleUpdate = intent.getBooleanExtra("rule_update", false);
		mIsInfoUpdate = intent.getBooleanExtra("info_update", false);
		mIsLocUpdate = intent.getBooleanExtra("loc_update", false);

		//----------------------------------------------------
		// 재동의 모드인 경우 이전 약관, 개인정보 보호정책, 위치정보 이용약관을 볼 수 없게 한다.
		//----------------------------------------------------
		if( mMode == MODE_NEW_AGREE ) {
			// INVISIBLE rather than GONE keeps each hidden link's space, so the layout does not
			// shift.
			if( mIsRuleUpdate )
			{
				txtTerm.setVisibility(View.INVISIBLE);
				btnTerm.setVisibility(View.INVISIBLE);
			}
			if( mIsInfoUpdate ) 	{
				txtPrivate.setVisibility(View.INVISIBLE);
				btnPrivate.setVisibility(View.INVISIBLE);
			}
			if( mIsLocUpdate ) {
				txtLocation.setVisibility(View.INVISIBLE);
				btnLocation.setVisibility(View.INVISIBLE);
			}
		}
	}
	
    @Override
    protected void onStop() {
        super.onStop();
    	// Dismisses any progress dialog when the screen stops and clears the field, so the next
    	// startProgressbar creates a new one.
    	stopProgressbar();
    }
	
	/*
	 * 알림창을 보여주는 함수
	 * 
	 * @param message - 메시지
	 * @param bExit - 종료여부 
	 * 
	 * @return none
	 */
	private void showDialog( String message, final boolean bExit ) {
		// When bExit is true, pressing OK also finishes the activity.
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if( bExit ) {
					finish();	
				}
			}
		});
		dlg.show();
	}
	
	/*
	 * 버튼이 클릭되었을 때 호출되는 함수
	 * 
	 * @param v - View 컨트롤 객체 
	 * 
	 * @return none
	 */
	private View.OnClickListener OnBtnClick = new View.OnClickListener() 
	{
		// Shared by every click; each branch assigns a new Intent before using it.
		Intent intent;
		
		@Override
		public void onClick( View v ) {
	        
	        // The returned language is discarded here.
	        WNUtility.getSystemLang(mContext);
	        String sUrl = null;
	        
			switch(v.getId()){
			case R.id.btnNext:
				// Next does nothing beyond an error dialog until the agreement box is checked.
				if (!chkAgree.isChecked()) {
					showDialog( getString(R.string.err_no_agree), false );
				} else {
					if (mMode == MODE_SIGNUP) { // 회원가입 모드
						intent = new Intent(SignupAgree.this, Signup.class);
						startActivity(intent);
						finish();
					} else if (mMode == MODE_FACEBOOK_LOGIN || mMode == MODE_TWITTER_LOGIN) {
						intent = new Intent(mContext, Login.class);
						setResult(RESULT_OK, intent);
						finish();
					} else { // 재동의 모드
						// The progress dialog is started before the request and is dismissed in
						// the completion callback.
						startProgressbar();
						agreeNewTerm();
					}
				}
				break;
			// Each policy button opens WebConn with the document's address in the "url" extra.
			case R.id.btnTerm:
				intent = new Intent(SignupAgree.this, WebConn.class);
				sUrl = "http://api.app-service.example/sys/policy/term";
				intent.putExtra("url", sUrl);
				startActivity(intent);
				break;
			case R.id.btnLocation:
				intent = new Intent(SignupAgree.this, WebConn.class);
				sUrl = "http://api.app-service.example/sys/policy/lbs";
				intent.putExtra("url", sUrl);
				startActivity(intent);
				break;
			case R.id.btnPrivate:
				intent = new Intent(SignupAgree.this, WebConn.class);
				sUrl = "http://api.app-service.example/sys/policy/privacy";
				intent.putExtra("url", sUrl);
				startActivity(intent);
				break;
			}
		}
	};

	/*
	 * 새로운 버전에 대해서 동의를 요청한다. 
	 * 결과는 onAgreeNewTermComplete 콜백에서 처리된다.
	 * 
	 * @param none
	 * 
	 * @return boolean - 요청 직후의 결과값 
	 */
	private boolean agreeNewTerm() {
		// The listener is set before connect so that the reply reaches onAgreeNewTermComplete.
		mHttpPost.setOnLoadCompleteListener(onAgreeNewTermComplete);
		// Resets the outcome so an earlier result cannot leak into this one; only a reply with
		// code 0 sets mRet back to true.
		mRet= false;
		mErrMsg = null;

		// Only updated documents are sent; with rule and location updated, the body carries
		// terms=true and lbs=true and no privacy field.
		mPostParam.clear();
		if( mIsRuleUpdate )
			mPostParam.put("terms", "true");
		if( mIsInfoUpdate )
			mPostParam.put("privacy", "true");
		if( mIsLocUpdate )
			mPostParam.put("lbs", "true");
		mHttpPost.connect(mID, mAccessKey, "https://api.app-service.example/user/setting/version/update", mPostParam);
		
		// Returns mRet as it stands when connect returns; the real outcome is handled in the
		// callback.
		return mRet;
	}
	
	/*
	 * 새로운 버전에 대해서 동의를 요청한다. 
	 * 요청은 별도 스레드에서 처리된다.
	 * 
	 * @param none
	 * 
	 * @return boolean - 스레드 시작 직후의 결과값 
	 */
	private boolean agreeNewTerm_() {

		// Does the same job with its own DefaultHttpClient on a daemon thread. It posts the id,
		// the key and three version strings instead of true flags.
		mRet = false;
		mErrMsg = null;

		Thread thd = new Thread( new Runnable() {
			
			@Override
			public void run() {
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpParams param = client.getParams();
					// Ten-second limits for both connecting and waiting on socket reads.
					HttpConnectionParams.setConnectionTimeout(param, 10000);
					HttpConnectionParams.setSoTimeout(param, 10000);
					HttpPost post = new HttpPost("https://api.app-service.example/user/setting/version/update");

					// Accept-Connector 설정
					String mConnector = mID;
					// The Accept-Connector header gets the text after the last '@' of the ID;
					// "name@abc" sends "abc", and an ID without '@' sends no header.
					if (mConnector.contains("@")) {
						mConnector = mConnector.substring(mConnector.lastIndexOf("@") + 1, mConnector.length());
						post.addHeader("Accept-Connector", mConnector);
					}
			        //----------------------------------------------------------
					// 파라미터 설정한다.
			        //----------------------------------------------------------
		            Vector<NameValuePair> value = new Vector<NameValuePair>();
		            value.add(new BasicNameValuePair("id", mID));
		            value.add(new BasicNameValuePair("access_key", mAccessKey));
		            value.add(new BasicNameValuePair("r_ver", mRuleVer));
		            value.add(new BasicNameValuePair("i_ver", mInfoVer));
		            value.add(new BasicNameValuePair("s_ver", mLocVer));
		            HttpEntity entity = new UrlEncodedFormEntity(value, "UTF-8");
		            post.setEntity(entity);
		            
					HttpResponse response = client.execute(post);
					StatusLine status = response.getStatusLine();
					int nResult = status.getStatusCode();
					if ( nResult == HttpStatus.SC_OK ) {
						HttpEntity data = response.getEntity();
						StringBuilder sb = new StringBuilder();
						// Reads the whole body as UTF-8 and joins its lines without separators
						// before parsing it as JSON.
						BufferedReader br = new BufferedReader(new InputStreamReader(data.getContent(), "UTF-8"));
						while (true) {
							String line = br.readLine();
							if (line == null) {
								break;
							}
							sb.append(line);
						}
						String sJason = sb.toString();
						JSONObject json = new JSONObject(sJason);
						// Code 0 means success; any other code makes the URL-decoded "msg" field
						// the error text.
						int nCode = json.getInt("code");
						if (nCode == 0) {
							mRet = true;
						} else {
							mErrMsg = URLDecoder.decode( json.getString("msg"), "UTF-8");
						}
					} else {
						// A non-200 status becomes an error message built from the status line and
						// is logged.
						mErrMsg = String.format("Term Agree Error = %s",
								status.toString());
						WNUtility.log(mErrMsg);
					}
				} catch (UnknownHostException | SocketTimeoutException | ConnectTimeoutException e) {
					// Unknown-host and timeout failures show the no-connection text. Other
					// exceptions leave mErrMsg null, so the generic error is shown.
					mErrMsg = getString(R.string.err_internet_no_connection);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} 

				// Runs after every outcome because none of the catch blocks rethrows.
				client.getConnectionManager().shutdown();
				// Dialog, toast and navigation calls must run on the UI thread, not this worker
				// thread.
				runOnUiThread( new Runnable() {
					
					@Override
					public void run() {
						stopProgressbar();
						if (!mRet) {
							if( mErrMsg == null ) 
								mErrMsg = getString( R.string.global_occur_error );
							Toast.makeText( getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						}
						
						// Main opens whether or not the request succeeded; a failure only adds a
						// toast.
						Intent intent = new Intent(SignupAgree.this, Main.class);
						intent.putExtra("app_update", mIsAppUpdate);
						startActivity(intent);
						finish();
					}
				});
			}
		});
		// As a daemon, this thread does not keep the process alive.
		thd.setDaemon(true);
		thd.start();

		return mRet;
	}
	
    //--------------------------------------------------------------------------------------------
    // 약관 동의 요청 콜백 처리
    //--------------------------------------------------------------------------------------------
    WNHttpPost.OnLoadCompleted onAgreeNewTermComplete = new WNHttpPost.OnLoadCompleted()
    {    
        @Override
        public void onResult(boolean bSuccess, String result) {
			// When bSuccess is false, result carries the error text. A JSON or decoding failure
			// leaves mRet false and mErrMsg null, which shows the generic error.
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode( json.getString("msg"), "UTF-8");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				mRet = false;
				mErrMsg =  result;
			}
			
            runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if( mErrMsg == null ) 
							mErrMsg = getString( R.string.global_occur_error );
						Toast.makeText( getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					
					// As in the thread version, Main opens after both success and failure, with
					// app_update passed on.
					Intent intent = new Intent(SignupAgree.this, Main.class);
					intent.putExtra("app_update", mIsAppUpdate);
					startActivity(intent);
					finish();
				}
			});
        }
     };
     
     /*
      * Progress Bar를 생성하는 함수..
      * 
      * @params none
      * 
      * @return none
      */
     public void startProgressbar() {
     	if( mProgDlg==null ) {
     		// The guard prevents a second dialog. Passing false for cancelable means the back key
     		// does not cancel it; the cancel listener still clears the field if it is cancelled.
     		mProgDlg = ProgressDialog.show(this, null, getResources().getString(R.string.global_wait), true, false, new DialogInterface.OnCancelListener() {			
     			@Override
     			public void onCancel(DialogInterface dialog) {
     				mProgDlg=null;			
     			}
     		});
     	}
     }
     
     /*
      * Progress Bar를 삭제하는 함수..
      * 
      * @param none
      * 
      * @return none
      */
     public void stopProgressbar() {
     	// Does nothing when no dialog is showing, so onStop and both completion paths can call it
     	// in any order.
     	if (mProgDlg!=null) {
     		mProgDlg.dismiss();
     		mProgDlg=null;
     	}
     }
}
