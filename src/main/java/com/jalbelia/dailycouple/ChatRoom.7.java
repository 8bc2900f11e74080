package com.jalbelia.dailycouple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.LocationSource;
import java.util.ArrayList;

/*
 * This excerpt covers the chat list adapter of ChatRoom. It builds the row views
 * for chat messages, photos, locations and notices, binds each row's data, and
 * sets the visibility of each row's parts.
 *
 * Members used here but declared in other parts of the class:
 *
 * class Article
 *   String Type;
 *   String ID;
 *   String Msg;
 *   String Time;
 *   String Img;
 *   String Nick;
 *   boolean isSent;
 *   ArrayList<String> Thumb;
 *   ArrayList<String> Location;
 *   ArrayList<String> Photo;
 *
 * static class ViewHolder
 *   ArrayList<ImageView> listPhoto;
 *   ArrayList<ImageView> listMyPhoto;
 *   RelativeLayout layMyMsg;
 *   TextView txtMyMsg;
 *   RelativeLayout layMsg;
 *   TextView txtMsg;
 *   LinearLayout layPhoto;
 *   ImageView imgPhoto1;
 *   ImageView imgPhoto2;
 *   ImageView imgPhoto3;
 *   ImageView imgPhoto4;
 *   ImageView imgPhoto5;
 *   LinearLayout layLocation;
 *   TextView txtLocation;
 *   LinearLayout layMyPhoto;
 *   ImageView imgMyPhoto1;
 *   ImageView imgMyPhoto2;
 *   ImageView imgMyPhoto3;
 *   ImageView imgMyPhoto4;
 *   ImageView imgMyPhoto5;
 *   LinearLayout layMyLocation;
 *   TextView txtMyLocation;
 *   ImageView imgIcon;
 *   TextView txtNick;
 *   TextView txtNoti;
 *   TextView txtTime;
 *   TextView txtMyTime;
 *   ImageView imgNotSent;
 */
public class ChatRoom extends Activity implements LocationListener, LocationSource {

	private Context mContext;
	private WNImageDownloader mImgDownloader;
	private String mID;
	private View.OnClickListener onImageClick;
	private View.OnLongClickListener onMessageLongClick;
	
	class ArticleAdapter extends BaseAdapter 
	{
		LayoutInflater Inflater;
		int layout;
		ArrayList<Article> arSrc;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			String today = WNUtility.getTodayWithLocalFormat(mContext);
			String sType = arSrc.get(position).Type; 
			String sId = arSrc.get(position).ID;
			
