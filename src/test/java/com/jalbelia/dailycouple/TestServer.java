package com.jalbelia.dailycouple;

import org.junit.rules.ExternalResource;

import com.jalbelia.dailycouple.server.DailyCoupleServer;

/**
 * Starts the server stand-in on a free loopback port and points the app at it
 * (system property dailycouple.server). Use as a JUnit rule:
 * {@code @Rule public TestServer server = new TestServer();}
 */
public class TestServer extends ExternalResource {

	private DailyCoupleServer mServer;

	@Override
	protected void before() {
		mServer = DailyCoupleServer.start(0);
		System.setProperty("dailycouple.server", mServer.getAddress());
	}

	@Override
	protected void after() {
		mServer.stop();
		System.clearProperty("dailycouple.server");
	}

	public String getAddress() {
		return mServer.getAddress();
	}
}
