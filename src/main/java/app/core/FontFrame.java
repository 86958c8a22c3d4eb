package app.core;

import javax.microedition.lcdui.Font;

/**
 * A plain text font of one of the selectable sizes (small, medium, large).
 */
public final class FontFrame extends TextFont
{
	public FontFrame(Font font)
	{
		super(font);
	}

	/**
	 * Size in pixels (the font height), compared with the skin's SKIN_FONT_SIZE.
	 */
	public final int getSize()
	{
		return getFontHeight();
	}

	/**
	 * Size in pixels as reported to the server in the client configuration.
	 */
	public final int getValue()
	{
		return getFontHeight();
	}
}
