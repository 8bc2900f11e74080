/*
 * Shows a grid of menu choices over a tappable background and returns the chosen position to the
 * activity that started it. onCreate reads the "mode" and "admin" extras, picks the matching label
 * array, and fills mArticle, which ArticleAdapter draws; icons appear only in profile mode. A tap
 * is checked against the length of that same array, then either sends a non-member to Login or
 * finishes with RESULT_OK and the position in the "menu" extra. startProgressbar and
 * stopProgressbar share mProgDlg, and onStop closes any open dialog.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SubMenu extends Activity {

	/**
	 * Values expected in the "mode" extra; any other value matches no branch in onCreate, so the
	 * grid stays empty and every tap returns early because cnt stays 0.
	 */
	static final int	MENU_PROFILE		= 1;
	static final int	MENU_HOTLINE_CHAT	= 2;
	static final int	MENU_SAFE_CHAT		= 3;

	private ArrayList<Article>	mArticle;
	private ArticleAdapter		mAdapter;
	// View field
	private LinearLayout		mLayBG;
	private GridView			mGrdMenu;

	private int					mMenuMode	= MENU_PROFILE;

	/**
	 * mListIcon and mListTitle are parallel arrays: onCreate loops to mListIcon.length and indexes
	 * mListTitle with the same index, so both must keep the same length (six).
	 */
	final int[]					mListIcon	=
															{
			R.drawable.sub_menu_match, R.drawable.sub_menu_wink
			, R.drawable.sub_menu_favorites, R.drawable.sub_menu_request
			, R.drawable.sub_menu_block, R.drawable.sub_menu_report
	};

	final int[]					mListTitle	=
															{
			R.string.submenu_my_love_match, R.string.profile_wink
			, R.string.submenu_add_my_favorite, R.string.submenu_hotline_request
			, R.string.submenu_block_this_user, R.string.submenu_report_this_user
	};

	/**
	 * Each admin list equals its plain list with chat_menu_change_title appended last, so a given
	 * position means the same item for admins and non-admins. The safe lists omit invite and
	 * participants, so the same position differs between modes: position 0 is invite in hotline
	 * chat but clear records in safe chat.
	 */
	final int[]					mListChatTitle			=
															{
			R.string.chat_menu_invite, R.string.chat_menu_participants
			, R.string.chat_menu_clear_records, R.string.chat_menu_refresh, R.string.chat_menu_background
			, R.string.chat_menu_block, R.string.chat_menu_report, R.string.chat_menu_delete_chat
	};

	final int[]					mListChatTitleAdmin	=
															{
			R.string.chat_menu_invite, R.string.chat_menu_participants
			, R.string.chat_menu_clear_records, R.string.chat_menu_refresh, R.string.chat_menu_background
			, R.string.chat_menu_block, R.string.chat_menu_report, R.string.chat_menu_delete_chat, R.string.chat_menu_change_title
	};

	final int[]					mListSafeTitle			=
															{
			R.string.chat_menu_clear_records, R.string.chat_menu_refresh, R.string.chat_menu_background
			, R.string.chat_menu_block, R.string.chat_menu_report, R.string.chat_menu_delete_chat
	};

	final int[]					mListSafeTitleAdmin	=
															{
			R.string.chat_menu_clear_records, R.string.chat_menu_refresh, R.string.chat_menu_background
			, R.string.chat_menu_block, R.string.chat_menu_report, R.string.chat_menu_delete_chat, R.string.chat_menu_change_title
	};

	// Class value
	private Activity			mContext;
	private SharedPreferences	mPref				= null;

	private String				mID;
	private String				mAccessKey;
	private boolean				mRet				= false;
	private boolean				mIsMember			= false;
	private WNHttpPost			mHttpPost;
	private String				mErrMsg;
	private ProgressDialog		mProgDlg			= null;
	private Thread				mThread				= null;

	private boolean				mIsChatAdmin		= false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_menu);

		mContext = this;
		mHttpPost = new WNHttpPost(this);

		Intent i = getIntent();
		// Without the extra, mMenuMode keeps its field default, MENU_PROFILE.
		if (i.hasExtra("mode") == true) {
			mMenuMode = i.getIntExtra("mode", MENU_PROFILE);
		}
		if (i.getBooleanExtra("admin", false) == true) {
			mIsChatAdmin = true;
		}

		mLayBG = (LinearLayout) findViewById(R.id.background_layout);
		mLayBG.setOnClickListener(onButtonClick);

		mPref = this.getSharedPreferences("com.jalbelia.dailycouple", 0);
		// The stored key is split on commas, with the id at index 0 and the access key at index 1;
		// a null key leaves mIsMember false, so item taps lead to Login instead of returning a
		// result.
		String sKey = WNUtility.getAccessKey(this);
		if (sKey != null) {
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			mIsMember = true;
		}

		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(this, R.layout.sub_menu_grid_cell, mArticle);
		mGrdMenu = (GridView) findViewById(R.id.grdMenu);
		mGrdMenu.setAdapter(mAdapter);
		mGrdMenu.setOnItemClickListener(OnItemClick);

		if (mMenuMode == MENU_PROFILE) {
			int cnt = mListIcon.length;
			for (int idx = 0; idx < cnt; idx++) {
				Article item = new Article(mListIcon[idx], mListTitle[idx]);
				mArticle.add(item);
			}
		} else if (mMenuMode == MENU_HOTLINE_CHAT) {
			int[] menu;
			if (mIsChatAdmin == true) {
				menu = mListChatTitleAdmin;
			} else {
				menu = mListChatTitle;
			}
			int cnt = menu.length;
			for (int idx = 0; idx < cnt; idx++) {
				// -1 marks a text-only entry; getView reads Icon only in profile mode, so this
				// value never reaches setImageResource.
				Article item = new Article(-1, menu[idx]);
				mArticle.add(item);
			}
		} else if (mMenuMode == MENU_SAFE_CHAT) {
			int[] menu;
			if (mIsChatAdmin == true) {
				menu = mListSafeTitleAdmin;
			} else {
				menu = mListSafeTitle;
			}
			int cnt = menu.length;
			for (int idx = 0; idx < cnt; idx++) {
				Article item = new Article(-1, menu[idx]);
				mArticle.add(item);
			}
		}
		// The adapter was attached to the grid before the list was filled, so the grid is told to
		// redraw with the new items.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses any wait dialog once the activity is no longer visible and clears mProgDlg so
		// a later startProgressbar builds a new one.
		this.stopProgressbar();
	}

	static class ViewHolder {

		ImageView	img;
		TextView	title;
	}

	class Article {

		int	Icon;
		int	Title;

		Article(int sIcon, int sTitle) {
			Icon = sIcon;
			Title = sTitle;
		}
	}

	/**
	 * getCount and getView read arSrc while getItem reads mArticle directly; they agree only
	 * because onCreate passes mArticle as the source list.
	 */
	class ArticleAdapter extends BaseAdapter {

		private final WNImageDownloader imageLoader = new WNImageDownloader();
		Context						mainContext;
		LayoutInflater				Inflater;
		ArrayList<Article>			arSrc;
		int							layout;

		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		public Object getItem(int position) {
			return mArticle.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled cells carry their ViewHolder in the tag, so findViewById runs only when a new
		 * cell is inflated.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int pos = position;
			ViewHolder holder;

			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.imgIcon);
				// Alpha 0, so the icon view's background is fully transparent.
				holder.img.setBackgroundColor(0x00000000);
				holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.img.setTag(pos);

			// Visibility is set in both branches because a recycled cell may arrive with the icon
			// either shown or hidden.
			if (mMenuMode == MENU_PROFILE) {
				int nIcon = arSrc.get(position).Icon;
				holder.img.setImageResource(nIcon);
				holder.img.setVisibility(View.VISIBLE);
			} else {
				holder.img.setVisibility(View.GONE);
			}

			// Title holds a string resource id, resolved to text each time a cell is bound.
			holder.title.setText(getString(arSrc.get(position).Title));
			return convertView;
		}
	}

	// Event Handler
	public View.OnClickListener	onButtonClick	= new View.OnClickListener() {

												public void onClick(View v) {
													// Only the background layout uses this listener, so
													// a tap outside the grid closes the menu; finishing
													// without setResult gives the caller
													// RESULT_CANCELED.
													switch (v.getId()) {
														case R.id.background_layout:
															finish();
															break;
														default:
													}
												}
											};

	private AdapterView.OnItemClickListener	OnItemClick	= new AdapterView.OnItemClickListener() {

												@Override
												public void onItemClick(AdapterView parent, View view, int position, long id) {
													// Works out the length of the array onCreate
													// displayed, using the same mode and admin choice;
													// for example, a non-admin hotline chat has 8
													// entries, so positions 0 to 7 pass the check below.
													int cnt = 0;
													switch (mMenuMode) {
														case MENU_PROFILE:
															cnt = mListTitle.length;
															break;
														case MENU_HOTLINE_CHAT: {
															int[] menu;
															if (mIsChatAdmin == true) {
																menu = mListChatTitleAdmin;
															} else {
																menu = mListChatTitle;
															}
															cnt = menu.length;
															break;
														}
														case MENU_SAFE_CHAT: {
															int[] menu;
															if (mIsChatAdmin == true) {
																menu = mListSafeTitleAdmin;
															} else {
																menu = mListSafeTitle;
															}
															cnt = menu.length;
															break;
														}
														default:
													}
													if (cnt == 0 || position >= cnt) {
														return;
													}

													if (mIsMember == false) {
														// A non-member is sent to Login and the menu closes
														// without setting a result.
														Intent login = new Intent(mContext, Login.class);
														startActivity(login);
														finish();
													} else {
														// The launching intent is reused as the result data,
														// so the caller gets back any extras it passed in,
														// such as "mode" and "admin", along with "menu".
														Intent i = getIntent();
														i.putExtra("menu", position);
														mContext.setResult(RESULT_OK, i);
														finish();
													}
												}
											};

	public void startProgressbar() {
		// Opens a single indeterminate, cancelable wait dialog; while mProgDlg is set, further
		// calls do nothing.
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Terminate Thread
					if (mThread != null && mThread.isAlive() == true) {
						mThread.interrupt();
					}

					mProgDlg = null;
				}
			});
		}
	}

	public void stopProgressbar() {
		// The null check turns a second call, such as the one from onStop after a manual stop,
		// into a no-op.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
