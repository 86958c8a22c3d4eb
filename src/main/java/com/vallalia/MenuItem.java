package com.vallalia;

import app.core.TextFont;
import app.core.TextWrapper;
import app.ui.BitmapImage;
import app.ui.GraphicsContext;
import app.ui.Widget;

/**
 * A menu item with a colored background and text wrapped over multiple lines
 * 
 */
public final class MenuItem extends Widget implements TooltipSource {

	/** The text to set */
	private String text;
	/** base text, divided into lines */
	private String[] lines;
	private TextFont textFont;
	/** Background color */
	private int color;
	/** Text color */
	private int textColor;
	/** A quarter of the font height */
	private int padding;

	private int iconGap;

	private BitmapImage icon;

	/** Index passed to the screen when this item becomes active */
	private int index;

	/** Screen notified when an item becomes active */
	public static BrowserScreen sceneRef;

	private String subtitle;
	private Object userData;
	private String tag;

	/**
	 * Creates a new instance
	 *
	 * @param titleKey
	 * @param width
	 * @param text    the text to set
	 * @param textFont
	 * @param textColor the text color
	 * @param color           the background color
	 * @param iconGap space reserved left of the text for an icon
	 */
	public MenuItem(String titleKey, int width, String text, TextFont textFont, int textColor,
			int color, int iconGap) {
		super(titleKey, 0, 0, width, 0);
		this.text = text;
		this.textFont = textFont;
		this.color = color;
		// E.g. a 16 px font gives a padding of 4.
		this.padding = this.textFont.getFontHeight() / 4;
		this.textColor = textColor;
		this.iconGap = iconGap;
		// The padding is added only when icon space is requested, separating icon and text.
		if (this.iconGap > 0) {
			this.iconGap += this.padding;
		}
		// Wrap width is width minus both paddings and the icon gap. E.g. 176 - 8 - 24 = 144 for
		// padding 4 and gap 20.
		lines = TextWrapper.wrapText(this.text, width - (padding * 2) - this.iconGap, this.textFont);
		this.fitHeight();
	}

	/**
	 * Sets this object's height to fit the text lines and the icon
	 */
	private void fitHeight() {
		// Height is the taller of the text block and the icon, plus padding above and below.
		int lineHeights = (this.lines.length * this.textFont.getFontHeight());
		if(this.icon != null){ lineHeights = Math.max(this.icon.getHeight(), lineHeights); }
		this.setHeight(lineHeights + (this.padding << 1));
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final void setIcon(BitmapImage icon) {
		this.icon = icon;
		fitHeight();
	}

	/**
	 * sceneRef must be set before any item becomes active. The screen is notified before the state
	 * changes.
	 */
	public final void setActive(boolean active) {
		if (active) {
			sceneRef.rememberActiveIndex(index);
		}
		super.setActive(active);
	}

	public final void paint(GraphicsContext g) {

		if (intersects(g)) {

			// Pressed gray wins over active orange, which wins over the background color. A
			// one-pixel light line marks the bottom.
			if (isPressed()) {
				g.setColor(0xFF888888);
			} else if (isActive()) {

				g.setColor(0xFFFF7F00);
			} else {
				g.setColor(color);
			}
			g.fillRect(getX(), getY(), getWidth(), getHeight());
			g.setColor(0xFFD0D0D0);
			g.fillRect(getX(), getY() + getHeight() - 1, getWidth(), 1);

			int x = getX() + padding;
			// The text block is centered vertically, while the icon sits 2 px below the top.
			int y = getY() + (getHeight() - (lines.length * textFont.getFontHeight())) / 2;

			if (this.icon != null) {
				g.drawImage(this.icon, x, getY() + 2);
			}
			x = x + this.iconGap;

			for (int i = 0; i < lines.length; i++) {
				textFont.setColor(textColor);
				textFont.drawText(g, lines[i], x, y, 0);
				y += textFont.getFontHeight();
			}

		}

	}

	/**
	 * Returns the subtitle, not the wrapped text.
	 */
	public final String getText() {
		return subtitle;
	}

	public final void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public final void setUserData(Object userData) {
		this.userData = userData;
	}

	public final void setTag(String tag) {
		this.tag = tag;
	}

	public final boolean showsArrow() {
		return false;
	}

	public final boolean isTappable() {
		return false;
	}

	/**
	 * Returns the user data, not the tag.
	 */
	public final Object getTag() {
		return userData;
	}

	public final BitmapImage getIcon() {
		return null;
	}

}
