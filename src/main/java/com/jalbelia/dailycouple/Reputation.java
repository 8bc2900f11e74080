/*
 * Lets the user rate another member on a five-step scale (0, 25, 50, 75 or 100) with an optional
 * comment, and posts the rating to the repute endpoint. The target member's id, name and gender
 * come from the launching intent, and the stored access key supplies the caller's id and key.
 * Tapping a score view highlights it and stores its point value. Apply shows a progress dialog and
 * sends the request. onSendScoreComplete reads the reply through the shared mRet and mErrMsg; on
 * success it returns the new count and average in the launching intent with RESULT_OK and
 * finishes.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Reputation extends Activity {
	private Activity	mContext;
	private TextView	mTxtTitle;
	private TextView	mTxt0;
	private TextView	mTxt25;
	private TextView	mTxt50;
	private TextView	mTxt75;
	private TextView	mTxt100;
	private EditText	mEdtComment;
	private Button			mBtnApply;
	/**
	 * Parallel to point: index i pairs view score[i] with value point[i], so selectScore(2)
	 * highlights txt50 and stores 50.
	 */
	private int[]				score = new int[]{R.id.txt0, R.id.txt25, R.id.txt50, R.id.txt75, R.id.txt100};
	private int[]				point = new int[]{0, 25, 50, 75, 100};
	private ArrayList<Ranking.Article>	mArticle;
	private Ranking.ArticleAdapter		mAdapter;
	private WNImageDownloader			mDownloader;

	private WNHttpPost					mHttpPost;
	private boolean						mRet = false;
	private String						mErrMsg;
	private String						mID;
	private String						mAccessKey;
	private String						mFID = "";			// 평가할 분
	private String						mName = "";
	private HashMap<String, String>		mPostParam = new HashMap<String, String>();
	private ProgressDialog				mProgDlg = null;
	private Thread						mThread = null;
	private SharedPreferences			mPref = null;
	/**
	 * Starts at 100, so pressing Apply without tapping a score sends a point of 100.
	 */
	private int							mScore = 100;
	private boolean						mIsMan = true;
	private boolean						mIsChat = false;
	
	// [0] = number of reputations, [1] = average reputation, returned to the caller
	private ArrayList<Integer>			mReputeScore = new ArrayList<Integer>();
 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reputation);
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
			WindowManager.LayoutParams.FLAG_BLUR_BEHIND
		);

        Intent i = getIntent();
        String sNoData = getString(R.string.global_no_input);
        // Each extra overrides its default only when present; a missing fid leaves "" to be sent
        // as mem_id.
        if (i.hasExtra("name")) mName = i.getStringExtra("name");
        if (i.hasExtra("fid")) mFID = i.getStringExtra("fid");
        if (i.hasExtra("man")) mIsMan = i.getBooleanExtra("man", true);
        if (i.hasExtra("b_chat")) mIsChat = i.getBooleanExtra("b_chat", false);

		mContext = this;

		mHttpPost = new WNHttpPost(mContext);
		
		String sKey = WNUtility.getAccessKey(this);
		// Without a stored key the Login screen opens and this activity finishes, so no views or
		// listeners are wired.
		if ( sKey == null ) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		} else {
			// The stored key must contain a comma: the text before it becomes mID and the text
			// after it becomes mAccessKey.
			String aUI[] = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];

			mTxtTitle = (TextView) findViewById(R.id.txtTitle);
			String title = String.format(getString(R.string.reputation_evaluate), mName);
			mTxtTitle.setText(title);
			
			mTxt0 = (TextView) findViewById(R.id.txt0);
			mTxt0.setOnClickListener(onButtonClick);
			mTxt25 = (TextView) findViewById(R.id.txt25);
			mTxt25.setOnClickListener(onButtonClick);
			mTxt50 = (TextView) findViewById(R.id.txt50);
			mTxt50.setOnClickListener(onButtonClick);
			mTxt75 = (TextView) findViewById(R.id.txt75);
			mTxt75.setOnClickListener(onButtonClick);
			mTxt100 = (TextView) findViewById(R.id.txt100);
			mTxt100.setOnClickListener(onButtonClick);
			
			mEdtComment = (EditText) findViewById(R.id.edtComment);
			String sex = null;
			if ( mIsMan ) sex = getString(R.string.global_he);
			else sex = getString(R.string.global_she);
			// The pronoun is chosen by mIsMan and lowercased before it is inserted into the hint
			// format.
			String hint = String.format(getString(R.string.reputation_hint_comment), sex.toLowerCase());
			mEdtComment.setHint(hint);
			mEdtComment.setVisibility(View.VISIBLE);

			mBtnApply = (Button) findViewById(R.id.btnApply);
			mBtnApply.setOnClickListener(onButtonClick);
		}
	}

	public View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Each score view passes its index into point, e.g. txt75 gives selectScore(3) and a
			// score of 75.
			switch( view.getId() ) {
			case R.id.txt0:
				selectScore(0);
				break;
			case R.id.txt25:
				selectScore(1);
				break;
			case R.id.txt50:
				selectScore(2);
				break;
			case R.id.txt75:
				selectScore(3);
				break;
			case R.id.txt100:
				selectScore(4);
				break;
			case R.id.btnApply:
				// The dialog shown here is dismissed in onSendScoreComplete's UI-thread step,
				// whether the request succeeds or fails.
				startProgressbar();
				sendScore(mFID, mScore);
				break;
			}
		}
	};

	private void sendScore(String fid, int score) {
		mHttpPost.setOnLoadCompleteListener(onSendScoreComplete);
		// Resets the state shared with the callback, so an earlier attempt's flag or message is
		// not reported for this one.
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", fid);
		mPostParam.put("point", score+"");
		String cmt = mEdtComment.getText().toString();
		cmt = cmt.trim();
		// A blank or whitespace-only comment leaves out the "reason" key entirely instead of
		// sending an empty string.
		if ( cmt.length() > 0 )
			mPostParam.put("reason", cmt);
		mHttpPost.connect(mID, mAccessKey, "https://api.appservice.example/user/repute", mPostParam);
	}

	WNHttpPost.OnLoadCompleted onSendScoreComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if ( bSuccess ) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if ( nCode == 0 ) {
						// The count is added before the average because the success step reads
						// index 0 as "cnt" and index 1 as "score".
						mReputeScore.add(json.getInt("reputes"));
						mReputeScore.add(json.getInt("repute_avg"));
						mRet = true;
						
					} else 
						mErrMsg = URLDecoder.decode(json.getString("msg"));		
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mRet = false;
				mErrMsg = result;
			}

			// The dialog, toasts, setResult and finish all run through runOnUiThread, whatever
			// thread delivers the result.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();

					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg,
								Toast.LENGTH_SHORT).show();
					} 
					else
					{	
						Toast.makeText(getApplicationContext(), getString(R.string.reputation_thank_you),
								Toast.LENGTH_SHORT).show();
								
						// The result goes back in the same intent that started this activity, with
						// "cnt" and "score" added as extras.
						Intent i = getIntent();
						i.putExtra("cnt", mReputeScore.get(0));
						i.putExtra("score", mReputeScore.get(1));
						mContext.setResult(Activity.RESULT_OK, i);
						finish();
					}
	 			}
			});
			
		}
	};
	
	/**
	 * Stores the chosen point and gives only the selected view the highlight background, clearing
	 * the other four.
	 */
	private void selectScore(int pos) {
		mScore = point[pos];
		for (int idx = 0 ; idx < score.length ; idx++) {
			TextView txtScore = (TextView) findViewById(score[idx]);
			if ( idx == pos )
				txtScore.setBackgroundResource(R.drawable.reputation_over);
			else
				txtScore.setBackgroundDrawable(null);
		}
	}
	
	private void startProgressbar() {
		// The null check keeps repeated calls from stacking dialogs. The dialog is cancelable, and
		// cancelling it interrupts mThread only if it is set and alive.
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null,
					getString(R.string.global_wait), true, true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (mThread != null && mThread.isAlive()) {
								mThread.interrupt();
							}
						}
					});
		}
	}
	
	private void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			// Clearing the reference lets the next startProgressbar create a fresh dialog.
			mProgDlg = null;
		}
	}
}
