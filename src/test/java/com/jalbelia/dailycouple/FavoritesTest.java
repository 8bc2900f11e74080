package com.jalbelia.dailycouple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	@Rule
	public TestServer server = new TestServer();

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// A row of a screen's list
	private static View row(Activity a, int listId, int pos) {
		ListView list = (ListView) a.findViewById(listId);
		return list.getAdapter().getView(pos, null, list);
	}

	// The names a screen's list shows, once it holds that many rows
	private static List<String> names(Activity a, int listId, int rows) throws Exception {
		ListView list = (ListView) a.findViewById(listId);
		TestServer.until(() -> list.getAdapter().getCount() == rows);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(text(row(a, listId, i), R.id.txtNick));
		return names;
	}

	// The toast a request ends with
	private static String toast() throws Exception {
		TestServer.until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void twoFavouritesAreListedAndOneIsRemoved() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		JSONObject bob = server.member("bob@mail.example", "Bob", "M");
		JSONObject cal = server.member("cal@mail.example", "Cal", "M");
		server.post(ann, "favorite/regist", "mem_id", bob.getString("user_id"));
		server.post(ann, "favorite/regist", "mem_id", cal.getString("user_id"));
		TestServer.logIn("ann@mail.example");

		Activity favs = Robolectric.buildActivity(MyFavorites.class).setup().get();
		assertEquals(List.of("Cal", "Bob"), names(favs, R.id.lstFavorites, 2));
		ListView list = (ListView) favs.findViewById(R.id.lstFavorites);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(List.of("Bob"), names(favs, R.id.lstFavorites, 1));
		JSONArray held = server.post(ann, "favorite").getJSONArray("fav_list");
		assertEquals(1, held.length());
		assertEquals(bob.getInt("user_id"), held.getJSONObject(0).getJSONObject("user").getInt("mem_id"));
	}

	@Test
	public void aFavouriteAndAVisitAreSeenByTheOtherMember() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		server.member("dan@mail.example", "Dan", "M");
		TestServer.logIn("dan@mail.example");

		// Dan opens Ann's page as Main's grid does, and favourites her from its menu
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileView.class).putExtra("fid", ann.getString("user_id")).putExtra("nick", "Ann");
		Activity page = Robolectric.buildActivity(ProfileView.class, i).setup().get();
		TestServer.until(() -> text(page.getWindow().getDecorView(), R.id.txtAge).length() > 0);
		page.findViewById(R.id.btnSubMenu).performClick();
		Intent sub = shadowOf(page).getNextStartedActivity();
		Activity menu = Robolectric.buildActivity(SubMenu.class, sub).setup().get();
		((GridView) menu.findViewById(R.id.grdMenu)).performItemClick(null, 2, 2);
		shadowOf(page).receiveResult(sub, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		assertEquals(page.getString(R.string.global_complete), toast());

		TestServer.logIn("ann@mail.example");
		Activity who = null;
		for (int mode : new int[] { 2, 1 }) {
			who = Robolectric.buildActivity(WhoFavoriteMe.class, new Intent().putExtra("mode", mode)).setup().get();
			assertEquals(List.of("Dan"), names(who, R.id.lstWho, 1));
		}
		// Ann favourites Dan back from the row's menu
		ShadowToast.reset();
		((ListView) who.findViewById(R.id.lstWho)).performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(who.getString(R.string.global_complete), toast());
		JSONArray mine = server.post(ann, "favorite").getJSONArray("fav_list");
		assertEquals("Dan", mine.getJSONObject(0).getJSONObject("user").getString("first_name"));
	}

	@Test
	public void theRankingsOrderByCoinsAndByReputationAndFilterBySex() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		JSONObject dan = server.member("dan@mail.example", "Dan", "M");
		JSONObject bob = server.member("bob@mail.example", "Bob", "M");
		TestServer.logIn("ann@mail.example");
		server.buyCoins(ann, 330);
		TestServer.logIn("dan@mail.example");
		server.buyCoins(dan, 110);
		// ten evaluations each for Ann (50) and Dan (100), one for Bob: short of the ten the ranking asks by default
		for (int n = 0; n < 10; n++) {
			JSONObject rater = server.member("rater" + n + "@mail.example", "Rater", "W");
			server.post(rater, "user/repute", "mem_id", ann.getString("user_id"), "point", "50");
			server.post(rater, "user/repute", "mem_id", dan.getString("user_id"), "point", "100");
		}
		server.post(ann, "user/repute", "mem_id", bob.getString("user_id"), "point", "100");

		Activity rank = Robolectric.buildActivity(Ranking.class).setup().get();
		assertEquals(List.of("Ann", "Dan"), names(rank, R.id.lstRank, 2));
		assertEquals("330" + rank.getString(R.string.global_coin), text(row(rank, R.id.lstRank, 0), R.id.txtScore));

		rank.findViewById(R.id.btnReputation).performClick();
		rank.findViewById(R.id.btnSearch).performClick();
		assertEquals(List.of("Dan", "Ann"), names(rank, R.id.lstRank, 2));
		assertEquals(rank.getString(R.string.profile_point, "100") + " " + rank.getString(R.string.profile_users, "10"),
				text(row(rank, R.id.lstRank, 0), R.id.txtScore));

		rank.findViewById(R.id.btnSex).performClick();
		Intent pick = shadowOf(rank).getNextStartedActivity();
		Activity sexes = Robolectric.buildActivity(CommonList.class, pick).setup().get();
		row(sexes, R.id.lstCommon, 1).findViewById(R.id.txtCName).performClick();	// women
		shadowOf(rank).receiveResult(pick, shadowOf(sexes).getResultCode(), shadowOf(sexes).getResultIntent());
		rank.findViewById(R.id.btnSearch).performClick();
		assertEquals(List.of("Ann"), names(rank, R.id.lstRank, 1));
	}

	@Test
	public void theEmptyListsSayThereIsNothingToShow() throws Exception {
		server.member("ann@mail.example", "Ann", "W");
		TestServer.logIn("ann@mail.example");

		// MyFavorites takes an empty list as a success: no message
		Activity favs = Robolectric.buildActivity(MyFavorites.class).setup().get();
		ShadowDialog wait = shadowOf(ShadowDialog.getLatestDialog());
		TestServer.until(wait::hasBeenDismissed);
		assertTrue(wait.hasBeenDismissed());
		assertEquals(0, ((ListView) favs.findViewById(R.id.lstFavorites)).getAdapter().getCount());
		assertEquals(0, ShadowToast.shownToastCount());

		for (int mode : new int[] { 1, 2 }) {
			ShadowToast.reset();
			Activity who = Robolectric.buildActivity(WhoFavoriteMe.class, new Intent().putExtra("mode", mode)).setup().get();
			assertEquals(who.getString(R.string.err_no_list), toast());
		}
		ShadowToast.reset();
		Activity rank = Robolectric.buildActivity(Ranking.class).setup().get();	// nobody has coins
		assertEquals(rank.getString(R.string.err_no_list), toast());
	}
}
