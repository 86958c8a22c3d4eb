/*
 * Starts the app once for the class and tests its home grid through the harness: a watcher thread
 * records the loop's states and what the splash and loading screens held during the start, atHome
 * resets the grid before each test, and the tests drive keys, taps and commands and read the app's
 * private fields by reflection. Widget helpers search the screen tree, read the focused tile and
 * menu rows, and resize the emulator's display. Tests share one running app, so each one that
 * changes the mode, page, skin or size restores it or relies on atHome to do so.
 */
package com.vallalia;

import static com.vallalia.AppHarness.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import app.ui.GraphicsContext;
import app.ui.ImageItem;
import app.ui.LayoutPanel;
import app.ui.SlideTransition;
import app.ui.Widget;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** The home grid from the app's start: tiles, tile menu, tabs and views, apps bar, skin, title, clock, resize. */
public class GridScreenTest {
	/**
	 * Links of the served pages, matched against each page's form action when they load.
	 */
	static final String NEWS = "http://127.0.0.1/news", SECOND = "http://127.0.0.1/articles/second";
	/** The loop's states seen during the start, and what the splash and loading screens held. */
	static final List<Integer> states = new CopyOnWriteArrayList<>();
	/**
	 * Set by the watcher thread and read by the test thread, hence volatile; each is only ever
	 * switched on.
	 */
	static volatile boolean splashBlack, loadingLogo, loadingTitle;

	@BeforeClass
	public static void startApp() throws Exception {
		// Polls the current screen every 5 ms until state 104 is seen or 20 s pass; before the
		// MIDlet and its screen exist, each step throws and is retried.
		Thread watcher = new Thread(() -> {
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end && !states.contains(104)) {
				try {
					BrowserScreen s = (BrowserScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
					// Holding the screen's lock keeps the loop from changing the state and the
					// widget tree while one sample is taken.
					synchronized (s) {
						int st = num(s, "activeState");
						LayoutPanel root = (LayoutPanel) get(s, "screen");
						// State 0 is skipped and each state is recorded once, in the order first
						// seen, so the start test can compare the list exactly.
						if (st != 0 && !states.contains(st)) {
							states.add(st);
						}
						// The splash is a black page in the full window, sliding in.
						Widget page = root.getChild(root.getChildCount() - 1);
						// The last child of the root is the newest page; its height must equal the
						// canvas height and its background be opaque black.
						splashBlack |= st == 101 && page.getHeight() == s.getHeight() && num(page, "backgroundColor") == 0xFF000000;
						loadingTitle |= st == 102 && root.findByName("title") instanceof ProgressItem;
						loadingLogo |= st == 102 && find(root, w -> w instanceof ImageItem) != null;
					}
					Thread.sleep(5);
				} catch (Exception e) {
					// not up yet
				}
			}
		});
		// The watcher starts before the app so it sees the earliest states; join waits until it
		// has seen 104 or timed out.
		watcher.start();
		start();
		watcher.join();
	}

	/** Each test starts at the home grid in grid mode, no slide running, no menu open, the first tile focused. */
	@Before
	public void atHome() throws Exception {
		// Waits for slides to end first, since input arriving during one is not taken as normal
		// input.
		waitFor("slides done", GridScreenTest::still);
		synchronized (app) {
			app.closeTooltip(true);
			// Any other view is switched back to the grid with command 10 on the loop's lock.
			if (bool(app, "listMode") || bool(app, "gridIconMode")) {
				app.handleCommand(-1, 10, null);
			}
		}
		// Reloads home when there is history or another page, so each test begins with an empty
		// back stack.
		if (app.history.canGoBack() || !"vallalia:home".equals(page().getFormAction())) {
			load("vallalia:home", () -> command(13, "vallalia:home"));
		}
		waitFor("tiles shown", () -> still() && tiles()[0].isLoaded());
		synchronized (app) {
			((LayoutPanel) get(app, "screen")).setActive(false);
			tiles()[0].setActive(true);
		}
	}

