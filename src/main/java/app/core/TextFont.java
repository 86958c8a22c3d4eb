package app.core;

import app.ui.GraphicsContext;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A device font with a text colour. Fonts are shared between widgets, so callers set the colour
 * before each draw.
 */
public class TextFont
{
	private Font font;
	private int color = 0xff000000;

	public TextFont(Font font)
	{
		this.font = font;
	}

	/**
	 * Draws text in the current colour. An anchor of 0 places the top left corner at (x, y).
	 */
	public final void drawText(GraphicsContext g, String text, int x, int y, int anchor)
	{
		g.setColor(color);
		Graphics graphics = g.getGraphics();
		graphics.setFont(font);
		graphics.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public final int getFontHeight()
	{
		return font.getHeight();
	}

	/**
	 * Sets the text colour as 0xAARRGGBB; the alpha byte is ignored when drawing.
	 */
	public final void setColor(int color)
	{
		this.color = color;
	}

	public final int textWidth(String text)
	{
		return font.stringWidth(text);
	}

	final int charWidth(char c)
	{
		return font.charWidth(c);
	}
}
