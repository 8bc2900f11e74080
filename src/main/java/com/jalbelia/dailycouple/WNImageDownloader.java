package com.jalbelia.dailycouple;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.jalbelia.dailycouple.helper.ImageDownloader;

import java.io.File;

/**
 * helper.ImageDownloader with a listener told when a picture is shown and, when a folder is given, a file cache.
 */
public class WNImageDownloader extends ImageDownloader {
	public interface OnDownloadListener {
		public void onComplete(Object view, String fileUrl, int displayWidth, int displayHeight);
	}

	private String mCacheDir = null;
	private OnDownloadListener mListener = null;

	public WNImageDownloader() {
	}

	public WNImageDownloader(String cacheDir) {
		mCacheDir = cacheDir;
	}

	public void setDownloadListener(OnDownloadListener listener) {
		mListener = listener;
	}

	@Override
	protected void onBitmapSet(String url, ImageView imageView, Bitmap bitmap) {
		if (mListener != null)
			mListener.onComplete(imageView, url, bitmap.getWidth(), bitmap.getHeight());
	}

	@Override
	protected Bitmap downloadBitmap(String url) {
		if (mCacheDir == null)
			return super.downloadBitmap(url);
		File file = new File(mCacheDir, String.valueOf(url.hashCode()));
		if (file.length() > 0)
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		Bitmap bmp = super.downloadBitmap(url);
		if (bmp != null)
			WNUtility.saveBitmapToPNG(file.getAbsolutePath(), bmp, true);
		return bmp;
	}
}
