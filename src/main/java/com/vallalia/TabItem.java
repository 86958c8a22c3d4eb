package com.vallalia;

import app.core.TextFont;
import app.ui.BitmapImage;
import app.ui.GraphicsContext;
import app.ui.Widget;

/**
 * A label on the tab bar, also the Menu and Back soft-key labels: its text between side margins,
 * centred in the bar's height. While focused the hover image is tiled behind it, while pressed
 * the "on" image; without images a translucent shade shows the state.
 */
public final class TabItem extends Widget {

	/** Space left and right of the text */
	private static int margin = 10;

	private String text;
	private TextFont font;
	private int color;
	private BitmapImage hoverImage;
	private BitmapImage onImage;
	private String id;

	public TabItem(String name, int height, String text, TextFont font, int color) {
		super(name, 0, 0, 0, height);
		this.font = font;
		this.color = color;
		setText(text);
	}

	/** Sets the side margin of tabs created afterwards. */
	public static void setMargin(int value) {
		margin = value;
	}

	/** Changes the label; the width follows the text. */
	public final void setText(String text) {
		this.text = text == null ? "" : text;
		markDirty();
		setWidth(font.textWidth(this.text) + 2 * margin);
	}

	public final void setIcons(BitmapImage hover, BitmapImage on) {
		hoverImage = hover;
		onImage = on;
		markDirty();
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final void paint(GraphicsContext g) {
		if (intersects(g)) {
			if (isPressed() || isActive()) {
				BitmapImage back = isPressed() && onImage != null ? onImage : hoverImage;
				if (back != null) {
					saveClip(g);
					g.clipRect(getX(), getY(), getWidth(), getHeight());
					for (int x = 0; x < getWidth(); x += back.getWidth()) {
						g.drawImage(back, getX() + x, getY());
					}
					restoreClip(g);
				} else {
					g.setColor(isPressed() ? 0x60000000 : 0x40FFFFFF);
					g.fillRect(getX(), getY(), getWidth(), getHeight());
				}
			}
			font.setColor(color);
			font.drawText(g, text, getX() + (getWidth() - font.textWidth(text)) / 2, getY() + (getHeight() - font.getFontHeight()) / 2, 0);
		}
	}
}
