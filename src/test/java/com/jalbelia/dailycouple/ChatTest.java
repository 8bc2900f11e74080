package com.jalbelia.dailycouple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	@Rule
	public TestServer server = new TestServer();

	// the Intent started last that names cls (null: the last one started for a result); the queue is emptied
	private static Intent started(Activity from, Class<?> cls) {
		Intent found = null;
		for (ShadowActivity.IntentForResult i; (i = shadowOf(from).getNextStartedActivityForResult()) != null;)
			if (found == null && (cls == null ? i.requestCode >= 0 : i.intent.getComponent() != null && cls.getName().equals(i.intent.getComponent().getClassName())))
				found = i.intent;
		return found;
	}

	// the activity the caller started last, built with the caller's Intent
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
	}

	// what the caller started last for a result (another app, a camera) answers it
	private static void answer(Activity caller, int code, Intent data) {
		shadowOf(caller).receiveResult(started(caller, null), code, data);
	}

	// the started screen's result goes back to its caller
	private static void back(Activity caller, Activity started) {
		shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	// SubMenu as the room opens it
	private static SubMenu subMenu(ChatRoom room) {
		room.findViewById(R.id.btnSubMenu).performClick();
		return next(room, SubMenu.class);
	}

	// the room's SubMenu item at position, as the user picks it
	private static void menu(ChatRoom room, int position) {
		SubMenu sub = subMenu(room);
		((GridView) sub.findViewById(R.id.grdMenu)).performItemClick(null, position, position);
		back(room, sub);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok() {
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	// the room the user opens from Channels (mode 1 hotline, 2 safe chat): the first row after a refresh
	private static ChatRoom openFromChannels(int mode) throws Exception {
		Channels channels = Robolectric.buildActivity(Channels.class, new Intent().putExtra("mode", mode).putExtra("new_chat", true)).setup().get();
		ListView list = (ListView) channels.findViewById(R.id.lstBoard);
		TestServer.until(() -> list.getAdapter().getCount() > 0);
		list.performItemClick(null, 0, 0);
		return next(channels, ChatRoom.class);
	}

	private static int rows(ChatRoom room) {
		return ((ListView) room.findViewById(R.id.lstBoard)).getAdapter().getCount();
	}

	private JSONArray msgs(JSONObject m, int cid) throws Exception {
		return server.post(m, "chat/recv", "chat_id", "" + cid).getJSONArray("msg_list");
	}

	// a JPEG as a gallery or the camera leaves it
	private static File picture(File f) throws Exception {
		f.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	@Test
	public void twoMembersChatAndTheCreatorManagesTheRoom() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		JSONObject bob = server.member("bob@mail.example", "Bob", "M");
		int cid = server.post(ann, "chat/create", "id_list", bob.getString("user_id"), "b_friend", "Y", "title", "Ann and Bob").getInt("chat_id");
		TestServer.logIn("ann@mail.example");
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);

		ChatRoom room = openFromChannels(1);
		TestServer.until(() -> "Ann and Bob".equals(((TextView) room.findViewById(R.id.title)).getText().toString()));
		((EditText) room.findViewById(R.id.edtPost)).setText("Hello Bob");
		room.findViewById(R.id.btnPost).performClick();
		TestServer.until(() -> {
			try { return msgs(bob, cid).length() == 1; } catch (Exception e) { throw new RuntimeException(e); }
		});
		assertEquals("Hello Bob", java.net.URLDecoder.decode(msgs(bob, cid).getJSONObject(0).getString("contents"), "UTF-8"));

		server.post(bob, "chat/send", "chat_id", "" + cid, "m_type", "0", "msg", "Hi Ann");
		menu(room, 3);	// refresh
		TestServer.until(() -> rows(room) == 2);
		assertEquals(2, rows(room));

		// a photo from the gallery, then a location from the map
		room.findViewById(R.id.btnAttach).performClick();
		shadowOf(dialog()).clickOnItem(0);
		answer(room, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(new File(WNUtility.FOOKUP_DIR, "beach.jpg")))));
		room.findViewById(R.id.btnAttach).performClick();
		shadowOf(dialog()).clickOnItem(2);
		ok();
		answer(room, Activity.RESULT_OK, new Intent().putExtra("address", "Seoul").putExtra("latitude", 37.5).putExtra("longitude", 127.0));
		TestServer.until(() -> {
			try { return msgs(bob, cid).length() == 4; } catch (Exception e) { throw new RuntimeException(e); }
		});
		JSONArray seen = msgs(bob, cid);
		assertEquals("1", seen.getJSONObject(2).getString("type"));
		assertEquals("2", seen.getJSONObject(3).getString("type"));

		menu(room, 2);	// clear
		TestServer.until(() -> rows(room) == 0);
		assertEquals(0, msgs(ann, cid).length());

		menu(room, 8);	// rename: the creator's own item
		((EditText) dialog().findViewById(R.id.edtInput)).setText("Our room");
		ok();
		TestServer.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Our+room", server.post(bob, "chat/recv", "chat_id", "" + cid).getString("title"));

		menu(room, 5);	// block: Bob picked in the member list
		ChatFriend pick = pickMember(room);
		pick.findViewById(R.id.btnOk).performClick();
		ok();
		back(room, pick);
		ok();
		TestServer.until(() -> ShadowToast.getTextOfLatestToast().equals(room.getString(R.string.global_complete)));
		assertTrue(server.post(bob, "chat/create", "id_list", ann.getString("user_id")).getInt("code") != 0);

		menu(room, 6);	// report: Bob, for the first reason
		pick = pickMember(room);
		pick.findViewById(R.id.btnOk).performClick();
		CommonList reasons = next(pick, CommonList.class);
		ListView list = (ListView) reasons.findViewById(R.id.lstCommon);
		list.getAdapter().getView(0, null, list).findViewById(R.id.txtCName).performClick();
		back(pick, reasons);
		back(room, pick);
		TestServer.until(() -> ShadowToast.getTextOfLatestToast().equals(room.getString(R.string.report_thanks)));
		assertEquals(room.getString(R.string.report_thanks), ShadowToast.getTextOfLatestToast());

		menu(room, 7);	// leave
		ok();
		TestServer.until(room::isFinishing);
		assertTrue(room.isFinishing());
		JSONArray left = msgs(bob, cid);
		assertEquals("6", left.getJSONObject(left.length() - 1).getString("type"));
	}

	// the camera writes its picture where the room asked, and answers
	private static void camera(Activity caller) throws Exception {
		Intent capture = started(caller, null);
		Uri out = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		picture(new File(out.getPath()));
		shadowOf(caller).receiveResult(capture, Activity.RESULT_OK, new Intent());
	}

	private static String question(ChatRoom room) {
		return ((TextView) room.findViewById(R.id.txtQuestion)).getText().toString();
	}

	@Test
	public void safeChatShowsThePopupOnFirstEntryThenBothExchangePhotos() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		JSONObject bob = server.member("bob@mail.example", "Bob", "M");
		int cid = server.post(bob, "chat/create", "id_list", ann.getString("user_id"), "title", "Bob, Ann").getInt("chat_id");
		TestServer.logIn("ann@mail.example");
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);

		ChatRoom room = openFromChannels(2);
		TestServer.until(() -> shadowOf(room).peekNextStartedActivityForResult() != null
				&& ChatSafePopup.class.getName().equals(shadowOf(room).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
		ChatSafePopup popup = next(room, ChatSafePopup.class);
		assertEquals("Bob, Ann", ((TextView) popup.findViewById(R.id.txtTitle)).getText().toString());
		popup.findViewById(R.id.btnNow).performClick();
		back(room, popup);
		assertTrue(!room.isFinishing());

		// Ann says yes
		TestServer.until(() -> question(room).equals(room.getString(R.string.chat_exchange_photo)));
		room.findViewById(R.id.btnYes).performClick();
		TestServer.until(() -> question(room).equals(room.getString(R.string.chat_exchange_photo_yes_none)));
		assertEquals(room.getString(R.string.chat_exchange_photo_yes_none), question(room));

		// Bob says yes too and sends his photo
		TestServer.logIn("bob@mail.example");
		ChatRoom his = openFromChannels(2);
		TestServer.until(() -> question(his).equals(his.getString(R.string.chat_exchange_photo_none_yes)));
		his.findViewById(R.id.btnYes).performClick();
		TestServer.until(() -> his.findViewById(R.id.btnExCamera).getVisibility() == android.view.View.VISIBLE);
		his.findViewById(R.id.btnExCamera).performClick();
		camera(his);
		TestServer.until(() -> question(his).equals(his.getString(R.string.chat_exchange_photo_send_nosend)));
		assertEquals(his.getString(R.string.chat_exchange_photo_send_nosend), question(his));

		// Ann, back in the room (no popup now), sends hers and sees Bob's
		TestServer.logIn("ann@mail.example");
		ChatRoom again = openFromChannels(2);
		TestServer.until(() -> question(again).equals(again.getString(R.string.chat_exchange_photo_nosend_send)));
		again.findViewById(R.id.btnExCamera).performClick();
		camera(again);
		TestServer.until(() -> question(again).equals(again.getString(R.string.chat_exchange_location)));
		menu(again, 1);	// refresh
		TestServer.until(() -> exchanged(again, "Bob") != null);
		String hers = null;
		for (int i = 0; i < msgs(bob, cid).length(); i++)
			if ("x4".equals(msgs(bob, cid).getJSONObject(i).getString("type")) && "Ann".equals(msgs(bob, cid).getJSONObject(i).getJSONObject("user").getString("first_name")))
				hers = msgs(bob, cid).getJSONObject(i).getJSONArray("image_list").getString(0);
		assertTrue(exchanged(again, "Bob").startsWith(server.getAddress() + "/files/"));
		assertTrue(hers.startsWith(server.getAddress() + "/files/") && !hers.equals(exchanged(again, "Bob")));
	}

	// the photo the named member gave in the exchange, as the room lists it
	private static String exchanged(ChatRoom room, String nick) {
		ChatRoom.ArticleAdapter rows = (ChatRoom.ArticleAdapter) ((ListView) room.findViewById(R.id.lstBoard)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if ("x4".equals(rows.getType(i)) && nick.equals(rows.getNick(i)))
				return rows.getPhotoUrl(i).get(0);
		return null;
	}

	// ChatFriend as the room opened it, the other member checked
	private static ChatFriend pickMember(ChatRoom room) throws Exception {
		ChatFriend pick = next(room, ChatFriend.class);
		ListView list = (ListView) pick.findViewById(R.id.list);
		TestServer.until(() -> list.getAdapter().getCount() > 0);
		((android.widget.CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.check)).setChecked(true);
		return pick;
	}
}
