/*
 * Runs one request/response exchange with a fixed server over a TCP socket on a background thread.
 * It URL-encodes each parameter value into a JSON object and passes the JSON text through
 * WNUtility.encryptAES. It then frames the request as a 2-byte big-endian API number, a 2-byte
 * big-endian payload length and the payload. The reply is a 3-byte big-endian length followed by
 * that many bytes, which become the result string. Both success and failure are reported once to
 * the OnLoadCompleted listener on the worker thread, so the listener must be set before start().
 */
package com.jalbelia.dailycouple;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WNSocket extends Thread {
	public interface OnLoadCompleted {
		/**
		 * Called from the worker thread; result is the response text on success or an error
		 * message on failure.
		 */
		public void onResult(boolean bSuccess, String result);
	}
	
	private Context mContext = null;
	private OnLoadCompleted onCompleteListener = null;
	private int mApiNo = 0;
	private HashMap<String, String> mParam = null;
	/**
	 * True selects port 33662, false port 33661; the payload goes through encryptAES in both
	 * cases.
	 */
	private boolean mIsEncrypt = false;
	private boolean mRet = false;
	/**
	 * Holds the message of the last caught exception; if none was stored, a generic string
	 * resource is sent instead.
	 */
	private String mErrMsg = null;
	private Socket mSocket = null;
	
	public WNSocket(Context context, int api, HashMap<String, String> paramMap, boolean enc) {
		mContext = context;
		mApiNo = api;
		mParam = paramMap;
		mIsEncrypt = enc;
	}
	
	public void setOnLoadCompleteListener(OnLoadCompleted listener) {
		onCompleteListener = listener;
	}
	
	public void run() {
		byte[] apiByte = null;
		byte[] lenByte = null;
		byte[] dataSize = new byte[3];
		String result = "";
		JSONObject json = new JSONObject();
		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		int nReadCount = 0;
		BufferedReader br = null;
		
		try {
			Iterator<String> iter = mParam.keySet().iterator();
			while(iter.hasNext()) {
				String key = iter.next();
				// Each value is URL-encoded as UTF-8 before going into the JSON, so the server
				// receives encoded strings.
				json.put(key, URLEncoder.encode(mParam.get(key), "UTF-8"));	
			}
			
			byte[] enJson = null;
			if(json != null) {
				enJson = WNUtility.encryptAES(json.toString());
			}
			
			if(mSocket == null) {
				// The host/port Socket constructor connects at once, so a fresh socket skips the
				// isClosed branch below.
				if(mIsEncrypt == true)
					mSocket = new Socket("service.example", 33662);
				else
					mSocket = new Socket("service.example", 33661);
			}
			
			//소켓이 한번이라도 접속한 적 있었다면 접속이 끝어졌으니 다시 접속함.
			if(mSocket.isClosed()) {
				// Reconnects a closed socket with a 5 s connect timeout and a 10 s read timeout.
				InetSocketAddress sockaddr;
				
				if(mIsEncrypt == true) {
					sockaddr = new InetSocketAddress("service.example", 33662);
				}
				else {
					sockaddr = new InetSocketAddress("service.example", 33661);
				}
				
				mSocket.setSoTimeout(10000);
				mSocket.connect(sockaddr, 5000);//(접속정보,대기시간)
			}
			
			// A read that waits longer than 10 s lands in the SocketTimeoutException handler,
			// which only logs, so the listener gets the generic message.
			mSocket.setSoTimeout(10000);
			out = new BufferedOutputStream(mSocket.getOutputStream());

			apiByte = new byte[2];
			// Example: API 0x0103 (259) is sent as 0x01, 0x03; bits above 16 are dropped.
			apiByte[0] = (byte)((mApiNo & 0xFF00) >> 8);
			apiByte[1] = (byte)(mApiNo & 0xFF);
			out.write(apiByte);
			
			lenByte = new byte[2];
			// Only the low 16 bits of the length are written, so the header can describe payloads
			// of up to 65535 bytes.
			lenByte[0] = (byte)((enJson.length & 0xFF00) >> 8);
			lenByte[1] = (byte)(enJson.length & 0xFF);
			out.write(lenByte);
			out.write(enJson);
			out.flush();
			
			in = new BufferedInputStream(mSocket.getInputStream());
			
			/* ResponseBody를 Read */
			nReadCount = in.read(dataSize);
			// Example: header bytes 0x00, 0x01, 0x2C give 300; the & 0xFF masks stop negative
			// bytes from sign-extending.
			int nDataSize = (int)(((dataSize[0] & 0xFF) << 16) + ((dataSize[1] & 0xFF) << 8) + (dataSize[2] & 0xFF));
			byte[] result_b = new byte[nDataSize];
	
			byte[] readByte = new byte[4096];
			int lenReadSum = 0;
			do {
				// Requests at most the bytes still missing, capped at 4096 per read; for 300 bytes
				// the first read asks for up to 300.
				nReadCount = in.read(readByte, 0, Math.min(readByte.length, nDataSize - lenReadSum));
				// At end of stream the loop stops early and the unfilled tail of result_b stays
				// zero.
				if(nReadCount == -1)
					break;
	
				System.arraycopy(readByte, 0, result_b, lenReadSum, nReadCount);
				lenReadSum += nReadCount;
				
			} while(lenReadSum < nDataSize);
			
			StringBuilder buf = new StringBuilder();
			for(int i=0; i<result_b.length; i++)
			{
			  // No charset decoding is done: bytes 0–127 map to the same ASCII character.
			  buf.append((char)result_b[i]);
			}
			result = buf.toString();
			
			mRet = true;
		} catch(SocketTimeoutException ste) {
			WNUtility.log(ste.getMessage());
		} catch (SocketException se) {
			// The socket is closed and cleared here; a failure while closing supplies mErrMsg.
			if(mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException e) {
					mErrMsg = e.getMessage();
				}
				
				mSocket = null;
			}

			WNUtility.log(se.toString());
		} catch (JSONException j) {
			mErrMsg = j.getMessage();
		} catch (UnsupportedEncodingException ue) {
			mErrMsg = ue.getMessage();
		} catch(IOException e) {
			mErrMsg = e.getMessage();
			WNUtility.log(e.toString());
		} catch(Exception e) {
			mErrMsg = e.getMessage();
			WNUtility.log(e.toString());
		} finally {
			// Closes the streams and the socket and clears mSocket, so a later run() call starts
			// with a new Socket.
			try {
				if(out != null) {			
					out.close();
				}
				
				if(br != null) {
					br.close();
				}
				
				if(in != null) {
					in.close();
				}
				
				if(mSocket != null) {
					mSocket.close();
				}

				mSocket = null;
			} catch (IOException e) {
				
			}
		}

		if(mRet) {
			WNUtility.log("socket return : success");
			// onCompleteListener must be non-null here or the call throws on the worker thread.
			onCompleteListener.onResult(true, result);
		}
		else {		
			if(mErrMsg == null)
				mErrMsg = mContext.getString(R.string.global_occur_error);
			
			onCompleteListener.onResult(false, mErrMsg);
		}
	}
}
