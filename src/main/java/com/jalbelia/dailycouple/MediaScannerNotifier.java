package com.jalbelia.dailycouple;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Tells the media scanner about one saved file so the gallery shows it.
 */
public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
	private MediaScannerConnection mConnection;
	private String mPath;
	private String mMimeType;

	public MediaScannerNotifier(Context ctx, String path, String mimeType) {
		mPath = path;
		mMimeType = mimeType;
		mConnection = new MediaScannerConnection(ctx, this);
	}

	public void connect() {
		mConnection.connect();
	}

	public void onMediaScannerConnected() {
		mConnection.scanFile(mPath, mMimeType);
	}

	public void onScanCompleted(String path, Uri uri) {
		mConnection.disconnect();
	}
}
