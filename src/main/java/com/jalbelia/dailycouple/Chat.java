/*
 * Shows the user's chat channels in a list, in one of two modes (hotline or safe chat), and opens
 * a chat room when a row is tapped. On creation it first fills the list from the local SQLite chat
 * table on a background thread. If that yields no rows for the mode, it fetches the list from the
 * server by HTTP POST; the completion handler clears the table and reinserts each returned channel
 * while rebuilding the list. A preference flag, b_chat_update, records a refresh requested while a
 * load is running, and the completion handler replays it once. Menu and dialog paths obtain a
 * location, from a map screen or a location provider, and pass it to the friend picker to send.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity hosting the channel list; mID and mAccessKey come from the stored access key and go
 * with every server request.
 */
public class Chat extends Activity {
	private String mID;
	private String mAccessKey;
	/**
	 * Recreated for each HTTP list load in readChatList, so only the latest request carries the
	 * completion listener.
	 */
	private WNHttpPost mHttpPost;

	/**
	 * Static field holding the current location listener; getLocationWithCell replaces it on each
	 * call, and the listener unregisters itself through this field after accepting a fix.
	 */
	static LocationListener mLocListener;
	/**
	 * Compile-time switch checked by most load paths before calling readChatList or
	 * readChatListFromDB; the refresh button calls readChatList without checking it.
	 */
	static final boolean USE_DB = true;
	
	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	private Button mBtnRefresh;
	private Button mBtnFriend;
	private ListView mListArticle;
	private TextView mTxtGuide;
	/**
	 * Backing list shared with mAdapter. It is only cleared or appended inside runOnUiThread
	 * blocks, and the notifyDataSetChanged call is posted after those blocks, so the adapter sees
	 * the whole rebuild at once.
	 */
	private ArrayList<Article> mArticle;
	private ArticleAdapter mAdapter;
	
	static final int CHAT_HOTLINE = 1;
	static final int CHAT_SAFE = 2;
	/**
	 * Selects hotline or safe chat; it decides the title, the friend button's visibility, the
	 * ch_type sent to the server, which local rows are shown and the mode passed to ChatRoom.
	 */
	private int mChatMode = CHAT_HOTLINE;
	
	private Geocoder geoCoder;
	private LocationManager locManager;
	private Location location;
	private String provider;

	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	private final int MODE_CHAT_MAKE = 0;
	private final int MODE_LOAD_MAP = 1;
	private Context mContext = null;
	/**
	 * Most recent background thread started here; cancelling the progress dialog interrupts it if
	 * it is still alive.
	 */
	private Thread mThread = null;
	private InputMethodManager mIme = null; 
	private ProgressDialog mProgDlg = null;
	/**
	 * Result flag shared by the location helpers, the HTTP and database loaders and
	 * readLastMessage; each resets it, with mErrMsg, before its work and reads it in its UI-thread
	 * completion step.
	 */
	private boolean mRet = true;
	private SharedPreferences mPref = null;
	/**
	 * Address and coordinates from the location helpers or the map screen, forwarded to ChatFriend
	 * as string extras.
	 */
	private String mAddress;
	private String mLatit;
	private String mLongit;
	private String mErrMsg = null;
	
	private WNImageDownloader mImgDownloader = new WNImageDownloader();
	/**
	 * Reused request-parameter map; readChatList clears it before putting page and ch_type.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	
	private Location myLocation;
	private WNUtility mWNU = new WNUtility();
	
	/**
	 * Set to false after the first failed local insert, so later rows skip the database;
	 * readChatListFromDB sets it back to true after a successful read.
	 */
	private boolean mDBRet = true;
	/**
	 * True while a list load over HTTP or the socket runs; requests made meanwhile only set the
	 * b_chat_update preference and do not start a second load.
	 */
	private boolean mIsLoadingList = false;

	/**
	 * Chooses the request format in SocketThread: length-prefixed AES bytes when true,
	 * newline-separated text when false.
	 */
	boolean USE_SOCKET_ENCRYPT = true;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		WNUtility.log("Chat - onCreate()");	
		mContext = this;
		
		Intent i = getIntent();
        // The field default is CHAT_HOTLINE; the mode extra replaces it when the caller supplies
        // one.
        if (i.hasExtra("mode"))
            mChatMode = i.getIntExtra("mode", CHAT_SAFE);
        
