package game.engine;

import app.ui.GraphicsContext;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * A canvas that drives one thread which, each frame, dispatches queued pointer and key events,
 * steps, then renders. The thread ends on quit or after five minutes without renewal, and
 * ensureThread starts a new one.
 */
public abstract class GameLoop extends GameCanvas implements Runnable {

	private MIDlet midlet;

	private boolean emulator;

	private Object lock = new Object();

	/** True on RIM devices; paint() also renders there. */
	private boolean isRim;

	private Thread thread;

	/** True once the loop has been started with {@link #startLoop()} */
	private boolean running = false;

	/** True once onStart() has run */
	private boolean initialized = false;

	private boolean stopRequested;

	private int frameCount = 0;

	private long deadline;

	private GraphicsContext buffer;

	private boolean paused = false;

	private Vector pendingKeys = new Vector();
	private Vector pendingKeyStates = new Vector();
	private int repeatDelay = 500;
	private int repeatInterval = 100;
	/**
	 * 1234567890 means no key is held. mapKey also returns it for unmapped codes, and queueKey
	 * drops those.
	 */
	private int heldKey = 1234567890; // sentinel: no key held

	private long nextRepeat;
	private long repeatPeriod;

	// key codes remapped to the left soft key, the right soft key and fire
	private int[] leftKeys = { 6, -6, 21, -21, -202 };
	private int[] rightKeys = { 7, -7, 22, -22, -203 };
	private int[] fireKeys = { 8, -8 };

	private Vector pendingPointerTypes = new Vector();
	private Vector pendingPointerX = new Vector();
	private Vector pendingPointerY = new Vector();

	/**
	 * Creates a new instance and makes it the current display. Call
	 * {@link #startLoop()} to begin the loop.
	 */
	public GameLoop(MIDlet midlet) {
		super(false);

		setFullScreenMode(true);

		this.midlet = midlet;
		Display.getDisplay(this.midlet).setCurrent(GameLoop.this);

		emulator = false;
		String platform = System.getProperty("microedition.platform");
		if (platform != null) {
			// The platform name is compared case-insensitively. On the emulator, frames go through
			// repaint() and paint() instead of the off-screen buffer.
			if ("microemulator-2.0".equals(platform.toLowerCase()))
				emulator = true;
		}

		isRim = platform != null && "RIM WIRELESS HANDHELD".equals(platform.toUpperCase());
	}

	/**
	 * Begins the loop.
	 */
	public final void startLoop() {
		running = true;
		ensureThread();
	}

	/**
	 * Starts the loop thread if it is not running and the loop has been
	 * started, and keeps it alive for another five minutes.
	 */
	private void ensureThread() {
		// The deadline is renewed even when the thread already runs. Each pointer press, key press
		// and resume pushes it 300000 ms (five minutes) ahead.
		synchronized (lock) {
			if (thread == null && running) {
				thread = new Thread(this);
				thread.start();
			}
			deadline = System.currentTimeMillis() + 300000L;
		}
	}

