package app.ui;

/**
 * Converts raw pointer events into simplified press/release/drag callbacks used by widget handlers.
 */
public final class PointerDispatcher
{
	/** Movement distance (pixels) required before a press is interpreted as a drag. */
	private static int threshold = 15;
	/** Anchor x coordinate stored between pointer events. */
	private static int anchorX;
	/** Anchor y coordinate stored between pointer events. */
	private static int anchorY;
	private static boolean dragging;

	/**
	 * Routes the supplied pointer event to the appropriate {@link Widget} callback.
	 *
	 * @param type	  The raw event type (0 = press, 1 = move, 2 = release).
	 * @param x		  The absolute x coordinate.
	 * @param y		  The absolute y coordinate.
	 * @param handler The widget receiving the event.
	 * @return Always {@code false}.
	 */
	public static boolean dispatchPointer(int type, int x, int y, Widget handler)
	{
		switch (type)
		{
			// A press resets the drag state and is passed on as type 0.
			case 0:
				anchorX = x;
				anchorY = y;
				dragging = false;
				handler.handlePointer(0, anchorX, anchorY, 0, 0);
				break;
			case 1:
				if (!dragging)
				{
					// Moves within threshold pixels of the press are ignored. Once the threshold
					// is crossed, the anchor jumps to the current point, so the first drag delta
					// is measured from there, not from the press.
					if (Math.abs(x - anchorX) > threshold || Math.abs(y - anchorY) > threshold)
					{
						anchorX = x;
						anchorY = y;
						dragging = true;
					}
				}
				else
				{
					// Deltas are relative to the previous move, so together they sum to the whole
					// drag.
					int deltaX = x - anchorX;
					int deltaY = y - anchorY;
					handler.handlePointer(1, anchorX, anchorY, deltaX, deltaY);
					anchorX = x;
					anchorY = y;
				}
				break;
			// A release becomes type 2 after a drag and type 3 otherwise.
			case 2:
				if (dragging)
				{
					handler.handlePointer(2, x, y, 0, 0);
				}
				else
				{
					handler.handlePointer(3, x, y, 0, 0);
				}
				dragging = false;
				break;
		}
		return false;
	}
}
