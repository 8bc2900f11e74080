/*
 * Shows one chat channel as a list of messages read from the local message database, and keeps
 * that list in step with the server by posting to the chat endpoints and inserting the JSON reply.
 * Each channel is one of two kinds, chosen by the b_hotline flag in mChannelInfo: hotline chats
 * offer attachments, and non-hotline chats show a yes/no panel whose state comes from the server's
 * x_stamp pair through setXStamp into mExchangeMode. Outgoing text is written to the database
 * first under a provisional msg_id and then sent; the server's id replaces it on success, and the
 * row is deleted on failure. Camera, gallery, crop, map and sub-menu screens are started with
 * request codes and handled in onActivityResult. A broadcast receiver, registered in onResume and
 * removed in onPause, reloads the list when a push arrives for this chat.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.LocationSource;
import com.jalbelia.dailycouple.helper.ChannelsDbAdapter;
import com.jalbelia.dailycouple.helper.DateUtil;
import com.jalbelia.dailycouple.helper.DiskFileCache;
import com.jalbelia.dailycouple.helper.MessageCursorAdapter;
import com.jalbelia.dailycouple.helper.MessageDbAdapter;
import com.jalbelia.dailycouple.helper.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener so that loadGps can register this activity for position updates; the
 * two LocationSource methods below have empty bodies.
 */
public class Channel extends Activity implements LocationListener, LocationSource {
	static final String TAG = "Chat-channel";
	
	static int CHAT_SAFE = 1;
	static int CHAT_HOTLINE = 2;

	private Context mContext;
    private String mID;
    private String mAccessKey;
    /**
     * Channel row loaded by getChannelInfor (chat_id, b_hotline, badge, background, master_mem_id
     * and others), plus the "me" and "other" exchange stamps that setXStamp adds at run time. Most
     * methods read chat_id from it, so it must hold a row before they run.
     */
    private Bundle mChannelInfo;

    private LinearLayout mLayLogo;
    private LinearLayout mLayTitle;
    private TextView mTxtTitle;
    private ImageView mImgBG;
    private Button mBtnMenu;
    private Button mBtnSMenu;

    private LinearLayout mLayExchange;
    private TextView mTxtQuestion;
    private Button mBtnYes;
    private Button mBtnNo;
    
    private Button mBtnCamera;
    private Button mBtnAttach;

    private EditText mEdtPost;
    private Button mBtnPost;
    private TextView mTxtNewMsg;

    private ListView mListArticle;

    private ProgressDialog mProgDlg = null;
    private SharedPreferences mPref = null;
    
    private DiskFileCache imageDownloader;
    private LocationManager mLocManager;
    /**
     * Adapter position of the long-pressed message, or -1 when none is selected;
     * onMessageLongClick sets it and onMsgMenuClick reads it and then resets it.
     */
    private int mMsgSelected = -1;

    private MessageDbAdapter mDbHelper;
	private MessageCursorAdapter dataAdapter;
    
    /**
     * Shared between the code that starts a camera or gallery screen and onActivityResult. Camera
     * launches set it to a target file before starting the capture, so the result handler knows
     * where the image was written.
     */
    private Uri mPhotoUri = null;
	boolean mIsNeedCrop = true;

    /**
     * Message type codes, stored in the "type" column and sent as m_type. Plain types are digits
     * and exchange events start with x; the row binder's pattern picks 0, 1, 2, x4 and x7 as
     * bubbles.
     */
    final String MSG_TYPE_TEXT		= "0";
	final String MSG_TYPE_PHOTO		= "1";
	final String MSG_TYPE_LOCATION	= "2";
	
	final String MSG_TYPE_NEW_ATTENDER	= "5";
	final String MSG_TYPE_LEAVE			= "6";
	
	/**
	 * Stamp values that appear in the server's x_stamp "me" and "other" fields and as message
	 * types. x11 and x12 answer the photo offer, x3 marks an upload and x4 completion; x51, x52,
	 * x6 and x7 play the same roles for location.
	 */
	final String XCH_START 				= "x0";
	final String XCH_PHOTO_YES			= "x11";
	final String XCH_PHOTO_NO			= "x12";
	final String XCH_PHOTO_SEND			= "x3";
	final String XCH_PHOTO_COMPLETE		= "x4";
	final String XCH_LOCATION_YES		= "x51";
	final String XCH_LOCATION_NO		= "x52";
	final String XCH_LOCATION_SEND		= "x6";
	final String XCH_LOCATION_COMPLETE	= "x7";
	
	/**
	 * Local exchange states held in mExchangeMode. setExchangeMode switches on them to set the
	 * panel, and the yes/no handlers compare against EXCHANGE_PHOTO_UPLOADED (4): a mode below 4
	 * answers the photo question and any other value answers the location question.
	 */
	private final int EXCHANGE_PHOTO_NONE			= 1;
	private final int EXCHANGE_PHOTO_WAITING		= 2;
	private final int EXCHANGE_PHOTO_BOTH_YES		= 3;
	private final int EXCHANGE_PHOTO_UPLOADED		= 4;
	private final int EXCHANGE_PHOTO_COMPLETE		= 5;
	
	private final int EXCHANGE_LOCATION_NONE		= 5;
	private final int EXCHANGE_LOCATION_WAITING		= 6;
	private final int EXCHANGE_LOCATION_BOTH_YES	= 7;
	private final int EXCHANGE_LOCATION_EXCHANGING	= 8;
	private final int EXCHANGE_LOCATION_COMPLETE	= 9;
	/**
	 * Starts at EXCHANGE_PHOTO_NONE, so until the first x_stamp arrives a yes or no tap answers
	 * the photo question.
	 */
	private int mExchangeMode = 1;
	
	/**
	 * Request codes passed to startActivityForResult. onActivityResult acts on them only when
	 * resultCode is RESULT_OK, so a cancelled screen does nothing.
	 */
	private final int MODE_PERSON_ADD				= 0;
	private final int MODE_ATTACH_FROM_CAMERA		= 20;
	private final int MODE_ATTACH_FROM_GALLERY		= 21;
	private final int MODE_SET_BG_FROM_GALLERY		= 22;
	private final int MODE_SET_BG_FROM_CAMERA		= 23;
	private final int MODE_IMAGE_FROM_CAMERA		= 30;
	private final int MODE_IMAGE_FROM_GALLERY		= 31;
	private final int MODE_IMAGE_CROP				= 32;
	private final int MODE_CAMERA_CROP				= 33;
	private final int MODE_LOAD_MAP					= 40;
	private final int CALL_SUB_MENU					= 41;
	private final int CALL_SAFE_POPUP				= 42;
	private final int CALL_REPUTATION				= 43;
	private final int MODE_SEND_MY_PHOTO			= 44;
	private final int SELECT_REPORT					= 45;
	private final int SELECT_ATTENDER_FOR_BLOCK		= 46;
	private final int SELECT_ATTENDER_FOR_REPORT	= 47;
	
