package com.vallalia;

import app.ui.BitmapImage;
import app.ui.GraphicsContext;
import app.ui.LayoutPanel;
import app.ui.SlideTransition;
import app.ui.Widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The tooltip panel: a frame around the content TooltipManager adds, with an optional arrow
 * pointing at the widget it describes. A row of the arrow's height is kept free above and below
 * the frame; the arrow goes above when the panel lies below the cursor, otherwise below. slideTo
 * moves the panel smoothly, and while enabled a tap on it fires its command.
 */
public final class SlideItem extends LayoutPanel {

	/** Frame, a nine-patch of 3x3 equal tiles */
	public static BitmapImage background;
	/** Frame while pressed */
	public static BitmapImage highlightBackground;
	/** Arrow drawn below the frame pointing down, mirrored above it; a triangle when null */
	public static BitmapImage arrowIcon;

	/** Arrow tip x, in screen coordinates */
	public int arrowX;

	private boolean showArrow;
	private boolean arrowUp;
	private boolean enabled;
	private BitmapImage icon;
	private String text;

	private int startX, startY, targetX, targetY;
	private long slideStart, slideEnd;
	private boolean sliding;

	/**
	 * @param layout LayoutPanel layout type of the content (1 centres it in a row)
	 */
	public SlideItem(String name, int x, int y, int width, int height, int layout) {
		super(name, x, y, width, height, layout, 0, 0, 0);
	}

	/** Height of the row kept for the arrow; 7 px without a skin arrow, as TooltipManager uses. */
	static int arrowHeight() {
		return arrowIcon != null ? arrowIcon.getHeight() : 7;
	}

	public final void setShowArrow(boolean show) {
		showArrow = show;
		markDirty();
	}

	/** Keeps the icon and text shown, for the menu opened from this tooltip. */
	public final void setContent(BitmapImage icon, String text) {
		this.icon = icon;
		this.text = text;
	}

	public final BitmapImage getIcon() {
		return icon;
	}

	public final String getText() {
		return text;
	}

	/** Whether a tap on the panel fires its command. */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			setPressed(false);
		}
	}

	/** Moves the panel to (x, y) over 250 ms. */
	public final void slideTo(int x, int y) {
		arrowUp = y > Widget.getCursorY();
		startX = getX();
		startY = getY();
		targetX = x;
		targetY = y;
		slideStart = System.currentTimeMillis();
		slideEnd = slideStart + 250;
		sliding = true;
	}

	public final void update() {
		super.update();
		if (sliding) {
			long now = System.currentTimeMillis();
			// setY marks only the new area, so the old one is marked first.
			markDirty();
			setX(SlideTransition.easeOut(startX, targetX, slideStart, slideEnd, now));
			setY(SlideTransition.easeOut(startY, targetY, slideStart, slideEnd, now));
			sliding = now < slideEnd;
		}
	}

	/**
	 * While enabled, a press inside shows the highlight and a tap (type 3) fires the command.
	 * Otherwise events pass to the widgets below.
	 */
	public final boolean handlePointer(int type, int x, int y, int dx, int dy) {
		if (!enabled || !containsPoint(x, y)) {
			setPressed(false);
			return false;
		}
		if (type == 0) {
			setPressed(true);
		} else if (type == 3 && isPressed()) {
			setPressed(false);
			fireCommand();
		} else if (type != 3) {
			setPressed(false);
		}
		return true;
	}

	public final void paint(GraphicsContext g) {
		if (intersects(g)) {
			int row = arrowHeight();
			int fy = getY() + row;
			int fh = getHeight() - 2 * row;
			BitmapImage frame = isPressed() && highlightBackground != null ? highlightBackground : background;
			// Both branches leave the Graphics colour at the frame's fill, used by the triangle.
			if (frame != null) {
				g.drawNinePatch(frame, getX(), fy, getWidth(), fh);
			} else {
				g.setColor(0xFF000000);
				g.drawRect(getX(), fy, getWidth() - 1, fh - 1);
				g.setColor(0xFFFFFFFF);
				g.fillRect(getX() + 1, fy + 1, getWidth() - 2, fh - 2);
			}
			if (showArrow) {
				// The tip is kept over the frame's straight edge.
				int ax = Math.max(getX() + 2 * row, Math.min(arrowX, getX() + getWidth() - 2 * row));
				Graphics gr = g.getGraphics();
				if (arrowIcon != null) {
					int w = arrowIcon.getWidth();
					if (arrowUp) {
						gr.drawRegion(arrowIcon.getImage(), 0, 0, w, row, Sprite.TRANS_MIRROR_ROT180, ax - w / 2, fy - row, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(arrowIcon, ax - w / 2, fy + fh);
					}
				} else if (arrowUp) {
					gr.fillTriangle(ax - row, fy, ax + row, fy, ax, fy - row);
				} else {
					gr.fillTriangle(ax - row, fy + fh, ax + row, fy + fh, ax, fy + fh + row);
				}
			}
		}
		super.paint(g);
	}
}
