/*
 * Composes and submits a user post: a timeline entry, an admin message, a question, a comment on a
 * news item or a reply to a reply, chosen from the launching intent's "mode" extra in onCreate.
 * The body editor enables the confirm button, which picks a writer method by mWriteMode. Each
 * writer fills the shared mPostParam and mFileParam maps and hands them to WNHttpPost. Its
 * completion listener decodes a JSON "code", closes the progress dialog on the UI thread, and on
 * success sets a SharedPreferences refresh flag and finishes. Photo, map and link attachments
 * arrive from child activities or dialogs and are held in fields until submission; photos are
 * tracked in two index-aligned lists that feed a Gallery.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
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

public class CommonWrite extends Activity {
	private Button mBtnMenu, mBtnConfirm;
	private TextView mTxtTitle, mTxtCount;
	private EditText mEdtBody;
	private ImageView mImgMap, mImgLink, mImgPhoto;
	private TextView mTxtLink, mTxtAddress;
	private Button mBtnMapCancel, mBtnLinkCancel;
	private LinearLayout mLayLogo, mLayTitle, mLayMap, mLayLink, mLayGallery, mLayAttach;
	private Gallery mGalPhoto;
	private TextView mTxtPhotoCount;	
	/**
	 * Adapter over mListThumb. It holds that same list object, so adding or removing a thumbnail
	 * and calling notifyDataSetChanged is enough to update the Gallery.
	 */
	private ImageAdapter mAdapterImg;
	/**
	 * Gallery cell size in pixels, set once in onCreate from a 200 dp width.
	 */
	private int mIVWidth, mIVHeight;
	/**
	 * mListPhoto holds the file paths to upload and mListThumb the matching preview bitmaps. Both
	 * are appended and removed at the same index, so position n in the Gallery is photo n.
	 */
	private ArrayList<String> mListPhoto;
	private ArrayList<Bitmap> mListThumb;	

	/**
	 * Values of mWriteMode. ADMIN_MSG shares the timeline writer and endpoint, while COMMENT and
	 * REPLY share one endpoint and differ only in the id parameter they send.
	 */
	static final int WRITE_MODE_TIMELINE = 11;
	static final int WRITE_MODE_QUESTION = 12;
	static final int WRITE_MODE_COMMENT = 13; 
	static final int WRITE_MODE_REPLY = 14;
	static final int WRITE_MODE_ADMIN_MSG = 15;
	private int mWriteMode = WRITE_MODE_TIMELINE;
	/**
	 * Used only for the remaining-character counter; the body is counted raw, and trimming applies
	 * only when sending.
	 */
	private final int MAX_BODY_LEN = 300;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private final int MODE_MAIN_MENU = 1;
	private final int MODE_FROM_CAMERA = 2;
	private final int MODE_FROM_GALLERY = 3;
	private final int MODE_FROM_THUMB_VIEW = 4;
	private final int MODE_CALL_MAP = 5;
	private final int MODE_CALL_LINK = 6;
	private final int MODE_INPUT_TAG = 7;
	private final int MODE_SELECT_MEMBER = 8;

	private final int MEMBER_TYPE_NONE = 99;
	private final int MEMBER_TYPE_ALL = 31;
	private final int MEMBER_TYPE_GROUP = 32;
	private final int MEMBER_TYPE_MEMBER = 33;	
	private int mMemberType = MEMBER_TYPE_NONE;
	
	private Activity mContext = null;
	private Thread mThread = null;
	/**
	 * Result of the latest request, written by a load-complete callback and read by the UI-thread
	 * runnable it posts. Each writer resets it to false, and mErrMsg to null, before sending.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	private String mFID = null;
	private String mAccessKey = null;
	/**
	 * 0.0 means no location chosen: the map cancel button and the map result both reset these to
	 * 0.0, and writeTimeline skips any coordinate equal to zero.
	 */
	private Double mLatit = 0.0;
	private Double mLongit = 0.0;
	private String mAddress = null;
	private String mLink = null;
	private ArrayList<String> mTagList = new ArrayList<String>();
	private int mTagCnt = 0;
	private View mHeader = null;
	private View mFooter = null;
	/**
	 * One WNHttpPost serves every request. Each writer sets its own listener right before sending,
	 * so the most recent writer decides which completion handler runs.
	 */
	private WNHttpPost mHttpPost;
	/**
	 * Reused for every request and cleared at the start of each writer, so a send never carries
	 * parameters left over from an earlier one.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private HashMap<String, String> mFileParam = new HashMap<String, String>();
	private ProgressDialog mProgDlg = null;
	private String mSelectedPostId = null;
	private int mSelectedPostIdx = -1;	
	private SharedPreferences mPref = null;
	private int mCurrentPage = 0;
	private String mID;
	private boolean mIsMe = false;

	private String mFileName = null;
	/**
	 * Set before launching the camera with an output file, or after inserting a returned bitmap
	 * into MediaStore; onActivityResult reads it to find the captured image.
	 */
	private Uri mPhotoUri = null;
	private String mFullImgPath = null; 
	/**
	 * Resized copy produced by WNUtility.changePicSize for the latest picked or captured photo.
	 */
	private File mFileAttach = null;	

	private String mNID;
	private String mRID;
	private String mReceiver = null;
	private String mMemberString = "";
	
    /**
     * Wires every view, then reads the stored access key; without one it opens Login and finishes
     * before any mode is parsed. The "me" extra decides whether attachments are offered for
     * timeline posts. Question and admin modes always show attachments; comment and reply modes
     * always hide them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.common_write);
		
		mContext = this;
		mHttpPost = new WNHttpPost(this);
		
		Intent i = getIntent();
		// "me" defaults to false when absent, which keeps attachments hidden for ordinary timeline
		// writes.
		if (i.hasExtra("me")) {
			mIsMe = i.getBooleanExtra("me", false);
		}		
		
		mLayGallery = (LinearLayout) findViewById(R.id.gallery_layout);
		mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(View.GONE);
		
		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(getString(R.string.global_write));
		
		mBtnMenu = (Button) findViewById(R.id.btnMenu);
		mBtnMenu.setOnClickListener(onButtonClick);
		mBtnMenu.setVisibility(View.GONE);
		
		mBtnConfirm = (Button) findViewById(R.id.btnConfirm);
		mBtnConfirm.setText(getString(R.string.global_confirm));
		// Confirm starts hidden because the body is empty; the text watcher below shows it once
		// there is non-blank text.
		mBtnConfirm.setVisibility(View.GONE);
		mBtnConfirm.setOnClickListener(onButtonClick);
		
		mEdtBody = (EditText) findViewById(R.id.edtWrite);
		mEdtBody.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Confirm is shown only when the trimmed text is non-empty, so a body made only of
				// spaces or newlines keeps it hidden.
				if (s.length() < 1) {
					mBtnConfirm.setVisibility(View.GONE);
					
				} else {
					String body = mEdtBody.getText().toString().trim();
					if (body.length() < 1) {
						mBtnConfirm.setVisibility(View.GONE);
						
					} else {
						mBtnConfirm.setVisibility(View.VISIBLE);
					}
				}
				// The counter uses the untrimmed length: 12 typed characters show 300 - 12 = 288.
				mTxtCount.setText(String.valueOf(MAX_BODY_LEN - s.length()));
			}     	
        });
		
		mLayMap = (LinearLayout) findViewById(R.id.map_layout);
		mTxtAddress = (TextView) findViewById(R.id.txtAddress);
		mTxtAddress.setOnClickListener(onButtonClick);
		mBtnMapCancel = (Button) findViewById(R.id.btnMapCancel);
		mBtnMapCancel.setOnClickListener(onButtonClick);
		
		mLayLink = (LinearLayout) findViewById(R.id.link_layout);
		mTxtLink = (TextView) findViewById(R.id.txtLink);
		mTxtLink.setOnClickListener(onButtonClick);		
		mBtnLinkCancel = (Button) findViewById(R.id.btnLinkCancel);
		mBtnLinkCancel.setOnClickListener(onButtonClick);
		
		mIVWidth = WNUtility.PixelFromDP(mContext, 200);
		// Gallery cells keep a 428:240 aspect. For a 300 px width the height is 300 * 240 / 428 =
		// 168 after integer division.
		mIVHeight = (mIVWidth * 240 / 428);		
		mListPhoto = new ArrayList<String>();
		mListThumb = new ArrayList<Bitmap>();
		mAdapterImg = new ImageAdapter(mContext, mListThumb);
		mGalPhoto = (Gallery) findViewById(R.id.galPhoto);
		mGalPhoto.setAdapter(mAdapterImg);
		mGalPhoto.setOnItemClickListener(OnImageSelected);
		mTxtPhotoCount = (TextView) findViewById(R.id.txtPhotoCount);
		
		// Initial attachment visibility comes from "me"; the mode branches below may override it.
		mLayAttach = (LinearLayout) findViewById(R.id.attach_layout);
		if (mIsMe) {
			mLayAttach.setVisibility(View.VISIBLE);
		} else {
			mLayAttach.setVisibility(View.GONE);
		}
		
		mImgPhoto = (ImageView) findViewById(R.id.imgCamera);
		mImgPhoto.setOnClickListener(onButtonClick);
		mImgMap = (ImageView) findViewById(R.id.imgMap);
		mImgMap.setOnClickListener(onButtonClick);
		mImgLink = (ImageView) findViewById(R.id.imgLink);
		mImgLink.setOnClickListener(onButtonClick);
		
		mTxtCount = (TextView) findViewById(R.id.txtCount);

		mPref = getSharedPreferences("com.jalbelia.dailycouple", 0);
		String sKey = WNUtility.getAccessKey(this);
		// Without a stored key the user must log in first. finish() ends this screen, so the mode
		// parsing in the else branch never runs.
		if (sKey == null) {
			Intent login = new Intent(this, Login.class);
			startActivity(login);
			finish();
		} else {
			// The stored value has the form "id,key": index 0 is the user id and index 1 the
			// access key, and both are sent with every request.
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			
			// An unknown mode string falls to the timeline branch, which behaves the same as
			// having no "mode" extra at all.
			if (i.hasExtra("mode")) {
				String mode = i.getStringExtra("mode");
				if (mode.equals("question")) {
					mWriteMode = WRITE_MODE_QUESTION;
					mLayAttach.setVisibility(View.VISIBLE);
					
				} else if (mode.equals("comment")) {
					// Comments target a news item by "nid" and never take attachments.
					mWriteMode = WRITE_MODE_COMMENT;
					mNID = i.getStringExtra("nid");
					mLayAttach.setVisibility(View.GONE);
					
				} else if (mode.equals("reply")) {
					// Replies target an existing reply by "rid" and also hide attachments.
					mWriteMode = WRITE_MODE_REPLY;
					mRID = i.getStringExtra("rid");
					mLayAttach.setVisibility(View.GONE);

				} else if (mode.equals("admin_message")) {
					// Admin messages always show attachments and may name a receiver.
					mWriteMode = WRITE_MODE_ADMIN_MSG;
					mLayAttach.setVisibility(View.VISIBLE);
					if (i.hasExtra("receiver")) {
						mReceiver = i.getStringExtra("receiver");
					}					
				} else {
					mWriteMode = WRITE_MODE_TIMELINE;
					if (i.hasExtra("fid")) {
						mFID = i.getStringExtra("fid");
					}
					if (mIsMe) {
						mLayAttach.setVisibility(View.VISIBLE);
					} else {
						mLayAttach.setVisibility(View.GONE);
					}
					if (i.hasExtra("receiver")) {
						mReceiver = i.getStringExtra("receiver");
					}
				}
			} else {
				mWriteMode = WRITE_MODE_TIMELINE;
				if (i.hasExtra("fid")) {
					mFID = i.getStringExtra("fid");
				}
				if (mIsMe) {
					mLayAttach.setVisibility(View.VISIBLE);
				} else {
					mLayAttach.setVisibility(View.GONE);
				}
				if (i.hasExtra("receiver")) {
					mReceiver = i.getStringExtra("receiver");
				}
			}
		}
	}
    
	/**
	 * Dismisses any progress dialog when the screen stops. A callback that later calls
	 * stopProgressbar finds mProgDlg null and does nothing.
	 */
	@Override
	protected void onStop() {
	    super.onStop();
	    stopProgressbar();    
	}
	
	/**
	 * One click handler is shared by every button, image and text view registered in onCreate, and
	 * dispatches on the view id.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnMenu:
				{
					Intent intent = new Intent(CommonWrite.this, MainMenu.class);
					startActivityForResult(intent, MODE_MAIN_MENU);
				}
				break;
			case R.id.btnConfirm:
				{
					// Confirm is normally hidden for a blank body, but the body is checked again
					// here, and a blank one does nothing.
					String body = mEdtBody.getText().toString().trim();
					if (body.length() < 1) {
						
					} else {
						// The progress dialog is shown before the request starts. It is closed by
						// whichever completion listener the chosen writer registered.
						startProgressbar();
						
						// Timeline posts and admin messages both go through writeTimeline; inside
						// it, the mode decides which fields are sent.
						switch (mWriteMode) {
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
						}
					
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mEdtBody.getWindowToken(), 0);						
					}
				}
				break;
			case R.id.imgCamera:
				displayPhotoMenu();
				break;
			case R.id.imgMap:
			case R.id.txtAddress:
				{
					// The map screen opens only with a network connection, and the current address
					// and coordinates are passed along to it.
					if (!WNUtility.isConnected(mContext)) {
						Toast.makeText(getApplicationContext(), getString(R.string.err_internet_no_connection), Toast.LENGTH_SHORT).show();

					} else {
						Intent intent = new Intent(mContext, Map.class);
						intent.putExtra("address", mAddress);
						intent.putExtra("latitude", mLatit);
						intent.putExtra("longitude", mLongit);
						startActivityForResult(intent, MODE_CALL_MAP);		
					}
				}
				break;
			case R.id.btnMapCancel:
				// Clearing resets the coordinates to 0.0, the value writeTimeline treats as no
				// location, and restores the plain map icon.
				mAddress = null;
				mLatit = 0.0;
				mLongit = 0.0;
				mImgMap.setBackgroundResource(R.drawable.write_map);
				mTxtAddress.setText("");
				mLayMap.setVisibility(View.GONE);
				break;
			case R.id.imgLink:
			case R.id.txtLink:
				// Link entry uses an in-place dialog rather than a child activity; false keeps the
				// screen open after the dialog closes.
				inputLink(false);
				break;
			case R.id.btnLinkCancel:
				mLink = null;
				mImgLink.setBackgroundResource(R.drawable.write_link);
				mTxtLink.setText("");
				mLayLink.setVisibility(View.GONE);
				break;
			}		
		}
	};
	
	/**
	 * Shows at most one progress dialog; a second call while one is showing does nothing. The
	 * dialog is cancelable. Cancelling it interrupts mThread when that thread is alive, and clears
	 * mProgDlg so the next call can show a new dialog.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mThread != null && mThread.isAlive()) {
								mThread.interrupt();
							}
							mProgDlg = null;
						}
					});
		}
	}

	/**
	 * Dismisses and forgets the dialog; calling it again when no dialog is shown does nothing.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	/**
	 * Posts the trimmed body as a comment on the news item mNID. It uses the same endpoint as
	 * writeReply, which sends "reply_id" instead of "news_id".
	 */
	private void writeComment() {
		// The listener must be set before connect, so that the result reaches
		// onCommonDoingComplete.
		mHttpPost.setOnLoadCompleteListener(onCommonDoingComplete);

		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("news_id", String.valueOf(mNID));
		String body = mEdtBody.getText().toString().trim();
		mPostParam.put("contents", body);
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/reply/regist", mPostParam);
	}
	
	/**
	 * Same request as writeComment, keyed by "reply_id" with mRID.
	 */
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
	
	/**
	 * Shared completion handler for comments and replies. A JSON body with code 0 is success; any
	 * other code takes the URL-decoded "msg" as the error. A body that is not valid JSON is only
	 * logged, leaving mRet false and mErrMsg null, so the generic error toast appears. A transport
	 * failure uses the raw result string as the message.
	 */
	WNHttpPost.OnLoadCompleted onCommonDoingComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0)	{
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
			
			// UI work is posted with runOnUiThread, so the toast, the dialog dismissal and finish
			// all run on the UI thread, whichever thread delivers the result.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null) {
							Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_LONG).show();									
						} else {
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_LONG).show();								
						}

					} else {
						String msg = getString(R.string.global_complete);
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						
						// On success the "update_news" flag is committed before finish(), so it is
						// stored by the time this screen closes.
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("update_news", true);
						editor.commit();
						
						finish();
					}
				}
			});
		}
	};
	
	/**
	 * Sends a timeline post as multipart through sendFile. On the user's own timeline ("me") or in
	 * admin mode, it adds the link, the address, non-zero coordinates and the first photo under
	 * "photo". Otherwise it sends only the body, plus the target "mem_id" from mFID when that is
	 * non-empty. A receiver is added in both cases. The outcome is reported through
	 * onWriteTimelineComplete rather than the return value.
	 */
	private boolean writeTimeline(String url) {
		mHttpPost.setOnLoadFileCompleteListener(onWriteTimelineComplete);

		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mFileParam.clear();
		
		if (mIsMe || mWriteMode == WRITE_MODE_ADMIN_MSG) {
			if (mLink != null) {
				mPostParam.put("link", mLink); 
			}
			if (mAddress != null)
			{
				mPostParam.put("address", mAddress);
			}
			// A coordinate of exactly 0 counts as unset: latitude 0.0 with longitude 127.0 sends
			// only "longit".
			if (mLatit != null && mLatit != 0) {
				mPostParam.put("latit", String.valueOf(mLatit));
			}
			if (mLongit != null && mLongit != 0) {
				mPostParam.put("longit", String.valueOf(mLongit));
			}
			mPostParam.put("contents", mEdtBody.getText().toString().trim());
			
			int cnt = mListPhoto.size();
			if (cnt > 0) {
				// Only the first path is uploaded, even if the list holds more.
				mFileParam.put("photo", mListPhoto.get(0));
			}			
		} else {
			if (mFID != null && mFID.length() > 0) {
				mPostParam.put("mem_id", mFID );
			}			
			mPostParam.put("contents", mEdtBody.getText().toString().trim());			
		}
		if (mReceiver != null) {
			mPostParam.put("receiver", mReceiver);
		}
		
		mHttpPost.sendFile(mID, mAccessKey, url, mPostParam, mFileParam, null);
		
		return mRet;
	}
	
	/**
	 * Same JSON handling as onCommonDoingComplete, but on success it sets "update_timeline", plus
	 * "update_photo" when mListPhoto is non-empty. Failure toasts are short.
	 */
	WNHttpPost.OnLoadFileCompleted onWriteTimelineComplete = new WNHttpPost.OnLoadFileCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					
					if (nCode == 0)	{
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
					
					if (!mRet) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}

						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();

					} else {
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("update_timeline", true);
						// One attached photo sets both flags; a text-only post sets only
						// "update_timeline".
						if (mListPhoto.size() > 0) {
							editor.putBoolean("update_photo", true);
						}
						editor.commit();
						
						finish();
					}
				}
			});
		}
	};
	
	/**
	 * Unlike writeTimeline, this always sends attachments whatever the value of "me", and it uses
	 * the key "addr" for the address. Both coordinates are sent whenever they are non-null, so a
	 * cleared location goes out as 0.0. Tags and photos are numbered from 1: two photos become
	 * "pic1" and "pic2", and the first tag becomes "tag1".
	 */
	private boolean writeQuestion(String url) {
		mHttpPost.setOnLoadFileCompleteListener(onWriteQuestionComplete);

		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mFileParam.clear();
		
		if (mLink != null) {
			mPostParam.put("link", mLink); 
		}
		if (mAddress != null)
		{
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
		for (int i = 0 ; i < tagCnt ; i ++) {
			mPostParam.put("tag" + (i + 1), mTagList.get(i));
		}		
		
		int cnt = mListPhoto.size();
		for (int idx = 0 ; idx < cnt ; idx ++) {
			mFileParam.put("pic" + (idx + 1), mListPhoto.get(idx));
		}
		
		mHttpPost.sendFile(mID, mAccessKey, url, mPostParam, mFileParam, null);
		
		return mRet;
	}
	
	/**
	 * On success it commits "update_news_list" and finishes; a failure shows the server message or
	 * the generic error.
	 */
	WNHttpPost.OnLoadFileCompleted onWriteQuestionComplete = new WNHttpPost.OnLoadFileCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					
					if (nCode == 0)	{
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
					
					if (!mRet) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						
					} else {
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("update_news_list", true);
						editor.commit();
						
						finish();
					}
				}
			});
		}
	};
	
	/**
	 * Text acted on by the copy and share menu below. It starts empty, and onPostMenuClick uses
	 * whatever it holds at the time.
	 */
	private String mPostContent = "";
	/**
	 * The items are copy, share and cancel, in that order; their indexes 0, 1 and 2 are what
	 * onPostMenuClick switches on.
	 */
	private void displayPostMenu() {
		String[] dialog_follow = { getString(R.string.global_copy),
				getString(R.string.global_send_to_another_app),
				getString(R.string.global_cancel)
				};
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
        dialog.setItems(dialog_follow, onPostMenuClick);
        dialog.show();		
	}
	
	private DialogInterface.OnClickListener onPostMenuClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cancel (index 2) matches no case, so it only dismisses the dialog.
			switch (which) {
			case 0:
				{
			    	// This is the android.text ClipboardManager, whose setText replaces the
			    	// clipboard with plain text.
			    	ClipboardManager cboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			    	cboard.setText(mPostContent);
			    	Toast.makeText(getApplicationContext(), getString(R.string.global_clipboard_copy_done), Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				{
			    	// Shares the text through a chooser, using a plain-text ACTION_SEND.
			    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			    	intent.setType("text/plain");
			    	intent.putExtra(android.content.Intent.EXTRA_TEXT, mPostContent);
			    	startActivity(Intent.createChooser(intent, getString(R.string.global_share)));
				}
				break;			
			}
			dialog.dismiss();
		}
	};
	
	/**
	 * Routes results from the menu, camera, album picker, map and link screens by request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		// Because RESULT_OK differs from RESULT_CANCELED, this condition reduces to resultCode ==
		// RESULT_OK. Any other result, including a cancel, is ignored for every request code.
		if ((requestCode == MODE_MAIN_MENU || resultCode != RESULT_CANCELED) && resultCode == RESULT_OK) {	
			switch (requestCode) {
			case MODE_MAIN_MENU:
				{
					// Logging out from the main menu sends the user to Login and closes this
					// screen.
					boolean bLogout = data.getBooleanExtra("b_logout", false);
					if (bLogout) {
						Intent intent = new Intent(mContext, Login.class);
						startActivity(intent);
						finish();
					} 
				}
				break;
			case MODE_FROM_CAMERA:
				{
					// In this case the returned bitmap is stored into MediaStore to turn it into a
					// URI. When the camera is compatible, mPhotoUri already names the output file
					// chosen in displayPhotoMenu.
					if (!WNUtility.isCameraCompatible()) {
						// Bundle에서 data는 또 Bitmap object를 통해 전달
						Bitmap bm = (Bitmap) data.getExtras().get("data");
						String sImg = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null);
						mPhotoUri = Uri.parse(sImg);
					}
					if (mPhotoUri == null) {
						Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					} else {
						// A URI that does not resolve to a file path clears both the URI and the
						// attachment, and shows nothing.
						String path = WNUtility.getRealImagePathFromURI(this, mPhotoUri);
						if (path == null) {
							mFileAttach = null;
							mPhotoUri = null;
						} else {
							// The resized copy's path is what gets uploaded. The preview is
							// decoded from it at a quarter of each dimension (2000x1500 becomes
							// 500x375), then scaled to 100 before joining mListThumb at the same
							// index.
							mFileAttach = WNUtility.changePicSize(path, null);
							if (mFileAttach == null) {
								Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_LONG).show();
							} else {
								mListPhoto.add(mFileAttach.getAbsolutePath());
								BitmapFactory.Options option = new BitmapFactory.Options();
								option.inSampleSize = 4;
								Bitmap bmp = BitmapFactory.decodeFile(mFileAttach.getAbsolutePath(), option);
								bmp = WNUtility.resizeBitmapImage(bmp, 100);
								mListThumb.add(bmp);
								mAdapterImg.notifyDataSetChanged();
								
								mLayGallery.setVisibility(View.VISIBLE);
								mImgPhoto.setBackgroundResource(R.drawable.write_comera_over);
								// The label shows the count over the fixed maximum of 1, e.g.
								// "1/1".
								mTxtPhotoCount.setText(String.valueOf(mGalPhoto.getCount()) + "/" + 1);
								selectGallery();
							}
						}
					}
				}
				
				break;
			case MODE_FROM_GALLERY:
				{
					// Album results carry a content URI; its numeric id from ContentUris.parseId
					// selects the MediaStore micro thumbnail used as the preview.
					mPhotoUri = data.getData();
					String sFile = WNUtility.getRealImagePathFromURI(this, mPhotoUri);
					if (sFile == null) {
						Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					} else {
						mFileAttach = WNUtility.changePicSize(sFile, null);
						if (mFileAttach != null) {
							// Here the list receives the path sFile from the resolver, while the
							// resized file only has to be non-null for the photo to be accepted.
							mListPhoto.add(sFile);
							Bitmap bmp =  MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), ContentUris.parseId(mPhotoUri), MediaStore.Images.Thumbnails.MICRO_KIND, null );
							mListThumb.add(bmp); 
							mAdapterImg.notifyDataSetChanged();
							
							mLayGallery.setVisibility(View.VISIBLE);
							mImgPhoto.setBackgroundResource(R.drawable.write_comera_over);
							mTxtPhotoCount.setText(String.valueOf(mGalPhoto.getCount()) + "/" + 1);
							selectGallery();
						}						
					}
				}
				break;
			case MODE_FROM_THUMB_VIEW:
				{
					// The thumb view returns a count and its picks as the extras "photo0",
					// "photo1", and so on.
					int cnt = data.getIntExtra("cnt", 0);
					if (cnt > 0) {
						// The whole batch is rejected if it would exceed one photo. With one photo
						// already shown and one new pick, 1 + 1 = 2 > 1, so the limit message
						// appears.
						if (mGalPhoto.getCount() + cnt > 1) {
							String msg = String.format(getString(R.string.err_cant_select_anymore), 1);
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
						} else {
							for (int idx = 0 ; idx < cnt ; idx ++) {
								Uri uri = Uri.parse(data.getStringExtra("photo" + idx));
								// Each pick is resized from its URI string. A pick that fails to
								// resize is skipped while the others are still added.
								File fResized = (uri == null) ? null : WNUtility.changePicSize(uri.toString(), null);
								if (fResized != null) {
									String sFile = fResized.getAbsolutePath();
									mListPhoto.add(sFile);
									
									BitmapFactory.Options option = new BitmapFactory.Options();
									option.inSampleSize = 4;
									Bitmap bmp = BitmapFactory.decodeFile(sFile, option);
									bmp = WNUtility.resizeBitmapImage(bmp, 100);
									mListThumb.add(bmp);
									mAdapterImg.notifyDataSetChanged();
									
									mLayGallery.setVisibility(View.VISIBLE);
									mImgPhoto.setBackgroundResource(R.drawable.write_comera_over);
									mTxtPhotoCount.setText(String.valueOf(mGalPhoto.getCount()) + "/" + 1);
									selectGallery();
								}
							}
						}
					}
				}
				break;
			case MODE_CALL_MAP:				
				{
					// All three fields are taken from the result even when it is incomplete. The
					// map row is shown only when the address is present and both coordinates are
					// non-zero, so a half-filled result stays stored but hidden.
					mAddress = null;
					mLatit = 0.0;
					mLongit = 0.0;
					
					mAddress = data.getStringExtra("address");
					mLatit = data.getDoubleExtra("latitude", 0.0);
					mLongit = data.getDoubleExtra("longitude", 0.0);
					
					if (mAddress != null && mLatit != 0 && mLongit != 0) {
						mImgMap.setBackgroundResource(R.drawable.write_map_over);
						mTxtAddress.setText(mAddress);
						mLayMap.setVisibility(View.VISIBLE);
					}
				}
				break;
			case MODE_CALL_LINK:
				{
					// A missing "link" extra leaves mLink null, and the link row stays as it was.
					mLink = null;
					mLink = data.getStringExtra("link");
					
					if (mLink != null) {
						mImgLink.setBackgroundResource(R.drawable.write_link_over);
						mTxtLink.setText(mLink);
						mLayLink.setVisibility(View.VISIBLE);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Looks up the MediaStore image id behind a thumbnail URI. It takes the first micro-thumbnail
	 * row, scans its columns for "image_id" and parses that value as a long. It returns null when
	 * there is no cursor, no row or no such column, and it closes any cursor it received.
	 */
	private Long getImageIdFromUri(Uri uri) {
		Long ret = null;
				Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnails(mContext.getContentResolver(), uri, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				if (cursor != null && cursor.moveToFirst()) {
					int cnt = cursor.getColumnCount();
					for (int idx = 0 ; idx < cnt ; idx ++) {
						if (cursor.getColumnName(idx).equals("image_id")) {
							ret = Long.parseLong(cursor.getString(idx));
							break;
						}
					}
				}
				if (cursor != null) {
					cursor.close();
				}
		return ret;
	}
	
	/**
	 * Offers camera or album. Both need mounted external storage; without it, they only show a
	 * toast.
	 */
	private void displayPhotoMenu() {
		String[] dialog_list = { getString(R.string.write_photo_from_camera),
				getString(R.string.write_photo_from_album)};
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
        dialog.setItems(dialog_list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String state;				
				switch (which) {
				case 0:
					{
						state = Environment.getExternalStorageState();
						if (!Environment.MEDIA_MOUNTED.equals(state)) {
							Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
						} else {
							Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							if (!WNUtility.isCameraCompatible()) {
				            	// 단말기에 카메라가 붙어있지 않거나 카메라 기능이 없는 경우가 처리.
				            	i.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
				            	// 저장할 path를 별도로 설정해 주지 않으면, data에 Bitamp object가 전달된다. 

							} else {
								// The capture file is named yyyyMMdd_HHmmss.jpg from the current
								// time, inside WNUtility.FOOKUP_DIR. Its URI is kept in mPhotoUri
								// because onActivityResult reads the image back from there.
								SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
								mFileName = timeStampFormat.format(new Date(System.currentTimeMillis()));
								mPhotoUri = Uri.fromFile(new File(WNUtility.FOOKUP_DIR, mFileName + ".jpg"));
								i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
							} 
							startActivityForResult(i, MODE_FROM_CAMERA);				        				
						}
					}
					break;
				case 1:
					{
						state = Environment.getExternalStorageState();
						if (!Environment.MEDIA_MOUNTED.equals(state)) {
							Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
						} else {
							// The current Gallery count is passed as "photo_cnt", and the result
							// is checked against the limit again in onActivityResult.
							Intent i = new Intent(mContext, CommonThumbView.class);
							i.putExtra("photo_cnt", mGalPhoto.getCount());
							startActivityForResult(i, MODE_FROM_THUMB_VIEW);
						}
					}
					break;
				}
				dialog.dismiss();
			}
        });
        dialog.show();	
	}	
	
	/**
	 * Asks before removing the photo at pos. OK removes the entry from both lists at the same
	 * index so paths and thumbnails stay aligned, then refreshes the Gallery, the icon and the
	 * "n/1" label. Both OK and Cancel finish the screen when exit is set. The final copies of pos
	 * and exit let the anonymous listeners read them.
	 */
	private void showDeleteConfirm(String str, int pos, boolean exit) {
		final boolean bExit = exit;
		final int nPos = pos;
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);	
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(str);
		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				mListPhoto.remove(nPos);
				mListThumb.remove(nPos);
				mAdapterImg.notifyDataSetChanged();
				// With no photos left, the Gallery row is hidden and the camera icon reverts to
				// its plain state.
				if (mGalPhoto.getCount() < 1) {
					mLayGallery.setVisibility(View.GONE);
					mImgPhoto.setBackgroundResource(R.drawable.write_comera);
				} else {
					mLayGallery.setVisibility(View.VISIBLE);
					mImgPhoto.setBackgroundResource(R.drawable.write_comera_over);
				}
				mTxtPhotoCount.setText(String.valueOf(mGalPhoto.getCount()) + "/" + 1);
				selectGallery();
				
				if (bExit) {
					finish();
				}
			}
		});

		dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (bExit) {
					finish();
				}
			}
		});

		dlg.show();
	}
	
	/**
	 * Tapping a thumbnail offers to delete it without closing the screen.
	 */
	public AdapterView.OnItemClickListener OnImageSelected =  new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			showDeleteConfirm(getString(R.string.global_delete_question), pos, false);		
		}
	};	
	
	/**
	 * Gallery adapter over the shared thumbnail list. Its mListPhoto holds bitmaps, not the paths
	 * in the outer field of the same name. Item ids are simply positions.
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
		
		public Bitmap getPhotoPath(int pos) {
			return mListPhoto.get(pos);
		}
		
		public Object getItem(int position) {
			return mListPhoto.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Reuses convertView when one is given. New cells are sized mIVWidth by mIVHeight and
		 * center-cropped, and every call rebinds the bitmap at pos.
		 */
		public View getView(int pos, View convertView, ViewGroup parent) {
			ImageView imgView;
			if (convertView == null) {
				imgView = new ImageView(mContext);
				imgView.setMaxWidth(mIVWidth);
				imgView.setMaxHeight(mIVHeight);				
				imgView.setLayoutParams(new Gallery.LayoutParams(mIVWidth, mIVHeight));
				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
			} else {
				imgView = (ImageView) convertView;
			}
			
			imgView.setImageBitmap(mListPhoto.get(pos));
			
			return imgView;
		}		
	}	
	
    /**
     * Returns true when the allowed location providers string contains "gps". Otherwise it shows a
     * dialog offering the location settings screen and returns false at once, without waiting for
     * the user's choice.
     */
    private boolean chkGpsService() {  
	    String gs = Settings.Secure.getString(getContentResolver(),  Settings.Secure.LOCATION_PROVIDERS_ALLOWED);  
	    Log.w("chkGpsService", "get GPs Service");  
	  
	    // Searching from index 0 finds "gps" anywhere in the comma-separated list, e.g.
	    // "network,gps".
	    if (gs.indexOf("gps", 0) < 0) {
	        // GPS OFF일때 Dialog 표시  
	        Log.w("chkGpsService", "status: off");  
	  		
	        AlertDialog.Builder gsDialog = new AlertDialog.Builder(this);  
	        gsDialog.setTitle(getString(R.string.global_notify));
	        gsDialog.setMessage(getString(R.string.map_goto_gps_menu));
	        
	        gsDialog.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int which) {  
	                // GPS설정 화면으로 이동  
	                Intent intent =  new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
	                intent.addCategory(Intent.CATEGORY_DEFAULT);  
	                startActivity(intent);  
	            }  
	        });  
	          
	        gsDialog.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int which) {  
	            }  
	        });  
	        gsDialog.create().show();  
	    } else {
	        Log.w("chkGpsService", "status: on");  
	        return true;
	    }

		return false;  
	}

	/**
	 * Opens a dialog prefilled with the current link, allowing up to 500 characters over at most
	 * three lines. OK with non-blank trimmed text stores it in mLink and shows the link row; blank
	 * text only shows a toast and keeps the old link. Either button finishes the activity when
	 * exit is true. The dialog does not block, so the method returns sLink while it is still null;
	 * the chosen link reaches the screen only through mLink.
	 */
	private String inputLink(boolean exit) {
		final boolean bExit = exit;		
		String sLink = null;		
		
		final View layout = getLayoutInflater().inflate(R.layout.dialog_editor, null, false);		
		EditText edtLink = (EditText) layout.findViewById(R.id.edtInput);
		if (mLink != null) {
			edtLink.setText(mLink);
		}
		edtLink.setMaxLines(3);
		edtLink.setSingleLine(false);
		edtLink.setFilters(new InputFilter[] {new InputFilter.LengthFilter(500)});
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
		dlg.setTitle(getString(R.string.group_input_link));
		dlg.setView(layout);
		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The field is looked up again from the inflated layout inside the listener, since
				// the outer local is not final.
				EditText edtLink = (EditText) layout.findViewById(R.id.edtInput);
				String link = edtLink.getText().toString().trim();
				if (link.length() < 1) {
					Toast.makeText(getApplicationContext(), getString(R.string.err_no_link), Toast.LENGTH_SHORT).show();					
				} else {					
					mLink = link;
					mImgLink.setBackgroundResource(R.drawable.write_link_over);
					mLayLink.setVisibility(View.VISIBLE);
					mTxtLink.setText(link);
				}
				
				dialog.dismiss();
				
				if (bExit) {
					finish();
				}
			}
		});

		dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (bExit) {
					finish();
				}
			}
		});

		dlg.show();
		
		return sLink;
	}
	
	/**
	 * Picks the Gallery selection by count: more than 3 selects index 2, 2 or 3 selects index 1,
	 * and 1 selects index 0. An empty Gallery is left alone. With a single photo, as the "n/1"
	 * label expects, index 0 is selected.
	 */
	private void selectGallery() {
		int cnt = mGalPhoto.getCount();
		if (cnt >= 1) {
			if (cnt > 3) {
				mGalPhoto.setSelection(2);
			} else if (cnt > 1){
				mGalPhoto.setSelection(1);
			} else {
				mGalPhoto.setSelection(0);
			}
		}
	}
}
