package com.jalbelia.dailycouple;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Popup for picking the user's own gender and the gender sought. It returns "me" and "seek" as M,
 * W or B.
 */
public class MainSeeking extends Activity {
	static final String TYPE_MAN = "M";
	static final String TYPE_WOMAN = "W";
	static final String TYPE_BOTH = "B";
	
	private Activity mContext;
	
	TextView mTxtMeMan;
	TextView mTxtMeWoman;
	TextView mTxtMeSeek;
	TextView mTxtMan;
	TextView mTxtWoman;
	TextView mTxtBoth;
	TextView mTxtSeek;
	
	String mMe = "";
	String mSeek = "";		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_seeking);
		  
		// 뒤쪽 화면을 흐리게 표시
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				             WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		
		mContext = this;
		
		mTxtMeMan = (TextView)findViewById(R.id.txtMeMan); 
		mTxtMeMan.setOnClickListener(OnClickImage);
		mTxtMeWoman = (TextView)findViewById(R.id.txtMeWoman); 
		mTxtMeWoman.setOnClickListener(OnClickImage);
		
		mTxtMeSeek = (TextView)findViewById(R.id.txtMeSeek); 
		String lang = WNUtility.getLocalLang(this);		
		// INVISIBLE keeps the label's space in Korean, while GONE removes it for other languages.
		if (lang.equals("ko")) mTxtMeSeek.setVisibility(View.INVISIBLE);
		else mTxtMeSeek.setVisibility(View.GONE);
		
		mTxtMan = (TextView)findViewById(R.id.txtMan); 
		mTxtMan.setOnClickListener(OnClickImage); 
		mTxtWoman = (TextView)findViewById(R.id.txtWoman); 
		mTxtWoman.setOnClickListener(OnClickImage);
		mTxtBoth = (TextView)findViewById(R.id.txtBoth); 
		mTxtBoth.setOnClickListener(OnClickImage);
		
		mTxtSeek = (TextView)findViewById(R.id.txtSeek); 
		lang = WNUtility.getLocalLang(this);		
		if (lang.equals("ko")) mTxtSeek.setVisibility(View.VISIBLE);
		else mTxtSeek.setVisibility(View.GONE);
		
		// activity 피새를 왼쪽에서 오른쪽로 이동
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
	
	private OnClickListener OnClickImage = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent();
			
			switch (v.getId()) {
			case R.id.txtMeMan:
				mMe = TYPE_MAN;
				// Yellow marks the chosen option and white marks the others in the same group.
				mTxtMeMan.setTextColor(Color.YELLOW);
				mTxtMeWoman.setTextColor(Color.WHITE);
				break;
			case R.id.txtMeWoman:
				mMe = TYPE_WOMAN;
				mTxtMeMan.setTextColor(Color.WHITE);
				mTxtMeWoman.setTextColor(Color.YELLOW);
				break;
			case R.id.txtMan:
				mSeek = TYPE_MAN;
				mTxtMan.setTextColor(Color.YELLOW);
				mTxtWoman.setTextColor(Color.WHITE);
				mTxtBoth.setTextColor(Color.WHITE);
				break;
			case R.id.txtWoman:
				mSeek = TYPE_WOMAN;
				mTxtMan.setTextColor(Color.WHITE);
				mTxtWoman.setTextColor(Color.YELLOW);
				mTxtBoth.setTextColor(Color.WHITE);
				break;
			case R.id.txtBoth:
				mSeek = TYPE_BOTH;
				mTxtMan.setTextColor(Color.WHITE);
				mTxtWoman.setTextColor(Color.WHITE);
				mTxtBoth.setTextColor(Color.YELLOW);
				break;
			}
			
			sendResult();
		}
	};
	
	private void sendResult() {
		// The popup closes only when both choices are made. Until then a click only recolors the
		// options.
		if (mMe.length()>0 && mSeek.length()>0) {
			Intent intent;
			intent = new Intent();
			intent.putExtra("me", mMe);
			intent.putExtra("seek", mSeek);
			mContext.setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