	/**
	 * Receives push broadcasts whose "message" extra is JSON with the chat id in "c". It either
	 * reloads this chat, clears a new-message flag for a chat already stored locally, or fetches
	 * an unknown channel.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// The editor is opened before parsing and committed after the try block, so the commit
	    	// happens once per broadcast even when the JSON cannot be parsed.
	    	SharedPreferences.Editor editor = mPref.edit();
	    	final String message = intent.getStringExtra("message");
	    	try {
	    		JSONObject json = new JSONObject(message);
	    		final int chat_id = json.getInt("c");
	    		// A push for the open chat pulls new rows from the recv endpoint and clears the
	    		// flag that matches the chat's kind, hotline or non-hotline.
	    		if (mChannelInfo.getInt("chat_id") == chat_id) {
	    			readMessage();
	    			if (mChannelInfo.getBoolean("b_hotline"))
	    				editor.putBoolean("new_hotline", false);
	    			else
	    				editor.putBoolean("new_safechat", false);
	    		}
	    		else {
	    	    	// For another chat that is already in the local database, only the kind's flag
	    	    	// is cleared and no messages are loaded.
	    	    	Bundle otherInfo = mDbHelper.getChannelInfor(chat_id);
	    	    	if (!otherInfo.isEmpty()) {
		    			if (otherInfo.getBoolean("b_hotline"))
		    				editor.putBoolean("new_hotline", false);
		    			else
		    				editor.putBoolean("new_safechat", false);
	    	    	}
	    	    	else {
	    	    		// The chat is not stored locally, so newChannel fetches it on a separate
	    	    		// thread and the receiver returns without waiting for that request.
	    	    		Thread thread = new Thread(new Runnable() {
		    				public void run() {
		    					newChannel(String.valueOf(chat_id));
		    				}
	    	    		});
	    	    		thread.start();
	    	    	}
	    		}
			} catch (JSONException e) {
				Log.d(TAG, "Got message: " + message);
				e.printStackTrace();
			}
	    	editor.commit();
	    }
	};
	
	File mAttachFile = null;
	String mPhotoCID = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate :: " + savedInstanceState);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_room);
        
        // The stored key has the form "memberId,key": index 0 becomes mID and index 1 becomes
        // mAccessKey, which every request below passes along.
        String sKey = WNUtility.getAccessKey(this);
        if (sKey == null) {
            // With no stored key, the chat-room context is cleared, the package's launch screen is
            // started and this activity finishes without building its views.
            WNUtility.CHAT_ROOM_CONTEXT = null;
        	Intent login = this.getPackageManager().getLaunchIntentForPackage("com.jalbelia.dailycouple");
    		this.startActivity(login);
    		this.finish();
        }
        else {
        	// Publishes this activity through WNUtility.CHAT_CONTEXT before the channel is loaded.
        	WNUtility.CHAT_CONTEXT = this;
        	
			String aUI[] = sKey.split(",");
			mID = aUI[0];
		    mAccessKey = aUI[1];
		    mContext = this;
	        
	        // The "chat_id" extra picks the channel to show, and the same string is used for the
	        // database lookup at the try block below.
	        String chat_id = this.getIntent().getStringExtra("chat_id");
	        if (chat_id == null)
	        	finish();
	        
	        imageDownloader = new DiskFileCache(this);
	        mPref = this.getSharedPreferences("com.jalbelia.dailycouple", 0);
	        
	        // UI initialize
	        mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
	        mLayLogo.setVisibility(View.GONE);
	        mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
	        mLayTitle.setVisibility(View.VISIBLE);
	        mTxtTitle = (TextView)findViewById(R.id.title);
	        mImgBG = (ImageView)findViewById(R.id.imgBG);
	        
	        mBtnMenu = (Button)findViewById(R.id.btnMenu);
	        mBtnMenu.setVisibility(View.GONE);
	        mBtnSMenu = (Button)findViewById(R.id.btnSubMenu);
	        mBtnSMenu.setOnClickListener(OnButtonClick);
	        mBtnSMenu.setVisibility(View.VISIBLE);
	        
	        mLayExchange = (LinearLayout)findViewById(R.id.exchange_layout);
	        mLayExchange.setVisibility(View.GONE);
	        mTxtQuestion = (TextView)findViewById(R.id.txtQuestion);
	        mBtnYes = (Button)findViewById(R.id.btnYes);
	        mBtnYes.setText(R.string.global_yes);
	        mBtnYes.setBackgroundResource(R.drawable.safe_short_btn);
	        mBtnYes.setOnClickListener(OnButtonClick);
	        mBtnNo = (Button)findViewById(R.id.btnNo);
	        mBtnNo.setText(R.string.global_no);
	        mBtnNo.setBackgroundResource(R.drawable.safe_short_btn);
	        mBtnNo.setOnClickListener(OnButtonClick);
	        
	        mBtnCamera = (Button)findViewById(R.id.btnExCamera);
	        mBtnCamera.setVisibility(View.GONE);
	        mBtnCamera.setOnClickListener(OnButtonClick);
	        
	        mBtnAttach = (Button)findViewById(R.id.btnAttach);
	        mBtnAttach.setVisibility(View.GONE);
	        mBtnAttach.setOnClickListener(OnButtonClick);
	        
	        mEdtPost = (EditText)findViewById(R.id.edtPost);
	        // Caps a single text post at 1000 characters.
	        mEdtPost.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
	        mBtnPost = (Button)findViewById(R.id.btnPost);
	        mBtnPost.setOnClickListener(OnButtonClick);
        
	        mTxtNewMsg = (TextView)findViewById(R.id.txtNew);
	        mTxtNewMsg.setOnClickListener(OnButtonClick);
	        
	        mListArticle = (ListView)findViewById(R.id.lstBoard);
	        
	    	try {
	    		// The database adapter stays open for the whole life of the activity. onDestroy
	    		// closes it, and so does leave once the server confirms the exit.
	    		mDbHelper = new MessageDbAdapter(this).open();
		    	mChannelInfo = mDbHelper.getChannelInfor(chat_id);
		    	if (!mChannelInfo.isEmpty()) {
		    		// Opening a channel clears its popup flag and unread badge in the channels
		    		// table. The badge column is written only when it is above zero.
		    		ContentValues values = new ContentValues();
		    		values.put("b_popup", 0);
		    		if (mChannelInfo.getInt("badge") > 0)
		    			values.put("badge", 0);
		    		mDbHelper.update("channels", values, "chat_id=?", new String[] { String.valueOf(mChannelInfo.getInt("chat_id")) });

		    		// The progress dialog stays up until the enter request's callback calls
		    		// stopProgressbar.
		    		startProgressbar();

		    		// Uses the enter endpoint instead of recv, with the same parameters: chat_id
		    		// plus the last local msg_id as start_id when it is positive.
		    		readMessage("https://api.dailycouple.com/chat/enter");
		    		
		    		setChatBG(mChannelInfo.getString("background"));
			        if (mChannelInfo.getBoolean("b_hotline") == false) {
			        	// In a non-hotline chat that this member did not create and whose b_popup
			        	// is set, ChatSafePopup is shown once. The bundle copy of the flag is
			        	// cleared here because the database row was already cleared above, and the
			        	// popup's answer comes back under CALL_SAFE_POPUP.
			        	if (!mID.equals(String.valueOf(mChannelInfo.getInt("master_mem_id"))) &&
			        			mChannelInfo.getBoolean("b_popup")) {
			        		mChannelInfo.putBoolean("b_popup", false);
			        		Intent popup = new Intent(mContext, ChatSafePopup.class);
			        		popup.putExtra("cid", String.valueOf(mChannelInfo.getInt("chat_id", -1)));
			        		popup.putExtra("fid", String.valueOf(mChannelInfo.getInt("master_mem_id")));
			        		popup.putExtra("name", mChannelInfo.getString("master_first_name"));
				        	startActivityForResult(popup, CALL_SAFE_POPUP);
			        	}

			        	// Non-hotline chats show the exchange panel and hide the attach button;
			        	// hotline chats do the reverse.
			        	mLayExchange.setVisibility(View.VISIBLE);
			        	mBtnAttach.setVisibility(View.GONE);
		        		mTxtTitle.setText(R.string.setting_noti_safechat);
			        }
			        else {
			        	mBtnAttach.setVisibility(View.VISIBLE);
		        		mTxtTitle.setText(R.string.setting_noti_hotline);
			        }
			        
				    displayListviewMessages();
		    	}
		    	else {
		    		// The channel is not stored locally, so it is fetched from the server. The
		    		// list is not built here; onResume builds it because dataAdapter is still
		    		// null, and newChannel loads the messages once the row exists.
		    		newChannel(chat_id);
		    	}
			} catch (Exception e) {
				e.printStackTrace();
	        	finish();
			}
        }
    }
    
    /**
     * Posts chat_id to the channels endpoint. When the reply has code 0 and a ch_list, it is
     * stored through a separate ChannelsDbAdapter; the channel bundle is then reloaded, and if it
     * matches the requested id the enter request loads its messages.
     */
    private void newChannel(String chat_id)
    {
		HashMap<String,String> param = new HashMap<String,String>();
		param.put("chat_id", new StringBuilder().append(String.valueOf(chat_id)).toString());     
		
		// Holds the activity so the callback can open ChannelsDbAdapter against it.
		final Channel channel = this;
		
		WNHttpPost api = new WNHttpPost(this);
		api.connect(mID,mAccessKey,"https://api.dailycouple.com/chat/channels",param);
		api.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
			public void onResult(boolean bSuccess, String result) {
				ChannelsDbAdapter DbHelper = null;
				try {
					JSONObject json = StringUtil.parserJSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0 && json.has("ch_list")) {
						DbHelper = new ChannelsDbAdapter(channel).open();
						DbHelper.insert(json);
					}
					
			    	// The bundle is reloaded only when it has no chat_id yet, so a push for
			    	// another chat does not replace the channel on screen; in that case the id
			    	// check below fails and no messages load.
			    	if (mChannelInfo.containsKey("chat_id") == false)
			    		mChannelInfo = mDbHelper.getChannelInfor(chat_id);
					
			    	if (mChannelInfo.containsKey("chat_id") &&
			    			chat_id.equals(String.valueOf(mChannelInfo.getInt("chat_id")))) {
			    		startProgressbar();
			    		readMessage("https://api.dailycouple.com/chat/enter");
			    	}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				// The channel adapter opened inside the callback is closed after both the success
				// path and the caught exceptions.
				if (DbHelper != null)
					DbHelper.close();
			}
		});
    }
    
    /**
     * Stops location updates when the screen is no longer visible and drops the manager, so a
     * later loadGps has to fetch it again.
     */
    @Override
    protected void onStop() {
    	stopProgressbar();
        super.onStop();
        
        if (mLocManager != null) {
            mLocManager.removeUpdates(this);
            mLocManager = null;
        }
    }
    
	@Override
	public void onDestroy() {
    	stopProgressbar();
    	
    	// The adapter's cursor is closed before the database it reads from is closed.
    	if (mDbHelper != null) {
    		dataAdapter.getCursor().close();
    		mDbHelper.close();
    	}

    	super.onDestroy();
	}
	
	/**
	 * Unregisters the receiver that onResume registered; the two calls must stay paired or the
	 * next onPause or onResume fails.
	 */
	@Override
    protected void onPause() {
    	super.onPause();
		unregisterReceiver(mMessageReceiver);

        stopProgressbar();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
	    filter.addAction("com.jalbelia.dailycouple.Channel");
		registerReceiver(mMessageReceiver, filter);

		// On later resumes the existing cursor is requeried so rows inserted while paused appear.
		// On a resume with no adapter yet, the list is built.
		if (dataAdapter != null)
			notifyDataAdapterChanged();
		else
			displayListviewMessages();
		Log.i(TAG, "onResume");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Logs the request code, result code and intent before dispatching on them.
		Log.i(TAG, "onActivityResult :: " + requestCode + "," + resultCode + "," + intent);
		super.onActivityResult(requestCode, resultCode, intent);
		
    	// Only RESULT_OK is handled; any other result code falls into the empty default branch.
    	switch ( resultCode ) {
    		case RESULT_OK:
    			switch ( requestCode ) {
    			// After the camera image has been cropped, the full-size capture at mPhotoUri is
    			// deleted. There is no break, so control falls into MODE_IMAGE_CROP to save the
    			// cropped bitmap.
    			case MODE_CAMERA_CROP:
    				File captureFile = new File(mPhotoUri.getPath());
                    if (captureFile.exists())
                    	captureFile.delete();
    			case MODE_IMAGE_CROP:
    		    	// The crop screen returns the bitmap in the "data" extra because return-data
    		    	// was requested. It is saved to a fixed crop.jpg path, and if saving fails any
    		    	// partly written file is removed.
    		    	Bundle imgBundle = intent.getExtras();
    	            if ( imgBundle != null ) {
    	            	String sCropFile = "/data/data/com.jalbelia.dailycouple/crop.jpg";
    					Bitmap imgCrop = imgBundle.getParcelable("data");
    	    			if (!WNUtility.saveCropFile(sCropFile, imgCrop)) {
			            	Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
			            	File file = new File(sCropFile);
	                        if (file.exists())
	                        	file.delete();
			            	return;
    	    			}
    	            }
    				break;
    				
    			// Background from the gallery: the content URI is resolved to a file path, resized
    			// with the "bg" tag, and the new path is stored for this chat in URL-encoded form.
    			case MODE_SET_BG_FROM_GALLERY:
    				mPhotoUri = intent.getData();
    				if (mPhotoUri == null) {
		            	Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
		            	return;
    				}
    				
    				String sPath = WNUtility.getRealImagePathFromURI(this, mPhotoUri);
    
			    	File chat_bg = WNUtility.changePicSize(sPath, "bg");
			    	if (chat_bg != null) {
    	        		try {
    	        			String encoded_bg = URLEncoder.encode(chat_bg.getAbsolutePath());
				    		// The previous background file is deleted only when no other chat uses
				    		// it (count at most 1), and only after the new path has been saved, so
				    		// a failed update keeps the old image. The stored value is URL-decoded
				    		// to get the real file path.
				    		String old_bg = WNUtility.getChatBG(this, String.valueOf(mChannelInfo.getInt("chat_id")));
				    		boolean bDelete = false;
				    		if (old_bg != null && WNUtility.getChatBGCount(this, old_bg) <= 1) {
				    			bDelete = true;
				    			old_bg = URLDecoder.decode(old_bg, "UTF-8");
				    		}
				    		
		    				if (WNUtility.updateChatBG(this, String.valueOf(mChannelInfo.getInt("chat_id")), encoded_bg)) {
		    					setChatBG(chat_bg.getAbsolutePath());
				    			if (bDelete) {
					    			File oldFile = new File(old_bg);
							        if (oldFile.exists()) {
							        	oldFile.delete();
							        }
				    			}
		    				}
		    				else
						    	Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
		    					
		    				// Returns on every path that reaches the update; only an encoding
		    				// exception falls through to the break.
		    				return;
		    			} catch (UnsupportedEncodingException e) {
		    				e.printStackTrace();
		    			}
			    	}
			    	else
			    		Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
    				
    				break;

    			// Background from the camera. On devices where isCameraCompatible is false, the
    			// image comes back as a bitmap in the extras and is inserted into MediaStore to
    			// get a URI. Otherwise mPhotoUri is the file chosen in onChangeBGClick.
    			case MODE_SET_BG_FROM_CAMERA:
    		    	if ( WNUtility.isCameraCompatible() == false ) {
    		            Bitmap photo = (Bitmap)intent.getExtras().get("data");
    		    		String path = MediaStore.Images.Media.insertImage(getContentResolver(), photo, null, null);
    		    		mPhotoUri = Uri.parse(path);
    		    	}
			    	if (mPhotoUri == null) {
		            	Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
		            	return;
    				}
    		    	// Resizes from the URI's path component, which points at the capture file set
    		    	// before launch.
    		    	chat_bg = WNUtility.changePicSize(mPhotoUri.getPath(), "bg");
			    	
			    	if (chat_bg != null) {
    	        		try {
    	        			String encoded_bg = URLEncoder.encode(chat_bg.getAbsolutePath());
				    		String old_bg = WNUtility.getChatBG(this, String.valueOf(mChannelInfo.getInt("chat_id")));
				    		boolean bDelete = false;
				    		if (old_bg != null && WNUtility.getChatBGCount(this, old_bg) <= 1) {
				    			bDelete = true;
				    			old_bg = URLDecoder.decode(old_bg, "UTF-8");
				    		}
				    		
		    				if (WNUtility.updateChatBG(this, String.valueOf(mChannelInfo.getInt("chat_id")), encoded_bg)) {
		    					setChatBG(chat_bg.getAbsolutePath());
				    			if (bDelete) {
					    			File oldFile = new File(old_bg);
							        if (oldFile.exists()) {
							        	oldFile.delete();
							        }
				    			}
		    				}
		    				else
						    	Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
		    			} catch (UnsupportedEncodingException e) {
		    				e.printStackTrace();
		    			}

				    	// Once the resized copy exists, the camera's original file is deleted and
				    	// mPhotoUri is cleared.
				    	if (mPhotoUri != null) {
					    	File targetFile = new File(mPhotoUri.getPath());
					        if (targetFile.exists())
					        	targetFile.delete();
					        
					        mPhotoUri = null;
				    	}
			    	}
			    	else
			    		Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
    				break;

    			// The photo for the exchange was captured by btnExCamera into mPhotoUri. It is
    			// resized and uploaded under the "photo" field with type x3, which marks this
    			// member's upload.
    			case MODE_SEND_MY_PHOTO:
			    	String photoPath = (mPhotoUri != null) ? mPhotoUri.getPath() : null;
			    	File myPhoto = (photoPath != null) ? WNUtility.changePicSize(photoPath, null) : null;
			    	if (myPhoto != null) {
				    	HashMap<String,String> param = new HashMap<String,String>();
				    	HashMap<String,String> attach = new HashMap<String,String>();
		                
				    	param.put("m_type", XCH_PHOTO_SEND);
		            	attach.put("photo", myPhoto.getAbsolutePath());
			    		sendMessage(param, attach, null);
			    	}
			    	else
		            	Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
    				break;
    				
    			// Attachment from the camera follows the same source rules as the background
    			// capture. It is uploaded as "photo1" with the plain photo type, and userMap
    			// passes the chat id and file path to sendFile.
    			case MODE_ATTACH_FROM_CAMERA:
    				if ( WNUtility.isCameraCompatible() == false ) {
    		            Bitmap photo = (Bitmap)intent.getExtras().get("data");
    		    		String path = MediaStore.Images.Media.insertImage(getContentResolver(), photo, null, null);
    		    		mPhotoUri = Uri.parse(path);
    		    	}
			    	photoPath = (mPhotoUri != null) ? mPhotoUri.getPath() : null;
			    	File camAttachFile = (photoPath != null) ? WNUtility.changePicSize(photoPath, null) : null;
			    	if (camAttachFile != null) {
				    	HashMap<String,String> userMap = new HashMap<String,String>();
				    	HashMap<String,String> param = new HashMap<String,String>();
				    	HashMap<String,String> attach = new HashMap<String,String>();
		                
				    	userMap.put("cid", String.valueOf(mChannelInfo.getInt("chat_id")));
				    	userMap.put("attach", camAttachFile.getAbsolutePath());

				    	String filePath = camAttachFile.getPath();
			    		param.put("m_type", MSG_TYPE_PHOTO);
			    		
		            	attach.put("photo1", filePath);
		                
			    		sendMessage(param, attach, userMap);
			    	}
			    	else
		            	Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
    		       	break;

    		        // Attachment from the gallery: the URI is resolved to a file, resized and
    		        // uploaded the same way as a camera attachment.
    		        case MODE_ATTACH_FROM_GALLERY:
			    		mPhotoUri = intent.getData();
				    	if ( mPhotoUri == null ) {
			            	Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
			            	return;
				    	}
		    		    String sAttachPath = WNUtility.getRealImagePathFromURI(this, mPhotoUri);
		    		    File attachFile = WNUtility.changePicSize(sAttachPath, null);
			    	
		    		    if (attachFile != null) {
		    		    	HashMap<String,String> userMap = new HashMap<String,String>();
				        	HashMap<String,String> param = new HashMap<String,String>();
				        	HashMap<String,String> attach = new HashMap<String,String>();

			        		param.put("m_type", MSG_TYPE_PHOTO);
			        		
	                    	attach.put("photo1", attachFile.getPath());
	
	    		    		userMap.put("cid", String.valueOf(mChannelInfo.getInt("chat_id")));
	    		    		userMap.put("attach", attachFile.getAbsolutePath());
	
    		        		sendMessage(param, attach, userMap);
		    		    }
		    		    else
			            	Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
    		        	break;
    		        	
    		        // Sends the picked image to the system crop screen for a 400 by 400 square
    		        // (aspect 1:1, scaled, bitmap returned); the result returns as
    		        // MODE_IMAGE_CROP. When cropping is off, only the path is checked.
    		        case MODE_IMAGE_FROM_GALLERY:
			    		mPhotoUri = intent.getData();
				    	if ( mPhotoUri == null ) {
			            	Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
			            	return;
				    	}
		    			 if ( mIsNeedCrop ) {
		    				Intent cropIntent = new Intent( "com.android.camera.action.CROP" );
		    				cropIntent.setDataAndType( mPhotoUri, "image/*");
		    				cropIntent.putExtra( "outputX", 400 );
		    				cropIntent.putExtra( "outputY", 400 );
		    				cropIntent.putExtra( "aspectX", 1 );
		    				cropIntent.putExtra( "aspectY", 1 );
		    				cropIntent.putExtra( "scale", true );
		    				cropIntent.putExtra( "return-data", true );
		    				startActivityForResult( cropIntent, MODE_IMAGE_CROP );
		    			}
		    			else {
		    				String filePath = WNUtility.getRealImagePathFromURI(this, mPhotoUri);
				    		if ( filePath == null )
				    			Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
		    			}
    		        	break;

		        // Same as the gallery case, but the result returns as MODE_CAMERA_CROP so that the
		        // capture file is deleted afterwards.
		        case MODE_IMAGE_FROM_CAMERA:
			    	if ( WNUtility.isCameraCompatible() == false ) {
			            Bitmap photo = (Bitmap)intent.getExtras().get("data");
			    		String path = MediaStore.Images.Media.insertImage(getContentResolver(), photo, null, null);
			    		mPhotoUri = Uri.parse(path);
			    	}
			    	
			    	if ( mPhotoUri == null ) {
		            	Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
		            	return;
				    }

		    		if ( mIsNeedCrop ) {
	    				Intent cameraCropIntent = new Intent( "com.android.camera.action.CROP" );
	    				cameraCropIntent.setDataAndType( mPhotoUri, "image/*");
	    				cameraCropIntent.putExtra( "outputX", 400 );
	    				cameraCropIntent.putExtra( "outputY", 400 );
	    				cameraCropIntent.putExtra( "aspectX", 1 );
	    				cameraCropIntent.putExtra( "aspectY", 1 );
	    				cameraCropIntent.putExtra( "scale", true );
	    				cameraCropIntent.putExtra( "return-data", true );
	    				startActivityForResult( cameraCropIntent, MODE_CAMERA_CROP );
	    			}
	    			else {
			    		String filePath = WNUtility.getRealImagePathFromURI(this, mPhotoUri);
			    		if ( filePath == null )
			    			Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
	    			}
    		        	break;
    		        	
    		        // The Map screen returns an address and coordinates, which are sent as a
    		        // location message. A missing coordinate extra defaults to 0.
    		        case MODE_LOAD_MAP:
		        		if (resultCode == RESULT_OK) {
    		       			String address = intent.getStringExtra("address");
    		       			String latit = String.valueOf(intent.getDoubleExtra("latitude", 0));
    		       			String longit = String.valueOf(intent.getDoubleExtra("longitude", 0));

	                    	HashMap<String,String> param = new HashMap<String,String>();
		        			param.put("m_type", MSG_TYPE_LOCATION);
		        			param.put("address", address);
		        			param.put("latit", latit);
		        			param.put("longit", longit);
				    		sendMessage(param, null, null);
		        		}
    		        	break;
    		        	
    		        // SubMenu returns the index of the chosen item, and its meaning depends on the
    		        // channel kind. The non-hotline menu lacks the first two hotline items, so
    		        // hotline items 2 to 8 match non-hotline items 0 to 6; for example, "leave" is
    		        // 7 in a hotline chat and 5 otherwise.
    		        case CALL_SUB_MENU:
    		        	int menu = intent.getIntExtra("menu", -1);
    		        	Log.i(TAG, "onActivityResult :: " + menu);
    		        	if (menu < 0)
    		        		break;
    		        	
    	        		if (mChannelInfo.getBoolean("b_hotline")) {
    	        			switch (menu) {
	        	        	case 0:
	    						// Opens ChatFriend in mode 4 for this chat. Its result code,
	    						// MODE_PERSON_ADD, has no case in this switch.
	    						Intent i3 = new Intent(mContext, ChatFriend.class);
	    						i3.putExtra("mode", 4);
	    						i3.putExtra("chat_id", String.valueOf(mChannelInfo.getInt("chat_id")));
	    						startActivityForResult (i3, MODE_PERSON_ADD);
	    						break;
	    						
	    					case 1:
	    						Intent i5 = new Intent(mContext, ChatFriend.class);
	    						i5.putExtra("mode", 5);
	    						i5.putExtra("chat_id", String.valueOf(mChannelInfo.getInt("chat_id")));
	    	           			startActivity (i5);
	    	           			break;
	    	           			
	    					case 2:
		    		        	// Clearing needs at least one message in the list; with none, a
		    		        	// toast is shown and the handler returns.
		    		        	if (dataAdapter.getCount() < 1) {
		    		        		String sMsg = getString(R.string.chat_msg_no_list);
		    		                Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT).show();
		    		        		return;
		    		        	}
		    					message_clear();
		    					break;
		    					
	    					case 3:
	    						readMessage();
	    						break;

	    					case 4:
	    			    		// Changing the background needs mounted external storage, because
	    			    		// picked and captured images are resized into files.
	    			    		String state = Environment.getExternalStorageState() ;
	    				    	if ( !Environment.MEDIA_MOUNTED.equals(state)) {
	    				            Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
	    				            break;
	    				    	}

	    						displayChangeBGMenu();
	    						break;
	    						
	    					case 5:
	    						Intent i6 = new Intent(mContext, ChatFriend.class);
	    						i6.putExtra("mode", 23);
	    						i6.putExtra("chat_id", String.valueOf(mChannelInfo.getInt("chat_id")));
	    	           			startActivityForResult (i6, SELECT_ATTENDER_FOR_BLOCK);
	    	           			break;
	    						
	    					case 6:
	    						Intent i7 = new Intent(mContext, ChatFriend.class);
	    						i7.putExtra("mode", 24);
	    						i7.putExtra("chat_id", String.valueOf(mChannelInfo.getInt("chat_id")));
	    						startActivityForResult (i7, SELECT_ATTENDER_FOR_REPORT);
	    						break;
		    					
	    					case 7:
	    						// Asks for confirmation before leave sends the exit request.
	    						AlertDialog.Builder dlg = new AlertDialog.Builder(this);
	    			    		dlg.setTitle(getString(R.string.global_notify));
	    			    		dlg.setMessage(R.string.chat_quit_confirm);
	    			    		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
	    			             	public void onClick(DialogInterface dialog, int which) {
	    			            		dialog.dismiss();
	    			            		leave();
	    			             	}
	    						});
	    						
	    			    		dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
	    			             	public void onClick(DialogInterface dialog, int which) {
	    			            		dialog.dismiss();
	    			             	}
	    						});
	    			    		dlg.show();
	    						break;
		    					
	    					case 8:
	    						inputTitle(false);
	    			    		break;
	    					}
	    	        	}
	                	else {
            				switch (menu) {
	    		        	case 0:
	    		        		if (dataAdapter.getCount() < 1) {
	    		        			String sMsg = getString(R.string.chat_msg_no_list);
	    		        			Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT).show();
	    		        			return;
	    		        		}
	    		        		message_clear();
	    		        		break;
	    						
	    					case 1:
	    						readMessage();
	    						break;

	    					case 2:
	    			    		String state = Environment.getExternalStorageState() ;
	    				    	if ( !Environment.MEDIA_MOUNTED.equals(state)) {
	    				            Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
	    				            break;
	    				    	}

	    						displayChangeBGMenu();
	    						break;
	    						
	    					case 3:
	    						Intent i6 = new Intent(mContext, ChatFriend.class);
	    						i6.putExtra("mode", 23);
	    						i6.putExtra("chat_id", String.valueOf(mChannelInfo.getInt("chat_id")));
	    	           			startActivityForResult (i6, SELECT_ATTENDER_FOR_BLOCK);
	    						break;
	    						
	    					case 4:
	    						Intent i7 = new Intent(mContext, ChatFriend.class);
	    						i7.putExtra("mode", 24);
	    						i7.putExtra("chat_id", String.valueOf(mChannelInfo.getInt("chat_id")));
	    						startActivityForResult (i7, SELECT_ATTENDER_FOR_REPORT);
	    						break;
	    						
	    					case 5:
	    						AlertDialog.Builder dlg = new AlertDialog.Builder(this);
	    			    		dlg.setTitle(getString(R.string.global_notify));
	    			    		dlg.setMessage(R.string.chat_quit_confirm);
	    			    		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
	    			             	public void onClick(DialogInterface dialog, int which) {
	    			            		dialog.dismiss();
	    			            		leave();
	    			             	}
	    						});
	    						
	    			    		dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
	    			             	public void onClick(DialogInterface dialog, int which) {
	    			            		dialog.dismiss();
	    			             	}
	    						});
	    			    		dlg.show();
	    						break;
	    					case 6:
	    						inputTitle(false);
	    			    		break;
			    					
	    					}
	                	}
    		        	break;
    		        	
    		        // If the popup asked to block, the member stored as user_mem_id is blocked,
    		        // and blockUser then leaves the chat on success. Otherwise the activity
    		        // finishes.
    		        case CALL_SAFE_POPUP:
    		        	boolean isBlock = intent.getBooleanExtra("block", false);
    		        	if (isBlock)
    		        		blockUser(String.valueOf(mChannelInfo.getInt("user_mem_id")));
    		        	else
    		        		finish();
    					break;

                    case SELECT_REPORT:
                    case SELECT_ATTENDER_FOR_REPORT:
                        // The report kind arrives as a string extra and is parsed to an int, so a
                        // missing or non-numeric value throws NumberFormatException here.
                        int reportCode = Integer.parseInt(intent.getStringExtra("report"));

                        Log.i(TAG, "SELECT_REPORT code=" + reportCode +
                            ", member=" + intent.getStringExtra("id"));

                        // Check mem_id is not null, no empty string and not me
                        if (intent.getStringExtra("id") != null &&
                                !"".equals(intent.getStringExtra("id")) &&
                                !mID.equals(intent.getStringExtra("id"))) {
                            // A report is sent only for a non-empty member id that is not this
                            // member's own.
                            reportUser(reportCode, intent.getStringExtra("id"));
                        }
                        break;

                    case SELECT_ATTENDER_FOR_BLOCK:
                        // Check mem_id is not null and no empty string
                        if (intent.getStringExtra("id") != null &&
                                !"".equals(intent.getStringExtra("id"))) {
                            // Blocking needs a non-empty member id; on success blockUser also
                            // leaves the chat.
                            blockUser(intent.getStringExtra("id"));
                        }
                        break;
    		        }    		        
    		        break;   //end of switch
    		default:
    	}
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
    	WNUtility.log("onNewIntent");
        super.onNewIntent(intent);
        // Replaces the activity's intent so later getIntent calls see the new chat id.
        setIntent(intent);

    	// 새로운 채팅창 설정
        String chat_id = intent.getStringExtra("chat_id");
        // The screen is rebuilt only when the new chat id differs from the one shown.
        if (!String.valueOf(mChannelInfo.getInt("chat_id")).equals(chat_id)) {
	        mChannelInfo = mDbHelper.getChannelInfor(chat_id);
	        if (mChannelInfo != null) {
				// Sets b_msg_update in shared preferences before loading the new channel.
				SharedPreferences.Editor editor = mPref.edit();
	        	editor.putBoolean("b_msg_update", true);
	        	editor.commit();
	        	
	    		// Clears popup and badge using the requested chat_id string; the block below
	    		// repeats this using the bundle's own chat_id once the bundle is known to be
	    		// non-empty.
	    		ContentValues values = new ContentValues();
	    		values.put("b_popup", 0);
	    		if (mChannelInfo.getInt("badge") > 0)
	    			values.put("badge", 0);
	    		mDbHelper.update("channels", values, "chat_id=?", new String[] { String.valueOf(chat_id) });

	    		if (!mChannelInfo.isEmpty()) {
					values.clear();
		    		values.put("b_popup", 0);
		    		if (mChannelInfo.getInt("badge") > 0)
		    			values.put("badge", 0);
		    		mDbHelper.update("channels", values, "chat_id=?", new String[] { String.valueOf(mChannelInfo.getInt("chat_id")) });

		    		startProgressbar();

		    		readMessage("https://api.dailycouple.com/chat/enter");

			        if (mChannelInfo.getBoolean("b_hotline") == false) {
			        	if (!mID.equals(String.valueOf(mChannelInfo.getInt("master_mem_id"))) &&
			        			mChannelInfo.getBoolean("b_popup")) {
			        		mChannelInfo.putBoolean("b_popup", false);
			        		Intent popup = new Intent(mContext, ChatSafePopup.class);
			        		popup.putExtra("cid", String.valueOf(mChannelInfo.getInt("chat_id", -1)));
			        		popup.putExtra("fid", String.valueOf(mChannelInfo.getInt("master_mem_id")));
			        		popup.putExtra("name", mChannelInfo.getString("master_first_name"));
				        	startActivityForResult(popup, CALL_SAFE_POPUP);
			        	}
			        	mLayExchange.setVisibility(View.VISIBLE);
			        	mBtnAttach.setVisibility(View.GONE);
		        		mTxtTitle.setText(R.string.setting_noti_safechat);
			        }
			        else {
			        	mLayExchange.setVisibility(View.GONE);
			        	mBtnAttach.setVisibility(View.VISIBLE);
		        		mTxtTitle.setText(R.string.setting_noti_hotline);
			        }
			        
				    // With an adapter already in place, this swaps in a cursor for the new chat
				    // and scrolls to its last row.
				    displayListviewMessages();
				}
				else {
		    		// A chat that is not stored locally is fetched from the server, as in
		    		// onCreate.
		    		newChannel(chat_id);
		    	}
	        }
        }
    }

	@Override
	public void activate(LocationSource.OnLocationChangedListener arg0) {}

	@Override
	public void deactivate() {}

	/**
	 * Handles one position reading: updates are removed at once, the coordinates are
	 * reverse-geocoded to one US-locale address line, and the result is sent as an x6
	 * location-exchange message.
	 */
	@Override
	public void onLocationChanged(Location location) {
		double latit 	= location.getLatitude();
		double longit 	= location.getLongitude();
		
		WNUtility.log( "Latit : " + latit + ", Longit : " + longit );
		
		if (mLocManager != null) {
            mLocManager.removeUpdates(this);
            mLocManager = null;
		}
		
        Geocoder geocoder = new Geocoder(this, Locale.US);
        try {
			List<Address> address = geocoder.getFromLocation( latit, longit, 1 );
			// An empty geocoder result shows an invalid-location toast and sends nothing.
			if (address.size() > 0) {
				String sAddr = address.get(0).getAddressLine(0).toString();
		        HashMap<String,String> param = new HashMap<String,String>();
				param.put("m_type", XCH_LOCATION_SEND);
    			param.put("address", sAddr);
    			param.put("latit", String.valueOf(latit));
    			param.put("longit", String.valueOf(longit));
	    		sendMessage(param, null, null);
			} else {
				WNUtility.log( "주소 변환 에러" );
				String msg = getString(R.string.err_invalid_location);
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
    /**
     * Loads all messages of the current chat into a cursor managed by the activity. If the adapter
     * exists, changeCursor swaps it in; otherwise the adapter, row binder and list settings are
     * built.
     */
    private void displayListviewMessages() {
    	Log.i(TAG, "displayListviewMessages");
		Cursor cursor = mDbHelper.fetchAllMessage(mChannelInfo.getInt("chat_id"));
		startManagingCursor(cursor);
		if (dataAdapter != null) {
			dataAdapter.changeCursor(cursor);
			mListArticle.setSelection(dataAdapter.getCount()-1);
		}
		else {
			// Each of the three mapped views needs a column, but the binder reads the cursor
			// directly, so "_id" only fills the mapping for txtNoti, mymsg_layout and msg_layout.
			String[] keys = new String[] {
					"_id",
					"_id",
					"_id"
				};
			
			dataAdapter = new MessageCursorAdapter(this, R.layout.chat_room_cell, cursor, keys,
					new int[] { R.id.txtNoti, R.id.mymsg_layout, R.id.msg_layout });
			// Called once per mapped view in each row. It always returns true, so the default
			// SimpleCursorAdapter binding never runs.
			dataAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					int nImageList[];
					int position = cursor.getPosition();
					String messageType = cursor.getString(cursor.getColumnIndex("type"));

					// The notice line shows exchange events with the sender's name cut to 10
					// characters; for example, "Alexandra Smith" becomes "Alexandra " (nine
					// letters plus the space).
					if (view.getId() == R.id.txtNoti) {
						TextView txtNoti = (TextView)view;
						String user_name = StringUtil.unescape(cursor.getString(cursor.getColumnIndex("first_name")));
						user_name += " " + StringUtil.unescape(cursor.getString(cursor.getColumnIndex("last_name")));
						
						if (user_name.length() > 10)
				        	user_name = user_name.substring(0, 10);
						
						txtNoti.setText("");
						
						if (messageType.equals(XCH_PHOTO_YES))
							txtNoti.setText(String.format(getString(R.string.chat_exchange_waiting_photo), user_name));
						else if (messageType.equals(XCH_PHOTO_NO))
							txtNoti.setText(String.format(getString(R.string.chat_exchange_reject_photo), user_name));
						else if (messageType.equals(XCH_PHOTO_SEND))
							txtNoti.setText(String.format(getString(R.string.chat_exchange_uploaded_photo), user_name));
						else if (messageType.equals(XCH_PHOTO_COMPLETE))
							txtNoti.setText(getString(R.string.chat_exchange_complete_photo));
						else if (messageType.equals(XCH_LOCATION_YES))
							txtNoti.setText(String.format(getString(R.string.chat_exchange_waiting_location), user_name));
						else if (messageType.equals(XCH_LOCATION_NO))
							txtNoti.setText(String.format(getString(R.string.chat_exchange_reject_location), user_name));
						else if (messageType.equals(XCH_LOCATION_SEND))
							txtNoti.setText(String.format(getString(R.string.chat_exchange_uploaded_location), user_name));
						else if (messageType.equals(XCH_LOCATION_COMPLETE))
							txtNoti.setText(getString(R.string.chat_exchange_complete_location));
						
						// The notice is hidden unless one of the eight exchange types above set
						// text for it.
						txtNoti.setVisibility(View.GONE);
		                if (txtNoti != null && !txtNoti.getText().equals("")) {
					        txtNoti.setTag(position);
					        txtNoti.setVisibility(View.VISIBLE);
		                }
					}
					else if ( messageType.matches("^(0|1|2|x4|x7)$") ) { // MSG_TYPE_TEXT, MSG_TYPE_PHOTO, MSG_TYPE_LOCATION or exchange complete
			        	// Each row has both an own-message and an other-message layout. The own
			        	// one is filled when the row's mem_id equals mID, and the other one when
			        	// it differs.
			        	if (view.getId() == R.id.mymsg_layout && 
			        			mID.equals(String.valueOf(cursor.getInt(cursor.getColumnIndex("mem_id")))) ) {
			        		// image_list is a JSON array of URLs. Entry x goes into photo slot x,
			        		// and the loop stops at the first slot the layout does not contain.
			        		nImageList = new int[] { R.id.imgMyPhoto1, R.id.imgMyPhoto2, R.id.imgMyPhoto3, R.id.imgMyPhoto4, R.id.imgMyPhoto5 };
				    		ImageView imgNotSent = (ImageView)view.findViewById(R.id.imgNotSent);
			        		imgNotSent.setVisibility(View.GONE);
			        		
							String txtBuf = cursor.getString(cursor.getColumnIndex("contents"));
			                TextView txtMsg = (TextView)view.findViewById(R.id.txtMyMsg);
			                if (txtBuf != null && txtMsg != null) {
				                txtMsg.setTag(position);
				                txtMsg.setOnLongClickListener(onMessageLongClick);
			                	txtMsg.setText(StringUtil.unescape(txtBuf));
			                }

							txtBuf = cursor.getString(cursor.getColumnIndex("image_list"));
							LinearLayout layphotos = (LinearLayout)view.findViewById(R.id.myphoto_layout);
			                if (txtBuf != null && !txtBuf.equals("") && layphotos != null) {
			                	txtBuf = StringUtil.unescape(txtBuf);
			                	try {
							    	JSONArray list = new JSONArray(txtBuf);
							    	ImageView imgPhoto;
							    	for (int x=0; x<list.length(); x++) {
							    		imgPhoto = (ImageView)layphotos.findViewById(nImageList[x]);
							    		if (imgPhoto == null)
							    			break;
										
							    		imgPhoto.setTag(list.getString(x));
							    		imgPhoto.setVisibility(View.VISIBLE);
							    		imgPhoto.setBackgroundDrawable(null);
							    		imgPhoto.setOnClickListener(onImageClick);
							    		// Downloads a 200-size variant for the thumbnail; the full
							    		// URL kept in the tag is what onImageClick opens.
							    		imageDownloader.download(StringUtil.fromSizeImage(list.getString(x), 200), imgPhoto);
									}
							    	layphotos.setTag(position);
							    	layphotos.setVisibility(View.VISIBLE);
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (NullPointerException e) {
									e.printStackTrace();
								}
			                }
							
							LinearLayout layLocation = (LinearLayout)view.findViewById(R.id.myloc_layout);
							txtBuf = cursor.getString(cursor.getColumnIndex("location"));
							// The own-message location block is bound only for rows of type x4.
							if (layLocation != null && txtBuf != null && !txtBuf.equals("") &&
									messageType.equals("x4")) {
			                	txtBuf = StringUtil.unescape(txtBuf);
				                try {
									JSONObject geoData = new JSONObject(txtBuf);
	
				                    TextView txtLocation = (TextView)view.findViewById(R.id.txtMyLocation);
				                    layLocation.setVisibility(View.VISIBLE);
				                    // The raw location JSON is kept in the tag, so the click
				                    // handler can parse address, latit and longit again and open
				                    // Map in "view" mode.
				                    txtLocation.setTag(txtBuf);
									txtLocation.setText(geoData.getString("address"));
					                txtLocation.setOnClickListener(new TextView.OnClickListener() {
					    				public void onClick(View v) {
					    		        	if (v.getId() == R.id.txtMyLocation) {
					    		        		String txtBuf = (String)v.getTag();
					    		        		
					    					    try {
													JSONObject geoData = new JSONObject(txtBuf);
													
						    		                Intent i = new Intent(mContext, Map.class);
						    		                i.putExtra("mode", "view");
						    		                i.putExtra("address", geoData.getString("address"));
						    		                i.putExtra("latitude", Double.parseDouble(geoData.getString("latit")));
						    		                i.putExtra("longitude", Double.parseDouble(geoData.getString("longit")));
						    		                startActivity(i);
					    					    } catch (JSONException e) {
													e.printStackTrace();
												}
					    		        	}
					    				}
									});
				                } catch (JSONException e) {
									Log.i(TAG, txtBuf);
									e.printStackTrace();
								}
							}
							
							Long timeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
							TextView txtTime = (TextView)view.findViewById(R.id.txtMyTime);
			                // timeStamp is in milliseconds; a value of 1 or less leaves the time
			                // text unset.
			                if (timeStamp != null && timeStamp > 1 && txtTime != null) {
						        txtTime.setTag(position);
						        txtTime.setText(DateUtil.UnixTimeMillis2DateFormat(timeStamp));
			                }
							
							view.setVisibility(View.VISIBLE);
			                view.findViewById(R.id.myl_layout).setVisibility(View.VISIBLE);
			        	}
			        	else if (view.getId() == R.id.msg_layout && 
			        			!mID.equals(String.valueOf(cursor.getInt(cursor.getColumnIndex("mem_id")))) ) {
			        		nImageList = new int[] { R.id.imgPhoto1, R.id.imgPhoto2, R.id.imgPhoto3, R.id.imgPhoto4, R.id.imgPhoto5 };

			        		// An empty photo value shows the default profile icon. Any other value
			        		// is downloaded as the avatar, and tapping it opens the image viewer.
			        		String txtBuf = cursor.getString(cursor.getColumnIndex("photo"));
							ImageView iv = (ImageView)view.findViewById(R.id.imgIcon);
			                if (iv != null && txtBuf != null && "".equals(txtBuf))
			                	iv.setImageResource(R.drawable.img_profile_indi);
			                else {
			                	txtBuf = StringUtil.unescape(txtBuf);
			                	iv.setTag(txtBuf);
								iv.setOnClickListener(onImageClick);
								imageDownloader.download(txtBuf, iv);
			                }

							txtBuf = cursor.getString(cursor.getColumnIndex("first_name"));
			                TextView txtNick = (TextView)view.findViewById(R.id.txtNick);
			                if (txtNick != null && txtBuf != null && !"".equals(txtBuf)) {
				                txtNick.setTag(position);
			                	txtNick.setText(StringUtil.unescape(txtBuf));
			                }

							txtBuf = cursor.getString(cursor.getColumnIndex("contents"));
			                TextView txtMsg = (TextView)view.findViewById(R.id.txtMsg);
			                if (txtMsg != null && txtBuf != null && !"".equals(txtBuf)) {
				                txtMsg.setTag(position);
				                txtMsg.setOnLongClickListener(onMessageLongClick);
			                	txtMsg.setText(StringUtil.unescape(txtBuf));
			                }

							txtBuf = cursor.getString(cursor.getColumnIndex("image_list"));
							LinearLayout layphotos = (LinearLayout)view.findViewById(R.id.photo_layout);
			                // Photos in other members' bubbles are shown only for rows of type x4.
			                if (txtBuf != null && !"".equals(txtBuf) && layphotos != null &&
			                		messageType.equals("x4")) {
			                	try {
			                		txtBuf = StringUtil.unescape(txtBuf);
							    	JSONArray list = new JSONArray(txtBuf);
							    	ImageView imgPhoto;
							    	for (int x=0; x<list.length(); x++) {
							    		imgPhoto = (ImageView)layphotos.findViewById(nImageList[x]);
							    		if (imgPhoto == null)
							    			break;
										
							    		imgPhoto.setTag(list.getString(x));
							    		imgPhoto.setVisibility(View.VISIBLE);
							    		imgPhoto.setBackgroundDrawable(null);
							    		imgPhoto.setOnClickListener(onImageClick);
							    		imageDownloader.download(StringUtil.fromSizeImage(list.getString(x), 200), imgPhoto);
									}
							    	layphotos.setTag(position);
							    	layphotos.setVisibility(View.VISIBLE);
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (NullPointerException e) {
									e.printStackTrace();
								}
			                }
							
							// Other members' locations are shown for every bubble type whose
							// location column is not empty.
							LinearLayout layLocation = (LinearLayout)view.findViewById(R.id.loc_layout);
							txtBuf = cursor.getString(cursor.getColumnIndex("location"));
							if (layLocation != null && txtBuf != null && !"".equals(txtBuf)) {
				                try {
				                	txtBuf = StringUtil.unescape(txtBuf);
									JSONObject geoData = new JSONObject(txtBuf);
	
				                    TextView txtLocation = (TextView)view.findViewById(R.id.txtLocation);
				                    layLocation.setVisibility(View.VISIBLE);
				                    txtLocation.setTag(txtBuf);
									txtLocation.setText(geoData.getString("address"));
					                txtLocation.setOnClickListener(new TextView.OnClickListener() {
					    				public void onClick(View v) {
					    		        	if (v.getId() == R.id.txtLocation) {
					    		        		String txtBuf = (String)v.getTag();
					    		        		
					    					    try {
													JSONObject geoData = new JSONObject(txtBuf);
													
						    		                Intent i = new Intent(mContext, Map.class);
						    		                i.putExtra("mode", "view");
						    		                i.putExtra("address", geoData.getString("address"));
						    		                i.putExtra("latitude", Double.parseDouble(geoData.getString("latit")));
						    		                i.putExtra("longitude", Double.parseDouble(geoData.getString("longit")));
						    		                startActivity(i);
					    					    } catch (JSONException e) {
					    					    	Log.i(TAG, txtBuf);
					    					    	e.printStackTrace();
												}
					    		        	}
					    				}
									});
				                } catch (JSONException e) {
									e.printStackTrace();
								}
							}
			                
							Long timeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
							TextView txtTime = (TextView)view.findViewById(R.id.txtTime);
			                if (txtTime != null && timeStamp > 1 && timeStamp != null) {
						        txtTime.setTag(position);
						        txtTime.setText(DateUtil.UnixTimeMillis2DateFormat(timeStamp));
			                }

			                view.setVisibility(View.VISIBLE);
			                view.findViewById(R.id.profile_layout).setVisibility(View.VISIBLE);
			                view.findViewById(R.id.l_layout).setVisibility(View.VISIBLE);
			        	}
					}
					
					return true;
				}
			});
			
			// On first build the adapter is attached and the list scrolls to the newest message.
			mListArticle.setAdapter(dataAdapter);
			mListArticle.setSelection(dataAdapter.getCount()-1);
			mListArticle.setFastScrollEnabled(true);
			mListArticle.setVerticalFadingEdgeEnabled(true);
		}
    }

	/**
	 * Shared click handler for every button on the screen, dispatching on the view id.
	 */
	private Button.OnClickListener OnButtonClick = new Button.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.btnSubMenu) {
				Intent i = new Intent(mContext, SubMenu.class);
	        	
	        	// SubMenu gets mode 2 for hotline chats and 3 otherwise, which decides how
	        	// CALL_SUB_MENU reads the returned index.
	        	if (mChannelInfo.getBoolean("b_hotline"))
	        		i.putExtra("mode", 2);
	        	else
	        		i.putExtra("mode", 3);
	        	startActivityForResult (i, CALL_SUB_MENU);
			}
			
			else if (v.getId() == R.id.btnPost) {
        		// The text is trimmed, and empty posts are ignored.
        		String msg = mEdtPost.getText().toString().trim();
        		if (msg.length() > 0) {
        			// Provisional id for the row inserted locally: the last local msg_id plus one.
        			// For example, with 41 stored, the row gets 42 and the delayed read asks for
        			// start_id 41.
        			final int next_msg_id = mDbHelper.getLastMessageId(mChannelInfo.getInt("chat_id")) + 1;

        			// Half a second later, recv runs with start_id set to one below the
        			// provisional id, so the server's copy of this post and anything newer come
        			// back. start_id is left out only when the provisional id is not positive.
        			new Handler().postDelayed(new Runnable() { 
			            public void run() { 
			            	HashMap<String,String> param = new HashMap<String,String>();
			            	param.put("chat_id", new StringBuilder().append(mChannelInfo.getInt("chat_id")).toString());
			            	if (next_msg_id > 0)
			            		param.put("start_id", new StringBuilder().append(next_msg_id-1).toString());
			            	readMessage(param);
			            }
			        }, 500);
			        
		    		// The local row carries mem_id = mID and blank name and photo fields, so it
		    		// appears at once as this member's own bubble.
		    		ContentValues values = new ContentValues();
					values.put("chat_id", mChannelInfo.getInt("chat_id"));
					values.put("type", MSG_TYPE_TEXT);
					values.put("msg_id", next_msg_id);
					values.put("contents", msg);
					values.put("mem_id", mID);
					values.put("first_name", "");
					values.put("last_name", "");
					values.put("photo", "");
					values.put("birthday", "");
					values.put("timeStamp", System.currentTimeMillis());
					values.put("image_list", "");
					values.put("location", "");
					mDbHelper.insert(values);

					notifyDataAdapterChanged();

			        HashMap<String,String> param = new HashMap<String,String>();
	        		param.put("msg", msg);
	        		// The rowid of the row just inserted goes with the send. sendMessage uses it
	        		// to set the server's msg_id on success or to delete the row on failure.
	        		param.put("last_insert_rowid", new StringBuilder().append(mDbHelper.insert_id("messages")).toString());
	        		param.put("m_type", MSG_TYPE_TEXT);
		    		sendMessage(param, null, null);
	            	mEdtPost.setText("");
	            	
	            	Log.i(TAG, "user_id = " + mDbHelper.getProfile("user_id"));
	            	Log.i(TAG, "first_name = " + mDbHelper.getProfile("first_name"));
	            }
			}
			
			else if (v.getId() == R.id.btnYes) {
	        	HashMap<String,String> param = new HashMap<String,String>();
	        	// The answer type follows mExchangeMode: photo yes or no while the mode is below
	        	// EXCHANGE_PHOTO_UPLOADED, and location yes or no otherwise.
	        	if (mExchangeMode < EXCHANGE_PHOTO_UPLOADED)
		        	param.put("m_type", XCH_PHOTO_YES);
	        	else
		        	param.put("m_type", XCH_LOCATION_YES);
	    		sendMessage(param, null, null);
			}
			else if (v.getId() == R.id.btnNo) {
	        	HashMap<String,String> param = new HashMap<String,String>();
	        	if (mExchangeMode < EXCHANGE_PHOTO_UPLOADED)
		        	param.put("m_type", XCH_PHOTO_NO);
	        	else
		        	param.put("m_type", XCH_LOCATION_NO);
	    		sendMessage(param, null, null);
			}
			else if (v.getId() == R.id.btnExCamera) {
	    		// The exchange photo is captured into a file under FOOKUP_DIR named by the current
	    		// time in yyyyMMdd_HHmmss form. The result is handled under MODE_SEND_MY_PHOTO.
	    		String state = Environment.getExternalStorageState() ;
		    	if ( !Environment.MEDIA_MOUNTED.equals(state)) {
		            Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
		    	} else {
			        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			        String fileName = timeStampFormat.format(new Date(System.currentTimeMillis()));
			
			        mPhotoUri = Uri.fromFile(new File(WNUtility.FOOKUP_DIR, fileName + ".jpg" ));
			        i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
			        startActivityForResult(i, MODE_SEND_MY_PHOTO);
		    	}
			}
			else if (v.getId() == R.id.btnAttach) {
				// Item order must match the indices in onAttachClick: 0 gallery, 1 camera, 2
				// location.
				String dialog_list[] = {
					getString(R.string.group_attach_photo_selection),
					getString(R.string.group_attach_photo_new),
					getString(R.string.chat_menu_send_location) };

				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
				.setTitle(getString(R.string.global_menu_title));
				dialog.setItems(dialog_list, onAttachClick);
				dialog.show();
			}
		}
	};
	
	/**
	 * Handles the background menu; the indices follow the order of displayChangeBGMenu's list.
	 */
	private DialogInterface.OnClickListener onChangeBGClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {            
			Intent i;
			String state;
			switch (which) {
			case 0: // Select Image
		    	state = Environment.getExternalStorageState();
		    	if ( !Environment.MEDIA_MOUNTED.equals(state)) {
		            Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
		            break;
		    	}
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, MODE_SET_BG_FROM_GALLERY);
				break;
				
			case 1: // Camera
				state = Environment.getExternalStorageState() ;
		    	if ( !Environment.MEDIA_MOUNTED.equals(state)) {
		            Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
		            break;
		    	}
		    	i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    	// On devices where isCameraCompatible is false, the MediaStore content URI string
		    	// is passed and the picture is read back from the result's bitmap. Otherwise the
		    	// capture goes to a time-named file kept in mPhotoUri.
		    	if ( WNUtility.isCameraCompatible() == false ) {
		            i.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
		    	}
		    	else {
			        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			        String fileName = timeStampFormat.format(new Date(System.currentTimeMillis()));
			        mPhotoUri = Uri.fromFile(new File(WNUtility.FOOKUP_DIR, fileName + ".jpg" ));
			        i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
		    	}
		        startActivityForResult(i, MODE_SET_BG_FROM_CAMERA);
				break;

			case 2: // Reset BG
		    	// Reset removes the stored background for this chat. setChatBG(null) then shows
		    	// the default colour and stores an empty path in the channel row.
		    	boolean ret = WNUtility.removeChatBG(mContext, String.valueOf(mChannelInfo.getInt("chat_id")));
		    	if (ret == true) {
		    		setChatBG(null);
		    	}
		    	else
		        	Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
		    	break;
			}
			
			// The dialog is dismissed after every choice, including those that stop early with a
			// toast.
			dialog.dismiss();
		}
	};
	
	/**
	 * Runs on the UI thread because HTTP callbacks call it. It requeries the adapter's cursor,
	 * notifies the list and scrolls to the last row.
	 */
	private void notifyDataAdapterChanged() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				Log.i(TAG, "notifyDataAdapterChanged");
				CursorAdapter adapter = (CursorAdapter)dataAdapter;
				adapter.getCursor().requery();
				adapter.notifyDataSetChanged();
				mListArticle.setSelection(dataAdapter.getCount()-1);
			}
		});
	}
	
	/**
	 * Shows a server message as a toast on the UI thread; null or empty text shows nothing.
	 */
	private void api_message(final String msg) {
		if (msg != null && !msg.equals(""))
			this.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
			});
	}
	
    /**
     * Pulls new messages from recv starting after the last local msg_id. All the overloads end in
     * the two-argument form.
     */
    private void readMessage() {
    	readMessage("https://api.dailycouple.com/chat/recv");
    }
    
    /**
     * Uses recv with parameters built by the caller, such as the post handler's start_id one below
     * the provisional row.
     */
    private void readMessage(HashMap<String,String> param) {
    	readMessage("https://api.dailycouple.com/chat/recv", param);
    }
    
    private void readMessage(String endpoint) {
    	// The start id is the last local msg_id and is sent only when above zero. For example, an
    	// empty chat sends only chat_id and receives its whole history.
    	int start_id = mDbHelper.getLastMessageId(mChannelInfo.getInt("chat_id"));
    	
    	HashMap<String,String> param = new HashMap<String,String>();
    	param.put("chat_id", new StringBuilder().append(mChannelInfo.getInt("chat_id")).toString());
    	if (start_id > 0)
    		param.put("start_id", new StringBuilder().append(start_id).toString());
    	
    	readMessage(endpoint, param);
    }
    
    private void readMessage(String endpoint, HashMap<String,String> param) {
		WNHttpPost api = new WNHttpPost(this);
		api.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
			public void onResult(boolean bSuccess, String result) {
				String msg = "";
				// With code 0 the whole reply is inserted by the message adapter and the list is
				// refreshed. Non-hotline chats also pass x_stamp to setXStamp on the UI thread,
				// because it changes views.
				if (bSuccess) {
		    		try {
		    			JSONObject json = StringUtil.parserJSONObject(result);
		    			int nCode = json.getInt("code");
		    			msg = json.getString("msg");
			    		if (nCode == 0) {
			    			mDbHelper.insert(json);
			    			
			    			// need update UI
			    			notifyDataAdapterChanged();
			    			
			    			if (json.has("x_stamp") &&
			    					mChannelInfo.getBoolean("b_hotline") == false) {
			    				final JSONObject x_stamp = json.getJSONObject("x_stamp");
			    				runOnUiThread(new Runnable() {
			    					public void run() {
						    			setXStamp(x_stamp);
			    					}
			    				});
			    			}
			    		}
			    		else {
			    			// A non-zero code shows the server's message text as a toast.
			    			api_message(msg);
			    		}
					} catch (JSONException e) {
						Log.i(TAG, "result = " + result);
						e.printStackTrace();
					}
				}
				else {
					if (msg.equals("") || msg.equals("null"))
						msg = getString(R.string.global_occur_error);
					api_message(msg);
				}
	    		// The progress dialog is dismissed on every path, which pairs this callback with
	    		// the startProgressbar calls in onCreate, onNewIntent and newChannel.
	    		stopProgressbar();
			}
		});
    	
		api.connect(mID, mAccessKey, endpoint, param);
    }


	/**
	 * Asks the server to clear this chat. On code 0 the local messages for the chat are removed,
	 * and non-hotline chats take the returned x_stamp.
	 */
	private void message_clear() {
    	HashMap<String,String> param = new HashMap<String,String>();
    	param.put("chat_id", new StringBuilder().append(mChannelInfo.getInt("chat_id")).toString());
    	
		WNHttpPost api = new WNHttpPost(this);
		api.connect(mID,mAccessKey,"https://api.dailycouple.com/chat/clear",param);
		api.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
			public void onResult(boolean bSuccess, String result) {
				stopProgressbar();
				try {
					JSONObject json = StringUtil.parserJSONObject(result);
					int nCode = json.getInt("code");
					String msg = json.getString("msg");
					if ( nCode == 0 ) {
	        			mDbHelper.clear(mChannelInfo.getInt("chat_id"));
	        			
		    			if (json.has("x_stamp") &&
		    					mChannelInfo.getBoolean("b_hotline") == false) {
		    				final JSONObject x_stamp = json.getJSONObject("x_stamp");
		    				runOnUiThread(new Runnable() {
		    					public void run() {
		    						setXStamp(x_stamp);
		    					}
		    				});
		    			}
					}
		    		else {
		    			// An empty server message is replaced by the generic error text before the
		    			// toast.
		    			if (msg.equals("") || msg == null) {
							msg = getString(R.string.global_occur_error);
		    			}
		            	api_message(msg);
		    		}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
    }
	
	/**
	 * Sends the leave request. On success the channel is removed locally, the database adapter is
	 * closed and the activity finishes; on failure the response is only logged.
	 */
	private void leave() {
    	HashMap<String,String> param = new HashMap<String,String>();
    	param.put("chat_id", new StringBuilder().append(mChannelInfo.getInt("chat_id")).toString());

		WNHttpPost api = new WNHttpPost(mContext);
		api.connect(mID,mAccessKey,"https://api.dailycouple.com/chat/leave",param);
		api.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
			public void onResult(boolean bSuccess, String result) {
				stopProgressbar();
				if (bSuccess) {
					mDbHelper.leave(mChannelInfo.getInt("chat_id"));
					mDbHelper.close();
	    			finish();
				}
				else
					Log.e(TAG, result);
			}
		});
    }
    
	/**
	 * Reports a member with the given kind code. On success a non-hotline chat is left; a hotline
	 * chat stays open.
	 */
	private void reportUser(final int reportCode, String mem_id) {
    	HashMap<String,String> param = new HashMap<String,String>();
    	param.put("mem_id", new StringBuilder().append(mem_id).toString());
    	param.put("kind", new StringBuilder().append(reportCode).toString());

		WNHttpPost api = new WNHttpPost(mContext);
		api.connect(mID,mAccessKey,"https://api.dailycouple.com/user/report",param);
		api.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
			public void onResult(boolean bSuccess, String result) {
				stopProgressbar();
				try {
					JSONObject json = StringUtil.parserJSONObject(result);
					int nCode = json.getInt("code");
					String msg = json.getString("msg");
					if ( nCode == 0 ) {
			        	if (mChannelInfo.getBoolean("b_hotline") == false) {
				    		leave();
			        	}
					}
					else {
						if (msg.equals("") || msg == null) {
					    	msg = getString(R.string.global_occur_error);
						}
		            	api_message(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
    }
    
    /**
     * Registers a block on the member. On success the chat is left in both kinds of channel.
     */
    private void blockUser(String mem_id) {
    	HashMap<String,String> param = new HashMap<String,String>();
    	param.put("mem_id", mem_id);

		WNHttpPost api = new WNHttpPost(mContext);
		api.connect(mID,mAccessKey,"https://api.dailycouple.com/blocking/regist",param);
		api.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
			public void onResult(boolean bSuccess, String result) {
				stopProgressbar();
				try {
					JSONObject json = StringUtil.parserJSONObject(result);
					int nCode = json.getInt("code");
					String msg = json.getString("msg");
					if ( nCode == 0 ) {
						leave();
					}
					else {
						if (msg.equals("") || msg == null) {
					    	msg = getString(R.string.global_occur_error);
						}
		            	api_message(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
    }
    
    /**
     * Shows a rename dialog filled with the current title and limited to 15 characters. When exit
     * is true, the activity finishes after either button.
     */
    private String inputTitle(final boolean exit)
    {
    	String sNick = null;
        LayoutInflater inflater = getLayoutInflater();
        final View layout = inflater.inflate(R.layout.dialog_editor, null, false);

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.chat_msg_menu_change_title));
        dlg.setView(layout);
        
        EditText edtTitle = (EditText)layout.findViewById(R.id.edtInput);
        edtTitle.setText(mTxtTitle.getText().toString());
        edtTitle.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
        
		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {            
        		EditText edtNick = (EditText)layout.findViewById(R.id.edtInput);
        		final String sTitle = edtNick.getText().toString().trim();
        		// A blank title shows a toast and sends no request, but the dialog still closes.
        		if (sTitle.length() < 1) {
                	Toast.makeText(getApplicationContext(), getString(R.string.err_no_input), Toast.LENGTH_SHORT).show();
        		}
        		else
        		{
                	HashMap<String,String> param = new HashMap<String,String>();
                	param.put("chat_id", new StringBuilder().append(mChannelInfo.getInt("chat_id")).toString());
                	param.put("title", sTitle);
                	
            		WNHttpPost api = new WNHttpPost(mContext);
            		api.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
            			public void onResult(boolean bSuccess, String result) {
            				stopProgressbar();
            				try {
            					JSONObject json = StringUtil.parserJSONObject(result);
            					int nCode = json.getInt("code");
            					String msg = json.getString("msg");
            					// On code 0 the title view and the channels.title column are
            					// updated; the title goes into the SQL text through
            					// StringUtil.escape.
            					if ( nCode == 0 ) {
            						mTxtTitle.setText(sTitle);
	            					mDbHelper.query("UPDATE channels" +
		        							" SET title=" +
		        							StringUtil.escape(sTitle) +
		        							" WHERE chat_id=" + mChannelInfo.getInt("chat_id"));
            					}
            					else {
            						if (msg.equals("") || msg == null) {
                				    	msg = getString(R.string.global_occur_error);
            						}
                		            api_message(msg);
            					}
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}
            			}
            		});
            		api.connect(mID, mAccessKey, "https://api.dailycouple.com/chat/rename",param);
        		}	
        		
        		// The dialog closes as soon as the request starts, without waiting for the reply.
        		dialog.dismiss();
        		
                if (exit)
                	finish();
        	}
		});
		
        dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();

                if (exit)
                	finish();
        	}
		});
        dlg.show();
        
        return sNick;
    }

    /**
     * Adds chat_id to the parameters and posts to the send endpoint. Without files it is a plain
     * post; with files it is a file upload with a progress dialog.
     */
    private void sendMessage(final HashMap<String,String> param, HashMap<String,String> fileMap, HashMap<String,String> userMap) {
    	param.put("chat_id", new StringBuilder().append(mChannelInfo.getInt("chat_id")).toString());

    	// The message type is kept for the callback, which treats text differently from other
    	// types.
    	final String massageType = param.get("m_type");
		WNHttpPost api = new WNHttpPost(this);
		
		if (fileMap == null) {
			api.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
				public void onResult(boolean bSuccess, String result) {
					stopProgressbar();
					
					// Only text posts from the post button carry last_insert_rowid; every other
					// send keeps -1.
					int last_insert_rowid = -1;
					if (param.containsKey("last_insert_rowid"))
						last_insert_rowid = Integer.valueOf(param.get("last_insert_rowid"));
					
					try {
						JSONObject json = StringUtil.parserJSONObject(result);
						int nCode = json.getInt("code");
						String msg = json.getString("msg");
						// For text, the local row's provisional msg_id is replaced with the
						// server's. Other types had no local row, so the chat is reloaded from the
						// server.
						if ( nCode == 0 && json.has("msg_id")) {
			        		if (massageType.equals(MSG_TYPE_TEXT)) {
				        		ContentValues values = new ContentValues();
			        			values.put("msg_id", json.getInt("msg_id"));
			        			
			        			if (last_insert_rowid > 0) {
			        				mDbHelper.update("messages", values, "_id=" + last_insert_rowid, null);
			        				Log.i(TAG, "_id=" + last_insert_rowid + ", msg_id=" + json.getInt("msg_id"));
			        			}
			        		}
			        		else {
			        			readMessage();
			        		}
						}
						else {
							// On a refused send or an unreadable reply, the local text row is
							// deleted so the unsent message leaves the list.
							if (last_insert_rowid != -1) {
			            		mDbHelper.deleteMessage(last_insert_rowid);
			            		notifyDataAdapterChanged();
							}

							if (msg.equals("") || msg == null)
			        			msg = getString(R.string.global_occur_error);
			        		api_message(msg);
						}
					} catch (JSONException e) {
						Log.e(TAG, "sendMessage :: response = " + result);
						e.printStackTrace();
						if (last_insert_rowid != -1) {
		            		mDbHelper.deleteMessage(last_insert_rowid);
		            		notifyDataAdapterChanged();
						}
						api_message(getString(R.string.global_occur_error));
					}
				}
			});
			api.connect(mID,mAccessKey,"https://api.dailycouple.com/chat/send",param);
		}
		else  {
			// Uploads show the progress dialog; the callback dismisses it and reloads the chat on
			// code 0.
			startProgressbar();
			
			api.setOnLoadFileCompleteListener(new WNHttpPost.OnLoadFileCompleted() {
				public void onResult(boolean bSuccess, String result, HashMap<String,String> userMap) {
		        	stopProgressbar();
		        	
					try {
						JSONObject json = StringUtil.parserJSONObject(result);
						int nCode = json.getInt("code");
						String msg = json.getString("msg");
						if (nCode == 0) {
							readMessage();
						}
						else {
							if (msg.equals("") || msg == null) 
								msg = getString(R.string.global_occur_error);
		        			api_message(msg);
						}
					} catch (JSONException e) {
						Log.e(TAG, "sendMessage :: response = " + result);
						e.printStackTrace();
						api_message(getString(R.string.global_occur_error));
					}
				}
			});
			
			// userMap goes to sendFile, and the file callback receives a map in its own parameter.
			api.sendFile(mID, mAccessKey, "https://api.dailycouple.com/chat/send", param, fileMap, userMap);
		}
    }
    
    /**
     * Background menu whose item order matches onChangeBGClick: pick, capture, reset.
     */
    private void displayChangeBGMenu()
    {
		final String dialog_list[] = {
			getString(R.string.global_select_picture),
			getString(R.string.global_take_picture),
			getString(R.string.chat_menu_reset_bg) };

		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, onChangeBGClick);
		dialog.show();
    }

    /**
     * The path may be URL-encoded, so it is decoded before the file is opened. A missing file
     * leaves the current image. Null shows the default colour and stands for an empty stored path.
     */
    private void setChatBG(String imgPath){
		Log.i(TAG, "setChatBG image=" + imgPath);

		if (imgPath != null) {
			FileInputStream fis = null;
			try {
				String sPath = URLDecoder.decode(imgPath);
				File imgFile = new File(sPath);
				if (imgFile.exists()) {
					fis = new FileInputStream(imgFile);
					Drawable dr = Drawable.createFromStream(fis, "img");
					mImgBG.setImageDrawable(dr);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else {
			mImgBG.setImageResource(R.color.default_background);
			imgPath = "";
		}

		// The path is written only when the bundle has a background key and the value differs; for
		// example, resetting a chat whose stored background is already empty makes no database
		// write.
		if (mChannelInfo != null && mChannelInfo.containsKey("background") &&
				!mChannelInfo.getString("background").equals(imgPath)) {
			mChannelInfo.putString("background", imgPath);
			
    		ContentValues values = new ContentValues();
			values.put("background", imgPath);
    		mDbHelper.update("channels", values, "chat_id=?", new String[] { String.valueOf(mChannelInfo.getInt("chat_id")) });
		}
    }
    
    /**
     * Avatar and photo slots open ImageViewer for the URL in their tag; the not-sent icon opens
     * the channel sub-menu, like the menu button.
     */
    private View.OnClickListener onImageClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			switch ( v.getId() ) {
			case R.id.imgIcon:
			case R.id.imgPhoto1:
			case R.id.imgPhoto2:
			case R.id.imgPhoto3:
			case R.id.imgPhoto4:
			case R.id.imgPhoto5:
			case R.id.imgMyPhoto1:
			case R.id.imgMyPhoto2:
			case R.id.imgMyPhoto3:
			case R.id.imgMyPhoto4:
			case R.id.imgMyPhoto5:
				ImageView iv = (ImageView)v;
				// The tag is set by the row binder, and only values starting with "http" open the
				// viewer.
				String photo = iv.getTag().toString();
				
				if (photo != null && photo.startsWith("http")) {
    				intent = new Intent(mContext, ImageViewer.class);
    				intent.putExtra("img_url", StringUtil.fromSizeImage(photo));
    				startActivity (intent);
    				overridePendingTransition(R.anim.fade, R.anim.hold);
				}
				break;
				
    		case R.id.imgNotSent:
    			intent = new Intent(mContext, SubMenu.class);
            	if (mChannelInfo.getBoolean("b_hotline"))
            		intent.putExtra("mode", 2);
            	else
            		intent.putExtra("mode", 3);
    			startActivityForResult (intent, CALL_SUB_MENU);
    			break;
			}
		}
    };
    
	/**
	 * The tag holds the row's adapter position. The menu opens only when that position is greater
	 * than zero, and returning false leaves the long press unconsumed.
	 */
	private View.OnLongClickListener onMessageLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
    		case R.id.txtMsg:
    	    case R.id.txtMyMsg:
    	            mMsgSelected = (Integer)v.getTag();
    	            if (mMsgSelected > 0)
    	            	displayMsgMenu();
    				break;
    		}
            return false;
		}
	};

    /**
     * Moves the adapter's cursor to the selected row and reads its contents before mMsgSelected is
     * reset to -1, then copies, shares or asks to delete.
     */
    private DialogInterface.OnClickListener onMsgMenuClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {            
	    	Cursor c = dataAdapter.getCursor();
	    	c.moveToPosition(mMsgSelected);

	    	final String txtTargetClipboard = c.getString(c.getColumnIndex("contents"));

            mMsgSelected = -1;
	    	switch (which) {
	    	case 0: // Copy Contents
	    		ClipboardManager cboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
	    		cboard.setText(txtTargetClipboard);
	    		Toast.makeText(getApplicationContext(), getString(R.string.global_clipboard_copy_done), Toast.LENGTH_SHORT).show();
	    		break;
	    	case 1: // Send to other App.
				Intent msg = new Intent(Intent.ACTION_SEND);
				msg.setType("text/plain");
				msg.putExtra(Intent.EXTRA_TEXT, txtTargetClipboard);
				startActivity(Intent.createChooser(msg, getString(R.string.global_share)));
				break;
	    	case 2: // Delete
	    		AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
	    		dlg.setTitle(getString(R.string.global_notify));
	    		dlg.setMessage(getString(R.string.global_delete_question));
	    		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
	             	public void onClick(DialogInterface dialog, int which) {            
	            		dialog.dismiss();
	             		deleteMsg();
	             	}
				});
	    		dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
	             	public void onClick(DialogInterface dialog, int which) {            
	            		dialog.dismiss();
	             	}
				});
	    		dlg.show();
				break;
			}
			// The menu closes after every choice; the delete case opens its own confirmation
			// dialog.
			dialog.dismiss();
		}
	};

    /**
     * Message menu whose order matches onMsgMenuClick: copy, share, delete.
     */
    private void displayMsgMenu()
    {
		final String dialog_list[] = {
				getString(R.string.global_copy),
				getString(R.string.global_send_to_another_app),
				getString(R.string.global_delete) };

		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, onMsgMenuClick);
		dialog.show();
    }

    private void deleteMsg()
    {
    	if (mMsgSelected == -1) {
			String msg = getString(R.string.global_occur_error);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    	}
    	else {
        	mMsgSelected = -1;
    	}
    }
    
	/**
	 * Handles the attach menu: gallery or camera need mounted external storage, and location needs
	 * a network connection.
	 */
	private DialogInterface.OnClickListener onAttachClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {            
			Intent i;
			String str;
			switch (which) {
			case 0: // Select Image
		    	str = Environment.getExternalStorageState();
		    	if ( !Environment.MEDIA_MOUNTED.equals(str)) {
		            Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
		            break;
		    	}
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType( "image/*" );
				startActivityForResult(intent, MODE_ATTACH_FROM_GALLERY);
				
				break;
			case 1: // Camera
		    	str = Environment.getExternalStorageState();
		    	if ( !Environment.MEDIA_MOUNTED.equals(str)) {
		            Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
		            break;
		    	}

		    	// Capture target rules match the background capture: the MediaStore URI string on
		    	// devices where isCameraCompatible is false, otherwise a time-named file kept in
		    	// mPhotoUri.
		    	i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    	if ( WNUtility.isCameraCompatible() == false ) {
		            i.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
		    	}
		    	else {
			        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			        String fileName = timeStampFormat.format(new Date(System.currentTimeMillis()));
			        mPhotoUri = Uri.fromFile(new File(WNUtility.FOOKUP_DIR, fileName + ".jpg" ));
			        i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
		        }
		        startActivityForResult(i, MODE_ATTACH_FROM_CAMERA);
		        
		        break;
			case 2: // Location
		    	if ( WNUtility.isConnected(mContext) == false ) {
		            Toast.makeText(getApplicationContext(), getString(R.string.err_internet_no_connection), Toast.LENGTH_SHORT).show();
		            break;
		    	}
		    	
				// Location sharing first asks for confirmation; OK opens the Map screen through
				// getCurrentLocationWithCell.
				showLocationConfirm(getString(R.string.global_location_send_confirm), false);
				break;
			}
			
			dialog.dismiss();
		}
	};

    /**
     * Confirmation dialog for sending the location. When exit is true, the activity finishes after
     * either button.
     */
    private void showLocationConfirm(String message, final boolean exit)
    {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
         	public void onClick(DialogInterface dialog, int which) {            
         		dialog.dismiss();
         		
         		getCurrentLocationWithCell();
         		
                if (exit)
                	finish();
         	}
		});
		
		dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
         	public void onClick(DialogInterface dialog, int which) {            
         		dialog.dismiss();
         		
                if (exit)
                	finish();
         	}
		});
		dlg.show();
    }
    
    // 현재 위치 정보를 구글 맵에 표시, 주소를 받아와 message를 전송한다.
    private void getCurrentLocation() {
    	// GPS Service가 사용가능 상태이면 지도 정보를 얻어온다.
    	if ( chkGpsService() ) {
            // Opens the Map screen only when chkGpsService finds GPS among the allowed providers;
            // its result returns as MODE_LOAD_MAP.
            Intent intent = new Intent(mContext, Map.class);
            startActivityForResult(intent, MODE_LOAD_MAP);
    	}
    }

    /**
     * Opens the Map screen when the device is online; unlike getCurrentLocation, it does not check
     * whether GPS is enabled.
     */
    private void getCurrentLocationWithCell()
    {
    	if ( WNUtility.isConnected(mContext) ) {
            Intent intent = new Intent(mContext, Map.class);
            startActivityForResult(intent, MODE_LOAD_MAP);
    	}
    	else {
            Toast.makeText(getApplicationContext(), getString(R.string.err_internet_no_connection), Toast.LENGTH_SHORT).show();
    	}
    }

    /**
     * Reads the allowed location providers setting and looks for "gps" in it. When it is absent, a
     * dialog offers the location settings screen and false is returned at once, without waiting
     * for the user.
     */
    private boolean chkGpsService() {
    	boolean ret = false;
    	
    	String gs = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

    	Log.i("chkGpsService", "get GPs Service");
    	// GPS Service 가 OFF 일때 사용자 설정으로 이동
    	if (gs.indexOf("gps", 0) < 0) {
    		Log.w("chkGpsService", "status: off");
    		AlertDialog.Builder gsDialog = new AlertDialog.Builder(this);
    		gsDialog.setTitle(getString(R.string.global_notify));
        	gsDialog.setMessage(getString(R.string.map_goto_gps_menu));
        	gsDialog.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                	intent.addCategory(Intent.CATEGORY_DEFAULT);
                	startActivity(intent);
                }
             });
             gsDialog.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                 }
             });
             gsDialog.create().show();
    	}
    	else {
    		Log.w("chkGpsService", "status: on");
    		ret = true;
    	}
    	
    	return ret;
    }
    
    /**
     * Keeps at most one progress dialog. The dialog can be cancelled, and cancelling clears the
     * field so the next start creates a new one.
     */
    public void startProgressbar( ) {
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null,
					getResources().getString(R.string.global_wait), true,
					true, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							mProgDlg = null;
						}
					});
		}
	}
    
    /**
     * Safe to call when no dialog is showing; it only acts when the field is set.
     */
    public void stopProgressbar( ) {
		if (mProgDlg != null) {
	        mProgDlg.dismiss();
	        mProgDlg = null;
	    }
	}

    /**
     * Stores the server's me and other stamps in the bundle and recomputes the exchange state only
     * on the first call or when either stamp changed. For example, a stored x0/x0 followed by
     * me=x11 and other=x0 triggers a recompute that gives EXCHANGE_PHOTO_WAITING.
     */
    private void setXStamp(JSONObject x_stamp) {
    	Boolean isChange = false;
    	try {
    		Log.i("setXStamp", "me:" + x_stamp.getString("me") + ", other:" + x_stamp.getString("other"));
			if (mChannelInfo.containsKey("me")) {
				if (!mChannelInfo.getString("me").equals(x_stamp.getString("me")))
					isChange = true;
				if (!mChannelInfo.getString("other").equals(x_stamp.getString("other")))
					isChange = true;
			} else {
				isChange = true;
			}
			mChannelInfo.putString("me", x_stamp.getString("me"));
			mChannelInfo.putString("other", x_stamp.getString("other"));

			if (isChange)
				setXStamp();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Maps the stored stamp pair to an exchange state; a pair not listed below keeps the previous
	 * mExchangeMode. It then applies that mode to the panel.
	 */
	private void setXStamp() {
		if (mChannelInfo.containsKey("me") == false)
			return;
		
		String me = mChannelInfo.getString("me");
		String you = mChannelInfo.getString("other");
		WNUtility.log("setXStamp() - [me] " + me + ", [you] " + you);
		
		// For example, me=x0 with other=x11 gives EXCHANGE_PHOTO_NONE, because this member has not
		// answered yet; me=x11 with other=x11 gives BOTH_YES and shows the camera button; me=x3
		// with other=x3 gives PHOTO_COMPLETE.
		if (me.equals(XCH_START) && you.equals(XCH_START))
			mExchangeMode = EXCHANGE_PHOTO_NONE;
		else if (me.equals(XCH_START) && (you.equals(XCH_PHOTO_YES) || you.equals(XCH_PHOTO_NO)))
			mExchangeMode = EXCHANGE_PHOTO_NONE;
		else if ((me.equals(XCH_PHOTO_YES) || me.equals(XCH_PHOTO_NO)) && you.equals(XCH_START))
			mExchangeMode = EXCHANGE_PHOTO_WAITING;
		else if (me.equals(XCH_PHOTO_YES) && (you.equals(XCH_PHOTO_YES) || you.equals(XCH_PHOTO_SEND)))
			mExchangeMode = EXCHANGE_PHOTO_BOTH_YES;
		else if (me.equals(XCH_PHOTO_SEND) && you.equals(XCH_PHOTO_YES))
			mExchangeMode = EXCHANGE_PHOTO_UPLOADED;
		else if (me.equals(XCH_PHOTO_SEND) && you.equals(XCH_PHOTO_SEND))
			mExchangeMode = EXCHANGE_PHOTO_COMPLETE;
		else if (me.equals(XCH_PHOTO_COMPLETE) && you.equals(XCH_PHOTO_COMPLETE))
			mExchangeMode = EXCHANGE_PHOTO_COMPLETE;
		
		else if (me.equals(XCH_PHOTO_COMPLETE) && (you.equals(XCH_LOCATION_YES) || you.equals(XCH_LOCATION_NO)))
			mExchangeMode = EXCHANGE_PHOTO_COMPLETE;
		else if ((me.equals(XCH_LOCATION_YES) || me.equals(XCH_LOCATION_NO)) && you.equals(XCH_PHOTO_COMPLETE))
			mExchangeMode = EXCHANGE_LOCATION_WAITING;
		else if (me.equals(XCH_LOCATION_YES) && (you.equals(XCH_LOCATION_YES) || you.equals(XCH_LOCATION_SEND))) {
			mExchangeMode = EXCHANGE_LOCATION_BOTH_YES;
			loadGps();
		}
		else if (me.equals(XCH_LOCATION_SEND) && you.equals(XCH_LOCATION_YES))
			mExchangeMode = EXCHANGE_LOCATION_EXCHANGING;
		else if (me.equals(XCH_LOCATION_SEND) && you.equals(XCH_LOCATION_SEND))
			mExchangeMode = EXCHANGE_LOCATION_COMPLETE;
		else if (me.equals(XCH_LOCATION_COMPLETE) && you.equals(XCH_LOCATION_COMPLETE))
			mExchangeMode = EXCHANGE_LOCATION_COMPLETE;

		setExchangeMode(mExchangeMode);
	}
	
	/**
	 * Sets the question text, yes/no buttons, camera button and panel for each state; a mode with
	 * no case leaves the views as they are.
	 */
	private void setExchangeMode(int mode) {
		WNUtility.log("setExchangeMode() - " + mode);
		switch (mode) {
		case EXCHANGE_PHOTO_NONE:
			mTxtQuestion.setText(R.string.chat_exchange_photo);
			enableYesNo();
			mBtnCamera.setVisibility(View.GONE);
			mLayExchange.setVisibility(View.VISIBLE);
			break;
			
		case EXCHANGE_PHOTO_WAITING:
			disableYesNo();
			mBtnCamera.setVisibility(View.GONE);
			mLayExchange.setVisibility(View.GONE);
			break;
			
		case EXCHANGE_PHOTO_BOTH_YES:
			hideYesNo();
			mBtnCamera.setVisibility(View.VISIBLE);
			mLayExchange.setVisibility(View.VISIBLE);
			break;
			
		case EXCHANGE_PHOTO_UPLOADED:
			hideYesNo();
			mBtnCamera.setVisibility(View.GONE);
			mLayExchange.setVisibility(View.GONE);
			break;
			
		case EXCHANGE_LOCATION_NONE:
			mTxtQuestion.setText(R.string.chat_exchange_location);
			enableYesNo();
			mBtnCamera.setVisibility(View.GONE);
			mLayExchange.setVisibility(View.VISIBLE);
			break;
			
		case EXCHANGE_LOCATION_WAITING:
			disableYesNo();
			mBtnCamera.setVisibility(View.GONE);
			mLayExchange.setVisibility(View.GONE);
			break;
			
		case EXCHANGE_LOCATION_EXCHANGING:
			hideYesNo();
			mBtnCamera.setVisibility(View.GONE);
			mLayExchange.setVisibility(View.GONE);
			break;
			
		case EXCHANGE_LOCATION_COMPLETE:
			mLayExchange.setVisibility(View.GONE);
			break;
		}

	}

	/**
	 * Active yes/no look with listeners attached again, since disableYesNo removes them.
	 */
	private void enableYesNo() {
		mLayExchange.setVisibility(View.VISIBLE);
        mBtnYes.setVisibility(View.VISIBLE);
        mBtnYes.setText(R.string.global_yes);
        mBtnYes.setTextColor(Color.WHITE);
        mBtnYes.setBackgroundResource(R.drawable.safe_short_btn);
        mBtnYes.setOnClickListener(OnButtonClick);
        mBtnNo.setVisibility(View.VISIBLE);
        mBtnNo.setText(R.string.global_no);
        mBtnNo.setTextColor(Color.WHITE);
        mBtnNo.setBackgroundResource(R.drawable.safe_short_btn);
        mBtnNo.setOnClickListener(OnButtonClick);
	}
	
	/**
	 * Greys both buttons and removes their listeners, so taps do nothing while waiting for the
	 * other member.
	 */
	private void disableYesNo() {
		int disable_foreground = getResources().getColor(R.color.disable_foreground);
		mLayExchange.setVisibility(View.VISIBLE);
        mBtnYes.setVisibility(View.VISIBLE);
        mBtnYes.setText(R.string.global_yes);
        mBtnYes.setTextColor(disable_foreground);
        mBtnYes.setBackgroundResource(R.drawable.safe_disable_btn);
        mBtnYes.setOnClickListener(null);
        mBtnNo.setVisibility(View.VISIBLE);
        mBtnNo.setText(R.string.global_no);
        mBtnNo.setTextColor(disable_foreground);
        mBtnNo.setBackgroundResource(R.drawable.safe_disable_btn);
        mBtnNo.setOnClickListener(null);
	}
	
	/**
	 * Hides both buttons but restores their normal look and listeners, so a later enableYesNo only
	 * has to show them.
	 */
	private void hideYesNo() {
		mLayExchange.setVisibility(View.VISIBLE);
        mBtnYes.setVisibility(View.GONE);
        mBtnYes.setText(R.string.global_yes);
        mBtnYes.setTextColor(Color.WHITE);
        mBtnYes.setBackgroundResource(R.drawable.safe_short_btn);
        mBtnYes.setOnClickListener(OnButtonClick);
        mBtnNo.setVisibility(View.GONE);
        mBtnNo.setText(R.string.global_no);
        mBtnNo.setTextColor(Color.WHITE);
        mBtnNo.setBackgroundResource(R.drawable.safe_short_btn);
        mBtnNo.setOnClickListener(OnButtonClick);
	}
	
    /**
     * Picks the best enabled provider for coarse, low-power positioning. If none is found, it
     * shows a toast, drops the manager, closes the progress dialog and returns false; otherwise
     * updates are requested every 1000 ms or 5 m, and onLocationChanged removes them after the
     * first reading.
     */
    public boolean loadGps() {
    	WNUtility.log("loadGps()");
    	
    	boolean ret = true;
    	
        mLocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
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

        if(provider == null) {
        	String msg = getString( R.string.err_invalid_location );
        	Toast.makeText( getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        	ret = false;
        	
            if (mLocManager != null) {
                mLocManager.removeUpdates(this);
                mLocManager = null;
            }
            stopProgressbar();
        } else {
        	Location location = mLocManager.getLastKnownLocation(provider);
            if(location == null)
        	location = mLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            mLocManager.requestLocationUpdates(provider, 1000, 5, this);
        }
        
        return ret;
    }
}
