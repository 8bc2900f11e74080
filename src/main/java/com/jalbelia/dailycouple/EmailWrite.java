/*
 * Lets the user write a short message, attach at most one photo and send both to another member,
 * after checking their coin balance with the server. onCreate reads the receiver and balance from
 * the intent and wires the views. It splits the stored access key into an id and a key, sets the
 * mode to WRITE_EMAIL and asks the server for the balance. A balance under 50 opens a dialog that
 * either closes the screen or opens recharging. The confirm button picks a send routine by
 * mWriteMode. Each routine clears the shared request maps, registers its callback on the one
 * WNHttpPost, then sends. Each callback parses the JSON "code", then on the UI thread dismisses
 * the progress dialog and either toasts the error or finishes. Photos are kept as file paths in
 * mListPhoto and as thumbnails in mListThumb, at matching indexes.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLDecoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all state for one writing session; the send routines and their callbacks share mRet,
 * mErrMsg and the two parameter maps, so only one request should be in flight at a time.
 */
public class EmailWrite extends Activity{

	/**
	 * Shows mListThumb in the Gallery; it holds the same list object, so changes to the list
	 * appear after notifyDataSetChanged.
	 */
	private ImageAdapter mAdapterImg;
	private LinearLayout mLayGallery, mLayLogo, mLayTitle, mLayAttach;
	final int COIN_RECHARGE = 1;
	/**
	 * Write modes choose the send routine in the confirm handler; onCreate always ends with
	 * WRITE_EMAIL once an access key exists.
	 */
	static final int WRITE_MODE_TIMELINE	= 11;
	static final int WRITE_MODE_QUESTION	= 12;
	static final int WRITE_MODE_COMMENT		= 13;
	static final int WRITE_MODE_REPLY		= 14;
	static final int WRITE_MODE_ADMIN_MSG	= 15;
	static final int WRITE_EMAIL			= 16;
	private int mWriteMode = WRITE_MODE_TIMELINE;
	/**
	 * Used only to show how many characters remain; typing 12 characters shows 288.
	 */
	private final int MAX_BODY_LEN = 300;
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	private final int MODE_MAIN_MENU = 1;
	private final int MODE_FROM_CAMERA = 2;
	private final int MODE_FROM_GALLERY = 3;
	private final int MODE_FROM_THUMB_VIEW = 4;
	private Button mBtnMenu, mBtnConfirm;
	private TextView mTxtTitle, mTxtCount, mTxtPhotoCount;
	private EditText mEdtBody;
	/**
	 * Pixel size of each gallery thumbnail view, set once in onCreate and read by
	 * ImageAdapter.getView.
	 */
	private int mIVWidth, mIVHeight;
	/**
	 * Upload file paths; index i here and in mListThumb always refer to the same photo, so both
	 * must be added and removed together.
	 */
	private ArrayList<String> mListPhoto;
	private ArrayList<Bitmap> mListThumb;
	private Gallery mGalPhoto;
	private Activity mContext = null;
	private Thread mThread = null;
	/**
	 * Outcome of the latest send, reset before each request and set by whichever callback is
	 * registered.
	 */
	private boolean mRet = false;
	/**
	 * mID and mAccessKey come from the stored access key and go with every request.
	 */
	private String mID, mFID = null, mErrMsg, mNID, mRID, mLink, mAddress, mAccessKey;
	/**
	 * Sent by writeQuestion; they start at 0.0, so the null checks there pass unless something
	 * sets them to null.
	 */
	private Double mLatit = 0.0, mLongit = 0.0;
	private ArrayList<String> mTagList = new ArrayList<String>();
	/**
	 * Reused across requests and cleared at the start of each send routine.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private HashMap<String, String> mFileParam = new HashMap<String, String>();
	private WNHttpPost mHttpPost;
	/**
	 * Null whenever no progress dialog is showing; startProgressbar and stopProgressbar rely on
	 * this.
	 */
	private ProgressDialog mProgDlg = null;
	private SharedPreferences mPref = null;
	private boolean mIsMe = false;
	private String mFileName = null;
	/**
	 * Set before the camera starts when the output file is chosen here, so the camera result can
	 * find the photo.
	 */
	private Uri mPhotoUri = null;
	private File mFileAttach = null;
	private ImageView mImgPhoto;
	/**
	 * Starts from the "my_coins" extra and is replaced by the balance the server returns.
	 */
	private int mMyCoins = 0;
	/**
	 * mFid is the receiver's member id sent as "mem_id"; mFName fills the confirmation dialog
	 * after sending.
	 */
	private String mFid = null, mName = "", mFName = "";

