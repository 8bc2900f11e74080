/*
 * Shows a paged list of users who either favorited the signed-in user or viewed their profile,
 * picked by the "mode" intent extra. onCreate splits the stored access key into id and key, builds
 * the adapter over mArticle and calls readArticle, which posts a page number to one of two
 * endpoints and registers the matching completion listener on the shared WNHttpPost. The listeners
 * parse the JSON, add Article items through runOnUiThread, then close the progress dialog and
 * refresh the adapter. Tapping a row offers to add that user as a favorite or open their profile,
 * and an idle scroll at the bottom fetches the next page.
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

/**
* @filename		WhoFavoriteMe.java
* @description	즐겨찾기 나를, 프로필 봄 나의 패이지
*/

public class WhoFavoriteMe extends Activity {
	
	static final int VIEW_FAVORITE = 1;
	static final int VIEW_VIEW = 2;
	/**
	 * Set from the "mode" extra in onCreate. readArticle tests only for VIEW_FAVORITE, so any
	 * other value, not just 2, selects the visitors endpoint.
	 */
	private int mViewMode = VIEW_FAVORITE;			// 1=FavoriteMe, 2=ViewMe
	private Activity mContext = null;
	
	// about interface
	private LinearLayout mLayLogo = null;
	private LinearLayout mLayTitle = null;
	private TextView mTxtTitle = null;
	private Button mBtnMenu = null;
	private Button mBtnRefresh = null;
	
	private String mID;
	private String mAccessKey;
	private WNHttpPost mHttpPost;
	private ListView mListWho = null;
	
	private ArticleAdapter mAdapter;
	private ArrayList<Article> mArticle;

	/**
	 * Read modes choose the page sent and how results are placed: MODE_READ clears the list and
	 * asks for page 1, MODE_READ_REFRESH asks for page 1 and prepends, MODE_READ_MORE asks for
	 * mCurrentPage+1 and appends.
	 */
	private final int MODE_NONE = 99;
	private final int MODE_READ = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE = 2;
	private int mReadMode = MODE_NONE;
	/**
	 * Result flag and message shared by every request. readArticle and addFavorite reset them, a
	 * callback sets them, and the final UI runnable reads them to decide on a toast.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	/**
	 * Starts true, so scroll loading stays off until a first page arrives reporting b_end false.
	 */
	private boolean mIsEnd = true;
	private SharedPreferences mPref= null;				//환경설정 데이터
	/**
	 * Last page number the server reported. A MODE_READ_MORE request after page 2 sends "3".
	 */
	private int mCurrentPage = 0;
	
