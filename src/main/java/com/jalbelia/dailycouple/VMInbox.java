/*
 * Shows the signed-in user's received voice messages as a paged list, with pull-down loading of
 * later pages, playback or reply, and per-row deletion. A stored "id,key" credential is split into
 * the two values sent with every request through one shared WNHttpPost helper. Each request first
 * swaps in its own completion listener, then resets the shared mRet and mErrMsg flags. The
 * listener parses the JSON reply into Article rows, changes the list on the UI thread, closes the
 * progress dialog and shows a toast on failure. Paging state (mCurrentPage, mIsEnd, mIsLoading)
 * decides when scrolling asks for the next page.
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

public class VMInbox extends Activity {
	/**
	 * Both values come from the credential split in onCreate, and every request sends them.
	 */
	private String mID;
	private String mAccessKey;
	private Activity mContext;
	private WNHttpPost mHttpPost;
	private ListView mList;
	private Button btnListChange;
	private ArticleAdapter mAdapter;
	/**
	 * Backing list owned by this activity and shared with mAdapter by reference, so rows are
	 * changed here and then announced with notifyDataSetChanged.
	 */
	private ArrayList<Article> mArticle;
	private TextView mTxtTitle;
	private final int MODE_NONE = 99;
	private final int MODE_READ = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE = 2;
	/**
	 * Recorded by readArticle so the shared completion listener knows whether to prepend rows
	 * (refresh) or append them (first read and later pages).
	 */
	private int mReadMode = MODE_NONE;
  /**
   * Outcome flags shared by the list and delete requests; each request clears them before
   * connecting and its listener reads them on the UI thread.
   */
  private boolean mRet = false;
  private String mErrMsg;
  /**
   * Reused request body, cleared before each request so keys from the previous call are not sent
   * again.
   */
  private HashMap<String, String> mPostParam = new HashMap<String, String>();
  private ProgressDialog mProgDlg = null;
  private Thread mThread = null;
  /**
   * Starts true, so scrolling never asks for more until a reply reports b_end as false.
   */
  private boolean mIsEnd = true;
  /**
   * Last page number the server returned, taken from the reply's "page" field.
   */
  private int mCurrentPage = 0;
  private TextView tvNolist;
	private String mListenToVmName = null;
	/**
	 * Row index captured when a delete is requested and removed from the list once the server
	 * confirms it.
	 */
	private int mDeletePos = 0;
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vm_inbox);
		mContext = this;
		mHttpPost = new WNHttpPost(this);

		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(R.string.title_vm_inbox);
		
		btnListChange = (Button) findViewById(R.id.btnListChange);
		btnListChange.setText(R.string.vm_sent_btn);
		btnListChange.setOnClickListener( onClickListener );
		
		tvNolist = (TextView) findViewById( R.id.tvNolist );
  	
		// A null key means no stored session, so the user is sent to Login and this screen closes
		// before any list setup.
		String sKey = WNUtility.getAccessKey(this);
		if( sKey == null )
		{
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		}
		else
		{
			// Expects "id,key" with at least two parts; for example "42,abc" gives mID "42" and
			// mAccessKey "abc".
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
	  	
			mArticle = new ArrayList<Article>();
			mAdapter = new ArticleAdapter(this, R.layout.vm_list_cell, mArticle );
			mList = (ListView)findViewById(R.id.list);
			mList.setAdapter(mAdapter);
			mList.setOnScrollListener(OnListScroll);
			mList.setOnItemClickListener(onItemClick);
		  
			// The dialog opens before the first request and is closed by the read listener once
			// the reply is handled.
			startProgressbar();
			readArticle(MODE_READ);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses any open dialog so it does not outlive the visible activity.
		stopProgressbar();
	}

	/**
	 * The single button switches to the sent-messages screen and finishes this one, so Back does
	 * not return to the inbox.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btnListChange:
				Intent intent = new Intent( mContext, VMSentbox.class );
				startActivity(intent);
				finish();
			}
		}
	};
	
  
	/**
	 * Builds the page parameter for the chosen mode and starts the request. The list changes
	 * later, in onReadInboxComplete.
	 */
	private boolean readArticle(int nMode)
	{
		mReadMode = nMode;
		String url = "https://api.voicebox.example/voice/listing/recv";

		mHttpPost.setOnLoadCompleteListener(onReadInboxComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();

		// A full read asks for page 1 and empties the current rows first, so the reply replaces
		// them rather than adding to them.
		if (mReadMode == MODE_READ)
		{
			mPostParam.put("page", "1");
			if(!mAdapter.isEmpty())
			{
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		}
		else if (mReadMode == MODE_READ_REFRESH)
		{
			mPostParam.put( "page", "1");
		}
		else if (mReadMode == MODE_READ_MORE)
		{
			// Asks for the page after the last one received; after page 2 it sends "3".
			mPostParam.put( "page", ""+(mCurrentPage+1) );
		}
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		return mRet;
	}
	
	/**
	 * Parses a list reply. A code of 0 with rows fills the list and updates the paging state. A
	 * code of 0 with no rows records the no-list message. Any other code takes the server's
	 * decoded "msg". A parse error leaves mRet false and mErrMsg null, which shows the generic
	 * error text.
	 */
	WNHttpPost.OnLoadCompleted onReadInboxComplete = new WNHttpPost.OnLoadCompleted()
	{
		public void onResult(boolean bSuccess, final String result)
		{
			if (bSuccess == true)
			{
				try {
					JSONObject json = new JSONObject(result);
					// The integer code is turned into text and compared with "0".
					String sCode = "" + json.getInt("code");
					if (sCode.equals("0"))
					{
						JSONArray jArr = new JSONArray(json.getString("msg_list"));
						int nCnt = jArr.length();
						if( nCnt < 1 )
						{
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
						else
						{
						  	for (int i=0; i<nCnt; i++)
							{
						  		String sVoiceId = jArr.getJSONObject(i).getString("voice_id");
						  		// The literal text "null" is read as absent and replaced by a
						  		// default ("0" for ids and usage, "" for file and name fields).
						  		// Other values are URL-decoded.
						  		if (!sVoiceId.equals("null")) {
						  			sVoiceId = URLDecoder.decode(sVoiceId);
					   			}else sVoiceId = "0";
						  		
						  		String sUsage = jArr.getJSONObject(i).getString("usage");
						  		if (!sUsage.equals("null")) {
						  			sUsage = URLDecoder.decode(sUsage);
					   			}else sUsage = "0";
						  		
						  		String sTrget_voice_id = jArr.getJSONObject(i).getString("target_voice_id");
						  		if (!sTrget_voice_id.equals("null")) {
						  			sTrget_voice_id = URLDecoder.decode(sTrget_voice_id);
					   			}else sTrget_voice_id = "0";
						  		
						  		boolean bInteractive = jArr.getJSONObject(i).getBoolean("interactive");	
						  		boolean bConsume = jArr.getJSONObject(i).getBoolean("consume");	
						  		
						  		String sFile_name = jArr.getJSONObject(i).getString("file_name");
						  		if (!sFile_name.equals("null")) {
						  			sFile_name = URLDecoder.decode(sFile_name);
					   			}else sFile_name ="";
						  		
						  		String sFile_type = jArr.getJSONObject(i).getString("file_type");
						  		if (!sFile_type.equals("null")) {
						  			sFile_type = URLDecoder.decode(sFile_type);
					   			}else sFile_type ="";
								
						  		String sFile_size = jArr.getJSONObject(i).getString("file_size");
						  		if (!sFile_size.equals("null")) {
						  			sFile_size = URLDecoder.decode(sFile_size);
					   			}else sFile_size ="";
								
								// The sender's mem_id keeps the text "null" when absent, unlike
								// the other fields, and the row's Id is later passed to
								// ProfileView and AudioRecorder.
								JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
								String sID = jRUser.getString("mem_id");
								if (!sID.equals("null")) {
									sID = URLDecoder.decode(sID);
								}

								String sFName = jRUser.getString("first_name");
								if (!sFName.equals("null")) {
									sFName = URLDecoder.decode(sFName);
								}else sFName ="";
								
								String sLName = jRUser.getString("last_name");
								if (!sLName.equals("null")) {
									sLName = URLDecoder.decode(sLName);
								}else sLName ="";
								
								WNUtility.makeFullName(sFName, sLName);
								
								// Both image sizes come from the same "image" field, converted
								// once for size 100 and once for size 400.
								String sImg100 = jRUser.getString("image");
								if (!sImg100.equals("null")) {
									sImg100 = WNUtility.convertPicPath(URLDecoder.decode(sImg100), 100);
								}else sImg100 ="";
								
								String sImg400 = jRUser.getString("image");
								if (!sImg400.equals("null")) {
									sImg400 = URLDecoder.decode(sImg400);
									sImg400 = WNUtility.convertPicPath(sImg400, 400);
								}else sImg400 ="";
								
								String sWant = jRUser.getString("wanna_do");
								if (!sWant.equals("null")) {
									sWant = URLDecoder.decode(sWant);
								}else sWant = getString(R.string.who_view_comment);
								
								JSONObject status = jRUser.getJSONObject("status");
								
								HashMap<String, String> statusMap = new HashMap<String, String>();
								// Status numbers are stored as strings under the keys coins, point
								// and reputes, with point taken from repute_avg.
								statusMap.put("coins", ""+status.getInt("coins"));
								statusMap.put("point", ""+status.getInt("repute_avg"));
								statusMap.put("reputes", ""+status.getInt("reputes"));
								
								String sDate = jArr.getJSONObject(i).getString("reg_date");
								if (!sDate.equals("null")) {
									sDate = URLDecoder.decode(sDate);
									sDate = WNUtility.getLocalFromGMT(mContext, sDate);
								}
								
								final Article item = new Article(sVoiceId, sUsage, sTrget_voice_id, bInteractive, bConsume, sFile_name, sFile_type, sFile_size, sID, sFName, sLName, sImg100, sImg400, sDate, sWant, statusMap);
								// On refresh each row is inserted at index 0, so a reply holding
								// A, B, C ends up with C, B, A above the existing rows.
								if(mReadMode==MODE_READ_REFRESH) {
									runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(0, item);
										}
									});
								}else {
									runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(item);
										}
									});
								}
							}
							// Paging state is updated only when at least one row arrived; an empty
							// page leaves mCurrentPage and mIsEnd unchanged.
							mCurrentPage = json.getInt("page");
							mIsEnd = json.getBoolean("b_end");
				      mRet = true;
						}
					}
					else
					{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				mRet = false;
				mErrMsg = result;
			}
			// Clears mIsLoading so scrolling can ask for pages again, closes the dialog and
			// refreshes the list, whatever the outcome.
			runOnUiThread(new Runnable() {
				public void run() {
					mIsLoading = false;
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					if (mRet == false)
					{
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						
						// The empty-list placeholder appears only when the error text matches the
						// no-list resource string exactly. Any success hides it again.
						if( mErrMsg.equals(getResources().getString(R.string.err_no_list)) ) {
							tvNolist.setVisibility(View.VISIBLE);
						}
						
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();					
					}
					else
					{
						tvNolist.setVisibility(View.GONE);
					}
				}
			});
		}
	};
	
	/**
	 * Loads the next page when the tapped position equals header count plus row count, the slot
	 * just after the last data row. Taps on ordinary rows do nothing here.
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			int totalCnt = mList.getHeaderViewsCount() + mAdapter.getCount();
			if ( position == totalCnt )
			{
				startProgressbar(); 
				readArticle(MODE_READ_MORE);
			}
		}
	 };

	/**
	 * Set only by the scroll path and cleared by the read listener, so one pending scroll request
	 * blocks further scroll-triggered loads.
	 */
	boolean mIsLoading = false;
	AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {
		 
		// Acts only when scrolling stops. If more pages exist and the last visible position
		// reaches the final row (for 20 rows, position 19), it asks for the next page.
		public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (!mIsLoading)
				{
					switch (scrollState)
					{
					case SCROLL_STATE_IDLE:
						if (mIsEnd == false)
						{
							int cnt = mAdapter.getCount();
							if (cnt > 0 && mList.getLastVisiblePosition() >= cnt-1)
							{
								mIsLoading = true;
								startProgressbar(); 
								readArticle(MODE_READ_MORE);
							}
						}
						break;
					}
			}
		}
		 
		public void onScroll(AbsListView view, int firstVisibleItem, 
				int visibleItemCount, int totalItemCount) {
		}
	 
	};

	/**
	 * The null check keeps a second dialog from stacking over an open one. The dialog can be
	 * cancelled, and cancelling interrupts mThread if it is running.
	 */
	public void startProgressbar()
	{
	    if ( mProgDlg == null)
	    {
	    	mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
	    		public void onCancel(DialogInterface dialog) {
	    			if( mThread !=null && mThread.isAlive() == true) {
    					mThread.interrupt();
    				}
	    		}
			});
	    }
	}
   
	/**
	 * Clearing the reference lets startProgressbar create a new dialog next time.
	 */
	public void stopProgressbar()
	{
	    if (mProgDlg != null)
	    {
	    	mProgDlg.dismiss();
	    	mProgDlg = null;
	    }
	}

	/**
	 * Sends the message's voice_id to the delete endpoint and remembers the row index for the
	 * listener. The dialog is not opened here.
	 */
	private void reqDeleteVoiceMessage(int pos, String voice_id)
	{
		WNUtility.log("readSelectSpot()");
		mDeletePos = pos;
		mHttpPost.setOnLoadCompleteListener( onDeleteVoiceMessageComplete );
		mRet = false;
		mErrMsg = null;
		
	  mPostParam.clear();
	  mPostParam.put( "voice_id", voice_id);
		mHttpPost.connect(mID, mAccessKey, "https://api.voicebox.example/voice/delete", mPostParam);
	}

	/**
	 * Success requires a transport success and code 0. The row at mDeletePos is then removed, and
	 * any other result shows the server message or the generic error.
	 */
	WNHttpPost.OnLoadCompleted onDeleteVoiceMessageComplete = new WNHttpPost.OnLoadCompleted() {
			public void onResult(boolean bSuccess, final String result) {
			if( bSuccess == true ) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					
					if( nCode == 0) {
						mRet = true;
					}else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if( mRet == false ) {
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();					
					}else {
						// Removes by the index captured when the delete was requested, not by
						// voice_id.
						mArticle.remove(mDeletePos);
						mAdapter.notifyDataSetChanged();
						Toast.makeText(getApplicationContext(), "Deleted VM.", Toast.LENGTH_SHORT).show();
					}
				}
			});
		  }
		};
	
	/**
	 * One received message, holding the decoded fields from a list reply together with the
	 * sender's names, images and status map.
	 */
	class Article {
		String VoiceId;
		String Usage;
		String Trget_voice_id;
		boolean Interactive;
		boolean Consume;
		String File_name;
		String File_type;
		String File_size;
		
		String Id;
		String FName;
		String LName;		
		String Image100;
		String Image400;
		String Date;
		String Want;
		HashMap<String, String> Status;
		
		Article(String sVoiceId, String sUsage, String sTrget_voice_id, boolean bInteractive, boolean bConsume, String sFile_name, String sFile_type, String sFile_size, String sID, String sFName, String sLName, String sImg100, String sImg400, String sDate, String sWant, HashMap<String, String> status)
		{
			VoiceId = sVoiceId;
			Usage = sUsage;
			Trget_voice_id = sTrget_voice_id;
			Interactive = bInteractive;
			Consume = bConsume;
			File_name = sFile_name;
			File_type = sFile_type;
			File_size = sFile_size;
			
			Id = sID;
			FName = sFName;
			LName = sLName;
			Image100 = sImg100;
			Image400 = sImg400;
			Date = sDate;
			Want = sWant;
			Status = status;
		}
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView imgProfile;
		TextView txtNick;
		TextView txtDate;
		TextView txtComment;
		ImageView ivReturnVm;
		Button btnPlay;
		ImageView ivDelVm;
		LinearLayout llReturnVm;
	}

	/**
	 * Adapter over the shared mArticle list; counts, items and ids come straight from list size
	 * and index.
	 */
	class ArticleAdapter extends BaseAdapter {
		
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;
		 
		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

		public String getID(int position) {
			return arSrc.get(position).Id;
		}
		
		/**
		 * Binds one row: profile image and tap-to-profile, a locale-based name, the date, a
		 * comment chosen by interactive and usage, and the play and delete actions. All of them
		 * capture this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final int pos = position;
			final ViewHolder holder;
			
			// A fresh row is inflated and its holder stored; a recycled row reuses the stored
			// holder.
			if (convertView == null)
			{
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				
				holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
				holder.txtNick = (TextView) convertView.findViewById(R.id.txtNick);
				holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
				holder.txtComment = (TextView) convertView.findViewById(R.id.txtComment);
				holder.ivReturnVm = (ImageView) convertView.findViewById(R.id.ivReturnVm);
				holder.btnPlay = (Button) convertView.findViewById(R.id.btnPlay);
				holder.ivDelVm = (ImageView) convertView.findViewById(R.id.ivDelVm);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Tags the image view with the row position, and a new downloader is started on every
			// bind when an image path is present.
			holder.imgProfile.setTag(Integer.valueOf(pos));
			String img;
			img = arSrc.get(pos).Image100;
			if (img != null && !img.equals("null") && img.length()>0)
			{
				WNImageDownloader mDownloader = new WNImageDownloader();
				mDownloader.download(img, holder.imgProfile);
			}
			else
			{
				holder.imgProfile.setImageDrawable(null);
			}
			holder.imgProfile.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						Intent intent = new Intent(mContext, ProfileView.class);
						intent.putExtra("fid", arSrc.get(pos).Id);
						startActivity(intent);
				}
			});
			
			/** Display name depends on the locale */
			Locale locale = mContext.getResources().getConfiguration().locale;
			 // English locales show the first name only. Japanese, Korean and Chinese locales join
			 // first and last name with no space (for example "Min" and "Ji" give "MinJi"), and
			 // others fall back to the first name.
			 if( locale.equals(Locale.UK) || locale.equals(Locale.US) ) {
				 mListenToVmName = arSrc.get(pos).FName;
			 }else if( locale.equals(Locale.JAPAN) || locale.equals(Locale.KOREA) ) {
				 mListenToVmName = arSrc.get(pos).FName + arSrc.get(pos).LName;
			 }else if( locale.equals(Locale.CHINA) ) {
				 mListenToVmName = arSrc.get(pos).FName + arSrc.get(pos).LName;
			 }else {
				 mListenToVmName = arSrc.get(pos).FName;
			 }
			 
			 holder.txtNick.setText(mListenToVmName);
			 holder.txtDate.setText(arSrc.get(pos).Date);
			 
			 String Usage = arSrc.get(pos).Usage;
			 // The interactive flag takes priority. An interactive message shows the free-return
			 // text and the return icon even when its usage is "2".
			 if (arSrc.get(pos).Interactive) {
				 holder.txtComment.setVisibility(View.VISIBLE);
				 holder.txtComment.setText(R.string.vm_free_return_msg);
				 holder.ivReturnVm.setVisibility(View.VISIBLE);
			 }else if (Usage.equals("2")){		//	Usage 2 marks a GM message
				 holder.txtComment.setVisibility(View.VISIBLE);
				 holder.txtComment.setText(R.string.vm_gm_msg);
				 holder.ivReturnVm.setVisibility(View.GONE);
			 }else {
				 holder.txtComment.setVisibility(View.GONE);
				 holder.ivReturnVm.setVisibility(View.GONE);
			 }

			 /** Display name depends on the locale */
			 holder.btnPlay.setOnClickListener(new View.OnClickListener() {
					// Rebuilds the display name at tap time with the same locale rules, then opens
					// AudioRecorder with the sender, message id, flags, a record_time of 100 and
					// both image paths.
					public void onClick(View v) {
						Locale locale = mContext.getResources().getConfiguration().locale;
						 if( locale.equals(Locale.UK) || locale.equals(Locale.US) ) {
							 mListenToVmName = arSrc.get(pos).FName;
						 }else if( locale.equals(Locale.JAPAN) || locale.equals(Locale.KOREA) ) {
							 mListenToVmName = arSrc.get(pos).FName + arSrc.get(pos).LName;
						 }else if( locale.equals(Locale.CHINA) ) {
							 mListenToVmName = arSrc.get(pos).FName + arSrc.get(pos).LName;
						 }else {
							 mListenToVmName = arSrc.get(pos).FName;
						 }

						Intent intent = new Intent(mContext, AudioRecorder.class);
						intent.putExtra("record_time", 100);
						intent.putExtra("fid", arSrc.get(pos).Id);
						intent.putExtra("name", mListenToVmName);
				  	intent.putExtra("voice_id", arSrc.get(pos).VoiceId);
				  	intent.putExtra("interactive", arSrc.get(pos).Interactive);
				  	intent.putExtra("usage", arSrc.get(pos).Usage);
						String profile100 = arSrc.get(pos).Image100; 
				  	// A null image path is replaced by the placeholder text "No Imag", so the
				  	// extra is always present.
				  	if( profile100 != null )
				  		intent.putExtra("profile_img_100", profile100); 
				  	else
				  		intent.putExtra("profile_img_100", "No Imag");
						String profile400 = arSrc.get(pos).Image400; 
				  	if( profile400 != null )
				  		intent.putExtra("profile_img_400", profile400); 
				  	else
				  		intent.putExtra("profile_img_400", "No Imag");
						startActivity(intent);
					}
				});
			 
			 // Deleting passes this row's position and voice id; the row disappears only after the
			 // server confirms.
			 holder.ivDelVm.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						reqDeleteVoiceMessage(pos, arSrc.get(pos).VoiceId);
					}
				});

			 return convertView;
		}
	}
}
