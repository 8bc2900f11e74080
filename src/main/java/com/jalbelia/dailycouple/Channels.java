/*
 * Shows the signed-in user's chat channels for one of two modes, hotline or safe chat, as a list
 * backed by a local channel table and refreshed from a server endpoint. onCreate reads the mode
 * and the stored "id,key" access key, opens the database and binds a cursor adapter. readChatList
 * posts to the server, stores the JSON reply through the database helper and then requeries the
 * adapter on the UI thread. While the activity is resumed, a broadcast receiver handles pushed
 * messages: it bumps the badge of a known channel or fetches a channel it does not know. Tapping a
 * row opens the chat room for that channel.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelia.dailycouple.helper.ChannelsDbAdapter;
import com.jalbelia.dailycouple.helper.DateUtil;
import com.jalbelia.dailycouple.helper.DiskFileCache;
import com.jalbelia.dailycouple.helper.StringUtil;

import java.sql.SQLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Channels extends Activity {
	static final String TAG = "Chat-Channels";
	
	/**
	 * Mode codes, read from the "mode" extra; they pick the title, whether the friend button
	 * shows, which channels are fetched locally and the ch_type sent to the server.
	 */
	static final int CHAT_HOTLINE = 1;
	static final int CHAT_SAFE = 2;
	private int mChatMode = CHAT_HOTLINE;
	
	private Context mContext = null;
	
	private SharedPreferences mPref = null;	
	private DiskFileCache imageDownloader;
	
	private Button mBtnMenu, mBtnRefresh, mBtnFriend;
	private TextView mTxtTitle, mTxtGuide;
	private ListView mListArticle;
	private LinearLayout mLayLogo, mLayTitle;
	private SimpleCursorAdapter dataAdapter;
		
	private String mID, mAccessKey;
	private ChannelsDbAdapter mDbHelper;
	
	/**
	 * Registered in onResume and unregistered in onPause, so pushed messages only update the list
	 * while this screen is in front. The "message" extra is parsed as JSON whose "c" field is a
	 * chat id.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences.Editor editor = mPref.edit();
			
			String message = intent.getStringExtra("message");
			
			JSONObject json;

			try {
				json = new JSONObject(message);

				if (json.has("c")) {
					Bundle info = mDbHelper.getChannelInfor(json.getString("c"));
					// A known channel: clear the matching new-chat flag and add one to its stored
					// badge, e.g. badge 3 becomes 4, with the current time as its time stamp.
					if (!info.isEmpty()) {						
						if (info.getBoolean("b_hotline", false)) {
							editor.putBoolean("new_hotline", false);
						} else {
							editor.putBoolean("new_safechat", false);
						}
						
						ContentValues values = new ContentValues();
				        values.put("badge", info.getInt("badge") + 1);
				        values.put("timeStamp", System.currentTimeMillis());
				        
				        // If no row was updated the channel list is reloaded from the server;
				        // otherwise the adapter is only requeried.
				        if (1 > mDbHelper.update("Channels", values, "chat_id=" + json.getString("c"))) {
				        	readChatList();
				        } else {
				        	notifyDataAdapterChanged();
				        }
					} else {
						// Unknown channel: ask the server for just that chat id, and readChatList
						// inserts the reply into the table.
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("chat_id", json.getString("c"));
						
						readChatList(param);
					}
				}
			} catch (JSONException e) {
				Log.d(TAG , "Got message: " + message);
				e.printStackTrace();
			}
			
			// The editor is committed even when parsing failed, in which case nothing was put.
			editor.commit();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);

		Log.i(TAG, "onCreate() ");

		mContext = this;
		
		Intent intent = getIntent();
		
		// Without a mode extra the screen stays in hotline mode.
		if (intent.hasExtra("mode")) {
			mChatMode = intent.getIntExtra("mode", CHAT_SAFE);
		}
		
		String sKey = WNUtility.getAccessKey(this);
		
		// Without a stored access key the user is sent to login and this activity ends before any
		// view or database is set up.
		if (sKey == null) {
			WNUtility.CHAT_CONTEXT = null;
			
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();

			return;
		} else {
			imageDownloader = new DiskFileCache(this);
		}
		
		mPref = getSharedPreferences("com.jalbelia.dailycouple", Context.MODE_PRIVATE);
		
		try {
			mDbHelper = new ChannelsDbAdapter(this).open();
		} catch (SQLException e) {
			// TODO : error handling
			e.printStackTrace();
		}

		WNUtility.CHAT_CONTEXT = this;
		
		// The access key is stored as "id,key"; e.g. "42,abc" gives mID "42" and mAccessKey "abc".
		String[] aUI = sKey.split(",");
		mID = aUI[0];
		mAccessKey = aUI[1];
		
		mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(View.GONE);
		
		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		
		mTxtGuide = (TextView) findViewById(R.id.txtGuide);
		mTxtGuide.setVisibility(View.GONE);
		
		mTxtTitle = (TextView) findViewById(R.id.title);
		
		if (mChatMode == CHAT_HOTLINE) {
			mTxtTitle.setText(R.string.menu_hotline_chat);
		} else {
			mTxtTitle.setText(R.string.menu_safe_chat);
		}
		
		mBtnMenu = (Button) findViewById(R.id.btnMenu);	
		mBtnMenu.setVisibility(View.GONE);
	
		mBtnRefresh = (Button) findViewById(R.id.btnRefresh);
		mBtnRefresh.setVisibility(View.VISIBLE);
		mBtnRefresh.setOnClickListener(OnButtonClick);

		mBtnFriend = (Button) findViewById(R.id.btnFriend);
		mBtnFriend.setText(R.string.chat_friend_list);
		mBtnFriend.setOnClickListener(OnButtonClick);
		
		if (mChatMode == CHAT_HOTLINE) {
			mBtnFriend.setVisibility(View.VISIBLE);
		} else {
			mBtnFriend.setVisibility(View.GONE);
		}
		
		mListArticle = (ListView) findViewById(R.id.lstBoard);
		
		displayListviewChannels();
		
		// Fetch from the server when the launching intent asks for a new chat or when the local
		// table holds no channel of this mode; otherwise the cached rows shown above are used.
		if ((intent.hasExtra("new_chat") && intent.getBooleanExtra("new_chat", true))
				|| mDbHelper.count(mChatMode == CHAT_HOTLINE) == 0) {
			readChatList();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode + ", Data=" + data);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		
		// Stops managing and closes the adapter's cursor before the database helper it reads from
		// is closed.
		if (dataAdapter != null) {
			stopManagingCursor(dataAdapter.getCursor());
			dataAdapter.getCursor().close();
			dataAdapter = null;
		}
		
		if (mDbHelper != null) {
			mDbHelper.close();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(mMessageReceiver);
		
		stopProgressbar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Registering BroadcastReceiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jalbelia.dailycouple.Channels");
		registerReceiver(mMessageReceiver, filter);
		
		// onCreate already built the adapter, so on a normal resume the cursor is just requeried
		// to pick up changes made while paused.
		if (dataAdapter == null) {
			displayListviewChannels();
		} else {
			notifyDataAdapterChanged();
		}
		
		Log.i(TAG, "onResume");
	}

	/**
	 * Requeries the adapter's cursor and redraws the list on the UI thread, since it is called
	 * from the broadcast receiver and from the server callback. It needs dataAdapter to have been
	 * built.
	 */
	private void notifyDataAdapterChanged() {
		final Channels activity = this;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CursorAdapter adapter = activity.dataAdapter;

				adapter.getCursor().requery();
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void displayListviewChannels() {
		Log.i(TAG, "displayListviewChannels");

		// Each column in from feeds the view at the same index in to; the view binder below
		// decides how each of them is shown.
		String[] from = new String[] { "user_photo", "badge", "title", "chatters", "user_first_name", "last_modify", "last_msg" };
		
		int[] to = new int[] { R.id.imgIcon, R.id.txtNew, R.id.txtTitle, R.id.txtCnt, R.id.txtNick, R.id.txtDate, R.id.txtLMsg };
		
		// The previous cursor is closed before a new one replaces it, so each rebuild leaves one
		// open cursor.
		if (dataAdapter != null) {
			dataAdapter.getCursor().close();
		}
		
		Cursor cursor = mDbHelper.fetchAllChannels(mChatMode == CHAT_HOTLINE);
		startManagingCursor(cursor);

		// Now create a simple cursor adapter and set it to display
		dataAdapter = new SimpleCursorAdapter(this, R.layout.chat_list_cell, cursor, from, to);
		
		dataAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {		    
		    @Override
		    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		        // An empty photo path shows the default profile image; otherwise the path is kept
		        // as the view's tag for onImageClick and loaded through the disk cache.
		        if (view.getId() == R.id.imgIcon) {
		        	String user_photo = StringUtil.unescape(cursor.getString(columnIndex));
		        	ImageView iv = (ImageView) view;
		        	
		        	iv.setBackgroundColor(R.color.default_background);
		        	
		        	if (user_photo == null || user_photo.equals("")) {
		        		iv.setImageResource(R.drawable.img_profile_indi);
		        	} else {
		        		iv.setTag(user_photo);
		        		iv.setOnClickListener(onImageClick);
		        		
		        		imageDownloader.download(user_photo, iv);
		        	}
		        } else if (view.getId() == R.id.txtNew) {
		        	TextView txt = (TextView) view;
		        	
		        	// The new-message badge is hidden at zero, e.g. badge 0 hides it and badge 5
		        	// shows "5".
		        	txt.setVisibility(cursor.getInt(columnIndex) > 0 ? View.VISIBLE : View.GONE);
		        	txt.setText(new StringBuilder().append(cursor.getInt(columnIndex)).toString());
		        } else if (view.getId() == R.id.txtTitle) {
		        	String title = StringUtil.unescape(cursor.getString(columnIndex));
		        	TextView txtTitle = (TextView) view; 
	            	
	            	txtTitle.setText(title);
		        } else if (view.getId() == R.id.txtNick) {
		        	// First and last name are adjacent columns
		        	String last_talker = new StringBuilder(String.valueOf(StringUtil.unescape(cursor.getString(columnIndex)))).append(" ")
		        			.append(StringUtil.unescape(cursor.getString(columnIndex + 1))).toString();
	            	TextView txtTitle = (TextView) view; 
	            	
	            	txtTitle.setText(last_talker);
		        } else if (view.getId() == R.id.txtDate) {
		        	// Shows the timeStamp column, which the receiver sets to the arrival time of a
		        	// pushed message, rather than the last_modify column mapped to this view.
		        	Long timeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
		        	
		        	TextView txtDate = (TextView) view;
		        	txtDate.setText(DateUtil.UnixTimeMillis2DateTimeFormat(timeStamp));
		        } else if (view.getId() == R.id.txtLMsg) {
		        	((TextView) view).setText(StringUtil.unescape(cursor.getString(columnIndex)));
		        } else {
		        	// Returning false lets SimpleCursorAdapter bind any other view itself.
		        	return false;
		        }
		        return true;
		    }
		});
		
		// Assign adapter to ListView
		mListArticle.setAdapter(dataAdapter);

		// ListView Item Click Listener
		mListArticle.setOnItemClickListener(OnItemClick);
	}

	// ListView Item Click Listener
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			Cursor cursor = dataAdapter.getCursor();
			// Get the cursor, positioned to the corresponding row in the result set
			cursor.moveToPosition(position);

			// Opens the chat room for the tapped row, passing its chat id, host member id and this
			// screen's mode translated into ChatRoom's own constants.
			String chat_id = cursor.getString(cursor.getColumnIndexOrThrow("chat_id"));
			
			Intent intent = new Intent(mContext, ChatRoom.class);
			intent.putExtra("chat_id", chat_id);
			intent.putExtra("host_id", cursor.getString(cursor.getColumnIndexOrThrow("master_mem_id")));

			if (mChatMode == CHAT_HOTLINE) {
				intent.putExtra("mode", ChatRoom.CHAT_HOTLINE);
			} else {
				intent.putExtra("mode", ChatRoom.CHAT_SAFE);
			}
	
			intent.putExtra("cnt", 2);
			
			startActivity(intent);
		}
	};
	
	private View.OnClickListener onImageClick = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	        ImageView iv = (ImageView) v;
	    	String user_photo = iv.getTag().toString();

	    	// Only http paths open the full-size viewer, which gets the URL that
	    	// StringUtil.fromSizeImage builds from the stored path.
	    	if (user_photo != null && user_photo.startsWith("http")) {
		    	Intent intent = new Intent(Channels.this, ImageViewer.class);
				intent.putExtra("img_url", StringUtil.fromSizeImage(user_photo));
				startActivity(intent);
	    	}
	    }
	};
	
	// OnClick Listener for Button
	private View.OnClickListener OnButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Refresh reloads from the server only when online, otherwise shows a no-connection
			// toast.
			case R.id.btnRefresh:
				if (WNUtility.isConnected(mContext)) {
					readChatList();
				} else {
					String sMsg = getString(R.string.err_internet_no_connection);
					Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT).show();
				}
				break;

			// The only other button using this listener is the friend button, which opens the
			// friend list.
			default:
				Intent intent = new Intent(mContext, ChatFriend.class);
				intent.putExtra("mode", 2);

				startActivity(intent);
				break;
			}
		}
	};
	
	private void readChatList() {
		HashMap<String, String> param = new HashMap<String, String>();
		// Hotline mode requests channel type 2 and safe chat type 1.
		param.put("ch_type", mChatMode == CHAT_HOTLINE ? "2" : "1");
		
		readChatList(param);
	}
	
	/**
	 * Shows the progress dialog, posts the parameters with the stored id and key, and handles the
	 * reply in a callback that touches views only through runOnUiThread.
	 */
	private void readChatList(HashMap<String, String> param) {
		startProgressbar();
		
		WNHttpPost api = new WNHttpPost(this);
		
		api.connect(mID, mAccessKey, "https://api.chatapp.example/chat/channels", param);
		api.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
			@Override
			public void onResult(boolean bSuccess, String result) {
				// The raw result is shown as the error when the request failed; on success it is
				// replaced by the server's msg field.
				String err = result;
				if (bSuccess) {
					try {
						JSONObject json = StringUtil.parserJSONObject(result);
						int nCode = json.getInt("code");
						err = json.getString("msg");
						
						// Rows are only refreshed when the server reports code 0 and the helper's
						// insert of the reply succeeds.
						if (nCode == 0 && mDbHelper.insert(json)) {
							notifyDataAdapterChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				final String errMsg = err;
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						
						// The guide text appears only for an empty hotline list.
						if (dataAdapter.isEmpty() && mChatMode == CHAT_HOTLINE) {
							mTxtGuide.setVisibility(View.VISIBLE);
						} else {
							mTxtGuide.setVisibility(View.GONE);
						}
						
						int nDispalyTime = Toast.LENGTH_SHORT;
						// A toast appears for any non-empty message, which on success is whatever
						// msg the server sent.
						if(errMsg != null  && !errMsg.equals("")) {
							Toast.makeText(getApplicationContext(), errMsg, nDispalyTime).show();
						}
					}
				});
			}
		});
	}
	
	/**
	 * Holds the open progress dialog, or null when none is showing, so repeated starts don't stack
	 * dialogs.
	 */
	private ProgressDialog mProgDlg = null;
	public void startProgressbar()
	{
		if (mProgDlg == null ) {
			// Cancelable by the user, in which case the field is cleared so a later start can show
			// a new one.
			mProgDlg = ProgressDialog.show(this, null, getResources().getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mProgDlg = null;
				}
			});
		}
	}

	/**
	 * Called from onPause as well as after each reply, and does nothing when no dialog is showing.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
