package com.jalbelia.dailycouple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static com.jalbelia.dailycouple.TestServer.open;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class JumpUpTest {
	@Rule
	public TestServer server = new TestServer();

	// a dialog's button pressed (its listener runs through the main looper)
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the adapter view `id` of a screen once it holds `count` items
	private static AdapterView<?> list(Activity a, int id, int count) throws Exception {
		AdapterView<?> v = (AdapterView<?>) a.findViewById(id);
		TestServer.until(() -> v.getAdapter() != null && v.getAdapter().getCount() == count);
		assertEquals(count, v.getAdapter().getCount());
		return v;
	}

	private static String text(AdapterView<?> v, int position, int id) {
		return ((TextView) v.getAdapter().getView(position, null, v).findViewById(id)).getText().toString();
	}

	// JumpUp's alert for a case, answered OK (its negative button)
	private static void chooseCase(Activity jumpUp, int button) throws Exception {
		TestServer.until(() -> ((TextView) jumpUp.findViewById(R.id.tvExposure)).getText().length() > 0);
		jumpUp.findViewById(button).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
	}

	// presses Send in JumpUpConfirm once the balance is shown; returns the alert it answers with
	private static AlertDialog send(Activity confirm) throws Exception {
		TextView balance = (TextView) confirm.findViewById(R.id.txtBalance);
		TestServer.until(() -> balance.getText().toString().matches(".*\\d"));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		confirm.findViewById(R.id.btnSend).performClick();
		TestServer.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private JSONObject ann, bob;

	// Ann, logged in, buys a pack of coins; Bob is another member
	private void annBuys(int coins) throws Exception {
		ann = server.member("ann@mail.example", "Ann", "W");
		bob = server.member("bob@mail.example", "Bob", "M");
		TestServer.logIn("ann@mail.example");
		server.buyCoins(ann, coins);
	}

	@Test
	public void aCaseOneJumpIsPaidAndShownInJumpUp() throws Exception {
		annBuys(330);

		Activity jumpUp = Robolectric.buildActivity(JumpUp.class).setup().get();
		chooseCase(jumpUp, R.id.btnJumpupCase1);
		Activity confirm = open(JumpUpConfirm.class);
		assertEquals(confirm.getString(R.string.jumpup_str_completed), shadowOf(send(confirm)).getMessage().toString());
		assertEquals(280, server.balance(ann));

		AdapterView<?> gallery = list(Robolectric.buildActivity(JumpUp.class).setup().get(), R.id.thumbnail_gallery, 1);
		assertEquals("0 days 23 hours 59 minutes left", text(gallery, 0, R.id.tvExpirationTime));

		server.post(bob, "user/profile/setting", "gender", "M");	// Bob is the more recently active
		server.member("cy@mail.example", "Cy", "M");
		TestServer.logIn("cy@mail.example");
		assertEquals("Ann", text(list(Robolectric.buildActivity(Main.class).setup().get(), R.id.grdNews, 2), 0, R.id.txtName));
	}

	@Test
	public void aCaseThreeJumpPutsTheChosenMemberAtTheChosenSpot() throws Exception {
		annBuys(330);
		server.post(ann, "jump/newly", "pmethod", "1");		// Ann in the list: spots 0 (hers) and 1 (free)

		Activity jumpUp = Robolectric.buildActivity(JumpUp.class).setup().get();
		chooseCase(jumpUp, R.id.btnJumpupCase3);
		Activity case3 = open(JumpupCase3.class);
		AdapterView<?> grid = list(case3, R.id.grdNews, 1);
		assertEquals("Bob", text(grid, 0, R.id.txtName));
		grid.performItemClick(null, 0, 0);
		Activity spot = open(JumpUpSelectSpot.class);
		list(spot, R.id.thumbnail_gallery, 2).performItemClick(null, 0, 0);
		send(open(JumpUpConfirm.class));

		JSONArray jumps = server.post(ann, "jump/status").getJSONArray("jump_list");
		assertEquals("Bob", jumps.getJSONObject(0).getString("first_name"));
		assertEquals(3, jumps.getJSONObject(0).getInt("pmethod"));
		assertEquals("Ann", jumps.getJSONObject(1).getString("first_name"));
		assertEquals(330 - 50 - 190, server.balance(ann));
	}

	@Test
	public void aJumpInTheListOpensTheMembersWhoPutThemThere() throws Exception {
		annBuys(330);
		server.post(ann, "jump/someone", "mem_id", bob.getString("user_id"), "d_order", "0");

		Activity jumpUp = Robolectric.buildActivity(JumpUp.class).setup().get();
		list(jumpUp, R.id.thumbnail_gallery, 1).performItemClick(null, 0, 0);
		Activity other = open(JumpupOtherScreen.class);
		assertEquals("Bob", ((TextView) other.findViewById(R.id.title)).getText().toString());
		assertEquals("Ann", text(list(other, R.id.grdNews, 1), 0, R.id.txtName));
		list(other, R.id.grdNews, 1).performItemClick(null, 0, 0);
		assertEquals(ann.getString("user_id"), TestServer.started(JumpUpSelectSpot.class).getStringExtra("fid"));
	}

	@Test
	public void tooFewCoinsOfferARechargeAndTakeNothing() throws Exception {
		annBuys(110);

		Activity confirm = Robolectric.buildActivity(JumpUpConfirm.class, new Intent().putExtra("select_case", 2)).setup().get();
		AlertDialog offer = send(confirm);
		assertEquals(confirm.getString(R.string.jumpup_str_not_enough_coins), shadowOf(offer).getMessage().toString());
		press(offer, DialogInterface.BUTTON_NEGATIVE);
		Intent recharge = TestServer.started(RechargeCoin.class);
		assertNotNull(recharge);

		// the server refuses as well
		assertEquals(201, server.post(ann, "jump/newly", "pmethod", "2").getInt("code"));
		assertEquals(201, server.post(ann, "jump/someone", "mem_id", bob.getString("user_id"), "d_order", "0").getInt("code"));
		assertEquals(110, server.balance(ann));
		assertEquals(0, server.post(ann, "jump/status").getJSONArray("jump_list").length());

		// coins bought in the recharge screen it opened: back there, the jump goes through
		server.buyCoins(ann, 110);
		shadowOf(confirm).receiveResult(recharge, Activity.RESULT_OK, null);
		TextView balance = (TextView) confirm.findViewById(R.id.txtBalance);
		TestServer.until(() -> balance.getText().toString().endsWith("220"));
		assertEquals(confirm.getString(R.string.jumpup_str_completed), shadowOf(send(confirm)).getMessage().toString());
		assertEquals(220 - 190, server.balance(ann));
	}
}
