package com.jalbelia.dailycouple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jalbelia.dailycouple.TestServer.open;
import static com.jalbelia.dailycouple.TestServer.str;
import static com.jalbelia.dailycouple.TestServer.text;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Rule
	public TestServer server = new TestServer();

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

	// the text of the CommonList row that shows name, which takes the taps
	private static View row(CommonList list, String name) throws Exception {
		ListView lst = (ListView) list.findViewById(R.id.lstCommon);
		TestServer.until(() -> lst.getAdapter().getCount() > 0);
		for (int i = 0; i < lst.getAdapter().getCount(); i++) {
			TextView txt = (TextView) lst.getAdapter().getView(i, null, lst).findViewById(R.id.txtCName);
			if (txt.getText().toString().equals(name))
				return txt;
		}
		throw new AssertionError("no row " + name);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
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

	// what a screen holds but shows nowhere, as a user waits for it
	private static Object field(Activity a, String name) {
		try {
			Field f = a.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(a);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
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

	private static void pickBirthday(Profile p, String birthday) {
		p.findViewById(R.id.btnBirthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
		String[] ymd = birthday.split("-");
		date.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
		click(date, DialogInterface.BUTTON_POSITIVE);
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
		pickBirthday(p, birthday);
		forResult(p, R.id.btnBlood, CommonList.class, list -> row(list, str(R.string.profile_blood_b)).performClick());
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
		SignupAgree agree = open(SignupAgree.class);
		agree.findViewById(R.id.btnTerm).performClick();
		WebConn terms = open(WebConn.class);
		assertTrue(page(terms.getIntent().getStringExtra("url")).contains("Terms of Service"));
		((android.widget.CheckBox) agree.findViewById(R.id.chkAgreeTerm)).setChecked(true);
		agree.findViewById(R.id.btnNext).performClick();

		Signup signup = open(Signup.class);
		type(signup, R.id.edtID, "ann@mail.example");
		type(signup, R.id.edtPwd, "secret");
		type(signup, R.id.edtFName, "Ann");
		type(signup, R.id.edtLName, "Lee");
		signup.findViewById(R.id.btnOk).performClick();
		AlertDialog welcome = alert();
		assertEquals(str(R.string.profile_thanks_message), shadowOf(welcome).getMessage().toString());
		click(welcome, DialogInterface.BUTTON_NEUTRAL);

		Profile profile = open(Profile.class);
		TestServer.until(() -> !ShadowAlertDialog.getLatestDialog().isShowing());	// the profile has been read
		fillProfile(profile, "1992-03-04");
		profile.findViewById(R.id.btnStart).performClick();
		TestServer.until(profile::isFinishing);
		JSONObject saved = server.post(me(), "user/profile").getJSONObject("profile");
		assertEquals("W 1992-03-04 Seoul", saved.getString("gender") + " " + saved.getString("birthday") + " " + saved.getString("city"));
		assertTrue(!saved.isNull("image") && saved.getInt("voice_id") > 0);
		Main main = open(Main.class);
		GridView grd = (GridView) main.findViewById(R.id.grdNews);
		TestServer.until(() -> grd.getAdapter().getCount() > 0);
		assertEquals("Carl", ((TextView) grd.getAdapter().getView(0, null, grd).findViewById(R.id.txtName)).getText().toString());
	}

	@Test
	public void memberForgetsThePasswordLogsInWithTheMailedOneAndLogsOut() throws Exception {
		server.member("ann@mail.example", "Ann", "W");

		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btnForgot).performClick();
		ForgotPassword forgot = open(ForgotPassword.class);
		type(forgot, R.id.edtEmail, "ann@mail.example");
		forgot.findViewById(R.id.btnSend).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		TestServer.until(forgot::isFinishing);
		assertEquals(str(R.string.login_check_your_email), ShadowToast.getTextOfLatestToast());

		type(login, R.id.edtID, "ann@mail.example");
		List<String> mails = server.getServer().mailsTo("ann@mail.example");
		type(login, R.id.edtPwd, mails.get(mails.size() - 1));
		login.findViewById(R.id.btnOk).performClick();
		TestServer.until(() -> WNUtility.getAccessKey(login) != null);
		JSONObject key = me();

		Activity setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.findViewById(R.id.txtLogout).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		TestServer.until(setting::isFinishing);
		assertNull(WNUtility.getAccessKey(setting));
		open(Login.class);
		assertEquals(100, server.post(key, "user/profile").getInt("code"));	// the old key is gone
	}

	@Test
	public void signupAndLoginRefuseAnEmptyNameATakenEmailAndAWrongPassword() throws Exception {
		server.member("ann@mail.example", "Ann", "W");

		Signup signup = Robolectric.buildActivity(Signup.class).setup().get();
		type(signup, R.id.edtID, "ann@mail.example");
		type(signup, R.id.edtPwd, "secret");
		type(signup, R.id.edtLName, "Lee");
		signup.findViewById(R.id.btnOk).performClick();
		assertEquals(str(R.string.err_enter_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(signup, R.id.edtFName, "Ann");
		signup.findViewById(R.id.btnOk).performClick();
		TestServer.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("This email is already registered.", ShadowToast.getTextOfLatestToast());

		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.edtID, "ann@mail.example");
		type(login, R.id.edtPwd, "wrong");
		login.findViewById(R.id.btnOk).performClick();
		TestServer.until(() -> ShadowToast.shownToastCount() > 1);
		assertEquals("The password is incorrect.", ShadowToast.getTextOfLatestToast());
		assertNull(WNUtility.getAccessKey(login));
	}

	// Setting's text input screen (password mode 3, e-mail mode 4), filled and confirmed; the toast it shows
	private String textInput(Activity setting, int row, String... fields) throws Exception {
		setting.findViewById(row).performClick();
		CommonTextInput input = open(CommonTextInput.class);
		int[] ids = { R.id.edt1, R.id.edt2, R.id.edt3 };
		for (int i = 0; i < fields.length; i++)
			type(input, ids[i], fields[i]);
		int toasts = ShadowToast.shownToastCount();
		input.findViewById(R.id.btnOk).performClick();
		TestServer.until(() -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void settingsChangeThePasswordAndTheEmailButNotToAMismatchOrATakenOne() throws Exception {
		server.member("ann@mail.example", "Ann", "W");
		server.member("bea@mail.example", "Bea", "W");
		TestServer.logIn("ann@mail.example");
		Activity setting = Robolectric.buildActivity(Setting.class).setup().get();

		assertEquals(str(R.string.err_confirm_pw), textInput(setting, R.id.txtPassword, "secret", "newpass", "newpas"));
		assertEquals(str(R.string.global_complete), textInput(setting, R.id.txtPassword, "secret", "newpass", "newpass"));
		assertEquals(0, server.post("user/login", "uid", "ann@mail.example", "pwd", "newpass").getInt("code"));

		assertEquals("This email is already registered.", textInput(setting, R.id.txtEmail, "ann@mail.example", "bea@mail.example"));
		assertEquals(str(R.string.global_complete), textInput(setting, R.id.txtEmail, "ann@mail.example", "ann.lee@mail.example"));
		JSONObject login = server.post("user/login", "uid", "ann.lee@mail.example", "pwd", "newpass");
		assertEquals(login.getString("access_key"), me().getString("access_key"));
	}

	@Test
	public void settingsSetTheUnitTheNotificationsAndTheSoundAndUnblockAMember() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		JSONObject bob = server.member("bob@mail.example", "Bob", "M");
		JSONObject carl = server.member("carl@mail.example", "Carl", "M");
		server.post(ann, "blocking/regist", "mem_id", bob.getString("user_id"));
		server.post(ann, "blocking/regist", "mem_id", carl.getString("user_id"));
		TestServer.logIn("ann@mail.example");
		ActivityController<Setting> ctl = Robolectric.buildActivity(Setting.class).setup();
		Setting setting = ctl.get();

		// the host's default notification sound, as a device has one
		Uri sound = Uri.parse("content://media/internal/audio/media/1");
		RingtoneManager.setActualDefaultRingtoneUri(setting, RingtoneManager.TYPE_NOTIFICATION, sound);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(setting, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
		forResult(setting, R.id.txtDistance, CommonList.class, list -> row(list, str(R.string.setting_unit_miles)).performClick());
		ctl.pause().resume();
		assertTrue(text(setting, R.id.txtDistance).endsWith("[" + str(R.string.setting_unit_miles) + "]"));

		setting.findViewById(R.id.txtNotification).performClick();
		SettingNotification notes = open(SettingNotification.class);
		notes.findViewById(R.id.imgTimeline).performClick();
		notes.findViewById(R.id.btnSound).performClick();
		CommonList sounds = open(CommonList.class);
		row(sounds, "Default").performClick();
		SharedPreferences pref = setting.getSharedPreferences("com.jalbelia.dailycouple", 0);
		assertTrue(!pref.getBoolean(SettingNotification.PREF_TIMELINE, true) && pref.getBoolean("update_setting", false));
		notes.findViewById(R.id.btnConfirm).performClick();
		assertTrue(notes.isFinishing());

		setting.findViewById(R.id.txtBlock).performClick();
		BlockedUser blocked = open(BlockedUser.class);
		ListView lst = (ListView) blocked.findViewById(R.id.lstBlock);
		TestServer.until(() -> lst.getAdapter().getCount() == 2);
		View carlRow = lst.getAdapter().getView(0, null, lst);
		assertEquals("Carl", ((TextView) carlRow.findViewById(R.id.txtNick)).getText().toString());
		carlRow.findViewById(R.id.btnUnblock).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		TestServer.until(() -> lst.getAdapter().getCount() == 1);
		JSONArray left = server.post(ann, "blocking").getJSONArray("block_list");
		assertEquals("1 " + bob.getString("user_id"), left.length() + " " + left.getJSONObject(0).getJSONObject("user").getString("mem_id"));
	}

	@Test
	public void memberEditsTheProfileTwiceNotTooYoungAndReadsItBack() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		TestServer.logIn("ann@mail.example");
		Activity setting = Robolectric.buildActivity(Setting.class).setup().get();

		setting.findViewById(R.id.txtProfile).performClick();
		Profile first = open(Profile.class);
		TestServer.until(() -> text(first, R.id.btnBirthday).length() > 0);
		fillProfile(first, "1990-05-01");
		first.findViewById(R.id.btnStart).performClick();
		TestServer.until(first::isFinishing);
		String photo = server.post(ann, "user/profile").getJSONObject("profile").getString("image");

		setting.findViewById(R.id.txtProfile).performClick();
		Profile again = open(Profile.class);
		TestServer.until(() -> text(again, R.id.edtWanna).equals("Coffee"));
		TestServer.until(() -> field(again, "mVmFile") != null);	// the voice greeting has come down
		pickBirthday(again, (Calendar.getInstance().get(Calendar.YEAR) - 17) + "-01-01");
		again.findViewById(R.id.btnStart).performClick();
		assertEquals(str(R.string.err_age_min), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		pickBirthday(again, "1990-05-01");
		type(again, R.id.edtWanna, "Movie");
		again.findViewById(R.id.btnStart).performClick();
		TestServer.until(again::isFinishing);
		JSONObject read = server.post(ann, "user/profile").getJSONObject("profile");
		assertEquals("Movie I like long walks. 1990-05-01", URLDecoder.decode(read.getString("wanna_do"), "UTF-8") + " "
				+ URLDecoder.decode(read.getString("intro"), "UTF-8") + " " + read.getString("birthday"));
		assertEquals(photo, read.getString("image"));
	}

	/** The host's Geocoder with an address line for every point, as a device's has (Robolectric's answers only the instance a test holds). */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		static String sLine;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address a = new Address(Locale.US);
			a.setAddressLine(0, sLine);
			return Arrays.asList(a);
		}
	}

	@Test
	@Config(shadows = HostGeocoder.class)
	public void memberPicksAPlaceOnTheMapForTheProfile() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		server.post(ann, "user/profile/setting", "latit", "37.5665", "longit", "126.978", "city", "Seoul", "country", "South Korea");
		TestServer.logIn("ann@mail.example");
		Activity setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.findViewById(R.id.txtProfile).performClick();
		Profile profile = open(Profile.class);
		TestServer.until(() -> text(profile, R.id.txtCity).equals("Seoul"));

		forResult(profile, R.id.btnManual, Map.class, map -> {
			GoogleMap gm = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			assertEquals(37.5665, gm.getCameraPosition().target.latitude, 1e-6);	// it opens where the member is
			HostGeocoder.sLine = "Shinjuku, Tokyo, Japan";
			gm.click(new LatLng(35.69, 139.70));
			TestServer.until(() -> !"".equals(field(map, "mAddrCity")));	// the geocoding answer is in
			map.findViewById(R.id.btnOk).performClick();
		});
		assertEquals("Tokyo Japan", text(profile, R.id.txtCity) + " " + text(profile, R.id.txtCountry));
	}

	@Test
	public void memberSearchesMainsGridByACountryTheServerKnows() throws Exception {
		server.post(server.member("bea@mail.example", "Bea", "W"), "user/profile/setting", "country", "Japan");
		server.post(server.member("cara@mail.example", "Cara", "W"), "user/profile/setting", "country", "Iceland");
		server.member("dan@mail.example", "Dan", "M");
		TestServer.logIn("dan@mail.example");
		Activity main = Start.launch();
		GridView grd = (GridView) main.findViewById(R.id.grdNews);
		TestServer.until(() -> grd.getAdapter().getCount() == 2);

		forResult(main, R.id.txtSearch, MainSearch.class, search -> {
			assertEquals(str(R.string.global_country), text(search, R.id.btnCountry));
			forResult(search, R.id.btnCountry, CommonList.class, list -> row(list, "Iceland").performClick());
			assertEquals("Iceland", text(search, R.id.btnCountry));
			search.findViewById(R.id.btnSearch).performClick();
		});
		TestServer.until(() -> grd.getAdapter().getCount() == 1);
		assertEquals("Cara", ((TextView) grd.getAdapter().getView(0, null, grd).findViewById(R.id.txtName)).getText().toString());
	}

	@Test
	public void memberReadsANoticeFromTheList() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		TestServer.logIn("ann@mail.example");

		Activity notices = Robolectric.buildActivity(NoticeList.class).setup().get();	// as the push notice opens it
		ListView lst = (ListView) notices.findViewById(R.id.list);
		TestServer.until(() -> lst.getAdapter() != null && lst.getAdapter().getCount() == 2);
		assertEquals("Safe chat", ((TextView) lst.getAdapter().getView(0, null, lst).findViewById(R.id.subject)).getText().toString());
		lst.performItemClick(null, 0, 0);
		NoticeContents notice = open(NoticeContents.class);
		TestServer.until(() -> text(notice, R.id.tvContents).length() > 0);
		assertEquals("Safe chat", text(notice, R.id.tvSubject));
		assertTrue(text(notice, R.id.tvContents).startsWith("Exchange photos"));
		assertTrue(server.post(ann, "notice").getJSONArray("noti_list").getJSONObject(0).getBoolean("confirm"));
	}
}
