package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Entry menu. For a member, each item tap clears the activity stack through
 * WNUtility.removeAllActivity, starts the item's screen and then finishes this menu. For anyone
 * else, any tap opens Login instead.
 */
public class MainMenu extends Activity {

	private Activity mContext					= null;
	private LinearLayout mLayBackground			= null;
	private LinearLayout mLayGM					= null;
	private LinearLayout mLayJumpup				= null;
	private LinearLayout mLayVM					= null;
	private LinearLayout mLayMatch				= null;
	private LinearLayout mLayFavorited			= null;
	private LinearLayout mLayViewed				= null;
	private LinearLayout mLayHotline			= null;
	private LinearLayout mLayFavorite			= null;
	private LinearLayout mLayPage				= null;
	private LinearLayout mLayBox				= null;
	private LinearLayout mLaySafe				= null;	
	private LinearLayout mLayInvite				= null;
	private LinearLayout mLaySetting			= null;
	private LinearLayout mLayCash		        = null;
	private TextView mTxtNewVm					= null;
	private TextView mTxtNewSafe				= null;
	private TextView mTxtNewHotline				= null;
	private TextView mTxtNewTimeline			= null;
	private SharedPreferences mPref				= null;
	private boolean mIsMember					= false;
	private String mID							= null;
	private String mAccessKey					= null;
	private String mPassword					= null;
	private String mCallingClassName			= "";
	
	private boolean mRet						= false;
	private HashMap<String, String> mPostParam	= new HashMap<String, String>();
	private ProgressDialog mProgDlg				= null;
	private Thread mThread						= null;
	private String mPostContent					= "";
	private String mErrMsg;
	private WNHttpPost mHttpPost;	
	