	// 1. FavoriteMe 전용
	WNHttpPost.OnLoadCompleted onFavoriteMeComplete = new WNHttpPost.OnLoadCompleted() {
		// The server writes missing values as the literal text "null", so each field is compared
		// against that string before being URL-decoded. Missing names become "" before
		// makeFullName, and a missing wanna_do gets a default comment.
		public void onResult(boolean bSuccess, String result) {
			
			String sID, FName, LName, sNick, sImg, sWant, sDate;
			
			if(bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					if(json.getInt("code") == 0) {
						// 처리로직
						JSONArray jArr = new JSONArray(json.getString("fav_list"));
						int nCnt = jArr.length();
						
						if(nCnt >= 1) {
							for(int i = 0; i < nCnt; i++) {
								
								JSONObject jObj = jArr.getJSONObject(i);
								JSONObject jRUser = jObj.getJSONObject("user");
								
								sID = jRUser.getString("mem_id");
								if(!sID.equals("null"))
									sID = URLDecoder.decode(sID);
								
								FName = jRUser.getString("first_name");
								if(!FName.equals("null"))
									FName = URLDecoder.decode(FName);
								else
									FName = "";
								LName = jRUser.getString("last_name");
								if(!LName.equals("null"))
									LName = URLDecoder.decode(LName);
								else
									LName = "";
								sNick =  WNUtility.makeFullName(FName, LName);
								
								sImg = jRUser.getString("image");
								// Unlike the visitors handler, a missing image is left as "null"
								// here; getView treats "null" and "" the same, so either shows no
								// picture.
								if(!sImg.equals("null"))
									sImg = WNUtility.convertPicPath(URLDecoder.decode(sImg), 100);
								
								sWant = jRUser.getString("wanna_do");
								if(!sWant.equals("null"))
									sWant = URLDecoder.decode(sWant);
								else
									sWant = getString(R.string.who_favorite_comment);
								
								// reg_date comes from the list entry, not the nested user object,
								// and is converted from GMT to local time when present.
								sDate = jArr.getJSONObject(i).getString("reg_date"); 
								if(!sDate.equals("null")) {
									sDate = URLDecoder.decode(sDate);
									sDate = WNUtility.getLocalFromGMT(mContext, sDate);
								}
								
								// Counts are stored as decimal strings; getView parses "coins"
								// back with Long.parseLong to format it.
								JSONObject status = jRUser.getJSONObject("status");
								HashMap<String, String> statusMap = new HashMap<String, String>();
								statusMap.put("coins", ""+status.getInt("coins"));
								statusMap.put("point", ""+status.getInt("repute_avg"));
								statusMap.put("reputes", ""+status.getInt("reputes"));
								
								final Article item = new Article(sID, sNick, sImg, sDate, sWant, statusMap);

								// Prepending inside the loop reverses the page: items A, B, C end
								// up at the head as C, B, A.
								if(mReadMode == MODE_READ_REFRESH) {
									// List changes are made on the UI thread because the adapter
									// reads mArticle there. They are queued in order, so every add
									// runs before the final runnable calls notifyDataSetChanged.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mArticle.add(0, item);
										}
									});
								}else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mArticle.add(item);
										}
									});
								}
							}
							// Paging state changes only when the page held items, so an empty
							// reply leaves mCurrentPage and mIsEnd unchanged.
							mCurrentPage = json.getInt("page");
							mIsEnd = json.getBoolean("b_end");
							mRet = true;
						}else {
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
					}else {
						// mRet is still false from readArticle, so the server's message is shown
						// as an error toast.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					// On a parse error mRet stays false, so a toast follows, generic unless a
					// message was already set. Items already queued before the failure are still
					// added.
					e.printStackTrace();
				}
			}else {
				mRet = false;
				mErrMsg = result;
			}
			
			// Always runs, success or not. Clearing mIsLoading here lets the scroll listener
			// trigger the next page.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					mIsLoading = false;
					mAdapter.notifyDataSetChanged();
					
					if(mRet == false) {
						// Covers failures that produced no message, such as a JSON error.
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	// 2. ViewMe 전용
	WNHttpPost.OnLoadCompleted onViewMeComplete = new WNHttpPost.OnLoadCompleted() {
		// Same flow as the favorites handler, but it reads "mem_list", uses the visitors default
		// comment and turns a missing image into "".
		public void onResult(boolean bSuccess, String result) {
			
			String sID, FName, LName, sNick, sImg, sWant, sDate;
			
			if(bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					if(json.getInt("code") == 0) {
						// 처리로직
						JSONArray jArr = new JSONArray(json.getString("mem_list"));
						int nCnt = jArr.length();
						
						if(nCnt >= 1) {
							for(int i = 0; i < nCnt; i++) {
								JSONObject jObj = jArr.getJSONObject(i);
								JSONObject jRUser = jObj.getJSONObject("user");
								
								sID = jRUser.getString("mem_id");
								if(!sID.equals("null"))
									sID = URLDecoder.decode(sID);
								
								FName = jRUser.getString("first_name");
								if(!FName.equals("null"))
									FName = URLDecoder.decode(FName);
								else
									FName = "";
								LName = jRUser.getString("last_name");
								if(!LName.equals("null"))
									LName = URLDecoder.decode(LName);
								else
									LName = "";
								sNick =  WNUtility.makeFullName(FName, LName);
								
								sImg = jRUser.getString("image");
								if(!sImg.equals("null"))
									sImg = WNUtility.convertPicPath(URLDecoder.decode(sImg), 100);
								else
									sImg = "";
								
								sWant = jRUser.getString("wanna_do");
								if(!sWant.equals("null"))
									sWant = URLDecoder.decode(sWant);
								else
									sWant = getString(R.string.who_view_comment);
								
								JSONObject status = jRUser.getJSONObject("status");
								HashMap<String, String> statusMap = new HashMap<String, String>();
								statusMap.put("coins", ""+status.getInt("coins"));
								statusMap.put("point", ""+status.getInt("repute_avg"));
								statusMap.put("reputes", ""+status.getInt("reputes"));
								
								sDate = jArr.getJSONObject(i).getString("reg_date"); 
								if(!sDate.equals("null")) {
									sDate = URLDecoder.decode(sDate);
									sDate = WNUtility.getLocalFromGMT(mContext, sDate);
								}
								
								final Article item = new Article(sID, sNick, sImg, sDate, sWant, statusMap);
								   
								if(mReadMode == MODE_READ_REFRESH) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mArticle.add(0, item);
										}
									});
								}else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mArticle.add(item);
										}
									});
								}
							}
							mCurrentPage = json.getInt("page");
							mIsEnd = json.getBoolean("b_end");
							mRet = true;
						}else {
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
					}else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else {
				mRet = false;
				mErrMsg = result;
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					mIsLoading = false;
					mAdapter.notifyDataSetChanged();
					
					if(mRet == false) {
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	
	// ListView Click
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			// A position equal to headers plus items lies one past the last item row, so it loads
			// the next page. Any lower position opens the row menu.
			int totalCnt = mListWho.getHeaderViewsCount() + mAdapter.getCount();
			if(position == totalCnt) {
				startProgressbar();
				readArticle(MODE_READ_MORE);
			}else {
				displayMenu(position);
			}
		}
	};

	// List Refresh or More
	boolean mIsLoading = false;
	/**
	 * Loads the next page only when scrolling stops, no load is running, the server has not
	 * reported the end, and the last item is visible. With 20 items, a last visible position of 19
	 * triggers the load.
	 */
	AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(mIsLoading == false) {
				switch(scrollState) {
					case SCROLL_STATE_IDLE : {
						if(mIsEnd == false) {
							// 스크롤이 멈춰있는 상태
							int cnt = mAdapter.getCount();
							if(cnt > 0) {
								if(mListWho.getLastVisiblePosition() >= (cnt - 1) ) {
									// Set before the request so repeated idle events do not start
									// duplicate loads. It is cleared in the completion runnable.
									mIsLoading = true;
									
									startProgressbar();
									readArticle(MODE_READ_MORE);
								}
							}
						}
					} // end of case SCROLL_STATE_IDLE
						break;
					default :
						break;
				}
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.who_favorite_me);
		
		Intent i = getIntent();
		// Without the extra, mViewMode keeps its VIEW_FAVORITE default.
		if(i.hasExtra("mode"))
			mViewMode = i.getIntExtra("mode", 1);

		mContext = this;
		mHttpPost = new WNHttpPost(this);
		mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(LinearLayout.GONE);
		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(LinearLayout.VISIBLE);
		mTxtTitle = (TextView) findViewById(R.id.title);
		if(mViewMode == VIEW_FAVORITE)
			mTxtTitle.setText(R.string.menu_favorited_me);
		else
			mTxtTitle.setText(R.string.menu_viewed_me);
			
		
		mBtnMenu = (Button) findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(Button.GONE);

		mBtnRefresh = (Button) findViewById(R.id.btnRefresh);
		mBtnRefresh.setVisibility(Button.VISIBLE);
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startProgressbar();
				readArticle(MODE_READ);
			}
		});
		
		// The key is stored as "id,key". With no key the user is sent to Login and this screen
		// finishes before any list or adapter is built.
		String sKey = WNUtility.getAccessKey(this);
		if(sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);

			finish();
		}else {
			// Element 0 becomes the member id and element 1 the access key; both are sent with
			// every request.
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			mArticle = new ArrayList<Article>();
			mAdapter = new ArticleAdapter(this, R.layout.who_favorite_me_cell, mArticle);
		
	   		mListWho = (ListView) findViewById(R.id.lstWho);
	   		mListWho.setAdapter(mAdapter);	   		
	   		mListWho.setOnScrollListener(OnListScroll);
	   		mListWho.setOnItemClickListener(onItemClick);

	   		startProgressbar();
	   		readArticle(MODE_READ);
	   		
   		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses any open progress dialog when the screen is no longer visible. stopProgressbar
		// does nothing when no dialog exists.
		stopProgressbar();
		return;
	}
	
	// read favorite_me or view_me articles
	private boolean readArticle(int nMode) {
		// The listener is set on each call because addFavorite replaces it on the same WNHttpPost.
		// The return value is mRet as it stands when connect returns; the shown callers ignore it.
		mReadMode = nMode;
		String url;
		
		if(mViewMode == VIEW_FAVORITE) {
			url = "https://api.app.example/favorite/others";
			mHttpPost.setOnLoadCompleteListener(onFavoriteMeComplete);
		}else {
			url = "https://api.app.example/user/visitors";
			mHttpPost.setOnLoadCompleteListener(onViewMeComplete);
		}

		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		if(mReadMode == MODE_READ) {
			mPostParam.put("page", "1");
			// A full reload empties the list first, so the new page 1 is not appended to old rows.
			if(mAdapter.isEmpty() == false) {
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		}else if(mReadMode == MODE_READ_REFRESH) {
			mPostParam.put("page", "1");
		}else if(mReadMode == MODE_READ_MORE) {
			mPostParam.put("page", "" + (mCurrentPage+1));
		}
		
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		return mRet;
	}
	
	// add Favorite
	private boolean addFavorite(String fid) {
		// Registers its own listener on the shared WNHttpPost, so the next readArticle must
		// register the list listener again, which it does.
		String url = "https://api.app.example/favorite/regist";
		
		mHttpPost.setOnLoadCompleteListener(onAddFavoriteComplete);
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("mem_id", fid);
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		return mRet;
	}
	
	private void displayMenu(int pos) {
		final String[] dialog_list = {
				getString(R.string.submenu_add_my_favorite),
				getString(R.string.profile_profile)
				};
		// Remembered for onMenuClick, which runs later when the dialog item is picked.
		mSelectPos = pos;
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, onMenuClick);
		dialog.show();
	}
	
	/**
	 * Only reports the outcome in a toast; the list is not changed.
	 */
	WNHttpPost.OnLoadCompleted onAddFavoriteComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if(bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					
					if(nCode == 0) {
						mRet = true;
					}else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else {
				mErrMsg = result;
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();

					if(mRet == false) {
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}else {
						// 즐겨찾기 등록 완료
						mErrMsg = getString(R.string.global_complete);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	
	/**
	 * Stays -1 until displayMenu stores a tapped position.
	 */
	int mSelectPos = -1;
	
	private DialogInterface.OnClickListener onMenuClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// which follows dialog_list order: 0 adds the user as a favorite, 1 opens ProfileView
			// with their id and name.
			String fid = mAdapter.getID(mSelectPos);
			
			switch(which) {
				case 0 :
					startProgressbar();
					addFavorite(mAdapter.getID(mSelectPos));
	        		break;
				case 1 :
					Intent i = new Intent(mContext, ProfileView.class);
					i.putExtra("fid", fid);
					i.putExtra("nick", mAdapter.getName(mSelectPos));
					startActivity(i);
					break;
			}
			dialog.dismiss();	        		
		}
	};
	
	public void startProgressbar() {
		// Only one dialog exists at a time; a second call while it is shown does nothing.
		// Cancelling it interrupts mThread if that thread is alive.
		if(mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true,
					new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mThread != null && mThread.isAlive())
						mThread.interrupt();
				}
			});
		}
	}
	
	public void stopProgressbar() {
		if(mProgDlg != null) {
			mProgDlg.dismiss();
			// Cleared so the next startProgressbar creates a fresh dialog.
			mProgDlg = null;
		}
	}

	// Who List Adapter
	class Article {
		String Id;
		String Nick;
		String Image;
		String Date;
		String Want;
		/**
		 * Keys are "coins", "point" and "reputes", each holding an integer as a decimal string.
		 */
		HashMap<String, String> Status;
		
		Article(String sID, String sNick, String sImg, String sDate, String sWant, HashMap<String, String> status) {
			Id = sID;
			Nick = sNick;
			Image = sImg;
			Date = sDate;
			Want = sWant;
			Status = status;
		}
	}
	
	/**
	 * Caches only the profile image view; the text views are looked up again on each getView call.
	 */
	static class ViewHolder {
		ImageView imgProfile;
	}
	
	class ArticleAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;

		private final WNImageDownloader imageLoader = new WNImageDownloader();
		
		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		@Override
		public int getCount() {
			return arSrc.size();
		}

		@Override
		public Object getItem(int position) {
			// Reads mArticle rather than arSrc, but the activity passes mArticle as arSrc, so both
			// name the same list.
			return mArticle.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public String getID(int position) {
			return arSrc.get(position).Id;
		}
		
		public String getName(int position) {
			return arSrc.get(position).Nick;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			
			if(convertView==null){
				
				convertView = Inflater.inflate(layout, parent, false);
				
				holder = new ViewHolder();
				
				holder.imgProfile = (ImageView)convertView.findViewById(R.id.imgProfile);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.imgProfile.setTag(position);
			
			String img = arSrc.get(position).Image;
			// Rows with no picture have their drawable cleared so a recycled row does not keep the
			// previous user's image.
			if(img  != null && !img.equals("null") && img.length() > 0) {
				WNImageDownloader mDownloader = new WNImageDownloader();
				mDownloader.download(img, holder.imgProfile);
			} else {
				holder.imgProfile.setImageDrawable(null);
			}

			TextView txtNick = (TextView)convertView.findViewById(R.id.txtNick);
			txtNick.setText(arSrc.get(position).Nick);
			
			//코인 format comma 표시
			TextView txtCoin = (TextView)convertView.findViewById(R.id.txtCoin);
			// "%,d" groups digits with the default locale's separator, so 12345 coins displays as
			// "12,345" in an English locale.
			long coins = (long) Long.parseLong(arSrc.get(position).Status.get("coins"));
			txtCoin.setText(String.format("%,d", coins)+" "+getString(R.string.global_coin));
			
			TextView txtDate = (TextView)convertView.findViewById(R.id.txtDate);
			txtDate.setText(arSrc.get(position).Date);

			String sWant = arSrc.get(position).Want;

			TextView txtComment = (TextView)convertView.findViewById(R.id.txtComment);
			txtComment.setText(sWant);
			
			txtComment.setTag(position);

			Button btnAddFavorite = (Button)convertView.findViewById(R.id.btnFavorite);
			// The favorite button in the cell layout is hidden on every row; adding a favorite
			// goes through the row menu instead.
			btnAddFavorite.setVisibility(Button.GONE);
			
			return convertView;
		}
	}
	
}