			if(convertView == null) {
				
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				
				holder.listPhoto = new ArrayList<ImageView>();
				holder.listMyPhoto = new ArrayList<ImageView>();
				
				// 메시지
				holder.layMyMsg = (RelativeLayout)convertView.findViewById(R.id.mymsg_layout);
				holder.txtMyMsg = (TextView)convertView.findViewById(R.id.txtMyMsg);
				holder.txtMyMsg.setOnLongClickListener(onMessageLongClick);
				
				holder.layMsg = (RelativeLayout)convertView.findViewById(R.id.msg_layout);
				holder.txtMsg = (TextView)convertView.findViewById(R.id.txtMsg);
				holder.txtMsg.setOnLongClickListener(onMessageLongClick);
				
				// 사진
				holder.layPhoto = (LinearLayout)convertView.findViewById(R.id.photo_layout);
				
				holder.imgPhoto1 = (ImageView)convertView.findViewById(R.id.imgPhoto1);
				holder.imgPhoto1.setOnClickListener(onImageClick);
				holder.listPhoto.add(holder.imgPhoto1);
				
				holder.imgPhoto2 = (ImageView)convertView.findViewById(R.id.imgPhoto2);
				holder.imgPhoto2.setOnClickListener(onImageClick);
				holder.listPhoto.add(holder.imgPhoto2);
				
				holder.imgPhoto3 = (ImageView)convertView.findViewById(R.id.imgPhoto3);
				holder.imgPhoto3.setOnClickListener(onImageClick);
				holder.listPhoto.add(holder.imgPhoto3);
				
				holder.imgPhoto4 = (ImageView)convertView.findViewById(R.id.imgPhoto4);
				holder.imgPhoto4.setOnClickListener(onImageClick);
				holder.listPhoto.add(holder.imgPhoto4);
				
				holder.imgPhoto5 = (ImageView)convertView.findViewById(R.id.imgPhoto5);
				holder.imgPhoto5.setOnClickListener(onImageClick);
				holder.listPhoto.add(holder.imgPhoto5);
				
				// 위치 
				holder.layLocation = (LinearLayout)convertView.findViewById(R.id.loc_layout);
				holder.txtLocation = (TextView)convertView.findViewById(R.id.txtLocation);
				holder.txtLocation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(v.getId() == R.id.txtLocation) {
							Integer nPos = (Integer) v.getTag();
							String address = arSrc.get(nPos).Location.get(0);
							Double latit = Double.parseDouble(arSrc.get(nPos).Location.get(1));
							Double longit = Double.parseDouble(arSrc.get(nPos).Location.get(2));
							
							Intent i = new Intent(mContext, Map.class);
							i.putExtra("mode", "view");
							i.putExtra("address", address);
							i.putExtra("latitude", latit);
							i.putExtra("longitude", longit);
							startActivity(i);
						}
					}
				});
				
				holder.layMyPhoto = (LinearLayout)convertView.findViewById(R.id.myphoto_layout);
				
				holder.imgMyPhoto1 = (ImageView)convertView.findViewById(R.id.imgMyPhoto1);
				holder.imgMyPhoto1.setOnClickListener(onImageClick);
				holder.listMyPhoto.add(holder.imgMyPhoto1);
				
				holder.imgMyPhoto2 = (ImageView)convertView.findViewById(R.id.imgMyPhoto2);
				holder.imgMyPhoto2.setOnClickListener(onImageClick);
				holder.listMyPhoto.add(holder.imgMyPhoto2);
				
				holder.imgMyPhoto3 = (ImageView)convertView.findViewById(R.id.imgMyPhoto3);
				holder.imgMyPhoto3.setOnClickListener(onImageClick);
				holder.listMyPhoto.add(holder.imgMyPhoto3);
				
				holder.imgMyPhoto4 = (ImageView)convertView.findViewById(R.id.imgMyPhoto4);
				holder.imgMyPhoto4.setOnClickListener(onImageClick);
				holder.listMyPhoto.add(holder.imgMyPhoto4);
				
				holder.imgMyPhoto5 = (ImageView)convertView.findViewById(R.id.imgMyPhoto5);
				holder.imgMyPhoto5.setOnClickListener(onImageClick);
				holder.listMyPhoto.add(holder.imgMyPhoto5);
				
				holder.layMyLocation = (LinearLayout)convertView.findViewById(R.id.myloc_layout);
				holder.txtMyLocation = (TextView)convertView.findViewById(R.id.txtMyLocation);
				holder.txtMyLocation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(v.getId() == R.id.txtMyLocation) {
							Integer nPos = (Integer) v.getTag();
							String address = arSrc.get(nPos).Location.get(0);
							Double latit = Double.parseDouble(arSrc.get(nPos).Location.get(1));
							Double longit = Double.parseDouble(arSrc.get(nPos).Location.get(2));
							
							Intent i = new Intent(mContext, Map.class);
							i.putExtra("mode", "view");
							i.putExtra("address", address);
							i.putExtra("latitude", latit);
							i.putExtra("longitude", longit);
							startActivity(i);
						}
					}
				});
				
				// 기타 정보
				holder.imgIcon = (ImageView)convertView.findViewById(R.id.imgIcon);
				holder.imgIcon.setOnClickListener(onImageClick);
				holder.txtNick = (TextView)convertView.findViewById(R.id.txtNick);
				holder.txtNoti = (TextView)convertView.findViewById(R.id.txtNoti);
				holder.txtTime = (TextView)convertView.findViewById(R.id.txtTime);
				holder.txtMyTime = (TextView)convertView.findViewById(R.id.txtMyTime);
				
				holder.imgNotSent = (ImageView)convertView.findViewById(R.id.imgNotSent);
				holder.imgNotSent.setOnClickListener(onImageClick);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.txtMsg.setTag(position);
			holder.txtMyMsg.setTag(position);
			
			holder.txtLocation.setTag(position);
			holder.txtMyLocation.setTag(position);
			
			holder.imgIcon.setTag(position);
			holder.imgNotSent.setTag(position);
			
			if(sType.equals("0")) {
				
				if(sId.equals(mID)) {
					
					holder.layMyMsg.setVisibility(View.VISIBLE);
					holder.txtMyMsg.setVisibility(View.VISIBLE);
					
					holder.layMyPhoto.setVisibility(View.GONE);
					holder.imgMyPhoto1.setVisibility(View.GONE);
					holder.imgMyPhoto2.setVisibility(View.GONE);
					holder.imgMyPhoto3.setVisibility(View.GONE);
					holder.imgMyPhoto4.setVisibility(View.GONE);
					holder.imgMyPhoto5.setVisibility(View.GONE);
					
					holder.layMsg.setVisibility(View.GONE);
					holder.txtMsg.setVisibility(View.GONE);
					
					holder.layPhoto.setVisibility(View.GONE);
					holder.imgPhoto1.setVisibility(View.GONE);
					holder.imgPhoto2.setVisibility(View.GONE);
					holder.imgPhoto3.setVisibility(View.GONE);
					holder.imgPhoto4.setVisibility(View.GONE);
					holder.imgPhoto5.setVisibility(View.GONE);
					
					holder.layLocation.setVisibility(View.GONE);
					holder.txtLocation.setVisibility(View.GONE);
					
					holder.layMyLocation.setVisibility(View.GONE);
					holder.txtMyLocation.setVisibility(View.GONE);
					
					holder.txtNoti.setVisibility(View.GONE);
					
					holder.imgNotSent.setVisibility(View.GONE);
					
				} else {
					
					holder.layMyMsg.setVisibility(View.GONE);
					holder.txtMyMsg.setVisibility(View.GONE);
					
					holder.imgMyPhoto1.setVisibility(View.GONE);
					holder.imgMyPhoto2.setVisibility(View.GONE);
					holder.imgMyPhoto3.setVisibility(View.GONE);
					holder.imgMyPhoto4.setVisibility(View.GONE);
					holder.imgMyPhoto5.setVisibility(View.GONE);
					
					holder.layMsg.setVisibility(View.VISIBLE);
					holder.txtMsg.setVisibility(View.VISIBLE);
					
					holder.layPhoto.setVisibility(View.GONE);
					holder.imgPhoto1.setVisibility(View.GONE);
					holder.imgPhoto2.setVisibility(View.GONE);
					holder.imgPhoto3.setVisibility(View.GONE);
					holder.imgPhoto4.setVisibility(View.GONE);
					holder.imgPhoto5.setVisibility(View.GONE);
					
					holder.layLocation.setVisibility(View.GONE);
					holder.txtLocation.setVisibility(View.GONE);
					
					holder.layMyLocation.setVisibility(View.GONE);
					holder.txtMyLocation.setVisibility(View.GONE);
					
					holder.txtNoti.setVisibility(View.GONE);
					
					holder.imgNotSent.setVisibility(View.GONE);
					
				}
				
			} else if(sType.equals("1") || sType.equals("x4")) { // Photo
				
				if(sType.equals("x4")) {
					
					if(sId.equals(mID)) {
						
						holder.layMyMsg.setVisibility(View.VISIBLE);
						holder.txtMyMsg.setVisibility(View.GONE);
						
						holder.layMyPhoto.setVisibility(View.VISIBLE);
						holder.imgMyPhoto1.setVisibility(View.GONE);
						holder.imgMyPhoto2.setVisibility(View.GONE);
						holder.imgMyPhoto3.setVisibility(View.GONE);
						holder.imgMyPhoto4.setVisibility(View.GONE);
						holder.imgMyPhoto5.setVisibility(View.GONE);
						
						holder.layMsg.setVisibility(View.GONE);
						holder.txtMsg.setVisibility(View.GONE);
						
						holder.layPhoto.setVisibility(View.GONE);
						holder.imgPhoto1.setVisibility(View.GONE);
						holder.imgPhoto2.setVisibility(View.GONE);
						holder.imgPhoto3.setVisibility(View.GONE);
						holder.imgPhoto4.setVisibility(View.GONE);
						holder.imgPhoto5.setVisibility(View.GONE);
						
						holder.layLocation.setVisibility(View.GONE);
						holder.txtLocation.setVisibility(View.GONE);
						
						holder.layMyLocation.setVisibility(View.GONE);
						holder.txtMyLocation.setVisibility(View.GONE);
						
						holder.txtNoti.setVisibility(View.GONE);
						
						holder.imgNotSent.setVisibility(View.GONE);
						
					} else {
						
						holder.layMyMsg.setVisibility(View.GONE);
						holder.txtMyMsg.setVisibility(View.GONE);
						
						holder.layMyPhoto.setVisibility(View.GONE);
						holder.imgMyPhoto1.setVisibility(View.GONE);
						holder.imgMyPhoto2.setVisibility(View.GONE);
						holder.imgMyPhoto3.setVisibility(View.GONE);
						holder.imgMyPhoto4.setVisibility(View.GONE);
						holder.imgMyPhoto5.setVisibility(View.GONE);
						
						holder.layMsg.setVisibility(View.VISIBLE);
						holder.txtMsg.setVisibility(View.GONE);
						
						holder.layPhoto.setVisibility(View.VISIBLE);
						holder.imgPhoto1.setVisibility(View.GONE);
						holder.imgPhoto2.setVisibility(View.GONE);
						holder.imgPhoto3.setVisibility(View.GONE);
						holder.imgPhoto4.setVisibility(View.GONE);
						holder.imgPhoto5.setVisibility(View.GONE);
						
						holder.layLocation.setVisibility(View.GONE);
						holder.txtLocation.setVisibility(View.GONE);
						
						holder.layMyLocation.setVisibility(View.GONE);
						holder.txtMyLocation.setVisibility(View.GONE);
						
						holder.txtNoti.setVisibility(View.GONE);
						
						holder.imgNotSent.setVisibility(View.GONE);
						
					}
					
				}
			} else if(sType.equals("2") || sType.equals("x7")) { // Location
				
				if(sType.equals("x7")) {
					if(sId.equals(mID)) {
						holder.layMyMsg.setVisibility(View.VISIBLE);
						holder.txtMyMsg.setVisibility(View.GONE);
						
						holder.layMyPhoto.setVisibility(View.GONE);
						holder.imgMyPhoto1.setVisibility(View.GONE);
						holder.imgMyPhoto2.setVisibility(View.GONE);
						holder.imgMyPhoto3.setVisibility(View.GONE);
						holder.imgMyPhoto4.setVisibility(View.GONE);
						holder.imgMyPhoto5.setVisibility(View.GONE);
						
						holder.layMsg.setVisibility(View.GONE);
						holder.txtMsg.setVisibility(View.GONE);
						
						holder.layPhoto.setVisibility(View.GONE);
						holder.imgPhoto1.setVisibility(View.GONE);
						holder.imgPhoto2.setVisibility(View.GONE);
						holder.imgPhoto3.setVisibility(View.GONE);
						holder.imgPhoto4.setVisibility(View.GONE);
						holder.imgPhoto5.setVisibility(View.GONE);
						
						holder.layLocation.setVisibility(View.GONE);
						holder.txtLocation.setVisibility(View.GONE);
						
						holder.layMyLocation.setVisibility(View.VISIBLE);
						holder.txtMyLocation.setVisibility(View.VISIBLE);
						
						holder.txtNoti.setVisibility(View.GONE);
						
						holder.imgNotSent.setVisibility(View.GONE);
						
					} else {
						holder.layMyMsg.setVisibility(View.GONE);
						holder.txtMyMsg.setVisibility(View.GONE);
						
						holder.layMyPhoto.setVisibility(View.GONE);
						holder.imgMyPhoto1.setVisibility(View.GONE);
						holder.imgMyPhoto2.setVisibility(View.GONE);
						holder.imgMyPhoto3.setVisibility(View.GONE);
						holder.imgMyPhoto4.setVisibility(View.GONE);
						holder.imgMyPhoto5.setVisibility(View.GONE);
						
						holder.layMsg.setVisibility(View.VISIBLE);
						holder.txtMsg.setVisibility(View.GONE);
						
						holder.layPhoto.setVisibility(View.GONE);
						holder.imgPhoto1.setVisibility(View.GONE);
						holder.imgPhoto2.setVisibility(View.GONE);
						holder.imgPhoto3.setVisibility(View.GONE);
						holder.imgPhoto4.setVisibility(View.GONE);
						holder.imgPhoto5.setVisibility(View.GONE);
						
						holder.layLocation.setVisibility(View.VISIBLE);
						holder.txtLocation.setVisibility(View.VISIBLE);
						
						holder.layMyLocation.setVisibility(View.GONE);
						holder.txtMyLocation.setVisibility(View.GONE);
						
						holder.txtNoti.setVisibility(View.GONE);
						
						holder.imgNotSent.setVisibility(View.GONE);
						
					}
				}
			} else {
				
				holder.layMsg.setVisibility(View.GONE);
				holder.layMyMsg.setVisibility(View.GONE);
				
			}
			
			if(sType.equals("0")) {
				
				String sMsg = arSrc.get(position).Msg;
				String sTime = arSrc.get(position).Time;
				
				if(sTime.contains(today)) {
					sTime = sTime.replace(today + " ", "");
				}
				
				if(sId.equals(mID)) {
					holder.txtMyMsg.setText(sMsg);
					holder.txtMyTime.setText(sTime);
					if(arSrc.get(position).isSent) {
						holder.imgNotSent.setVisibility(View.GONE);
					} else {
						holder.imgNotSent.setVisibility(View.VISIBLE);
						holder.imgNotSent.setOnClickListener(onImageClick);
					}
				} else {
					holder.txtMsg.setText(sMsg);
					holder.txtTime.setText(sTime);
					
					String sImg = arSrc.get(position).Img;
					if(sImg.equals("null")) {
						holder.imgIcon.setImageResource(R.drawable.img_profile_indi);
					}
					else mImgDownloader.download(sImg,holder.imgIcon);
					
					String sNick = arSrc.get(position).Nick;
					holder.txtNick.setText(sNick);
				}
				
				
			} else if(sType.equals("1") || sType.equals("x4")) { // Photo
				
				ArrayList<String> aPhoto = arSrc.get(position).Thumb;
				String sTime = arSrc.get(position).Time;
				
				if(sTime.contains(today)) {
					sTime = sTime.replace(today + " ", "");
				}
				
				if(sId.equals(mID)) {
					
					for(int idx=0 ; idx<aPhoto.size() ; idx++) {
						holder.listMyPhoto.get(idx).setVisibility(View.VISIBLE);
						holder.listMyPhoto.get(idx).setBackgroundDrawable(null);
						holder.listMyPhoto.get(idx).setTag(arSrc.get(position).Photo.get(idx));
						mImgDownloader.download(aPhoto.get(idx),holder.listMyPhoto.get(idx));
					} 
					
					holder.txtMyTime.setText(sTime);
					if(arSrc.get(position).isSent) {
						holder.imgNotSent.setVisibility(View.GONE);
					} else {
						holder.imgNotSent.setVisibility(View.VISIBLE);
					}
				} else {
					for(int idx=0 ; idx<aPhoto.size() ; idx++) {
						
						holder.listPhoto.get(idx).setVisibility(View.VISIBLE);
						holder.listPhoto.get(idx).setBackgroundDrawable(null);
						holder.listPhoto.get(idx).setTag(arSrc.get(position).Photo.get(idx));
						mImgDownloader.download(aPhoto.get(idx),holder.listPhoto.get(idx));
					} 
					
					holder.txtTime.setText(sTime);
					String sImg = arSrc.get(position).Img;
					if(sImg.equals("null")) {
						holder.imgIcon.setImageResource(R.drawable.img_profile_indi);
					}
					else mImgDownloader.download(sImg,holder.imgIcon);
					
					String sNick = arSrc.get(position).Nick;
					holder.txtNick.setText(sNick);
				}
			} else if(sType.equals("2") || sType.equals("x7")) { // Location
				
				ArrayList<String> aLoc = arSrc.get(position).Location;
				String sTime = arSrc.get(position).Time;
				
				if(sTime.contains(today)) {
					sTime = sTime.replace(today + " ", "");
				}
				
				if(sId.equals(mID)) {
					if(aLoc.size() > 0)
						holder.txtMyLocation.setText(aLoc.get(0));
					
					holder.txtMyTime.setText(sTime);
					if(arSrc.get(position).isSent) {
						holder.imgNotSent.setVisibility(View.GONE);
					} else {
						holder.imgNotSent.setVisibility(View.VISIBLE);
					}
				} else {
					if(aLoc.size() > 0)
						holder.txtLocation.setText(aLoc.get(0));
					
					holder.txtTime.setText(sTime);
					String sImg = arSrc.get(position).Img;
					if(sImg.equals("null")) {
						holder.imgIcon.setImageResource(R.drawable.img_profile_indi);
					}
					else mImgDownloader.download(sImg,holder.imgIcon);
					
					String sNick = arSrc.get(position).Nick;
					holder.txtNick.setText(sNick);
				}
				
			} else if(sType.equals("5")) { // Enter
				String cName = arSrc.get(position).Nick;
				
				if(cName.length() > 10) cName = cName.substring(0,10);
				
				holder.txtNoti.setText(String.format(getString(R.string.chat_noti_enter), cName));
				
			} else if(sType.equals("6")) { // Quit
				String cName = arSrc.get(position).Nick;
				
				if(cName.length() > 10) cName = cName.substring(0,10);
				
				holder.txtNoti.setText(String.format(getString(R.string.chat_noti_quit), cName));
				
			}
			
			
			return convertView;
		}
		
	}

}