	// 인터페이스에서 클릭이 발생시 호출
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			// A new editor is made on every click, but only the voice-mail, hotline and safe-chat
			// branches put anything in it and commit.
			SharedPreferences.Editor editor	= mPref.edit();
			Intent intent;			
			// This test runs before the switch, so a non-member's tap on any view, background
			// included, ends in Login and this menu closes.
			if (!mIsMember) { // 회원가입 안하면 무조건 로그인	
				intent = new Intent(MainMenu.this, Login.class);
    			startActivity(intent);
    			finish();
			}
			else {
			    // 다른큰 버튼누르면 다른액티비티로
			    switch(v.getId()) {
			        case R.id.gm_layout: { 
			        	// The target is skipped only when class_name equals this exact string. On
			        	// a match nothing starts and the finish at the end just closes the menu,
			        	// leaving the caller in front.
			        	if (!mCallingClassName.equals("com.jalbelia.dailycouple.GuaranteedMatching")) {
		        			WNUtility.removeAllActivity();
		        			intent = new Intent(mContext, GuaranteedMatching.class);
		        			startActivity(intent);
			        	}
			        	break;
			        }
			        case R.id.jumpup_layout: { 
			        	if (!mCallingClassName.equals("com.jalbelia.dailycouple.JumpUp")) {
		        			WNUtility.removeAllActivity();
		        			intent = new Intent(mContext, JumpUp.class);
		        			startActivity(intent);
			        	}
			        	break;
			        }
			        case R.id.vm_layout: { 
			        	if (!mCallingClassName.equals("com.jalbelia.dailycouple.VMInbox")) {
		        			WNUtility.removeAllActivity();
		        			intent = new Intent(mContext, VMInbox.class);
		        			startActivity(intent);				
		        			// Clearing new_vm keeps the voice-mail badge hidden the next time this
		        			// menu is built.
		        			editor.putBoolean("new_vm", false);					
		        			editor.commit();
			        	}
			        	break;
			        }
			        case R.id.best_layout: { 
			        	if (!mCallingClassName.equals("com.jalbelia.dailycouple.DailyMatch")) {
			        		WNUtility.removeAllActivity();
		        			intent = new Intent(mContext, DailyBestMatch.class);
		        			startActivity(intent);
			        	}
			        	break;
			        }			        
			        case R.id.favorited_layout: { 
			        	if (!mCallingClassName.equals("com.jalbelia.dailycouple.FavoritedMe")) {
		        			WNUtility.removeAllActivity();
		        			intent = new Intent(mContext, WhoFavoriteMe.class);
		        			// Favorited and viewed both open WhoFavoriteMe. The mode extra, 1 here
		        			// and 2 below, is the only thing that tells them apart.
		        			intent.putExtra("mode", 1);
		        			startActivity(intent);
			        	}
		        		break;
			        }
			        case R.id.viewed_layout: { 
			        	if (!mCallingClassName.equals("com.jalbelia.dailycouple.ViewedMe")) {
		        			WNUtility.removeAllActivity();
		        			intent = new Intent(mContext, WhoFavoriteMe.class);
		        			intent.putExtra("mode", 2);
		        			startActivity(intent);
			        	}
		        		break;
			        }
			        case R.id.hotline_layout:  { 
			        	if (!mCallingClassName.equals("com.jalbelia.dailycouple.HotlineChat")) {
		        			WNUtility.removeAllActivity();
		        			intent = new Intent(mContext, Channels.class);
		        			// The flag is read into the extra before it is cleared below. Swapping
		        			// the order would always pass false to Channels.
		        			intent.putExtra("new_chat", mPref.getBoolean("new_hotline", false));
		        			intent.putExtra("mode", 1);
		        			startActivity(intent);
		 					editor.putBoolean("new_hotline", false);
		 					editor.commit();						
			        	}
		        		break;
			        }
			        case R.id.safe_layout:  { 
			        	if (!mCallingClassName.equals("com.jalbelia.dailycouple.SafeChat")) {
		        			WNUtility.removeAllActivity();
		        			intent = new Intent(mContext, Channels.class);
		        			// Same read-then-clear order as the hotline branch, here with mode 2
		        			// and the safe-chat flag.
		        			intent.putExtra("new_chat", mPref.getBoolean("new_safechat", false));
		        			intent.putExtra("mode", 2);
		        			startActivity(intent);
		        			editor.putBoolean("new_safechat", false);
		    				editor.commit();						
			        	}
		        		break;
			        }
			        case R.id.favorite_layout: { 
			        	if (!mCallingClassName.equals("com.jalbelia.dailycouple.MyFavorite")) {
		        			WNUtility.removeAllActivity();
		        			intent = new Intent(mContext, MyFavorites.class);
		        			startActivity(intent);
			        	}
			        	break;
			        }			        
			        case R.id.page_layout: { 
			        	if (!mCallingClassName.equals("com.jalbelia.dailycouple.MyPage")) {
		        			WNUtility.removeAllActivity();
		        			intent = new Intent(mContext, ProfileView.class);
		        			// Opens the member's own profile, using the ID taken from the access
		        			// key in onCreate.
		        			intent.putExtra("fid", mID);
		        			String sName = WNUtility.getUserName(mContext);			 			
		        			intent.putExtra("nick", sName);
		        			startActivity(intent);
			        	}				
		        		break;                     
			        }
			        case R.id.box_layout:  { 				         					
		        		if (!mCallingClassName.equals("com.jalbelia.dailycouple.MySafeBox")) {
		        			WNUtility.removeAllActivity();
		        			intent = new Intent(mContext, MySafeBox.class);
		        			startActivity(intent);
		        		}						 
		        		break;
			        }
			        case R.id.cash_layout:  { 				         					
		        		if (!mCallingClassName.equals("com.jalbelia.dailycouple.CoinToCash")) {
		        			WNUtility.removeAllActivity();
		        			intent = new Intent(mContext, CoinToCash.class);
		        			startActivity(intent);
		        		}						 
		        		break;
			        }
			        case R.id.invite_layout: {
			        	if (!mCallingClassName.equals("com.jalbelia.dailycouple.FriendInviteContacts")) {
	        				WNUtility.removeAllActivity();
	        				intent = new Intent(mContext, FriendInviteContacts.class);
	        				startActivity(intent);
			        	}
			        	break;
			        }
			        case R.id.setting_layout: {
			        	if (!mCallingClassName.equals("com.jalbelia.dailycouple.Setting")) {
	        				WNUtility.removeAllActivity();
	        				intent = new Intent(mContext, Setting.class);
	        				startActivity(intent);
			        	}
			        	break;
			        }
				} 
			    // This runs for every clicked id, including background_layout, which has no case.
			    // A background tap therefore just closes the menu.
			    finish(); // 현재액티비티 종료
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);
		
