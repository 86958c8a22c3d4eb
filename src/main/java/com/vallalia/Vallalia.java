package com.vallalia;

import game.engine.BaseMidlet;
import app.ui.BitmapImage;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Owns the BrowserScreen, which its constructor starts. On RIM it mirrors the page menu as
 * Commands.
 */
public class Vallalia extends BaseMidlet implements CommandListener {

	private BrowserScreen engine;

	private Command backCommand;
	private Command closeCommand;
	private Command[] menuCommands = new Command[8];
	private TextBox textBox;
	private Command okCommand;
	private Command cancelCommand;
	private int textBoxId;

	public Vallalia() {
		super();
		engine = new BrowserScreen(this);
		engine.startLoop();
	}

	public void startApp() {
		if (engine != null) {
			engine.resume();
			// The RIM menu is rebuilt on every start, so it matches the current page.
			if (this.isRim()) {
				this.rebuildMenu();
			}
		}
	}

	public void pauseApp() {
		if (engine != null)
			engine.pause();
	}

	public void destroyApp(boolean conditional) {
		if (engine != null)
			engine.quit();
		engine = null;
		notifyDestroyed();
	}

	private boolean isRim() {
		String platform;
		if ((platform = System.getProperty("microedition.platform")) != null
				&& "RIM WIRELESS HANDHELD".equals(platform.toUpperCase())) {
			// Besides testing, every call sets engine.useSoftKeys to false.
			engine.useSoftKeys = false;
			return true;
		}
		return false;
	}

	/** RIM specific: reload the menu and options. */
	public final void rebuildMenu() {
		if (isRim()) {
			int ci;

			// handle menu items
			for (ci = 0; ci < menuCommands.length; ci++)
				if (menuCommands[ci] != null)
					engine.removeCommand(menuCommands[ci]);
			if (backCommand != null)
				engine.removeCommand(backCommand);
			if (closeCommand != null)
				engine.removeCommand(closeCommand);

			try {
				engine.buildMainMenu();
				// Empty labels get no command. Any exception ends the menu silently, but Back and
				// Close are still added.
				for (ci = engine.menuLabels.length - 1; ci >= 0; ci--)
					if (engine.menuLabels[ci].length() > 0) {
						menuCommands[ci] = new Command(engine.menuLabels[ci],
								Command.OK, 1);
						engine.addCommand(menuCommands[ci]);
					}
			} catch (Exception e) {
			}

			// add the back and close buttons
			backCommand = new Command("Back", Command.BACK, 2);
			engine.addCommand(backCommand);
			closeCommand = new Command("Close", Command.EXIT, 3);
			engine.addCommand(closeCommand);

			engine.setCommandListener( this);
		}
	}

	public final String getPlatform() {
		String s;
		return ((s = System.getProperty("microedition.platform")) != null && s
				.length() > 0) ? s : "javame";
	}

	public final void vibrate() {
		System.out.println("TODO: Vallalia::vibrate()");
	}

	// ////////////////////////////////////////////////////////////////////////
	// Support functions
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Shows a text box and disables the main operation.
	 */
	public final void showTextBox(int id, String title, String s, int inputType) {

		int h = 0;
		int constraint = 0;

		// 1 is a password, 3 an e-mail address, 4 a phone number. Other values leave input
		// unconstrained, up to 256 characters.
		switch (inputType) {
		case 1:
			h = TextField.PASSWORD;
			break;
		case 3:
			constraint = TextField.EMAILADDR;
			break;
		case 4:
			constraint = TextField.PHONENUMBER;
			break;
		}

		textBoxId = id;
		okCommand = new Command("Ok", Command.OK, 1);
		cancelCommand = new Command("Back", Command.CANCEL, 2);
		textBox = new TextBox(title, s, 256, h | constraint);
		textBox.addCommand(okCommand);
		textBox.addCommand(cancelCommand);
		textBox.setCommandListener(this);

		Display.getDisplay( this).setCurrent(textBox);
	}

	/** Event handler for the above text input. */
	public void commandAction(Command c, Displayable s) {

		int ci;

		// Menu commands are forwarded by index into menuTypes and menuData. Whatever the command,
		// control then returns to the engine.
		if (menuCommands != null) {
			for (ci = 0; ci < menuCommands.length; ci++) {
				if (menuCommands[ci] == c) {
					engine.closeTooltip(true);
					engine.buildMainMenu();
					engine.handleCommand(-1, engine.menuTypes[ci], engine.menuData[ci]);
				}
			}
		}
		if (c == backCommand) {
			// Back is sent as a press and release of -7, the right soft key code from mapKey.
			engine.onKeyAction(0, -7);
			engine.onKeyAction(2, -7);
		} else if (c == okCommand) {
			engine.onTextInput(textBoxId, textBox.getString());
		} else if (c == cancelCommand) {
			// pass
		} else if (c == closeCommand) {
			if (engine.history.canGoBack()) {
				engine.onKeyAction(0, -7);
				engine.onKeyAction(2, -7);
			} else {
				engine.handleCommand(110, 0, null);
			}
		}

		// return to the engine and resume from where we left off
		Display.getDisplay( this).setCurrent(engine);
		engine.resume();
		engine.setFullScreenMode(true);

	}

	/**
	 * Opens an external URL; quits the engine if the platform needs that to
	 * open it, and shows an error message on failure.
	 */
	public final void openUrl(String url) {
		try {
			// A true result means the midlet must exit before the platform serves the request.
			if (platformRequest(url))
				quitEngine();
		} catch (Exception ex) {
			System.out.println("ERROR opening external url: " + url);

			TooltipManager.pinText("Error opening external url");

		}
	}

	/** Quits the engine. */
	public final void quitEngine() {
		if (engine != null)
			engine.quit();
	}

	/** Returns the logo to display, the small one on narrow screens. */
	public final BitmapImage getLogo() {
		// Screens narrower than 176 px get the small logo.
		if (engine.getWidth() < 176)
			return loadImage("/logosmall.png");
		return loadImage("/logo.png");
	}

	/**
	 * Loads and returns an internal image. Paths are relative to the midlet
	 * base dir, e.g. /res/calendar.png. Returns null on failure.
	 */
	public static BitmapImage loadImage(String path) {
		// Any exception yields null, so callers must check.
		try {
			// Read through the class: the loop thread loads images before the platform may know the MIDlet.
			return new BitmapImage(Image.createImage(Vallalia.class.getResourceAsStream(path)));
		} catch (Exception ex) {
		}
		return null;
	}

}
