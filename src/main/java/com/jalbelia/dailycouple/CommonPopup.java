/*
 * Offers a text prompt plus up to three caller-labelled buttons, configured through intent extras:
 * title, optional guide text, and left, center and right labels. Ok and Confirm act as a
 * required-text prompt. They return the trimmed text as input with RESULT_OK, or, on blank input,
 * reveal the guide, shift Ok and show Cancel. The three labelled buttons return an integer button
 * extra of 1, 2 or 3 with RESULT_OK. Cancel finishes without a result, and each returned result
 * reuses the launching intent.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CommonPopup extends Activity {
	Activity mContext;
	TextView mTxtTitle;
	EditText mEdtInput;
	TextView mTxtGuide;
	Button mBtnOk;
	Button mBtnCancel;
	LinearLayout mLayButton;
	Button mBtnConfirm;
	LinearLayout mLay3Button;
	Button mBtnLeft;
	Button mBtnCenter;
	Button mBtnRight;

	String mTitle = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_popup);

		mContext = this;

		Intent i = getIntent();
		mTitle = i.getStringExtra("title");

		mTxtTitle = (TextView)findViewById(R.id.txtTitle);
		mTxtTitle.setText(mTitle);
		mTxtGuide = (TextView)findViewById(R.id.txtGuide);
		mEdtInput = (EditText)findViewById(R.id.edtInput);

		mLayButton = (LinearLayout)findViewById(R.id.button_layout);

		mLay3Button = (LinearLayout)findViewById(R.id.button3_layout);
		// The three-button row is made visible here, while each button in it is made visible below
		// only when its label extra is present.
		mLay3Button.setVisibility(View.VISIBLE);

		mBtnOk = (Button)findViewById(R.id.btnOk);
		mBtnOk.setOnClickListener(onButtonClick);

		mBtnCancel = (Button)findViewById(R.id.btnCancel);
		mBtnCancel.setOnClickListener(onButtonClick);

		mBtnConfirm = (Button)findViewById(R.id.btnConfirm);
		mBtnConfirm.setOnClickListener(onButtonClick);

		mBtnLeft = (Button)findViewById(R.id.btnLeft);
		mBtnLeft.setOnClickListener(onButtonClick);

		mBtnCenter = (Button)findViewById(R.id.btnCenter);
		mBtnCenter.setOnClickListener(onButtonClick);

		mBtnRight = (Button)findViewById(R.id.btnRight);
		mBtnRight.setOnClickListener(onButtonClick);

		// With the guide extra the hint is shown from the start; without it the guide becomes
		// visible only after a blank submission.
		if(i.hasExtra("guide")) {
			String sGuide = i.getStringExtra("guide");
			mTxtGuide.setText(sGuide);
			mTxtGuide.setVisibility(View.VISIBLE);
		}

		if(i.hasExtra("left")) {
			String sLeft = i.getStringExtra("left");
			mBtnLeft.setText(sLeft);
			mBtnLeft.setVisibility(View.VISIBLE);
		}

		if(i.hasExtra("center")) {
			String sCenter = i.getStringExtra("center");
			mBtnCenter.setText(sCenter);
			mBtnCenter.setVisibility(View.VISIBLE);
		}

		if(i.hasExtra("right")) {
			String sRight = i.getStringExtra("right");
			mBtnRight.setText(sRight);
			mBtnRight.setVisibility(View.VISIBLE);
		}
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btnOk:
				case R.id.btnConfirm:
					String text = mEdtInput.getText().toString();
					// Blank or whitespace-only input keeps the popup open and shows the guide and
					// Cancel.
					if(text==null || text.trim().length()<1) {
						mTxtGuide.setVisibility(View.VISIBLE);

						LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)mBtnOk.getLayoutParams();
						param.leftMargin = WNUtility.PixelFromDP(mContext, 10);
						mBtnOk.setLayoutParams(param);

						mBtnCancel.setVisibility(View.VISIBLE);
					} else {
						Intent i = getIntent();
						i.putExtra("input", text.trim());
						mContext.setResult(RESULT_OK, i);
						finish();
					}
					break;

				case R.id.btnCancel:
					finish();
					break;

				// Left, center and right report 1, 2 and 3 in the button extra; the caller's
				// original extras, including the labels, come back on the same intent.
				case R.id.btnLeft:
					{
						Intent i = getIntent();
						i.putExtra("button", 1);
						mContext.setResult(RESULT_OK, i);
						finish();
					}
					break;

				case R.id.btnCenter:
					{
						Intent i = getIntent();
						i.putExtra("button", 2);
						mContext.setResult(RESULT_OK, i);
						finish();
					}
					break;

				case R.id.btnRight:
					{
						Intent i = getIntent();
						i.putExtra("button", 3);
						mContext.setResult(RESULT_OK, i);
						finish();
					}
					break;

				default:
					break;
			}
		}
	};
}
