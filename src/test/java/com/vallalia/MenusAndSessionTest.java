/*
 * Drives the running app through the AppHarness helpers (start, key, tap, command, load,
 * findWidget, page) and checks menus, Back handling, the cheat menu, the session user and server
 * replies against the PortalServer the harness runs. One app instance serves every test: startApp
 * launches it once, and atHome brings it back to a single home page before each test so each
 * starts from the same screen. The expect, rows and pick helpers are shared with
 * RimPauseAndQuitTest. They pace the UI with fixed sleeps around its animations, and each waits
 * for a page or a menu widget before the next input is sent.
 */
package com.vallalia;

import static com.vallalia.AppHarness.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import app.core.RecordStorage;
import app.ui.LayoutPanel;
import app.ui.Widget;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import portal.PortalServer;

/** Menu soft key, Back, the cheat menu, the session and the server's frames, from the app's start. */
public class MenusAndSessionTest {
	/**
	 * Article pages on the local test server; tests compare them with page().getFormAction(), so
	 * they must match the reported form action exactly.
	 */
	static final String WELCOME = "http://127.0.0.1/articles/welcome", SECOND = "http://127.0.0.1/articles/second";

	/**
	 * Like Runnable but allowed to throw, so expect can wrap key presses, picks and commandAction
	 * calls that declare checked exceptions.
	 */
	interface Step {
		void run() throws Exception;
	}

	@BeforeClass
	public static void startApp() throws Exception {
		start();
		Thread.sleep(600); // keys are ignored while the first page slides in
	}

	/** Each test starts at the home grid, no menu open, one page in the history. */
	@Before
	public void atHome() throws Exception {
		// A menu left open by the previous test is closed under the app's monitor, the same lock
		// other tests take before calling into the app from the test thread.
		synchronized (app) {
			app.closeTooltip(true);
		}
		// Home is reloaded only when something differs: an entry to go back to, or a current page
		// other than home; tests such as the Open recent one rely on history starting from home
		// alone.
		if (app.history.canGoBack() || !"vallalia:home".equals(page().getFormAction())) {
			open("vallalia:home");
		}
	}

	static void open(String url) throws Exception {
		// Command 13 with the URL is this class's way to navigate; expect then blocks until that
		// page is shown.
		expect(url, () -> command(13, url));
	}

	/** Runs a step, then waits for the page it loads and for its slide (500 ms) to end. */
	static void expect(String url, Step step) throws Exception {
		// The step runs first and load gets an empty action, so load only waits for url to become
		// the shown page.
		step.run();
		load(url, () -> {});
		// The extra 300 ms lets the slide finish; keys sent during it would be ignored.
		Thread.sleep(300);
	}

	/** The rows of the top-most open menu. */
	static List<String> rows() throws Exception {
		// waitFor only proves the panel exists; the sleep lets the menu fill and settle before its
		// children and positions are read.
		waitFor("a menu", () -> findWidget("tooltipMenuContent") != null);
		Thread.sleep(400);
		LayoutPanel m = (LayoutPanel) findWidget("tooltipMenuContent");
		List<String> r = new ArrayList<>();
		for (int i = 0; i < m.getChildCount(); i++) {
			// Only WrappedText children count as rows, each named by its label, which is also the
			// name pick looks it up by.
			if (m.getChild(i) instanceof WrappedText) {
				r.add(m.getChild(i).getName());
			}
		}
		return r;
	}

	/** Taps a row of the top-most menu, first moving down to it while it is below the menu's edge. */
	static void pick(String row) throws Exception {
		// Calling rows() first makes sure the menu is open and settled; the failure message is the
		// missing label.
		assertTrue(row, rows().contains(row));
		Widget w = ((LayoutPanel) findWidget("tooltipMenuContent")).findByName(row), menu = findWidget("tooltipmenu");
		// Presses key 6 while the row's bottom lies below the menu's bottom, 150 ms apart, at most
		// 20 times. Example: a row ending at y 310 in a menu ending at 300 gets presses until it
		// ends at or above 300.
		for (int i = 0; i < 20 && w.getY() + w.getHeight() > menu.getY() + menu.getHeight(); i++) {
			key(6);
			Thread.sleep(150);
		}
		tap(w);
	}

