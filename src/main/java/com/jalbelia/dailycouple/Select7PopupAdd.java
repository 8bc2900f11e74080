/*
 * Shows a list of selected users, lets the user delete entries or confirm the selection, and
 * reports each result with toasts and the apply button's text. One WNHttpPost object serves three
 * requests: load the list, confirm the add, and delete one entry. Each request first sets its own
 * completion listener, then resets the shared mRet, mErrMsg and mPostParam. Each callback parses
 * the JSON reply and then does its UI work inside runOnUiThread. A new request replaces the
 * listener, so a reply arriving after it is handled by the newer callback.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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

public class Select7PopupAdd extends Activity
{
	private ListView mList;
	private Activity mContext;
	/**
	 * Success flag shared by all three requests; each request resets it to false, and only its
	 * callback sets it to true.
	 */
	private boolean mRet = false;
	/**
	 * Error text shown in the toast; when a callback leaves it null, the generic error string is
	 * used instead.
	 */
	private String mErrMsg;
	private WNHttpPost mHttpPost;
	private ArticleAdapter mAdapter;
	private ArrayList<Article> mArticle;
	/**
	 * One parameter map reused by every request; it is cleared before each call so no key from an
	 * earlier request is sent again.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private String mID, mAccessKey;
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	private String mListenToGmName = null;
	private TextView tvNolist;
	private TextView mBtnApplytxt;
	private Button mBtnApply;
	/**
	 * Position saved when a delete is requested, because the delete callback receives only the
	 * reply and needs to know which article to remove.
	 */
	private int mDeletePos = 0;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select7popup_add);
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		mContext = this;
		mHttpPost = new WNHttpPost(this);
		tvNolist = (TextView)findViewById(R.id.tvNolist);

		// The stored key holds the user id and the access key joined by a comma; without it, the
		// screen hands over to Login and closes.
		String sKey = WNUtility.getAccessKey(this);
		if(sKey == null)
		{
			Intent intent = new Intent(mContext, Login.class);
			startActivity(intent);
			finish();
		}
		else
		{
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			
			mArticle = new ArrayList<Article>();
			mAdapter = new ArticleAdapter(this, R.layout.select7popup_list_cell, mArticle);

			mList = (ListView)findViewById(R.id.list);
			mList.setAdapter(mAdapter);
			mList.setOnItemClickListener(onItemClick);
			
			mBtnApplytxt = (TextView)findViewById(R.id.btnApply);
			mBtnApply = (Button)findViewById(R.id.btnApply);
			mBtnApply.setOnClickListener(onButtonClick);
			
			// The dialog is shown before the list request, and the list callback dismisses it.
			startProgressbar();
			readArticle();
		}
	}
	
	/**
	 * Dismisses any open dialog so it is not left showing over a stopped activity.
	 */
	protected void onStop() 
	{
		super.onStop();
		
		stopProgressbar();
	}
	
	/**
	 * Loads the article list; the reply is handled by onReadSelectboxComplete, which appends rows
	 * to mArticle.
	 */
	private boolean readArticle()
	{
		final String url = "https://api.service.example/gm/select_userlist_add";
		mHttpPost.setOnLoadCompleteListener(onReadSelectboxComplete);
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();

		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		return mRet;
	}
	
	/**
	 * Sends the confirm request with an empty parameter map; on success its callback opens
	 * MyGuaranteedMatching and closes this screen.
	 */
	private boolean readAddArticle()
	{
		final String url = "https://api.service.example/gm/user_add_add";
		mHttpPost.setOnLoadCompleteListener(onReadAddSelectboxComplete);

		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		return mRet;
	}
	
	/**
	 * Creates the dialog only when none is showing, so repeated calls never stack dialogs; it can
	 * be cancelled by the user.
	 */
	public void startProgressbar()
	{
		if( mProgDlg == null)
		{
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface dialog)
				{
					if(mThread != null && mThread.isAlive())
						mThread.interrupt();
				}
			});
		}
	}
	/**
	 * Nulls the field after dismissing so the next startProgressbar call creates a fresh dialog.
	 */
	public void stopProgressbar()
	{
		if(mProgDlg != null)
		{
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	/**
	 * One list row: the two group ids needed for deletion, the member id used to open a profile,
	 * the name parts, and the 100 and 400 image paths.
	 */
	class Article
	{
		String GmId;
		String GmGroupId;
		String Id, FName, LName, Image100, Image400;

		Article(String sGmId, String sGmGroupId, String sID, String sFName, String sLName, String sImg100, String sImg400)
		{
			GmId = sGmId;
			GmGroupId = sGmGroupId;
			Id = sID;
			FName = sFName;
			LName = sLName;
			Image100 = sImg100;
			Image400 = sImg400;
		}
	}
	static class ViewHolder
	{
		ImageView imgProfile;
		TextView txtNick;
		ImageView ivDelGm;
	}
	/**
	 * Adapter backed directly by mArticle, so the list changes as soon as that list changes, once
	 * notifyDataSetChanged is called.
	 */
	class ArticleAdapter extends BaseAdapter
	{
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;

		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc)
		{
			mainContext = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}
		public int getCount()
		{
			return arSrc.size();
		}
		public Object getItem(int position)
		{
			return arSrc.get(position);
		}
		public long getItemId(int position)
		{
			return position;
		}
		public String getID(int position)
		{
			return arSrc.get(position).Id;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{	
			final int pos = position;
			final ViewHolder holder;
			// Inflates a row only when there is no recycled view to reuse; the holder stored in
			// the tag saves repeated findViewById calls.
			if(convertView == null) 
			{
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.imgProfile = (ImageView)convertView.findViewById(R.id.imgProfile);
				holder.txtNick = (TextView)convertView.findViewById(R.id.txtNick);
				holder.ivDelGm = (ImageView)convertView.findViewById(R.id.ivDelGm);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.imgProfile.setTag(Integer.valueOf(pos));

			String img = arSrc.get(pos).Image100;
			
			// Skips a missing path, the literal text null, or an empty string; clearing the
			// drawable otherwise stops a recycled row from keeping an earlier user's picture.
			if(img != null && !img.equals("null") && img.length() > 0)
			{
				WNImageDownloader mDownloader = new WNImageDownloader();
				mDownloader.download(img, holder.imgProfile);
			}
			else
			{
				holder.imgProfile.setImageDrawable(null);
			}
			
			holder.imgProfile.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(mContext, ProfileView.class);
					intent.putExtra("fid", arSrc.get(pos).Id);
					startActivity(intent);
				}
			});
			
			// Locale.equals compares language and country, so only exact UK, US, Japan, Korea or
			// China locales match their branches, and en_CA, for example, falls through to first
			// name only.
			Locale locale = mContext.getResources().getConfiguration().locale;
			
			if(locale.equals(Locale.UK) || locale.equals(Locale.US))
			{
				mListenToGmName = arSrc.get(pos).FName;
			}
			else if (locale.equals(Locale.JAPAN) || locale.equals(Locale.KOREA))
			{
				// The name parts are joined with no separator, so first name A and last name B
				// give AB.
				mListenToGmName = arSrc.get(pos).FName + arSrc.get(pos).LName;
			}
			else if(locale.equals(Locale.CHINA))
			{
				mListenToGmName = arSrc.get(pos).FName + arSrc.get(pos).LName;
			}
			else
			{
				mListenToGmName = arSrc.get(pos).FName;
			}

			holder.txtNick.setText(mListenToGmName);
			holder.ivDelGm.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The delete request goes out first and the dialog is shown after it; the
					// delete callback dismisses the dialog.
					reqDeleteGuaranteedMatching(pos, arSrc.get(pos).GmId, arSrc.get(pos).GmGroupId);
					startProgressbar();
				}
				
			});
			return convertView;
		}
	}
	
	//**********************************************************
	// OnClicklistener
	//**********************************************************
	public View.OnClickListener onButtonClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
			
			case R.id.btnApply:
				// Counts header rows plus articles: with no header and 6 articles the total is 6,
				// so the screen just closes; with 7 or more the confirm request is sent.
				if(mList.getHeaderViewsCount()+mAdapter.getCount() >= 7)
				{
					startProgressbar();
					readAddArticle();
				}
				else
				{
					finish();
				}
				break;	

			default:
				break;
			}
		}
	};
	/**
	 * Reads msg_list and appends one Article per entry. Ids that arrive as the text null become 0,
	 * names become empty, and mem_id is decoded only when it is not null. On any failure mRet
	 * stays false and the final UI step shows a toast.
	 */
	WNHttpPost.OnLoadCompleted onReadSelectboxComplete = new WNHttpPost.OnLoadCompleted()
	{
		@Override
		public void onResult(final boolean bSuccess, String result)
		{
			// Kept at 0 on every failure path, so the apply text is changed only after a
			// successful reply.
			int nCnt = 0;
			if(bSuccess)
			{
				try
				{
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");

					if(nCode == 0)
					{
						JSONArray jArr = new JSONArray(json.getString("msg_list"));
						
						nCnt = jArr.length();
						
						if(nCnt >= 1)
						{
							for(int i = 0; i < nCnt; i++)
							{
								String sGmId = jArr.getJSONObject(i).getString("gm_id");
								if(!sGmId.equals("null"))
									sGmId = URLDecoder.decode(sGmId);
								else
									sGmId = "0";
								
								String sGmGroupId = jArr.getJSONObject(i).getString("gm_group_id");
								if(!sGmGroupId.equals("null"))
									sGmGroupId = URLDecoder.decode(sGmGroupId);
								else
									sGmGroupId = "0";
								
								JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user"); 

								String sID = jRUser.getString("mem_id");
								if(!sID.equals("null"))
									sID = URLDecoder.decode(sID);
								
								String sFName = jRUser.getString("first_name");
								if(!sFName.equals("null"))
									sFName = URLDecoder.decode(sFName);
								else
									sFName = "";
								
								String sLName = jRUser.getString("last_name");
								if(!sLName.equals("null"))
									sLName = URLDecoder.decode(sLName);
								else	
									sLName = "";
								
								String sFullName = WNUtility.makeFullName(sFName, sLName);
								
								// The same image field feeds both sizes, converted once with 100
								// and once with 400.
								String sImg100 = jRUser.getString("image");
								if(!sImg100.equals("null"))
									sImg100 = WNUtility.convertPicPath(URLDecoder.decode(sImg100), 100);
								else
									sImg100 = "";

								String sImg400 = jRUser.getString("image");
								if(!sImg400.equals("null"))
									sImg400 = WNUtility.convertPicPath(URLDecoder.decode(sImg400), 400);
								else
									sImg400 = "";
								
								final Article item = new Article(sGmId, sGmGroupId, sID, sFName, sLName, sImg100, sImg400);
								// Each add is posted before the final refresh runnable below, so
								// the adapter is notified only after these adds.
								runOnUiThread(new Runnable() 
								{
									public void run() 
									{
										mArticle.add(item);
									}
								});
							}
							
							mRet = true;
						}
						else
						{
							// An empty list counts as failure; its error text is compared below to
							// decide whether to show the no-list label.
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
					}
					else
					{
						// A nonzero code leaves mRet false from the request reset, so the server's
						// decoded msg is shown.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				mRet = false;
				mErrMsg = result;
			}
			final int list_cnt = nCnt;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					
					if(!mRet)
					{
						if(mErrMsg == null)
						{
							mErrMsg = getString(R.string.global_occur_error);
						}
						
						if(mErrMsg.equals(getResources().getString(R.string.err_no_list)))
						{
							tvNolist.setVisibility(View.VISIBLE);
						}
						
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						tvNolist.setVisibility(View.GONE);
						
						// Reaching 7 or more rows switches the apply button to the completed text.
						if(list_cnt>=7)
							mBtnApplytxt.setText(R.string.repute_complete);
					}
				}
			});
		}
	};
	WNHttpPost.OnLoadCompleted onReadAddSelectboxComplete = new WNHttpPost.OnLoadCompleted()
	{
		@Override
		public void onResult(final boolean bSuccess, String result)
		{
			if(bSuccess)
			{
				try
				{
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");

					if(nCode == 0)
					{
						JSONArray jArr = new JSONArray(json.getString("msg_list"));
						
						// A success code with an empty msg_list is still treated as failure.
						if(jArr.length() < 1)
						{
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
						else
						{
							mRet = true;
						}
					}
					else
					{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				mRet = false;
				mErrMsg = result;
			}
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					stopProgressbar();
					
					if(mRet)
					{
						Intent intent = new Intent(mContext, MyGuaranteedMatching.class);
						startActivity(intent);
						finish();
					}
					else
					{
						if(mErrMsg == null)
						{
							mErrMsg = getString(R.string.global_occur_error);
						}
						
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() 
	{
		@Override	
		public void onItemClick(AdapterView parent, View view, int position, long id) 
		{
			// With one header and 5 articles the total is 6, so only a click at position 6, the
			// row just past the last article, reloads the list.
			int totalCnt = mList.getHeaderViewsCount()+mAdapter.getCount();
			
			if(position == totalCnt)
			{
				startProgressbar();
				readArticle();
			}
		}
	};
	
	/**
	 * Only gm_id is sent; gm_group_id is passed in but never put in the map.
	 */
	private void reqDeleteGuaranteedMatching(int pos, String gm_id, String gm_group_id)
	{
		WNUtility.log("readDeleteGM()");
		mDeletePos = pos;
		
        mHttpPost.setOnLoadCompleteListener(onDeleteGuaranteedMatchingComplete);
        
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("gm_id", gm_id);

		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/gm/user_delete", mPostParam);
	}
	
	WNHttpPost.OnLoadCompleted onDeleteGuaranteedMatchingComplete = new WNHttpPost.OnLoadCompleted()
	{
		@Override
		public void onResult(boolean bSuccess, String result)
		{
			// A failed transport has no else branch here, so mRet stays false and mErrMsg stays
			// null, which shows the generic error.
			if(bSuccess)
			{
				try
				{
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");

					if(nCode == 0)
					{
						mRet = true;
					}
					else
					{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(!mRet)
					{
						if(mErrMsg == null)
						{
							mErrMsg = getString(R.string.global_occur_error);
						}
						
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// Removes by the saved index and then refreshes the adapter, whose source
						// is this same list.
						mArticle.remove(mDeletePos);
						mAdapter.notifyDataSetChanged();
						
						// Going from 8 articles to 7 after a delete shows the completed text; any
						// other count shows the continue text.
						if(mList.getHeaderViewsCount()+mAdapter.getCount() == 7)
						{
							mBtnApplytxt.setText(R.string.repute_complete);
						}
						else
						{
							mBtnApplytxt.setText(R.string.select7people_continue);
						}
					}
					
					// Runs on both paths, so the dialog opened by the delete click is always
					// dismissed.
					stopProgressbar();
				}
			});
		}
	};
}
