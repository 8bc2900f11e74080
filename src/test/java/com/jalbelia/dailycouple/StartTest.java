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
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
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
}
