package com.jalbelia.dailycouple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jalbelia.dailycouple.TestServer.text;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLDecoder;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	@Rule
	public TestServer server = new TestServer();

	private JSONObject ann, bob;

	@Before
	public void twoMembers() throws Exception {
		ann = server.member("ann@mail.example", "Ann", "W");
		bob = server.member("bob@mail.example", "Bob", "M");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// ---- how the screens are driven ----

	// the last Intent started from the app that fits; the queue of started Intents is emptied
	private static IntentForResult started(Activity from, Predicate<IntentForResult> fits) {
		IntentForResult found = null;
		for (IntentForResult i; (i = shadowOf(from).getNextStartedActivityForResult()) != null;)
			if (found == null && fits.test(i))
				found = i;
		return found;
	}

	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = started(from, r -> r.intent.getComponent() != null && cls.getName().equals(r.intent.getComponent().getClassName())).intent;
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	// what the caller started last for a result (a gallery, the map, the camera) answers it
	private static void answer(Activity caller, Intent data) {
		shadowOf(caller).receiveResult(started(caller, r -> r.requestCode >= 0).intent, Activity.RESULT_OK, data);
	}

	// the started screen's result goes back to its caller
	private static void back(Activity caller, Activity started) {
		shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	// the room's SubMenu item at position, as the user picks it
	private static void menu(ChatRoom room, int position) {
		room.findViewById(R.id.btnSubMenu).performClick();
		SubMenu sub = next(room, SubMenu.class);
		((GridView) sub.findViewById(R.id.grdMenu)).performItemClick(null, position, position);
		back(room, sub);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok() {
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(String text) {
		((EditText) dialog().findViewById(R.id.edtInput)).setText(text);
		ok();
	}

	private static void toast(int res) throws Exception {
		String text = RuntimeEnvironment.getApplication().getString(res);
		TestServer.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	// the room the user opens from Channels (mode 1 hotline, 2 safe chat): the first row after a refresh
	private static ChatRoom openFromChannels(int mode) throws Exception {
		Channels channels = Robolectric.buildActivity(Channels.class, new Intent().putExtra("mode", mode).putExtra("new_chat", true)).setup().get();
		ListView list = (ListView) channels.findViewById(R.id.lstBoard);
		TestServer.until(() -> list.getAdapter().getCount() > 0);
		list.performItemClick(null, 0, 0);
		return next(channels, ChatRoom.class);
	}

	private static ListView list(Activity a, int id) throws Exception {
		ListView list = (ListView) a.findViewById(id);
		TestServer.until(() -> list.getAdapter().getCount() > 0);
		return list;
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String nick(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.txtNick)).getText().toString();
	}

	private static int rows(ChatRoom room) {
		return ((ListView) room.findViewById(R.id.lstBoard)).getAdapter().getCount();
	}

	// a JPEG as a gallery or the camera leaves it
	private static File picture(File f) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	// the camera writes its picture where the caller asked, and answers
	private static void camera(Activity caller) throws Exception {
		Intent capture = started(caller, r -> r.requestCode >= 0).intent;
		picture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(caller).receiveResult(capture, Activity.RESULT_OK, new Intent());
	}

	// ---- what the server holds ----

	private JSONArray msgs(JSONObject m, int cid) throws Exception {
		return server.post(m, "chat/recv", "chat_id", "" + cid).getJSONArray("msg_list");
	}

	private void untilMsgs(JSONObject m, int cid, int count) throws Exception {
		TestServer.until(() -> msgs(m, cid).length() == count);
		assertEquals(count, msgs(m, cid).length());
	}

	private int hotline(JSONObject master, String ids, String title) throws Exception {
		return server.post(master, "chat/create", "id_list", ids, "b_friend", "Y", "title", title).getInt("chat_id");
	}

	private int cid;

	// the hotline room Ann made with Bob, as she opens it from Channels
	private ChatRoom annsRoomWithBob() throws Exception {
		cid = hotline(ann, bob.getString("user_id"), "Ann and Bob");
		TestServer.logIn("ann@mail.example");
		ChatRoom room = openFromChannels(1);
		TestServer.until(() -> text(room, R.id.title).equals("Ann and Bob"));
		return room;
	}

	// ---- the jobs ----

	@Test
	public void twoMembersChatAndTheCreatorManagesTheRoom() throws Exception {
		ChatRoom room = annsRoomWithBob();
		((EditText) room.findViewById(R.id.edtPost)).setText("Hello Bob");
		room.findViewById(R.id.btnPost).performClick();
		untilMsgs(bob, cid, 1);
		assertEquals("Hello Bob", URLDecoder.decode(msgs(bob, cid).getJSONObject(0).getString("contents"), "UTF-8"));

		server.post(bob, "chat/send", "chat_id", "" + cid, "m_type", "0", "msg", "Hi Ann");
		menu(room, 3);	// refresh
		TestServer.until(() -> rows(room) == 2);
		assertEquals(2, rows(room));

		// a photo from the gallery, then a location from the map
		room.findViewById(R.id.btnAttach).performClick();
		shadowOf(dialog()).clickOnItem(0);
		answer(room, new Intent().setData(Uri.fromFile(picture(new File(WNUtility.FOOKUP_DIR, "beach.jpg")))));
		room.findViewById(R.id.btnAttach).performClick();
		shadowOf(dialog()).clickOnItem(2);
		ok();
		answer(room, new Intent().putExtra("address", "Seoul").putExtra("latitude", 37.5).putExtra("longitude", 127.0));
		untilMsgs(bob, cid, 4);
		assertEquals(server.getAddress(), msgs(bob, cid).getJSONObject(2).getJSONArray("image_list").getString(0).replaceAll("/files/.*", ""));
		assertEquals("37.5", msgs(bob, cid).getJSONObject(3).getJSONObject("location").getString("latit"));

		menu(room, 2);	// clear
		TestServer.until(() -> rows(room) == 0);
		assertEquals(0, msgs(ann, cid).length());

		menu(room, 8);	// rename: an item of the room's creator only
		type("Our room");
		toast(R.string.chat_title_change_done);
		assertEquals("Our+room", server.post(bob, "chat/recv", "chat_id", "" + cid).getString("title"));

		menu(room, 5);	// block: Bob picked in the member list
		ChatFriend pick = pickMember(room);
		pick.findViewById(R.id.btnOk).performClick();
		ok();
		back(room, pick);
		ok();
		toast(R.string.global_complete);
		assertNotEquals(0, server.post(bob, "chat/create", "id_list", ann.getString("user_id")).getInt("code"));

		menu(room, 6);	// report: Bob, for the first reason
		pick = pickMember(room);
		pick.findViewById(R.id.btnOk).performClick();
		CommonList reasons = next(pick, CommonList.class);
		row(list(reasons, R.id.lstCommon), 0).findViewById(R.id.txtCName).performClick();
		back(pick, reasons);
		back(room, pick);
		toast(R.string.report_thanks);

		menu(room, 7);	// leave
		ok();
		TestServer.until(room::isFinishing);
		assertTrue(room.isFinishing());
		JSONArray left = msgs(bob, cid);
		assertEquals("6", left.getJSONObject(left.length() - 1).getString("type"));
	}

	@Test
	public void twoMessagesSentBackToBackAreEachStoredWithTheirOwnTextAndListedInChannels() throws Exception {
		ChatRoom room = annsRoomWithBob();
		EditText post = (EditText) room.findViewById(R.id.edtPost);
		post.setText("one");
		room.findViewById(R.id.btnPost).performClick();
		post.setText("two");
		room.findViewById(R.id.btnPost).performClick();
		TestServer.until(() -> WNUtility.getChatMsgs(room, "" + cid).size() == 2);
		assertEquals("one", WNUtility.getChatMsgs(room, "" + cid).get(0)[5]);
		assertEquals("two", WNUtility.getChatMsgs(room, "" + cid).get(1)[5]);

		// Channels' row shows the room's member count and its last message
		Channels channels = Robolectric.buildActivity(Channels.class, new Intent().putExtra("mode", 1).putExtra("new_chat", true)).setup().get();
		View first = row(list(channels, R.id.lstBoard), 0);
		assertEquals("2", ((TextView) first.findViewById(R.id.txtCnt)).getText().toString());
		assertEquals("two", ((TextView) first.findViewById(R.id.txtLMsg)).getText().toString());
	}

	// ChatFriend as the room opened it, the other member checked
	private static ChatFriend pickMember(ChatRoom room) throws Exception {
		ChatFriend pick = next(room, ChatFriend.class);
		((CheckBox) row(list(pick, R.id.list), 0).findViewById(R.id.check)).setChecked(true);
		return pick;
	}

	private static String question(ChatRoom room) {
		return text(room, R.id.txtQuestion);
	}

	private static void untilQuestion(ChatRoom room, int res) throws Exception {
		TestServer.until(() -> question(room).equals(room.getString(res)));
		assertEquals(room.getString(res), question(room));
	}

	// the photo the named member gave in the exchange, as the room lists it
	private static String exchanged(ChatRoom room, String nick) {
		ChatRoom.ArticleAdapter rows = (ChatRoom.ArticleAdapter) ((ListView) room.findViewById(R.id.lstBoard)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if ("x4".equals(rows.getType(i)) && nick.equals(rows.getNick(i)))
				return rows.getPhotoUrl(i).get(0);
		return null;
	}

	@Test
	public void safeChatShowsThePopupOnFirstEntryThenBothExchangePhotos() throws Exception {
		int cid = server.post(bob, "chat/create", "id_list", ann.getString("user_id"), "title", "Bob, Ann").getInt("chat_id");
		TestServer.logIn("ann@mail.example");

		ChatRoom room = openFromChannels(2);
		TestServer.until(() -> String.valueOf(shadowOf(room).peekNextStartedActivityForResult()).contains(".ChatSafePopup"));
		ChatSafePopup popup = next(room, ChatSafePopup.class);
		assertEquals("Bob, Ann", text(popup, R.id.txtTitle));
		popup.findViewById(R.id.btnNow).performClick();
		back(room, popup);
		assertFalse(room.isFinishing());

		untilQuestion(room, R.string.chat_exchange_photo);
		room.findViewById(R.id.btnYes).performClick();
		untilQuestion(room, R.string.chat_exchange_photo_yes_none);

		// Bob says yes too and sends his photo
		TestServer.logIn("bob@mail.example");
		ChatRoom his = openFromChannels(2);
		untilQuestion(his, R.string.chat_exchange_photo_none_yes);
		his.findViewById(R.id.btnYes).performClick();
		TestServer.until(() -> his.findViewById(R.id.btnExCamera).getVisibility() == View.VISIBLE);
		his.findViewById(R.id.btnExCamera).performClick();
		camera(his);
		untilQuestion(his, R.string.chat_exchange_photo_send_nosend);

		// Ann, back in the room (no popup now), sends hers: each sees the other's
		TestServer.logIn("ann@mail.example");
		ChatRoom again = openFromChannels(2);
		untilQuestion(again, R.string.chat_exchange_photo_nosend_send);
		assertNull(started(again, r -> r.intent.getComponent() != null && r.intent.getComponent().getClassName().endsWith("ChatSafePopup")));
		again.findViewById(R.id.btnExCamera).performClick();
		camera(again);
		untilQuestion(again, R.string.chat_exchange_location);
		menu(again, 1);	// refresh
		TestServer.until(() -> exchanged(again, "Bob") != null);
		String hers = null;	// as Bob's room reads it
		for (int i = 0; i < msgs(bob, cid).length(); i++) {
			JSONObject m = msgs(bob, cid).getJSONObject(i);
			if (m.getString("type").equals("x4") && m.getJSONObject("user").getString("first_name").equals("Ann"))
				hers = m.getJSONArray("image_list").getString(0);
		}
		assertTrue(exchanged(again, "Bob").startsWith(server.getAddress() + "/files/"));
		assertTrue(hers.startsWith(server.getAddress() + "/files/") && !hers.equals(exchanged(again, "Bob")));
	}

	@Test
	public void friendListHoldsTheHotlineMembersAndOneIsTakenOff() throws Exception {
		JSONObject cy = server.member("cy@mail.example", "Cy", "M");
		hotline(ann, bob.getString("user_id"), "Ann and Bob");
		server.post(cy, "chat/create", "id_list", ann.getString("user_id"));	// a safe chat: Cy is no friend
		TestServer.logIn("ann@mail.example");

		Channels channels = Robolectric.buildActivity(Channels.class, new Intent().putExtra("mode", 1)).setup().get();
		channels.findViewById(R.id.btnFriend).performClick();
		ChatFriend friends = next(channels, ChatFriend.class);
		ListView list = list(friends, R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Bob", nick(list, 0));

		list.performItemClick(null, 0, 0);
		shadowOf(dialog()).clickOnItem(0);	// take off the list
		ok();
		toast(R.string.chat_friend_delete_done);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, server.post(ann, "hotline", "page", "1").getJSONArray("friend_list").length());
		assertEquals(1, server.post(bob, "hotline", "page", "1").getJSONArray("friend_list").length());
	}

	@Test
	public void aGroupMemberChangesNickAndPhotoInTheAttendeeList() throws Exception {
		JSONObject cy = server.member("cy@mail.example", "Cy", "M");
		hotline(ann, bob.getString("user_id") + "," + cy.getString("user_id"), "Trip");
		TestServer.logIn("ann@mail.example");

		ChatRoom room = openFromChannels(1);
		menu(room, 1);	// participants
		ChatFriend people = next(room, ChatFriend.class);
		ListView list = list(people, R.id.list);
		TestServer.until(() -> list.getAdapter().getCount() == 3);
		row(list, 0).findViewById(R.id.imgIcon).performClick();	// my own picture: my nick and photo here
		shadowOf(dialog()).clickOnItem(0);
		type("Annie");
		TestServer.until(() -> list.getAdapter().getCount() == 3 && nick(list, 0).equals("Annie"));
		assertEquals("Annie", nick(list, 0));

		row(list, 0).findViewById(R.id.imgIcon).performClick();
		shadowOf(dialog()).clickOnItem(1);
		shadowOf(dialog()).clickOnItem(0);	// from the gallery, then cropped
		answer(people, new Intent().setData(Uri.fromFile(picture(new File(WNUtility.FOOKUP_DIR, "me.jpg")))));
		answer(people, new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
		ChatFriend.ArticleAdapter rows = (ChatFriend.ArticleAdapter) list.getAdapter();
		TestServer.until(() -> rows.getCount() == 3 && rows.getProfile(0).contains("/files/group"));
		assertTrue(rows.getProfile(0).startsWith(server.getAddress() + "/files/group"));
		assertEquals("Bob", nick(list, 1));
	}

	/** The device's contacts, as the phone's own provider answers the app's two queries. */
	public static class Contacts extends ContentProvider {
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			mDb = SQLiteDatabase.create(null);
			mDb.execSQL("create table contacts (_id integer primary key, photo_id text, display_name text, has_phone_number integer)");
			mDb.execSQL("create table data (_id integer primary key, contact_id integer, data1 text)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return mDb.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sort == null ? null : sort.replace("LOCALIZED", "NOCASE"));
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, mDb.insert(uri.getPathSegments().get(0), null, values));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void anSmsInvitationCarriesTheServersLink() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ContentResolver contacts = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues dora = new ContentValues();
		dora.put(ContactsContract.Contacts.DISPLAY_NAME, "Dora");
		dora.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
		ContentValues phone = new ContentValues();
		phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContentUris.parseId(contacts.insert(ContactsContract.Contacts.CONTENT_URI, dora)));
		phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "010-1234-5678");
		contacts.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
		TestServer.logIn("ann@mail.example");

		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.invite_layout).performClick();
		FriendInviteContacts invite = next(menu, FriendInviteContacts.class);
		ListView list = list(invite, R.id.lstBoard);
		assertEquals("Dora", ((TextView) row(list, 0).findViewById(R.id.txtName)).getText().toString());
		list.performItemClick(null, 0, 0);
		TestServer.until(() -> String.valueOf(shadowOf(invite).peekNextStartedActivityForResult()).contains("vnd.android-dir/mms-sms"));
		Intent sms = started(invite, r -> "vnd.android-dir/mms-sms".equals(r.intent.getType())).intent;
		assertEquals("010-1234-5678", sms.getStringExtra("address"));
		assertTrue(sms.getStringExtra("sms_body").startsWith(invite.getString(R.string.invite_sms_body) + " " + server.getAddress() + "/invite/"));
	}

	@Test
	public void emptyInputsAndNoChoiceSendNothing() throws Exception {
		ChatRoom room = annsRoomWithBob();

		room.findViewById(R.id.btnPost).performClick();	// an empty message
		menu(room, 8);
		type(" ");	// an empty title
		toast(R.string.err_no_input);

		menu(room, 1);
		ChatFriend people = next(room, ChatFriend.class);
		row(list(people, R.id.list), 0).findViewById(R.id.imgIcon).performClick();
		shadowOf(dialog()).clickOnItem(0);
		type("A");	// a one-letter nick
		toast(R.string.err_check_nick_length);

		menu(room, 0);	// invite, nobody checked
		ChatFriend invite = next(room, ChatFriend.class);
		list(invite, R.id.list);
		invite.findViewById(R.id.btnOk).performClick();
		toast(R.string.chat_msg_not_select_friend);
		assertFalse(invite.isFinishing());

		Start.idle(500);
		assertEquals(0, rows(room));
		JSONObject seen = server.post(bob, "chat/recv", "chat_id", "" + cid);
		assertEquals(0, seen.getJSONArray("msg_list").length());
		assertEquals("Ann+and+Bob", seen.getString("title"));
		assertEquals(2, server.post(bob, "chat/members", "chat_id", "" + cid).getJSONArray("mem_list").length());
		assertEquals("Ann", server.post(bob, "chat/members", "chat_id", "" + cid).getJSONArray("mem_list").getJSONObject(0).getString("first_name"));
	}
}