		mContext = this;
		
		Intent intent = getIntent();
		// Without this extra mCallingClassName stays "", no item matches it, and every item
		// navigates.
		if(intent.hasExtra("class_name")) {
			mCallingClassName = intent.getStringExtra("class_name"); 
		}
		mPref = getSharedPreferences("com.jalbelia.dailycouple", Activity.MODE_PRIVATE);		
		// The access key is read as "id,key". For example "42,abc" gives mID "42" and mAccessKey
		// "abc". Null leaves mIsMember false.
		String sKey = WNUtility.getAccessKey(this);
		if (sKey != null) {
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			mIsMember = true;
		}

		mLayBackground = (LinearLayout)findViewById(R.id.background_layout);
		// The background is wired to the same listener so a tap outside the items dismisses the
		// menu.
		mLayBackground.setOnClickListener(onButtonClick);
		mLayGM = (LinearLayout)findViewById(R.id.gm_layout);
		mLayGM.setOnClickListener(onButtonClick);
		mLayJumpup = (LinearLayout)findViewById(R.id.jumpup_layout);
		mLayJumpup.setOnClickListener(onButtonClick);
		mLayVM = (LinearLayout)findViewById(R.id.vm_layout);
		mLayVM.setOnClickListener(onButtonClick);
		mTxtNewVm = (TextView)findViewById(R.id.txtNewVm);
		mLayMatch = (LinearLayout)findViewById(R.id.best_layout);
		mLayMatch.setOnClickListener(onButtonClick);
		mLayFavorited = (LinearLayout)findViewById(R.id.favorited_layout);
		mLayFavorited.setOnClickListener(onButtonClick);
		mLayViewed = (LinearLayout)findViewById(R.id.viewed_layout);
		mLayViewed.setOnClickListener(onButtonClick);
		mLayHotline = (LinearLayout)findViewById(R.id.hotline_layout);
		mLayHotline.setOnClickListener(onButtonClick);
		mTxtNewHotline = (TextView)findViewById(R.id.txtNewHotline);
		mLaySafe = (LinearLayout)findViewById(R.id.safe_layout);
		mLaySafe.setOnClickListener(onButtonClick);
		mTxtNewSafe = (TextView)findViewById(R.id.txtNewSafe);
		mLayFavorite = (LinearLayout)findViewById(R.id.favorite_layout);
		mLayFavorite.setOnClickListener(onButtonClick);
		mLayPage = (LinearLayout)findViewById(R.id.page_layout);
		mLayPage.setOnClickListener(onButtonClick);
		mTxtNewTimeline = (TextView)findViewById(R.id.txtNewTimeline);
		mLayBox = (LinearLayout)findViewById(R.id.box_layout);
		mLayBox.setOnClickListener(onButtonClick);
		mLayCash = (LinearLayout)findViewById(R.id.cash_layout);
		mLayCash.setOnClickListener(onButtonClick);
		mLaySetting = (LinearLayout)findViewById(R.id.setting_layout);
		mLaySetting.setOnClickListener(onButtonClick);
		mLayInvite = (LinearLayout)findViewById(R.id.invite_layout);
		mLayInvite.setOnClickListener(onButtonClick);
		
		// Each badge is shown only when its flag is true. Otherwise the view keeps the visibility
		// set in its layout.
		if(mPref.getBoolean("new_safechat", false)) {
			mTxtNewSafe.setVisibility(View.VISIBLE);
		} 
		if(mPref.getBoolean("new_hotline", false)) {
			mTxtNewHotline.setVisibility(View.VISIBLE);
		} 
		// new_timeline is only read here. No branch in this class clears it.
		if(mPref.getBoolean("new_timeline", false)) {							
			mTxtNewTimeline.setVisibility(View.VISIBLE);
		} 
		if(mPref.getBoolean("new_vm", false)) {
			mTxtNewVm.setVisibility(View.VISIBLE);
		} 	
	}
	
}
