/*
 * Shows the user's sent voice messages as a paged list loaded from a server, with per-row actions
 * to open the sender's profile, play the message or delete it. onCreate checks the stored access
 * key and either sends the user to Login or starts the first read. readArticle and
 * reqDeleteVoiceMessage share one WNHttpPost, one parameter map and the mRet/mErrMsg flags, and
 * each swaps in its own completion listener before connecting. The read callback parses the JSON
 * into Article objects and adds them to mArticle, the same list the adapter draws from. Scrolling
 * to the bottom or clicking past the last row asks for the next page until the server reports the
 * end.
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VMSentbox extends Activity {
	/**
	 * Holds this activity so the anonymous listeners can build Intents with it as the Context.
	 */
	private Activity mContext;
	private TextView mTxtTitle;
	private ListView mList;
	private ArticleAdapter mAdapter;
	private WNHttpPost mHttpPost;
	/**
	 * Filled by the response callbacks; when still null at display time, a generic error text is
	 * shown instead.
	 */
	private String mErrMsg;
	/**
	 * Both parts come from splitting the stored access key at its comma, and both are sent with
	 * every request.
	 */
	private String mID, mAccessKey;
	private Button btnListChange;
	private TextView tvNolist;
	
    // Read Mode을 정의한다.
    private final int MODE_NONE			= 99;
    /**
     * MODE_READ clears the list and asks for page 1, MODE_READ_REFRESH asks for page 1 and puts
     * rows in front, and MODE_READ_MORE asks for the page after mCurrentPage and appends.
     */
    private final int MODE_READ		= 0;
    private final int MODE_READ_REFRESH	= 1;
    private final int MODE_READ_MORE		= 2;
    private int mReadMode = MODE_NONE;
	/**
	 * Set true by a callback only when the server answered with code 0, and shared by the read and
	 * delete requests.
	 */
	private boolean mRet = false;
	/**
	 * The adapter holds this same list instance, so rows are added or removed here in place and
	 * then notifyDataSetChanged is called.
	 */
	private ArrayList<Article> mArticle;
	/**
	 * Reused for every request and cleared before it is filled, so no parameter carries over from
	 * a previous call.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	
    // 마지막에 도달했는지 상태저장
    private boolean mIsEnd = true;
    // 현재 페이지 번호
    private int mCurrentPage = 0;
    
    // Show Vm Name
    private String mListenToVmName = null;
    
    // to delete selected item from list.
    private int mDeletePos;
    
	/**
	 * One parsed message entry plus its sender's user fields; Status maps "coins", "point" and
	 * "reputes" to decimal strings.
	 */
	class Article{
		String VoiceId, Usage, Trget_voice_id;
		boolean Interactive, Consume; 
		String File_name, File_type, File_size;
		String Id, FName, LName, Image100, Image400, Date, Want;
		HashMap<String, String> Status;
		
		Article( String sVoiceId, 
				 String sUsage,
				 String sTrget_voice_id,
				 boolean bInteractive,
				 boolean bConsume,
				 String sFile_name,
				 String sFile_type,
				 String sFile_size,
				 String sID, 
                 String sFName, 
                 String sLName, 
                 String sImg100, 
                 String sImg400, 
                 String sDate, 
                 String sWant,
                 HashMap<String, String> status){
			VoiceId			= sVoiceId;
			Usage			= sUsage;
			Trget_voice_id	= sTrget_voice_id;
			Interactive 		= bInteractive;
			Consume			= bConsume;
			File_name		= sFile_name;
			File_type		= sFile_type;
			File_size		= sFile_size;
			Id 				= sID;
			FName 			= sFName;
			LName 			= sLName;
			Image100 		= sImg100;
			Image400 		= sImg400;
			Date 			= sDate;
			Want 			= sWant;
			Status			= status;
		}
	}
	
	/**
	 * Adapter over the shared Article list; the item id is simply the position.
	 */
	class ArticleAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;

		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}
		
		public int getCount() {
			return arSrc.size();
		}
		
		public Object getItem(int position) {
			return arSrc.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns the sender's mem_id for that row.
		 */
		public String getID(int position) {
			return arSrc.get(position).Id;
		}

		/**
		 * Reuses convertView through a ViewHolder stored as its tag, and it rebinds every value
		 * and listener on each call because a recycled row may have shown another position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int pos = position;
			View v = convertView;
			ViewHolder holder;
			if(v == null){
				v = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.imgProfile = (ImageView)v.findViewById(R.id.imgProfile);
				holder.txtNick = (TextView)v.findViewById(R.id.txtNick);
				holder.txtDate = (TextView)v.findViewById(R.id.txtDate);
				holder.txtComment = (TextView)v.findViewById(R.id.txtComment);
				holder.ivReturnVm = (ImageView)v.findViewById(R.id.ivReturnVm);
				holder.btnPlay = (Button)v.findViewById(R.id.btnPlay);
				holder.ivDelVm = (ImageView)v.findViewById(R.id.ivDelVm);
				
				v.setTag(holder);
			}else{
				holder = (ViewHolder)v.getTag();
			}

			// Profile image
			holder.imgProfile.setTag(pos);
			String img = arSrc.get(pos).Image100;
			// The text "null" is treated like a missing or empty image URL.
			if (img != null && !img.equals("null") && img.length() > 0) {
				WNImageDownloader mDownloader = new WNImageDownloader();
				mDownloader.download(img, holder.imgProfile);
			} else {
				// Clears the image so a recycled row does not keep the previous sender's picture.
				holder.imgProfile.setImageDrawable(null);
			}
			// profile image click's listener
			holder.imgProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,ProfileView.class);
					intent.putExtra("fid", arSrc.get(pos).Id);
					startActivity(intent);
				}
			});
			// Nickname
			Locale locale = getResources().getConfiguration().locale;
			// US and UK show the first name only, while Japan, Korea and China join FName and
			// LName with no separator (FName "Min" with LName "Kim" gives "MinKim"); any other
			// locale shows the first name.
			if (locale.equals(Locale.UK) || locale.equals(Locale.US)){
				mListenToVmName = arSrc.get(pos).FName;
			} else if (locale.equals(Locale.JAPAN) || locale.equals(Locale.KOREA)) {
				mListenToVmName = arSrc.get(pos).FName + arSrc.get(pos).LName;
			} else if (locale.equals(Locale.CHINA)) {
				mListenToVmName = arSrc.get(pos).FName + arSrc.get(pos).LName;
			} else {
				mListenToVmName = arSrc.get(pos).FName;
			}
			holder.txtNick.setText(mListenToVmName);
			
			// Recording Date
			holder.txtDate.setText(arSrc.get(pos).Date);
			
			// Interactive = true
			if (arSrc.get(pos).Interactive) {
				// The comment text and the return icon are shown only for interactive messages,
				// and they are hidden otherwise so recycled rows do not keep them.
				holder.txtComment.setVisibility(View.VISIBLE);
				holder.ivReturnVm.setVisibility(View.VISIBLE);
			} else {
				holder.txtComment.setVisibility(View.GONE);
				holder.ivReturnVm.setVisibility(View.GONE);
			}
			
			// play a voice message
			holder.btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Show Vm Name
				    Locale locale = getResources().getConfiguration().locale;
				    if (locale.equals(Locale.UK) || locale.equals(Locale.US)){
				        mListenToVmName = arSrc.get(pos).FName;
				    } else if (locale.equals(Locale.JAPAN) || locale.equals(Locale.KOREA)) {
				        mListenToVmName = arSrc.get(pos).FName + arSrc.get(pos).LName;
				    } else if (locale.equals(Locale.CHINA)) {
				        mListenToVmName = arSrc.get(pos).FName + arSrc.get(pos).LName;
				    } else {
				        mListenToVmName = arSrc.get(pos).FName;
				    }
					
				    Intent intent = new Intent(mContext,AudioRecorder.class);
				    // Hands the recorder screen a record time of 200 and the row's sender id,
				    // display name, voice id, interactive flag and both image URLs.
				    intent.putExtra("record_time", 200);
				    intent.putExtra("fid", arSrc.get(pos).Id);
				    intent.putExtra("name", mListenToVmName);
				    intent.putExtra("voice_id", arSrc.get(pos).VoiceId);
				    intent.putExtra("interactive", arSrc.get(pos).Interactive);
				    String profile100 = arSrc.get(pos).Image100;
				    // Parsing stores "" rather than null for a missing image, so this placeholder
				    // text is used only when the field is null.
				    if ( profile100 != null) {
				        intent.putExtra("profile_img_100", profile100);
				    } else {
				        intent.putExtra("profile_img_100", "No Imag");
				    }
				    String profile400 = arSrc.get(pos).Image400;
				    if ( profile400 != null) {
				        intent.putExtra("profile_img_400", profile400);
				    } else {
				        intent.putExtra("profile_img_400", "No Imag");
				    }
				    startActivity(intent);						
				}
			});
			
			// delete a Voice Message
			holder.ivDelVm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    // Uses the position captured when the row was bound, and it becomes
				    // mDeletePos.
				    reqDeleteVoiceMessage(pos,arSrc.get(pos).VoiceId);
				}
			});

			return v;
		}
	}

	/**
	 * Caches the row's child views so getView does not search for them again when it reuses a
	 * convertView.
	 */
	static class ViewHolder {
		ImageView imgProfile;
		TextView txtNick;
		TextView txtDate;
		TextView txtComment;
		LinearLayout llReturnVm;
		ImageView ivReturnVm;
		Button btnPlay;
		ImageView ivDelVm;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vm_sentbox);
		mContext = this;
		mHttpPost = new WNHttpPost(this);
		
		// title
		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(R.string.title_vm_sent);
		
		// list change button
		btnListChange = (Button)findViewById(R.id.btnListChange);
		btnListChange.setText(R.string.vm_inbox_btn);
		btnListChange.setOnClickListener(onClickListener);
		
		// text view
		tvNolist = (TextView) findViewById(R.id.tvNolist);

		// check the login status
        String sKey = WNUtility.getAccessKey(this);
        if(sKey == null){
            Intent login = new Intent(mContext,Login.class);
            startActivity(login);
            finish();
        }else {
            // Needs at least one comma; for example "abc,xyz" gives mID "abc" and mAccessKey
            // "xyz".
            String[] aUI = sKey.split(",");
            mID = aUI[0];
            mAccessKey = aUI[1];
            
            // initialize list and adapter
            mArticle = new ArrayList<Article>();
            mAdapter = new ArticleAdapter(this, R.layout.vm_list_cell, mArticle);
            mList = (ListView) findViewById(R.id.list);
            mList.setAdapter(mAdapter);

            // add Listener
            mList.setOnScrollListener(OnListScroll);
            mList.setOnItemClickListener(onItemClick);

            // read data from server
            startProgressbar();
            // The progress dialog shown just before this is dismissed by onReadSendboxComplete.
            readArticle(MODE_READ);
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses the dialog so it does not stay attached once the activity is no longer
		// visible.
		stopProgressbar();
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnListChange:
				// the Button to move the inbox.
				Intent intent = new Intent(mContext,VMInbox.class);
				startActivity(intent);
				// Finishing replaces this screen with the inbox instead of stacking the two.
				finish();
				break;
				
			default :
				break;
			}
		}
	};
	
	// 글 가져오기
	private boolean readArticle(int nMode) {
		mReadMode = nMode;

		String sUrl = "https://api.voiceapp.example/voice/listing/send";

		// Set on every call because a delete request replaces the listener on the same WNHttpPost.
		mHttpPost.setOnLoadCompleteListener(onReadSendboxComplete);
		
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();

		if (mReadMode == MODE_READ) {
			mPostParam.put("page", "1");
			// A fresh read empties the list before page 1 arrives, so rows are not duplicated.
			if (!mAdapter.isEmpty()) {
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		} else if (mReadMode == MODE_READ_REFRESH) {
			mPostParam.put("page", "1");
		} else if (mReadMode == MODE_READ_MORE) {
			// For example, after page 2 was loaded this sends "3".
			mPostParam.put("page", ""+(mCurrentPage+1));
		}
		
		mHttpPost.connect(mID, mAccessKey, sUrl, mPostParam);

		return mRet;
	}

	// handle the sentbox list response
	WNHttpPost.OnLoadCompleted onReadSendboxComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode != 0) {
						// A non-zero code makes the URL-decoded server message the error shown
						// later.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					} else {
						// parse message list
						JSONArray jArr = new JSONArray(json.getString("msg_list"));
						int nCnt = jArr.length();
						// An empty list sets the err_no_list text, which the final runnable
						// recognises to show tvNolist.
						if ( nCnt >= 1 ) {
							for (int i=0 ; i<nCnt ;i++) {
								// voice_id
								String sVoiceId = jArr.getJSONObject(i).getString("voice_id");
								if (!sVoiceId.equals("null")) {
									sVoiceId = URLDecoder.decode(sVoiceId);
								} else {
									// A "null" id becomes "0"; later "null" file fields and names
									// become "", while a "null" mem_id is kept as that text.
									sVoiceId = "0";
								}
								// usage
                                String sUsage = jArr.getJSONObject(i).getString("usage");
                                if (!sUsage.equals("null")) {
                                    sUsage = URLDecoder.decode(sUsage);
                                } else {
                                    sUsage = "0";
                                }
                                // target_voice_id
                                String sTrget_voice_id = jArr.getJSONObject(i).getString("target_voice_id");
                                if (!sTrget_voice_id.equals("null")) {
                                    sTrget_voice_id = URLDecoder.decode(sTrget_voice_id);
                                } else {
                                    sTrget_voice_id = "0";
                                }
                                // interactive
                                boolean bInteractive = jArr.getJSONObject(i).getBoolean(
                                        "interactive");
                                // consume
                                boolean bConsume = jArr.getJSONObject(i).getBoolean(
                                        "consume");
                                // file_name
                                String sFile_name = jArr.getJSONObject(i).getString("file_name");
                                if (!sFile_name.equals("null")) {
                                    sFile_name = URLDecoder.decode(sFile_name);
                                } else {
                                    sFile_name = "";
                                }
                                // file_type
                                String sFile_type = jArr.getJSONObject(i).getString("file_type");
                                if (!sFile_type.equals("null")) {
                                    sFile_type = URLDecoder.decode(sFile_type);
                                } else {
                                    sFile_type = "";
                                }
                                // file_size
                                String sFile_size = jArr.getJSONObject(i).getString("file_size");
                                if (!sFile_size.equals("null")) {
                                    sFile_size = URLDecoder.decode(sFile_size);
                                } else {
                                    sFile_size = "";
                                }
                                // user
                                // users table
								JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
								// id
								String sID = jRUser.getString("mem_id");
								if (!sID.equals("null")) {
									sID = URLDecoder.decode(sID);
								}
								// first_name
								String sFName = jRUser.getString("first_name");
								if (!sFName.equals("null")) {
									sFName = URLDecoder.decode(sFName);
								} else {
									sFName = "";
								}
								// last_name
								String sLName = jRUser.getString("last_name");
								if (!sLName.equals("null")) {
									sLName = URLDecoder.decode(sLName);
								} else {
									sLName = "";
								}
								WNUtility.makeFullName(sFName, sLName);
								// image100
								String sImg100 = jRUser.getString("image");
								if (!sImg100.equals("null")) {
									sImg100 = WNUtility.convertPicPath(
											URLDecoder.decode(sImg100), 100);
								} else {
									sImg100 = "";
								}
								// image400
								String sImg400 = jRUser.getString("image");
								if (!sImg400.equals("null")) {
									sImg400 = URLDecoder.decode(sImg400);
									sImg400 = WNUtility.convertPicPath(sImg400, 400);
								} else {
									sImg400 = "";
								}
								// wanna_do
								String sWant = jRUser.getString("wanna_do");
								if (sWant.equals("null")) {
									// A missing wanna_do is replaced by a localized default text.
									sWant = getString(R.string.who_view_comment);
								} else {
									sWant = URLDecoder.decode(sWant);
								}
								// Status
								//// status table
								JSONObject status = jRUser.getJSONObject("status");
								//// status's objects
								HashMap<String, String> statusMap = new HashMap<String, String>();
								///// coins
								statusMap.put("coins", 
										(new StringBuilder(String.valueOf(status.getInt("coins")))).toString());
								///// point(repute_avg)
								statusMap.put("point", 
										(new StringBuilder(String.valueOf(status.getInt("repute_avg")))).toString());
								///// reputes
								statusMap.put("reputes", 
										(new StringBuilder(String.valueOf(status.getInt("reputes")))).toString());
								
								// reg_date
								String sDate = jArr.getJSONObject(i).getString("reg_date");
								if (!sDate.equals("null")) {
									sDate = URLDecoder.decode(sDate);
									// reg_date is converted from GMT to local time; a "null" value
									// is kept as that text.
									sDate = WNUtility.getLocalFromGMT(mContext, sDate);
								}
								final Article item = new Article(sVoiceId, sUsage, sTrget_voice_id, 
										bInteractive, bConsume, sFile_name, sFile_type, sFile_size, 
										sID, sFName, sLName, sImg100, sImg400, sDate, sWant, statusMap);
								// A refresh inserts each row at index 0, so page rows A, B, C end
								// up as C, B, A at the top.
								if (mReadMode == MODE_READ_REFRESH) {
									runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(0, item);
										}
									});
								} else {
									runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(item);
										}
									});
								}
							}
							// The page number and the end flag are updated only when the page held
							// at least one row.
							mCurrentPage = json.getInt("page");
							mIsEnd = json.getBoolean("b_end");
							mRet = true;
						} else {
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
					}
				} catch (JSONException e) {
					// A parse failure leaves mRet false and, unless a server message was already
					// set, mErrMsg null, which later shows the generic error.
					e.printStackTrace();
				}
			} else {
				mRet = false;
				// On a transport failure, the result text itself becomes the message.
				mErrMsg = result;
			}

			runOnUiThread(new Runnable() {
				public void run() {
					// Clears the scroll guard so the next scroll to the bottom can load again.
					mIsLoading = false;
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					if (!mRet) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						// tvNolist is shown only for the empty-list message and hidden after any
						// successful read.
						if (mErrMsg.equals(getResources().getString(R.string.err_no_list))) {
							tvNolist.setVisibility(View.VISIBLE);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						tvNolist.setVisibility(View.GONE);
					}
				}
			});
		}
	};
	
	// 리스트의 마지막 위치를 클릭하면 다음 페이지를 읽기 위한 Listener
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		// Loads more only when the clicked position is one past the last row: with 0 headers and
		// 10 rows, that is position 10.
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			int totalCnt = mList.getHeaderViewsCount() + mAdapter.getCount();
			if ( position == totalCnt )	{
				startProgressbar();
				readArticle(MODE_READ_MORE);
			}
		}
	};
	
	// Scroll Listener
	boolean mIsLoading = false;
	AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (mIsLoading) {
				return;
			}
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				if ( !mIsEnd ) {
					int cnt = mAdapter.getCount();
					// With 20 rows, the next page is requested once position 19 is visible and the
					// list is idle.
					if (cnt > 0 && mList.getLastVisiblePosition() >= cnt-1) {
						mIsLoading = true;
						startProgressbar();
						readArticle(MODE_READ_MORE); // 리스트가 마지막에 도달하면 다음페이지를 읽는게 디폴트임.
					}
				} // ..if ( !mIsEnd ) .. end
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	
	/**
	 * A new dialog is created only when none is showing, so repeated calls do not stack them.
	 * Cancelling the dialog interrupts mThread if it is running.
	 */
	public void startProgressbar(){
		if(mProgDlg == null)
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true,
				new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mThread != null && mThread.isAlive())
						mThread.interrupt();
				}
		});
	}
	public void stopProgressbar(){
		// mProgDlg is reset to null so the next startProgressbar creates a new dialog.
		if(mProgDlg != null){
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	// delete Voice Message
	private void reqDeleteVoiceMessage(int pos, String voice_id) {
		WNUtility.log("readSelectSpot()");
		mDeletePos = pos;

		// url, parameter 설정
		String url = "https://api.voiceapp.example/voice/delete";

		mHttpPost.setOnLoadCompleteListener(onDeleteVoiceMessageComplete);

		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("voice_id", voice_id);
		// 네트웍을 통해 데이터를 가져오는 부분
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
	}
	// delete voice message result
	WNHttpPost.OnLoadCompleted onDeleteVoiceMessageComplete = new WNHttpPost.OnLoadCompleted() {
		// A successful answer with code 0 removes the remembered row. Any other outcome, including
		// a transport failure, shows the server message or the generic error text.
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode != 0) {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					} else {
						mRet = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// Removes by the index captured at bind time, then redraws the list.
						mArticle.remove(mDeletePos);
						mAdapter.notifyDataSetChanged();
						Toast.makeText(getApplicationContext(), "Deleted VM.", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
}
