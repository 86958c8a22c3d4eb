package app.core;

import java.util.Vector;

/**
 * The debug log: messages go to System.out and the latest are kept for the debug console page.
 * Also times requests.
 */
public final class DebugConsole
{
	private static final int MAX_LINES = 100;
	private static Vector lines = new Vector();
	private static long startTime;

	public static void log(String message)
	{
		System.out.println(message);
		synchronized (lines)
		{
			if (lines.size() >= MAX_LINES)
			{
				lines.removeElementAt(0);
			}
			lines.addElement(String.valueOf(message));
		}
	}

	public static void startTimer()
	{
		startTime = System.currentTimeMillis();
	}

	/**
	 * Milliseconds since startTimer.
	 */
	public static long getElapsedTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	/**
	 * The kept messages, oldest first, one per line as HTML. Markup characters are written as
	 * numeric entities so they show as text.
	 */
	public static String getLogHtml()
	{
		StringBuffer html = new StringBuffer();
		synchronized (lines)
		{
			for (int i = 0; i < lines.size(); i++)
			{
				String line = (String) lines.elementAt(i);
				for (int j = 0; j < line.length(); j++)
				{
					char c = line.charAt(j);
					if (c == '<' || c == '>' || c == '&')
					{
						html.append("&#").append((int) c).append(';');
					}
					else
					{
						html.append(c);
					}
				}
				html.append("<br>");
			}
		}
		return html.toString();
	}
}
