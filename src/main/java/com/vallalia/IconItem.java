package com.vallalia;

import app.core.TextFont;
import app.ui.BitmapImage;
import app.ui.GraphicsContext;
import app.ui.Widget;

/**
 * A grid tile: a display letter (in icon mode the square's icon instead), a count badge,
 * borders on chosen sides and the loading animation shown while its link is fetched. The tiles of
 * a new grid appear one after another in index order as update() runs; all of them count as loaded
 * once the last has appeared (so any tile tells whether the grid is), and setLoaded(true) shows a
 * tile at once. The tooltip shows only for a loaded tile. Also stands in for TooltipManager's
 * pinned message, which is never updated and so is set loaded.
 */
public final class IconItem extends Widget implements TooltipSource {

	/** Loading animation frames, shared by all tiles; null frames are skipped */
	public static BitmapImage[] animFrames;
	/** Screen told the index of a tile that becomes active, so it is focused again later */
	public static BrowserScreen owner;
	/** Icon mode: tiles with an icon show it instead of the letter */
	public static boolean showCustomIcon;

	/** Delay between the appearance of two tiles, in milliseconds */
	private static final int REVEAL_STEP = 20;
	/** Time each animation frame is shown, in milliseconds */
	private static final int FRAME_TIME = 100;
	/** When the last tile of the newest grid appears */
	private static long introEnd;

	private TextFont font;
	private String letter;
	private boolean showBadge;
	private int badgeCount;
	/** Sides in the order top, bottom, left, right */
	private boolean[] borders = new boolean[4];
	private int[] borderColors = new int[4];
	private BitmapImage icon;
	private boolean animated;
	private int frame;
	private boolean loaded;
	/** Content shown during the appearance, before the tile is loaded */
	private boolean shown;
	private long created;
	private long revealTime;
	private int index;
	private Object tag;
	/** The link of the square */
	private String hint;
	/** Tooltip text */
	private String description = "";

	public IconItem(String name, int width, int height) {
		super(name, 0, 0, width, height);
		created = System.currentTimeMillis();
		revealTime = created;
	}

	/**
	 * Sets the position in the grid: it is reported when the tile becomes active and delays the
	 * tile's appearance.
	 */
	public final void setIndex(int index) {
		this.index = index;
		revealTime = created + index * REVEAL_STEP;
		introEnd = Math.max(introEnd, revealTime);
	}

	public final void setTextStyle(TextFont font, String letter) {
		this.font = font;
		this.letter = letter;
		markDirty();
	}

	public final void setBadge(boolean show, int count) {
		showBadge = show;
		badgeCount = count;
		markDirty();
	}

	/** Chooses the sides with a 1 px border: top, bottom, left, right. */
	public final void setBorders(boolean top, boolean bottom, boolean left, boolean right) {
		borders[0] = top;
		borders[1] = bottom;
		borders[2] = left;
		borders[3] = right;
		markDirty();
	}

	/** Border colours in the order of setBorders: top, bottom, left, right. */
	public final void setBorderColors(int top, int bottom, int left, int right) {
		borderColors[0] = top;
		borderColors[1] = bottom;
		borderColors[2] = left;
		borderColors[3] = right;
		markDirty();
	}

	public final void setIcon(BitmapImage icon) {
		this.icon = icon;
		markDirty();
	}

	/** Runs or stops the loading animation over the tile. */
	public final void setAnimated(boolean animated) {
		if (this.animated != animated) {
			markDirty();
		}
		this.animated = animated;
	}

	public final void setLoaded(boolean loaded) {
		if (this.loaded != loaded) {
			markDirty();
		}
		this.loaded = loaded;
	}

	/**
	 * Also true once the intro is over, for tiles that are never updated (list mode keeps them off
	 * screen).
	 */
	public final boolean isLoaded() {
		return loaded || System.currentTimeMillis() >= introEnd;
	}

	public final void setTag(Object tag) {
		this.tag = tag;
	}

	public final void setHint(String hint) {
		this.hint = hint;
	}

	public final void setDescription(String description) {
		this.description = description == null ? "" : description;
	}

	/**
	 * owner must be set before a tile becomes active; it is told before the state changes.
	 */
	public final void setActive(boolean active) {
		if (active && owner != null) {
			owner.rememberActiveIndex(index);
		}
		super.setActive(active);
	}

