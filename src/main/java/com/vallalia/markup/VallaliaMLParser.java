package com.vallalia.markup;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Reads the body of one markup part into a PageDocument. The stream is big-endian
 * (DataInputStream) and starts just after the part header (partUrl, partName and the key/value
 * pairs); the body is, in order:
 * <pre>
 * UTF   title             the page title, may be ""
 * int   contentLength     -1 for a grid page (getContent() is null); otherwise the number of
 * byte[contentLength]     bytes of UTF-8 HTML that follow (an article page)
 * UTF   iconImage         page icon URL, "" for none (getIconImage() is null)
 * UTF   backgroundImage   grid background URL, "" for none (getBackgroundImage() is null)
 * int   squareCount, then for each square:
 *         UTF text, UTF title, UTF link (may be relative), UTF iconUrl ("" for none),
 *         UTF selectedIconUrl ("" for none), int count (-1: no badge), int displayLetter
 *         (a char code, -1: none), int actionCount, then per action UTF label, UTF url
 * int   tabCount, then per tab UTF id, UTF text, UTF link
 * int   menuCount         -1 for no menus (getMenus() is null); then per menu node UTF title,
 *                         UTF link, int state (104 shares the page), int childCount and the
 *                         children laid out the same way
 * </pre>
 * Squares, tabs and actions are never null (empty when the count is 0). A body cut short raises
 * IOException("Truncated markup part") rather than an EOFException.
 */
public final class VallaliaMLParser
{
	private VallaliaMLParser()
	{
	}

	public static void parse(PageDocument doc, DataInputStream in) throws IOException
	{
		try
		{
			doc.setTitle(in.readUTF());
			int length = in.readInt();
			if(length >= 0)
			{
				byte[] content = new byte[length];
				in.readFully(content);
				doc.setContent(new String(content, "UTF-8"));
			}
			doc.setIconImage(emptyToNull(in.readUTF()));
			doc.setBackgroundImage(emptyToNull(in.readUTF()));

			SquareNode[] squares = new SquareNode[count(in)];
			for(int i=0;i<squares.length;i++)
			{
				String text = in.readUTF();
				String title = in.readUTF();
				String link = in.readUTF();
				String iconUrl = in.readUTF();
				String selectedIconUrl = in.readUTF();
				int badge = in.readInt();
				int letter = in.readInt();
				String[][] actions = new String[count(in)][2];
				for(int j=0;j<actions.length;j++)
				{
					actions[j][0] = in.readUTF();
					actions[j][1] = in.readUTF();
				}
				squares[i] = new SquareNode(text, title, link, iconUrl, selectedIconUrl, badge, letter, actions);
			}
			doc.setSquares(squares);

			TabNode[] tabs = new TabNode[count(in)];
			for(int i=0;i<tabs.length;i++)
			{
				tabs[i] = new TabNode(in.readUTF(), in.readUTF(), in.readUTF());
			}
			doc.setTabs(tabs);

			int menuCount = in.readInt();
			if(menuCount != -1)
			{
				MenuNode[] menus = new MenuNode[checkCount(menuCount)];
				for(int i=0;i<menus.length;i++)
				{
					menus[i] = readMenu(in);
				}
				doc.setMenus(menus);
			}
		}
		catch(EOFException ex)
		{
			throw new IOException("Truncated markup part");
		}
	}

	private static MenuNode readMenu(DataInputStream in) throws IOException
	{
		MenuNode node = new MenuNode(in.readUTF(), in.readUTF(), in.readInt());
		int children = count(in);
		for(int i=0;i<children;i++)
		{
			node.children.addElement(readMenu(in));
		}
		return node;
	}

	private static int count(DataInputStream in) throws IOException
	{
		return checkCount(in.readInt());
	}

	private static int checkCount(int n) throws IOException
	{
		if(n < 0)
		{
			throw new IOException("Bad markup part");
		}
		return n;
	}

	private static String emptyToNull(String s)
	{
		return s.length() == 0 ? null : s;
	}
}
