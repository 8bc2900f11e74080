package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.LocationSource;
import com.jalbelia.dailycouple.helper.MessageDbAdapter;
import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatRoom extends Activity implements LocationListener, LocationSource {	
	class Article{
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
		
		Article(String sType, String sMID, String sID, String sNick, String sImg,
				String sMsg, ArrayList aPhoto, ArrayList aThumb, ArrayList aLoc, 
				String sTime, boolean bSent){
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
	static int CHAT_SAFE = 1;//기본대화방
	static int CHAT_HOTLINE = 2;//긴급대화방
	private static String CHAT_MSG_LOCK = "msg_lock";
	private Context mContext;
	private String mID;
	private ArrayList<Article> mArticle;
	private ArticleAdapter mAdapter;
	private ListView mListArticle;
	private TextView mTxtPrev;
	private TextView mTxtNext;
	private Button mBtnPost;
	private EditText mEdtPost;
	private Button mBtnCamera;
	private Button mBtnAttach;
	private Button mBtnSMenu;
	private Button mBtnMenu;
	private Button mBtnClose;
	private Button mBtnSocket;
	private Button mBtnYes;
	private Button mBtnNo;
	private LinearLayout mLayExchange;
	private LinearLayout mLayTitle;
	private LinearLayout mLayLogo;
	private LinearLayout mLaySearch;
	private LinearLayout mLayBlank;
	private LinearLayout mLayPanel;
	private TextView mTxtQuestion;
	private TextView mTxtTitle;
	private WNHttpPost mHttpPost;
	
	private TextView mTxtPosition;
	private String mCID;
	private String mGID;
	private String mHID;
	private String mFID;
	private Bundle mChannelInfo;
	private String mAddress;
	private LocationManager mLocManager;
	private LocationManager locManager;
	private Location location;
	private String provider;
	private String mLatit;
	private String mLongit;
	private ImageView mImgBG;
	private String mAccessKey;
	private MessageDbAdapter mDbHelper;
	private WNImageDownloader mImgDownloader;
	private TextView mTxtNewMsg;

	private int mMHID;
	
	private boolean mIsUseSocket;
	private boolean mIsTested;
		
	
	private Socket mSocket;

	final String MSG_TYPE_TEXT;
	final String MSG_TYPE_PHOTO;
	final String MSG_TYPE_LOCATION;
	final String MSG_TYPE_NEW_ATTENDER;
	final String MSG_TYPE_LEAVE;
	
	final String XCH_START;
	final String XCH_PHOTO_YES;
	final String XCH_PHOTO_NO;
	final String XCH_PHOTO_SEND;
	final String XCH_PHOTO_COMPLETE;
	
	final String XCH_LOCATION_YES;
	final String XCH_LOCATION_NO;
	final String XCH_LOCATION_SEND;
	final String XCH_LOCATION_COMPLETE;
	
	private int mChatMode;
	
	private final int EXCHANGE_PHOTO_NONE;//사진 교환 전
	private final int EXCHANGE_PHOTO_YES_NONE;//나는 사진을 보내겠다
	private final int EXCHANGE_PHOTO_NO_NONE;//나는 사진을 보내지 않겠다
	private final int EXCHANGE_PHOTO_NONE_YES;//상대는 사진을 보내겠다
	private final int EXCHANGE_PHOTO_NONE_NO;//상대는 사진을 보내지 않겠다
	private final int EXCHANGE_PHOTO_YES_YES;//나는 사진을 보내겠다, 상대도 보내겠다
	private final int EXCHANGE_PHOTO_YES_NO;//나는 사진을 보내겠다. 상대는 보내지 않겠다	
	private final int EXCHANGE_PHOTO_NO_YES;//나는 사진을 보내지 않겠다, 상대는 사진을 보내겠다.
	private final int EXCHANGE_PHOTO_NO_NO;//나도 상대도 사진을 보내지 않겠다.
	private final int EXCHANGE_PHOTO_SEND_NOSEND;//사진 보낼 사람(본인), 보내지 않을 사람(상대)
	private final int EXCHANGE_PHOTO_NOSEND_SEND;//사진 보낼 사람(상대), 보내지 않을 사람(본인)
	private final int EXCHANGE_PHOTO_SEND_SEND;//사진 보낼 사람(본인), 사진 보낼 사람(상대 및 다른참가자)
	private final int EXCHANGE_PHOTO_WAITING;//사진 받음(본인), 업로딩 대기 중
	private final int EXCHANGE_PHOTO_BOTH_YES;//사진 보낼 사람(본인 및 상대), 보내지 않을 사람(다른참가자)
	private final int EXCHANGE_PHOTO_UPLOADED;//사진 업로딩 완료 후 받은 사진 표시 필요
	
	private final int EXCHANGE_LOCATION_NONE;//위치 교환 전
	private final int EXCHANGE_LOCATION_YES_NONE;//나는 위치를 보내겠다
	private final int EXCHANGE_LOCATION_NO_NONE;//나는 위치를 보내지 않겠다
	private final int EXCHANGE_LOCATION_NONE_YES;//상대는 위치를 보내겠다
	private final int EXCHANGE_LOCATION_NONE_NO;//상대는 위치를 보내지 않겠다
	private final int EXCHANGE_LOCATION_YES_YES;//나는 위치를 보내겠다, 상대도 보내겠다
	private final int EXCHANGE_LOCATION_YES_NO;//나는 위치를 보내겠다. 상대는 보내지 않겠다	
	private final int EXCHANGE_LOCATION_NO_YES;//나는 위치를 보내지 않겠다, 상대는 위치를 보내겠다.
	private final int EXCHANGE_LOCATION_NO_NO;//나도 상대도 위치를 보내지 않겠다.
	private final int EXCHANGE_LOCATION_SEND_NOSEND;//위치 보낼 사람(본인), 보내지 않을 사람(상대)
	private final int EXCHANGE_LOCATION_NOSEND_SEND;//위치 보낼 사람(상대), 보내지 않을 사람(본인)
	private final int EXCHANGE_LOCATION_SEND_SEND;//위치 보낼 사람(본인), 위치 보낼 사람(상대 및 다른참가자)
	private final int EXCHANGE_LOCATION_WAITING;
	private final int EXCHANGE_LOCATION_BOTH_YES;//위치 보낼 사람(본인 및 상대), 보내지 않을 사람(다른참가자)
	private final int EXCHANGE_LOCATION_EXCHANGING;
	private final int EXCHANGE_LOCATION_COMPLETE;//완료

	
	private int mExchangeMode;
	
	private boolean USE_SOCKET_ENCRYPT;
	
	private final boolean MSG_SPEED_UP;
	private final boolean SOCKET_LOCAL_TEST;//서버와 붙이지 않고 로컬 테스트
	private final boolean SOCKET_LOAD_TEST;
	
	private final int MODE_PERSON_ADD;	
	private final int MODE_MSG_GET_ALL;
	private final int MODE_MSG_GET_NEW;
	private final int MODE_MSG_GET_REFRESH;
	private final int MODE_MSG_GET_NEW_EXCEPT_ME;
	private final int MODE_ATTENDER_LIST;
	private final int MODE_MSG_DEL_EMPTY;
	private final int MODE_MSG_DEL_QUIT;
	
	private final int MODE_ATTACH_FROM_CAMERA;
	private final int MODE_ATTACH_FROM_GALLERY;
	private final int MODE_SET_BG_FROM_GALLERY;
	private final int MODE_SET_BG_FROM_CAMERA;
	private final int MODE_IMAGE_FROM_CAMERA;
	private final int MODE_IMAGE_FROM_GALLERY;
	private final int MODE_IMAGE_CROP;
	private final int MODE_CAMERA_CROP;
	private final int MODE_LOAD_MAP;
	
	private final int CALL_SUB_MENU;
	private final int CALL_SAFE_POPUP;
	private final int CALL_REPUTATION;
	
	private final int MODE_SEND_MY_PHOTO;
	
	private final int SELECT_REPORT;
	private final int SELECT_ATTENDER_FOR_BLOCK;
	private final int SELECT_ATTENDER_FOR_REPORT;
	
	private Thread mThread;
	
	static boolean bGpsOn = false;//GPS를 껐다 켰다.
		
	private InputMethodManager mIme;
	private ProgressDialog mProgDlg;
	private boolean mRet;
	private SharedPreferences mPref;
	private String mErrMsg;
	private boolean mIsHotline;
	private int mLeave_level;
	private int mChatCnt;
	private String mLatestMID;
	private WNUtility mWNU;
	private boolean mDBRet;
	private Uri mPhotoUri;
	private int mCurrentAttach;
	private File mFilePhoto;
	private Integer mMsgIndex;
	private String mMsgContent;

	private int mMsgSelected;
	private String mChatBGPath;
	private Geocoder geoCoder;
	private ArrayList<Integer> mSearchList;
	private int mSearchPos;
	private ArrayList<Integer> mMemberList;
	private HashMap<String, String> mPostParam;
	private HashMap<String, String> mFileParam;
	private String mChatTitle;
	private boolean mIsExchangable;
	
	private String mXchMe;
	private String mXchYou;
	
	private LocationSource.OnLocationChangedListener mLocListener;
	
	private Location myLocation;
	private double mLatitude;
	private double mLongitude;
	private String mLocationCID;
	
	boolean mPushRet = false;
	String mPushErrMsg = null;
	private String rcvType = null;
	private String rcvNick = null;
	private String rcvMsg = null;
	
	private ArrayList<String> mMissedMID;
	private boolean mIsDownloadingOldMsg = false;

	private AbsListView.OnScrollListener OnListScrollListener;
	private View.OnClickListener OnButtonClick;
	private DialogInterface.OnClickListener onChangeBGClick;
	boolean mIsNeedCrop;
	private DialogInterface.OnClickListener onAttachClick;
	private DialogInterface.OnClickListener onMenuClick;
	WNHttpPost.OnLoadFileCompleted onChangePhotoComplete;
	WNSocket.OnLoadCompleted onCallChatRoomComplete;
	WNHttpPost.OnLoadCompleted onReadOneMessageComplete;
	int mReadMode;
	boolean mIsViewing;
	WNHttpPost.OnLoadCompleted onReadMessageCompleted;
	String mRequestCID;
	WNHttpPost.OnLoadCompleted onBlockUserComplete;
	WNHttpPost.OnLoadCompleted onReportUserComplete;
	WNHttpPost.OnLoadCompleted onCallChatPopupComplete;
	private AdapterView.OnItemClickListener OnItemClick;
	int mMyMsgMode;
	int mMyMsgIdx;
	WNHttpPost.OnLoadCompleted onSendMyMsgComplete;
	String mMyMsg;
	boolean mMyMsgRet;
	String mMyMsgErr;
	private String mSentMsgID;
	private String mSentNick;
	WNHttpPost.OnLoadFileCompleted onSendPhotoComplete;
	File mAttachFile;
	String mPhotoCID;
	WNHttpPost.OnLoadFileCompleted onSendMyPhotoComplete;
	WNHttpPost.OnLoadCompleted onSendMyLocationComplete;
	WNHttpPost.OnLoadCompleted onEmptyMsgComplete;
	WNHttpPost.OnLoadCompleted onXSendUpdateComplete;
	WNHttpPost.OnLoadCompleted onQuitChatComplete;
	WNHttpPost.OnLoadCompleted onChangeTitleComplete;
	private View.OnClickListener onImageClick;
	private View.OnLongClickListener onMessageLongClick;
	private DialogInterface.OnClickListener onMsgMenuClick;
	private View.OnLongClickListener onImageLongClick;
	private DialogInterface.OnClickListener onPhotoMenuClick;
	private View.OnClickListener OnSearchClick;
	WNHttpPost.OnLoadCompleted onGetExchangeComplete;
	WNHttpPost.OnLoadFileCompleted onSendExchangeActionComplete;
}
