/*
 * Holds a titled group of items with child sections; the cache argument is not stored.
 */
package com.vallalia;

import java.util.Vector;

public final class Section
{
	public String title;
	public Vector items;
	public Vector children;

	public Section(EntryCache pageIndex, String title, Vector items, Vector children)
	{
		this.title = title;
		this.items = items;
		this.children = children;
	}

	/**
	 * Gives, e.g., News(3); items must not be null.
	 */
	public final String toString()
	{
		return title + "(" + items.size() + ")";
	}
}
