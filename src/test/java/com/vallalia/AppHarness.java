package com.vallalia;

import app.ui.LayoutPanel;
import app.ui.Widget;
import com.vallalia.markup.PageDocument;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import portal.PortalServer;

/**
 * Runs the MIDlet in MicroEmulator's headless device (in-memory RMS) in this JVM, against the
 * stand-in portal server, and drives it through the canvas' own key and pointer events.
 */
public final class AppHarness {
	public static PortalServer server;
	public static Vallalia midlet;
	public static BrowserScreen app;
	/** Service address for the JAD instead of the stand-in server's; start() then waits only for the MIDlet. */
	public static String service;

	/** Starts the server and the MIDlet once per JVM and waits for the home grid. */
	public static synchronized BrowserScreen start() throws Exception {
		if (app != null) {
			return app;
		}
		System.setProperty("java.awt.headless", "true");
		server = PortalServer.start(0, "stubs/server/site");
		File jad = File.createTempFile("vallalia", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: Vallalia, /vallalia_icon.png, com.vallalia.Vallalia\nMIDlet-Name: Vallalia\n"
				+ "MIDlet-Vendor: Vallalia\nMIDlet-Version: 0.6.1\nservice: " + (service != null ? service : "http://127.0.0.1:" + server.getPort() + "/portal") + "\n");
		w.close();
		Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "com.vallalia.Vallalia"});
		waitFor("the MIDlet", new Check() { public boolean ok() {
			midlet = (Vallalia) MIDletBridge.getCurrentMIDlet();
			app = midlet == null ? null : (BrowserScreen) Display.getDisplay(midlet).getCurrent();
			return app != null; } });
		if (service == null) {
			waitFor("home grid", new Check() { public boolean ok() throws Exception { return findWidget("grid") != null && idle(); } });
		}
		return app;
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (check.ok()) {
				return;
			}
			Thread.sleep(50);
		}
		// Where each thread stood, for a wait that never ends.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			System.err.println("THREAD " + e.getKey());
			for (StackTraceElement el : e.getValue()) {
				System.err.println("    " + el);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** No request running and no result waiting for the loop. */
	public static boolean idle() throws Exception {
		ContentFetcher fetcher = (ContentFetcher) get(app, "fetcher");
		return fetcher != null && !fetcher.isRunning() && !((Boolean) get(app, "navPending")).booleanValue();
	}

	/** Runs an action, then waits until the page it loads is the current one. */
	public static void load(final String url, Runnable action) throws Exception {
		action.run();
		waitFor(url, new Check() { public boolean ok() throws Exception {
			return idle() && page() != null && url.equals(page().getFormAction()); } });
		Thread.sleep(300);
	}

	public static PageDocument page() throws Exception {
		return (PageDocument) get(app, "currentPage");
	}

	public static Widget findWidget(String name) {
		try {
			LayoutPanel root = (LayoutPanel) get(app, "screen");
			return root == null ? null : root.findByName(name);
		} catch (Exception e) {
			return null;
		}
	}

	/** Presses and releases a key; data as the app sees it: 1 up, 6 down, 2 left, 5 right, 8 fire, -6/-7 soft keys, or a character. */
	public static void key(int data) throws Exception {
		int code = data;
		if (data == 1 || data == 6 || data == 2 || data == 5 || data == 8) {
			code = app.getKeyCode(data == 1 ? Canvas.UP : data == 6 ? Canvas.DOWN : data == 2 ? Canvas.LEFT : data == 5 ? Canvas.RIGHT : Canvas.FIRE);
		}
		app.keyPressed(code);
		app.keyReleased(code);
		Thread.sleep(150);
	}

	public static void keys(String chars) throws Exception {
		for (int i = 0; i < chars.length(); i++) {
			key(chars.charAt(i));
		}
	}

	/** Taps the middle of a widget. */
	public static void tap(Widget w) throws Exception {
		tap(w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2);
	}

	public static void tap(int x, int y) throws Exception {
		pointer("pointerPressed", x, y);
		pointer("pointerReleased", x, y);
		Thread.sleep(150);
	}

	public static void pointer(String kind, int x, int y) throws Exception {
		Method m = game.engine.GameLoop.class.getDeclaredMethod(kind, new Class[] {int.class, int.class});
		m.setAccessible(true);
		m.invoke(app, new Object[] {new Integer(x), new Integer(y)});
	}

	/** Runs a command on the loop thread's lock, as a widget firing it would. */
	public static void command(int code, Object data) {
		synchronized (app) {
			app.handleCommand(-1, code, data);
		}
	}

	public static Object get(Object target, String field) throws Exception {
		Class c = target.getClass();
		while (c != null) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
		throw new NoSuchFieldException(field);
	}
}
