/*
 * Shows a bottom menu screen that slides in from the left and closes itself on each handled tap.
 * Tapping the background or the menu image only finishes it, while tapping the ranking image opens
 * Ranking first. The pick-one image is hidden and is given no click listener.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BottomMenu extends Activity {

   private Activity mContext = null;
   private String mID;
   private String mAccessKey = null; 
   private SharedPreferences mPref;

   private LinearLayout mLayBackground;   
   private ImageView mImgBMenu;   
   private ImageView mImgPickone;   
   private ImageView mImgRanking;

   
   private String mPostContent = ""; 
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.bottom_menu);

      mContext = this;
      getIntent();
      
      mPref = this.getSharedPreferences("com.jalbelia.dailycouple", Context.MODE_PRIVATE);
      
      
      mLayBackground = (LinearLayout) findViewById(R.id.background_layout);
      mLayBackground.setOnClickListener(onButtonClick);
      
      mImgBMenu = (ImageView) findViewById(R.id.imgBMenu);
      mImgBMenu.setOnClickListener(onButtonClick);

      mImgPickone = (ImageView) findViewById(R.id.imgPickone);
      mImgPickone.setVisibility(View.GONE);

      mImgRanking = (ImageView) findViewById(R.id.imgRanking);
      mImgRanking.setOnClickListener(onButtonClick);

      // Called right after setContentView, so the slide animations replace the default opening
      // transition.
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
   }

   
   private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent actIntent = null;

			switch (v.getId()) {
			case R.id.background_layout:
				finish();
				break;
			case R.id.imgBMenu:
				finish();
				break;
			// Finishing after starting Ranking takes this menu off the back stack, so Back from
			// Ranking does not return to it.
			case R.id.imgRanking:
				actIntent = new Intent(mContext, Ranking.class);
				startActivity(actIntent);
				
				finish();
				break;
			case R.id.imgPickone:
				actIntent = new Intent(mContext, PickOne.class);
				startActivity(actIntent);
				
				finish();
				break;
			}
		}
	};
   

}
