package com.jalbelia.dailycouple;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.LocationSource;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoom extends Activity implements LocationListener, LocationSource
{
    // This is for Crypto Service (Using Socket Server)
	private boolean USE_SOCKET_ENCRYPT = false;
    private Context mContext;
    // User account
    private String mID;
    private String mAccessKey;
    // Chatting room id
    private String mCID;
    // All the messages
    private ListView mListArticle;
    // The adapter for ListView
    private ArticleAdapter mAdapter;
    // For storing/reading data
    private SharedPreferences mPref;

    private String mLatestMID;
    // Cleared when storing a sent message in the database fails
    private boolean mDBRet;
    // For sending message
    private String mSentMsgID;
    private String mSentNick;

    class SocketThread extends Thread {
    	private boolean mRet = false;
    	private String mErrMsg = null;
    	private String mMessage;
    	private Socket mSocket = null;
    	private int mListIdx;
    	
    	public SocketThread(String msg, int idx) {
    		mMessage = msg;
    		mListIdx = idx;
    	}
    	
    	public void run() {
        	JSONObject jsonObj = new JSONObject();
        	try {
				jsonObj.put("id", URLEncoder.encode(mID, "UTF-8"));
				jsonObj.put("access_key", URLEncoder.encode(mAccessKey, "UTF-8"));
				jsonObj.put("chat_id", URLEncoder.encode(mCID, "UTF-8"));
				jsonObj.put("msg", URLEncoder.encode(mMessage, "UTF-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
				jsonObj = null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				jsonObj = null;
			}

        	String sendMessage = "";
			byte[] sendMessageEnc = null;
			if(jsonObj != null) {
				sendMessage = jsonObj.toString();
				if(USE_SOCKET_ENCRYPT) {
					// AES encryption  
					try {
						sendMessageEnc = WNUtility.encryptAES(sendMessage);
					}catch(Exception e) {
						WNUtility.log(e.toString());
					}
				}else
					sendMessageEnc = sendMessage.getBytes();
			}

			BufferedWriter bw = null;
        	InputStream in = null;
			BufferedOutputStream bos = null;
        	try {
        		// If current socket is not used
        		if(mSocket == null) {
        			if(USE_SOCKET_ENCRYPT)
        				mSocket = new Socket("chatserver.example", 33662);
        			else
        				mSocket = new Socket("chatserver.example", 33661);
        		}
        		
        		// If current socket is closed, connect it again
        		if(mSocket.isClosed()) {
        			InetSocketAddress isa;
        			if(USE_SOCKET_ENCRYPT)
        				isa = new InetSocketAddress("chatserver.example",
	        									        33662);
        			else
						isa = new InetSocketAddress("chatserver.example",
														  33661);
					mSocket.setSoTimeout(10000);
					mSocket.connect(isa,5000);
        		}

        		// create buffered writer
        		if(USE_SOCKET_ENCRYPT) {
    				bos = new BufferedOutputStream(mSocket.getOutputStream());
    			}
    			else {
    				bw = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream()));
    			}
        		// Send the message (prefixed with a two-byte length when encrypted)
        		if(USE_SOCKET_ENCRYPT) {
        			byte[] length = new byte[2];
    				length[0] = (byte) ((sendMessageEnc.length & 0xff00)>>8);
    				length[1] = (byte) ((sendMessageEnc.length & 0xff));
    				bos.write(length);
    				bos.write(sendMessageEnc);
    				bos.flush();
    			}
    			else {
    				bw.write(sendMessage);
    				bw.newLine();
    				bw.flush();
    			}
        		
        		in = mSocket.getInputStream();

        		byte[] result = new byte[500];
				in.read(result);
				String recvMsg = new String(result);
				try {
					JSONObject jsonRet = new JSONObject(recvMsg);
					if(jsonRet.getInt("code") == 0) {
						mSentMsgID = jsonRet.getString("msg_id");
						int iCurID = Integer.valueOf(mSentMsgID);
						if(iCurID > Integer.valueOf(getLatestMsgID()))
							mLatestMID = iCurID+"";
						mSentNick = jsonRet.getString("nick");
						// Update the latest msg info
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("update_last_msg", true);
						editor.commit();
						mRet = true;
					}
					else
						mErrMsg = URLDecoder.decode(jsonRet.getString("msg"), "UTF-8");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				runOnUiThread(new Runnable() {
		    		public void run() {
		    		}
		    	});
			} catch(SocketException se) {
				if(mSocket != null) {
					try {
						mSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mSocket = null;
				}
				WNUtility.log(se.toString());
			} catch (IOException ioe) {
				WNUtility.log(ioe.toString());
			} catch (Exception e) {
				WNUtility.log(e.toString());
			} finally {
				try {
					if(USE_SOCKET_ENCRYPT) {
    					if(bos != null)
    						bos.close();
					}
    				else {
    					if(bw != null)
    						bw.close();
					}
        			if(in != null)
        				in.close();
        			if(mSocket != null)
        				mSocket.close();
        			mSocket = null;
				}catch (IOException e) {
				}
			}
			
			if(!mRet) {
				mAdapter.setSentFlag(mListIdx, false);
				View view = mAdapter.getView(mListIdx, null, mListArticle);
				ImageView imgNotSent = (ImageView)view.findViewById(R.id.imgNotSent);
				imgNotSent.setVisibility(View.VISIBLE);
				runOnUiThread(new Runnable() {
		    		public void run() {
		    			mAdapter.notifyDataSetChanged();
		    		}
		    	});
				if(mErrMsg == null)
					mErrMsg = getString(R.string.global_occur_error);
				WNUtility.log(mErrMsg);
				return;
			}

			mAdapter.setMId(mListIdx, mSentMsgID);
			runOnUiThread(new Runnable() {
	    		public void run() {
	    		}
	    	});
			if(mSentNick == null || mSentNick.equals("null"))
				mSentNick = mAdapter.getNick(mListIdx);
			// Insert sent message to db
			if(!WNUtility.insertChatMsg(mContext,	// Used to get db in DBHelper
											 mAdapter.getType(mListIdx),		// type
											 mSentMsgID,	// mid
				        					 mID,			// send user id
											 mSentNick,		// nick
											 mAdapter.getProfile(mListIdx), // profile
				        					 mMessage,		// message
											 mAdapter.getPhotoUrl(mListIdx),	// photo url
											 mAdapter.getThumbUrl(mListIdx),	// thumb url
											 mAdapter.getLocation(mListIdx),	// location
											 mAdapter.getTime(mListIdx), // time
											 mCID)) {		// chat id
				mDBRet = false;
			}
    	}
    }
    
    static class ViewHolder {
        RelativeLayout	   layMyMsg       = null;
        TextView		   txtMyMsg 	  = null;
        LinearLayout 	   layMyPhoto     = null;
        ArrayList<ImageView> listMyPhoto = null;
        ImageView		   imgMyPhoto1    = null;
        ImageView		   imgMyPhoto2    = null;
        ImageView		   imgMyPhoto3    = null;
        ImageView		   imgMyPhoto4    = null;
        ImageView		   imgMyPhoto5    = null;
        LinearLayout 	   layMyLocation  = null;
        TextView		   txtMyLocation  = null;
        RelativeLayout 	   layMsg  	      = null;
        TextView		   txtMsg         = null;
        LinearLayout 	   layPhoto       = null;
        ArrayList<ImageView> listPhoto    = null;
        ImageView		   imgPhoto1      = null;
        ImageView		   imgPhoto2      = null;
        ImageView		   imgPhoto3      = null;
        ImageView		   imgPhoto4      = null;
        ImageView		   imgPhoto5      = null;
        LinearLayout	   layLocation    = null;
        TextView		   txtLocation    = null;
        ImageView		   imgIcon 		  = null;
        TextView		   txtNick 		  = null;
        TextView		   txtNoti        = null;
        TextView   		   txtTime        = null;
        TextView		   txtMyTime       = null;
        ImageView 		   imgNotSent     = null;
    }

}
