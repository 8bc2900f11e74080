package com.jalbelia.dailycouple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jalbelia.dailycouple.TestServer.str;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class GuaranteedMatchingTest {
	@Rule
	public TestServer server = new TestServer();

	private JSONObject mAnn;
	private List<JSONObject> mPicks;

	// seven members, P1..P7
	private List<JSONObject> seven() throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 1; i <= 7; i++)
			l.add(server.member("p" + i + "@mail.example", "P" + i, "W"));
		return l;
	}

	private void pick(JSONObject me, List<JSONObject> picks) throws Exception {
		for (JSONObject p : picks)
			server.post(me, "gm/user_add", "mem_id", p.getString("user_id"));
	}

	// the Intent of the next screen of the given class the activity opened
	private static Intent nextIntent(Activity from, Class<? extends Activity> cls) throws Exception {
		Intent[] found = new Intent[1];
		TestServer.until(() -> (found[0] = TestServer.started(cls)) != null);
		return found[0];
	}

	private static Activity next(Activity from, Class<? extends Activity> cls) throws Exception {
		return Robolectric.buildActivity(cls, nextIntent(from, cls)).setup().get();
	}

	private static View row(Activity a, int id, int pos) {
		ListView list = (ListView) a.findViewById(id);
		return list.getAdapter().getView(pos, null, list);
	}

	// MyGuaranteedMatchingStatus's rows for Ann: name -> comment
	private Map<String, String> statusRows() throws Exception {
		TestServer.logIn("ann@mail.example");
		Activity status = Robolectric.buildActivity(MyGuaranteedMatchingStatus.class).setup().get();
		ListView list = (ListView) status.findViewById(R.id.list);
		TestServer.until(() -> list.getAdapter().getCount() == 7);
		Map<String, String> rows = new HashMap<String, String>();
		for (int i = 0; i < 7; i++) {
			View v = row(status, R.id.list, i);
			rows.put(((TextView) v.findViewById(R.id.txtNick)).getText().toString(),
					((TextView) v.findViewById(R.id.txtComment)).getText().toString());
		}
		return rows;
	}

	// Ann, logged in, picks seven, buys coins through RechargeCoin and starts the service
	private void annStarts() throws Exception {
		mPicks = seven();
		mAnn = server.member("ann@mail.example", "Ann", "M");
		pick(mAnn, mPicks);
		TestServer.logIn("ann@mail.example");
		server.buyCoins(mAnn, 580);
		assertEquals(0, server.post(mAnn, "gm/regist").getInt("code"));
	}

	// Ann starts the service; P1 gets her request as Main brings it up, and answers it with the given button
	private Activity p1Answers(int button) throws Exception {
		annStarts();
		TestServer.logIn("p1@mail.example");
		Activity popup = next(Start.launch(), GuaranteedMatchingPopup.class);
		assertEquals(mAnn.getString("user_id"), popup.getIntent().getStringExtra("fid"));
		TestServer.until(() -> ((TextView) popup.findViewById(R.id.txtName)).getText().length() > 0);
		assertEquals("Ann", ((TextView) popup.findViewById(R.id.txtName)).getText().toString());
		popup.findViewById(button).performClick();
		TestServer.until(popup::isFinishing);
		return popup;
	}

	@Test
	public void sevenPicksAreShownAndOneDeleted() throws Exception {
		seven();
		JSONObject ann = server.member("ann@mail.example", "Ann", "M");
		TestServer.logIn("ann@mail.example");

		Activity gm = Robolectric.buildActivity(GuaranteedMatching.class).setup().get();
		gm.findViewById(R.id.btnSelect7Matches).performClick();
		Activity matches = next(gm, Select7Matches.class);
		GridView grd = (GridView) matches.findViewById(R.id.grdNews);
		TestServer.until(() -> grd.getAdapter().getCount() == 7);
		Intent opened = null;
		for (int i = 0; i < 7; i++) {
			grd.performItemClick(grd.getAdapter().getView(i, null, grd), i, i);
			opened = nextIntent(matches, Select7Popup.class);
		}

		Activity popup = Robolectric.buildActivity(Select7Popup.class, opened).setup().get();
		TestServer.until(() -> ((ListView) popup.findViewById(R.id.list)).getAdapter().getCount() == 7);
		assertEquals(str(R.string.select7people_next), ((Button) popup.findViewById(R.id.btnApply)).getText().toString());
		String first = ((TextView) row(popup, R.id.list, 0).findViewById(R.id.txtNick)).getText().toString();
		row(popup, R.id.list, 0).findViewById(R.id.ivDelGm).performClick();
		TestServer.until(() -> ((ListView) popup.findViewById(R.id.list)).getAdapter().getCount() == 6);
		assertEquals(str(R.string.select7people_continue), ((Button) popup.findViewById(R.id.btnApply)).getText().toString());
		JSONArray left = server.post(ann, "gm/select_userlist").getJSONArray("msg_list");
		assertEquals(6, left.length());
		assertTrue(first.startsWith("P") && !left.toString().contains("\"" + first + "\""));
	}

	@Test
	public void payingStartsTheServiceForTheSevenPicks() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "M");
		pick(ann, seven());
		TestServer.logIn("ann@mail.example");
		server.buyCoins(ann, 580);

		Activity popup = Robolectric.buildActivity(Select7Popup.class).setup().get();
		TestServer.until(() -> ((ListView) popup.findViewById(R.id.list)).getAdapter().getCount() == 7);
		popup.findViewById(R.id.btnApply).performClick();
		Activity service = next(popup, Select7Service.class);
		service.findViewById(R.id.btnSelect7Service).performClick();
		Activity confirm = next(service, GuaranteedMatchingConfirm.class);
		TextView balance = (TextView) confirm.findViewById(R.id.txtBalance);
		TestServer.until(() -> balance.getText().toString().contains("580"));
		confirm.findViewById(R.id.btnSend).performClick();
		TestServer.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& str(R.string.gm_str_completed).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Activity mine = next(confirm, MyGuaranteedMatching.class);
		TestServer.until(() -> ((TextView) mine.findViewById(R.id.btnMyGM_str1)).getText().length() > 0);

		assertEquals(580 - 567, server.post(ann, "user/coinbox/current").getInt("balance"));
		assertEquals(1, server.post(ann, "gm/status").getInt("service_active"));
		next(Robolectric.buildActivity(GuaranteedMatching.class).setup().get(), MyGuaranteedMatching.class);
	}

	// Select7PopupAdd once it lists that many picks, its Apply button showing the label
	private static Activity addPicks(int count, int label) throws Exception {
		Activity add = Robolectric.buildActivity(Select7PopupAdd.class).setup().get();
		TestServer.until(() -> ((ListView) add.findViewById(R.id.list)).getAdapter().getCount() == count);
		assertEquals(str(label), ((Button) add.findViewById(R.id.btnApply)).getText().toString());
		return add;
	}

	@Test
	public void sevenMorePicksOnceTheServiceRunsAreSent() throws Exception {
		annStarts();
		List<JSONObject> more = new ArrayList<JSONObject>();
		for (int i = 8; i <= 14; i++)
			more.add(server.member("p" + i + "@mail.example", "P" + i, "W"));

		pick(mAnn, more.subList(0, 6));
		addPicks(6, R.string.select7people_continue);

		pick(mAnn, more.subList(6, 7));
		Activity full = addPicks(7, R.string.repute_complete);
		full.findViewById(R.id.btnApply).performClick();
		next(full, MyGuaranteedMatching.class);
		TestServer.until(() -> server.post(more.get(6), "gm/main_requested").getJSONArray("msg_list").length() == 1);
		assertEquals(0, server.post(mAnn, "gm/select_userlist").getJSONArray("msg_list").length());
	}

	@Test
	public void aRequestAnsweredYesIsSeenByTheSender() throws Exception {
		Activity popup = p1Answers(R.id.yes_layout);
		Activity friends = next(popup, ChatFriend.class);
		assertEquals(2, friends.getIntent().getIntExtra("mode", 0));
		ListView friendList = (ListView) friends.findViewById(R.id.list);
		TestServer.until(() -> friendList.getAdapter().getCount() == 1);
		assertEquals("Ann", ((TextView) row(friends, R.id.list, 0).findViewById(R.id.txtNick)).getText().toString());

		Map<String, String> rows = statusRows();
		assertEquals("", rows.get("P1"));
		assertEquals(str(R.string.mygm_not_accepted_msg), rows.get("P2"));
	}

	@Test
	public void aRequestAnsweredNoIsSeenByTheSenderAndNotAskedAgain() throws Exception {
		p1Answers(R.id.no_layout);
		assertEquals(str(R.string.global_complete), ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.post(mPicks.get(0), "gm/main_requested").getJSONArray("msg_list").length());

		Map<String, String> rows = statusRows();
		assertEquals(str(R.string.mygm_not_interested_msg), rows.get("P1"));
		assertEquals(str(R.string.mygm_not_accepted_msg), rows.get("P2"));
	}

	@Test
	public void tooFewCoinsIsRefusedWithTheRechargeOffer() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "M");
		pick(ann, seven());
		TestServer.logIn("ann@mail.example");

		Activity confirm = Robolectric.buildActivity(GuaranteedMatchingConfirm.class).setup().get();
		TextView balance = (TextView) confirm.findViewById(R.id.txtBalance);
		TestServer.until(() -> balance.getText().toString().contains("0"));
		confirm.findViewById(R.id.btnSend).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.gm_str_not_enough_coins), shadowOf(dlg).getMessage().toString());
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("", nextIntent(confirm, RechargeCoin.class).getStringExtra("name"));

		assertEquals(201, server.post(ann, "gm/regist").getInt("code"));
		assertEquals(0, server.post(ann, "gm/status").getInt("service_active"));
	}

	@Test
	public void anEmptySelectionListShowsNoListAndGoesBackToPicking() throws Exception {
		server.member("ann@mail.example", "Ann", "M");
		TestServer.logIn("ann@mail.example");

		Activity matches = Robolectric.buildActivity(Select7Matches.class, new Intent().putExtra("match_add", 1)).setup().get();
		matches.findViewById(R.id.btnSelectGm).performClick();
		Activity popup = next(matches, Select7Popup.class);
		TestServer.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, popup.findViewById(R.id.tvNolist).getVisibility());
		assertEquals(0, ((AdapterView<?>) popup.findViewById(R.id.list)).getCount());
		popup.findViewById(R.id.btnApply).performClick();
		assertTrue(popup.isFinishing());
		for (Intent i; (i = shadowOf(popup).getNextStartedActivity()) != null; )
			assertNotEquals(Select7Service.class.getName(), i.getComponent().getClassName());
	}
}