	static int num(Object o, String field) throws Exception {
		return ((Integer) get(o, field)).intValue();
	}

	static boolean bool(Object o, String field) throws Exception {
		return ((Boolean) get(o, field)).booleanValue();
	}

	interface Is {
		boolean is(Widget w) throws Exception;
	}

	/**
	 * Depth-first and pre-order: the widget itself is tested before its children, and the loop
	 * stops at the first match found.
	 */
	static Widget find(Widget w, Is p) throws Exception {
		Widget f = p.is(w) ? w : null;
		for (int i = 0; f == null && w instanceof LayoutPanel && i < ((LayoutPanel) w).getChildCount(); i++) {
			f = find(((LayoutPanel) w).getChild(i), p);
		}
		return f;
	}

	/** No slide running on screen. */
	static boolean still() throws Exception {
		return find((Widget) get(app, "screen"), w -> w instanceof SlideTransition && bool(w, "running")) == null;
	}

	static IconItem[] tiles() throws Exception {
		return (IconItem[]) get(app, "gridTiles");
	}

	/**
	 * Scans from the last tile down; gives -1 when no tile is active.
	 */
	static int focused() throws Exception {
		int i = tiles().length - 1;
		while (i >= 0 && !tiles()[i].isActive()) {
			i--;
		}
		return i;
	}

