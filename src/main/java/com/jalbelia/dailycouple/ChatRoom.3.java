package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.LocationSource;
import com.jalbelia.dailycouple.helper.MessageDbAdapter;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ChatRoom extends Activity implements LocationSource, LocationListener  {
	static int CHAT_SAFE = 1;
	
	private int mChatMode;
	private int mExchangeMode;
	private String mID;
	private String mAccessKey;
	private String mCID;
	private String mHID;
	private int mChatCnt;
	
	private WNUtility mWNU;
	private WNHttpPost mHttpPost;
	private Context mContext;
	private SharedPreferences mPref;
	private MessageDbAdapter mDbHelper;
	private Bundle mChannelInfo;
	
	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	private Button mBtnSMenu;
	private LinearLayout mLayExchange;
	private TextView mTxtQuestion;
	private Button mBtnYes;
	private Button mBtnNo;
	private Button mBtnCamera;
	private Button mBtnClose;
	private ImageView mImgBG;
	private Button mBtnAttach;
	private Button mBtnSocket;
	private EditText mEdtPost;
	private Button mBtnPost;
	private TextView mTxtNewMsg;
	private LinearLayout mLayBlank;
	private LinearLayout mLayPanel;
	private LinearLayout mLaySearch;
	private TextView mTxtPrev;
	private TextView mTxtNext;
	private TextView mTxtPosition;
	
	private boolean mIsUseSocket;
	private boolean mIsExchangable;
	private String mXchMe;
	private String mXchYou;
	
	private ListView mListArticle;
	private ArrayList<Article> mArticle;
	private ArticleAdapter mAdapter;
	private LocationManager mLocManager;
	private Uri mPhotoUri;
	
	private AbsListView.OnScrollListener OnListScrollListener;
	private View.OnClickListener OnButtonClick;
	private View.OnClickListener OnSearchClick;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_room);
		WNUtility.log("ChatRoom - onCreate()");

		mContext = this;
		mHttpPost = new WNHttpPost(this);
		mPref = getSharedPreferences("com.jalbelia.dailycouple", MODE_PRIVATE);
		
		Intent intent = getIntent();
		mChatMode = intent.getIntExtra("mode", CHAT_SAFE);
		mCID = intent.getStringExtra("chat_id");
		
		String sKey = WNUtility.getAccessKey(this);
		if(sKey == null) {
			WNUtility.CHAT_ROOM_CONTEXT = null;
			Intent login = getPackageManager().getLaunchIntentForPackage("com.jalbelia.dailycouple"); 
			startActivity(login);
			finish();
		} else {
			WNUtility.CHAT_ROOM_CONTEXT = this;
			String aUI[] = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];			
		}
		
		// layout setting.
		mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(View.GONE);
		mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView)findViewById(R.id.title);
		mBtnMenu = (Button)findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(View.GONE);			
		
		mBtnSMenu = (Button)findViewById(R.id.btnSubMenu);
		mBtnSMenu.setOnClickListener(OnButtonClick);
		mBtnSMenu.setVisibility(View.VISIBLE);
	
		mLayExchange = (LinearLayout)findViewById(R.id.exchange_layout);
		mLayExchange.setVisibility(View.GONE);
		mTxtQuestion = (TextView)findViewById(R.id.txtQuestion);
		
		mBtnYes = (Button)findViewById(R.id.btnYes);
		mBtnYes.setOnClickListener(OnButtonClick);
		
		mBtnNo = (Button)findViewById(R.id.btnNo);
		mBtnNo.setOnClickListener(OnButtonClick);
		
		mBtnCamera = (Button)findViewById(R.id.btnExCamera);
		mBtnCamera.setOnClickListener(OnButtonClick);
		
		mBtnClose = (Button)findViewById(R.id.btnClose);
		mBtnClose.setOnClickListener(OnButtonClick);
		
		mImgBG = (ImageView)findViewById(R.id.imgBG);
		
		mListArticle = (ListView)findViewById(R.id.lstBoard);
		
		mBtnAttach = (Button)findViewById(R.id.btnAttach);
		mBtnAttach.setOnClickListener(OnButtonClick);
		
		mEdtPost = (EditText)findViewById(R.id.edtPost);
		mEdtPost.setFilters(new InputFilter[] {new InputFilter.LengthFilter(1000)});
		
		mBtnPost = (Button)findViewById(R.id.btnPost);
		mBtnPost.setOnClickListener(OnButtonClick);
		
		mTxtNewMsg = (TextView)findViewById(R.id.txtNew);
		mTxtNewMsg.setOnClickListener(OnButtonClick);
		
		// List adapter
		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(this, R.layout.chat_room_cell, mArticle);
		mListArticle.setAdapter(mAdapter);
		mListArticle.setFastScrollEnabled(true);
		mListArticle.setOnScrollListener(OnListScrollListener);
		
		// search panel
		mLayBlank = (LinearLayout)findViewById(R.id.blank_layout);
		mLayBlank.setOnClickListener(OnSearchClick);
		
		mLayPanel = (LinearLayout)findViewById(R.id.panel_layout);		
		mLaySearch = (LinearLayout)findViewById(R.id.search_layout);
		mLaySearch.setOnClickListener(OnSearchClick);
		
		mTxtPrev = (TextView)findViewById(R.id.txtPrev);
		mTxtPrev.setOnClickListener(OnSearchClick);
		
		mTxtNext = (TextView)findViewById(R.id.txtNext);
		mTxtNext.setOnClickListener(OnSearchClick);
		
		mTxtPosition = (TextView)findViewById(R.id.txtPosition);
		mTxtPosition.setOnClickListener(OnSearchClick);
		
		
		try {
			mDbHelper = new MessageDbAdapter(this).open();
			mChannelInfo = mDbHelper.getChannelInfor(mCID);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		HashMap<String, String> chatInfo = getChatInfo(mCID);
		if(chatInfo.size() < 1) {
			if (intent.hasExtra("cnt")) {
				mChatCnt = intent.getIntExtra("cnt", 0);
			} else {
				mChatCnt = 0;
			}
			if(mHID.length() < 1 && intent.hasExtra("host_id")){
				mHID = intent.getStringExtra("host_id");
			} else {
				mHID = "";
			}
			
			if(mChatMode == CHAT_SAFE){
				mTxtTitle.setText(R.string.setting_noti_safechat);
			} else {
				mTxtTitle.setText(R.string.setting_noti_hotline);
			}
		}
		
		if(mChatMode == CHAT_SAFE){
			mLayExchange.setVisibility(View.VISIBLE);
			mBtnAttach.setVisibility(View.GONE);
		} else {
			mLayExchange.setVisibility(View.GONE);
			mBtnAttach.setVisibility(View.VISIBLE);
		}
		
		/////////////  Socket setting   /////////////
		mBtnSocket = (Button)findViewById(R.id.btnSocket);
		mBtnSocket.setOnClickListener(OnButtonClick);
		if(WNUtility.USE_CHAT_SOCKET == true) {
			mIsUseSocket = true;
			mBtnSocket.setVisibility(View.GONE);
			mBtnSocket.setText("SCK");			
		} else {
			mIsUseSocket = false;
			mBtnSocket.setVisibility(View.GONE);
			mBtnSocket.setText("OFF");
		}
		
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean("b_msg_update", true);
		editor.commit();
		
		// read messages.
		readMessageFromDB(mCID, false);
		
		// send the exchange update on X12, X52 or X7.
		if("x12".equals(mXchMe) && "x12".equals(mXchYou)) {
			x_send_update();
		} else if("x52".equals(mXchMe) || "x52".equals(mXchYou)) {
			x_send_update();
		} else if("x7".equals(mXchMe) && "x7".equals(mXchYou)) {
			x_send_update();
		}
		
		if(mChatMode == ChatRoom.CHAT_SAFE) {
			setExchangeMode(mExchangeMode);
		}
	}//onCreate
	
	protected void onNewIntent(Intent intent) {
		WNUtility.log("onNewIntent");
		super.onNewIntent(intent);
		
		setIntent(intent);
		String cid = intent.getStringExtra("chat_id");
		
		boolean bNewChatId = false;
		if(!cid.equals(mCID)) bNewChatId = true;
		
		mTxtNewMsg.setText("");
		mTxtNewMsg.setVisibility(View.GONE);
		if(bNewChatId) {
			mCID = cid;
			HashMap<String, String> chatInfo = getChatInfo(mCID);
			if(chatInfo.size() < 1) {
				if(intent.hasExtra("host_id")){
					mHID = intent.getStringExtra("host_id");
				} else {
					mHID = "";
				}
				
				mChatMode = CHAT_SAFE;
				mTxtTitle.setText(R.string.setting_noti_safechat);
				
				if(mChatMode == CHAT_SAFE){
					mIsExchangable = true;
				} else {
					mIsExchangable = false;
				}
				
				// set chat bg by id
				String sChatBG = WNUtility.getChatBG(mContext, mCID);
				if(sChatBG != null){
					try {
						sChatBG = URLDecoder.decode(sChatBG, "UTF-8");
						setChatBG(sChatBG);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					setChatBG(null);
				}
			}
			
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("b_msg_update", true);
			editor.commit();
			readMessageFromDB(cid, false);
		} else {
			boolean bUpdateMsg = mPref.getBoolean("b_msg_update", false);
			if(bUpdateMsg) {
				SharedPreferences.Editor editor = mPref.edit();
				editor.putBoolean("b_msg_update", true);
				editor.commit();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		stopProgressbar();
		
		if (mDbHelper != null)
			mDbHelper.close();
		
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		WNUtility.log("onStart()");
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		WNUtility.log("onRestart()");
	}
	
	protected void onPause() {
		super.onPause();
		
		stopProgressbar();
	}
	
	@Override
	protected void onResume() {
		WNUtility.log("onResume");
		
		super.onResume();

		SharedPreferences.Editor editor = mPref.edit();
		boolean bUpdateMsg = mPref.getBoolean("b_msg_update", false);
		if(bUpdateMsg) {
			editor.putBoolean("b_msg_update", false);
			editor.commit();
		
			readMessage(mCID, 2);
		} else {
			WNUtility.log("onResume() - not call readMessage()");
		}
		
		getExchangeMode();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		stopProgressbar();
		
		if(mLocManager != null) {
			mLocManager.removeUpdates(this);
			mLocManager = null;
		}
	}
	
	class Article {
		String Type;
		String MID;
		String ID;
		String Nick;
		String Img;
		String Msg;
		ArrayList<String> Photo;
		ArrayList<String> Thumb;
		ArrayList<String> Location;
		String Time;
		boolean isSent;
		
		Article(String sType, String sMID, String sID, String sNick, String sImg, String sMsg, 
				 ArrayList aPhoto, ArrayList aThumb, ArrayList aLoc, String sTime, boolean bSent) {
			Type = sType;
			MID = sMID;
			ID = sID;
			Nick = sNick;
			Img = sImg;
			Msg = sMsg;
			Photo = aPhoto;
			Thumb = aThumb;
			Location = aLoc;
			Time = sTime;
			isSent = bSent;
		}
	}
	
	private void addMyMsg(String msg) {	    
	    String sType = "0";
	    String sMID = null;
	    String sID = mID;
	    String sNick = "";
	    String sImg = null;
	    String sMsg = msg;
	    ArrayList<String> aPhoto = new ArrayList<String>();
	    ArrayList<String> aThumb = new ArrayList<String>();
        ArrayList<String> aLoc = new ArrayList<String>();
		long time = System.currentTimeMillis();
	    String sTime = WNUtility.getGMTFromMilli(mContext, time);
	    if(!sTime.equals("null"))
	    	sTime = WNUtility.getLocalFromGMT(mContext, sTime);
	    else
	    	sTime = "";
	    
	    Article item = new Article(sType, sMID, sID, sNick, sImg, sMsg, aPhoto, aThumb, aLoc, sTime, true);
	    
	    if(mTxtNewMsg.getVisibility() != View.GONE) 
			mTxtNewMsg.setVisibility(View.GONE);

		mArticle.add(item);
		mAdapter.notifyDataSetChanged();
		mListArticle.setSelection(mListArticle.getCount() - 1);
		
		boolean bUpdateMsg = mPref.getBoolean("b_msg_update", false);
		if(bUpdateMsg)
			readMessage(mCID, 4);
		
		if(mIsUseSocket == true) {
			SocketThread th = new SocketThread(msg, (mAdapter.getCount() - 1));
			th.start();
		} else {
			sendMyMsg(msg, mAdapter.getCount() - 1);
		}
	}
	
	private DialogInterface.OnClickListener onChangeBGClick;

	private void displayChangeBGMenu() {
		final CharSequence dialog_list[] = {
				getString(R.string.global_select_picture),
				getString(R.string.global_take_picture),
				getString(R.string.chat_menu_reset_bg)
			};
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, onChangeBGClick);
		dialog.show();
	}
	
	boolean mIsNeedCrop;
	private void displayPhotoMenu(boolean bNeedCrop) {
		mIsNeedCrop = bNeedCrop;
		final CharSequence dialog_list[] = {
			getString(R.string.global_select_picture),
			getString(R.string.global_take_picture)
		};
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = null;
				switch(which) {
				case 0:
					i = new Intent();
					i.setAction(Intent.ACTION_GET_CONTENT);
					i.setType("image/*");
					
					startActivityForResult(i, 31);
					break;
				case 1:
					i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);	
					if(!WNUtility.isCameraCompatible()) {
						i.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
					} else {
						SimpleDateFormat timeStampFormat = new SimpleDateFormat(
								"yyyyMMdd_HHmmss");
						String mFileName = timeStampFormat.format(new Date(
								System.currentTimeMillis()));
						mPhotoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()
								+ File.separator + "DailyCouple", mFileName + ".jpg"));
						i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
					}			
					startActivityForResult(i, 30);
					break;
				default:
					break;
				}
				
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private DialogInterface.OnClickListener onAttachClick;
	
	private void displayAttachMenu() {
		final CharSequence dialog_list[] = {
				getString(R.string.group_attach_photo_selection),
				getString(R.string.group_attach_photo_new),
				getString(R.string.chat_menu_send_location)
			};
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, onAttachClick);
		dialog.show();
	}

	private DialogInterface.OnClickListener onMenuClick;

	private void displayMenu() {
		final CharSequence dialog_list[] = {
				getString(R.string.chat_resend_msg),
				getString(R.string.global_delete)
			};
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, onMenuClick);
		dialog.show();
	}
	
}
