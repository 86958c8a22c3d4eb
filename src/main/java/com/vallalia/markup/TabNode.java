package com.vallalia.markup;

/**
 * One tab of a portal page: an id, the text shown and the link it follows.
 */
public final class TabNode
{
	private String id;
	private String text;
	private String link;

	public TabNode(String id, String text, String link)
	{
		this.id = id;
		this.text = text;
		this.link = link;
	}

	public String getId()
	{
		return id;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getLink()
	{
		return link;
	}

	public void setLink(String link)
	{
		this.link = link;
	}
}
