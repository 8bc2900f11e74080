package com.jalbelia.dailycouple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TestServer server = new TestServer();

	// the names in Main's grid once the server's answer has been shown, as many as expected or a toast
	private List<String> grid(Activity main, int expected) throws Exception {
		GridView grd = (GridView) main.findViewById(R.id.grdNews);
		for (int t = 0; t < 100 && grd.getAdapter().getCount() < expected && ShadowToast.getTextOfLatestToast() == null; t++)
			Start.idle(100);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grd.getAdapter().getCount(); i++)
			names.add(((TextView) grd.getAdapter().getView(i, null, grd).findViewById(R.id.txtName)).getText().toString());
		return names;
	}

	// Main, for a visitor, opens MainSeeking; the visitor's choice comes back to Main as the result
	private Activity launchAsVisitor(int seekId) throws Exception {
		Activity main = Start.launch();
		Start.idle(1200);
		Intent seeking = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MainSeeking.class.getName(), seeking.getComponent().getClassName());
		Activity choice = Robolectric.buildActivity(MainSeeking.class, seeking).setup().get();
		choice.findViewById(R.id.txtMeMan).performClick();
		choice.findViewById(seekId).performClick();
		assertTrue(choice.isFinishing());
		shadowOf(main).receiveResult(seeking, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
		return main;
	}

	@Test
	public void visitorSeesTheMembersAfterChoosingWhoHeSeeks() throws Exception {
		server.member("ann@mail.example", "Ann", "W");
		server.member("bea@mail.example", "Bea", "W");
		server.member("carl@mail.example", "Carl", "M");

		List<String> names = grid(launchAsVisitor(R.id.txtWoman), 2);
		assertEquals(2, names.size());
		assertTrue(names.contains("Ann") && names.contains("Bea"));
	}

	@Test
	public void memberLoggedInThroughLoginSeesTheGridWithoutMainSeeking() throws Exception {
		server.member("ann@mail.example", "Ann", "W");
		server.member("dan@mail.example", "Dan", "M");

		TestServer.logIn("dan@mail.example");

		Activity main = Start.launch();
		assertEquals("[Ann]", grid(main, 1).toString());
		Start.idle(1200);
		Intent next;
		while ((next = shadowOf(main).getNextStartedActivity()) != null)
			assertTrue(!MainSeeking.class.getName().equals(next.getComponent().getClassName()));
	}

	@Test
	public void emptyAnswerShowsTheNoListMessage() throws Exception {
		server.member("carl@mail.example", "Carl", "M");

		assertEquals(0, grid(launchAsVisitor(R.id.txtWoman), 1).size());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_no_list), ShadowToast.getTextOfLatestToast());
	}

	// the view that a touch at x, y of the window reaches, as dispatch finds it: the topmost shown one that takes clicks
	private static View hit(View v, int x, int y) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		if (!v.isShown() || x < at[0] || y < at[1] || x >= at[0] + v.getWidth() || y >= at[1] + v.getHeight())
			return null;
		if (v instanceof ViewGroup && !(v instanceof AdapterView))
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				View h = hit(((ViewGroup) v).getChildAt(i), x, y);
				if (h != null)
					return h;
			}
		return v.isClickable() ? v : null;
	}

	private static boolean scrolls(View v) {
		for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent())
			if (p instanceof ScrollView || p instanceof HorizontalScrollView || p instanceof AdapterView)
				return true;
		return false;
	}

	// each control shown on the screen has a size, lies on it (or in what scrolls) and is what a touch at its centre reaches
	private static void usable(Activity a) {
		View root = a.getWindow().getDecorView();
		List<View> all = new ArrayList<View>();
		all.add(root);
		for (int n = 0; n < all.size(); n++)
			if (all.get(n) instanceof ViewGroup && !(all.get(n) instanceof AdapterView))
				for (int i = 0; i < ((ViewGroup) all.get(n)).getChildCount(); i++)
					all.add(((ViewGroup) all.get(n)).getChildAt(i));
		for (View v : all) {
			if (!v.isShown() || !(v.hasOnClickListeners() || v instanceof EditText || v instanceof CompoundButton) || scrolls(v))
				continue;
			String name = a.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v);
			int[] at = new int[2];
			v.getLocationInWindow(at);
			assertTrue(name + " has no size", v.getWidth() > 0 && v.getHeight() > 0);
			assertTrue(name + " is off the screen", at[0] >= 0 && at[1] >= 0 && at[0] + v.getWidth() <= root.getWidth() && at[1] + v.getHeight() <= root.getHeight());
			View h = hit(root, at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2);
			assertTrue(name + " is covered", h != null && (isAncestor(v, h) || isAncestor(h, v)));
		}
	}

	// p is v or holds it
	private static boolean isAncestor(View p, View v) {
		for (Object o = v; o instanceof View; o = ((View) o).getParent())
			if (o == p)
				return true;
		return false;
	}

	// a finger's tap at the centre of the view, through the window as the screen delivers it
	private static void tap(Activity a, int id) throws Exception {
		tap(a, a.findViewById(id));
	}

	private static void tap(Activity a, View v) throws Exception {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;	// what the screens started before: the tap's own screen comes next
		swipe(a, v, 0);
	}

	// a finger down at the centre of the view, dragged dx pixels sideways (none for a tap) and lifted
	private static void swipe(Activity a, View v, float dx) throws Exception {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View root = a.getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (dx != 0)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
		Start.idle(300);
	}

	// the screen that the last tap started, built from its intent, checked usable
	private static Activity next(Class<? extends Activity> expected) throws Exception {
		Activity a = TestServer.open(expected);
		Start.idle(300);
		usable(a);
		return a;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h740dp")
	public void aMemberReachesEachScreenOfTheMenusByTouchOnASmallPhone() throws Exception {
		server.member("ann@mail.example", "Ann", "W");
		server.member("dan@mail.example", "Dan", "M");
		Activity visited = Start.launch();
		usable(visited);
		Start.idle(1200);
		Activity seeking = next(MainSeeking.class);
		tap(seeking, R.id.txtMeMan);
		tap(seeking, R.id.txtWoman);
		assertTrue(seeking.isFinishing());
		tap(visited, R.id.btnMenu);
		tap(next(MainMenu.class), R.id.gm_layout);
		Activity login = next(Login.class);
		((EditText) login.findViewById(R.id.edtID)).setText("dan@mail.example");
		((EditText) login.findViewById(R.id.edtPwd)).setText("secret");
		tap(login, R.id.btnOk);
		TestServer.until(() -> WNUtility.getAccessKey(login) != null);

		Activity main = Start.launch();
		grid(main, 1);
		usable(main);
		tap(main, ((GridView) main.findViewById(R.id.grdNews)).getChildAt(0));
		next(ProfileView.class);

		int[] items = { R.id.gm_layout, R.id.jumpup_layout, R.id.vm_layout, R.id.best_layout, R.id.favorited_layout, R.id.viewed_layout,
				R.id.hotline_layout, R.id.safe_layout, R.id.favorite_layout, R.id.page_layout, R.id.box_layout, R.id.cash_layout,
				R.id.setting_layout, R.id.invite_layout };
		Class<?>[] screens = { GuaranteedMatching.class, JumpUp.class, VMInbox.class, DailyBestMatch.class, WhoFavoriteMe.class, WhoFavoriteMe.class,
				Channels.class, Channels.class, MyFavorites.class, ProfileView.class, MySafeBox.class, CoinToCash.class,
				Setting.class, FriendInviteContacts.class };
		for (int k = 0; k < items.length; k++) {
			tap(main, R.id.btnMenu);
			Activity menu = next(MainMenu.class);
			tap(menu, items[k]);
			assertTrue(menu.isFinishing());
			next(screens[k].asSubclass(Activity.class));
		}

		tap(main, R.id.imgBMenu);
		tap(next(BottomMenu.class), R.id.imgRanking);
		next(Ranking.class);
		tap(main, R.id.txtSearch);
		next(MainSearch.class);
		tap(main, R.id.btnWhat);
		tap(main, R.id.btnChoose);
		Activity choose = next(MainChoose.class);
		swipe(choose, choose.findViewById(R.id.grdChoose), 150);	// back, on the only page: its words stay
		assertEquals("Coffee", ((GridView) choose.findViewById(R.id.grdChoose)).getAdapter().getItem(0));
	}
}
