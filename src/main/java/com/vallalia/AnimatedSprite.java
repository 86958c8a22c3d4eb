package com.vallalia;

import app.ui.BitmapImage;
import app.ui.GraphicsContext;
import app.ui.LayoutPanel;
import app.ui.SlideTransition;
import app.ui.Widget;

import javax.microedition.lcdui.Canvas;

/**
 * A panel that animates to new bounds and fires its command when selected.
 */
public final class AnimatedSprite extends LayoutPanel {

	/** Background image, drawn stretched over the panel. */
	private BitmapImage image;
	/** Transition animation-coordinates */
	private int startX, startY, startWidth, startHeight;
	/** Transition animation-coordinates */
	private int targetX, targetY, targetWidth, targetHeight;
	private boolean animating;
	private long animStart, animEnd;
	private int currentWidth, currentHeight;

	/**
	 * Set when a press arrives in touch mode
	 */
	private boolean pressed = false;
	private Widget previousFocus;

	public AnimatedSprite(String titleKey, int x, int y, int width, int height, int position, BitmapImage image) {
		super(titleKey, x, y, width, height, 2, 0, 0, 2);
		this.image = image;
	}

	/** Sets this panel's target bounds, and starts an animation */
	public final void animateTo(int targetX, int targetY, int targetWidth, int targetHeight) {
		// The layout size jumps to the target at once, while the painted size and position ease
		// from the start over 250 ms.
		startX = getX();
		startY = getY();
		this.targetX = targetX;
		this.targetY = targetY;
		startWidth = getWidth();
		startHeight = getHeight();
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
		animStart = System.currentTimeMillis();
		animEnd = System.currentTimeMillis() + 250;

		animating = true;

		setWidth(targetWidth);
		setHeight(targetHeight);

		// set up starting dimensions
		currentWidth = startWidth;
		currentHeight = startHeight;
	}

	public final void update() {

		super.update();

		// see if we're animating ourselves
		if (animating) {
			long currTime = System.currentTimeMillis();
			// we always use easeOut for animating
			super.setX(SlideTransition.easeOut(startX, targetX, animStart, animEnd, currTime));
			super.setY(SlideTransition.easeOut(startY, targetY, animStart, animEnd, currTime));
			currentWidth = SlideTransition.easeOut(startWidth, targetWidth, animStart, animEnd, currTime);
			currentHeight = SlideTransition.easeOut(startHeight, targetHeight, animStart, animEnd, currTime);
			// Ends on the first update after animEnd, so the last eased values are taken past the
			// end time.
			if (currTime > animEnd)
				animating = false;
		}

	}

	public final boolean handleKey(int actionType, int data) {


		if (super.handleKey(actionType, data))
			return true;

		// In touch mode, a release fires only after this panel has seen a press. The panel takes
		// the key, so Back or Menu only closes it.
		if (BrowserScreen.touchMode) {

			if (actionType == 0)
				pressed = true;
			if (actionType == 2 && pressed) {
				pressed = false;
				fireCommand();
			}
			return true;

		} else {

			// Without touch, LEFT and RIGHT are consumed on press and release but fire only on
			// release.
			switch (data) {
			case Canvas.LEFT:
			case Canvas.RIGHT:
				if (actionType == 2)
					fireCommand();
				return true;
			}
		}
		return false;
	}

	public final boolean handlePointer(int type, int x, int y, int pointerDeltaYOnDown, int pointerOffset) {
		if (this.containsPoint(x, y)) {
			return super.handlePointer(type, x, y, pointerDeltaYOnDown, pointerOffset);
		}
		// Outside the panel, pointer events are still reported as handled.
		if (type == 3 || type == 2) {
			fireCommand();			// a pointer event of type 2 or 3 outside the panel fires the command
		}

		return true;
	}

	public final void paint(GraphicsContext g) {
		saveClip(g);
		// While animating, the background is drawn at the eased size and children are clipped to
		// it.
		if (animating) {
			g.drawNinePatch(image, getX(), getY(), currentWidth, currentHeight);
			g.clipRect(getX(), getY(), currentWidth, currentHeight);
		} else {
			g.drawNinePatch(image, getX(), getY(), getWidth(), getHeight());
		}
		super.paint(g);
		restoreClip(g);
	}

	public final Widget getPreviousFocus() {
		return previousFocus;
	}

	public final void setPreviousFocus(Widget previousFocus) {
		this.previousFocus = previousFocus;
	}

}
