package com.jalbelia.dailycouple;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jalbelia.dailycouple.TestServer.started;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {
	@Rule
	public TestServer server = new TestServer();

	private final File vm = new File(Environment.getExternalStorageDirectory(), "DailyCouple/vm");
	private JSONObject ann, bob;

	@Before
	public void annAndBobAnnLoggedIn() throws Exception {
		ann = server.member("ann@mail.example", "Ann", "W");
		bob = server.member("bob@mail.example", "Bob", "M");
		TestServer.logIn("ann@mail.example");
	}

	// records a message in AudioRecorder (opened with the intent) and taps send
	private static void record(Intent open) throws Exception {
		AudioRecorder rec = Robolectric.buildActivity(AudioRecorder.class, open).setup().get();
		rec.findViewById(R.id.startRecordingButton).performClick();
		Start.idle(500);
		rec.findViewById(R.id.tvVmSendButton).performClick();
	}

	// from the member's page: the voice button, a recording, then VoiceMessageConfirm once it shows the balance
	private static VoiceMessageConfirm pay(JSONObject to) throws Exception {
		Intent page = new Intent(RuntimeEnvironment.getApplication(), ProfileView.class).putExtra("fid", to.getString("user_id"));
		Robolectric.buildActivity(ProfileView.class, page).setup().get().findViewById(R.id.btnVoice).performClick();
		record(started(AudioRecorder.class));
		VoiceMessageConfirm c = Robolectric.buildActivity(VoiceMessageConfirm.class, started(VoiceMessageConfirm.class)).setup().get();
		TestServer.until(() -> !((TextView) c.findViewById(R.id.txtBalance)).getText().toString().contains(" - "));
		return c;
	}

	// the logged-in member sends a message from the member's page, one-way or two-way, and pays
	private static void send(JSONObject to, boolean twoWay) throws Exception {
		VoiceMessageConfirm pay = pay(to);
		if (twoWay)
			pay.findViewById(R.id.ivTwoWayCheck).performClick();
		pay.findViewById(R.id.btnSend).performClick();
		TestServer.until(() -> shadowOf(pay).getResultCode() == Activity.RESULT_OK);
	}

	// the box a member sees, opened from MainMenu's voice entry (the inbox; its button switches to the sentbox)
	private static Activity box(String email, boolean sent) throws Exception {
		TestServer.logIn(email);
		Robolectric.buildActivity(MainMenu.class).setup().get().findViewById(R.id.vm_layout).performClick();
		Activity box = Robolectric.buildActivity(VMInbox.class, started(VMInbox.class)).setup().get();
		if (sent) {
			box.findViewById(R.id.btnListChange).performClick();
			box = Robolectric.buildActivity(VMSentbox.class, started(VMSentbox.class)).setup().get();
		}
		ListView list = (ListView) box.findViewById(R.id.list);
		TestServer.until(() -> list.getAdapter().getCount() > 0);
		return box;
	}

	// a member's inbox (or sentbox) over HTTP
	private JSONArray listing(JSONObject m, boolean sent) throws Exception {
		return server.post(m, sent ? "voice/listing/send" : "voice/listing/recv").getJSONArray("msg_list");
	}

	// a view of the box's first row
	private static View row(Activity box, int id) {
		ListView list = (ListView) box.findViewById(R.id.list);
		return list.getAdapter().getView(0, null, list).findViewById(id);
	}

	private static String text(Activity box, int id) {
		return ((TextView) row(box, id)).getText().toString();
	}

	@Test
	public void aOneWayMessageIsPaidSentListedAndPlayedAndTheSenderSeesIt() throws Exception {
		server.buyCoins(ann, 110);
		send(bob, false);
		assertEquals(60, server.post(ann, "user/coinbox/current").getInt("balance"));
		assertTrue(!listing(bob, false).getJSONObject(0).getBoolean("interactive"));

		Activity inbox = box("bob@mail.example", false);
		assertEquals("Ann", text(inbox, R.id.txtNick));
		row(inbox, R.id.btnPlay).performClick();
		AudioRecorder play = Robolectric.buildActivity(AudioRecorder.class, started(AudioRecorder.class)).setup().get();
		File recorded = new File(vm, "record_30.mp3"), got = new File(vm, "dl/vm_download.mp3");
		TestServer.until(() -> got.length() == recorded.length());
		assertArrayEquals(Files.readAllBytes(recorded.toPath()), Files.readAllBytes(got.toPath()));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		play.findViewById(R.id.ivPlaybackStart).performClick();

		assertEquals("Bob", text(box("ann@mail.example", true), R.id.txtNick));
	}

	@Test
	public void theReceiverAnswersATwoWayMessageForFreeOnce() throws Exception {
		server.buyCoins(ann, 110);
		send(bob, true);
		assertEquals(40, server.post(ann, "user/coinbox/current").getInt("balance"));

		Activity inbox = box("bob@mail.example", false);
		assertEquals("Reply for free", text(inbox, R.id.txtComment));
		row(inbox, R.id.btnPlay).performClick();
		Robolectric.buildActivity(AudioRecorder.class, started(AudioRecorder.class)).setup().get().findViewById(R.id.ivReturnRec).performClick();
		record(started(AudioRecorder.class));
		TestServer.until(() -> listing(ann, false).length() > 0);
		assertEquals(bob.getInt("user_id"), listing(ann, false).getJSONObject(0).getJSONObject("user").getInt("mem_id"));
		assertEquals(0, server.post(bob, "user/coinbox").getJSONArray("cb_list").length());
		assertTrue(listing(bob, false).getJSONObject(0).getBoolean("consume"));
	}

	@Test
	public void tooFewCoinsAreRefusedOnTheScreenAndOnTheServerAndNothingIsSent() throws Exception {
		pay(bob).findViewById(R.id.btnSend).performClick();
		assertEquals("You do not have enough coins.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// two screens opened with 110 coins: the second is refused by the server once the first has paid 70
		server.buyCoins(ann, 110);
		VoiceMessageConfirm second = pay(bob);
		send(bob, true);
		second.findViewById(R.id.btnSend).performClick();
		TestServer.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
		assertEquals(40, server.post(ann, "user/coinbox/current").getInt("balance"));
		assertEquals(1, listing(bob, false).length());
	}

	@Test
	public void theReceiverDeletesAMessageFromTheInboxAndTheSenderKeepsIt() throws Exception {
		server.buyCoins(ann, 110);
		send(bob, false);

		Activity inbox = box("bob@mail.example", false);
		row(inbox, R.id.ivDelVm).performClick();
		ListView list = (ListView) inbox.findViewById(R.id.list);
		TestServer.until(() -> list.getAdapter().getCount() == 0);
		assertEquals("Deleted VM.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, listing(bob, false).length());
		assertEquals(1, listing(ann, true).length());
	}
}
