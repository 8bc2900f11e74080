/*
 * Shows the signed-in member's jump status: it checks for a stored access key, posts to the jump
 * status endpoint, parses the JSON reply into exposure counts and a member list, and renders them
 * as formatted text and a thumbnail gallery. onCreate wires the views and starts a progress dialog
 * before readJumpStatus sends the request. The HTTP helper then calls onReadJumpStatusComplete,
 * which fills mJumpStatusVO and mJumpListVO and runs setJumpStatus and stopProgressbar through
 * runOnUiThread. The gallery adapter reads mJumpListVO at draw time, so that list is state shared
 * between the callback and the adapter. Each of the three case buttons opens a confirm dialog that
 * clears activities and starts a follow-up screen with a select_case extra.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JumpUp extends Activity{
	private LinearLayout mLayLogo, mLayTitle;
	private TextView mTxtTitle;	
	private Button mBtnMenu, mBtnRefresh, btnJumpupCase1, btnJumpupCase2, btnJumpupCase3;
	private ProgressDialog mProgDlg = null;
	private TextView tvExposure, tvNoSelectList;	
	private WNHttpPost mHttpPost;
	/**
	 * The two halves of the stored access key, split on the first comma in onCreate and sent with
	 * every request.
	 */
	private String mID, mAccessKey;
	private Thread mThread = null;
	private Context mContext = null;
	public ArrayList<Integer> Frame_Id = new ArrayList<Integer>();
	/**
	 * Stays empty unless the launching intent carried "class_name"; it is compared with full class
	 * names so that a tap does not reopen the screen that launched this one.
	 */
	private String mCallingClassName = "";
	/**
	 * Reused for every request and cleared first, so the status request carries no parameters.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Null until the first reply is parsed or setJumpStatus builds a default with zero counts.
	 */
	private JumpStatusVO mJumpStatusVO;
	/**
	 * Filled in place by the reply callback and read by the gallery adapter, so adapter positions
	 * index this list directly.
	 */
	private ArrayList<JumpListVO> mJumpListVO = new ArrayList<JumpListVO>();
	private WNImageDownloader mImgDownloader = new WNImageDownloader();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jumpup_activity);
		
		WNUtility.log("JumpUp - onCreate()");
		mContext = this;

		/* Get calling class name */
		Intent i = getIntent();
		if(i.hasExtra("class_name"))
			mCallingClassName = i.getStringExtra("class_name");
		
		// A null key means no stored login, so the Login screen opens and this activity finishes
		// without binding any views.
		String sKey = WNUtility.getAccessKey(this);
		if(sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		} else {
			// The key must hold an id and an access key separated by a comma; index 1 must exist.
			String[] aUI = sKey.split(",");
			this.mID = aUI[0];
			this.mAccessKey = aUI[1];
			mHttpPost = new WNHttpPost(this);
			
			/* Top Logo Layout */
			mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
			// The shared header is switched to title mode: the logo is hidden, the title shown,
			// and only the refresh button is visible.
			mLayLogo.setVisibility(View.GONE);

			/* Top Title Layout */
			mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);
			
			mTxtTitle = (TextView)findViewById(R.id.title);
			mTxtTitle.setText(R.string.menu_jump_up);
			
			mBtnMenu = (Button)findViewById(R.id.btnMenu);
			mBtnMenu.setVisibility(View.GONE);
			
			mBtnRefresh = (Button)findViewById(R.id.btnRefresh);
			mBtnRefresh.setVisibility(View.VISIBLE);
			mBtnRefresh.setOnClickListener(OnButtonClick);
			
			tvExposure = (TextView)findViewById(R.id.tvExposure);
			tvNoSelectList = (TextView)findViewById(R.id.tvNoSelectList);
			btnJumpupCase1 = (Button)findViewById(R.id.btnJumpupCase1);
			btnJumpupCase1.setOnClickListener(OnButtonClick);
			btnJumpupCase2 = (Button)findViewById(R.id.btnJumpupCase2);
			btnJumpupCase2.setOnClickListener(OnButtonClick);
			btnJumpupCase3 = (Button)findViewById(R.id.btnJumpupCase3);
			btnJumpupCase3.setOnClickListener(OnButtonClick);
			
			// The dialog must be up before the request, because the reply callback always ends by
			// calling stopProgressbar.
			startProgressbar();
			readJumpStatus();
		}
	}
	
	private void readJumpStatus() {
		WNUtility.log("readJumpStatus()");
		// The listener is set again before every connect so that this reply reaches
		// onReadJumpStatusComplete.
		this.mHttpPost.setOnLoadCompleteListener(this.onReadJumpStatusComplete);
		this.mPostParam.clear();
		this.mHttpPost.connect(this.mID, this.mAccessKey, "https://api.service.example/jump/status", this.mPostParam);	
	}
	
	/* 버튼 클릭 이벤트 */
	private View.OnClickListener OnButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btnRefresh:
				startProgressbar();
				readJumpStatus();
				break;
			case R.id.btnJumpupCase1:
				// Cases 1 and 2 skip their dialog when this screen was opened from JumpUpConfirm,
				// the screen those dialogs would start.
				if(!mCallingClassName.equals("com.jalbelia.dailycouple.JumpUpConfirm")) {
					onJumpupCase1AlertDialog();
				}
				break;
			case R.id.btnJumpupCase2:
				if(!mCallingClassName.equals("com.jalbelia.dailycouple.JumpUpConfirm")) {
					onJumpupCase2AlertDialog();
				}
				break;
			case R.id.btnJumpupCase3:
				// Case 3 is checked against JumpupCase3 instead, matching the activity its dialog
				// starts.
				if(!mCallingClassName.equals("com.jalbelia.dailycouple.JumpupCase3")) {
					onJumpupCase3AlertDialog();
				}
				break;
			default:
				break;
			}
		}
	};
	
	public class JumpListVO {
		int mem_id = 0;
		String first_name = null;
		String last_name = null;
		String image = null;
		String birthday = null;
		String gender = null;
		int pmethod = 0;
		String expire_date = null;
		int day = 0;
		int hour = 0;
		int mins = 0;
		int secs = 0;
	}
	
	WNHttpPost.OnLoadCompleted onReadJumpStatusComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			// On a failed request nothing is parsed, but the UI update below still runs and shows
			// the previous or zero values.
			if(bSuccess) {
		        try {
		        	JSONObject json = new JSONObject(result);
		        	int nCode = json.getInt("code");
		        	// Code 0 means success; a fresh JumpStatusVO replaces the old one, so counts
		        	// come only from this reply.
		        	if(nCode == 0) {
		        		mJumpStatusVO = new JumpStatusVO();
			        	mJumpStatusVO.world = json.getInt("world");
			        	mJumpStatusVO.country = json.getInt("country");
			        	
			        	/* Jump List */
			        	JSONArray jArr = json.getJSONArray("jump_list");
			        	int nCnt = jArr.length();
			        	// Both branches clear the list, so an empty jump_list leaves it empty and
			        	// setJumpStatus shows the no-list message.
			        	if(nCnt < 1) {
			        		mJumpListVO.clear();
			        	} else {
			        		mJumpListVO.clear();
			        		for(int i=0; i<nCnt; i++) {
			        			JumpListVO tmp = new JumpListVO();
			        			
			        			tmp.mem_id = jArr.getJSONObject(i).getInt("mem_id");
			        			tmp.first_name = jArr.getJSONObject(i).getString("first_name");
			        			// For a JSON null, org.json getString returns the text "null";
			        			// that is turned into an empty string, and any other value is
			        			// URL-decoded.
			        			if(!tmp.first_name.equals("null"))	tmp.first_name = URLDecoder.decode(tmp.first_name);
			        			else								tmp.first_name = "";

			        			tmp.last_name = jArr.getJSONObject(i).getString("last_name");
			        			if(!tmp.last_name.equals("null"))	tmp.last_name = URLDecoder.decode(tmp.last_name);
			        			else								tmp.last_name = "";

			        			tmp.image = jArr.getJSONObject(i).getString("image");
			        			if(!tmp.image.equals("null")) {
			        				tmp.image = URLDecoder.decode(tmp.image);
			        				// Non-null image paths are decoded and then passed through
			        				// convertPicPath with size 140 before download.
			        				tmp.image = WNUtility.convertPicPath(tmp.image, 140);
			        			} else {
			        				tmp.image = "";
			        			}

			        			tmp.birthday = jArr.getJSONObject(i).getString("birthday");
			        			if(!tmp.birthday.equals("null"))	tmp.birthday = URLDecoder.decode(tmp.birthday);
			        			else								tmp.birthday = "";

			        			tmp.gender = jArr.getJSONObject(i).getString("gender");
			        			if(!tmp.gender.equals("null"))		tmp.gender = URLDecoder.decode(tmp.gender);
			        			else								tmp.gender = "";

			        			tmp.pmethod = jArr.getJSONObject(i).getInt("pmethod");
			        			
			        			tmp.expire_date = jArr.getJSONObject(i).getString("expire_date");
			        			if(!tmp.expire_date.equals("null"))	tmp.expire_date = URLDecoder.decode(tmp.expire_date);
			        			else								tmp.expire_date = "";

			        			// isNull is true for a missing or null "remine", which leaves day,
			        			// hour, mins and secs at 0.
			        			if(!jArr.getJSONObject(i).isNull("remine")) {
			        				JSONObject remine = jArr.getJSONObject(i).getJSONObject("remine");
			        				tmp.day = remine.getInt("day");
			        				tmp.hour = remine.getInt("hour");
			        				tmp.mins = remine.getInt("mins");
			        				tmp.secs = remine.getInt("secs");
			        			}
			        			
			        			// Entries are appended in server order, so gallery position i
			        			// shows jump_list[i].
			        			mJumpListVO.add(tmp);
			        		}
			        	}
		        	} else {
		        		// A non-zero code keeps the previous counts and list and only records the
		        		// decoded msg.
		        		if(mJumpStatusVO == null)
		        			mJumpStatusVO = new JumpStatusVO();
		        		mJumpStatusVO.msg = URLDecoder.decode(json.getString("msg"));
		        	}
		        } catch(JSONException e) {
		        	WNUtility.log(e.getMessage());
		        }
			}

			// The refresh and dialog dismissal run on the UI thread whatever the outcome of the
			// request.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setJumpStatus();
					stopProgressbar();
				}
			});
		}
	};
	

	/* Shows the exposure counts and the jump list */
	private void setJumpStatus(){
		// Guarantees a value object so the counts show as 0 when no successful reply has arrived.
		if(mJumpStatusVO == null)
			mJumpStatusVO = new JumpStatusVO();
		// "%,d" adds grouping separators for the default locale, so 1234567 becomes "1,234,567" in
		// an English locale.
		String str = String.format(getString(R.string.jumpup_str_1), 
				String.format("%,d", mJumpStatusVO.world ),
				String.format("%,d", mJumpStatusVO.country ));
		tvExposure.setText(str);
		
		if(mJumpListVO.size() < 1) {
			Log.i("JumpUp", "------------ mJumpListVO = NULL ------------");
			tvNoSelectList.setVisibility(View.VISIBLE);
		} else {
			/* Thumbnail gallery */
			Gallery gallery = (Gallery) findViewById(R.id.thumbnail_gallery);
			// A new adapter is attached on every refresh, so the gallery redraws from the current
			// list.
			Thumbnail_Gallery_Adapter tga = new Thumbnail_Gallery_Adapter(this,
					R.layout.jumpup_image_row);
			gallery.setAdapter(tga);
			// With at least two entries the gallery starts on index 1 instead of the first item.
			if(mJumpListVO.size() > 1)
				gallery.setSelection(1);

			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// A tap opens the member's screen with mem_id and first_name, unless this
					// screen was launched from JumpupOtherScreen; removeAllActivity runs before
					// the new activity starts.
					if(!mCallingClassName.equals("com.jalbelia.dailycouple.JumpupOtherScreen")) {
						WNUtility.removeAllActivity();
						Intent intent = new Intent(mContext, JumpupOtherScreen.class);
						intent.putExtra("mem_id", mJumpListVO.get(position).mem_id);
						intent.putExtra("first_name", mJumpListVO.get(position).first_name);
						startActivity(intent);
					}
				}
			});
		}
	}
	
	/**
	 * Draws one thumbnail per mJumpListVO entry; getItem and getItemId both return the position,
	 * not the entry.
	 */
	public class Thumbnail_Gallery_Adapter extends BaseAdapter {
		Context conn;
		LayoutInflater Inflater;
		int layout;

		public Thumbnail_Gallery_Adapter(Context context, int alayout) {
			this.conn = context;
			this.Inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layout = alayout;
		}

		@Override
		public int getCount() {
			return mJumpListVO.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and only its image and text are reset below.
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
			}
			
			/* Profile Thumbnail */
			ImageView shown = (ImageView) convertView.findViewById(R.id.gallery_imgview);
			// The parser turns "null" into an empty string, so an empty path is the usual case for
			// no picture; either way the default profile drawable is shown.
			if(mJumpListVO.get(position).image.equals("null") || mJumpListVO.get(position).image.isEmpty()) {
				shown.setImageResource(R.drawable.profile_img);
			} else {
				mImgDownloader.download(mJumpListVO.get(position).image, shown);
			}

			/* Expiration Time */
			TextView tvExpirationTime = (TextView) convertView.findViewById(R.id.tvExpirationTime);
			// The expiration text fills the format with day, hour and minutes, each grouped with
			// "%,d".
			String time = String.format(getString(R.string.jumpup_str_2_expiration_time), 
					String.format("%,d", mJumpListVO.get(position).day ),
					String.format("%,d", mJumpListVO.get(position).hour ),
					String.format("%,d", mJumpListVO.get(position).mins ));
			tvExpirationTime.setText(time);
			
			return convertView;
		}
	}
		
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared CHAT_CONTEXT in WNUtility when this activity is destroyed.
		WNUtility.CHAT_CONTEXT = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		WNUtility.log("Chat - onResume()");
	}

	/**
	 * setCancelable(false) stops Back from closing the dialog; the positive button, labelled
	 * cancel, just closes it, and the negative button, labelled OK, goes ahead.
	 */
	protected void onJumpupCase1AlertDialog() {
		new AlertDialog.Builder(this)
		.setMessage(getText(R.string.jumpup_str_case1_alert)).setCancelable(false)
		.setPositiveButton(getText(R.string.jumpup_str_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.setNegativeButton(getText(R.string.global_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				WNUtility.removeAllActivity();
				Intent intent = new Intent(mContext, JumpUpConfirm.class);
				// Case 1 is passed to JumpUpConfirm as select_case 1; case 2 below passes 2 to the
				// same screen.
				intent.putExtra("select_case", 1);
				startActivity(intent);
			}
		})
		.show();
	}
	
	protected void onJumpupCase2AlertDialog() {
		new AlertDialog.Builder(this)
		.setMessage(getText(R.string.jumpup_str_case2_alert)).setCancelable(false)
		.setPositiveButton(getText(R.string.jumpup_str_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.setNegativeButton(getText(R.string.global_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				WNUtility.removeAllActivity();
				Intent intent = new Intent(mContext, JumpUpConfirm.class);
				intent.putExtra("select_case", 2);
				startActivity(intent);
			}
		})
		.show();
	}
	
	protected void onJumpupCase3AlertDialog() {
		new AlertDialog.Builder(this)
		.setMessage(getText(R.string.jumpup_str_case3_alert)).setCancelable(false)
		.setPositiveButton(getText(R.string.jumpup_str_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.setNegativeButton(getText(R.string.global_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				WNUtility.removeAllActivity();
				// Case 3 starts JumpupCase3 instead of JumpUpConfirm, still with select_case 3.
				Intent intent = new Intent(mContext, JumpupCase3.class);
				intent.putExtra("select_case", 3);
				startActivity(intent);
			}
		})
		.show();
	}
	
	public void startProgressbar() {
			// The dialog is indeterminate and can be cancelled; its cancel handler interrupts
			// mThread if it is alive and nulls mProgDlg, so a later stopProgressbar has nothing to
			// dismiss.
			mProgDlg = ProgressDialog.show(this, null, this.getResources().getString(R.string.global_wait ), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// 프로그래스바를 지움과 동시에 루틴을 방해시키기 위해 추가합니다. 
					if (mThread != null && mThread.isAlive() == true) {
						mThread.interrupt();
					}
					mProgDlg = null;
				}
			});
	}

	public void stopProgressbar() {
		// The null check makes repeated calls harmless, and so is a call after the user cancelled
		// the dialog.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	/**
	 * Holds the parsed reply: world and country stay 0 unless a reply with code 0 sets them, and
	 * msg is set only for a non-zero code.
	 */
	private class JumpStatusVO {
		int code = 0;
		String msg = null;
		int world = 0;
		int country = 0;
	}	
}
