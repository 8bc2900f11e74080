/*
 * Builds the screen where a signed-in user creates a "pick one" game. The user picks a gift, a
 * quantity, a world or country restriction, an optional message and an optional photo, then posts
 * them as a multipart upload. Picker screens return their choices through onActivityResult, keyed
 * by the request-code constants. Photos are resized to files and listed in mListPhoto, and only
 * the first one is uploaded. createGame sends the request and onCreateGameComplete handles the
 * reply, which either shows an error or sets two preference flags and closes the screen.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
 * The fields below are shared between onCreate, the result handler, the photo menu and the upload
 * callback, so each handler reads state that another one set.
 */
public class PickOneCreate extends Activity {
	private Activity		mContext;
	private WNHttpPost		mHttpPost;

	private LinearLayout	mLayLogo, mLayTitle;
	private TextView		mTxtGTitle, mTxtTitle, mTxtPrize;
	private Button			mBtnGift, mBtnMenu, mBtnRestrict, mBtnImage, mBtnCreate;
	private ImageView		mImgPhoto;
	private EditText		mEdtMessage, mEdtQty;

	private int				mIVWidth, mIVHeight;
	private int				mLCDWidth, mLCDHeight;

	private String			mID, mAccessKey, mNick;
	private String			mErrMsg;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on these same values to
	 * tell which picker has returned.
	 */
	final int				LIST_GIFT_SELECT		= 1;
	final int				LIST_RESTRICT_SELECT	= 2;
	final int				MODE_FROM_CAMERA		= 3;
	final int				MODE_FROM_THUMB_VIEW	= 4;

	private boolean			mRet					= false;
	private boolean			mIsMember				= false;

	private ProgressDialog	mProgDlg				= null;
	private Thread			mThread					= null;

	private int				mRestrictSelect			= 0;			//	0: world, 1: country
	static final int		RESTRICT_WORLD			= 0;
	static final int		RESTRICT_COUNTRY		= 1;
	/**
	 * Indexed by mRestrictSelect, so a restrict value returned by the picker must be 0 or 1 or the
	 * label lookup goes out of bounds.
	 */
	static final int[]		mListRestrict			= { R.string.pickone_create_world,
														R.string.pickone_create_my_country };

	/**
	 * The empty string means no gift is chosen yet, and verifyInput rejects it.
	 */
	private String			mGiftSelect				= "";
	private int				mGiftPrice				= 0;

	private ArrayList<String>	mListPhoto;
	private ArrayList<Bitmap>	mListThumb;

