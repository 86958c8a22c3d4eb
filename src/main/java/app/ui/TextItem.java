package app.ui;

import app.core.TextFont;
import app.core.TextWrapper;

/**
 * Renders multi-line text labels with optional truncation and focus colours.
 */
public final class TextItem extends Widget
{
	private String text;
	private TextFont font;
	private String[] lines;
	private int wrapWidth;
	private int focusedColor;
	private int normalColor;

	/**
	 * Creates a text widget. When {@code maxLines} is greater than zero, the text is truncated to that number of lines.
	 */
	public TextItem(String name, String contents, TextFont font, int width, int maxLines, int normalColor, int focusedColor)
	{
		super(name, 0, 0, width, 0);
		text = contents;
		this.font = font;
		this.wrapWidth = width;
		String[] wrapped = TextWrapper.wrapText(text, wrapWidth, this.font);
		// Truncation applies only when maxLines is positive and the text wraps to more lines than
		// that. A value of zero or less keeps every line.
		if (wrapped.length > maxLines && maxLines > 0)
		{
			String[] truncated = new String[maxLines];
			for (int i = 0; i < truncated.length; i++)
			{
				truncated[i] = wrapped[i];
				if (i == truncated.length - 1)
				{
					// The last kept line is shortened to leave room for the ellipsis, so the line
					// with "..." added still fits within wrapWidth.
					truncated[i] = TextWrapper.fitWithSuffix(truncated[i], "", wrapWidth - this.font.textWidth("..."), this.font) + "...";
				}
			}
			lines = truncated;
		}
		else
		{
			lines = wrapped;
		}
		this.focusedColor = focusedColor;
		this.normalColor = normalColor;
		// Height is the line count times the font height. Width then shrinks to the widest line,
		// which can be narrower than the requested width.
		setHeight(lines.length * this.font.getFontHeight());
		setWidth(maxLineWidth());
	}

	/**
	 * Returns the widest rendered line of text.
	 */
	private int maxLineWidth()
	{
		int maxWidth = 0;
		for (int i = 0; i < lines.length; i++)
		{
			maxWidth = Math.max(font.textWidth(lines[i]), maxWidth);
		}
		return maxWidth;
	}

	/**
	 * Activates or deactivates the widget.
	 */
	public final void setActive(boolean active)
	{
		if (!isActive() && active)
		{
			System.currentTimeMillis();
			System.currentTimeMillis();
		}
		else if (isActive() && !active)
		{
			System.currentTimeMillis();
			System.currentTimeMillis();
		}
		super.setActive(active);
	}

	public final void paint(GraphicsContext g)
	{
		if (intersects(g))
		{
			// Colour follows the pressed state, not the active state. It is set on the shared font
			// before every paint.
			if (isPressed())
			{
				font.setColor(focusedColor);
			}
			else
			{
				font.setColor(normalColor);
			}

			for (int i = 0; i < lines.length; i++)
			{
				// Each line sits one font height below the previous one.
				font.drawText(g, lines[i], getX(), getY() + i * font.getFontHeight(), 0);
			}
		}
	}
}
