/*
 * Static helpers for user feedback and fire-and-forget requests: a dialog built from string
 * resource ids, two posts that send a parameter map through WNHttpPost with the caller's ID and
 * access key, and short toasts.
 */
package com.jalbelia.dailycouple.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.jalbelia.dailycouple.WNHttpPost;

import java.util.HashMap;

public class CommonHelper {
	public static void Confirm(Context ctx, int msg_id, int ttl_id, HashMap<Integer, DialogInterface.OnClickListener> hm) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
    	
    	// The builder holds one neutral button, so each pass replaces the previous one, and with
    	// several entries only the key HashMap iterates last is shown, in no fixed order.
    	for (int id : hm.keySet()) {
    		dlg.setNeutralButton(ctx.getString(id), hm.get(id));
    	}
    	
    	dlg.setTitle(ctx.getString(ttl_id));
    	dlg.setMessage(msg_id);
    	dlg.show();
	}
	
	public static void blocking(Context ctx, String mID, String mAccessKey, HashMap<String, String> param){
		WNHttpPost wn = new WNHttpPost(ctx);
		wn.connect(mID, mAccessKey, "https://api.app.example/blocking/regist", param);
		wn.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
				// The success flag and response text are dropped, so callers get no signal of
				// failure.
				public void onResult(boolean bSuccess, String strResult) {							
				}
		});
	}
	
	public static void reporting(Context ctx, String mID, String mAccessKey, HashMap<String, String> param) {
		WNHttpPost wn = new WNHttpPost(ctx);
		wn.connect(mID, mAccessKey, "https://api.app.example/user/report", param);
		wn.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
				// As with blocking, the result is ignored.
				public void onResult(boolean bSuccess, String strResult) {  	
				}
		});
	}
	
	public static void Tic(Context ctx, String msg) {
		Toast toast = Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public static void Tic(Context ctx, int msg_id) {
		Toast toast = Toast.makeText(ctx.getApplicationContext(), ctx.getString(msg_id), Toast.LENGTH_SHORT);
		toast.show();
	}
}
