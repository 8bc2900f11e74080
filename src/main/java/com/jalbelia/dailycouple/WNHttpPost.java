/*
 * Sends HTTP POST requests on a background thread and reports the outcome to a listener callback.
 * Each of connect, connect2 and sendFile stores its arguments in instance fields, puts the fixed
 * API base in front of a relative URL, and starts a new thread. That thread builds a
 * DefaultHttpClient with 10-second timeouts, adds the Accept-Language and User-Agent headers built
 * in the constructor, and runs the request. connect returns the body as text, connect2 saves the
 * body to a file and returns its path, and sendFile uploads a multipart form. Outcomes pass
 * through the shared fields mRet, mResult and mErrMsg, and the listener is then called on the
 * worker thread, so it must be set before a request starts.
 */
package com.jalbelia.dailycouple;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WNHttpPost {

	/**
	 * Called by connect and connect2: ret true with the body text (connect) or the saved file path
	 * (connect2), or ret false with an error message.
	 */
	public interface OnLoadCompleted {
		public void onResult(boolean ret, String result);
	}
	
	/**
	 * Called by sendFile, which hands back the same userMap object it received so the caller can
	 * tell its uploads apart.
	 */
	public interface OnLoadFileCompleted {
		public void onResult(boolean ret, String result, HashMap<String, String> userMap );
	}
	
	private final boolean TEST_MODE = false;

	private OnLoadCompleted onCompleteListener = null;
	private OnLoadFileCompleted onFileCompleteListener = null;
	
	private String mAcceptLanguage;
	private String mUserAgent;
	
	/**
	 * Each request method replaces this with a new client and shuts that client's connection
	 * manager down after the response.
	 */
	private DefaultHttpClient mClient = null;
	private DefaultHttpClient mFileClient = null;
	
	private String mUrl = null;
	private HashMap<String, String> mParam;
	private HashMap<String, String> mFileMap;
	private HashMap<String, String> mVmFileMap;

	private Context mContext = null;

	/**
	 * Written by the worker thread and read just before the callback; every request method resets
	 * all three before starting its thread.
	 */
	private boolean mRet;
	private String mErrMsg;
	private String mResult;
	
	private String mID;
	private String mAccessKey;
	
	public WNHttpPost(Context ctx) {
		this.mContext = ctx; 
		// Yields e.g. "DailyCouple/<app version> Android/<OS release>-<hardware name>".
		mUserAgent = String.format("DailyCouple/%s Android/%s-%s", WNUtility.getAppVersion(this.mContext), android.os.Build.VERSION.RELEASE, android.os.Build.HARDWARE);
		// %1$s is used twice, so a locale with language "en" and country "US" gives "en-US,en".
		mAcceptLanguage = String.format("%1$s-%2$s,%1$s", mContext.getResources().getConfiguration().locale.getLanguage()
				, mContext.getResources().getConfiguration().locale.getCountry());
		
		Log.d("WNHttpPost", "Accept-Language: " + mAcceptLanguage);
		Log.d("WNHttpPost", "User-Agent: " + mUserAgent);
	}

	public void setOnLoadCompleteListener(OnLoadCompleted lis) {
		this.onCompleteListener = lis;
	}
	
	public void setOnLoadFileCompleteListener(OnLoadFileCompleted lis) {
		this.onFileCompleteListener = lis;
	}
	
	public void disconnect() {
		
	}
	
	/**
	 * Posts paramMap, plus user_id and access_key, as a UTF-8 form and passes the response text to
	 * onCompleteListener.
	 */
	public void connect(String id, String aKey, String url,
			HashMap<String, String> paramMap) {
		
		this.mID = id;
		this.mAccessKey = aKey;
		this.mUrl = url;
		this.mParam = paramMap;
		// Clears the previous request's outcome so it cannot reach this request's callback.
		mRet = false;
		mErrMsg = null;
		mResult = null;

		// Any URL not starting with "http" (this also matches "https") is treated as a path and
		// appended to the fixed API base.
		if (!this.mUrl.startsWith("http"))
			this.mUrl = "https://api.sample-host.example/" + this.mUrl;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Without a Context no error string can be loaded, so the thread ends without a
				// callback.
				if (mContext == null)
					return;

				mClient = new DefaultHttpClient();
				try {
				    HttpParams param = mClient.getParams();
				    // Both values are in milliseconds: 10 seconds to connect and 10 seconds of
				    // silence while reading.
				    HttpConnectionParams.setConnectionTimeout(param, 10000);
				    HttpConnectionParams.setSoTimeout(param, 10000);
				    
					// The stored URL goes through WNUtility.serverUrl here, while the log line
					// below shows it as stored.
					HttpPost post = new HttpPost(WNUtility.serverUrl(mUrl));
					
					Log.i("http module host = ", mUrl);
					
					post.addHeader("Accept-Language", mAcceptLanguage);
					post.addHeader("User-Agent", mUserAgent);
					
					Vector<NameValuePair> value = new Vector<NameValuePair>();

					// user_id and access_key are added only when non-empty, and they come before
					// the entries of paramMap.
					if (mID != null && mID.length() > 0)
						value.add( new BasicNameValuePair("user_id", mID));
					
					if (mAccessKey != null && mAccessKey.length() > 0)
						value.add( new BasicNameValuePair("access_key", mAccessKey));
					
					Iterator<String> iter = mParam.keySet().iterator();
					while (iter.hasNext()) {
						String key = iter.next();
						String val = mParam.get(key);
						value.add( new BasicNameValuePair(key, val));
						
						// Values of the keys uid and pwd are kept out of the log; all other pairs
						// are logged.
						if(!"uid".equals(key) && !"pwd".equals(key))
							Log.i("wnhttppost",key+"="+val);
					}
					// Form encoding in UTF-8, so key "name" with value "a b" is sent as name=a+b.
					HttpEntity entity = new UrlEncodedFormEntity(value, "UTF-8");
					post.setEntity(entity);
					HttpResponse response = mClient.execute(post);
					
					StatusLine status = response.getStatusLine();
					int nResult = status.getStatusCode();

					// Only status 200 is success; any other code, 2xx included, goes to the error
					// branch.
					if (nResult == 200) {
						HttpEntity data = response.getEntity();
						StringBuilder sb = new StringBuilder();

						BufferedReader br = new BufferedReader(new InputStreamReader(data.getContent(), "UTF-8"));
												
						String strLine = null;
						// readLine drops line endings, so a body of "{", newline, "}" comes back
						// as "{}".
						while ((strLine = br.readLine()) != null) {
							sb.append(strLine);
						}
						
						mResult = sb.toString();
						
						mRet = true;
					} else {
						mRet = false;
						// The code is followed by the full status line, e.g. "404 HTTP/1.1 404 Not
						// Found".
						String tmp = String.format("%d %s", nResult, status.toString());
						WNUtility.log(tmp);
						mErrMsg = tmp;
					}
				} catch (UnknownHostException e) {
					mErrMsg = mContext.getString(R.string.err_internet_no_server);
				} catch (SocketTimeoutException e) {
					// These timeout types are IOException subclasses, so they must be caught
					// before the IOException clause to get the localized message.
					mErrMsg = mContext.getString(R.string.err_internet_no_connection);
				} catch (org.apache.http.conn.ConnectTimeoutException e) {
					mErrMsg = mContext.getString(R.string.err_internet_no_connection);
				} catch (IOException e) {
					mErrMsg = e.toString();
					WNUtility.log(e.toString());
				} catch (Exception e) {
					mErrMsg = e.toString();
					WNUtility.log(e.toString());
				}

				// Runs whether the request succeeded or failed, freeing the connection before the
				// callback.
				mClient.getConnectionManager().shutdown();

				if (mContext != null) {
					if ( mRet ) {
						onCompleteListener.onResult(true, mResult);
					} else {
						// Covers failures whose handler left no message, reporting the generic
						// error string instead.
						if (mErrMsg == null) {
							mErrMsg = mContext.getString(R.string.global_occur_error);
						}
						onCompleteListener.onResult(false, mErrMsg);
					}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Sends the same form as connect, but writes the response body to a file and passes that
	 * file's path to onCompleteListener.
	 */
	public void connect2(String id, String aKey, String url,
			HashMap<String, String> paramMap) {
		
		this.mID = id;
		this.mAccessKey = aKey;
		this.mUrl = url;
		this.mParam = paramMap;
		mRet = false;
		mErrMsg = null;
		mResult = null;

		if (!this.mUrl.startsWith("http"))
			this.mUrl = "https://api.sample-host.example/"  + this.mUrl;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (mContext == null)
					return;
				
				mClient = new DefaultHttpClient();
				FileOutputStream fos = null;
				try {
				    HttpParams param = mClient.getParams();
				    HttpConnectionParams.setConnectionTimeout(param, 10000);
				    HttpConnectionParams.setSoTimeout(param, 10000);
				    
					HttpPost post = new HttpPost(WNUtility.serverUrl(mUrl));
					
					Log.i("http module host = ", mUrl);
					
					post.addHeader("Accept-Language", mAcceptLanguage);
					post.addHeader("User-Agent", mUserAgent);
					
					Vector<NameValuePair> value = new Vector<NameValuePair>();

					if (mID != null && mID.length() > 0)
						value.add( new BasicNameValuePair("user_id", mID));
					
					if (mAccessKey != null && mAccessKey.length() > 0)
						value.add( new BasicNameValuePair("access_key", mAccessKey));
					
					Iterator<String> iter = mParam.keySet().iterator();
					while (iter.hasNext()) {
						String key = iter.next();
						String val = mParam.get(key);
						value.add( new BasicNameValuePair(key, val));
						
						if(!"uid".equals(key) && !"pwd".equals(key))
							Log.i("wnhttppost",key+"="+val);
					}
					HttpEntity entity = new UrlEncodedFormEntity(value, "UTF-8");
					post.setEntity(entity);
					HttpResponse response = mClient.execute(post);
					// Throwing here makes a non-200 response reach the IOException handler, so the
					// status line becomes the error message.
					if (response.getStatusLine().getStatusCode() != 200)
						throw new IOException(response.getStatusLine().toString());
					
					// the response body is saved to a fixed file on external storage
					File newPathData = new File (Environment.getExternalStorageDirectory().getAbsolutePath() + "/DailyCouple/vm/dl/"); 
					// Creates the download directory tree on first use.
					if(!newPathData.isDirectory())
			            newPathData.mkdirs();
			        
			        // The file name is fixed, so each download overwrites the previous one.
			        File file = new File(newPathData, "vm_download.mp3");
					fos  = new FileOutputStream(file);
			        InputStream is = response.getEntity().getContent();
			        // getContentLength returns -1 when the length is unknown; the value is only
			        // logged and does not limit the copy.
			        int contentSize = (int) response.getEntity().getContentLength();
					
			        Log.i("WNHttpPost", "-- Content size = [" + contentSize +  "] ---");
			        
			        BufferedInputStream bis = new BufferedInputStream(is, 2048);
	                byte[] buffer = new byte[2048];
	                int count = 0;
	                // read returns -1 at end of stream, so the body is copied in chunks of up to
	                // 2048 bytes.
	                while ((count = bis.read(buffer)) > 0) {
	                	fos.write(buffer, 0, count);
	                }
	                // The path is the external storage directory followed by
	                // /DailyCouple/vm/dl/vm_download.mp3.
	                mResult = file.toString();
	                mRet = true;
				} catch (UnknownHostException e) {
					mErrMsg = mContext.getString(R.string.err_internet_no_server);
				} catch (SocketTimeoutException e) {
					mErrMsg = mContext.getString(R.string.err_internet_no_connection);
				} catch (org.apache.http.conn.ConnectTimeoutException e) {
					mErrMsg = mContext.getString(R.string.err_internet_no_connection);
				} catch (IOException e) {
					mErrMsg = e.toString();
					WNUtility.log(e.toString());
				} catch (Exception e) {
					mErrMsg = e.toString();
					WNUtility.log(e.toString());
				}finally{
					try {
						if(fos != null)
							fos.close();
					} catch (IOException e) {
						// A close failure after a full copy turns the result into failure, and
						// with mErrMsg still null the generic message is reported.
						mRet = false;
					}
				}
				mClient.getConnectionManager().shutdown();

				if (mContext != null) {
					if ( mRet ) {
						onCompleteListener.onResult(true, mResult);
					} else {
						if (mErrMsg == null) {
							mErrMsg = mContext.getString(R.string.global_occur_error);
						}
						onCompleteListener.onResult(false, mErrMsg);
					}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Uploads paramMap as text parts and each fileMap entry as a file part, then passes the
	 * response text and the untouched userMap to onFileCompleteListener.
	 */
	public void sendFile(final String id, final String aKey, String url, HashMap<String, String> paramMap, HashMap<String, String> fileMap, final HashMap<String, String> userMap) {
		this.mID = id;
		this.mAccessKey = aKey;
		this.mUrl = url;
		this.mParam = paramMap;
		this.mFileMap = fileMap;
		mRet = false;
		mErrMsg = null;
		mResult = null;

		if (!this.mUrl.startsWith("http"))
			this.mUrl ="https://api.sample-host.example/" + this.mUrl;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				if (mContext == null)
					return;
				
				// Uses a separate client field, mFileClient, from the one used by connect and
				// connect2.
				mFileClient = new DefaultHttpClient();
				
				try {
				    HttpParams param = mFileClient.getParams();
				    
				    HttpConnectionParams.setConnectionTimeout(param, 10000);
				    HttpConnectionParams.setSoTimeout(param, 10000);
				    
					HttpPost post = new HttpPost(WNUtility.serverUrl(mUrl));
					
					Log.i("http module host = ", mUrl);
					
					post.addHeader("Accept-Language", mAcceptLanguage);
					post.addHeader("User-Agent", mUserAgent);
					
				    MultipartEntity multiEntity = new MultipartEntity();
				    
				    // Unlike connect, only null is checked here, so empty strings are still sent
				    // as parts.
				    if (mID != null)
				    	multiEntity.addPart("user_id", new StringBody(mID));
				    
				    if (mAccessKey != null)
				    	multiEntity.addPart("access_key", new StringBody(mAccessKey));
				    
					Iterator<String> iter = mParam.keySet().iterator();
					while (iter.hasNext()) {
						String key = iter.next();
						String val = mParam.get(key);
						// Text values are encoded as UTF-8 parts named after their keys.
						multiEntity.addPart(key, new StringBody(val, Charset.forName("UTF-8")));
					}
					
					if (mFileMap != null) {
						iter = mFileMap.keySet().iterator();
						while (iter.hasNext()) {
							String key = iter.next();
							String sFile = mFileMap.get(key);
							
							if (sFile != null) {
								File photo = new File(sFile);
								MimeTypeMap mime = MimeTypeMap.getSingleton();
								// The extension is the text after the last dot, so "a.photo.png"
								// gives "png"; a name without a dot gives the whole name.
								String ext = photo.getName().substring(
								        photo.getName().lastIndexOf(".") + 1);
								String type = mime.getMimeTypeFromExtension(ext);
								
								// When Android gives no type or an octet-stream type, the
								// case-sensitive full match maps png/gif to image/<ext>, jpg/jpeg
								// to image/jpeg and mp3 to audio/mpeg; any other extension is
								// skipped, so that file is not uploaded.
								if (type == null || "".equals(type) || type.contains("oct")) {
									if (ext.matches("(png|gif)")) {
										type = "image/" + ext;
									} else if (ext.matches("(jpg|jpeg)")) {
										type = "image/jpeg";
									} else if (ext.matches("(mp3)")) {
										type = "audio/mpeg";
									} else {
										continue;
									}
								}

								// The part is named by the map key and carries the resolved MIME
								// type.
								ContentBody pic = new FileBody(photo, type);
								
								multiEntity.addPart(key, pic);
							}
						}
						
						post.setEntity(multiEntity);
					}		    
					
					
					HttpResponse response = mFileClient.execute(post);
					
					StatusLine status = response.getStatusLine();
					int nResult = status.getStatusCode();

					if (nResult == 200) {
						HttpEntity data = response.getEntity();
						StringBuilder sb = new StringBuilder();
						String strLine = null;

						BufferedReader br = new BufferedReader(new InputStreamReader(data.getContent(), "UTF-8"));
						while ((strLine = br.readLine()) != null) {
							sb.append(strLine);
						}
						mResult = sb.toString();
						mRet = true;
					} else {
						mRet = false;
						String tmp = String.format("%d %s", nResult, status.toString());
						WNUtility.log(tmp);
						mErrMsg = tmp;
					}
				} catch (UnknownHostException e) {
					mErrMsg = mContext.getString(R.string.err_internet_no_server);
				} catch (SocketTimeoutException e) {
					mErrMsg = mContext.getString(R.string.err_internet_no_connection);
				} catch (org.apache.http.conn.ConnectTimeoutException e) {
					mErrMsg = mContext.getString(R.string.err_internet_no_connection);
				} catch (IOException e) {
					// These handlers only print the trace and leave mErrMsg null, so the callback
					// reports the generic error string.
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				mFileClient.getConnectionManager().shutdown();
				if (mContext != null) {
					if ( mRet ) {
						// userMap is final so this anonymous Runnable can hand it back on both
						// success and failure.
						onFileCompleteListener.onResult(true, mResult, userMap);
					} else {
						if (mErrMsg == null) {
							mErrMsg = mContext.getString(R.string.global_occur_error);
						}
						onFileCompleteListener.onResult(false, mErrMsg, userMap);
					}
				}
			}
		});
		thread.start();
	
	}
		
	/**
	 * Calls onCompleteListener at once on the calling thread with success and a null result,
	 * without sending a request.
	 */
	private void sendTestData(final String url) {
	
		String result = null;
				
		onCompleteListener.onResult( true, result );
	}
	
}
