/*
 * Runs on its own app with tests sorted by name, so a_, b_ and c_ run in that order: the menu
 * mirrored as commands on RIM, then pause and resume, then quitting, which ends the app and must
 * come last. It reuses the MenusAndSessionTest helpers and reads the app's commands through
 * reflection.
 */
package com.vallalia;

import static com.vallalia.AppHarness.*;
import static com.vallalia.MenusAndSessionTest.*;
import static org.junit.Assert.*;

import app.core.RecordStorage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The RIM menu as Commands, pause and resume, and quitting; in this order, the last ends the app. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RimPauseAndQuitTest {
	@BeforeClass
	public static void startApp() throws Exception {
		start();
		Thread.sleep(600); // keys are ignored while the first page slides in
	}

	static Command command(String label) throws Exception {
		// getCommands is reached by reflection; the first command with exactly this label is
		// returned, or null when none has it.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector) m.invoke(app)) {
			if (((Command) c).getLabel().equals(label)) {
				return (Command) c;
			}
		}
		return null;
	}

	@Test
	public void a_onRimTheMenuIsMirroredAsCommands() throws Exception {
		String platform = System.getProperty("microedition.platform");
		// The platform property makes startApp take its RIM path; finally restores the property
		// and turns soft keys back on for the tests that follow.
		System.setProperty("microedition.platform", "RIM Wireless Handheld");
		try {
			midlet.startApp(); // the device starts (or resumes) the MIDlet
			for (String label : new String[] {"More", "Home", "Sections", "Exit", "Back", "Close"}) {
				assertNotNull(label, command(label));
			}
			// Log out is never mirrored as a command.
			assertNull(command("Log out"));
			// The More command opens the same menu as the menu soft key.
			midlet.commandAction(command("More"), app);
			assertTrue(rows().contains("Open recent"));
			midlet.commandAction(command("Back"), app);
			waitFor("menu closed", () -> findWidget("tooltipmenu") == null);
			assertEquals("vallalia:home", page().getFormAction());
		} finally {
			System.setProperty("microedition.platform", platform);
			app.useSoftKeys = true;
		}
	}

	@Test
	public void b_pauseAndResumeKeepTheEngineState() throws Exception {
		open(WELCOME);
		// The screen is kept to prove resume reuses it rather than building a new one.
		Object screen = get(app, "screen");
		midlet.pauseApp();
		assertTrue((Boolean) get(app, "paused"));
		midlet.startApp();
		assertFalse((Boolean) get(app, "paused"));
		assertSame(screen, get(app, "screen"));
		assertEquals(WELCOME, page().getFormAction());
		// Going back to home leaves the root for the quit test.
		expect("vallalia:home", () -> key(-7));
	}

	@Test
	public void c_backTwiceAtTheRootQuitsAndSavesHistoryAndAutotext() throws Exception {
		((AutoTextStore) get(app, "autoText")).addRecent("typed before quitting", "q");
		// history5 is absent before quitting, so finding it afterwards proves quitting wrote it.
		assertNull(RecordStorage.readRecord("history5"));
		key(-7);
		status("Press back again to exit");
		key(-7);
		// State 999 and a cleared fetcher together mark the end of the quit.
		waitFor("quit", () -> ((Integer) get(app, "activeState")).intValue() == 999 && get(app, "fetcher") == null);
		DataInputStream history = new DataInputStream(new ByteArrayInputStream(RecordStorage.readRecord("history5")));
		// The saved history is an entry count followed by each URL as UTF: here one entry, home.
		assertEquals(1, history.readInt());
		assertEquals("vallalia:home", history.readUTF());
		assertTrue(new String(RecordStorage.readRecord("autoText0001"), "UTF-8").contains("typed before quitting"));
	}
}
