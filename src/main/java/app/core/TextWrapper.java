package app.core;

import java.util.Vector;

/**
 * String helpers: word wrapping and fitting to a pixel width, splitting and character removal.
 */
public final class TextWrapper
{
	/**
	 * Breaks text into lines no wider than width. '\n' starts a new line, lines break at spaces,
	 * and a word wider than the width is broken between characters. Every line holds at least
	 * one character, so a width of 0 still ends. Null or empty text gives one empty line.
	 */
	public static String[] wrapText(String text, int width, TextFont font)
	{
		Vector lines = new Vector();
		if (text == null)
		{
			text = "";
		}
		int start = 0;
		while (start <= text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
			{
				end = text.length();
			}
			int next = end + 1;
			if (end > start && text.charAt(end - 1) == '\r')
			{
				end--;
			}
			wrapParagraph(text.substring(start, end), width, font, lines);
			start = next;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static void wrapParagraph(String p, int width, TextFont font, Vector lines)
	{
		int n = p.length();
		if (n == 0)
		{
			lines.addElement("");
			return;
		}
		int i = 0;
		while (i < n)
		{
			// Take characters while they fit, remembering the last space.
			int e = i;
			int w = 0;
			int lastSpace = -1;
			while (e < n)
			{
				w += font.charWidth(p.charAt(e));
				if (w > width)
				{
					break;
				}
				if (p.charAt(e) == ' ')
				{
					lastSpace = e;
				}
				e++;
			}
			if (e == n)
			{
				lines.addElement(p.substring(i));
				return;
			}
			if (p.charAt(e) == ' ')
			{
				lines.addElement(p.substring(i, e));
			}
			else if (lastSpace > i)
			{
				lines.addElement(p.substring(i, lastSpace));
				e = lastSpace;
			}
			else
			{
				e = Math.max(e, i + 1);
				lines.addElement(p.substring(i, e));
			}
			// Spaces at a break are dropped.
			i = e;
			while (i < n && p.charAt(i) == ' ')
			{
				i++;
			}
		}
	}

	/**
	 * Returns the longest start of text that fits width together with suffix, followed by the
	 * suffix. When text is cut, spaces before the cut are dropped.
	 */
	public static String fitWithSuffix(String text, String suffix, int width, TextFont font)
	{
		int budget = width - font.textWidth(suffix);
		int w = 0;
		int end = 0;
		while (end < text.length())
		{
			w += font.charWidth(text.charAt(end));
			if (w > budget)
			{
				break;
			}
			end++;
		}
		if (end < text.length())
		{
			while (end > 0 && text.charAt(end - 1) == ' ')
			{
				end--;
			}
		}
		return text.substring(0, end) + suffix;
	}

	/**
	 * Splits text at each separator outside single quotes, so "grid;'Grid';list;'List'" gives
	 * grid, 'Grid', list, 'List'. A separator at the very end adds no empty part.
	 */
	public static String[] splitSemicolons(String text, char separator)
	{
		Vector parts = new Vector();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\'')
			{
				quoted = !quoted;
			}
			else if (c == separator && !quoted)
			{
				parts.addElement(text.substring(start, i));
				start = i + 1;
			}
		}
		if (start < text.length())
		{
			parts.addElement(text.substring(start));
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Returns text without any occurrence of c.
	 */
	public static String removeChar(String text, char c)
	{
		StringBuffer buffer = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) != c)
			{
				buffer.append(text.charAt(i));
			}
		}
		return buffer.toString();
	}
}
