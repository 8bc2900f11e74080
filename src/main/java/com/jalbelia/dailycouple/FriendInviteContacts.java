/*
 * Lists the device's contacts that have a phone number, lets the user filter them by name, and
 * invites a chosen contact by SMS with a link fetched from a server. onCreate reads the stored
 * access key (or opens Login), then getContactsList runs on a background thread that queries the
 * contacts provider and posts each Article into mArticle on the UI thread. searchContacts does the
 * same with a name filter. Tapping a row calls getShortURL directly or after a number picker, and
 * its HTTP callback opens the messaging app. mRet, mErrMsg, mThread and mProgDlg are shared by the
 * loaders, the HTTP callback and the progress dialog, and each operation resets them when it
 * starts.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendInviteContacts extends Activity {
	private LinearLayout mLayLogo;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu;

	private final int MODE_LIST_ALL = 1;
	private final int MODE_SEARCH = 2;
	/**
	 * Set to MODE_LIST_ALL in onCreate and to MODE_SEARCH when a search starts.
	 */
	private int mCurrentMode = 0;

	private ListView mListArticle;

	private ArticleAdapter mAdapter;
	private ArrayList<Article> mArticle;

	private EditText mEdtSearch;
	private Button mBtnSearch;

	/**
	 * Latest loader thread. Cancelling the progress dialog interrupts it, and the loader loops
	 * check for that once per contact.
	 */
	private Thread mThread = null;
	private InputMethodManager mIme = null;
	private ProgressDialog mProgDlg = null;

	/**
	 * Both come from the comma-separated stored key and are sent with every HTTP request in
	 * getShortURL.
	 */
	private String mID;
	private String mAccessKey = null;
	
	private String mFID;
	private String mGID;
	private String mFGID;
	
	private WNHttpPost mHttpPost;
	/**
	 * Result flag and message shared by both loaders and the short-URL callback. Each resets them
	 * before starting, and its UI-thread tail shows a toast when mRet is still false.
	 */
	private boolean mRet = false;
	private String	mErrMsg = null;

	/**
	 * Appended to the SMS body. It is replaced only when the server returns a shorturl other than
	 * the text "null", so otherwise the previous value is sent.
	 */
	private String	mShortURL = "http://home.example";

	/**
	 * Reused for every request and cleared at the start of getShortURL.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_invite_contacts);
		mHttpPost = new WNHttpPost(this);

		mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
		mLayLogo.setVisibility(View.GONE);
		mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView)findViewById(R.id.title);
		mTxtTitle.setText(R.string.group_invite_contacts);
		mBtnMenu = (Button)findViewById(R.id.btnMenu);
		mBtnMenu.setVisibility(View.GONE);

		mListArticle = (ListView)findViewById(R.id.lstBoard);
		mListArticle.setOnItemClickListener(this.OnItemClick);
		mListArticle.setScrollingCacheEnabled(true);

		mEdtSearch = (EditText)findViewById(R.id.edtSearch);
		mBtnSearch = (Button)findViewById(R.id.btnSearch);
		mBtnSearch.setOnClickListener(this.OnButtonClick);

		mCurrentMode = MODE_LIST_ALL;
		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(this, R.layout.friend_invite_contacts_cell, mArticle);
		mListArticle.setAdapter(mAdapter);

		// The key is split on the comma as "id,accessKey", e.g. "42,abc" gives mID "42" and
		// mAccessKey "abc". With no key, the login screen opens and this activity finishes before
		// any load starts.
		String sKey = WNUtility.getAccessKey(this);
		if (sKey == null) {
			Intent login = new Intent(this, Login.class);
			startActivity(login);
			finish();
		}
		else {
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			// Needed by the loaders' completion step, which hides the soft keyboard.
			mIme = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

			startProgressbar();
			getContactsList();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// stopProgressbar only dismisses the dialog; dismissing does not fire its cancel listener,
		// so a running loader thread is not interrupted here.
		stopProgressbar();
	}

	/**
	 * One list row: photo id as text, display name, and first and second numbers. Tel2 stays null
	 * when the contact has only one number.
	 */
	class Article {
		String Img;
		String Name;
		String Tel1;
		String Tel2;

		Article(String sImg, String sName, String sTel1, String sTel2) {
			Img = sImg;
			Name = sName;
			Tel1 = sTel1;
			Tel2 = sTel2;
		}
	}

	private Button.OnClickListener OnButtonClick = new Button.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnSearch:
				String sKey = mEdtSearch.getText().toString();
				// An empty search box only shows a toast, and no query is run.
				if (sKey.length() < 1) {
					String sErr = getString(R.string.err_no_input);
					Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT).show();
				}
				else {
					startProgressbar();
					mCurrentMode = MODE_SEARCH;
					searchContacts();
				}
				break;
			default:
				break;
			}
		}
	};

	private ListView.OnItemClickListener OnItemClick = new ListView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			String sTel1 = mAdapter.getTel1(position);
			String sTel2 = mAdapter.getTel2(position);

			// A contact with only one number (Tel2 null) is invited straight away. With two
			// numbers, both are kept in mTel1/mTel2 so onTelMenuClick can map the picked index
			// back to a number.
			if (sTel1 == null || sTel2 == null) {
				startProgressbar();
				getShortURL(sTel1);
			}
			else {
				mTel1 = sTel1;
				mTel2 = sTel2;
				selectNumber(sTel1, sTel2);
			}
		}
	};

	/*
	 *   Get contacts from local device
	 */
	private void getContactsList() {
		// Reset here on the calling thread, so a stale result from an earlier operation cannot
		// leak into this load's completion step.
		mRet = false;
		mErrMsg = null;
		Thread thd = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 1. Get "_ID" from "Contacts" table
					Uri people = ContactsContract.Contacts.CONTENT_URI;
					// Column order matters: later reads use index 1 for PHOTO_ID, 2 for
					// DISPLAY_NAME and 3 for HAS_PHONE_NUMBER, so reordering this array breaks
					// them.
					String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.DISPLAY_NAME,
							ContactsContract.Contacts.HAS_PHONE_NUMBER };
					String[] selectionArgs = null;
					String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
					Cursor contacts = getContentResolver().query(people, projection, null, selectionArgs, sortOrder);
					contacts.moveToFirst();

					// 2. Get information from content uri
					runOnUiThread(new Runnable() {
						public void run() {
							// mArticle backs the adapter, so it is changed only on the UI thread.
							// This clear is queued before any add, so it runs first.
							mArticle.clear();
						}
					});
					if (contacts.moveToFirst()) {
						int nID = contacts.getColumnIndex(ContactsContract.Contacts._ID);
						do {
							// Set when the user cancels the progress dialog; it stops the scan
							// early and the list keeps the rows added so far.
							if (Thread.interrupted())
								break;

							// Get "ID"
							int id = (int) contacts.getInt(nID);
							// Check phone number
							String phoneChk = contacts.getString(3);
							// HAS_PHONE_NUMBER is read as text, and only "1" is accepted; contacts
							// without numbers get no row.
							if (phoneChk.equals("1")) {
								// Get the phone number
								Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
								// Only the first two phone rows for this contact are read, from
								// the "data1" column. Any third or later number is ignored.
								phones.moveToFirst();
								// Get primary number
								String sTel1 = phones.getString(phones.getColumnIndex("data1"));
								String sTel2 = null;
								// Second phone number if exist
								if (phones.moveToNext()) {
									sTel2 = phones.getString(phones.getColumnIndex("data1"));
								}
								phones.close();

								// Get photo id
								String sPic = contacts.getString(1);
								// Get name
								String sName = contacts.getString(2);

								// Declared final so the UI-thread Runnable can capture it.
								final Article item = new Article(sPic, sName, sTel1, sTel2);

								runOnUiThread(new Runnable() {
									public void run() {
										mArticle.add(item);
									}
								});
							}
						} while (contacts.moveToNext());

						contacts.close();
						// True whenever the cursor had at least one contact, even if none had a
						// number and the list ends up empty.
						mRet = true;
					} else {
						// An empty contacts table is reported with this message rather than the
						// generic error.
						mErrMsg = getString(R.string.err_no_contacts);
					}
				} catch (Exception e) {
					// Any exception in the scan becomes the toast text through toString.
					mErrMsg = e.toString();
				}
				// Runs after success, an empty table or an exception alike: it refreshes the list,
				// dismisses progress, hides the keyboard, and shows a toast with a generic
				// fallback when mRet is false.
				runOnUiThread(new Runnable() {
					public void run() {
						mAdapter.notifyDataSetChanged();
						stopProgressbar();
						mIme.hideSoftInputFromWindow(mEdtSearch.getWindowToken(), 0);
						if (!mRet) {
							if (mErrMsg == null)
								mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		mThread = thd;
		thd.setDaemon(true);
		thd.start();
	}

	/**
	 * Same scan as getContactsList, but keeps only contacts whose name contains the search text.
	 * The match is a case-sensitive substring, e.g. "Kim" matches "Kim Lee" but not "kim lee".
	 */
	private void searchContacts() {
		mRet = false;
		mErrMsg = null;
		Thread thd = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 1. Get "ID" from "Contacts" table
					Uri people = ContactsContract.Contacts.CONTENT_URI;
					String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_ID,
							ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER };
					String[] selectionArgs = null;
					String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
					Cursor contacts = getContentResolver().query(people, projection, null, selectionArgs, sortOrder);
					contacts.moveToFirst();

					// 2. Get search key
					final String sKey = mEdtSearch.getText().toString();

					// 3. Get information from content uri
					runOnUiThread(new Runnable() {
						public void run() {
							mArticle.clear();
						}
					});
					if (contacts.moveToFirst()) {
						int nID = contacts.getColumnIndex(ContactsContract.Contacts._ID);
						do {
							if (Thread.interrupted())
								break;

							// Get "ID"
							int id = (int) contacts.getInt(nID);
							// Check phone number
							String phoneChk = contacts.getString(3);
							// Get name
							String sName = contacts.getString(2);

							// The name is read before this test because the filter needs it; the
							// phone query runs only for contacts that pass.
							if (phoneChk.equals("1") && sName.contains(sKey)) {
								// Get the phone number
								Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
								phones.moveToFirst();
								// Get primary number
								String sTel1 = phones.getString(phones.getColumnIndex("data1"));
								String sTel2 = null;
								// Get second phone number if exist
								if (phones.moveToNext()) {
									sTel2 = phones.getString(phones.getColumnIndex("data1"));
								}
								phones.close();

								// Get photo id
								String sPic = contacts.getString(1);

								final Article item = new Article(sPic, sName, sTel1, sTel2);

								// 4. Add an item to array list
								runOnUiThread(new Runnable() {
									public void run() {
										mArticle.add(item);
									}
								});
							}
						} while (contacts.moveToNext());

						contacts.close();
						mRet = true;
					} else {
						mErrMsg = getString(R.string.err_no_contacts);
					}
				} catch (Exception e) {
					mErrMsg = e.toString();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						mAdapter.notifyDataSetChanged();
						stopProgressbar();
						mIme.hideSoftInputFromWindow(mEdtSearch.getWindowToken(), 0);
						if (!mRet) {
							if (mErrMsg == null)
								mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		mThread = thd;
		thd.setDaemon(true);
		thd.start();
	}

	private String mTel1;
	private String mTel2;

	/**
	 * Items are listed in the order Tel1, Tel2, so index 0 and 1 in onTelMenuClick line up with
	 * mTel1 and mTel2.
	 */
	private void selectNumber(String Tel1, String Tel2) {
		final String[] dialog_number = { Tel1, Tel2 };
		AlertDialog.Builder dialog = new AlertDialog.Builder(FriendInviteContacts.this).setTitle(
				getString(R.string.group_invite_select_tel));
		dialog.setItems(dialog_number, onTelMenuClick);
		dialog.show();
	}

	private DialogInterface.OnClickListener onTelMenuClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// The dialog index selects the stored number: 0 maps to mTel1 and 1 to mTel2.
			switch (which) {
			case 0:
				getShortURL(mTel1);
				break;

			case 1:
				getShortURL(mTel2);
				break;
			}
			dialog.dismiss();
		}
	};

	/**
	 * OK dismisses, shows progress, and finishes only when exit is true; Cancel dismisses and
	 * finishes only when exit is true.
	 */
	private void showConfirm(String str, final boolean exit) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
		dlg.setMessage(str);
		dlg.setNeutralButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				startProgressbar();
				if (exit)
					finish();
			}
		});
		dlg.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (exit)
					finish();
			}
		});
		dlg.show();
	}

	public void startProgressbar() {
		// The null check keeps a single dialog. Its cancel listener interrupts mThread and clears
		// mProgDlg, so the next call can show a new one.
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getResources().getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mThread != null && mThread.isAlive())
						mThread.interrupt();
					mProgDlg = null;
				}
			});
		}
	}

	public void stopProgressbar() {
		// Does nothing when no dialog is showing, so the loaders, the HTTP callback and onStop can
		// all call it.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	/**
	 * One OK button, which also finishes the activity when exit is true.
	 */
	private void showDialog(String str, final boolean exit) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getResources().getString(R.string.global_notify));
		dlg.setMessage(str);
		dlg.setNeutralButton(getResources().getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (exit)
					finish();
			}
		});
		dlg.show();
	}

	/**
	 * Holds the same list object as mArticle, so rows added on the UI thread show up after
	 * notifyDataSetChanged. getItem returns the name, and item ids are positions.
	 */
	class ArticleAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;

		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		public String getItem(int position) {
			return arSrc.get(position).Name;
		}

		public long getItemId(int position) {
			return position;
		}

		public String getName(int position) {
			return arSrc.get(position).Name;
		}

		public String getTel1(int position) {
			return arSrc.get(position).Tel1;
		}

		public String getTel2(int position) {
			return arSrc.get(position).Tel2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused; a view is inflated only when none is supplied.
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
			}
			ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
			String sImg = arSrc.get(position).Img;
			// Only a null photo id sets the default icon; a non-null id leaves the ImageView as it
			// is.
			if (sImg == null) {
				imgIcon.setImageResource(R.drawable.img_profile_indi);
			}
			// Name
			TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
			txtName.setText(arSrc.get(position).Name);
			// Tel 1
			TextView txtTel1 = (TextView) convertView.findViewById(R.id.txtTel1);
			String sTel1 = arSrc.get(position).Tel1;
			// A missing number is shown with the global_no_input text.
			if (sTel1 != null) {
				txtTel1.setText(sTel1);
			} else {
				txtTel1.setText(getString(R.string.global_no_input));
			}
			// Tel 2
			TextView txtTel2 = (TextView) convertView.findViewById(R.id.txtTel2);
			String sTel2 = arSrc.get(position).Tel2;
			if (sTel2 != null) {
				txtTel2.setText(sTel2);
			}
			else {
				txtTel2.setText(getString(R.string.global_no_input));
			}

			return convertView;
		}
	}

	WNHttpPost.OnLoadCompleted onGetShortURLComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			// Success needs both a completed request and "code" 0. A non-zero code takes the
			// decoded "msg" as the error, and a JSON failure leaves mRet false, which gives the
			// generic error toast.
			if (bSuccess) {		// Success Http request
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
						String sURL = json.getString("shorturl");
						if (!sURL.equals("null")) {
							mShortURL = URLDecoder.decode(sURL);
						}
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// On a failed request, the result text itself is shown as the error.
				mErrMsg = result;
			}

			// runOnUiThread runs the block at once when already on the UI thread and posts it
			// otherwise, so the dialog and activity calls always happen on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (mRet == false) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						// ACTION_VIEW with the mms-sms type and the "sms_body" and "address"
						// extras opens a messaging app with the invite text and mTelNo filled in.
						Intent sendIntent = new Intent(Intent.ACTION_VIEW);
						String smsBody = getString(R.string.invite_sms_body) + " " + mShortURL;
						sendIntent.putExtra("sms_body", smsBody);
						sendIntent.putExtra("address", mTelNo);
						sendIntent.setType("vnd.android-dir/mms-sms");
						startActivity(sendIntent);
					}
				}
			});
		}
	};

	/**
	 * Number to invite, stored by getShortURL so the asynchronous callback knows the recipient.
	 */
	String mTelNo = null;
	private boolean getShortURL(String sTelNo) {
		// The listener is set before connect so that this request's response reaches
		// onGetShortURLComplete.
		mHttpPost.setOnLoadCompleteListener(onGetShortURLComplete);
		mRet = false;
		mErrMsg = null;
		mTelNo = sTelNo;

		mPostParam.clear();
		mPostParam.put("iv_type", "1");
		mPostParam.put("iv_usage", "1");
		mPostParam.put("iv_duration", "0");

		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/invite/publish", mPostParam);
		// Returns mRet as it stands when connect returns; both callers ignore the value and rely
		// on the callback.
		return mRet;
	}

	static class ViewHolder {
		ImageView img;
	}
}
