package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.os.Environment;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.LocationSource;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 대화창 화면 클래스
 * 
 */
public class ChatRoom extends Activity implements LocationListener, LocationSource {

	static int CHAT_SAFE = 1;
	
    private Context mContext;
    private String mID;
    private String mAccessKey;
    private String mCID;
    private int mChatMode;
    private HashMap<String, String> mPostParam = null;
    private boolean mRet;
    private String mErrMsg;
    private WNHttpPost mHttpPost;
    private TextView mTxtNext;
    private TextView mTxtPrev;
    private TextView mTxtPosition;
    private TextView mTxtTitle;
    private ImageView mImgBG;
    private String mGID;
    private String mChatTitle;
    private ListView mListArticle;
    private LinearLayout mLayPanel;
    private int mSearchPos;
    private int mMsgSelected;
    private boolean mIsExchangable = false;
    private ArrayList<Integer> mSearchList;
    private ArticleAdapter mAdapter;
    private ArrayList<Article> mArticle;
    WNHttpPost.OnLoadCompleted onChangeTitleComplete;
    private DialogInterface.OnClickListener onMsgMenuClick;
    private DialogInterface.OnClickListener onPhotoMenuClick;
    WNHttpPost.OnLoadCompleted onGetExchangeComplete;
    WNHttpPost.OnLoadFileCompleted onSendExchangeActionComplete;
    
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

	private String getLatestMsgID() {
		int cnt = mAdapter.getCount();
		long maxID = 0;
		long mid;
		String sMid;
		String sID;
		if (cnt >= 1) {
			int start = 0;
			if (cnt > 40)
				start = cnt - 40;
			for (int i=start; i<cnt; i++) {
				 sMid = mAdapter.getMId(i);
				if (sMid != null && sMid.length() >= 1) {
					sID = mAdapter.getID(i);
					if (!sID.equals(mID)) {
						mid = Long.parseLong(sMid);
						if (mid > maxID)
							maxID = mid;
					}
				}
			}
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
	
	private void deleteMsg() {
		if (mMsgSelected == -1) {
			String msg = getString(R.string.global_occur_error);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		} else {
			try {
				String mid = mAdapter.getMId(mMsgSelected);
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
			startActivityForResult(intent, 40);
		}
	}
	
	private void getCurrentLocationWithCell() {
		if (WNUtility.isConnected(mContext)) {
			Intent intent = new Intent(mContext, Map.class);
			startActivityForResult(intent, 40);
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
		
		if (mChatMode == CHAT_SAFE)
			mIsExchangable = true;
		else
			mIsExchangable = false;
		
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
		
		WNHttpPost post = new WNHttpPost(mContext);
		post.setOnLoadFileCompleteListener(onSendExchangeActionComplete);
		
		HashMap<String, String> param = new HashMap<String, String>();
		param.clear();
		HashMap<String, String> fileParam = new HashMap<String, String>();
		fileParam.clear();
		param.put("chat_id", mCID);
		
		switch(mode) {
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
				
		default:
			return;
		}
		
		WNUtility.log("Send X Stamp : [me] " + param.get("m_type"));
		post.sendFile(mID, mAccessKey, "https://api.service.example/chat/send", param, fileParam, null);
		
	}

}
