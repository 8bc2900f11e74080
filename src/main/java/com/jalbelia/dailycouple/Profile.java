/*
 * Shows, edits and saves the signed-in user's dating profile: photo, voice clip, gender, who they
 * seek, birthday, blood type, location, intro texts, a chosen gift and interests. onCreate reads
 * the stored "id,key" credentials (or sends the user to Login), shows a progress dialog and calls
 * readProfile. onReadProfileComplete copies the server JSON into mListProfile, then fills the
 * widgets on the UI thread, and may jump straight to Main or first fetch a GPS fix. The Start
 * button runs verifyInput and then updateProfile, which posts the fields and files; a success
 * marks profile_done, refreshes the chat list and closes the screen. mHttpPost is shared by every
 * request except the chat list, and each request installs its own completion listener just before
 * connecting, while mRet and mErrMsg carry the outcome from the network callback to the UI
 * runnable.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends Activity implements LocationListener, LocationSource {
	/**
	 * Lowest age accepted by verifyInput; an age under this shows err_age_min and blocks saving.
	 */
	final int MIN_AGE = 18;
	
	// 사진 설정 관련
	private final int PHOTO_FROM_CAMERA  = 1;
	/**
	 * Request codes for photo results. The crop launched after a camera shot also uses
	 * PHOTO_FROM_GALLERY, so both routes end in the branch that reads the shared profile.jpg,
	 * while the two crop codes read a bitmap from the "data" extra.
	 */
	private final int PHOTO_FROM_GALLERY = 2;
	private final int CROP_CAMERA        = 3;
	private final int CROP_GALLERY       = 4;

	private final int PIC_SIZE_X = 72;
	private final int PIC_SIZE_Y = 72;
	
	// 서버로 전달될 혈액형 및 성별 구분자
	final static int BLOOD_A       = 0;
	final static int BLOOD_B       = 1;
	final static int BLOOD_O       = 2;
	final static int BLOOD_AB      = 3;
	/**
	 * Index equals the BLOOD_* code, and mBloodSelect indexes this array; the server gets the
	 * localized label, not the index, so mBloodSelect 3 sends the text of profile_blood_ab.
	 */
	final static int[] mListBlood  = {
		  R.string.profile_blood_a,   R.string.profile_blood_b
		, R.string.profile_blood_o , R.string.profile_blood_ab
	};
	/**
	 * SEX_* values index mListSex, so SEX_WOMAN (1) is sent as "W"; mSexSelect stays -1 until a
	 * choice is made, and verifyInput blocks saving in that state.
	 */
	final private int SEX_MAN = 0;
	final private int SEX_WOMAN = 1;
	final private String[] mListSex = { "M", "W" };
	
	// 서버로 전달될 찾는사람 구분자
	final private int SEEK_MAN   = 0;
	final private int SEEK_WOMAN = 1;
	final private int SEEK_BOTH  = 2;
	/**
	 * SEEK_* values index this array, so SEEK_BOTH (2) is sent and stored in prefs as "B"; setSeek
	 * maps the strings back to indexes.
	 */
	final private String[] mListSeek = { "M", "W", "B" };
	
	/**
	 * Request codes for the list pickers, the voice recorder and the map; they differ from the
	 * photo codes so one switch in onActivityResult can route every result.
	 */
	private final int LIST_COUNTRY_SELECT = 11;
	private final int LIST_GIFT_SELECT = 12;
	private final int LIST_BLOOD_SELECT = 13;
	private final int VOICE_MESSAGE = 14;
	private final int MANUAL_LOCATING = 15;
	
	private Activity mContext = null;
	/**
	 * A single HTTP helper reused for the profile, voice, geocode and save requests; whichever
	 * listener was set last receives the next completion.
	 */
	private WNHttpPost mHttpPost;
	private Thread mThread = null;
	/**
	 * Set only by the crop branches; the gallery branch declares a local of the same name, so this
	 * field is left untouched there.
	 */
	private Bitmap mCropBitmap;
	
	private LinearLayout mLayLogo, mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	
	private RelativeLayout mLayPost;
	private LinearLayout mLayIcon;
	private ImageView mImgPhoto;
	private Button mBtnSexMan;
	private Button mBtnSexWoman;
	private Button mBtnSeekMan;
	private Button mBtnSeekWoman;
	private Button mBtnSeekBoth;
	private Button mBtnBirthday;
	private Button mBtnBlood;
	private Button mBtnAuto;
	private Button btnManual;
	private Button mBtnYes;
	private Button mBtnNo;
	private EditText mEdtIntroduce;
	private ImageView mImgDelete;
	private EditText mEdtWanna;
	private EditText mEdtIwilldo;
	private Button mBtnGift;
	private Button mBtnVmBuyme;
	private EditText mEdtMovie;
	private ImageView mImgDeleteMovie;
	private EditText mEdtMusic;
	private ImageView mImgDeleteMusic;
	private EditText mEdtSports;
	private ImageView mImgDeleteSports;
	private EditText mEdtEducation;
	private ImageView mImgDeleteEducation;
	private EditText mEdtReligion;
	private ImageView mImgDeleteReligion;
	private TextView mTxtCity;
	private TextView mTxtCountry;
	private Button mBtnStart;
	/**
	 * Server flag read with the profile; when it is false and coordinates are already known, the
	 * first visit (not from the menu) goes straight to Main.
	 */
	private boolean mNeedFillProfile = false;
	
	/**
	 * Outcome of the latest request, reset by each request method, written on the callback thread
	 * and read inside the runOnUiThread block; readChatList resets it too, so its request can
	 * overwrite a value still in use.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	private String mID;
	private String mAccessKey;
	Handler mHandler;
	private String mImgPath = null;
	private String mLatit = null, mLongit = null;
	/**
	 * Passed to the map screen as its "address" extra.
	 */
	private String mAddress = null;
	/**
	 * Form fields for the next request; every request method clears it before filling, because it
	 * is shared across all of them.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Upload files keyed by form name ("photo", "voice"), holding local paths.
	 */
	private HashMap<String, String> mFileParam = new HashMap<String, String>();
	private HashMap<String, String> mVmFileParam = new HashMap<String, String>();
	/**
	 * Profile values from the server as strings, with the JSON text "null" turned into "" for most
	 * keys so UI code can test length.
	 */
	private HashMap<String, String> mListProfile = new HashMap<String, String>();
	/**
	 * Null whenever no progress dialog is showing; startProgressbar uses this to avoid stacking
	 * dialogs.
	 */
	private ProgressDialog mProgDlg = null;
	
	/**
	 * Holds latit, longit, profile_done, tendency and b_chat_update between screens.
	 */
	private SharedPreferences mPref = null;
	
	// GPS 사용여부 설정
	// [mLatitude] / [mLongitude] : GPS 사용시 현재위치 좌표값
	// [mIsGPS]                   : GPS 사용여부
	// [bGpsOn]                   : 디바이스의 GPS 사용여부
	static boolean bGpsOn  = false;
	/**
	 * Current coordinates in degrees; 0 stands for unknown, and updateProfile sends them as
	 * decimal strings such as "0.0".
	 */
	private double mLatitude = 0;
	private double mLongitude = 0;
	/**
	 * Listener handed in through the LocationSource activate call; GPS fixes are forwarded to it
	 * while it is set.
	 */
	private OnLocationChangedListener mLocListener = null;
	/**
	 * Null until loadGps runs, which is why onStop and cancelLocUpdate check it first.
	 */
	private LocationManager mLocManager;
	private String mCategory = null;
	/**
	 * -1 means nothing chosen; set by the buttons or by setSex from server data.
	 */
	private int mSexSelect = -1;
	private int mSeekSelect = -1;
	/**
	 * Stays BLOOD_A unless the picker or a matching server label changes it.
	 */
	private int mBloodSelect = BLOOD_A;
	private boolean mIsGPS = false;
	/**
	 * Gift id as a string; "" means no gift chosen, and verifyInput then refuses to save.
	 */
	private String mGiftSelect = "";

	// 생년월일 설정
	private DatePickerDialog mDateDlg;
	private String mBirthday = null;
	
	// 위치설정
	private String mCCode = "", mCName = "";
	/**
	 * mCCode comes from the server, the map picker or geocoding; mCName and mCity only from
	 * geocoding.
	 */
	private String mCity = "";
	private int mCountrySelect = 0;
	/**
	 * Seed for the date picker with mMonth 1-based (1..12); the picker call subtracts 1 because
	 * DatePickerDialog months run 0..11.
	 */
	private int mYear = 1970;
	private int mMonth = 1;
	private int mDay = 1;
	
	// 버전업데이트 관련
	private boolean mIsUpdateApp = false;
	private String mNewAppVer = "1.0.0";
	
	// 기타
	private boolean mIsFromMenu = false;
	private boolean mIsGoToMain = false;
	
	// 사진찍을 때 사용
	private String mFileName = null;
	/**
	 * Camera output target; null when the camera writes to the media store, in which case the
	 * result intent supplies the URI.
	 */
	private Uri mPhotoUri = null;
	private String mFullImgPath = null;
	/**
	 * Local path of the photo to upload; null or a missing file means no new photo.
	 */
	private String mCropFile = null;
	/**
	 * Local path of the voice clip, either recorded or downloaded; onDestroy deletes the file.
	 */
	private String mVmFile = null;
	private String mPostContent = "";
	
	private MediaScannerConnection msc;
	
	/**
	 * DatePicker months are 0-based: picking 5 March 1990 gives monthOfYear 2, so the button shows
	 * "1990-03-05" and mMonth becomes 3.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			
			String sDate = String.format("%4d-%02d-%02d", year, monthOfYear+1, dayOfMonth);
			mYear = year;
			mMonth = monthOfYear+1;
			mDay = dayOfMonth;
			
			mBtnBirthday.setText(sDate);
		}
	};
	
	/**
	 * Binds every widget to the one click listener, reads the optional launch extras, then loads
	 * the profile only when credentials exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.profile);
		mContext = this;
		mHttpPost = new WNHttpPost(this);

		// 호출한 화면에서 넘긴 값을 받아온다.
		Intent i = getIntent();
		// Each extra is optional; when absent the field keeps its default (false, "1.0.0", false).
		if (i.hasExtra("app_update")) {
			mIsUpdateApp = i.getBooleanExtra("app_update", false);
		}
		
		if (i.hasExtra("app_version")) {
			mNewAppVer = i.getStringExtra("app_version");
		}
		
		if (i.hasExtra("menu")) {
			mIsFromMenu = i.getBooleanExtra("menu", false);
		}
		
		// 타이틀 로고 및 제목 설정
		mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
		// The title bar shows the text title instead of the logo, and the menu button is hidden.
		mLayLogo.setVisibility(View.GONE);
		mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView)findViewById(R.id.title);
		mTxtTitle.setText((CharSequence)getString(R.string.profile_title));
		mBtnMenu = (Button)findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(View.GONE);
		mBtnMenu.setOnClickListener(onButtonClick);
		
		// 이미지 선택
		mImgPhoto = (ImageView)findViewById(R.id.imgPhoto);
		mImgPhoto.setOnClickListener(onButtonClick);

		// 성별 설정
		mBtnSexMan = (Button)findViewById(R.id.btnSexMan);
		mBtnSexMan.setOnClickListener(onButtonClick);
		mBtnSexWoman = (Button)findViewById(R.id.btnSexWoman);
		mBtnSexWoman.setOnClickListener(onButtonClick);
		
		// 찾는사람 설정
		mBtnSeekMan = (Button)findViewById(R.id.btnSeekMan);
		mBtnSeekMan.setOnClickListener(onButtonClick);
		mBtnSeekWoman = (Button)findViewById(R.id.btnSeekWoman);
		mBtnSeekWoman.setOnClickListener(onButtonClick);
		mBtnSeekBoth = (Button)findViewById(R.id.btnSeekBoth);
		mBtnSeekBoth.setOnClickListener(onButtonClick);
		
		// 생일설정
		mBtnBirthday = (Button)findViewById(R.id.btnBirthday);
		mBtnBirthday.setOnClickListener(onButtonClick);
		
		// 혈액형 선택
		mBtnBlood = (Button)findViewById(R.id.btnBlood);
		mBtnBlood.setOnClickListener(onButtonClick);
		
		//장소설정
		mTxtCity = (TextView)findViewById(R.id.txtCity);
		mTxtCountry = (TextView)findViewById(R.id.txtCountry);
		mBtnAuto = (Button)findViewById(R.id.btnAuto);
		mBtnAuto.setOnClickListener(onButtonClick);
		btnManual = (Button) findViewById(R.id.btnManual);
		btnManual.setOnClickListener(onButtonClick);
		
		// 일시적 GPS 설정
		mBtnYes = (Button)findViewById(R.id.btnYes);
		mBtnYes.setOnClickListener(onButtonClick);
		mBtnNo = (Button)findViewById(R.id.btnNo);
		mBtnNo.setOnClickListener(onButtonClick);

		// 소개말 입력
		mEdtIntroduce = (EditText)findViewById(R.id.edtIntroduce);
		mImgDelete = (ImageView)findViewById(R.id.imgDelete);
		mImgDelete.setOnClickListener(onButtonClick);
		
		// 하고싶은일
		mEdtWanna = (EditText)findViewById(R.id.edtWanna);
		
		// 공약 등록
		mEdtIwilldo = (EditText)findViewById(R.id.edtIwilldo);
		
		// Buy me 선택
		mBtnGift = (Button)findViewById(R.id.btnBuyme);
		mBtnGift.setOnClickListener(onButtonClick);
		
		// Voice Message
		mBtnVmBuyme = (Button) findViewById(R.id.btnVmBuyme);
		mBtnVmBuyme.setOnClickListener(onButtonClick);
		
		// 관심사 입력
		mEdtMovie = (EditText)findViewById(R.id.edtMovie);
		mImgDeleteMovie = (ImageView)findViewById(R.id.imgDeleteMovie);
		mImgDeleteMovie.setOnClickListener(onButtonClick);
		mEdtMusic = (EditText)findViewById(R.id.edtMusic);
		mImgDeleteMusic = (ImageView)findViewById(R.id.imgDeleteMusic);
		mImgDeleteMusic.setOnClickListener(onButtonClick);
		mEdtSports = (EditText)findViewById(R.id.edtSports);
		mImgDeleteSports = (ImageView)findViewById(R.id.imgDeleteSports);
		mImgDeleteSports.setOnClickListener(onButtonClick);
		mEdtEducation = (EditText)findViewById(R.id.edtEducation);
		mImgDeleteEducation = (ImageView)findViewById(R.id.imgDeleteEducation);
		mImgDeleteEducation.setOnClickListener(onButtonClick);
		mEdtReligion = (EditText)findViewById(R.id.edtReligion);
		mImgDeleteReligion = (ImageView)findViewById(R.id.imgDeleteReligion);
		mImgDeleteReligion.setOnClickListener(onButtonClick);
		
		// 시작하기
		mBtnStart = (Button)findViewById(R.id.btnStart);
		mBtnStart.setOnClickListener(onButtonClick);
		
		mPref = getSharedPreferences("com.jalbelia.dailycouple", 0);
		
		// 사용자정보를 가져온다.
		String sKey = WNUtility.getAccessKey(this);
		// A null key means no login, so Login opens and this activity finishes before any request
		// is made.
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			
			finish();
		} else {
			// The stored key has the form "id,key"; for "abc,xyz" mID is "abc" and mAccessKey is
			// "xyz".
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			
			// The dialog shown here is dismissed in the onReadProfileComplete UI runnable, on
			// success or failure.
			startProgressbar();
			readProfile();
		}
	}

	/**
	 * Dismissing the dialog and removing location updates here means a fix that was pending when
	 * the screen left view is dropped, and the user must press Auto again.
	 */
	protected void onStop() {
		super.onStop();
		
		stopProgressbar();
		
		if (mLocManager != null)
			mLocManager.removeUpdates(this);
	}
	
	/**
	 * Recycles the shown photo and deletes the local voice clip, whether it was recorded or
	 * downloaded.
	 */
	public void onDestroy() {
		recycleBitmap(mImgPhoto);
		
		super.onDestroy();
		
		if (mVmFile != null && mVmFile.length() > 0) {
			File file = new File(mVmFile);
			if (file.exists())
				file.delete();
		}
	}
	
	/**
	 * Recycles the bitmap behind a BitmapDrawable and detaches the drawable's callback; other
	 * drawable types are only detached.
	 */
	private void recycleBitmap(ImageView iv) {
		Drawable d = iv.getDrawable();
		
		if (d instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable)d).getBitmap();
			if (b != null)
				b.recycle();
		}
		
		if (d != null)
			d.setCallback(null);
	}

	/**
	 * The dialog can be cancelled: cancelling stops location updates, interrupts mThread if it is
	 * alive and clears mProgDlg, while any HTTP request in flight still completes and calls
	 * stopProgressbar, which then does nothing.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {			
				public void onCancel(DialogInterface dialog) {
					cancelLocUpdate();
					
					if (mThread != null && mThread.isAlive()) {
						mThread.interrupt();
					}
					
					mProgDlg = null;
				}
			});
		}
	}
	
	// GPS 사용 중지
	private void cancelLocUpdate() {
		// Removes this activity as the location listener; does nothing if loadGps never ran.
		if (mLocManager != null) {
			mLocManager.removeUpdates(this);
		}
	}

	/**
	 * Does nothing when no dialog is showing, so every callback can call it without checking.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	/**
	 * Only RESULT_OK results are handled; a cancelled picker, camera or recorder leaves all state
	 * unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// 촬영모드
			case PHOTO_FROM_CAMERA:
				// When the camera was told to write to the media store, mPhotoUri is null and the
				// captured image URI comes back in the intent data.
				if (mPhotoUri == null && data != null) {
					mPhotoUri = data.getData();
				}
				if (mPhotoUri == null) {
					String msg = getString(R.string.err_invalid_image_file);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					
					return;
				}
				
				// The crop writes into a fixed profile.jpg in the shared folder; it is deleted and
				// recreated empty so an older crop cannot be mistaken for the new one.
				File cropFile = new File(WNUtility.SHARE_DIR + File.separator + "profile.jpg");
				if (cropFile.exists()) {
					cropFile.delete();
				}
				
				try {
					cropFile.createNewFile();
					Uri cropUri = Uri.fromFile(cropFile);
					
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(mPhotoUri, "image/*");
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("output", cropUri);
					intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
					
					// The crop is started with PHOTO_FROM_GALLERY so its result is handled by the
					// same branch that reads profile.jpg.
					startActivityForResult(intent, PHOTO_FROM_GALLERY);
				} catch (IOException e) {
					WNUtility.log(e.getMessage());
				}				
				break;
				
			// 갤러리 모드
			case PHOTO_FROM_GALLERY:
				// mCropFile is set whenever profile.jpg exists, even if decoding returns null and
				// the shown photo stays the same.
				if (data != null) {
					String path = WNUtility.SHARE_DIR + File.separator + "profile.jpg";
					File f = new File(path);
					
					if (f.exists()) {
						mCropFile = path;
						Bitmap mCropBitmap = BitmapFactory.decodeFile(path);
						
						if (mCropBitmap != null) {
							mImgPhoto.setBackgroundDrawable(null);
							mImgPhoto.setImageBitmap(mCropBitmap);
						}
					}
				}
				break;

			// 음성메시지의 경우
			case VOICE_MESSAGE :
				// The recorder returns the clip path in "vm_pr", which replaces any downloaded
				// voice path.
				mVmFile = data.getStringExtra("vm_pr");
				break;
				
			// 선물의 경우	
			case LIST_GIFT_SELECT :
				// The gift list returns the id in "gift" and the label in "name".
				mGiftSelect = data.getStringExtra("gift");
				
				mBtnGift.setText(data.getStringExtra("name"));
				break;
				
			// 혈액형 선택
			case LIST_BLOOD_SELECT :
				// The picker returns the index as a string; for "2" the button shows the
				// profile_blood_o label, and a non-numeric value throws NumberFormatException.
				mBloodSelect = Integer.parseInt(data.getStringExtra("blood"));
				mBtnBlood.setText(getString(mListBlood[mBloodSelect]));
				break;
				
			// 지도에서 선택한 장소에 관한 자료
			case MANUAL_LOCATING : 
				// The country label is shown even when the location is rejected; the city only
				// changes when the code, country and city are all present, and missing coordinates
				// become 0.
				String country = data.getStringExtra("address_country");
				mCCode = data.getStringExtra("address_countrycode");
				String adminarea = data.getStringExtra("address_adminarea");
				String city = data.getStringExtra("address_city");
				mLatitude = data.getDoubleExtra("latitude", 0);
				mLongitude = data.getDoubleExtra("longitude", 0);
				
				mTxtCountry.setText(country);

				if (mCCode != null && country != null && city != null ){
					mTxtCity.setText(city);
				} else {
					String msg = getString(R.string.err_invalid_location);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}

				break;
			// Deletes the full-size capture, then falls through into CROP_GALLERY with no break so
			// the cropped bitmap is stored the same way.
			case CROP_CAMERA:
				File captureFile = new File(mPhotoUri.getPath());
				if (captureFile.exists()) {
					captureFile.delete();
				}
				
			case CROP_GALLERY:
				// The cropped bitmap arrives in the "data" extra and is saved to the app's private
				// folder; on success mPhotoUri points at that file, and on failure the file is
				// removed and mCropFile reset to null.
				Bundle extras = data.getExtras();
				if (extras != null) {
					mCropFile = "/data/data/com.jalbelia.dailycouple/profile.jpg";
					mCropBitmap = extras.getParcelable("data");
					
					if (mCropBitmap != null && WNUtility.saveCropFile(mCropFile, mCropBitmap)) {
						mImgPhoto.setBackgroundDrawable(null);
						mImgPhoto.setImageBitmap(mCropBitmap);
						
						mPhotoUri = Uri.parse(mCropFile);
					} else {
						String msg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						
						File file = new File(mCropFile);
						if (file.exists()) {
							file.delete();
						}
						
						mCropFile = null;
					}
				}
				
				break;
				
			default:
				break;
			}
		}
	}
	
	/**
	 * Installs the voice completion listener before connecting, because mHttpPost calls whichever
	 * listener was set last; the callback stores the result string as mVmFile.
	 */
	private void reqDownLoadVoiceMessage(String vmId) {
		WNUtility.log("readSelectSpot()");
		
		mHttpPost.setOnLoadCompleteListener(onDownLoadVoiceMessageComplete);

		mPostParam.clear();
		mPostParam.put("voice_id", vmId);
		mHttpPost.connect2(mID, mAccessKey, 
				"https://api.service.example/voice/play", mPostParam);
	}
	
	/**
	 * Shows vm_profile_introduce with one OK button that only closes the dialog.
	 */
	protected void onVmRegAlertDialog() {
		new AlertDialog.Builder(this).setMessage((CharSequence) getText(R.string.vm_profile_introduce))
		.setCancelable(false)
		.setNegativeButton(getText(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).show();
	}
	
	/**
	 * Sends an empty form with the user's credentials; the profile is handled in
	 * onReadProfileComplete, and the returned value is whatever mRet holds right after connect
	 * returns.
	 */
	private boolean readProfile() {
		mHttpPost.setOnLoadCompleteListener(onReadProfileComplete);
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, 
				"https://api.service.example/user/profile", mPostParam);

		return mRet;
	}
	
	/**
	 * Checks run in a fixed order and the first failure decides; only the age check shows its own
	 * dialog, and the caller shows err_must_all_input for every failure.
	 */
	private boolean verifyInput() {
		boolean ret = true;
		
		// a new photo picked, or the one already on the server
		boolean bPhoto = mCropFile != null && new File(mCropFile).exists();
		// A photo counts if a new crop file exists on disk or the server already has an image URL.
		if (!bPhoto && TextUtils.isEmpty(mListProfile.get("image"))) {
			ret = false;
		} else {
			// A voice clip must exist as a local file, so a clip stored on the server counts only
			// after its download has set mVmFile.
			if (mVmFile == null) {
				ret = false;
			} else {
				File file2 = new File(mVmFile);
				if (!file2.exists()) {
					ret = false;
				} else if (mSexSelect == -1) {
					ret = false;
				} else if (mSeekSelect == -1) {
					ret = false;
				} else if (mBtnBirthday.getText().toString().length() < 1) {
					ret = false;
				} else if (Integer.parseInt(WNUtility.getAge(mContext, mBtnBirthday.getText().toString())) < MIN_AGE) {
					String msg = getString(R.string.err_age_min);
					WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));
					ret = false;
				} else if (mBtnBlood.getText().toString().length() < 1) {
					ret = false;
				} else if (mTxtCity.getText().toString().length() < 1) {
					ret = false;
				} else if (mTxtCountry.getText().toString().length() < 1) {
					ret = false;
				} else if (mEdtIntroduce.getText().toString().trim().length() < 1) {
					ret = false;
				} else if (mEdtWanna.getText().toString().trim().length() < 1) {
					ret = false;
				} else if (mEdtIwilldo.getText().toString().trim().length() < 1) {
					ret = false;
				} else if (mGiftSelect.length() < 1) {
					ret = false;
				}
			}			
		}
		
		return ret;
	}
	
	/**
	 * One listener for every control, dispatched on the view id; segmented buttons swap their
	 * backgrounds and text colours so exactly one option looks selected.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// Yes/No only changes the button styles and mIsGPS.
			case R.id.btnYes :
				mBtnYes.setBackgroundResource(R.drawable.s_btn_over);
				mBtnYes.setTextColor(Color.WHITE);
				
				mBtnNo.setBackgroundResource(R.drawable.s_btn);
				mBtnNo.setTextColor(Color.BLACK);
				
				mIsGPS = true;
				break;
			
			case R.id.btnNo :
				mBtnYes.setBackgroundResource(R.drawable.s_btn);
				mBtnYes.setTextColor(Color.BLACK);
				
				mBtnNo.setBackgroundResource(R.drawable.s_btn_over);
				mBtnNo.setTextColor(Color.WHITE);
				
				mIsGPS = false;
				break;
			
			case R.id.imgPhoto :
				displayPhotoMenu();
				break;
					
			case R.id.imgDelete:
				mEdtIntroduce.setText("");
				break;
				
			// Saving needs every check in verifyInput to pass; the progress dialog is closed by
			// onUpdateProfileComplete.
			case R.id.btnStart:
				if (verifyInput()) {
					startProgressbar();
					updateProfile();
				} else {
					String msg = getString(R.string.err_must_all_input);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
				
				break;
				
			case R.id.btnSexMan:
				mBtnSexMan.setBackgroundResource(R.drawable.sex_left_btn_over);
				mBtnSexMan.setTextColor(Color.WHITE);
				
				mBtnSexWoman.setBackgroundResource(R.drawable.sex_right_btn);
				mBtnSexWoman.setTextColor(Color.BLACK);
				
				mSexSelect = SEX_MAN;
				
				break;
				
			case R.id.btnSexWoman:
				mBtnSexMan.setBackgroundResource(R.drawable.sex_left_btn);
				mBtnSexMan.setTextColor(Color.BLACK);
				
				mBtnSexWoman.setBackgroundResource(R.drawable.sex_right_btn_over);
				mBtnSexWoman.setTextColor(Color.WHITE);
				
				mSexSelect = SEX_WOMAN;
				
				break;
			
			// In the seek control, woman is the left segment, man the centre and both the right,
			// which is why the drawables differ from the gender buttons.
			case R.id.btnSeekWoman:
				mBtnSeekMan.setBackgroundResource(R.drawable.seeking_center_btn);
				mBtnSeekMan.setTextColor(Color.BLACK);
				
				mBtnSeekWoman.setBackgroundResource(R.drawable.seeking_left_btn_over);
				mBtnSeekWoman.setTextColor(Color.WHITE);
				
				mBtnSeekBoth.setBackgroundResource(R.drawable.seeking_right_btn);
				mBtnSeekBoth.setTextColor(Color.BLACK);
				
				mSeekSelect = SEEK_WOMAN;
				
				break;
				
			case R.id.btnSeekMan:
				mBtnSeekMan.setBackgroundResource(R.drawable.seeking_center_btn_over);
				mBtnSeekMan.setTextColor(Color.WHITE);
				
				mBtnSeekWoman.setBackgroundResource(R.drawable.seeking_left_btn);
				mBtnSeekWoman.setTextColor(Color.BLACK);
				
				mBtnSeekBoth.setBackgroundResource(R.drawable.seeking_right_btn);
				mBtnSeekBoth.setTextColor(Color.BLACK);
				
				mSeekSelect = SEEK_MAN;
				
				break;
				
			case R.id.btnSeekBoth:
				mBtnSeekMan.setBackgroundResource(R.drawable.seeking_center_btn);
				mBtnSeekMan.setTextColor(Color.BLACK);
				
				mBtnSeekWoman.setBackgroundResource(R.drawable.seeking_left_btn);
				mBtnSeekWoman.setTextColor(Color.BLACK);
				
				mBtnSeekBoth.setBackgroundResource(R.drawable.seeking_right_btn_over);
				mBtnSeekBoth.setTextColor(Color.WHITE);
				
				mSeekSelect = SEEK_BOTH;
				
				break;
				
			// The picker opens on the last known date; mMonth is 1-based and the dialog takes
			// 0-based months, so subtract 1.
			case R.id.btnBirthday:
				mDateDlg = new DatePickerDialog(mContext, dateSetListener, mYear, mMonth-1, mDay);
				mDateDlg.show();
				break;
				
			case R.id.btnBlood : 
				Intent intent = new Intent(mContext, CommonList.class);
				// 혈액형 리스트의 mode는 9이다.
				intent.putExtra("mode", 9);
				startActivityForResult(intent, LIST_BLOOD_SELECT);
				break;
			
			// The progress dialog opened here is dismissed by onLocationChanged or by the geocode
			// callback, or by the user cancelling it.
			case R.id.btnAuto:
				startProgressbar();
				loadGps();
				break;
				
			// The map needs a network connection; the current address and coordinates are passed
			// so it can open at the known position.
			case R.id.btnManual:
				// 인터넷 네트웍이 안됬을 경우
				if (!WNUtility.isConnected(mContext)) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.err_internet_no_connection), Toast.LENGTH_SHORT).show();
				}
				// 인터넷 네트웍이 되어있을 경우
				else {
					Intent mIntent = new Intent(mContext, Map.class);
					mIntent.putExtra("manual_locating", "profile");
					mIntent.putExtra("address", mAddress);
					mIntent.putExtra("latitude", mLatitude);
					mIntent.putExtra("longitude", mLongitude);
					startActivityForResult(mIntent, MANUAL_LOCATING);
				}
				break;
				
			case R.id.btnBuyme:
				Intent gift = new Intent(mContext, GiftList.class);
				startActivityForResult(gift, LIST_GIFT_SELECT);
				break;
				
			// Opens the recorder with a record_time of 10; the resulting path arrives under
			// VOICE_MESSAGE.
			case R.id.btnVmBuyme:
				Intent askStartVm = new Intent(mContext, AudioRecorder.class);
				askStartVm.putExtra("record_time", 10);
				startActivityForResult(askStartVm, VOICE_MESSAGE);
				break;
				
			// Each delete icon only clears its own text field.
			case R.id.imgDeleteMusic:
				mEdtMusic.setText("");
				break;
			
			case R.id.imgDeleteMovie:
				mEdtMovie.setText("");
				break;
			
			case R.id.imgDeleteSports:
				mEdtSports.setText("");
				break;
				
			case R.id.imgDeleteEducation:
				mEdtEducation.setText("");
				break;
				
			case R.id.imgDeleteReligion:
				mEdtReligion.setText("");
				break;
			}
		}
	};
	
	/**
	 * Parses the profile on the callback thread, storing only strings in mListProfile, then
	 * applies them to the widgets inside runOnUiThread. A code other than 0 puts the decoded
	 * server "msg" in mErrMsg, and a missing key throws JSONException, so mRet stays false and the
	 * generic error is shown.
	 */
	WNHttpPost.OnLoadCompleted onReadProfileComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						
						// Read before the profile object replaces json, because the flag sits at
						// the top level.
						mNeedFillProfile = json.getBoolean("need_fill_profile");
						
						json = json.getJSONObject("profile");
						
						// 이미지
						String sPhoto = json.getString("image");
						String sThumb = "";
						// The JSON text "null" means no image; otherwise the URL-decoded path is
						// stored with a thumbnail path from convertPicPath at size 100.
						if (sPhoto.equals("null")) {
							sPhoto = "";
						} else {
							sPhoto = URLDecoder.decode(sPhoto);
							sThumb = WNUtility.convertPicPath(sPhoto, 100);
						}
						mListProfile.put("image", sPhoto);
						mListProfile.put("thumb", sThumb);
						
						// VoiceMessage
						mListProfile.put("voice_id", json.getString("voice_id"));
						
						// 성별
						mListProfile.put("gender", json.getString("gender"));
						
						// 찾는사람
						mListProfile.put("tendency", json.getString("tendency"));
						
						// 생년월일
						String birthday = json.getString("birthday");
						if (birthday.equals("null")) {
							mListProfile.put("birthday", "");
						} else {
							mListProfile.put("birthday", birthday);
							// Date.valueOf needs the yyyy-mm-dd form: "1990-03-05" gives mYear
							// 1990, mMonth 3 and mDay 5, while any other format throws
							// IllegalArgumentException, which is not caught here.
							Date dateTime = Date.valueOf(birthday);
							Calendar calendar = new GregorianCalendar();
							calendar.setTime(dateTime);
							
							mYear = calendar.get(Calendar.YEAR);
							mMonth = calendar.get(Calendar.MONTH) + 1;
							mDay = calendar.get(Calendar.DAY_OF_MONTH);
							
							Log.i("profile", "year=" + mYear + ", month=" + mMonth + ", day=" + mDay);
						}
						
						// 혈액형
						String blood = json.getString("bloodtype");
						if (blood.equals("null")) {
							mListProfile.put("bloodtype", "");
						} else {
							mListProfile.put("bloodtype", blood);
						}
						
						// 도시
						String city = URLDecoder.decode(json.getString("city"));
						if (city.equals("null")) {
							mListProfile.put("city", "");
						} else {
							mListProfile.put("city", city);
						}
						
						// 국가 이름
						String country = URLDecoder.decode(json.getString("country"));
						if (country.equals("null")) {
							mListProfile.put("country", "");
						} else {
							mListProfile.put("country", country);
						}
						
						// 국가코드
						mListProfile.put("localcode", json.getString("localcode"));
						
						// 위도 경도 설정
						SharedPreferences.Editor editor = mPref.edit();
						JSONObject geocode;
						// Defaults to "" so later reads get an empty string rather than null when
						// geocode is missing.
						mListProfile.put("latit", "");
						mListProfile.put("longit", "");
						if(!json.isNull("geocode")) {
							geocode = json.getJSONObject("geocode");
							String latit = geocode.getString("latit");
							if (latit.equals("null")) {
								mListProfile.put("latit", "");
							} else {
								if (mPref.getString("latit", "").length() < 1) {
									editor.putString("latit", latit);
									editor.commit();
								}
								mListProfile.put("latit", latit);
							}
							
							String longit = geocode.getString("longit");
							if (longit.equals("null")) {
								mListProfile.put("longit", "");
							} else {
								if (mPref.getString("longit", "").length() < 1) {
									editor.putString("longit", longit);
									editor.commit();
								}
								mListProfile.put("longit", longit);
							}
						}
						
						// 소개말
						if(!json.isNull("intro")) {
							String sIntro = URLDecoder.decode(json.getString("intro"));
							if (sIntro.equals("null")) {
								mListProfile.put("intro", "");
							} else {
								mListProfile.put("intro", sIntro);
							}
						}
						
						// 하고 싶은일
						String sWant = URLDecoder.decode(json.getString("wanna_do"));
						if (sWant.equals("null")) {
							mListProfile.put("wanna_do", "");
						} else {
							mListProfile.put("wanna_do", sWant);
						}
						
						// 공약등록
						String sSGift = URLDecoder.decode(json.getString("cond_do"));
						if (sSGift.equals("null")) {
							mListProfile.put("cond_do", "");
						} else {
							mListProfile.put("cond_do", sSGift);
						}
						
						// BuyMe 선택
						String sRGift = URLDecoder.decode(json.getString("cond_gift"));
						if (sRGift.equals("null")) {
							mListProfile.put("cond_gift", "");
						} else {
							mListProfile.put("cond_gift", sRGift);
						}
						
						// 관심사
						JSONObject interest = json.getJSONObject("interest");
						// 음악
						String sMusic = URLDecoder.decode(interest.getString("music"));
						if (sMusic.equals("null")) {
							mListProfile.put("music", "");
						} else {
							mListProfile.put("music", sMusic);
						}
						
						// 영화
						String sMovie = URLDecoder.decode(interest.getString("movie"));
						if (sMovie.equals("null")) {
							mListProfile.put("movie", "");
						} else {
							mListProfile.put("movie", sMovie);
						}
						
						// 스포츠
						String sSports = URLDecoder.decode(interest.getString("sports"));
						if (sSports.equals("null")) {
							mListProfile.put("sports", "");
						} else {
							mListProfile.put("sports", sSports);
						}
						
						// 교육
						String sEducation = URLDecoder.decode(interest.getString("education"));
						if (sEducation.equals("null")) {
							mListProfile.put("education", "");
						} else {
							mListProfile.put("education", sEducation);
						}
						
						// 종교
						String sReligion = URLDecoder.decode(interest.getString("religion"));
						if (sReligion.equals("null")) {
							mListProfile.put("religion", "");
						} else {
							mListProfile.put("religion", sReligion);
						}
						
						// Set last, so any parse failure above leaves mRet false.
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mErrMsg = result;
			}
			
			// Widget updates must run on the UI thread, so everything after parsing is posted
			// here.
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();

					if (!mRet) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						
						WNImageDownloader mDownloader = new WNImageDownloader();
						// Loads the profile image, or nothing when its URL is empty, into the
						// photo view.
						mDownloader.download(mListProfile.get("image"), mImgPhoto);
						
						// 성별 설정
						setSex(mListProfile.get("gender"));
						
						// 찾는사람 설정
						setSeek(mListProfile.get("tendency"));
						
						// 생일
						mBtnBirthday.setText(mListProfile.get("birthday"));
						
						// 혈액형
						String sBlood = mListProfile.get("bloodtype");
						// The server keeps the localized label, which is matched against each
						// mListBlood string; with no match mBloodSelect keeps its earlier value,
						// BLOOD_A by default.
						mBtnBlood.setText(sBlood);
						for (int idx = 0; idx < mListBlood.length; ++idx) {
							if (sBlood.equals(getString(mListBlood[idx]))) {
								mBloodSelect = idx;
							}
						}
						
						// 국가 및 도시 설정
						mTxtCity.setText(mListProfile.get("city"));
						mTxtCountry.setText(mListProfile.get("country"));
						
						// 지역코드
						mCCode = mListProfile.get("localcode");
						
						// 위도
						String latit = mListProfile.get("latit");
						// An empty coordinate string means unknown and maps to 0.
						if (latit.equals("null") || latit.length() <= 0) {
							mLatitude = 0;
						} else {
							mLatitude = Double.parseDouble(mListProfile.get("latit"));
						}
						
						// 경도
						String longit = mListProfile.get("longit"); 
						if (longit.equals("null") || longit.length() <= 0) {
							mLongitude = 0;
						} else {
							mLongitude = Double.parseDouble(mListProfile.get("longit"));
						}
						
						// 소개말
						mEdtIntroduce.setText(mListProfile.get("intro"));
						
						// 하고 싶은 일
						mEdtWanna.setText(mListProfile.get("wanna_do"));
						
						// 공약 등록
						mEdtIwilldo.setText(mListProfile.get("cond_do"));
						
						// 사주는 선물
						mGiftSelect = mListProfile.get("cond_gift");
						// cond_gift may hold a comma list of which only the first id is kept; ids
						// are 1-based, so "3,5" keeps "3" and shows GiftList.mListTitle[2].
						if (!mGiftSelect.equals("null") && mGiftSelect.length() > 0) {
							String[] aGift = mGiftSelect.split(",");
							mGiftSelect = aGift[0];
							
							int nGift = Integer.parseInt(aGift[0]);
							mBtnGift.setText(GiftList.mListTitle[nGift-1]);
						} else {
							mBtnGift.setText(getString(R.string.gift_list));
						}
						
						// 관심사
						// 음악
						String music = mListProfile.get("music");
						
						// Interest fields are filled only when non-empty, so the layout's default
						// text stays for blank ones.
						if (!music.equals("")) {
							mEdtMusic.setText(music);
						}
						
						// 영화
						String movie = mListProfile.get("movie");

						if(!movie.equals("")) {
							mEdtMovie.setText(movie);
						}
						
						// 스포츠
						String sports = mListProfile.get("sports");
						
						if(!sports.equals("")){
							mEdtSports.setText(sports);
						}
						
						// 교육
						String education = mListProfile.get("education");
						
						if(!education.equals("")){
							mEdtEducation.setText(education);
						}
						
						// 종교
						String religion = mListProfile.get("religion");
						
						if (!religion.equals("")) {
							mEdtReligion.setText(religion);
						}
						
						// 메뉴에서 들어온게 아니면서 도시 정보가 있는 경우
						String city = mListProfile.get("city");
						// The automatic jump happens only when the screen was not opened from the
						// menu and the profile already has a city; it refreshes chats and marks
						// the profile done, storing tendency when one was set.
						if (!mIsFromMenu && city != null && city.length() > 0) {
							readChatList();
							
							SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean("profile_done", true);
							if (mSeekSelect >= 0)
								editor.putString("tendency", mListSeek[mSeekSelect]);
							editor.commit();

							// 주소에 관한 위도와 경도가 없으면, 즉 위치를 자동설정할 필요가 있으면
							String sLatit = new StringBuilder().append(mListProfile.get("latit")).toString();
							String sLongit = new StringBuilder().append(mListProfile.get("longit")).toString();
							
							// Without coordinates, a GPS fix is fetched and onLocationChanged
							// opens Main because mIsGoToMain is now true.
							if( sLatit.length() < 1 || sLongit.length() < 1 ){
								mIsGoToMain = true;
								
								startProgressbar();
								loadGps();
							}else{
								Log.i("Profile.java", "-- Profile = [" + mNeedFillProfile + "] --");
								// 프로파일을 채울 필요가 없으면 Main을 불러온다.
								if (!mNeedFillProfile) { 
									// Main gets the update flag and version, and this screen
									// finishes so Back does not return to it.
									Intent intent = new Intent(mContext, Main.class);
									intent.putExtra("app_update", mIsUpdateApp);
									intent.putExtra("app_version", mNewAppVer);
									
									startActivity(intent);
									finish();
								}
							}
						}
						
						// 음성 등록된사람 설정
						if (!mListProfile.get("voice_id").equals("0")) {
							// voice_id "0" means no clip on the server; any other id starts the
							// download that fills mVmFile.
							reqDownLoadVoiceMessage(mListProfile.get("voice_id").toString());
						}
					}
				}
			});
		}
	};
	
	/**
	 * On success the result string becomes mVmFile, which verifyInput and updateProfile then use
	 * as the local clip path; failures leave mVmFile unchanged.
	 */
	WNHttpPost.OnLoadCompleted onDownLoadVoiceMessageComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				mVmFile = result;
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

				}
			});
		}
	};
	
	/**
	 * Picks the best enabled provider for a coarse, low-power fix and registers this activity for
	 * updates; it returns false and shows err_invalid_location when no provider is enabled.
	 */
	public boolean loadGps() {
		
		boolean ret = true;
		
		// 안드로이드 디바이스의 위치기반시스템 사용설정
		mLocManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		// 저전력, 대략적인 정밀도로 현재위치를 받아오도록 한다.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(true);
		String provider = mLocManager.getBestProvider(criteria, true);
		
		if (provider == null) {
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			provider = mLocManager.getBestProvider(criteria, true);
		}
		
		if (provider == null) {
			String msg = getString(R.string.err_invalid_location);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			
			ret = false;
		} else {
			Location lastKnownLocation = mLocManager.getLastKnownLocation(provider);
			
			
			if (lastKnownLocation == null) {
				lastKnownLocation = mLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			
			// Updates every 1000 ms or 5 m at most, but onLocationChanged removes the listener
			// after the first fix.
			mLocManager.requestLocationUpdates(provider, 1000, 5, this);
			
			String msg = getString(R.string.map_searching_current_location);
			Toast.makeText(getApplicationContext(), msg, 5000).show();
		}
		
		return ret;
	}
	
	// 자동으로 주소를 바꾸어 주는 부분
	private String getAddress(double latitude, double longitude) {
		
		String sAddr = "";
		Geocoder geocoder = new Geocoder(this);
		try {
			List<Address> address = geocoder.getFromLocation(latitude, longitude, 1);
			if (address.size() > 0) {
				sAddr = address.get(0).getAddressLine(0).toString();
				WNUtility.log("주소 : " + sAddr);
			} else {
				WNUtility.log("주소 변환 에러");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return sAddr;
	}

	// 현재 위치를 받아 저장하고, 해당 좌표의 주소를 요청한다.
	public void onLocationChanged(Location location) {
		// Forwards the fix to the map layer when one has activated this LocationSource.
		if (mLocListener != null) {
			mLocListener.onLocationChanged(location);
			
			LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
		}
		
		double latit = location.getLatitude();
		double longit = location.getLongitude();
		WNUtility.log("Latit : " + latit + ", Longit : " + longit);
		LatLng pos = new LatLng(latit, longit);
		// Only one fix is used: updates stop at once, so a later movement does not repeat the save
		// and geocode steps.
		mLocManager.removeUpdates(this);
		
		mLatitude = pos.latitude;
		mLongitude = pos.longitude;
		
		stopProgressbar();

		// 프로파일 완성 여부와 관계없이 우선적으로 위도 경도를 저장해 놓는다.
		SharedPreferences.Editor editor = mPref.edit();
		// Coordinates are saved as decimal strings such as "37.5" before anything else, whether or
		// not the profile is complete.
		editor.putString("latit", new StringBuilder().append(mLatitude).toString());
		editor.putString("longit", new StringBuilder().append(mLongitude).toString());
		editor.commit();
		
		// Main을 불러야 할 일이 있으면 여기에서 불러온다.
		if (mIsGoToMain) {
			// Lowered before launching so the jump to Main happens once; the geocode request below
			// still goes out after finish is called.
			mIsGoToMain = false;
			// 프로파일 완료과 관계 없이 무조건 메인을 불러야 함.
			Intent intent = new Intent(mContext, Main.class);
			intent.putExtra("app_update", mIsUpdateApp);
			intent.putExtra("app_version", mNewAppVer);
			intent.putExtra("latit", new StringBuilder().append(mLatitude).toString());
			intent.putExtra("longit", new StringBuilder().append(mLongitude).toString());
			startActivity(intent);

			finish();
		}
		
		// Geocode results are asked for in the device language only for the five listed locales;
		// any other locale asks in US English.
		Locale locale = getResources().getConfiguration().locale;
		
		if (!locale.equals(Locale.UK) && !locale.equals(Locale.US) && !locale.equals(Locale.KOREA) && !locale.equals(Locale.JAPAN) && !locale.equals(Locale.CHINA))
			locale = Locale.US;
		
		Geocoder	geocoder = new Geocoder(this, locale);
		
		// The geocode request replaces mHttpPost's listener and sends no user credentials, since
		// it goes to the public Google geocoding service.
		mHttpPost.setOnLoadCompleteListener(onListenGeocodeComplete);
		mPostParam.clear();
		
		
		mHttpPost.connect(null, null, 
				// 구글지오코드 주소 변환
				"https://maps.googleapis.com/maps/api/geocode/json?" + 
			    "latlng=" + latit + "," + longit + "&sensor=false&language=" + locale.getLanguage(), mPostParam);
	}

	// 아래의 LocationListener 메서드는 사용하지 않는다.
	public void onProviderDisabled(String provider) {}
	public void onProviderEnabled (String provider) {}
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	/**
	 * LocationSource hook: stores the map's listener so onLocationChanged can feed it fixes.
	 */
	public void activate(OnLocationChangedListener listener) {
		mLocListener = listener;
	}

	/**
	 * Drops the map's listener, so fixes then only update this screen.
	 */
	public void deactivate() {
		mLocListener = null;
	}
	
	/**
	 * Reads the first geocode result when status is "OK": a component whose first type is
	 * "locality" sets mCity, and one of type "country" sets mCName from long_name and mCCode from
	 * short_name (for example "Japan" and "JP"). When a non-OK response has no "msg" key,
	 * JSONException leaves mErrMsg null and the generic location error is shown.
	 */
	WNHttpPost.OnLoadCompleted onListenGeocodeComplete = new WNHttpPost.OnLoadCompleted() {
		
		@Override
		public void onResult(boolean bSuccess, String result) {
			mRet = false;
			mErrMsg = null;
			
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getString("status").equalsIgnoreCase("OK")) {
						JSONArray address_components 
										= json.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
						for(int i=0; i<address_components.length(); i++) {
							JSONObject component = address_components.getJSONObject(i);
							String long_name = component.getString("long_name");
							String short_name = component.getString("short_name");
							String type = component.getJSONArray("types").getString(0);
							if( !TextUtils.isEmpty(long_name) 
									|| !long_name.equals(null) 
										|| long_name.length() > 0 
										|| long_name != ""){
								if(type.equalsIgnoreCase("locality")){
									mCity = long_name;
								}else if(type.equalsIgnoreCase("country")){
									mCName = long_name;
									mCCode = short_name;
								}
							}
						}
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			Profile.this.runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.err_invalid_location);
						}
						
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// All three fields start as "", so the labels can be set to empty text
						// when a component type was missing.
						if (mCCode != null && mCName != null && mCity != null) {
							mTxtCountry.setText(mCName);
							mTxtCity.setText(mCity);
						} else {
							String msg = getString(R.string.err_invalid_location);
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

		}
	};
	
	/**
	 * Crop callback: shows the bitmap, or the message it gives, or err_invalid_image_file when
	 * both are null.
	 */
	public WNImageCrop.OnCropListener onCropImage = new WNImageCrop.OnCropListener() {
		@Override
		public void onComplete(Bitmap bitmap, String msg) {
			if (bitmap != null) {
				mImgPhoto.setBackgroundDrawable(null);
				mImgPhoto.setImageBitmap(bitmap);
			} else if (msg != null) {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			} else {
				String message = getString(R.string.err_invalid_image_file);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Item 0 picks from the gallery and item 1 uses the camera; both end up writing profile.jpg
	 * through a crop before the upload.
	 */
	private void displayPhotoMenu() {
		String[] dialog_list = {
				getString(R.string.global_select_picture),	
				getString(R.string.global_take_picture)	
			};
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
		
		dialog.setItems(dialog_list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0 :
					// A fresh empty profile.jpg is the crop output, and the result comes back as
					// PHOTO_FROM_GALLERY, which reads that file.
					File cropFile = new File(WNUtility.SHARE_DIR + File.separator + "profile.jpg");
					if (cropFile.exists()) {
						cropFile.delete();
					}
					
					try {
						// 갤러리모드
						cropFile.createNewFile();
						Uri cropUri = Uri.fromFile(cropFile);
					
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						intent.setType("image/*");
						intent.putExtra("crop", "true");
						intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY", 1);
						intent.putExtra("output", cropUri);
						intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
						
						startActivityForResult(intent, PHOTO_FROM_GALLERY);
					} catch (IOException e) {
						WNUtility.log(e.getMessage());
					}
					
					break;
					
				// 사진촬영하기	
				case 1 :
					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// isCameraCompatible picks between a timestamped file in FOOKUP_DIR, named
					// from the yyyyMMdd_HHmmss pattern, and the media store, in which case
					// mPhotoUri is cleared so the result intent supplies the URI.
					if (!WNUtility.isCameraCompatible()) {
						i.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
						mPhotoUri = null;
					} else {
						SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
						mFileName = timeStampFormat.format(new Date(System.currentTimeMillis()));
						
						mPhotoUri = Uri.fromFile(new File(WNUtility.FOOKUP_DIR  + File.separator + mFileName + ".jpg"));
						i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
					}
					
					startActivityForResult(i, PHOTO_FROM_CAMERA);
					break;
				}
				
				// Runs after either choice, once the activity has been started.
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Sends every field plus the photo and voice files that have a non-empty path, using the
	 * file-upload listener. It indexes mListSex, mListSeek and mListBlood directly, so it relies
	 * on verifyInput having ensured valid selections; -1 would throw.
	 */
	private boolean updateProfile() {
		mHttpPost.setOnLoadFileCompleteListener(onUpdateProfileComplete);
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mFileParam.clear();
		
		// 사진 전송
		if (mCropFile != null && mCropFile.length() > 0) {
			mFileParam.put("photo", mCropFile);
		}
		
		// 음성메시지 전송
		if (mVmFile != null && mVmFile.length() > 0) {
			mFileParam.put("voice", mVmFile);
		}
		
		// 성별
		mPostParam.put("gender", mListSex[mSexSelect]);
		
		// 찾는사람
		mPostParam.put("tendency", mListSeek[mSeekSelect]);
		
		// 생일
		mPostParam.put("birthday", mBtnBirthday.getText().toString());
		
		// 혈액형은 mListBlood에 맞는 문자열을 보낸다.
		mPostParam.put("bloodtype", getString(mListBlood[mBloodSelect]));
		
		// 위도
		mPostParam.put("latit", new StringBuilder().append(mLatitude).toString());
		// 경도
		mPostParam.put("longit", new StringBuilder().append(mLongitude).toString());
		
		// City and country go as the shown labels, whether they came from the server, the map or
		// geocoding.
		mPostParam.put("city", mTxtCity.getText().toString());
		
		mPostParam.put("country", mTxtCountry.getText().toString());
		
		// 국가코드	
		mPostParam.put("localcode", mCCode);
		
		// 소개말
		mPostParam.put("intro", mEdtIntroduce.getText().toString());
			
		// 하고 싶은일
		mPostParam.put("wanna_do", mEdtWanna.getText().toString());
		mPostParam.put("cond_do", mEdtIwilldo.getText().toString());
		mPostParam.put("cond_gift", mGiftSelect);
		// 관심사 등록
		mPostParam.put("music", mEdtMusic.getText().toString());
		mPostParam.put("movie", mEdtMovie.getText().toString());
		mPostParam.put("sports", mEdtSports.getText().toString());
		mPostParam.put("education", mEdtEducation.getText().toString());
		mPostParam.put("religion", mEdtReligion.getText().toString());
				
		// Multipart upload of mPostParam and mFileParam with no extra user map; the reply goes to
		// onUpdateProfileComplete.
		mHttpPost.sendFile(mID, mAccessKey, 
				"https://api.service.example/user/profile/setting", 
				mPostParam, mFileParam, null);
		
		return mRet;
	}
	
	/**
	 * A reply with code 0 is a success; then the UI runnable confirms, opens Main only when
	 * profile_done was not yet set, stores tendency and profile_done, refreshes the chat list and
	 * finishes.
	 */
	WNHttpPost.OnLoadFileCompleted onUpdateProfileComplete = new WNHttpPost.OnLoadFileCompleted() {
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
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
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						String msg = getString(R.string.global_complete);
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						
						// Read before profile_done is written below, so Main is launched only on
						// the first completed save.
						if (!mPref.getBoolean("profile_done", false)) {
							Intent intent = new Intent(mContext, Main.class);
							intent.putExtra("app_update", mIsUpdateApp);
							intent.putExtra("app_version", mNewAppVer);
							
							startActivity(intent);
						}
						
						SharedPreferences.Editor editor = mPref.edit();
						editor.putString("tendency", mListSeek[mSeekSelect]);
						editor.putBoolean("profile_done", true);
						editor.commit();
	                                                       
						readChatList();
						
						finish();
					}
				}
			});
		}
	};
	
	/**
	 * "M" selects man and any other value except "null" selects woman; "null" leaves the buttons
	 * and mSexSelect unchanged.
	 */
	private void setSex(String sex) {
		if (!sex.equals("null")) {
			if (sex.equals(mListSex[SEX_MAN])) {
				mBtnSexMan.setBackgroundResource(R.drawable.sex_left_btn_over);
				mBtnSexMan.setTextColor(Color.WHITE);
				
				mBtnSexWoman.setBackgroundResource(R.drawable.sex_right_btn);
				mBtnSexWoman.setTextColor(Color.BLACK);
				
				mSexSelect = SEX_MAN;
			} else {
				mBtnSexMan.setBackgroundResource(R.drawable.sex_left_btn);
				mBtnSexMan.setTextColor(Color.BLACK);
				
				mBtnSexWoman.setBackgroundResource(R.drawable.sex_right_btn_over);
				mBtnSexWoman.setTextColor(Color.WHITE);
				
				mSexSelect = SEX_WOMAN;
				
			}
		}
	}

	/**
	 * "M" and "W" select their segments and any other value except "null" selects both; "null"
	 * leaves mSeekSelect at -1.
	 */
	private void setSeek(String tendency) {
		if (!tendency.equals("null")) {
			if (tendency.equals(mListSeek[SEEK_MAN])) {
				mBtnSeekMan.setBackgroundResource(R.drawable.seeking_center_btn_over);
				mBtnSeekMan.setTextColor(Color.WHITE);
				
				mBtnSeekWoman.setBackgroundResource(R.drawable.seeking_left_btn);
				mBtnSeekWoman.setTextColor(Color.BLACK);
				
				mBtnSeekBoth.setBackgroundResource(R.drawable.seeking_right_btn);
				mBtnSeekBoth.setTextColor(Color.BLACK);
				
				mSeekSelect = SEEK_MAN;
			} else if (tendency.equals(mListSeek[SEEK_WOMAN])) {
				mBtnSeekMan.setBackgroundResource(R.drawable.seeking_center_btn);
				mBtnSeekMan.setTextColor(Color.BLACK);
				
				mBtnSeekWoman.setBackgroundResource(R.drawable.seeking_left_btn_over);
				mBtnSeekWoman.setTextColor(Color.WHITE);
				
				mBtnSeekBoth.setBackgroundResource(R.drawable.seeking_right_btn);
				mBtnSeekBoth.setTextColor(Color.BLACK);
				
				mSeekSelect = SEEK_WOMAN;
			} else {
				mBtnSeekMan.setBackgroundResource(R.drawable.seeking_center_btn);
				mBtnSeekMan.setTextColor(Color.BLACK);
				
				mBtnSeekWoman.setBackgroundResource(R.drawable.seeking_left_btn);
				mBtnSeekWoman.setTextColor(Color.BLACK);
				
				mBtnSeekBoth.setBackgroundResource(R.drawable.seeking_right_btn_over);
				mBtnSeekBoth.setTextColor(Color.WHITE);
				
				mSeekSelect = SEEK_BOTH;
			}
		}
	}
	
	/**
	 * Clears b_chat_update before asking for page 1 of the channels; the callback sets it back to
	 * true only when the refresh fails. It uses its own WNHttpPost, so mHttpPost's listener is
	 * kept, but mPostParam, mRet and mErrMsg are shared.
	 */
	private void readChatList() {
		WNUtility.log("Chat - readChatList()");
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean("b_chat_update", false);
		editor.commit();
		
		WNHttpPost api = new WNHttpPost(this);
		api.setOnLoadCompleteListener(onReadChatListCompleted);

		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("page", "1");
		
		api.connect(mID, mAccessKey, "https://api.service.example/chat/channels", mPostParam);
	}
	
	/**
	 * On code 0 the local chat table is emptied and then refilled with one row per channel from
	 * "ch_list"; text fields are URL-decoded and the JSON text "null" is replaced by a
	 * placeholder, an empty string or the last stored message.
	 */
	WNHttpPost.OnLoadCompleted onReadChatListCompleted = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						WNUtility.deleteChatAll(mContext);
						JSONArray jArr = new JSONArray(json.getString("ch_list"));
						int nCnt = jArr .length();
						if (nCnt >= 1) {
							for (int i = 0; i < nCnt; ++i) {
								String sChatID = jArr.getJSONObject(i).getString("chat_id").toString();
								
								String sTitle = jArr.getJSONObject(i).getString("title").toString();
								if(!sTitle.equals("null")) {
									sTitle = URLDecoder.decode(sTitle);
								} else {
									sTitle = getString(R.string.global_no_input);
								}
								// "chatters" is the member count and "badge" the unread count,
								// both passed as-is to insertChat.
								Integer nMemCnt = jArr.getJSONObject(i).getInt("chatters");
								int nNewMsg = jArr.getJSONObject(i).getInt("badge");
								boolean bHotline = jArr.getJSONObject(i).getBoolean("b_hotline");
								String sDate = jArr.getJSONObject(i).getString("reg_date");
								if(!sDate.equals("null")) {
									sDate = URLDecoder.decode(sDate);
									// reg_date arrives URL-encoded and in GMT and is converted to
									// local time for display.
									sDate = WNUtility.getLocalDateFromGMT(mContext, sDate);
								} else {
									sDate = "";
								}
								
								JSONObject user = jArr.getJSONObject(i).getJSONObject("user");
								String sYProfile = user.getString("image");
								if(!sYProfile.equals("null")) {
									sYProfile = WNUtility.convertPicPath(URLDecoder.decode(sYProfile), 100);
								}
									
								
								String sLMsg = jArr.getJSONObject(i).getString("last_msg");
								if(!sLMsg.equals("null")) {
									sLMsg = URLDecoder.decode(sLMsg);
								} else {
									// With no last message from the server, the last message
									// stored locally for this chat is kept.
									sLMsg = WNUtility.getLastMsg(mContext, sChatID);
								}
								
								boolean bExchange = jArr.getJSONObject(i).getBoolean("xable");
								
								JSONObject master = jArr.getJSONObject(i).getJSONObject("master");
								String sID = master.getString("mem_id").toString();
								if(!sID.equals("null")) {
									sID = URLDecoder.decode(sID);
								}
								String sFName = master.getString("first_name").toString();
								if(!sFName.equals("null")) {
									sFName = URLDecoder.decode(sFName);
								} else {
									sFName = "";
								}
								String sLName = master.getString("last_name").toString();
								if(!sLName.equals("null")) {
									sLName = URLDecoder.decode(sLName);
								} else {
									sLName = "";
								}
								String sNick = WNUtility.makeFullName(sFName, sLName);
								String sImg  = master.getString("image").toString();
								if(!sImg.equals("null")) {
									sImg = WNUtility.convertPicPath(URLDecoder.decode(sImg), 100);
								}
								String sSex  = master.getString("gender").toString();
								
								try {
									if (!WNUtility.insertChat(mContext, 
											sChatID, bHotline, bExchange, sID, 
											sNick, sImg, sSex, sTitle, 
											nMemCnt, nNewMsg, sDate, sYProfile, sLMsg)) {
										mRet = false;
									}
								} catch (SQLException e) {
									mRet = false;
								}
							}
							
							mRet = true;
						} else {
							mRet = true;
						}
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					WNUtility.log(e.getMessage());
					mRet = false;
					mErrMsg = null;
				}
			} else {
				mErrMsg = result;
			}
			
   		    // Only the failure path writes prefs, setting b_chat_update to true so the refresh can
   		    // be tried again.
   		    Profile.this.runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();

					if (!mRet) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						
						WNUtility.log("onReadChatListCompleted() : " + mErrMsg);
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("b_chat_update", true);
						editor.commit();
					}
				}
			});
		}
	};

	/**
	 * Before the profile is done, Back must be pressed twice within 1500 ms: the first press shows
	 * an exit toast and arms mIsFinish, and the second removes all activities. Once profile_done
	 * is set, Back simply closes this screen.
	 */
	@Override
	public void onBackPressed() {
		if (mIsFinish) {			
			WNUtility.removeAllActivity();
			finish();
		} else {
			if (mPref.getBoolean("profile_done", false)) {
					finish();
			} else{
				mIsFinish = true;
				Toast.makeText(this, getString(R.string.global_app_exit_msg), 1000).show();
				mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
		
				public void run() {
					mIsFinish = false;
					}
				}, 1500);
			}
		}
	}
	
	/**
	 * True during the 1500 ms window after the first Back press; the delayed runnable clears it.
	 */
	private boolean mIsFinish = false;
	
}
