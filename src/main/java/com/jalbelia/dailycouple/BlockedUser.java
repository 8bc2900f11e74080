/*
 * Shows the signed-in member's list of blocked users, fetched page by page from the server, and
 * lets each entry be unblocked after a confirmation dialog. readArticle and unblockUser share one
 * WNHttpPost, so each sets its own completion listener before connecting. Both listeners parse the
 * JSON reply, set the shared mRet and mErrMsg, then update the list and the empty-list notice on
 * the UI thread. When the list is scrolled to its end and the server has not reported the last
 * page, the next page is requested. A progress dialog covers each request until its listener
 * closes it.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockedUser extends Activity {

	/**
	 * Single HTTP client shared by the list request and the unblock request; whichever method ran
	 * last decides which listener receives the reply.
	 */
	private WNHttpPost mHttpPost;
	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;

	// 로그인정보
	private String mID;
	/**
	 * Second comma-separated part of the stored access key, sent with every request together with
	 * mID.
	 */
	private String mAccessKey;

	private Activity mContext;

	// 목록
	private TextView mTxtAlert;
	private ListView mListBlock;
	private ArticleAdapter mAdapter;
	/**
	 * Backing list shared with mAdapter, which reads this same instance; each add or remove must
	 * be followed by notifyDataSetChanged on the UI thread.
	 */
	private ArrayList<Article> mArticle;

	// 기본상수
	private final int MODE_NONE				= 99;
	private final int MODE_READ				= 0;
	/**
	 * Requests page 1 without clearing the list and inserts each received entry at the front.
	 */
	private final int MODE_READ_REFRESH		= 1;
	/**
	 * Requests mCurrentPage + 1 and appends the received entries at the end.
	 */
	private final int MODE_READ_MORE		= 2;

	// 기타

	private int mReadMode = MODE_NONE;
	/**
	 * Outcome of the latest request. readArticle and unblockUser reset it to false before
	 * connecting, and each listener's UI step reads it to choose between an error toast and the
	 * success path.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	/**
	 * Starts true, so no paging happens until a reply's b_end field sets it to false.
	 */
	private boolean mIsEnd = true;		// 더이상 읽을 글이 없음
	private SharedPreferences mPref = null;
	/**
	 * Page number echoed by the last successful list reply; for example, after page 2 the next
	 * MODE_READ_MORE request asks for page 3.
	 */
	private int mCurrentPage = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blocked_user);

		mContext = this;
		mHttpPost = new WNHttpPost(this);
		mPref = this.getSharedPreferences("com.jalbelia.dailycouple", Context.MODE_PRIVATE);

		mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(View.GONE);
		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(R.string.setting_blocked_user);
		mBtnMenu = (Button) findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(View.GONE);

		// 로그인정보
		String sKey = WNUtility.getAccessKey(BlockedUser.this);
		// Without a stored key the screen cannot authenticate, so it opens Login and returns
		// before any list view or request is set up.
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
			return;
		} else {
			// The stored key holds the member ID and the access key separated by a comma; only the
			// first two parts are used.
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
		}

		mTxtAlert 		= (TextView) findViewById(R.id.txtAlert);

		mListBlock		= (ListView) findViewById(R.id.lstBlock);
		mArticle		= new ArrayList<Article>();
		mAdapter 		= new ArticleAdapter(this, R.layout.blocked_user_cell, mArticle);
		mListBlock.setAdapter(mAdapter);
		// The scroll listener drives paging: an idle stop at the last row loads the next page.
		mListBlock.setOnScrollListener(OnListScroll);

		// 초기 리스트 표시
		startProgressbar();
		// MODE_READ starts from page 1 with an empty list; onReadArticleComplete closes the
		// progress dialog opened just before.
		readArticle(MODE_READ);

	}

	@Override
	protected void onStop() {
		super.onStop();
		stopProgressbar();
	}


	/**
	 * Parses a list reply of the form code, block_list of {user {mem_id, first_name, last_name,
	 * image}, reg_date}, page and b_end. Code 0 means success; any other code carries a
	 * URL-encoded msg.
	 */
	private WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						JSONArray jArr = json.getJSONArray("block_list");
						int nCnt = jArr.length();
						if (nCnt >= 1)
						{
							for (int i = 0; i < nCnt; i++) {
								// 기본 속성

								JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");

								String sID = jRUser.getString("mem_id");
								// A JSON null comes back from getString as the text "null", which
								// is kept as it is; other values arrive URL-encoded and are
								// decoded.
								if (!sID.equals("null"))
									sID = URLDecoder.decode(sID);

								String sFName = jRUser.getString("first_name");
								if (!sFName.equals("null"))
									sFName = URLDecoder.decode(sFName);
								
								String sLName = jRUser.getString("last_name");
								if (!sLName.equals("null"))
									sLName = URLDecoder.decode(sLName);
								
								String sImg = jRUser.getString("image");
								if (!sImg.equals("null"))
									sImg = URLDecoder.decode(sImg);
								
								String sDate = jArr.getJSONObject(i).getString("reg_date");
								// A missing block date becomes an empty string, so the cell shows
								// only its label; otherwise the GMT time is converted to local
								// time.
								if (!sDate.equals("null")) {
									sDate = URLDecoder.decode(sDate);
									// 차단일: GMT를 로컬 시간으로 변환
									sDate = WNUtility.getLocalFromGMT(mContext, sDate);
								} else
									sDate = "";

								

								final Article item = new Article(sID, sFName, sLName, sImg, sDate);

								// Each add is posted to the UI thread, where the adapter's list is
								// changed. In refresh mode each entry is inserted at index 0 one
								// at a time, so entries A, B, C end up as C, B, A at the top.
								if (mReadMode == MODE_READ_REFRESH) {
									runOnUiThread(new Runnable(){
										@Override
										public void run() {
											mArticle.add(0, item);
										}
									});
								} else {
									runOnUiThread(new Runnable(){
										@Override
										public void run() {
											mArticle.add(item);
										}
									});
								}

							}
						
						// 현재 페이지
						mCurrentPage = json.getInt("page");
						// End 정보
						mIsEnd = json.getBoolean("b_end");
							
						mRet = true;
						} else {
							// An empty page still counts as success, so the UI step shows the
							// empty-list notice rather than a toast; the message set here is not
							// displayed on this path.
							mRet = true;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}

					} else {
						// A non-zero code leaves mRet false, so the decoded server message is
						// toasted; a JSONException also leaves mRet false, with the generic error
						// shown instead.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mRet = false;
				mErrMsg = result;
			}

			// UI 처리

			runOnUiThread(new Runnable(){
				@Override
				public void run() {

					stopProgressbar();
					// mIsLoading is cleared on success and on failure, so the next idle scroll can
					// request another page.
					mIsLoading = false;
					mAdapter.notifyDataSetChanged();
					
					if (mRet == false) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// 데이터가 없을 경우
						if (mAdapter.getCount() < 1) {
							mTxtAlert.setVisibility(View.VISIBLE);
						} else {
							mTxtAlert.setVisibility(View.GONE);
						}
					}

				} });

		}
	};


	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			int totalCnt = mListBlock.getHeaderViewsCount() + mAdapter.getCount();

			// 리스트뷰에서 하단위치에 다다랐을때 이전글을 더 읽는다.
			if (position == 0) {
			} else if (position == totalCnt) {
				startProgressbar();
				readArticle(MODE_READ_MORE);
			}
		}
	};

	boolean mIsLoading = false;
	AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// While a request is in flight, further idle events near the bottom do not start
			// another fetch of the same page.
			if (mIsLoading == true) return;

			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// 이전글을 더 불러 오는 시점
					if (mIsEnd == false) {
						int cnt = mAdapter.getCount(); 
						if (cnt > 0) {
				 			// More rows load only when the last row is visible; with 20 rows,
				 			// getLastVisiblePosition must reach 19.
				 			if (mListBlock.getLastVisiblePosition() >= (cnt - 1)) {
				 				mIsLoading = true;
								startProgressbar();
								readArticle(MODE_READ_MORE);
				 			}
			 			} 
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
			}

		}
	};

	/*
	 * ======================================================================================
	 * 서버 서비스 연결
	 * ======================================================================================
	 */
    
	// 차단 목록 읽기
	private boolean readArticle(int nMode) {
		// Stored for onReadArticleComplete, which uses it to choose between inserting at the front
		// and appending.
		mReadMode = nMode;

		// 준비
		String url = "https://api.app-server.example/blocking";
		String sURL = url;

		// Points the shared client at the list listener, so the reply is parsed as a block list
		// and not as an unblock result.
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);

		// The shared result fields are reset before connecting, so the listener starts from a
		// failure state with no message.
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();

		if (mReadMode == MODE_READ) {
			mPostParam.put("page", "1");
			// MODE_READ rebuilds the list from scratch, so stale rows are cleared before page 1
			// arrives.
			if (!mAdapter.isEmpty()) {
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		} else if (mReadMode == MODE_READ_REFRESH) {
			mPostParam.put("page", "1");
		} else if (mReadMode == MODE_READ_MORE) {
			mPostParam.put("page", new StringBuilder(String.valueOf(mCurrentPage + 1)).toString());
		}

		mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);

		// The value returned is mRet as it stands right after connect; the request's real outcome
		// is handled in onReadArticleComplete.
		return mRet;
	}

	/**
	 * On code 0, removes the row at mUnblockPos and refreshes the empty-list notice; otherwise it
	 * toasts the server message, or a generic error if there is none.
	 */
	private WNHttpPost.OnLoadCompleted onUnblockUserComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {

			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mErrMsg = result;
			}
			
			// UI 처리
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					stopProgressbar();
					if (mRet == false) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// 성공메시지
						mErrMsg = getString(R.string.global_complete);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						
						// mUnblockPos is the row chosen in mBtnUnblockListener; it must still
						// point to the same entry when this reply arrives.
						mArticle.remove(mUnblockPos);
			        	mAdapter.notifyDataSetChanged();
			        	
			        	if (mArticle.size() < 1) {
							mTxtAlert.setVisibility(View.VISIBLE);
						} else {
							mTxtAlert.setVisibility(View.GONE);
						}
						
					}
				} });
		}
	};
	

	// 차단 해제
	private int mUnblockPos = 0;
	/**
	 * Sends the chosen member's ID to the unregister endpoint through the shared client, after
	 * pointing that client at onUnblockUserComplete.
	 */
	private boolean unblockUser(int pos, String fid) {
		// 준비
		mHttpPost.setOnLoadCompleteListener(onUnblockUserComplete);

		mUnblockPos = pos;
		
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();

		mPostParam.put("mem_id", fid);
		
		// 차단 해제 요청
		mHttpPost.connect(mID, mAccessKey, "https://api.app-server.example/blocking/unregist", mPostParam);

		return mRet;
	}
	


	/*
	 * ######################################################################################
	 * 		프로그레스바
	 * ######################################################################################
	 */
	public void startProgressbar()
	{
		// Only one dialog is shown at a time. The dialog can be cancelled, and cancelling clears
		// mProgDlg so that a later request can open a new one.
		if (mProgDlg == null){
			//프로그레스 다이얼로그 디스플레이
			mProgDlg = ProgressDialog.show(BlockedUser.this, null, getString(R.string.global_wait), true, true,
					new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog){
							if (mThread != null && mThread.isAlive())
								mThread.interrupt();

							mProgDlg = null;
						}
					});
		}
	}

	/**
	 * Asks the user to confirm unblocking the row at mUnblockPos. OK starts the unblock request
	 * and Cancel only closes the dialog; when exit is true, either button also finishes the
	 * activity.
	 */
	private void showDialog(String str, final boolean exit) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);

		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(str);
		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String fid = mAdapter.getID(mUnblockPos);

				startProgressbar();
				unblockUser(mUnblockPos, fid);

				dialog.dismiss();

				if (exit) {
					finish();
				}
			}});
		dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if (exit) {
					finish();
				}
			}});

		dlg.show();
	}
	
	public void stopProgressbar()
	{
		// Called by both listeners and by onStop; the null check makes a repeated call do nothing.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}


	/**
	 * One blocked member as decoded from the list reply. The ID, name parts and image may hold the
	 * literal "null", and Date holds local time or is empty.
	 */
	class Article {
		String  Id;					// 회원 ID
		String  FName;
		String  LName;
		String  Image;
		String  Date;

		
		Article(String sID, String sFName, String sLName, String sImg, String sDate){
			Id = sID;
			FName = sFName;
			LName = sLName;
			Image = sImg;
			Date = sDate;
		}
	}

	/**
	 * Cached views of a recycled row, so getView does not look up the image and button again.
	 */
	static class ViewHolder {
		ImageView imgProfile;

		Button btnUnblock;
	}
	
	/**
	 * Binds mArticle entries to blocked_user_cell rows; arSrc is the same list instance as
	 * mArticle.
	 */
	class ArticleAdapter extends BaseAdapter
	{
		private final WNImageDownloader imageLoader = new WNImageDownloader();
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;

		public ArticleAdapter(Context context,
							  int alayout,
							  ArrayList<Article> aarSrc)
		{
			mainContext = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		public String getID(int position) {
			return arSrc.get(position).Id;
		}

		public Object getItem(int position) {
			return mArticle.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
	            holder = new ViewHolder();
	            
				holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
				holder.btnUnblock = (Button) convertView.findViewById(R.id.btnUnblock);
				
				convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
			
			if (mBtnUnblockListener != null)
				holder.btnUnblock.setOnClickListener(mBtnUnblockListener);
			// The row position is stored on the button so the shared click listener can tell which
			// entry was tapped; rebinding a recycled view overwrites it.
			holder.btnUnblock.setTag(position);
			
			// 프로필
			holder.imgProfile.setTag(position);
			String img = arSrc.get(position).Image;
			// A null, empty or "null" image value clears the picture, so a recycled row does not
			// keep another member's photo.
			if (img != null && !img.equals("null") && img.length() > 0) {
				WNImageDownloader mDownloader = new WNImageDownloader();
				mDownloader.download(img, holder.imgProfile);
			} else {
				holder.imgProfile.setImageDrawable(null);
			}

			// 이름
			TextView txtNick = (TextView) convertView.findViewById(R.id.txtNick);
			txtNick.setText(WNUtility.makeFullName(arSrc.get(position).FName, arSrc.get(position).LName));

			// 날짜
			TextView txtDate = (TextView) convertView.findViewById(R.id.txtDate);
			// Puts the block_date label in front of the date, which is empty when the server sent
			// none.
			txtDate.setText(new StringBuilder(String.valueOf(getString(R.string.block_date))).append(arSrc.get(position).Date).toString());

			return convertView;
		}
	}
	
	private View.OnClickListener mBtnUnblockListener = new View.OnClickListener() { 
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnUnblock: {
					// Reads the position stored by getView and records it in mUnblockPos, where
					// the dialog and the reply handler read it.
					int pos = (Integer) v.getTag(); 

					String name = WNUtility.makeFullName(mAdapter.arSrc.get(pos).FName, mAdapter.arSrc.get(pos).LName);
					String msg = String.format(getString(R.string.block_unblock_question), name);
					mUnblockPos = pos;
					// With exit false, the screen stays open after the dialog closes.
					showDialog(msg, false);
					
					break;
				} 
			}
		} 
	};
	
}
