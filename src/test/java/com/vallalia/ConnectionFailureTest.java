/*
 * Points the app's service address at a local socket that accepts the first request but never
 * answers, then checks the loading screen (state 102, a logo image, a title marked connecting)
 * and, once the socket is closed, the failure screen (state 103) with its message and no grid.
 */
package com.vallalia;

import static com.vallalia.AppHarness.*;
import static org.junit.Assert.*;

import app.ui.ImageItem;
import app.ui.LayoutPanel;
import app.ui.TextItem;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

/** The start against a service that accepts the request and then drops it: loading screen, then the failure screen. */
public class ConnectionFailureTest {
	static int state() throws Exception {
		return ((Integer) get(app, "activeState")).intValue();
	}

	@Test
	public void loadingScreenWaitsForTheServiceThenShowsUnableToConnect() throws Exception {
		try (ServerSocket dead = new ServerSocket(0)) {
			dead.setSoTimeout(15000);
			// This must be set before start(), which then waits only for the MIDlet; start()
			// returns any app already running in this JVM, so the address only takes effect if
			// this test starts the app first.
			service = "http://127.0.0.1:" + dead.getLocalPort() + "/portal";
			start();
			// accept blocks until the app connects, for at most the 15 s timeout; the loading
			// checks run while that connection is held open, and leaving both try blocks closes
			// it.
			try (Socket request = dead.accept()) {
				ProgressItem title = (ProgressItem) findWidget("title");
				assertEquals(102, state());
				assertNotNull(GridScreenTest.find((LayoutPanel) get(app, "screen"), w -> w instanceof ImageItem));
				waitFor("connecting", () -> ((Boolean) get(title, "connecting")).booleanValue());
			}
		}
		waitFor("failure screen", () -> state() == 103);
		Thread.sleep(600);
		TextItem text = (TextItem) GridScreenTest.find((LayoutPanel) get(app, "screen"), w -> w instanceof TextItem);
		assertEquals("Unable to connect. Please review network settings and try again.", get(text, "text"));
		assertNull(findWidget("grid"));
	}
}
