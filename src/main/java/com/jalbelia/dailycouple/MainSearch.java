package com.jalbelia.dailycouple;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Search filter popup. It returns range, country name and age bounds to the caller through
 * setResult.
 */
public class MainSearch extends Activity {

	private Activity mContext		= null;
	private LinearLayout mLayTitle	= null;
	private LinearLayout mLayWhole	= null;
	private LinearLayout mLayLogo	= null;
 	private Button mBtnNear			= null;
 	private Button mBtnCountry		= null;
 	private Button mBtnCity			= null;
 	private Button mBtnWorld		= null;
 	private Button mBtnSearch		= null;
	private TextView mTxtTitle		= null;	
	private Thread mThread			= null;
	private EditText mEdtSAge		= null;
	private EditText mEdtEAge		= null;
	
	/**
	 * Range codes: 1 world, 2 country, 3 city, 4 near, matching the cases in changeButtonState.
	 */
	private Integer mRangeType			= 1;
 	private String mRangeCountryName	= "";
 	private String mSearchCountryName	= "";
 	
 	private String mStartAge			= "";
 	private String mEndAge				= "";
 	
	private final int LIST_COUNTRY_SELECT = 13;
	
	private SharedPreferences mPref = null;

	// 인터페이스에서 클릭이 발생시 호출
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btnSearch: {
					// The incoming intent is reused as the result, so the caller's original extras
					// come back along with these. Ages are returned as raw text and can be empty.
					Intent intent = getIntent();
					intent.putExtra("range", mRangeType); 
					intent.putExtra("s_range_country_name", mSearchCountryName);
					intent.putExtra("s_age", mEdtSAge.getText().toString());
					intent.putExtra("e_age", mEdtEAge.getText().toString());
					mContext.setResult(RESULT_OK, intent);
					finish();
					// The dim background is cleared after finish, so it does not stay visible
					// during the slide-out.
					mLayWhole.setBackgroundColor(0);
					overridePendingTransition(0, R.anim.slide_out_to_top);
					break;
				}
				case R.id.btnNear: {	
					mRangeType = 4;
					changeButtonState();
					break;
				}
				case R.id.btnCity: {	
					mRangeType = 3;
					changeButtonState();
					break;
				}				
				case R.id.btnCountry: {	
					// The range switches to country before the list opens. If the list is
					// cancelled, range 2 stays with the previously saved country.
					mRangeType = 2;
					changeButtonState();
					Intent intent2 = new Intent(mContext, CommonList.class);
					intent2.putExtra("mode", 15); // country
					startActivityForResult(intent2, LIST_COUNTRY_SELECT);
					break;
				}
				case R.id.btnWorld: {	
					mRangeType = 1;
					changeButtonState();
					break;
				}
			}
		}				
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_search);
		
		mContext = this;
        
		mPref = getSharedPreferences("com.jalbelia.dailycouple", Activity.MODE_PRIVATE);
		
		Intent intent = getIntent();
		
		// A range passed by the caller wins over the saved range_seeking. Either falls back to 1
		// (world).
		if (intent.hasExtra("range")) {
			mRangeType = intent.getIntExtra("range", 1);
		}
		else {
			if (mPref.contains("range_seeking")) {
				mRangeType = mPref.getInt("range_seeking", 1);
			}
		}
		
		if(intent.hasExtra("s_age")){
			mStartAge = intent.getStringExtra("s_age");
		}
		if(intent.hasExtra("e_age")){
			mEndAge = intent.getStringExtra("e_age");
		}
		
		mLayWhole = (LinearLayout)findViewById(R.id.whole_layout);
		// Semi-transparent black behind the popup.
		mLayWhole.setBackgroundColor(0x77000000);
		
		mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
		mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.GONE);
		
		mTxtTitle = (TextView)findViewById(R.id.title);
		
		mBtnNear = (Button)findViewById(R.id.btnNear);
		mBtnNear.setOnClickListener(onButtonClick);
		mBtnCity = (Button)findViewById(R.id.btnCity);
		mBtnCity.setOnClickListener(onButtonClick);
		mBtnCountry = (Button)findViewById(R.id.btnCountry);
		mBtnCountry.setOnClickListener(onButtonClick);
		// The saved country is shown on the button only when it is non-empty.
		if(mPref.contains("s_range_country_name")){						
			if(mPref.getString("s_range_country_name", "").length()>0) {
				mRangeCountryName = mPref.getString("s_range_country_name", "");
				mBtnCountry.setText(mRangeCountryName);
			}
		}
		// mSearchCountryName is still "" here, so it always starts from the saved country.
		if(mSearchCountryName.equals("")) {
			mSearchCountryName = mPref.getString("s_range_country_name", "");
		}
		mBtnWorld = (Button)findViewById(R.id.btnWorld);
		mBtnWorld.setOnClickListener(onButtonClick);
		
		mEdtSAge = (EditText)findViewById(R.id.edtSAge);
		mEdtSAge.setText(mStartAge);		
		mEdtEAge = (EditText)findViewById(R.id.edtEAge);
		mEdtEAge.setText(mEndAge);				
		
		mBtnSearch = (Button)findViewById(R.id.btnSearch);
	 	mBtnSearch.setOnClickListener(onButtonClick);
 	 	 		
 	 	changeButtonState();
	}
	
	/**
	 * Saves mRangeType to range_seeking, but writes only when the value changed or no value exists
	 * yet. It then highlights the matching button.
	 */
	private void changeButtonState() { 		
 		SharedPreferences.Editor editor	= mPref.edit();
   		// 변경시만 시작점 위치 바꾸자
 		if (mPref.contains("range_seeking")) {
			if(mPref.getInt("range_seeking", 1) != mRangeType) {
	  			editor.putInt("range_seeking", mRangeType);
	  			editor.commit();
			}  			
		} else {
			editor.putInt("range_seeking", mRangeType);
  			editor.commit();
		}
 		
 		// 버튼 상태표시 
 		switch (mRangeType) 
 		{
 			case 4:
 					mBtnNear.setBackgroundResource(R.drawable.popup_btn_over);
 					mBtnCity.setBackgroundResource(R.drawable.popup_btn);
 					mBtnCountry.setBackgroundResource(R.drawable.popup_btn);
 					mBtnWorld.setBackgroundResource(R.drawable.popup_btn);
 				break;
 			case 3:
 					mBtnNear.setBackgroundResource(R.drawable.popup_btn);
 					mBtnCity.setBackgroundResource(R.drawable.popup_btn_over);
 					mBtnCountry.setBackgroundResource(R.drawable.popup_btn);
 					mBtnWorld.setBackgroundResource(R.drawable.popup_btn);
 				break;
 			case 2:
 					mBtnNear.setBackgroundResource(R.drawable.popup_btn);
 					mBtnCity.setBackgroundResource(R.drawable.popup_btn);
 					mBtnCountry.setBackgroundResource(R.drawable.popup_btn_over);
 					mBtnWorld.setBackgroundResource(R.drawable.popup_btn);
 				break; 	
 			case 1:
 					mBtnNear.setBackgroundResource(R.drawable.popup_btn);
 					mBtnCity.setBackgroundResource(R.drawable.popup_btn);
 					mBtnCountry.setBackgroundResource(R.drawable.popup_btn);
 					mBtnWorld.setBackgroundResource(R.drawable.popup_btn_over);
 				break; 	
 		}
 	}
	 
	@Override
	public void onBackPressed() {
		finish();
		mLayWhole.setBackgroundColor(0);
		overridePendingTransition(0, R.anim.slide_out_to_top);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);    
		// data is expected to carry country_name whenever the list returns RESULT_OK.
		if (resultCode == RESULT_OK) { 
			switch(requestCode) {
				case LIST_COUNTRY_SELECT: // Nation
					mBtnCountry.setText(data.getStringExtra("country_name"));
					mSearchCountryName = data.getStringExtra("country_name");
					SharedPreferences.Editor editor	= mPref.edit();
					editor.putString("s_range_country_name", data.getStringExtra("country_name"));
					editor.commit();
					break; 
			}
		}

	}
}
