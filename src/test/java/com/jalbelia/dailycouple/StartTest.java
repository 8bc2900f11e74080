package com.jalbelia.dailycouple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TestServer server = new TestServer();

	private String post(String path, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(server.getAddress() + "/" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	// a member signed up on the server, with the sex and birthday that the grid shows
	private void member(String email, String name, String gender) throws Exception {
		JSONObject j = new JSONObject(post("user/signup", "uid", email, "pwd", "secret", "first_name", name));
		post("user/profile/setting", "user_id", j.getString("user_id"), "access_key", j.getString("access_key"),
				"gender", gender, "birthday", "1990-05-01");
	}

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
		member("ann@mail.example", "Ann", "W");
		member("bea@mail.example", "Bea", "W");
		member("carl@mail.example", "Carl", "M");

		List<String> names = grid(launchAsVisitor(R.id.txtWoman), 2);
		assertEquals(2, names.size());
		assertTrue(names.contains("Ann") && names.contains("Bea"));
	}

	@Test
	public void memberLoggedInThroughLoginSeesTheGridWithoutMainSeeking() throws Exception {
		member("ann@mail.example", "Ann", "W");
		member("dan@mail.example", "Dan", "M");

		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.edtID)).setText("dan@mail.example");
		((EditText) login.findViewById(R.id.edtPwd)).setText("secret");
		login.findViewById(R.id.btnOk).performClick();
		for (int t = 0; t < 100 && WNUtility.getAccessKey(login) == null; t++)
			Start.idle(100);

		Activity main = Start.launch();
		assertEquals("[Ann]", grid(main, 1).toString());
		Start.idle(1200);
		Intent next;
		while ((next = shadowOf(main).getNextStartedActivity()) != null)
			assertTrue(!MainSeeking.class.getName().equals(next.getComponent().getClassName()));
	}

	@Test
	public void emptyAnswerShowsTheNoListMessage() throws Exception {
		member("carl@mail.example", "Carl", "M");

		assertEquals(0, grid(launchAsVisitor(R.id.txtWoman), 1).size());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_no_list), ShadowToast.getTextOfLatestToast());
	}
}
