package com.jalbelia.dailycouple;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.jalbelia.dailycouple.TestServer.str;
import static com.jalbelia.dailycouple.TestServer.text;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class PickOneTest {
	@Rule
	public TestServer server = new TestServer();

	// members p0.. who each bought a pack of 110 coins through the app
	private JSONObject[] players(int n) throws Exception {
		JSONObject[] p = new JSONObject[n];
		for (int i = 0; i < n; i++) {
			p[i] = server.member("p" + i + "@mail.example", "Player" + i, "M");
			TestServer.logIn("p" + i + "@mail.example");
			server.buyCoins(p[i], 110);
		}
		return p;
	}

	// a game made over HTTP: gift (1 coffee of 49 coins, 2 flowers of 99) times qty
	private String game(JSONObject master, String gift, String qty) throws Exception {
		return "" + server.post(master, "pickone/create", "gift_id", gift, "qty", qty, "restrict", "0").getInt("pick1_id");
	}

	private JSONObject join(JSONObject player, String id) throws Exception {
		return server.post(player, "pickone/game/enter", "pick1_id", id, "position", "1");
	}

	// PickOneGame as the lobby's join button opens it, once the game is shown
	private static Activity open(String id) throws Exception {
		Activity game = Robolectric.buildActivity(PickOneGame.class, new Intent().putExtra("pid", id)).setup().get();
		TestServer.until(() -> text(game, R.id.txtTitle).length() > 0);
		return game;
	}

	// the alert the screen shows next (not its progress dialog), once its middle button has been pressed
	private static AlertDialog press() throws Exception {
		TestServer.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Start.idle(100);	// the button's listener runs from the looper
		return d;
	}

	// a lobby tab's list, once it holds n games or members
	private static ListView tab(Activity lobby, int tab, int list, int n) throws Exception {
		lobby.findViewById(tab).performClick();
		ListView l = (ListView) lobby.findViewById(list);
		TestServer.until(() -> l.getAdapter().getCount() >= n);
		assertEquals(n, l.getAdapter().getCount());
		return l;
	}

	private static String row(ListView l, int pos, int id) {
		return ((TextView) l.getAdapter().getView(pos, null, l).findViewById(id)).getText().toString();
	}

	// a CommonList choice (by mode: 12 restrict, 13 sex, 14 within) the screen opens from a view and shows in a label
	private static String choose(Activity a, int view, int row, int label) throws Exception {
		a.findViewById(view).performClick();
		Intent to = shadowOf(a).getNextStartedActivityForResult().intent;
		Activity choices = Robolectric.buildActivity(CommonList.class, to).setup().get();
		ListView l = (ListView) choices.findViewById(R.id.lstCommon);
		l.getAdapter().getView(row, null, l).findViewById(R.id.txtCName).performClick();
		shadowOf(a).receiveResult(to, shadowOf(choices).getResultCode(), shadowOf(choices).getResultIntent());
		return text(a, label);
	}

	@Test
	public void aMasterMakesAGameEightPlayersPayAndThePickedWinnerIsPaidAndRanked() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		JSONObject[] p = players(8);

		// Ann makes a game of one coffee from the lobby: PickOneCreate, GiftList for the fee
		TestServer.logIn("ann@mail.example");
		Activity lobby = Robolectric.buildActivity(PickOne.class).setup().get();
		lobby.findViewById(R.id.btnConfirm).performClick();
		Activity create = Robolectric.buildActivity(PickOneCreate.class, shadowOf(lobby).getNextStartedActivity()).setup().get();
		create.findViewById(R.id.btnGift).performClick();
		Intent toGifts = shadowOf(create).getNextStartedActivityForResult().intent;
		Activity gifts = Robolectric.buildActivity(GiftList.class, toGifts).setup().get();
		AdapterView<?> grid = (AdapterView<?>) gifts.findViewById(R.id.grdGift);
		grid.performItemClick(null, 0, 0);
		shadowOf(create).receiveResult(toGifts, Activity.RESULT_OK, shadowOf(gifts).getResultIntent());
		((EditText) create.findViewById(R.id.edtQty)).setText("1");
		assertEquals("98 coins", text(create, R.id.txtPrize));
		assertEquals("World", choose(create, R.id.btnRestrict, 0, R.id.btnRestrict));
		((EditText) create.findViewById(R.id.edtMessage)).setText("Dinner on me");
		create.findViewById(R.id.btnCreate).performClick();
		TestServer.until(() -> create.isFinishing());
		String id = "" + server.post(ann, "pickone").getJSONArray("game_list").getJSONObject(0).getInt("pick1_id");

		// seven players join over HTTP; Player7 takes the last seat on the screen and pays the fee
		for (int i = 0; i < 7; i++)
			join(p[i], id);
		TestServer.logIn("p7@mail.example");
		Activity game = open(id);
		assertEquals("Fee: 1Coffee", text(game, R.id.txtFee));
		assertEquals("Dinner on me", text(game, R.id.txtMessage));
		game.findViewById(R.id.txtReserve8).performClick();
		press();	// pay
		press();	// agree
		TestServer.until(() -> text(game, R.id.txtNick8).equals("Player7"));
		assertEquals("Player7", text(game, R.id.txtNick8));
		assertEquals(110 - 49, server.balance(p[7]));

		// Ann starts the full game; the screen shows the server's pairs
		TestServer.logIn("ann@mail.example");
		Activity room = open(id);
		assertEquals(View.VISIBLE, room.findViewById(R.id.btnStart).getVisibility());
		room.findViewById(R.id.btnStart).performClick();
		TestServer.until(() -> text(room, R.id.txtNoti).equals(str(R.string.pickone_game_shuffling_complete)));
		JSONArray versus = server.post(ann, "pickone/versus", "pick1_id", id).getJSONArray("versus");
		assertEquals(4, versus.length());
		assertEquals(versus.getJSONObject(3).getJSONObject("player2").getString("first_name"), text(room, R.id.txtNick8));

		// the game's messages: Ann's comment shows on her screen and reaches the players
		((EditText) room.findViewById(R.id.edtComment)).setText("Good luck");
		room.findViewById(R.id.btnSend).performClick();
		TestServer.until(() -> text(room, R.id.txtComment).equals("Good luck"));
		assertEquals("Good luck", URLDecoder.decode(server.post(p[0], "pickone/message", "pick1_id", id).getJSONArray("msg_list").getJSONObject(0).getString("msg"), "UTF-8"));

		// Ann picks one of each pair, Player7 whenever he plays, round by round to the final
		String p7 = p[7].getString("user_id");
		for (int pick = 0; pick < 7; pick++) {
			JSONObject pair = null;
			for (int i = versus.length() - 1; i >= 0; i--)
				if (!versus.getJSONObject(i).getBoolean("is_complete"))
					pair = versus.getJSONObject(i);
			String one = pair.getJSONObject("player1").getString("mem_id");
			String picked = pair.getJSONObject("player2").getString("mem_id").equals(p7) ? p7 : one;
			versus = server.post(ann, "pickone/versus", "pick1_id", id, "mem_id", picked).getJSONArray("versus");
		}
		assertEquals(7, versus.length());
		assertEquals(1, versus.getJSONObject(6).getInt("tornament"));

		// six fees to the winner, two to the master
		assertEquals(110 - 49 + 6 * 49, server.balance(p[7]));
		assertEquals(2 * 49, server.balance(ann));
		Activity board = Robolectric.buildActivity(PickOne.class).setup().get();
		ListView ranking = tab(board, R.id.txtRanking, R.id.lstRanking, 1);
		assertEquals("Player7", row(ranking, 0, R.id.txtNick));
		assertEquals("1 Wins", row(ranking, 0, R.id.txtWin));
		assertEquals("294 Coins", row(ranking, 0, R.id.txtCoin));
		// the women's ranking is read again: no woman has won
		assertEquals("Women", choose(board, R.id.sex_layout, 2, R.id.txtSex));
		TestServer.until(() -> str(R.string.err_no_list).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ranking.getAdapter().getCount());
	}

	@Test
	public void theLobbyListsTheGamesAndTheGamesJoinedAndTheRankingFilters() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		JSONObject bea = server.member("bea@mail.example", "Bea", "W");
		JSONObject[] p = players(1);
		String annGame = game(ann, "1", "1");
		game(bea, "2", "2");
		join(p[0], annGame);

		// Player0's lobby: both games, newest first; the join button opens the game
		Activity lobby = Robolectric.buildActivity(PickOne.class).setup().get();
		ListView games = (ListView) lobby.findViewById(R.id.lstGame);
		TestServer.until(() -> games.getAdapter().getCount() == 2);
		assertEquals("Bea's Pick One", row(games, 0, R.id.txtTitle));
		games.getAdapter().getView(1, null, games).findViewById(R.id.txtJoin).performClick();
		assertEquals(annGame, shadowOf(lobby).getNextStartedActivity().getStringExtra("pid"));
		games.performItemClick(null, 1, 1);	// a game opens its master's profile
		assertEquals(ann.getString("user_id"), shadowOf(lobby).getNextStartedActivity().getStringExtra("fid"));

		// joined: Ann's game alone, with its fee and prize
		ListView joined = tab(lobby, R.id.txtJoined, R.id.lstJoined, 1);
		assertEquals("Ann's Pick One", row(joined, 0, R.id.txtTitle));
		assertEquals("Fee: 1Coffee", row(joined, 0, R.id.txtFee));
		assertEquals("Prize: 294", row(joined, 0, R.id.txtPrize));

		// no winner yet; the ranking's filters come from CommonList
		lobby.findViewById(R.id.txtRanking).performClick();
		TestServer.until(() -> str(R.string.err_no_list).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(str(R.string.err_no_list), ShadowToast.getTextOfLatestToast());
		assertEquals("Women", choose(lobby, R.id.sex_layout, 2, R.id.txtSex));
		assertEquals("3 months", choose(lobby, R.id.within_layout, 1, R.id.txtWithin));
	}

	@Test
	public void aPlayerShortOfTheFeeIsOfferedCoinsAndTheServerTakesNothing() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		JSONObject[] p = players(1);
		String id = game(ann, "2", "2");	// 198 coins

		Activity game = open(id);
		game.findViewById(R.id.txtReserve1).performClick();
		AlertDialog offer = press();
		assertEquals(str(R.string.gift_not_enough_coin), shadowOf(offer).getMessage());
		assertEquals(CoinPurchase.class.getName(), shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());

		assertEquals(201, join(p[0], id).getInt("code"));
		assertEquals(110, server.balance(p[0]));
		assertEquals(0, server.post(ann, "pickone/players", "pick1_id", id).getJSONArray("player_list").length());
	}

	@Test
	public void aGameStartsWithEightPlayersAndTakesNoNinth() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		JSONObject[] p = players(9);
		String id = game(ann, "1", "1");
		for (int i = 0; i < 7; i++)
			join(p[i], id);
		assertEquals(103, server.post(ann, "pickone/start", "pick1_id", id).getInt("code"));
		assertEquals(0, join(p[7], id).getInt("code"));

		// the ninth finds no free seat on the screen, and the server turns him away with his coins
		Activity game = open(id);
		TestServer.until(() -> text(game, R.id.txtNick8).equals("Player7"));
		assertEquals(View.GONE, game.findViewById(R.id.txtReserve8).getVisibility());
		assertEquals(103, join(p[8], id).getInt("code"));
		assertEquals(110, server.balance(p[8]));
		assertEquals(0, server.post(ann, "pickone/start", "pick1_id", id).getInt("code"));
	}

	@Test
	public void aPlayerWhoLeavesAndThePlayersOfACancelledGameGetTheFeeBack() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		JSONObject[] p = players(2);
		String id = game(ann, "1", "1");
		join(p[0], id);
		join(p[1], id);

		// Player1 leaves his seat on the screen
		Activity game = open(id);
		TestServer.until(() -> text(game, R.id.txtNick2).equals("Player1"));
		game.findViewById(R.id.btnExit2).performClick();
		press();
		TestServer.until(() -> game.isFinishing());
		assertEquals(String.format(str(R.string.pickone_game_exit_success), "49"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(110, server.balance(p[1]));

		// Ann calls the game off: Player0 is paid back and the game leaves the lobby
		assertEquals(0, server.post(ann, "pickone/cancel", "pick1_id", id).getInt("code"));
		assertEquals(110, server.balance(p[0]));
		assertEquals(0, server.post(p[0], "pickone").getJSONArray("game_list").length());
	}
}
