/*
 * Menu screen that, after finding a stored access key, reuses a shared title-bar layout: it hides
 * the logo, menu and refresh controls and shows the menu_gm title. Four buttons share one click
 * listener, each opening a separate screen: AudioRecorder with a record_time of 20,
 * GuaranteedMatchingEmailWrite, Profile opened with a menu flag, and GuaranteedMatchingConfirm.
 * Without an access key the user is sent to Login and this activity finishes.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Select7Service extends Activity 
{
	private LinearLayout mLayLogo, mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnMenu, mBtnRefresh;
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	private Context mContext = null;
	private Button btnSelect7Service, btnSelect7Service_vm, btnSelect7Service_email, btnSelect7Service_profile;
	public ArrayList<Integer> Frame_Id = new ArrayList<Integer>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select7service);
		
		WNUtility.log("Select7Service - onCreate()");
		
		mContext = this;
		String sKey = WNUtility.getAccessKey(this);
		if(sKey == null)
		{
			Intent intent = new Intent(mContext, Login.class);
			startActivity(intent);
			finish();
		}
		else
		{
			String[] aUI = sKey.split(",");
			
			// The shared header layout is switched to title mode: logo hidden, title visible, and
			// the menu and refresh buttons hidden.
			mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
			mLayLogo.setVisibility(View.GONE);
			
			mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);

			mTxtTitle = (TextView) findViewById(R.id.title);
			mTxtTitle.setText(R.string.menu_gm);
			
			mBtnMenu = (Button) findViewById(R.id.btnMenu);
			mBtnMenu.setVisibility(View.GONE);
			
			mBtnRefresh = (Button) findViewById(R.id.btnRefresh);
			mBtnRefresh.setVisibility(View.GONE);
			
			btnSelect7Service_vm = (Button)findViewById(R.id.btnSelect7Service_vm);
			btnSelect7Service_vm.setOnClickListener(OnButtonClick);
			
			btnSelect7Service_email= (Button)findViewById(R.id.btnSelect7Service_email);
			btnSelect7Service_email.setOnClickListener(OnButtonClick);
			
			btnSelect7Service_profile = (Button)findViewById(R.id.btnSelect7Service_profile);
			btnSelect7Service_profile.setOnClickListener(OnButtonClick);
			
			btnSelect7Service = (Button)findViewById(R.id.btnSelect7Service);
			btnSelect7Service.setOnClickListener(OnButtonClick);
		}
	}
	//**********************************************************
	// OnClicklistener
	//**********************************************************
	private View.OnClickListener OnButtonClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			Intent intent;
			
			// One listener serves all four buttons and picks the target screen from the clicked
			// view's ID; any other ID does nothing.
			switch(v.getId())
			{
			case R.id.btnSelect7Service_vm:
				intent = new Intent(mContext, AudioRecorder.class);
				// AudioRecorder receives 20 under the record_time extra.
				intent.putExtra("record_time", 20);
				startActivity(intent);
			break;
			
			case R.id.btnSelect7Service_email:
				intent = new Intent(mContext, GuaranteedMatchingEmailWrite.class);
				startActivity(intent);
			break;
			
			case R.id.btnSelect7Service_profile:
				intent = new Intent(mContext, Profile.class);
				// Profile receives the boolean extra "menu" set to true.
				intent.putExtra("menu", true);
				startActivity(intent);
			break;
			
			case R.id.btnSelect7Service:
				intent = new Intent(mContext, GuaranteedMatchingConfirm.class);
				startActivity(intent);
			break;
			}
		}
	};
		
	@Override
	protected void onStop() 
	{
		super.onStop();

	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	public void startProgressbar()
	{
		// Each call shows a new indeterminate, cancelable dialog and stores it in mProgDlg;
		// cancelling interrupts mThread if it is alive and clears the field.
		mProgDlg = ProgressDialog.show(this, null, getResources().getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) 
			{
				if(mThread != null && mThread.isAlive())
					mThread.interrupt();
				mProgDlg = null;
			}
		});
	}
	
	public void stopProgressbar()
	{
		// Does nothing when no dialog is stored; clearing the field lets the next startProgressbar
		// store a new one.
		if(mProgDlg != null)
		{
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
