package com.vallalia.markup;

import java.util.Vector;

/**
 * One entry of a page menu. State 104 shares the current page; otherwise the link is followed.
 * `children` holds the submenu entries (MenuNode) and is never null.
 */
public final class MenuNode
{
	public Vector children = new Vector();
	private String title;
	private String link;
	private int state;

	public MenuNode(String title, String link, int state)
	{
		this.title = title;
		this.link = link;
		this.state = state;
	}

	public String getTitle()
	{
		return title;
	}

	public String getLink()
	{
		return link;
	}

	public int getState()
	{
		return state;
	}
}
