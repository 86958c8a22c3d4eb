package com.vallalia;

import com.vallalia.browser.ContactExporter;
import java.util.Hashtable;

/**
 * `kind` records which constructor built the object: 0 for the first, 2 for the second, 1 for the
 * third.
 */
public final class PageEntry
{
	public int position;
	public String url;
	public String name;
	public String value;
	public int index;
	public String extra;
	public String summary;
	public String headline;
	public String description;
	public int kind;
	public Hashtable params;
	public boolean checked = false, enabled, visible, selected = false; 
	public ContactExporter form;

	public PageEntry(
		ContentFetcher fetcher,
		int handle,
		String headline,
		String description,
		String summary,
		int nameLength,
		int position)
	{
		this.kind = 0;
		// The fields cross over: `headline` gets the summary argument, and `name` gets the
		// headline argument.
		this.headline = summary;
		this.description = description;
		this.name = headline;
		this.index = 0;
		this.position = position;
	}

	public PageEntry(
		ContentFetcher fetcher,
		int handle,
		String name,
		String value,
		String url,
		Hashtable params,
		int nameLength,
		ContactExporter form,
		boolean checked)
	{
		// `position` is always 2 for this kind. No constructor keeps fetcher, handle or
		// nameLength.
		this.kind = 2;
		this.name = name;
		this.value = value;
		this.index = 0;
		this.position = 2;
		this.url = url;
		this.params = params;
		this.form = form;
		this.checked = checked;
	}

	public PageEntry(
		ContentFetcher fetcher,
		int handle,
		String name,
		int index,
		int position)
	{
		this.kind = 1;
		this.name = name;
		this.index = index;
		this.position = position;
	}
}