	static void status(String text) throws Exception {
		// String.valueOf turns a null panel text into "null", so the check keeps polling instead
		// of throwing while no status is shown.
		waitFor("status " + text, () -> String.valueOf(TooltipManager.getPanel().getText()).indexOf(text) >= 0);
	}

	static String lastRequest(PortalServer s) {
		// Throws IndexOutOfBoundsException when the server has logged no request.
		return s.requests.get(s.requests.size() - 1);
	}

	@Test
	public void menuKeyShowsPageAndServerMenusAndASubmenu() throws Exception {
		key(-6);
		List<String> top = rows();
		assertEquals("More", top.get(0));
		assertTrue(top.containsAll(asList("Share this page", "Welcome article", "Home", "Sections", "Messages", "Exit")));
		// A page menu with children waits under More; the server's logout entry is never listed.
		assertFalse(top.contains("Pages") || top.contains("Log out"));
		// Sections has children, so picking it opens a submenu rather than loading a page.
		pick("Sections");
		assertEquals(asList("News", "Form", "Contacts"), rows());
		expect("http://127.0.0.1/form", () -> pick("Form"));
		// Loading a page from a submenu row closes every menu.
		assertNull(findWidget("tooltipmenu"));
	}

	@Test
	public void moreListsPageSubmenusAndOpenRecentListsTheHistory() throws Exception {
		key(-6);
		pick("More");
		// Under More the page's submenu rows come first and Open recent last.
		assertEquals(asList("News", "Form", "Contacts", "Open recent"), rows());
		expect("http://127.0.0.1/news", () -> pick("News"));
		key(-6);
		pick("More");
		pick("Open recent");
		// History entries are numbered from the oldest.
		assertEquals(asList("1. Home", "2. News"), rows());
		expect("vallalia:home", () -> pick("1. Home"));
		// Picking the older entry leaves nothing to go back to.
		assertFalse(app.history.canGoBack());
	}

	@Test
	public void exitDialogNoClosesItAndLogOutStartsAsANewUser() throws Exception {
		// The id is read by reflection before logging out so the new one can be compared with it.
		String user = (String) get(app, "userId");
		key(-6);
		pick("Exit");
		assertEquals(asList("Yes", "No", "Log out"), rows());
		pick("No");
		// No returns to the top menu rather than closing all menus, so Exit can be picked again
		// straight away.
		assertEquals("More", rows().get(0));
		pick("Exit");
		// n is the index of the first request sent after Log out.
		int n = server.requests.size();
		expect("vallalia:home", () -> pick("Log out"));
		// The cached home page is not used: home is asked for again, at the service address, with no user.
		assertTrue(server.requests.get(n), server.requests.get(n).startsWith("/portal uid=--NO-USER-- vallalia:home"));
		// The new id arrives after the reload; it must differ and keep the user- prefix.
		waitFor("new user id", () -> !user.equals(get(app, "userId")) && ((String) get(app, "userId")).startsWith("user-"));
	}

	@Test
	public void shareMenuNodeSendsTheLinkAndTitleAndShowsTheSharedPage() throws Exception {
		key(-6);
		expect("vallalia:share", () -> pick("Share this page"));
		// The parameter names come from PortalServer's constants; the reply quotes the title and
		// links back to the shared page.
		String req = lastRequest(server);
		assertTrue(req, req.contains(PortalServer.SHARE_URL + "=vallalia:home") && req.contains(PortalServer.SHARE_TITLE + "=Home"));
		assertTrue(page().getContent().contains("You shared <b>Home</b>"));
		assertTrue(page().getContent().contains("href=\"vallalia:home\""));
	}

	@Test
	public void backClosesAMenuThenGoesBackByKeyAndBySwipe() throws Exception {
		open(WELCOME);
		key(-6);
		rows();
		// rows() above waited for the menu to open; with a menu open, key -7 only closes it and
		// the page stays.
		key(-7);
		waitFor("menu closed", () -> findWidget("tooltipmenu") == null);
		assertEquals(WELCOME, page().getFormAction());
		// With no menu open the same key goes back in history.
		expect("vallalia:home", () -> key(-7));
		open(WELCOME);
		int w = app.getWidth(), h = app.getHeight();
		// A drag across the screen at half height, from 5 px off the left edge to 5 px off the
		// right, goes back as well.
		expect("vallalia:home", () -> {
			pointer("pointerPressed", 5, h / 2);
			pointer("pointerDragged", w / 2, h / 2);
			pointer("pointerReleased", w - 5, h / 2);
		});
	}

