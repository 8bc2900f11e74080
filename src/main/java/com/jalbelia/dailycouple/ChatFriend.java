/*
 * Shows a paged list of friends or chat-room members and, depending on the integer "mode" extra
 * read in onCreate, lets the user act on it: open profiles, start chats, pick people for a new
 * chat, add people to a chat, send a location, block or report members, delete a friend, or change
 * their own nickname and photo. Each action clears and fills the shared mPostParam map, resets the
 * shared mRet and mErrMsg, and registers its own callback on the single WNHttpPost just before
 * calling connect or sendFile. Each callback parses a JSON reply whose "code" is 0 on success. It
 * then posts a Runnable through runOnUiThread that stops the progress dialog, updates mArticle and
 * the adapter, and shows a toast, opens another screen or finishes. Because the post object, the
 * parameter map and the result fields are shared by every request, each request method must set
 * its listener and reset the result fields before it connects.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelia.dailycouple.WNHttpPost.OnLoadCompleted;
import com.jalbelia.dailycouple.WNHttpPost.OnLoadFileCompleted;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFriend extends Activity {
	/**
	 * Screen modes passed in the "mode" extra. onCreate, the button handler, the row binder and
	 * the list callbacks all branch on mCurrentMode, so a new mode needs a case in each of them. A
	 * value with no case in onCreate's switch makes the activity finish at once.
	 */
	static final int MODE_CHAT_MAKE					= 1;
	static final int MODE_FRIEND_LIST				= 2;
	static final int MODE_SEND_LOCATION				= 3;
	static final int MODE_CHAT_ADD_PERSON			= 4;
	static final int MODE_CHAT_ATTENDER_LIST		= 5;
	static final int MODE_CHAT_SEND_LOCATION		= 7;
	static final int MODE_CHAT_BLOCK_USER			= 23;
	static final int MODE_CHAT_REPORT_USER			= 24;

	/**
	 * Keyword-search modes passed from onMenuClick to inputKeyword, which uses them to pick the
	 * dialog title and the input length limit.
	 */
	static final int MODE_SEARCH_NICK				= 11;
	static final int MODE_SEARCH_NAME				= 12;
	static final int MODE_SEARCH_ALL				= 13;

	/**
	 * Page-load modes stored in mReadMode. READ empties the list and asks for page one. REFRESH
	 * asks for page one and inserts the new rows at the top. MORE asks for the page after
	 * mCurrentPage and appends. mReadMode is read again when the reply's rows are added, so it
	 * must be set before connect is called.
	 */
	private final int MODE_READ					= 0;
	private final int MODE_READ_REFRESH			= 1;
	private final int MODE_READ_MORE			= 2;
	private int mReadMode						= MODE_READ;
	/**
	 * Starting value of mCurrentMode; it shares 0 with MODE_READ, and onCreate replaces it from
	 * the intent before any list work.
	 */
	private final int MODE_NONE					= 0;

	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	private Button mBtnRefresh;
	private Button mBtnInvite;
	private Button mBtnOk;
	private ListView mListFriend;
	private Button mBtnCancel;
	private RelativeLayout mLayButton;
	private TextView mTxtGuide;
	
	private final int OPTION_DEL_FRIEND 		= 21;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. They must stay
	 * distinct from each other and from REPORT_USER, or a result would reach the wrong case.
	 */
	private final int MODE_IMAGE_FROM_CAMERA	= 30;
	private final int MODE_IMAGE_FROM_GALLERY	= 31;
	private final int MODE_IMAGE_CROP			= 32;
	private final int MODE_CAMERA_CROP			= 33;

	private final int REPORT_USER				= 34;

	/**
	 * Outcome of the request in flight. The request methods reset it, the callbacks set it and the
	 * UI Runnables read it. mRet true means the server answered code 0. mRet false with mErrMsg
	 * still null makes the UI show the generic global_occur_error text.
	 */
	private boolean mRet						= false;
	private String mErrMsg						= null;
	/**
	 * Holds the last thread started by the methods that build their own HTTP client instead of
	 * using mHttpPost.
	 */
	private Thread mThread						= null;

	private int mCurrentMode 					= MODE_NONE;
	private ArticleAdapter mAdapter;
	/**
	 * This is the same list object the adapter keeps as arSrc, so adding or removing rows here
	 * changes what the list shows once notifyDataSetChanged runs.
	 */
	private ArrayList<Article> mArticle;
	private WNHttpPost mHttpPost;
	private WNImageDownloader mImgDownloader	= new WNImageDownloader();

	private ProgressDialog mProgDlg;
	private String mID;
	private String mAccessKey;
	/**
	 * Set together by makeAddIDList: the number of checked rows, and their IDs joined by commas,
	 * or null when nothing is checked. The add, location, new-chat, block and report actions send
	 * both values, so they are rebuilt from the checkboxes each time OK is pressed.
	 */
	private Integer mAddIDCnt = 0;
	private String mAddIDList;
	private String[] mListNick;
	private String[] mListFriendId;
	private String mMyNick						= "";
	/**
	 * Image being turned into a profile photo. It is set when the camera target file is chosen or
	 * a gallery image comes back, read by the crop step and by the CAMERA_CROP cleanup, and
	 * cleared after a successful upload.
	 */
	private Uri mPhotoUri;
	/**
	 * Chosen by displayPhotoMenu. In onActivityResult it decides whether a picked or captured
	 * image goes through the crop activity first or is uploaded straight from its file path.
	 */
	private boolean mIsNeedCrop					= true;
	private SharedPreferences mPref;
	/**
	 * One parameter map reused by every request. Each request method clears it before adding its
	 * own keys, so no value from an earlier request is sent again.
	 */
	private HashMap<String, String > mPostParam = new HashMap<String, String >();
	/**
	 * Address text and coordinates taken from the intent in the two location modes and sent
	 * unchanged as "addr", "latit" and "longit".
	 */
	private String mAddress;
	private String mLatit;
	private String mLongit;
	
	private int mChatCnt;
	private String mExtras;
	/**
	 * mCID is the chat ID from the intent. mGID is the group ID sent with the nickname, photo and
	 * new-chat requests; it is filled by checkSameGroup, or copied from mCID in the member-list
	 * and chat-location paths.
	 */
	private String mCID;
	private String mGID;
	private String mSID;
	private String mMID;
	/**
	 * Set from the optional "b_hotline" field of a chat-creation reply and used to pick the
	 * ChatRoom mode.
	 */
	private boolean mIsHotline					= false;
	private String mGName;

	/**
	 * Paging state. mCurrentPage and mIsEnd come from the "page" and "b_end" fields of the last
	 * non-empty list reply. mIsLoading is set by the scroll listener and cleared in the list
	 * callbacks' UI step, so only one load-more request is in flight at a time.
	 */
	private int mCurrentPage					= 0;
	private boolean mIsEnd 						= false;
	private boolean mIsLoading					= false;
	
	private Context mContext;
	
	//	For Keep Option Menu
	private String mFID;
	/**
	 * Row index that the delete callback removes. It must still point at the tapped friend when
	 * the server's answer arrives.
	 */
	private int mSelectPos;
	private String mFNick;

	/**
	 * Loads the next page when scrolling stops with the last row visible. Example: with 20 rows
	 * loaded, the last visible position is 19, which is at least 19, and mIsEnd is false, so
	 * mIsLoading is set and a MORE request goes out. An empty list never triggers this, so the
	 * first page comes only from onCreate, the refresh button or onResume.
	 */
	private OnScrollListener OnListScroll = new OnScrollListener() {
		@Override
		public void onScroll(AbsListView view,
				int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (!mIsLoading) {
				switch(scrollState){
				case OnScrollListener.SCROLL_STATE_IDLE:	//	Scroll 정지 & Touch 정지
					if (!mIsEnd) {
						int nCnt = mAdapter.getCount();
						if ((nCnt > 0) && (mListFriend.getLastVisiblePosition() >= nCnt-1)) {
							mIsLoading = true;
							// The four member-list modes page through the chat-members request;
							// every other mode pages through the friend list.
							if (  (mCurrentMode == MODE_CHAT_ATTENDER_LIST)
								||(mCurrentMode == MODE_CHAT_SEND_LOCATION)
								||(mCurrentMode == MODE_CHAT_BLOCK_USER)
								||(mCurrentMode == MODE_CHAT_REPORT_USER)
									) {
								getChatAttenderList(MODE_READ_MORE);
							}
							else {
								getFriendList(MODE_READ_MORE);
							}
						}
					}
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:	//	Touch Scroll 동작
					break;
				case OnScrollListener.SCROLL_STATE_FLING:		//	Touch 후 Scroll 동작
						break;
				}
			}
		}
	};
	
	/**
	 * Handles the refresh, invite, OK and cancel buttons. Refresh reloads page one with the
	 * request that matches the mode. OK first collects the checked rows with makeAddIDList; when
	 * none is checked it only shows a toast and sends nothing.
	 */
	protected OnClickListener OnButtonClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i;
			String sMsg;
			
			switch (v.getId()) {
			case R.id.btnRefresh:	//	새로고침 버튼
				startProgressbar();
				switch (mCurrentMode) {
				case MODE_FRIEND_LIST:
					// Clearing the flag here, since this branch loads the list itself, keeps
					// onResume from loading it a second time for the same flag.
					SharedPreferences.Editor editor = mPref.edit();
				    editor.putBoolean("b_friend_update", false);
				    editor.commit();
					getFriendList(MODE_READ);
					break;
				case MODE_CHAT_BLOCK_USER:
				case MODE_CHAT_REPORT_USER:
				case MODE_CHAT_ATTENDER_LIST:
				case MODE_CHAT_SEND_LOCATION:
					getChatAttenderList(MODE_READ);
					break;
				case MODE_CHAT_ADD_PERSON:
				case MODE_CHAT_MAKE:
				case MODE_SEND_LOCATION:
					getFriendList(MODE_READ);
					break;
				}
				break;
			case R.id.btnInvite:	//	친구초대 버튼
				i = new Intent(mContext, FriendInviteContacts.class);
				startActivity(i);
				break;
			case R.id.btnOk:	//	확인 버튼
				// The plain friend list has no selection, so OK does nothing in that mode.
				if (mCurrentMode == MODE_FRIEND_LIST) {
					break;
				}
				else if (mCurrentMode == MODE_CHAT_ADD_PERSON) {
					mAddIDList = makeAddIDList();
					if (mAddIDList == null) {
						sMsg = getString(R.string.chat_msg_not_select_friend);
						Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						startProgressbar();
						addFriendOnChat();
					}
				}
				else if (mCurrentMode == MODE_SEND_LOCATION) {
					mAddIDList = makeAddIDList();
					if (mAddIDList == null) {
						sMsg = getString(R.string.chat_msg_not_select_friend);
						Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						startProgressbar();
						sendLocation();
					}				
				}
				else if (mCurrentMode == MODE_CHAT_SEND_LOCATION) {
					mAddIDList = makeAddIDList();
					if (mAddIDList == null) {
						sMsg = getString(R.string.chat_msg_not_select_friend);
						Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						startProgressbar();
						sendLocation();
					}				
				}
				else if (mCurrentMode == MODE_CHAT_BLOCK_USER) {	// Confirm Dialog
					mAddIDList = makeAddIDList();
					if (mAddIDList == null) {
						sMsg = getString(R.string.chat_msg_not_select_friend);
						Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						// Blocking asks for confirmation first. showConfirm's OK puts the IDs on
						// the result, and because bExit is true, either button then closes the
						// screen.
						showConfirm(getString(R.string.chat_block_question), true);
					}				
				}
				else if (mCurrentMode == MODE_CHAT_REPORT_USER) {
					mAddIDList = makeAddIDList();
					if (mAddIDList == null) {
						sMsg = getString(R.string.chat_msg_not_select_friend);
						Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						// Reporting first asks for a reason in CommonList (mode 11). The answer
						// comes back to onActivityResult under REPORT_USER, which returns the IDs
						// and the reason to the caller.
						i = new Intent(mContext, CommonList.class);
						i.putExtra("mode", 11);
						startActivityForResult(i, REPORT_USER);
					}				
				}
				else if (mCurrentMode == MODE_CHAT_MAKE) {
					mAddIDList = makeAddIDList();
					if (mAddIDList == null) {
						sMsg = getString(R.string.chat_msg_not_select_friend);
						Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						// A new chat is created only when checkSameGroup accepts the selection.
						// That call also sets mGID and mChatTitle, which makeNewChat sends.
						if (checkSameGroup(mAddIDList) == false) {
							showDialog(getString(R.string.global_occur_error), false);
						}
						else {
							startProgressbar();
							makeNewChat();
						}
					}
				}
				break;
			case R.id.btnCancel:
				finish();
				break;
			}
		}
	};
	
	/**
	 * In friend-list mode a tap remembers the row's ID, name and position for the delete option.
	 * In member-list mode it opens the member's profile. Other modes ignore row taps and select
	 * through the checkboxes instead.
	 */
	private OnItemClickListener onItemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			Intent i;
			
			switch (mCurrentMode) {
			case MODE_FRIEND_LIST:
				//	친구 이탈 메뉴 표시
				mFID = mAdapter.getID(position);
				mFNick = mAdapter.getNick(position);
				mSelectPos = position;
				displayFriendOption();
				break;
			case MODE_CHAT_ATTENDER_LIST:
				i = new Intent(mContext, ProfileView.class);
				i.putExtra("fid", mAdapter.getID(position));
				i.putExtra("nick", mAdapter.getNick(position));
				startActivity(i);
				break;
			}
		}
	};

	/**
	 * Index 0 is the only entry displayFriendOption builds. It asks to confirm deletion with bExit
	 * false, so the screen stays open afterwards.
	 */
	private DialogInterface.OnClickListener onOptionClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case 0:		// 친구삭제
				showConfirm(getString(R.string.chat_friend_delete_question), false);
				break;
			}
			dialog.dismiss();				
		}
	};

	/**
	 * Maps the three entries of displayFriendMenu to keyword dialogs; the third entry only closes
	 * the menu.
	 */
	private DialogInterface.OnClickListener onMenuClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case 0:		// 닉네임으로 검색
				inputKeyword(MODE_SEARCH_NICK, false);
				break;
			case 1:		// 이름으로 검색
				inputKeyword(MODE_SEARCH_NAME, false);
				break;
			case 2:		// 전체회원 검색
				break;
			}
			dialog.dismiss();				
		}
	};

	/**
	 * Turns a friend-list reply into rows. Each element's "user" object supplies the ID, picture
	 * and names, and the element itself supplies "reg_date". Rows are added through runOnUiThread,
	 * so mArticle is changed only on the UI thread, where the adapter reads it.
	 */
	OnLoadCompleted onFriendListComplete = new OnLoadCompleted() {
		
		@Override
		public void onResult(boolean bSuccess, String result) {
			JSONObject json;
			int nCode;
			
			if (bSuccess == true) {
				try {
					json = new JSONObject(result);
					nCode = json.getInt("code");
					if (nCode == 0) {
						JSONArray jArr = new JSONArray(json.getString("friend_list"));
						int nCnt = jArr.length();
						if (nCnt >= 1) {
							for (int cnt=0; cnt<nCnt; cnt++) {
								JSONObject user = jArr.getJSONObject(cnt).getJSONObject("user");
								// mem_id is read as an int and turned into text so it can be
								// compared with mID and sent back later as a string.
								String sFID = new StringBuilder(String.valueOf(user.getInt("mem_id"))).toString();
								// In send-location, block and report modes the user's own ID is
								// skipped so they cannot pick themselves; other modes keep every
								// row.
								if (  (!((mCurrentMode == MODE_CHAT_SEND_LOCATION) && sFID.equals(mID)))
									&&(!((mCurrentMode == MODE_CHAT_BLOCK_USER) && sFID.equals(mID)))
									&&(!((mCurrentMode == MODE_CHAT_REPORT_USER) && sFID.equals(mID)))
										) {
									// The text "null" marks a missing picture. It is kept as it is
									// so getView shows the default image; any other value is
									// URL-decoded and passed through convertPicPath with 100.
									String sPic = user.getString("image").toString();
									if (!sPic.equals("null")) {
										sPic = WNUtility.convertPicPath(URLDecoder.decode(sPic), 100);	//	Thumbnail 경로 변환
									}
									String sFName = user.getString("first_name");
									// A missing first or last name becomes an empty string before
									// makeFullName joins the two parts.
									sFName = (sFName.equals("null")) ? "":URLDecoder.decode(sFName);
									String sLName = user.getString("last_name");
									sLName = (sLName.equals("null")) ? "":URLDecoder.decode(sLName);
									String sNick = WNUtility.makeFullName(sFName, sLName);
									String sDate = jArr.getJSONObject(cnt).getString("reg_date");
									// Dates arrive URL-encoded and are converted with
									// getLocalDateFromGMT; a missing date shows as blank.
									if (sDate.equals("null")) {
										sDate = "";
									}
									else {
										sDate = URLDecoder.decode(sDate);
										sDate = WNUtility.getLocalDateFromGMT(mContext, sDate);	// 로컬 시간으로 변환한다.
									}
									boolean bHead = false;
									final Article item = new Article(sFID, sPic, sNick, sDate, false, bHead);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Refresh inserts each row at index 0, so new rows
											// appear above the old ones in reverse reply order: a
											// reply with A, B and C ends up as C, B, A at the top.
											// Read and more append rows in reply order.
											if (mReadMode == MODE_READ_REFRESH) {
												mArticle.add(0, item);
											} else {
												mArticle.add(item);
											}
										}
									});
								}
							}
						    // Paging fields are updated only when the reply holds at least one
						    // row. An empty page leaves mCurrentPage and mIsEnd as they were and
						    // reports err_no_list.
						    mCurrentPage = json.getInt("page");
						    mIsEnd = json.getBoolean("b_end");
							mRet = true;
						}
						else {
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
					}
					else {
						// A non-zero code leaves mRet false and shows the server's decoded "msg".
						// A JSONException leaves mErrMsg null, so the generic error text is shown
						// instead.
						mErrMsg = URLDecoder.decode(json.getString("msg"));						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				mErrMsg = result;
			}
			
			// This Runnable is queued after the row Runnables, so notifyDataSetChanged sees every
			// row of this reply. mIsLoading is cleared here on every path, failures included, so
			// scrolling can request more again.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					mIsLoading = false;
					mAdapter.notifyDataSetChanged();
					if (mAdapter.isEmpty()) {
						// An empty list hides the OK and cancel bar, since there is nothing to
						// select.
						mLayButton.setVisibility(View.GONE);
					}

					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	/**
	 * Same parsing as the friend-list callback, except that members sit directly in the "mem_list"
	 * elements with no "user" wrapper, and the button bar is left as it is when the list is empty.
	 */
	OnLoadCompleted onAttenderListComplete = new OnLoadCompleted() {
		
		@Override
		public void onResult(boolean bSuccess, String result) {
			JSONObject json;
			int nCode;
			
			if (bSuccess == true) {
				try {
					json = new JSONObject(result);
					nCode = json.getInt("code");
					if (nCode == 0) {
						JSONArray jArr = new JSONArray(json.getString("mem_list"));
						int nCnt = jArr.length();
						if (nCnt >= 1) {
							for (int cnt=0; cnt<nCnt; cnt++) {
								String sFID = new StringBuilder(String.valueOf(jArr.getJSONObject(cnt).getInt("mem_id"))).toString();
								if (  (!((mCurrentMode == MODE_CHAT_SEND_LOCATION) && sFID.equals(mID)))
									&&(!((mCurrentMode == MODE_CHAT_BLOCK_USER) && sFID.equals(mID)))
									&&(!((mCurrentMode == MODE_CHAT_REPORT_USER) && sFID.equals(mID)))
										) {
									String sPic = jArr.getJSONObject(cnt).getString("image").toString();
									if (!sPic.equals("null")) {
										sPic = WNUtility.convertPicPath(URLDecoder.decode(sPic), 100);	//	Thumbnail 경로 변환
									}
									String sFName = jArr.getJSONObject(cnt).getString("first_name");
									sFName = (sFName.equals("null")) ? "":URLDecoder.decode(sFName);
									String sLName = jArr.getJSONObject(cnt).getString("last_name");
									sLName = (sLName.equals("null")) ? "":URLDecoder.decode(sLName);
									String sNick = WNUtility.makeFullName(sFName, sLName);
									String sDate = jArr.getJSONObject(cnt).getString("reg_date");
									if (sDate.equals("null")) {
										sDate = "";
									}
									else {
										sDate = URLDecoder.decode(sDate);
										sDate = WNUtility.getLocalDateFromGMT(mContext, sDate);	// 로컬 시간으로 변환한다.
									}
									boolean bHead = false;
									final Article item = new Article(sFID, sPic, sNick, sDate, false, bHead);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (mReadMode == MODE_READ_REFRESH) {
												mArticle.add(0, item);
											} else {
												mArticle.add(item);
											}
										}
									});
								}
							}
							mCurrentPage = json.getInt("page");
							mIsEnd = json.getBoolean("b_end");
							mRet = true;
						}
						else {
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
					}
					else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));						
					}
				} catch (JSONException e) {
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
					mIsLoading = false;
					mAdapter.notifyDataSetChanged();

					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	/**
	 * Handles the socket reply started by getChatUnreadList. On code 0 it queues a clear of
	 * mArticle before queuing the new rows, so the list is replaced rather than appended to. The
	 * loop runs "cnt" times over "member_list", so cnt must not exceed that array's length. Rows
	 * use the short Article constructor with only a name and a picture.
	 */
	WNSocket.OnLoadCompleted onGetChatUnreadListCompleted = new WNSocket.OnLoadCompleted() {
		
		@Override
		public void onResult(boolean bSuccess, String result) {
			JSONObject json;
			int nCode;
			
			if (bSuccess == true) {
				try {
					json = new JSONObject(result);
					nCode = json.getInt("code");
					if (nCode == 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mArticle.clear();
							}
						});
						int nCnt = json.getInt("cnt");
						if (nCnt >= 1) {
							JSONArray jArr = new JSONArray(json.getString("member_list"));
							for (int cnt=0; cnt<nCnt; cnt++) {
								String sNick = jArr.getJSONObject(cnt).getString("name").toString();
								// A missing name shows as global_no_input.
								sNick = (sNick.equals("null")) ? getString(R.string.global_no_input):URLDecoder.decode(sNick);
								String sPic = jArr.getJSONObject(cnt).getString("p_pic").toString();
								if (!sPic.equals("null")) {
									sPic = WNUtility.convertPicPath(URLDecoder.decode(sPic), 100);	//	Thumbnail 경로 변환
								}
								boolean bHead = false;
								final Article item = new Article(sPic, sNick, bHead);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mArticle.add(item);	
									}
								});
							}
							mRet = true;
						}
						else {
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
					}
					else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));						
					}
				} catch (JSONException e) {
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
					mAdapter.notifyDataSetChanged();

					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};

	/**
	 * On success it confirms, then reloads the member list from page one so the new nickname
	 * appears. On failure it only shows the error.
	 */
	OnLoadCompleted onChangeNickComplete = new OnLoadCompleted() {
		
		@Override
		public void onResult(boolean bSuccess, String result) {
			JSONObject json;
			int nCode;
			
			if (bSuccess == true) {
				try {
					json = new JSONObject(result);
					nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
					}
					else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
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
					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						mErrMsg = getString(R.string.global_complete);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						startProgressbar();
						getChatAttenderList(MODE_READ);
					}
				}
			});
		}
	};
	
	/**
	 * Reply to changeProfilePhoto. On success it clears mPhotoUri and reloads the member list so
	 * the new picture appears.
	 */
	OnLoadFileCompleted onChangePhotoComplete = new OnLoadFileCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			JSONObject json;
			int nCode;
			
			if (bSuccess == true) {
				try {
					json = new JSONObject(result);
					nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
					}
					else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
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
					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						mPhotoUri = null;
						mErrMsg = getString(R.string.global_change_photo_done);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						startProgressbar();
						getChatAttenderList(MODE_READ);
					}
				}
			});
		}
	};

	/**
	 * Reply to startChat. The numeric "chat_id" is kept as text in mChatID. "b_hotline" is
	 * optional, and a missing or null value counts as false.
	 */
	OnLoadCompleted onStartChatComplete = new OnLoadCompleted() {
		
		@Override
		public void onResult(boolean bSuccess, String result) {
			JSONObject json;
			int nCode;
			
			if (bSuccess == true) {
				try {
					json = new JSONObject(result);
					nCode = json.getInt("code");
					if (nCode == 0) {
						mChatID = new StringBuilder(String.valueOf(json.getInt("chat_id"))).toString();
						if (!json.isNull("b_hotline")) {
							mIsHotline = json.getBoolean("b_hotline");
						}
						else {
							mIsHotline = false;
						}
						mRet = true;
					}
					else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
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
					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						// Opens the room as a hotline or safe chat, with the user as host and a
						// member count of 2, matching the single-ID chat that startChat requests.
						Intent i = new Intent(mContext, ChatRoom.class);
						i.putExtra("chat_id", mChatID);
						if (mIsHotline) {
							i.putExtra("mode", ChatRoom.CHAT_HOTLINE);
						}
						else {
							i.putExtra("mode", ChatRoom.CHAT_SAFE);
						}
						i.putExtra("host_id", mID);
						i.putExtra("cnt", 2);
						startActivity(i);
					}
				}
			});
		}
	};

	/**
	 * Handles the three images in a row. Each view's tag holds the position set in getView, which
	 * indexes the adapter's list.
	 */
	private OnClickListener onImageClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int nPos = (Integer)v.getTag();
			
			switch (v.getId()) {
			case R.id.imgIcon:
				String sProfile = mAdapter.getProfile(nPos);
				// Tapping one's own picture in the member list opens the nickname and photo menu
				// instead of the image viewer.
				if (  (mCurrentMode == MODE_CHAT_ATTENDER_LIST)
					&&(mArticle.get(nPos).FID.equals(mID))
				 		) {
					displayMyImgMenu();
				}
				else {
					if ((sProfile != null) && (sProfile.length() > 0)) {
						// Builds the full-size URL by cutting from the last underscore to the
						// extension: ".../pic_100.jpg" becomes ".../pic.jpg". A picture stored as
						// the text "null" has no dot, so nothing opens.
						int nDotIdx = sProfile.lastIndexOf(".");
						if (nDotIdx != -1) {
							String sExt = sProfile.substring(nDotIdx+1, sProfile.length());
							sProfile = sProfile.substring(0, sProfile.lastIndexOf("_")) + "." + sExt;
							Intent intent = new Intent(ChatFriend.this, ImageViewer.class);
							intent.putExtra("img_url", sProfile);
							startActivity(intent);
							overridePendingTransition(R.anim.fade, R.anim.hold);
						}
					}
				}
				break;
			case R.id.imgGift:
				Intent i = new Intent(mContext, SendGift.class);			
				// Passes the name, the picture (empty text when it is null) and the ID to
				// SendGift.
				i.putExtra("name", mAdapter.arSrc.get(nPos).Nick);
				String profile = mAdapter.arSrc.get(nPos).Img;
				if(profile!=null){
					i.putExtra("profile", profile);
				}
				else {
					i.putExtra("profile", "");
				}
				i.putExtra("fid", mAdapter.arSrc.get(nPos).FID);
				startActivity(i);
				break;
			case R.id.imgChat:
				// Starts a one-to-one chat with the person in that row; onStartChatComplete stops
				// the progress dialog.
				startProgressbar();
				startChat(mAdapter.arSrc.get(nPos).Nick, mAdapter.arSrc.get(nPos).FID);
				break;
			}
		}
	};
	
	/**
	 * Adapter over the activity's mArticle list, which it keeps as arSrc. getItem returns the
	 * row's ID rather than the Article, and getID and getFID make the same lookup.
	 */
	class ArticleAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;

		/**
		 * The inflater comes from the context's LAYOUT_INFLATER_SERVICE, and layout is the row
		 * resource inflated for each new row view.
		 */
		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}
		
		/**
		 * Group-head flag, read and moved to the following row by the delete callback.
		 */
		public boolean isHead(int position) {
			return arSrc.get(position).bGroupHead;
		}

		public void setHead(int position){
			arSrc.get(position).bGroupHead = true;
		}

		public String getItem(int position) {
			return arSrc.get(position).FID;
		}

		public void toggleCheck(int position) {
			boolean bChk = arSrc.get(position).bCheck;
		}

		public boolean getCheckState(int position) {
			return arSrc.get(position).bCheck;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public String getFID(int position) {
			return arSrc.get(position).FID;
		}
		
		public String getID(int position) {
			return arSrc.get(position).FID;
		}
		
		public String getNick(int position) {
			return arSrc.get(position).Nick;
		}
		
		public String getDate(int position) {
			return arSrc.get(position).Date;
		}
		
		public String getProfile(int position) {
			return arSrc.get(position).Img;
		}
		
		/**
		 * Binds one row, reusing convertView and its ViewHolder when the ListView hands one back.
		 * Which of the gift image, chat image and checkbox are visible depends on mCurrentMode.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final int checkBoxPosition = position; 

			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
				holder.imgIcon.setOnClickListener(onImageClick);
				holder.imgIcon.setTag(position);
				holder.imgGift = (ImageView) convertView.findViewById(R.id.imgGift);
				holder.imgGift.setOnClickListener(onImageClick);
				holder.imgGift.setTag(position);
				holder.imgChat = (ImageView) convertView.findViewById(R.id.imgChat);
				holder.imgChat.setOnClickListener(onImageClick);
				holder.imgChat.setTag(position);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Tags are set again on every bind because a reused view still carries the position of
			// the row it showed before; without this, a tap would act on the wrong row.
			holder.imgIcon.setTag(position);
			holder.imgGift.setTag(position);
			holder.imgChat.setTag(position);
			// The friend list shows both gift and chat, the member list and add-person modes show
			// the gift only, and all other modes hide both.
			if (mCurrentMode == MODE_FRIEND_LIST) {
				holder.imgGift.setVisibility(View.VISIBLE);
				holder.imgChat.setVisibility(View.VISIBLE);
			} else if ((mCurrentMode == MODE_CHAT_ATTENDER_LIST) || (mCurrentMode == MODE_CHAT_ADD_PERSON)) {
				holder.imgGift.setVisibility(View.VISIBLE);
				holder.imgChat.setVisibility(View.GONE);
			}
			else {
				holder.imgGift.setVisibility(View.GONE);
				holder.imgChat.setVisibility(View.GONE);
			}

//			Friend Checkbox 생성
			CheckBox chk = (CheckBox) convertView.findViewById(R.id.check);
			// The listener is replaced before setChecked below, so the programmatic check writes
			// the same value back to this row. In the other order, the previous listener, bound to
			// the view's old position, would overwrite that row's check state.
			chk.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        if (isChecked)
			        {
			            arSrc.get(checkBoxPosition).bCheck = true;
			        }
			        else {
			            arSrc.get(checkBoxPosition).bCheck = false;
			        }
			    }        
			});
			// Checkboxes appear only in the selection modes. Their state is restored from
			// Article.bCheck, so checks survive scrolling and view reuse.
			if ((mCurrentMode == MODE_CHAT_ADD_PERSON)
				||(mCurrentMode == MODE_SEND_LOCATION)
				||(mCurrentMode == MODE_CHAT_SEND_LOCATION)
				||(mCurrentMode == MODE_CHAT_BLOCK_USER)
				||(mCurrentMode == MODE_CHAT_REPORT_USER)
				||(mCurrentMode == MODE_CHAT_MAKE)
					) {
				chk.setVisibility(View.VISIBLE);
				if (arSrc.get(position).bCheck == true) {
					chk.setChecked(true);
				}
				else {
					chk.setChecked(false);
				}
			}
			else {
				chk.setVisibility(View.GONE);
			}
			
//			이미지 불러오기
			ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
			String sImg = arSrc.get(position).Img;
			// A picture stored as "null" shows the default profile drawable; any other value is
			// loaded into this view by the shared WNImageDownloader.
			if (sImg.equals("null")) {
				imgIcon.setImageResource(R.drawable.img_profile_indi);
			}
			else {
				mImgDownloader.download(sImg, imgIcon);
			}
			
//			Nick Name 생성
			TextView txtNick = (TextView) convertView.findViewById(R.id.txtNick);
			String sNick = arSrc.get(position).Nick;
			if (sNick.equals("null")) {
				txtNick.setText(getString(R.string.global_no_input));
			}
			else {
				txtNick.setText(sNick);
			}

//			날짜 표시
			TextView txtDate = (TextView) convertView.findViewById(R.id.txtDate);
			txtDate.setText(arSrc.get(position).Date);
			
			return convertView;
		}		
	}
	
	/**
	 * Child views cached as the row view's tag, so a reused row skips the findViewById calls for
	 * its three images.
	 */
	static class ViewHolder {
		ImageView imgIcon	= null;
		ImageView imgGift	= null;
		ImageView imgChat	= null;
	}

	/**
	 * One list row. bCheck is the checkbox state that makeAddIDList reads, and bGroupHead is the
	 * flag the delete callback moves.
	 */
	class Article {
		String FID;
		String Nick;
		String Img;
		String Date;
		boolean bCheck;
		boolean bGroupHead;
		
		Article( String sFID,
				 String sImg,
				 String sNick,
				 String sDate,
				 boolean bChk,
				 boolean bHead
				){
			this.FID = sFID;
			this.Nick = sNick;
			this.Img = sImg;
			this.Date = sDate;
			this.bCheck = bChk;
			this.bGroupHead = bHead;
		}
		
		/**
		 * Short form used for socket rows: FID and Date stay null and bCheck starts false.
		 */
		Article( String sImg,
				 String sNick,
				 boolean bHead
				){
			this.Nick = sNick;
			this.Img = sImg;
			this.bGroupHead = bHead;
		}
	}
	
	private String mChatID;
	private String mTitle;
    /**
     * Reads the mode and wires the title bar, buttons and list. It creates the adapter before any
     * load, because the load methods read it. It then requires a stored access key; without one it
     * opens Login and finishes. Each mode then sets its title and visible controls and starts its
     * first page load with the wait dialog showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_friend);

        mContext = this;
		Intent intent = getIntent();
		// The mode defaults to the friend list when the extra is missing.
		mCurrentMode = intent.getIntExtra("mode", MODE_FRIEND_LIST);

		mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(View.GONE);	// Hide

		mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);	// Show
		mTxtTitle = (TextView)findViewById(R.id.title);
		mBtnMenu = (Button)findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(View.GONE);
		mBtnRefresh = (Button)findViewById(R.id.btnRefresh);
		mBtnRefresh.setVisibility(View.VISIBLE);
		mBtnRefresh.setOnClickListener(OnButtonClick);
		mBtnInvite = (Button)findViewById(R.id.btnInvite);
		mBtnInvite.setOnClickListener(OnButtonClick);
		mBtnInvite.setVisibility(View.GONE);

		// Created before the login check because every request method uses it.
		mHttpPost = new WNHttpPost(this);

		mBtnOk = (Button)findViewById(R.id.btnOk);
		mBtnOk.setOnClickListener(OnButtonClick);

		mListFriend = (ListView)findViewById(R.id.list);
		mListFriend.setOnItemClickListener(onItemClick);
		mListFriend.setOnScrollListener(OnListScroll);

		mBtnCancel = (Button)findViewById(R.id.btnCancel);
		mBtnCancel.setOnClickListener(OnButtonClick);

		mLayButton = (RelativeLayout)findViewById(R.id.button_layout);

		mTxtGuide = (TextView)findViewById(R.id.txtGuide);
		mTxtGuide.setVisibility(View.GONE);

		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(this, R.layout.chat_friend_list_cell, mArticle);
		mListFriend.setAdapter(mAdapter);

		mPref = getSharedPreferences("com.jalbelia.dailycouple", MODE_PRIVATE);
		String sKey = WNUtility.getAccessKey(this);	// Log In Check
		if (sKey == null) {
			Intent login = new Intent(this, Login.class);
			startActivity(login);
			finish();
		}
		else {
			// The stored key is split at commas: "42,abc" gives mID "42" and mAccessKey "abc".
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];

			switch (mCurrentMode) {
			case MODE_FRIEND_LIST:	//	친구목록 모드
				mBtnInvite.setVisibility(View.VISIBLE);
				mTxtGuide.setVisibility(View.VISIBLE);
				mLayButton.setVisibility(View.GONE);
				mLayButton.setVisibility(View.GONE);
				mListFriend.setOnItemClickListener(onItemClick);
				mTxtTitle.setText(R.string.hotline_friend);
				startProgressbar();
				getFriendList(MODE_READ);
			    // Clearing the flag after starting the load keeps the onResume that follows
			    // onCreate from loading the same list again.
			    SharedPreferences.Editor editor = mPref.edit();
			    editor.putBoolean("b_friend_update", false);
			    editor.commit();
				break;
			case MODE_CHAT_MAKE:
				mTxtTitle.setText(R.string.chat_menu_new);
				startProgressbar();
				getFriendList(MODE_READ);
				break;
			case MODE_CHAT_ADD_PERSON:
				mBtnInvite.setVisibility(View.VISIBLE);
				mTxtGuide.setVisibility(View.VISIBLE);
				mCID = intent.getStringExtra("chat_id");
				mTxtTitle.setText(R.string.chat_msg_menu_person_add);
				startProgressbar();
				getFriendList(MODE_READ);
				break;
			case MODE_SEND_LOCATION:
				mAddress = intent.getStringExtra("address");
				mLatit = intent.getStringExtra("latitude");
				mLongit = intent.getStringExtra("longitude");
				mTxtTitle.setText(R.string.chat_menu_send_location);
				startProgressbar();
				getFriendList(MODE_READ);
				break;
			case MODE_CHAT_ATTENDER_LIST:
				mCID = intent.getStringExtra("chat_id");
				mGID = mCID;	// the group is the room the list was opened for
				mChatCnt = intent.getIntExtra("cnt", 0);
				mLayButton.setVisibility(View.GONE);
				mBtnOk.setVisibility(View.GONE);
				mBtnCancel.setVisibility(View.GONE);
				String title = getString(R.string.chat_msg_menu_attender_list);
				// With a count of 3 the title becomes the member-list text followed by " (3", the
				// person-count text and ")"; a count of 0 leaves the plain text.
				if (mChatCnt > 0) {
					title = new StringBuilder(String.valueOf(getString(R.string.chat_msg_menu_attender_list)))
					.append(" (").append(mChatCnt).append(getString(R.string.global_person_count)).append(")")
					.toString();
				}
				mTxtTitle.setText(title);
				startProgressbar();
				getChatAttenderList(MODE_READ);
				mListFriend.setOnItemClickListener(onItemClick);
				break;
			case MODE_CHAT_SEND_LOCATION:
				mAddress = intent.getStringExtra("address");
				mLatit = intent.getStringExtra("latitude");
				mLongit = intent.getStringExtra("longitude");
				mCID = intent.getStringExtra("chat_id");					
				mTxtTitle.setText(R.string.chat_menu_send_location);
				startProgressbar();
				getChatAttenderList(MODE_READ);
				break;
			case MODE_CHAT_BLOCK_USER:
				mCID = intent.getStringExtra("chat_id");					
				mTxtTitle.setText(R.string.chat_menu_block);
				startProgressbar();
				getChatAttenderList(MODE_READ);
				break;
			case MODE_CHAT_REPORT_USER:
				mCID = intent.getStringExtra("chat_id");					
				mTxtTitle.setText(R.string.chat_menu_report);
				startProgressbar();
				getChatAttenderList(MODE_READ);
				break;
			default:
				finish();
				break;
			}
		}
    }

	/**
	 * Dismisses the wait dialog when the screen stops. A request still running carries on, and its
	 * callback later finds mProgDlg null.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stopProgressbar();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * When the stored "b_friend_update" flag is true, reloads page one of the friend request and
	 * clears the flag, so each setting of the flag causes one reload.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		boolean bUpdateFriend = mPref.getBoolean("b_friend_update", false);
		if (bUpdateFriend) {
			startProgressbar();
			getFriendList(MODE_READ);
		    SharedPreferences.Editor editor = mPref.edit();
		    editor.putBoolean("b_friend_update", false);
		    editor.commit();
		}
	}
	
	/**
	 * Reloads page one only in friend-list mode; other modes are left alone.
	 */
	private void refreshList() {
		switch (mCurrentMode) {
		case MODE_FRIEND_LIST:	//	친구목록 모드
			startProgressbar();
			getFriendList(MODE_READ);
			break;
		}		
	}

	/**
	 * Checks that every entry of the JSON "id_list" array has the same "g_id". Example: g_ids "5"
	 * and "5" return true, set mGID to "5" and set mChatTitle to err_no_title. "5" and "7" return
	 * false with mChatTitle set to "". If parsing fails, the exception is logged, the method still
	 * returns true, and mGID becomes "0".
	 */
	private boolean checkSameGroup(String sJson) {
		boolean bRet = false;
		String sGID = "0";
		mChatTitle = null;
		JSONObject json;
		
		try {
			json = new JSONObject(sJson);
			JSONArray jArr = new JSONArray(json.getString("id_list"));
			int nCnt = jArr.length();			
			sGID = jArr.getJSONObject(0).getString("g_id").toString();
			for (int idx=1;idx<nCnt;idx++) {
				String sTmp = jArr.getJSONObject(idx).getString("g_id").toString();
				if (sGID.equals(sTmp) == false) {
					mChatTitle = "";
					return bRet;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (mChatTitle == null)
		mChatTitle = getString(R.string.err_no_title);
		mGID = sGID;
		return true;
	}
	
	/**
	 * One-entry menu for a tapped friend; the choice goes to onOptionClick.
	 */
	private void displayFriendOption() {
		String[] dialog_list = new String[] {
			getString(R.string.chat_friend_menu_del)
		};
	
		AlertDialog.Builder dialog = 
		new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, onOptionClick);
		dialog.show();		
	}

	private void displayFriendMenu() {
		String[] dialog_list = new String[] {
			getString(R.string.chat_friend_menu_request_nick),
			getString(R.string.chat_friend_menu_request_name),
			getString(R.string.chat_friend_menu_request_list)
		};
	
		AlertDialog.Builder dialog = 
		new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, onMenuClick);
		dialog.show();		
	}

	/**
	 * Keyword dialog. For the three search modes, input is limited to 15 characters, and on OK it
	 * warns when the trimmed text is shorter than 2. When bExit is true, either button closes the
	 * activity after dismissing the dialog.
	 */
	private String inputKeyword(final int nMode, boolean bExit) {
		String sNick = null;
		final boolean bEndActivity = bExit;
		final View layout = getLayoutInflater().inflate(R.layout.dialog_editor, null, false);		
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		if (nMode == MODE_SEARCH_NICK) {
			dlg.setTitle(getString(R.string.chat_friend_search_nick));
		} else if (nMode == MODE_SEARCH_NAME) {
			dlg.setTitle(getString(R.string.chat_friend_search_name));
		} else if (nMode == MODE_SEARCH_ALL) {
			dlg.setTitle(getString(R.string.chat_friend_search_subscriber));
		}
		dlg.setView(layout);
		EditText edtTitle = (EditText)(layout.findViewById(R.id.edtInput));

		// A mode outside the three searches keeps a limit of 0, and a LengthFilter of 0 accepts no
		// typed characters.
		int nMaxChars = 0;
		if (  (nMode == MODE_SEARCH_NICK)
			||(nMode == MODE_SEARCH_NAME)
			||(nMode == MODE_SEARCH_ALL)
			) {
			nMaxChars = 15;
		}
		edtTitle.setFilters(new InputFilter[] {new InputFilter.LengthFilter(nMaxChars)});
		
		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText edtNick = (EditText)(layout.findViewById(R.id.edtInput));
				String sKey = edtNick.getText().toString().trim();

				int nCnt = sKey.length();
				if (  (  (nMode == MODE_SEARCH_NICK)
					   ||(nMode == MODE_SEARCH_NAME)
					   ||(nMode == MODE_SEARCH_ALL)
					  )
					&&(nCnt < 2)
					) {
					String sError = getString(R.string.err_check_nick_length);
					Toast.makeText(getApplicationContext(), sError, Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
				if (bEndActivity) {
					finish();
				}
			}
		});
		dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (bEndActivity) {
					finish();
				}
			}
		});
		dlg.show();
		return sNick;
	}

	/**
	 * Sets the read mode and listener, picks the endpoint by mode and fills in the page
	 * parameters. In chat-send-location mode only "chat_id" is sent and no page number.
	 */
	private boolean getFriendList(int mode) {// Server와 연결해서 친구목록 가져오기
		mReadMode = mode;
		String sUrl;
		if (mCurrentMode == MODE_CHAT_ADD_PERSON) {
			sUrl = "https://api.service.example/hotline";
		}
		else if (mCurrentMode == MODE_CHAT_SEND_LOCATION) {
			sUrl = "https://api.service.example/chat/members";
		}
		else {
			sUrl = "https://api.service.example/hotline";
		}
		String sURL = sUrl;
		mHttpPost.setOnLoadCompleteListener(onFriendListComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		if (mCurrentMode == MODE_CHAT_SEND_LOCATION) {
			mPostParam.put("chat_id", mCID);			
		}
		else {
			// A plain read empties the list first, so the reply's rows start at position 0. A MORE
			// read with mIsEnd already true sends no page parameter.
			if (mReadMode == MODE_READ) {
				mPostParam.put("page", "1");
				if (!mAdapter.isEmpty()) {
					mArticle.clear();
					mAdapter.notifyDataSetChanged();
				}
			}
			else if (mReadMode == MODE_READ_REFRESH) {
				mPostParam.put("page", "1");
			}
			else if (mReadMode == MODE_READ_MORE) {
				if(mIsEnd == false) {
					// Example: with mCurrentPage at 2, this asks for page "3".
					mPostParam.put("page", new StringBuilder(String.valueOf(mCurrentPage + 1)).toString());
				}
			}
			else {
				mPostParam.put("page", "1");
			}
		}
		mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);
		return mRet;
	}
	
	/**
	 * Member-list request for chat mCID with the same page rules as getFriendList; the reply goes
	 * to onAttenderListComplete.
	 */
	private boolean getChatAttenderList(int mode) {// Server와 연결해서 그룹 멤버목록 가져오기
		mHttpPost.setOnLoadCompleteListener(onAttenderListComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("chat_id", mCID);
		mReadMode = mode;
		if (mReadMode == MODE_READ) {
			mPostParam.put("page", "1");
			if (!mAdapter.isEmpty()) {
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		} else if (mReadMode == MODE_READ_REFRESH) {
			mPostParam.put("page", "1");
		} else if (mReadMode == MODE_READ_MORE) {
			if (mIsEnd == false) {
				mPostParam.put("page", new StringBuilder(String.valueOf(mCurrentPage + 1)).toString());
			}
		}
		else {
			mPostParam.put("page", "1");			
		}
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/chat/members", mPostParam);
		return mRet;
	}
	
	/**
	 * Sends the user ID, key, group, chat and message IDs through a new WNSocket, whose reply is
	 * handled by onGetChatUnreadListCompleted.
	 */
	private void getChatUnreadList() {// 소켓을 통하여 Chat Attender List 갱신
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", mID);
		map.put("access_key", mAccessKey);
		map.put("g_id", mGID);
		map.put("chat_id", mCID);
		map.put("msg_id", mMID);
		
		WNSocket socket = new WNSocket(mContext, 1000, map, false);
		socket.setOnLoadCompleteListener(onGetChatUnreadListCompleted);
		socket.start();
	}
	
	/**
	 * Notice dialog with a single OK button, which also closes the activity when bEndAcitivity is
	 * true.
	 */
	private void showDialog(String message, boolean bEndAcitivity) {
		boolean bEndActivity = bEndAcitivity;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (bEndActivity) {
					finish();
				}
			}
		});
		dlg.show();
	}
	
	/**
	 * Nickname dialog prefilled with mMyNick and limited to 15 characters. OK sends the trimmed
	 * text through changeNick unless it is shorter than 2 characters: "  a " trims to "a", so only
	 * the length warning is shown.
	 */
	private String inputNick(boolean bExit) {
		boolean bEndActivity = bExit;
		String sNick = null;
		final View layout = getLayoutInflater().inflate(R.layout.dialog_editor, null, false);		
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.group_input_nick));
		dlg.setView(layout);
		EditText edtNick = (EditText)(layout.findViewById(R.id.edtInput));	
		edtNick.setText(mMyNick);
		edtNick.setFilters(new InputFilter[] {new InputFilter.LengthFilter(15)});
		
		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText edtNick = (EditText)(layout.findViewById(R.id.edtInput));
				String sNick = edtNick.getText().toString().trim();
				if (sNick.length() < 2) {
					Toast.makeText(getApplicationContext(), getString(R.string.err_check_nick_length), Toast.LENGTH_SHORT).show();
				}
				else {
					changeNick(sNick);
				}
				dialog.dismiss();
				if (bEndActivity) {
					finish();
				}
			}
		});
		dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (bEndActivity) {
					finish();
				}
			}
		});
		dlg.show();
		return sNick;
	}

	/**
	 * Sends group mGID and the new nickname; the result arrives in onChangeNickComplete.
	 */
	private boolean changeNick(String sNick) {// Server로 닉네임 변경하기
		mHttpPost.setOnLoadCompleteListener(onChangeNickComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("g_id", mGID);
		mPostParam.put("nick", sNick);
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/wn0055", mPostParam);
		return mRet;
	}
	
	/**
	 * Uploads the file at sFile as the "pic" part, with group mGID, through sendFile;
	 * onChangePhotoComplete handles the reply.
	 */
	private boolean changeProfilePhoto(String sFile) {// Server로 이미지 파일 업로드
		String sFilePath = sFile;
		
		mHttpPost.setOnLoadFileCompleteListener(onChangePhotoComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("g_id", mGID);
		HashMap<String, String> fileMap = new HashMap<String, String>();
		fileMap.put("pic", sFilePath);
		mHttpPost.sendFile(mID, mAccessKey, "https://api.service.example/wn0054", mPostParam, fileMap, null);
		return mRet;
	}
	
	/**
	 * Performs the same upload on its own daemon thread with a DefaultHttpClient and a hand-built
	 * multipart body. It reports through mRet and mErrMsg and a UI Runnable that matches
	 * onChangePhotoComplete.
	 */
	private void changeProfilePhoto_(final String sFile) {// Server로 이미지 파일 업로드
		mRet = false;
		mErrMsg = null;
		Thread thd = new Thread (new Runnable() {			
			@Override
			public void run() {
				HttpPost post;
				MultipartEntity multiEntity;
				StringBuilder sb;
				String line = null;
				String sFilePath = sFile;

				DefaultHttpClient client = new DefaultHttpClient();
			    client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			    try
			    {
	                HttpParams param = client.getParams();
	                // Both connecting and reading time out after 10000 ms; a timeout lands in the
	                // catch blocks below as the no-connection message.
	                HttpConnectionParams.setConnectionTimeout(param, 10000);
	                HttpConnectionParams.setSoTimeout(param, 10000);
					post = new HttpPost("https://api.service.example/wn0054");
					// For an ID containing "@", the text after the last "@" is sent as the
					// Accept-Connector header: "me@site" sends "site".
					if(mID.contains("@")){
			        	String connector=mID.substring(mID.lastIndexOf("@")+1, mID.length());
			        	post.addHeader("Accept-Connector",connector);
			        }
					multiEntity = new MultipartEntity();
					multiEntity.addPart("id", new StringBody(mID));
					multiEntity.addPart("g_id", new StringBody(mGID));
					multiEntity.addPart("access_key", new StringBody(mAccessKey));
					if (sFilePath != null) {
						File photo = new File(sFilePath);
						String sFileName = photo.getName();
						ContentBody pic;
						if (sFileName.length() > 0) {
							// The MIME type comes from the file extension, with jpg mapped to
							// jpeg: "crop.jpg" gives image/jpeg and "a.png" gives image/png. An
							// empty file name falls back to image/jpeg.
							String sExt = sFileName.substring(sFileName.lastIndexOf(".")+1, sFileName.length());
							sExt = (sExt.equalsIgnoreCase("jpg")) ? "jpeg":sExt;
							pic = new FileBody(photo, String.format("image/%s", sExt));
							WNUtility.log(String.format("File Ext. = %s", sExt));
						}
						else {
							pic = new FileBody(photo, String.format("image/jpeg"));
						}
						multiEntity.addPart("pic", pic);
						multiEntity.addPart("size", new StringBody(String.valueOf(photo.length())));
					}

					post.setEntity(multiEntity);
					HttpResponse response = client.execute(post);
					final StatusLine status = response.getStatusLine();
					int nResult = status.getStatusCode();
					// Only status 200 is parsed. Any other status is formatted as the code
					// followed by the status line and becomes the error text.
					if (nResult == 200) {				
						HttpEntity data = response.getEntity();
						sb = new StringBuilder();
						BufferedReader br = new BufferedReader(new InputStreamReader(data.getContent(), "UTF-8"));
						
						while ((line = br.readLine()) != null) {
							sb.append(line);
						}
						String sJason = sb.toString();
						JSONObject json = new JSONObject(sJason);
						int nCode = json.getInt("code");
						if (nCode == 0) {
							mRet = true;
						}
						else {
							mErrMsg = URLDecoder.decode(json.getString("msg"));
						}
					}
					else {
						final String err = String.format("%d %s", nResult, status.toString());
						WNUtility.log(err);
							mErrMsg = err;
					}
			    } 
	            catch (UnknownHostException e)
	            {
	            	// These IOException subclasses must be caught before IOException, or Java
	            	// rejects the later catches as unreachable. All three give the no-connection
	            	// message, while other exceptions leave mErrMsg as it was, which shows the
	            	// generic text if it is still null.
	            	mErrMsg = getString(R.string.err_internet_no_connection);
	            }
	            catch (SocketTimeoutException e)
	            {
	            	mErrMsg = getString(R.string.err_internet_no_connection);
	            }
	            catch (ConnectTimeoutException ce)
	            {
	            	mErrMsg = getString(R.string.err_internet_no_connection);
	            }
			    catch (IOException e){
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			    // The client is shut down on every path before the result is reported on the UI
			    // thread.
			    client.getConnectionManager().shutdown();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						if (mRet == false) {
							if (mErrMsg == null) {
								mErrMsg = getString(R.string.global_occur_error);
							}
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						}
						else {
							mPhotoUri = null;
							mErrMsg = getString(R.string.global_change_photo_done);
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
							startProgressbar();
							getChatAttenderList(MODE_READ);
						}
					}
				});				
			}
		});
		mThread = thd;
		thd.setDaemon(true);
		thd.start();
	}
	
	private String mChatTitle;
	
	/**
	 * Asks for a chat with the single ID sFID. Its title is chat_msg_private_title formatted with
	 * the other person's name and the user's own name, joined by ", ".
	 */
	private boolean startChat(String sName, String sFID) {// 1:1 private chat 생성하기
		mHttpPost.setOnLoadCompleteListener(onStartChatComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		String title = String.format(getString(R.string.chat_msg_private_title), 
				new StringBuilder(String.valueOf(sName)).append(", ")
				.append(WNUtility.getUserName(mContext)).toString());
		mPostParam.put("title", title);
		mPostParam.put("id_list", sFID);
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/chat/create", mPostParam);
		return mRet;
	}

	/**
	 * Shows at most one cancelable wait dialog. Cancelling it clears mProgDlg so a later call can
	 * show a new one; the request keeps running.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, 
			        new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mProgDlg = null;
						}
			        }
			);
		}
	}
	
	/**
	 * Does nothing when no dialog is showing, so callbacks can call it on every path.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	/**
	 * Menu for the user's own picture: change nickname, change photo or cancel, handled by
	 * onMyImgMenuClick.
	 */
	private void displayMyImgMenu() {
		String[] dialog_menu = new String[] {
			getString(R.string.group_post_change_nick),
			getString(R.string.group_post_change_pic),
			getString(R.string.global_cancel)
		};
	
		AlertDialog.Builder dialog = 
		new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_menu, onMyImgMenuClick);
		dialog.show();
	}

	private DialogInterface.OnClickListener onMyImgMenuClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case 0:		// 닉네임 변경
				inputNick(false);
				break;
			case 1:		// 사진변경
				// Changing the photo needs mounted external storage, where the camera path writes
				// its file; without it only a toast is shown.
				String state = Environment.getExternalStorageState();
				if (!Environment.MEDIA_MOUNTED.equals(state)) {
					Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
				}
				else {
						displayPhotoMenu(true);
				}
				break;
			case 2:		// 취소
				break;
			}
			dialog.dismiss();				
		}
	};

	/**
	 * Offers the gallery or the camera. When isCameraCompatible is false, the camera branch passes
	 * the media store URI text as output. Otherwise it names a file in a DailyCouple folder on
	 * external storage after the current time, using the pattern yyyyMMdd_HHmmss, and keeps it in
	 * mPhotoUri for onActivityResult.
	 */
	private void displayPhotoMenu(boolean bCrop) {
		mIsNeedCrop = bCrop;
		String[] dialog_list = new String[] {
			getString(R.string.global_select_picture),
			getString(R.string.global_take_picture)
		};
	
		AlertDialog.Builder dialog = 
		new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case 0:		// 앨범에서 선택
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, MODE_IMAGE_FROM_GALLERY);
					break;
				case 1:		// 사진 찍기
					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					if (WNUtility.isCameraCompatible() == false) {
						i.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
					}
					else {
						SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
						String mFileName = timeStampFormat.format(new Date(System.currentTimeMillis()));
						mPhotoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + "DailyCouple", String.format("%s.jpg", mFileName)));
						i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
					}
					startActivityForResult(i, MODE_IMAGE_FROM_CAMERA);
					break;
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * OK/cancel dialog whose OK action depends on the mode. Block mode puts mAddIDList on the
	 * launching intent as "id" and sets RESULT_OK; every other mode deletes the friend remembered
	 * by onItemClick. With bExit true, both buttons then finish the activity.
	 */
	private void showConfirm(String message, boolean bExit) {
		boolean bEndActivity = bExit;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (mCurrentMode == MODE_CHAT_BLOCK_USER) {
					Intent i = getIntent();
					i.putExtra("id", mAddIDList);
					((Activity)mContext).setResult(Activity.RESULT_OK, i);					
				}
				else {
					startProgressbar();
					deleteFriend();
				}
				if (bEndActivity) {
					finish();
				}
			}
		});
		dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (bEndActivity) {
					finish();
				}
			}
		});
		dlg.show();
	}

	/**
	 * Removes friend mFID from the friend list; the reply is handled by onDeleteFriendComplete.
	 */
	private boolean deleteFriend() {
		mHttpPost.setOnLoadCompleteListener(onDeleteFriendComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/hotline/unregist", mPostParam);
		return mRet;
	}
	
	/**
	 * On success it removes the row locally instead of reloading the list, keeping the scroll
	 * position and the loaded pages.
	 */
	OnLoadCompleted onDeleteFriendComplete = new OnLoadCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result) {
			JSONObject json;
			int nCode;

			if (bSuccess == true) {
				try {
					json = new JSONObject(result);
					nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
					}
					else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));						
					}
				} catch (JSONException e) {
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
					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						mErrMsg = getString(R.string.chat_friend_delete_done);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						// When the removed row was a group head and not the last row, the flag
						// moves to the next row first. For example, removing head row 2 of 5 marks
						// row 3, which becomes row 2 after the removal.
						if (  (mAdapter.isHead(mSelectPos) == true)
								&&(mSelectPos < mAdapter.getCount()-1)
								) {
							mAdapter.setHead(mSelectPos+1);
						}
						mArticle.remove(mSelectPos);
						mAdapter.notifyDataSetChanged();
					}					
				}
			});
		}
	};

	/**
	 * Adds the checked people, mAddIDList with count mAddIDCnt, to chat mCID as "mem_id". On
	 * success onAddFriendComplete closes the screen with RESULT_OK.
	 */
	private boolean addFriendOnChat() {// 그룹채팅에 새 친구 추가하기
		mHttpPost.setOnLoadCompleteListener(onAddFriendComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("chat_id", mCID);
		mPostParam.put("cnt", mAddIDCnt.toString());
		mPostParam.put("mem_id", mAddIDList);
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/chat/add", mPostParam);
		return mRet;
	}
	
	/**
	 * The same add request on a daemon thread with a form-encoded UTF-8 body, sending the IDs as
	 * "id_list" and reporting through a UI Runnable that matches onAddFriendComplete.
	 */
	private void addFriendOnChat_() {// 그룹채팅에 새 친구 추가하기
		mRet = false;
		mErrMsg = null;
		Thread thd = new Thread (new Runnable() {			
			@Override
			public void run() {
				HttpPost post;
				HttpEntity entity;
				StringBuilder sb;
				String line = null;

				DefaultHttpClient client = new DefaultHttpClient();
			    try
			    {
	                HttpParams param = client.getParams();
	                HttpConnectionParams.setConnectionTimeout(param, 10000);
	                HttpConnectionParams.setSoTimeout(param, 10000);
					post = new HttpPost("https://api.service.example/chat/add");
					if(mID.contains("@")){
			        	String connector=mID.substring(mID.lastIndexOf("@")+1, mID.length());
			        	post.addHeader("Accept-Connector",connector);
			        }
					Vector<NameValuePair> value = new Vector<NameValuePair>();
					value.add(new BasicNameValuePair("id", mID));
					value.add(new BasicNameValuePair("access_key", mAccessKey));
					value.add(new BasicNameValuePair("chat_id", mCID));
					value.add(new BasicNameValuePair("cnt", mAddIDCnt.toString()));
					value.add(new BasicNameValuePair("id_list", mAddIDList));

					entity = new UrlEncodedFormEntity(value,HTTP.UTF_8);
					post.setEntity(entity);
					HttpResponse response = client.execute(post);
					final StatusLine status = response.getStatusLine();
					int nResult = status.getStatusCode();
					if (nResult == HttpStatus.SC_OK) {				
						HttpEntity data = response.getEntity();
						sb = new StringBuilder();
						BufferedReader br = new BufferedReader(new InputStreamReader(data.getContent(), "UTF-8"));
						
						while ((line = br.readLine()) != null) {
							sb.append(line);
						}
						String sJason = sb.toString();
						JSONObject json = new JSONObject(sJason);
						int nCode = json.getInt("code");
						if (nCode == 0) {
							mRet = true;
						}
						else {
							mErrMsg = URLDecoder.decode(json.getString("msg"));
						}
					}
					else {
						final String err = String.format("%d %s", nResult, status.toString());
						WNUtility.log(err);
						mErrMsg = err;
					}
			    } 
	            catch (UnknownHostException e)
	            {
	            	mErrMsg = getString(R.string.err_internet_no_connection);
	            }
	            catch (SocketTimeoutException e)
	            {
	            	mErrMsg = getString(R.string.err_internet_no_connection);
	            }
	            catch (ConnectTimeoutException ce)
	            {
	            	mErrMsg = getString(R.string.err_internet_no_connection);
	            }
			    catch (IOException e){
					e.printStackTrace();
				} catch (Exception e) {
	                e.printStackTrace();
	            }
			    client.getConnectionManager().shutdown();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						if (mRet == false) {
							if (mErrMsg == null) {
								mErrMsg = getString(R.string.global_occur_error);
							}
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						}
						else {
							Intent intent = new Intent();
							setResult(Activity.RESULT_OK, intent);
							finish();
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
	 * On success it sets RESULT_OK with an empty intent and finishes; on failure the screen stays
	 * open with the error toast.
	 */
	OnLoadCompleted onAddFriendComplete = new OnLoadCompleted() {
		
		@Override
		public void onResult(boolean bSuccess, String result) {
			JSONObject json;
			int nCode;
			
			if (bSuccess == true) {
				try {
					json = new JSONObject(result);
					nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
					}
					else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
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
					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						Intent intent = new Intent();
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}
			});
		}
	};

	private void toggleCheck(int position) {
		mAdapter.toggleCheck(position);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Walks the rows in list order and joins the IDs of checked rows with commas, counting them in
	 * mAddIDCnt. Example: rows with IDs "12", "30" and "45", where the first and third are
	 * checked, give "12,45" and a count of 2. No checks give null and a count of 0.
	 */
	private String makeAddIDList() {
		String json = "";
		mAddIDCnt = 0;
		
		int nCnt = mAdapter.getCount();
		for (int idx=0;idx<nCnt;idx++) {
			if (mAdapter.getCheckState(idx) == true) {
				if (mAddIDCnt > 0) {
					json = new StringBuilder(String.valueOf(json)).append(",").toString();
				}
				json = new StringBuilder(String.valueOf(json)).append(mAdapter.getID(idx)).toString();
				mAddIDCnt++;
			}
		}
		WNUtility.log("makeAddIDList() : Json = " + json);
		WNUtility.log("makeAddIDList() : Count = " + mAddIDCnt.toString());
		return (mAddIDCnt > 0) ? json:null;
	}
	
	/**
	 * Sends the address and coordinates to the checked people. In chat mode g_id is the chat ID.
	 * In send-location mode it is the first g_id parsed from mAddIDList as an "id_list" JSON
	 * object, or "0" when mAddIDList is null or cannot be parsed that way. In any other mode it is
	 * "0".
	 */
	private boolean sendLocation() {// 지정한 그룹멤버들에게 내 위치 알리기
		mHttpPost.setOnLoadCompleteListener(onSendLocationComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		if (mCurrentMode == MODE_CHAT_SEND_LOCATION) {
			mGID = mCID;	// the group is the room the list was opened for
			mPostParam.put("g_id", mGID);
		}
		else if (mCurrentMode == MODE_SEND_LOCATION) {
			if (mAddIDList != null) {
				String sGID;
				JSONObject json;
				try {
					json = new JSONObject(mAddIDList);
					sGID = new JSONArray(json.getString("id_list")).getJSONObject(0).getString("g_id").toString();
					mPostParam.put("g_id", sGID);
				} catch (JSONException e) {
					mPostParam.put("g_id", "0");
				}
			}
			else {
				mPostParam.put("g_id", "0");
			}
		}
		else {
			mPostParam.put("g_id", "0");
		}
		mPostParam.put("cnt", mAddIDCnt.toString());
		mPostParam.put("id_list", mAddIDList);
		mPostParam.put("addr", mAddress);
		mPostParam.put("latit", mLatit);
		mPostParam.put("longit", mLongit);
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/wn0074", mPostParam);
		return mRet;
	}
	
	/**
	 * The same location send on a daemon thread, always with g_id "0", reporting through a UI
	 * Runnable that matches onSendLocationComplete.
	 */
	private void sendLocation_() {// 지정한 그룹멤버들에게 내 위치 알리기
		mRet = false;
		mErrMsg = null;
		Thread thd = new Thread (new Runnable() {			
			@Override
			public void run() {
				HttpPost post;
				HttpEntity entity;
				StringBuilder sb;
				String line = null;

				DefaultHttpClient client = new DefaultHttpClient();
			    try
			    {
	                HttpParams param = client.getParams();
	                HttpConnectionParams.setConnectionTimeout(param, 10000);
	                HttpConnectionParams.setSoTimeout(param, 10000);
					post = new HttpPost("https://api.service.example/wn0074");
					if(mID.contains("@")){
			        	String connector=mID.substring(mID.lastIndexOf("@")+1, mID.length());
			        	post.addHeader("Accept-Connector",connector);
			        }
					Vector<NameValuePair> value = new Vector<NameValuePair>();
					value.add(new BasicNameValuePair("id", mID));
					value.add(new BasicNameValuePair("g_id", "0"));
					value.add(new BasicNameValuePair("cnt", mAddIDCnt.toString()));
					value.add(new BasicNameValuePair("id_list", mAddIDList));
					value.add(new BasicNameValuePair("addr", mAddress));
					value.add(new BasicNameValuePair("latit", mLatit));
					value.add(new BasicNameValuePair("longit", mLongit));
					value.add(new BasicNameValuePair("access_key", mAccessKey));

					entity = new UrlEncodedFormEntity(value,HTTP.UTF_8);
					post.setEntity(entity);
					HttpResponse response = client.execute(post);
					final StatusLine status = response.getStatusLine();
					int nResult = status.getStatusCode();
					if (nResult == 200) {				
						HttpEntity data = response.getEntity();
						sb = new StringBuilder();
						BufferedReader br = new BufferedReader(new InputStreamReader(data.getContent(), "UTF-8"));
						
						while ((line = br.readLine()) != null) {
							sb.append(line);
						}
						String sJason = sb.toString();
						JSONObject json = new JSONObject(sJason);
						int nCode = json.getInt("code");
						if (nCode == 0) {
							mRet = true;
						}
						else {
							mErrMsg = URLDecoder.decode(json.getString("msg"));
						}
					}
					else {
						final String err = String.format("%d %s", nResult, status.toString());
						Log.d("AppLog", err);
						mErrMsg = err;
					}
			    } 
	            catch (UnknownHostException e)
	            {
	            	mErrMsg = getString(R.string.err_internet_no_connection);
	            }
	            catch (SocketTimeoutException e)
	            {
	            	mErrMsg = getString(R.string.err_internet_no_connection);
	            }
	            catch (ConnectTimeoutException ce)
	            {
	            	mErrMsg = getString(R.string.err_internet_no_connection);
	            }
			    catch (IOException e){
					e.printStackTrace();
				} catch (Exception e) {
	                e.printStackTrace();
	            }
			    client.getConnectionManager().shutdown();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						finish();
						if (mRet == false) {
							if (mErrMsg == null) {
								mErrMsg = getString(R.string.global_occur_error);
							}
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						}
						else {
							mErrMsg = getString(R.string.home_sched_send_loc_done);
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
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
	 * Reply to sendLocation. It closes the screen whether or not the send worked, then reports the
	 * outcome.
	 */
	OnLoadCompleted onSendLocationComplete = new OnLoadCompleted() {
		
		@Override
		public void onResult(boolean bSuccess, String result) {
			JSONObject json;
			int nCode;
			
			if (bSuccess == true) {
				try {
					json = new JSONObject(result);
					nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
					}
					else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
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
					// finish runs before the toast, and the toast uses the application context, so
					// it still shows after the screen closes.
					finish();
					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						mErrMsg = getString(R.string.home_sched_send_loc_done);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};

	/**
	 * Creates a group chat from the checked IDs, with group mGID and title mChatTitle as set by
	 * checkSameGroup, and "b_friend" set to Y.
	 */
	private boolean makeNewChat() {// 넘어온 IDList를 기반으로 새로운 채팅 방 개설하기
		mHttpPost.setOnLoadCompleteListener(onMakeNewChatComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("g_id", mGID);
		mPostParam.put("cnt", mAddIDCnt.toString());
		mPostParam.put("id_list", mAddIDList);
		mPostParam.put("title", mChatTitle);
		mPostParam.put("b_friend", "Y");
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/chat/create", mPostParam);
		return mRet;
	}
	
	/**
	 * Set by onMakeNewChatComplete: true when the reply's title is anything other than the text
	 * "null", in which case that decoded title replaces mChatTitle.
	 */
	private boolean mIsExistChat		= false;
	
	/**
	 * On success it raises the "b_chat_update" flag, opens ChatRoom with the chat ID, title and
	 * group, and finishes this screen.
	 */
	OnLoadCompleted onMakeNewChatComplete = new OnLoadCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result) {
			JSONObject json;
			int nCode;

			if (bSuccess == true) {
				try {
					json = new JSONObject(result);
					nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
						mChatID = json.getString("chat_id");
						String sChatTitle = json.getString("title");
						if (sChatTitle.equals("null")) {
							mIsExistChat = false;
						}
						else {
							mIsExistChat = true;
							mChatTitle = URLDecoder.decode(sChatTitle);
						}
					    SharedPreferences.Editor editor = mPref.edit();
					    editor.putBoolean("b_chat_update", true);
					    editor.commit();
					}
					else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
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
					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						if (mIsExistChat == false){
						    SharedPreferences.Editor editor = mPref.edit();
						    editor.putBoolean("b_chat_update", true);
						    editor.commit();
						}
						Intent intent = new Intent(ChatFriend.this, ChatRoom.class);
						intent.putExtra("chat_id", mChatID);
						intent.putExtra("title", mChatTitle);
						intent.putExtra("g_id", mGID);
						startActivity(intent);
						finish();
					}
				}
			});
		}
	};

	/**
	 * Shortened name kept by makePrivateChat for the fallback room title.
	 */
	String mNewNick = null;
	
	/**
	 * Builds the one-entry id_list JSON by hand: g_id "3" and ID "9" give
	 * {"id_list":[{"g_id":"3","id":"9"}]}. The request's own "g_id" is mGID, not aGID. Names
	 * longer than 10 characters are cut to 8 plus "..", so "abcdefghijk" becomes "abcdefgh..".
	 */
	private boolean makePrivateChat(String aGID, String sFID, String aFNick) {	// 1:1 private chat 생성하기
		mHttpPost.setOnLoadCompleteListener(onMakePrivateChatComplete);
		String sGID = aGID;
		String sFNick = aFNick;
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("g_id", mGID);
		mPostParam.put("cnt", "1");
		String sIdList = "{\"id_list\":[{\"g_id\":\"" + sGID + "\",\"id\":\"" + sFID + "\"}]}";
		mPostParam.put("id_list", sIdList);
		String sNick;
		if (sFNick.length() > 10) {
			sNick = new StringBuilder(String.valueOf(sFNick.substring(0, 8))).append("..").toString();
		}
		else {
			sNick = sFNick;
		}
		mNewNick = sNick;
		mPostParam.put("title", String.format(getString(R.string.chat_msg_private_title), sNick));
		mPostParam.put("b_friend", "N");
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/chat/create", mPostParam);
		return mRet;
	}
	
	/**
	 * On success it raises "b_chat_update" and opens the room. The title is the decoded reply
	 * title, or, when that is "null", the private-title format with mNewNick. This screen stays
	 * open.
	 */
	OnLoadCompleted onMakePrivateChatComplete = new OnLoadCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result) {
			JSONObject json;
			int nCode;
			
			if (bSuccess == true) {
				try {
					json = new JSONObject(result);
					nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
						mChatID = json.getString("chat_id");
						mTitle = json.getString("title");
						if (mTitle.equals("null")) {
							mTitle = String.format(getString(R.string.chat_msg_private_title), mNewNick);
						}
						else {
							mTitle = URLDecoder.decode(mTitle);
						}
					    SharedPreferences.Editor editor = mPref.edit();
					    editor.putBoolean("b_chat_update", true);
					    editor.commit();
					}
					else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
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
					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						Intent intent = new Intent(ChatFriend.this, ChatRoom.class);
						intent.putExtra("chat_id", mChatID);
						intent.putExtra("title", mTitle);
						startActivity(intent);
					}
				}
			});
		}
	};
	
	/**
	 * Only RESULT_OK results are handled; cancelled picks, crops and reports do nothing.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle bundle;
		Log.i(ChatFriend.class.getSimpleName(), "onActivityResult requestCode="+requestCode+", resultCode="+resultCode);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case MODE_CAMERA_CROP:	//	Delete Tmp File
				// Once the crop has returned, the camera capture in mPhotoUri is deleted, because
				// only the cropped bitmap is uploaded.
				File captureFile = new File(mPhotoUri.getPath());
				if (captureFile.exists()) {
					captureFile.delete();
				}
				// the cropped image is then saved like a gallery crop
			case MODE_IMAGE_CROP:	//	Crop
				bundle = data.getExtras();
				if (bundle != null) {
					// The crop returns a bitmap in the "data" extra. It is written to crop.jpg in
					// the app's data directory and uploaded from there; if saving fails, any
					// partial file is deleted.
					String sCropFile = getApplicationInfo().dataDir + "/crop.jpg";	// /data/data/com.jalbelia.dailycouple on a device
					Bitmap imgCrop = (Bitmap) bundle.getParcelable("data");
					if (WNUtility.saveCropFile(sCropFile, imgCrop) == true) {
						startProgressbar();
						changeProfilePhoto(sCropFile);
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
						File file = new File(sCropFile);
						if (file.exists()) {
							file.delete();
						}
					}
				}
				break;
			case MODE_IMAGE_FROM_GALLERY:	//	Select From Galley
				mPhotoUri = data.getData();
				if (mIsNeedCrop) {
					// Requests a 400x400 square crop (aspect 1:1) returned as bitmap data, which
					// arrives under MODE_IMAGE_CROP.
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(mPhotoUri, "image/*");
					intent.putExtra("outputX", 400);
					intent.putExtra("outputY", 400);
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("scale", true);
					intent.putExtra("return-data", true);
					startActivityForResult(intent, MODE_IMAGE_CROP);
				}
				else {
					String path = WNUtility.getRealImagePathFromURI(this, mPhotoUri);
					if (path != null) {
						startProgressbar();
						changeProfilePhoto(path);
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case MODE_IMAGE_FROM_CAMERA:	//	Take a New Picture
				// When isCameraCompatible is false, the camera's own "data" bitmap is inserted
				// into the media store and that URI is used. Otherwise mPhotoUri already holds the
				// file chosen in displayPhotoMenu.
				if (WNUtility.isCameraCompatible() == false) {
					Bitmap bm = (Bitmap)data.getExtras().get("data");
					String sImg = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null);
					mPhotoUri = Uri.parse(sImg);
				}
				if (mPhotoUri == null) {
					Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
				}
				else {
					if (mIsNeedCrop) {
						Intent intent = new Intent("com.android.camera.action.CROP");
						intent.setDataAndType(mPhotoUri, "image/*");
						intent.putExtra("outputX", 400);
						intent.putExtra("outputY", 400);
						intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY", 1);
						intent.putExtra("scale", true);
						intent.putExtra("return-data", true);
						// Camera crops come back under MODE_CAMERA_CROP so the capture file is
						// removed before the shared crop handling runs.
						startActivityForResult(intent, MODE_CAMERA_CROP);
					}
					else {
						String path = WNUtility.getRealImagePathFromURI(this, mPhotoUri);
						if (path != null) {
							startProgressbar();
							changeProfilePhoto(path);
						}
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			case REPORT_USER:
				// Returns the selected IDs and the chosen report reason on the launching intent,
				// then closes the screen.
				String report = data.getStringExtra("report");
				Log.i(ChatFriend.class.getSimpleName(), "onActivityResult report="+report);
				Intent i = getIntent();
				i.putExtra("id", mAddIDList);
				i.putExtra("report", report);
				setResult(Activity.RESULT_OK, i);
				finish();
				break;
			}
		}
	}
}
