/*
 * Provides a LinearLayout that slides vertically with a TranslateAnimation, using a duration read
 * from its styled attributes (300 ms by default). setPanelValue supplies the start offset. show,
 * hide and toggle update isOpen and start the animation; the closing animations attach
 * collapseListener, which sets the panel to GONE when they end.
 */
package com.jalbelia.dailycouple;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int speed = 300;		// Animation 스피드 설정
	private boolean isOpen = true;	// Animation을 보여줄 것인지
	private int startY = 0;			// 시작 Y 위치
	private int height = 0;			// 높이
	
	/*
	 * 생성자 
	 * 
	 * @param ctxt - Context
	 * @param attrs - Attribute Set
	 * 
	 * @return none
	 */
	public SlidingPanel(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);

		TypedArray typedArray = ctxt.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Reads index 0 of the SlidingPanel styleable; if that attribute is absent the duration
		// stays 300 ms.
		speed = typedArray.getInt(0, 300);
		typedArray.recycle();
	}
	
	public void setPanelValue(int height, int startY) {
		this.startY = startY;
		this.height = height;
	}
	
	public boolean isOpen() {
		return isOpen;
	}
	
	/*
	 * 화면에 나타나게 한다. 
	 * 
	 * @param none
	 * 
	 * @return none
	 */
	public void show() {
		isOpen = true;
		setVisibility(View.VISIBLE);
		
		// TranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) 
		TranslateAnimation anim = new TranslateAnimation(0, 0, startY, getHeight());
		anim.setDuration(speed);
		anim.setInterpolator(new AccelerateInterpolator(1.0f));
		startAnimation(anim);
	}
	
	/*
	 * 화면에 숨겨지게 한다. 
	 * 
	 * @param none
	 * 
	 * @return none
	 */
	public void hide() {
		isOpen = false;

		// Slides upward from startY to minus the height. The panel stays visible until
		// collapseListener sets it to GONE at the end of the animation.
		TranslateAnimation anim = new TranslateAnimation(0, 0, startY, -getHeight());
		anim.setAnimationListener(collapseListener);
		anim.setDuration(speed);
		anim.setInterpolator(new AccelerateInterpolator(1.0f));
		startAnimation(anim);
	}
	
	/**
	 * Opening matches show. Closing instead runs from the height back to startY, which differs
	 * from hide's upward path.
	 */
	public void toggle() {
		isOpen = !isOpen;

		TranslateAnimation anim;
		if (isOpen) {
			setVisibility(View.VISIBLE);
			anim = new TranslateAnimation(0, 0, startY, getHeight());
		} else {
			anim = new TranslateAnimation(0, 0, getHeight(), startY);
			anim.setAnimationListener(collapseListener);
		}
		anim.setDuration(speed);
		anim.setInterpolator(new AccelerateInterpolator(1.0f));
		startAnimation(anim);
	}
	
	/**
	 * Only the end callback acts; it removes the panel from layout once the closing slide has
	 * finished.
	 */
	Animation.AnimationListener collapseListener = new Animation.AnimationListener() {

		public void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}

	};
}
