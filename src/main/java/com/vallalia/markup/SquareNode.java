package com.vallalia.markup;

/**
 * One tile (square) of a portal grid page. Icon URLs are "" when there is none, the display
 * letter is a char code or -1, the count is null when no badge is shown, and the actions are
 * {label, url} pairs (never null).
 */
public final class SquareNode
{
	private String text;
	private String title;
	private String link;
	private String iconUrl;
	private String selectedIconUrl;
	private Integer count;
	private int displayLetter;
	private String[][] actions;

	public SquareNode(String text, String title, String link, String iconUrl, String selectedIconUrl,
		int count, int displayLetter, String[][] actions)
	{
		this.text = text;
		this.title = title;
		this.link = link;
		this.iconUrl = iconUrl;
		this.selectedIconUrl = selectedIconUrl;
		this.count = count < 0 ? null : new Integer(count);
		this.displayLetter = displayLetter;
		this.actions = actions;
	}

	public String getText()
	{
		return text;
	}

	public String getTitle()
	{
		return title;
	}

	public String getLink()
	{
		return link;
	}

	public void setLink(String link)
	{
		this.link = link;
	}

	public String getIconUrl()
	{
		return iconUrl;
	}

	public String getSelectedIconUrl()
	{
		return selectedIconUrl;
	}

	public Integer getCount()
	{
		return count;
	}

	public int getDisplayLetter()
	{
		return displayLetter;
	}

	public String[][] getActions()
	{
		return actions;
	}

	public void setActionUrl(int index, String url)
	{
		actions[index][1] = url;
	}
}