	/** The main loop: one iteration = one frame. */
	public void run() {
		// Cleared at each thread start, so an earlier stop request does not end this run.
		stopRequested = false;
		frameCount++;

		// onStart runs once across thread restarts, and counts as done even if it throws.
		if (!initialized) {
			try {
				onStart();
			} catch (Throwable t) {
				onError("[start]" + t);
			}
			initialized = true;
		}

		long now;
		while (true) {
			if (stopRequested)
				break;

			now = System.currentTimeMillis();
			// When no input or resume renews the deadline, the thread exits and uses no CPU until
			// the next one. The reference is cleared with the check, so input arriving after it
			// starts a fresh thread.
			synchronized (lock) {
				if (now >= deadline) {
					thread = null;
					break;
				}
			}

			// Each stage is caught on its own, so a failing callback is only reported through
			// onError and the frame goes on.
			try {
				dispatchPointers();
			} catch (Throwable t) {
				onError("[pointer]" + t);
			}

			try {
				dispatchKeys();
			} catch (Throwable t) {
				onError("[key]" + t);
				t.printStackTrace();
			}

			// Stepping and rendering hold the canvas monitor, so code synchronizing on this canvas
			// cannot run in the middle of either.
			synchronized (GameLoop.this) {
				try {
					onStep();
				} catch (Throwable t) {
					onError("[step]" + t);
					t.printStackTrace();
				}
			}

			synchronized (GameLoop.this) {
				if (emulator) {
					repaint();
					serviceRepaints();
				} else {
					// The wrapper around getGraphics() is made once and reused. The clip is reset
					// every frame because onRender may narrow it.
					if (buffer == null)
						buffer = new GraphicsContext(getGraphics());
					buffer.setClip(0, 0, getWidth(), getHeight());

					try {
						onRender(buffer);
					} catch (Throwable t) {
						onError("[render]" + t);
						t.printStackTrace();
					}
					flushGraphics();
				}
			}

			// be nice to others
			try {
				// The 1 ms sleep lets event threads run between frames.
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}

		// Clearing the reference lets ensureThread start a fresh thread later; one that already
		// started in its place keeps its own.
		synchronized (lock) {
			if (thread == Thread.currentThread())
				thread = null;
		}
	}

	/** Requests that the main loop later stop. */
	public final void quit() {
		synchronized (lock) {
			if (thread != null) {
				stopRequested = true;
				thread = null;
			}
			// No input after quit starts the loop again.
			running = false;
		}

		try {
			// onQuit and notifyDestroyed run even when no loop thread is alive.
			onQuit();
		} catch (Throwable t) {
			onError("[end]" + t);
		}

		try {
			midlet.notifyDestroyed();
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Updates the engine to indicate that a pause has occurred. Does nothing if
	 * already paused.
	 */
	public final void pause() {
		if (!paused) {
			onPause();
			paused = true;
		}
	}

	/**
	 * Updates the engine to indicate that a resume has occurred, and makes sure
	 * the loop thread is running.
	 */
	public final void resume() {
		if (paused) {
			onResume();
			paused = false;
		}
		// Called even when not paused, so a resume always renews the deadline.
		ensureThread();
	}

	/** {@inheritDoc} */
	protected void hideNotify() {
		pause();
	}

	/** {@inheritDoc} */
	protected void showNotify() {
		setFullScreenMode(true);
		resume();
	}

	/** Occurs at application start. */
	public void onStart() {
	}

	/** Occurs when the application is paused. */
	public void onPause() {
	}

	/** Occurs when the application is resumed. */
	public void onResume() {
	}

	/** Occurs when the application quits. */
	public void onQuit() {
	}

	/** Occurs once per processing iteration; see the {@link GameLoop}. */
	public void onStep() {
	}

	/** Occurs when a button, arrow key, or calculator key is pressed. */
	public void onKeyAction(int actionType, int data) {
	}

	/** Occurs when a pointer is dragged, pressed, or released. */
	public void onPointer(int actionType, int x, int y) {
	}

	/**
	 * Occurs once per processing iteration; see the {@link GameLoop}. Params:
	 * the graphics to render to
	 */
	public void onRender(GraphicsContext ctx) {
	}

	/**
	 * Occurs when an error occurs e.g., null ptr at runtime, out of memory,
	 * etc. etc. etc.
	 */
	public void onError(String msg) {
	}

	// ////////////////////////////////////////////////////////////////////////
	// Rendering
	// ////////////////////////////////////////////////////////////////////////

	public void paint(Graphics g) {
		// Only the emulator and RIM devices render here. Elsewhere the loop draws to getGraphics()
		// and this does nothing.
		if ((emulator || isRim) && g != null) {
			g.setClip(0, 0, getWidth(), getHeight());
			try {
				onRender(new GraphicsContext(g));
			} catch (Throwable t) {
				onError("[render]" + t);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Input handling
	// ////////////////////////////////////////////////////////////////////////

	private void dispatchKeys() {
		int action;
		int data;
		long t;
		// Events leave in arrival order. onKeyAction runs while pendingKeys is locked, so new key
		// events wait until dispatch ends.
		synchronized (pendingKeys) {
			while (pendingKeys.size() > 0) {
				action = ((Integer) pendingKeys.elementAt(0)).intValue();
				data = ((Integer) pendingKeyStates.elementAt(0)).intValue();
				pendingKeys.removeElementAt(0);
				pendingKeyStates.removeElementAt(0);
				this.onKeyAction(action, data);
			}

			// key repeat
			if (heldKey != 1234567890) {
				t = System.currentTimeMillis();
				if (nextRepeat < t) {
					nextRepeat = System.currentTimeMillis() + repeatPeriod;
					onKeyAction(1, heldKey);
					if (repeatPeriod > 20)
						repeatPeriod -= 5;
				}
			}
		}
	}

	private void queueKey(int actionType, int data) {
		if (data == 1234567890)
			return;
		synchronized (pendingKeys) {
			pendingKeys.addElement(new Integer(actionType));
			pendingKeyStates.addElement(new Integer(data));

			// keep track of this key for repeat checks
			if (actionType == 0) {
				if (data == UP || data == DOWN || data == LEFT || data == RIGHT) {
					heldKey = data;
					repeatPeriod = repeatInterval;
					nextRepeat = System.currentTimeMillis() + repeatDelay;
				}
			} else
				heldKey = 1234567890;
		}
	}

	/** Detects scancodes, remapping as needed. 1234567890=no mapping */
	private int mapKey(int keyCode) {

		// alphanumeric check
		if (keyCode >= 0x20 && keyCode <= 256)
			return keyCode;

		try {
			switch (getGameAction(keyCode)) {
			case UP:
				return UP;
			case DOWN:
				return DOWN;
			case LEFT:
				return LEFT;
			case RIGHT:
				return RIGHT;
			case FIRE:
				return FIRE;
			}
		} catch (Exception e) {
			// no system support - keep trying with our own mappings
		}

		// Fallback tables: left soft keys map to -6, right soft keys to -7, fire keys to 1000.
		int i;
		for (i = 0; i < leftKeys.length; i++)
			if (keyCode == leftKeys[i])
				return -6;

		for (i = 0; i < rightKeys.length; i++)
			if (keyCode == rightKeys[i])
				return -7;

		for (i = 0; i < fireKeys.length; i++)
			if (keyCode == fireKeys[i])
				return 1000;

		return 1234567890;
	}

	/** Called by the engine to queue key actions */
	public void keyPressed(int keyCode) {
		ensureThread();

		try {
			Thread.sleep(1);
		} catch (Exception e) {
		}

		int data = mapKey(keyCode);
		queueKey(0, data);
	}

	/** Called by the engine to queue key actions */
	public void keyReleased(int keyCode) {
		int data = mapKey(keyCode);
		queueKey(2, data);
	}

	private void dispatchPointers() {
		int action;
		int x;
		int y;
		// The three vectors are parallel, one index per event. They are only added to and removed
		// from together under this lock.
		synchronized (pendingPointerTypes) {
			while (pendingPointerTypes.size() > 0) {
				action = ((Integer) pendingPointerTypes.elementAt(0)).intValue();
				x = ((Integer) pendingPointerX.elementAt(0)).intValue();
				y = ((Integer) pendingPointerY.elementAt(0)).intValue();
				pendingPointerTypes.removeElementAt(0);
				pendingPointerX.removeElementAt(0);
				pendingPointerY.removeElementAt(0);
				this.onPointer(action, x, y);
			}
		}
	}

	/** Called by the engine to queue pointer actions */
	private void queuePointer(int actionType, int x, int y) {
		synchronized (pendingPointerTypes) {
			pendingPointerTypes.addElement(new Integer(actionType));
			pendingPointerX.addElement(new Integer(x));
			pendingPointerY.addElement(new Integer(y));
		}
	}

	/** Called by the engine (do not call this) */
	protected void pointerPressed(int x, int y) {
		ensureThread();
		queuePointer(0, x, y);
	}

	protected void pointerDragged(int x, int y) {
		queuePointer(1, x, y);
	}

	protected void pointerReleased(int x, int y) {
		queuePointer(2, x, y);
	}

	/**
	 * Convenience method.
	 * 
	 * @return true if this device has pointer event support and the screen is
	 *         wider than 130 pixels.
	 */
	public final boolean hasTouch() {
		if (GameLoop.this.hasPointerEvents() && GameLoop.this.getWidth() > 130)
			return true;
		return false;
	}

	/**
	 * Returns true if the JSR 75 PIM API is available on this device.
	 */
	public static boolean hasPimSupport() {
		boolean hasPim = false;
		try {
			// Any throwable, not only a missing class, counts as no PIM support.
			Class checkPim = Class.forName("javax.microedition.pim.PIM");
			if (checkPim != null) {
				hasPim = true;
			}
		} catch (Throwable e) { // ExceptionInInitializerError
			hasPim = false;
		}
		return hasPim;
	}

}
