package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Jump up someone (case 3): choose the spot for the member picked in JumpupCase3,
// then go on to JumpUpConfirm.
public class JumpUpSelectSpot extends Activity {
	private final int MODE_MAIN_MENU = 2;

	private LinearLayout mLayLogo, mLayTitle;
	private TextView mTxtTitle, tvNoSelectList;
	private Button mBtnMenu;
	private Gallery mGallery;
	private ProgressDialog mProgDlg = null;
	private WNHttpPost mHttpPost;
	private String mID, mAccessKey;
	private String mFID = "";
	private String mNick = "";
	private String mErrMsg = null;
	private boolean mRet = false;
	private Context mContext = null;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private ArrayList<Spot> mSpots = new ArrayList<Spot>();
	private WNImageDownloader mImgDownloader = new WNImageDownloader();

	class Spot {
		String image = "";
		int day = 0;
		int hour = 0;
		int mins = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jumpup_select_spot);
		WNUtility.log("JumpUpSelectSpot - onCreate()");
		mContext = this;

		Intent i = getIntent();
		if (i.hasExtra("fid")) mFID = i.getStringExtra("fid");
		if (i.hasExtra("nick")) mNick = i.getStringExtra("nick");

		String sKey = WNUtility.getAccessKey(this);
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		} else {
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			mHttpPost = new WNHttpPost(this);

			mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
			mLayLogo.setVisibility(View.GONE);
			mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);
			mTxtTitle = (TextView)findViewById(R.id.title);
			mTxtTitle.setText(String.format(getString(R.string.jumpup_select_spot_title), mNick));
			mBtnMenu = (Button)findViewById(R.id.btnMenu);
			mBtnMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, MainMenu.class);
					intent.putExtra("class_name", WNUtility.getTopClassName(mContext));
					startActivityForResult(intent, MODE_MAIN_MENU);
				}
			});

			tvNoSelectList = (TextView)findViewById(R.id.tvNoSelectList);
			mGallery = (Gallery)findViewById(R.id.thumbnail_gallery);
			mGallery.setAdapter(new SpotAdapter());
			mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Intent intent = new Intent(mContext, JumpUpConfirm.class);
					intent.putExtra("select_case", 3);
					intent.putExtra("selected_index", position);
					intent.putExtra("mem_id", Integer.parseInt(mFID));
					startActivity(intent);
				}
			});

			startProgressbar();
			readJumpStatus();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopProgressbar();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MODE_MAIN_MENU && resultCode == RESULT_OK) {
			if (data.getBooleanExtra("b_logout", false) == true) {
				Intent intent = new Intent(mContext, Login.class);
				startActivity(intent);
				finish();
			}
		}
	}

	private void readJumpStatus() {
		mHttpPost.setOnLoadCompleteListener(onReadJumpStatusComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/jump/status", mPostParam);
	}

	WNHttpPost.OnLoadCompleted onReadJumpStatusComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			final ArrayList<Spot> spots = new ArrayList<Spot>();
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getInt("code") == 0) {
						JSONArray jArr = json.getJSONArray("jump_list");
						for (int idx = 0; idx < jArr.length(); idx++) {
							JSONObject item = jArr.getJSONObject(idx);
							Spot spot = new Spot();
							String image = item.getString("image");
							if (!image.equals("null"))
								spot.image = WNUtility.convertPicPath(URLDecoder.decode(image), 140);
							if (!item.isNull("remine")) {
								JSONObject remine = item.getJSONObject("remine");
								spot.day = remine.getInt("day");
								spot.hour = remine.getInt("hour");
								spot.mins = remine.getInt("mins");
							}
							spots.add(spot);
						}
						spots.add(new Spot());	// a free spot after the current ones: the list may be empty
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					WNUtility.log(e.getMessage());
				}
			} else {
				mErrMsg = result;
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					mSpots.clear();
					mSpots.addAll(spots);
					((BaseAdapter)mGallery.getAdapter()).notifyDataSetChanged();
					tvNoSelectList.setVisibility(mSpots.size() < 1 ? View.VISIBLE : View.GONE);
				}
			});
		}
	};

	class SpotAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mSpots.size();
		}

		@Override
		public Object getItem(int position) {
			return mSpots.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.jumpup_image_row, parent, false);
			}
			Spot spot = mSpots.get(position);

			ImageView shown = (ImageView) convertView.findViewById(R.id.gallery_imgview);
			if (spot.image.isEmpty()) {
				shown.setImageResource(R.drawable.profile_img);
			} else {
				mImgDownloader.download(spot.image, shown);
			}

			TextView tvExpirationTime = (TextView) convertView.findViewById(R.id.tvExpirationTime);
			tvExpirationTime.setText(String.format(getString(R.string.jumpup_str_2_expiration_time),
					String.format("%,d", spot.day),
					String.format("%,d", spot.hour),
					String.format("%,d", spot.mins)));
			return convertView;
		}
	}

	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mProgDlg = null;
				}
			});
		}
	}

	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
