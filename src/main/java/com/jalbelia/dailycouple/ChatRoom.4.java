package com.jalbelia.dailycouple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.android.gms.maps.LocationSource;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class ChatRoom extends Activity implements LocationListener, LocationSource{
	static int CHAT_HOTLINE = 2;
	
	private Context mContext;
	private ArticleAdapter mAdapter;
	private String mCID;
	private String mGID;
	private int mChatMode;
	private SharedPreferences mPref;
	private String mID;
	private Uri mPhotoUri;
	private String mErrMsg;
	private boolean mRet;
	private HashMap<String, String> mPostParam;
	private String mAccessKey;
	private int mCurrentAttach;
	private boolean mIsTested;

	boolean mIsNeedCrop;

	private int mExchangeMode;

	WNHttpPost.OnLoadFileCompleted onChangePhotoComplete;
	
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
		case 0:
			SharedPreferences.Editor ed = mPref.edit();
			ed.putBoolean("b_chat_update", true);
			ed.commit();

			
			readMessage(mCID, 2);
			break;
				
			case 45:
				String toStr = data.getStringExtra("report");
				int code = Integer.parseInt(toStr);
				startProgressbar();
				reportUser(code);
				break;
				
			case 46:
				String sMsg = getString(R.string.chat_block_question);
				confirmBlockUser(sMsg, false);
				break;
				
			case 44:
				filepath = mPhotoUri.getPath();
				if(mPhotoUri != null){
					file = WNUtility.changePicSize(filepath, null);
					if(mExchangeMode == 20) {
						startProgressbar(R.string.chat_exchange_photo_send_send);
					}
					sendExchangeAction(mExchangeMode, false, file.getAbsolutePath(), null);
					
				}else{
					Toast.makeText(this.getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
				}
				break;
				
			case 40:
				if (resultCode == Activity.RESULT_OK) {
					String address = data.getStringExtra("address");
					String latit = data.getDoubleExtra("latitude", 0.00) + "";
					String longit = data.getDoubleExtra("longitude", 0.00) + "";
					startProgressbar();
					sendMyLocation(address, latit, longit);
				}
				break;
				
			case 30:
				if(!WNUtility.isCameraCompatible()) {
					bm = (Bitmap) data.getExtras().get("data");
					mPhotoUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null));
				}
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
					startActivityForResult(crop, 33);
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
				
			case 31:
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
					startActivityForResult(crop, 32);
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
				
			case 33:
				file = new File(mPhotoUri.getPath());
				if(file.exists())
					file.delete();
				// fall through: the cropped image is handled below
			case 32:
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
				
			case 41:
				int menu = data.getIntExtra("menu", -1);
				if(menu < 0)
					return;
				
				if(mChatMode == CHAT_HOTLINE) {
					switch(menu) {
					case 0:
						Intent invite = new Intent(mContext, ChatFriend.class);
						invite.putExtra("mode", 4);
						invite.putExtra("chat_id", mCID);
						startActivityForResult(invite, 0);
						break;
					case 1:
						Intent game_result = new Intent(mContext, ChatFriend.class);
						game_result.putExtra("mode", 5);
						game_result.putExtra("chat_id", mCID);
						startActivity(game_result);
						break;
					case 2://clear chat
						if(mAdapter.getCount() < 1) {
							String msg = getString(R.string.chat_msg_no_list);
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
							return;
						}
						
						startProgressbar(0);
						emptyMsgFromDB(11);
						break;
						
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
						startActivityForResult(chatwith, 46);
						break;
						
					case 6:
						Intent sync_menu = new Intent(mContext, ChatFriend.class);
						sync_menu.putExtra("mode", 24);
						sync_menu.putExtra("chat_id", mCID);
						startActivityForResult(sync_menu, 47);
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
						startActivityForResult(chatwith, 46);
						break;
						
					case 4:
						Intent sync_menu = new Intent(mContext, ChatFriend.class);
						sync_menu.putExtra("mode", 24);
						sync_menu.putExtra("chat_id", mCID);
						startActivityForResult(sync_menu, 47);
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
				
			case 42:
				if(data.getBooleanExtra("block", false)) {
					showConfirm(getString(R.string.chat_quit_confirm), false);
					return;
				}
				finish();
				break;
				
			case 43:
				mIsTested = true;
				break;
				
			case 20:
				if(!WNUtility.isCameraCompatible()) {
					bm = (Bitmap) data.getExtras().get("data");
					mPhotoUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null));
				}
				filepath = mPhotoUri.getPath();
				if(mPhotoUri != null){
					file = WNUtility.changePicSize(filepath, null);
					startProgressbar();
					sendMsgWithPhoto(file);
				}else{
					Toast.makeText(this.getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
				}
				break;
				
			case 21:
				mPhotoUri = data.getData();
				if(mPhotoUri == null) {
					Toast.makeText(this.getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					return;
				}
				imagePath = WNUtility.getRealImagePathFromURI(ChatRoom.this, mPhotoUri);
				file = WNUtility.changePicSize(imagePath, null);
				if(file != null){
					startProgressbar();
					sendMsgWithPhoto(file);
				}else{
					Toast.makeText(this.getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
				}

				break;
				
			case 22:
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
				}
				
				break;
				
			case 23:
				if(!WNUtility.isCameraCompatible()) {
					bm = (Bitmap) data.getExtras().get("data");
					mPhotoUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null));
				}
				filepath = mPhotoUri.getPath();
				file = WNUtility.changePicSize(filepath, "bg");
				if(mPhotoUri == null){
					Toast.makeText(this.getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					return;
				}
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
	
}
