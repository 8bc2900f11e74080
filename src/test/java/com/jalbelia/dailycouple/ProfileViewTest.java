package com.jalbelia.dailycouple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.Period;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class ProfileViewTest {
	@Rule
	public TestServer server = new TestServer();

	private JSONObject ann, dan;
	private String mAnnId;

	@Before
	public void members() throws Exception {
		ann = server.member("ann@mail.example", "Ann", "W");
		dan = server.member("dan@mail.example", "Dan", "M");
		mAnnId = ann.getString("user_id");
	}

	// A small JPEG on the device
	private static String jpeg(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f.getAbsolutePath();
	}

	// Uploads a photo as Profile does: user/profile/setting, file part "photo"
	private void upload(JSONObject member) throws Exception {
		HashMap<String, String> files = new HashMap<String, String>();
		files.put("photo", jpeg("upload.jpg"));
		boolean[] done = { false };
		WNHttpPost post = new WNHttpPost(RuntimeEnvironment.getApplication());
		post.setOnLoadFileCompleteListener((ok, body, userMap) -> done[0] = ok);
		post.sendFile(member.getString("user_id"), member.getString("access_key"), "https://api.service.example/user/profile/setting",
				new HashMap<String, String>(), files, null);
		TestServer.until(() -> done[0]);
	}

	// Logs in through Login, then forgets the screens that started (next() looks at what a test starts)
	private static void logIn(String email) throws Exception {
		TestServer.logIn(email);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		TestServer.until(() -> app.peekNextStartedActivity() != null);
		app.clearNextStartedActivities();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private ActivityController<ProfileView> mPage;

	// Ann's page as Main's grid (or her MainMenu) opens it (fid, nick), once the profile and that many photos are shown
	private Activity page(int photos) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileView.class).putExtra("fid", mAnnId).putExtra("nick", "Ann");
		mPage = Robolectric.buildActivity(ProfileView.class, i).setup();
		Activity page = mPage.get();
		LinearLayout thumbs = (LinearLayout) page.findViewById(R.id.thumb_layout);
		TestServer.until(() -> text(page, R.id.txtAge).length() > 0 && thumbs.getChildCount() == photos);
		assertEquals(photos, thumbs.getChildCount());
		return page;
	}

	// The screen an activity started last
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	// Hands a screen's result back to the page that asked for it
	private static void result(Activity page, Activity done) {
		assertTrue(done.isFinishing());
		shadowOf(page).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	// PhotoView's comment list once its counts are shown and it holds that many comments
	private static ListView comments(Activity photo, int cnt) throws Exception {
		ListView list = (ListView) photo.findViewById(R.id.lstComment);
		TestServer.until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == cnt && text(photo, R.id.txtLike).length() > 0);
		assertEquals(cnt, list.getAdapter().getCount() - list.getHeaderViewsCount());
		return list;
	}

	// What the server stand-in holds where no endpoint reads it back yet: a field of its State, or of a member there
	private Object held(String field) throws Exception {
		return field(field(server.getServer(), "mState"), field);
	}

	private Object held(JSONObject member, String field) throws Exception {
		return field(((Map<?, ?>) held("members")).get(member.getInt("user_id")), field);
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void aMemberSeesAPageLikesAPhotoAndCommentsAndTheOwnerReadsItBack() throws Exception {
		upload(ann);
		upload(ann);
		logIn("dan@mail.example");

		Activity page = page(2);
		assertEquals("Ann", text(page, R.id.txtName));
		assertEquals(String.valueOf(Period.between(LocalDate.of(1990, 5, 1), LocalDate.now()).getYears()), text(page, R.id.txtAge));
		((LinearLayout) page.findViewById(R.id.thumb_layout)).getChildAt(1).findViewById(R.id.imgPhoto).performClick();
		Activity photo = next(page, PhotoView.class);
		comments(photo, 0);
		assertEquals("0", text(photo, R.id.txtLike));
		photo.findViewById(R.id.imgLike).performClick();
		TestServer.until(() -> text(photo, R.id.txtLike).equals("1"));
		((EditText) photo.findViewById(R.id.edtComment)).setText("Nice view");
		photo.findViewById(R.id.btnSend).performClick();
		comments(photo, 1);
		photo.findViewById(R.id.btnConfirm).performClick();
		Activity gallery = next(photo, PhotoGallery.class);
		GridView grid = (GridView) gallery.findViewById(R.id.grdPhoto);
		TestServer.until(() -> grid.getAdapter().getCount() == 2);
		grid.performItemClick(null, 1, 1);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity viewer = next(gallery, ImageViewer.class);
		assertEquals(2, ((LinearLayout) viewer.findViewById(R.id.photo_layout)).getChildCount());

		logIn("ann@mail.example");
		Activity own = Robolectric.buildActivity(PhotoView.class, photo.getIntent()).setup().get();
		View cell = comments(own, 1).getAdapter().getView(1, null, null);
		assertEquals("Dan", text(cell, R.id.txtNick));
		assertEquals("Nice view", text(cell, R.id.txtComment));
		assertEquals("1", text(own, R.id.txtLike));
	}

	@Test
	public void aScoreGivenInReputationShowsOnThePage() throws Exception {
		logIn("dan@mail.example");
		Activity page = page(0);
		page.findViewById(R.id.btnReputation).performClick();
		Activity rate = next(page, Reputation.class);
		rate.findViewById(R.id.txt75).performClick();
		rate.findViewById(R.id.btnApply).performClick();
		TestServer.until(() -> rate.isFinishing());
		result(page, rate);
		String shown = page.getString(R.string.profile_view_reputation, 1, 75);
		assertEquals(shown, text(page, R.id.txtScore));

		logIn("ann@mail.example");
		assertEquals(shown, text(page(0), R.id.txtScore));
	}

	@Test
	public void aPhotoPostedOnMyTimelineJoinsThePhotosOnMyPage() throws Exception {
		upload(ann);
		logIn("ann@mail.example");
		Activity page = page(1);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		page.findViewById(R.id.btnWrite).performClick();
		Activity write = next(page, CommonWrite.class);
		write.findViewById(R.id.imgCamera).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(write).getNextStartedActivity();
		assertEquals(CommonThumbView.class.getName(), pick.getComponent().getClassName());
		shadowOf(write).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("cnt", 1).putExtra("photo0", jpeg("river.jpg")));
		((EditText) write.findViewById(R.id.edtWrite)).setText("Coffee by the river");
		write.findViewById(R.id.btnConfirm).performClick();
		TestServer.until(() -> write.isFinishing());

		mPage.pause().stop().restart().start().resume();	// back on the page: it shows the new photo
		LinearLayout thumbs = (LinearLayout) page.findViewById(R.id.thumb_layout);
		TestServer.until(() -> thumbs.getChildCount() == 2);
		assertEquals(2, thumbs.getChildCount());
	}

	// Picks an item of the profile menu (SubMenu, mode 1) and hands the choice back to the page
	private void menu(Activity page, int item) throws Exception {
		ShadowToast.reset();
		page.findViewById(R.id.btnSubMenu).performClick();
		Activity menu = next(page, SubMenu.class);
		GridView grid = (GridView) menu.findViewById(R.id.grdMenu);
		grid.performItemClick(null, item, item);
		result(page, menu);
	}

	@Test
	public void theProfileMenusActsReachTheServer() throws Exception {
		logIn("dan@mail.example");
		Activity page = page(0);
		int annId = ann.getInt("user_id");
		assertEquals(1, server.post(dan, "user/seeking").getJSONArray("mem_list").length());

		String[] sets = { "loveMatches", "winks", "favorites", null, "blocked" };
		for (int item : new int[] { 0, 1, 2, 4 }) {
			menu(page, item);
			TestServer.until(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(page.getString(R.string.global_complete), ShadowToast.getTextOfLatestToast());
			assertTrue(((Collection<?>) held(dan, sets[item])).contains(annId));
		}
		assertEquals(0, server.post(dan, "user/seeking").getJSONArray("mem_list").length());

		menu(page, 3);
		Intent[] chat = { null };
		TestServer.until(() -> (chat[0] = shadowOf(page).getNextStartedActivity()) != null);
		assertEquals(ChatRoom.class.getName(), chat[0].getComponent().getClassName());
		assertEquals(ChatRoom.CHAT_HOTLINE, chat[0].getIntExtra("mode", 0));
		Activity friends = Robolectric.buildActivity(ChatFriend.class, new Intent().putExtra("mode", 2)).setup().get();
		ListView friendList = (ListView) friends.findViewById(R.id.list);
		TestServer.until(() -> friendList.getAdapter().getCount() == 1);
		assertEquals("Ann", text(friendList.getAdapter().getView(0, null, friendList), R.id.txtNick));

		menu(page, 5);
		Activity reasons = next(page, CommonList.class);
		ListView list = (ListView) reasons.findViewById(R.id.lstCommon);
		list.getAdapter().getView(1, null, list).findViewById(R.id.txtCName).performClick();
		result(page, reasons);
		TestServer.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(page.getString(R.string.report_thanks), ShadowToast.getTextOfLatestToast());
		List<?> reports = (List<?>) held("reports");
		assertEquals(1, reports.size());
		assertEquals(annId, ((Map<?, ?>) reports.get(0)).get("mem_id"));
		assertEquals(ProfileView.REPORT_VALUE[1], ((Map<?, ?>) reports.get(0)).get("kind"));
	}

	@Test
	public void aBlankCommentOrPostIsNotSent() throws Exception {
		upload(ann);
		logIn("dan@mail.example");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PhotoView.class).putExtra("fid", mAnnId).putExtra("name", "Ann");
		Activity photo = Robolectric.buildActivity(PhotoView.class, i).setup().get();
		comments(photo, 0);
		((EditText) photo.findViewById(R.id.edtComment)).setText("   ");
		Dialog loading = ShadowDialog.getLatestDialog();
		photo.findViewById(R.id.btnSend).performClick();
		assertSame(loading, ShadowDialog.getLatestDialog());	// no request, so no new "please wait"

		Intent w = new Intent(RuntimeEnvironment.getApplication(), CommonWrite.class).putExtra("fid", mAnnId).putExtra("me", false);
		Activity write = Robolectric.buildActivity(CommonWrite.class, w).setup().get();
		((EditText) write.findViewById(R.id.edtWrite)).setText("   ");
		assertEquals(View.GONE, write.findViewById(R.id.btnConfirm).getVisibility());
	}

	@Test
	public void aVisitorOnThePageIsSentToLogin() throws Exception {
		for (Class<? extends Activity> cls : List.of(ProfileView.class, PhotoView.class, PhotoGallery.class, Reputation.class, CommonWrite.class)) {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("fid", mAnnId).putExtra("nick", "Ann");
			Activity a = Robolectric.buildActivity(cls, i).setup().get();
			assertTrue(a.isFinishing());
			assertEquals(Login.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		Activity menu = Robolectric.buildActivity(SubMenu.class, new Intent().putExtra("mode", SubMenu.MENU_PROFILE)).setup().get();
		((GridView) menu.findViewById(R.id.grdMenu)).performItemClick(null, 0, 0);
		assertEquals(Login.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
