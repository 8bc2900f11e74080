/*
 * Runs one chat conversation screen: a list of message rows backed by mArticle and drawn by
 * ArticleAdapter, an input box for text, attachments for photos and locations, and, in safe rooms,
 * a step-by-step photo-then-location exchange panel. On create, the rows stored in the local
 * database are shown, and onResume then asks the server for anything newer through readMessage;
 * its callback appends rows on the UI thread, stores them and raises mLatestMID. A sent text
 * appears at once as a row with no id and is then posted over HTTP or a socket; the reply either
 * sets the server id or marks the row not sent so it can be resent. The exchange state arrives as
 * a pair of stamps (mine and the other member's), which setXStamp turns into mExchangeMode and
 * setExchangeMode into visible buttons; Yes, No and camera actions post a new stamp and then read
 * the pair again. Many request callbacks share the mRet and mErrMsg fields, and the preference
 * flag b_msg_update records that a server read is still owed.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;
import com.jalbelia.dailycouple.helper.MessageDbAdapter;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 대화창 화면 클래스
 * 
 */
public class ChatRoom extends Activity implements LocationListener, LocationSource {	
	/**
	 * Room kinds held in mChatMode. A safe room shows the exchange panel and hides the attach
	 * button, and a hotline room does the reverse (see onCreate). The index returned by the sub
	 * menu is also decoded differently for each kind in onActivityResult.
	 */
	static int CHAT_SAFE = 1;//기본대화방
	static int CHAT_HOTLINE = 2;//긴급대화방
	/**
	 * Monitor for onSendMyMsgComplete and onEmptyMsgComplete, so that the result handling of a
	 * text send and of a chat clear never runs at the same time.
	 */
	private static String CHAT_MSG_LOCK = "msg_lock";
	private Context mContext;
	/**
	 * Own member id, taken from the part of the stored access key before the comma. Each row's
	 * sender id is compared with it to choose the my-side layout and to drop echoes of my own
	 * messages in new-message reads.
	 */
	private String mID;
	/**
	 * Rows shown in the list, oldest first. The adapter holds this same list object, so every add,
	 * remove or clear here becomes visible after notifyDataSetChanged.
	 */
	private ArrayList<Article> mArticle;
	/**
	 * Draws mArticle; its getters (getMId, getID, getType, getMsg, ...) are how the rest of the
	 * class reads rows by position.
	 */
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
	/**
	 * Exchange panel with the question text and the Yes, No, Close and camera buttons. The
	 * safe-room state machine in setExchangeMode shows or hides it.
	 */
	private LinearLayout mLayExchange;
	private LinearLayout mLayTitle;
	private LinearLayout mLayLogo;
	private LinearLayout mLaySearch;
	private LinearLayout mLayBlank;
	private LinearLayout mLayPanel;
	private TextView mTxtQuestion;
	private TextView mTxtTitle;
	/**
	 * Shared post client used only by getExchangeMode; every other request builds its own
	 * WNHttpPost with its own listener.
	 */
	private WNHttpPost mHttpPost;
	
	private TextView mTxtPosition;
	/**
	 * Id of the room on screen. It is sent as chat_id with every request, and incoming replies
	 * naming another room are ignored against it.
	 */
	private String mCID;
	private String mGID;
	/**
	 * Host member id, read from the local chat table or the launching intent. When it equals mID,
	 * the sub menu is opened with admin true.
	 */
	private String mHID;
	/**
	 * Member id that the next block, report or safe popup acts on. It is set from the picker
	 * result extra "id" or from the first entry of mMemberList.
	 */
	private String mFID;
	/**
	 * Channel row for this room from MessageDbAdapter. The safe popup uses it for the name when
	 * the chat table has no row for the room.
	 */
	private Bundle mChannelInfo;
	private String mAddress;
	/**
	 * Location manager while a one-shot fix is pending. loadGps sets it, and the first fix in
	 * onLocationChanged or onStop removes the updates and nulls it.
	 */
	private LocationManager mLocManager;
	private LocationManager locManager;
	private Location location;
	private String provider;
	private String mLatit;
	private String mLongit;
	private ImageView mImgBG;
	private String mAccessKey;
	/**
	 * Local message store opened in onCreate. It gives the channel row, records leave() after
	 * quitting, and is closed on destroy or after leaving.
	 */
	private MessageDbAdapter mDbHelper;
	private WNImageDownloader mImgDownloader;
	/**
	 * Bar showing the newest sender and text when rows arrive while the user is scrolled up.
	 * Tapping it, sending, or scrolling to the last row hides it.
	 */
	private TextView mTxtNewMsg;

	private int mMHID;
	
	/**
	 * Chooses how addMyMsg sends: true starts a SocketThread, false posts through sendMyMsg.
	 * onCreate copies it from WNUtility.USE_CHAT_SOCKET, and the socket button, which onCreate
	 * sets GONE in both cases, toggles it.
	 */
	private boolean mIsUseSocket;
	/**
	 * Set to true when the CALL_REPUTATION activity returns RESULT_OK.
	 */
	private boolean mIsTested;
		
	
	private Socket mSocket;

	/**
	 * Message type codes. They are sent as m_type and read from each message's type field; the
	 * adapter draws 5 and 6 as enter and leave notices.
	 */
	final String			MSG_TYPE_TEXT = "0";
	final String			MSG_TYPE_PHOTO = "1";
	final String			MSG_TYPE_LOCATION = "2";
	final String			MSG_TYPE_NEW_ATTENDER = "5";
	final String			MSG_TYPE_LEAVE = "6";
	/**
	 * Exchange stamps carried as x_stamp me/other and as m_type. setXStamp turns a me/other pair
	 * of these into an mExchangeMode value; for example, me x11 with other x0 gives 11.
	 */
	final String			XCH_START = "x0";
	final String			XCH_PHOTO_YES = "x11";
	final String			XCH_PHOTO_NO = "x12";
	final String			XCH_PHOTO_SEND = "x3";
	final String			XCH_PHOTO_COMPLETE = "x4";
	final String			XCH_LOCATION_YES = "x51";
	final String			XCH_LOCATION_NO = "x52";
	final String			XCH_LOCATION_SEND = "x6";
	final String			XCH_LOCATION_COMPLETE = "x7";
	
	/**
	 * Overwritten by the intent's mode extra, by the chat table's b_hotline column in getChatInfo,
	 * and by b_hotline in each read reply for this room.
	 */
	private int 			mChatMode = CHAT_SAFE;

	//사진 교환 전
	private final int 		EXCHANGE_PHOTO_NONE = 1;
	//나는 사진을 보내겠다
	private final int		EXCHANGE_PHOTO_YES_NONE = 11;
	//나는 사진을 보내지 않겠다
	private final int		EXCHANGE_PHOTO_NO_NONE = 12;
	//상대는 사진을 보내겠다
	private final int		EXCHANGE_PHOTO_NONE_YES = 13;
	//상대는 사진을 보내지 않겠다
	private final int		EXCHANGE_PHOTO_NONE_NO = 14;
	//나는 사진을 보내겠다, 상대도 보내겠다
	private final int		EXCHANGE_PHOTO_YES_YES = 15;
	//나는 사진을 보내겠다. 상대는 보내지 않겠다	
	private final int		EXCHANGE_PHOTO_YES_NO = 16;
	//나는 사진을 보내지 않겠다, 상대는 사진을 보내겠다.
	private final int		EXCHANGE_PHOTO_NO_YES = 17;
	//나도 상대도 사진을 보내지 않겠다.
	private final int		EXCHANGE_PHOTO_NO_NO = 18;
	//사진 보낼 사람(본인), 보내지 않을 사람(상대)
	private final int		EXCHANGE_PHOTO_SEND_NOSEND = 19;
	//사진 보낼 사람(상대), 보내지 않을 사람(본인)
	private final int		EXCHANGE_PHOTO_NOSEND_SEND = 20;
	//사진 보낼 사람(본인), 사진 보낼 사람(상대 및 다른참가자)
	private final int		EXCHANGE_PHOTO_SEND_SEND = 21;
	
	//사진 받음(본인), 업로딩 대기 중
	private final int 		EXCHANGE_PHOTO_WAITING = 2;
	//사진 보낼 사람(본인 및 상대), 보내지 않을 사람(다른참가자)
	private final int 		EXCHANGE_PHOTO_BOTH_YES = 3;
	//사진 업로딩 완료 후 받은 사진 표시 필요
	private final int 		EXCHANGE_PHOTO_UPLOADED = 4;
	
	//위치 교환 전
	private final int 		EXCHANGE_LOCATION_NONE = 5;
	//나는 위치를 보내겠다
	private final int		EXCHANGE_LOCATION_YES_NONE = 51;
	//나는 위치를 보내지 않겠다
	private final int		EXCHANGE_LOCATION_NO_NONE = 52;
	//상대는 위치를 보내겠다
	private final int		EXCHANGE_LOCATION_NONE_YES = 53;
	//상대는 위치를 보내지 않겠다
	private final int		EXCHANGE_LOCATION_NONE_NO = 54;
	//나는 위치를 보내겠다, 상대도 보내겠다
	private final int		EXCHANGE_LOCATION_YES_YES = 55;
	//나는 위치를 보내겠다. 상대는 보내지 않겠다	
	private final int		EXCHANGE_LOCATION_YES_NO = 56;
	//나는 위치를 보내지 않겠다, 상대는 위치를 보내겠다.
	private final int		EXCHANGE_LOCATION_NO_YES = 57;
	//나도 상대도 위치를 보내지 않겠다.
	private final int		EXCHANGE_LOCATION_NO_NO = 58;
	//위치 보낼 사람(본인), 보내지 않을 사람(상대)
	private final int		EXCHANGE_LOCATION_SEND_NOSEND = 59;
	//위치 보낼 사람(상대), 보내지 않을 사람(본인)
	private final int		EXCHANGE_LOCATION_NOSEND_SEND = 60;
	//위치 보낼 사람(본인), 위치 보낼 사람(상대 및 다른참가자)
	private final int		EXCHANGE_LOCATION_SEND_SEND = 61;
	
	private final int 		EXCHANGE_LOCATION_WAITING = 6;
	//위치 보낼 사람(본인 및 상대), 보내지 않을 사람(다른참가자)
	private final int 		EXCHANGE_LOCATION_BOTH_YES = 7;
	private final int 		EXCHANGE_LOCATION_EXCHANGING = 8;
	//완료
	private final int 		EXCHANGE_LOCATION_COMPLETE = 9;
	/**
	 * Current exchange step, one of the EXCHANGE_* values. Values 1 and 5 ask the opening photo
	 * and location questions, 11 to 21 are photo me/other states, and 51 to 61 are location
	 * states. setXStamp sets it from the stamp pair, setExchangeMode draws the panel for it, and
	 * sendExchangeAction chooses the m_type from it.
	 */
	private int				mExchangeMode = EXCHANGE_PHOTO_NONE;
	
	private final boolean MSG_SPEED_UP = true;
	
	// socket test variables
	//서버와 붙이지 않고 로컬 테스트
	private final boolean SOCKET_LOCAL_TEST = false;
    // This is for Crypto Service (Using Socket Server)
	private boolean USE_SOCKET_ENCRYPT = true;
	private final boolean SOCKET_LOAD_TEST = false;
	
	/**
	 * Request code 0, used for the invite picker (ChatFriend mode 4). Its OK result raises
	 * b_chat_update and rereads new messages.
	 */
	private final int MODE_PERSON_ADD = 0;
	
	// msg get mode
	private final int MODE_MSG_GET_ALL = 1;
	/**
	 * Read modes kept in mReadMode for the reply. GET_ALL clears the list before appending. NEW
	 * and NEW_EXCEPT_ME skip my own text, photo and location rows unless the list was empty, and
	 * store rows in one DB transaction. REFRESH appends without storing.
	 */
	private final int MODE_MSG_GET_NEW = 2;
	private final int MODE_MSG_GET_REFRESH = 3;
	private final int MODE_MSG_GET_NEW_EXCEPT_ME = 4;

	// request codes and operation modes
	private final int MODE_ATTENDER_LIST = 10;
	/**
	 * Modes for emptyMsgFromDB: QUIT posts chat/leave and finishes on success; any other value,
	 * including the literal 11 used by the sub menu, posts chat/clear.
	 */
	private final int MODE_MSG_DEL_EMPTY = 11;
	private final int MODE_MSG_DEL_QUIT = 12;
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them.
	 */
	private final int MODE_ATTACH_FROM_CAMERA = 20;
	private final int MODE_ATTACH_FROM_GALLERY = 21;
	private final int MODE_SET_BG_FROM_GALLERY = 22;
	private final int MODE_SET_BG_FROM_CAMERA = 23;
	/**
	 * Profile photo flow: pick or capture, optionally crop to 400 by 400 through the crop
	 * activity, then upload with changeProfilePhoto.
	 */
	private final int MODE_IMAGE_FROM_CAMERA = 30;
	private final int MODE_IMAGE_FROM_GALLERY = 31;
	private final int MODE_IMAGE_CROP = 32;
	private final int MODE_CAMERA_CROP = 33;
	/**
	 * Map activity result carrying the address, latitude and longitude of the location to send as
	 * a message.
	 */
	private final int MODE_LOAD_MAP = 40;
	/**
	 * Sub menu activity; its int extra "menu" is the chosen item index.
	 */
	private final int CALL_SUB_MENU = 41;
	/**
	 * Safe popup activity; a true "block" extra leads to the quit confirmation, and any other OK
	 * result closes this room.
	 */
	private final int CALL_SAFE_POPUP = 42;
	private final int CALL_REPUTATION = 43;

	/**
	 * Camera capture of my exchange photo, started by the exchange camera button.
	 */
	private final int MODE_SEND_MY_PHOTO = 44;
	
	/**
	 * Report reason result. SELECT_ATTENDER_FOR_REPORT falls into the same case after storing the
	 * picked member.
	 */
	private final int SELECT_REPORT = 45;
	/**
	 * Member picker for blocking (ChatFriend mode 23); the picked id goes to mFID before the block
	 * confirmation.
	 */
	private final int SELECT_ATTENDER_FOR_BLOCK = 46;
	private final int SELECT_ATTENDER_FOR_REPORT = 47;
	
	private Thread			mThread = null;
	private InputMethodManager mIme = null;
	
	/**
	 * Shared success flag. connectApi, changeTitle, sendMsgWithPhoto, changeProfilePhoto and
	 * getExchangeMode reset it to false before posting, the matching callback sets it true on code
	 * 0, and that callback's UI runnable reads it. A JSON or decoding error leaves it false and
	 * mErrMsg null, which shows the generic error text.
	 */
	private boolean			mRet = true;
	
	
	static boolean bGpsOn = false;//GPS를 껐다 켰다.
		
	/**
	 * At most one progress dialog. startProgressbar creates it only when this is null, and both
	 * stopProgressbar and a user cancel set it back to null.
	 */
	private ProgressDialog mProgDlg;
	/**
	 * App preferences. Keys used here: b_msg_update (a server read is owed), update_last_msg,
	 * b_chat_update, b_chat_quit with chat_id, and chat_<cid>_first.
	 */
	private SharedPreferences mPref;
	/**
	 * Error text paired with mRet; null means the callback shows the generic error string.
	 */
	private String mErrMsg;
	private boolean mIsHotline;
	private int mLeave_level;
	private int mChatCnt;
	/**
	 * Highest message id seen, kept as a decimal string because callbacks parse it with
	 * Integer.valueOf. It starts at "0" and is only ever raised.
	 */
	private String mLatestMID;
	private WNUtility mWNU;
	/**
	 * Becomes false on the first failed local insert and is never set back. After that, the
	 * receive callbacks skip storing rows, and the batch transaction ends with false.
	 */
	private boolean mDBRet;
	/**
	 * Uri of the image being captured or picked. Camera requests set it before launch, because
	 * onActivityResult finds the captured file through it.
	 */
	private Uri mPhotoUri;
	private int mCurrentAttach;
	private File mFilePhoto;
	/**
	 * Row index of the not-sent message whose resend/delete menu is open, taken from the tag of
	 * its warning image.
	 */
	private Integer mMsgIndex;
	/**
	 * Text of the long-pressed message, used by the copy and share items.
	 */
	private String mMsgContent;

	/**
	 * Row of the long-pressed message; -1 means no selection. deleteMsg resets it to -1 after
	 * every attempt.
	 */
	private int mMsgSelected;
	/**
	 * Background path from the chat table, possibly URL-encoded; setChatBG decodes it.
	 */
	private String mChatBGPath;
	private Geocoder geoCoder;
	/**
	 * Row indices matched by a keyword search, in list order; mSearchPos is the index inside this
	 * list that is shown now.
	 */
	private ArrayList<Integer> mSearchList;
	private int mSearchPos;
	/**
	 * Member ids of this room other than mine, filled from the chat/members reply.
	 */
	private ArrayList<Integer> mMemberList;
	/**
	 * Parameter map reused by getExchangeMode. Other methods declare local maps, some with the
	 * same name.
	 */
	private HashMap<String, String> mPostParam;
	private HashMap<String, String> mFileParam;
	/**
	 * Title sent by changeTitle, kept so that onChangeTitleComplete can show it once the server
	 * accepts it.
	 */
	private String mChatTitle;
	/**
	 * True only for safe rooms. getChatInfo passes mode 9 to setExchangeMode when it is false, and
	 * that case changes no view.
	 */
	private boolean mIsExchangable;
	
	/**
	 * Latest stamps from the server for me and the other member. Both start at x7 and are replaced
	 * from x_stamp in read and getExchangeMode replies.
	 */
	private String mXchMe;
	private String mXchYou;
	
	/**
	 * Listener supplied through activate(); each location fix is forwarded to it.
	 */
	private LocationSource.OnLocationChangedListener mLocListener;
	
	private Location myLocation;
	private double mLatitude;
	private double mLongitude;
	private String mLocationCID;
	
	/**
	 * Outcome and error text of the last socket push handled by onCallChatRoomComplete.
	 */
	boolean mPushRet = false;
	String mPushErrMsg = null;
	/**
	 * Type, name and text of the last pushed message. Once all three are set,
	 * onReadMessageCompleted checks the scroll position before jumping to the end.
	 */
	private String rcvType = null;
	private String rcvNick = null;
	private String rcvMsg = null;
	
	private ArrayList<String> mMissedMID;
	/**
	 * True while a chat/recv started by readMessage is pending. A readMessage call meanwhile only
	 * records mRequestCID and raises b_msg_update, and the reply then reads again.
	 */
	private boolean mIsDownloadingOldMsg = false;

