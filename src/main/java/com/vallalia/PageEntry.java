package com.vallalia;

import com.vallalia.browser.ContactExporter;
import java.util.Hashtable;

/**
 * `kind` records which constructor built the object: 0 for the first, 2 for the second, 1 for the
 * third.
 */
public final class PageEntry
{
	public int title;
	public String formMethod;
	public String url;
	public String formUrl;
	public int flags;
	public String resolvedUrl;
	public String resolvedTitle;
	public String headline;
	public String description;
	public int kind;
	public Hashtable formItems;
	public boolean cancelled = false, isHome, fromCache, cacheOnly = false; 
	public ContactExporter callback;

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
		// The fields cross over: `headline` gets the summary argument, and `url` gets the
		// headline argument.
		this.headline = summary;
		this.description = description;
		this.url = headline;
		this.flags = 0;
		this.title = position;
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
		// `title` is always 2 for this kind. No constructor keeps fetcher, handle or
		// nameLength.
		this.kind = 2;
		this.url = name;
		this.formUrl = value;
		this.flags = 0;
		this.title = 2;
		this.formMethod = url;
		this.formItems = params;
		this.callback = form;
		this.cancelled = checked;
	}

	public PageEntry(
		ContentFetcher fetcher,
		int handle,
		String name,
		int index,
		int position)
	{
		this.kind = 1;
		this.url = name;
		this.flags = index;
		this.title = position;
	}
}
