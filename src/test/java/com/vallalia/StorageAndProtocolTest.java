/*
 * Starts the app once and copies everything printed to System.out into out, so a test can cut the
 * server's frame log at a mark and see whether a navigation reached the server. Tests cover the
 * response cache, the page index, record stores across a quit and restart, a small RMS quota,
 * compressed pages, request parameters, the markup parser and URL resolution. App fields are read
 * by name through AppHarness.get. Tests that change shared settings, such as index capacity,
 * server address or the record store manager, put them back before ending, because every test
 * shares one app.
 */
package com.vallalia;

import static org.junit.Assert.*;

import app.core.RecordStorage;
import com.vallalia.markup.MenuNode;
import com.vallalia.markup.PageDocument;
import com.vallalia.markup.SquareNode;
import com.vallalia.markup.VallaliaMLParser;
import java.io.*;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.rms.RecordStoreException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Response cache, page index and RMS across restarts, ZDATA, the request's configuration and the markup parser. */
public class StorageAndProtocolTest {
	static final String H = "http://127.0.0.1/", WELCOME = H + "articles/welcome", SECOND = H + "articles/second";
	/** Everything printed in this JVM, the server's frame log among it. */
	static final StringBuffer out = new StringBuffer();

	@BeforeClass
	public static void startApp() throws Exception {
		final PrintStream sys = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			// Each write goes to the real stream and to out; the stream flushes automatically.
			public void write(int b) { sys.write(b); out.append((char) b); }
			public void write(byte[] b, int o, int n) { sys.write(b, o, n); out.append(new String(b, o, n)); }
		}, true));
		AppHarness.start();
	}

	/** Runs a navigation command on url, waits for the page and returns the server's log of it ("" when nothing was requested). */
	static String open(final String url, final int command) throws Exception {
		// Only text printed after mark belongs to this navigation.
		int mark = out.length();
		AppHarness.load(url, () -> AppHarness.command(command, url));
		// Without a POST line the page came from the cache or the index, and "" is returned.
		return out.substring(mark).contains("POST /") ? out.substring(mark) : "";
	}

	static String open(String url) throws Exception {
		// Command 16 is the default; tests pass 14 where the assertion expects Back's behaviour.
		return open(url, 16);
	}

	static Object field(String name) throws Exception {
		return AppHarness.get(AppHarness.app, name);
	}

	static ContentFetcher fetcher() throws Exception {
		return (ContentFetcher) field("fetcher");
	}

	@Test
	public void cacheServesValidPagesRefetchesNoCacheAndBackTakesStale() throws Exception {
		open("vallalia:home");
		AppHarness.command(4, null);
		assertNotEquals("", open(WELCOME));
		String served = AppHarness.page().getContent();
		open("vallalia:home");
		// WELCOME is served from the cache while its max-age lasts.
		assertEquals("max-age page comes from the cache", "", open(WELCOME));
		assertEquals(served, AppHarness.page().getContent());
		assertNotEquals("no-cache page is fetched", "", open(SECOND));
		String second = AppHarness.page().getContent();
		open(WELCOME);
		// After a second, command 14 still shows the no-cache SECOND from its stale entry without
		// a request, while the next ordinary open fetches it again and gets different content.
		Thread.sleep(1000);
		assertEquals("Back takes the stale entry", "", open(SECOND, 14));
		assertEquals(second, AppHarness.page().getContent());
		open(WELCOME);
		assertNotEquals("no-cache page is fetched again", "", open(SECOND));
		assertNotEquals(second, AppHarness.page().getContent());
	}

	@Test
	public void pageIndexRestoresPageAndImagesWithoutRefetch() throws Exception {
		EntryCache index = fetcher().getPageIndex();
		// A capacity of 2 keeps the news page while one more page opens; finally sets it back to
		// 0.
		index.setCapacity(2);
		try {
			open("vallalia:home");
			open(H + "news");
			PageDocument news = AppHarness.page();
			Object story = image(H + "img/story1.png");
			open(H + "news/1");
			assertEquals("", open(H + "news", 14));
			assertSame(news, AppHarness.page());
			// assertSame proves the kept page and image objects are reused, not rebuilt.
			assertSame(story, image(H + "img/story1.png"));
		} finally {
			index.setCapacity(0);
		}
	}

	/** The image the current page got for url. */
	static Object image(String url) throws Exception {
		// imageKeys and imageValues are parallel Vectors; an unknown url gives index -1 and
		// elementAt throws.
		return ((Vector) field("imageValues")).elementAt(((Vector) field("imageKeys")).indexOf(url));
	}

	@Test
	public void historySettingsCacheAndInputSurviveRestart() throws Exception {
		final BrowserScreen app = AppHarness.app;
		open(WELCOME);
		// The trailing 2 makes the restored address distinguishable from the original.
		final String original = fetcher().getServiceAddress(), address = original + "2";
		changeServer(address);
		open(WELCOME);
		AppHarness.command(11, null);
		AppHarness.command(3, null);
		((AutoTextStore) field("autoText")).addRecent("Ada", "name");
		String user = (String) field("userId");
		String[][] rows = app.history.getTableRows();
		int mark = out.length();
		// Quit and restart run under the app's lock so the UI thread cannot act between them.
		synchronized (app) {
			app.onQuit();
			// A fresh RecordStorage reads what onQuit wrote, and each store is rebuilt from it.
			RecordStorage rs = new RecordStorage();
			assertArrayEquals(rows, new BrowsingHistory(rs).getTableRows());
			assertEquals("Ada", new AutoTextStore(rs).getRecent("name").elementAt(0));
			assertTrue(new ContentStore(rs).isValid(WELCOME));
			// Frame and icon settings are reset first so their restoring is visible after the
			// restart below.
			FrameTable.selectFrame(2);
			IconItem.showCustomIcon = false;
			app.handleCommand(-1, 8, null);
			assertEquals(user, field("userId"));
			assertEquals(address, fetcher().getServiceAddress());
			assertEquals(Boolean.TRUE, field("listMode"));
			assertEquals(Boolean.TRUE, field("gridIconMode"));
			assertTrue("tiles draw their icons", IconItem.showCustomIcon);
		}
		AppHarness.load("vallalia:home", () -> { });
		// mark was taken before quitting, so any POST since then would mean a refetch.
		assertFalse("home, skin and apps come from the cache", out.substring(mark).contains("POST /"));
		assertSame("SKIN_FONT_SIZE=14 selects the 14 px frame", FrameTable.normalFrames[1], FrameTable.normalFrame);
		assertNotNull(field("appsPage"));
		// The address is changed back for the tests that follow.
		AppHarness.command(10, null);
		open(WELCOME);
		changeServer(original);
	}

	/** Enters a server address as the cheat menu's text box does; home is then reloaded from it. */
	static void changeServer(final String address) throws Exception {
		// onTextInput runs under the app's lock inside load's action, so load waits for home from
		// the new address.
		AppHarness.load("vallalia:home", () -> { synchronized (AppHarness.app) { AppHarness.app.onTextInput(2, address); } });
	}

	/** MicroEmulator's memory RMS limited to 1000 bytes in all. */
	static final class SmallRms extends MemoryRecordStoreManager {
		/**
		 * Sums the bytes of every record in every store, read through the private recordStores and
		 * records tables, and returns what is left of 1000. Example: two 400-byte records leave
		 * 200, so a third does not fit.
		 */
		public int getSizeAvailable(RecordStoreImpl store) {
			int used = 0;
			try {
				for (Enumeration s = ((Hashtable) AppHarness.get(this, "recordStores")).elements(); s.hasMoreElements();) {
					for (Enumeration r = ((Hashtable) AppHarness.get(s.nextElement(), "records")).elements(); r.hasMoreElements();) {
						used += ((byte[]) r.nextElement()).length;
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return 1000 - used;
		}
	}

	@Test
	public void fullStorageEvictsAnotherEntryAndRetries() throws Exception {
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager rms = emulator.getRecordStoreManager();
		// SmallRms replaces the emulator's manager; finally restores it so later tests get normal
		// storage.
		emulator.setRecordStoreManager(new SmallRms());
		try {
			// A store that does not exist reads as null.
			assertNull(RecordStorage.readRecord("absent"));
			try {
				new RecordStorage().writeRecord("big", new byte[2000], true);
				fail("a write that does not fit throws");
			} catch (RecordStoreException e) {
				// A failed write leaves no store behind.
				assertFalse(RecordStorage.storeExists("big"));
			}
			ContentStore cache = new ContentStore(new RecordStorage());
			cache.store("a", "a", new byte[400], false, 0);
			cache.store("b", "b", new byte[400], false, 0);
			// The third 400-byte entry does not fit beside two others, so one of a and b is
			// evicted to make room.
			cache.store("c", "c", new byte[400], false, 0);
			assertTrue(cache.contains("c"));
			assertEquals(1, (cache.contains("a") ? 1 : 0) + (cache.contains("b") ? 1 : 0));
			// A second ContentStore over fresh storage sees c, so the entry reached RMS.
			assertTrue(new ContentStore(new RecordStorage()).isValid("c"));
			cache.store("d", "d", new byte[2000], false, 0);
			// 2000 bytes exceed the quota even when empty, so after evicting all it can the store
			// gives up.
			assertFalse("gives up once nothing is left to evict", cache.contains("d"));
		} finally {
			emulator.setRecordStoreManager(rms);
		}
	}

	@Test
	public void contentStoreValidityRules() throws Exception {
		ContentStore cache = new ContentStore(new RecordStorage());
		long now = System.currentTimeMillis();
		// Arguments as the assertions read them: URL, part name, data, a no-cache flag and an
		// expiry in ms, where 0 means none; u1 expires a minute from now, u2 one ms ago.
		cache.store("u1", "u1", new byte[1], false, now + 60000);
		cache.store("u2", "u2", new byte[1], false, now - 1);
		cache.store("u3", "u3", new byte[1], true, 0);
		cache.store("u4", "u4", new byte[1], false, 0);
		cache.store("u5", "other", new byte[1], false, now + 60000);
		assertTrue("max-age not yet reached", cache.isValid("u1"));
		assertFalse("expired", cache.isValid("u2"));
		assertFalse("no-cache", cache.isValid("u3"));
		assertTrue("skin and apps: no expiry", cache.isValid("u4"));
		assertFalse("part name differs from its URL", cache.isValid("u5"));
		assertFalse(cache.isValid("never stored"));
	}

	@Test
	public void zdataArticleIsInflatedAndShown() throws Exception {
		AppHarness.command(4, null);
		String log = open(H + "news/1");
		// The log shows a ZDATA frame, and the shown text comes from the inflated body.
		assertTrue(log.contains("< ZDATA len="));
		assertTrue(AppHarness.page().getContent().contains("This page travelled compressed (ZDATA, raw DEFLATE)."));
		assertNotNull(field("browserView"));
		assertTrue(image(H + "img/news-icon.png") instanceof app.ui.BitmapImage);
	}

	@Test
	public void requestCarriesFontSizesAndGridSize() throws Exception {
		String log = open(SECOND);
		// fonts lists the three normal frame values separated by commas.
		assertTrue(log, log.contains(" fonts=" + FrameTable.normalFrames[0].getValue() + "," + FrameTable.normalFrames[1].getValue()
			+ "," + FrameTable.normalFrames[2].getValue() + " "));
		assertTrue(log.contains("GridSize=" + field("gridColumns") + "x" + field("lastRow") + ","));
		// display is height first, then width.
		assertTrue(log, log.contains(" display=" + AppHarness.app.getHeight() + "x" + AppHarness.app.getWidth() + " "));
	}

	@Test
	public void gridPageParsedIntoTilesTabsAndMenus() throws Exception {
		open(WELCOME);
		open("vallalia:home");
		PageDocument home = AppHarness.page();
		// A grid page carries no HTML content.
		assertNull(home.getContent());
		SquareNode news = home.getSquares()[0];
		assertEquals("News", news.getText());
		assertEquals(3, news.getCount().intValue());
		assertEquals('N', news.getDisplayLetter());
		// Each action is a pair whose second element is its target; the bookmark target holds the
		// tile's title and link, its colon percent-encoded.
		assertEquals("action:bookmark:?squaretitle=News&squarelink=http%3A//127.0.0.1/news", news.getActions()[0][1]);
		assertEquals(H + "news/1", news.getActions()[1][1]);
		SquareNode form = home.getSquares()[2];
		assertEquals("Form", form.getTitle());
		assertNull(form.getCount());
		assertEquals(0, form.getActions().length);
		// Each tile widget is named by its link and tagged with its SquareNode.
		assertSame(news, ((IconItem) AppHarness.findWidget(H + "news")).getTag());
		assertEquals("the view tab", "vallalia:gridaction:", home.getTabs()[1].getLink());
		assertEquals("Grid", home.getTabs()[1].getText());
		assertNotNull(AppHarness.findWidget("tab2"));
		int shared = 0, children = 0;
		for (int i = 0; i < home.getMenus().length; i++) {
			MenuNode m = home.getMenus()[i];
			// Over all menus, exactly one is in state 104 and three children exist in total.
			shared += m.getState() == 104 ? 1 : 0;
			children += m.children.size();
		}
		assertEquals(1, shared);
		assertEquals(3, children);
	}

	@Test
	public void articlePageHasHtmlAndSpecialPagesAreRouted() throws Exception {
		open("vallalia:home");
		AppHarness.command(4, null);
		open(WELCOME);
		PageDocument article = AppHarness.page();
		assertTrue(article.getContent().startsWith("<h1>Welcome</h1>"));
		assertEquals(WELCOME, article.getUrl());
		assertEquals("Welcome", article.getTitle());
		assertEquals(0, article.getSquares().length);
		assertNull(article.getMenus());
		assertEquals(H + "skin.action", ((PageDocument) field("skinPage")).getFormAction());
		PageDocument apps = (PageDocument) field("appsPage");
		assertEquals(H + "applications.action", apps.getFormAction());
		// The third application item is tagged with the apps page's third square.
		assertSame(apps.getSquares()[2], ((UnreadItem[]) field("appItems"))[2].getTag());
		open("vallalia:home");
		PageDocument promotion = (PageDocument) field("promotionPage");
		assertEquals("vallalia:promotion", promotion.getFormAction());
		IconItem[] tiles = (IconItem[]) field("gridTiles");
		// The promotion's first square sits on the first tile of the last grid row, index
		// tiles.length minus gridColumns; 12 tiles in 4 columns give index 8.
		assertSame(promotion.getSquares()[0], tiles[tiles.length - ((Integer) field("gridColumns")).intValue()].getTag());
		// debugconsole is a local page, opened with command 13; its content names the address
		// fetched before it.
		open("debugconsole", 13);
		assertTrue(AppHarness.page().getContent().contains("Getting Adress: " + WELCOME + "<br>"));
		assertEquals("the local page's history key", "debugconsole", AppHarness.app.history.getCurrentUrl());
	}

	@Test
	public void truncatedPartGivesIOExceptionNotEOF() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeUTF("Title");
		d.writeInt(-1);
		d.writeUTF("");
		d.writeUTF("");
		// The parser reads title, an int, two strings, then a square count; the part ends inside
		// the first square.
		d.writeInt(2); // squares, but the part ends inside the first
		d.writeUTF("News");
		try {
			VallaliaMLParser.parse(new PageDocument(), new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
			fail();
		} catch (IOException e) {
			// parse must report a cut part as a plain IOException, not the EOFException
			// DataInputStream raises.
			assertFalse(e instanceof EOFException);
		}
	}

	@Test
	public void resolveUrlCasesTheAppUses() {
		// A bare name replaces the last path segment; a leading slash starts from the host.
		assertEquals(SECOND, ContentFetcher.resolveUrl(WELCOME, "second"));
		assertEquals(H + "form", ContentFetcher.resolveUrl(WELCOME, "/form"));
		// A query alone replaces the base's query and keeps its path.
		assertEquals(H + "a/b?page=2", ContentFetcher.resolveUrl(H + "a/b?x=1", "?page=2"));
		// A URL with its own scheme is returned unchanged, and an empty one gives the base.
		assertEquals("tel:+15550100", ContentFetcher.resolveUrl(WELCOME, "tel:+15550100"));
		assertEquals(WELCOME, ContentFetcher.resolveUrl(WELCOME, ""));
	}
}