	@Test
	public void backCancelsARunningRequest() throws Exception {
		synchronized (server) { // the server answers nothing while this is held
			command(13, SECOND);
			// The running fetcher proves the request has left, so the Back below cancels it rather
			// than navigating.
			waitFor("request sent", () -> ((ContentFetcher) get(app, "fetcher")).isRunning());
			key(-7);
			// The status must show while the server is still held, else the reply could arrive
			// first.
			status("Operation was cancelled");
		}
		// Once the lock is released the server answers the cancelled request; the wait and sleep
		// let that reply be handled while home stays shown.
		waitFor("idle", AppHarness::idle);
		Thread.sleep(500);
		assertEquals("vallalia:home", page().getFormAction());
		// A page asked for while the cancelled reply is still unread comes after it, as its own.
		synchronized (server) {
			command(13, SECOND);
			waitFor("request sent", () -> ((ContentFetcher) get(app, "fetcher")).isRunning());
			key(-7);
			status("Operation was cancelled");
			// WELCOME is asked for while the cancelled SECOND reply has not been sent.
			command(13, WELCOME);
		}
		load(WELCOME, () -> {});
		Thread.sleep(500);
		assertEquals(WELCOME, page().getFormAction());
		// Two rows, home and WELCOME: the cancelled page never joined the history.
		assertEquals(2, app.history.getTableRows().length);
	}

	@Test
	public void backAtTheRootOnlyWarnsAndAnotherKeyRestartsTheCount() throws Exception {
		key(-7);
		status("Press back again to exit");
		// Key 6 between the two Backs resets the count, so the second Back only warns again.
		key(6);
		key(-7);
		Thread.sleep(300);
		// The app stays in state 104 with no pending state, not the 999 that RimPauseAndQuitTest
		// waits for after quitting.
		assertEquals(104, ((Integer) get(app, "activeState")).intValue());
		assertEquals(-1, ((Integer) get(app, "pendingState")).intValue());
		// A last key 6 resets the count so the next test's first Back cannot quit.
		key(6);
	}

	@Test
	public void cheatMenuOpensByCodeAndByCornerTapsAndShowsTheDebugConsole() throws Exception {
		List<String> cheats = asList("Clear cache", "Debug", "Grid icons", "List-mode", "Enter server address");
		keys("#00");
		assertEquals(cheats, rows());
		synchronized (app) {
			app.closeTooltip(true);
		}
		for (int i = 0; i < 10; i++) {
			// Five taps near the top-left corner, then five near the top-right, open the same
			// cheat menu.
			tap(i < 5 ? 3 : app.getWidth() - 3, 3);
		}
		assertEquals(cheats, rows());
		expect("debugconsole", () -> pick("Debug"));
		assertTrue(page().getContent().contains("Current URL: vallalia:home"));
		open("vallalia:home");
		// Typing #99 opens the debug console without the menu.
		expect("debugconsole", () -> keys("#99"));
	}

	@Test
	public void cheatCodesToggleGridIconsAndListMode() throws Exception {
		// The first tile's link is also its widget name, used below to find the tile once the grid
		// returns.
		String link = page().getSquares()[0].getLink();
		keys("#02");
		// Each #02 flips the static IconItem.showCustomIcon.
		assertTrue(IconItem.showCustomIcon);
		keys("#02");
		assertFalse(IconItem.showCustomIcon);
		keys("#77");
		// #77 turns the grid's children into MenuItem rows; typed again, it brings back IconItem
		// tiles.
		waitFor("list rows", () -> ((LayoutPanel) findWidget("grid")).getChild(0) instanceof MenuItem);
		keys("#77");
		waitFor("grid tiles", () -> findWidget(link) instanceof IconItem);
	}

	@Test
	public void clearCacheMakesTheNextVisitAskTheServer() throws Exception {
		open(WELCOME);
		open("vallalia:home");
		keys("#00");
		pick("Clear cache");
		// n is taken after clearing, so only the next visit is counted.
		int n = server.requests.size();
		open(WELCOME);
		// WELCOME was visited before, so a new request naming it shows its cache entry was
		// dropped.
		assertTrue(lastRequest(server), server.requests.size() > n && lastRequest(server).contains(WELCOME));
	}