        // The stored key is null when no user is logged in; then the activity opens Login and
        // finishes without setting up any views.
        String sKey = WNUtility.getAccessKey(this);
        if(sKey == null)
        {
        	WNUtility.CHAT_CONTEXT = null;
        	Intent login = new Intent(mContext, Login.class);
        	startActivity(login);
        	finish();
        }
        else
        {
	        // The key is stored as id and access key joined by a comma, e.g. "u1,k9" gives mID
	        // "u1" and mAccessKey "k9".
	        String [] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
	        
			// Publishes this activity through a static field; onDestroy and the login redirect
			// reset it to null.
			WNUtility.CHAT_CONTEXT = this;
			
	        // The shared layout carries a logo bar and a title bar; this screen shows only the
	        // title bar, with the refresh button always visible and the friend button only in
	        // hotline mode.
	        mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
	        mLayLogo.setVisibility(View.GONE);
	        
	        mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
	        mLayTitle.setVisibility(View.VISIBLE);

	        mTxtTitle = (TextView)findViewById(R.id.title);
	        if(mChatMode == CHAT_HOTLINE)
	        	mTxtTitle.setText(R.string.menu_hotline_chat);
	        else
	        	mTxtTitle.setText(R.string.menu_safe_chat);
	        
			mBtnMenu = (Button)findViewById(R.id.btnMenu);
			mBtnMenu.setVisibility(View.GONE);
			
			mBtnRefresh = (Button)findViewById(R.id.btnRefresh);
			mBtnRefresh.setVisibility(View.VISIBLE);
			mBtnRefresh.setOnClickListener(OnButtonClick);
			
			mBtnFriend = (Button)findViewById(R.id.btnFriend);
			mBtnFriend.setText(R.string.chat_friend_list);
			mBtnFriend.setOnClickListener(OnButtonClick);
			if(mChatMode == CHAT_HOTLINE)
				mBtnFriend.setVisibility(View.VISIBLE);
			else
				mBtnFriend.setVisibility(View.GONE);

			mListArticle = (ListView)findViewById(R.id.lstBoard);
			mListArticle.setOnItemClickListener(OnItemClick);
			
			mTxtGuide = (TextView)findViewById(R.id.txtGuide);
			
			mArticle = new ArrayList<Article>();
			mAdapter = new ArticleAdapter(this, R.layout.chat_list_cell, mArticle);
			mListArticle.setAdapter(mAdapter);
			
			mPref = getSharedPreferences("com.jalbelia.dailycouple", MODE_PRIVATE);

			// Clears the pending-refresh and quit flags, plus the new-message marker for the
			// current mode only, before the list is loaded.
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("b_chat_update", false);
			editor.putBoolean("b_chat_quit", false);
			if(mChatMode == CHAT_HOTLINE)
				editor.putBoolean("new_hotline", false);
			else
				editor.putBoolean("new_safechat", false);
			editor.commit();

			// With no connection nothing is loaded here, not even the local table, which needs no
			// network.
			if(!WNUtility.isConnected(mContext))
			{
				String sMsg = getString(R.string.err_internet_no_connection);
				Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT).show();
			}
			else
			{
				if(USE_DB == true)
					readChatListFromDB();
			}			
        }
	}
	
	/**
	 * Refresh starts a server reload behind a progress dialog; the friend button opens ChatFriend
	 * with the integer mode 2, while the menu sends string modes.
	 */
	private View.OnClickListener OnButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnRefresh:
				{
					if(false == WNUtility.isConnected(mContext))
					{
						String sMsg = getString(R.string.err_internet_no_connection);
						Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						startProgressbar();
						readChatList();
					}
				}
				break;
			case R.id.btnFriend:
				{
					Intent intent = new Intent(mContext, ChatFriend.class);
					intent.putExtra("mode", 2);
					startActivity(intent);
				}
				break;
			default:
				break;
			}
        }
	};

	/**
	 * Opens the full picture of the tapped row's master image; the row position comes from the tag
	 * set in getView.
	 */
	private View.OnClickListener onImageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imgIcon) {
				int nPos = (Integer) v.getTag();
				String sImg = mAdapter.getProfile(nPos);

				if (sImg != null && sImg.length() > 0) {
					String sFileName;
					// The extension is kept and the part from the last underscore on is dropped,
					// e.g. "a/pic_100.jpg" becomes "a/pic.jpg"; without a dot nothing opens.
					int nDotIdx = sImg.lastIndexOf(".");
					if (nDotIdx != -1) {
						String sExt = "";
						sExt = sImg.substring(nDotIdx + 1, sImg.length());
						// strip the size suffix to open the original picture
						sFileName = sImg.substring(0, sImg.lastIndexOf("_"));
						sImg = sFileName + "." + sExt;
						Intent intent = new Intent(Chat.this, ImageViewer.class);
						intent.putExtra("img_url", sImg);
						startActivity(intent);
					}
				}
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses any open progress dialog when the screen stops.
		stopProgressbar();
	}
	
	@Override
    public void onDestroy() {  
		super.onDestroy();
		// Unpublishes this activity so it can no longer be reached through the static field after
		// destruction.
		WNUtility.CHAT_CONTEXT = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		WNUtility.log("Chat - onResume()");	
		
		// Each return to the foreground requests a server reload; on first start this runs
		// alongside the local read started in onCreate.
		if(USE_DB == true)
			readChatList();
	}
	
	/**
	 * Public refresh request; while a load runs it only marks b_chat_update, and the completion
	 * handler then loads once more.
	 */
	public void callRefreshList()
	{
		WNUtility.log("Chat - callRefreshList()");
		
		if(mIsLoadingList == true)
		{
			SharedPreferences.Editor edit = mPref.edit();
			edit.putBoolean("b_chat_update", true);
			edit.commit();
		}
		else
		{
			if(USE_DB == true)
				readChatList();
		}
	}

	/**
	 * Builds a four-item menu whose indexes 0 to 3 map to the cases in onMenuClick, so reordering
	 * items here means reordering those cases.
	 */
	private void displayMenu() {
		String[] dialog_list = { getString(R.string.chat_menu_new),
				getString(R.string.chat_menu_friend_list),
				getString(R.string.chat_menu_send_location),
				getString(R.string.global_list_refresh)};
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, onMenuClick);
		dialog.show();
	}

	private DialogInterface.OnClickListener onMenuClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// Opens ChatFriend to start a chat; a RESULT_OK return under MODE_CHAT_MAKE reloads
			// the list.
			case 0: // 메시지 작성
			{
				Intent intent = new Intent(Chat.this, ChatFriend.class);
				intent.putExtra("mode", "chat_make");
				startActivityForResult(intent, MODE_CHAT_MAKE);
			}
				break;
			case 1: // 친구 목록
				{
					Intent intent = new Intent(Chat.this, ChatFriend.class);
					intent.putExtra("mode", "friend_list");
					startActivity(intent);
				}
				break;
			// Asks for confirmation first; OK on that dialog continues in
			// getCurrentLocationWithCell.
			case 2: // 현재 위치 보내기
				{
					if(false == WNUtility.isConnected(Chat.this))
					{
						// The literal 0 duration equals Toast.LENGTH_SHORT.
						Toast.makeText(getApplicationContext(), getString(R.string.err_internet_no_connection), 0).show();
					}
					else
						showConfirm(getString(R.string.global_location_send_confirm), false);					
				}
				break;
			case 3: // 새로고침
				{
					startProgressbar();
					if(USE_DB == true)
						readChatList();
				}
				break;
			}
			// Dismissed after every choice, including those that start another activity.
			dialog.dismiss();
		}
	};

	/**
	 * Confirmation dialog: OK starts the location flow, and when exit is true both buttons close
	 * the activity afterwards.
	 */
	private void showConfirm(String str, boolean exit) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		final boolean bExit = exit;
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(str);
		dlg.setNeutralButton(getString(R.string.global_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						getCurrentLocationWithCell();
						
						if (bExit) {
							finish();
						}
					}
				});
		dlg.setNegativeButton(getString(R.string.global_cancel),
				new DialogInterface.OnClickListener() {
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
	 * Opens the map screen only when GPS is among the allowed providers; otherwise chkGpsService
	 * has already shown a dialog pointing to settings.
	 */
	private void getCurrentLocation() {
		if (chkGpsService() == true) {
			Intent intent = new Intent(this, Map.class);
			startActivityForResult(intent, MODE_LOAD_MAP); // 액티비티 띄우기
		}
	}

	/**
	 * Needs only a network connection, not GPS; the map screen returns its location through
	 * onActivityResult under MODE_LOAD_MAP.
	 */
	private void getCurrentLocationWithCell() {
		if(WNUtility.isConnected(mContext))
		{
			Intent intent = new Intent(this, Map.class);
			startActivityForResult(intent, MODE_LOAD_MAP); // 액티비티 띄우기
		}
		else
		{
			Toast.makeText(getApplicationContext(), getString(R.string.err_internet_no_connection), 0).show();
		}
	}
	
	/*********************************************************************************************
	 * GPS 시스템 서비스 및 동작
	 *********************************************************************************************/
	Location mOldLocation;
	
	/**
	 * Requests coarse, low-power fixes without altitude, bearing or speed from the best provider
	 * and acts on the first useful fix in a listener; mRet and mErrMsg describe that fix.
	 */
	public void getLocationWithCell() {
		mRet = false;
		mErrMsg = null;
		
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(true);

		// With enabledOnly set to true, only a provider that is currently enabled is returned.
		String provider = locationManager.getBestProvider(criteria, true);

		mLocListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// Fixes that report zero accuracy, or are not better than the last accepted one,
				// are ignored and updates keep coming.
				if(location.getAccuracy() != 0.0 && WNUtility.isBetterLocation(location, mOldLocation))
				{
					mOldLocation = location;

					try {
						// The address helper returns address, latitude and longitude joined by
						// character code 9 (a tab), e.g. "Main St\t37.5\t127.0" splits into three
						// parts.
						String sep = String.format("%c", (char) 0x009);
						mAddress = WNUtility.getAddressFromLocation(mContext, location);
						// Updates are removed right after the address lookup, so later fixes stop
						// arriving once this point is reached.
						locationManager.removeUpdates(mLocListener);
						if (mAddress == null || mAddress.length() < 1) {
							mRet = false;
						} else {
							if (mAddress.length() > 0) {
								String[] aAddress = mAddress.split(sep);
								mAddress = aAddress[0];
								mLatit = aAddress[1];
								mLongit = aAddress[2];
								mRet = true;
							}
						}
					} catch (NullPointerException e) {
						mErrMsg = e.toString();
					} catch (Exception e) {
						mErrMsg = e.toString();
					}

					// With a parsed address the location goes straight to ChatFriend as
					// send_location; otherwise the map screen lets the user pick one.
					stopProgressbar();
					if (mRet == true) {
						Intent intent = new Intent(Chat.this, ChatFriend.class);
						intent.putExtra("mode", "send_location");
						intent.putExtra("address", mAddress);
						intent.putExtra("latitude", mLatit);
						intent.putExtra("longitude", mLongit);
						startActivity(intent);
					} else {
						Intent intent = new Intent(Chat.this, Map.class);
						startActivityForResult(intent, MODE_LOAD_MAP); // 액티비티 띄우기
					}
				}
			}

			// Called when the provider is disabled by the user.
			public void onProviderDisabled(String provider) {
			}

			// Called when the provider is enabled by the user.
			public void onProviderEnabled(String provider) {
			}

			// Called when the provider status changes.
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};

		// Zero minimum time and distance ask for every update the provider produces; the
		// listener's filter decides which fix is used.
		locationManager.requestLocationUpdates(provider, 0, 0, mLocListener);
	}

	/**
	 * Same address flow as the location listener, but the lookup runs on a daemon thread and the
	 * outcome is handled on the UI thread.
	 */
	private void getAddressInfo() {
		mRet = false;
		mErrMsg = null;

		Thread thd = new Thread(new Runnable() {
			public void run() {
				try {
					String sep = String.format("%c", (char) 0x009);
					mAddress = WNUtility.getAddress(mContext);
					if (mAddress == null || mAddress.length() < 1) {
						mRet = false;
					} else {
						if (mAddress.length() > 0) {
							String[] aAddress = mAddress.split(sep);
							mAddress = aAddress[0];
							mLatit = aAddress[1];
							mLongit = aAddress[2];
							mRet = true;
						}
					}
				} catch (NullPointerException e) {
					mErrMsg = e.toString();
				} catch (Exception e) {
					mErrMsg = e.toString();
				}

				// Activities are started only in this UI-thread step, after the worker has set
				// mRet and the address fields.
				runOnUiThread(new Runnable() {
					public void run() {
						stopProgressbar();
						if (mRet == true) {
							Intent intent = new Intent(Chat.this, ChatFriend.class);
							intent.putExtra("mode", "send_location");
							intent.putExtra("address", mAddress);
							intent.putExtra("latitude", mLatit);
							intent.putExtra("longitude", mLongit);
							startActivity(intent);
						} else {
							Intent intent = new Intent(Chat.this, Map.class);
							startActivityForResult(intent, MODE_LOAD_MAP); // 액티비티 띄우기
						}
					}
				});
			}
		});

		// Stored so cancelling the progress dialog can interrupt it; as a daemon thread it does
		// not keep the JVM alive.
		mThread = thd;
		thd.setDaemon(true);
		thd.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// MODE_CHAT_MAKE with RESULT_OK reloads the list, and MODE_LOAD_MAP with RESULT_OK
		// forwards the returned location to ChatFriend; every other result is ignored.
		switch (requestCode) {
		case MODE_CHAT_MAKE: // 친구 선택
			if (resultCode == RESULT_OK) {
				startProgressbar();
				if(USE_DB == true)
					readChatList();
			}
			break;
		case MODE_LOAD_MAP: // 지도에서 현재 위치 읽기
			if (resultCode == RESULT_OK) {
				// The map screen returns latitude, longitude and address as string extras.
				mLatit = intent.getStringExtra("latitude");
				mLongit = intent.getStringExtra("longitude");
				mAddress = intent.getStringExtra("address");
				Intent intent1 = new Intent(Chat.this, ChatFriend.class);
				intent1.putExtra("mode", "send_location");
				intent1.putExtra("address", mAddress);
				intent1.putExtra("latitude", mLatit);
				intent1.putExtra("longitude", mLongit);
				startActivity(intent1);
			}
			break;
		}
	}

	/********************************************************************* DB 사용
	 * 시작 *********************************************************************/
	private void readChatList() {
		WNUtility.log("Chat - readChatList()");
		
		// Starts one HTTP load of page 1 of the channel list; if a load is already running it only
		// sets b_chat_update, which the completion handler checks to run exactly one more load.
		if(mIsLoadingList == true)
		{
			WNUtility.log("chat - readChatList() : only set 'update flag' because loading list now");
			
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("b_chat_update", true);
			editor.commit();
		}
		else
		{
			// Marks the load as running and clears the pending flag before the request, so only
			// requests made during this load queue a rerun.
			mIsLoadingList = true;
			
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("b_chat_update", false);
			editor.commit();
			
			// A new poster for each load keeps its completion listener tied to this request.
			mHttpPost = new WNHttpPost(this);
			mHttpPost.setOnLoadCompleteListener(onReadChatListCompleted);
			
			mRet = false;
			mErrMsg = null;
	
			String sPath = "https://api.chatservice.example/chat/channels";

			mPostParam.clear();
			mPostParam.put("page", "1");
			// The server's ch_type is 2 for hotline and 1 for safe chat.
			if(mChatMode == CHAT_HOTLINE)
				mPostParam.put("ch_type", "2");
			else
				mPostParam.put("ch_type", "1");

			mHttpPost.connect(mID, mAccessKey, sPath, mPostParam);
		}
	}
	
	/**
	 * Parses the channel list response, replaces both the local chat table and the visible list
	 * with it, then reports on the UI thread. Code 0 means success; any other code comes with a
	 * URL-encoded msg shown as the error.
	 */
	WNHttpPost.OnLoadCompleted onReadChatListCompleted = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						// ch_list is read as text and parsed again as a JSON array.
						JSONArray jArr = new JSONArray(json.getString("ch_list"));
						int nCnt = jArr.length();
						
						/**********************************************
						 * DB에 insert 하려면 누적이 되면 안되기 때문에 모두 삭제하고 
						 * JSONArray를 돌면서 누적하되 그와 동시에 DB도 insert한다.
						 */
						WNUtility.deleteChatAll(mContext);
						
						// The clear is posted before the adds below, and posted runnables run in
						// order, so the list is emptied before it is refilled.
						runOnUiThread(new Runnable() { 
							public void run() { 
								mArticle.clear(); 
							} 
						});
						
						// An empty array still counts as success and leaves both the list and the
						// table empty.
						if (nCnt >= 1) {
							for (int i = 0; i < nCnt; i++) {
								String sChatID = jArr.getJSONObject(i).getString("chat_id").toString();
								String sTitle = jArr.getJSONObject(i).getString("title").toString();
								// JSON null arrives here as the text "null"; present fields are
								// URL-decoded, and null ones get a placeholder title or an empty
								// string.
								if(!sTitle.equals("null"))
									sTitle = URLDecoder.decode(sTitle, "UTF-8");
								else
									sTitle = getString(R.string.global_no_input);
								Integer nMemCnt = jArr.getJSONObject(i).getInt("chatters");
								int nNewMsg = jArr.getJSONObject(i).getInt("badge");
								boolean bHotline = jArr.getJSONObject(i).getBoolean("b_hotline");
								String sDate = jArr.getJSONObject(i).getString("reg_date");
								if(!sDate.equals("null"))
								{
									sDate = URLDecoder.decode(sDate, "UTF-8");
									// The server date is GMT and is converted to local time for
									// display.
									sDate = WNUtility.getLocalDateFromGMT(mContext, sDate);
								}
								else
									sDate = "";
								JSONObject user = jArr.getJSONObject(i).getJSONObject("user");
								String sYProfile = user.getString("image");
								// A null image keeps the text "null", which getView checks to show
								// the default icon.
								if(!sYProfile.equals("null"))
									sYProfile = WNUtility.convertPicPath(URLDecoder.decode(sYProfile, "UTF-8"), 100);

								String sLMsg = jArr.getJSONObject(i).getString("last_msg");
								if(!sLMsg.equals("null"))
									sLMsg = URLDecoder.decode(sLMsg, "UTF-8");
								else
									sLMsg = WNUtility.getLastMsg(mContext, sChatID);
								
								boolean bExchange = jArr.getJSONObject(i).getBoolean("xable");
								JSONObject master = jArr.getJSONObject(i).getJSONObject("master");	
								String sID = master.getString("mem_id").toString();
								if(!sID.equals("null"))
									sID = URLDecoder.decode(sID, "UTF-8");
								
								String sFName = master.getString("first_name").toString();
								if(!sFName.equals("null"))
									sFName = URLDecoder.decode(sFName, "UTF-8");
								else
									sFName = "";
								String sLName = master.getString("last_name").toString();
								if(!sLName.equals("null"))
									sLName = URLDecoder.decode(sLName, "UTF-8");
								else
									sLName = "";
								
								String sNick = WNUtility.makeFullName(sFName, sLName);
								
								String sImg = master.getString("image").toString();
								if(!sImg.equals("null"))
									sImg = WNUtility.convertPicPath(URLDecoder.decode(sImg, "UTF-8"), 100);

								String sSex = master.getString("gender").toString();

								// Built on this thread but added on the UI thread; the item is
								// final so the runnable can capture it.
								final Article item = new Article(sChatID, bHotline, bExchange, sID, sNick, sImg, sSex, sTitle, nMemCnt, nNewMsg, sDate, sYProfile, sLMsg);
								runOnUiThread(new Runnable() { 
									public void run() { 
										mArticle.add(item); 
									} 
								});
								
								// Once an insert fails, mDBRet stays false and the remaining rows
								// skip the database, while the list still receives them.
								if(mDBRet == true)
								{
									try {
										boolean bRet = WNUtility.insertChat(mContext, sChatID, bHotline, bExchange, sID, sNick, sImg, sSex, sTitle, nMemCnt, nNewMsg, sDate, sYProfile, sLMsg);
										if(bRet == false)
										{
											mDBRet = false;
										}
									} catch (SQLException e) {
										mDBRet = false;
									}									
								}
							}
							
							mRet = true;
						} else {
							mRet = true;
						}
					} else
						mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
				} catch (JSONException e) {
					// Parse failures leave mRet false, so the completion step shows the generic
					// error.
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					// A database error reports failure with the generic message.
					WNUtility.log(e.getMessage());
					mRet = false;
					mErrMsg = null;
				}
			} else
				mErrMsg = result;

			// Posted after all item adds, so notifyDataSetChanged sees the rebuilt list; the
			// loading flag is cleared here.
			runOnUiThread(new Runnable() { 
				public void run() {
					mIsLoadingList = false;
					stopProgressbar();
					mAdapter.notifyDataSetChanged();				
					mTxtGuide.setVisibility(View.GONE);
					// On failure the pending flag is set; on success a set flag starts one more
					// load, which clears the flag again at its start.
					if (mRet == false) {   
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						WNUtility.log("onReadChatListCompleted() : " + mErrMsg);
							
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("b_chat_update", true);
						editor.commit();
					} else {
						boolean bUpdate = mPref.getBoolean("b_chat_update", false);
						if(bUpdate == true)
							readChatList();
					}
				}
			});
		}
	};

	/**
	 * Opening a room clears the unread badge in the row view, the list item and the local store,
	 * then passes chat id, host id, title, member count and mode to ChatRoom.
	 */
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			Intent intent = new Intent(Chat.this, ChatRoom.class);
			
			if(mArticle.get(position).nNewCnt > 0)
			{
				mArticle.get(position).nNewCnt = 0;
				TextView txtNew = (TextView)view.findViewById(R.id.txtNew);
				txtNew.setVisibility(View.GONE);
				
				WNUtility.resetNewMsgCount(mContext, mArticle.get(position).CID);
			}
			
			intent.putExtra("chat_id", mArticle.get(position).CID);
			intent.putExtra("host_id", mArticle.get(position).ID);
			intent.putExtra("title", mArticle.get(position).Title);
			intent.putExtra("cnt", mArticle.get(position).nCnt);
			if(mChatMode == CHAT_HOTLINE)
				intent.putExtra("mode", ChatRoom.CHAT_HOTLINE);
			else
				intent.putExtra("mode", ChatRoom.CHAT_SAFE);
			startActivity(intent);
		}
	};

	/**
	 * One list row: chat id, hotline and exchange flags, the master's id, name, picture and
	 * gender, the title, member and unread counts, the local date, the icon image YImg and the
	 * last message.
	 */
	class Article {
		String CID;
		boolean isHotline;
		boolean isExchange;
		String ID;
		String Nick;
		String Img;
		String Sex;
		String Title;
		int nCnt;
		int nNewCnt;
		String Date;
		String YImg;
		String LMsg;

		/**
		 * Argument order matches the column order read in readChatListFromDB and the insertChat
		 * calls.
		 */
		Article(String sChatID, boolean bHotline, boolean bExchange, String sID, String sNick, String sImg, String sSex, String sTitle, Integer sMemCnt, int NewCnt, String sDate, String YThumb, String sLMsg)
		{
			CID = sChatID;
			isHotline = bHotline;
			isExchange = bExchange;
			ID = sID;
			Nick = sNick;
			Img = sImg;
			Sex = sSex;
			Title = sTitle;
			nCnt = sMemCnt;
			nNewCnt = NewCnt;
			Date = sDate;
			YImg = YThumb;
			LMsg = sLMsg;
		}
	}

	/**
	 * Adapter over mArticle; getView binds a row layout, and the accessors read fields by
	 * position.
	 */
	class ArticleAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;

		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		public boolean isHotline(int position) {
			return arSrc.get(position).isHotline;
		}

		public boolean isExchange(int position) {
			return arSrc.get(position).isExchange;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public String getCID(int position) {
			return arSrc.get(position).CID;
		}

		public String getNick(int position) {
			return arSrc.get(position).Nick;
		}

		public String getProfile(int position) {
			return arSrc.get(position).Img;
		}

		public void setNick(int pos, String nick) {
			arSrc.get(pos).Nick = nick;
		}

		/**
		 * Rows are recycled; the holder caches only the icon, whose click listener is attached
		 * once when the row is inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);

				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.imgIcon);
				holder.img.setOnClickListener(onImageClick);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			// The tag is reset on every bind so a recycled icon reports its current position to
			// onImageClick.
			holder.img.setTag(position);
			String sImg = arSrc.get(position).YImg;
			// The text "null" marks a missing image and shows the default profile drawable instead
			// of downloading.
			if(sImg.equals("null"))
			{
				holder.img.setImageResource(R.drawable.img_profile_indi);
			}
			else
			{
				mImgDownloader.download(sImg, holder.img);
			}

			TextView txtTitle = (TextView)convertView.findViewById(R.id.txtTitle);
			String sTitle = arSrc.get(position).Title;
			if (sTitle != null && sTitle.length() > 0)
			{
				txtTitle.setText(sTitle);
			}
			else
			{
				txtTitle.setText("");
			}
			
			TextView txtNew = (TextView)convertView.findViewById(R.id.txtNew);
			
			// Each optional view is shown or hidden on every bind, because a recycled row may
			// still show values from another position.
			if(arSrc.get(position).nNewCnt > 0)
			{
				txtNew.setText(""+arSrc.get(position).nNewCnt);
				txtNew.setVisibility(View.VISIBLE);
			}
			else
			{
				txtNew.setVisibility(View.GONE);
			}
			
			TextView txtCnt = (TextView)convertView.findViewById(R.id.txtCnt);
			if(arSrc.get(position).nCnt > 0)
			{
				// Member count followed by the global_person_count text; a count of 0 hides the
				// view.
				txtCnt.setText(""+arSrc.get(position).nCnt+getString(R.string.global_person_count));
				txtCnt.setVisibility(View.VISIBLE);
			}
			else
			{
				txtCnt.setVisibility(View.GONE);
			}
			
			TextView txtNick = (TextView)convertView.findViewById(R.id.txtNick);
			txtNick.setText(arSrc.get(position).Nick);

			TextView txtMsg = (TextView)convertView.findViewById(R.id.txtLMsg);
			String sMsg = arSrc.get(position).LMsg;
			if (sMsg != null && sMsg.length() > 0)
			{
				// Last messages that link into the service's resource path are shown as the
				// picture label instead of the link.
				if(sMsg.startsWith("http://www.chatservice.example/resources"))
				{
					txtMsg.setText(R.string.global_picture);
				}
				else
				{
					txtMsg.setText(sMsg);
				}
			}
			else
			{
				txtMsg.setText("");
			}
			
			TextView txtDate = (TextView)convertView.findViewById(R.id.txtDate);
			String date = arSrc.get(position).Date;
			if (date != null && date.length() > 0)
			{
				txtDate.setText(date);
			}
			else
			{
				txtDate.setText("");
			}

			return convertView;
		}
	}

	/**
	 * Static holder stored as the row view's tag.
	 */
	static class ViewHolder {
		ImageView img;
	}

	/**
	 * Cancelable dialog; cancelling interrupts mThread if alive and drops the dialog reference, so
	 * a later stopProgressbar does nothing. Each call replaces mProgDlg.
	 */
	public void startProgressbar() {
		mProgDlg = ProgressDialog.show(this, null, getResources().getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mThread != null && mThread.isAlive() == true)
					mThread.interrupt();
				mProgDlg = null;
			} 
		});
	}

	/**
	 * Does nothing when no dialog is shown.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	/**
	 * Checks whether the allowed-providers setting contains "gps"; if it does not, it shows a
	 * dialog whose OK opens the location settings and returns false at once, without waiting for
	 * the user.
	 */
	private boolean chkGpsService() { 
        boolean ret = false; 
        String gs = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED); 
        Log.w("chkGpsService", "get GPs Service"); 
        if (gs.indexOf("gps", 0) < 0) { 
            //GPS OFF 일때 Dialog 표시 
            Log.w("chkGpsService", "status: off"); 
            AlertDialog.Builder gsDialog = new AlertDialog.Builder(this); 
            gsDialog.setTitle(getString(R.string.global_notify));
            gsDialog.setMessage(getString(R.string.map_goto_gps_menu)); 
            gsDialog.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int which) { 
                    //GPS설정 화면으로 이동 
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
                    intent.addCategory(Intent.CATEGORY_DEFAULT); 
                    startActivity(intent); 
                } 
            }) .setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int which) { 
                    return; 
                } 
            }); 
            gsDialog.create().show(); 
        } else 
        { 
            Log.w("chkGpsService", "status: on"); 
            ret = true;
        }
        return ret; 
    }

    /**
     * Alternate list loader over a raw TCP socket, with the same busy flag, pending flag and table
     * rebuild as the HTTP path. Its own mRet and mErrMsg shadow the activity's fields, and the
     * final UI step reads these thread fields.
     */
    class SocketThread extends Thread
    {		
    	private boolean mRet = false;
		private String mErrMsg = null;
		private Socket mSocket = null;
		
		public SocketThread()
		{
		}
		
		@Override
		public void run()
        {
			// Here the busy check and set run on this worker thread, not in readChatList.
			if(mIsLoadingList == true)
			{
				WNUtility.log("chat - readChatList() : only set 'update flag' because loading list now");
				
				SharedPreferences.Editor editor = mPref.edit();
				editor.putBoolean("b_chat_update", true);
				editor.commit();
			}
			else
			{
				mIsLoadingList = true;
				
				SharedPreferences.Editor editor = mPref.edit();
				editor.putBoolean("b_chat_update", false);
				editor.commit();				
				
				BufferedReader in = null;
				BufferedWriter bw = null;
				BufferedOutputStream bos = null;
				BufferedInputStream bis = null;
		        
				// The request body holds the URL-encoded id and access key; if building it fails,
				// json is null and data stays null.
				JSONObject json = new JSONObject();
				try {
					json.put("id", URLEncoder.encode(mID, "UTF-8"));
					json.put("access_key", URLEncoder.encode(mAccessKey, "UTF-8"));
				} catch (JSONException e) {
					e.printStackTrace();
					json = null;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					json = null;
				}
							
				String jsonString = "";
				byte[] data = null;
				if(json != null)
				{
					jsonString = json.toString();
					
					if(USE_SOCKET_ENCRYPT == true)
					{
						try {
							// An encryption error is only logged, leaving data null.
							data = WNUtility.encryptAES(jsonString);
						} catch (Exception e) {
							WNUtility.log(e.toString());
						}
					}
					else
						data = jsonString.getBytes();
				}
				
		    	try {		
		    			// new Socket(host, port) connects when constructed; a fresh thread has no
		    			// socket yet, and the finally block nulls it after each run.
		    			if(mSocket == null)
		    			{		    			
		    				mSocket = new Socket("chatservice.example", 33661);
		    			}
		    			
		    			// The 10 s read timeout and 5 s connect timeout are set only when an
		    			// existing socket is closed.
		    			if(mSocket.isClosed() == true)
		    			{
		    				InetSocketAddress socketAddress = new InetSocketAddress("chatservice.example", 33661);
		    				
		    				mSocket.setSoTimeout(10000);
		    				mSocket.connect(socketAddress, 5000);
		    			}
	        			
		    			if(USE_SOCKET_ENCRYPT == true)
		    			{
		    				bos = new BufferedOutputStream(mSocket.getOutputStream());		
		    				
		    				// request: 2-byte API code, 2-byte payload length, encrypted payload
		    				byte[] apiByte = new byte[2];
		    				apiByte[0] = 0;
		    				apiByte[1] = 90;
		    				bos.write(apiByte);
		    				
		    				byte[] lenByte = new byte[2];
		    				// Big-endian payload length, e.g. 300 bytes gives 0x01 0x2C; two bytes
		    				// hold lengths up to 65535.
		    				lenByte[0] = (byte)((data.length & 0xFF00) >> 8);	    				
		    				lenByte[1] = (byte)((data.length & 0xFF));
		    				
		    				bos.write(lenByte);
		    				bos.write(data);
		    				
		    				bos.flush();
		    			}
		    			else
		    			{
		    				bw = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream()));
		    				
		    				// Text mode sends the same API code, 90, and the JSON on separate
		    				// lines.
		    				bw.write("90");
		    		    	bw.newLine();		    		    	
		    		    	bw.write(jsonString);
		    		    	bw.newLine();
		    		    	bw.flush();
		    			}	  
		    			
		    			// response: 3-byte big-endian size followed by the JSON body
	        			bis = new BufferedInputStream(mSocket.getInputStream());
	        			byte[] sizeByte = new byte[3];
	        			bis.read(sizeByte);
	        			// Decodes the 3-byte big-endian size, e.g. 0x00 0x01 0x2C gives 300; sizes
	        			// up to 16777215 fit.
	        			int dataSize = ((sizeByte[0] & 0xFF) << 16) + ((sizeByte[1] & 0xFF) << 8) + ((sizeByte[2] & 0xFF));
	        			String temp = String.format("%X, %X, %X", sizeByte[0], sizeByte[1], sizeByte[2]);
	        			WNUtility.log("data size : " + temp + ", " + dataSize);	        	        
	        			
	        			byte[] dataByte = new byte[dataSize];
	        			byte[] buffer = new byte[4096];
	        			int size, total = 0;
	        			
	        			// Reads 4096-byte chunks until dataSize bytes have arrived or the stream
	        			// ends, copying each chunk at the running offset into the buffer sized
	        			// from the header.
	        			do
	        			{
	        				size = bis.read(buffer);
	        				
	        				if(size == -1)
	        					break;
	        				
	        				System.arraycopy(buffer, 0, dataByte, total, size);
	        				
	        				total += size;
	        			}
	        			while(total < dataSize);
					
	        			final StringBuilder sb = new StringBuilder();
	        			// Each byte is appended as one char.
	        			for(int i = 0; i < dataByte.length; i++)
	        			{
	        				sb.append((char)dataByte[i]);
	        			}
	        			
	        			String result = sb.toString();
	        			
	        			String sJason = result;
	        			if(sJason != null)
	        			{
	        				JSONObject json1;
	        				try {
	        					json1 = new JSONObject(sJason);
	        					if(json1.getInt("code") == 0)
	        					{
	        						int nCnt = json1.getInt("cnt");
	        						
	        						WNUtility.log(String.format("===== SocketThread() : List Count = %d", nCnt));
	        						
	        						runOnUiThread(new Runnable() { 
	        							public void run() { 
	        								mArticle.clear(); 
	        							} 
	        						});
	        						
	        						// An empty list is reported as an error with the no-list
	        						// message, while the HTTP path treats it as success.
	        						if (nCnt < 1)
	        						{
	        							mRet = false;
	        							mErrMsg = getResources().getString(R.string.err_no_list);
	        						}
	        						else
	        						{
	        							JSONArray jArr = new JSONArray(json1.getString("chat_list"));
	        							ArrayList<String> msgList = new ArrayList<String>();
	        								        						
	        							for(int i = 0; i < nCnt; i++)
	        							{
	        								msgList.clear();
	        								
	        								String sChatID = jArr.getJSONObject(i).getString("chat_id").toString();
	        								boolean bHotline = jArr.getJSONObject(i).getBoolean("b_hotline");
	        								boolean bExchange = jArr.getJSONObject(i).getBoolean("xable");
	        								
	        								String sTitle = jArr.getJSONObject(i).getString("title").toString();
	        								if(!sTitle.equals("null"))
	        									sTitle = URLDecoder.decode(sTitle, "UTF-8");
	        								else
	        									sTitle = getString(R.string.global_no_input);
	        								Integer nMemCnt = jArr.getJSONObject(i).getInt("chatters");
	        								int nNewMsg = jArr.getJSONObject(i).getInt("badge");
	        								// This response uses create_at and thumbnail, where
	        								// the HTTP one uses reg_date and user.image.
	        								String sDate = jArr.getJSONObject(i).getString("create_at");
	        								if(!sDate.equals("null"))
	        								{
	        									sDate = URLDecoder.decode(sDate, "UTF-8");
	        									sDate = WNUtility.getLocalDateFromGMT(mContext, sDate);
	        								}
	        								else
	        									sDate = "";

	        								String sYProfile = jArr.getJSONObject(i).getString("thumbnail");
	        								if(!sYProfile.equals("null"))
	        								{
	        									sYProfile = URLDecoder.decode(sYProfile, "UTF-8");
	        									sYProfile = WNUtility.convertPicPath(sYProfile, 100);
	        								}

	        								// A missing last message becomes an empty string here
	        								// rather than a local lookup.
	        								String sLMsg = jArr.getJSONObject(i).getString("last_msg");
	        								if(!sLMsg.equals("null"))
	        									sLMsg = URLDecoder.decode(sLMsg, "UTF-8");
	        								else
	        									sLMsg = "";

	        								JSONObject master = jArr.getJSONObject(i).getJSONObject("master");
	        								String sID = master.getString("mem_id").toString();
	        								if(!sID.equals("null"))
	        									sID = URLDecoder.decode(sID, "UTF-8");
	        								String sFName = master.getString("first_name").toString();
	        								if(!sFName.equals("null"))
	        									sFName = URLDecoder.decode(sFName, "UTF-8");
	        								else
	        									sFName = "";
	        								String sLName = master.getString("last_name").toString();
	        								if(!sLName.equals("null"))
	        									sLName = URLDecoder.decode(sLName, "UTF-8");
	        								else
	        									sLName = "";

	        								String sNick = WNUtility.makeFullName(sFName, sLName);

	        								String sImg = master.getString("image").toString();
	        								if(!sImg.equals("null"))
	        									sImg = WNUtility.convertPicPath(URLDecoder.decode(sImg, "UTF-8"), 100);

	        								String sSex = master.getString("gender").toString();

	        								// msgList gathers the last message text, its local
	        								// time and the sender nick: from lmsg, ltime and lnick
	        								// when present, otherwise from readLastMessage, with
	        								// empty text and the master's name if nothing is
	        								// stored.
	        								String lmsg = null;
	        								if(jArr.getJSONObject(i).has("lmsg"))
	        								{
	        									lmsg = URLDecoder.decode(jArr.getJSONObject(i).getString("lmsg"), "UTF-8");
	        								}

	        								if(lmsg != null && !lmsg.equals("null") && lmsg.length() >= 1)
	        								{
	        									msgList.add(lmsg);
	        									
	        									String ctime = URLDecoder.decode(jArr.getJSONObject(i).getString("ltime"), "UTF-8");
	        									msgList.add(WNUtility.getLocalFromGMT(mContext, ctime));
	        									msgList.add(URLDecoder.decode(jArr.getJSONObject(i).getString("lnick"), "UTF-8"));
	        								}
	        								else
	        								{
	        									// readLastMessage resets the activity's mRet and
	        									// mErrMsg, not this thread's fields.
	        									String[] msgInfo = readLastMessage(sChatID);
	        									if (msgInfo[0] == null || msgInfo[0].length() < 1)
	        									{		        		        							
	        										msgList.add("");
	        										msgList.add("");
	        										msgList.add(sNick);
	        									}
	        									else
	        									{
	        										msgList.add(msgInfo[0]);
	        										msgList.add(msgInfo[1]);
	        										msgList.add(msgInfo[2]);
	        									}
	        								}
	        								
	        								final Article item = new Article(sChatID, bHotline, bExchange, sID, sNick, sImg, sSex, sTitle, nMemCnt, nNewMsg, sDate, sYProfile, sLMsg);
	        								runOnUiThread(new Runnable() { 
	        									public void run() {
	        										mArticle.add(item); 
	        									} 
	        								});
	        								
	        								if(mDBRet == true)
	        								{
	        									try {
	        										boolean bRet = WNUtility.insertChat(mContext, sChatID, bHotline, bExchange, sID, sNick, sImg, sSex, sTitle, nMemCnt, nNewMsg, sDate, sYProfile, sLMsg);
	        										if(bRet == false)
	        										{
	        											mDBRet = false;
	        										}
	        									} catch (SQLException e) {
	        										mDBRet = false;
	        									}									
	        								}
	        							}
	        							
	        							mRet = true;
	        						}

	        					} else
	        					{
	        						String sErr = URLDecoder.decode(json1.getString("msg"), "UTF-8");
	        						mErrMsg = sErr;
	        					}
	        				}			
	        				catch (JSONException e)
	        				{
	        					e.printStackTrace();
	        				}
	        			}
	        			
	        			runOnUiThread(new Runnable() { 
							public void run() { 
							} 
						});
	        			
		    	} catch (SocketException e) { 
		    		// On a socket error the socket is closed and dropped before logging.
		    		if(mSocket != null)
		    		{
		    			try {
		    				mSocket.close();
		    			} catch (IOException e1) {
		    				e1.printStackTrace();
		    			}
		    			mSocket = null;
		    		}
		    		
		    		WNUtility.log(e.toString());
		    		
		    	} catch (IOException e) {			    		
		    		WNUtility.log(e.toString());
		    		
		    	} catch (Exception e) {
		    		WNUtility.log(e.toString());
		    		
		        } finally { 
		        	// Closes the writer that matches the mode, the reader and the socket, then
		        	// nulls the socket so the next run builds a new one.
		        	try {
		        		if(USE_SOCKET_ENCRYPT == true)
		        		{
		        			if(bos != null)
		        				bos.close();
		        		}
		        		else
		        		{
		        			if(bw != null)
		        				bw.close();
		        		}
		        			        		
		        		if (in != null)
		        			in.close();
		        		
		        		if(bis != null)
		        			bis.close();
		        		
		        		if(mSocket != null)
		        		{
		        			mSocket.close();
		        		}
		        		
		        		mSocket = null; 
		        	} catch(IOException ie) {
		        	}
		        }
		    	
		    	// Clears the busy flag and shows the guide text when the list is empty, then
		    	// reports failures and sets the pending flag.
		    	runOnUiThread(new Runnable() { 
					public void run() {
						mIsLoadingList = false;
						stopProgressbar();
						mAdapter.notifyDataSetChanged();
						
						if(mAdapter.isEmpty() == true)
							mTxtGuide.setVisibility(View.VISIBLE);
						else
							mTxtGuide.setVisibility(View.GONE);
						
						if (mRet == false) {   
							if (mErrMsg == null)
								mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
							WNUtility.log("SocketThread : " + mErrMsg);						
							
							SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean("b_chat_update", true);
							editor.commit();
						} else {
							mPref.getBoolean("b_chat_update", false);
						}
					}
				});
			}
        }
    }
    
    /**
     * Loads the channel list from the local chat table on a daemon thread, keeping only rows that
     * match the current mode; if none remain it starts a server load.
     */
    private void readChatListFromDB() {
		mRet = false;
		mErrMsg = null;

		Thread thd = new Thread(new Runnable() {
			public void run() {
				try {
					SQLiteDatabase db = mContext.openOrCreateDatabase("dailycouple_001.db", SQLiteDatabase.OPEN_READWRITE, null);
					// The column order matches the Article constructor, so index i below reads the
					// i-th listed column.
					String sql = "select chat_id,b_hotline,b_exchange,id,nick,pic,sex,title,cnt,new_msg,date,you_thumb,lmsg from " + "chat";
					Cursor cursor = db.rawQuery(sql, null);
					
					runOnUiThread(new Runnable() { 
						public void run() { 
							mArticle.clear(); 
						} 
					});
					
					int nCnt = cursor.getCount();
					
					if(nCnt < 1)
					{
						mRet = true;
					}
					else
					{
						if (cursor.moveToFirst()) {
							do {
								String sChatID = cursor.getString(0);
								// Flags are stored as integers; only 1 reads as true.
								boolean bHotline = (cursor.getInt(1) == 1)? true : false;
								boolean bExchange = (cursor.getInt(2) == 1)? true : false;
								String sID = cursor.getString(3);
								String sNick = cursor.getString(4);
								String sImg = cursor.getString(5);
								String sSex = cursor.getString(6);
								String sTitle = cursor.getString(7);
								Integer nMemCnt = cursor.getInt(8);
								Integer nNewCnt = cursor.getInt(9);
								String sDate = cursor.getString(10);
								String sYThumb = cursor.getString(11);
								String sLMsg = cursor.getString(12);
								
								final Article item = new Article(sChatID, bHotline, bExchange, sID, sNick, sImg, sSex, sTitle, nMemCnt, nNewCnt, sDate, sYThumb, sLMsg);
								final boolean isHotline  = bHotline;
								runOnUiThread(new Runnable() { 
									public void run() {
										// Mode filtering happens on the UI thread; a mode other
										// than the two constants adds nothing.
										if(mChatMode == CHAT_HOTLINE) // hotline mode
										{
											if(isHotline == true)
												mArticle.add(item);
										}
										else if(mChatMode == CHAT_SAFE) // safechat mode
										{
											if(isHotline == false)
												mArticle.add(item);
										}
										
									} 
								});
								
								
							} while (cursor.moveToNext());
						}
						
						mRet = true;
					}
					cursor.close();
					db.close();
				} catch (Exception e) {
					// Any error, such as a missing table, fails the load and shows the generic
					// message.
					mRet = false;
					e.printStackTrace();
					WNUtility.log("readMessageFromDB() - " + e.toString());
				}

				runOnUiThread(new Runnable() { 
					public void run() {
						mAdapter.notifyDataSetChanged();
						
						stopProgressbar();
						
						if(mRet == false)
						{
							if (mErrMsg == null)
								mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						}
						else
						{
							// The count is taken after filtering, so an empty result for this mode
							// starts a server load even when the table holds rows of the other
							// mode.
							Integer cnt = mAdapter.getCount();
							WNUtility.log(String.format("DB Chat Count = %d", cnt));
							// Re-enables local inserts for the next server load.
							mDBRet = true;
							
							if(cnt.intValue() < 1)
							{
								startProgressbar();
								readChatList();
							}
						}
					}
				});
			}
		});

		mThread = thd;
		thd.setDaemon(true);
		thd.start();
    }
    
    /**
     * Finds the newest text or picture message of a chat in the local chat_room table and returns
     * its text, date and nick; entries stay null when nothing is read.
     */
    private String[] readLastMessage(String cid)
    {
    	WNUtility.log("readLastMessage()");
		
    	String msg = null;
		String date = null;
		String nick = null;
		mRet = false;
		mErrMsg = null;
		Cursor cursor = null;
		Cursor curMsg = null;
		SQLiteDatabase db = null;
		
		try {
			db = mContext.openOrCreateDatabase("dailycouple_001.db", SQLiteDatabase.OPEN_READWRITE, null);
			
			// msg_id is cast to an integer so "10" ranks above "9"; only message types '0' and '1'
			// are considered.
			String sql = "select max(CAST(msg_id as INTEGER)) from " + "chat_room" + " where " + "chat_id = ? and (type='0' or type='1')";
			cursor = db.rawQuery(sql, new String[] { cid });
			int nCnt = cursor.getCount();
			
			// An aggregate without GROUP BY returns one row, whose value is null when no message
			// matches.
			if(nCnt < 1)
				mRet = true;
			else
			{
				String mid = null;
				cursor.moveToFirst();
				mid = cursor.getString(0);
				
				String sSQL = "select msg_id,type,msg,date,nick from " + "chat_room" 
						+ " where msg_id = ? and " + " chat_id = ?";
				
				curMsg = db.rawQuery(sSQL, new String[] { mid, cid });
				String sType = null;
				
				if(curMsg.moveToFirst()) 
				{
					sType = curMsg.getString(1);
					
					msg = curMsg.getString(2);
					date = curMsg.getString(3);
					nick = curMsg.getString(4);
				}
				
				// A type 1 message is shown as the picture label instead of its stored text.
				if(sType.equals("1"))
					msg = getString(R.string.global_picture);
				
				mRet = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			WNUtility.log("readMessageFromDB() - " + e.toString());
		} finally {
			// The cursors and the database are closed on every path, including after an exception.
			if(cursor != null)
				cursor.close();
			
			if(curMsg != null)
				curMsg.close();
			
			if(db != null)
				db.close();
		}
		
		// Order is text, date, nick, matching the indexes SocketThread reads.
		String[] ret = {msg, date, nick};
		
        return ret;
    }
/*********************************************************************** DB 사용 끝 ***********************************************************************/
}
