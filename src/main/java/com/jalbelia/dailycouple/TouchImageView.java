package com.jalbelia.dailycouple;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The photo view of ImageViewer; OnTouchUpListener is the type of ImageViewer's onTouchUp.
 */
public class TouchImageView extends ImageView {
	public interface OnTouchUpListener {
		public void onResult(int result);
	}

	public TouchImageView(Context context) {
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
