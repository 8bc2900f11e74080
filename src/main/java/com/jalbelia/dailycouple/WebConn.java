/*
 * Activity that shows a server page in a WebView loaded by HTTP POST. The "url" intent extra picks
 * the mode: the settle address switches to PAYPAL mode and posts user id, access key, parity and
 * price as form fields, while any other address is posted with an empty body. A progress dialog
 * stays up until the page reports more than 98% progress. loadUrlPage fetches a page through
 * WNHttpPost instead, and its listener renders the HTML or shows a toast on the UI thread.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

public class WebConn extends Activity {
	private enum MODE {MODE_NORMAL, MODE_BAN, MODE_PAYPAL};

	private WNHttpPost mHttpPost = null;
	private WebView br = null;
	private ProgressDialog progDlg = null;
	private String mParity = null;
	private String mUrl = null;
	private String mGID = null;
	private String mID = null;
	private String mAccessKey = null;
	private String mDollar = null;
	private MODE mMode = null;
	private boolean mRet = false;
	private String mErrMsg = null;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_conn);

		mHttpPost = new WNHttpPost(WebConn.this);
		// 전분 페이지에서 인텐트 받음.
		Intent intent = getIntent();
		// 주소를 받음
		mUrl = intent.getStringExtra("url");

		
		// The "url" extra must be present; the match is an exact string comparison.
		if(mUrl.equals("http://www.service.example/settle/mobile")) {
			mMode = MODE.MODE_PAYPAL;
			mParity = intent.getStringExtra("parity");
			mDollar = intent.getStringExtra("dollar");
			mID = intent.getStringExtra("id");
			mAccessKey = intent.getStringExtra("accesskey");
		} else {
			mMode = MODE.MODE_NORMAL;
		}
		
		br = (WebView) findViewById(R.id.wvWeb);

		br.getSettings().setJavaScriptEnabled(true);

		// Indeterminate and not cancelable; only the chrome client below dismisses it.
		progDlg = ProgressDialog.show(this, null, getString(R.string.global_connecting), true, false);

		br.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Fires at 99 and 100, so dismiss can run more than once.
				if (progress > 98) {
					progDlg.dismiss();
				}
			}
		});

		String postParams = "";

		if (mMode == MODE.MODE_PAYPAL) {
			// Values are concatenated without URL-encoding.
			postParams += "user_id=" + mID;
			
			postParams += "&access_key=" + mAccessKey;			
			postParams += "&codeParity=" + mParity;			
			postParams += "&unitprice=" + mDollar;
		}
		
		br.postUrl(WNUtility.serverUrl(mUrl), EncodingUtils.getBytes(postParams, "BASE64"));
	}
	//URL 입력(Post로 데이터 받기)
	private boolean loadUrlPage(String url) {
		// Each call re-installs the listener and clears the previous result and error.
		mHttpPost.setOnLoadCompleteListener(onLoadUrlPageComplete);
		mRet = false;
		mErrMsg = null;

		mPostParam.clear();
		if (mMode == MODE.MODE_NORMAL) {
			// g_id is sent only in NORMAL mode; PAYPAL mode posts an empty map.
			mPostParam.put("g_id", mGID);
		}

		mHttpPost.connect(mID, mAccessKey, url, mPostParam);

		// Returns mRet as it stands when connect returns, which reflects this request only if the
		// listener has already run.
		return mRet;
	}
	//Post로 데이터 받기위해 Listener받음
	WNHttpPost.OnLoadCompleted onLoadUrlPageComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, final String html) {
			if (bSuccess)
				mRet = true;
			else {
				mRet = false;
				mErrMsg = html;
			}

			// The Toast and WebView calls are posted to the UI thread because onResult may arrive
			// on another thread.
			runOnUiThread(new Runnable() {
				public void run() {
					// On success the HTML is loaded with mUrl as both base and history URL, so
					// relative links resolve against it.
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);

						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
						br.loadDataWithBaseURL(mUrl, html, "text/html", "utf-8", mUrl);
				}
			});
		}
	};
}
