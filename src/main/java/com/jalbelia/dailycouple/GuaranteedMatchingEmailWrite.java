/*
 * Lets a logged-in user write a short text and attach a photo, then posts both as a multipart
 * upload to a server endpoint. onCreate wires the views, reads the stored access key (or sends the
 * user to Login) and fixes the write mode to WRITE_EMAIL. Photos arrive through onActivityResult
 * from the camera or a thumbnail picker activity; each accepted photo appends a file path to
 * mListPhoto and a thumbnail to mListThumb, two lists that must stay index-aligned because the
 * gallery shows one and deletion removes the same index from both. Confirm shows a progress dialog
 * and calls reqSentEmail, whose callback sets mRet and mErrMsg, then on the UI thread dismisses
 * the dialog and either finishes or shows the error.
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

public class GuaranteedMatchingEmailWrite extends Activity{
	
	/**
	 * Write-mode constants; in this class only WRITE_EMAIL is ever assigned, and it is the only
	 * case the confirm handler dispatches.
	 */
	final static int WRITE_MODE_TIMELINE = 11;
	final static int WRITE_MODE_QUESTION = 12;
	final static int WRITE_MODE_COMMENT = 13;
	final static int WRITE_MODE_REPLY = 14;
	final static int WRITE_MODE_ADMIN_MSG = 15;
	final static int WRITE_EMAIL = 16;
	
	private int			mWriteMode = WRITE_MODE_TIMELINE;
	/**
	 * Used only for the remaining-character counter, which shows MAX_BODY_LEN minus the current
	 * length; for example 280 typed characters show 20.
	 */
	private final int MAX_BODY_LEN = 300;
	
	private LinearLayout mLayLogo, mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu, mBtnConfirm;
	private EditText mEdtBody;		/* 내용 */
		
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int			MODE_MAIN_MENU = 1;
	private final int			MODE_FROM_CAMERA = 2;
    private final int			MODE_FROM_GALLERY = 3;
    private final int			MODE_FROM_THUMB_VIEW = 4;
    
    private String 		mID;
	private Activity	mContext = null;    
    private Thread		mThread = null;
    private WNHttpPost 	mHttpPost;
    /**
     * Written by the upload callback and read in the Runnable it posts to the UI thread.
     */
    private boolean		mRet = false;
    private String		mErrMsg;
    private String		mAccessKey = null;
            
	private LinearLayout mLayGallery;// gallery area
	private ImageView 	mImgPhoto;
	private TextView 	mTxtCount; 	/* 글자수 */
	private TextView 	mTxtPhotoCount; /* 이미지 카운트 */
	private Gallery 	mGalPhoto;
	private LinearLayout mLayAttach; /* 첨부파일 영역 */
			
	/**
	 * Form fields and file fields for the multipart upload, keyed by field name.
	 */
	private HashMap<String, String> 	mPostParam = new HashMap<String, String>();
	private HashMap<String, String>   	mFileParam = new HashMap<String, String>();
	private ProgressDialog             	mProgDlg = null;
	private SharedPreferences 			mPref = null;
	
	private String mFileName = null;
    private Uri mPhotoUri = null;
    private File mFileAttach = null;
    
    /**
     * Holds upload paths, parallel to mListThumb: index i in both lists is the same photo.
     */
    private ArrayList<String> mListPhoto;
    private ImageAdapter mAdapterImg = null;
    private ArrayList<Bitmap> mListThumb;
    
    /**
     * Thumbnail cell size: 200dp wide, height scaled by 240/428 with integer division; if 200dp is
     * 400px, height is 400*240/428 = 224.
     */
    private int mIVWidth;
    private int mIVHeight;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guaranteedmatching_emailwrite);
		
		mContext = this;
		mHttpPost = new WNHttpPost(this);

		mLayGallery = (LinearLayout) findViewById(R.id.gallery_layout);
		mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(View.GONE);
		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		
		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(getString(R.string.global_write));
		mBtnMenu = (Button) findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(View.GONE);
		mBtnConfirm = (Button) findViewById(R.id.btnConfirm);
		mBtnConfirm.setText(getString(R.string.global_confirm));
		mBtnConfirm.setVisibility(View.GONE);
		mBtnConfirm.setOnClickListener(onButtonClick);
		mEdtBody = (EditText) findViewById(R.id.edtWrite);
		// Shows the confirm button only when the text is non-blank; for "  " the length is 2 but
		// the trimmed text is empty, so the button stays hidden.
		mEdtBody.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence charsequence, int i, int j,
					int k) {
				
				
				if (charsequence.length() < 1)
					mBtnConfirm.setVisibility(View.GONE);
				else {
					String sData = mEdtBody.getText().toString().trim();
					if (sData.length() < 1)
						mBtnConfirm.setVisibility(View.GONE);
					else
						mBtnConfirm.setVisibility(View.VISIBLE);
				}
				// The counter uses the untrimmed length, so spaces count against the limit.
				mTxtCount.setText(String.valueOf(MAX_BODY_LEN - charsequence.length()));
			}
	
			public void beforeTextChanged(CharSequence charsequence, int i,
					int j, int k) {
			}
	
			public void afterTextChanged(Editable s) {
			}
	
		});
		mIVWidth = WNUtility.PixelFromDP(mContext, 200);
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
		
		mPref = this.getSharedPreferences("com.jalbelia.dailycouple", MODE_PRIVATE);

		// The key is stored as "id,key": the part before the comma becomes mID, the part after it
		// mAccessKey. With no key the user is sent to Login and this activity finishes.
		String sKey = WNUtility.getAccessKey(this);
		if(sKey == null){
			Intent login = new Intent(this, Login.class);
			startActivity(login);
			this.finish();			
		}
		else{
			String[] userInfo = sKey.split(",");
			mID = userInfo[0];
			mAccessKey = userInfo[1];
			mWriteMode = WRITE_EMAIL;
			// The attachment area is shown only once a user has been identified.
			mLayAttach.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onStop(){
		// Dismisses any dialog still showing so it does not outlive the visible activity.
		super.onStop();
		
		// 아직 종료안된 Progress Bar가 있으면 종료하도록 한다
		stopProgressbar();
	}
/* 다른Activity에 의해 자신의 Activity로 전환된 경우 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// See which child activity is calling us back.
	    if( requestCode != MODE_MAIN_MENU && resultCode == RESULT_CANCELED)
	        return;

	    if( resultCode == RESULT_OK){
	    	String sFile;
	    	
		    switch (requestCode) {
		    case MODE_FROM_CAMERA:
		    	// When isCameraCompatible is false, the camera returns a bitmap in the "data"
		    	// extra; it is inserted into MediaStore and the returned content URI is parsed.
		    	// Otherwise mPhotoUri was already set in displayPhotoMenu to the file the camera
		    	// wrote.
		    	if (!WNUtility.isCameraCompatible()) {
    				Bitmap photo = (Bitmap) data.getExtras().get("data"); 
    				String s = MediaStore.Images.Media.insertImage(this.getContentResolver(), photo, null, null);
    				mPhotoUri = Uri.parse(s);
    			}
			if (mPhotoUri == null) {
			    Toast.makeText(getApplicationContext(), this.getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
			    return;
			}
			
			// Resolves the URI to a file path; changePicSize returns a resized file, or null on
			// failure.
			sFile = WNUtility.getRealImagePathFromURI(this, mPhotoUri);
			if (sFile == null) {
			    mFileAttach = null;
			    mPhotoUri = null;
			    return;
			}
			mFileAttach = WNUtility.changePicSize(sFile, null);
			
			if(mFileAttach != null){
				mListPhoto.add(mFileAttach.getAbsolutePath());
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inSampleSize 4 decodes at a quarter of the width and height, so 2000x1500
				// becomes 500x375, before resizeBitmapImage shrinks it to the 100 thumbnail size.
				options.inSampleSize = 4;
				Bitmap bitmap1 = BitmapFactory.decodeFile(mFileAttach.getAbsolutePath(), options);
				Bitmap th = WNUtility.resizeBitmapImage(bitmap1, 100);
				mListThumb.add(th);
				mAdapterImg.notifyDataSetChanged();
				mLayGallery.setVisibility(View.VISIBLE);
				mImgPhoto.setBackgroundResource(R.drawable.write_comera_over);
				// The label reads "count/1"; one photo is the limit the thumbnail-picker branch
				// enforces.
				mTxtPhotoCount.setText(String.valueOf(mGalPhoto.getCount()) + "/" + 1);
				selectGallery();
			}
			else
				Toast.makeText(getApplicationContext(), this.getString(R.string.err_invalid_image_file), Toast.LENGTH_LONG).show();
			
			break;
		    case MODE_FROM_GALLERY:
		    	// In this branch the list keeps the source path sFile, while the resized file is
		    	// only checked for null.
		    	mPhotoUri = data.getData();
			
			sFile = WNUtility.getRealImagePathFromURI(this, mPhotoUri);
			if (sFile == null) {
			    Toast.makeText(getApplicationContext(), this.getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
			    return;
			}
			mFileAttach = WNUtility.changePicSize(sFile, null);
			if(mFileAttach != null){
					mListPhoto.add(sFile);
					
				// Fetches the MediaStore micro thumbnail by row id, which ContentUris.parseId
				// takes from the trailing number of the content URI.
				Bitmap th = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), ContentUris.parseId(mPhotoUri), MediaStore.Images.Thumbnails.MICRO_KIND, null);
				mListThumb.add(th);
				mAdapterImg.notifyDataSetChanged();
				mLayGallery.setVisibility(View.VISIBLE);
				mImgPhoto.setBackgroundResource(R.drawable.write_comera_over);
				mTxtPhotoCount.setText(String.valueOf(mGalPhoto.getCount()) + "/" + 1);
				selectGallery();
			}
			break;
		    case MODE_FROM_THUMB_VIEW:
		    	// The picker returns a count in "cnt" and URIs in the extras "photo0" to
		    	// "photo(cnt-1)".
		    	int cnt = data.getIntExtra("cnt", 0);
		    	if(cnt > 0){
			    	Uri uri;
			    	// The whole batch is rejected if the existing photos plus the new ones would
			    	// exceed 1; with 1 existing and 1 new, 2 > 1, so a toast appears and nothing
			    	// is added.
			    	if(mGalPhoto.getCount() + cnt > 1){
				        String msg = String.format(this.getString(R.string.err_cant_select_anymore), 1);
				        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				        return;
				    }
			    	for(int i = 0 ; i < cnt ; i++){
			    		uri = Uri.parse(data.getStringExtra("photo"+i));
			    		if(uri != null){
			    			// The URI string is passed as the path; an image that fails to resize
			    			// is skipped with a toast while the rest continue.
			    			File fResized = WNUtility.changePicSize(uri.toString(), null);
			    			if (fResized == null) {
			    				Toast.makeText(getApplicationContext(), this.getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
			    				continue;
			    			}
			    			sFile = fResized.getAbsolutePath();
			    			
			    			mListPhoto.add(sFile);
			    			
			    			BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 4;
							Bitmap bitmap1 = BitmapFactory.decodeFile(sFile, options);
							Bitmap th = WNUtility.resizeBitmapImage(bitmap1, 100);
							mListThumb.add(th);
			    			mAdapterImg.notifyDataSetChanged();
							mLayGallery.setVisibility(View.VISIBLE);
							mImgPhoto.setBackgroundResource(R.drawable.write_comera_over);
							mTxtPhotoCount.setText(String.valueOf(mGalPhoto.getCount()) + "/" + 1);
							selectGallery();
			    		}
			    	}
		    	}
		    	break;
		    case MODE_MAIN_MENU:
		    	// A logout flag from the main menu sends the user to Login and closes this screen.
		    	if(data.getBooleanExtra("b_logout", false)){
		    		Intent intent = new Intent(mContext, Login.class);
					startActivity(intent);
					this.finish();
		    	}
		    	break;
		    }
	    }
	}

/* 카메라 또는 앨범에서 사진을 선택하기 위한 메뉴 */
	private void displayPhotoMenu(){
		// Item 0 opens the camera; item 1 opens CommonThumbView to pick from the album.
		final String[] dialog_list = {getString(R.string.write_photo_from_camera), getString(R.string.write_photo_from_album)};
		final AlertDialog.Builder dialog = new AlertDialog.Builder(GuaranteedMatchingEmailWrite.this).setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			String state;

			switch (which) {
			/* 카메라로 저장 */
			case 0: {
			    state = Environment.getExternalStorageState();
			    // Both options require mounted external storage, otherwise a toast appears and no
			    // activity is started.
			    if (!Environment.MEDIA_MOUNTED.equals(state)) {
				Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
				break;
			    }

			    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    if (!WNUtility.isCameraCompatible())
				i.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
			    else {
				// The timestamp name looks like yyyyMMdd_HHmmss.jpg. mPhotoUri is kept so
				// onActivityResult can find the file, because the camera writes to EXTRA_OUTPUT
				// instead of returning it.
				SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyyMMdd_HHmmss" );
				mFileName = dateFormat.format(new Date(System.currentTimeMillis()));
				mPhotoUri = Uri.fromFile(new File(WNUtility.FOOKUP_DIR, mFileName+".jpg"));
				i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
			    }
			    
			    startActivityForResult(i, MODE_FROM_CAMERA);
				break;
			}
			case 1: /* 갤러리에서 선택하기 */ {
			    state = Environment.getExternalStorageState();
			    if (!Environment.MEDIA_MOUNTED.equals(state)) {
				Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
				break;
			    }
			    
			    Intent i = new Intent(mContext, CommonThumbView.class);
			    // Passes the current photo count so the picker knows how many are already
			    // attached.
			    i.putExtra("photo_cnt", mGalPhoto.getCount());
			    
			    startActivityForResult(i, MODE_FROM_THUMB_VIEW);
			    break;
			}
			}
			dialog.dismiss();
		    }
		});
		dialog.show();
    }
	
	/* progress bar를 보여준다
	 * */
	    public void startProgressbar() {
		// Only one dialog exists at a time. It is cancelable, and cancelling interrupts mThread if
		// it is alive and clears mProgDlg so the next call creates a fresh dialog.
		if (mProgDlg == null) {
		    mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			    if(mThread != null && mThread.isAlive())
				mThread.interrupt();
			    mProgDlg = null;
			}
		    });
		}
	    }

	    /* progress bar를 종료한다
	     * */
	    public void stopProgressbar() {
		// Safe to call repeatedly; the null check makes a second call a no-op.
		if (mProgDlg != null) {
		    mProgDlg.dismiss();
		    mProgDlg = null;
		}
	    }
	    
		/* 확인 버튼 / 사진 첨부 버튼 Listener */
		private Button.OnClickListener onButtonClick = new Button.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnConfirm:
					String sData = mEdtBody.getText().toString().trim();
					// Only non-blank text is submitted; otherwise the click does nothing.
					if (sData.length() >= 1) {
						startProgressbar();
						switch (mWriteMode) {
				    	case WRITE_EMAIL:
						    reqSentEmail();
				    		break;
				    	}
		
						// 입력후 키보드가 화면에 남아있는 경우가 있음으로 필히 숨기도록한다
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						// The soft keyboard can stay on screen after input, so it is hidden
						// explicitly.
						imm.hideSoftInputFromWindow(mEdtBody.getWindowToken(), 0);
					}
					
					break;
				case R.id.imgCamera:
					displayPhotoMenu();
					break;
				}
			}
	
		};
	
	    WNHttpPost.OnLoadFileCompleted onSentEmailComplete = new  WNHttpPost.OnLoadFileCompleted(){

			@Override
			public void onResult(boolean bSuccess, String result, HashMap<String, String> userObject) {
				// A server code of 0 means success; any other code carries a URL-encoded "msg"
				// that is decoded for display. A JSON parse failure leaves mRet and mErrMsg
				// unchanged.
				if(bSuccess){
					try {
						JSONObject json = new JSONObject(result);
						int nCode = json.getInt("code");
						if(nCode == 0){
							mRet = true;
						}
						else{
							mErrMsg = json.getString("msg");
							mErrMsg = URLDecoder.decode(mErrMsg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else{
					mRet = false;
					mErrMsg = result;
				}
				
				// The callback may run off the UI thread, so the dialog and toast work is posted
				// with runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						stopProgressbar();
						// Success closes the screen; on failure a toast appears only if an error
						// message was set.
						if (mRet)
							finish();
						else if (mErrMsg != null)
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_LONG).show();
					}
				});	
			}    	
        };

	    private void selectGallery(){
	    	// Picks the centred item: more than 3 photos selects index 2, 2 or 3 select index 1,
	    	// and 1 selects index 0; for example 3 photos select index 1.
	    	int cnt = mGalPhoto.getCount();
	    	if(cnt >= 1){
	    		if(cnt > 3)
	    			mGalPhoto.setSelection(2);
	    		else if(cnt > 1)
	    			mGalPhoto.setSelection(1);
	    		else
	    			mGalPhoto.setSelection(0);
	    	}
	    }
	    
	    public AdapterView.OnItemClickListener OnImageSelected = new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Tapping a thumbnail asks whether to delete that photo.
				showDeleteConfirm(getString(R.string.global_delete_question), position, false);
			}
		};
		
		
		private void showDeleteConfirm(String message, final int nPos, final boolean bExit){
	    	AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		    dlg.setTitle(getString(R.string.global_notify));
		    dlg.setMessage(message);
	    	dlg.setNeutralButton(this.getString(R.string.global_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Removes the same index from both lists to keep them aligned; the adapter
					// reads mListThumb, so the gallery count drops after notifyDataSetChanged.
					mListPhoto.remove(nPos);
					mListThumb.remove(nPos);					
					mAdapterImg.notifyDataSetChanged();
					// With no photos left, the gallery is hidden and the plain camera icon is
					// restored.
					if(mGalPhoto.getCount() < 1){
						mLayGallery.setVisibility(View.GONE);
						mImgPhoto.setBackgroundResource(R.drawable.write_comera);
					}
					else{
						mLayGallery.setVisibility(View.VISIBLE);
						mImgPhoto.setBackgroundResource(R.drawable.write_comera_over);
					}
					mTxtPhotoCount.setText(String.valueOf(mGalPhoto.getCount()) + "/" + 1);
					selectGallery();
					// With bExit true, the activity closes after either button; the caller here
					// passes false.
					if(bExit)
						finish();
				}
			});
	    	dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(bExit)
						finish();
				}
			});
	    	dlg.show();
	    }
	    
	    private void reqSentEmail(){
	    	// The listener is set before each send so the result reaches onSentEmailComplete.
	    	mHttpPost.setOnLoadFileCompleteListener(onSentEmailComplete);
			mPostParam.clear();		
			mPostParam.put("message", mEdtBody.getText().toString().trim());
			// Only the first photo is sent, under the field "photo".
			if(mListPhoto.size() > 0)
				mFileParam.put("photo", mListPhoto.get(0));
			// Sends the fields and file with the user id and access key; the outcome arrives in
			// onSentEmailComplete.
			mHttpPost.sendFile(mID, mAccessKey, "https://api.sample-app.example/gm/email_regist", mPostParam, mFileParam, null);
	    }
	    
	    /**
	     * Adapter over the thumbnail bitmaps. It holds the same list instance as the activity, so
	     * additions and removals show after notifyDataSetChanged.
	     */
	    public class ImageAdapter extends BaseAdapter{
			private Context mContext;
		    private ArrayList<Bitmap> mListPhoto;
		    
		    public ImageAdapter(Context context, ArrayList<Bitmap> listPhoto){
		    	mContext = context;
		    	mListPhoto = listPhoto;
		    }
		    
			@Override
			public int getCount() {
				return mListPhoto.size();
			}
			
			public Bitmap getPhotoPath(int pos){
				return mListPhoto.get(pos);
			}

			@Override
			public Object getItem(int position) {
				return mListPhoto.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int pos, View convertView, ViewGroup parent) {
				ImageView imgView;
				
				// Reuses convertView when given; new views get the fixed mIVWidth by mIVHeight
				// size and are centre-cropped.
				if(convertView == null){
					imgView = new ImageView(mContext);
					imgView.setMaxWidth(mIVWidth);
					imgView.setMaxHeight(mIVHeight);
					imgView.setLayoutParams(new Gallery.LayoutParams(mIVWidth, mIVHeight));
					imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				else
					imgView = (ImageView)convertView;
					
				imgView.setImageBitmap(mListPhoto.get(pos));
				
				return imgView;
			}
			
	    }
		
}