	public final void update() {
		super.update();
		long now = System.currentTimeMillis();
		if (!loaded) {
			if (now >= introEnd) {
				setLoaded(true);
			} else if (!shown && now >= revealTime) {
				shown = true;
				markDirty();
			}
		}
		if (animated && animFrames != null && animFrames.length > 0) {
			int next = (int) (now / FRAME_TIME % animFrames.length);
			if (next != frame) {
				frame = next;
				markDirty();
			}
		}
	}

	public final void paint(GraphicsContext g) {
		if (intersects(g)) {
			int x = getX();
			int y = getY();
			int w = getWidth();
			int h = getHeight();

			// Translucent, so the page background shows through: gray when pressed, orange when
			// active.
			if (isPressed() || isActive()) {
				g.setColor(isPressed() ? 0x80888888 : 0x80FF7F00);
				g.fillRect(x, y, w, h);
			}

			if (loaded || shown) {
				if (showCustomIcon && icon != null) {
					g.drawImage(icon, x + (w - icon.getWidth()) / 2, y + (h - icon.getHeight()) / 2);
				} else if (letter != null) {
					// White on a 1 px black shadow, readable on any background image. Centred; with a
					// badge, kept left of it and below its row as far as the tile allows.
					int lw = font.textWidth(letter);
					int lh = font.getFontHeight();
					int lx = x + (w - lw) / 2;
					int ly = y + (h - lh) / 2;
					if (showBadge) {
						lx = x + Math.max(1, Math.min((w - lw) / 2, w - badgeWidth(badgeText(badgeCount)) - lw));
						ly = y + Math.max(0, Math.min(Math.max(badgeFont().getFontHeight(), (h - lh) / 2), h - lh));
					}
					font.setColor(0xFF000000);
					font.drawText(g, letter, lx + 1, ly + 1, 0);
					font.setColor(0xFFFFFFFF);
					font.drawText(g, letter, lx, ly, 0);
				}
				if (showBadge) {
					paintBadge(g, badgeText(badgeCount), x + w, y);
				}
			}

			if (animated && animFrames != null && animFrames.length > 0) {
				BitmapImage img = animFrames[frame % animFrames.length];
				if (img != null) {
					g.drawImage(img, x + (w - img.getWidth()) / 2, y + (h - img.getHeight()) / 2);
				}
			}

			// Top and bottom are rows across the width, left and right columns down the height.
			for (int i = 0; i < 4; i++) {
				if (borders[i]) {
					g.setColor(borderColors[i]);
					g.fillRect(i == 3 ? x + w - 1 : x, i == 1 ? y + h - 1 : y, i < 2 ? w : 1, i < 2 ? 1 : h);
				}
			}
		}
	}

	/** The count as shown on a badge, capped at "99+". */
	static String badgeText(int count) {
		return count > 99 ? "99+" : String.valueOf(count);
	}

	/** Badges use the smallest font, to fit small tiles. */
	private static TextFont badgeFont() {
		return FrameTable.normalFrames[0];
	}

	private static int badgeWidth(String text) {
		TextFont f = badgeFont();
		return text.length() > 0 ? Math.max(f.getFontHeight(), f.textWidth(text) + 4) : 6;
	}

	/**
	 * Draws a red pill with white text whose top right corner is (right, top); an empty text
	 * gives a small dot.
	 */
	static void paintBadge(GraphicsContext g, String text, int right, int top) {
		TextFont f = badgeFont();
		int bh = text.length() > 0 ? f.getFontHeight() : 6;
		int bw = badgeWidth(text);
		g.setColor(0xFFCC0000);
		g.getGraphics().fillRoundRect(right - bw, top, bw, bh, bh, bh);
		f.setColor(0xFFFFFFFF);
		f.drawText(g, text, right - bw + (bw - f.textWidth(text)) / 2, top, 0);
	}

	/** Tiles point at themselves with the tooltip arrow. */
	public final boolean showsArrow() {
		return true;
	}

	/** The description, once the tile is loaded; never null. */
	public final String getText() {
		return loaded ? description : "";
	}

	public final BitmapImage getIcon() {
		return loaded ? icon : null;
	}

	public final Object getTag() {
		return tag;
	}

	/** A tile with a square makes its tooltip tappable; the pinned message has none. */
	public final boolean isTappable() {
		return tag != null;
	}
}