	@Test
	public void enteredServerAddressGetsTheNextRequest() throws Exception {
		// A second server for the same site, started on port 0 and asked for its port below.
		PortalServer other = PortalServer.start(0, "stubs/server/site");
		try {
			// Switching to the other server and then back leaves later tests on the shared one.
			for (PortalServer s : new PortalServer[] {other, server}) {
				keys("#00");
				pick("Enter server address");
				waitFor("text box", () -> Display.getDisplay(midlet).getCurrent() instanceof TextBox);
				TextBox box = (TextBox) Display.getDisplay(midlet).getCurrent();
				assertTrue(box.getString().endsWith("/portal"));
				box.setString("http://127.0.0.1:" + s.getPort() + "/portal");
				int n = s.requests.size();
				// Firing the MIDlet's okCommand, read by reflection, submits the box; home then
				// reloads from the new address without a user.
				expect("vallalia:home", () -> midlet.commandAction((javax.microedition.lcdui.Command) get(midlet, "okCommand"), box));
				assertTrue(s.requests.get(n), s.requests.get(n).startsWith("/portal uid=--NO-USER-- vallalia:home"));
			}
		} finally {
			// The extra server is stopped even when an assertion fails.
			other.stop();
		}
	}

	@Test
	public void userIdIsStoredAndLaterRequestsGoToTheSessionAddress() throws Exception {
		// Request 0 is the app's first, from before any user id existed.
		assertTrue(server.requests.get(0).startsWith("/portal uid=--NO-USER-- vallalia:home"));
		String user = (String) get(app, "userId");
		assertTrue(user.startsWith("user-"));
		// The id is the first UTF string of the settings2 record.
		assertEquals(user, new DataInputStream(new ByteArrayInputStream(RecordStorage.readRecord("settings2"))).readUTF());
		open(SECOND);
		// With a stored user, later requests go to a /session/ path.
		assertTrue(lastRequest(server), lastRequest(server).startsWith("/session/"));
	}

	@Test
	public void loginFaultRetriesAtTheServiceAddressWithTheStoredUser() throws Exception {
		open("http://127.0.0.1/endsession");
		int n = server.requests.size();
		open(SECOND);
		assertTrue(server.requests.get(n).startsWith("/session/"));
		// The second request is the retry at /portal with the stored user id and the URL, compared
		// up to the " {" that starts the rest of the logged line.
		assertEquals("/portal uid=" + get(app, "userId") + " " + SECOND, server.requests.get(n + 1).substring(0, server.requests.get(n + 1).indexOf(" {")));
	}

	@Test
	public void messageAndPopupShowAsStatusText() throws Exception {
		open("http://127.0.0.1/messages");
		status("A message from the server (MESSAGE)");
		status("A popup from the server (POPUP)");
	}

	@Test
	public void extUrlIsOpenedOutsideTheApp() throws Exception {
		// A thread-safe list, since the listener may be called from another thread.
		List<String> shown = new CopyOnWriteArrayList<>();
		// Collects the text of every message MicroEmulator passes to its Message listeners.
		Message.addListener((level, title, text, t) -> shown.add(text));
		open("http://127.0.0.1/exturl");
		waitFor("platform request", () -> shown.toString().contains("http://www.example.com/"));
	}

	@Test
	public void keytableWithJogDialTurnsUpAndDownIntoLeftAndRight() throws Exception {
		try {
			open("http://127.0.0.1/keytable");
			// Loading the keytable page sets the static flag; finally clears it so later tests run
			// without a jog dial.
			assertTrue(BrowserScreen.jogdialAvailable);
			open("vallalia:home");
			IconItem[] tiles = (IconItem[]) get(app, "gridTiles");
			waitFor("tiles shown", () -> tiles[0].isLoaded());
			// Key 5 makes one tile active; the loop finds its index.
			key(5);
			int i = 0;
			while (!tiles[i].isActive()) {
				i++;
			}
			key(6);
			// With a jog dial, key 6 moves to the next tile, wrapping from the last to index 0.
			assertTrue(tiles[(i + 1) % tiles.length].isActive());
		} finally {
			BrowserScreen.jogdialAvailable = false;
		}
	}
}
