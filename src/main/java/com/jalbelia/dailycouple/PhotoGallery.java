/*
 * Displays a member's photos in a three-column grid with paged loading and opens a full-screen
 * viewer on tap. readArticle builds the page request for the current mode and sends it through
 * WNHttpPost. onReadArticleComplete turns the reply into Article items, adds them to mArticle on
 * the UI thread and fills mListPhoto, then refreshes the grid and shows a toast when no items were
 * loaded. The scroll listener asks for the next page when the grid comes to rest at its last item,
 * with mIsLoading and mIsEnd preventing overlapping or needless requests.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoGallery extends Activity {
	
	static class ViewHolder {
		ImageView img;
	}

	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;	
	
	private ArticleAdapter mAdapter;
	private ArrayList<Article> mArticle;
	private GridView mGrdPhoto;
	
	private Activity mContext;
	private WNHttpPost mHttpPost;	
	
	private String mID;
	private String mAccessKey;
	private String mFID;
	private String mErrMsg;
	
	private int mLCDWidth;
	private int mLCDHeight;
	
	private int mIVWidth;
	private int mIVHeight;

	/**
	 * mReadMode records the mode of the request in flight, so the callback knows whether to
	 * append, prepend or clear.
	 */
	private final int MODE_NONE      = 99;
	
	private final int MODE_READ		 = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE	 = 2;
	private int mReadMode = MODE_NONE;
	
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	
	private ProgressDialog mProgDlg = null;
	
	/**
	 * Set by the scroll listener before a load-more request and cleared when the reply is handled,
	 * so further scrolling cannot start a second request.
	 */
	private boolean mIsLoading = false;
	/**
	 * Taken from the reply's b_end flag; once true, scrolling no longer requests pages.
	 */
	private boolean mIsEnd = false;
	private int mCurrentPage = 0;
	
	/**
	 * Set by the callback and read in its final runnable to decide whether to show an error toast.
	 */
	private boolean mRet = false;
	
	private Thread mThread = null;
	
	/**
	 * Full image paths handed to ImageViewer; only images whose value is not "null" are added, so
	 * it can be shorter than mArticle.
	 */
	private ArrayList<String> mListPhoto = new ArrayList<String>(); 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_gallery);	
		
		mContext = this;
		
		mHttpPost = new WNHttpPost(this);
		
		mFID = getIntent().getStringExtra("fid");
		
		mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(View.GONE);
		
		mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		
		mTxtTitle = (TextView)findViewById(R.id.title);
		mTxtTitle.setText(getString(R.string.global_gallery));
		
		mBtnMenu = (Button)findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(View.GONE);
		
		mGrdPhoto = (GridView)findViewById(R.id.grdPhoto);
		
		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(this, R.layout.photo_gallery_grid_cell, mArticle);
		mGrdPhoto.setAdapter(mAdapter);
		
		mGrdPhoto.setOnItemClickListener(OnItemClick);
		mGrdPhoto.setOnScrollListener(OnGridScroll);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// A third of the screen width, which is one grid column; for example a 1080-pixel-wide
		// screen gives 360.
		mLCDWidth = (dm.widthPixels / 3);
		mLCDHeight = dm.heightPixels;
		
		// The column width minus 30 dp on each side; with 360 and PixelFromDP returning 90, this
		// is 360 - 180 = 180.
		mIVWidth = mLCDWidth - (WNUtility.PixelFromDP(mContext, 30) * 2);
		// Scales the column width by 300/428 with integer division, so 360 gives 108000 / 428 =
		// 252.
		mIVHeight = (mLCDWidth * 300) / 428;
		
		// 로그인 정보 가져오기.
		String sKey = WNUtility.getAccessKey(this);
		if (sKey == null) {
			// 액세스 키를 가져오는 데 실패했다면,
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			
			finish();
		}
		else {
			// 로그인 정보 가져오기.
			String[] aUI = sKey.split(",");
			// The stored key must contain a comma: element 0 is the user id and element 1 the
			// access key.
			mID = aUI[0];
			mAccessKey = aUI[1];
			
			startProgressbar();
			// The first load uses MODE_READ without setting mIsLoading; the progress dialog covers
			// it instead.
			readArticle(MODE_READ);
		}
	}
	
	protected void onStop() {
		super.onStop();
		
		// Dismisses any open dialog when the screen stops.
		stopProgressbar();
	}
	
	/**
	 * The return value is mRet as it stands when the request is sent, which has just been set to
	 * false, since the reply is handled later in onReadArticleComplete.
	 */
	private boolean readArticle(int nMode) {
		mReadMode = nMode;
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
	
		// 처음 읽기 모드라면,
		if(mReadMode == MODE_READ) {
			// A first read asks for page 1 from start_id 0 and empties any items already shown.
			mPostParam.put("page", "1");
			mPostParam.put("start_id", "0");
			
			if(mAdapter.isEmpty() == false) {
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		} else if(mReadMode == MODE_READ_REFRESH) {
			// A refresh asks for page 1 without a start_id; the callback puts the returned items
			// at the top.
			mPostParam.put("page", "1");
		} else if(mReadMode == MODE_READ_MORE) {
			// Load-more asks for page mCurrentPage + 1 from the last shown PID, for example
			// mCurrentPage 0 and a last PID of 57 sends page "1" and start_id "57"; the grid must
			// hold at least one item or getPID(-1) throws.
			mPostParam.put("page", (mCurrentPage + 1) + "");
			mPostParam.put("start_id", mAdapter.getPID(mAdapter.getCount() - 1) + "");
		} else {
			mPostParam.put("page", "1");
			mPostParam.put("start_id", "0");
		}
		
		// mem_id names the member whose photos are listed, taken from the fid extra.
		mPostParam.put("mem_id", mFID);
		mHttpPost.connect(mID, mAccessKey, "https://api.sample-service.example/photo", mPostParam);
		
		return mRet;
	}
	
	public void startProgressbar() {
		// Only one dialog is shown at a time, so a load-more started during a load does not stack
		// a second one.
		if(mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(mThread != null && mThread.isAlive()) {
						mThread.interrupt();
					}
					
					mProgDlg = null;
				}
			});
		}
	}

	public void stopProgressbar() {
		if(mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if(bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					
					// 쿼리 성공.
					if(nCode == 0) {						
						// The list is read as a string and parsed again, so image_list may arrive
						// either as a JSON array or as a string holding one.
						JSONArray jArr = new JSONArray(json.getString("image_list"));
						
						int nCount = jArr.length();

						// 글이 1개 이상 있다면.
						if(nCount >= 1) {
							if(mReadMode == MODE_READ) {
								// Only a first read resets the viewer list; refresh and load-more
								// append to it.
								mListPhoto.clear();
							}
							
							for(int i = 0; i < nCount; i++) {
								int nPID = jArr.getJSONObject(i).getInt("photo_id");
								String sPhoto = jArr.getJSONObject(i).getString("image");
								String sThumb = "";
								
								// A "null" image keeps an empty thumbnail and is left out of
								// mListPhoto, but an Article is still created for it.
								if(!sPhoto.equals("null")) {
									sPhoto = URLDecoder.decode(sPhoto);
									sThumb = WNUtility.convertPicPath(sPhoto, 100);
									
									mListPhoto.add(sPhoto);
								}
								
								final Article item = new Article(nPID, sPhoto, sThumb);
								
								// Each refreshed item goes to index 0, so items A, B, C arrive in
								// the grid as C, B, A above the older ones.
								if(mReadMode == MODE_READ_REFRESH) {
									PhotoGallery.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mArticle.add(0, item);
										}
									});
								} else {
									PhotoGallery.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mArticle.add(item);
										}
									});									
								}
							}
							
							// Read only when at least one item came back, so an empty page leaves
							// mIsEnd unchanged.
							mIsEnd = json.getBoolean("b_end");
							
							mRet = true;
						}
						// 글이 1개도 없다면.
						else {
							mRet = false;
							// An empty page counts as a failure and shows the err_no_list text.
							mErrMsg = PhotoGallery.this.getResources().getString(R.string.err_no_list);
						}
					}
					else {
						// A nonzero code leaves mRet false from readArticle and shows the server
						// message, URL-decoded.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				// On transport failure the raw result text becomes the toast message.
				mRet = false; 
				mErrMsg = result;
			}
			
			// Queued after the per-item add runnables, so notifyDataSetChanged sees all new items;
			// a parse error leaves mErrMsg null and shows global_occur_error.
			PhotoGallery.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();	
					mAdapter.notifyDataSetChanged();
					mIsLoading = false;
					
					if(!mRet) {				
						if(mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}			
	};	
	
	/**
	 * Grid adapter over mArticle; each cell shows a thumbnail cropped to mIVWidth by mIVHeight.
	 */
	class ArticleAdapter extends BaseAdapter {
		int layout;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		Context mainContext;
		
		/**
		 * One downloader serves every cell of this adapter.
		 */
		private final WNImageDownloader imageLoader = new WNImageDownloader();
		
		public ArticleAdapter(Context context, int alayout,
				ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}
		
		/**
		 * Used to build the start_id of a load-more request.
		 */
		public int getPID(int pos) {
			return arSrc.get(pos).PID;
		}

		public int getCount() {
			return arSrc.size();
		}
		
		public String getOriginal(int pos) {
			return arSrc.get(pos).Original;
		}

		public Object getItem(int position) {
			return mArticle.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				// Cell size and scale type are set only when a cell is inflated, since recycled
				// cells keep them.
				convertView = Inflater.inflate(layout, parent, false);

				holder = new ViewHolder();

				// 썸네일 이미지 set.
				holder.img = (ImageView) convertView.findViewById(R.id.imgPhoto);
				holder.img.setMaxWidth(mIVWidth);
				holder.img.setMaxHeight(mIVHeight);
				
				holder.img.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
				holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
										
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 썸네일 이미지 set.
			holder.img.setTag(position);
			// A thumbnail of "null" shows the placeholder drawable; any other path is fetched by
			// the downloader into the recycled view.
			String sPic = arSrc.get(position).Thumb;
			if(sPic.equals("null")) {	
				holder.img.setImageResource(R.drawable.contents_photo_box);
			} else {
				imageLoader.download(sPic, holder.img);
			}

			return convertView;
		}
	}	
	
	/**
	 * One photo: its id for paging, the decoded original path, and a thumbnail path from
	 * WNUtility.convertPicPath at size 100.
	 */
	class Article {
		int PID;
		String Thumb;
		String Original;
		
		Article(int pid, String orgPhoto, String thumbPhoto) {
			PID = pid;
			Original = orgPhoto;
			Thumb = thumbPhoto;
		}
	}
	
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view,
				int position, long id) {
			// A position equal to the item count starts a load-more; any other position opens
			// ImageViewer.
			if(position == mAdapter.getCount()) {
				startProgressbar();
				readArticle(MODE_READ_MORE);
			} else {
				Intent i = new Intent(mContext, ImageViewer.class);
				i.putExtra("img_url", mAdapter.getOriginal(position));
				i.putExtra("selected", position);
				// The viewer gets the original path, the tapped grid position and the whole
				// mListPhoto list.
				i.putStringArrayListExtra("img_list", mListPhoto);
				
				startActivity(i);
			}
		}
	};
	
	private AbsListView.OnScrollListener OnGridScroll = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(!mIsLoading) {
				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE : {
						if(!mIsEnd) {
							int nCount = mAdapter.getCount();
							// A load starts only when the grid is idle, holds items and shows its
							// last one; for 12 items the last visible position must be at least
							// 11.
							if(nCount > 0 && mGrdPhoto.getLastVisiblePosition() >= nCount - 1) {
								mIsLoading = true;
								readArticle(MODE_READ_MORE);
							}
						}
						break;
					}
				}
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}
	};
}