	private AbsListView.OnScrollListener OnListScrollListener;
	private View.OnClickListener OnButtonClick;
	private DialogInterface.OnClickListener onChangeBGClick;
	/**
	 * Whether images picked for the profile photo go through the crop activity; true unless
	 * displayPhotoMenu(boolean) changes it.
	 */
	boolean mIsNeedCrop;
	private DialogInterface.OnClickListener onAttachClick;
	private DialogInterface.OnClickListener onMenuClick;
	WNHttpPost.OnLoadFileCompleted onChangePhotoComplete;
	WNSocket.OnLoadCompleted onCallChatRoomComplete;
	WNHttpPost.OnLoadCompleted onReadOneMessageComplete;
	/**
	 * Read mode of the chat/recv in flight, set by readMessage and read by onReadMessageCompleted.
	 */
	int mReadMode;
	/**
	 * Set per batch: true when a push has been seen and the list has more than 4 rows whose last
	 * visible one is at least two rows above the end. In that case the new-message bar shows
	 * instead of a jump to the end.
	 */
	boolean mIsViewing;
	WNHttpPost.OnLoadCompleted onReadMessageCompleted;
	/**
	 * Room whose read was asked for while another read was running; the reply reads it in NEW mode
	 * and clears it.
	 */
	String mRequestCID;
	WNHttpPost.OnLoadCompleted onBlockUserComplete;
	WNHttpPost.OnLoadCompleted onReportUserComplete;
	WNHttpPost.OnLoadCompleted onCallChatPopupComplete;
	private AdapterView.OnItemClickListener OnItemClick;
	int mMyMsgMode;
	/**
	 * Row whose text-send reply is being handled, restored by sendMyMsg's wrapper before
	 * onSendMyMsgComplete runs.
	 */
	int mMyMsgIdx;
	WNHttpPost.OnLoadCompleted onSendMyMsgComplete;
	/**
	 * Text of the message whose reply is being handled; stored with the server id after success.
	 */
	String mMyMsg;
	boolean mMyMsgRet;
	String mMyMsgErr;
	/**
	 * Server id of the last sent message, used to replace the row's null id.
	 */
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
	/**
	 * Sets field defaults and builds every listener and callback object. Their bodies use views,
	 * mAdapter and mPref, which exist only after onCreate, so none of them may run before it.
	 */
	public ChatRoom() {
		mProgDlg = null;
		mPref = null;
		mErrMsg = null;
		// Empty strings rather than null, so the equals and length checks in onCreate and the sub
		// menu work before any data arrive.
		mHID = "";
		mFID = "";
		mIsHotline = false;
		
		mChatCnt = 0;
		
		mImgDownloader = new WNImageDownloader();
		
		// Must stay numeric; callbacks compare it with Integer.valueOf.
		mLatestMID = "0";
		
		mWNU = new WNUtility();
		mDBRet = true;
		
		// For Media
		mPhotoUri = null;
		mCurrentAttach = -1;
		mFilePhoto = null;
		
		mMsgIndex = 0;
		mMsgContent = "";
		// -1 means no selection; deleteMsg and getUnreadMember show an error for it.
		mMsgSelected = -1;
		
		mChatBGPath = null;
		mSearchList = new ArrayList<>();
		mSearchPos = 0;
		
		mIsUseSocket = false;
		mIsTested = false;
		
		mPostParam = new HashMap<>();
		mFileParam = new HashMap<>();
		
		mChatTitle = "";
		mIsExchangable = false;
		// With these defaults, the stamp checks at the end of onCreate match the both-x7 case
		// before any server reply, so a new activity posts x_send_update once.
		mXchMe = XCH_LOCATION_COMPLETE;
		mXchYou = XCH_LOCATION_COMPLETE;
		
		mLocListener = null;
		mLatitude = 0.0;
		mLongitude = 0.0;
		mLocationCID = "";
		
		mPushRet = false;
		mPushErrMsg = null;
		
		rcvType = null;
		rcvNick = null;
		rcvMsg = null;
		
		mMissedMID = new ArrayList<>();
		mIsDownloadingOldMsg = false;
		
		/**
		 * Scroll listening class
		 */
		OnListScrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// State 0 is the idle state after a scroll ends. If the last row is then visible,
				// the user has seen the newest message, so the bar is hidden.
				if (scrollState == 0) {
					if (view.getLastVisiblePosition() == mListArticle.getCount() - 1) {
						mTxtNewMsg.setVisibility(View.GONE);
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
		}; 
		
		/**
		 * Button onClick handle class
		 */
		OnButtonClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = null;
				switch(v.getId()) {
				// Tapping the new-message bar only dismisses it and does not scroll.
				case R.id.txtNew:
					mTxtNewMsg.setText("");
					mTxtNewMsg.setVisibility(View.GONE);
					break;
					
				// Yes answers the current exchange question. sendExchangeAction maps mExchangeMode
				// and the answer to an m_type; for example, mode 1 with yes sends x11 and mode 5
				// with yes sends x51. Its reply handler hides the progress and reads the stamps
				// again.
				case R.id.btnYes:
					startProgressbar();
					sendExchangeAction(mExchangeMode, true, null, null);
					break;
					
				case R.id.btnNo:
					startProgressbar();
					sendExchangeAction(mExchangeMode, false, null, null);
					break;
					
				// Exchange photo capture. The camera writes the full image into a time-named JPEG
				// in WNUtility.FOOKUP_DIR whose Uri is kept in mPhotoUri, and onActivityResult
				// (MODE_SEND_MY_PHOTO) reads that file.
				case R.id.btnExCamera:
			    	// check sdcard available
			    	String state = Environment.getExternalStorageState();
			        // Without mounted external storage, the capture cannot be written, so the
			        // click ends here with a toast.
			        if(!Environment.MEDIA_MOUNTED.equals(state)){
			    		Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), 
			    				Toast.LENGTH_SHORT).show();
			    		return;
			    	}
					
			        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			        String filename = timeStampFormat.format(new Date(System.currentTimeMillis()));
			        
			        mPhotoUri = Uri.fromFile(new File(WNUtility.FOOKUP_DIR, filename + ".jpg"));
			        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
			        
					startActivityForResult(captureIntent, MODE_SEND_MY_PHOTO);
					break;
					
				// Closes the exchange panel. hideYesNo makes the panel visible as a side effect,
				// so the panel is hidden after it.
				case R.id.btnClose:
					hideYesNo();
					mBtnCamera.setVisibility(View.GONE);
					mLayExchange.setVisibility(View.GONE);
					break;
					
				// Switches between socket and HTTP sending for later messages and shows the new
				// mode on the button and in a toast.
				case R.id.btnSocket:
					mIsUseSocket = (mIsUseSocket) ? false : true;
					if (mIsUseSocket) {
						mBtnSocket.setText("SCK");
						msg = "Socket ON";
					}
					else {
						mBtnSocket.setText("OFF");
						msg = "Socket OFF";
					}
					
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					
					break;
					
				case R.id.btnAttach:
					displayAttachMenu();
					break;
					
				// Empty input is ignored. addMyMsg chooses socket or HTTP itself from
				// mIsUseSocket, and the box is cleared only after the row is added.
				case R.id.btnPost:
					msg = mEdtPost.getText().toString();
					if (msg.length() > 0) {
						if (mIsUseSocket) {
							addMyMsg(msg);
						}
						else {
							addMyMsg(msg);
						}
						mEdtPost.setText("");
					}
					
					break;
					
				case R.id.btnSubMenu:
	                Intent intent = new Intent(mContext, SubMenu.class);
	                if (mChatMode == CHAT_HOTLINE) {
	                	intent.putExtra("mode", 2);
	                }
	                else {
	                	intent.putExtra("mode", 3);
	                }
	                
	                if (mHID.equals(mID)) {
	                	intent.putExtra("admin", true);
	                }
	                else {
	                	intent.putExtra("admin", false);
	                }
	                
	                startActivityForResult(intent, CALL_SUB_MENU);
					break;
				}
			}
		};
		
		
		// types of chat bg dialog
	    onChangeBGClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean ret = false;
				
				// Items follow displayChangeBGMenu: 0 gallery, 1 camera, 2 reset to the default
				// background.
				switch(which) {
				// select from gallery
				case 0:
			    	// check sdcard available
			    	String state = Environment.getExternalStorageState();
			        // Here the no-storage path uses break rather than return, so the dialog is
			        // still dismissed below.
			        if(!Environment.MEDIA_MOUNTED.equals(state)){
			    		Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), 
			    				Toast.LENGTH_SHORT).show();
			    		break;
			    	}

			        // Load image from gallery
			        Intent intent = new Intent();
			        intent.setAction(Intent.ACTION_GET_CONTENT);
			        intent.setType("image/*");
			        startActivityForResult(intent, MODE_SET_BG_FROM_GALLERY);
					break;
					
				// select from camera
				case 1:
			    	// check sdcard available
			    	state = Environment.getExternalStorageState();
			        if(!Environment.MEDIA_MOUNTED.equals(state)){
			    		Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), 
			    				Toast.LENGTH_SHORT).show();
			    		break;
			    	}
			        
			        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			        String filename = timeStampFormat.format(new Date(System.currentTimeMillis()));
			        
				    // When WNUtility.isCameraCompatible() is false, EXTRA_OUTPUT is given as a
				    // string and mPhotoUri is left unchanged. onActivityResult then takes the
				    // bitmap from the "data" extra and inserts it into MediaStore to get a Uri.
				    if (!WNUtility.isCameraCompatible()) {
			        	captureIntent.putExtra(
			        			MediaStore.EXTRA_OUTPUT,
			        			MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
			        }
			        else {
				        mPhotoUri = Uri.fromFile(new File(WNUtility.FOOKUP_DIR, filename + ".jpg"));
			        	captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
			        }
			        
					startActivityForResult(captureIntent, MODE_SET_BG_FROM_CAMERA);
					break;
					
				// delete background
				case 2:
					// Removes the stored background for this room; on success the view falls back
					// to the default colour, and on failure a toast appears.
					ret = WNUtility.removeChatBG(mContext, mCID);
					
					// clean image view, for display gray background
					if (ret) setChatBG(null);
					else
						Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), 
								Toast.LENGTH_SHORT).show();
					break;
					
				default:
					break;
				}
				
				// Runs for every item, including the paths that stop early with a toast.
				dialog.dismiss();
			}
		};
		
		// need crop process
		mIsNeedCrop = true;
		
	    /**
	     * Attach menu click listener
	     */
	    onAttachClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Items follow displayAttachMenu: 0 gallery photo, 1 camera photo, 2 current
				// location.
				switch(which) {
					case 0:
						// check sdcard availability
						String state = Environment.getExternalStorageState();
						if(Environment.MEDIA_MOUNTED.equals(state)){
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							startActivityForResult(intent, MODE_ATTACH_FROM_GALLERY);
						}
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), 
									Toast.LENGTH_SHORT).show();
						}
						break;
						
					case 1:
						state = Environment.getExternalStorageState();
			            if(!Environment.MEDIA_MOUNTED.equals(state)){
							Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), 
									Toast.LENGTH_SHORT).show();
				    		break;
				    	}
						
			            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			            
			            SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
				        String filename = timeStampFormat.format(new Date(System.currentTimeMillis()));
				        
				    	if (!WNUtility.isCameraCompatible()) {
				        	captureIntent.putExtra(
				        			MediaStore.EXTRA_OUTPUT,
				        			MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
				        }
				        else {
					        mPhotoUri = Uri.fromFile(new File(WNUtility.FOOKUP_DIR, filename + ".jpg"));
				        	captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
				        }
				        
						startActivityForResult(captureIntent, MODE_ATTACH_FROM_CAMERA);
						break;
						
					// Sending a location needs a connection, because the Map activity and the send
					// both use the network; without one, only a toast appears.
					case 2:
						if (!WNUtility.isConnected(mContext)) {
							Toast.makeText(getApplicationContext(), getString(R.string.err_internet_no_connection), 
									Toast.LENGTH_SHORT).show();
							break;
						}
						
						showLocationConfirm(getString(R.string.global_location_send_confirm), false);
						break;
				}
				// Also reached after the camera item stops early for missing storage, because that
				// path uses break.
				dialog.dismiss();
			}
		};
			  
	    /**
	     * Menu for a message that was not sent : resend
	     */
	    onMenuClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Resend (item 0) needs a connection. Without one, the handler returns before the
				// failed row is removed.
				if (which == 0 && !WNUtility.isConnected(mContext)) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.err_internet_no_connection), 
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				// For either item, the failed row at mMsgIndex is removed first. Resend then adds
				// the same text again as a new last row through addMyMsg, and delete (item 1) just
				// leaves it removed.
				String sMsg = mAdapter.getMsg(mMsgIndex);
				if (mArticle.remove(mArticle.get(mMsgIndex))) {
					mAdapter.notifyDataSetChanged();
				}
				
				WNUtility.log("List Count : " + mAdapter.getCount());
				WNUtility.log("Msg Index : " + String.valueOf(mMsgIndex));
				
				switch(which) {
				case 0:
					addMyMsg(sMsg);
					break;
				}
				
				dialog.dismiss();
			}
		};

		/**
		 * onChangePhotoComplete
		 */
		onChangePhotoComplete = new WNHttpPost.OnLoadFileCompleted() {
			// Reply of changeProfilePhoto. Code 0 sets mRet; any other code puts the decoded
			// server message in mErrMsg; a transport failure puts the raw result there.
			@Override
			public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						
						int nCode = json.getInt("code");
						if (nCode == 0)
							mRet = true;
						else {
							mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					mErrMsg = result;
				}

				// The toast and the reset of mPhotoUri touch UI state, so they are posted to the
				// UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						
						if (!mRet) {
							if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), 
									mErrMsg, Toast.LENGTH_SHORT).show();
						}
						else {
							mPhotoUri = null;
							mErrMsg = getString(R.string.global_change_photo_done);
							Toast.makeText(getApplicationContext(), 
									mErrMsg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		};
		
		/**
		 * Callback for a new message received from the socket server.
		 */
		onCallChatRoomComplete = new WNSocket.OnLoadCompleted() {
			// Handles one message pushed by the socket server. Only element 0 of msg_list is read.
			// Unlike chat/recv replies, the text is in "msg" and the time in "time", and
			// image_list and location are read for every type.
			@Override
			public void onResult(boolean bSuccess, String result) {
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						
						int nCode = json.getInt("code");
						if (nCode == 0) {
							JSONArray jArr = new JSONArray(json.getString("msg_list"));
							
				        	// get message data
				        	JSONObject msg = null;
				        	// A JSON null read with getString comes back as the word "null", so
				        	// each field below compares with that word before decoding.
				        	String sType = jArr.getJSONObject(0).getString("type");
				        	
				        	String sMID = jArr.getJSONObject(0).getString("msg_id");
				        	
							// Null text becomes a single space, so the row still has non-empty
							// text for the long-press menu.
							String sMsg = jArr.getJSONObject(0).getString("msg");
							// check null value of message string
							if (!sMsg.equals("null"))
								sMsg = URLDecoder.decode(sMsg, "UTF-8");
							else
								// rewrite sMsg if it is null value
								sMsg = " ";
							
							ArrayList<String> listPhoto = new ArrayList<String>();
							ArrayList<String> listThumb = new ArrayList<String>();
							// Each photo keeps its full-size URL in listPhoto and a thumbnail path
							// from convertPicPath(..., 200) in listThumb at the same index. The
							// adapter shows the thumbnail and opens the full-size URL.
							JSONArray aPhoto = jArr.getJSONObject(0).getJSONArray("image_list");
							for (int idx = 0; idx < aPhoto.length(); idx++) {
								String sPhoto = aPhoto.getString(idx);
								if (!sPhoto.equals("null")) {
									sPhoto = URLDecoder.decode(sPhoto, "UTF-8");
									
									listPhoto.add(sPhoto);
									sPhoto = WNUtility.convertPicPath(sPhoto, 200);	// change sPhoto to thumbnail path
									listThumb.add(sPhoto);
								}
							}
							
							ArrayList<String> listLoc = new ArrayList<String>();
							// listLoc is filled only for a real address, always as [address,
							// latit, longit]; map clicks and sendExchangeAction read it by these
							// indices.
							msg = jArr.getJSONObject(0).getJSONObject("location");
							String sAddress = msg.getString("address");
							if (!sAddress.equals("null")) {
								sAddress = URLDecoder.decode(sAddress, "UTF-8");
								listLoc.add(sAddress);
								listLoc.add(msg.getString("latit"));
								listLoc.add(msg.getString("longit"));
							}
							
							// make time string using global time
							String sTime = jArr.getJSONObject(0).getString("time");
							// A missing time becomes "" so the adapter's today check still works
							// on a string.
							if (!sTime.equals("null")) {
								sTime = URLDecoder.decode(sTime, "UTF-8");
								sTime = WNUtility.getLocalFromGMT(mContext, sTime);
							}
							else
								sTime = "";

							
							// Sender name is first name plus last name through
							// WNUtility.makeFullName; a null part becomes "".
							msg = jArr.getJSONObject(0).getJSONObject("user");
							String sID = msg.getString("mem_id");
							if (!sID.equals("null"))
								sID = URLDecoder.decode(sID, "UTF-8");
							
							String sFName = msg.getString("first_name");
							if (!sFName.equals("null"))
								sFName = URLDecoder.decode(sFName, "UTF-8");
							else
								sFName = "";

							String sLName = msg.getString("last_name");
							if (!sLName.equals("null"))
								sLName = URLDecoder.decode(sLName, "UTF-8");
							else
								sLName = "";

							
							String sNick = WNUtility.makeFullName(sFName, sLName);
							
							// Profile picture path is converted with size 100; a "null" value is
							// kept as is, and the adapter shows the default icon for it.
							String sImg = msg.getString("image").toString();
							if (!sImg.equals("null")) {
								sImg = WNUtility.convertPicPath(URLDecoder.decode(sImg, "UTF-8"), 100);
							}
							
							// The last argument marks the row as sent, since it came from the
							// server.
							final Article item = new Article(sType, sMID, sID, sNick, sImg, sMsg, listPhoto, listThumb, listLoc, sTime, true);
							
							// check overlapped message id
							int cnt = mAdapter.getCount();
							// Duplicate check against the newest row only. For example, if the
							// last row's id is "57", a push with id "57" is dropped and one with
							// id "58" is added.
							String no = null;
							if (cnt > 0)
								no = mAdapter.getMId(mAdapter.getCount() - 1);
							
							// insert new message if it is not exist
							if (cnt <= 0 || no == null || no.equals("null") || !sMID.equals(no)) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mArticle.add(item);
										mAdapter.notifyDataSetChanged();
									}
								});
								
								// Once any insert has failed, mDBRet stops all later inserts from
								// this path.
								if (mDBRet && !WNUtility.insertChatMsg(
										mContext, 
										sType, sMID, 
										sID, sNick, sImg, sMsg, 
										listPhoto, listThumb, listLoc, 
										sTime, mCID))
									mDBRet = false;
								
								// MAX ID is highest one, not last one
								cnt = mAdapter.getCount();
								// Needs at least two rows. The last row's id is parsed as an int
								// and replaces mLatestMID only when larger; for example, 58 over
								// "57" updates it, while 12 over "57" leaves it.
								if (cnt > 1) {
									no = mAdapter.getMId(cnt - 1);	// got last one
									if (no != null) {
										int mid = Integer.valueOf(no);
										if (mid > Integer.valueOf(mLatestMID)) {
											mLatestMID = String.valueOf(mid);
										}
									}
								}
							}
					
							// Recorded even when the row was a duplicate. Once these three are
							// set, onReadMessageCompleted checks the scroll position before
							// scrolling.
							rcvType = sType;
							rcvNick = sNick;
							rcvMsg = sMsg;
							
							// Set only when code is 0 and parsing finishes; it is never set back
							// to false here.
							mPushRet = true;
						}
						else {
							mPushErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					mPushErrMsg = result;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A push reply also ends any read marked in progress, so the next
						// readMessage is not deferred.
						mIsDownloadingOldMsg = false;
						stopProgressbar();
						
						if (!mPushRet) {
							if (mPushErrMsg != null)
								Toast.makeText(getApplicationContext(), 
										mPushErrMsg, Toast.LENGTH_SHORT).show();

							// After a failed push, the missed message is fetched by a server read
							// at the next onResume, because b_msg_update is raised.
							SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean("b_msg_update", true);
							editor.commit();
						}
						else {
							// if scrollbar don't reach bottom, don't force scroll down
							// only display 'new message incoming' bar
							int lastPos = mListArticle.getLastVisiblePosition();
							// Shows the bar when the last visible row is more than one row above
							// the end. For example, with 20 rows, a last visible position of 16 is
							// below 18 and shows it, while 18 or 19 hides it.
							int listCnt = mListArticle.getCount();

							if (lastPos < listCnt - 2)
								displayNewMsgView();
							else {
								// if user is in bottom position, make panel invisible
								if (mTxtNewMsg.getVisibility() != View.GONE)
									mTxtNewMsg.setVisibility(View.GONE);
							}
						}
					}
				});
			}
		};
			
		/**
		 * onReadOneMessageComplete
		 */
		onReadOneMessageComplete = new WNHttpPost.OnLoadCompleted() {
			// Reply of readOneMessage after my photo or location was sent. Element 0 is the
			// message just sent, because the request starts one id before it.
			@Override
			public void onResult(boolean bSuccess, String result) {
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						
						int nCode = json.getInt("code");
						if (nCode == 0) {
							JSONArray jArr = new JSONArray(json.getString("msg_list"));
							
				        	// get message data
				        	JSONObject msg = null;
				        	// Fields are read by type: text only for "0", photos for "1" or x3,
				        	// and a location for "2" or x6. Other keys are not required.
				        	String sType = jArr.getJSONObject(0).getString("type");
				        	
				        	String sMID = jArr.getJSONObject(0).getString("msg_id");
				        	
				        	msg = jArr.getJSONObject(0).getJSONObject("user");
							String sID = msg.getString("mem_id");
							if (!sID.equals("null"))
								sID = URLDecoder.decode(sID, "UTF-8");
							
							String sFName = msg.getString("first_name");
							if (!sFName.equals("null"))
								sFName = URLDecoder.decode(sFName, "UTF-8");
							else
								sFName = "";

							String sLName = msg.getString("last_name");
							if (!sLName.equals("null"))
								sLName = URLDecoder.decode(sLName, "UTF-8");
							else
								sLName = "";

							
							String sNick = WNUtility.makeFullName(sFName, sLName);
							
							String sImg = msg.getString("image");
							if (!sImg.equals("null")) {
								sImg = WNUtility.convertPicPath(URLDecoder.decode(sImg, "UTF-8"), 100);
							}
				        	
				        	
				        	String sMsg = "";
				        	// Only a text message has a "contents" field here; other types keep
				        	// "".
				        	if (sType.equals("0")) {
								sMsg = jArr.getJSONObject(0).getString("contents");
								// check null value of message string
								if (!sMsg.equals("null"))
									sMsg = URLDecoder.decode(sMsg, "UTF-8");
								else
									// rewrite sMsg if it is null value
									sMsg = " ";
				        	}
							
							ArrayList<String> listPhoto = new ArrayList<String>();
							ArrayList<String> listThumb = new ArrayList<String>();
				        	// x3 is the photo stamp of an exchange, so its image_list is read like
				        	// a photo message.
				        	if (sType.equals("1") || sType.equals(XCH_PHOTO_SEND)) {
								JSONArray aPhoto = jArr.getJSONObject(0).getJSONArray("image_list");
								for (int idx = 0; idx < aPhoto.length(); idx++) {
									String sPhoto = aPhoto.getString(idx);
									if (!sPhoto.equals("null")) {
										sPhoto = URLDecoder.decode(sPhoto, "UTF-8");
										
										listPhoto.add(sPhoto);
										sPhoto = WNUtility.convertPicPath(sPhoto, 200);	// change sPhoto to thumbnail path
										listThumb.add(sPhoto);
									}
								}
				        	}
				        	
							ArrayList<String> listLoc = new ArrayList<String>();
				        	// Likewise, an x6 stamp carries the exchanged location.
				        	if (sType.equals("2") || sType.equals(XCH_LOCATION_SEND)) {
								msg = jArr.getJSONObject(0).getJSONObject("location");
								String sAddress = msg.getString("address");
								if (!sAddress.equals("null")) {
									sAddress = URLDecoder.decode(sAddress, "UTF-8");
									listLoc.add(sAddress);
									listLoc.add(msg.getString("latit"));
									listLoc.add(msg.getString("longit"));
								}
				        	}
				        	
				            // chat/recv replies name the time "reg_date", unlike the pushed
				            // "time".
				            String sTime = jArr.getJSONObject(0).getString("reg_date").toString();
				        	if (!sTime.equals("null")) {
								sTime = URLDecoder.decode(sTime, "UTF-8");
				        		sTime = WNUtility.getLocalFromGMT(mContext, sTime);
				        	}
				        	else
				        		sTime = "";

							// The row is added without a duplicate check, so it appears once per
							// readOneMessage call.
							final Article item = new Article(sType, sMID, sID, sNick, sImg, sMsg, listPhoto, listThumb, listLoc, sTime, true);
							
							// insert new message
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mArticle.add(item);
									mAdapter.notifyDataSetChanged();	// the list must not lay out a changed adapter unnotified
								}
							});
							
							// Stored only while mDBRet holds; a failure turns mDBRet off for later
							// receives.
							if (mDBRet) {
								if (!WNUtility.insertChatMsg(
										mContext, 
										sType, sMID, 
										sID, sNick, sImg, sMsg, 
										listPhoto, listThumb, listLoc, 
										sTime, mCID))
									mDBRet = false;
							}
							
							// MAX ID is highest one, not last one
							int cnt = mAdapter.getCount();
							// Same mLatestMID rule as for pushes: the last row's id replaces
							// mLatestMID only when it is larger.
							if (cnt > 1) {
								String no = mAdapter.getMId(cnt - 1);	// got last one
								if (no != null) {
									int mid = Integer.valueOf(no);
									if (mid > Integer.valueOf(mLatestMID)) {
										mLatestMID = String.valueOf(mid);
									}
								}
							}
							
							// Set only on the fully parsed path; parse errors leave mRet false and
							// log the message instead of printing a stack trace.
							mRet = true;
							
							Integer tmp = Integer.valueOf(mAdapter.getCount());
							WNUtility.log(String.format("List MSG Count = %d", tmp));
						}
						else {
							mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
						}
					} catch (JSONException e) {
						WNUtility.log(e.getMessage());
					} catch (UnsupportedEncodingException e) {
						WNUtility.log(e.getMessage());
					}
				}
				else {
					mErrMsg = result;
				}

				// Hides the progress and, on success, the new-message bar, because the user's own
				// sent row is now at the end.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						// Notifies again after the row add posted above, so the list is redrawn
						// with it.
						mAdapter.notifyDataSetChanged();
						
						if (!mRet) {
							if (mErrMsg != null)
								Toast.makeText(getApplicationContext(), 
										mErrMsg, Toast.LENGTH_SHORT).show();
						}
						else {
							// if user is in bottom position, make panel invisible
							if (mTxtNewMsg.getVisibility() != View.GONE)
								mTxtNewMsg.setVisibility(View.GONE);
						}
					}
				});
			}
		};

		mReadMode = MODE_MSG_GET_NEW;
		mIsViewing = false;
		
		/**
		 * onReadMessageCompleted
		 */
		onReadMessageCompleted = new WNHttpPost.OnLoadCompleted() {
			// Reply of readMessage. It updates title, room kind and stamps unless chat_id names
			// another room, appends every message on the UI thread, stores NEW-mode rows in one DB
			// transaction, raises mLatestMID, and then scrolls or shows the new-message bar. It
			// also reads again if b_msg_update was set while this read ran.
			@Override
			public void onResult(boolean bSuccess, String result) {
				// Results go into locals, copied into finals for the UI runnable, rather than the
				// shared mRet and mErrMsg.
				boolean bRet = false;
				String sErr = null;
				
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						
						int nCode = json.getInt("code");
						if (nCode == 0) {
							// ignore the result if it belongs to another chat
							String cid = "";
							// A reply without chat_id leaves cid as "", which does not count as
							// another room, so the reply is applied here.
							if (json.has("chat_id")) {
								cid = json.getString("chat_id");
							}

							boolean bExit = false;
							// For another room, the title, hotline flag, stamps and rows are all
							// skipped, but the reply still counts as success and ends the
							// in-flight state.
							if (cid != null && !cid.equals("null") && !cid.equals(mCID)) {
								bExit = true;
								WNUtility.log(" readMessage() EXIT : read cid - " + cid + ", mCID - " + mCID);
							}

							// get chat room title
							String sTitle;
							// Without a title in the reply, the title stored locally for cid is
							// used.
							if (json.has("title"))
								sTitle = json.getString("title");
							else
								sTitle = WNUtility.getChatTitle(mContext, cid);
							
							final String title = URLDecoder.decode(sTitle, "UTF-8");
							if (!bExit && title != null && !title.equals("null") && title.length() > 0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mTxtTitle.setText(title);
									}
								});
							}

							// reload case
							if (mReadMode == MODE_MSG_GET_ALL) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mArticle.clear();
										mAdapter.notifyDataSetChanged();	// the list must not lay out a changed adapter unnotified
									}
								});
							}
							
							// The message array arrives as a string field and is parsed
							// separately.
							JSONArray jArr = new JSONArray(json.getString("msg_list"));
							int nCnt = jArr.length();

							// if the list is empty, my own messages are included too
							boolean isReceiveMyMsg = false;
							// When the list is empty, my own rows are kept in the loop below;
							// otherwise my text, photo and location rows were already added
							// locally and are skipped.
							if (mAdapter.isEmpty()) {
								isReceiveMyMsg = true;
							}

							// set hotline flag
							if (!bExit) {
								// b_hotline decides the room kind for each reply about this room.
								if (json.getBoolean("b_hotline"))
									mChatMode = CHAT_HOTLINE;
								else
									mChatMode = CHAT_SAFE;
							}
							
							// Stamps exist only in safe rooms; they are applied through setXStamp
							// when the reply ends.
							if (!bExit && mChatMode == CHAT_SAFE) {
								// x_stamp
								JSONObject xch = json.getJSONObject("x_stamp");
								mXchMe = xch.getString("me");
								mXchYou = xch.getString("other");
							}
							
							// An empty batch skips the loop but still counts as success below.
							if (nCnt >= 1 && !bExit) {

								// if scrollbar don't reach bottom, don't force scroll down
								// only display 'new message incoming' bar
								if (rcvType != null && rcvNick != null && rcvMsg != null) {
									// Decides before appending whether the user is reading older
									// rows. For example, with 30 rows and last visible position
									// 25, 25 < 28 sets mIsViewing, so the bar is shown instead of
									// a jump to the end.
									int lastPos = mListArticle.getLastVisiblePosition();
									int listCnt = mListArticle.getCount();
									
									// Lists of 4 rows or fewer always scroll to the end.
									if (listCnt > 4 && lastPos < listCnt - 2)
										mIsViewing = true;
									else
										mIsViewing = false;
								}
								else
									mIsViewing = false;
								
								// New-message reads store rows inside one transaction; it ends
								// with mDBRet's value after the loop.
								if (mReadMode == MODE_MSG_GET_NEW || mReadMode == MODE_MSG_GET_NEW_EXCEPT_ME) {
									WNUtility.startTransaction(mContext);
								}

								// Each element is one message; any JSON error ends the whole batch
								// through the outer catch.
								for (int i = 0; i < nCnt; i++) {
						        	// get message data
						        	JSONObject msg = null;
						        	String sMID = jArr.getJSONObject(i).getString("msg_id").toString();
									
						        	String sType = jArr.getJSONObject(i).getString("type").toString();
						        	
									msg = jArr.getJSONObject(i).getJSONObject("user");
									String sID = msg.getString("mem_id");
									// A "null" member id is kept undecoded, and such rows are
									// never skipped as mine.
									if (!sID.equals("null")) {
										sID = URLDecoder.decode(sID, "UTF-8");

										// exclude received message of mine
										if (mReadMode == MODE_MSG_GET_NEW || mReadMode == MODE_MSG_GET_NEW_EXCEPT_ME) {
											// Only text, photo and location rows from me are
											// skipped; join, leave and stamp rows from me still
											// appear.
											if (sType.equals("0") || sType.equals("1") || sType.equals("2")) {
												if (sID.equals(mID)) {
													if (!isReceiveMyMsg) continue;
												}
											}
										}
									}
									
									String sFName = msg.getString("first_name");
									if (!sFName.equals("null"))
										sFName = URLDecoder.decode(sFName, "UTF-8");
									else
										sFName = "";

									String sLName = msg.getString("last_name");
									if (!sLName.equals("null"))
										sLName = URLDecoder.decode(sLName, "UTF-8");
									else
										sLName = "";

									String sNick = WNUtility.makeFullName(sFName, sLName);

									// Profile picture converted with size 100 unless it is "null";
									// the adapter shows a default icon for "null".
									String sImg = msg.getString("image");
									if (!sImg.equals("null")) {
										sImg = WNUtility.convertPicPath(URLDecoder.decode(sImg, "UTF-8"), 100);
									}
									
									String sMsg = "";
						        	// "contents" is optional; a present null becomes a single
						        	// space, and an absent one stays "".
						        	if (jArr.getJSONObject(i).has("contents")) {
										sMsg = jArr.getJSONObject(i).getString("contents");
										// check null value of message content
										if (!sMsg.equals("null"))
											sMsg = URLDecoder.decode(sMsg, "UTF-8");
										else
											// rewrite sMsg if it is null value
											sMsg = " ";
						        	}
									
									ArrayList<String> listPhoto = new ArrayList<String>();
									ArrayList<String> listThumb = new ArrayList<String>();
						        	// In batch replies, exchange photos arrive as type x4 and
						        	// exchange locations as x7, the types the adapter draws as
						        	// photo and location rows.
						        	if (sType.equals("1") || sType.equals(XCH_PHOTO_COMPLETE)) {
										JSONArray aPhoto = jArr.getJSONObject(i).getJSONArray("image_list");
										for (int idx = 0; idx < aPhoto.length(); idx++) {
											String sPhoto = aPhoto.getString(idx);
											if (!sPhoto.equals("null")) {
												sPhoto = URLDecoder.decode(sPhoto, "UTF-8");
												
												listPhoto.add(sPhoto);
												sPhoto = WNUtility.convertPicPath(sPhoto, 200);	// change sPhoto to thumbnail path
												listThumb.add(sPhoto);
											}
										}
						        	}
									
									ArrayList<String> listLoc = new ArrayList<String>();
						        	if (sType.equals("2") || sType.equals(XCH_LOCATION_COMPLETE)) {
										msg = jArr.getJSONObject(i).getJSONObject("location");
										String sAddress = msg.getString("address");
										if (!sAddress.equals("null")) {
											sAddress = URLDecoder.decode(sAddress, "UTF-8");
											
											listLoc.add(sAddress);
											listLoc.add(msg.getString("latit"));
											listLoc.add(msg.getString("longit"));
										}
						        	}
									
									// "reg_date" passed through WNUtility.getLocalFromGMT, or ""
									// when null.
									String sTime = jArr.getJSONObject(i).getString("reg_date");
									if (!sTime.equals("null")) {
										sTime = URLDecoder.decode(sTime, "UTF-8");
										sTime = WNUtility.getLocalFromGMT(mContext, sTime);
									}
									else
										sTime = "";
									
									// Each row is posted separately to the UI thread, in reply
									// order.
									final Article item = new Article(sType, sMID, sID, sNick, sImg, sMsg, listPhoto, listThumb, listLoc, sTime, true);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mArticle.add(item);
											mAdapter.notifyDataSetChanged();	// the list must not lay out a changed adapter unnotified
										}
									});
							        
									// Rows are stored only for the new-message modes. A
									// SQLException from one insert turns mDBRet off, and later
									// rows in the batch are then not stored.
									if (mReadMode == MODE_MSG_GET_NEW || mReadMode == MODE_MSG_GET_NEW_EXCEPT_ME) {
										if (mDBRet) {
											try {
												if (!WNUtility.insertChatMsg(
														mContext, 
														sType, sMID, 
														sID, sNick, sImg, sMsg, 
														listPhoto, listThumb, listLoc, 
														sTime, mCID))
													mDBRet = false;
											}
											catch(SQLException se) {
												mDBRet = false;
											}
										}
									}
								}
								
								// Ends the transaction with true only when every insert so far has
								// succeeded.
								if (mReadMode == MODE_MSG_GET_NEW || mReadMode == MODE_MSG_GET_NEW_EXCEPT_ME) {
									if (mDBRet)
										WNUtility.stopTransaction(true);	// end transaction for DB insertion
									else
										WNUtility.stopTransaction(false);	// end transaction for DB insertion
								}
								
								// update_last_msg is raised after any non-empty batch for this
								// room.
								SharedPreferences.Editor editor = mPref.edit();
								editor.putBoolean("update_last_msg", true);
								editor.commit();
								
								// MAX ID is highest one, not last one
								int cnt = mAdapter.getCount();
								// Same mLatestMID rule: the last row's id replaces it only when
								// larger.
								if (cnt > 1) {
									String no = mAdapter.getMId(cnt - 1);	// got last one
									if (no != null) {
										int mid = Integer.valueOf(no);
										if (mid > Integer.valueOf(mLatestMID)) {
											mLatestMID = String.valueOf(mid);
										}
									}
								}
								
								bRet = true;
							}
							else { 
								bRet = true;
							}
						}
						else {
							// A non-zero code leaves bRet false, with the decoded server message
							// as the error.
							sErr = URLDecoder.decode(json.getString("msg"), "UTF-8");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					sErr = result;
				}

				// final copies for use in the UI thread
				final boolean RET = bRet;
				final String ERR = sErr;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Ends the in-flight state, so readMessage can start a new request.
						mIsDownloadingOldMsg = false;
						stopProgressbar();
						mAdapter.notifyDataSetChanged();
						
						// After a failure the read is still owed, so b_msg_update is raised for
						// the next onResume.
						if (!RET) {
							if (ERR != null)
								Toast.makeText(getApplicationContext(), 
										ERR, Toast.LENGTH_SHORT).show();
							
							SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean("b_msg_update", true);
							editor.commit();
						}
						else {
							// Counts rows as the list sees them when the runnable runs, after the
							// posted adds.
							int listCnt = mListArticle.getCount();
							
							// A full reload always jumps to the last row; TRANSCRIPT_MODE_NORMAL
							// then keeps the list at the end for later rows only while it is
							// already there.
							if (mReadMode == MODE_MSG_GET_ALL) {
								// in this case, scroll to last line
								if (listCnt > 0) {
									mListArticle.setSelection(listCnt - 1);
									mListArticle.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
								}
								
								if (mTxtNewMsg.getVisibility() != View.GONE)
									mTxtNewMsg.setVisibility(View.GONE);
							}
							// in this case, check whether it scrolled down manually or not
							else {
								// mIsViewing was decided before the rows were added, so reading
								// position is judged from where the user was.
								if (mIsViewing) {
									WNUtility.log("display New Message TextView");
									// in case of mIsViewing, scroll bar hasn't to go down
									displayNewMsgView();
								}
								else {
									WNUtility.log("hide New Message TextView");
									if (mTxtNewMsg.getVisibility() != View.GONE)
										mTxtNewMsg.setVisibility(View.GONE);
									
									if (listCnt > 0) {
										mListArticle.setSelection(listCnt - 1);
										mListArticle.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
									}
								}
							}
							
							// read again if an update was requested meanwhile
							boolean oldFlag = mPref.getBoolean("b_msg_update", false);
					        
					    	// The flag is read and then cleared. If it was set, a read was asked
					    	// for meanwhile: mRequestCID is read in NEW mode, and setExchangeMode
					    	// gets EXCHANGE_LOCATION_COMPLETE, whose case changes no view.
					    	// Otherwise, the stamps from this reply redraw the panel.
					    	SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean("b_msg_update", false);
							editor.commit();
							
							if (oldFlag) {
								if (mRequestCID != null) readMessage(mRequestCID, MODE_MSG_GET_NEW);
								mRequestCID = null;
								
								setExchangeMode(EXCHANGE_LOCATION_COMPLETE);
							}
							else
								setXStamp(mXchMe, mXchYou);
						}
					}
				});
			}
		};
		
		mRequestCID = null;
		
		/**
		 * onBlockUserComplete
		 */
		onBlockUserComplete = new WNHttpPost.OnLoadCompleted() {
			// Reply of blocking/regist. In a safe room, success deletes the room locally and
			// leaves it through emptyMsgFromDB(MODE_MSG_DEL_QUIT), whose reply closes the screen;
			// in a hotline room only a toast appears.
			@Override
			public void onResult(boolean bSuccess, String result) {
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						
						int nCode = json.getInt("code");
						if (nCode == 0) {
							mRet = true;
						}
						else {
							mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					mErrMsg = result;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						
						if (!mRet) {
							if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), 
									mErrMsg, Toast.LENGTH_SHORT).show();
						}
						else {
							// The safe room ends with the block, so its local data and membership
							// go too.
							if (mChatMode == CHAT_SAFE) {
								WNUtility.deleteChat(mContext, mCID);
								
								startProgressbar(0);
								emptyMsgFromDB(MODE_MSG_DEL_QUIT);
							}
							else {
								mErrMsg = getString(R.string.global_complete);
								Toast.makeText(getApplicationContext(), 
										mErrMsg, Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
		};
		
		
		/**
		 * onReportUserComplete
		 */
		onReportUserComplete = new WNHttpPost.OnLoadCompleted() {
			// Reply of user/report; success only shows the thanks toast.
			@Override
			public void onResult(boolean bSuccess, String result) {
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						
						int nCode = json.getInt("code");
						if (nCode == 0) {
							mRet = true;
						}
						else {
							mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					mErrMsg = result;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						
						if (!mRet) {
							if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), 
									mErrMsg, Toast.LENGTH_SHORT).show();
						}
						else {
							mErrMsg = getString(R.string.report_thanks);
							Toast.makeText(getApplicationContext(), 
									mErrMsg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		};

		
		mMemberList = new ArrayList<>();
		
		/**
		 * Member list callback
		 * The first other member of the list is shown in the safe chat popup
		 */
		onCallChatPopupComplete = new WNHttpPost.OnLoadCompleted() {
			// Reply of chat/members for a safe room's first visit. It collects the other members
			// and opens ChatSafePopup for the first of them, then marks the room as visited.
			@Override
			public void onResult(boolean bSuccess, String result) {
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						
						int nCode = json.getInt("code");
						if (nCode == 0) {
							// mID is parsed as an int on each pass, so it must be a decimal
							// number.
							JSONArray arrMember = json.getJSONArray("mem_list");
							int cnt = arrMember.length();

							// Replaced, not appended, on every reply.
							mMemberList.clear();
							for (int idx = 0; idx < cnt; idx++) {
								int mid = arrMember.getJSONObject(idx).getInt("mem_id");
								
								// exclude me
								if (mid != Integer.parseInt(mID)) mMemberList.add(mid);
							}
							
							mRet = true;
						}
						else {
							mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					mErrMsg = result;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						
						// With no other member, nothing opens and chat_<cid>_first stays true, so
						// the next onCreate asks again.
						if (mRet && mMemberList.size() > 0) {
							mFID = "" + mMemberList.get(0);
							
							Intent intent = new Intent(mContext, ChatSafePopup.class);
							intent.putExtra("cid", mCID);
							intent.putExtra("fid", mFID);

							// get info from database: the chat table when it has the room, else the room's channel row
							HashMap<String, String> info = WNUtility.getChatInfo(mContext, mCID);
							// Name and sex come from the local chat table when it has the room;
							// otherwise the name is built from the channel row and no sex is
							// passed.
							if (info.size() > 0) {
								intent.putExtra("name", info.get("nick"));
								intent.putExtra("sex", info.get("sex"));
							} else if (mChannelInfo != null) {
								intent.putExtra("name", URLDecoder.decode(WNUtility.makeFullName(
										mChannelInfo.getString("user_first_name", ""), mChannelInfo.getString("user_last_name", ""))));
							}
							
							// The popup's result comes back as CALL_SAFE_POPUP.
							startActivityForResult(intent, CALL_SAFE_POPUP);
							
					    	// update pref
							String prefId = "chat_" + mCID + "_first";
							
					    	// For example, room "42" uses the key chat_42_first; false stops later
					    	// popups for that room.
					    	SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean(prefId, false);
							editor.commit();
						}
					}
				});
			}
		};
		
		/**
		 * Listener for click message item from list (no action)
		 */
		OnItemClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
			}
		};

		mMyMsgMode = 1;
		mMyMsgIdx = 0;
		
		/**
		 * Send message to server after DB process
		 */
		onSendMyMsgComplete = new WNHttpPost.OnLoadCompleted() {
			// Reached only through the wrapper in sendMyMsg, on the UI thread, after mMyMsg and
			// mMyMsgIdx were set for this request.
			@Override
			public void onResult(boolean bSuccess, String result) {
				// Holds the monitor while it updates the row and the DB, so a chat clear reply
				// cannot run in between.
				synchronized (CHAT_MSG_LOCK) {
					// A null reply is treated as a transport failure.
					if (result == null) bSuccess = false;
					if (bSuccess) {
						try {
							JSONObject json = new JSONObject(result);
							
							int nCode = json.getInt("code");
							if (nCode == 0) {
								// The server id replaces the row's null id below.
								mSentMsgID = json.getString("msg_id");
								
								// MAX ID is highest one, not last one
								int mid = Integer.valueOf(mSentMsgID);
								// Compared with getLatestMsgID, the highest id among recent rows
								// from others. For example, "57" there and a server id of 60 set
								// mLatestMID to "60".
								if (mid > Integer.valueOf(getLatestMsgID())) {
									mLatestMID = String.valueOf(mid);
								}

								mMyMsgRet = true;

								// update_last_msg is raised after a successful send.
								SharedPreferences.Editor editor = mPref.edit();
								editor.putBoolean("update_last_msg", true);
								editor.commit();
							}
							else {
								mMyMsgErr = URLDecoder.decode(json.getString("msg"), "UTF-8");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					else {
						mMyMsgErr = result;
					}
		
					// Already on the UI thread, so the runnable runs at once, still inside the
					// lock.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							stopProgressbar();

							// If it failed to send message, then show the not-sent caution image
							// You could resend the message using this image view
							if (!mMyMsgRet) {
								// toggle not-sent image
								mAdapter.setSentFlag(mMyMsgIdx, false);
								
								// display red warning image
								View v = mAdapter.getView(mMyMsgIdx, null, mListArticle);
								ImageView imgResend = (ImageView) v.findViewById(R.id.imgNotSent);
								imgResend.setVisibility(View.VISIBLE);
								
								// The redraw shows imgNotSent for a row whose isSent is false;
								// tapping it opens the resend/delete menu through onImageClick.
								mAdapter.notifyDataSetChanged();
								
								// set message string
								if (mMyMsgErr == null) mMyMsgErr = getString(R.string.global_occur_error);
								WNUtility.log(mMyMsgErr);
							}
							else {
								// replace the temporary message id with the one from the server
								mAdapter.setMId(mMyMsgIdx, mSentMsgID);

								// store into database
								boolean ret = WNUtility.insertChatMsg(
										mContext, 
										mAdapter.getType(mMyMsgIdx), mSentMsgID, 
										mID, mAdapter.getNick(mMyMsgIdx), mAdapter.getProfile(mMyMsgIdx), mMyMsg, 
										null, null, null, 
										mAdapter.getTime(mMyMsgIdx), mCID);
								// A failed insert of my own message turns off mDBRet, which also
								// stops later received rows from being stored.
								if (!ret)
									mDBRet = false;
							}
						}
					});
				}
			}
		};
		
		mMyMsg = null;
		mMyMsgRet = false;
		
		mMyMsgErr = null;
		mSentMsgID = "0";
		mSentNick = null;
		
		/**
		 * Send message using photo data to server as multipart after DB process
		 */
		onSendPhotoComplete = new WNHttpPost.OnLoadFileCompleted() {
			// Reply of sendMsgWithPhoto. userMap returns the attached file path under "attach", so
			// the resized copy can be deleted whatever the outcome.
			@Override
			public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
				String sentMsgId = "";
				// A null reply is treated as a transport failure.
				if (result == null) bSuccess = false;
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						
						int nCode = json.getInt("code");
						if (nCode == 0) {
							sentMsgId = json.getString("msg_id");
							
							// MAX ID is highest one, not last one
							int mid = Integer.valueOf(sentMsgId);
							if (mid > Integer.valueOf(getLatestMsgID())) {
								mLatestMID = String.valueOf(mid);
							}
							
							mRet = true;
						}
						else {
							mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					mErrMsg = result;
				}

				// Final copies for the runnable below.
				final HashMap<String, String> dataMap = userMap; 
		    	final String sSentMsgId = sentMsgId;

		    	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// remove attached file
						File attach = new File(dataMap.get("attach"));
						String s = dataMap.get("cid");

						// The resized copy is deleted before success or failure is shown.
						if (attach.exists()) {
							attach.delete();
							WNUtility.log("sendMsgWithPhoto() : " + attach.getPath() + " file deleted.");
						}
						
						stopProgressbar();
						
						// A failed photo row is never added; the user sees only a toast.
						if (!mRet) {
							if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), 
									mErrMsg, Toast.LENGTH_SHORT).show();
						}
						else {
							// The photo row is fetched back from the server, so it has the
							// server's image URLs. For example, id "61" is read with start_id
							// "60".
							readOneMessage(sSentMsgId);
							mPhotoUri = null;
						}
					}
				});
			}
		};
		
		mAttachFile = null;
		
		mPhotoCID = null;
		onSendMyPhotoComplete = new WNHttpPost.OnLoadFileCompleted() {
			@Override
			public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
				if (result == null) bSuccess = false;
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						
						int nCode = json.getInt("code");
						if (nCode == 0) {
							mSentMsgID = json.getString("msg_id");
							
							// MAX ID is highest one, not last one
							int mid = Integer.valueOf(mSentMsgID);
							if (mid > Integer.valueOf(getLatestMsgID())) {
								mLatestMID = String.valueOf(mid);
							}

							mRet = true;
						}
						else {
							mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					mErrMsg = result;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mAttachFile.exists()) {
							mAttachFile.delete();
							WNUtility.log("sendMsgWithPhoto() : " + mAttachFile.getPath() + " file deleted.");
						}
						
						stopProgressbar();
						
						if (!mRet) {
							if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), 
									mErrMsg, Toast.LENGTH_SHORT).show();
						}
						else {
							readOneMessage(mSentMsgID);
							mPhotoUri = null;
						}
					}
				});
			}
		};
		
		/**
		 * Send message using current location after DB process
		 */
		onSendMyLocationComplete = new WNHttpPost.OnLoadCompleted() {
			// Reply of sendMyLocation, which posted through connectApi, so mRet was reset before
			// the request.
			@Override
			public void onResult(boolean bSuccess, String result) {
				String sentMsgID = "";
				if (result == null) bSuccess = false;
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						
						int nCode = json.getInt("code");
						if (nCode == 0) {
							sentMsgID = json.getString("msg_id");
							
							// MAX ID is highest one, not last one
							int mid = Integer.valueOf(sentMsgID);
							if (mid > Integer.valueOf(getLatestMsgID())) {
								mLatestMID = String.valueOf(mid);
							}
							
							mRet = true;
						}
						else {
							mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					mErrMsg = result;
				}

		    	final String msg_id = sentMsgID;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						
						if (!mRet) {
							if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), 
									mErrMsg, Toast.LENGTH_SHORT).show();
						}
						else {
							// The sent location row is read back by its id, so it appears with the
							// server's data.
							readOneMessage(msg_id);
							mPhotoUri = null;
						}
					}
				});
			}
		};
		
		
		// Reply of chat/clear. emptyMsgFromDB deleted the local rows before posting; this handler
		// clears only the on-screen list, and only for code 0.
		onEmptyMsgComplete = new WNHttpPost.OnLoadCompleted() {
			@Override
			public void onResult(boolean bSuccess, String result) {
				// Holds the same monitor as the text-send reply, so a send reply cannot change a
				// row while the list is cleared.
				synchronized (CHAT_MSG_LOCK) {
					if (bSuccess) {
						try {
							JSONObject json = new JSONObject(result);
							
							int nCode = json.getInt("code");
							if (nCode == 0) {
								mRet = true;
							}
							else {
								mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					else {
						mErrMsg = result;
					}
		
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							stopProgressbar();
							
							if (!mRet) {
								if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
								Toast.makeText(getApplicationContext(), 
										mErrMsg, Toast.LENGTH_SHORT).show();
							}
							else {
								// Clears the shared list object, then redraws.
								mArticle.clear();
								mAdapter.notifyDataSetChanged();
								
								mErrMsg = getString(R.string.chat_msg_del_all_done);
								Toast.makeText(getApplicationContext(), 
										mErrMsg, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		};

		
		/**
		 * Result of an exchange status update
		 */
		onXSendUpdateComplete = new WNHttpPost.OnLoadCompleted() {
			// Reply of x_send_update; only a failure is shown.
			@Override
			public void onResult(boolean bSuccess, String result) {
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						
						int nCode = json.getInt("code");
						if (nCode == 0)
							mRet = true;
						else
							mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					mErrMsg = result;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						
						if (!mRet) {
							if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), 
									mErrMsg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		};

		// Reply of chat/leave. For a non-zero code, the server's text is only logged, so the toast
		// shows the generic error.
		onQuitChatComplete = new WNHttpPost.OnLoadCompleted() {
			@Override
			public void onResult(boolean bSuccess, String result) {
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						
						int nCode = json.getInt("code");
						if (nCode == 0) {
							mRet = true;
						}
						else {
							// This path uses the one-argument URLDecoder.decode.
							Log.i( "Error Msg", "[err.msg] =" + URLDecoder.decode(json.getString("msg")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						
						if (!mRet) {
							if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), 
									mErrMsg, Toast.LENGTH_SHORT).show();
						}
						else {
							// b_chat_quit with chat_id tells other screens, through preferences,
							// which room was left.
							SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean("b_chat_quit", true);
							editor.putString("chat_id", mCID);
							editor.commit();

							// mCID must be numeric for Integer.valueOf. The helper is closed
							// before finish, and onDestroy checks only for null.
							mDbHelper.leave(Integer.valueOf(mCID));
							mDbHelper.close();

							finish();
						}
					}
				});
			}
		};

		// Reply of chat/rename. Success shows the kept mChatTitle and raises b_chat_update.
		onChangeTitleComplete = new WNHttpPost.OnLoadCompleted() {
			@Override
			public void onResult(boolean bSuccess, String result) {
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						
						int nCode = json.getInt("code");
						if (nCode == 0)
							mRet = true;
						else
							mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					mErrMsg = result;
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						
						if (!mRet) {
							if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), 
									mErrMsg, Toast.LENGTH_SHORT).show();
						}
						else {
							mErrMsg = getString(R.string.chat_title_change_done); 
							Toast.makeText(getApplicationContext(), 
									mErrMsg, Toast.LENGTH_SHORT).show();
							
							// The title on screen changes only after the server accepts it.
							mTxtTitle.setText(mChatTitle);
							
							SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean("b_chat_update", true);
							editor.commit();
						}
					}
				});
			}
		};
		
		/**
		 * Short Click Image Listener
		 */
		onImageClick = new View.OnClickListener() {
			// Views in a row carry tags set in getView. The icon and the not-sent image carry the
			// row position, and each photo slot carries its full-size image URL.
			@Override
			public void onClick(View v) {
				Intent intent = null;
				String fid = "";
				int msgidx = 0;
				String photo_url = "";
				
				switch(v.getId()) {
				// The profile view opens only for a non-empty profile URL containing a dot; fid is
				// the row's sender id.
				case R.id.imgIcon:
					msgidx = (Integer) v.getTag();
					String sURL = mAdapter.getProfile(msgidx);
					fid = mAdapter.getID(msgidx);
					
					if (sURL != null && sURL.length() > 0) {
						int nDotIdx = sURL.lastIndexOf(".");
						if (nDotIdx != -1) {
							String sExt = sURL.substring(nDotIdx + 1, sURL.length());
							String sLarge = sURL.substring(0, sURL.lastIndexOf("_")) + "." + sExt;
		
							intent = new Intent(ChatRoom.this, ProfileView.class);
							intent.putExtra("fid", fid);
							startActivity(intent);
							overridePendingTransition(R.anim.fade, R.anim.hold);
						}
					}
					break;
					
				// other members' photos
				case R.id.imgPhoto1:
				case R.id.imgPhoto2:
				case R.id.imgPhoto3:
				case R.id.imgPhoto4:
				case R.id.imgPhoto5:
					
				// my photos
				case R.id.imgMyPhoto1:
				case R.id.imgMyPhoto2:
				case R.id.imgMyPhoto3:
				case R.id.imgMyPhoto4:
				case R.id.imgMyPhoto5:
					// The tag holds the full-size URL, while the slot shows the thumbnail; the
					// viewer opens the URL.
					photo_url = (String) v.getTag();
					if (photo_url != null && photo_url.length() > 0) {
						int nDotIdx = photo_url.lastIndexOf(".");
						if (nDotIdx != -1) {
							intent = new Intent(ChatRoom.this, ImageViewer.class);
							intent.putExtra("img_url", photo_url);
							startActivity(intent);
							overridePendingTransition(R.anim.fade, R.anim.hold);
						}
					}
					break;
					
				// Opens the resend/delete menu for the failed row; its position is kept in
				// mMsgIndex for onMenuClick.
				case R.id.imgNotSent:
					mMsgIndex = (Integer) v.getTag();
					displayMenu();
					break;
				}
			}
		};
		

		/**
		 * Long Click Text Listener
		 */
		onMessageLongClick = new View.OnLongClickListener() {
			// Text rows tag their message view with the position, so the menu can act on that row.
			@Override
			public boolean onLongClick(View v) {
				switch(v.getId()) {
				case R.id.txtMsg:
				case R.id.txtMyMsg:
					// the position of the message is stored in the view tag
					int nPos = (Integer) v.getTag();
					mMsgContent = mAdapter.getMsg(nPos);
					mMsgSelected = nPos;
					
					// A null message was stored as " ", which still counts as text here.
					if (mMsgContent.length() > 0)
						displayMsgMenu();
					break;
				}
				
				// Returning false leaves the long press unconsumed.
				return false;
			}
		};
		
		/**
		 * Long click to options : Copy, Share, Delete
		 */
		onMsgMenuClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					// Copies mMsgContent through the android.text ClipboardManager.
					case 0:
						// Copy strings to clipboard
						ClipboardManager cboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
						cboard.setText(mMsgContent);
						Toast.makeText(getApplicationContext(),
								getString(R.string.global_clipboard_copy_done), Toast.LENGTH_SHORT).show();
						break;
						
					// Shares the text through a chooser for text/plain targets.
					case 1:
						// Send Intent
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, mMsgContent);
						
						startActivity(Intent.createChooser(intent, getString(R.string.global_share)));
						break;
						
					// Delete first asks for confirmation; deleteMsg then removes row mMsgSelected
					// from the DB and the list.
					case 2:
						showDeleteConfirm(getString(R.string.global_delete_question), false);
						break;
				}
				
				dialog.dismiss();
			}
		};

		/**
		 * Long click to image photo options
		 */
		onImageLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				switch(v.getId()) {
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
					int nPos = (Integer) v.getTag();
					mMsgSelected = nPos;
					displayPhotoMenu();
					break;
				}
				
				return false;
			}
		};

		/**
		 * Photo menu options : Delete
		 */
		onPhotoMenuClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case 0:
						showDeleteConfirm(getString(R.string.global_delete_question), false);
						break;
				}
				
				dialog.dismiss();
			}
		};
		
		/**
		 * Listener for click prev or next button of search panel
		 */
		OnSearchClick = new View.OnClickListener() {
			// Search panel controls. The blank area and the prev label both close the panel, and
			// next moves cyclically through mSearchList.
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
					case R.id.blank_layout:
						mLayPanel.setVisibility(View.GONE);
						break;
						
					case R.id.txtPrev:
						mLayPanel.setVisibility(View.GONE);
						break;
						
					// Wraps from the last hit to the first. For example, with 3 hits at index 2,
					// next goes to index 0 and the label shows 1/3.
					case R.id.txtNext:
						if (mSearchPos == mSearchList.size() - 1)
							mSearchPos = 0;
						else
							mSearchPos++;
						
						// The label is 1-based, e.g. 2/3 for the second of three hits.
						mTxtPosition.setText((mSearchPos + 1) + "/" + mSearchList.size());
						mListArticle.setSelection(mSearchList.get(mSearchPos));
						break;
				}
			}
		};
		
		// Reply of getExchangeMode; code 0 replaces both stamps, which setXStamp then applies on
		// the UI thread.
		onGetExchangeComplete = new WNHttpPost.OnLoadCompleted() {
			@Override
			public void onResult(boolean bSuccess, String result) {
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						
						int nCode = json.getInt("code");
						if (nCode == 0) {
							JSONObject xch = json.getJSONObject("x_stamp");
							mXchMe = xch.getString("me");
							mXchYou = xch.getString("other");
							mRet = true;
						}
						else {
							mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
						}
						
						// Logged for every parsed reply, including error codes.
						WNUtility.log("mXchMe=" + mXchMe);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					mErrMsg = result;
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						
						if (!mRet) {
							if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), 
									mErrMsg, Toast.LENGTH_SHORT).show();
						}
						else {
							// Redraws the panel from the new pair.
							setXStamp(mXchMe, mXchYou);
						}
					}
				});
			}
		};
		

		/**
		 * onSendExchangeActionComplete
		 */
		onSendExchangeActionComplete = new WNHttpPost.OnLoadFileCompleted() {
			// Reply of sendExchangeAction. On success and on failure alike the stamps are read
			// again, so the panel follows the server's state even after a rejected action.
			@Override
			public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
				boolean ret = false;
				String err = null;
				
				// A null reply is treated as a transport failure.
				if (result == null) bSuccess = false;
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						
						int nCode = json.getInt("code");
						if (nCode == 0) {
							ret = true;
						}
						else {
							err = URLDecoder.decode(json.getString("msg"), "UTF-8");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					ret = false;
					err = result;
				}
				
				final boolean bRet = ret;
				final String sErr = err;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						
						// A failure shows the server text, or the generic error when none is
						// available.
						if (!bRet) {
							if (sErr == null)
								Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT).show();

							getExchangeMode();
						}
						else {
							getExchangeMode();
						}
					}
				});
			}
		};
	}

	/**
	 * Order matters. Preferences and the login key come first; views follow because getChatInfo
	 * and the listeners write to them; the adapter is set before readMessageFromDB fills it; and
	 * b_msg_update is raised so that onResume makes the first server read.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_room);
		WNUtility.log("ChatRoom - onCreate()");

		mContext = this;
		mHttpPost = new WNHttpPost(this);
		mPref = getSharedPreferences("com.jalbelia.dailycouple", MODE_PRIVATE);
		
		Intent intent = getIntent();
		// The intent chooses the room kind (default safe) and gives chat_id, which all later
		// requests need.
		mChatMode = intent.getIntExtra("mode", CHAT_SAFE);
		mCID = intent.getStringExtra("chat_id");
		
		// The stored key has the form <member id>,<access key>. Without it, the app's launch
		// activity is started and this one finishes.
		String sKey = WNUtility.getAccessKey(this);
		if(sKey == null) {
			WNUtility.CHAT_ROOM_CONTEXT = null;
			Intent login = getPackageManager().getLaunchIntentForPackage("com.jalbelia.dailycouple"); 
			startActivity(login);
			finish();
		} else {
			WNUtility.CHAT_ROOM_CONTEXT = this;
			// The part before the comma is the member id and the part after is the key sent with
			// every request.
			String aUI[] = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];			
		}
		
		// layout setting.
		mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
		// This layout shows the title bar instead of the logo, and hides the main menu button in
		// favour of the room's sub menu.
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
		// Limits one message to 1000 characters.
		mEdtPost.setFilters(new InputFilter[] {new InputFilter.LengthFilter(1000)});
		
		mBtnPost = (Button)findViewById(R.id.btnPost);
		mBtnPost.setOnClickListener(OnButtonClick);
		
		mTxtNewMsg = (TextView)findViewById(R.id.txtNew);
		mTxtNewMsg.setOnClickListener(OnButtonClick);
		
		// List adapter
		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(this, R.layout.chat_room_cell, mArticle);
		// Fast scroll helps in long rooms; the scroll listener hides the new-message bar at the
		// bottom.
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
		
		
		// The helper is opened before the channel lookup. Its SQLException is the java.sql one and
		// is only printed.
		try {
			mDbHelper = new MessageDbAdapter(this).open();
			mChannelInfo = mDbHelper.getChannelInfor(mCID);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
		
		// A local chat-table row fills the title, host, mode and background. Without a row, the
		// count and host come from the intent and the title names the room kind.
		HashMap<String, String> chatInfo = getChatInfo(mCID);
		if(chatInfo.size() < 1) {
			if (intent.hasExtra("cnt")) {
				mChatCnt = intent.getIntExtra("cnt", 0);
			} else {
				mChatCnt = 0;
			}
			// mHID is still "" here, so an intent host_id is always taken when present.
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
		
		// Safe rooms exchange photos and locations through the panel, so free attachments are
		// hidden; hotline rooms get the attach button instead.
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
		// The socket button is GONE in both branches; only the send mode differs.
		if(WNUtility.USE_CHAT_SOCKET == true) {
			mIsUseSocket = true;
			mBtnSocket.setVisibility(View.GONE);
			mBtnSocket.setText("SCK");			
		} else {
			mIsUseSocket = false;
			mBtnSocket.setVisibility(View.GONE);
			mBtnSocket.setText("OFF");
		}
		
		// onResume consumes this flag and starts the first server read.
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean("b_msg_update", true);
		editor.commit();
		
		// read messages.
		readMessageFromDB(mCID, false);
		
		// send the exchange update on X12, X52 or X7.
		if("x12".equals(mXchMe) && "x12".equals(mXchYou)) {
			// Before any reply, mXchMe and mXchYou still hold their constructor value x7, so on
			// create the third check matches and the update is posted.
			x_send_update();
		} else if("x52".equals(mXchMe) || "x52".equals(mXchYou)) {
			x_send_update();
		} else if("x7".equals(mXchMe) && "x7".equals(mXchYou)) {
			x_send_update();
		}
		
		// mExchangeMode is still 1 here, so a safe room first shows the photo question with active
		// Yes and No.
		if(mChatMode == ChatRoom.CHAT_SAFE) {
			setExchangeMode(mExchangeMode);
		}
		
		// a safe room entered for the first time: the safe chat popup, after the member list
		if(mChatMode == CHAT_SAFE && mPref.getBoolean("chat_" + mCID + "_first", true)) {
			// The popup needs the other member's id, which chat/members supplies;
			// onCallChatPopupComplete opens it.
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("chat_id", mCID);
			connectApi("chat/members", param, onCallChatPopupComplete);
		}
	}//onCreate
	
	/**
	 * Handles an intent delivered to the running screen. A different chat_id switches rooms,
	 * reloads from the local DB, and raises b_msg_update for the onResume that follows.
	 */
	protected void onNewIntent(Intent intent) {
		WNUtility.log("onNewIntent");
		super.onNewIntent(intent);
		
		setIntent(intent);
		String cid = intent.getStringExtra("chat_id");
		
		boolean bNewChatId = false;
		// cid must be present; a missing chat_id fails here.
		if(!cid.equals(mCID)) bNewChatId = true;
		
		mTxtNewMsg.setText("");
		mTxtNewMsg.setVisibility(View.GONE);
		if(bNewChatId) {
			mCID = cid;
			HashMap<String, String> chatInfo = getChatInfo(mCID);
			// Without a local row, the new room is taken as a safe room with the intent's host and
			// the stored background, if any.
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
				// The stored background path is URL-encoded, so it is decoded before use.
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
			
			// The following onResume sees the flag and reads the new room from the server.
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
	
	/**
	 * Dismisses any progress dialog and closes the DB helper before the activity goes away.
	 */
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
	
	/**
	 * Dismisses any progress dialog so that none stays attached to a paused window.
	 */
	protected void onPause() {
		super.onPause();
		
		stopProgressbar();
	}
	
	@Override
	protected void onResume() {
		WNUtility.log("onResume");
		
		super.onResume();

		SharedPreferences.Editor editor = mPref.edit();
		// A server read happens only when owed (b_msg_update), and the flag is cleared first. Mode
		// 2 is MODE_MSG_GET_NEW.
		boolean bUpdateMsg = mPref.getBoolean("b_msg_update", false);
		if(bUpdateMsg) {
			editor.putBoolean("b_msg_update", false);
			editor.commit();
		
			readMessage(mCID, 2);
		} else {
			WNUtility.log("onResume() - not call readMessage()");
		}
		
		// Safe rooms read their stamps on every resume.
		getExchangeMode();
	}
	
	/**
	 * Stops any pending location request, so no fix is delivered after the screen leaves view.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		stopProgressbar();
		
		if(mLocManager != null) {
			mLocManager.removeUpdates(this);
			mLocManager = null;
		}
	}
	
	/**
	 * Shows my text at once as a sent-looking row and then sends it. The row has a null id until
	 * the reply supplies one, and its index (last position) is passed on.
	 */
	private void addMyMsg(String msg) {	    
	    String sType = "0";
	    // A null id keeps this row out of getLatestMsgID until the server id is set.
	    String sMID = null;
	    String sID = mID;
	    String sNick = "";
	    String sImg = null;
	    String sMsg = msg;
	    ArrayList<String> aPhoto = new ArrayList<String>();
	    ArrayList<String> aThumb = new ArrayList<String>();
        ArrayList<String> aLoc = new ArrayList<String>();
		long time = System.currentTimeMillis();
	    // The current time is formatted as GMT and then passed through getLocalFromGMT, as server
	    // times are.
	    String sTime = WNUtility.getGMTFromMilli(mContext, time);
	    if(!sTime.equals("null"))
	    	sTime = WNUtility.getLocalFromGMT(mContext, sTime);
	    else
	    	sTime = "";
	    
	    Article item = new Article(sType, sMID, sID, sNick, sImg, sMsg, aPhoto, aThumb, aLoc, sTime, true);
	    
	    if(mTxtNewMsg.getVisibility() != View.GONE) 
			mTxtNewMsg.setVisibility(View.GONE);

		// The row is added and the list scrolled to it before sending, so the send reply can find
		// it by index.
		mArticle.add(item);
		mAdapter.notifyDataSetChanged();
		mListArticle.setSelection(mListArticle.getCount() - 1);
		
		// A pending read runs in mode 4 (NEW_EXCEPT_ME) before the send.
		boolean bUpdateMsg = mPref.getBoolean("b_msg_update", false);
		if(bUpdateMsg)
			readMessage(mCID, 4);
		
		// idx is getCount() - 1, the row just added.
		if(mIsUseSocket == true) {
			SocketThread th = new SocketThread(msg, (mAdapter.getCount() - 1));
			th.start();
		} else {
			sendMyMsg(msg, mAdapter.getCount() - 1);
		}
	}
	

	/**
	 * Item order must match onChangeBGClick: 0 gallery, 1 camera, 2 reset.
	 */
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
					
					startActivityForResult(i, MODE_IMAGE_FROM_GALLERY);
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
					startActivityForResult(i, MODE_IMAGE_FROM_CAMERA);
					break;
				default:
					break;
				}
				
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	
	/**
	 * Item order must match onAttachClick: 0 gallery, 1 camera, 2 location.
	 */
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


	/**
	 * Item order must match onMenuClick: 0 resend, 1 delete.
	 */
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
	
	/**
	 * Handles every activity result; any result other than RESULT_OK is ignored, including a
	 * cancelled crop or camera.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode != Activity.RESULT_OK)
			return;
		File file;
		Bitmap bm;
		String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA };
		String imagePath;
		String filepath;
		mCurrentAttach = requestCode;
		switch(requestCode){
		// After inviting, b_chat_update is raised and new messages are read.
		case MODE_PERSON_ADD:
			SharedPreferences.Editor ed = mPref.edit();
			ed.putBoolean("b_chat_update", true);
			ed.commit();

			
			readMessage(mCID, 2);
			break;
				
			// Falls through: mFID is taken from the picker, then the report case reads the reason
			// from the same intent.
			case SELECT_ATTENDER_FOR_REPORT:
				// the member picked in ChatFriend (mode 24) is reported below
				mFID = data.getStringExtra("id");
			case SELECT_REPORT:
				String toStr = data.getStringExtra("report");
				// The "report" extra must be a decimal string; its value becomes the kind sent to
				// user/report.
				int code = Integer.parseInt(toStr);
				startProgressbar();
				reportUser(code);
				break;
				
			// Blocking first asks for confirmation; confirmBlockUser posts blocking/regist on OK.
			case SELECT_ATTENDER_FOR_BLOCK:
				mFID = data.getStringExtra("id");
				String sMsg = getString(R.string.chat_block_question);
				confirmBlockUser(sMsg, false);
				break;
				
			// My exchange photo: the captured file is resized through WNUtility.changePicSize and
			// sent as x3.
			case MODE_SEND_MY_PHOTO:
				filepath = (mPhotoUri != null) ? mPhotoUri.getPath() : null;
				file = (filepath != null) ? WNUtility.changePicSize(filepath, null) : null;
				if(file != null){
					if(mExchangeMode == 20) {
						startProgressbar(R.string.chat_exchange_photo_send_send);
					}
					sendExchangeAction(mExchangeMode, false, file.getAbsolutePath(), null);
					
				}else{
					Toast.makeText(this.getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
				}
				break;
				
			// The Map result's coordinates default to 0.0 when absent and are sent as decimal
			// strings.
			case MODE_LOAD_MAP:
				if (resultCode == Activity.RESULT_OK) {
					String address = data.getStringExtra("address");
					String latit = data.getDoubleExtra("latitude", 0.00) + "";
					String longit = data.getDoubleExtra("longitude", 0.00) + "";
					startProgressbar();
					sendMyLocation(address, latit, longit);
				}
				break;
				
			// The profile-photo camera result, with the same bitmap-insert path when the camera is
			// not compatible.
			case MODE_IMAGE_FROM_CAMERA:
				if(!WNUtility.isCameraCompatible()) {
					bm = (Bitmap) data.getExtras().get("data");
					mPhotoUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null));
				}
				if(mPhotoUri == null) {
					Toast.makeText(this.getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					return;
				}
				// The crop activity returns a 400 by 400 bitmap in its extras (return-data),
				// handled by the crop cases below.
				if(mIsNeedCrop) {
					Intent crop = new Intent("com.android.camera.action.CROP");
					crop.setDataAndType(mPhotoUri, "image/*");
					crop.putExtra("outputX", 400);
					crop.putExtra("outputY", 400);
					crop.putExtra("aspectX", 1);
					crop.putExtra("aspectY", 1);
					crop.putExtra("scale", true);
					crop.putExtra("return-data", true);
					startActivityForResult(crop, MODE_CAMERA_CROP);
					return;
				}
				imagePath = WNUtility.getRealImagePathFromURI(ChatRoom.this, mPhotoUri);
				if(imagePath != null) {
					startProgressbar(0);
					changeProfilePhoto(imagePath);
				}else{
					Toast.makeText(this.getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
				}
				break;
				
			case MODE_IMAGE_FROM_GALLERY:
				mPhotoUri = data.getData();
				if(mPhotoUri == null) {
					Toast.makeText(this.getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					return;
				}
				if(mIsNeedCrop) {
					Intent crop = new Intent("com.android.camera.action.CROP");
					crop.setDataAndType(mPhotoUri, "image/*");
					crop.putExtra("outputX", 400);
					crop.putExtra("outputY", 400);
					crop.putExtra("aspectX", 1);
					crop.putExtra("aspectY", 1);
					crop.putExtra("scale", true);
					crop.putExtra("return-data", true);
					startActivityForResult(crop, MODE_IMAGE_CROP);
					return;
				}
				imagePath = WNUtility.getRealImagePathFromURI(ChatRoom.this, mPhotoUri);
				if(imagePath != null) {
					startProgressbar(0);
					changeProfilePhoto(imagePath);
				}else{
					Toast.makeText(this.getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
				}
				break;
				
			// The camera original is deleted after the crop, and then handled as an image crop.
			case MODE_CAMERA_CROP:
				file = new File(mPhotoUri.getPath());
				if(file.exists())
					file.delete();
				// fall through: the cropped image is handled below
			case MODE_IMAGE_CROP:
				// The cropped bitmap is saved to a fixed file in app storage and uploaded as the
				// profile photo; if saving fails, the file is removed.
				Bundle extras = data.getExtras();
				if(extras != null) {
					String sCropFile = "/data/data/com.jalbelia.dailycouple/crop.jpg";
					Bitmap imgCrop = (Bitmap) extras.getParcelable("data");
					if(WNUtility.saveCropFile(sCropFile, imgCrop)) {
						startProgressbar(0);
						changeProfilePhoto(sCropFile);
					}else{
						Toast.makeText(this.getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
						File cropFile = new File(sCropFile);
						if(cropFile.exists())
							cropFile.delete();
					}
				}
				break;
				
			// Sub menu items are indexed differently per room kind. Hotline items 0 to 8 include
			// invite and game result; safe items 0 to 6 lack them, so the rest shift by two
			// (hotline 2 and safe 0 both clear the chat).
			case CALL_SUB_MENU:
				int menu = data.getIntExtra("menu", -1);
				if(menu < 0)
					return;
				
				if(mChatMode == CHAT_HOTLINE) {
					switch(menu) {
					case 0:
						Intent invite = new Intent(mContext, ChatFriend.class);
						invite.putExtra("mode", 4);
						invite.putExtra("chat_id", mCID);
						startActivityForResult(invite, MODE_PERSON_ADD);
						break;
					case 1:
						Intent game_result = new Intent(mContext, ChatFriend.class);
						game_result.putExtra("mode", 5);
						game_result.putExtra("chat_id", mCID);
						startActivity(game_result);
						break;
					// An empty room has nothing to clear, so only a toast appears.
					case 2://clear chat
						if(mAdapter.getCount() < 1) {
							String msg = getString(R.string.chat_msg_no_list);
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
							return;
						}
						
						startProgressbar(0);
						// 11 is MODE_MSG_DEL_EMPTY, so chat/clear is posted after the local
						// delete.
						emptyMsgFromDB(11);
						break;
						
					// Reload: an empty list reloads from the DB and then the server; otherwise
					// only newer rows are read.
					case 3:
						if(mAdapter.getCount() < 1) {
							readMessageFromDB(mCID, true);
							return;
						}
						
						startProgressbar(0);
						readMessage(mCID, 2);
						break;
						
					case 4://change bg
						String sStatus = Environment.getExternalStorageState();
						if(!Environment.MEDIA_MOUNTED.equals(sStatus)){
							Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
							return;
						}
						displayChangeBGMenu();
						break;
						
					case 5:
						Intent chatwith = new Intent(mContext, ChatFriend.class);
						chatwith.putExtra("mode", 23);
						chatwith.putExtra("chat_id", mCID);
						startActivityForResult(chatwith, SELECT_ATTENDER_FOR_BLOCK);
						break;
						
					case 6:
						Intent sync_menu = new Intent(mContext, ChatFriend.class);
						sync_menu.putExtra("mode", 24);
						sync_menu.putExtra("chat_id", mCID);
						startActivityForResult(sync_menu, SELECT_ATTENDER_FOR_REPORT);
						break;
						
					case 7://quit chat
						String notice = getString(R.string.chat_quit_confirm);
						showConfirm(notice, false);
						break;
						
					case 8://edit name
						inputTitle(false);
						break;
					}	
				} else {
					// Safe-room menu: the same actions as the hotline menu from clear chat on,
					// without invite and game result.
					switch(menu) {
					case 0://clear chat
						if(mAdapter.getCount() < 1) {
							String msg = getString(R.string.chat_msg_no_list);
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
							return;
						}
						
						startProgressbar(0);
						emptyMsgFromDB(11);
						break;
						
					case 1:
						if(mAdapter.getCount() < 1) {
							readMessageFromDB(mCID, true);
							return;
						}
						startProgressbar(0);
						readMessage(mCID, 2);
						break;
						
					case 2://change bg
						String sStatus = Environment.getExternalStorageState();
						if(!Environment.MEDIA_MOUNTED.equals(sStatus)){
							Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
							return;
						}
						displayChangeBGMenu();
						break;
						
					case 3:
						Intent chatwith = new Intent(mContext, ChatFriend.class);
						chatwith.putExtra("mode", 23);
						chatwith.putExtra("chat_id", mCID);
						startActivityForResult(chatwith, SELECT_ATTENDER_FOR_BLOCK);
						break;
						
					case 4:
						Intent sync_menu = new Intent(mContext, ChatFriend.class);
						sync_menu.putExtra("mode", 24);
						sync_menu.putExtra("chat_id", mCID);
						startActivityForResult(sync_menu, SELECT_ATTENDER_FOR_REPORT);
						break;
						
					case 5://quit chat
						String notice = getString(R.string.chat_quit_confirm);
						showConfirm(notice, false);
						break;
						
					case 6://edit title
						inputTitle(false);
						break;
					}
				}
				break;
				
			// Reached only with RESULT_OK. A block choice asks to quit; otherwise this room is
			// closed.
			case CALL_SAFE_POPUP:
				if(data.getBooleanExtra("block", false)) {
					showConfirm(getString(R.string.chat_quit_confirm), false);
					return;
				}
				finish();
				break;
				
			case CALL_REPUTATION:
				mIsTested = true;
				break;
				
			// Attach a new camera photo. The compatible path reads the file at mPhotoUri; the
			// other path inserts the returned bitmap into MediaStore first.
			case MODE_ATTACH_FROM_CAMERA:
				if(!WNUtility.isCameraCompatible()) {
					bm = (Bitmap) data.getExtras().get("data");
					mPhotoUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null));
				}
				// The file is resized before upload; a null result shows an invalid-image toast.
				filepath = (mPhotoUri != null) ? mPhotoUri.getPath() : null;
				file = (filepath != null) ? WNUtility.changePicSize(filepath, null) : null;
				if(file != null){
					startProgressbar();
					sendMsgWithPhoto(file);
				}else{
					Toast.makeText(this.getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
				}
				break;
				
			case MODE_ATTACH_FROM_GALLERY:
				mPhotoUri = data.getData();
				if(mPhotoUri == null) {
					Toast.makeText(this.getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					return;
				}
				// Converts the picked content Uri to a file path for resizing.
				imagePath = WNUtility.getRealImagePathFromURI(ChatRoom.this, mPhotoUri);
				file = WNUtility.changePicSize(imagePath, null);
				if(file != null){
					startProgressbar();
					sendMsgWithPhoto(file);
				}else{
					Toast.makeText(this.getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
				}

				break;
				
			// New background from the gallery. The resized copy's path is stored URL-encoded in
			// the chat table, and the previous file is deleted only when no other room uses it.
			case MODE_SET_BG_FROM_GALLERY:
				mPhotoUri = data.getData();
				if(mPhotoUri == null){
					Toast.makeText(this.getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					return;
				}
				
				imagePath = WNUtility.getRealImagePathFromURI(ChatRoom.this, mPhotoUri);
				file = WNUtility.changePicSize(imagePath, "bg");
				if(file != null){
					try {
						String path = URLEncoder.encode(file.getAbsolutePath(), "UTF-8");
						String beforeBG = WNUtility.getChatBG(this, mCID);
						boolean bDelete = false;
						// Example: when two rooms share the old background, the count is 2 and the
						// file is kept; with a count of 1 it is decoded and deleted after the
						// update.
						if(beforeBG != null) {
							if(WNUtility.getChatBGCount(this, beforeBG) <= 1) {
								bDelete = true;
								beforeBG = URLDecoder.decode(beforeBG, "UTF-8");
							}
						}
						
						// The view changes and the old file goes only after the table update
						// succeeds.
						if(WNUtility.updateChatBG(this, mCID, path)) {
							setChatBG(file.getAbsolutePath());
							if(bDelete) {
								File beforeFile = new File(beforeBG);
								if(beforeFile.exists())
									beforeFile.delete();
							}
							
						}
						else
							Toast.makeText(this.getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(this.getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
				}
				
				break;
				
			// New background from the camera: the same steps as from the gallery, then the camera
			// original is deleted.
			case MODE_SET_BG_FROM_CAMERA:
				if(!WNUtility.isCameraCompatible()) {
					bm = (Bitmap) data.getExtras().get("data");
					mPhotoUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null));
				}
				if(mPhotoUri == null){
					Toast.makeText(this.getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					return;
				}
				// mPhotoUri is checked above, so its path is the captured file.
				filepath = mPhotoUri.getPath();
				file = WNUtility.changePicSize(filepath, "bg");
				if(file != null){
					try {
						
						String path = URLEncoder.encode(file.getAbsolutePath(), "UTF-8");
						String beforeBG = WNUtility.getChatBG(this, mCID);
						boolean bDelete = false;
						if(beforeBG != null) {
							if(WNUtility.getChatBGCount(this, beforeBG) <= 1) {
								bDelete = true;
								beforeBG = URLDecoder.decode(beforeBG, "UTF-8");
							}
						}
						
						if(WNUtility.updateChatBG(this, mCID, path)) {
							setChatBG(file.getAbsolutePath());
							if(bDelete) {
								File beforeFile = new File(beforeBG);
								if(beforeFile.exists())
									beforeFile.delete();
							}
							
						}
						else
							Toast.makeText(this.getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(this.getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Only the camera original is removed; the resized bg copy stays as the
				// background.
				if(mPhotoUri != null) {
					File delete = new File(mPhotoUri.getPath());
					if(delete.exists()) {
						delete.delete();
					}
					mPhotoUri = null;
				}
				
				break;
		}
	}
	
	/**
	 * Uploads a profile photo as multipart field "pic" with g_id; onChangePhotoComplete reports
	 * the outcome.
	 */
	private boolean changeProfilePhoto(String sFilePath) {
		WNHttpPost ws = new WNHttpPost(ChatRoom.this);
		ws.setOnLoadFileCompleteListener(onChangePhotoComplete);
		mRet = false;
		mErrMsg = null;
		
		HashMap<String, String> mPostParam = new HashMap<String, String>();
		mPostParam.clear();
		mPostParam.put("g_id", mGID);
		
		HashMap<String, String> fileMap = new HashMap<String, String>();
		fileMap.put("pic", sFilePath);
		
		ws.sendFile(mID, mAccessKey, "https://api.chatservice.example/wn0054", mPostParam, fileMap, null);
		
		return mRet;
	}
	
	private File changePicSize(String source, int mode) {
		File ret = null;
		File file = new File(source);
		if(file.length() < 1)
			return null;
		FileOutputStream fos = null;
		String dstFilename = null;
		int posStr;
		if((posStr = source.lastIndexOf("/")) == -1)
			return null;
		
		dstFilename = source.substring(posStr+1, source.length());
		if(mode == 23 || mode == 22)
			dstFilename = dstFilename.substring(0, dstFilename.lastIndexOf(".")) + "_bg." + 
							dstFilename.substring(dstFilename.lastIndexOf(".")+1, dstFilename.length());

		File convertedFile = new File(WNUtility.SHARE_DIR + "/" + dstFilename);
		if(convertedFile.exists())
			convertedFile.delete();
		
		try {
			if(convertedFile.createNewFile()) {
				fos = new FileOutputStream(convertedFile);
				// optimalization of resource usage
				BitmapFactory.Options options = new BitmapFactory.Options();
				boolean result;
				// compress if image is bigger than 100kB
				if(file.length() > (100*1024)) {
					// maximum size for whole picture counted in pixels
					int maxPhotoSize = 1024 * 768;
					// get only size of photo
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(source, options);
					
					// set compress ratio in order to decrease resolution of photo
					if (options.outHeight * options.outWidth >= maxPhotoSize) {  
			            int w;  
			            if (options.outHeight > options.outWidth) {  
			                w = options.outHeight;  
			            } else {  
			                w = options.outWidth;  
			            }  
			            if (w > 1024) {
			                options.inSampleSize = w / 1024;
			            } else {
			                options.inSampleSize = 1024 / w;
			            }  
			        } 
					
					options.inJustDecodeBounds = false; 
					options.inPurgeable = true;
					options.inDither = true;
					Bitmap bmp = BitmapFactory.decodeFile(source, options);
					bmp = WNUtility.resizeBitmapImage(bmp, 1024);
					
					result = bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					if(result == false)
						return null;
					
					ret = convertedFile;
				}
				else {
					// small image: re-encode without downscaling
					Bitmap bmp = BitmapFactory.decodeFile(source, options);
					result = bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					if(result == false)
						return null;
					
					ret = convertedFile;
				}
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if(fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
    
	/**
	 * Dialog to rename the room, pre-filled with the current title and limited to 15 characters.
	 * With exit true, either button also closes the screen.
	 */
	private String inputTitle(final boolean exit) {
		String sNick = null;
		final View layout = this.getLayoutInflater().inflate(R.layout.dialog_editor, null, false);
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(this.getString(R.string.chat_msg_menu_change_title));
		dlg.setView(layout);
		EditText edtTitle = (EditText) layout.findViewById(R.id.edtInput);
		edtTitle.setText(mTxtTitle.getText().toString());
        edtTitle.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});        
		dlg.setNeutralButton(this.getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText edtNick = (EditText) layout.findViewById(R.id.edtInput);
				// A blank or all-space title is rejected with a toast; otherwise chat/rename is
				// posted.
				String sTitle = edtNick.getText().toString().trim();
				if (sTitle.length() < 1)
					Toast.makeText(getApplicationContext(), getString(R.string.err_no_input), Toast.LENGTH_SHORT).show();
				else
					changeTitle(sTitle);

				dialog.dismiss();
				if (exit)
					ChatRoom.this.finish();
			}
		});
		dlg.setNegativeButton(this.getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (exit)
					ChatRoom.this.finish();
			}
		});
		dlg.show();

		return sNick;
	}
	
	/**
	 * mChatTitle is set before posting, because onChangeTitleComplete shows it once the server
	 * accepts.
	 */
	private boolean changeTitle(String title) {
		WNHttpPost httpPost = new WNHttpPost(this);
		httpPost.setOnLoadCompleteListener(onChangeTitleComplete);
        mRet = false;
        mErrMsg = null;
        mChatTitle = title;
        HashMap<String, String> mPostParam = new HashMap<String, String>();
        mPostParam.clear();
        mPostParam.put("chat_id", mCID);
        mPostParam.put("title", title);
        
        httpPost.connect(mID, mAccessKey, "https://api.service.example/chat/rename", mPostParam);
        return mRet;
	}
	
	private void displayMsgMenu() {

		String[] dialog_list = {getString(R.string.global_copy), getString(R.string.global_send_to_another_app), getString(R.string.global_delete)};

		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, onMsgMenuClick);
		dialog.show();

	}

	private void displayPhotoMenu() {

		String[] dialog_list = {getString(R.string.global_delete)};

		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, onPhotoMenuClick);
		dialog.show();

	}
	
	/**
	 * Loads a background file. The path may be URL-encoded as stored, so it is decoded first; a
	 * missing file leaves the current image; null shows the default colour.
	 */
	private void setChatBG(String imgPath) {
		if(imgPath != null) {
			FileInputStream fis = null;
			try {
				String sPath = URLDecoder.decode(imgPath, "UTF-8");
				File imgFile = new  File(sPath);
				if(imgFile.exists()){
					fis = new FileInputStream(imgFile);
					Drawable dr = Drawable.createFromStream(fis, "img");
					mImgBG.setImageDrawable(dr);
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} finally {
				if(fis != null) {
					try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
				}
			}
		} else {
			mImgBG.setImageResource(R.color.default_background);
		}
	}

	private void inputKeyword() {
		
		final View layout = this.getLayoutInflater().inflate(R.layout.dialog_editor, null, false);
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(this.getString(R.string.global_search));
		dlg.setView(layout);
		dlg.setNeutralButton(this.getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText edtKey = (EditText) layout.findViewById(R.id.edtInput);
				String sKey = edtKey.getText().toString().trim();
				int nCnt = sKey.length();
				if (nCnt < 1)
					Toast.makeText(getApplicationContext(), getString(R.string.err_no_input), Toast.LENGTH_SHORT).show();
				else if (nCnt < 2)
					Toast.makeText(getApplicationContext(), getString(R.string.err_check_search_key_length), Toast.LENGTH_SHORT).show();
				else
					searchKeyword(sKey);
				dialog.dismiss();
			}
		});
		dlg.setNegativeButton(this.getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlg.show();
	}
	
	private void searchKeyword(String key) {
		int cnt = mListArticle.getCount();
		String state;
		mSearchList.clear();
		for(int idx=0; idx<cnt; idx++){
			state = mAdapter.getType(idx);
			if(state.equals("0") && mAdapter.getMsg(idx).contains(key)){
				mSearchList.add(idx);
			}
		}

		if (mSearchList.size() > 0) {
			mTxtPosition.setText("1/" + mSearchList.size());
			mSearchPos = 0;
			mListArticle.setSelection(mSearchList.get(mSearchPos));
			showSearchPanel();
		} else
			Toast.makeText(getApplicationContext(), getString(R.string.err_no_search_result), Toast.LENGTH_SHORT).show();
	}
	
	private void showSearchPanel() {
		if( mSearchList.size() == 1 ) {
			mTxtPrev.setVisibility(View.GONE);
			mTxtNext.setVisibility(View.GONE);
		}
		
		mLayPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the highest id among the last 40 rows sent by others, ignoring null or empty ids. If
	 * none is found, it returns the last row's id; with no rows it returns "0". For example,
	 * others' ids 70 and 72 plus my 73 give "72"; if every row is mine and the last is 73, it
	 * gives "73".
	 */
	private String getLatestMsgID() {
		int cnt = mAdapter.getCount();
		long maxID = 0;
		long mid;
		String sMid;
		String sID;
		if (cnt >= 1) {
			int start = 0;
			// Only the newest 40 rows are scanned; for example, 50 rows scan positions 10 to 49.
			if (cnt > 40)
				start = cnt - 40;
			for (int i=start; i<cnt; i++) {
				 sMid = mAdapter.getMId(i);
				if (sMid != null && sMid.length() >= 1) {
					sID = mAdapter.getID(i);
					// My own rows are skipped here, so only others' ids set the start for
					// chat/recv.
					if (!sID.equals(mID)) {
						mid = Long.parseLong(sMid);
						if (mid > maxID)
							maxID = mid;
					}
				}
			}
			// With no id from others in range, the newest row's id, or 0 when it is null, is used.
			if (maxID == 0) {
				sMid = mAdapter.getMId(mAdapter.getCount() - 1);
				if (sMid != null) 
					maxID = Long.parseLong(sMid);
			}
			return "" + maxID;
		} else {
			return "0"; 
		}
	}
	
	private void saveChat() {
		long milli = System.currentTimeMillis();
		String name = WNUtility.getFormattedDateFromMilli(mContext, milli, "yyyyMMdd-HHmmss");
		String sFile = WNUtility.FOOKUP_DIR + File.separator + "Chat_Backup_" + name + ".txt";
		boolean bRet = false;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
		} else {
			startProgressbar(0);
			FileWriter fw = null;
			File file = new File(sFile);
			if (file.exists()) 
				file.delete();
			try {
				fw = new FileWriter(file);
				int cnt = mAdapter.getCount();
				String msg;
				for (int i=0; i<cnt; i++) {
					msg = String.format("%s\t[%s]\t\t%s", mAdapter.getTime(i), mAdapter.getNick(i), mAdapter.getMsg(i));
					msg =  msg.replace("\r", " ");
					msg =  msg.replace("\n", " ");
					msg = msg + "\r\n";
					fw.write(msg);
				}
				fw.flush();
				bRet = true;
			} catch (IOException e) {
			} finally {
				if (fw != null) {
					try { fw.close(); } catch (IOException e) {}
				}
				stopProgressbar();
				String strMsg = "";
				if (bRet)
					strMsg = file.getAbsolutePath() + " " + getString(R.string.global_save_done);
				else
					strMsg = getString(R.string.global_occur_error);
				Toast.makeText(mContext, strMsg, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Removes row mMsgSelected from the DB, by its id, and from the list. Any failure is only
	 * logged, and the selection is cleared either way.
	 */
	private void deleteMsg() {
		if (mMsgSelected == -1) {
			String msg = getString(R.string.global_occur_error);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		} else {
			try {
				String mid = mAdapter.getMId(mMsgSelected);
				// The DB row is deleted before the list row, so a failed DB delete keeps the row
				// on screen.
				WNUtility.deleteMsg(mContext, mCID, mid);
				mArticle.remove(mMsgSelected);
				mAdapter.notifyDataSetChanged();
			} catch (IndexOutOfBoundsException e1) {
				WNUtility.log(e1.getMessage());
			} catch (SQLException e2) {
				WNUtility.log(e2.getMessage());
			} catch (Exception e) {
				WNUtility.log(e.getMessage());
			} finally {
				mMsgSelected = -1;
			}
		}
	}
	
	private void getUnreadMember() {
		if (mMsgSelected == -1) {
			String msg = getString(R.string.global_occur_error);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		} else {
			String mid = mAdapter.getMId(mMsgSelected);
			Intent intent = new Intent(this, ChatFriend.class);
			intent.putExtra("mode", "unread_list");
			intent.putExtra("g_id", mGID);
			intent.putExtra("chat_id", mCID);
			intent.putExtra("msg_id", mid);
			startActivity(intent);	
		}
	}
	
	/**
	 * Confirmation before sending a location; OK opens the Map activity, whose result is handled
	 * as MODE_LOAD_MAP.
	 */
	private void showLocationConfirm(String str, final boolean exit) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(str);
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

	private void getCurrentLocation() {
		if (chkGpsService()) {
			Intent intent = new Intent(mContext, Map.class);
			startActivityForResult(intent, MODE_LOAD_MAP);
		}
	}
	
	/**
	 * The Map activity is started only with a connection; its OK result sends the location.
	 */
	private void getCurrentLocationWithCell() {
		if (WNUtility.isConnected(mContext)) {
			Intent intent = new Intent(mContext, Map.class);
			startActivityForResult(intent, MODE_LOAD_MAP);
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.err_internet_no_connection), Toast.LENGTH_SHORT).show();
		}
	}

	private boolean chkGpsService() {
		String gs = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		Log.w("chkGpsService", "get GPs Service");

		if (gs.indexOf("gps", 0) < 0) {
			Log.w("chkGpsService", "status: off");
			// GPS OFF 일때 Dialog 표시
			AlertDialog.Builder gsDialog = new AlertDialog.Builder(this);
			gsDialog.setTitle(getString(R.string.global_notify));
			gsDialog.setMessage(getString(R.string.map_goto_gps_menu));
			gsDialog.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(intent);
				}
			});
			gsDialog.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			gsDialog.create().show();
			return false;
		} else {
			Log.w("chkGpsService", "status: on");
			return true;			
		}
	}
	
	/**
	 * 거래말(x_stamp) 모드 정보를 얻기 위한 API 요청
	 * @return 안전 대화 모드가 아니면 true, 그 외에는 요청 결과
	 */
	private boolean getExchangeMode() {
		
		// Exchange applies only to safe rooms, so the flag is recomputed from mChatMode on each
		// call.
		if (mChatMode == CHAT_SAFE)
			mIsExchangable = true;
		else
			mIsExchangable = false;
		
		// Posts chat/x_stamp through the shared client; onGetExchangeComplete applies the reply.
		// Other rooms only hide the progress.
		if (mChatMode == CHAT_SAFE && mIsExchangable) {
			mHttpPost.setOnLoadCompleteListener(onGetExchangeComplete);
	        mRet = false;
	        mErrMsg = null;
			mPostParam.clear();
			mPostParam.put("chat_id", mCID);
			mHttpPost.connect(mID, mAccessKey, "https://api.service.example/chat/x_stamp", mPostParam);
			
			return mRet;
		} else {
			stopProgressbar();
			return true;
		}
	}
	
	/**
	 * 거래말 준비용 API 실행-메쏘드
	 */
	private void sendExchangeAction(int mode, boolean YesNo, String sPhoto, ArrayList<String> aLoc) {
		
		// Posts one exchange stamp as multipart chat/send, even when no file is attached.
		// onSendExchangeActionComplete then reads the stamps again.
		WNHttpPost post = new WNHttpPost(mContext);
		post.setOnLoadFileCompleteListener(onSendExchangeActionComplete);
		
		HashMap<String, String> param = new HashMap<String, String>();
		param.clear();
		HashMap<String, String> fileParam = new HashMap<String, String>();
		fileParam.clear();
		param.put("chat_id", mCID);
		
		// m_type depends on the current step. Question steps (1 and 11 to 18 except 15) send x11
		// or x12 from the answer. Location question steps (5 and 51 to 58 except 55) send x51 or
		// x52. Photo-send steps need sPhoto, and location-send steps need aLoc.
		switch(mode) {
		// For example, mode 13 (the other said yes) with Yes sends x11.
		case 11:
		case 12:
		case 13:
		case 14:
		case 16:
		case 17:
		case 18:
		case 1:
			/**
			 * 응답의 경우 YesNo를 사용
			 */
			if (YesNo)
				param.put("m_type", "x11");
			else
				param.put("m_type", "x12");				
			break;
			
		// For example, mode 53 (the other agreed to exchange locations) with No sends x52.
		case 51:
		case 52:
		case 53:
		case 54:
		case 56:
		case 57:
		case 58:
		case 5:
			if (YesNo)
				param.put("m_type", "x51");
			else
				param.put("m_type", "x52");
			break;
			
		// Photo-send steps send x3 with the file as photo1; with no file, nothing is posted.
		case 15:
		case 19:
		case 20:
		case 21:
			if (sPhoto != null) {
				param.put("m_type", "x3");
				fileParam.put("photo1", sPhoto);
			} else
				return;
			break;
			
		// Location-send steps send x6, reading aLoc as [address, latit, longit].
		case 55:
		case 59:
		case 60:
		case 61:
			if (aLoc != null && aLoc.size() >= 1) {
				param.put("m_type", "x6");
				param.put("address", aLoc.get(0));
				param.put("latit", aLoc.get(1));
				param.put("longit", aLoc.get(2));
				} else 
					return;
				break;
				
		// Any other mode (for example 9) posts nothing.
		default:
			return;
		}
		
		WNUtility.log("Send X Stamp : [me] " + param.get("m_type"));
		// The stamp is logged before posting.
		post.sendFile(mID, mAccessKey, "https://api.service.example/chat/send", param, fileParam, null);
		
	}

	/**
	 * Read the messages after the latest one from the server (chat/recv)
	 */
	private void readMessage(String cid, int mode) {
		// a read is running: read again when it is done
		if (mIsDownloadingOldMsg) {
			// A read is already running, so this one is remembered and the running read's reply
			// starts it.
			mRequestCID = cid;
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("b_msg_update", true);
			editor.commit();
			return;
		}
		// Marks the read in flight before posting; the reply clears the mark.
		mIsDownloadingOldMsg = true;
		mReadMode = mode;
		
		WNHttpPost post = new WNHttpPost(mContext);
		post.setOnLoadCompleteListener(onReadMessageCompleted);
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("chat_id", cid);
		// start_id comes from getLatestMsgID, so the reply brings rows after the newest id from
		// others.
		param.put("start_id", getLatestMsgID());
		post.connect(mID, mAccessKey, "https://api.service.example/chat/recv", param);
	}
	
	/**
	 * Read the one message msgId from the server (chat/recv from the message before it)
	 */
	private void readOneMessage(String msgId) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("chat_id", mCID);
		// msgId must be a decimal integer. Starting one below it makes the sent message the first
		// in the reply; for example, "61" is sent as start_id "60".
		param.put("start_id", String.valueOf(Integer.parseInt(msgId) - 1));
		connectApi("chat/recv", param, onReadOneMessageComplete);
	}
	
	/**
	 * Show the messages stored in the local DB, then read the new ones from the server if bReadServer
	 */
	private void readMessageFromDB(String cid, boolean bReadServer) {
		// Rebuilds the list from the DB; a failure part way keeps the rows read so far.
		mArticle.clear();
		try {
			for (String[] row : WNUtility.getChatMsgs(mContext, cid)) {
				// Columns are type, id, sender, nick, image, text, photos, thumbs, location and
				// time, with the lists stored tab-joined. A null image becomes "null" for the
				// adapter's default-icon check.
				String sImg = row[4];
				if (sImg == null) sImg = "null";
				mArticle.add(new Article(row[0], row[1], row[2], row[3], sImg, row[5],
						WNUtility.splitTab(row[6]), WNUtility.splitTab(row[7]), WNUtility.splitTab(row[8]), row[9], true));
			}
		} catch (Exception e) {
			WNUtility.log("readMessageFromDB() - " + e.toString());
		}
		
		mAdapter.notifyDataSetChanged();
		int cnt = mAdapter.getCount();
		WNUtility.log(String.format("DB MSG Count = %d", cnt));
		if (cnt > 0)
			mListArticle.setSelection(cnt - 1);
		// mLatestMID is restarted from the rows just loaded.
		mLatestMID = getLatestMsgID();
		
		// Reads newer rows from the server too, with a progress dialog, when asked.
		if (bReadServer) {
			startProgressbar(0);
			readMessage(cid, MODE_MSG_GET_NEW);
		}
	}
	
	/**
	 * Send a text message (chat/send, m_type 0); the row at idx is already in the list
	 */
	private void sendMyMsg(String msg, int idx) {
		// The fields are set now, but a later send overwrites them, so the wrapper below restores
		// this request's values before the shared reply handler runs.
		mMyMsg = msg;
		mMyMsgIdx = idx;
		mMyMsgRet = false;
		mMyMsgErr = null;
		
		WNHttpPost post = new WNHttpPost(mContext);
		// Copies captured for the wrapper, so each reply updates its own row.
		final String sentMsg = msg;
		final int sentIdx = idx;
		// The wrapper moves to the UI thread and restores the fields; onSendMyMsgComplete then
		// runs there.
		post.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
			@Override
			public void onResult(final boolean bSuccess, final String result) {
				// restore this request's message and row before handling its reply
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mMyMsg = sentMsg;
						mMyMsgIdx = sentIdx;
						mMyMsgRet = false;
						mMyMsgErr = null;
						onSendMyMsgComplete.onResult(bSuccess, result);
					}
				});
			}
		});
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("chat_id", mCID);
		param.put("m_type", MSG_TYPE_TEXT);
		param.put("msg", msg);
		post.connect(mID, mAccessKey, "https://api.service.example/chat/send", param);
	}
	
	/**
	 * Send an attached photo (chat/send, m_type 1, multipart photo1)
	 */
	private void sendMsgWithPhoto(File file) {
		// Resets the shared flags, because onSendPhotoComplete reads them.
		mRet = false;
		mErrMsg = null;
		
		WNHttpPost post = new WNHttpPost(mContext);
		post.setOnLoadFileCompleteListener(onSendPhotoComplete);
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("chat_id", mCID);
		param.put("m_type", MSG_TYPE_PHOTO);
		HashMap<String, String> fileMap = new HashMap<String, String>();
		fileMap.put("photo1", file.getAbsolutePath());
		// userMap carries the room and attached file path through to the reply, which deletes the
		// file.
		HashMap<String, String> userMap = new HashMap<String, String>();
		userMap.put("cid", mCID);
		userMap.put("attach", file.getAbsolutePath());
		post.sendFile(mID, mAccessKey, "https://api.service.example/chat/send", param, fileMap, userMap);
	}
	
	/**
	 * Send a location (chat/send, m_type 2)
	 */
	private void sendMyLocation(String address, String latit, String longit) {
		// Coordinates are sent as the strings built from the Map result.
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("chat_id", mCID);
		param.put("m_type", MSG_TYPE_LOCATION);
		param.put("address", address);
		param.put("latit", latit);
		param.put("longit", longit);
		connectApi("chat/send", param, onSendMyLocationComplete);
	}
	
	/**
	 * Delete the chat's messages from the local DB, then clear them on the server (chat/clear)
	 * or, with MODE_MSG_DEL_QUIT, leave the chat (chat/leave)
	 */
	private void emptyMsgFromDB(int mode) {
		// Local rows are deleted before the request, and a DB error is only logged, so the request
		// is still sent.
		try {
			WNUtility.deleteChatMsgs(mContext, mCID);
		} catch (Exception e) {
			WNUtility.log("emptyMsgFromDB() - " + e.toString());
		}
		
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("chat_id", mCID);
		// MODE_MSG_DEL_QUIT leaves the room, and the reply finishes the screen; any other mode
		// clears its messages.
		if (mode == MODE_MSG_DEL_QUIT)
			connectApi("chat/leave", param, onQuitChatComplete);
		else
			connectApi("chat/clear", param, onEmptyMsgComplete);
	}
	
	/**
	 * Tell the server to move a finished exchange on (chat/x_stamp with update)
	 */
	private void x_send_update() {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("chat_id", mCID);
		// update=1 asks chat/x_stamp to move the finished exchange on; onXSendUpdateComplete shows
		// only failures.
		param.put("update", "1");
		connectApi("chat/x_stamp", param, onXSendUpdateComplete);
	}
	
	/**
	 * Report the selected member (user/report)
	 */
	private void reportUser(int code) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("mem_id", mFID);
		// The kind is the reason code from the report picker.
		param.put("kind", String.valueOf(code));
		connectApi("user/report", param, onReportUserComplete);
	}
	
	/**
	 * Resets the shared flags and posts one request with its own client and listener; api is the
	 * path under the service base.
	 */
	private void connectApi(String api, HashMap<String, String> param, WNHttpPost.OnLoadCompleted listener) {
		mRet = false;
		mErrMsg = null;
		WNHttpPost post = new WNHttpPost(mContext);
		post.setOnLoadCompleteListener(listener);
		// The member id and access key go with every request.
		post.connect(mID, mAccessKey, "https://api.service.example/" + api, param);
	}
	
	/**
	 * Ask, then block the selected member (blocking/regist)
	 */
	private void confirmBlockUser(String str, boolean exit) {
		// OK shows a progress dialog and posts blocking/regist for mFID.
		confirm(str, exit, new Runnable() {
			public void run() {
				startProgressbar(0);
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("mem_id", mFID);
				connectApi("blocking/regist", param, onBlockUserComplete);
			}
		});
	}
	
	/**
	 * Ask, then quit the chat
	 */
	private void showConfirm(String str, boolean exit) {
		// Quitting always goes through the local delete and chat/leave.
		confirm(str, exit, new Runnable() {
			public void run() {
				startProgressbar(0);
				emptyMsgFromDB(MODE_MSG_DEL_QUIT);
			}
		});
	}
	
	/**
	 * Ask, then delete the selected message
	 */
	private void showDeleteConfirm(String str, boolean exit) {
		// OK deletes row mMsgSelected.
		confirm(str, exit, new Runnable() {
			public void run() {
				deleteMsg();
			}
		});
	}
	
	/**
	 * Shared OK/Cancel dialog. OK runs onOk before any finish; with exit, both buttons close the
	 * screen.
	 */
	private void confirm(String str, final boolean exit, final Runnable onOk) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(str);
		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onOk.run();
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
	
	/**
	 * Show the 'new message' bar with the latest message
	 */
	private void displayNewMsgView() {
		// Shows "name : text" of the newest row; for a photo row the text is "", e.g. "Name : ".
		int cnt = mAdapter.getCount();
		if (cnt > 0)
			mTxtNewMsg.setText(mAdapter.getNick(cnt - 1) + " : " + mAdapter.getMsg(cnt - 1));
		mTxtNewMsg.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the default wait text.
	 */
	public void startProgressbar() {
		startProgressbar(0);
	}
	
	/**
	 * Only one dialog at a time, so a call while one is showing keeps the earlier text. 0 selects
	 * global_wait, and the dialog is cancelable.
	 */
	public void startProgressbar(int resId) {
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(resId == 0 ? R.string.global_wait : resId), true, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							mProgDlg = null;
						}
					});
		}
	}
	
	/**
	 * Safe to call with no dialog showing.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}


	/**
	 * Turns the server's stamp pair into an exchange step and draws it. The pairs are checked in
	 * order, and an unknown pair returns without changes. For example, me x11 with other x12 gives
	 * 16; me x3 with other x3 gives 21.
	 */
	private void setXStamp(String me, String you) {
		WNUtility.log("setXStamp() - [me] " + me + ", [you] " + you);

		// Neither side has answered the photo question yet, so step 1 asks it.
		if( me.equals("x0") && you.equals("x0") ) {
			mExchangeMode = 1;

		} else if( me.equals("x11") && you.equals("x0") ) {
			// 상대방에게 YES 보낸 상태
			mExchangeMode = 11;
		} else if( me.equals("x12") && you.equals("x0") ) {
			// 상대방에게 No 보낸 상태
			mExchangeMode = 12;

		} else if( me.equals("x0") && you.equals("x11") ) {
			// 상대방에게 YES 받은 상태
			mExchangeMode = 13;
		} else if( me.equals("x0") && you.equals("x12") ) {
			// 상대방에게 No 받은 상태
			mExchangeMode = 14;

		} else if( me.equals("x11") && you.equals("x11") ) {
			mExchangeMode = 15;
		} else if( me.equals("x11") && you.equals("x12") ) {
			// 상대방 No 거절
			mExchangeMode = 16;
		} else if( me.equals("x12") && you.equals("x11") ) {
			// 상대방에게 NO 보낸 상태
			mExchangeMode = 17;
		} else if( me.equals("x12") && you.equals("x12") ) {
			// 상대방에게 NO 보낸 상태 2
			mExchangeMode = 18;

		} else if( me.equals("x3") && !you.equals("x3") ) {
			// 상대방이 사진 안보낸 상태
			mExchangeMode = 19;
		} else if( !me.equals("x3") && you.equals("x3") ) {
			// 상대방수신 사진 있어요(보기) 상태
			mExchangeMode = 20;
		} else if( me.equals("x3") && you.equals("x3") ) {
			// 사진 교환 되었어요
			mExchangeMode = 21;

			// Both photos are sent: the wait dialog shows the exchange text.
			startProgressbar(R.string.chat_exchange_photo_send_send);
		} // 위치 교환
		else if( me.equals("x4") && you.equals("x4") ) {
			// 위치 교환 확인 상태
			mExchangeMode = 5;

		} else if( me.equals("x51") && you.equals("x4") ) {
			// 위치 교환 yes 보냄
			mExchangeMode = 51;
		} else if( me.equals("x52") && you.equals("x4") ) {
			// 위치 교환 No 보냄
			mExchangeMode = 52;

		} else if( me.equals("x4") && you.equals("x51") ) {
			// 위치 교환 YES 받음
			mExchangeMode = 53;
		} else if( me.equals("x4") && you.equals("x52") ) {
			// 위치 교환 No 받음
			mExchangeMode = 54;

		} else if( me.equals("x51") && you.equals("x51") ) {
			// 위치 전송
			mExchangeMode = 55;

			// Both members agreed to exchange locations: a one-shot fix starts, and
			// onLocationChanged sends it as x6.
			startProgressbar(R.string.chat_exchange_exchanging_location);
			loadGps();
		} else if( me.equals("x51") && you.equals("x52") ) {
			// 상대방 위치 No
			mExchangeMode = 56;
		} else if( me.equals("x52") && you.equals("x51") ) {
			// 위치 전송 No
			mExchangeMode = 57;
		} else if( me.equals("x52") && you.equals("x52") ) {
			// 위치 전송 양쪽 NO
			mExchangeMode = 58;
		}
		else if( me.equals("x6") && !you.equals("x6") ) {
			// 상대방이 교환카드 안보낸 상태
			mExchangeMode = 59;
		} else if( !me.equals("x6") && you.equals("x6") ) {
			// 상대방이 교환카드 보낸 상태
			mExchangeMode = 60;
		}
		else if( me.equals("x6") && you.equals("x6") ) {
			// Both locations are sent; the panel then closes.
			mExchangeMode = 61;
		}
		else {
			// 알 수 없는 상태는 무시
			return;
		}


		// Draws the panel for the new step.
		setExchangeMode(mExchangeMode);
	}

	private void changeExchangeMode(int mode) {
		mExchangeMode++;

		setExchangeMode(mExchangeMode);
	}

	/**
	 * Draws the exchange panel for a step: question text, which buttons are active, and camera
	 * visibility. Steps 1, 5, 13, 14 and 53 allow both answers; 12 and 17 leave only Yes active;
	 * 15 and 20 show the camera. Steps without a case, such as 9, change nothing.
	 */
	private void setExchangeMode(int mode) {
		WNUtility.log("setExchangeMode() - " + mode);

		switch( mode ) {
			// Step 1 is the opening photo question, with both answers active.
			case 1:
				mTxtQuestion.setText(R.string.chat_exchange_photo);
				enableYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;

			// 위치 교환 확인 상태
			case 5:
				mTxtQuestion.setText(R.string.chat_exchange_location);
				enableYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;

			// 교환 불가 채팅방
			case 9: {
				// Step 9 leaves the panel as it is.
				break;
			}

			// 사진 교환 xx
			case 19:
				mTxtQuestion.setText(R.string.chat_exchange_photo_send_nosend);
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 20:
				mTxtQuestion.setText(R.string.chat_exchange_photo_nosend_send);
				hideYesNo();
				mBtnCamera.setVisibility(View.VISIBLE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;

			// 사진 교환 o
			case 21: // x3 보냄, x3 받음
				mTxtQuestion.setText(R.string.chat_exchange_photo_send_send);
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;


			// 사진 yes no 상태
			case 11:
				mTxtQuestion.setText(R.string.chat_exchange_photo_yes_none);
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 12:
				mTxtQuestion.setText(R.string.chat_exchange_photo_no_none);
				// After my No, showYesNo leaves only Yes active, with No greyed and without a
				// listener.
				showYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 13:
				mTxtQuestion.setText(R.string.chat_exchange_photo_none_yes);
				enableYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 14:
				mTxtQuestion.setText(R.string.chat_exchange_photo_none_no);
				enableYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 15:
				mTxtQuestion.setText(R.string.chat_exchange_photo_yes_yes);
				hideYesNo();
				mBtnCamera.setVisibility(View.VISIBLE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 16:
				mTxtQuestion.setText(R.string.chat_exchange_photo_yes_no);
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 17:
				mTxtQuestion.setText(R.string.chat_exchange_photo_no_none);
				showYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 18:
				// Both refused photos: the panel closes.
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.GONE);
				break;


			// 위치교환 yes, no
			case 51:
				mTxtQuestion.setText(R.string.chat_exchange_location_yes_none);
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 52:
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.GONE);
				break;
			case 53:
				mTxtQuestion.setText(R.string.chat_exchange_location_none_yes);
				enableYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 54:
			case 56:
				mTxtQuestion.setText(R.string.chat_exchange_location_yes_no);
				// The location exchange will not happen; only a Close button is shown.
				locationClose();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 55:
			case 57:
			case 58:
				// Panel closed while locations are sent or after both refused.
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.GONE);
				break;

			case 59:
			case 60:
			case 61:
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.GONE);
				break;
		}
	}
	/**
	 * Both buttons active with white text, both wired to OnButtonClick.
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
	private void disableYesNo() {
		int color = getResources().getColor(R.color.disable_foreground);

		mLayExchange.setVisibility(View.VISIBLE);
		mBtnYes.setVisibility(View.VISIBLE);
		mBtnYes.setText(R.string.global_yes);
		mBtnYes.setTextColor(color);
		mBtnYes.setBackgroundResource(R.drawable.safe_disable_btn);
		mBtnYes.setOnClickListener(null);
		mBtnNo.setVisibility(View.VISIBLE);
		mBtnNo.setText(R.string.global_no);
		mBtnNo.setTextColor(color);
		mBtnNo.setBackgroundResource(R.drawable.safe_disable_btn);
		mBtnNo.setOnClickListener(null);
	}
	/**
	 * Yes stays active; No is shown in red on the disabled background with no listener.
	 */
	private void showYesNo() {
		mLayExchange.setVisibility(View.VISIBLE);
		mBtnYes.setVisibility(View.VISIBLE);
		mBtnYes.setText(R.string.global_yes);
		mBtnYes.setTextColor(Color.WHITE);
		mBtnYes.setBackgroundResource(R.drawable.safe_short_btn);
		mBtnYes.setOnClickListener(OnButtonClick);
		mBtnNo.setVisibility(View.VISIBLE);
		mBtnNo.setText(R.string.global_no);
		mBtnNo.setTextColor(Color.RED);
		mBtnNo.setBackgroundResource(R.drawable.safe_disable_btn);
		mBtnNo.setOnClickListener(null);
	}
	private void showNoYes() {
		mLayExchange.setVisibility(View.VISIBLE);
		mBtnYes.setVisibility(View.VISIBLE);
		mBtnYes.setText(R.string.global_yes);
		mBtnYes.setTextColor(Color.RED);
		mBtnYes.setBackgroundResource(R.drawable.safe_disable_btn);
		mBtnYes.setOnClickListener(null);
		mBtnNo.setVisibility(View.VISIBLE);
		mBtnNo.setText(R.string.global_no);
		mBtnNo.setTextColor(Color.WHITE);
		mBtnNo.setBackgroundResource(R.drawable.safe_short_btn);
		mBtnNo.setOnClickListener(OnButtonClick);
	}
	/**
	 * Shows only Close; Yes and No are hidden and unwired.
	 */
	private void locationClose() {
		mLayExchange.setVisibility(View.VISIBLE);
		mBtnClose.setVisibility(View.VISIBLE);
		mBtnClose.setText(R.string.global_close);
		mBtnClose.setTextColor(Color.WHITE);
		mBtnClose.setBackgroundResource(R.drawable.safe_short_btn);
		mBtnClose.setOnClickListener(OnButtonClick);
		mBtnYes.setVisibility(View.GONE);
		mBtnYes.setText(R.string.global_yes);
		mBtnYes.setTextColor(Color.WHITE);
		mBtnYes.setBackgroundResource(R.drawable.safe_short_btn);
		mBtnYes.setOnClickListener(null);
		mBtnNo.setVisibility(View.GONE);
		mBtnNo.setText(R.string.global_no);
		mBtnNo.setTextColor(Color.RED);
		mBtnNo.setBackgroundResource(R.drawable.safe_disable_btn);
		mBtnNo.setOnClickListener(null);
	}
	/**
	 * Hides both buttons but leaves them wired. It makes the panel visible, so callers hide the
	 * panel afterwards when needed.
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
	 * Loads this room's local chat-table row and applies host, title, count, room kind and
	 * background; an empty map means no row, and callers fall back to intent data.
	 */
	private HashMap<String, String> getChatInfo(String cid) {
		HashMap<String, String> map = WNUtility.getChatInfo(mContext, cid);
		if( map.size() > 0 ) {
			mHID= map.get("id");
			mChatTitle = map.get("title");
			mTxtTitle.setText(mChatTitle);

			// cnt must be a decimal string.
			mChatCnt = Integer.parseInt(map.get("cnt"));

			// "1" in b_hotline means a hotline room; any other value means a safe room.
			if( map.get("b_hotline").equals("1") ) {
				mIsHotline = true;
			} else {
				mIsHotline = false;
			}

			if( mIsHotline ) {
				mChatMode = CHAT_HOTLINE;
			} else {
				mChatMode = CHAT_SAFE;
			}

			// Chat Mode에 따른 설정
			if( mChatMode == CHAT_SAFE ) {
				// SafeDate에 따른 교환 설정
				mIsExchangable = true;
			} else {		// hotline
				mIsExchangable = false;
			}
			// Non-exchange rooms pass step 9, which changes no view.
			if( !mIsExchangable ) {
				setExchangeMode(9);
			}

			// 채팅방 사진 다시 설정
			mChatBGPath = map.get("bg_img");
			// The stored background, which may be null, is applied at once.
			setChatBG(mChatBGPath);
		}

		return map;
	}

	////////////////////////////////////////////////////////////////////////////////
	// 위치 채팅 관련
	////////////////////////////////////////////////////////////////////////////////



	public boolean loadGps() {
		WNUtility.log("loadGps()");
		boolean ret = true;
		mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);	// 고도(높이) 사용X
		criteria.setBearingRequired(false);		// 방위 사용X
		criteria.setSpeedRequired(false);		// 속도 사용X
		criteria.setCostAllowed(true);			// 위치정보 사용료 허가

		// true limits the choice to enabled providers.
		String provider = mLocManager.getBestProvider(criteria, true);
		if( provider == null ) {
			// 설정된 위치로 수신 만족되는 경우에도 최적 위치 리턴 안될 수 있음
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);		// 위치정보 : NETWORK
			// Asks again with the same criteria before giving up.
			provider = mLocManager.getBestProvider(criteria, true);
		}


		// No usable provider: the exchange cannot get a location.
		if( provider == null ) {
			String msg = getString(R.string.err_invalid_location);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			ret = false;

			if( mLocManager != null ) {
				mLocManager.removeUpdates(this);
				mLocManager = null;
			}

			stopProgressbar();
		} else {
			if( mLocManager.getLastKnownLocation(provider) == null ) {
				mLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			// Updates arrive at most every 1000 ms and after 5 m of movement; the first one is
			// handled and the updates are removed.
			mLocManager.requestLocationUpdates(provider, 1000L, 5, this);
		}

		return ret;
	}
	/**
	 * First fix for the exchange. The map listener is fed, updates are removed so that only one
	 * fix is used, and the fix is reverse-geocoded and sent as the location stamp for the current
	 * step.
	 */
	@Override
	public void onLocationChanged(Location location) {
		//  Called when the location has changed.
		if( mLocListener != null ) {
			// Feeds the map layer through the LocationSource contract.
			mLocListener.onLocationChanged(location);
			new LatLng(location.getLatitude(), location.getLongitude());
		}

		double latit = location.getLatitude();
		double longit = location.getLongitude();
		WNUtility.log("Latit : " + latit + ", Longit : " + longit);

		// Removed at the first fix, so a location is sent only once.
		if( mLocManager != null ) {
			mLocManager.removeUpdates(this);
			mLocManager = null;
		}

		// Addresses come in US English; only the first result is used.
		Geocoder geo = new Geocoder(this, Locale.US);
		try{
			List<Address> address = geo.getFromLocation(latit, longit, 1);
			if( address.size() > 0 ) {
				String sAddr = address.get(0).getAddressLine(0).toString();
				ArrayList<String> aLoc = new ArrayList<String>();
				aLoc.add(sAddr);
				aLoc.add(latit + "");
				aLoc.add(longit + "");

				startProgressbar();
				// aLoc is [address, latit, longit] as sendExchangeAction reads it; for step 55,
				// that sends x6.
				sendExchangeAction(mExchangeMode, false, null, aLoc);

			} else {
				// error
				WNUtility.log("주소 변환 에러");
				// No address found: a toast, and nothing is sent.
				String msg = getString(R.string.err_invalid_location);
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		} catch(IOException e)	{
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
	 * LocationSource hands over the map's listener here; deactivate drops it.
	 */
	@Override
	public void activate(	LocationSource.OnLocationChangedListener listener ) {
		mLocListener = listener;
	}
	@Override
	public void deactivate() {
		mLocListener = null;
	}


	/**
	 * 메시지 하나에 대한 정보
	 */

	class Article {
		/**
		 * Type is a message type code or a stamp code and decides the layout.
		 */
		String Type;
		/**
		 * Server message id as a decimal string, or null for my text row until the send reply sets
		 * it.
		 */
		String MID;
		String ID;
		String Nick;
		/**
		 * Profile thumbnail path, or the word "null" for the default icon.
		 */
		String Img;

		String Msg;
		/**
		 * Full-size image URLs, index-aligned with Thumb; the adapter has at most five slots.
		 */
		ArrayList<String> Photo;
		ArrayList<String> Thumb;
		/**
		 * Empty, or [address, latit, longit] as decimal strings.
		 */
		ArrayList<String> Location;

		String Time;
		/**
		 * false marks a failed send; the row then shows the red not-sent image.
		 */
		boolean isSent;

		/**
		 * Keeps the passed lists themselves rather than copies.
		 */
		Article(String sType, String sMID, String sID, String sNick, String sImg, String sMsg, ArrayList aPhoto, ArrayList aThumb, ArrayList aLocation, String sTime, boolean bSent) {
			Type = sType;
			MID = sMID;
			ID = sID;
			Nick = sNick;
			Img = sImg;
			Msg = sMsg;
			Photo = aPhoto;
			Thumb = aThumb;
			Location = aLocation;
			Time = sTime;
			isSent = bSent;
		}
	}

/*
 * This excerpt covers the chat list adapter of ChatRoom. It builds the row views
 * for chat messages, photos, locations and notices, binds each row's data, and
 * sets the visibility of each row's parts.
 *
 * Members used here but declared in other parts of the class:
 *
 * class Article
 *   String Type;
 *   String ID;
 *   String Msg;
 *   String Time;
 *   String Img;
 *   String Nick;
 *   boolean isSent;
 *   ArrayList<String> Thumb;
 *   ArrayList<String> Location;
 *   ArrayList<String> Photo;
 *
 * static class ViewHolder
 *   ArrayList<ImageView> listPhoto;
 *   ArrayList<ImageView> listMyPhoto;
 *   RelativeLayout layMyMsg;
 *   TextView txtMyMsg;
 *   RelativeLayout layMsg;
 *   TextView txtMsg;
 *   LinearLayout layPhoto;
 *   ImageView imgPhoto1;
 *   ImageView imgPhoto2;
 *   ImageView imgPhoto3;
 *   ImageView imgPhoto4;
 *   ImageView imgPhoto5;
 *   LinearLayout layLocation;
 *   TextView txtLocation;
 *   LinearLayout layMyPhoto;
 *   ImageView imgMyPhoto1;
 *   ImageView imgMyPhoto2;
 *   ImageView imgMyPhoto3;
 *   ImageView imgMyPhoto4;
 *   ImageView imgMyPhoto5;
 *   LinearLayout layMyLocation;
 *   TextView txtMyLocation;
 *   ImageView imgIcon;
 *   TextView txtNick;
 *   TextView txtNoti;
 *   TextView txtTime;
 *   TextView txtMyTime;
 *   ImageView imgNotSent;
 */
	class ArticleAdapter extends BaseAdapter {
		/**
		 * One inflated row layout holds the my-side and other-side message, photo and location
		 * parts plus a notice line; getView shows only the parts matching the row's type and
		 * sender.
		 */
		Context mainContext;
		LayoutInflater Inflater;
		/**
		 * The same list as mArticle, so changes to either show here.
		 */
		ArrayList<Article> arSrc;
		int layout;

		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public String getID( int position ) {
			return arSrc.get(position).ID;
		}

		public String getType( int position ) {
			return arSrc.get(position).Type;
		}

		public String getMId( int position ) {
			return arSrc.get(position).MID;
		}
		public void setMId( int position, String mid ) {
			arSrc.get(position).MID = mid;
		}
		public ArrayList<String> getPhotoUrl( int position ) {
			return arSrc.get(position).Photo;
		}
		public ArrayList<String> getThumbUrl( int position ) {
			return arSrc.get(position).Thumb;
		}
		public ArrayList<String> getLocation( int position ) {
			return arSrc.get(position).Location;
		}

		public String getMsg( int position ) {
			return arSrc.get(position).Msg;
		}

		@Override
		public int getCount() {
			return arSrc.size();
		}

		/**
		 * The item is the message id string; the item id is just the position.
		 */
		@Override
		public String getItem(int position) {
			return arSrc.get(position).MID;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		public String getNick( int position ) {
			return arSrc.get(position).Nick;
		}

		public String getProfile( int position ) {
			return arSrc.get(position).Img;
		}

		public String getTime( int position ) {
			return arSrc.get(position).Time;
		}

		/**
		 * Callers must call notifyDataSetChanged for the change to show.
		 */
		public void setSentFlag( int position, boolean bSent ) {
			arSrc.get(position).isSent = bSent;
		}
		
		/**
		 * Builds or reuses a row view, sets every visibility from the row's type and sender, then
		 * fills text, times, photos and icons. Tags carry the position, or the photo URL for photo
		 * slots, for the click handlers.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A time that contains today's date loses the "today " prefix, so today's rows show
			// only the clock part.
			String today = WNUtility.getTodayWithLocalFormat(mContext);
			String sType = arSrc.get(position).Type; 
			String sId = arSrc.get(position).ID;
			
			// Views are looked up and listeners attached once per new view; reused views get them
			// from the stored holder.
			if(convertView == null) {
				
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				
				holder.listPhoto = new ArrayList<ImageView>();
				holder.listMyPhoto = new ArrayList<ImageView>();
				
				// 메시지
				holder.layMyMsg = (RelativeLayout)convertView.findViewById(R.id.mymsg_layout);
				holder.txtMyMsg = (TextView)convertView.findViewById(R.id.txtMyMsg);
				holder.txtMyMsg.setOnLongClickListener(onMessageLongClick);
				
				holder.layMsg = (RelativeLayout)convertView.findViewById(R.id.msg_layout);
				holder.txtMsg = (TextView)convertView.findViewById(R.id.txtMsg);
				holder.txtMsg.setOnLongClickListener(onMessageLongClick);
				
				// 사진
				holder.layPhoto = (LinearLayout)convertView.findViewById(R.id.photo_layout);
				
				holder.imgPhoto1 = (ImageView)convertView.findViewById(R.id.imgPhoto1);
				holder.imgPhoto1.setOnClickListener(onImageClick);
				holder.listPhoto.add(holder.imgPhoto1);
				
				holder.imgPhoto2 = (ImageView)convertView.findViewById(R.id.imgPhoto2);
				holder.imgPhoto2.setOnClickListener(onImageClick);
				holder.listPhoto.add(holder.imgPhoto2);
				
				holder.imgPhoto3 = (ImageView)convertView.findViewById(R.id.imgPhoto3);
				holder.imgPhoto3.setOnClickListener(onImageClick);
				holder.listPhoto.add(holder.imgPhoto3);
				
				holder.imgPhoto4 = (ImageView)convertView.findViewById(R.id.imgPhoto4);
				holder.imgPhoto4.setOnClickListener(onImageClick);
				holder.listPhoto.add(holder.imgPhoto4);
				
				holder.imgPhoto5 = (ImageView)convertView.findViewById(R.id.imgPhoto5);
				holder.imgPhoto5.setOnClickListener(onImageClick);
				holder.listPhoto.add(holder.imgPhoto5);
				
				// 위치 
				holder.layLocation = (LinearLayout)convertView.findViewById(R.id.loc_layout);
				holder.txtLocation = (TextView)convertView.findViewById(R.id.txtLocation);
				// The location text opens the Map in view mode at the row's address and
				// coordinates, found through its position tag.
				holder.txtLocation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(v.getId() == R.id.txtLocation) {
							Integer nPos = (Integer) v.getTag();
							String address = arSrc.get(nPos).Location.get(0);
							Double latit = Double.parseDouble(arSrc.get(nPos).Location.get(1));
							Double longit = Double.parseDouble(arSrc.get(nPos).Location.get(2));
							
							Intent i = new Intent(mContext, Map.class);
							i.putExtra("mode", "view");
							i.putExtra("address", address);
							i.putExtra("latitude", latit);
							i.putExtra("longitude", longit);
							startActivity(i);
						}
					}
				});
				
				holder.layMyPhoto = (LinearLayout)convertView.findViewById(R.id.myphoto_layout);
				
				holder.imgMyPhoto1 = (ImageView)convertView.findViewById(R.id.imgMyPhoto1);
				holder.imgMyPhoto1.setOnClickListener(onImageClick);
				holder.listMyPhoto.add(holder.imgMyPhoto1);
				
				holder.imgMyPhoto2 = (ImageView)convertView.findViewById(R.id.imgMyPhoto2);
				holder.imgMyPhoto2.setOnClickListener(onImageClick);
				holder.listMyPhoto.add(holder.imgMyPhoto2);
				
				holder.imgMyPhoto3 = (ImageView)convertView.findViewById(R.id.imgMyPhoto3);
				holder.imgMyPhoto3.setOnClickListener(onImageClick);
				holder.listMyPhoto.add(holder.imgMyPhoto3);
				
				holder.imgMyPhoto4 = (ImageView)convertView.findViewById(R.id.imgMyPhoto4);
				holder.imgMyPhoto4.setOnClickListener(onImageClick);
				holder.listMyPhoto.add(holder.imgMyPhoto4);
				
				holder.imgMyPhoto5 = (ImageView)convertView.findViewById(R.id.imgMyPhoto5);
				holder.imgMyPhoto5.setOnClickListener(onImageClick);
				holder.listMyPhoto.add(holder.imgMyPhoto5);
				
				holder.layMyLocation = (LinearLayout)convertView.findViewById(R.id.myloc_layout);
				holder.txtMyLocation = (TextView)convertView.findViewById(R.id.txtMyLocation);
				holder.txtMyLocation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(v.getId() == R.id.txtMyLocation) {
							Integer nPos = (Integer) v.getTag();
							String address = arSrc.get(nPos).Location.get(0);
							Double latit = Double.parseDouble(arSrc.get(nPos).Location.get(1));
							Double longit = Double.parseDouble(arSrc.get(nPos).Location.get(2));
							
							Intent i = new Intent(mContext, Map.class);
							i.putExtra("mode", "view");
							i.putExtra("address", address);
							i.putExtra("latitude", latit);
							i.putExtra("longitude", longit);
							startActivity(i);
						}
					}
				});
				
				// 기타 정보
				holder.imgIcon = (ImageView)convertView.findViewById(R.id.imgIcon);
				holder.imgIcon.setOnClickListener(onImageClick);
				holder.txtNick = (TextView)convertView.findViewById(R.id.txtNick);
				holder.txtNoti = (TextView)convertView.findViewById(R.id.txtNoti);
				holder.txtTime = (TextView)convertView.findViewById(R.id.txtTime);
				holder.txtMyTime = (TextView)convertView.findViewById(R.id.txtMyTime);
				
				holder.imgNotSent = (ImageView)convertView.findViewById(R.id.imgNotSent);
				holder.imgNotSent.setOnClickListener(onImageClick);
				
				// The holder rides on the view's tag for reuse.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Tags are set on every bind, because a reused view may now show another position.
			holder.txtMsg.setTag(position);
			holder.txtMyMsg.setTag(position);
			
			holder.txtLocation.setTag(position);
			holder.txtMyLocation.setTag(position);
			
			holder.imgIcon.setTag(position);
			holder.imgNotSent.setTag(position);
			
			// Every part is set to VISIBLE or GONE in each branch, because a reused view keeps the
			// last row's settings.
			if(sType.equals("0")) {
				
				if(sId.equals(mID)) {
					
					holder.layMyMsg.setVisibility(View.VISIBLE);
					holder.txtMyMsg.setVisibility(View.VISIBLE);
					
					holder.layMyPhoto.setVisibility(View.GONE);
					holder.imgMyPhoto1.setVisibility(View.GONE);
					holder.imgMyPhoto2.setVisibility(View.GONE);
					holder.imgMyPhoto3.setVisibility(View.GONE);
					holder.imgMyPhoto4.setVisibility(View.GONE);
					holder.imgMyPhoto5.setVisibility(View.GONE);
					
					holder.layMsg.setVisibility(View.GONE);
					holder.txtMsg.setVisibility(View.GONE);
					
					holder.layPhoto.setVisibility(View.GONE);
					holder.imgPhoto1.setVisibility(View.GONE);
					holder.imgPhoto2.setVisibility(View.GONE);
					holder.imgPhoto3.setVisibility(View.GONE);
					holder.imgPhoto4.setVisibility(View.GONE);
					holder.imgPhoto5.setVisibility(View.GONE);
					
					holder.layLocation.setVisibility(View.GONE);
					holder.txtLocation.setVisibility(View.GONE);
					
					holder.layMyLocation.setVisibility(View.GONE);
					holder.txtMyLocation.setVisibility(View.GONE);
					
					holder.txtNoti.setVisibility(View.GONE);
					
					holder.imgNotSent.setVisibility(View.GONE);
					
				} else {
					
					holder.layMyMsg.setVisibility(View.GONE);
					holder.txtMyMsg.setVisibility(View.GONE);
					
					holder.imgMyPhoto1.setVisibility(View.GONE);
					holder.imgMyPhoto2.setVisibility(View.GONE);
					holder.imgMyPhoto3.setVisibility(View.GONE);
					holder.imgMyPhoto4.setVisibility(View.GONE);
					holder.imgMyPhoto5.setVisibility(View.GONE);
					
					holder.layMsg.setVisibility(View.VISIBLE);
					holder.txtMsg.setVisibility(View.VISIBLE);
					
					holder.layPhoto.setVisibility(View.GONE);
					holder.imgPhoto1.setVisibility(View.GONE);
					holder.imgPhoto2.setVisibility(View.GONE);
					holder.imgPhoto3.setVisibility(View.GONE);
					holder.imgPhoto4.setVisibility(View.GONE);
					holder.imgPhoto5.setVisibility(View.GONE);
					
					holder.layLocation.setVisibility(View.GONE);
					holder.txtLocation.setVisibility(View.GONE);
					
					holder.layMyLocation.setVisibility(View.GONE);
					holder.txtMyLocation.setVisibility(View.GONE);
					
					holder.txtNoti.setVisibility(View.GONE);
					
					holder.imgNotSent.setVisibility(View.GONE);
					
				}
				
			} else if(sType.equals("1") || sType.equals("x4")) { // Photo
				
				// All photo slots start hidden; the fill loop below shows one per thumbnail.
				if(sType.equals("1") || sType.equals("x4")) {
					
					if(sId.equals(mID)) {
						
						holder.layMyMsg.setVisibility(View.VISIBLE);
						holder.txtMyMsg.setVisibility(View.GONE);
						
						holder.layMyPhoto.setVisibility(View.VISIBLE);
						holder.imgMyPhoto1.setVisibility(View.GONE);
						holder.imgMyPhoto2.setVisibility(View.GONE);
						holder.imgMyPhoto3.setVisibility(View.GONE);
						holder.imgMyPhoto4.setVisibility(View.GONE);
						holder.imgMyPhoto5.setVisibility(View.GONE);
						
						holder.layMsg.setVisibility(View.GONE);
						holder.txtMsg.setVisibility(View.GONE);
						
						holder.layPhoto.setVisibility(View.GONE);
						holder.imgPhoto1.setVisibility(View.GONE);
						holder.imgPhoto2.setVisibility(View.GONE);
						holder.imgPhoto3.setVisibility(View.GONE);
						holder.imgPhoto4.setVisibility(View.GONE);
						holder.imgPhoto5.setVisibility(View.GONE);
						
						holder.layLocation.setVisibility(View.GONE);
						holder.txtLocation.setVisibility(View.GONE);
						
						holder.layMyLocation.setVisibility(View.GONE);
						holder.txtMyLocation.setVisibility(View.GONE);
						
						holder.txtNoti.setVisibility(View.GONE);
						
						holder.imgNotSent.setVisibility(View.GONE);
						
					} else {
						
						holder.layMyMsg.setVisibility(View.GONE);
						holder.txtMyMsg.setVisibility(View.GONE);
						
						holder.layMyPhoto.setVisibility(View.GONE);
						holder.imgMyPhoto1.setVisibility(View.GONE);
						holder.imgMyPhoto2.setVisibility(View.GONE);
						holder.imgMyPhoto3.setVisibility(View.GONE);
						holder.imgMyPhoto4.setVisibility(View.GONE);
						holder.imgMyPhoto5.setVisibility(View.GONE);
						
						holder.layMsg.setVisibility(View.VISIBLE);
						holder.txtMsg.setVisibility(View.GONE);
						
						holder.layPhoto.setVisibility(View.VISIBLE);
						holder.imgPhoto1.setVisibility(View.GONE);
						holder.imgPhoto2.setVisibility(View.GONE);
						holder.imgPhoto3.setVisibility(View.GONE);
						holder.imgPhoto4.setVisibility(View.GONE);
						holder.imgPhoto5.setVisibility(View.GONE);
						
						holder.layLocation.setVisibility(View.GONE);
						holder.txtLocation.setVisibility(View.GONE);
						
						holder.layMyLocation.setVisibility(View.GONE);
						holder.txtMyLocation.setVisibility(View.GONE);
						
						holder.txtNoti.setVisibility(View.GONE);
						
						holder.imgNotSent.setVisibility(View.GONE);
						
					}
					
				}
			} else if(sType.equals("2") || sType.equals("x7")) { // Location
				
				// Location rows ("2" or x7) show the address text on the sender's side.
				if(sType.equals("2") || sType.equals("x7")) {
					if(sId.equals(mID)) {
						holder.layMyMsg.setVisibility(View.VISIBLE);
						holder.txtMyMsg.setVisibility(View.GONE);
						
						holder.layMyPhoto.setVisibility(View.GONE);
						holder.imgMyPhoto1.setVisibility(View.GONE);
						holder.imgMyPhoto2.setVisibility(View.GONE);
						holder.imgMyPhoto3.setVisibility(View.GONE);
						holder.imgMyPhoto4.setVisibility(View.GONE);
						holder.imgMyPhoto5.setVisibility(View.GONE);
						
						holder.layMsg.setVisibility(View.GONE);
						holder.txtMsg.setVisibility(View.GONE);
						
						holder.layPhoto.setVisibility(View.GONE);
						holder.imgPhoto1.setVisibility(View.GONE);
						holder.imgPhoto2.setVisibility(View.GONE);
						holder.imgPhoto3.setVisibility(View.GONE);
						holder.imgPhoto4.setVisibility(View.GONE);
						holder.imgPhoto5.setVisibility(View.GONE);
						
						holder.layLocation.setVisibility(View.GONE);
						holder.txtLocation.setVisibility(View.GONE);
						
						holder.layMyLocation.setVisibility(View.VISIBLE);
						holder.txtMyLocation.setVisibility(View.VISIBLE);
						
						holder.txtNoti.setVisibility(View.GONE);
						
						holder.imgNotSent.setVisibility(View.GONE);
						
					} else {
						holder.layMyMsg.setVisibility(View.GONE);
						holder.txtMyMsg.setVisibility(View.GONE);
						
						holder.layMyPhoto.setVisibility(View.GONE);
						holder.imgMyPhoto1.setVisibility(View.GONE);
						holder.imgMyPhoto2.setVisibility(View.GONE);
						holder.imgMyPhoto3.setVisibility(View.GONE);
						holder.imgMyPhoto4.setVisibility(View.GONE);
						holder.imgMyPhoto5.setVisibility(View.GONE);
						
						holder.layMsg.setVisibility(View.VISIBLE);
						holder.txtMsg.setVisibility(View.GONE);
						
						holder.layPhoto.setVisibility(View.GONE);
						holder.imgPhoto1.setVisibility(View.GONE);
						holder.imgPhoto2.setVisibility(View.GONE);
						holder.imgPhoto3.setVisibility(View.GONE);
						holder.imgPhoto4.setVisibility(View.GONE);
						holder.imgPhoto5.setVisibility(View.GONE);
						
						holder.layLocation.setVisibility(View.VISIBLE);
						holder.txtLocation.setVisibility(View.VISIBLE);
						
						holder.layMyLocation.setVisibility(View.GONE);
						holder.txtMyLocation.setVisibility(View.GONE);
						
						holder.txtNoti.setVisibility(View.GONE);
						
						holder.imgNotSent.setVisibility(View.GONE);
						
					}
				}
			} else {
				
				// Other types (join, leave, other stamps) hide both message layouts and the
				// notice; the notice is shown again below for 5 and 6.
				holder.layMsg.setVisibility(View.GONE);
				holder.layMyMsg.setVisibility(View.GONE);
				holder.txtNoti.setVisibility(View.GONE);
				
			}
			
			// The second pass fills the parts made visible above.
			if(sType.equals("0")) {
				
				String sMsg = arSrc.get(position).Msg;
				String sTime = arSrc.get(position).Time;
				
				// For example, with today's date as the prefix, "<today> 14:05" becomes "14:05".
				if(sTime.contains(today)) {
					sTime = sTime.replace(today + " ", "");
				}
				
				if(sId.equals(mID)) {
					holder.txtMyMsg.setText(sMsg);
					holder.txtMyTime.setText(sTime);
					// A failed send shows the red image, which opens the resend menu.
					if(arSrc.get(position).isSent) {
						holder.imgNotSent.setVisibility(View.GONE);
					} else {
						holder.imgNotSent.setVisibility(View.VISIBLE);
						holder.imgNotSent.setOnClickListener(onImageClick);
					}
				} else {
					holder.txtMsg.setText(sMsg);
					holder.txtTime.setText(sTime);
					
					String sImg = arSrc.get(position).Img;
					// "null" gives the default icon; any other value is downloaded into the icon.
					if(sImg.equals("null")) {
						holder.imgIcon.setImageResource(R.drawable.img_profile_indi);
					}
					else mImgDownloader.download(sImg,holder.imgIcon);
					
					String sNick = arSrc.get(position).Nick;
					holder.txtNick.setText(sNick);
				}
				
				
			} else if(sType.equals("1") || sType.equals("x4")) { // Photo
				
				// Thumbnails are shown; the full-size URLs go into the tags.
				ArrayList<String> aPhoto = arSrc.get(position).Thumb;
				String sTime = arSrc.get(position).Time;
				
				if(sTime.contains(today)) {
					sTime = sTime.replace(today + " ", "");
				}
				
				if(sId.equals(mID)) {
					
					// One slot per thumbnail, in order.
					for(int idx=0 ; idx<aPhoto.size() ; idx++) {
						holder.listMyPhoto.get(idx).setVisibility(View.VISIBLE);
						// Clears any placeholder background before the download.
						holder.listMyPhoto.get(idx).setBackgroundDrawable(null);
						// onImageClick opens this URL in the viewer.
						holder.listMyPhoto.get(idx).setTag(arSrc.get(position).Photo.get(idx));
						mImgDownloader.download(aPhoto.get(idx),holder.listMyPhoto.get(idx));
					} 
					
					holder.txtMyTime.setText(sTime);
					if(arSrc.get(position).isSent) {
						holder.imgNotSent.setVisibility(View.GONE);
					} else {
						holder.imgNotSent.setVisibility(View.VISIBLE);
					}
				} else {
					for(int idx=0 ; idx<aPhoto.size() ; idx++) {
						
						holder.listPhoto.get(idx).setVisibility(View.VISIBLE);
						holder.listPhoto.get(idx).setBackgroundDrawable(null);
						holder.listPhoto.get(idx).setTag(arSrc.get(position).Photo.get(idx));
						mImgDownloader.download(aPhoto.get(idx),holder.listPhoto.get(idx));
					} 
					
					holder.txtTime.setText(sTime);
					String sImg = arSrc.get(position).Img;
					if(sImg.equals("null")) {
						holder.imgIcon.setImageResource(R.drawable.img_profile_indi);
					}
					else mImgDownloader.download(sImg,holder.imgIcon);
					
					String sNick = arSrc.get(position).Nick;
					holder.txtNick.setText(sNick);
				}
			} else if(sType.equals("2") || sType.equals("x7")) { // Location
				
				ArrayList<String> aLoc = arSrc.get(position).Location;
				String sTime = arSrc.get(position).Time;
				
				if(sTime.contains(today)) {
					sTime = sTime.replace(today + " ", "");
				}
				
				if(sId.equals(mID)) {
					// The address (index 0) is shown when present.
					if(aLoc.size() > 0)
						holder.txtMyLocation.setText(aLoc.get(0));
					
					holder.txtMyTime.setText(sTime);
					if(arSrc.get(position).isSent) {
						holder.imgNotSent.setVisibility(View.GONE);
					} else {
						holder.imgNotSent.setVisibility(View.VISIBLE);
					}
				} else {
					if(aLoc.size() > 0)
						holder.txtLocation.setText(aLoc.get(0));
					
					holder.txtTime.setText(sTime);
					String sImg = arSrc.get(position).Img;
					if(sImg.equals("null")) {
						holder.imgIcon.setImageResource(R.drawable.img_profile_indi);
					}
					else mImgDownloader.download(sImg,holder.imgIcon);
					
					String sNick = arSrc.get(position).Nick;
					holder.txtNick.setText(sNick);
				}
				
			} else if(sType.equals("5")) { // Enter
				String cName = arSrc.get(position).Nick;
				
				// Names are cut to 10 characters, so the notice fits.
				if(cName.length() > 10) cName = cName.substring(0,10);
				
				// Fills the join notice with the name; 6 uses the leave notice.
				holder.txtNoti.setText(String.format(getString(R.string.chat_noti_enter), cName));
				holder.txtNoti.setVisibility(View.VISIBLE);
				
			} else if(sType.equals("6")) { // Quit
				String cName = arSrc.get(position).Nick;
				
				if(cName.length() > 10) cName = cName.substring(0,10);
				
				holder.txtNoti.setText(String.format(getString(R.string.chat_noti_quit), cName));
				holder.txtNoti.setVisibility(View.VISIBLE);
				
			}
			
			
			return convertView;
		}
	}

    /**
     * Sends one text message over a TCP socket off the UI thread. It builds a JSON of URL-encoded
     * id, key, chat id and text, writes it length-prefixed through WNUtility.encryptAES or as a
     * plain text line, reads one JSON reply, and updates the row and DB.
     */
    class SocketThread extends Thread {
    	/**
    	 * These shadow the activity's fields, so the result stays per thread.
    	 */
    	private boolean mRet = false;
    	private String mErrMsg = null;
    	private String mMessage;
    	/**
    	 * A new thread starts with no socket, so each message opens and closes its own connection.
    	 */
    	private Socket mSocket = null;
    	private int mListIdx;
    	
    	public SocketThread(String msg, int idx) {
    		mMessage = msg;
    		mListIdx = idx;
    	}
    	
    	public void run() {
        	// The values are URL-encoded before JSON encoding; a failure drops the payload.
        	JSONObject jsonObj = new JSONObject();
        	try {
				jsonObj.put("id", URLEncoder.encode(mID, "UTF-8"));
				jsonObj.put("access_key", URLEncoder.encode(mAccessKey, "UTF-8"));
				jsonObj.put("chat_id", URLEncoder.encode(mCID, "UTF-8"));
				jsonObj.put("msg", URLEncoder.encode(mMessage, "UTF-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
				jsonObj = null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				jsonObj = null;
			}

        	String sendMessage = "";
			byte[] sendMessageEnc = null;
			if(jsonObj != null) {
				sendMessage = jsonObj.toString();
				// USE_SOCKET_ENCRYPT selects both the framing and the server port used below.
				if(USE_SOCKET_ENCRYPT) {
					// AES encryption  
					try {
						// An exception here is only logged and leaves the payload null.
						sendMessageEnc = WNUtility.encryptAES(sendMessage);
					}catch(Exception e) {
						WNUtility.log(e.toString());
					}
				}else
					sendMessageEnc = sendMessage.getBytes();
			}

			BufferedWriter bw = null;
        	InputStream in = null;
			BufferedOutputStream bos = null;
        	try {
        		// If current socket is not used
        		if(mSocket == null) {
        			// Connects to the server port for the chosen framing.
        			if(USE_SOCKET_ENCRYPT)
        				mSocket = new Socket("chatserver.example", 33662);
        			else
        				mSocket = new Socket("chatserver.example", 33661);
        		}
        		
        		// If current socket is closed, connect it again
        		if(mSocket.isClosed()) {
        			InetSocketAddress isa;
        			if(USE_SOCKET_ENCRYPT)
        				isa = new InetSocketAddress("chatserver.example",
	        									        33662);
        			else
						isa = new InetSocketAddress("chatserver.example",
														  33661);
					mSocket.setSoTimeout(10000);
					mSocket.connect(isa,5000);
        		}

        		// create buffered writer
        		if(USE_SOCKET_ENCRYPT) {
    				// Encrypted payloads go out as raw bytes; plain ones go as one line of text.
    				bos = new BufferedOutputStream(mSocket.getOutputStream());
    			}
    			else {
    				bw = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream()));
    			}
        		// Send the message (prefixed with a two-byte length when encrypted)
        		if(USE_SOCKET_ENCRYPT) {
        			// Two-byte big-endian length prefix; for example, a 300-byte payload is sent
        			// as 0x01, 0x2C before the bytes.
        			byte[] length = new byte[2];
    				length[0] = (byte) ((sendMessageEnc.length & 0xff00)>>8);
    				length[1] = (byte) ((sendMessageEnc.length & 0xff));
    				bos.write(length);
    				bos.write(sendMessageEnc);
    				bos.flush();
    			}
    			else {
    				bw.write(sendMessage);
    				bw.newLine();
    				bw.flush();
    			}
        		
        		in = mSocket.getInputStream();

        		// The reply is read with one read of up to 500 bytes.
        		byte[] result = new byte[500];
				in.read(result);
				// Decoded as the platform default charset and parsed as JSON; a parse error leaves
				// mRet false.
				String recvMsg = new String(result);
				try {
					JSONObject jsonRet = new JSONObject(recvMsg);
					if(jsonRet.getInt("code") == 0) {
						// The server id becomes the row's id; mLatestMID is raised when it exceeds
						// the newest id from others.
						mSentMsgID = jsonRet.getString("msg_id");
						int iCurID = Integer.valueOf(mSentMsgID);
						if(iCurID > Integer.valueOf(getLatestMsgID()))
							mLatestMID = iCurID+"";
						// The server returns my display name, used for the DB row.
						mSentNick = jsonRet.getString("nick");
						// Update the latest msg info
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("update_last_msg", true);
						editor.commit();
						mRet = true;
					}
					else
						mErrMsg = URLDecoder.decode(jsonRet.getString("msg"), "UTF-8");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				runOnUiThread(new Runnable() {
		    		public void run() {
		    		}
		    	});
			} catch(SocketException se) {
				// A socket error closes and drops the socket.
				if(mSocket != null) {
					try {
						mSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mSocket = null;
				}
				WNUtility.log(se.toString());
			} catch (IOException ioe) {
				WNUtility.log(ioe.toString());
			} catch (Exception e) {
				WNUtility.log(e.toString());
			} finally {
				// Streams and socket close whatever happened, so no connection stays open between
				// messages.
				try {
					if(USE_SOCKET_ENCRYPT) {
    					if(bos != null)
    						bos.close();
					}
    				else {
    					if(bw != null)
    						bw.close();
					}
        			if(in != null)
        				in.close();
        			if(mSocket != null)
        				mSocket.close();
        			mSocket = null;
				}catch (IOException e) {
				}
			}
			
			// Failure marks the row not sent and redraws it on the UI thread, so the red image
			// allows a resend.
			if(!mRet) {
				mAdapter.setSentFlag(mListIdx, false);
				View view = mAdapter.getView(mListIdx, null, mListArticle);
				ImageView imgNotSent = (ImageView)view.findViewById(R.id.imgNotSent);
				imgNotSent.setVisibility(View.VISIBLE);
				runOnUiThread(new Runnable() {
		    		public void run() {
		    			mAdapter.notifyDataSetChanged();
		    		}
		    	});
				if(mErrMsg == null)
					mErrMsg = getString(R.string.global_occur_error);
				WNUtility.log(mErrMsg);
				return;
			}

			// Success gives the row its server id.
			mAdapter.setMId(mListIdx, mSentMsgID);
			runOnUiThread(new Runnable() {
	    		public void run() {
	    		}
	    	});
			// Without a name in the reply, the row's own name, "" for a local row, is stored.
			if(mSentNick == null || mSentNick.equals("null"))
				mSentNick = mAdapter.getNick(mListIdx);
			// Insert sent message to db
			if(!WNUtility.insertChatMsg(mContext,	// Used to get db in DBHelper
											 mAdapter.getType(mListIdx),		// type
											 mSentMsgID,	// mid
				        					 mID,			// send user id
											 mSentNick,		// nick
											 mAdapter.getProfile(mListIdx), // profile
				        					 mMessage,		// message
											 mAdapter.getPhotoUrl(mListIdx),	// photo url
											 mAdapter.getThumbUrl(mListIdx),	// thumb url
											 mAdapter.getLocation(mListIdx),	// location
											 mAdapter.getTime(mListIdx), // time
											 mCID)) {		// chat id
				// A failed insert turns off mDBRet for later receives.
				mDBRet = false;
			}
    	}
    }
    
    /**
     * Views of one row layout, found once and kept on the view's tag. listPhoto and listMyPhoto
     * hold slots 1 to 5 in order, for index-based filling.
     */
    static class ViewHolder {
        RelativeLayout	   layMyMsg       = null;
        TextView		   txtMyMsg 	  = null;
        LinearLayout 	   layMyPhoto     = null;
        ArrayList<ImageView> listMyPhoto = null;
        ImageView		   imgMyPhoto1    = null;
        ImageView		   imgMyPhoto2    = null;
        ImageView		   imgMyPhoto3    = null;
        ImageView		   imgMyPhoto4    = null;
        ImageView		   imgMyPhoto5    = null;
        LinearLayout 	   layMyLocation  = null;
        TextView		   txtMyLocation  = null;
        RelativeLayout 	   layMsg  	      = null;
        TextView		   txtMsg         = null;
        LinearLayout 	   layPhoto       = null;
        ArrayList<ImageView> listPhoto    = null;
        ImageView		   imgPhoto1      = null;
        ImageView		   imgPhoto2      = null;
        ImageView		   imgPhoto3      = null;
        ImageView		   imgPhoto4      = null;
        ImageView		   imgPhoto5      = null;
        LinearLayout	   layLocation    = null;
        TextView		   txtLocation    = null;
        ImageView		   imgIcon 		  = null;
        TextView		   txtNick 		  = null;
        TextView		   txtNoti        = null;
        TextView   		   txtTime        = null;
        TextView		   txtMyTime       = null;
        ImageView 		   imgNotSent     = null;
    }

}
