/*
 * Shows one pick-one tournament room: it loads the room's details and seat holders, lets a member
 * pay to take a free seat, lets the room owner start the game, and then shows the versus bracket
 * and the latest chat comment. Every server action follows the same path. A private request method
 * builds a fresh WNHttpPost with one of the OnLoadCompleted fields as its listener and posts the
 * room id as pick1_id. The listener parses the JSON reply, then uses runOnUiThread to dismiss the
 * shared progress dialog and either show an error toast or update the views. mGameRoom is filled
 * by the game-info reply, and the seat clicks, balance check, start and bracket code all read it,
 * so that request must succeed before they run. Results that other screens depend on are passed on
 * as boolean flags in the app's SharedPreferences.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelia.dailycouple.WNHttpPost.OnLoadCompleted;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickOneGame extends Activity {
	/**
	 * The activity itself, kept so that anonymous listeners and dialogs can pass it as a Context
	 * where a bare this would refer to the inner class.
	 */
	private Activity mContext;
	private WNHttpPost mHttpPost;

	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	private Button mBtnLeave;

	/**
	 * Room header panel with the owner picture, title, fee, prize, start buttons and message.
	 * readyToStart hides it once the game has started.
	 */
	private LinearLayout mLayInfo;
	private TextView mTxtNoti;
	private ImageView mImgProfile;
	private TextView mTxtSubject;
	private TextView mTxtFee;
	private TextView mTxtPrize;
	private TextView mTxtTime;
	private LinearLayout mLayStart;
	private Button mBtnStart;
	private Button mBtnNStart;
	private TextView mTxtMessage;
	private ImageView mImgPhoto;

	/**
	 * Eight seat slots. Each numbered view below is also appended to a parallel list, so that seat
	 * N is found at index N-1 in every list.
	 */
	private LinearLayout mLayAttender;
	private ImageView mImgProfile1;
	private TextView mTxtNick1;
	private Button mBtnExit1;
	private ImageView mImgProfile2;
	private TextView mTxtNick2;
	private Button mBtnExit2;
	private ImageView mImgProfile3;
	private TextView mTxtNick3;
	private Button mBtnExit3;
	private ImageView mImgProfile4;
	private TextView mTxtNick4;
	private Button mBtnExit4;
	private ImageView mImgProfile5;
	private TextView mTxtNick5;
	private Button mBtnExit5;
	private ImageView mImgProfile6;
	private TextView mTxtNick6;
	private Button mBtnExit6;
	private ImageView mImgProfile7;
	private TextView mTxtNick7;
	private Button mBtnExit7;
	private ImageView mImgProfile8;
	private TextView mTxtNick8;
	private Button mBtnExit8;
	private TextView mTxtReserve1;
	private TextView mTxtReserve2;
	private TextView mTxtReserve3;
	private TextView mTxtReserve4;
	private TextView mTxtReserve5;
	private TextView mTxtReserve6;
	private TextView mTxtReserve7;
	private TextView mTxtReserve8;
	/**
	 * Overlays shown over both players of a match that is complete. updateShuffle toggles them in
	 * pairs, 2i and 2i+1.
	 */
	private ImageView mImgHidden1;
	private ImageView mImgHidden2;
	private ImageView mImgHidden3;
	private ImageView mImgHidden4;
	private ImageView mImgHidden5;
	private ImageView mImgHidden6;
	private ImageView mImgHidden7;
	private ImageView mImgHidden8;
	/**
	 * One VS marker per pair of seats. Marker i belongs to seats 2i and 2i+1, and updateShuffle
	 * shows it only while that match is still open.
	 */
	private ImageView mImgVS1;
	private ImageView mImgVS2;
	private ImageView mImgVS3;
	private ImageView mImgVS4;

	/**
	 * Comment strip holding the latest message and a send box. It is made visible only by
	 * readyToStart.
	 */
	private LinearLayout mLayComment;
	private EditText mEdtComment;
	private Button mBtnSend;
	private ImageView mImgCProfile;
	private TextView mTxtComment;

	/**
	 * Member id, taken from the part of the stored access key before the comma. It is parsed with
	 * Integer.parseInt whenever it is compared with a member id from the server.
	 */
	private String mID;
	private String mAccessKey;
	private String mErrMsg;
	private boolean mRet = false;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * The single progress dialog shared by all requests. It is null when nothing is shown, which
	 * lets startProgressbar avoid stacking a second one.
	 */
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	
	/**
	 * Room id sent as pick1_id on every request. It is "0" when the launching intent has no "pid"
	 * extra.
	 */
	private String mPID;
	/**
	 * Current room state, replaced by each successful game-info reply. It stays null until the
	 * first one arrives, and the click handlers dereference it.
	 */
	private GameRoom mGameRoom;
	private int mCurrentPage = 0;
	private ArrayList<PickOne.Article> mArticle;
	private ArrayList<PickOne.ArticleJoined> mArticleJoined;
	private ArrayList<PickOne.ArticleRanking> mArticleRanking;
	private PickOne.ArticleAdapter mAdapter;
	private PickOne.ArticleAdapterJoined mAdapterJoined;
	private PickOne.ArticleAdapterRanking mAdapterRanking;
	private boolean mIsEnd = true;
	private boolean mIsJoinedEnd = true;
	private boolean mIsRankingEnd = true;
	/**
	 * Shared preferences used for the update flags written here and read by this screen and
	 * others.
	 */
	private SharedPreferences mPref = null;
	
	/**
	 * Parallel per-seat view lists, each indexed 0 to 7. They are filled in seat order in
	 * onCreate.
	 */
	private ArrayList<ImageView> mPlayerImgList = new ArrayList<ImageView>();
	private ArrayList<TextView> mPlayerNickList = new ArrayList<TextView>();
	private ArrayList<Button> mPlayerExitList = new ArrayList<Button>();
	private ArrayList<TextView> mPlayerRsvList = new ArrayList<TextView>();
	private ArrayList<ImageView> mPlayerHiddenList = new ArrayList<ImageView>();
	private ArrayList<ImageView> mPlayerVSList = new ArrayList<ImageView>();

	/**
	 * The owner gets a usable start button only when the attender list has exactly this many
	 * entries.
	 */
	private final int MAX_PLAYER = 8;
	
	/**
	 * Most recent comment shown in the comment strip. Its MID is sent as start_id so the server
	 * can return messages after it.
	 */
	private Comment mLastCmt = null;
	/**
	 * One chat message. MID is the message id, UID is the author's member id, and RDate is the
	 * decoded registration date string.
	 */
	class Comment {
		int MID;
		String FName;
		String LName;
		String Nick;
		String Msg;
		String RDate;
		int UID;
		String Profile;
	}
	
	/**
	 * One seat holder as parsed from player_list. bLeave mirrors the server's "leaved" flag.
	 */
	class Attender {
		int MID;
		String FName;
		String LName;
		String Nick;
		String Profile;
		boolean bLeave;
	}
	
	/**
	 * One side of a match, with profile details parsed from the versus reply. Age is derived from
	 * the birthday through WNUtility.getAge.
	 */
	class Player {
		int MID;
		String FName;
		String LName;
		String Nick;
		String Profile;
		boolean bLoser;
		String Country;
		String City;
		int Age;
		int MPoint;
		String Wanna;
		boolean bLeave;
	}
	
	/**
	 * One match from the versus reply. TID is the round value that updateShuffle switches on (4, 2
	 * or anything else), and bComplete marks a decided match.
	 */
	class Tournament {
		int TID;
		int Entry;
		boolean bComplete;
		Player player1;
		Player player2;
	}
	
	/**
	 * Room state. Fee and Prize are display strings built from the reply, while FeeCoins is the
	 * numeric fee that the user's balance is compared with.
	 */
	class GameRoom {
		String Title;
		String Message;
		String Photo;
		String Profile;
		int MID;
		boolean isStart;
		boolean isEnd;
		boolean isCancel;
		ArrayList<Attender> AttenderList;
		ArrayList<Tournament> HistoryList;
		
		String Fee;
		int FeeCoins;
		String Prize;
		int nPlayer;
	}

	/**
	 * Request code for the coin purchase screen, matched again in onActivityResult.
	 */
	final int COIN_RECHARGE = 1;
	
	/**
	 * Binds all views, fills the seat lists and resets the update flags. If a login key exists, it
	 * starts loading the room. Without a key it opens Login and finishes, and no request is sent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_one_game);
		
		// The room id arrives as the "pid" extra. Redelivered intents use a different key, as
		// onNewIntent shows.
		Intent i = getIntent();
		if (i.hasExtra("pid")) {
			mPID = i.getStringExtra("pid");
		} else {
			mPID = "0";
		}
		
		mContext = this;
		mHttpPost = new WNHttpPost(this);
		// Both flags are cleared on entry and set to true by every successful start, leave, exit
		// or enter, so a false value means nothing changed while this room was open.
		mPref = getSharedPreferences("com.jalbelia.dailycouple", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean("pickone_list_update", false);
		editor.putBoolean("pickone_join_update", false);
		editor.commit();

		mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(View.GONE);
		mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView)findViewById(R.id.title);
		mTxtTitle.setText(R.string.menu_pick_one);
		mBtnMenu = (Button)findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(View.GONE);
		mBtnLeave = (Button)findViewById(R.id.btnConfirm);
		mBtnLeave.setBackgroundResource(R.drawable.common_title_ok);
		mBtnLeave.setText(R.string.pickone_game_leave);
		mBtnLeave.setVisibility(View.GONE);
		mBtnLeave.setOnClickListener(onButtonClick);
		
		mLayInfo = (LinearLayout)findViewById(R.id.info_layout);
		mTxtNoti = (TextView)findViewById(R.id.txtNoti);
		mImgProfile = (ImageView)findViewById(R.id.imgProfile);
		mTxtSubject = (TextView)findViewById(R.id.txtTitle);
		mTxtFee = (TextView)findViewById(R.id.txtFee);
		mTxtPrize = (TextView)findViewById(R.id.txtPrize);
		mTxtTime = (TextView)findViewById(R.id.txtTime);
		mLayStart = (LinearLayout)findViewById(R.id.start_layout);
		mBtnStart = (Button)findViewById(R.id.btnStart);
		mBtnStart.setOnClickListener(onButtonClick);
		mBtnNStart = (Button)findViewById(R.id.btnNStart);
		mTxtMessage = (TextView)findViewById(R.id.txtMessage);
		mImgPhoto = (ImageView)findViewById(R.id.imgPhoto);
		
		mLayAttender = (LinearLayout)findViewById(R.id.attender_layout);
		mImgProfile1 = (ImageView)findViewById(R.id.imgProfile1);
		mPlayerImgList.add(mImgProfile1);
		mTxtNick1 = (TextView)findViewById(R.id.txtNick1);
		mPlayerNickList.add(mTxtNick1);
		mBtnExit1 = (Button)findViewById(R.id.btnExit1);
		mPlayerExitList.add(mBtnExit1);
		
		mImgProfile2 = (ImageView)findViewById(R.id.imgProfile2);
		mPlayerImgList.add(mImgProfile2);
		mTxtNick2 = (TextView)findViewById(R.id.txtNick2);
		mPlayerNickList.add(mTxtNick2);
		mBtnExit2 = (Button)findViewById(R.id.btnExit2);
		mPlayerExitList.add(mBtnExit2);
		
		mImgProfile3 = (ImageView)findViewById(R.id.imgProfile3);
		mPlayerImgList.add(mImgProfile3);
		mTxtNick3 = (TextView)findViewById(R.id.txtNick3);
		mPlayerNickList.add(mTxtNick3);
		mBtnExit3 = (Button)findViewById(R.id.btnExit3);
		mPlayerExitList.add(mBtnExit3);
		
		mImgProfile4 = (ImageView)findViewById(R.id.imgProfile4);
		mPlayerImgList.add(mImgProfile4);
		mTxtNick4 = (TextView)findViewById(R.id.txtNick4);
		mPlayerNickList.add(mTxtNick4);
		mBtnExit4 = (Button)findViewById(R.id.btnExit4);
		mPlayerExitList.add(mBtnExit4);
		
		mImgProfile5 = (ImageView)findViewById(R.id.imgProfile5);
		mPlayerImgList.add(mImgProfile5);
		mTxtNick5 = (TextView)findViewById(R.id.txtNick5);
		mPlayerNickList.add(mTxtNick5);
		mBtnExit5 = (Button)findViewById(R.id.btnExit5);
		mPlayerExitList.add(mBtnExit5);
		
		mImgProfile6 = (ImageView)findViewById(R.id.imgProfile6);
		mPlayerImgList.add(mImgProfile6);
		mTxtNick6 = (TextView)findViewById(R.id.txtNick6);
		mPlayerNickList.add(mTxtNick6);
		mBtnExit6 = (Button)findViewById(R.id.btnExit6);
		mPlayerExitList.add(mBtnExit6);
		
		mImgProfile7 = (ImageView)findViewById(R.id.imgProfile7);
		mPlayerImgList.add(mImgProfile7);
		mTxtNick7 = (TextView)findViewById(R.id.txtNick7);
		mPlayerNickList.add(mTxtNick7);
		mBtnExit7 = (Button)findViewById(R.id.btnExit7);
		mPlayerExitList.add(mBtnExit7);
		
		mImgProfile8 = (ImageView)findViewById(R.id.imgProfile8);
		mPlayerImgList.add(mImgProfile8);
		mTxtNick8 = (TextView)findViewById(R.id.txtNick8);
		mPlayerNickList.add(mTxtNick8);
		mBtnExit8 = (Button)findViewById(R.id.btnExit8);
		mPlayerExitList.add(mBtnExit8);
		
		// Each reserve label carries its 1-based seat number as a String tag. A click passes the
		// tag to getBalance, which stores it in mRsvPos, and enterGame later sends it as the
		// position parameter.
		mTxtReserve1 = (TextView)findViewById(R.id.txtReserve1);
		mTxtReserve1.setTag("1");
		mTxtReserve1.setOnClickListener(onButtonClick);
		mPlayerRsvList.add(mTxtReserve1);
		mTxtReserve2 = (TextView)findViewById(R.id.txtReserve2);
		mTxtReserve2.setTag("2");
		mTxtReserve2.setOnClickListener(onButtonClick);
		mPlayerRsvList.add(mTxtReserve2);
		mTxtReserve3 = (TextView)findViewById(R.id.txtReserve3);
		mTxtReserve3.setTag("3");
		mTxtReserve3.setOnClickListener(onButtonClick);
		mPlayerRsvList.add(mTxtReserve3);
		mTxtReserve4 = (TextView)findViewById(R.id.txtReserve4);
		mTxtReserve4.setTag("4");
		mTxtReserve4.setOnClickListener(onButtonClick);
		mPlayerRsvList.add(mTxtReserve4);
		mTxtReserve5 = (TextView)findViewById(R.id.txtReserve5);
		mTxtReserve5.setTag("5");
		mTxtReserve5.setOnClickListener(onButtonClick);
		mPlayerRsvList.add(mTxtReserve5);
		mTxtReserve6 = (TextView)findViewById(R.id.txtReserve6);
		mTxtReserve6.setTag("6");
		mTxtReserve6.setOnClickListener(onButtonClick);
		mPlayerRsvList.add(mTxtReserve6);
		mTxtReserve7 = (TextView)findViewById(R.id.txtReserve7);
		mTxtReserve7.setTag("7");
		mTxtReserve7.setOnClickListener(onButtonClick);
		mPlayerRsvList.add(mTxtReserve7);
		mTxtReserve8 = (TextView)findViewById(R.id.txtReserve8);
		mTxtReserve8.setTag("8");
		mTxtReserve8.setOnClickListener(onButtonClick);
		
		mImgHidden1 = (ImageView)findViewById(R.id.imgHidden1);
		mPlayerHiddenList.add(mImgHidden1);
		mImgHidden2 = (ImageView)findViewById(R.id.imgHidden2);
		mPlayerHiddenList.add(mImgHidden2);
		mImgHidden3 = (ImageView)findViewById(R.id.imgHidden3);
		mPlayerHiddenList.add(mImgHidden3);
		mImgHidden4 = (ImageView)findViewById(R.id.imgHidden4);
		mPlayerHiddenList.add(mImgHidden4);
		mImgHidden5 = (ImageView)findViewById(R.id.imgHidden5);
		mPlayerHiddenList.add(mImgHidden5);
		mImgHidden6 = (ImageView)findViewById(R.id.imgHidden6);
		mPlayerHiddenList.add(mImgHidden6);
		mImgHidden7 = (ImageView)findViewById(R.id.imgHidden7);
		mPlayerHiddenList.add(mImgHidden7);
		mImgHidden8 = (ImageView)findViewById(R.id.imgHidden8);
		mPlayerHiddenList.add(mImgHidden8);

		// The eighth reserve label is appended after the hidden-overlay block. It is still the
		// eighth add to mPlayerRsvList, so it lands at index 7 like the other seat views.
		mPlayerRsvList.add(mTxtReserve8);
		
		mImgVS1 = (ImageView)findViewById(R.id.imgVS1);
		mPlayerVSList.add(mImgVS1);
		mImgVS2 = (ImageView)findViewById(R.id.imgVS2);
		mPlayerVSList.add(mImgVS2);
		mImgVS3 = (ImageView)findViewById(R.id.imgVS3);
		mPlayerVSList.add(mImgVS3);
		mImgVS4 = (ImageView)findViewById(R.id.imgVS4);
		mPlayerVSList.add(mImgVS4);
		
		mLayComment = (LinearLayout)findViewById(R.id.comment_layout);
		mEdtComment = (EditText)findViewById(R.id.edtComment);
		mBtnSend = (Button)findViewById(R.id.btnSend);
		mBtnSend.setOnClickListener(onButtonClick);
		mImgCProfile = (ImageView)findViewById(R.id.imgCProfile);
		mTxtComment = (TextView)findViewById(R.id.txtComment);

		// The stored key is expected to have the form "memberId,accessKey"; split(",") yields the
		// two parts used below. A null key means the user is not logged in.
		String sKey = WNUtility.getAccessKey(this);
		if (sKey == null) {
			WNUtility.PICKONE_CONTEXT = null;
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		} else {
			// A static reference to this activity is published while the user is logged in and
			// cleared on the login path.
			WNUtility.PICKONE_CONTEXT = this;
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			
			// The dialog opened here is dismissed by onGetGameInfoComplete, whether the reply
			// succeeds or fails.
			startProgressbar();
			
			getGameInfo();
		}
	}

	/**
	 * Handles a new intent redelivered to this existing activity. It switches to the room in
	 * "pickone_id", reloads its info and fetches the latest comment.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		WNUtility.log("onNewIntent");
		super.onNewIntent(intent);
		
		// new intent를 활용하기 위해서 필요함
		setIntent(intent);
		
		// Unlike onCreate, this path reads the "pickone_id" extra.
		String pid = intent.getStringExtra("pickone_id");
		
		if (!pid.equals(mPID)) {
		}
		
		// mPID must change before getGameInfo and receiveComment run, because both read it when
		// building their parameters.
		mPID = pid;
		getGameInfo();
		
		// When onResume runs next, it finds this flag set, clears it and requests the game info a
		// second time.
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean("b_pickone_update", true);
		editor.commit();
		
		receiveComment();
	}

	/**
	 * Dismisses any progress dialog so that none is left attached to an activity that is no longer
	 * visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		stopProgressbar();
	}
	
	/**
	 * Reloads the room only when some code has set b_pickone_update. The flag is cleared before
	 * the request so that one change triggers only one reload.
	 */
	@Override
	protected void onResume() {
		WNUtility.log("onResume");
		
		super.onResume();
		
		SharedPreferences.Editor editor = mPref.edit();
		boolean bUpdateGame = mPref.getBoolean("b_pickone_update", false);
		if (bUpdateGame) {
			editor.putBoolean("b_pickone_update", false);
			editor.commit();
			
			getGameInfo();
		}
	}

	/**
	 * Handles the return from CoinPurchase. On RESULT_OK it parses the "balance" extra and stores
	 * it in mGameRoom.FeeCoins. parseInt throws if the extra is missing or not a number.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case COIN_RECHARGE:
				String balance = data.getStringExtra("balance");
				mGameRoom.FeeCoins = Integer.parseInt(balance);
				break;
			}
		}
	}

	/**
	 * Shows a cancelable progress dialog only if none is showing. Cancelling it interrupts mThread
	 * if that thread is alive, and requests already sent still deliver their replies.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true,
					true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mThread != null && mThread.isAlive())
								mThread.interrupt();
						}
					});
		}
	}

	/**
	 * Safe to call when no dialog is showing. It resets the field so that the next
	 * startProgressbar creates a new dialog.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	/**
	 * Single click handler for the header, seat, start and send controls, dispatched by view id.
	 */
	private OnClickListener onButtonClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.txtReserve1:
				case R.id.txtReserve2:
				case R.id.txtReserve3:
				case R.id.txtReserve4:
				case R.id.txtReserve5:
				case R.id.txtReserve6:
				case R.id.txtReserve7:
				case R.id.txtReserve8:
					// The room owner cannot reserve a seat, so the click does nothing. For anyone
					// else, the seat number from the tag starts the balance check.
					if (mGameRoom.MID != Integer.parseInt(mID)) {
						startProgressbar();
						getBalance((String)v.getTag());
					}
					break;
				case R.id.btnStart:
					startProgressbar();
					startGame();
					break;
				case R.id.btnConfirm:
					showLeaveAlert(getString(R.string.pickone_game_exit_alert), false);
					break;
				// Whitespace-only input is ignored. Otherwise the trimmed text is sent.
				case R.id.btnSend:
					String msg = mEdtComment.getText().toString();
					if (msg.trim().length() > 0) {
						startProgressbar();
						sendComment(msg.trim());
					}
					break;

			}
		}
	};

	/**
	 * Reply to the owner's start request. A code of 0 means success; any other code carries a
	 * URL-encoded "msg" that is shown as the error. A JSONException leaves ret false and err null,
	 * so the generic error toast is shown instead.
	 */
	OnLoadCompleted onStartGameComplete = new OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			boolean ret = false;
			String err = null;

			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						ret = true;
					} else {
						err = URLDecoder.decode(json.getString("msg"));
						ret = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				ret = false;
				err = result;
			}

			final boolean bRet = ret;
			final String sErr = err;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();

					if (bRet == false) {
						if (sErr == null)
							Toast.makeText(getApplicationContext(),
									getString(R.string.global_occur_error), Toast.LENGTH_SHORT)
									.show();
						else
							Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT)
									.show();
					} else {
						// On success the room is marked as started, other screens are flagged to
						// refresh, and the layout switches to the in-game view. Then the bracket
						// is requested.
						mGameRoom.isStart = true;
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("pickone_list_update", true);
						editor.putBoolean("pickone_join_update", true);
						editor.commit();

						readyToStart();

						mTxtNoti.setText(R.string.pickone_game_shuffling);

						// The dialog was dismissed at the top of this Runnable, so it is reopened
						// here for the shuffle request.
						startProgressbar();
						shufflePlayer();
					}
				}
			});
		}
	};
	
	/**
	 * Reply to leaveGame. On success it flags the list screens for a refresh and closes this
	 * screen. A failure keeps the screen open with an error toast.
	 */
	OnLoadCompleted onLeaveGameComplete = new OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			boolean ret = false;
			String err = null;

			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						ret = true;
					} else {
						err = URLDecoder.decode(json.getString("msg"));
						ret = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				ret = false;
				err = result;
			}

			final boolean bRet = ret;
			final String sErr = err;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();

					if (bRet == false) {
						if (sErr == null)
							Toast.makeText(getApplicationContext(),
									getString(R.string.global_occur_error), Toast.LENGTH_SHORT)
									.show();
						else
							Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT)
									.show();
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.global_complete), Toast.LENGTH_SHORT).show();

						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("pickone_list_update", true);
						editor.putBoolean("pickone_join_update", true);
						editor.commit();

						finish();
					}
				}
			});
		}
	};
	
	/**
	 * Reply to exitGame, sent when an attender gives up a seat. On success the "balance" value
	 * from the reply is formatted into the confirmation text; for example, a balance of 30 fills
	 * the string's placeholder with "30". The flags are then set and the screen finishes.
	 */
	OnLoadCompleted onExitGameComplete = new OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			boolean ret = false;
			String err = null;
			int backward = 0;

			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						backward = json.getInt("balance");

						ret = true;
					} else {
						err = URLDecoder.decode(json.getString("msg"));
						ret = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				ret = false;
				err = result;
			}

			final boolean bRet = ret;
			final String sErr = err;
			final int nBackward = backward;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();

					if (bRet == false) {
						if (sErr == null)
							Toast.makeText(getApplicationContext(),
									getString(R.string.global_occur_error), Toast.LENGTH_SHORT)
									.show();
						else
							Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT)
									.show();
					} else {
						
						Toast.makeText(getApplicationContext(), getString(R.string.global_complete), Toast.LENGTH_SHORT).show();
						
						String msg = String.format(getString(R.string.pickone_game_exit_success), nBackward + "");
						WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));

						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("pickone_list_update", true);
						editor.putBoolean("pickone_join_update", true);
						editor.commit();

						finish();
					}
				}
			});
		}
	};
	
	/**
	 * Reply to enterGame. Success requires code 0 and an integer "balance" key, because getInt
	 * throws when the key is absent.
	 */
	OnLoadCompleted onEnterGameComplete = new OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			boolean ret = false;
			String err = null;

			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						json.getInt("balance");

						ret = true;
					} else {
						err = URLDecoder.decode(json.getString("msg"));
						ret = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				ret = false;
				err = result;
			}

			final boolean bRet = ret;
			final String sErr = err;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();

					if (bRet == false) {
						if (sErr == null)
							Toast.makeText(getApplicationContext(),
									getString(R.string.global_occur_error), Toast.LENGTH_SHORT)
									.show();
						else
							Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT)
									.show();
					} else {
						// The seat grid is refreshed from the server rather than updated locally,
						// so the new seat shows exactly as the server recorded it.
						startProgressbar();
						getAttender();
						
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("pickone_list_update", true);
						editor.putBoolean("pickone_join_update", true);
						editor.commit();
					}
				}
			});
		}
	};
	
	/**
	 * Reply to getGameInfo. It builds a new GameRoom from the JSON, then on the UI thread
	 * configures the start buttons, fills the header and, for a room that has not started, fills
	 * the seats.
	 */
	OnLoadCompleted onGetGameInfoComplete = new OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			boolean ret = false;
			String err = null;

			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if ( nCode == 0 ) {
						mGameRoom = new GameRoom();
						
						String msg = json.getString("message");
						// The server sends the literal text "null" or an empty string for missing
						// values. Both become "", and any other value is URL-decoded. The same
						// rule is used for every string field in this file.
						if ( msg.equals("null") == true || msg.length() < 1 )
							msg = "";
						else
							msg = URLDecoder.decode(msg);
						
						// Pictures are decoded and then resized through convertPicPath: 400 for
						// the room photo and 100 for profile pictures.
						String sImg = json.getString("image");
						if ( sImg.equals("null") == true || sImg.length() < 1 )
							sImg = "";
						else
							sImg = WNUtility.convertPicPath(URLDecoder.decode(sImg), 400);
						
						JSONObject master = json.getJSONObject("master");
						int mid = master.getInt("mem_id");
						String sProfile = master.getString("image");
						if ( sProfile.equals("null") == true || sProfile.length() < 1 )
							sProfile = "";
						else
							sProfile = WNUtility.convertPicPath(URLDecoder.decode(sProfile), 100);
						
						String sFName = master.getString("first_name");
						if ( sFName.equals("null") == true || sFName.length() < 1 )
							sFName = "";
						else
							sFName = URLDecoder.decode(sFName);
						
						String sLName = master.getString("last_name");
						if ( sLName.equals("null") == true || sLName.length() < 1 )
							sLName = "";
						else
							sLName = URLDecoder.decode(sLName);

						String sNick = WNUtility.makeFullName(sFName, sLName);
						String sTitle = String.format(getString(R.string.pickone_list_title), sNick);
						String sFee;

						// Fee text is the label, ": ", the integer quantity and the decoded unit
						// name, with no space between the last two. For example, quantity 5 and
						// name "coin" give the label followed by ": 5coin".
						JSONObject Fee = json.getJSONObject("fee");
						sFee = getString(R.string.pickone_list_fee) + ": ";
						sFee += Fee.getInt("quantity");
						String fName = Fee.getString("name");
						sFee += URLDecoder.decode(fName);
						
						JSONObject prize = json.getJSONObject("prizes");
						
						String sPrize;
						// Prize text is the label, ": ", the winner amount and the coin word,
						// joined the same way as the fee.
						sPrize = getString(R.string.pickone_list_prize) + ": ";
						sPrize += prize.getInt("winner") + "";
						sPrize += getString(R.string.global_coin);

						JSONObject status = json.getJSONObject("status");

						mGameRoom.Message = msg;
						mGameRoom.Photo = sImg;
						mGameRoom.MID = mid;
						mGameRoom.Profile = sProfile;
						mGameRoom.Title = sTitle;
						mGameRoom.Fee = sFee;
						mGameRoom.FeeCoins = Fee.getInt("coins");
						mGameRoom.Prize = sPrize;
						mGameRoom.isStart = status.getBoolean("start");
						mGameRoom.isEnd = status.getBoolean("end");
						mGameRoom.isCancel = status.getBoolean("cancel");
						mGameRoom.AttenderList = new ArrayList<Attender>();
						mGameRoom.HistoryList = new ArrayList<Tournament>();
						
						// Seats follow the order of player_list. The first entry fills seat 1, and
						// so on.
						JSONArray arrPlayer = json.getJSONArray("player_list");
						for (int idx = 0 ; idx < arrPlayer.length() ; idx++) {
							int mid1 = arrPlayer.getJSONObject(idx).getInt("mem_id");
							
							sFName = arrPlayer.getJSONObject(idx).getString("first_name");
							if ( sFName.equals("null") == true || sFName.length() < 1 )
								sFName = "";
							else
								sFName = URLDecoder.decode(sFName);
							
							sLName = arrPlayer.getJSONObject(idx).getString("last_name");
							if ( sLName.equals("null") == true || sLName.length() < 1 )
								sLName = "";
							else
								sLName = URLDecoder.decode(sLName);
							
							String sNick1 = WNUtility.makeFullName(sFName, sLName);
							
							sProfile = arrPlayer.getJSONObject(idx).getString("image");
							if ( sProfile.equals("null") == true || sProfile.length() < 1 )
								sProfile = "";
							else
								sProfile = WNUtility.convertPicPath(URLDecoder.decode(sProfile), 100);
							
							Attender att = new Attender();
							
							att.MID = mid1;
							att.FName = sFName;
							att.LName = sLName;
							att.Nick = sNick1;
							att.Profile = sProfile;
							// The leaved flag is stored on each attender but is not used when the
							// seats are drawn.
							att.bLeave = arrPlayer.getJSONObject(idx).getBoolean("leaved");
							
							mGameRoom.AttenderList.add(att);
						}

						ret = true;
					} else {
						err = URLDecoder.decode(json.getString("msg"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				ret = false;
				err = result;
			}

			final boolean bRet = ret;
			final String sErr = err;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					
					if (bRet == false) {
						if (sErr == null)
							Toast.makeText(getApplicationContext(),
									getString(R.string.global_occur_error), Toast.LENGTH_SHORT)
									.show();
						else
							Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT)
									.show();
					} else {
						// The owner gets an active start button only for a room that is not
						// cancelled, ended or started and that has exactly eight attenders.
						// Otherwise the inactive button is shown. Non-owners see neither button,
						// but mBtnNStart is set to INVISIBLE, so it still takes up space in the
						// layout.
						if (mGameRoom.MID == Integer.parseInt(mID)) {
							if (mGameRoom.isCancel || mGameRoom.isEnd || mGameRoom.isStart || mGameRoom.AttenderList.size() != MAX_PLAYER) {
								mBtnStart.setVisibility(View.GONE);
								mBtnNStart.setVisibility(View.VISIBLE);
							} else {
								mBtnStart.setVisibility(View.VISIBLE);
								mBtnNStart.setVisibility(View.GONE);
							}
						} else {
							mBtnStart.setVisibility(View.GONE);
							mBtnNStart.setVisibility(View.INVISIBLE);
						}
						
						WNImageDownloader downloader = new WNImageDownloader();

						downloader.download(mGameRoom.Profile, mImgProfile);
						// Views for an empty photo or an empty message are hidden instead of being
						// left blank.
						if ( mGameRoom.Photo.length() > 0 )
							downloader.download(mGameRoom.Photo, mImgPhoto);
						else
							mImgPhoto.setVisibility(View.GONE);
						mTxtSubject.setText(mGameRoom.Title);
						mTxtFee.setText(mGameRoom.Fee);
						mTxtPrize.setText(mGameRoom.Prize);
						if ( mGameRoom.Message.length() > 0 )
							mTxtMessage.setText(mGameRoom.Message);
						else
							mTxtMessage.setVisibility(View.GONE);

						// Seats are drawn from this reply only while the room is waiting to start.
						// For each attender at index idx, the reserve label is hidden and the
						// picture and name fill slot idx.
						if (!mGameRoom.isCancel && !mGameRoom.isEnd && !mGameRoom.isStart) {
							int cnt = mGameRoom.AttenderList.size();
							for (int idx = 0 ; idx < cnt ; idx++) {
								mPlayerRsvList.get(idx).setVisibility(View.GONE);
								downloader.download(mGameRoom.AttenderList.get(idx).Profile, mPlayerImgList.get(idx));
								mPlayerNickList.get(idx).setText(mGameRoom.AttenderList.get(idx).Nick);
								
								final Button btnExit = mPlayerExitList.get(idx);
								final int i = idx;
								// Only the viewer's own seat gets an exit button, whose click
								// opens the exit confirmation. Other seats keep their exit buttons
								// hidden.
								if (mGameRoom.AttenderList.get(idx).MID == Integer.parseInt(mID)) {
									btnExit.setVisibility(View.VISIBLE);
									btnExit.setTag(Integer.valueOf(i));
									btnExit.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											Integer tag = (Integer)v.getTag();
											
											showExitAlert(getString(R.string.pickone_game_exit_alert), false);
										}
									});
								} else {
									btnExit.setVisibility(View.GONE);
								}
							}
						}
					}
				}
			});
		}
	};
	
	/**
	 * Reply to the balance request made for a seat click. It compares the returned balance with
	 * mGameRoom.FeeCoins. If the balance is lower, for example 7 against a fee of 10, the recharge
	 * dialog opens; otherwise the paid-entry dialog opens for seat mRsvPos.
	 */
	OnLoadCompleted onGetBalanceComplete = new OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			boolean ret = false;
			String err = null;
			int backward = 0;

			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						backward = json.getInt("balance");
						ret = true;
					} else {
						err = URLDecoder.decode(json.getString("msg"));
						ret = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				ret = false;
				err = result;
			}

			final boolean bRet = ret;
			final String sErr = err;
			final int nBackward = backward;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();

					if (bRet == false) {
						if (sErr == null)
							Toast.makeText(getApplicationContext(),
									getString(R.string.global_occur_error), Toast.LENGTH_SHORT)
									.show();
						else
							Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT)
									.show();
					} else {
						if (nBackward < mGameRoom.FeeCoins) {
							showConfirm(getString(R.string.gift_not_enough_coin), R.string.gift_recharge_coin_question, R.string.global_not_now, false);
						} else {
							// Builds text such as the fee string followed by " (10 " plus the coin
							// word and ")" for a FeeCoins of 10. It fills the entry prompt's
							// placeholder.
							String coins = " (" + mGameRoom.FeeCoins + " " + getString(R.string.global_coin) + ")";
							String msg = String.format(getString(R.string.pickone_game_enter), mGameRoom.Fee + coins);
							showEnterAlert(mRsvPos, msg, false);
						}
					}
				}
			});
		}
	};
	
	/**
	 * Last clicked seat number, 1-based. It is written by getBalance and read when the balance
	 * reply arrives, so a second click before that reply replaces the seat that will be offered.
	 */
	private int mRsvPos = 0;
	/**
	 * Requests the user's current coin balance. Besides the auth values it sends only an empty
	 * parameter map; the seat is remembered in mRsvPos instead of being sent. It always returns
	 * true.
	 */
	private boolean getBalance(String pos) {
		mRsvPos = Integer.parseInt(pos);
		
		WNHttpPost post = new WNHttpPost(mContext);
		HashMap<String, String> param = new HashMap<String, String>();
		
		post.setOnLoadCompleteListener(onGetBalanceComplete);
		param.clear();
		post.connect(mID, mAccessKey, "https://api.pickgame.example/user/coinbox/current", param);
		
		return true;
	}
	
	/**
	 * Reply to getAttender. It replaces the contents of AttenderList with the new player_list and
	 * redraws the seat grid through updateAttender.
	 */
	OnLoadCompleted onGetAttenderComplete = new OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			boolean ret = false;
			String err = null;

			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						// The list is cleared before parsing. If a JSONException occurs partway
						// through, it keeps only the entries added so far.
						mGameRoom.AttenderList.clear();

						JSONArray arrPlayer = json.getJSONArray("player_list");
						for (int idx = 0 ; idx < arrPlayer.length() ; idx++) {
							Attender att = new Attender();
							
							int mid = arrPlayer.getJSONObject(idx).getInt("mem_id");
							String sFName = arrPlayer.getJSONObject(idx).getString("first_name");
							
							if ( sFName.equals("null") == true || sFName.length() < 1 )
								sFName = "";
							else
								sFName = URLDecoder.decode(sFName);
							
							String sLName = arrPlayer.getJSONObject(idx).getString("last_name");
							if ( sLName.equals("null") == true || sLName.length() < 1 )
								sLName = "";
							else
								sLName = URLDecoder.decode(sLName);
							
							String sProfile = arrPlayer.getJSONObject(idx).getString("image");
							if ( sProfile.equals("null") == true || sProfile.length() < 1 )
								sProfile = "";
							else
								sProfile = WNUtility.convertPicPath(URLDecoder.decode(sProfile), 100);
								
							att.MID = mid;
							att.FName = sFName;
							att.LName = sLName;
							att.Nick = WNUtility.makeFullName(sFName, sLName);
							att.Profile = sProfile;
							att.bLeave = arrPlayer.getJSONObject(idx).getBoolean("leaved");

							mGameRoom.AttenderList.add(att);
						}

						ret = true;
					} else {
						err = URLDecoder.decode(json.getString("msg"));
						ret = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				ret = false;
				err = result;
			}

			final boolean bRet = ret;
			final String sErr = err;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();

					if (bRet == false) {
						if (sErr == null)
							Toast.makeText(getApplicationContext(),
									getString(R.string.global_occur_error), Toast.LENGTH_SHORT)
									.show();
						else
							Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT)
									.show();
					} else {
						updateAttender();
					}
				}
			});
		}
	};
	
	/**
	 * Reply to shufflePlayer. It rebuilds HistoryList from the "versus" array, where each element
	 * is one match with two fully described players, and then draws the bracket through
	 * updateShuffle.
	 */
	OnLoadCompleted onShufflePlayerComplete = new OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			boolean ret = false;
			String err = null;

			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						mGameRoom.HistoryList.clear();
						
						JSONArray arrTM = json.getJSONArray("versus");
						for (int idx = 0 ; idx < arrTM.length() ; idx++) {
							Tournament TM = new Tournament();
							int tid = arrTM.getJSONObject(idx).getInt("tornament");
							int entry = arrTM.getJSONObject(idx).getInt("entry");
							boolean bComplete = arrTM.getJSONObject(idx).getBoolean("is_complete");
							
							String sFName;
							String sLName;
							String sProfile;

							Player PL1 = new Player();
							JSONObject player1 = arrTM.getJSONObject(idx).getJSONObject("player1");
							int pid = player1.getInt("mem_id");
							
							sFName = player1.getString("first_name");
							if ( sFName.equals("null") == true || sFName.length() < 1 )
								sFName = "";
							else
								sFName = URLDecoder.decode(sFName);
							
							sLName = player1.getString("last_name");
							if ( sLName.equals("null") == true || sLName.length() < 1 )
								sLName = "";
							else
								sLName = URLDecoder.decode(sLName);
							
							sProfile = player1.getString("image");
							if ( sProfile.equals("null") == true || sProfile.length() < 1 )
								sProfile = "";
							else
								sProfile = WNUtility.convertPicPath(URLDecoder.decode(sProfile), 100);
							// Birthday, country, city and wanna_do are normalized by the same
							// "null"/empty rule as the names. An empty birthday is still passed to
							// getAge below.
							String birthday = player1.getString("birthday");
							if ( birthday.equals("null") == true || birthday.length() < 1 )
								birthday = "";
							else
								birthday = URLDecoder.decode(birthday);
							
							String country = player1.getString("country");
							if ( country.equals("null") == true || country.length() < 1 )
								country = "";
							else
								country = URLDecoder.decode(country);

							String city = player1.getString("city");
							if ( city.equals("null") == true || city.length() < 1 )
								city = "";
							else
								city = URLDecoder.decode(city);
							
							String wanna = player1.getString("wanna_do");
							if ( wanna.equals("null") == true || wanna.length() < 1 )
								wanna = "";
							else
								wanna = URLDecoder.decode(wanna);
	
							
							boolean bLeave = player1.getBoolean("leaved");
							
							PL1.MID = pid;
							PL1.Profile = sProfile;
							PL1.FName = sFName;
							PL1.LName = sLName;
							PL1.Nick = WNUtility.makeFullName(sFName, sLName);
							PL1.Country = country;
							PL1.City = city;
							// Age is the integer parse of the string that WNUtility.getAge returns
							// for the birthday.
							PL1.Age = Integer.parseInt(WNUtility.getAge(mContext, birthday));
							PL1.MPoint = player1.getInt("mpoint");
							PL1.Wanna = wanna;
							PL1.bLeave = bLeave;
							
							Player PL2 = new Player();
							JSONObject player2 = arrTM.getJSONObject(idx).getJSONObject("player2");
							pid = player2.getInt("mem_id");
							
							sFName = player2.getString("first_name");
							if ( sFName.equals("null") == true || sFName.length() < 1 )
								sFName = "";
							else
								sFName = URLDecoder.decode(sFName);
							
							sLName = player2.getString("last_name");
							if ( sLName.equals("null") == true || sLName.length() < 1 )
								sLName = "";
							else
								sLName = URLDecoder.decode(sLName);
							
							sProfile = player2.getString("image");
							if ( sProfile.equals("null") == true || sProfile.length() < 1 )
								sProfile = "";
							else
								sProfile = WNUtility.convertPicPath(URLDecoder.decode(sProfile), 100);
							birthday = player2.getString("birthday");
							if ( birthday.equals("null") == true || birthday.length() < 1 )
								birthday = "";
							else
								birthday = URLDecoder.decode(birthday);
							
							country = player2.getString("country");
							if ( country.equals("null") == true || country.length() < 1 )
								country = "";
							else
								country = URLDecoder.decode(country);
							
							city = player2.getString("city");
							if ( city.equals("null") == true || city.length() < 1 )
								city = "";
							else
								city = URLDecoder.decode(city);

							wanna = player2.getString("wanna_do");
							if ( wanna.equals("null") == true || wanna.length() < 1 )
								wanna = "";
							else
								wanna = URLDecoder.decode(wanna);
							
							bLeave = player2.getBoolean("leaved");
							PL2.MID = pid;
							PL2.Profile = sProfile;
							PL2.FName = sFName;
							PL2.LName = sLName;
							PL2.Nick = WNUtility.makeFullName(sFName, sLName);
							PL2.Country = country;
							PL2.City = city;
							PL2.Age = Integer.parseInt(WNUtility.getAge(mContext, birthday));
							PL2.MPoint = player2.getInt("mpoint");
							PL2.Wanna = wanna;
							PL2.bLeave = bLeave;
							
							TM.TID = tid;
							TM.Entry = entry;
							TM.bComplete = bComplete;
							TM.player1 = PL1;
							TM.player2 = PL2;

							mGameRoom.HistoryList.add(TM);
						}
						
						ret = true;
					} else {
						err = URLDecoder.decode(json.getString("msg"));
						ret = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				ret = false;
				err = result;
			}

			final boolean bRet = ret;
			final String sErr = err;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();

					if (bRet == false) {
						if (sErr == null)
							Toast.makeText(getApplicationContext(),
									getString(R.string.global_occur_error), Toast.LENGTH_SHORT)
									.show();
						else
							Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT)
									.show();
					} else {
						mTxtNoti.setText(R.string.pickone_game_shuffling_complete);
						
						updateShuffle();
					}
				}
			});
		}
	};
	
	/**
	 * Reply to sendComment. On success it fetches messages again so that the strip shows the
	 * newest one.
	 */
	OnLoadCompleted onSendCommentComplete = new OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			boolean ret = false;
			String err = null;

			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						
						ret = true;
					} else {
						err = URLDecoder.decode(json.getString("msg"));
						ret = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				ret = false;
				err = result;
			}

			final boolean bRet = ret;
			final String sErr = err;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();

					if (bRet == false) {
						if (sErr == null)
							Toast.makeText(getApplicationContext(),
									getString(R.string.global_occur_error), Toast.LENGTH_SHORT)
									.show();
						else
							Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT)
									.show();
					} else {
						receiveComment();
						
						Toast.makeText(getApplicationContext(), getString(R.string.global_complete), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	/**
	 * Reply to receiveComment. Only the last element of msg_list is kept, copied into mLastCmt,
	 * which is created on the first non-empty reply and then reused. An empty list leaves the
	 * previous comment in place.
	 */
	OnLoadCompleted onReceiveCommentComplete = new OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			boolean ret = false;
			String err = null;

			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if ( nCode == 0 ) {
						JSONArray arrMsg = json.getJSONArray("msg_list");
						int cnt = arrMsg.length();
						if (cnt > 0) {
							if (mLastCmt == null) {
								mLastCmt = new Comment();
							}
							
							JSONObject Msg = arrMsg.getJSONObject(cnt - 1);
							
							String msg = Msg.getString("msg");
							if ( msg.equals("null") == true || msg.length() < 1 )
								msg = "";
							else
								msg = URLDecoder.decode(msg);
								
							String date = Msg.getString("reg_date");
							if ( date.equals("null") == true || date.length() < 1 )
								date = "";
							else
								date = URLDecoder.decode(date);
							
							JSONObject user = Msg.getJSONObject("user");

							
							String sProfile = user.getString("image");
							if ( sProfile.equals("null") == true || sProfile.length() < 1 )
								sProfile = "";
							else
								sProfile = WNUtility.convertPicPath(URLDecoder.decode(sProfile), 100);
							
							String sFName = user.getString("first_name");
							if ( sFName.equals("null") == true || sFName.length() < 1 )
								sFName = "";
							else
								sFName = URLDecoder.decode(sFName);
							
							String sLName = user.getString("last_name");
							if ( sLName.equals("null") == true || sLName.length() < 1 )
								sLName = "";
							else
								sLName = URLDecoder.decode(sLName);

							// msg_id becomes the start_id of the next receiveComment request.
							mLastCmt.MID = Msg.getInt("msg_id");
							mLastCmt.FName = sFName;
							mLastCmt.LName = sLName;
							mLastCmt.Nick = WNUtility.makeFullName(sFName, sLName);
							mLastCmt.Msg = msg;
							mLastCmt.Profile = sProfile;
							mLastCmt.UID = user.getInt("mem_id");
							mLastCmt.RDate = date;
						}
						
						ret = true;
					} else {
						err = URLDecoder.decode(json.getString("msg"));
						ret = false;
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				ret = false;
				err = result;
			}

			final boolean bRet = ret;
			final String sErr = err;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					
					if (bRet == false) {
						if (sErr == null)
							Toast.makeText(getApplicationContext(),
									getString(R.string.global_occur_error), Toast.LENGTH_SHORT)
									.show();
						else
							Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT)
									.show();
					} else if (mLastCmt != null) {
						WNImageDownloader downloader = new WNImageDownloader();
						
						downloader.download(mLastCmt.Profile, mImgCProfile);
						mTxtComment.setText(mLastCmt.Msg);
					}
				}
			});
		}
	};
	
	/**
	 * Asks the server to start the room. The result is handled in onStartGameComplete. It always
	 * returns true; the real outcome arrives only through the listener.
	 */
	private boolean startGame() {
		WNHttpPost post = new WNHttpPost(mContext);
		HashMap<String, String> param = new HashMap<String, String>();
		
		post.setOnLoadCompleteListener(onStartGameComplete);
		param.clear();
		param.put("pick1_id", mPID);
		post.connect(mID, mAccessKey, "https://api.pickgame.example/pickone/start", param);
		
		return true;
	}
	
	/**
	 * Sends the room-cancel request used by the leave confirmation. onLeaveGameComplete closes the
	 * screen on success.
	 */
	private boolean leaveGame() {
		WNHttpPost post = new WNHttpPost(mContext);
		HashMap<String, String> param = new HashMap<String, String>();
		
		post.setOnLoadCompleteListener(onLeaveGameComplete);
		param.clear();
		param.put("pick1_id", mPID);
		post.connect(mID, mAccessKey, "https://api.pickgame.example/pickone/cancel", param);
		
		return true;
	}
	
	/**
	 * Sends the request that gives up the viewer's seat. It is used by the exit buttons on the
	 * viewer's own seat, and the refunded balance comes back in onExitGameComplete.
	 */
	private boolean exitGame() {
		WNHttpPost post = new WNHttpPost(mContext);
		HashMap<String, String> param = new HashMap<String, String>();
		
		post.setOnLoadCompleteListener(onExitGameComplete);
		param.clear();
		param.put("pick1_id", mPID);
		post.connect(mID, mAccessKey, "https://api.pickgame.example/pickone/game/cancel", param);
		
		return true;
	}
	
	/**
	 * Takes the seat whose 1-based number is pos, sent as text in the position parameter. For
	 * example, pos 3 is sent as "3".
	 */
	private boolean enterGame(int pos) {
		WNHttpPost post = new WNHttpPost(mContext);
		HashMap<String, String> param = new HashMap<String, String>();
		
		post.setOnLoadCompleteListener(onEnterGameComplete);
		param.clear();
		param.put("pick1_id", mPID);
		param.put("position", pos + "");
		post.connect(mID, mAccessKey, "https://api.pickgame.example/pickone/game/enter", param);
		
		return true;
	}
	
	/**
	 * Requests the full room state. Each call replaces mGameRoom when its reply succeeds.
	 */
	private boolean getGameInfo() {
		WNHttpPost post = new WNHttpPost(mContext);
		HashMap<String, String> param = new HashMap<String, String>();
		
		post.setOnLoadCompleteListener(onGetGameInfoComplete);
		param.clear();
		param.put("pick1_id", mPID);
		post.connect(mID, mAccessKey, "https://api.pickgame.example/pickone/game", param);
		
		return true;
	}
	
	/**
	 * Requests only the player list and does not replace the rest of mGameRoom.
	 */
	private void getAttender() {
		WNHttpPost post = new WNHttpPost(mContext);
		HashMap<String, String> param = new HashMap<String, String>();
		
		post.setOnLoadCompleteListener(onGetAttenderComplete);
		param.clear();
		param.put("pick1_id", mPID);
		post.connect(mID, mAccessKey, "https://api.pickgame.example/pickone/players", param);
	}

	/**
	 * Requests the versus pairings. It is called after a successful start.
	 */
	private void shufflePlayer() {
		WNHttpPost post = new WNHttpPost(mContext);
		HashMap<String, String> param = new HashMap<String, String>();
		
		post.setOnLoadCompleteListener(onShufflePlayerComplete);
		param.clear();
		param.put("pick1_id", mPID);
		post.connect(mID, mAccessKey, "https://api.pickgame.example/pickone/versus", param);
	}
	
	/**
	 * Repeats the blank check from the click handler. It returns false without sending anything
	 * when msg trims to empty, so a caller that skips startProgressbar never leaves a dialog
	 * waiting for a reply.
	 */
	private boolean sendComment(String msg) {
		boolean sent = true;

		if (msg.trim().length() < 1) {
			sent = false;
		} else {
			WNHttpPost post = new WNHttpPost(mContext);
			HashMap<String, String> param = new HashMap<String, String>();
			
			post.setOnLoadCompleteListener(onSendCommentComplete);
			param.clear();
			param.put("pick1_id", mPID);
			param.put("msg", msg);
			post.connect(mID, mAccessKey, "https://api.pickgame.example/pickone/message/send", param);
		}

		return sent;
	}
	
	/**
	 * The first call sends no start_id. After a comment has been received, its id is sent; for
	 * example, mLastCmt.MID 57 is sent as start_id "57".
	 */
	private boolean receiveComment() {
		WNHttpPost post = new WNHttpPost(mContext);
		HashMap<String, String> param = new HashMap<String, String>();
		
		post.setOnLoadCompleteListener(onReceiveCommentComplete);
		param.clear();
		param.put("pick1_id", mPID);
		if(mLastCmt != null) 
			param.put("start_id", mLastCmt.MID + "");
		post.connect(mID, mAccessKey, "https://api.pickgame.example/pickone/message", param);

		return true;
	}
	
	/**
	 * Draws the bracket from HistoryList in one of three layouts, chosen by the round value of the
	 * match picked in the loop below.
	 */
	private void updateShuffle() {
		int cnt = 0;
		int curTM = 4;
		Tournament tm;
		
		cnt = mGameRoom.HistoryList.size();
		WNImageDownloader downloader = new WNImageDownloader();

		// the round is taken from the last unfinished match (4: quarter, 2: semi, otherwise final)
		for (int idx = 0 ; idx < cnt ; idx++) {
			tm = mGameRoom.HistoryList.get(idx);
			if (!tm.bComplete) {
				curTM = tm.TID;
			}
		}
		
		switch (curTM) {
		// Draws the first four matches across all eight seats. Match idx uses seats 2idx and
		// 2idx+1 and VS marker idx; for example, idx 2 fills seats 4 and 5 and marker 2. A
		// complete match hides its marker and covers both seats.
		case 4:
			for (int idx = 0 ; idx < curTM ; idx++) {
				tm = mGameRoom.HistoryList.get(idx);
				downloader.download(tm.player1.Profile, mPlayerImgList.get(idx * 2));
				mPlayerNickList.get(idx * 2).setText(tm.player1.Nick);

				downloader.download(tm.player2.Profile, mPlayerImgList.get((idx * 2) + 1));
				mPlayerNickList.get((idx * 2) + 1).setText(tm.player2.Nick);
				
				if (tm.bComplete) {
					mPlayerVSList.get(idx).setVisibility(View.GONE);
					mPlayerHiddenList.get(idx * 2).setVisibility(View.VISIBLE);
					mPlayerHiddenList.get((idx * 2) + 1).setVisibility(View.VISIBLE);
				} else {
					mPlayerVSList.get(idx).setVisibility(View.VISIBLE);
					mPlayerHiddenList.get(idx * 2).setVisibility(View.GONE);
					mPlayerHiddenList.get((idx * 2) + 1).setVisibility(View.GONE);
				}
			}
			
			break;
		case 2:
			// Draws entries 4 and 5 in the top four seats, which requires at least six entries.
			// Seats 4 to 7 are then covered and their markers hidden.
			for (int idx = 0 ; idx < curTM ; idx++) {
				tm = mGameRoom.HistoryList.get(idx + 4);
				downloader.download(tm.player1.Profile, mPlayerImgList.get(idx * 2));
				mPlayerNickList.get(idx * 2).setText(tm.player1.Nick);

				downloader.download(tm.player2.Profile, mPlayerImgList.get((idx * 2) + 1));
				mPlayerNickList.get((idx * 2) + 1).setText(tm.player2.Nick);
				
				if (tm.bComplete) {
					mPlayerVSList.get(idx).setVisibility(View.GONE);
					mPlayerHiddenList.get(idx * 2).setVisibility(View.VISIBLE);
					mPlayerHiddenList.get((idx * 2) + 1).setVisibility(View.VISIBLE);
				} else {
					mPlayerVSList.get(idx).setVisibility(View.VISIBLE);
					mPlayerHiddenList.get(idx * 2).setVisibility(View.GONE);
					mPlayerHiddenList.get((idx * 2) + 1).setVisibility(View.GONE);
				}
			}
			
			for (int idx = 2 ; idx < 4 ; idx++) {
				mPlayerVSList.get(idx).setVisibility(View.GONE);
				mPlayerHiddenList.get(idx * 2).setVisibility(View.VISIBLE);
				mPlayerHiddenList.get((idx * 2) + 1).setVisibility(View.VISIBLE);
			}
			break;
		default:
			// Draws entry 6 in the first two seats, which requires at least seven entries. Seats 2
			// to 7 are covered and markers 1 to 3 hidden.
			tm = mGameRoom.HistoryList.get(6);
			
			downloader.download(tm.player1.Profile, mPlayerImgList.get(0));
			mPlayerNickList.get(0).setText(tm.player1.Nick);

			downloader.download(tm.player2.Profile, mPlayerImgList.get(1));
			mPlayerNickList.get(1).setText(tm.player2.Nick);
			
			if (tm.bComplete) {
				mPlayerVSList.get(0).setVisibility(View.GONE);
				mPlayerHiddenList.get(0).setVisibility(View.VISIBLE);
				mPlayerHiddenList.get(1).setVisibility(View.VISIBLE);
			} else {
				mPlayerVSList.get(0).setVisibility(View.VISIBLE);
				mPlayerHiddenList.get(0).setVisibility(View.GONE);
				mPlayerHiddenList.get(1).setVisibility(View.GONE);
			}
			
			for (int idx = 1 ; idx < 4 ; idx++) {
				mPlayerVSList.get(idx).setVisibility(View.GONE);
				mPlayerHiddenList.get(idx * 2).setVisibility(View.VISIBLE);
				mPlayerHiddenList.get((idx * 2) + 1).setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	
	/**
	 * Clears all eight slots through initAttender, then fills one slot per attender in list order
	 * and shows the exit button only on the viewer's own seat.
	 */
	private void updateAttender() {
		initAttender();
		
		WNImageDownloader downloader = new WNImageDownloader();

		int cnt = mGameRoom.AttenderList.size();
		for (int idx = 0 ; idx < cnt ; idx++) {
			downloader.download(mGameRoom.AttenderList.get(idx).Profile, mPlayerImgList.get(idx));
			mPlayerNickList.get(idx).setText(mGameRoom.AttenderList.get(idx).Nick);
			
			// Hiding the reserve label marks the seat as taken. Seats after the last attender keep
			// the label that initAttender made visible.
			mPlayerRsvList.get(idx).setVisibility(View.GONE);
			if (mGameRoom.AttenderList.get(idx).MID == Integer.parseInt(mID)) {
				mPlayerExitList.get(idx).setVisibility(View.VISIBLE);
				mPlayerExitList.get(idx).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showExitAlert(getString(R.string.pickone_game_exit_alert), false);
					}
				});
			}
		}
	}

	/**
	 * Resets every slot to the empty-seat state: default background, no name, no exit button and a
	 * visible reserve label. The loop bound is the size of mPlayerImgList, which onCreate fills to
	 * eight.
	 */
	private void initAttender() {
		int cnt = mPlayerImgList.size();
		for (int idx = 0 ; idx < cnt ; idx++) {
			mPlayerImgList.get(idx).setBackgroundResource(R.drawable.list_img_bg);
			mPlayerNickList.get(idx).setText("");
			mPlayerExitList.get(idx).setVisibility(View.GONE);
			mPlayerRsvList.get(idx).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Pre-start layout, the reverse of readyToStart: header and start area shown, notice and
	 * comments hidden.
	 */
	private void initGameInfo() {
		mLayInfo.setVisibility(View.VISIBLE);
		mTxtNoti.setVisibility(View.GONE);
		mLayStart.setVisibility(View.VISIBLE);
		mLayComment.setVisibility(View.GONE);
	}
	
	/**
	 * In-game layout: hides the header and start area and shows the notice line and comment strip.
	 */
	private void readyToStart() {
		mLayInfo.setVisibility(View.GONE);
		mTxtNoti.setVisibility(View.VISIBLE);
		mLayStart.setVisibility(View.GONE);
		mLayComment.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Confirmation for giving up a seat. Yes opens the progress dialog and calls exitGame. When
	 * exit is true, both buttons also finish the screen; every caller here passes false.
	 */
	private void showExitAlert(String message, boolean exit) {
		final boolean bExit = exit;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		dlg.setNeutralButton(getString(R.string.global_yes),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
	
					startProgressbar();
					exitGame();
					
					if (bExit)
						finish();
				}
			});
		dlg.setNegativeButton(getString(R.string.global_no),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					if (bExit)
						finish();
				}
			});
		dlg.show();
	}
	
	/**
	 * Same confirmation shape as showExitAlert, but Yes calls leaveGame. It is wired to the header
	 * confirm button.
	 */
	private void showLeaveAlert(String message, boolean exit) {
		final boolean bExit = exit;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		dlg.setNeutralButton(getString(R.string.global_yes),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
	
					startProgressbar();
					leaveGame();
					
					if (bExit)
						finish();
				}
			});
		dlg.setNegativeButton(getString(R.string.global_no),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (bExit)
						finish();
				}
			});
		dlg.show();
	}
	
	/**
	 * First of two dialogs before paying for a seat. Pay opens showAgreeAlert for the same seat,
	 * and Cancel only closes the dialog.
	 */
	private void showEnterAlert(int pos, String message, boolean exit) {
		final boolean bExit = exit;
		final int nPos = pos;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		dlg.setNeutralButton(getString(R.string.pickone_pay),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					showAgreeAlert(nPos, getString(R.string.pickone_pay_agree_alert), false);
					
					if (bExit)
						finish();
				}
			});
		dlg.setNegativeButton(getString(R.string.global_cancel),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (bExit)
						finish();
				}
			});
		dlg.show();
	}
	
	/**
	 * Second and last dialog before entering. It has only an agree button, which opens the
	 * progress dialog and sends enterGame for seat pos.
	 */
	private void showAgreeAlert(int pos, String message, boolean exit) {
		final boolean bExit = exit;
		final int nPos = pos;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		dlg.setNeutralButton(getString(R.string.pickone_pay_agree),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
	
					startProgressbar();
					enterGame(nPos);
					
					if (bExit)
						finish();
				}
			});
		dlg.show();
	}
	
	/**
	 * Offers a coin recharge when the balance is too low. nLeft and nRight are string resource ids
	 * for the two buttons. The left button opens CoinPurchase for a result tagged COIN_RECHARGE,
	 * which onActivityResult handles.
	 */
	private void showConfirm(String message, int nLeft, int nRight, boolean exit) {
		final boolean bExit = exit;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(message);
		dlg.setNeutralButton(nLeft,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(mContext, CoinPurchase.class);
					startActivityForResult(i, COIN_RECHARGE);
					
					dialog.dismiss();
					if (bExit)
						finish();
				}
			});
		dlg.setNegativeButton(nRight,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (bExit)
						finish();
				}
			});
		dlg.show();
	}
	
}
