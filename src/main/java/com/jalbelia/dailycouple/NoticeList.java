/*
 * Shows the signed-in user's notice list and opens a notice when one is tapped. onCreate checks
 * the stored access key, sends one POST through WNHttpPost and shows a wait dialog.
 * onReadNoticeContentsComplete parses the reply into NoticeListVO items in mNoticeListVO, then on
 * the UI thread builds a NoticeListAdapter over that same list and dismisses the dialog. A tap
 * starts NoticeContents with the user id, access key and the tapped notice's id.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeList extends Activity {

	private String mID;
	private String mAccessKey;
	/**
	 * Reused for every request and cleared before each one, so no key from an earlier call is sent
	 * again.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * One shared client; its completion listener must be set before connect so the reply reaches
	 * this screen's parser.
	 */
	private WNHttpPost mHttpPost;
	
	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	private Button mBtnRefresh;
	private ListView mListView;
	
	final int COIN_RECHARGE = 1;
	final int SELECT_GIFT = 2;

	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	
	private Context mContext = null;

	private String mBalance = "0";
	
	public ArrayList<Integer> Frame_Id = new ArrayList<Integer>();// 프레임 정보

	private String mName = "";

	private TextView mTxtBalance; // 잔액.
	private TextView tvCoins;
	private TextView tvTotal;
	private Button mBtnRecharge; // 재충전 버튼.

	private int mSelectJumpupCase = 0;
	private Button btnJumpupCase1;
	private Button btnJumpupCase2;
	private Button btnJumpupCase3;
	
	private String mProfileName = "Anonymous";
	private String mFID = "";
	private String mCallingClassName = "";
	
	private ArrayList<NoticeListVO> mNoticeListVO = new ArrayList<NoticeList.NoticeListVO>();
	private String mErrMsg = "";
	private ImageView ivGiftCase;
	/**
	 * Static, so it holds the adapter built most recently by any instance; each completed load
	 * replaces it.
	 */
	public static NoticeListAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_list_activity);
		WNUtility.log("JumpUpConfirm - onCreate()");

		mContext = this;
		
		Intent i = getIntent();
		// Each extra is read only when present, so a missing one keeps its default of "", "" or
		// "Anonymous".
		if(i.hasExtra("class_name")) mCallingClassName = i.getStringExtra("class_name");
		if(i.hasExtra("fid")) mFID = i.getStringExtra("fid");
		if(i.hasExtra("nick")) mProfileName = i.getStringExtra("nick");
		

		// 액세스 키가 없으면 로그인 화면으로 이동.
		String sKey = WNUtility.getAccessKey(this);
		// With no stored key the screen opens Login and finishes without building any views.
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);

			finish();
		} else {

			// 로그인 정보 가져오기.
			String[] aUI = sKey.split(",");
			// The stored value is split on commas, with element 0 the user id and element 1 the
			// access key, so a value without a comma throws ArrayIndexOutOfBoundsException here.
			mID = aUI[0];
			mAccessKey = aUI[1];
			

			// 요청용 POST 객체 생성.
			mHttpPost = new WNHttpPost(this);
			
			mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
			mLayLogo.setVisibility(View.GONE);
			
			mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);
			
			mTxtTitle = (TextView)findViewById(R.id.title);
			mTxtTitle.setText(R.string.notice);
			
			mBtnMenu = (Button)findViewById(R.id.btnMenu);
			mBtnMenu.setVisibility(View.GONE);

			mBtnRefresh = (Button)findViewById(R.id.btnRefresh);
			mBtnRefresh.setVisibility(View.GONE);
			
			mListView = (ListView)findViewById(R.id.list);
		
			// 공지사항 컨텐츠 로딩
			startProgressbar();
			// The dialog is shown before the request so the completion callback can dismiss it
			// once a result arrives.
			readContents();
		}
		
	}
	
	/**
	 * Sends an empty parameter map; the id and key go to connect separately, and the reply is
	 * handled asynchronously by onReadNoticeContentsComplete.
	 */
	private void readContents() {
		WNUtility.log("readContents()");
		mHttpPost.setOnLoadCompleteListener(onReadNoticeContentsComplete); 
		mPostParam.clear();
		String sURL = "https://api.sample-service.example/notice";
		mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);
	}
	
	/**
	 * Called after every load, whether it succeeded or not, so the list view always gets an
	 * adapter over the current contents of mNoticeListVO, which may be empty.
	 */
	private void setAdapter(){
		mAdapter = new NoticeListAdapter(this, mNoticeListVO);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Calls WNUtility.removeAllActivity() before starting NoticeContents.
				WNUtility.removeAllActivity();
				Intent intent = new Intent(mContext, NoticeContents.class);
				intent.putExtra("user_id", mID);
				intent.putExtra("access_key", mAccessKey);
				// The notice id is passed as a string, for example 42 becomes "42".
				intent.putExtra("noti_id", new StringBuilder().append(mNoticeListVO.get(position).nNotiId).toString() );
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		WNUtility.log("Chat - onResume()");
	}

	/**
	 * The dialog can be cancelled; cancelling interrupts mThread if it is running and clears
	 * mProgDlg.
	 */
	public void startProgressbar() {
		mProgDlg = ProgressDialog.show(this, null, getResources().getString(R.string.global_wait), true, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (mThread != null && mThread.isAlive()) {
							mThread.interrupt();
						}

						// Clearing the reference keeps stopProgressbar from dismissing a dialog
						// that was already cancelled.
						mProgDlg = null;
					}
				});
	}

	/**
	 * Safe to call twice, since the reference is cleared after the first dismiss.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	/**
	 * One notice row as parsed from the reply; only sSubject and sRegDate are displayed by the
	 * adapter.
	 */
	private class NoticeListVO {
		int nNotiId = 0;			// 공지사항ID
		int nType = 0;				// 공지 종류
		String sSubject = null;		// 공지 제목
		boolean bIsPersonal = false;// 개인 메시지 여부
		boolean bConfirm = false;	// 유저 확인 여부
		String sRegDate = null;		// 공지 등록시간
		String sLastModify = null;	// 공지 최종수정시간
	}
	
	/**
	 * Parses the reply only when bSuccess is true and the code field is 0; any other case leaves
	 * the list unchanged.
	 */
	WNHttpPost.OnLoadCompleted onReadNoticeContentsComplete = new WNHttpPost.OnLoadCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");

					// 쿼리 성공
					if (nCode == 0) {
						JSONArray jArr = json.getJSONArray("noti_list");
						int nCnt = jArr.length();
						
						// 공지사항이 존재할 경우
						if (nCnt >= 1) {
							// The list is cleared only when at least one notice arrived, so an
							// empty reply keeps whatever was shown before.
							mNoticeListVO.clear();
							for (int i = 0; i < nCnt; i++) {
								NoticeListVO tmp = new NoticeListVO();
								tmp.nNotiId			= jArr.getJSONObject(i).getInt("noti_id");
								tmp.nType			= jArr.getJSONObject(i).getInt("kind");
								tmp.sSubject		= jArr.getJSONObject(i).getString("subject");
								// The server sends the literal text "null" for a missing value,
								// which becomes ""; any other value is URL-decoded.
								if(!tmp.sSubject.equals("null")) tmp.sSubject = URLDecoder.decode(tmp.sSubject);
								else tmp.sSubject = "";
								tmp.bIsPersonal		= jArr.getJSONObject(i).getBoolean("is_personal");
								tmp.bConfirm		= jArr.getJSONObject(i).getBoolean("confirm");
								tmp.sRegDate		= jArr.getJSONObject(i).getString("reg_date");
								if(!tmp.sRegDate.equals("null")) tmp.sRegDate = URLDecoder.decode(tmp.sRegDate);
								else tmp.sRegDate = "";
								tmp.sLastModify		= jArr.getJSONObject(i).getString("last_modify");
								if(!tmp.sLastModify.equals("null")) tmp.sLastModify = URLDecoder.decode(tmp.sLastModify);
								else tmp.sLastModify = "";
								
								mNoticeListVO.add(tmp);
							}
						
						}

					} else {
						// A nonzero code keeps the server message, URL-decoded, in mErrMsg.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}

				} catch (JSONException e) {
					// A malformed reply is only logged; the runnable below still runs and stops
					// the dialog.
					WNUtility.log(e.getMessage());
				}
			}
			
			// The adapter and dialog are touched only through runOnUiThread, so this part runs on
			// the main thread whichever thread delivers the result.
			NoticeList.this.runOnUiThread(new Runnable() {
				public void run() {
					setAdapter();
					stopProgressbar();
				}
			});
		}

	};
	
	/**
	 * Renders each notice as its subject and registration date from the notice_list_body layout.
	 */
	private class NoticeListAdapter extends BaseAdapter{
		private ArrayList<NoticeListVO> mNoticeListVO = new ArrayList<NoticeList.NoticeListVO>();
		private LayoutInflater mInflater;
		
		public NoticeListAdapter(Context context, ArrayList<NoticeListVO> nIV){
			// Keeps the caller's list itself, so items the callback adds appear here without
			// copying.
			mNoticeListVO 	= nIV;
			mInflater		= LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mNoticeListVO.size();
		}

		@Override
		public Object getItem(int position) {
			return mNoticeListVO.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id; the notice id is read from the list on click
			// instead.
			return position;
		}

        public View getConvertView() {
            View conView = mInflater.inflate(R.layout.notice_list_body, null);
            return conView;
        }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A new row is inflated only when none is recycled; the ViewHolder kept in the tag
			// saves repeating findViewById.
			if (convertView == null) {
                convertView = getConvertView();
				holder = new ViewHolder();
				holder.txtSubject = (TextView) convertView.findViewById(R.id.subject);
				holder.txtDate = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Reads by position each time, so a recycled row always shows the item now at that
			// position.
			holder.txtSubject.setText(mNoticeListVO.get(position).sSubject);
			holder.txtDate.setText(mNoticeListVO.get(position).sRegDate);
			
			return convertView;
		}
		
		class ViewHolder {
			TextView txtSubject;
			TextView txtDate;
		}
		
	}
}
