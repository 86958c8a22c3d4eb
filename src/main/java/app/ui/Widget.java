package app.ui;

import com.vallalia.BrowserScreen;

import javax.microedition.lcdui.Canvas;

/**
 * Base class for all UI widgets, encapsulating positioning, focus handling and command dispatch.
 */
public class Widget
{
	private int x, y, width, height;
	private int key;
	private String name;
	private boolean flagged;
	private boolean canDismiss;
	private int commandCode;
	private int commandArg;
	private Object commandData;
	private BrowserScreen commandListener;
	private boolean pressed;
	private boolean active;
	private boolean timerSet;
	private long timerDeadline;
	/**
	 * -1 when no hold is running; otherwise the press time in milliseconds.
	 */
	public long holdStart;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private boolean repeatAllowed;
	/**
	 * A dirty rectangle shared by all widgets. hasDirtyRect is true once anything has been marked
	 * since the last endUnionClip.
	 */
	private static int unionX;
	private static int unionY;
	private static int unionWidth;
	private static int unionHeight;
	private static boolean hasDirtyRect;
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipWidth;
	private static int savedClipHeight;
	private boolean selected;
	private static int cursorX = 0;
	private static int cursorY = 0;
	private boolean trackCursor;
	public static boolean dirtyEnabled = true;
	private LayoutPanel parent;

	/**
	 * Creates a widget at the specified location and size.
	 *
	 * @param name   Name used for lookups.
	 * @param x	  The widget x coordinate.
	 * @param y	  The widget y coordinate.
	 * @param width  The widget width.
	 * @param height The widget height.
	 */
	public Widget(String name, int x, int y, int width, int height)
	{
		holdStart = -1;
		repeatAllowed = true;
		flagged = false;
		this.name = name;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		canDismiss = false;
		selected = false;
		// Registers the initial bounds in the shared dirty rectangle.
		markDirty();
		trackCursor = true;
	}

	/**
	 * Updates the widget's x coordinate and marks the region dirty for redraw.
	 */
	public void setX(int x)
	{
		// Marking before and after the move dirties both the old area and the new one.
		markDirty();
		this.x = x;
		markDirty();
		this.centerCursor();
	}

	public final int getX()
	{
		return this.x;
	}

	/**
	 * Updates the widget's y coordinate and marks the region dirty for redraw.
	 */
	public void setY(int y)
	{
		markDirty();
		this.y = y;
		markDirty();
		this.centerCursor();
	}

	public final int getY()
	{
		return this.y;
	}

	/**
	 * Changes the width and notifies the parent layout if relayout is required.
	 */
	public void setWidth(int width)
	{
		// Relayout runs only on an actual change, so setting the same width does not call into the
		// parent.
		boolean runLayout = this.width != width;
		markDirty();
		this.width = width;
		markDirty();
		if (runLayout && this.parent != null)
		{
			parent.relayout();
		}
	}

	public final int getWidth()
	{
		return this.width;
	}

	/**
	 * Changes the height, optionally notifying the parent layout.
	 */
	public void setHeight(int height)
	{
		boolean runLayout = this.height != height;
		markDirty();
		this.height = height;
		markDirty();
		if (runLayout && this.parent != null)
		{
			parent.relayout();
		}
	}

	public final int getHeight()
	{
		return this.height;
	}

	/**
	 * Expands the global dirty rectangle to include this widget.
	 */
	public final void markDirty()
	{
		// The union grows to cover this widget, and the first mark after endUnionClip replaces it.
		// A union (0,0,10,10) plus a widget (20,5,10,10) gives (0,0,30,15).
		if (dirtyEnabled)
		{
			if (hasDirtyRect)
			{
				int right = unionX + unionWidth;
				right = Math.max(right, this.x + this.width);
				int bottom = unionY + unionHeight;
				bottom = Math.max(bottom, this.y + this.height);
				unionX = Math.min(unionX, this.x);
				unionY = Math.min(unionY, this.y);
				unionWidth = right - unionX;
				unionHeight = bottom - unionY;
			}
			else
			{
				unionX = this.x;
				unionY = this.y;
				unionWidth = this.width;
				unionHeight = this.height;
			}

			hasDirtyRect = true;
		}
	}

	/**
	 * Marks the widget as selectable or not.
	 */
	public final void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	/**
	 * Returns whether the widget is selectable.
	 */
	public boolean isSelected()
	{
		return this.selected;
	}

