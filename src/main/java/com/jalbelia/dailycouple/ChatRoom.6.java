package com.jalbelia.dailycouple;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ChatRoom extends Activity implements LocationListener, LocationSource {

	static int CHAT_SAFE = 1;
	static int CHAT_HOTLINE = 2;

	private Button mBtnCamera;
	private Button mBtnClose;
	private Button mBtnNo;
	private Button mBtnYes;
	private Context mContext;
	private LinearLayout mLayExchange;
	private TextView mTxtQuestion;
	private TextView mTxtTitle;

	private int mChatMode;
	private int mExchangeMode;
	private String mHID;
	private boolean mIsHotline;
	private int mChatCnt;
	private String mChatBGPath;
	private String mChatTitle;

	private boolean mIsExchangable;

	private View.OnClickListener OnButtonClick;

	private void setXStamp(String me, String you) {
		WNUtility.log("setXStamp() - [me] " + me + ", [you] " + you);

		if( me.equals("x0") && you.equals("x0") ) {
			mExchangeMode = 1;

		} else if( me.equals("x11") && you.equals("x0") ) {
			// 상대방에게 YES 보낸 상태
			mExchangeMode = 11;
		} else if( me.equals("x12") && you.equals("x0") ) {
			// 상대방에게 No 보낸 상태
			mExchangeMode = 12;

		} else if( me.equals("x0") && you.equals("x11") ) {
			// 상대방에게 YES 받은 상태
			mExchangeMode = 13;
		} else if( me.equals("x0") && you.equals("x12") ) {
			// 상대방에게 No 받은 상태
			mExchangeMode = 14;

		} else if( me.equals("x11") && you.equals("x11") ) {
			mExchangeMode = 15;
		} else if( me.equals("x11") && you.equals("x12") ) {
			// 상대방 No 거절
			mExchangeMode = 16;
		} else if( me.equals("x12") && you.equals("x11") ) {
			// 상대방에게 NO 보낸 상태
			mExchangeMode = 17;
		} else if( me.equals("x12") && you.equals("x12") ) {
			// 상대방에게 NO 보낸 상태 2
			mExchangeMode = 18;

		} else if( me.equals("x3") && !you.equals("x3") ) {
			// 상대방이 사진 안보낸 상태
			mExchangeMode = 19;
		} else if( !me.equals("x3") && you.equals("x3") ) {
			// 상대방수신 사진 있어요(보기) 상태
			mExchangeMode = 20;
		} else if( me.equals("x3") && you.equals("x3") ) {
			// 사진 교환 되었어요
			mExchangeMode = 21;

			startProgressbar(R.string.chat_exchange_photo_send_send);
		} // 위치 교환
		else if( me.equals("x4") && you.equals("x4") ) {
			// 위치 교환 확인 상태
			mExchangeMode = 5;

		} else if( me.equals("x51") && you.equals("x4") ) {
			// 위치 교환 yes 보냄
			mExchangeMode = 51;
		} else if( me.equals("x52") && you.equals("x4") ) {
			// 위치 교환 No 보냄
			mExchangeMode = 52;

		} else if( me.equals("x4") && you.equals("x51") ) {
			// 위치 교환 YES 받음
			mExchangeMode = 53;
		} else if( me.equals("x4") && you.equals("x52") ) {
			// 위치 교환 No 받음
			mExchangeMode = 54;

		} else if( me.equals("x51") && you.equals("x51") ) {
			// 위치 전송
			mExchangeMode = 55;

			startProgressbar(R.string.chat_exchange_exchanging_location);
			loadGps();
		} else if( me.equals("x51") && you.equals("x52") ) {
			// 상대방 위치 No
			mExchangeMode = 56;
		} else if( me.equals("x52") && you.equals("x51") ) {
			// 위치 전송 No
			mExchangeMode = 57;
		} else if( me.equals("x52") && you.equals("x52") ) {
			// 위치 전송 양쪽 NO
			mExchangeMode = 58;
		}
		else if( me.equals("x6") && !you.equals("x6") ) {
			// 상대방이 교환카드 안보낸 상태
			mExchangeMode = 59;
		} else if( !me.equals("x6") && you.equals("x6") ) {
			// 상대방이 교환카드 보낸 상태
			mExchangeMode = 60;
		}
		else if( me.equals("x6") && you.equals("x6") ) {
			mExchangeMode = 61;
		}
		else {
			// 알 수 없는 상태는 무시
			return;
		}


		setExchangeMode(mExchangeMode);
	}

	private void changeExchangeMode(int mode) {
		mExchangeMode++;

		setExchangeMode(mExchangeMode);
	}

	private void setExchangeMode(int mode) {
		WNUtility.log("setExchangeMode() - " + mode);

		switch( mode ) {
			case 1:
				mTxtQuestion.setText(R.string.chat_exchange_photo);
				enableYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;

			// 위치 교환 확인 상태
			case 5:
				mTxtQuestion.setText(R.string.chat_exchange_location);
				enableYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;

			// 교환 불가 채팅방
			case 9: {
				break;
			}

			// 사진 교환 xx
			case 19:
				mTxtQuestion.setText(R.string.chat_exchange_photo_send_nosend);
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 20:
				mTxtQuestion.setText(R.string.chat_exchange_photo_nosend_send);
				hideYesNo();
				mBtnCamera.setVisibility(View.VISIBLE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;

			// 사진 교환 o
			case 21: // x3 보냄, x3 받음
				mTxtQuestion.setText(R.string.chat_exchange_photo_send_send);
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;


			// 사진 yes no 상태
			case 11:
				mTxtQuestion.setText(R.string.chat_exchange_photo_yes_none);
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 12:
				mTxtQuestion.setText(R.string.chat_exchange_photo_no_none);
				showYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 13:
				mTxtQuestion.setText(R.string.chat_exchange_photo_none_yes);
				enableYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 14:
				mTxtQuestion.setText(R.string.chat_exchange_photo_none_no);
				enableYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 15:
				mTxtQuestion.setText(R.string.chat_exchange_photo_yes_yes);
				hideYesNo();
				mBtnCamera.setVisibility(View.VISIBLE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 16:
				mTxtQuestion.setText(R.string.chat_exchange_photo_yes_no);
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 17:
				mTxtQuestion.setText(R.string.chat_exchange_photo_no_none);
				showYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 18:
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.GONE);
				break;


			// 위치교환 yes, no
			case 51:
				mTxtQuestion.setText(R.string.chat_exchange_location_yes_none);
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 52:
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.GONE);
				break;
			case 53:
				mTxtQuestion.setText(R.string.chat_exchange_location_none_yes);
				enableYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 54:
			case 56:
				mTxtQuestion.setText(R.string.chat_exchange_location_yes_no);
				locationClose();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.VISIBLE);
				break;
			case 55:
			case 57:
			case 58:
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.GONE);
				break;

			case 59:
			case 60:
			case 61:
				hideYesNo();
				mBtnCamera.setVisibility(View.GONE);
				mLayExchange.setVisibility(View.GONE);
				break;
		}
	}
	private void enableYesNo() {
		mLayExchange.setVisibility(View.VISIBLE);
		mBtnYes.setVisibility(View.VISIBLE);
		mBtnYes.setText(R.string.global_yes);
		mBtnYes.setTextColor(Color.WHITE);
		mBtnYes.setBackgroundResource(R.drawable.safe_short_btn);
		mBtnYes.setOnClickListener(OnButtonClick);
		mBtnNo.setVisibility(View.VISIBLE);
		mBtnNo.setText(R.string.global_no);
		mBtnNo.setTextColor(Color.WHITE);
		mBtnNo.setBackgroundResource(R.drawable.safe_short_btn);
		mBtnNo.setOnClickListener(OnButtonClick);
	}
	private void disableYesNo() {
		int color = getResources().getColor(R.color.disable_foreground);

		mLayExchange.setVisibility(View.VISIBLE);
		mBtnYes.setVisibility(View.VISIBLE);
		mBtnYes.setText(R.string.global_yes);
		mBtnYes.setTextColor(color);
		mBtnYes.setBackgroundResource(R.drawable.safe_disable_btn);
		mBtnYes.setOnClickListener(null);
		mBtnNo.setVisibility(View.VISIBLE);
		mBtnNo.setText(R.string.global_no);
		mBtnNo.setTextColor(color);
		mBtnNo.setBackgroundResource(R.drawable.safe_disable_btn);
		mBtnNo.setOnClickListener(null);
	}
	private void showYesNo() {
		mLayExchange.setVisibility(View.VISIBLE);
		mBtnYes.setVisibility(View.VISIBLE);
		mBtnYes.setText(R.string.global_yes);
		mBtnYes.setTextColor(Color.WHITE);
		mBtnYes.setBackgroundResource(R.drawable.safe_short_btn);
		mBtnYes.setOnClickListener(OnButtonClick);
		mBtnNo.setVisibility(View.VISIBLE);
		mBtnNo.setText(R.string.global_no);
		mBtnNo.setTextColor(Color.RED);
		mBtnNo.setBackgroundResource(R.drawable.safe_disable_btn);
		mBtnNo.setOnClickListener(null);
	}
	private void showNoYes() {
		mLayExchange.setVisibility(View.VISIBLE);
		mBtnYes.setVisibility(View.VISIBLE);
		mBtnYes.setText(R.string.global_yes);
		mBtnYes.setTextColor(Color.RED);
		mBtnYes.setBackgroundResource(R.drawable.safe_disable_btn);
		mBtnYes.setOnClickListener(null);
		mBtnNo.setVisibility(View.VISIBLE);
		mBtnNo.setText(R.string.global_no);
		mBtnNo.setTextColor(Color.WHITE);
		mBtnNo.setBackgroundResource(R.drawable.safe_short_btn);
		mBtnNo.setOnClickListener(OnButtonClick);
	}
	private void locationClose() {
		mLayExchange.setVisibility(View.VISIBLE);
		mBtnClose.setVisibility(View.VISIBLE);
		mBtnClose.setText(R.string.global_close);
		mBtnClose.setTextColor(Color.WHITE);
		mBtnClose.setBackgroundResource(R.drawable.safe_short_btn);
		mBtnClose.setOnClickListener(OnButtonClick);
		mBtnYes.setVisibility(View.GONE);
		mBtnYes.setText(R.string.global_yes);
		mBtnYes.setTextColor(Color.WHITE);
		mBtnYes.setBackgroundResource(R.drawable.safe_short_btn);
		mBtnYes.setOnClickListener(null);
		mBtnNo.setVisibility(View.GONE);
		mBtnNo.setText(R.string.global_no);
		mBtnNo.setTextColor(Color.RED);
		mBtnNo.setBackgroundResource(R.drawable.safe_disable_btn);
		mBtnNo.setOnClickListener(null);
	}
	private void hideYesNo() {
		mLayExchange.setVisibility(View.VISIBLE);
		mBtnYes.setVisibility(View.GONE);
		mBtnYes.setText(R.string.global_yes);
		mBtnYes.setTextColor(Color.WHITE);
		mBtnYes.setBackgroundResource(R.drawable.safe_short_btn);
		mBtnYes.setOnClickListener(OnButtonClick);
		mBtnNo.setVisibility(View.GONE);
		mBtnNo.setText(R.string.global_no);
		mBtnNo.setTextColor(Color.WHITE);
		mBtnNo.setBackgroundResource(R.drawable.safe_short_btn);
		mBtnNo.setOnClickListener(OnButtonClick);
	}


	private HashMap<String, String> getChatInfo(String cid) {
		HashMap<String, String> map = WNUtility.getChatInfo(mContext, cid);
		if( map.size() > 0 ) {
			mHID= map.get("id");
			mChatTitle = map.get("title");
			mTxtTitle.setText(mChatTitle);

			mChatCnt = Integer.parseInt(map.get("cnt"));

			if( map.get("b_hotline").equals("1") ) {
				mIsHotline = true;
			} else {
				mIsHotline = false;
			}

			if( mIsHotline ) {
				mChatMode = CHAT_HOTLINE;
			} else {
				mChatMode = CHAT_SAFE;
			}

			// Chat Mode에 따른 설정
			if( mChatMode == CHAT_SAFE ) {
				// SafeDate에 따른 교환 설정
				mIsExchangable = true;
			} else {		// hotline
				mIsExchangable = false;
			}
			if( !mIsExchangable ) {
				setExchangeMode(9);
			}

			// 채팅방 사진 다시 설정
			mChatBGPath = map.get("bg_img");
			setChatBG(mChatBGPath);
		}

		return map;
	}

	////////////////////////////////////////////////////////////////////////////////
	// 위치 채팅 관련
	////////////////////////////////////////////////////////////////////////////////

	private LocationManager 		mLocManager;
	private LocationSource.OnLocationChangedListener		mLocListener;


	public boolean loadGps() {
		WNUtility.log("loadGps()");
		boolean ret = true;
		mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);	// 고도(높이) 사용X
		criteria.setBearingRequired(false);		// 방위 사용X
		criteria.setSpeedRequired(false);		// 속도 사용X
		criteria.setCostAllowed(true);			// 위치정보 사용료 허가

		String provider = mLocManager.getBestProvider(criteria, true);
		if( provider == null ) {
			// 설정된 위치로 수신 만족되는 경우에도 최적 위치 리턴 안될 수 있음
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);		// 위치정보 : NETWORK
			provider = mLocManager.getBestProvider(criteria, true);
		}


		if( provider == null ) {
			String msg = getString(R.string.err_invalid_location);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			ret = false;

			if( mLocManager != null ) {
				mLocManager.removeUpdates(this);
				mLocManager = null;
			}

			stopProgressbar();
		} else {
			if( mLocManager.getLastKnownLocation(provider) == null ) {
				mLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			mLocManager.requestLocationUpdates(provider, 1000L, 5, this);
		}

		return ret;
	}
	@Override
	public void onLocationChanged(Location location) {
		//  Called when the location has changed.
		if( mLocListener != null ) {
			mLocListener.onLocationChanged(location);
			new LatLng(location.getLatitude(), location.getLongitude());
		}

		double latit = location.getLatitude();
		double longit = location.getLongitude();
		WNUtility.log("Latit : " + latit + ", Longit : " + longit);

		if( mLocManager != null ) {
			mLocManager.removeUpdates(this);
			mLocManager = null;
		}

		Geocoder geo = new Geocoder(this, Locale.US);
		try{
			List<Address> address = geo.getFromLocation(latit, longit, 1);
			if( address.size() > 0 ) {
				String sAddr = address.get(0).getAddressLine(0).toString();
				ArrayList<String> aLoc = new ArrayList<String>();
				aLoc.add(sAddr);
				aLoc.add(latit + "");
				aLoc.add(longit + "");

				startProgressbar();
				sendExchangeAction(mExchangeMode, false, null, aLoc);

			} else {
				// error
				WNUtility.log("주소 변환 에러");
				String msg = getString(R.string.err_invalid_location);
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		} catch(IOException e)	{
			e.printStackTrace();
		}
	}
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void activate(	LocationSource.OnLocationChangedListener listener ) {
		mLocListener = listener;
	}
	@Override
	public void deactivate() {
		mLocListener = null;
	}


	/**
	 * 메시지 하나에 대한 정보
	 */

	class Article {
		String Type;
		String MID;
		String ID;
		String Nick;
		String Img;

		String Msg;
		ArrayList<String> Photo;
		ArrayList<String> Thumb;
		ArrayList<String> Location;

		String Time;
		boolean isSent;

		Article(String sType, String sMID, String sID, String sNick, String sImg, String sMsg, ArrayList aPhoto, ArrayList aThumb, ArrayList aLocation, String sTime, boolean bSent) {
			Type = sType;
			MID = sMID;
			ID = sID;
			Nick = sNick;
			Img = sImg;
			Msg = sMsg;
			Photo = aPhoto;
			Thumb = aThumb;
			Location = aLocation;
			Time = sTime;
			isSent = bSent;
		}
	}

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

		public String getID( int position ) {
			return arSrc.get(position).ID;
		}

		public String getType( int position ) {
			return arSrc.get(position).Type;
		}

		public String getMId( int position ) {
			return arSrc.get(position).MID;
		}
		public void setMId( int position, String mid ) {
			arSrc.get(position).MID = mid;
		}
		public ArrayList<String> getPhotoUrl( int position ) {
			return arSrc.get(position).Photo;
		}
		public ArrayList<String> getThumbUrl( int position ) {
			return arSrc.get(position).Thumb;
		}
		public ArrayList<String> getLocation( int position ) {
			return arSrc.get(position).Location;
		}

		public String getMsg( int position ) {
			return arSrc.get(position).Msg;
		}

		@Override
		public int getCount() {
			return arSrc.size();
		}

		@Override
		public String getItem(int position) {
			return arSrc.get(position).MID;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		public String getNick( int position ) {
			return arSrc.get(position).Nick;
		}

		public String getProfile( int position ) {
			return arSrc.get(position).Img;
		}

		public String getTime( int position ) {
			return arSrc.get(position).Time;
		}

		public void setSentFlag( int position, boolean bSent ) {
			arSrc.get(position).isSent = bSent;
		}
	}
}