	// 코인 상태조회 GET HTTP POST Callback
	WNHttpPost.OnLoadCompleted onReadCurrentCoinsType1Complete = new WNHttpPost.OnLoadCompleted() {
		// Starts at 0, so a failed request, a nonzero code or bad JSON all count as zero coins and
		// bring up the recharge dialog.
		@Override
		public void onResult(boolean bSuccess, String result) {
			int mCurrentCoins = 0;
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						mCurrentCoins = json.getInt("balance");
						mMyCoins = mCurrentCoins;
						Log.i("Error Msg", "[mCurrentCoins] =" + mCurrentCoins);
					} else {
						// The server's "msg" is URL-encoded; it is decoded here only for the log.
						Log.i("Error Msg", "[err.msg] =" + URLDecoder.decode(json.getString("msg")));
					}
				} catch (JSONException e) {
					WNUtility.log(e.getMessage());
				}
			}
			// Copied into a final local so the Runnable can capture it.
			final int mCoins = mCurrentCoins;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();

					// Example: a balance of 30 opens the dialog; a balance of 50 or more does
					// nothing beyond closing the progress dialog.
					if (mCoins < 50) {
						onCoinAlertDialog();
					}
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.email_write);
        mContext = this;
		mHttpPost = new WNHttpPost(this);

    	// Intent를 통해서 전달받은 값 처리
        Intent i = getIntent();
        // The balance arrives as a string extra; a missing or non-numeric value falls back to 0.
        if (i.hasExtra("my_coins")) {
        	try {
        		mMyCoins = Integer.parseInt(i.getStringExtra("my_coins"));
        	} catch (NumberFormatException e) {
        		mMyCoins = 0;
        	}
        }
        if (i.hasExtra("me")) {
        	mIsMe = i.getBooleanExtra("me", false);
        }
        if (i.hasExtra("fid")) {
        	mFid = i.getStringExtra("fid");
        }
        if (i.hasExtra("f_name")) {
        	mFName = i.getStringExtra("f_name");
        }

        mLayGallery = (LinearLayout)findViewById(R.id.gallery_layout);

        mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
        mLayLogo.setVisibility(View.GONE);
        mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        mTxtTitle = (TextView)findViewById(R.id.title);
        mTxtTitle.setText(getString(R.string.global_write));
        mBtnMenu = (Button)findViewById(R.id.btnMenu);
        mBtnMenu.setOnClickListener(onButtonClick);
        mBtnMenu.setVisibility(View.GONE);
        mBtnConfirm = (Button)findViewById(R.id.btnConfirm);
        mBtnConfirm.setText(getString(R.string.global_confirm));
        mBtnConfirm.setVisibility(View.GONE);
    	mBtnConfirm.setOnClickListener(onButtonClick);
        mEdtBody = (EditText)findViewById(R.id.edtWrite);
        // Keeps the confirm button hidden until the body has at least one non-space character and
        // updates the remaining-count label.
        mEdtBody.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty field hides the button without trimming; otherwise the trimmed text
				// decides, so "   " still keeps it hidden.
				if(s.length() < 1) {
					mBtnConfirm.setVisibility(View.GONE);
				} else {
			        String body = mEdtBody.getText().toString().trim();
					if (body.length() < 1) {
						mBtnConfirm.setVisibility(View.GONE);
					} else {
						mBtnConfirm.setVisibility(View.VISIBLE);
					}
				}
				// Counts the untrimmed length, so spaces use up the limit too.
				mTxtCount.setText(String.valueOf(MAX_BODY_LEN - s.length()));
			}
        });

        mIVWidth = WNUtility.PixelFromDP(mContext, 200);
        // Keeps a 428:240 aspect; if 200dp is 400 px, the height is 400*240/428 = 224 after
        // integer division.
        mIVHeight = mIVWidth * 240 / 428;
        mListPhoto = new ArrayList<String>();
        mListThumb = new ArrayList<Bitmap>();
        mAdapterImg = new ImageAdapter(mContext, mListThumb);
        mGalPhoto = (Gallery)findViewById(R.id.galPhoto);
        mGalPhoto.setAdapter(mAdapterImg);
        mGalPhoto.setOnItemClickListener(OnImageSelected);
        mTxtPhotoCount = (TextView)findViewById(R.id.txtPhotoCount);

		mLayAttach = (LinearLayout)findViewById(R.id.attach_layout);

		mImgPhoto = (ImageView)findViewById(R.id.imgCamera);
		mImgPhoto.setOnClickListener(onButtonClick);

        mTxtCount = (TextView)findViewById(R.id.txtCount);

        // The "update_*" flags that the callbacks write after a successful send go into this
        // preference file.
        mPref = getSharedPreferences("com.jalbelia.dailycouple", 0);
        String sKey = WNUtility.getAccessKey(this);
        // With no stored key the user is sent to Login and this screen closes before any request
        // is made.
        if(sKey==null) {
        	Intent login = new Intent(this, Login.class);
        	startActivity(login);
        	finish();
        } else {
	        // The key is expected as "id,key"; a string without a comma makes aUI[1] throw.
	        String [] aUI = sKey.split(",");
	        mID = aUI[0];
	        mAccessKey = aUI[1];

	        mWriteMode = WRITE_EMAIL;
	        mLayAttach.setVisibility(View.VISIBLE);
	        // Runs the balance check as soon as the screen opens, before the user can send.
	        readCurrentCoins();
        }
    }

	private void readCurrentCoins() {
		WNUtility.log("readSelectSpot()");
		// The listener must be set before connect because WNHttpPost holds one completion
		// listener, which later requests replace.
		mHttpPost.setOnLoadCompleteListener(onReadCurrentCoinsType1Complete);
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/user/coinbox/current", mPostParam);
	}

	protected void onCoinAlertDialog() {
		// The dialog cannot be dismissed by back. The button labelled cancel closes this screen.
		// The one labelled OK opens RechargeCoin, whose result comes back under MODE_MAIN_MENU.
		new AlertDialog.Builder(this)
		.setMessage(getText(R.string.jumpup_str_not_enough_coins)).setCancelable(false)
		.setPositiveButton(getText(R.string.global_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		})
		.setNegativeButton(getText(R.string.global_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// 코인 충전 화면 이동
				Intent i = new Intent(mContext, RechargeCoin.class);
				i.putExtra("name", mName);
				// On return only the "b_logout" extra is read; the balance is not fetched again
				// here.
				startActivityForResult(i, MODE_MAIN_MENU);
			}
		})
		.show();
	}

	@Override
	protected void onStop() {
		// Dismisses the progress dialog when the screen is no longer visible so it is not left
		// attached to a stopped activity.
		super.onStop();
		stopProgressbar();
	}

    private boolean writeTimeline(String url) {
		// Registers the file callback, resets the shared result and builds a multipart request
		// with the trimmed body and, if present, only the first photo under "photo".
		mHttpPost.setOnLoadFileCompleteListener(onWriteTimelineComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mFileParam.clear();

		// Both branches send the same contents and photo; they differ only in adding "mem_id" when
		// mIsMe is false and mFID is non-empty.
		if (mIsMe) {
			mPostParam.put("contents", mEdtBody.getText().toString().trim());

			int cnt = mListPhoto.size();
			if (cnt > 0) {
				mFileParam.put("photo", mListPhoto.get(0));
			}
		} else {
			if (mFID!= null && mFID.length() > 0) {
				mPostParam.put("mem_id", mFID);
			}
			mPostParam.put("contents", mEdtBody.getText().toString().trim());

			int cnt = mListPhoto.size();
			if (cnt > 0) {
				mFileParam.put("photo", mListPhoto.get(0));
			}
		}

		mHttpPost.sendFile(mID, mAccessKey, url, mPostParam, mFileParam, null);
		return mRet;
	}

	// 공통으로 사용되는 HTTP Post Callback
	WNHttpPost.OnLoadFileCompleted onWriteTimelineComplete = new WNHttpPost.OnLoadFileCompleted() {
		// On success it raises "update_timeline", plus "update_photo" when a photo was attached,
		// then closes. Bad JSON leaves mRet false and mErrMsg null, so the generic error text is
		// shown.
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			if(bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
					} else {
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

					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						SharedPreferences.Editor edit = mPref.edit();
						edit.putBoolean("update_timeline", true);
						if (mListPhoto.size() > 0) {
							edit.putBoolean("update_photo", true);
						}
						edit.commit();
						finish();
					}
				}
			});
		}
	};

    private boolean writeQuestion(String url) {
    	// Besides the body, it adds each optional field that is non-null. Tags go out as
    	// tag1..tagN and photos as pic1..picN, so two tags become "tag1" and "tag2".
    	mHttpPost.setOnLoadFileCompleteListener(onWriteQuestionComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mFileParam.clear();

		if (mLink != null) {
			mPostParam.put("link", mLink);
		}

		if (mAddress != null) {
			mPostParam.put("addr", mAddress);
		}

		if (mLatit != null) {
			mPostParam.put("latit", String.valueOf(mLatit));
		}
		if (mLongit != null) {
			mPostParam.put("longit", String.valueOf(mLongit));
		}
		mPostParam.put("contents", mEdtBody.getText().toString().trim());
		int tagCnt = mTagList.size();
		for (int i = 0; i < tagCnt; i++) {
			mPostParam.put("tag" + (i+1), mTagList.get(i));
		}

		int cnt = mListPhoto.size();
		for (int idx = 0; idx < cnt; idx++) {
			mFileParam.put("pic" + (idx+1), mListPhoto.get(idx));
		}

		mHttpPost.sendFile(mID, mAccessKey, url, mPostParam, mFileParam, null);
		return mRet;
    }

	// 공통으로 사용되는 HTTP Post Callback
	WNHttpPost.OnLoadFileCompleted onWriteQuestionComplete = new WNHttpPost.OnLoadFileCompleted() {
		// Same handling as the timeline callback, but a success raises "update_news_list" instead.
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			if(bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
					} else {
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

					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						SharedPreferences.Editor edit = mPref.edit();
						edit.putBoolean("update_news_list", true);
						edit.commit();
						finish();
					}
				}
			});
		}
	};

	public void startProgressbar() {
		// At most one dialog exists at a time. It is indeterminate and can be cancelled with back,
		// which interrupts mThread if it is alive and clears mProgDlg so a later call can show a
		// new one.
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true,
    			new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
    					if (mThread != null && mThread.isAlive())
    						mThread.interrupt();
    					mProgDlg = null;
    				}
    			}
    		);
		}
	}

	public void stopProgressbar() {
		// Safe to call repeatedly; a second call finds mProgDlg null and does nothing.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				// Blank bodies are ignored even though the button is normally hidden for them.
				// Otherwise the progress dialog appears before dispatching, and each callback
				// dismisses it.
				case R.id.btnConfirm:
			        String body = mEdtBody.getText().toString().trim();
					if(body==null || body.length() < 1) {
						break;
					}
					startProgressbar();
					switch(mWriteMode) {
					case WRITE_MODE_TIMELINE:
					case WRITE_MODE_ADMIN_MSG:
						writeTimeline("https://api.service.example/timeline/regist");
						break;
					case WRITE_MODE_QUESTION:
						writeQuestion("https://api.service.example/user/question/regist");
						break;
					case WRITE_MODE_COMMENT:
						writeComment();
						break;
					case WRITE_MODE_REPLY:
						writeReply();
						break;
					case WRITE_EMAIL:
				    	reqSentEmail();
						break;
					default:
						break;
					}
					// The keyboard is hidden after the request has been started, whichever mode
					// ran.
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEdtBody.getWindowToken(), 0);
				break;
				case R.id.btnMenu:
					Intent intent = new Intent(EmailWrite.this, MainMenu.class);
					startActivityForResult(intent, MODE_MAIN_MENU);
				break;
				// The camera image opens the photo source menu.
				case R.id.imgCamera:
					displayPhotoMenu();
				break;
			}
		}
	};

	private void reqSentEmail() {
		// Sends the trimmed body as "message" to the member in mFid, with the first attached photo
		// under "photo".
		WNUtility.log("reqSentEmail()");
		mHttpPost.setOnLoadFileCompleteListener(onSentEmailComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", mFid);
		mPostParam.put("message", mEdtBody.getText().toString().trim());
		if (mListPhoto.size() > 0) {
			mFileParam.put("photo", mListPhoto.get(0));
		}
		mHttpPost.sendFile(mID, mAccessKey, "https://api.service.example/user/p2email", mPostParam, mFileParam, null);
	}

    // 보내기 시작 HTTP POST Callback
  	WNHttpPost.OnLoadFileCompleted onSentEmailComplete = new WNHttpPost.OnLoadFileCompleted() {
  		// On success it shows a confirmation dialog naming the receiver instead of finishing at
  		// once; the screen closes when that dialog is acknowledged.
  		@Override
  		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
  			if(bSuccess) {
  				try {
  					JSONObject json = new JSONObject(result);
  					int nCode = json.getInt("code");
  					if (nCode == 0) {
  						mRet = true;
  					} else {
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

  					if (mRet == false) {
  						if (mErrMsg == null) {
  							mErrMsg = getString(R.string.global_occur_error);
  						}
  						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
  					} else {
  						onEmailSentAlertDialog(mFName);
  					}
  				}
  			});
  		}
  	};

  	protected void onEmailSentAlertDialog(String fName) {
  		// The name is inserted into the format string resource; the dialog cannot be cancelled, so
  		// OK is the only way out and it finishes the screen.
  		String str = String.format(getString(R.string.jumpup_str_sent_popup), String.format("%s", fName));
		new AlertDialog.Builder(this)
		.setMessage(str).setCancelable(false)
		.setNegativeButton(getText(R.string.global_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
                finish();
			}
		})
		.show();
  	}

	private void writeComment() {
		// Comments and replies go to the same endpoint through the plain connect call with no
		// files. They differ only in keying the target as "news_id" or "reply_id".
		mHttpPost.setOnLoadCompleteListener(onCommonDoingComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("news_id", String.valueOf(mNID));
		String body = mEdtBody.getText().toString().trim();
		mPostParam.put("contents", body);
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/reply/regist", mPostParam);
	}

	private void writeReply() {
		mHttpPost.setOnLoadCompleteListener(onCommonDoingComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("reply_id", String.valueOf(mRID));
		String body = mEdtBody.getText().toString().trim();
		mPostParam.put("contents", body);
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/reply/regist", mPostParam);
	}

	// 공통작업에 대한 HTTP POST Callback
	WNHttpPost.OnLoadCompleted onCommonDoingComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
					} else {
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

					if (mRet == false) {
						if (mErrMsg == null) {
							Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_LONG).show();
						}
					} else {
						String msg = getString(R.string.global_complete);
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						SharedPreferences.Editor edit = mPref.edit();
						edit.putBoolean("update_news", true);
						edit.commit();
						finish();
					}
				}
			});
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			String sFile;
			switch(requestCode) {
				case MODE_MAIN_MENU:
					boolean bLogout = data.getBooleanExtra("b_logout", false);
					if(bLogout) {
						Intent intent = new Intent(mContext, Login.class);
						startActivity(intent);
						finish();
					}
					break;
				case MODE_FROM_CAMERA: {
					// When isCameraCompatible is false the camera returns a bitmap in the "data"
					// extra, which is saved to the media store to get a URI. Otherwise mPhotoUri
					// was already chosen when the camera started.
					if(WNUtility.isCameraCompatible() == false) {
						Bitmap bm=(Bitmap) data.getExtras().get("data");
						String sImg = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null);
						mPhotoUri = sImg == null ? null : Uri.parse(sImg);
					}
					if(mPhotoUri==null) {
						Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
						return;
					}
					String path = WNUtility.getRealImagePathFromURI(this, mPhotoUri);
					if(path==null) {
						mFileAttach = null;
						mPhotoUri = null;
						return;
					}
					// changePicSize returns the file that is uploaded, so its path, not the
					// original, goes into mListPhoto.
					mFileAttach = WNUtility.changePicSize(path, null);

					if(mFileAttach==null) {
						Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_LONG).show();
						return;
					}

				    mListPhoto.add(mFileAttach.getAbsolutePath());
			        BitmapFactory.Options option = new BitmapFactory.Options();
		            // Decoding with inSampleSize 4 reads a quarter of the width and height, 1/16
		            // of the pixels, before resizing to the thumbnail size.
		            option.inSampleSize = 4;
		            Bitmap bmp = BitmapFactory.decodeFile(mFileAttach.getAbsolutePath(), option);
			        bmp = WNUtility.resizeBitmapImage(bmp, 100);
			        mListThumb.add(bmp);
			        mAdapterImg.notifyDataSetChanged();
			        mLayGallery.setVisibility(View.VISIBLE);
			        mImgPhoto.setBackgroundResource(R.drawable.write_comera_over);
					// The label shows count over the one-photo limit, for example "1/1".
					mTxtPhotoCount.setText(new StringBuilder().append(mGalPhoto.getCount()).append("/").append(1).toString());
					selectGallery();
					break;
				}
				case MODE_FROM_GALLERY:
					// Here the original file path is stored, while the camera branch stores the
					// resized file's path; changePicSize only acts as a validity check.
					mPhotoUri = data.getData();
					sFile = WNUtility.getRealImagePathFromURI(this, mPhotoUri);
					if(sFile==null) {
						Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
						return;
					}
			        mFileAttach = WNUtility.changePicSize(sFile, null);

					if(mFileAttach != null) {
						mListPhoto.add(sFile);
						// The micro thumbnail is looked up by the numeric id at the end of the
						// content URI.
						Bitmap bmp =  MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), ContentUris.parseId(mPhotoUri),MediaStore.Images.Thumbnails.MICRO_KIND, null);
				        mListThumb.add(bmp);
				        mAdapterImg.notifyDataSetChanged();
						mLayGallery.setVisibility(View.VISIBLE);
				        mImgPhoto.setBackgroundResource(R.drawable.write_comera_over);
						mTxtPhotoCount.setText(new StringBuilder().append(mGalPhoto.getCount()).append("/").append(1).toString());
						selectGallery();
			        }
					break;

				case MODE_FROM_THUMB_VIEW:
					// The picker returns "cnt" and URIs as photo0..photo(cnt-1). Example: one
					// photo already attached and cnt 1 gives 2 > 1, so nothing is added and the
					// limit toast appears.
					int cnt = data.getIntExtra("cnt", 0);
					if (cnt > 0) {
						if ((mGalPhoto.getCount() + cnt) > 1) {
							String msg = String.format(getString(R.string.err_cant_select_anymore), Integer.valueOf(1));
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
						} else {
							for (int idx = 0; idx < cnt; idx++) {
								Uri uri = Uri.parse(data.getStringExtra("photo"+idx));
								if (uri != null) {
									// Content URIs are resolved to a file path, file URIs give
									// their path, and any other value is used as is.
									String sSrc = "content".equals(uri.getScheme()) ? WNUtility.getRealImagePathFromURI(this, uri) : ("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
									File fPic = sSrc == null ? null : WNUtility.changePicSize(sSrc, null);
									if (fPic == null) {
										Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
										// An unreadable image is skipped and the remaining ones
										// are still processed.
										continue;
									}
									sFile = fPic.getAbsolutePath();
									mListPhoto.add(sFile);
							        BitmapFactory.Options option = new BitmapFactory.Options();
						            option.inSampleSize = 4;
						            Bitmap bmp = BitmapFactory.decodeFile(sFile, option);
							        bmp = WNUtility.resizeBitmapImage(bmp, 100);
							        mListThumb.add(bmp);
							        mAdapterImg.notifyDataSetChanged();
							        mLayGallery.setVisibility(View.VISIBLE);
							        mImgPhoto.setBackgroundResource(R.drawable.write_comera_over);
									mTxtPhotoCount.setText(new StringBuilder().append(mGalPhoto.getCount()).append("/").append(1).toString());
									selectGallery();
								}
							}
						}
					}
					break;
		    }
		}
	}


	/**
	 * Handles the photo source menu. Item 0 starts the camera and item 1 opens CommonThumbView,
	 * and both first require mounted external storage.
	 */
	private class SelectMenuListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int item) {
			switch(item){
			case 0:
				String state = Environment.getExternalStorageState();
				if (!Environment.MEDIA_MOUNTED.equals(state)) {
					Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
					break;
				}

				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		        // Either the media store URI is passed as output, with the photo picked up later
		        // from the returned bitmap, or a file in WNUtility.FOOKUP_DIR is named here and
		        // remembered in mPhotoUri.
		        if(WNUtility.isCameraCompatible() == false) {
		        	i.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
		        } else {
			        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			        // The name comes from the current time to the second, so two captures within
			        // the same second share a file name.
			        mFileName = dateFormat.format(new Date(System.currentTimeMillis()));
			        mPhotoUri = Uri.fromFile(new File(WNUtility.FOOKUP_DIR, mFileName+".jpg"));
			        i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
		        }

		        startActivityForResult(i, MODE_FROM_CAMERA);
				break;
			case 1:
				state = Environment.getExternalStorageState();
				if (!Environment.MEDIA_MOUNTED.equals(state)) {
					Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
					break;
				}

				i = new Intent(mContext, CommonThumbView.class);
				// Passes the current count so the picker knows how many photos are already
				// attached.
				i.putExtra("photo_cnt", mGalPhoto.getCount());
 				startActivityForResult(i, MODE_FROM_THUMB_VIEW);
				break;
			default:
				break;
			}
          // The menu is dismissed for every item, including the storage-missing cases.
          dialog.dismiss();
       }
	}

	private void displayPhotoMenu() {
		// The order of these entries must match cases 0 and 1 in SelectMenuListener.
		String[] dialog_list = {
				getString(R.string.write_photo_from_camera),
				getString(R.string.write_photo_from_album)
		};
	    AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
	    dialog.setItems(dialog_list, new SelectMenuListener());
	    dialog.show();
	}

	private void selectGallery() {
	    // Picks the selected item by count: none for 0, index 0 for 1, index 1 for 2 or 3, index 2
	    // for 4 or more.
	    int cnt = mGalPhoto.getCount();
        if(cnt<1) {
        }
        else if(cnt>3)
		    mGalPhoto.setSelection(2);
        else if(cnt>1)
		    mGalPhoto.setSelection(1);
        else
		    mGalPhoto.setSelection(0);
	}

    // 이미지 선택시 이미지 삭제할지 여부 Dialog 함수
 	private void showDeleteConfirm(String str, final int nPos, final boolean bExit) {
 		// Asks whether to remove the tapped photo. OK removes it and refreshes the gallery and
 		// label, and both buttons close the screen when bExit is true.
 		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
 		dlg.setTitle(getString(R.string.global_notify));
 		dlg.setMessage(str);
 		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int which) {
 				dialog.dismiss();
 				// Removes the same index from both lists so paths and thumbnails stay paired.
 				mListPhoto.remove(nPos);
 				mListThumb.remove(nPos);
 				mAdapterImg.notifyDataSetChanged();
 				// With no photos left the gallery is hidden and the camera icon returns to its
 				// plain image.
 				if(mGalPhoto.getCount()<1) {
 			        mLayGallery.setVisibility(View.GONE);
 			        mImgPhoto.setBackgroundResource(R.drawable.write_comera);
 				}
 				else {
 			        mLayGallery.setVisibility(View.VISIBLE);
 			        mImgPhoto.setBackgroundResource(R.drawable.write_comera_over);
 				}
				mTxtPhotoCount.setText(new StringBuilder().append(mGalPhoto.getCount()).append("/").append(1).toString());
 		        selectGallery();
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
 	 * Tapping a thumbnail offers to delete it and keeps the screen open.
 	 */
 	public AdapterView.OnItemClickListener OnImageSelected = new AdapterView.OnItemClickListener() {
 		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
 			showDeleteConfirm(getString(R.string.global_delete_question), pos, false);
 	    }
 	};

 	/**
 	 * Adapts the thumbnail bitmaps for the Gallery; its mListPhoto field is the activity's
 	 * mListThumb list, not the path list.
 	 */
 	public class ImageAdapter extends BaseAdapter {
 		private Context mContext;
 		private ArrayList<Bitmap> mListPhoto;

 		public ImageAdapter(Context c, ArrayList<Bitmap> listPhoto) {
 			mContext = c;
 			mListPhoto = listPhoto;
 		}

 		public int getCount() {
 			return mListPhoto.size();
 		}

 		/**
 		 * Returns the bitmap at pos, not a file path.
 		 */
 		public Bitmap getPhotoPath(int pos) {
 			return mListPhoto.get(pos);
 		}
 		
 		public Object getItem(int position) {
 			return mListPhoto.get(position);
 		}

 		public long getItemId(int position) {
 			return position;
 		}

 		public View getView(int pos, View convertView, ViewGroup parent) {
 			// Recycles convertView when given. New views get the fixed size from mIVWidth and
 			// mIVHeight and center-crop the bitmap to fill it.
 			ImageView imgView;
 			if (convertView == null) {
 				imgView = new ImageView(mContext);
 				imgView.setMaxWidth(mIVWidth);
 				imgView.setMaxHeight(mIVHeight);
 				imgView.setLayoutParams(new Gallery.LayoutParams(mIVWidth, mIVHeight));
 				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
 			}
			else
 				imgView = (ImageView) convertView;
 			imgView.setImageBitmap(mListPhoto.get(pos));
 			return imgView;
 		}
 	}
}
