/*
 * Shows a grid of words loaded from a server and hands the word the user picks back to the calling
 * activity. onCreate reads the stored id and key, shows a progress dialog and posts the request.
 * onGetWantListComplete fills mListWant, then, on the UI thread, either shows a toast and finishes
 * or draws the first page through setWantData. Horizontal swipes on the grid page through the list
 * in steps of MAX_WORD, and a short tap becomes an item click that returns the word as the "want"
 * extra with RESULT_OK.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainChoose extends Activity {

	/**
	 * Touch states for OnGridTouch: DOWN after a finger lands, DRAG once it moves, and NONE after
	 * release or after a swipe has turned the page.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final int DOWN = 3;
	private int mode = NONE;
	
	private static final int WIDTH = 0;
	private static final int	HEIGHT = 1;

	/**
	 * Paging directions passed to setWantData: START goes to the first page, while PREV and NEXT
	 * move back or forward by MAX_WORD.
	 */
	private final int START = 0;
	private final int PREV = 1;
	private final int NEXT = 2;
	
	private GridView mGrdArticle;
	
    // the starting point position
    // Remember some things for zooming
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;
    
    /**
     * Up to MAX_WORD words share a page, spread over grid rows of MAX_COLUMN cells each.
     */
    final int MAX_WORD = 8;
	final int MAX_COLUMN = 4;
	final int MAX_CELL = 32;

    final int TAG_REFRESH_TIME = 3000;
    final String[] tag = new String[] { "Impact","Gift","Date","Man","Woman","Sex","Cat" };
    
	private LinearLayout mLayBackground;
	private LinearLayout mLayGrid;
	private ArrayList<String> mArticle;
	private arrayAdapter mAdapter;
	
	private Activity mContext;
	
	private boolean mRet;
	private String mErrMsg;
	private boolean mIsMember;
	private String mID;
	private String mAccessKey;

	private String mCallingClassName = "";
	
	private ProgressDialog mProgDlg;
	
	private int nStartPos;
	/**
	 * Full word list from the server; mArticle holds only the current page's cells, with blank
	 * strings as spacers.
	 */
	private ArrayList<String> mListWant = new ArrayList<String>();
	/**
	 * Stays true while a touch has not left the 10 px tap area and no swipe has fired, so a
	 * release can still count as a tap.
	 */
	private boolean isOnlyTouchUp;
	
	private String mPostContent = "";
	private SharedPreferences mPref;
	
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A user with no stored access key is sent to Login and this screen closes.
			if (mIsMember == false) {
				Intent intent = new Intent(MainChoose.this, Login.class);
				startActivity(intent);
				finish();
			}
			
			// A tap on the background outside the grid closes the screen with no result.
			switch (v.getId()) {
				case R.id.background_layout:
					finish();
					break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_choose);

		mContext = this;
		
		WNUtility.LIST_ACTIVITY.add(this);
		
		getIntent();
		mPref = getSharedPreferences("com.jalbelia.dailycouple", MODE_PRIVATE);
		
		// The stored value is expected as "id,key"; the part before the comma becomes mID and the
		// part after becomes mAccessKey.
		String sKey = WNUtility.getAccessKey(this);
		if (sKey != null) {
			String[] idAndKey = sKey.split(",");
			mID = idAndKey[0];
			mAccessKey = idAndKey[1];
			
			mIsMember = true;
		}
		
		mLayBackground = (LinearLayout)findViewById(R.id.background_layout);
		mLayBackground.setOnClickListener(onButtonClick);
		
		mArticle = new ArrayList<String>();
		mAdapter = new arrayAdapter(this, 0, mArticle);
		
		mGrdArticle = (GridView)this.findViewById(R.id.grdChoose);
		mGrdArticle.setAdapter(mAdapter);
		mGrdArticle.setOnItemClickListener(OnItemClick);
		mGrdArticle.setOnTouchListener(OnGridTouch);
		
		mLayGrid = (LinearLayout)findViewById(R.id.grid_layout);
		
		// The dialog stays up until the request's callback calls stopProgressbar, or until onStop.
		startProgressbar();
		getWantList();		
	}
	
	protected void onStop() {
		super.onStop();
		stopProgressbar();
	}
	
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// A touch outside any cell reports an invalid position
			if (position < 0 || position >= mAdapter.getCount()) return;
			
			WNUtility.log("OnItemClick()");
			// Cells holding only blank spacer strings fail the check below, so tapping them does
			// nothing.
			String str = mAdapter.getText(position);
			if (str.trim().length() > 0) {
				WNUtility.log("select word : " + str);

				// Remove auto tag	
				timerHandler.removeMessages(0);
				
				// Return to callback
				Intent data = new Intent();
				data.putExtra("want", str.trim());
				mContext.setResult(Activity.RESULT_OK, data);
				
				finish();
			}
			
		}
	};
	
	private float spacing(MotionEvent event) {
	    float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
	    float x = event.getX(0) + event.getX(1);
	    float y = event.getY(0) + event.getY(1);
	    point.set(x / 2, y / 2);
	}
	
	View.OnTouchListener OnGridTouch = new View.OnTouchListener() {
		public boolean onTouch(View view, MotionEvent event) {
			// Masking the action lets the same cases also match pointer events from a second
			// finger.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
		    case MotionEvent.ACTION_DOWN:
		    	WNUtility.log("Touch Down");
		    	isOnlyTouchUp = true;
		        start.set(event.getX(), event.getY());
		        mode = DOWN;
		        break;
		    
		    case MotionEvent.ACTION_UP:
		    	WNUtility.log("Touch Up");
		    	// A release within 10 px of the touch-down point on both axes counts as a tap and
		    	// is sent to OnItemClick at the cell under the finger.
		    	if (mode == DOWN) {
		    		if (Math.abs(event.getX() - start.x) < 10 && Math.abs(event.getY() - start.y) < 10) {
		    			WNUtility.log("Touch Up - Click");
			    		int nCellNo = mGrdArticle.pointToPosition((int)event.getX(), (int)event.getY());
			    		long nRowId = mGrdArticle.pointToRowId((int)event.getX(), (int)event.getY());
			    		mGrdArticle.performItemClick(mGrdArticle, nCellNo, nRowId);		    			
		    		}	
		    	} else if(mode == DRAG && isOnlyTouchUp) {
		    		WNUtility.log("Touch Up - Click");
		    		int nCellNo = mGrdArticle.pointToPosition((int)event.getX(), (int)event.getY());
		    		long nRowId = mGrdArticle.pointToRowId((int)event.getX(), (int)event.getY());
		    		mGrdArticle.performItemClick(mGrdArticle, nCellNo, nRowId);		    			
		    	}
		    	mode = NONE;
		    	break;
		    case MotionEvent.ACTION_POINTER_UP:
		    	mode = NONE;
		        break;
		    case MotionEvent.ACTION_MOVE:
		        if (mode == DOWN || mode == DRAG) {
		        	WNUtility.log("Touch Drag");
		        	mode = DRAG;
		        	
		            if (!(Math.abs(event.getX() - start.x) < 10 && Math.abs(event.getY() - start.y) < 10)) {
		            	isOnlyTouchUp = false;
		            }
		            
		        	// A horizontal move past 100 px turns the page: moving right shows the
		        	// previous words and moving left shows the next ones. Setting mode to NONE
		        	// makes sure one gesture turns only one page.
		        	if (event.getX() - start.x > 100) {
		        		WNUtility.log("Touch Drag - Prev");
		        		isOnlyTouchUp = false;
		        		mode = NONE;
			            setWantData(PREV);
		        	} else if (event.getX() - start.x  < -100) {
		        		WNUtility.log("Touch Drag - Next");
		        		isOnlyTouchUp = false;
		        		mode = NONE;
			            setWantData(NEXT);
		        	}
		        } else if (mode == ZOOM) {
		        	WNUtility.log("Touch Zoom");
		            float newDist = spacing(event);
		            if (newDist > 10f) {
		                float scale = newDist / oldDist;
		            }
		        }
		        break;
		    }
			
			// Returning false leaves the event unconsumed, so the GridView still handles it as
			// well.
			return false;
		}
	};
	
	WNHttpPost.OnLoadCompleted onGetWantListComplete = new WNHttpPost.OnLoadCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result) {
			// mRet becomes true only when code is 0 and the list has at least one entry. On a
			// nonzero code the server's decoded msg is shown. After a JSON parse error mErrMsg
			// stays null and the generic error string is used.
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");

					if (nCode == 0) {
						JSONArray jArr = json.getJSONArray("word_list");
						final int nCnt = jArr.length();
						if (nCnt >= 1) {
							mListWant.clear();

							for (int idx = 0 ; idx < nCnt ; idx++) {
								String word = jArr.getJSONObject(idx).getString("word");
								// Words arrive URL-encoded and are decoded before they are stored.
								word = URLDecoder.decode(word);
								mListWant.add(word);
							}

							mRet = true;
						} else {
							mErrMsg = getString(R.string.err_no_list);
							mRet = false;
						}
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace(); 
				}
			} else {
				mErrMsg = result;
			}
			
			// The result can arrive off the UI thread, so all view and dialog work is posted with
			// runOnUiThread.
			runOnUiThread(new Runnable() {
				public void run() {
					mAdapter.notifyDataSetChanged();
					stopProgressbar();
					
					if (mRet == false) { 
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}

						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						finish();
					} else {
						// Show Word
						setWantData(START);
					}
				}
			});
		}
	};
	
	private boolean getWantList() {
		
		WNHttpPost mHttpPost = new WNHttpPost(mContext);
		mHttpPost.setOnLoadCompleteListener(onGetWantListComplete);
		
		// Both fields are reset before the request, so the callback starts from a failure state
		// with no message.
		mRet = false;
		mErrMsg = null;
		
		HashMap<String, String> mPostParam = new HashMap<String, String>();
		mPostParam.clear();
		
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/sys/wanna_do", mPostParam);
		
		return mRet;
	}
	
	private void setWantData(int nOrientation) {
		
		String log = String.format("setWantData() - Start Pos : %d", nStartPos);
		WNUtility.log(log);
		
		// The page is rebuilt from scratch on each call; any direction value that is not START,
		// PREV or NEXT keeps the current nStartPos.
		mArticle.clear();
		
		int cnt = mListWant.size();
		int nEndPos = 0;
		switch (nOrientation) {
			case START :
				nStartPos = 0;
				break;
			case PREV :
				// PREV steps back by MAX_WORD and stops at 0; for example, a start of 8 becomes 0,
				// and a start of 3 would drop to -5 and is then clamped to 0.
				if (nStartPos > 0) {
					nStartPos -= MAX_WORD;	
					if (nStartPos <= 0)
						nStartPos = 0;
				} else {
					break;
				}
				
				break;
			case NEXT : 
				// NEXT moves forward only when words remain beyond the current page; with 20 words
				// a start of 8 becomes 16, and a start of 16 stays at 16 because 24 is not below
				// 20.
				if (nStartPos + MAX_WORD < cnt) {
					nStartPos += MAX_WORD;	
				} else {
					break;
				}
				
				break;
		}
			
		// nEndPos is the exclusive end of the page, capped at the list size, so with a start of 16
		// and 20 words it is 20.
		if (nStartPos + MAX_WORD > cnt) {
			nEndPos = cnt;
		} else {
			nEndPos = nStartPos + MAX_WORD;
		}
		
		int nPos = nStartPos;
		
		// 32(MAX_CELL) is 8(MAX_WORD) * 4(MAX_COLUMN)
		for (int i = 0 ; i < MAX_CELL ; i = i+4) {
			int nTagPos = 0;
			int nWantPos = 0;

			if (i % 8 < 4) {
				nTagPos = 0;
				nWantPos = 2; 
			} else {
				nTagPos = 1;
				nWantPos = 3;
			}
			
			for (int j = 0 ; j < MAX_COLUMN ; j++) {
				if (nPos < nEndPos) {
					if (j == nTagPos) {
						WNUtility.log("nStartPos : " + nPos);
						mArticle.add(mListWant.get(nPos++));
					} else if ( j == nWantPos) {
						WNUtility.log("nStartPos : " + nPos);
						mArticle.add(mListWant.get(nPos++));
					} else {
						mArticle.add("");
					}
				}
			}
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	private Handler timerHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        
	        // Each message advances one page and queues the next one for 3000 ms later. This
	        // repeats until removeMessages(0) clears the queue.
	        setWantData(NEXT);
	        
	        timerHandler.sendEmptyMessageDelayed(0, 3000);
	    }
	};
	
	/**
	 * Adapter that fills the word grid.
	 */
	
	private class arrayAdapter extends ArrayAdapter<String> {
		/**
		 * Holds the same list as mArticle, so changes setWantData makes to mArticle appear after
		 * notifyDataSetChanged.
		 */
		ArrayList<String> list;
	
		public arrayAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
			super(context, textViewResourceId, items);
			this.list = items;
		}
		
		public int getCount() {
			return this.list.size();
		}
		
		public String getText(int nPos) {
			return this.list.get(nPos);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new cell is inflated only when the grid has no recycled view to reuse; a
				// reused view is simply filled with the new text.
				v = vi.inflate(R.layout.main_choose_cell, null);
			}

			
			String str = this.list.get(position);
			if (str != null) {
				TextView text = (TextView)v.findViewById(R.id.text);
				CheckBox chk = (CheckBox)v.findViewById(R.id.check);
				
				// The cell layout includes a checkbox, which this screen always hides.
				chk.setVisibility(View.GONE);
				if (text != null && str.length() > 0) {
					text.setText(str);
				} else {
					text.setText("");
				}
			}
			
			return v;
		}
	}
	
	public void startProgressbar() {
		if (mProgDlg == null) {
			// The dialog is indeterminate and can be cancelled. On cancel the field is set to
			// null, so a later startProgressbar call can show a new dialog.
			mProgDlg = ProgressDialog.show(this,
										   null,
										   getString(R.string.global_wait),
										   true,
										   true,
										   new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													mProgDlg = null;
												}
											});
		}
	}

	/**
	 * Dismisses the dialog only when one is showing, so calling this twice, from the callback and
	 * from onStop, is harmless.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
