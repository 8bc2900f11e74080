package com.jalbelia.dailycouple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Rule
	public TestServer server = new TestServer();

	// the Activity the screen started last of that class, built from its Intent
	private static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent i;
		while ((i = shadowOf(from).getNextStartedActivity()) != null)
			if (i.getComponent().getClassName().equals(cls.getName()))
				return Robolectric.buildActivity(cls, i).setup().get();
		throw new AssertionError("no " + cls.getSimpleName() + " started");
	}

	// opens the screen a click starts for a result, lets the test work it, and hands its result back
	private interface Work<T> {
		void on(T screen) throws Exception;
	}

	private static <T extends Activity> T forResult(Activity caller, int viewId, Class<T> cls, Work<T> work) throws Exception {
		caller.findViewById(viewId).performClick();
		Intent sent = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), sent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(cls, sent).setup().get();
		work.on(screen);
		shadowOf(caller).receiveResult(sent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return screen;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// the member the app is logged in as, for the server's view of them
	private static JSONObject me() throws Exception {
		String[] key = WNUtility.getAccessKey(RuntimeEnvironment.getApplication()).split(",");
		return new JSONObject().put("user_id", key[0]).put("access_key", key[1]);
	}

	// a page as the server sends it
	private static String page(String url) throws Exception {
		try (Scanner in = new Scanner(new URL(WNUtility.serverUrl(url)).openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	// the alert the screen shows once the server has answered (not its progress dialog)
	private static AlertDialog alert() throws Exception {
		TestServer.until(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog == false
				&& ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dlg, int which) {
		dlg.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();	// the dialog hands the click on through the looper
	}

	// everything Profile asks for: photo, sex, birthday, blood, place (GPS), voice, words and a gift
	private void fillProfile(Profile p, String birthday) throws Exception {
		p.findViewById(R.id.imgPhoto).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(((Uri) pick.getParcelableExtra("output")).getPath())) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);	// what the gallery's crop writes
		}
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent());
		p.findViewById(R.id.btnSexWoman).performClick();
		p.findViewById(R.id.btnSeekMan).performClick();
		p.findViewById(R.id.btnBirthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
		String[] ymd = birthday.split("-");
		date.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
		click(date, DialogInterface.BUTTON_POSITIVE);
		forResult(p, R.id.btnBlood, CommonList.class, list -> {
			ListView lst = (ListView) list.findViewById(R.id.lstCommon);
			lst.getAdapter().getView(1, null, lst).findViewById(R.id.txtCName).performClick();
		});
		LocationManager lm = (LocationManager) p.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		p.findViewById(R.id.btnAuto).performClick();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(37.56);
		here.setLongitude(126.97);
		shadowOf(lm).simulateLocation(here);
		TestServer.until(() -> text(p, R.id.txtCity).length() > 0);
		forResult(p, R.id.btnVmBuyme, AudioRecorder.class, rec -> {
			rec.findViewById(R.id.startRecordingButton).performClick();
			rec.findViewById(R.id.stopRecordingButton).performClick();
			rec.findViewById(R.id.tvUseButton).performClick();
		});
		forResult(p, R.id.btnBuyme, GiftList.class, gifts -> {
			GridView grd = (GridView) gifts.findViewById(R.id.grdGift);
			grd.performItemClick(null, 0, 0);
		});
		type(p, R.id.edtIntroduce, "I like long walks.");
		type(p, R.id.edtWanna, "Coffee");
		type(p, R.id.edtIwilldo, "I will pay");
	}

	@Test
	public void newMemberSignsUpThroughTheTermsFillsTheProfileAndSeesTheGrid() throws Exception {
		server.member("carl@mail.example", "Carl", "M");

		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btnSignup).performClick();
		SignupAgree agree = open(login, SignupAgree.class);
		agree.findViewById(R.id.btnTerm).performClick();
		WebConn terms = open(agree, WebConn.class);
		assertTrue(page(terms.getIntent().getStringExtra("url")).contains("Terms of Service"));
		((android.widget.CheckBox) agree.findViewById(R.id.chkAgreeTerm)).setChecked(true);
		agree.findViewById(R.id.btnNext).performClick();

		Signup signup = open(agree, Signup.class);
		type(signup, R.id.edtID, "ann@mail.example");
		type(signup, R.id.edtPwd, "secret");
		type(signup, R.id.edtFName, "Ann");
		type(signup, R.id.edtLName, "Lee");
		signup.findViewById(R.id.btnOk).performClick();
		AlertDialog welcome = alert();
		assertEquals(str(R.string.profile_thanks_message), shadowOf(welcome).getMessage().toString());
		click(welcome, DialogInterface.BUTTON_NEUTRAL);

		Profile profile = open(signup, Profile.class);
		Start.idle(500);
		fillProfile(profile, "1992-03-04");
		profile.findViewById(R.id.btnStart).performClick();
		TestServer.until(profile::isFinishing);
		JSONObject saved = server.post(me(), "user/profile").getJSONObject("profile");
		assertEquals("W 1992-03-04 Seoul", saved.getString("gender") + " " + saved.getString("birthday") + " " + saved.getString("city"));
		assertTrue(!saved.isNull("image") && saved.getInt("voice_id") > 0);
		Main main = open(profile, Main.class);
		GridView grd = (GridView) main.findViewById(R.id.grdNews);
		TestServer.until(() -> grd.getAdapter().getCount() > 0);
		assertEquals("Carl", ((TextView) grd.getAdapter().getView(0, null, grd).findViewById(R.id.txtName)).getText().toString());
	}
}
