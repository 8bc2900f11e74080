/*
 * One Activity that either records a voice clip to an MP3 file on external storage and lets the
 * user replay, use or send it, or downloads a voice message and plays it. The integer
 * "record_time" extra picks which. onCreate chooses the layout and wires the views, a single click
 * listener dispatches every button by view id, and a CountDownTimer limits each recording's
 * length. All server calls share one WNHttpPost and one mPostParam map; each request first
 * installs its own completion listener, so a newer request replaces the listener of an older one.
 * Completion callbacks post UI work through runOnUiThread, dismiss the shared progress dialog, and
 * may open dialogs that lead to further requests (likes check, like, coin balance, matching).
 * Playback state is shared through mPlayer, bListening and isPause.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioRecorder extends Activity {
	final String TAG = "AudioRecorder";
	
	final String FILE_TYPE_MP3 = ".mp3";
	
	/**
	 * Seconds shown in tvCountDown; decremented on each timer tick while recording and reset to
	 * the full length whenever recording stops.
	 */
	private int mCountDown = 0;
	/**
	 * Mode chosen by the "record_time" extra, 0 when absent. 10, 20 and 30 are recorder modes; 10
	 * and 30 record for that many seconds, but 20 records for 30. 100 and 200 pick the inbox and
	 * sent playback layouts, and every other value, 0 included, picks the plain playback layout.
	 */
	private int mRecordTime = 0;
	/**
	 * Effective recording length in seconds: 30 when mRecordTime is 20, otherwise mRecordTime.
	 * Every handler that reads it recomputes it first.
	 */
	private int mRecordTime2 = 0;
	final int CUSTOM_FREQ_SOAP = 2;
	/**
	 * Non-null only while a recording countdown runs. The stop, play and use handlers test it to
	 * decide whether a recording is still in progress and must be stopped.
	 */
	CountDownTimer timer = null;
	/**
	 * The view fields are static, so every instance of this activity shares them, and the most
	 * recent onCreate decides what they point to.
	 */
	private static ImageView startRecordingButton;
	private static ImageView stopRecordingButton;
	private static ImageView startPlaybackButton;
	private static TextView tvCountDown;
	private static TextView tvPlaying;
	private static TextView tvUseButton;
	private static TextView tvVmSendButton;
	private static TextView tvVmTitle;
	private static TextView tvProfileButton;
	private static ImageView ivReturnRec;
	private static ImageView ivProfilePic;
	private static ImageView ivPlaybackStart;
	private static ImageView ivPlaybackStop;
	/**
	 * Display name of the other member. It is shown as a title and passed on to the recorder and
	 * profile screens.
	 */
	private String toName = "No name";
	/**
	 * Server id of the voice message, taken from the "voice_id" extra. The download, likes-check,
	 * like and send requests pass it as "voice_id".
	 */
	private String mVoiceId = null;
	private static TextView tvUserName;
	private static ImageView ivUserPic;
	/**
	 * Read only in mode 100 when playback ends. The value "2" triggers readGM.
	 */
	private String mUsage = null;
	private String mProfile = "";
	private String mProfile100 = "";
	private String mProfile400 = "";
	/**
	 * In mode 30 it decides whether the send button uploads directly or opens the confirm screen.
	 * In mode 100 it decides whether the reply button opens the recorder or the coin dialog.
	 */
	private boolean bInteractive;
	
	/**
	 * True while playback started from this screen is running. A pause clears it, and isPause
	 * records that state instead.
	 */
	private boolean bListening = false;
	/**
	 * Own member id, parsed from the stored access key. It stays "" when no key is stored, and the
	 * likes and matching follow-ups are skipped in that case.
	 */
	private String mID = "";
	private String mAccessKey = null;
	/**
	 * Member id of the other party. Comparing it with mID keeps the likes check and matching
	 * request from running on one's own messages.
	 */
	private String mFID = "";
	private MediaPlayer mPlayer = null;
	/**
	 * Path of the MP3 written by RecMicToMp3 and played back in recorder modes. The same path is
	 * what gets returned, uploaded or sent.
	 */
	private static String recordingFile = null;
	/**
	 * Set from the download result on success and later passed to MediaPlayer as the data source.
	 * It stays null until the download succeeds.
	 */
	private String dlVoiceMessageFile = null;
	
	private RecMicToMp3 mRecMicToMp3 = null;

	/**
	 * Request parameters shared by every request. Each request method clears the map before
	 * filling it, so nothing carries over from an earlier call.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private WNHttpPost mHttpPost;
	/**
	 * Set false before a request and true by the completion callback when the server returns code
	 * 0. The UI runnables read it afterwards. The req methods return whatever it holds when
	 * connect returns.
	 */
	private boolean mRet = false;
	/**
	 * Server error text, URL-decoded, or a generic string filled in by the UI runnable when
	 * nothing more specific was received.
	 */
	private String mErrMsg;			
	/**
	 * At most one progress dialog at a time. startProgressbar does nothing while one exists.
	 */
	private ProgressDialog mProgDlg = null;
	/**
	 * Last coin balance read from the server. It is compared against the send threshold.
	 */
	private int mCurrentCoins = 0;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();		
		// Each extra is read only when present, so the field defaults above stay in place for
		// missing extras.
		if (i.hasExtra("record_time") == true) {
			mRecordTime = i.getIntExtra("record_time", 0);
		}
		if (i.hasExtra("fid") == true) {
			mFID = i.getStringExtra("fid");
		}
		
        mHttpPost = new WNHttpPost(this);
		// The stored key has the form "id,key": the part before the first comma becomes mID and
		// the part after it mAccessKey. With no stored key, mID stays "" and mAccessKey stays
		// null.
		String sKey = WNUtility.getAccessKey(this);
		if (sKey != null) {
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
		}
		        
		// record_time 10/20/30 opens a recorder screen, anything else a playback screen
		if (mRecordTime == 10) {
	        // Mode 10 uses the recorder layout without a title override. The countdown starts at
	        // 10.
	        setContentView(R.layout.audio_recorder_activity);
	        
			
			tvPlaying = (TextView) findViewById(R.id.tvPlaying); 
	        tvCountDown = (TextView) findViewById(R.id.tvCountDown); 
	        mCountDown = mRecordTime;
	        tvCountDown.setText(String.valueOf(mCountDown));
	        
	        startRecordingButton = (ImageView) findViewById(R.id.startRecordingButton);
	        startRecordingButton.setOnClickListener(onClickListener);
	        stopRecordingButton = (ImageView) findViewById(R.id.stopRecordingButton);
	        stopRecordingButton.setOnClickListener(onClickListener);
	        startPlaybackButton = (ImageView) findViewById(R.id.startPlaybackButton);
	        startPlaybackButton.setOnClickListener(onClickListener);
	        tvUseButton = (TextView) findViewById(R.id.tvUseButton);
	        tvUseButton.setOnClickListener(onClickListener);

	        startRecordingButton.setEnabled(true);
	        stopRecordingButton.setEnabled(true);
	        startPlaybackButton.setEnabled(false);
	        tvUseButton.setEnabled(false);
	        
	        // Each recorder mode has its own file name; for mode 10 the path ends in
	        // /DailyCouple/vm/record_10.mp3.
	        recordingFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DailyCouple/vm/" + "record_"+mRecordTime+FILE_TYPE_MP3;
			// The recorder is only created here, with the path and 8000. Recording begins when
			// startRecordingButton calls start.
			mRecMicToMp3 = new RecMicToMp3(recordingFile, 8000);
		} else if (mRecordTime == 20) {
	        setContentView(R.layout.audio_recorder_activity);
	        
			tvVmTitle = (TextView) findViewById(R.id.tvVmTitle);
			tvVmTitle.setText(R.string.menu_vm);

			tvPlaying = (TextView) findViewById(R.id.tvPlaying);
	        tvCountDown = (TextView) findViewById(R.id.tvCountDown); 
	        // Mode 20 shows and records 30 seconds, not 20.
	        mCountDown = 30;
	        tvCountDown.setText(String.valueOf(mCountDown));
	        
	        startRecordingButton = (ImageView) findViewById(R.id.startRecordingButton);
	        startRecordingButton.setOnClickListener(onClickListener);
	        stopRecordingButton = (ImageView) findViewById(R.id.stopRecordingButton);
	        stopRecordingButton.setOnClickListener(onClickListener);
	        startPlaybackButton = (ImageView) findViewById(R.id.startPlaybackButton);
	        startPlaybackButton.setOnClickListener(onClickListener);
	        tvUseButton = (TextView) findViewById(R.id.tvUseButton);
	        tvUseButton.setOnClickListener(onClickListener);
	        
	        startRecordingButton.setEnabled(true);
	        stopRecordingButton.setEnabled(true);
	        startPlaybackButton.setEnabled(false);
	        tvUseButton.setEnabled(false);
	        
	        recordingFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DailyCouple/vm/" + "record_"+mRecordTime+FILE_TYPE_MP3;
			mRecMicToMp3 = new RecMicToMp3(recordingFile, 8000);
		} else if (mRecordTime == 30) {
	        // Mode 30 uses the send layout with the recipient's name and picture. It has a send
	        // button in place of the use button.
	        setContentView(R.layout.audio_send_recorder_activity);
	        
			tvVmTitle = (TextView) findViewById(R.id.tvVmTitle);
			tvVmTitle.setText(R.string.menu_vm);
			
	        if (i.hasExtra("profile_img") == true) {
	        	mProfile = i.getStringExtra("profile_img");
	        }
	        ivUserPic = (ImageView) findViewById(R.id.ivUserPic);
			// Any profile value other than the literal "No Image" is handed to WNImageDownloader
			// to load into the view.
			if(mProfile.equals("No Image") != true) {
				WNImageDownloader mDownloader = new WNImageDownloader();
				mDownloader.download(mProfile, ivUserPic);
			}
			if(i.hasExtra("voice_id") == true) {
				mVoiceId = i.getStringExtra("voice_id");
			}
			
			tvUserName = (TextView) findViewById(R.id.tvUserName);
	        if (i.hasExtra("name") == true) {
				toName = i.getStringExtra("name");
			}
	        tvUserName.setText(toName);

			// Defaults to false, which routes a send through the VoiceMessageConfirm screen.
			bInteractive = i.getBooleanExtra("interactive", false);			
			
			tvPlaying = (TextView) findViewById(R.id.tvPlaying);
	        tvCountDown = (TextView) findViewById(R.id.tvCountDown); 
	        mCountDown = mRecordTime;
	        tvCountDown.setText(String.valueOf(mCountDown));
	        
	        startRecordingButton = (ImageView) findViewById(R.id.startRecordingButton);
	        startRecordingButton.setOnClickListener(onClickListener);
	        stopRecordingButton = (ImageView) findViewById(R.id.stopRecordingButton);
	        stopRecordingButton.setOnClickListener(onClickListener);
	        startPlaybackButton = (ImageView) findViewById(R.id.startPlaybackButton);
	        startPlaybackButton.setOnClickListener(onClickListener);
	        tvVmSendButton = (TextView) findViewById(R.id.tvVmSendButton);
	        tvVmSendButton.setOnClickListener(onClickListener);
	        
	        startRecordingButton.setEnabled(true);
	        stopRecordingButton.setEnabled(true);
	        startPlaybackButton.setEnabled(false);
	        tvVmSendButton.setEnabled(false);
	        
	        recordingFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DailyCouple/vm/" + "record_"+mRecordTime+FILE_TYPE_MP3;
			mRecMicToMp3 = new RecMicToMp3(recordingFile, 8000);
		} else if (mRecordTime == 100) {
	        // Mode 100 plays a received message. It shows the large profile image, a profile
	        // button and a reply button, and starts the download right away.
	        setContentView(R.layout.audio_listen2vm_inbox_activity);
	        
			tvVmTitle = (TextView) findViewById(R.id.tvVmTitle);
	        if (i.hasExtra("name") == true) {
				toName = i.getStringExtra("name");
			}
			tvVmTitle.setText(toName);
			
			ivProfilePic = (ImageView) findViewById(R.id.ivProfilePic);
	        if (i.hasExtra("profile_img_100") == true) {
	        	mProfile100 = i.getStringExtra("profile_img_100");
	        }
	        if (i.hasExtra("profile_img_400") == true) {
	        	mProfile400 = i.getStringExtra("profile_img_400");
				if(mProfile400.equals("No Image") != true) {
					WNImageDownloader mDownloader = new WNImageDownloader();
					mDownloader.download(mProfile400, ivProfilePic);
				}				
			}		

			if(i.hasExtra("voice_id") == true) {
				mVoiceId = i.getStringExtra("voice_id");
			}
			if(i.hasExtra("usage") == true) {
				mUsage = i.getStringExtra("usage");
			}
			tvProfileButton = (TextView) findViewById(R.id.tvProfileButton);
	        tvProfileButton.setOnClickListener(onClickListener);
			ivReturnRec = (ImageView) findViewById(R.id.ivReturnRec);
			// Only the interactive flag changes the reply button's image. The click handler also
			// reads the flag to choose the reply path.
			if(i.hasExtra("interactive") == true) {
				bInteractive = i.getBooleanExtra("interactive", false);
				if(bInteractive == true)
				{
					ivReturnRec.setImageResource(R.drawable.an_free_return_recording);
				}
			}	
	        ivReturnRec.setOnClickListener(onClickListener);
	        
	        ivPlaybackStart = (ImageView) findViewById(R.id.ivPlaybackStart);
	        ivPlaybackStart.setOnClickListener(onClickListener);
	        ivPlaybackStop = (ImageView) findViewById(R.id.ivPlaybackStop);
	        ivPlaybackStop.setOnClickListener(onClickListener);

	        // The progress dialog shown here is dismissed by onDownLoadVoiceMessageComplete
	        // whether the download succeeded or not.
	        startProgressbar();
	        reqDownLoadVoiceMessage();
		} else if (mRecordTime == 200) {
	        // Mode 200 is the same playback screen as mode 100 but without a reply button or usage
	        // handling.
	        setContentView(R.layout.audio_listen2vm_send_activity);
	        
			tvVmTitle = (TextView) findViewById(R.id.tvVmTitle);
	        if (i.hasExtra("name") == true) {
				toName = i.getStringExtra("name");
			}
			tvVmTitle.setText(toName);
			
			ivProfilePic = (ImageView) findViewById(R.id.ivProfilePic);
	        if (i.hasExtra("profile_img_100") == true) {
	        	mProfile100 = i.getStringExtra("profile_img_100");
	        }
	        if (i.hasExtra("profile_img_400") == true) {
	        	mProfile400 = i.getStringExtra("profile_img_400");
				if(mProfile400.equals("No Image") != true) {
					WNImageDownloader mDownloader = new WNImageDownloader();
					mDownloader.download(mProfile400, ivProfilePic);
				}
			}		

			if(i.hasExtra("voice_id") == true) {
				mVoiceId = i.getStringExtra("voice_id");
			}

			tvProfileButton = (TextView) findViewById(R.id.tvProfileButton);
	        tvProfileButton.setOnClickListener(onClickListener);

	        ivPlaybackStart = (ImageView) findViewById(R.id.ivPlaybackStart);
	        ivPlaybackStart.setOnClickListener(onClickListener);
	        ivPlaybackStop = (ImageView) findViewById(R.id.ivPlaybackStop);
	        ivPlaybackStop.setOnClickListener(onClickListener);

	        startProgressbar();
	        reqDownLoadVoiceMessage();
		} else {
	        // The default playback layout, used for mode 0. Here the profile picture acts as a
	        // like button.
	        setContentView(R.layout.audio_listen2vm_activity);
	        
			tvVmTitle = (TextView) findViewById(R.id.tvVmTitle);
	        if (i.hasExtra("name") == true) {
				toName = i.getStringExtra("name");
			}
			tvVmTitle.setText(toName);
			ivProfilePic = (ImageView) findViewById(R.id.ivProfilePic);
	        if (i.hasExtra("profile_img") == true) {
	        	mProfile = i.getStringExtra("profile_img");
				if(mProfile.equals("No Image") != true) {
					WNImageDownloader mDownloader = new WNImageDownloader();
					mDownloader.download(mProfile, ivProfilePic);
				}
			}
	        ivProfilePic.setOnClickListener(onClickListener);
			if(i.hasExtra("voice_id") == true) {
				mVoiceId = i.getStringExtra("voice_id");
			}
	        ivPlaybackStart = (ImageView) findViewById(R.id.ivPlaybackStart);
	        ivPlaybackStart.setOnClickListener(onClickListener);
	        ivPlaybackStop = (ImageView) findViewById(R.id.ivPlaybackStop);
	        ivPlaybackStop.setOnClickListener(onClickListener);
	        
	        // The picture stays disabled until the first press of ivPlaybackStart enables it, so a
	        // like can only be offered after listening starts.
	        ivProfilePic.setEnabled(false);
	        
	        startProgressbar();
	        reqDownLoadVoiceMessage();
		}
		
	    // The directory is created after the recorder is constructed but before any recording can
	    // start, since recording only begins on a click. mkdirs does nothing when the directory
	    // already exists.
	    File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DailyCouple/vm/");
	    path.mkdirs();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1942:
            	finish();
            	break;
            default:
            	break;
            }
        }
	}
    
    /**
     * Hands the recording path back to the caller under "vm_pr". The use-button handler calls
     * finish() right after this.
     */
    private void usedVMFile() {
    	Intent i = new Intent(getApplicationContext(), Profile.class);
		i.putExtra("vm_pr", recordingFile);
		setResult(RESULT_OK, i);
	}
    
    /**
     * Uploads the recording as the multipart field "voice" with no other parameters. The activity
     * finishes right after this call, and the completion listener only logs and dismisses any
     * progress dialog.
     */
    private void GMusedVMFile() {
        mHttpPost.setOnLoadFileCompleteListener(reqGMVoiceMessageComplete);
		
		mPostParam.clear();
		// mVmFileParam is declared further down, but as a field it is initialized at construction,
		// before any method can run.
		mVmFileParam.clear();
		if (recordingFile != null && recordingFile.length() > 0) {
			mVmFileParam.put("voice", recordingFile);
		}
		
		
		mHttpPost.sendFile(mID, mAccessKey, 
				"https://api.voice-service.example/gm/vm_regist", mPostParam, mVmFileParam, null);
	}
    
    /**
     * Interactive replies upload at once through reqVoiceMessage. Otherwise the confirm screen
     * receives the file path and member id, and its OK result closes this activity through
     * onActivityResult.
     */
    private void sendVMFile() {
    	if(bInteractive == true) {
    		reqVoiceMessage();
    	} else {
    		Intent intent = new Intent(getApplicationContext(), VoiceMessageConfirm.class);
    		intent.putExtra("vm_filepath", recordingFile);
    		intent.putExtra("mem_id", mFID);
    		startActivityForResult(intent, 1942);
    	}
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Only logs a non-zero server code or a JSON failure. Nothing is shown to the user; the UI
	 * thread just dismisses the progress dialog.
	 */
	private WNHttpPost.OnLoadFileCompleted reqGMVoiceMessageComplete = new WNHttpPost.OnLoadFileCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			if(bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode != 0) {
						Log.i("Error Msg", "[err.msg] =" + URLDecoder
								.decode(json.getString("msg")));
					}
					
				} catch (JSONException e) {
					WNUtility.log(e.getMessage());
				}
			}
			
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();

				}
			});
		}
	};
	
    
    
    
	/**
	 * Asks the server whether the current user has already liked this voice message. mRet is reset
	 * so the callback alone decides success.
	 */
	private boolean reqLikesCheckVoiceMessage() {
		WNUtility.log("readSelectSpot()");
		mRet = false;
		mHttpPost.setOnLoadCompleteListener(onLikesCheckVoiceMessageComplete);
		
		mPostParam.clear();
		mPostParam.put("voice_id", mVoiceId);
		
		mHttpPost.connect(mID, mAccessKey, 
				"https://api.voice-service.example/voice/voice_likes_check", mPostParam);
		return mRet;
	}
	
	private WNHttpPost.OnLoadCompleted onLikesCheckVoiceMessageComplete = new WNHttpPost.OnLoadCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result) {
			// Stays false when the request fails or the field is missing, which leads to the like
			// prompt on a successful response.
			boolean bLikesCheck = false;
			if(bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {
						if(json.has("voice_likes_check") == true) {
							bLikesCheck = json.getBoolean("voice_likes_check");
						}
						mRet = true;
					} else {
	    				mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			final boolean bLikesCheckFlag = bLikesCheck;
			runOnUiThread(new Runnable() {
               public void run() {
            	   stopProgressbar();
            	   
            	   // Errors only fill in mErrMsg here. The like prompt appears only when the
            	   // server answered code 0 and reported no existing like.
            	   if(mRet != true) {
                       if(mErrMsg == null) 
                    	   mErrMsg = getString(R.string.global_occur_error);
                   }
            	   else {
            		   if(bLikesCheckFlag == false){
            			   onWantAlertDialog();
            		   }
            	   }
               }
           });
		}
	};
    
	/**
	 * true starts a fresh player on the given file; false stops and releases the current one, and
	 * the file name is then unused.
	 */
	private void onPlay(boolean start, String vmFileName) {
		if (start) {
			startPlaying(vmFileName);
		} else {
			stopPlaying();
		}
	}
	
	private void startPlaying(String fileName) {
		// A new MediaPlayer is made on every start. stopPlaying releases it, and a pause keeps it
		// so onPauseStart can resume it.
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(fileName);
			// prepare() is synchronous, so start() is called only after the file has been opened
			// and decoded.
			mPlayer.prepare();
			mPlayer.start();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                	// Recorder modes reset the countdown display to the full length, so mode 20
                	// shows 30 again.
                	if (mRecordTime == 20) { 
                		mRecordTime2 = 30; 
                	} else {
                		mRecordTime2 = mRecordTime;
                	}
                	
                	if (mRecordTime == 10 ||  mRecordTime == 20 ||  mRecordTime == 30) {
                		tvPlaying.setVisibility(View.GONE);
	            		tvCountDown.setText(String.valueOf(mRecordTime2));
	            		tvCountDown.setVisibility(View.VISIBLE);
	            		// When playback was started from this screen, finishing it re-enables the
	            		// play button and releases the player through stopPlaying.
	            		if (bListening == true) {
		            		startPlaybackButton.setEnabled(true);
		            		bListening = false;
			        		onPlay(false, "");	            		
	            		}
                	} else {
                		ivPlaybackStart.setEnabled(true);
                		ivPlaybackStop.setEnabled(false);
                		if (bListening == true) {
		            		bListening = false;
		    				ivPlaybackStart.setImageResource(R.drawable.an_play);
		            		onPlay(false, "");	            		
	            		} 
                		// After playback ends in mode 0, a likes check follows unless mID is empty
                		// or equals mFID, which is the message's owner.
                		if(mRecordTime == 0) {
                			if(mID != null && mID.length() > 0) {
                	        	if (mID.equals(mFID) != true) {
                	        		reqLikesCheckVoiceMessage();
                	        	}
                	        }
                		}
                		else if(mRecordTime == 100) {
                			// In mode 100 only usage "2" asks for guaranteed matching, under the
                			// same mID and mFID conditions as the likes check.
                			if (mUsage.equals("2")) {
	                            if (mID != null && mID.length() > 0) {
	                                   if (mID.equals(mFID) != true) {
	                                		   readGM();
	                                   }
	                            }
                			}
                		}
                	}
               } 
            });
		} catch (IOException e) {}
		
		
		
	}

	/**
	 * Requires mPlayer to be non-null. Clearing both flags makes the next play press create a new
	 * player instead of resuming.
	 */
	private void stopPlaying() {
		bListening = false;
		isPause = false;
		mPlayer.pause();
		mPlayer.release();
		mPlayer = null;
		
        // Runs the same mode-dependent follow-up as the completion listener: a likes check in mode
        // 0, or a matching request in mode 100 with usage "2".
        if(mRecordTime == 0) {
			if(mID != null && mID.length() > 0) {
	        	if (mID.equals(mFID) != true) {
	        		reqLikesCheckVoiceMessage();
	        	}
	        }
		}
        else if(mRecordTime == 100) {
        	if (mUsage.equals("2")) {
                if (mID != null && mID.length() > 0) {
                       if (mID.equals(mFID) != true) {
                    	   readGM();
                       }
                }
        	}
        }
	}
	
	/**
	 * True between a pause and the next stop. ivPlaybackStart uses it to resume the existing
	 * player rather than open the file again.
	 */
	private boolean isPause = false;
	private void onPauseStart(boolean start) {
		if (start) {
			mPlayer.start();
		} else {
			isPause = true;
			mPlayer.pause();
		}
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
             // Starting a recording enables play and use or send right away. The countdown display
             // is reset to the full length before the timer starts.
             case R.id.startRecordingButton:
         		startRecordingButton.setEnabled(false);
         		stopRecordingButton.setEnabled(true);
         		startPlaybackButton.setEnabled(true);
         		if (mRecordTime == 10) {
         			tvUseButton.setEnabled(true);
         		} else if (mRecordTime == 20) {
         			tvUseButton.setEnabled(true);
         		} else if (mRecordTime == 30) {
         			tvVmSendButton.setEnabled(true);
               	}
         		
         		if (mRecordTime == 20) {
             		mCountDown = 30;
         		} else {
             		mCountDown = mRecordTime;
             	}
         		tvCountDown.setText(String.valueOf(mCountDown));
         		startRecordingButton.setImageResource(R.drawable.an_recording);
				if (mRecordTime == 10) {
					tvUseButton.setText(R.string.vm_use_btn);
	         	} else if (mRecordTime == 20) {
	         		tvUseButton.setText(R.string.vm_use_btn);
	         	} else if (mRecordTime == 30) {
	         		tvVmSendButton.setText(R.string.vm_send_btn);
	         	}
	
				startPlaybackButton.setImageResource(R.drawable.an_play);
				// The recorder is started before the timer so the countdown tracks an active
				// recording.
				mRecMicToMp3.start();
				
				if (mRecordTime == 20) {
					mRecordTime2 = 30;
				} else {
					mRecordTime2 = mRecordTime;
				}
         		
         		// Runs one second longer than the recording length and ticks every second; for
         		// mode 10 that is 11000 ms. Each tick lowers the displayed count.
         		timer = new CountDownTimer((mRecordTime2+1)*1000, 1000) {
         		    public void onTick(long millisUntilFinished) {
         		    	mCountDown = mCountDown - 1;
         		    	tvCountDown.setText(String.valueOf(mCountDown));
         		    	
         		    	// Reaching 0 ends the recording from the tick handler. onFinish then stops
         		    	// the recorder again and restores the full-length display.
         		    	if (mCountDown == 0) {
         		    		startRecordingButton.setImageResource(R.drawable.an_record);
         		    		mRecMicToMp3.stop();
         		    	}
         		    }

         		    public void onFinish() {
         		    	mCountDown = mRecordTime2;
         		    	tvCountDown.setText(String.valueOf(mCountDown));
         		    	startRecordingButton.setImageResource(R.drawable.an_record);
         		    	mRecMicToMp3.stop();
         		    	// Clearing the timer tells the stop, play and use handlers that no
         		    	// recording is running.
         		    	timer = null;
         		    }
         		}.start();
         		
         		
             	break;
            // With playback running it stops playback and restores the countdown display.
            // Otherwise it stops an active countdown and its recording. After the timer has
            // finished by itself, it only changes the enabled states.
            case R.id.stopRecordingButton:
            	startRecordingButton.setEnabled(true);
         		stopRecordingButton.setEnabled(true);
         		startPlaybackButton.setEnabled(true);
         		if (mRecordTime == 20) {
             		mRecordTime2 = 30;
         		} else {
             		mRecordTime2 = mRecordTime;
             	}
         		if (mRecordTime == 10) {
         			tvUseButton.setEnabled(true);
         		} else if (mRecordTime == 20) {
         			tvUseButton.setEnabled(true);
         		} else if (mRecordTime == 30) {
         			tvVmSendButton.setEnabled(true);
               	}
         		
         		
             	if (bListening == true) {
             		onPlay(false, "");
             		tvPlaying.setVisibility(View.GONE);
             		tvCountDown.setText(String.valueOf(mRecordTime2));
             		tvCountDown.setVisibility(View.VISIBLE);
             	} else {
             		if (timer != null) {
             			timer.cancel();
             			timer = null;
             			mCountDown = mRecordTime2;
                 		tvCountDown.setText(String.valueOf(mCountDown));
                 		startRecordingButton.setImageResource(R.drawable.an_record);
             			mRecMicToMp3.stop();
             		}
             	}
             	
             	break;
            // Any recording in progress is ended before playback starts, so the player opens a
            // finished file.
            case R.id.startPlaybackButton:
            	startRecordingButton.setEnabled(true);
         		stopRecordingButton.setEnabled(true);
         		startPlaybackButton.setEnabled(false);
         		if ( mRecordTime == 20) { 
             		mRecordTime2 = 30; 
            	} else {
             		mRecordTime2 = mRecordTime;
             	}
         		
         		if (mRecordTime == 10) {
         			tvUseButton.setEnabled(true);
         		} else if (mRecordTime == 20) {
         			tvUseButton.setEnabled(true);
         		} else if (mRecordTime == 30) {
         			tvVmSendButton.setEnabled(true);
               	}
         		
				bListening = true;
				if (timer != null) {
					timer.cancel();
					timer = null;
					mCountDown = mRecordTime2;
			 		tvCountDown.setText(String.valueOf(mCountDown));
			 		mRecMicToMp3.stop();
				}
				
				// Recorder modes play the local recording. Other modes play the downloaded
				// message, which is null until its download succeeds.
				if (mRecordTime == 10 ||  mRecordTime == 20 ||  mRecordTime == 30) {
             		tvCountDown.setVisibility(View.GONE);
             		tvPlaying.setVisibility(View.VISIBLE);
					onPlay(true, recordingFile);
				} else {
					tvCountDown.setVisibility(View.GONE);
	        		tvPlaying.setVisibility(View.VISIBLE);
	        		onPlay(true, dlVoiceMessageFile);
				}
             	break;
            // The recording is stopped before use. Mode 20 uploads the file, while the other modes
            // return its path as the result. finish() runs immediately, without waiting for the
            // upload.
            case R.id.tvUseButton:
            	if (mRecordTime == 20) { 
            		mRecordTime2 = 30; 
            	} else {
            		mRecordTime2 = mRecordTime; 
            	}
            	if (timer != null) {
         			timer.cancel();
         			timer = null;
         			mCountDown = mRecordTime2;
                 	tvCountDown.setText(String.valueOf(mCountDown));
                 	startRecordingButton.setImageResource(R.drawable.an_record);
         			mRecMicToMp3.stop();
            	}
            	if (mRecordTime == 20)  {
            		GMusedVMFile();
            	 } else {
            		 usedVMFile();
            	 }
            	finish();
             	break;
            case R.id.tvVmSendButton:
            	if (timer != null) {
         			timer.cancel();
         			timer = null;
         			// Mode 30 is the only mode with this button, so mRecordTime is already the
         			// 30-second length.
         			mCountDown = mRecordTime;
                 	tvCountDown.setText(String.valueOf(mCountDown));
                 	startRecordingButton.setImageResource(R.drawable.an_record);
         			mRecMicToMp3.stop();
            	}
            	sendVMFile();
             	break;
             	
            // Playback is stopped first. A non-interactive reply asks for coin confirmation, while
            // an interactive one opens the mode 30 recorder with voice_id, so reqVoiceMessage
            // sends it as a reply.
            case R.id.ivReturnRec:
            	ivPlaybackStart.setEnabled(true);
            	ivPlaybackStop.setEnabled(false);
        		if (bListening == true) {
            		bListening = false;
    				ivPlaybackStart.setImageResource(R.drawable.an_play);
            		onPlay(false, "");	            		
        		} 
            	if(bInteractive == false) {
            		onVoiceMsgAlertDialog(toName);
            	} else {
            		Intent i = new Intent(getApplicationContext(), AudioRecorder.class);
            		i.putExtra("record_time", 30);
    				i.putExtra("fid", mFID);
    				i.putExtra("name", toName);
    				i.putExtra("interactive", bInteractive);
    				i.putExtra("voice_id", mVoiceId);
    				if (mProfile100 != null) {
    					i.putExtra("profile_img", mProfile100);
    		    	} else {
    		    		i.putExtra("profile_img", "No Imag");
    		    	}
    				startActivity(i);
            	}
            	break;
            // Toggles between pause and play. Play resumes a paused player when isPause is set and
            // otherwise starts a new one. The first press also enables the profile picture used
            // for likes in the default mode.
            case R.id.ivPlaybackStart:
            	ivProfilePic.setEnabled(true);
            	ivPlaybackStart.setEnabled(true);
            	ivPlaybackStop.setEnabled(true);
            	if (bListening == true) {
            		bListening = false;
    				ivPlaybackStart.setImageResource(R.drawable.an_play);
            		onPauseStart(false);	            		
        		} else {
        		
        			bListening = true;
        			ivPlaybackStart.setImageResource(R.drawable.an_pause);
        			if(isPause != true) {
        				if (mRecordTime == 10 ||  mRecordTime == 20 ||  mRecordTime == 30) {
        					onPlay(true, recordingFile);
        				} else {
        					onPlay(true, dlVoiceMessageFile);
        				}
        			}
        			else {
        				onPauseStart(true);
        			}
        		}
            	break;
            // A full stop releases the player, so the next play starts from the beginning.
            case R.id.ivPlaybackStop:
            	ivPlaybackStart.setEnabled(true);
            	ivPlaybackStop.setEnabled(false);
        		if (bListening == true) {
            		bListening = false;
    				ivPlaybackStart.setImageResource(R.drawable.an_play);
            		onPlay(false, "");	            		
        		} 
            	break;
            // Playback is stopped before the profile screen for mFID opens. This activity stays
            // open underneath.
            case R.id.tvProfileButton:
            	ivPlaybackStart.setEnabled(true);
            	ivPlaybackStop.setEnabled(false);
        		if (bListening == true) {
            		bListening = false;
    				ivPlaybackStart.setImageResource(R.drawable.an_play);
            		onPlay(false, "");	            		
        		} 
        		Intent i = new Intent(getApplicationContext(), ProfileView.class);
				i.putExtra("fid", mFID);
				startActivity(i);
	        	break;
            // Tapping the picture in the default mode re-runs the likes check, which may offer the
            // like prompt.
            case R.id.ivProfilePic:
            	if(mID != null && mID.length() > 0) {
    	        	if (mID.equals(mFID) != true) {
    	        		reqLikesCheckVoiceMessage();
    	        	}
    	        }
            	break;
            default:
            	break;
            }
        }
    };
    
    /**
     * The message is formatted with the member's name. The positive button carries the cancel
     * label and only closes; the negative button carries the agree label and starts the coin
     * balance check.
     */
    protected void onVoiceMsgAlertDialog(String name) {
    	String message = String.format(getString(R.string.vm_to_coin_alert), String.format("%s",  name));
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(message).setCancelable(false).setPositiveButton(
	    	 getText(R.string.jumpup_str_cancel),
	         new DialogInterface.OnClickListener() {
	        	
	        	@Override
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	        }).setNegativeButton(
	        	getText(R.string.jumpup_str_agree),
	        	new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                	dialog.cancel();
	                	
	                	startProgressbar();
	                	readCurrentCoinsType1();
	                }
	            });
	    
	    
	    AlertDialog alert = builder.create();
	    alert.show();	 
	}
    
    /**
     * setCancelable(false) is applied after show, so the back key cannot dismiss the dialog. Only
     * stopProgressbar removes it.
     */
    private void startProgressbar() {
		if(mProgDlg == null) {
			mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true,
					true, new DialogInterface.OnCancelListener() {
                       public void onCancel(DialogInterface dialog) {
                       }
                   });
			mProgDlg.setCancelable(false);
		} 
	}
    
	/**
	 * Does nothing when no dialog is showing. Clearing the field lets the next startProgressbar
	 * create a new one.
	 */
	private void stopProgressbar() {
		if(mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
    /**
     * Shown only after a successful send. Its OK button closes this activity.
     */
    protected void onVmSentCompletedAlertDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(
	    	 getText(R.string.vm_sent_completed)
	    	
	    ).setCancelable(false).setNegativeButton(
        	getText(R.string.global_ok),
        	new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                	dialog.cancel();
                	
                	finish();
               }
        });
	    
	    AlertDialog alert = builder.create();
	    alert.show();	    
	}
    
	/**
	 * File parts for multipart uploads, keyed by form field name. Only "voice" is ever put in it.
	 */
	private HashMap<String, String> mVmFileParam = new HashMap<String, String>();
	private WNHttpPost.OnLoadFileCompleted reqVoiceMessageComplete = new WNHttpPost.OnLoadFileCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			// bSent becomes true only for a parsed response with code 0. Transport failures and
			// server errors just dismiss the progress dialog.
			boolean bSent = false;
			if(bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode != 0) {
						Log.i("Error Msg", "[err.msg] =" + URLDecoder
								.decode(json.getString("msg")));
					} else {
						bSent = true;
					}
					
				} catch (JSONException e) {
					WNUtility.log(e.getMessage());
				}
			}
			
			final boolean bDone = bSent;
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();

					if (bDone) {
						onVmSentCompletedAlertDialog();
					}
				}
			});
		}
	};
	
	/**
	 * mem_id names the recipient. When mVoiceId is not "0" the send is a reply, so voice_id and
	 * interactive "0" are added. mVoiceId must be non-null here.
	 */
	private void reqVoiceMessage() {
        mHttpPost.setOnLoadFileCompleteListener(reqVoiceMessageComplete);
		
		mPostParam.clear();
		mVmFileParam.clear();
		if (recordingFile != null && recordingFile.length() > 0) {
			mVmFileParam.put("voice", recordingFile);
		}
		mPostParam.put("mem_id", mFID);
		if(mVoiceId.equals("0") != true) {
			mPostParam.put("voice_id", mVoiceId);
			mPostParam.put("interactive", "0");
		}
		mHttpPost.sendFile(mID, mAccessKey, 
				"https://api.voice-service.example/voice/send", mPostParam, mVmFileParam, null);
	}
	
	/**
	 * A successful result string is kept as the playback source. On failure dlVoiceMessageFile
	 * stays null, and only the progress dialog is removed.
	 */
	private WNHttpPost.OnLoadCompleted onDownLoadVoiceMessageComplete = new WNHttpPost.OnLoadCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result) {
			if(bSuccess == true) {
				dlVoiceMessageFile = result; 
			}
			
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
				}
			});
		}
	};
	
	/**
	 * Uses connect2 rather than connect, and the result is consumed as a playable source. The
	 * caller shows the progress dialog beforehand.
	 */
	private void reqDownLoadVoiceMessage() {
		WNUtility.log("readSelectSpot()");
		mHttpPost.setOnLoadCompleteListener(onDownLoadVoiceMessageComplete);
		
		mPostParam.clear();
		mPostParam.put("voice_id", mVoiceId);
		
		mHttpPost.connect2(mID, mAccessKey, 
				"https://api.voice-service.example/voice/play", mPostParam);
	}
	
	private WNHttpPost.OnLoadCompleted onWantVoiceMessageComplete = new WNHttpPost.OnLoadCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result) {
			// Stays -1 unless a successful response carries voice_likes. Only then does the
			// profile screen open and this activity finish.
			int nLikes = -1;
			if(bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {
						if(json.has("voice_likes") == true) {
							nLikes = json.getInt("voice_likes");
						}
						mRet = true;
					} else {
	    				mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			final int nLikesFlag = nLikes;
			runOnUiThread(new Runnable() {
               public void run() {
            	   stopProgressbar();
            	   
            	   // A failed like shows the server message or the generic error as a short toast.
            	   if(mRet != true) {
                       if(mErrMsg == null) 
                    	   mErrMsg = getString(R.string.global_occur_error);
                       Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
                   }
            	   else {
            	   	if(nLikesFlag != -1) {
   	        			Intent intent = new Intent(getApplicationContext(), ProfileView.class);
   	        			intent.putExtra("fid", mFID);
   	     				intent.putExtra("name", toName);
   	     				startActivity(intent);
   	     				finish();
            	   }
            	   }
               }
           });
		}
	};
	
	/**
	 * The positive button carries the no label and only closes. The negative button carries the
	 * like label, shows progress and sends the like.
	 */
	protected void onWantAlertDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(
	    	getString(R.string.vm_want_msg)
	    ).setCancelable(false).setPositiveButton(
	    	 getText(R.string.global_no),
	         new DialogInterface.OnClickListener() {
	        	
	        	@Override
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	                
	            }
	        }).setNegativeButton(
	        	getText(R.string.profile_like),
	        	new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                	dialog.cancel();
	                	
	        			startProgressbar();
	                	reqWantVoiceMessage();
	                	
	                }
	            });
	    
	    
	    AlertDialog alert = builder.create();
	    alert.show();	    
	}
	
	/**
	 * Sends a like for mVoiceId. mRet is reset first so a stale success cannot open the profile
	 * screen.
	 */
	private boolean reqWantVoiceMessage() {
		WNUtility.log("readSelectSpot()");
		mRet = false;
		mHttpPost.setOnLoadCompleteListener(onWantVoiceMessageComplete);
		
		
		mPostParam.clear();
		mPostParam.put("voice_id", mVoiceId);
		
		mHttpPost.connect(mID, mAccessKey, 
				"https://api.voice-service.example/voice/like", mPostParam);
		return mRet;
	}
	
	private  WNHttpPost.OnLoadCompleted onReadCurrentCoinsType1Complete = new WNHttpPost.OnLoadCompleted() {
	    @Override
	    public void onResult(boolean bSuccess, String result) {
	    	if (bSuccess == true) {
	    		try {
	    			JSONObject json = new JSONObject(result);
	    			// The balance is zeroed only once the response parses; after a transport
	    			// failure the previous value remains.
	    			mCurrentCoins = 0;
	    			
	    			int nCode = json.getInt("code");
	                if(nCode == 0) {
	                	mCurrentCoins = json.getInt("balance");
	                	Log.i("Error Msg", "[mCurrentCoins] =" + mCurrentCoins);
	                } else {
	                	Log.i("Error Msg", "[err.msg] =" + URLDecoder
	     					   .decode(json.getString("msg")));
	                }
	    		} catch (JSONException e) {
	    			WNUtility.log(e.getMessage());
	    		}
	    	}
	        runOnUiThread(new Runnable() {
	            public void run() {
	            	stopProgressbar();
	            	// sending a voice message needs at least 50 coins
	            	if (mCurrentCoins < 50) {
	            		onNotEnoughCoinsAlertDialog();
	            	} else {
	            		
	    	   	        // For example, a balance of 49 leads to the recharge dialog, while 50
	    	   	        // opens the mode 30 recorder. That recorder receives no interactive or
	    	   	        // voice_id extras, so its send goes through the confirm screen.
	    	   	        Intent intent = new Intent(getApplicationContext(), AudioRecorder.class);
	    	   	        intent.putExtra("record_time", 30);
	    				intent.putExtra("fid", mFID);
	    				intent.putExtra("name", toName);
	    				if (mProfile100 != null) {
	    					intent.putExtra("profile_img", mProfile100);
	    		    	} else {
	    		    		intent.putExtra("profile_img", "No Imag");
	    		    	}
	    				startActivity(intent);

	            	}

	            }
	        });
	    }
	};
	
	/**
	 * Sends no parameters; the user is identified only by mID and mAccessKey. The caller shows the
	 * progress dialog that the callback dismisses.
	 */
	private void readCurrentCoinsType1() {
		WNUtility.log("readSelectSpot()");
		mHttpPost.setOnLoadCompleteListener(onReadCurrentCoinsType1Complete);
		
		mPostParam.clear();
		
		mHttpPost.connect(mID, mAccessKey, 
				"https://api.voice-service.example/user/coinbox/current", mPostParam);
	}
	
	/**
	 * OK opens RechargeCoin with request code 1, which onActivityResult ignores, so this screen
	 * stays as it is afterwards.
	 */
	protected void onNotEnoughCoinsAlertDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(
	    	getText(R.string.jumpup_str_not_enough_coins)
	    ).setCancelable(false).setPositiveButton(
	    	getText(R.string.jumpup_str_cancel),
	        new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	        }).setNegativeButton(
	        	getText(R.string.global_ok),
	        	new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                	dialog.cancel();
	                	
	        			Intent i = new Intent(getApplicationContext(), RechargeCoin.class); 
	        			startActivityForResult(i, 1);
	                }
	            });
	    
	    
	    AlertDialog alert = builder.create();
	    alert.show();	    
	}
    
	/**
	 * Asks the server about matching with mFID. mRet and mErrMsg are reset so the callback's
	 * result stands alone.
	 */
	private boolean readGM() {
    	mHttpPost.setOnLoadCompleteListener(onReadGMComplete);
    	
    	mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);
				
		mHttpPost.connect(mID, mAccessKey, 
				"https://api.voice-service.example/gm/requested", mPostParam);
		
		return mRet;
    }

    private WNHttpPost.OnLoadCompleted onReadGMComplete = new WNHttpPost.OnLoadCompleted() {
		
	    @Override
	    public void onResult(boolean bSuccess, String result) {
	    	if (bSuccess == true) {
	    		try {
	    			JSONObject json = new JSONObject(result);
	    			int nCode = json.getInt("code");
	    			if(nCode == 0) {
	    				mRet = true;
	    			} else {
	    				mErrMsg = URLDecoder.decode(json.getString("msg"));
	    			}
	    			
	    		} catch (JSONException e) {
	  				e.printStackTrace();
	    		}
	    	} else {
	    		// A transport failure keeps the raw result as the error text, but nothing displays
	    		// it.
	    		mErrMsg = result;
	    	}
	    	
	    	runOnUiThread(new Runnable() {
	    		public void run() {
	    			stopProgressbar();
	    			
	    			// Only a code 0 response opens the matching popup for mFID. Errors just
	    			// dismiss the progress dialog.
	    			if(mRet == true) {
						Intent i = new Intent(getApplicationContext(), GuaranteedMatchingPopup.class);
						i.putExtra("fid", mFID);
						startActivity(i);
	    			}
	    		}
	    	});
	    }
    };

}