	/** The field of each child of a panel, where it is not empty. */
	static List<String> texts(String panel, String field) throws Exception {
		// Entries equal to "" are dropped; a null field still passes the check and is kept as
		// null.
		LayoutPanel m = (LayoutPanel) findWidget(panel);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < m.getChildCount(); i++) {
			if (!"".equals(get(m.getChild(i), field))) {
				r.add((String) get(m.getChild(i), field));
			}
		}
		return r;
	}

	/** The rows of the open menu. */
	static List<String> rows() throws Exception {
		// The pause lets the menu finish appearing before its rows are read.
		waitFor("a menu", () -> findWidget("tooltipMenuContent") != null);
		Thread.sleep(300);
		return texts("tooltipMenuContent", "name");
	}

	static void pick(String row) throws Exception {
		assertTrue(row, rows().contains(row));
		tap(((LayoutPanel) findWidget("tooltipMenuContent")).findByName(row));
	}

	@Test
	public void startShowsBlackSplashThenLoadingScreenWithLogoAndTitleThenTheGrid() throws Exception {
		// The exact list also shows that no other non-zero state came between the splash and the
		// grid.
		assertEquals(asList(101, 102, 104), states);
		assertTrue(splashBlack);
		assertTrue(loadingLogo && loadingTitle);
		assertTrue(findWidget(page().getSquares()[0].getLink()) instanceof IconItem);
	}

	@Test
	public void tilesShowLettersBadgesIconsAndThePageImages() throws Exception {
		IconItem[] t = tiles();
		// The first and fifth tiles carry badges of 3 and 2; the second has none and the seventh
		// no icon.
		assertEquals(asList("N", 3, true), asList(get(t[0], "letter"), get(t[0], "badgeCount"), get(t[0], "showBadge")));
		assertEquals(asList("M", 2, true), asList(get(t[4], "letter"), get(t[4], "badgeCount"), get(t[4], "showBadge")));
		assertFalse(bool(t[1], "showBadge"));
		assertNotNull(get(t[0], "icon"));
		assertNull(get(t[6], "icon"));
		// A tile without a square is not focusable.
		assertFalse(t[page().getSquares().length].isSelected());
		assertSame(get(app, "pageImage"), get(findWidget("grid"), "backgroundTile"));
		assertNotNull(get(app, "pageImage"));
		assertNotSame(SkinImages.topIcon, get(findWidget("TopbarIcon"), "image"));
	}

	@Test
	public void arrowKeysMoveFocusAndWrapBetweenFirstAndLastTile() throws Exception {
		// Right from tile 0 gives 1; two lefts give 0 and then wrap to the last square; right from
		// there wraps to 0; down from 0 lands on index gridColumns, one row lower.
		key(5);
		assertEquals(1, focused());
		key(2);
		key(2);
		assertEquals(page().getSquares().length - 1, focused());
		key(5);
		assertEquals(0, focused());
		key(6);
		assertEquals(num(app, "gridColumns"), focused());
		// With more squares than tiles, the last tile above the bottom row is the last one.
		load("http://127.0.0.1/archive", () -> command(13, "http://127.0.0.1/archive"));
		waitFor("tiles shown", () -> still() && tiles()[0].isLoaded());
		synchronized (app) {
			((LayoutPanel) get(app, "screen")).setActive(false);
			tiles()[0].setActive(true);
		}
		key(2);
		// From tile 0, left wraps to tiles.length - gridColumns - 1, the tile just before the
		// bottom row.
		assertEquals(tiles().length - num(app, "gridColumns") - 1, focused());
		key(5);
		assertEquals(0, focused());
	}

	@Test
	public void widgetsRepaintTheAreaTheyLeaveAndTheGridLaysOutInPlace() throws Exception {
		// The lock keeps the loop from laying out or painting while positions are compared and the
		// clip is read.
		synchronized (app) {
			IconItem t = tiles()[0];
			int x = t.getX(), y = t.getY();
			assertTrue(y > 0);
			((LayoutPanel) findWidget("grid")).relayout();
			assertEquals(asList(x, y), asList(t.getX(), t.getY()));
			// endUnionClip is called before each change so the union is measured from that change
			// alone.
			GraphicsContext g = new GraphicsContext(Image.createImage(1, 1).getGraphics());
			Widget w = new Widget("", 0, 100, 20, 20);
			Widget.endUnionClip(g);
			// Moving a 20 px high widget from y 100 to 40 must still cover its old rows up to 120.
			w.setY(40);
			assertTrue(num(w, "unionY") + num(w, "unionHeight") >= 120);
			Widget.endUnionClip(g);
			// Shrinking the height from 20 to 10 at y 40 must still cover the old bottom at 60.
			w.setHeight(10);
			assertTrue(num(w, "unionY") + num(w, "unionHeight") >= 60);
		}
	}

	@Test
	public void tapFocusesATileAndOpensItsMenu() throws Exception {
		tap(tiles()[2]);
		assertEquals(asList("Open"), rows());
		// The right soft key closes the menu and leaves the tapped tile focused.
		key(-7);
		assertEquals(2, focused());
	}

	@Test
	public void letterKeyJumpsToItsTileAndAgainStepsThroughItsGroup() throws Exception {
		// Lower and upper case pick the same tile; a second press of the same letter moves to the
		// next tile of that letter's group and then back to the first, and a letter with no tile
		// leaves the focus where it is.
		key('m');
		assertEquals(4, focused());
		// S is followed by a square without a letter: its group is tiles 8 and 9.
		key('S');
		assertEquals(8, focused());
		key('s');
		assertEquals(9, focused());
		key('s');
		assertEquals(8, focused());
		key('z');
		assertEquals(8, focused());
	}

	@Test
	public void fireOpensTheTileMenuAndASquareActionSendsItsTitleAndLink() throws Exception {
		// Fire on the focused first tile opens its menu; the page's actions for that square come
		// after Open.
		key(8);
		assertEquals(asList("Open", "Bookmark", "Latest story"), rows());
		pick("Bookmark");
		// The action's page echoes the square's title in bold and its link.
		waitFor("action page", () -> idle() && page().getFormAction().startsWith("action:bookmark"));
		assertTrue(page().getContent(), page().getContent().contains("Square <b>News</b>"));
		assertTrue(page().getContent(), page().getContent().contains("Link: <a href=\"" + NEWS + "\">"));
	}

	@Test
	public void focusedTileShowsItsTextInTheTooltip() throws Exception {
		// The first tile is focused by atHome, so its tooltip shows first; moving right changes
		// the text to the next tile's.
		waitFor("tooltip", () -> "News".equals(TooltipManager.getPanel().getText()) && findWidget("tooltip") != null);
		key(5);
		waitFor("next tooltip", () -> "Welcome article".equals(TooltipManager.getPanel().getText()));
	}

	@Test
	public void aTabLoadsItsLink() throws Exception {
		tap(findWidget("tab2"));
		load(NEWS, () -> {});
		assertEquals("News", page().getTitle());
	}

	/** Taps the view tab once the grid's intro is over (a press during it only ends the intro). */
	static void nextView(String label) throws Exception {
		// Waits for the tiles to load before tapping, so the tap is not spent ending the intro.
		waitFor("tiles shown", () -> tiles()[0].isLoaded());
		tap(findWidget("tab1"));
		assertEquals(label, get(findWidget("tab1"), "text"));
	}

	@Test
	public void viewTabCyclesGridListAndIconViews() throws Exception {
		// Each tap advances the view and the tab shows the new view's label; the list rows begin
		// with the page's squares and end with the promotion rows.
		nextView("List");
		assertEquals(DottedPanel.class, findWidget("grid").getClass());
		List<String> rows = texts("grid", "text");
		assertEquals(asList("News", "Welcome article"), rows.subList(0, 2));
		assertEquals(asList("Recommended Links", "Try the form", "Today's news", "Welcome"), rows.subList(rows.size() - 4, rows.size()));
		nextView("Icons");
		assertTrue(IconItem.showCustomIcon);
		assertEquals(LayoutPanel.class, findWidget("grid").getClass());
		assertNull(get(findWidget("grid"), "backgroundTile"));
		nextView("Grid");
		assertFalse(IconItem.showCustomIcon);
		assertNotNull(get(findWidget("grid"), "backgroundTile"));
	}

	@Test
	public void listModeWithoutAPromotionPageShowsOnlyThePageRows() throws Exception {
		// The field is cleared by reflection and restored in finally, so later tests still see the
		// promotion row.
		java.lang.reflect.Field f = BrowserScreen.class.getDeclaredField("promotionPage");
		f.setAccessible(true);
		Object promotion = f.get(app);
		try {
			f.set(app, null);
			command(11, null);
			assertEquals(page().getSquares().length, texts("grid", "text").size());
		} finally {
			f.set(app, promotion);
		}
	}

	@Test
	public void promotionRowFillsTheBottomTilesAndOpensItsLinks() throws Exception {
		// The second tile of the bottom row: with gridColumns columns, the bottom row starts at
		// tiles.length - gridColumns.
		IconItem t = tiles()[tiles().length - num(app, "gridColumns") + 1];
		assertEquals(1, num(t, "badgeCount"));
		assertEquals("Today's news", get(t, "description"));
		tap(t);
		pick("Open");
		load(NEWS, () -> {});
	}

	@Test
	public void appsBarShowsIconsAndTheServersNotice() throws Exception {
		UnreadItem[] apps = (UnreadItem[]) get(app, "appItems");
		assertEquals(3, apps.length);
		assertEquals(2, num(apps[0], "count"));
		assertEquals("Mail\n2 new messages", apps[0].getText());
		assertNotSame(com.vallalia.browser.Element.defaultIcon, get(apps[1], "normalIcon"));
		tap(apps[1]);
		pick("Open");
		load(NEWS, () -> {});
	}

	@Test
	public void skinImagesAndFontSizeApply() throws Exception {
		// The skin's title bar must differ from the bundled image in the pixel that pixel() reads.
		assertNotEquals(pixel(Vallalia.loadImage("/vallalia_titlebarbg.png")), pixel(SkinImages.topBar));
		// With the cache cleared the skin comes again, and its SKIN_FONT_SIZE=14 picks the 14 px font.
		FrameTable.selectFrame(2);
		command(4, null);
		load("vallalia:home", () -> command(13, "vallalia:home"));
		assertEquals(14, FrameTable.normalFrame.getSize());
	}

	@Test
	public void titleShowsConnectingThenProgressWhileTheTileAnimates() throws Exception {
		ProgressItem title = (ProgressItem) findWidget("title");
		IconItem tile = tiles()[8];
		int max = 0;
		// With the cache cleared the skin and apps come along: a reply long enough to watch.
		command(4, null);
		// The checks inside run while this thread holds the server object's monitor, so the
		// request is seen running with the title connecting and the tile animated.
		synchronized (server) {
			tap(tile);
			pick("Open");
			waitFor("request", () -> ((ContentFetcher) get(app, "fetcher")).isRunning());
			assertTrue(bool(title, "connecting"));
			assertTrue(bool(tile, "animated"));
		}
		// Busy-polls the title's max until the load ends, keeping the largest value seen.
		while (!idle()) {
			max = Math.max(max, num(title, "max"));
		}
		load(SECOND, () -> {});
		assertTrue(max > 0);
	}

	@Test
	public void cancellingTheLoadStopsTheTileAnimationAndResetsTheTitle() throws Exception {
		ProgressItem title = (ProgressItem) findWidget("title");
		IconItem tile = tiles()[8];
		synchronized (server) {
			// Sends command 13 with the tile's name, then cancels with the right soft key while
			// the load is still in progress.
			command(13, tile.getName());
			waitFor("animation", () -> bool(tile, "animated"));
			key(-7);
			waitFor("stopped", () -> !bool(tile, "animated"));
			assertFalse(bool(title, "connecting"));
		}
		// The cancelled load emptied the page's image list; loading home fills it again, after the
		// worker has read and dropped the cancelled reply.
		Thread.sleep(500);
		load("vallalia:home", () -> command(13, "vallalia:home"));
	}

	@Test
	public void clockShowsTheTime() throws Exception {
		// It is read every 10 s, so it may still show the minute before.
		String shown = (String) get(findWidget("clock"), "lastTime");
		// Accepts the current minute or the one 11 s earlier, since the clock text may lag up to
		// 10 s.
		long now = System.currentTimeMillis();
		assertTrue(shown, asList(String.format("%tk:%<tM", now).trim(), String.format("%tk:%<tM", now - 11000).trim()).contains(shown));
	}

	/** Resizes the emulator's display as its Resize dialog does. */
	static void resize(int w, int h) throws Exception {
		// Both the display and its paintable area are set before sizeChanged, then the wait holds
		// until the tab bar has the new width.
		DeviceDisplayImpl d = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
		d.setDisplayRectangle(new Rectangle(0, 0, w, h));
		d.setDisplayPaintable(new Rectangle(0, 0, w, h));
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().sizeChanged();
		waitFor("rebuilt", () -> findWidget("tabbar") != null && findWidget("tabbar").getWidth() == w);
	}

	@Test
	public void aWidthChangeRebuildsTheGridForTheNewSize() throws Exception {
		// The old size is restored in finally so later tests keep the original tile width, checked
		// again after it.
		int w = app.getWidth(), h = app.getHeight(), size = tiles()[0].getWidth();
		Object firstMenu = page().getMenus()[0];
		try {
			resize(240, 320);
			assertSame("a re-layout keeps the menu order", firstMenu, page().getMenus()[0]);
			assertTrue(tiles()[0].getWidth() > size);
			assertTrue(findWidget("grid").getWidth() <= 240);
			assertEquals("N", get(tiles()[0], "letter"));
			assertEquals("vallalia:home", page().getFormAction());
			assertFalse(app.history.canGoBack());
		} finally {
			resize(w, h);
		}
		assertEquals(size, tiles()[0].getWidth());
	}

	/**
	 * Reads the pixel at x 0, halfway down the image.
	 */
	static int pixel(app.ui.BitmapImage b) {
		int[] p = new int[1];
		b.getImage().getRGB(p, 0, 1, 0, b.getHeight() / 2, 1, 1);
		return p[0];
	}
}
