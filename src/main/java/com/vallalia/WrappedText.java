package com.vallalia;

import app.core.TextFont;
import app.core.TextWrapper;
import app.ui.GraphicsContext;
import app.ui.Widget;

/**
 * A row of a pop-up menu: its text wrapped to the given width, or kept on one line and cut with
 * "...", with an optional separator line below. The width shrinks to the text and may be widened
 * afterwards; the row is highlighted while focused.
 */
public final class WrappedText extends Widget {

	/** Space around the text on every side; the screen sets it wider on touch screens */
	public static int textMargin = 2;

	/** Height added for the separator line */
	private static final int SEPARATOR = 3;

	private String[] lines;
	private TextFont font;
	private boolean separator;

	/**
	 * @param singleLine keeps the text on one line
	 * @param separator  draws a line below the row
	 */
	public WrappedText(String name, String text, TextFont font, int width, boolean singleLine, boolean separator) {
		super(name, 0, 0, width, 0);
		this.font = font;
		this.separator = separator;
		int room = width - 2 * textMargin;
		if (!singleLine) {
			lines = TextWrapper.wrapText(text, room, font);
		} else if (font.textWidth(text) > room) {
			lines = new String[] { TextWrapper.fitWithSuffix(text, "...", room, font) };
		} else {
			lines = new String[] { text };
		}
		int textWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			textWidth = Math.max(textWidth, font.textWidth(lines[i]));
		}
		setWidth(textWidth + 2 * textMargin);
		setHeight(lines.length * font.getFontHeight() + 2 * textMargin + (separator ? SEPARATOR : 0));
	}

	public final void paint(GraphicsContext g) {
		if (intersects(g)) {
			int h = getHeight() - (separator ? SEPARATOR : 0);
			// Pressed gray wins over active orange, as in MenuItem.
			if (isPressed() || isActive()) {
				g.setColor(isPressed() ? 0xFF888888 : 0xFFFF7F00);
				g.fillRect(getX(), getY(), getWidth(), h);
			}
			int y = getY() + textMargin;
			font.setColor(0xFF000000);
			for (int i = 0; i < lines.length; i++) {
				font.drawText(g, lines[i], getX() + textMargin, y, 0);
				y += font.getFontHeight();
			}
			if (separator) {
				g.setColor(0xFFB0B0B0);
				g.fillRect(getX(), getY() + h + SEPARATOR / 2, getWidth(), 1);
			}
		}
	}
}
