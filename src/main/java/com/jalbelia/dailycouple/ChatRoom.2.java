package com.jalbelia.dailycouple;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Log;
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
import android.widget.Toast;

import com.google.android.gms.maps.LocationSource;
import com.jalbelia.dailycouple.helper.MessageDbAdapter;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoom extends Activity implements LocationListener, LocationSource {
	final String			MSG_TYPE_TEXT = "0";
	final String			MSG_TYPE_PHOTO = "1";
	final String			MSG_TYPE_LOCATION = "2";
	final String			MSG_TYPE_NEW_ATTENDER = "5";
	final String			MSG_TYPE_LEAVE = "6";
	final String			XCH_START = "x0";
	final String			XCH_PHOTO_YES = "x11";
	final String			XCH_PHOTO_NO = "x12";
	final String			XCH_PHOTO_SEND = "x3";
	final String			XCH_PHOTO_COMPLETE = "x4";
	final String			XCH_LOCATION_YES = "x51";
	final String			XCH_LOCATION_NO = "x52";
	final String			XCH_LOCATION_SEND = "x6";
	final String			XCH_LOCATION_COMPLETE = "x7";
	
	static int 				CHAT_SAFE = 1;
	static int 				CHAT_HOTLINE = 2;
	
	private Context 		mContext;
	private String 			mCID;
	private String 			mID;
	private MessageDbAdapter	mDbHelper;
	
	private ListView 		mListArticle;
	private EditText 		mEdtPost;
	
    private ArticleAdapter mAdapter;
    private ArrayList<Article>	mArticle;
	
    private TextView 		mTxtTitle;
	private TextView 		mTxtPosition;
	
	private LinearLayout	mLayExchange;
	private LinearLayout	mLayPanel;
	private Button			mBtnCamera;
	private Button			mBtnSocket;
	
	private TextView 		mTxtNewMsg;
	
	private int 			mChatMode = CHAT_SAFE;
	
	private final int 		EXCHANGE_PHOTO_NONE = 1;
	private final int		EXCHANGE_PHOTO_YES_NONE = 11;
	private final int		EXCHANGE_PHOTO_NO_NONE = 12;
	private final int		EXCHANGE_PHOTO_NONE_YES = 13;
	private final int		EXCHANGE_PHOTO_NONE_NO = 14;
	private final int		EXCHANGE_PHOTO_YES_YES = 15;
	private final int		EXCHANGE_PHOTO_YES_NO = 16;
	private final int		EXCHANGE_PHOTO_NO_YES = 17;
	private final int		EXCHANGE_PHOTO_NO_NO = 18;
	private final int		EXCHANGE_PHOTO_SEND_NOSEND = 19;
	private final int		EXCHANGE_PHOTO_NOSEND_SEND = 20;
	private final int		EXCHANGE_PHOTO_SEND_SEND = 21;
	
	private final int 		EXCHANGE_PHOTO_WAITING = 2;
	private final int 		EXCHANGE_PHOTO_BOTH_YES = 3;
	private final int 		EXCHANGE_PHOTO_UPLOADED = 4;
	
	private final int 		EXCHANGE_LOCATION_NONE = 5;
	private final int		EXCHANGE_LOCATION_YES_NONE = 51;
	private final int		EXCHANGE_LOCATION_NO_NONE = 52;
	private final int		EXCHANGE_LOCATION_NONE_YES = 53;
	private final int		EXCHANGE_LOCATION_NONE_NO = 54;
	private final int		EXCHANGE_LOCATION_YES_YES = 55;
	private final int		EXCHANGE_LOCATION_YES_NO = 56;
	private final int		EXCHANGE_LOCATION_NO_YES = 57;
	private final int		EXCHANGE_LOCATION_NO_NO = 58;
	private final int		EXCHANGE_LOCATION_SEND_NOSEND = 59;
	private final int		EXCHANGE_LOCATION_NOSEND_SEND = 60;
	private final int		EXCHANGE_LOCATION_SEND_SEND = 61;
	
	private final int 		EXCHANGE_LOCATION_WAITING = 6;
	private final int 		EXCHANGE_LOCATION_BOTH_YES = 7;
	private final int 		EXCHANGE_LOCATION_EXCHANGING = 8;
	private final int 		EXCHANGE_LOCATION_COMPLETE = 9;
	
	private static String	CHAT_MSG_LOCK = "msg_lock";
	private int				mExchangeMode = EXCHANGE_PHOTO_NONE;
	
	private final boolean MSG_SPEED_UP = true;
	
	// socket test variables
	private final boolean SOCKET_LOCAL_TEST = false;
	private boolean USE_SOCKET_ENCRYPT = true;
	private final boolean SOCKET_LOAD_TEST = false;
	
	private final int MODE_PERSON_ADD = 0;
	
	// msg get mode
	private final int MODE_MSG_GET_ALL = 1;
	private final int MODE_MSG_GET_NEW = 2;
	private final int MODE_MSG_GET_REFRESH = 3;
	private final int MODE_MSG_GET_NEW_EXCEPT_ME = 4;

	// request codes and operation modes
	private final int MODE_ATTENDER_LIST = 10;
	private final int MODE_MSG_DEL_EMPTY = 11;
	private final int MODE_MSG_DEL_QUIT = 12;
	private final int MODE_ATTACH_FROM_CAMERA = 20;
	private final int MODE_ATTACH_FROM_GALLERY = 21;
	private final int MODE_SET_BG_FROM_GALLERY = 22;
	private final int MODE_SET_BG_FROM_CAMERA = 23;
	private final int MODE_IMAGE_FROM_CAMERA = 30;
	private final int MODE_IMAGE_FROM_GALLERY = 31;
	private final int MODE_IMAGE_CROP = 32;
	private final int MODE_CAMERA_CROP = 33;
	private final int MODE_LOAD_MAP = 40;
	private final int CALL_SUB_MENU = 41;
	private final int CALL_SAFE_POPUP = 42;
	private final int CALL_REPUTATION = 43;

	private final int MODE_SEND_MY_PHOTO = 44;
	
	private final int SELECT_REPORT = 45;
	private final int SELECT_ATTENDER_FOR_BLOCK = 46;
	private final int SELECT_ATTENDER_FOR_REPORT = 47;
	
	private Thread			mThread = null;
	private InputMethodManager mIme = null;
	
	private boolean			mRet = true;
	
	public ChatRoom() {
		mProgDlg = null;
		mPref = null;
		mErrMsg = null;
		mHID = "";
		mFID = "";
		mIsHotline = false;
		
		mChatCnt = 0;
		
		mImgDownloader = new WNImageDownloader();
		
		mLatestMID = "0";
		
		mWNU = new WNUtility();
		mDBRet = true;
		
		// For Media
		mPhotoUri = null;
		mCurrentAttach = -1;
		mFilePhoto = null;
		
		mMsgIndex = 0;
		mMsgContent = "";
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
				case R.id.txtNew:
					mTxtNewMsg.setText("");
					mTxtNewMsg.setVisibility(View.GONE);
					break;
					
				case R.id.btnYes:
					startProgressbar();
					sendExchangeAction(mExchangeMode, true, null, null);
					break;
					
				case R.id.btnNo:
					startProgressbar();
					sendExchangeAction(mExchangeMode, false, null, null);
					break;
					
				case R.id.btnExCamera:
			    	// check sdcard available
			    	String state = Environment.getExternalStorageState();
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
					
				case R.id.btnClose:
					hideYesNo();
					mBtnCamera.setVisibility(View.GONE);
					mLayExchange.setVisibility(View.GONE);
					break;
					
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
				
				switch(which) {
				// select from gallery
				case 0:
			    	// check sdcard available
			    	String state = Environment.getExternalStorageState();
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
						
					case 2:
						if (!WNUtility.isConnected(mContext)) {
							Toast.makeText(getApplicationContext(), getString(R.string.err_internet_no_connection), 
									Toast.LENGTH_SHORT).show();
							break;
						}
						
						showLocationConfirm(getString(R.string.global_location_send_confirm), false);
						break;
				}
				dialog.dismiss();
			}
		};
			  
	    /**
	     * Menu for a message that was not sent : resend
	     */
	    onMenuClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0 && !WNUtility.isConnected(mContext)) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.err_internet_no_connection), 
							Toast.LENGTH_SHORT).show();
					return;
				}
				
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
				        	String sType = jArr.getJSONObject(0).getString("type");
				        	
				        	String sMID = jArr.getJSONObject(0).getString("msg_id");
				        	
							String sMsg = jArr.getJSONObject(0).getString("msg");
							// check null value of message string
							if (!sMsg.equals("null"))
								sMsg = URLDecoder.decode(sMsg, "UTF-8");
							else
								// rewrite sMsg if it is null value
								sMsg = " ";
							
							ArrayList<String> listPhoto = new ArrayList<String>();
							ArrayList<String> listThumb = new ArrayList<String>();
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
							if (!sTime.equals("null")) {
								sTime = URLDecoder.decode(sTime, "UTF-8");
								sTime = WNUtility.getLocalFromGMT(mContext, sTime);
							}
							else
								sTime = "";

							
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
							
							String sImg = msg.getString("image").toString();
							if (!sImg.equals("null")) {
								sImg = WNUtility.convertPicPath(URLDecoder.decode(sImg, "UTF-8"), 100);
							}
							
							final Article item = new Article(sType, sMID, sID, sNick, sImg, sMsg, listPhoto, listThumb, listLoc, sTime, true);
							
							// check overlapped message id
							int cnt = mAdapter.getCount();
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
								
								if (mDBRet && !WNUtility.insertChatMsg(
										mContext, 
										sType, sMID, 
										sID, sNick, sImg, sMsg, 
										listPhoto, listThumb, listLoc, 
										sTime, mCID))
									mDBRet = false;
								
								// MAX ID is highest one, not last one
								cnt = mAdapter.getCount();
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
					
							rcvType = sType;
							rcvNick = sNick;
							rcvMsg = sMsg;
							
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
						mIsDownloadingOldMsg = false;
						stopProgressbar();
						
						if (!mPushRet) {
							if (mPushErrMsg != null)
								Toast.makeText(getApplicationContext(), 
										mPushErrMsg, Toast.LENGTH_SHORT).show();

							SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean("b_msg_update", true);
							editor.commit();
						}
						else {
							// if scrollbar don't reach bottom, don't force scroll down
							// only display 'new message incoming' bar
							int lastPos = mListArticle.getLastVisiblePosition();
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
				        	
				            String sTime = jArr.getJSONObject(0).getString("reg_date").toString();
				        	if (!sTime.equals("null")) {
								sTime = URLDecoder.decode(sTime, "UTF-8");
				        		sTime = WNUtility.getLocalFromGMT(mContext, sTime);
				        	}
				        	else
				        		sTime = "";

							final Article item = new Article(sType, sMID, sID, sNick, sImg, sMsg, listPhoto, listThumb, listLoc, sTime, true);
							
							// insert new message
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mArticle.add(item);
								}
							});
							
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
							if (cnt > 1) {
								String no = mAdapter.getMId(cnt - 1);	// got last one
								if (no != null) {
									int mid = Integer.valueOf(no);
									if (mid > Integer.valueOf(mLatestMID)) {
										mLatestMID = String.valueOf(mid);
									}
								}
							}
							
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

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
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
			@Override
			public void onResult(boolean bSuccess, String result) {
				boolean bRet = false;
				String sErr = null;
				
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						
						int nCode = json.getInt("code");
						if (nCode == 0) {
							// ignore the result if it belongs to another chat
							String cid = "";
							if (json.has("chat_id")) {
								cid = json.getString("chat_id");
							}

							boolean bExit = false;
							if (cid != null && !cid.equals("null") && !cid.equals(mCID)) {
								bExit = true;
								WNUtility.log(" readMessage() EXIT : read cid - " + cid + ", mCID - " + mCID);
							}

							// get chat room title
							String sTitle;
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
									}
								});
							}
							
							JSONArray jArr = new JSONArray(json.getString("msg_list"));
							int nCnt = jArr.length();

							// if the list is empty, my own messages are included too
							boolean isReceiveMyMsg = false;
							if (mAdapter.isEmpty()) {
								isReceiveMyMsg = true;
							}

							// set hotline flag
							if (!bExit) {
								if (json.getBoolean("b_hotline"))
									mChatMode = CHAT_HOTLINE;
								else
									mChatMode = CHAT_SAFE;
							}
							
							if (!bExit && mChatMode == CHAT_SAFE) {
								// x_stamp
								JSONObject xch = json.getJSONObject("x_stamp");
								mXchMe = xch.getString("me");
								mXchYou = xch.getString("other");
							}
							
							if (nCnt >= 1 && !bExit) {

								// if scrollbar don't reach bottom, don't force scroll down
								// only display 'new message incoming' bar
								if (rcvType != null && rcvNick != null && rcvMsg != null) {
									int lastPos = mListArticle.getLastVisiblePosition();
									int listCnt = mListArticle.getCount();
									
									if (listCnt > 4 && lastPos < listCnt - 2)
										mIsViewing = true;
									else
										mIsViewing = false;
								}
								else
									mIsViewing = false;
								
								if (mReadMode == MODE_MSG_GET_NEW || mReadMode == MODE_MSG_GET_NEW_EXCEPT_ME) {
									WNUtility.startTransaction(mContext);
								}

								for (int i = 0; i < nCnt; i++) {
						        	// get message data
						        	JSONObject msg = null;
						        	String sMID = jArr.getJSONObject(i).getString("msg_id").toString();
									
						        	String sType = jArr.getJSONObject(i).getString("type").toString();
						        	
									msg = jArr.getJSONObject(i).getJSONObject("user");
									String sID = msg.getString("mem_id");
									if (!sID.equals("null")) {
										sID = URLDecoder.decode(sID, "UTF-8");

										// exclude received message of mine
										if (mReadMode == MODE_MSG_GET_NEW || mReadMode == MODE_MSG_GET_NEW_EXCEPT_ME) {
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

									String sImg = msg.getString("image");
									if (!sImg.equals("null")) {
										sImg = WNUtility.convertPicPath(URLDecoder.decode(sImg, "UTF-8"), 100);
									}
									
									String sMsg = "";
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
									
									String sTime = jArr.getJSONObject(i).getString("reg_date");
									if (!sTime.equals("null")) {
										sTime = URLDecoder.decode(sTime, "UTF-8");
										sTime = WNUtility.getLocalFromGMT(mContext, sTime);
									}
									else
										sTime = "";
									
									final Article item = new Article(sType, sMID, sID, sNick, sImg, sMsg, listPhoto, listThumb, listLoc, sTime, true);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mArticle.add(item);
										}
									});
							        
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
								
								if (mReadMode == MODE_MSG_GET_NEW || mReadMode == MODE_MSG_GET_NEW_EXCEPT_ME) {
									if (mDBRet)
										WNUtility.stopTransaction(true);	// end transaction for DB insertion
									else
										WNUtility.stopTransaction(false);	// end transaction for DB insertion
								}
								
								SharedPreferences.Editor editor = mPref.edit();
								editor.putBoolean("update_last_msg", true);
								editor.commit();
								
								// MAX ID is highest one, not last one
								int cnt = mAdapter.getCount();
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
						mIsDownloadingOldMsg = false;
						stopProgressbar();
						mAdapter.notifyDataSetChanged();
						
						if (!RET) {
							if (ERR != null)
								Toast.makeText(getApplicationContext(), 
										ERR, Toast.LENGTH_SHORT).show();
							
							SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean("b_msg_update", true);
							editor.commit();
						}
						else {
							int listCnt = mListArticle.getCount();
							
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
			@Override
			public void onResult(boolean bSuccess, String result) {
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						
						int nCode = json.getInt("code");
						if (nCode == 0) {
							JSONArray arrMember = json.getJSONArray("mem_list");
							int cnt = arrMember.length();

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
						
						if (mRet && mMemberList.size() > 0) {
							mFID = "" + mMemberList.get(0);
							
							Intent intent = new Intent(mContext, ChatSafePopup.class);
							intent.putExtra("cid", mCID);
							intent.putExtra("fid", mFID);

							// get info from database
							HashMap<String, String> info = WNUtility.getChatInfo(mContext, mCID);
							intent.putExtra("name", info.get("nick"));
							intent.putExtra("sex", info.get("sex"));
							
							startActivityForResult(intent, CALL_SAFE_POPUP);
							
					    	// update pref
							String prefId = "chat_" + mCID + "_first";
							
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
			@Override
			public void onResult(boolean bSuccess, String result) {
				synchronized (CHAT_MSG_LOCK) {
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

								mMyMsgRet = true;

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
			@Override
			public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
				String sentMsgId = "";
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

				final HashMap<String, String> dataMap = userMap; 
		    	final String sSentMsgId = sentMsgId;

		    	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// remove attached file
						File attach = new File(dataMap.get("attach"));
						String s = dataMap.get("cid");

						if (attach.exists()) {
							attach.delete();
							WNUtility.log("sendMsgWithPhoto() : " + attach.getPath() + " file deleted.");
						}
						
						stopProgressbar();
						
						if (!mRet) {
							if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), 
									mErrMsg, Toast.LENGTH_SHORT).show();
						}
						else {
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
							readOneMessage(msg_id);
							mPhotoUri = null;
						}
					}
				});
			}
		};
		
		
		onEmptyMsgComplete = new WNHttpPost.OnLoadCompleted() {
			@Override
			public void onResult(boolean bSuccess, String result) {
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
							SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean("b_chat_quit", true);
							editor.putString("chat_id", mCID);
							editor.commit();

							mDbHelper.leave(Integer.valueOf(mCID));
							mDbHelper.close();

							finish();
						}
					}
				});
			}
		};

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
			@Override
			public void onClick(View v) {
				Intent intent = null;
				String fid = "";
				int msgidx = 0;
				String photo_url = "";
				
				switch(v.getId()) {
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
			@Override
			public boolean onLongClick(View v) {
				switch(v.getId()) {
				case R.id.txtMsg:
				case R.id.txtMyMsg:
					// the position of the message is stored in the view tag
					int nPos = (Integer) v.getTag();
					mMsgContent = mAdapter.getMsg(nPos);
					mMsgSelected = nPos;
					
					if (mMsgContent.length() > 0)
						displayMsgMenu();
					break;
				}
				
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
					case 0:
						// Copy strings to clipboard
						ClipboardManager cboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
						cboard.setText(mMsgContent);
						Toast.makeText(getApplicationContext(),
								getString(R.string.global_clipboard_copy_done), Toast.LENGTH_SHORT).show();
						break;
						
					case 1:
						// Send Intent
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, mMsgContent);
						
						startActivity(Intent.createChooser(intent, getString(R.string.global_share)));
						break;
						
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
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
					case R.id.blank_layout:
						mLayPanel.setVisibility(View.GONE);
						break;
						
					case R.id.txtPrev:
						mLayPanel.setVisibility(View.GONE);
						break;
						
					case R.id.txtNext:
						if (mSearchPos == mSearchList.size() - 1)
							mSearchPos = 0;
						else
							mSearchPos++;
						
						mTxtPosition.setText((mSearchPos + 1) + "/" + mSearchList.size());
						mListArticle.setSelection(mSearchList.get(mSearchPos));
						break;
				}
			}
		};
		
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
			@Override
			public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
				boolean ret = false;
				String err = null;
				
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
}
