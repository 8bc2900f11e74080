/*
 * Runs a two-step flow of picking or taking a photo, then a square crop, by starting other
 * activities through the context cast to an Activity, and hands the result to an OnCropListener.
 * In camera mode, startCrop asks for a capture into a timestamped jpg. The PHOTO_FROM_CAMERA
 * result then starts a crop of that photo into the shared crop.jpg. In gallery mode, startCrop
 * asks for a pick with crop extras that writes straight to crop.jpg. The PHOTO_FROM_GALLERY result
 * decodes crop.jpg, so onActivityResult must receive both results with their request codes.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class WNImageCrop extends Activity {

	/**
	 * Any value other than PHOTO_FROM_GALLERY takes the camera branch of startCrop.
	 */
	private int mMode = 1;
	final static int PHOTO_FROM_CAMERA = 1;
	final static int PHOTO_FROM_GALLERY = 2;
	private String TAG = "WNImageCrop";
	/**
	 * These defaults are replaced in the constructor; the temp directory becomes a subfolder of
	 * the given path.
	 */
	private String mCropDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".temp";
	private String mTempDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".temp";
	private String mFileName = null;
	private Uri mPhotoUri = null;
	private Context mContext;
	
	private OnCropListener onCropListener = null;
	private Bitmap mCropBitmap;
	
	/**
	 * mkdir creates only the last level, so dirPath's parent must already exist. For example,
	 * "/sdcard/app" gives the temp directory "/sdcard/app/.temp".
	 */
	public WNImageCrop(Context context, int mode, String dirPath) {
		mContext = context;
		mMode = mode;
		mCropDir = dirPath;
		File dirFile = new File(mCropDir);
		if(!dirFile.exists()) {
			dirFile.mkdir();
		}
		mTempDir = dirPath + File.separator + ".temp";
		dirFile = new File(mTempDir);
		if(!dirFile.exists()) {
			dirFile.mkdir();
		}
	}
	
	public void setCropListener(OnCropListener listener) {
		onCropListener = listener;
	}
	
	public interface OnCropListener {
		public void onComplete(Bitmap bitmap, String message);
	}
	
	@Override 
    public void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState); 

    }
    
    public void startCrop() {
    	if(mMode == PHOTO_FROM_GALLERY) {
    		try {
	        	File dirFile = new File(mTempDir);
        		if(!dirFile.exists()) {
        		  	dirFile.mkdir();
        		}
        		// crop.jpg is deleted and recreated as an empty file before each request. If the
        		// crop writes nothing, the later decode fails and the bitmap extra is used instead
        		// of an old image.
        		File cropped = new File(mTempDir + File.separator + "crop" + ".jpg");
        		if(cropped.exists()) {
        			cropped.delete();
        		}
        		cropped.createNewFile(); 
        		Uri cropUri = Uri.fromFile(cropped);
        		Intent intent = new Intent("android.intent.action.PICK", android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        		intent.setType("image/*");
        		intent.putExtra("crop", "true");
        		intent.putExtra("aspectX", 1);
        		intent.putExtra("aspectY", 1);
        		intent.putExtra("output", cropUri);
        		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); 
        	   	((Activity) mContext).startActivityForResult(intent, PHOTO_FROM_GALLERY);
			} catch (IOException e) {
				Log.d(TAG, e.getMessage());
				if(onCropListener != null) {
					onCropListener.onComplete(null, "Invalid Format");
				}
			}
    	}
    	else {
        	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
    		// The name has one-second resolution, so two captures in the same second share one
    		// file.
    		mFileName = formatter.format(new Date(System.currentTimeMillis()));
    		mPhotoUri = Uri.fromFile(new File(mCropDir + File.separator + mFileName + ".jpg"));
        	intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri); 
        	((Activity) mContext).startActivityForResult(intent, PHOTO_FROM_CAMERA);
    	}
    }
    
	@Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    { 
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancel or any other non-OK result reports a null bitmap and skips both branches.
		if(resultCode != RESULT_OK) {
			if(onCropListener != null) {
				onCropListener.onComplete(null, "Invalid Format");
			}
			return;
		}
		
		switch(requestCode) {
		case PHOTO_FROM_CAMERA:
			{
				// mPhotoUri is set only by the camera branch of startCrop.
				if(mPhotoUri == null) {
					if(onCropListener != null) {
						onCropListener.onComplete(null, "Invalid Format");
					}
					break;
				}
	    		File cropped = new File(mTempDir + File.separator + "crop" + ".jpg");
	    		if(cropped.exists()) {
	    			cropped.delete();
	    		}
	    		try {
					cropped.createNewFile();
		    		Uri cropUri = Uri.fromFile(cropped);
		    		// The crop is started with code PHOTO_FROM_GALLERY, so its result reaches the
		    		// same decode branch as a gallery pick.
		    		Intent intent = new Intent("com.android.camera.action.CROP");
		    		intent.setDataAndType(mPhotoUri, "image/*");
		    		intent.putExtra("crop", "true");
		    		intent.putExtra("aspectX", 1);
		    		intent.putExtra("aspectY", 1);
		    		intent.putExtra("output", cropUri);
		    		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); 
		    	   	((Activity) mContext).startActivityForResult(intent, PHOTO_FROM_GALLERY);
				} catch (IOException e) {
					Log.d(TAG, e.getMessage());
					if(onCropListener != null) {
						onCropListener.onComplete(null, "Invalid Format");
					}
				}
			}
			break;
		case PHOTO_FROM_GALLERY:
			{
	    		// The crop file is read even though data is not, but a null intent is still
	    		// treated as a failure.
	    		if(data == null) {
	    			if(onCropListener != null) {
	    				onCropListener.onComplete(null, "Invalid Format");
	    			}
	    			break;
	    		}
	        	String filePath = mTempDir + File.separator + "crop" + ".jpg";
	        	
	        	try {
	        		// A large crop can exhaust memory while decoding, so that error is caught and
	        		// reported as a failure.
	        		mCropBitmap = BitmapFactory.decodeFile(filePath);
	        	} catch(OutOfMemoryError e) {
	        		// Out of memory
	        		Log.d(TAG, e.getMessage());
	        		mCropBitmap = null;
	        		if(onCropListener != null) {
	        			onCropListener.onComplete(null, "Invalid Format");
	        		}
	        		break;
	    		} 
	        	// If the file could not be decoded, the bitmap comes from the "data" extra of the
	        	// result.
	        	if(mCropBitmap == null) {
	        		mCropBitmap = data.getParcelableExtra("data");
	        	}
	        	if(onCropListener != null) {
	        		// A null message signals success; "Invalid Format" is sent only when no bitmap
	        		// was obtained.
	        		onCropListener.onComplete(mCropBitmap, mCropBitmap == null ? "Invalid Format" : null);
	        	}
			}
        	break;
		}
    }
}
