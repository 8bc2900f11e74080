/*
 * Shows a single text prompt, titled from the title extra, and returns the trimmed entry to the
 * caller. Ok and Confirm share one handler. Blank input reveals the guide text, gives Ok a 10 dp
 * left margin and shows Cancel. Otherwise the text is put as the input extra on the launching
 * intent and returned with RESULT_OK, and the activity finishes. Cancel finishes without setting a
 * result.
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

public class CommonDialog extends Activity {
	Activity mContext;
	TextView mTxtTitle;
	EditText mEdtInput;
	TextView mTxtGuide;
	Button mBtnOk;
	Button mBtnCancel;
	LinearLayout mLayButton;
	Button mBtnConfirm;

	String mTitle = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_dialog);

		mContext = this;

		Intent i = getIntent();
		mTitle = i.getStringExtra("title");

		mTxtGuide = (TextView)findViewById(R.id.txtGuide);

		mTxtTitle = (TextView)findViewById(R.id.txtTitle);
		mTxtTitle.setText(mTitle);
		mEdtInput = (EditText)findViewById(R.id.edtInput);

		mLayButton = (LinearLayout)findViewById(R.id.button_layout);
		mLayButton.setVisibility(View.VISIBLE);

		mBtnOk = (Button)findViewById(R.id.btnOk);
		mBtnOk.setOnClickListener(onButtonClick);

		mBtnCancel = (Button)findViewById(R.id.btnCancel);
		mBtnCancel.setOnClickListener(onButtonClick);
		// Cancel stays hidden until a blank submission reveals it.
		mBtnCancel.setVisibility(View.GONE);

		mBtnConfirm = (Button)findViewById(R.id.btnConfirm);
		mBtnConfirm.setOnClickListener(onButtonClick);
		mBtnConfirm.setVisibility(View.VISIBLE);
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btnOk:
				case R.id.btnConfirm:
					String text = mEdtInput.getText().toString();
					// Whitespace-only input counts as blank and keeps the dialog open.
					if(text==null || text.trim().length()<1) {
						mTxtGuide.setVisibility(View.VISIBLE);

						LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)mBtnOk.getLayoutParams();
						param.leftMargin = WNUtility.PixelFromDP(mContext, 10);
						mBtnOk.setLayoutParams(param);

						mBtnCancel.setVisibility(View.VISIBLE);
					} else {
						// The caller's own intent is reused as the result, so its original extras,
						// such as title, come back alongside input.
						Intent i = getIntent();
						i.putExtra("input", text.trim());
						mContext.setResult(RESULT_OK, i);
						finish();
					}
					break;

				case R.id.btnCancel:
					finish();
					break;

				default:
					break;
			}
		}
	};
}