	private String			mFileName				= null;
	private Uri				mPhotoUri				= null;
	private String			mFullImgPath			= null;
	private File			mFileAttach				= null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pick_one_create);

		mNick = getIntent().getStringExtra("nick");

		mContext = this;
		mHttpPost = new WNHttpPost(this);

		// The stored key has the form "id,key" and is split on the comma below. With no key
		// stored, the user is sent to Login and none of the views or lists are set up.
		String sKey = WNUtility.getAccessKey(this);
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		} else {
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			mIsMember = true;

			mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
			mLayLogo.setVisibility(View.GONE);

			mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);

			mTxtTitle = (TextView) findViewById(R.id.title);
			mTxtTitle.setText(R.string.menu_pick_one);

			mBtnMenu = (Button) findViewById(R.id.btnMenu);
			mBtnMenu.setVisibility(View.GONE);

			mTxtGTitle = (TextView) findViewById(R.id.txtTitle);
			mTxtGTitle.setText(String.format(getString(R.string.pickone_list_title), mNick));

			mEdtMessage = (EditText) findViewById(R.id.edtMessage);

			mBtnGift = (Button) findViewById(R.id.btnGift);
			mBtnGift.setOnClickListener(OnButtonClick);

			mEdtQty = (EditText) findViewById(R.id.edtQty);
			// Recomputes the prize shown as gift unit price times quantity times two; for example,
			// price 50 with quantity 3 shows "300". Empty text is skipped so clearing the field
			// does not parse an empty string.
			mEdtQty.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if (s.toString().length() > 0) {
						int prize = mGiftPrice * Integer.parseInt(mEdtQty.getText().toString()) * 2;
						mTxtPrize.setText(String.format("%,d %s", prize, getString(R.string.global_coin)));
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
			});

			mTxtPrize = (TextView) findViewById(R.id.txtPrize);

			mBtnRestrict = (Button) findViewById(R.id.btnRestrict);
			mBtnRestrict.setOnClickListener(OnButtonClick);

			mImgPhoto = (ImageView) findViewById(R.id.imgPhoto);

			mBtnImage = (Button) findViewById(R.id.btnPhoto);
			mBtnImage.setOnClickListener(OnButtonClick);

			mBtnCreate = (Button) findViewById(R.id.btnCreate);
			mBtnCreate.setOnClickListener(OnButtonClick);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mLCDWidth = dm.widthPixels;
			mLCDHeight = dm.heightPixels;

			mIVWidth = mLCDWidth - WNUtility.PixelFromDP(mContext, 0) * 2;
			// Keeps a 428:300 aspect ratio taken from the screen width; for example, a
			// 856-pixel-wide screen gives 600.
			mIVHeight = mLCDWidth * 300 / 428;

			mListPhoto = new ArrayList<String>();
			mListThumb = new ArrayList<Bitmap>();

			// Shows the initial label, which is world because mRestrictSelect starts at 0.
			mBtnRestrict.setText(getString(mListRestrict[mRestrictSelect]));
		}
	}

	/**
	 * Applies whatever a child screen returns. Results other than RESULT_OK are ignored, so
	 * cancelling a picker keeps the previous choices.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bm;
		BitmapFactory.Options option;
		String path, sFile, sImg;
		int cnt, idx, price;

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case LIST_GIFT_SELECT:
					mGiftSelect = data.getStringExtra("gift");
					// The gift picker returns the unit price as a string. When a quantity is
					// already entered, the prize is refreshed here because the TextWatcher only
					// fires on typing.
					mGiftPrice = Integer.parseInt(data.getStringExtra("unit"));
					if (mEdtQty.getText().toString().length() > 0) {
						price = mGiftPrice * Integer.parseInt(mEdtQty.getText().toString()) * 2;
						mTxtPrize.setText(String.format("%,d %s", price, getString(R.string.global_coin)));
					}
					break;

				case LIST_RESTRICT_SELECT:
					mRestrictSelect = Integer.parseInt(data.getStringExtra("restrict"));
					mBtnRestrict.setText(getString(mListRestrict[mRestrictSelect]));
					break;

				case MODE_FROM_CAMERA:
					// without an output file the camera only returns the bitmap, so store it in the gallery
					if (!WNUtility.isCameraCompatible()) {
						bm = (Bitmap) data.getExtras().get("data");
						sImg = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null);
						path = WNUtility.getRealImagePathFromURI(this, Uri.parse(sImg));
						mPhotoUri = (path == null) ? null : Uri.fromFile(new File(path));
					}

					// In the compatible-camera path, mPhotoUri was set before launching the camera
					// in displayPhotoMenu. In the other path it comes from the gallery insert just
					// above.
					if (mPhotoUri == null) {
						Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
						break;
					}

					path = mPhotoUri.getPath();
					if (path == null) {
						mFileAttach = null;
						mPhotoUri = null;
					} else {
						// Produces a resized copy of the captured image. A null result aborts with
						// a toast and leaves the earlier photo list untouched.
						mFileAttach = WNUtility.changePicSize(path, null);
						if (mFileAttach == null) {
							Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_LONG).show();
							break;
						}
						// The lists are cleared only after a resize succeeds, so a failed capture
						// does not wipe the current selection.
						mListPhoto.clear();
						mListThumb.clear();

						// The path stored for upload is the result of a second changePicSize pass,
						// this time on the already-resized file.
						sFile = WNUtility.changePicSize(mFileAttach.getAbsolutePath(), null).getAbsolutePath();
						mListPhoto.add(sFile);

						option = new BitmapFactory.Options();
						// Decodes at a quarter of the width and height (one sixteenth of the
						// pixels) before the thumbnail step, keeping memory low.
						option.inSampleSize = 4;
						bm = BitmapFactory.decodeFile(mFileAttach.getAbsolutePath(), option);
						bm = WNUtility.resizeBitmapImage(bm, 100);
						mListThumb.add(bm);

						bm = BitmapFactory.decodeFile(mFileAttach.getAbsolutePath());
						mImgPhoto.setImageBitmap(bm);
						mImgPhoto.setVisibility(View.VISIBLE);
					}
					break;

				case MODE_FROM_THUMB_VIEW:
					// The thumbnail picker returns a count plus extras named "photo0" up to
					// "photo" followed by count minus one.
					cnt = data.getIntExtra("cnt", 0);
					if (cnt > 0) {
						mListPhoto.clear();
						mListThumb.clear();

						for (idx = 0; idx < cnt; idx++) {
							Uri uri = Uri.parse(data.getStringExtra("photo" + idx));
							if (uri != null) {
								// A photo that fails to resize is skipped with a toast and the
								// loop goes on, so the lists can end up shorter than cnt.
								File fPic = WNUtility.changePicSize(uri.toString(), null);
								if (fPic == null) {
									Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_LONG).show();
									continue;
								}
								sFile = fPic.getAbsolutePath();
								mListPhoto.add(sFile);

								option = new BitmapFactory.Options();
								option.inSampleSize = 4;
								bm = BitmapFactory.decodeFile(sFile, option);
								bm = WNUtility.resizeBitmapImage(bm, 100);
								mListThumb.add(bm);

								// The preview is replaced on every pass, so it ends up showing the
								// last photo that resized successfully.
								bm = BitmapFactory.decodeFile(sFile);
								mImgPhoto.setImageBitmap(bm);
								mImgPhoto.setVisibility(View.VISIBLE);
							}
						}
					}
					break;
			}
		}
	}

	/**
	 * Offers three items: camera, album and a cancel item that also clears any chosen photo.
	 */
	private void displayPhotoMenu() {
		String[] dialog_list = {getString(R.string.write_photo_from_camera), getString(R.string.write_photo_from_album), getString(R.string.global_cancel)};

		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.global_menu_title));

		dialog.setItems(dialog_list, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				String state;
				Intent i;

				switch(which){
					case 0: // Camera
						state = Environment.getExternalStorageState();
						// Both the camera and the album need external storage mounted; otherwise
						// only a toast is shown.
						if (!Environment.MEDIA_MOUNTED.equals(state)) {
							Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
						} else {
							i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

							if (!WNUtility.isCameraCompatible()) {
								// In this mode no file URI is passed, and onActivityResult reads
								// the bitmap from the result extras instead.
								i.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
							} else {
								SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
								// The timestamp gives a per-second file name. mPhotoUri is kept so
								// onActivityResult can find the captured file.
								mFileName = timeStampFormat.format(new Date(System.currentTimeMillis()));
								mPhotoUri = Uri.fromFile(new File(WNUtility.FOOKUP_DIR, mFileName + ".jpg"));
								i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
							}
							startActivityForResult(i, MODE_FROM_CAMERA);
						}
						break;

					case 1: // gallery
						state = Environment.getExternalStorageState();
						if (!Environment.MEDIA_MOUNTED.equals(state)) {
							Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
						} else {
							i = new Intent(mContext, CommonThumbView.class);
							startActivityForResult(i, MODE_FROM_THUMB_VIEW);
						}
						break;

					// The "cancel" item also clears the current photo lists and hides the preview,
					// so the upload goes out without a photo.
					case 2:
						mListPhoto.clear();
						mListThumb.clear();
						mImgPhoto.setImageBitmap(null);
						mImgPhoto.setVisibility(View.GONE);
						break;
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**************************************************************************************************************************************************
	 * Operation
	 **************************************************************************************************************************************************/
	WNHttpPost.OnLoadFileCompleted		onCreateGameComplete = new WNHttpPost.OnLoadFileCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			if (bSuccess == true) {
				JSONObject json;
				int nCode;

				try {
					json = new JSONObject(result);
					nCode = json.getInt("code");
					if (nCode == 0) {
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

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();

					if (mRet == false) {
						// mErrMsg stays null when parsing fails or no message is given, so a
						// generic error text is shown instead.
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						mErrMsg = getString(R.string.global_complete);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();

						// Sets the list and join update flags in the app's private preferences
						// before the screen closes.
						SharedPreferences	pref = getSharedPreferences("com.jalbelia.dailycouple", MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("pickone_list_update", true);
						editor.putBoolean("pickone_join_update", true);
						editor.commit();

						finish();
					}
				}
			});
		}
	};

	/**
	 * Sends the game fields and at most one photo to the create endpoint. The outcome is handled
	 * by onCreateGameComplete.
	 */
	private boolean createGame() {
		WNHttpPost post;
		HashMap<String, String> param = new HashMap<String, String>();
		HashMap<String, String> file = new HashMap<String, String>();
		post = new WNHttpPost(mContext);
		post.setOnLoadFileCompleteListener(onCreateGameComplete);

		// mRet and mErrMsg are reset first so a previous attempt's result cannot leak into this
		// reply's handling.
		mRet = false;
		mErrMsg = null;
		param.clear();
		file.clear();

		param.put("gift_id", mGiftSelect);
		param.put("qty", mEdtQty.getText().toString());
		param.put("restrict", String.valueOf(mRestrictSelect));

		String msg = mEdtMessage.getText().toString();
		// A message that is empty or only whitespace is left out of the request entirely.
		if (msg.trim().length() > 0) {
			param.put("message", msg);
		}

		if (mListPhoto.size() > 0) {
			file.put("photo", mListPhoto.get(0));
		}

		post.sendFile(mID, mAccessKey, "https://api.app.example/pickone/create", param, file, null);

		// Returns mRet as it stands when sendFile returns; the click handler does not use this
		// value.
		return mRet;
	}
	/****************************************************************************
	 * progress bar
	 ****************************************************************************/
	public void startProgressbar() {
		// The null check keeps repeated taps from stacking several dialogs. stopProgressbar resets
		// the field to null so the dialog can be shown again.
		if (mProgDlg == null) {
			// The dialog can be cancelled; cancelling it interrupts mThread when that thread is
			// set and still running.
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mThread != null) {
						if (mThread.isAlive() == true) {
							mThread.interrupt();
						}
					}
				}
			});
		}
	}

	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	/**
	 * Checks quantity before gift, so only the first problem found is shown. A quantity of "0"
	 * fails the same way as an empty field.
	 */
	private boolean verifyInput() {
		boolean	bRet = false;
		String qty = mEdtQty.getText().toString();

		if (qty.length() < 1 || Integer.parseInt(qty) < 1) {
			Toast.makeText(mContext, getString(R.string.err_pickone_no_qty), Toast.LENGTH_SHORT).show();
		} else {
			if (mGiftSelect.length() < 1) {
				Toast.makeText(mContext, getString(R.string.err_pickone_no_gift), Toast.LENGTH_SHORT).show();
			} else {
				bRet = true;
			}
		}

		return bRet;
	}

	/**
	 * Dispatches the four buttons. Gift and restriction open pickers whose results arrive in
	 * onActivityResult, and create validates the input, shows the progress dialog and starts the
	 * upload.
	 */
	private View.OnClickListener OnButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i;

			switch (v.getId()) {
				case R.id.btnGift:
					i = new Intent(mContext, GiftList.class);
					startActivityForResult(i, LIST_GIFT_SELECT);
					break;

				case R.id.btnRestrict:
					i = new Intent(mContext, CommonList.class);
					// The list screen is opened in mode 12, and its "restrict" result is parsed as
					// the index into mListRestrict.
					i.putExtra("mode", 12);
					startActivityForResult(i, LIST_RESTRICT_SELECT);
					break;

				case R.id.btnPhoto:
					displayPhotoMenu();
					break;

				case R.id.btnCreate:
					if (verifyInput() == true) {
						startProgressbar();
						createGame();
					}
					break;
			}
		}
	};
}
