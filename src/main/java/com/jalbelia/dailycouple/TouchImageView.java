package com.jalbelia.dailycouple;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that pinch-zooms and drags its picture; a tap (touch up without moving) reports 1.
 */
public class TouchImageView extends ImageView {
	public interface OnTouchUpListener {
		public void onResult(int result);
	}

	private static final float TOUCH_SLOP = 10f;

	private Matrix mMatrix = new Matrix();
	private PointF mLast = new PointF();
	private float mDist = 0f;
	private boolean mMoved = false;
	private OnTouchUpListener mListener = null;

	public TouchImageView(Context context) {
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchUpListener(OnTouchUpListener listener) {
		mListener = listener;
	}

	private static float spacing(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (getScaleType() != ScaleType.MATRIX) {
				// start from the picture as the layout's scale type shows it
				mMatrix.set(getImageMatrix());
				setScaleType(ScaleType.MATRIX);
				setImageMatrix(mMatrix);
			}
			mLast.set(event.getX(), event.getY());
			mMoved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mDist = spacing(event);
			mMoved = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1 && mDist > 0f) {
				float dist = spacing(event);
				float scale = dist / mDist;
				mMatrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mDist = dist;
			} else {
				float dx = event.getX() - mLast.x;
				float dy = event.getY() - mLast.y;
				if (!mMoved && Math.hypot(dx, dy) < TOUCH_SLOP)
					break;
				mMoved = true;
				mMatrix.postTranslate(dx, dy);
				mLast.set(event.getX(), event.getY());
			}
			setImageMatrix(mMatrix);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// keep dragging with the finger that stays
			int stay = event.getActionIndex() == 0 ? 1 : 0;
			mLast.set(event.getX(stay), event.getY(stay));
			mDist = 0f;
			break;
		case MotionEvent.ACTION_UP:
			if (!mMoved && mListener != null)
				mListener.onResult(1);
			break;
		}
		return true;
	}
}
