package app.ui;

/**
 * A {@link LayoutPanel} that animates transitions between its outgoing and incoming children.
 */
public final class SlideTransition extends LayoutPanel
{
	private long startTime;
	private long endTime;
	private long duration;
	private Widget fromItem;
	private Widget toItem;
	private boolean running;
	private int mode;
	private int directionFlags;

	/**
	 * Creates a transition panel with the supplied dimensions.
	 */
	public SlideTransition(String name, int x, int y, int width, int height)
	{
		super(name, 0, 0, width, height, 0, 0, 0, 0);
		// Animation length in milliseconds. start() sets endTime to startTime plus this value.
		duration = 500;
	}

	/**
	 * Shows the supplied item, animating the change from the current one unless mode is 2.
	 *
	 * @param item    The screen to transition to.
	 * @param mode    2 to replace all children without animation; any other value animates the change
	 * @param dirFlags Transition flags: 1 = enter from the left, 2 = from the right, 4 = from the top, 8 = from the bottom
	 */
	public final void start(Widget item, int mode, int dirFlags)
	{
		item.setX(0);
		item.setY(0);
		if (mode == 2)
		{
			while (getChildCount() > 0)
			{
				removeChild(getChild(0));
			}
			addChild(item);
		}
		else
		{
			// Keeps only child 0, the screen currently shown. After the new item is added it is
			// child 1, so the slide always runs between exactly two children.
			for (int i = getChildCount() - 1; i >= 1; --i)
			{
				removeChild(getChild(i));
			}
			addChild(item);
			// No animation runs when the panel was empty or the incoming widget is the same one
			// already at index 0.
			if (getChildCount() > 1 && getChild(0) != getChild(1))
			{
				running = true;
				fromItem = getChild(0);
				toItem = getChild(1);
				this.mode = mode;
				directionFlags = dirFlags;
				startTime = System.currentTimeMillis();
				endTime = startTime + duration;
			}
		}
	}

	/**
	 * Advances the transition animation and positions children accordingly.
	 */
	public final void update()
	{
		super.update();
		if (running)
		{
			long time = System.currentTimeMillis();
			if (toItem != null)
			{
				int deltaX = 0;
				int deltaY = 0;
				int fromOffset = 0;
				// Only the first set direction bit counts, in the order 1, 2, 4, 8. The incoming
				// item starts one panel size away and eases to offset 0, and the outgoing item
				// trails it by one panel size. For a width of 240 with flag 1, toItem goes from
				// -240 to 0 and fromItem goes from 0 to 240, both relative to getX().
				if ((directionFlags & 1) != 0)
				{
					deltaX = -getWidth();
					fromOffset = getWidth();
				}
				else if ((directionFlags & 2) != 0)
				{
					deltaX = getWidth();
					fromOffset = -getWidth();
				}
				else if ((directionFlags & 4) != 0)
				{
					deltaY = -getHeight();
					fromOffset = getHeight();
				}
				else if ((directionFlags & 8) != 0)
				{
					deltaY = getHeight();
					fromOffset = -getHeight();
				}
				if (deltaX != 0)
				{
					int intermediate = easeOut(deltaX, 0, startTime, endTime, time);
					toItem.setX(getX() + intermediate);
					if (fromItem != null)
					{
						fromItem.setX(getX() + intermediate + fromOffset);
					}
				}
				else if (deltaY != 0)
				{
					int intermediate = easeOut(deltaY, 0, startTime, endTime, time);
					toItem.setY(getY() + intermediate);
					if (fromItem != null)
					{
						fromItem.setY(getY() + intermediate + fromOffset);
					}
				}
			}
			// After endTime, the outgoing child 0 is removed and the panel's own command fires
			// once and is then cleared. The incoming item is then snapped to the panel origin.
			if (time > endTime && getChildCount() > 0)
			{
				removeChild(getChild(0));
				fireCommand();
				setCommand(null, 0, 0, null);
				toItem.setX(getX());
				toItem.setY(getY());
				running = false;
				fromItem = null;
				toItem = null;
			}
		}
	}

	/**
	 * Forwards pointer input once the transition has finished.
	 */
	public final boolean handlePointer(int type, int x, int y, int deltaX, int deltaY)
	{
		// Input is swallowed while the slide runs, so neither child reacts while it is moving.
		if (!running)
		{
			return super.handlePointer(type, x, y, deltaX, deltaY);
		}
		return false;
	}

	/**
	 * Forwards key input once the transition has finished.
	 */
	public final boolean handleKey(int action, int key)
	{
		if (!running)
		{
			return super.handleKey(action, key);
		}
		return false;
	}

	/**
	 * Applies a quadratic ease-out curve.
	 */
	public static int easeOut(int from, int to, long start, long end, long current)
	{
		// Returns from at start and to at end. current is clamped to that range, and the product
		// is computed in long. For example, with from -240, to 0, a 500 ms window and 250 ms
		// elapsed, the result is 0 - 240 * 62500 / 250000 = -60.
		long clamped = Math.min(end, Math.max(start, current));
		long total = end - start;
		long elapsed = clamped - start;
		return to - (int) ((to - from) * ((-total + elapsed) * (-total + elapsed)) / (total * total));
	}
}
