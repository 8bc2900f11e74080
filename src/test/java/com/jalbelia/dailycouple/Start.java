package com.jalbelia.dailycouple;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbelia.dailycouple.server.DailyCoupleServer;

// The start: serves the API from the server stand-in on a loopback port, points the app at it
// (dailycouple.server), launches the manifest's launcher Activity under Robolectric, the host,
// and prints what the first screen shows.
public class Start {
	public static void main(String[] args) {
		DailyCoupleServer server = DailyCoupleServer.start(0);
		System.setProperty("dailycouple.server", server.getAddress());
		System.out.println("server stand-in at " + server.getAddress());
		Result result = JUnitCore.runClasses(Launch.class);
		server.stop();
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	// the Activity that the launcher intent names, created, started and resumed
	static Activity launch() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	// lets the main looper run for a while, as the app's timers and server answers need
	static void idle(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void launch() throws Exception {
			Activity first = Start.launch();
			idle(1500);
			System.out.println("first screen: " + first.getClass().getSimpleName());
			print(first.getWindow().getDecorView(), "  ");
			Intent next = shadowOf(first).peekNextStartedActivity();
			if (next != null) {
				Activity second = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				System.out.println("then: " + second.getClass().getSimpleName());
				print(second.getWindow().getDecorView(), "  ");
			}
		}
	}
}
