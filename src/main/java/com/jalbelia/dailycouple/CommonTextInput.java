/*
 * Shows up to five labelled text rows and either hands the entered tags back to the calling screen
 * or sends a name, password or email change to the server, depending on the "mode" extra. onCreate
 * reads the stored user info, collects the rows into parallel lists, pre-fills them from the
 * intent and relabels them for the mode. The OK button in tag mode returns the non-empty fields as
 * "cnt" plus "tag0".."tagN" extras. In the other modes it checks the input, shows the progress
 * dialog and calls changeName, changePassword or changeEmail. Those three share mPostParam, mRet,
 * mErrMsg and one completion listener, which saves the new values and finishes on success.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonTextInput extends Activity {
	
	private Context mContext;
	private SharedPreferences mPref;
	private SharedPreferences.Editor mEditor;
	
	// Header Bar
	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	
	// Body Bar
	private TextView mTxt1st;
	private TextView mTxt2nd;
	private TextView mTxt3rd;
	private TextView mTxt4th;
	private TextView mTxt5th;
	private EditText mEdt1st;
	private EditText mEdt2nd;
	private EditText mEdt3rd;
	private EditText mEdt4th;
	private EditText mEdt5th;
	
	// Button Bar
	private Button mBtnOk;
	private Button mBtnDelete; 
	private ArrayList<String> mTagList;

	/**
	 * Decides how onButtonClick and onCommonDoingComplete behave; starts in tag mode, and an
	 * unknown "mode" value falls back to tag mode.
	 */
	private int mInputMode = INPUT_MODE_TAG;
	/**
	 * mListEdit, mListText and mListLayout are filled in the same order, so index idx in each
	 * refers to the same input row (0 is the first).
	 */
	private ArrayList<EditText> mListEdit = new ArrayList<EditText>();
	private ArrayList<TextView> mListText = new ArrayList<TextView>();
	private ArrayList<LinearLayout> mListLayout = new ArrayList<LinearLayout>();
	
	static final int INPUT_MODE_TAG = 1;
	static final int INPUT_MODE_NAME_CHANGE = 2;
	static final int INPUT_MODE_PASSWORD_CHANGE = 3;
	static final int INPUT_MODE_EMAIL_CHANGE = 4;
	
	private WNHttpPost mHttpPost;
	private Thread mThread = null;
	/**
	 * mRet and mErrMsg are reset by each change request and set by onCommonDoingComplete; the UI
	 * runnable reads them to choose between the error toast and the success path.
	 */
	private boolean mRet = true;
	private String mErrMsg = null;
	private String mID = null;
	private String mIDEncoded = null;
	private String mEmail = null;
	private String mAccessKey = null;
	private String mAccessKeyEncoded = null;
	private String mNowIMSI = null;
	private String mIMSIEncoded = null;
	/**
	 * Compared with the typed current password in password mode, and replaced by mNewPW only after
	 * the server reports success.
	 */
	private String mPW = "";
	private String mNewPW = null;
	private String mPWEncoded = null;
	private String mNewEmail = null;
	private String mName = null;
	private String mNameEncoded = null;
	private String mNewName = null;
	private ProgressDialog mProgDlg = null;
	/**
	 * Reused by every request and cleared before each one is filled, so keys from an earlier
	 * request are never sent again.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_text_input);
		
		mContext = this;
		mHttpPost = new WNHttpPost(this);		
		mPref = getSharedPreferences("com.jalbelia.dailycouple", MODE_PRIVATE);
		mEditor = mPref.edit();
		Intent intent = getIntent();
		
		// The stored value is split on commas into id, password, access key, IMSI and name, each
		// passed through KISALibrary.Decrypt; a null result means no stored user, and the screen
		// is replaced by Login.
		String sKey = WNUtility.getUserInfo(CommonTextInput.this);
    	if(sKey != null) {
			String[] aUI = sKey.split(",");
			mID = KISALibrary.Decrypt(aUI[0]);
	    	mPW = KISALibrary.Decrypt(aUI[1]);
	    	mAccessKey = KISALibrary.Decrypt(aUI[2]);
	    	mNowIMSI = KISALibrary.Decrypt(aUI[3]);
	    	mName = KISALibrary.Decrypt(aUI[4]);
	    	try {
	    		// The name is URL-decoded after decrypting, the reverse of encodeData and the
	    		// name-change path, which URL-encode before encrypting.
	    		mName = URLDecoder.decode(mName, "UTF-8");
	    	} catch (UnsupportedEncodingException e) {
	    		WNUtility.log(e.getMessage());
	    		mName = getString(R.string.global_no_input);
	    	}
			
			// A missing "email" preference leaves mEmail as "", so in email mode no non-empty
			// typed current email can match it.
			mEmail = mPref.getString("email", "");
			if(mEmail.length() > 0) {
				try {
					mEmail = URLDecoder.decode(mEmail, "UTF-8");
					mEmail = KISALibrary.Decrypt(mEmail);
				} catch (UnsupportedEncodingException e) {
					mEmail = "";
				}
			}			
		} else {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
			// The return skips the view setup below, because the activity is already finishing.
			return;
		}
				
		// Logo Header Bar
		mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(LinearLayout.GONE);
		
		// Title Header Bar
		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(LinearLayout.VISIBLE);
		
		mBtnMenu = (Button) findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(View.GONE);
		
		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(getString(R.string.group_attach_tag));
		
		// Main View
		mContext = this;	
		mListLayout.add((LinearLayout) findViewById(R.id.layout_input1));
		mTxt1st = (TextView) findViewById(R.id.txt1);
		mListText.add(mTxt1st);
		mEdt1st = (EditText) findViewById(R.id.edt1);
		mListEdit.add(mEdt1st);
		
		mListLayout.add((LinearLayout) findViewById(R.id.layout_input2));
		mTxt2nd = (TextView) findViewById(R.id.txt2);
		mListText.add(mTxt2nd);
		mEdt2nd = (EditText) findViewById(R.id.edt2);
		mListEdit.add(mEdt2nd);
		
		mListLayout.add((LinearLayout) findViewById(R.id.layout_input3));
		mTxt3rd = (TextView) findViewById(R.id.txt3);
		mListText.add(mTxt3rd);
		mEdt3rd = (EditText) findViewById(R.id.edt3);
		mListEdit.add(mEdt3rd);
		
		mListLayout.add((LinearLayout) findViewById(R.id.layout_input4));
		mTxt4th = (TextView) findViewById(R.id.txt4);
		mListText.add(mTxt4th);
		mEdt4th = (EditText) findViewById(R.id.edt4);
		mListEdit.add(mEdt4th);
		
		mListLayout.add((LinearLayout) findViewById(R.id.layout_input5));
		mTxt5th = (TextView) findViewById(R.id.txt5);
		mListText.add(mTxt5th);		
		mEdt5th = (EditText) findViewById(R.id.edt5);
		mListEdit.add(mEdt5th);
						
		mBtnOk= (Button) findViewById(R.id.btnOk);
		mBtnOk.setOnClickListener(onButtonClick);
		mBtnDelete = (Button) findViewById(R.id.btnDelete);
		mBtnDelete.setOnClickListener(onButtonClick);			
		
		// Initialize
		int cnt = intent.getIntExtra("cnt", 0);
		for(int idx = 0; idx < cnt; idx++) {
			mListEdit.get(idx).setText(intent.getStringExtra("tag"+idx));
		}
				
		// Rows are hidden only when nothing was pre-filled; for example, input_cnt 3 hides the
		// rows at indices 3 and 4 and leaves three visible.
		if(cnt == 0) {
			if(intent.hasExtra("input_cnt")) {
				int inputCnt = intent.getIntExtra("input_cnt", 3);
				for(int idx = inputCnt; idx < mListEdit.size(); idx++) {
					mListLayout.get(idx).setVisibility(LinearLayout.GONE);
				}
			}
		}
		
		// The mode replaces the tag title set above. Name mode pre-fills the current name,
		// password mode masks the first three fields, and email mode pre-fills the current
		// address.
		if(intent.hasExtra("mode")) {
			mInputMode = intent.getIntExtra("mode", INPUT_MODE_NAME_CHANGE);
			switch(mInputMode) {
	    		case INPUT_MODE_NAME_CHANGE:
	    			mInputMode = INPUT_MODE_NAME_CHANGE;
	    			mTxtTitle.setText(getString(R.string.title_name_change));
	    			mTxt1st.setText(getString(R.string.setting_name));
	    			mEdt1st.setText(mName);
	        		break;
	    		case INPUT_MODE_PASSWORD_CHANGE:
	    			mTxtTitle.setText(getString(R.string.setting_change_password));
	    			mTxt1st.setText(getString(R.string.setting_current_password));
	    			mEdt1st.setTransformationMethod(new PasswordTransformationMethod());
	    			mTxt2nd.setText(getString(R.string.setting_new_password));
	    			mEdt2nd.setTransformationMethod(new PasswordTransformationMethod());
	    			mTxt3rd.setText(getString(R.string.setting_confirm_password));
	    			mEdt3rd.setTransformationMethod(new PasswordTransformationMethod());
	    			mBtnOk.setText(getString(R.string.setting_change_password));
	    			break;
	    		case INPUT_MODE_EMAIL_CHANGE:
	    			mTxtTitle.setText(getString(R.string.setting_change_email));
	    			mTxt1st.setText(getString(R.string.setting_current_email));
	    			mEdt1st.setText(mEmail);
	    			mTxt2nd.setText(getString(R.string.setting_new_email));
	    			mBtnOk.setText(getString(R.string.setting_change_email));
	    			break;
	    		default:
	    			mInputMode = INPUT_MODE_TAG;
	    			break;
			}
		} else {
			mInputMode = INPUT_MODE_TAG;
		}
		
		mTagList = new ArrayList<String>();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopProgressbar();
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener() {		
		Intent intent;
		
		// All five fields are trimmed, so a field holding only spaces counts as empty. mTagList is
		// cleared so that values from an earlier click are not reused.
		public void onClick(View v) {				
			String tag1 = mEdt1st.getText().toString().trim();
			String tag2 = mEdt2nd.getText().toString().trim();
			String tag3 = mEdt3rd.getText().toString().trim();
			String tag4 = mEdt4th.getText().toString().trim();
			String tag5 = mEdt5th.getText().toString().trim();
			
			mTagList.clear();
			
			switch(v.getId()) {
            	case R.id.btnOk :
            		// No input at all
            		if(tag1.length() < 1 && tag2.length() < 1 && tag3.length() < 1 && tag4.length() < 1 && tag5.length() < 1) {
        				// In tag mode an empty form is a valid answer: it returns cnt 0 so the
        				// caller gets no tags. The other modes only show the no-input error.
        				if(mInputMode == INPUT_MODE_TAG) {
        					intent = new Intent(CommonTextInput.this, CommonWrite.class);
        					intent.putExtra("tag", "");
        					intent.putExtra("cnt", 0);		        					
        					setResult(RESULT_OK, intent);
        					finish();
        				} else {
        					Toast.makeText(getApplicationContext(), getString(R.string.err_no_input), Toast.LENGTH_SHORT).show();
        				}
        				return;
            		} else {
		            	// Non-empty fields are kept in row order and gaps are dropped; for
		            	// example, rows "a", "", "b" give cnt 2, tag0 "a" and tag1 "b".
		            	if(tag1.length() > 0) mTagList.add(tag1);
		            	if(tag2.length() > 0) mTagList.add(tag2);
		            	if(tag3.length() > 0) mTagList.add(tag3);
		            	if(tag4.length() > 0) mTagList.add(tag4);
		            	if(tag5.length() > 0) mTagList.add(tag5);
            		}
            		
            		if(mInputMode == INPUT_MODE_TAG) {
            			intent = new Intent(CommonTextInput.this, CommonWrite.class);
                		
                		int cnt = mTagList.size();
                		intent.putExtra("cnt", cnt);
                		for(int idx = 0; idx < cnt; idx++) {
                			intent.putExtra("tag"+idx, mTagList.get(idx));
                		}
		            	
                		setResult(RESULT_OK, intent);
		            	finish();
            		} else if(mInputMode == INPUT_MODE_NAME_CHANGE) {
            			// Name mode sends only the first field. mNewName is kept so the success
            			// handler can store the name that was sent.
            			startProgressbar();
            			mNewName = tag1;
            			changeName(mNewName);
            		} else if(mInputMode == INPUT_MODE_PASSWORD_CHANGE) {
            			// The same confirm message is used whether the current password is wrong
            			// or the two new entries differ; only empty fields get err_enter_pw. The
            			// current password is checked locally before any request is made.
            			String msg = getString(R.string.err_confirm_pw);
            			if(tag1.length() < 1 || tag2.length() < 1 || tag3.length() < 1) {
            				msg = getString(R.string.err_enter_pw);
            				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            			} else {
            				if(mPW.equals(tag1) == false) {
            					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            				} else {
            					if(tag2.equals(tag3) == false) {
            						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            					} else {
		    						startProgressbar();
		    						// The new password is kept aside because mPW must keep the old
		    						// value until the server confirms the change.
		    						mNewPW = tag2;
		    						changePassword(tag1, tag2);
    							}
            				}
            			}
            		} else if(mInputMode == INPUT_MODE_EMAIL_CHANGE) {
            			// Every email failure shows the same invalid-email message: a field is
            			// empty, the typed current address differs from mEmail, or either address
            			// fails Patterns.EMAIL_ADDRESS.
            			String msg = getString(R.string.err_email_invalid);
            			if(tag1.length() < 1 || tag2.length() < 1) {
            				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            			} else {
            				if(mEmail.equals(tag1) == false) {
            					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            				} else {
		            			if(Patterns.EMAIL_ADDRESS.matcher(tag1).matches() == false) {
		    						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		    					} else {
		    						if(Patterns.EMAIL_ADDRESS.matcher(tag2).matches() == false) {
		    							Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		    						} else {
		    							startProgressbar();
		    							mNewEmail = tag2;
		    							changeEmail(tag1, tag2);
		    						}
		    					}
    						}
            			}
            		}
            		break;
            	case R.id.btnDelete :
            		// Clearing empties the fields and the list but keeps the mode and stays on the
            		// screen.
            		mEdt1st.setText("");
            		mEdt2nd.setText("");
            		mEdt3rd.setText("");
            		mEdt4th.setText("");
            		mEdt5th.setText("");
            		mTagList.clear();
            		break;
            	default:
            		break;
            }		
		}
	};
	
	/**
	 * Builds {"tag_list":[{"tag":...},...]} with each tag URL-encoded as UTF-8; for example, ["a
	 * b"] gives {"tag_list":[{"tag":"a+b"}]}. An empty list gives "", and an encoding failure
	 * gives null.
	 */
	private String makeTagList() {
		String json = null;
		int nCnt = mTagList.size();
		
		if(nCnt < 1) {
			json = "";
		} else {
			json = "{\"tag_list\":[";
			try {
				for(int idx = 0; idx < nCnt; idx++) {
					if(idx > 0) json += ",";
					json += "{\"tag\":\"" + URLEncoder.encode(mTagList.get(idx), "UTF-8") + "\"}";
				}
				json += "]}";
			} catch(UnsupportedEncodingException e) {
				json = null;
			}
			
			WNUtility.log("makeTagList() : Json = " + json);
		}
			
		return json;
	}
	
	private void changeName(String name) {
		// 이름 변경 요청을 서버에 보냅니다.
		mHttpPost.setOnLoadCompleteListener(onCommonDoingComplete); 
		// mRet starts false so that a response that cannot be parsed still ends in the generic
		// error toast.
		mRet = false;
		mErrMsg = null;			
		mPostParam.clear();
		mPostParam.put("name", name);
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/user/profile/setting", mPostParam);
	} 
	
	private void changePassword(String oldPw, String newPw) {
		// 패스워드 변경 요청을 서버에 보냅니다.
		mHttpPost.setOnLoadCompleteListener(onCommonDoingComplete); 
		// Same sequence as changeName: install the shared listener, reset the result state, refill
		// the parameters, then connect with mID and mAccessKey.
		mRet = false;
		mErrMsg = null;			
		mPostParam.clear();
		mPostParam.put("old_pwd", oldPw);
		mPostParam.put("new_pwd", newPw);
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/user/passwd/change", mPostParam);
	}
	
	private void changeEmail(String oldEmail, String newEmail) {
		// 이메일 변경 요청을 서버에 보냅니다.
		mHttpPost.setOnLoadCompleteListener(onCommonDoingComplete); 
		mRet = false;
		mErrMsg = null;			
		mPostParam.clear();
		// Only the new address goes into the request; onClick has already checked the current one
		// against mEmail.
		mPostParam.put("email", newEmail);
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/user/email_change", mPostParam);
	}

	WNHttpPost.OnLoadCompleted onCommonDoingComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			// Stays "" unless a successful response carries a non-null access_key.
			String sNewAccesskey = "";
			 if(bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					// Code 0 means success; any other code carries a URL-encoded "msg" to show. A
					// JSONException leaves mRet false and mErrMsg null, which leads to the generic
					// error toast.
					int nCode = json.getInt("code");
					if(nCode == 0) {
						if(json.isNull("access_key") == false) {
							sNewAccesskey = json.getString("access_key");
						}						
						mRet = true;
					} else { 
						mErrMsg = URLDecoder.decode(json.getString("msg")); 
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// On a transport failure, the result string itself becomes the message shown to
				// the user.
				mRet = false;
				mErrMsg = result;
			}

			// Copied into a final local so the Runnable below can read it.
			final String sNewKey = sNewAccesskey; 			
			// Dismissing the dialog, showing toasts and calling finish all happen through
			// runOnUiThread, on the main thread, whichever thread delivers the callback.
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar(); //Progressbar Stop
					
					if(mRet == false) {
						if(mErrMsg == null) {
							Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_LONG).show();
						} else {							
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_LONG).show();
						}
					} else {
						String msg = getString(R.string.global_complete);
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						
						try {
							// Saves what changed. Name mode stores the encrypted id and the
							// encrypted URL-encoded name. Password mode swaps in the new password
							// and rewrites all five values. Email mode also stores the new access
							// key, which is "" if the response had none, then the new email and
							// the update_accesskey flag.
							if(mInputMode == INPUT_MODE_NAME_CHANGE) {
					    		String sID = KISALibrary.Encrypt(mID);
					    		String sName = KISALibrary.Encrypt(URLEncoder.encode(mNewName, "UTF-8"));
					    		WNUtility.updateUserName(CommonTextInput.this, sID, sName);
							} else if(mInputMode == INPUT_MODE_PASSWORD_CHANGE) {
								mPW = mNewPW;
								encodeData();
								WNUtility.updateUserInfo(mContext, mIDEncoded, mPWEncoded, mAccessKeyEncoded, mIMSIEncoded, mNameEncoded);
							} else if(mInputMode == INPUT_MODE_EMAIL_CHANGE) {
								mAccessKey = sNewKey;
								encodeData();
								WNUtility.updateUserInfo(mContext, mIDEncoded, mPWEncoded, mAccessKeyEncoded, mIMSIEncoded, mNameEncoded);
								mNewEmail = URLDecoder.decode(mNewEmail, "UTF-8");
								mNewEmail = KISALibrary.Encrypt(mNewEmail);
								SharedPreferences.Editor editor = mPref.edit();
								editor.putString("email", mNewEmail);
								editor.putBoolean("update_accesskey", true);
								editor.commit();
							}
						} catch (UnsupportedEncodingException e) {
							WNUtility.log(e.getMessage());
						}
						
						// The screen finishes only on success; after an error it stays open so the
						// user can correct the input and retry.
						finish();
					}
				}
			});
		}
	};
	
	/**
	 * Each of the five fields becomes "" when empty and otherwise its Encrypt result; an exception
	 * or a null result also gives "", so updateUserInfo never receives null. The fields themselves
	 * must be non-null because equals is called on them, and the method always returns true.
	 */
	private boolean encodeData() {		
		if(!mID.equals(""))	{ 
			try {
				mIDEncoded = KISALibrary.Encrypt(mID);
			} catch(Exception e) {
				e.printStackTrace();
				mIDEncoded = "";
			}
			if(mIDEncoded == null) mIDEncoded = ""; 
		} else {
			mIDEncoded = "";
		}
		
		if(!mPW.equals("")) {
			try {
				mPWEncoded = KISALibrary.Encrypt(mPW);
			} catch(Exception e) {
				e.printStackTrace();
				mPWEncoded = "";
			}
			if(mPWEncoded == null) mPWEncoded = "";
		} else {
			mPWEncoded = "";
		}
		
		if(!mNowIMSI.equals("")) { 
			try {
				mIMSIEncoded = KISALibrary.Encrypt(mNowIMSI);
			} catch(Exception e) {
				e.printStackTrace();
				mIMSIEncoded = "";
			}
			if(mIMSIEncoded == null) mIMSIEncoded = "";
		} else {
			mIMSIEncoded = "";
		}
		
		if(!mAccessKey.equals("")) {
			try {
				mAccessKeyEncoded = KISALibrary.Encrypt(mAccessKey);
			} catch(Exception e) { 
				e.printStackTrace();
				mAccessKeyEncoded = "";
			}
			if(mAccessKeyEncoded == null) mAccessKeyEncoded = "";
		} else {
			mAccessKeyEncoded = "";
		}
		
		// The name is URL-encoded before encryption, matching the decode order in onCreate.
		if(!mName.equals("")) {
	    	try {
	    		mNameEncoded = KISALibrary.Encrypt(URLEncoder.encode(mName, "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
				mNameEncoded = "";
			}
	    	if(mNameEncoded == null) mNameEncoded = "";
		} else {
			mNameEncoded = "";
		}
		
		return true;
	}
	
	/**
	 * Shows at most one cancelable dialog. Cancelling interrupts mThread if it is set and alive,
	 * and clears mProgDlg so that a later call can show a new dialog.
	 */
	public void startProgressbar() {
    	if (mProgDlg == null) {
    		mProgDlg = ProgressDialog.show(this, null, getResources().getString(R.string.global_wait), true, true,
    							new DialogInterface.OnCancelListener() {
	        								public void onCancel(DialogInterface dialog) {
	        									if(mThread != null && mThread.isAlive()) {
							    					mThread.interrupt();
							    				}
							        			mProgDlg = null;
	        								}
    							});        	
        }
    }

    /**
     * Safe to call repeatedly: it does nothing once mProgDlg is null, so the call from onStop and
     * a later call from the result handler do not conflict.
     */
    public void stopProgressbar() {
    	if(mProgDlg != null) {    		
            mProgDlg.dismiss();
            mProgDlg = null;
    	}
    }
}