	/**
	 * Returns true when the widget has a bound key or is selected.
	 */
	public boolean hasKeyBinding()
	{
		// Key code 0 means no key is bound.
		return this.isSelected() || this.key != 0;
	}

	/**
	 * Activates or deactivates the widget, synchronising cursor tracking and state flags.
	 */
	public void setActive(boolean active)
	{
		if (this.active != active)
		{
			this.markDirty();
		}

		this.active = active;
		this.centerCursor();
		// Deactivation also clears the flagged and pressed state.
		if (!isActive())
		{
			flagged = false;
			this.setPressed(false);
		}
	}

	/**
	 * Returns whether the widget is active.
	 */
	public boolean isActive()
	{
		return this.active;
	}

	/**
	 * Updates press state and marks the widget dirty when the state changes.
	 */
	protected final void setPressed(boolean pressed)
	{
		if (this.pressed != pressed)
		{
			this.markDirty();
		}

		this.pressed = pressed;
	}

	public final boolean isPressed()
	{
		return this.pressed;
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	public final String getName()
	{
		return this.name;
	}

	/**
	 * Searches for the currently active widget within this subtree.
	 */
	public Widget findActive()
	{
		return this.isActive() ? this : null;
	}

	/**
	 * Locates a widget by name within this subtree.
	 */
	public Widget findByName(String name)
	{
		return name.equals(this.name) ? this : null;
	}

	/**
	 * Assigns the parent layout used for relayout notifications.
	 */
	public final void setParent(LayoutPanel parent)
	{
		this.parent = parent;
	}

	/**
	 * Stores the current clipping rectangle so it can be restored later.
	 */
	protected final void saveClip(GraphicsContext g)
	{
		this.clipX = g.getClipX();
		this.clipY = g.getClipY();
		this.clipWidth = g.getClipWidth();
		this.clipHeight = g.getClipHeight();
	}

	/**
	 * Restores the clipping rectangle to the previously captured bounds.
	 */
	protected final void restoreClip(GraphicsContext g)
	{
		g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
	}

	/**
	 * Draws the widget. Default implementation renders nothing.
	 */
	public void paint(GraphicsContext g)
	{
	}

	/**
	 * Performs periodic tick logic such as the scheduled command and the press hold timeout.
	 */
	public void update()
	{
		// A scheduled command fires once, on the first update after the deadline.
		if (timerSet && timerDeadline < System.currentTimeMillis())
		{
			this.fireCommand();
			timerSet = false;
		}

		// Holding for more than 1000 ms fires the command early only when canDismiss is set. The
		// constructor sets it to false.
		if (pressed && (this.holdStart != -1 && System.currentTimeMillis() - this.holdStart > 1000))
		{
			if (canDismiss)
			{
				this.setPressed(false);
				this.fireCommand();
				this.holdStart = -1;
			}
		}
	}

	/**
	 * Starts the press hold timer if it is not already running.
	 */
	public final void startHold(boolean resume)
	{
		// A running hold is not restarted, so repeated presses keep the first start time.
		if (this.holdStart == -1)
		{
			this.holdStart = System.currentTimeMillis();
		}
	}

	/**
	 * Responds to keyboard events addressed to this widget.
	 */
	public boolean handleKey(int type, int keyCode)
	{
		// Accepts the bound key, or key code 8 while active. Type 0 presses and type 2 releases;
		// other types are not consumed.
		if ((!this.isActive() || keyCode != Canvas.FIRE) && keyCode != this.key)
		{
			return false;
		}
		else if (type == 0)
		{
			this.setPressed(true);
			this.startHold(false);
			return true;
		}
		else if (type == 2)
		{
			this.setPressed(false);
			// fireCommand resets holdStart to -1 when a listener is set. A command already fired
			// by the hold timeout therefore does not fire again on release.
			if (this.holdStart != -1)
			{
				this.fireCommand();
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Binds a key code to this widget.
	 */
	public final void setKey(int keyCode)
	{
		this.key = keyCode;
	}

	/**
	 * Makes the first touch on an inactive selectable widget only activate it.
	 */
	public final void disableRepeat(boolean disable)
	{
		this.repeatAllowed = !disable;
	}

	/**
	 * Handles touch interaction, promoting selected widgets to active on first contact.
	 */
	public boolean handlePointer(int type, int x, int y, int deltaX, int deltaY)
	{
		if (this.containsPoint(x, y))
		{
			// The first contact on a selected, inactive widget activates it, and with repeat
			// disabled that contact is consumed there. A type 3 release never activates.
			if (this.isSelected() && !this.isActive() && type != 3)
			{
				this.setActive(true);
				if (!this.repeatAllowed)
				{
					return true;
				}
			}

			// Only active widgets, or those with a bound key, consume the event.
			if (this.isActive() || this.key != 0)
			{
				if (type == 0)
				{
					// flagged records that the press began here. A type 3 release fires only while
					// it is still set, and a type 1 drag clears it.
					flagged = true;
					this.setActive(true);
					this.setPressed(true);
					this.startHold(true);
				}
				else if (type == 3)
				{
					this.setPressed(false);
					if (flagged)
					{
						flagged = false;
						if (this.holdStart != -1)
						{
							this.fireCommand();
						}

					}
				}
				else if (type == 1)
				{
					flagged = false;
					this.setPressed(false);
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Configures the command dispatched when the widget is activated.
	 */
	public final void setCommand(BrowserScreen listener, int code, int arg, Object data)
	{
		this.commandListener = listener;
		this.commandCode = code;
		this.commandArg = arg;
		this.commandData = data;
	}

	/**
	 * Schedules {@link #fireCommand()} to occur at the supplied deadline.
	 */
	public final void scheduleTimeout(boolean enable, long deadline)
	{
		this.timerSet = enable;
		this.timerDeadline = deadline;
	}

	/**
	 * Fires the configured command and clears hold timers.
	 */
	public void fireCommand()
	{
		System.currentTimeMillis();
		if (this.commandListener != null)
		{
			// Cleared before the callback, so neither update() nor a later release fires the same
			// hold again.
			this.holdStart = -1;
			this.commandListener.handleCommand(this.commandCode, this.commandArg, this.commandData);
		}
	}

	/**
	 * Returns true when the supplied point lies inside the widget bounds.
	 */
	public final boolean containsPoint(int px, int py)
	{
		// Edges are inclusive, so a widget at x 0 with width 10 contains x 10.
		return px >= this.x && px <= this.x + this.width && py >= this.y && py <= this.y + this.height;
	}

	/**
	 * Returns true when the widget intersects the current clipping rectangle.
	 */
	public final boolean intersects(GraphicsContext g)
	{
		// Comparisons are strict, so a widget that only touches the clip edge does not count.
		return this.x < g.getClipX() + g.getClipWidth() && (this.y < g.getClipY() + g.getClipHeight() && g.getClipX() < this.x + this.width && g.getClipY() < this.y + this.height);
	}

	public final void setTrackCursor(boolean track)
	{
		this.trackCursor = track;
	}

	/**
	 * Saves the current clip and applies the accumulated dirty rectangle as the clip.
	 */
	public static boolean beginUnionClip(GraphicsContext g)
	{
		// Returns false and leaves the clip unchanged when nothing is dirty. endUnionClip restores
		// the values saved here, so it belongs after a true result.
		if (hasDirtyRect)
		{
			savedClipX = g.getClipX();
			savedClipY = g.getClipY();
			savedClipWidth = g.getClipWidth();
			savedClipHeight = g.getClipHeight();
			g.setClip(unionX, unionY, unionWidth, unionHeight);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Restores the previous clip rectangle after a union clip operation.
	 */
	public static void endUnionClip(GraphicsContext g)
	{
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		// Empties the dirty rectangle so the next markDirty starts a new one.
		hasDirtyRect = false;
	}

	/**
	 * Records the centre of an active selectable widget as the cursor location.
	 */
	private void centerCursor()
	{
		// Only active, selected widgets with tracking on move the shared cursor. Tracking is on
		// from construction.
		if (this.isSelected() && this.isActive() && this.trackCursor)
		{
			int centerX = this.x + this.width / 2;
			int centerY = this.y + this.height / 2;
			setCursor(centerX, centerY);
		}
	}

	/**
	 * Updates the cursor coordinates.
	 */
	public static void setCursor(int x, int y)
	{
		cursorX = x;
		cursorY = y;
	}

	public static int getCursorX()
	{
		return cursorX;
	}

	public static int getCursorY()
	{
		return cursorY;
	}

	protected final void setFlagged(boolean flagged)
	{
		this.flagged = flagged;
	}

	protected final boolean isFlagged()
	{
		return this.flagged;
	}
}
